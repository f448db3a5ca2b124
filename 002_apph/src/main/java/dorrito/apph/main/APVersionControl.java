/*
 * Holds the application's version, debug-mode and firmware-compatibility state as static fields
 * and methods. init must run first. It sets the OEM brand, builds the version string, prepares the
 * settings directory and reads the extended-mode file, whose marker values set debug mode through
 * setDebugVersion. checkForUpdates takes one line from the brand's update URL and compares its
 * version field with the running version using isSoftwareNewerOrEqual. Firmware and software
 * strings are each turned into four-number arrays and compared field by field, where the last
 * field places pre-releases before the plain release.
 */
package dorrito.apph.main;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles all software version related stuff
 */
public final class APVersionControl {
	private static String softwareVersion = "1.2.18";
	private static String dateString = "04.04.2016";
	
	private static OEMManager.Brand oemVersion = OEMManager.Brand.DORRITO;
	/**
	 * Public and mutable, but only setDebugVersion keeps version, the debug menu and ConfigManager
	 * in step with it; a direct write does not.
	 */
	public static boolean debugVersion = false;
	public static final boolean TOUCH_VERSION = false;
	public static String minFWRequired = "0.4.8";

	
	/**
	 * Null until init or setDebugVersion runs. In debug mode it carries a "_debug" suffix, which
	 * getVersionString strips.
	 */
	public static String version;
	private static boolean newerGUIVersionOnline = false;
	
	/**
	 * The mode file holds two longs: MODE_PW as a marker, then MODE_ACCEPT to enable debug mode or
	 * MODE_DENY to disable it.
	 */
	private final static long MODE_PW = 11235813213455L;
	private final static long MODE_ACCEPT = 31415926535L;
	private final static long MODE_DENY = 0L;
	
	public static void init(){
		OEMManager.brand = oemVersion;
		// init version
		version = softwareVersion + ((debugVersion)?"_debug" : "");
		
		ConfigManager.initializeSettingsDir();
		// The mode file is read after the settings directory is prepared. Its result replaces the
		// debugVersion used above, through setDebugVersion, which also rebuilds version.
		initializeModeFile();
	}
	
	public static void checkForUpdates(){
		// The query key is a fixed SW prefix plus the company short name. Field 3 of the matching
		// line is the online version. The flag is set when the running version, without "_debug",
		// is not newer than or equal to it. If no line is found, the flag keeps its previous
		// value.
		String[] u = getLatestUpdate(String.format("SW,APPH6000,%s", OEMManager.getCompanyShortName()));
		if(u != null){
			newerGUIVersionOnline = !isSoftwareNewerOrEqual(getVersionString(), u[3]);
		}
	}

	public static String[] getLatestUpdate(String startsWith) {
		Scanner s = null;
		String latestUpdate = "";
		try {
			s = new Scanner(new URL(OEMManager.getNewUpdateURL()).openStream());
			// Lines are read until one starts with the key, and only that first match is used. If
			// the stream ends first, nextLine throws NoSuchElementException, and the catch logs a
			// warning and returns null.
			do{
				latestUpdate = s.nextLine();
			}while(!latestUpdate.startsWith(startsWith));
			if (latestUpdate.startsWith(startsWith)) {
				Log.d("looking for '%s' -> %s", startsWith,
						Arrays.toString(latestUpdate.split(",")));
				return latestUpdate.split(",");
			} else
				return null;
		} catch (Exception e) {
			Log.w("looking for '%s' -> nothing found", startsWith);
			return null;
		} finally {
			if(s != null){ 
				s.close();
			}
		}
	}
	
	public static boolean isNewerVersionOnline(){
		return newerGUIVersionOnline;
	}
	
	public static String getDateString(){
		// The built-in day.month.year string is reformatted in the default locale's medium date
		// style. If parsing fails, the raw string is returned unchanged.
		String dateOutput = dateString;
		
		try {
			//Create date object from String
			DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
			Date date = formatter.parse(dateString);
			
			//create in other format
		    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		    dateOutput = dateFormat.format(date);
		    
		} catch (ParseException e) {
			Log.exception(e);
		}
		return dateOutput;
	}
	
	private static void initializeModeFile(){
		File extModeFile = ConfigManager.getExtendedModeFile();
		//check if existing, readable and not foobar'ed
        try{
            // A missing file is created empty. An empty or short file then fails
            // isExtendedModeFile and is rewritten with debug mode off. Even if this step throws,
            // the file is still read below, and any read failure means debug mode off.
            if(!extModeFile.exists()){
            	Log.w("initializeModeFile: does not exist -> create");
                extModeFile.createNewFile();
            }
            if(!isExtendedModeFile(extModeFile)){
            	Log.w("initializeModeFile: is not valid -> overwrite");
            	writeModeToFile(extModeFile,false);
            }
        }
        catch(IOException ioe){
        	Log.exception(ioe);
        	Log.e("                  : something went wrong initializing %s", extModeFile.getName());
        }
        setDebugVersion(readModeFromFile(extModeFile),false);
	}
	
