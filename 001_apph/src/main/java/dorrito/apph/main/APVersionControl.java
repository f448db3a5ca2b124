/*
 * Holds the application's version and build date, and checks firmware version strings against a
 * minimum. init copies softwareVersion into version and rewrites dateString in the locale's medium
 * date style. Firmware strings are split into four numbers and compared field by field, where a
 * release without a beta part ranks above any of its betas.
 */
package dorrito.apph.main;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APVersionControl {
	public static String softwareVersion = "1.2.2rc11";
	public static String dateString ="20.09.2012";
	
	//IMPORTANT: The fw version HAS to be formatted: [x1].[x2].[x3]beta[x4]
	// where: x1,x2,x3 numbers, x4 number or nothing, beta part optional
	
	/** fw older than that are not compatible, reject it */
	public static String minFWVersionRequired = "0.4.7";
	
	public static String version; //  version string
	
	public static void init(){
		version = softwareVersion;
		// If parsing fails, the date text is restored from this copy so the original dd.MM.yyyy
		// string stays.
		String backupStr = dateString;
		//try converting date string
		//from : dd.mm.yyyy 
		// to: DateFormat.MEDIUM
	    try 
	    {
	      DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
	      Date date = (Date)formatter.parse(dateString); 
	      DateFormat  dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	      dateString = dateFormat.format(date);
	     } 
	    catch (ParseException e) 
	    {
		    dateString = backupStr;
	    }
		
	}
	
	public static boolean isFWValid(String fw){
		Matcher m = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(beta(\\d*))?").matcher(fw);
		return m.matches();
	}
	
	public static boolean isFWCompatible(String fw){
		try {
			return  isFirmwareNewer(fw, minFWVersionRequired);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	private static int[] getVersionNumbers(String fw)throws IllegalArgumentException{
		Matcher m = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(beta(\\d*))?").matcher(fw);
		if (!m.matches()) {
			throw new IllegalArgumentException("Malformed FW version");
		}
		// A missing beta part becomes Integer.MAX_VALUE and "beta" with no digits counts as beta
		// 1, e.g. "1.2.3" gives {1,2,3,MAX} and "1.2.3beta" gives {1,2,3,1}.
		return new int[]{
				Integer.parseInt(m.group(1)),
				Integer.parseInt(m.group(2)),
				Integer.parseInt(m.group(3)),
				(m.group(4)==null)? Integer.MAX_VALUE : 
					(m.group(5).isEmpty())? 1 : Integer.parseInt(m.group(5)) };
	}
	
	public static boolean isFirmwareNewer(String testFW, String baseFW){
		if (testFW ==null)
			return false;
		int[] testNum ;
		int[] baseNum ;
		if (baseFW == null) {
			return true;
		}
		// "0.0.0" is accepted against any base version.
		if (testFW.equals("0.0.0")) {
			return true;
		}
		try {
			testNum = getVersionNumbers(testFW);
		} catch (IllegalArgumentException e) {
			return	false;	
		}
		try {
			baseNum = getVersionNumbers(baseFW);
		} catch (IllegalArgumentException e) {
			// An unparsable base version accepts any parsable test version.
			return true;
		}
		for (int i = 0; i < testNum.length; i++) {
			if (testNum[i]!= baseNum[i]) {
				return (testNum[i]>baseNum[i]);
			}
		}
		//all numbers are the same
		return true; 
	}
	
	public static String getVersionString(){
		// init must run first, otherwise version is null and this throws.
		return version.replaceAll("_debug", "");
	}
}
