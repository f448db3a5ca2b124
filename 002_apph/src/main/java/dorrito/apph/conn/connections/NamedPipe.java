/*
 * Runs on its own thread and serves line commands from a Windows named pipe. "start" runs one full
 * measurement and answers SUCCESS or FAILED, "supply" toggles the supply on both boards,
 * "clearplot" clears the plots, and anything else gets UNKNOWN. If the pipe cannot be opened, a
 * single simulated "start" is run and the loop ends. The static PIPE_ACTIVE flag is true while
 * run() is active, and measurementSuccessFul is reset before each measurement and read after it.
 */
package dorrito.apph.conn.connections;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.SystemUtils;

public class NamedPipe implements Runnable {
	
	private final String outputPath;
	private volatile boolean stopLoop = false;
	public static boolean measurementSuccessFul = false;
	public static boolean PIPE_ACTIVE = false;
	
	public NamedPipe(String outputPath) {
		this.outputPath = outputPath;
	}
	
	private void sleepMs(int millis) {
		try {Thread.sleep(millis);} catch (InterruptedException e) {}
	}
	
	/**
	 * Stops any running measurement and waits for it, polling every 200 ms. It then queues a new
	 * one, allows 1 s for it to begin and polls every 500 ms until it ends. On success the trace
	 * is imported, the first trace selected and saved as CSV to outputPath.
	 */
	private int startMeasurement() {
		
		try {
		
			// Reset first, so only a success reported during this measurement counts.
			measurementSuccessFul = false;
			ThreadManager.periodicMeasurementsBlocked = true;
			ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
			/*
			 * Wait until request is free
			 */
			while (ThreadManager.isMeasurementRunning()) {
				sleepMs(200);
			}
	
			
			/*
			 * Start a new measurement
			 */
			ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
			
			/*
			 * give the measurement time to start
			 */
			sleepMs(1000);
			
			/*
			 * Wait until measurement has ended
			 */
			while (ThreadManager.isMeasurementRunning()) {
				sleepMs(500);
			}
			
			if (!measurementSuccessFul) {
				Log.d("Measurement not successful");
				return -1;
			}
			Log.d("Measurement successful");
			ConfigManager.importTraceToPlots();
			ConfigManager.selectFirstTrace();
			ConfigManager.savePlotToCSV(this.outputPath);
			return 0;
		
		} finally {
			
			// Periodic measurements are unblocked on every exit path, including exceptions.
			ThreadManager.periodicMeasurementsBlocked = false;
		}
		
	}
	
	public void stopLoop() {
		this.stopLoop = true;
	}
	private static boolean SIMULATE = false;
	@Override
	public void run() {
		
		RandomAccessFile pipe = null;
		try {
			PIPE_ACTIVE = true;
			int err = 0;
			try {
				// Windows named-pipe path. If it cannot be opened, the loop runs in simulation
				// mode instead. Elsewhere there is no such pipe, and "rwd" would create a plain
				// empty file of that name, so the path counts as not openable.
				if (!SystemUtils.IS_OS_WINDOWS)
					throw new FileNotFoundException("\\\\.\\pipe\\ap_pipe");
				pipe = new RandomAccessFile("\\\\.\\pipe\\ap_pipe", "rwd");
				SIMULATE = false;
			} catch(Exception e) {
				JOptionPane.showMessageDialog(Gui.gui,
					"Unable to connect to Pipe. Please initialize Pipe before starting the GUI in \"-p\" mode.\n" +
					"Running GUI in Pipe simulation mode.",
					"Error connecting to Pipe.",
					JOptionPane.ERROR_MESSAGE);
				SIMULATE = true;
			}
			
			boolean suppOn = false;
		
			while(!stopLoop) {
			    String recvData;
			    if (SIMULATE) {
			    	recvData = "start";
			    } else {
			    	recvData = pipe.readLine();
			    	// End of stream on the pipe ends the loop.
			    	if (recvData == null) {
			    		break;
			    	}
			    }
			    Log.d("recvData = "+recvData.toString());
			    
			    if(recvData.equalsIgnoreCase("start")) {
			    	err = startMeasurement();
			    	if (SIMULATE) {
			    		if (err == 0) {
			    			Log.d("SUCCESS");
			    		} else {
			    			Log.w("FAILED");
			    		}
			    		// In simulation mode one measurement is run and the loop then stops.
			    		stopLoop = true;
			    		continue;
			    	}
			    	if (err == 0) {
			    		pipe.writeBytes("SUCCESS\n");		    		
			    	} else {
			    		pipe.writeBytes("FAILED\n");		    		
			    	}
			    	continue;
			    }
			    
			    if (recvData.equalsIgnoreCase("supply")) {
			    	// The supply state is tracked only locally, starting from off, so the first
			    	// "supply" sends ON to both boards.
			    	suppOn = !suppOn;
			    	ConnectionManager.sendCommand(
			    			ConnectionManager.Board.Both, ConnectionManager.Cmd.ENABLE_SUPP, (suppOn ? "ON" : "OFF"));
			    	continue;
			    }
			    if (recvData.equalsIgnoreCase("clearplot")) {
			    	ConfigManager.clearPlots();
			    	continue;
			    }
			    
			    if (SIMULATE) {
			    	Log.d("UNKNOWN");
			    } else {
			    	pipe.writeBytes("UNKNOWN\n");	
			    }
			    
			}
			
			if (!SIMULATE) {
				pipe.close();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			PIPE_ACTIVE = false;
			if (pipe != null) {
				try { pipe.close(); } catch (Exception e) {}
			}
		}
	}

}
