package dorrito.apph.threadmanager;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.gui.Gui;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.main.Main;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * This class manages the threads and communicates with all other components (gui,
 * main instance (measurement and IPC)).
 */
public class ThreadManager {

	// the tasks which can be done by the gui 
	// several gui requests can be linked to one element
	public static enum eGuiRequest {
		INIT, STARTED_MEASUREMENT,STOPPED,DISABLE_GUI,ENABLE_GUI
	}

	// enumeration type for measurement states, true means "running"
	public static enum eMeasRequest{
		/**
		 * The running flag decides what isMeasurementRunning() returns for the current
		 * measurement.
		 */
		INIT(false),
		START_MEASUREMENT(true),
		START_FREQSEARCH(true),
		START_PERIODIC_FREQSEARCH(true),
		STOP(false),
		DISCONNECT(false),
		CONNECT(false),
		START_RESIDUAL_BEAT_MEASUREMENT(true),
		START_SENSITIVITYA(true),
		START_SENSITIVITYB(true),
		START_RFSENS_TEST(true),
		START_POWERCAL(true),
		;
		private boolean running = false; /**< true: this type corresponds to a running measurement? */

		/**
		 * @return true, if measurement state is running
		 */
		public boolean isRunning(){return this.running;}

		/**
		 * Constructor for eMeasRequest.
		 * @param run true, if this type corresponds to a running measurement
		 */
		eMeasRequest(boolean run){this.running = run;}
	}

	// private members/objects

	private static LinkedBlockingQueue<eGuiRequest>  guiQueue  = new LinkedBlockingQueue<eGuiRequest>();  /*!< requests done by the gui */
	private static LinkedBlockingDeque<eMeasRequest> measQueue = new LinkedBlockingDeque<eMeasRequest>(); /*!< all requests to start/stop a measurement */

	private static Thread guiThread; /*!< thread for gui requests */
	private static Thread measThread; /*!< thread for measurement requests */

	private static Gui gui;

	/**
	 * Read and written only while holding GUI_INITIALIZATION_MONITOR.
	 */
	protected boolean guiInitialized = false; /*!< Flag which indicates if gui was initialized */

	public static boolean ConnectionEstablished = false;
	public static boolean getConnectionStatus(){return ConnectionEstablished;}
	public static void setConnectionStatus(boolean stat){ConnectionEstablished = stat;}

	private static final Object GUI_INITIALIZATION_MONITOR = new Object(); ///*!< Helps with synchronized startup */

	private static MeasurementCommunication meas = new MeasurementCommunication();
	private static JWindow window; // simple popup window without borders

