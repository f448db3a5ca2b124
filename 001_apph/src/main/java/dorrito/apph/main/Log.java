package dorrito.apph.main;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * it is possible to customize the debug level, which is displayed in the console.
 * It is possible to set the following tags in the logconfig.txt file:<br> 
 * * show<br>
 * * info <br>
 * * warn <br>
 * * erro <br>
 * * comm <br>
 * * thre <br>
 * * debu <br>
 * * jk<br> <br>
 * 
 * values can be true or false (anything different 
 * from true sets it to false).<br> 
 * "show" decides if before any
 * message there is a time tag.
 */
public class Log {
	/** enable the time before any info
	 * can be set through file reading
	 */
	private static boolean SHOW_TIME = true;
	
	/** enable i tagged info*/
	private static boolean INFO = true;
	
	/** enable w tagged info*/
	private static boolean WAR = true;
	
	/** enable e tagged error*/
	private static boolean ERR = true;
	
	/** enable c tagged communication messages */
	private static boolean COMM = false;
	
	/** enable t tagged thread messages */
	private static boolean THREAD = false;

	/** enable d tagged debug messages */
	private static boolean DEBUG = false;
	
	/** enable j tagged */
	private static boolean JK = false;
	
	/** default console output*/
	private static PrintStream enableOut=null;
	/** muted outstream*/
	private static PrintStream disableOut=null;
	
	
	/**
	 * Runs lazily from the first logging call. enableOut must be assigned before enableOutStream
	 * is called, otherwise that call would re-enter init.
	 */
	private static void init(){
		getShowLogFromFile();
		
		// Captures the real console before it is replaced. Capturing later would store the muting
		// stream.
		enableOut = System.out;
		disableOut =	new PrintStream	(new OutputStream() {
		    public void write(int b) {  
		    	//DO NOTHING! 
		    }
		});
		// From here on, System.out is muted for the whole program and anything printed outside
		// print() is discarded. System.err is unaffected.
		enableOutStream(false);
	}
	
	/**
	 * Reads logconfig.txt from the working directory. A missing or unreadable file leaves the
	 * defaults. Each line is a four-character tag, one separator character, then the value from
	 * index 5, e.g. "debu true". "jk" must be padded with two spaces to fill four characters.
	 * Lines under five characters and unknown tags are ignored.
	 */
	private static void getShowLogFromFile(){
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader("logconfig.txt"));
			while(in.ready()) {
				String line = in.readLine();
				if(line==null ||line.isEmpty() || line.length()<5) {
					continue;
				}
				String mark = line.substring(0,4);
				String value = line.substring(5);
				if(mark.equalsIgnoreCase("show")){
					SHOW_TIME = Boolean.parseBoolean(value);
				}
				else if(mark.equalsIgnoreCase("info")){
					INFO = Boolean.parseBoolean(value);
				}
				else if(mark.equalsIgnoreCase("warn")){
					WAR = Boolean.parseBoolean(value);
				}
				else if(mark.equalsIgnoreCase("erro")){
					ERR = Boolean.parseBoolean(value);
				}
				else if(mark.equalsIgnoreCase("comm")){
					COMM = Boolean.parseBoolean(value);
				}
				else if(mark.equalsIgnoreCase("thre")){
					THREAD = Boolean.parseBoolean(value);
				}
				else if(mark.equalsIgnoreCase("debu")){
					DEBUG = Boolean.parseBoolean(value);
				}
				else if(mark.equalsIgnoreCase("jk  ")){
					JK = Boolean.parseBoolean(value);
				}
			}
		}
		catch (Exception e) {
			//no configuration file, do nothing
		}
		finally{
			try {
				if(in!=null){
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	private static void enableOutStream(boolean en){
		if (enableOut == null)
			init();
		if (en)
			System.setOut(enableOut);
		else
			System.setOut(disableOut);
	}
	
	/**
	 * f.toString() is the format pattern, so a literal % in a message must be written %%. The same
	 * holds for i, j, d, c, e and w. Initialisation happens even when the category is disabled.
	 */
	public static void t(Object f, Object... args) {
		java.util.Formatter formatter = new java.util.Formatter();
		if (enableOut == null)
			init();
		if (THREAD ) 
			print((formatter.format(f.toString(), args)).toString(), "T");
	}
	
	public static void i(Object f, Object... args) {
		java.util.Formatter formatter = new java.util.Formatter();
		if (enableOut == null)
			init();
		if (INFO)
			print((formatter.format(f.toString(), args)).toString(), "I");
	}
	
	public static void j(Object f, Object... args) {
		java.util.Formatter formatter = new java.util.Formatter();
		if (enableOut == null)
			init();
		if (JK)
			print((formatter.format(f.toString(), args)).toString(), "J");
	}

	public static void d(Object f, Object... args) {
		java.util.Formatter formatter = new java.util.Formatter();
		if (enableOut == null)
			init();
		if (DEBUG)
			print((formatter.format(f.toString(), args)).toString(), "D");
	}
	
	public static void c(Object f, Object... args) {
		java.util.Formatter formatter = new java.util.Formatter();
		if (enableOut == null)
			init();
		if (COMM)
			print((formatter.format(f.toString(), args)).toString(), "C");
	}

	public static void e(Object f, Object... args) {
		java.util.Formatter formatter = new java.util.Formatter();
		if (enableOut == null)
			init();
		if (ERR)
			print((formatter.format(f.toString(), args)).toString(), "E");
	}
	
	public static void w(Object f, Object... args) {
		java.util.Formatter formatter = new java.util.Formatter();
		if (enableOut == null)
			init();
		if (WAR)
			print((formatter.format(f.toString(), args)).toString(), "W");
	}

	/**
	 * Splitting on either \n or \r means a \r\n ending yields an empty continuation line.
	 * Continuation lines are indented to the tag width and prefixed "| ". With the time on, the
	 * tag "[HH:mm:ss] I" is 12 characters.
	 */
	private static synchronized void print(String message, String tag){
		String[] strArr = message.split("[\\n\\r]");
		if (strArr.length == 0)
			strArr = new String[]{ "" };
		// The real stream is swapped in only for this message and muted again at the end.
		enableOutStream(true);
		
		if (SHOW_TIME){
			SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss]");  
			tag  = sdf.format(Calendar.getInstance().getTime())+" "+tag ; 
		}
		
		String pre = "";
		if (strArr.length>1){ //more than 1 line
			pre = StringUtils.repeat(" ", tag.length());
		}
	
		System.out.println(tag+": "+strArr[0]);
		for (int i = 1; i < strArr.length; i++) {
			System.out.println(pre+"| "+strArr[i]);
		}
		enableOutStream(false);
	}
	
	/** can be called for debug purposes when ALL the console output is
	 * disabled because it prints a stack trace to std::error */
	public static void printStackTrace(){
		if (enableOut == null)
			init();
		Throwable t = new Throwable();
		t.printStackTrace();
	}
}
