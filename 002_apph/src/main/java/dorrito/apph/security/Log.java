/*
 * Static logging front end: every public level method runs init once, formats its message with
 * java.util.Formatter and, if that level is switched on, hands it to print, err or ex. Those
 * helpers split the text into lines, prefix a tag with an optional timestamp, write to stdout or
 * stderr and append the same lines to APCrypto. Thread, info, JK, debug and comm output depends on
 * flags that logconfig.txt can override. Warnings, errors and exceptions are always written, and
 * their APCrypto copy is marked with a leading ">". startCrypto decides where APCrypto writes and,
 * when a file is chosen, turns every level on.
 */
package dorrito.apph.security;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.main.APVersionControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jfree.ui.FilesystemFilter;

public class Log {
	/**
	 * Decides whether resetCrypto gives APCrypto the configured log file or null.
	 */
	public static boolean FILE_OUTPUT = false;
	private static boolean SHOW_TIME = true; // set true for timestamps
	/**
	 * Level switches checked by t, i, j, d and c. Any matching line in logconfig.txt replaces
	 * these defaults during the first init.
	 */
	private static boolean INFO = false;
	private static boolean WAR = true;
	private static boolean ERR = true;
	private static boolean COMM = true;
	private static boolean THREAD = false;
	private static boolean DEBUG = false;
	private static boolean JK = false;
	/**
	 * Set only at the end of init. Each public entry point tests it before doing anything else.
	 */
	private static boolean initialized = false;
	
	/**
	 * The config file is read first so the init line already uses the configured SHOW_TIME. The
	 * crypto sink is reset before printing so that line is also written to it.
	 */
	private static void init() {
		getShowLogFromFile();
		resetCrypto();
		// Goes straight to print, so it appears whatever the level flags are.
		print(String.format("Log initialized: GUI v%s", APVersionControl.version), "INIT");
		initialized = true;
	}

	public static void resetCrypto() {
		APCrypto.reset(FILE_OUTPUT ? ConfigManager.getLogfile() : null);
	}
	