	/**
	 * Shows a popup window with a splashscreen while program is starting up.
	 */
	public static void showSplashScreen() {
		window = new JWindow();

		JLabel label = null;
		try {
			label = new JLabel( new ImageIcon( ImageIO.read(new File(OEMManager.getSplashScreenImage())) ) ) {
		
			private static final long serialVersionUID = 1L;
	
			@Override
				protected void paintComponent( Graphics gr ) {
					super.paintComponent( gr );
					Graphics2D g = (Graphics2D)gr;
	
					// improved text antialiasing

					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
					Font font = null;
					try {
						font = Font.createFont(Font.TRUETYPE_FONT, new File("ressources/frutiger.ttf"));
					} catch (FontFormatException e) {
					} catch (IOException e) {
					}

					// If the font cannot be loaded, the default font of the graphics context is
					// used instead.
					if(font==null){
						font = g.getFont();
					}

					// description texts
					g.setColor(OEMManager.getCompanyColor());
					g.setFont( font.deriveFont(40.0f).deriveFont(Font.PLAIN) );
					g.drawString( OEMManager.getDeviceFullName(), 40, 80 ); // model name

					g.drawString( "Graphical User Interface", 40, 125 );

					// software version and java version

					g.setFont( font.deriveFont(14.0f).deriveFont(Font.PLAIN) );
					FontMetrics fm = g.getFontMetrics();

					g.drawString( "version "+APVersionControl.version+", "+APVersionControl.getDateString(), 120, 175 );
					g.drawString( "running with Java "+System.getProperty("java.version"), 120, 195 );


					// copyright (bottom right)
					String str = "© 2010-2013 "+OEMManager.getCompanyName()+". All Rights Reserved.";
					// This equals (ascent - descent) / 2. With ascent 13 and descent 3: -(16)/2 +
					// 13 = 5, and the baseline ends up at height - 2 - 5.
					int fontDelta = -(fm.getAscent()+fm.getDescent())/2 + fm.getAscent();

					// The text is right-aligned with a 5 px margin from the right edge.
					g.drawString( str, getWidth()-fm.stringWidth(str)-5, getHeight()-fontDelta/2-5 );
				}
	
			};
		} catch (IOException e) {
			// If the image cannot be read, the window is created but never shown.
			// hideSplashScreen() still disposes it.
			return;
		}

		label.setOpaque(true);

		label.setBackground(Color.blue);// start with an empty blue screen (will be overwritten by label content)

		window.getContentPane().add( label, BorderLayout.CENTER );
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

	/**
	 * Hides the splashscreen window.
	 */
	public static void hideSplashScreen(){
		// Calling this again after the window is gone does nothing.
		if(window==null)return;
		window.setVisible(false);
		window.dispose();
		window = null;
	}

	/**
	 * Constructor for the ThreadManager class.
	 */
	public ThreadManager(){

		guiThread = new Thread(new Runnable(){
			/**
			 * Runs the thread used for gui requests.
			 */
			@Override
			public void run() {
				// An interrupt is swallowed and the loop keeps taking requests; the thread never
				// ends.
				for(;;){ // infinite loop (main)
					try {
						processGuiRequest(guiQueue.take());
					} catch (InterruptedException e) {
					}
				}
			}
			/*
			 * Process a gui request.
			 */
			private void processGuiRequest(eGuiRequest req) {
				Log.t("Processing Gui request: %s",req);

				switch(req){
				case INIT:
					// create Gui on EDT
					try {
						// invokeAndWait blocks the GUI thread until the Gui exists. Later GUI
						// requests therefore never see gui as null unless construction threw.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							@Override
							public void run() {
								String[] args = Main.getComandLineArguments();
								// Settings come from the startup file unless -s or -settings is
								// given. The check ignores case.
								boolean loadSettings = !containsArguments(args,"-s","-settings");
								gui = new Gui();
								ConfigManager.setGui(gui);
								gui.startGui();
								gui.loadPreviousPlots();

								if(loadSettings){
									ConfigManager.loadFromXML(ConfigManager.getStartupFile());
								}else{
									evaluateSettingsCommandLineArguments();
								}
								// This runs after the settings are loaded, so auto frequency is
								// always on at startup, whatever the file says.
								ConfigManager.getConfig().autoFreq = true;
								ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);

								if(!ConnectionManager.isConnected()){
									// The splash is hidden before the device selection dialog so
									// that it does not cover the dialog.
									hideSplashScreen();
									ConnectionManager.userSelectDevice();
									ConfigManager.refreshGui(Config.GuiUpdate.ALL);
								}

								gui.invalidate();
								
								// initialized, notify other threads (calling wait() on GUI_INITIALIZATION_MONITOR, so need to be synchronized on it)
								synchronized (GUI_INITIALIZATION_MONITOR){
									guiInitialized = true;
									GUI_INITIALIZATION_MONITOR.notifyAll();
								}
							}
							private boolean containsArguments(String[] args, String... tests) {
								if (args == null) return false;
								if (args.length==0) return false;
								for(int i=0; i<args.length;i++){
									for (String test : tests) {
										if(args[i].equalsIgnoreCase(test)){
											return true;
										}
									}
								}
								return false;
							} 
						});
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					} catch (InvocationTargetException e1) {
						e1.printStackTrace();
					} finally{
						// The splash is hidden even when building the GUI fails, so it never stays
						// on screen.
						hideSplashScreen(); // do this when anything happens
					}

					break;
				case STARTED_MEASUREMENT:
					gui.setStartMeasurement(true);
					break;
				case STOPPED:
					gui.enableAll();
					gui.setStartMeasurement(false);
					break;
				case DISABLE_GUI:
					gui.disableAll();
					break;
				case ENABLE_GUI:
					gui.enableAll();
					break;
				}
			}
	
		},"ThreadManager.guiThread");

		measThread = new Thread(new Runnable(){
			/*
			 * Runs the thread used for measurement requests.
			 */
			@Override
			public void run() {
				for(;;){ // infinite loop (main)
					try {
						processMeasurementRequest(measQueue.take());
					} catch (InterruptedException e) {
					}
				}
			}
			/*
			 * Process a measurement request.
			 */
			private void processMeasurementRequest(eMeasRequest req) {
				Log.t("Processing Measurement request: %s",req);

				switch(req){
				case INIT://----------
					
					// wait for GUI to be initialized (this makes sure that we'll run evaluateCommandLineArguments()
					// after evaluateSettingsCommandLineArguments()) called by GUI thread)
					synchronized (GUI_INITIALIZATION_MONITOR) {
						// The loop re-checks the flag after every wakeup, and the flag is set
						// under the same monitor. This guarantees evaluateCommandLineArguments()
						// runs only after the GUI thread has applied the settings arguments.
						while (!guiInitialized){
							try{GUI_INITIALIZATION_MONITOR.wait();}catch(Exception e){};
						}
					}
					evaluateCommandLineArguments();
					break;
				case STOP://----------

					meas.stopMeasurement();
					break;
				case DISCONNECT://----------

					// Disconnecting replaces the current device with a new, default APDevice.
					ConnectionManager.setCurrentDevice(new APDevice());
					break;
				case CONNECT://----------

					ConnectionManager.connect();
					break;
				// Every request whose isRunning() is true starts a measurement here.
				default:
					meas.startMeasurement(req);
					break;
				}
			}
	
		},"ThreadManager.measThread");

		// Both INIT requests are queued before the threads start, so INIT is the first item each
		// thread takes.
		addGuiRequest(eGuiRequest.INIT); // init gui
		addMeasRequest(eMeasRequest.INIT); //init measurement (with commandLineArguments)

		guiThread.start();
		measThread.start();
		
		Timer timer = new Timer(); // timer which adds automatic frequency search requests to the queue and updates gui
		// Runs immediately and then every 200 ms. new Timer() uses a non-daemon thread, so it
		// keeps the JVM alive.
		timer.schedule( new TimerTask(){
			public void run(){
				if(meas.isTestMeasurement()) return;

				// update gui
				ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
				ConfigManager.updateFromGui(Config.GuiUpdate.AUTOFREQ);

				// request periodic frequency search, unless it is already running or blocked
				if(meas.getCurrentMeasurement()!=eMeasRequest.START_PERIODIC_FREQSEARCH && !guiQueue.contains(eMeasRequest.START_PERIODIC_FREQSEARCH) && !periodicMeasurementsBlocked){
					// addMeasRequest also drops this request while periodic search entries are
					// disabled, and does not queue it if it is already waiting.
					addMeasRequest(eMeasRequest.START_PERIODIC_FREQSEARCH);
				}
			}
		}, 0, 200);

	}

	public static boolean periodicMeasurementsBlocked = false; /*!< flag which blocks the adding of periodic measurements to the measurement queue. */

	/**
	 * Process the settings-related command line arguments.
	 */
	protected void evaluateSettingsCommandLineArguments() {
		String[] args = Main.getComandLineArguments();
		if (args.length > 0) {
			for(int i=0; i<args.length;i++){
				if(args[i].equalsIgnoreCase("-s") || args[i].equalsIgnoreCase("-settings")){
					// The pre-increment consumes the file name. Only the first -s/-settings that
					// has a following value is used; a trailing flag with no value is ignored.
					if(++i<args.length){
						String filename = args[i];
						ConfigManager.loadFromXML(new File(filename));
						Log.d("settings path: "+filename);
						return;
					}
				}
			} 
		}
	}

	/**
	 * Process the command line arguments.
	 */
	protected void evaluateCommandLineArguments() {

		String[] args = Main.getComandLineArguments();
		if (args.length > 0) {
			boolean pipe = false;
			// This path is used when no -o is given. If -o appears several times, the last one
			// wins.
			String outputPath = "./saved_plots/default.csv";
			for(int i=0; i<args.length;i++){
				String argument = args[i];

				if(argument.equalsIgnoreCase("-o") || argument.equalsIgnoreCase("-output")){
					// set output path
					if(++i<args.length){
						outputPath = args[i];
						Log.d("ouput path: "+outputPath);
					}else{
						// If -o is the last argument, with no path after it, the application
						// closes.
						gui.closeApplication(); // exit application
					}
				}else if(argument.equalsIgnoreCase("-p") || argument.equalsIgnoreCase("-pipe")){
					pipe = true;
					Log.d("pipe enabled");
				}
			} 

			if (pipe == true) {
				Log.d("starting IPC thread for named pipe");
				// The pipe runs on its own thread, named "Pipe", so reading from it does not block
				// the measurement thread.
				NamedPipe testPipe = new NamedPipe(outputPath);
				new Thread(testPipe, "Pipe").start();
			}
		}
	}
	
	/**
	 * non-EDT thread safe sleeping method that does not throw InterruptedException.
	 * @param ms Time which should be slept.
	 */
	public static void sleepMs(int ms) {
		// Catching the InterruptedException clears the thread's interrupt status, and the call
		// returns early.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Adds a new gui request an add it to gui queue.
	 * @param req	Request to add.
	 */
	public static void addGuiRequest(eGuiRequest req){
		// Duplicate GUI requests are merged. The queue is unbounded; going past 10 only logs a
		// warning.
		if( !guiQueue.contains(req) ) guiQueue.add(req);
		if(guiQueue.size()>10){
			Log.w("Warning, guiQueue has a lot of elements: "+guiQueue.size());
		}
	}

	/**
	 * Adds a new measurement request an add it to measurement queue.
	 * @param req	Request to add.
	 */
	public static void addMeasRequest(eMeasRequest req){
		// ignore periodic frequency search requests if they are disabled
		if(!meas.enablePeriodicFreqSearchEntries) if(req==eMeasRequest.START_PERIODIC_FREQSEARCH) return;
		// Equal requests are merged, so each state appears at most once in the queue. The check
		// and the add are two separate steps, not one atomic step.
		if( !measQueue.contains(req) ) measQueue.add(req);
		if(measQueue.size()>10){
			Log.w("Warning, measQueue has a lot of elements: "+measQueue.size());
		}
	}

	/**
	 * High priority measurement request, ignores measurement queue BUT stops current measurement
	 * instance.
	 * @param req	Request to add.
	 */
	public static void addMeasRequestPriority(eMeasRequest req){
		// Stopping first lets the measurement thread finish the current measurement and return to
		// take(), where the priority request is waiting.
		meas.stopMeasurement(); // stop current instance
		// Putting the request at the head makes it the next one the measurement thread takes. Only
		// the head is checked for a duplicate, so the same request may also still be queued
		// further back.
		if( measQueue.peekFirst() != req ) measQueue.addFirst(req);
	}

	/**
	 * Returns whether the current measurement is a running one.
	 * @return isRunning
	 */
	public static boolean isMeasurementRunning(){
		return meas.getCurrentMeasurement().isRunning();
	}

	/**
	 * Clears the current elements in the measurement queue.
	 */
	public static void clearMeasurementQueue(){
		measQueue.clear();
	}

	/** 
	 * Semaphore class. This class implements a basic thread
	 * synchronization semaphore with wait and signal
	 *  
	 */
	public static class Semaphore {
	        /**
	         * A binary lock that starts released. It is not reentrant: a thread that calls take()
	         * twice without release() blocks forever.
	         */
	        private boolean signal = true; /*!< signal is true, if semaphore is not taken */
	        private String message = "none"; /*!< last taken string */

		/**
		 * Releases the semaphore.
		 */
	        public synchronized void release() {
	        	message = "none";
	        	signal = true;
	        	// notifyAll wakes every waiter. Only one of them finds signal true; the rest go
	        	// back to waiting.
	        	this.notifyAll(); 
	        }

		/**
		 * Takes the semaphore.
		 * @param msg
		 * @throws InterruptedException
		 */
	        public synchronized void take(String msg) throws InterruptedException {
			// The condition is re-checked after every wakeup. While waiting, the log shows the
			// message of the current holder.
			while(!signal){
				Log.w("'%s' is waiting for '%s'",msg,message);
				wait();
			}
			signal = false;
			message = msg;
	        }
	}
}