    private static boolean readModeFromFile(File extModeFile){
        DataInputStream in = null;
        try{
            in = new DataInputStream(new FileInputStream(extModeFile));
            // Debug mode is on only when the file starts with MODE_PW followed by MODE_ACCEPT. A
            // file shorter than 16 bytes throws EOFException, an IOException, which also gives
            // false.
            long pw = in.readLong();
            long accept = in.readLong();
            if(pw != MODE_PW)
            	return false;
            return accept == MODE_ACCEPT;
        }
        catch(IOException e){
            return false;
        }
        finally{
            try{
                if(in != null)
                    in.close();
            }
            catch(IOException e){}
        }
    }
    
    private static void writeModeToFile(File extModeFile,boolean mode){
        DataOutputStream out = null;
        try{
            // FileOutputStream truncates the file, so the 16 bytes written replace any previous
            // content.
            out = new DataOutputStream(new FileOutputStream(extModeFile));
            out.writeLong(MODE_PW);
            out.writeLong(mode ? MODE_ACCEPT : MODE_DENY);
            out.flush();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try{
                if(out != null)
                    out.close();
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
    }
    
    private static boolean isExtendedModeFile(File extModeFile){
        DataInputStream in = null;
        try{
            in = new DataInputStream(new FileInputStream(extModeFile));
            long pw = in.readLong();
            // Only the first long is checked. A file with the right marker and any second value
            // counts as valid, and it is read as debug off unless that value is MODE_ACCEPT.
            if(pw == MODE_PW){
                return true;
            }
        }
        catch(Exception e){
            return false;
        }
        finally{
            try{
                if(in != null)
                    in.close();
            }
            catch(IOException e){}
        }
        return false;
    }
    
    
    
    
    public static boolean isFWValid(String fw){
    	// matches() requires the whole string to fit, such as "1.2.3" or "1.2.3beta4". A trailing
    	// space or a fourth number fails.
    	Pattern p  = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(beta(\\d*))?");
        Matcher m	= p.matcher(fw);
        return m.matches();
    }
    
    public static boolean isFWCompatible(String fw){
    	try{
    		// A null fw gives false. A malformed one gives true, because isFirmwareNewerOrEqual
    		// treats an unparsable version as compatible.
    		return isFirmwareNewerOrEqual(fw, minFWRequired);
    	}catch(IllegalArgumentException e){
    		return false;
    	}
    }
    
	private static int[] getFWVersionNumbers(String fw) throws IllegalArgumentException {
    	int betaInd = 4;
    	Pattern p  = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(beta(\\d*))?");
        Matcher m	= p.matcher(fw); 
        if(!m.matches()){
        	throw new IllegalArgumentException("Malformed FW version");
        }
        // The fourth field ranks pre-releases. "1.2.3beta" gives 1, "1.2.3beta5" gives 5 and
        // "1.2.3" gives Integer.MAX_VALUE, so any beta compares lower than the same release. A
        // number too large for int makes parseInt throw NumberFormatException, which is an
        // IllegalArgumentException and is caught like any malformed string.
        return new int[]{Integer.parseInt(m.group(1)),Integer.parseInt(m.group(2)),Integer.parseInt(m.group(3)),(m.group(betaInd)==null)?Integer.MAX_VALUE:((m.group(betaInd+1).isEmpty())?1:Integer.parseInt(m.group(betaInd+1)))};
	}
    
    public static boolean isFirmwareNewerOrEqual(String testFW, String baseFW){

    	if(testFW == null){
			return false;
		}
		if(baseFW == null){
			return true;
		}
		// "0.0.0" is accepted as newer than or equal to any base, without being parsed.
		if(testFW.equals("0.0.0")){
			return true;
		}
		
		int[] testVer;
		
		try{
			testVer = getFWVersionNumbers(testFW);
		}catch(IllegalArgumentException e){
			return true; //if we have a malformed firmware version, assume it's the newest version (thus compatible)
		}
		
		int[] baseVer;
		try{
			baseVer = getFWVersionNumbers(baseFW);
		}catch(IllegalArgumentException e){
			return true; //if we have a malformed base firmware version, assume everything is compatible
		}
		
		// Fields are compared left to right and the first difference decides. For example, 1.3.0
		// against 1.2.9 returns true at the second field, and equal arrays fall through to true.
		for(int i = 0; i < testVer.length; i++){
			if(testVer[i] != baseVer[i]){
				if(testVer[i] > baseVer[i]){
					return true;
				}else{
					return false;
				}
			}
		}
		
		return true;
    }

    private static int[] getSWVersionNumbers(String fw) throws IllegalArgumentException {
    	int betaInd = 4;
    	// Unlike firmware, the pre-release tags here are "b" and "rc". Groups 4 and 5 are the beta
    	// tag and its number, groups 6 and 7 the rc tag and its number.
    	Pattern p  = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(b(\\d*))?(rc(\\d*))?");
        Matcher m	= p.matcher(fw); 
        if(!m.matches()){
        	throw new IllegalArgumentException("Malformed FW version");
        }
        
        // Beta n ranks as n, rc n as 1024*1024*1024 - 1 + n, and a plain release as
        // Integer.MAX_VALUE. So "1.2.3b2" gives 2 and "1.2.3rc1" gives 1073741824, and for the
        // same three numbers beta < rc < release. When a beta tag is present, any rc suffix is
        // ignored.
        int numRC = Integer.MAX_VALUE;
        if(m.group(betaInd)==null){
        	if(m.group(betaInd+2) == null){
	        	numRC = Integer.MAX_VALUE;
	        }else{
	        	numRC = 1024*1024*1024 - 1 + Integer.parseInt(m.group(betaInd+3));
	        }
        }else{
        	numRC = Integer.parseInt(m.group(betaInd + 1));
        }
        	
        
        
        return new int[]{Integer.parseInt(m.group(1)),Integer.parseInt(m.group(2)),Integer.parseInt(m.group(3)),numRC};
	}

    /**
     * 
     * @param testSW
     * @param baseSW
     * @return is testSW newer or equal to baseSW
     */
    public static boolean isSoftwareNewerOrEqual(String testSW, String baseSW){

    	if(testSW == null){
			return false;
		}
		if(baseSW == null){
			return true;
		}
		if(testSW.equals("0.0.0")){
			return true;
		}
		
		int[] testVer;
		
		try{
			testVer = getSWVersionNumbers(testSW);
		}catch(IllegalArgumentException e){
			// Unlike the firmware check, a malformed testSW counts as older here and yields false.
			// A malformed baseSW still yields true.
			return false;
		}
		
		int[] baseVer;
		try{
			baseVer = getSWVersionNumbers(baseSW);
		}catch(IllegalArgumentException e){
			return true;
		}
		
		for(int i = 0; i < testVer.length; i++){
			if(testVer[i] != baseVer[i]){
				if(testVer[i] > baseVer[i]){
					return true;
				}else{
					return false;
				}
			}
		}
		
		return true;
    }

    public static void setDebugVersion(boolean debug,boolean writeBack){
        debugVersion = debug;
        version = softwareVersion + ((debugVersion)?"_debug" : "");
        // Besides the flag and the version string, this shows or hides the debug menu and sets
        // ConfigManager's debug mode. The choice is saved to the mode file only when writeBack is
        // true.
        Gui.getDebugMenu().setVisible(debugVersion);
        ConfigManager.setDebugMode(debugVersion);
        if(writeBack)writeModeToFile(ConfigManager.getExtendedModeFile(),debug);
    }

    /**
     * get shortened Version String without "_debug"
     * @return
     */
    public static String getVersionString(){
    	return version.replaceAll("_debug", "");
    }
    
    
	/**
	 * Sort key for the comparator; null for "0.0.0" or a malformed version, which sort as newest.
	 */
	private static int[] getFWSortKey(String fw){
		if(fw.equals("0.0.0"))
			return null;
		try{
			return getFWVersionNumbers(fw);
		}catch(IllegalArgumentException e){
			return null;
		}
	}

	/*
	 * The comparator to sort the different firmware versions.
	 */
	public static Comparator<String> firmwareComparator = new Comparator<String>() {
		// Sorts newest first, where a positive result places v1 after v2. A null v1 goes after any
		// v2. "0.0.0" and malformed strings, whose keys are null, go before parsed versions and
		// tie with each other. Otherwise the first differing field decides, so "1.2.3" comes
		// before "1.2.3beta2".
		@Override
		public int compare(String v1, String v2) {
			if (v1 == null)
				return 1;
			if (v1.equals(v2))
				return 0;
			if (v2 == null)
				return -1;
			int[] k1 = getFWSortKey(v1), k2 = getFWSortKey(v2);
			if (k1 == null || k2 == null)
				return (k2 == null ? 1 : 0) - (k1 == null ? 1 : 0);
			for (int i = 0; i < k1.length; i++)
				if (k1[i] != k2[i])
					return (k1[i] > k2[i]) ? -1 : 1;
			return 0;
		}
	};
    
}