	/**
	 * When file output is off, this just resets the sink to null. Otherwise it asks the user for a
	 * target file.
	 */
	public static void startCrypto() {
		if (!FILE_OUTPUT) {
			resetCrypto();
		} else {
			JFileChooser fc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());

			// setting filter to this file chooser
			fc.setFileFilter(new FilesystemFilter(".log", "GUI Log File"));

			// setting the title for this dialog
			fc.setDialogTitle("Choose log file");
			// open the dialog
			int ret = fc.showSaveDialog(Gui.gui);

			// if the user did not approve a file
			if (ret != JFileChooser.APPROVE_OPTION) {
				// If the dialog is cancelled or closed, file output is switched off again and the
				// sink is reset with null.
				FILE_OUTPUT = false;
				resetCrypto();
			} else {
				File file = fc.getSelectedFile();
				// The test is case-sensitive. "trace" becomes "trace.log", but "trace.LOG" becomes
				// "trace.LOG.log".
				if (!file.getAbsolutePath().endsWith(".log")) {
					// set the correct file extension
				    file = new File(file.getAbsolutePath() + ".log");
				}
				// Every level is forced on so the chosen file gets all categories. Nothing here
				// switches them back off afterwards.
				Log.THREAD = true;
				Log.JK = true;
				Log.WAR = true;
				Log.ERR = true;
				Log.INFO = true;
				Log.DEBUG = true;
				Log.COMM = true;
				
				APCrypto.reset(file);
			}
		}		
	}
	
	/**
	 * Reads logconfig.txt from the working directory. Each line is a four-letter key, one
	 * separator character of any kind, then the value, for example "info=true" or "warn false".
	 * Keys ignore case, and "jk" must be padded to "jk  ". Lines shorter than five characters are
	 * skipped. Unknown keys are ignored. Boolean.parseBoolean turns any value other than "true"
	 * into false.
	 */
	private static void getShowLogFromFile() {
		BufferedReader in = null;
		
		try {						
			in = new BufferedReader(new FileReader("logconfig.txt"));
			while (in.ready()) {
				String line = in.readLine();
				if (line != null && !line.isEmpty()) {
					if (line.length()<5) {
						continue;
					}
					
					String mark = line.substring(0, 4); 
					String value = line.substring(5);
					if (mark.equalsIgnoreCase("show")) {
						SHOW_TIME = Boolean.parseBoolean(value);
					} else if (mark.equalsIgnoreCase("info")) {
						INFO = Boolean.parseBoolean(value);
					} else if (mark.equalsIgnoreCase("warn")) {
						WAR = Boolean.parseBoolean(value);
					} else if (mark.equalsIgnoreCase("erro")) {
						ERR = Boolean.parseBoolean(value);
					} else if (mark.equalsIgnoreCase("comm")) {
						COMM = Boolean.parseBoolean(value);
					} else if (mark.equalsIgnoreCase("thre")) {
						THREAD = Boolean.parseBoolean(value);
					} else if (mark.equalsIgnoreCase("debu")) {
						DEBUG = Boolean.parseBoolean(value);
					} else if (mark.equalsIgnoreCase("jk  ")) {
						JK = Boolean.parseBoolean(value);
					}
				}
			}
		} catch (Exception e) {
			// missing or unreadable config file: keep the defaults
		} finally {
			//cleanup
			try {
				if (in != null)
					in.close();
			} catch (IOException ignored) { }
		}
	}
	
	/**
	 * The message is str.toString() used as a Formatter pattern, so a literal percent sign must be
	 * written as %%. The format runs before the flag is checked.
	 */
	public static void t(Object str, Object... args) {
		Formatter formatter = new Formatter();
		if (!initialized) init();
		if (THREAD) {
			print(formatter.format(str.toString(), args).toString(), "T");
		}
	}
	
	
	/**
	 * Same pattern as t, gated by INFO and tagged "I".
	 */
	public static void i(Object str, Object... args) {
		Formatter formatter = new Formatter();
		if (!initialized) init();
		if (INFO) {
			print(formatter.format(str.toString(), args).toString(), "I");
		}
	}
	
	/**
	 * Gated by JK, tagged "J".
	 */
	public static void j(Object str, Object... args) {
		Formatter formatter = new Formatter();
		if (!initialized) init();
		if (JK) {
			print(formatter.format(str.toString(), args).toString(), "J");
		}
	}
	
	/**
	 * Gated by DEBUG, tagged "D".
	 */
	public static void d(Object str, Object... args) {
		Formatter formatter = new Formatter();
		if (!initialized) init();
		if (DEBUG) {
			print(formatter.format(str.toString(), args).toString(), "D");
		}
	}
	
	/**
	 * Gated by COMM, tagged "C".
	 */
	public static void c(Object str, Object... args) {
		Formatter formatter = new Formatter();
		if (!initialized) init();
		if (COMM) {
			print(formatter.format(str.toString(), args).toString(), "C");
		}
	}
	
	private static boolean enableErrorStackTrace = false;
	public static void enableErrorStackTrace (boolean enable) {
		enableErrorStackTrace = enable;
	}
	
	/**
	 * Checks no level flag, so errors always reach stderr and the sink.
	 */
	public static void e(Object str, Object... args) {
		Formatter formatter = new Formatter();
		if (!initialized) init();
		err(formatter.format(str.toString(), args).toString(), "E");
		
		// when enabled, also print the current stack trace
		if (enableErrorStackTrace) {
			// This trace goes only to stderr and is not copied to APCrypto.
			printStackTrace();
		}
	}
	
	public static void exception(Throwable e) {
		if (!initialized) init();
		// CRLF is folded to LF first. Otherwise the per-character split would put an empty line
		// between every pair of trace lines.
		ex(ExceptionUtils.getStackTrace(e).replace("\r\n", "\n"), "EXCEPTION");
	}
	
	public static void exception(Object str, Object... args) {
		Formatter formatter = new Formatter();
		if (!initialized) init();
		ex(formatter.format(str.toString(), args).toString(), "UNCAUGHT EXCEPTION");
	}
	
	public static void w(Object str, Object... args) {
		Formatter formatter = new Formatter();
		if (!initialized) init();
		err(formatter.format(str.toString(), args).toString(), "W");
	}
	
	private static void print(String str, String tag) {
		// The split breaks at every single \n or \r, and trailing empty pieces are dropped. So
		// "\n" gives an empty array, which the next line turns into one empty line.
		String[] strArr = str.split("[\\n\\r]");
		if (strArr.length == 0) strArr = new String[] { "" };
		
		if (SHOW_TIME) {
			
			SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss]");

			// The timestamp becomes part of the tag, so the continuation indent covers it too. For
			// example, "[12:00:00] I" is 12 characters, so each later line starts with 12 spaces
			// and then "| ".
			tag = sdf.format(Calendar.getInstance().getTime()) + ' ' +tag;
		}
		
		String pre = "";
		if (strArr.length>1) {
			pre = StringUtils.repeat(" ", tag.length());
		}
		
		System.out.println(tag + ": " + strArr[0]);
		APCrypto.addString(tag + ": " + strArr[0] + "\n");
		
		for (int i=1; i<strArr.length; i++) {
			System.out.println(pre + "| " + strArr[i]);
			APCrypto.addString(pre + "| " + strArr[i] + "\n");
		}
	}
	
	/**
	 * Same layout as print, but written to stderr, with ">" added to each line sent to APCrypto.
	 */
	private static void err(String str, String tag) {
		String[] strArr = str.split("[\\n\\r]");
		if (strArr.length == 0) strArr = new String[] { "" };
		
		if (SHOW_TIME) {
			
			SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss]");
			tag = sdf.format(Calendar.getInstance().getTime()) + ' ' +tag;
		}
		
		String pre = "";
		if (strArr.length>1) {
			pre = StringUtils.repeat(" ", tag.length());
		}
		
		System.err.println(tag + ": " + strArr[0]);
		APCrypto.addString(">" + tag + ": " + strArr[0] + "\n");
		
		for (int i=1; i<strArr.length; i++) {
			System.err.println(pre + "| " + strArr[i]);
			APCrypto.addString(">" + pre + "| " + strArr[i] + "\n");
		}
	}
	
	/**
	 * Same output as err. Only the tag given by its callers differs.
	 */
	private static void ex(String str, String tag) {
		String[] strArr = str.split("[\\n\\r]");
		if (strArr.length == 0) strArr = new String[] { "" };
		
		if (SHOW_TIME) {
			
			SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss]");
			tag = sdf.format(Calendar.getInstance().getTime()) + ' ' +tag;
		}
		
		String pre = "";
		if (strArr.length>1) {
			pre = StringUtils.repeat(" ", tag.length());
		}
		
		System.err.println(tag + ": " + strArr[0]);
		APCrypto.addString(">" + tag + ": " + strArr[0] + "\n");
		
		for (int i=1; i<strArr.length; i++) {
			System.err.println(pre + "| " + strArr[i]);
			APCrypto.addString(">" + pre + "| " + strArr[i] + "\n");
		}
	}
	
	/**
	 * The trace starts at this method and goes only to stderr. The init call is there just for its
	 * side effects.
	 */
	public static void printStackTrace() {
		if (!initialized) init();
		Throwable t = new Throwable();
		t.printStackTrace();
	}
	
}
