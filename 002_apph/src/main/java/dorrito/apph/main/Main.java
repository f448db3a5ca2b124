package dorrito.apph.main;

import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * This is the main class and the place where all the 
 * magic begins.
 * <p>
 * Logging to file is enabled by adding the argument "-l" or "-log"
 * on startup.
 */
public class Main {
	private static String[] cmdArgs;
	
	public static void main(String[] args) {
		// Stored before anything else, because setupLogIfNeccessary reads the arguments back
		// through getComandLineArguments.
		cmdArgs = args.clone();
		APVersionControl.init();
		setupLogIfNeccessary();
		setupExceptionHandler();
		// A failed update check is logged and must not stop startup.
		try { APVersionControl.checkForUpdates(); }
        catch (Exception e) { Log.exception(e); }
        
		// "-e" is matched exactly and case-sensitively, unlike "-l" and "-log".
		if(!Arrays.asList(args).contains("-e")) ThreadManager.showSplashScreen();
		Log.i("Start Application");
		Locale.setDefault(new Locale("en", "US"));
		new ThreadManager();
	}

	/**
	 * enables log if neccessary
	 */
	private static void setupLogIfNeccessary() {
		if(containsArguments(getComandLineArguments(), "-l", "-log")){
			Log.FILE_OUTPUT = true;
			Log.startCrypto();
		}
	}

	/**
	 * tests if <code>args</code> contains any of the arguments given by <code>tests</code>  
	 * @param args
	 * @param tests
	 * @return <code>true</code> if any of the test arguments is found<br><code>false</code> else
	 */
	private static boolean containsArguments(String[] args, String... tests){
		if(args == null) return false;
		if(args.length == 0) return false;
		// Matching ignores case, so "-LOG" also enables file logging.
		for(int i = 0; i < args.length; i++)
			for(String test : tests)
				if(args[i].equalsIgnoreCase(test))
					return true;
		return false;
    }
	
	/**
	 * Sets the exception handler for unexpected errors.
	 */
	private static void setupExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// Windows line endings are reduced to "\n" so the log trace has uniform line
				// breaks.
				final String trace = ExceptionUtils.getStackTrace(e).replace("\r\n", "\n");
				Log.exception("in Thread '%s':\n %s", t.getName(), trace);
			}
		});
	}
	
	
	/**
	 * Returns the array with all command line arguments given 
	 * at the application startup.
	 * @return Array with all command line arguments.
	 */
	public static String[] getComandLineArguments(){
		return cmdArgs;
	}
}
