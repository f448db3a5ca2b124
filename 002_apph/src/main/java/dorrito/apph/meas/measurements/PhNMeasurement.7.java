package dorrito.apph.meas.measurements;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.IOException;

import org.jfree.data.Range;

/**
 * Phase-noise measurement steps. The nested CurrentStatus fields are static, so every instance and
 * thread shares one status.
 */
public class PhNMeasurement extends Measurement {
	private static APAxes timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);

	public static class CurrentStatus{
		public static boolean validF = false;
		public static boolean validP = false;
		public static boolean validM = false;
		public static boolean validA = false;
		public static double freq;
		public static double power;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue;
		public static boolean internal = true;
		public static boolean locked = false;
		public static int Nr = 0;
	}

	/**
	 * Reads one sample block, then estimates the beat frequency of both channels from falling
	 * edges. A channel with no whole period gives -1. If a stop is requested before any data
	 * arrives, {0,0} is returned.
	 */
	private double[] checkbeat(double pp1, double pp2, boolean restart) {
		double[] f = {0.0,0.0};
		MeasurementSettings set = new MeasurementSettings();
		set.N=(int)Math.pow(2, 13);
		set.div = 512;
		set.ch=2;
		if (ConfigManager.getConfig().phn.references[0].type.isExternal()) {
			// An external first reference overrides the default 2^13 samples at div 512 with the
			// shared minimal settings.
			set.div=CurrentStatus.minimal.div;
			set.N=CurrentStatus.minimal.N;
		}

		double[][][] temp_beat=null;
		do {
			if (temp_beat != null)
			{
				for (int ch=0;ch<2;ch++) {
					double[] tempf=Helper.getExtremes(temp_beat[ch][1], 10);
					// A channel whose peak-to-peak is below a third of pp1 has its board switched
					// to QUAD mode before the edges are counted.
					if (tempf[0]-tempf[1]<pp1/3){
						if (ch==0)
							ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
						else
							ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE,"QUAD");
					}
				}
				// The time span covers N*div base-rate samples. For example, 8192 * 512 = 4194304
				// samples.
				double tmax= (set.N * set.div)/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
				timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, tmax), null);

				ConfigManager.setTimeTrace(temp_beat[0], timeAxis, -1.0, 1.0, 1);
				// Channel 1 is always plotted. Channel 2 is plotted only on restart.
				if (restart == true)
					ConfigManager.setTimeTrace(temp_beat[1], timeAxis, -1.0, 1.0, 2);

				double mean=0.0;

				// Hysteresis of 40% of pp1 on both sides. For example, pp1 = 1.0 V gives ±0.4 V.
				double hystNeg = pp1 * 0.4;
				double hystPos = pp1 * 0.4;

				// for each input channel
				for (int ch = 0; ch < 2; ch++) {
					double[][] beatDataA = temp_beat[ch];

					int i = nextFallingEdge(beatDataA[1], 0, 0, hystNeg, hystPos);
					int start = i;
					int stop = 0;

					int i1 = -1;
					int i2 = i;

					int periodCount = 0;

					while (i < beatDataA[1].length) {
						i = nextFallingEdge(beatDataA[1], i, 0, hystNeg, hystPos);
						// An index at or past the end means there are no more edges. The loop
						// condition then ends the search.
						if (i >= beatDataA[1].length)
							continue;

						// The first periods are not compared, because i1 starts at -1. After four
						// periods, counting stops at a period outside 0.7..1.4 of the previous
						// one. For example, 100 then 150 samples gives a ratio of 1.5, so counting
						// stops.
						if (periodCount>3)
						{
							if ((double)(i - i2) / (i2 - i1) < 0.7 || (double)(i - i2) / (i2 - i1) > 1.4) {
								// lenghts incoherent -> break
								break;
							}
						}

						stop = i;
						i1 = i2;
						i2 = i;
						periodCount++;
					}



					if (periodCount >= 1) {
						// Example: start 10, stop 410 and 4 periods give 100 samples per period.
						// At div 512 that is f = base rate / 51200.
						double dpA = (double)(stop - start) / periodCount; // [samples]
						double ds = set.div / ConnectionManager.getCurrentDevice().getBaseSamplingRate(); // [s]
						f[ch] = 1 / (dpA * ds); // [Hz]

					} else {
						f[ch] = -1; // no beat
					}
				}

				return f;
			} 
			temp_beat=readTimeSamples(set.N,set.div,set.ch);
			
		} while(!checkStopMeasurement(false));
		return f;
	}
	
	/**
	 * Variant with the minimal settings and a ±0.5 plot scale. It measures only the first period
	 * between two falling edges and never switches modes.
	 */
	private double[] checkbeat_external(double pp1, double pp2, boolean restart) {
		double[] f = {0.0,0.0};
		MeasurementSettings set = new MeasurementSettings();
		set.ch=2;
		set.div=CurrentStatus.minimal.div;
		set.N=CurrentStatus.minimal.N;
		double[][][] temp_beat=null;
		do {
			if (temp_beat != null)
			{
				double tmax= (set.N * set.div)/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
				timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, tmax), null);

				ConfigManager.setTimeTrace(temp_beat[0], timeAxis, -0.5, 0.5, 1);
				if (restart == true)
					ConfigManager.setTimeTrace(temp_beat[1], timeAxis, -0.5, 0.5, 2);

				double mean=0.0;

				double hystNeg = pp1 * 0.4;
				double hystPos = pp1 * 0.4;

				// for each input channel
				for (int ch = 0; ch < 2; ch++) {
					double[][] beatDataA = temp_beat[ch];

					int i = nextFallingEdge(beatDataA[1], 0, 0, hystNeg, hystPos);
					int start = i;
					int stop = 0;

					int i1 = -1;
					int i2 = i;

					int periodCount = 0;

					i = nextFallingEdge(beatDataA[1], i, 0, hystNeg, hystPos);
					if (i < beatDataA[1].length) {
						stop = i;
						i1 = i2;
						i2 = i;
						periodCount++;
					}
					
					if (periodCount >= 1) {
						double dpA = (double)(stop - start) / periodCount; // [samples]
						double ds = set.div / ConnectionManager.getCurrentDevice().getBaseSamplingRate(); // [s]
						f[ch] = 1 / (dpA * ds); // [Hz]

					} else {
						f[ch] = -1; // no beat
					}
				}

				return f;
			} 
			temp_beat=readTimeSamples(set.N,set.div,set.ch);
			
		} while(!checkStopMeasurement(false));
		return f;
	}

	/**
	 * Boards whose peak-to-peak is below 90% of pp1 are switched to QUAD and returned. NONE is
	 * returned if a stop comes before any data.
	 */
	private ConnectionManager.Board checklock(double pp1, double pp2, boolean restart, MeasurementSettings set) {
		boolean stop=false;
		double[][][] temp_beat=null;
		boolean lockA=false, lockB=false;
		do {
			if (temp_beat != null)
			{
				for (int ch=0;ch<2;ch++) {
					double[] tempf=Helper.getExtremes(temp_beat[ch][1], 10);
					if (tempf[0]-tempf[1]<pp1*0.9){
						if (ch==0)
						{
							ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
							lockA = true;
						}
						else
						{
							ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE,"QUAD");
							lockB = true;
						}
					}
				}
				double tmax= (set.N * set.div)/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
				timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, tmax), null);

				ConfigManager.setTimeTrace(temp_beat[0], timeAxis, -1.0, 1.0, 1);
				if (restart == true)
					ConfigManager.setTimeTrace(temp_beat[1], timeAxis, -1.0, 1.0, 2);

				if (lockA) {
					if (lockB) return ConnectionManager.Board.Both;
					return ConnectionManager.Board.A;
				}
				else {
					if (lockB) return ConnectionManager.Board.B;

					return ConnectionManager.Board.NONE;
				}
			} 
			temp_beat = readTimeSamples(set.N, set.div, set.ch);
			
			stop = checkStopMeasurement(false);
		} while (!stop);
		return ConnectionManager.Board.NONE;
	}

	// returns NONE once all boards are locked, otherwise the boards still unlocked when stopped or timed out
	private ConnectionManager.Board waitForLock(ConnectionManager.Board board, double pp1, double pp2, double timeout_ms, boolean quad_lock) {
		long start = System.currentTimeMillis();
		ConnectionManager.Board notLocked = board;
		MeasurementSettings set = new MeasurementSettings();
		set.N = (int)Math.pow(2, 13);
		set.div = 512;
		set.ch=2;
		do {
			// A board of NONE passed in returns at once.
			if (notLocked == ConnectionManager.Board.NONE) return ConnectionManager.Board.NONE;

			// dispatch for incompatible devices
			if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				notLocked = checkLockWithMeasurement(board, set, pp1, pp2, quad_lock);
			}
			else {
				notLocked = checkLockWithMeasurement(board, CurrentStatus.minimal, pp1, pp2, quad_lock);
			}

			// Timeout and stop are checked only after a full acquisition, so the wait can overrun
			// timeout_ms by one measurement.
			if (checkStopMeasurement(false) || System.currentTimeMillis() - start > timeout_ms) {
				return notLocked;
			}
		} while(true);
	}

	/**
	 * If a stop comes before any samples, the board passed in is returned unchanged.
	 */
	private ConnectionManager.Board checkLockWithMeasurement(ConnectionManager.Board board, MeasurementSettings set, double pp1, double pp2, boolean quad_lock) {
		double[][][] lockData = null;
		do {
			if (lockData != null)
			{
				if (board.contains(ConnectionManager.Board.A))
					ConfigManager.setTimeTrace(lockData[0], timeAxis, -0.5, 0.5, 1);
				if (board.contains(ConnectionManager.Board.B))
					ConfigManager.setTimeTrace(lockData[1], timeAxis, -0.5, 0.5, 2);

				return getUnlockedBoards(board, lockData, pp1, pp2, quad_lock);
			}
			lockData = readTimeSamples(set.N, set.div, set.ch);
			
		} while(!checkStopMeasurement(false));
		return board;
	}

	private ConnectionManager.Board getUnlockedBoards(ConnectionManager.Board board, double[][][] lockData, double pp1, double pp2, boolean quad_lock) {
		double pp1Meas = 0, pp2Meas = 0;
		double avg1 = 0, avg2 = 0;
		if (board.contains(ConnectionManager.Board.A)) {
			double[] temp = Helper.getExtremes(lockData[0][1], 10);
			pp1Meas = temp[0] - temp[1];
			avg1 = Math.abs(temp[0] + temp[1])/2.0;
		}
		if (board.contains(ConnectionManager.Board.B) && lockData.length > 2) {
			double[] temp = Helper.getExtremes(lockData[1][1], 10);
			pp2Meas = temp[0] - temp[1];
			avg2 = Math.abs(temp[0] + temp[1])/2.0;
		}

		double p = 0.5;
		double quadLockRange = 0.5;

		if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F); {

		}

		// The 20G family uses a quarter instead of a half. For example, pp1 = 1.0 means a board
		// counts as unlocked above 0.25 rather than 0.5.
		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			p = 0.25;
			quadLockRange = 0.25;
		}

		// Mean offset takes precedence. A board reported here is never tested by peak-to-peak.
		if (quad_lock) {
			if (board.contains(ConnectionManager.Board.A) && avg1 > quadLockRange &&
					board.contains(ConnectionManager.Board.B) && avg2 > quadLockRange) return ConnectionManager.Board.Both;
			if (board.contains(ConnectionManager.Board.A) && avg1 > quadLockRange) return ConnectionManager.Board.A;
			if (board.contains(ConnectionManager.Board.B) && avg2 > quadLockRange) return ConnectionManager.Board.B;
		}

		// A board counts as unlocked when its measured peak-to-peak exceeds p times the expected
		// value.
		if (board.contains(ConnectionManager.Board.A) && p*pp1 < pp1Meas &&
				board.contains(ConnectionManager.Board.B) && p*pp2 < pp2Meas) return ConnectionManager.Board.Both;
		if (board.contains(ConnectionManager.Board.A) && p*pp1 < pp1Meas) return ConnectionManager.Board.A;
		if (board.contains(ConnectionManager.Board.B) && p*pp2 < pp2Meas) return ConnectionManager.Board.B;
		return ConnectionManager.Board.NONE;
	}

	/**
	 * Bisection between f[0] and f[2] using the status bit. The bit must read 0 at the lower end
	 * and 1 at the upper end, otherwise -1 is returned. Bit 1 moves the upper bound down.
	 */
	private double frequencySearchArround_DIRECT(ConnectionManager.Board board, double ppm, double[] f) {
		Config config = ConfigManager.getConfig();
		int waitTimeMs = 50;
		int bit = 0;
		double a = f[0];
		double b = f[2];
		String statStr = "";
		boolean beatChecked = false;

		// The lower end is clamped to 2 MHz. A clamped value skips the lower-end check below.
		if (a < 2e6) a = 2e6;
		
		Log.i("frequencySearchArround_DIRECT: FREQ SEARCH BETWEEN with start = %.1f  stop = %.1f", a, b);
		
		if(a > 2e6	){
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", a));
			sleepMs(300);
			statStr = ConnectionManager.sendQuery(ConnectionManager.Query.GET_STATUS, null);
			if (statStr == null || statStr.isEmpty()) return -1;
			try {
				// A non-numeric status leaves bit at its previous value.
				bit = Integer.parseInt(statStr);
			} catch (NumberFormatException e) {
			}

			if(bit == 1) return -1;
		}

		// An upper end of 6.1 GHz or more skips the upper-end check.
		if(b < 6.1e9){
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", b));
			sleepMs(300);
			if(a <= 230e6 && b > 230e6) sleepMs(100);
			if(a <= 400e6 && b > 400e6) sleepMs(100);
			statStr = ConnectionManager.sendQuery(ConnectionManager.Query.GET_STATUS, null);
			if (statStr == null || statStr.isEmpty()) return -1;
			try {
				bit = Integer.parseInt(statStr);
			} catch (NumberFormatException e) {
			}
			
			if(bit == 0) return -1;
		}

		double fold = a;
		double f_middle = a;

		do {
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", f_middle));

			// update GUI
			config.frequency = f_middle;
			if (Math.abs(a - b) / a < 0.01)
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

			// Settle time grows with frequency and span. For example, f_middle 1 GHz and a 1 GHz
			// span give 50 + 4 + 40 = 94 ms.
			sleepMs((int)(50 + f_middle/2.5e8 + (b - a)/2.5e7));
			if(f_middle <= 230e6 && fold > 230e6) sleepMs(200);
			if(f_middle <= 400e6 && fold > 400e6) sleepMs(200);
			statStr = ConnectionManager.sendQuery(ConnectionManager.Query.GET_STATUS, null);
			if (statStr == null || statStr.isEmpty()) return -1;
			try {
				bit = Integer.parseInt(statStr);
			} catch (NumberFormatException e) {
			}

			// Below 250 kHz of span, the search stops bisecting and corrects by the measured beat.
			// Its sign comes from the last bit.
			if((b-a) < 250e3){
				Log.i("frequencySearchArround_DIRECT: Binary Search detected %.1f", f_middle);
				double beat = getBeatA((int)Math.pow(2,11),1,false,false);

				if(bit == 1) f_middle -= beat;
				else f_middle += beat;

				// The board is re-tuned 5 kHz above the corrected value. A beat in (0, 400 kHz)
				// then counts as success.
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", f_middle + 5e3));

				double _f = getBeatA((int)Math.pow(2,11),
						1,false,
						false);

				beat = _f;

				config.frequency = f_middle;

				if (beat > 0 && beat < 400e3) return f_middle;

				Log.i("Binary Search failed with %.1f and Beat= %.1f Hz Ampl = %.1f", f_middle, beat, _f);
				// read out data and calculate frequency + double check
				double fstart = f_middle - 40e6;
				double fstop = fstart + 70e6;
				double fstep = 2e6; // [Hz]

				if (fstart < 210e6 && fstart > 209e6)
					fstart = 230e6;

				// Near the 2 MHz floor, the sweep covers 2.05 to 12.05 MHz in 1 MHz steps.
				if (fstart < 2e6) {
					fstart = 2.05e6;
					fstop = fstart + 10e6;
					fstep = 1e6; // [Hz]
				}


				for (double ff = fstart; ff < fstop; ff += fstep) {
					ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", ff));
					beat = getBeatA((int) Math.pow(2, 12), 1, false, false);

					if(beat > 0){
						// Succeeds on a beat under 110 kHz with amplitude above 0.05.
						if (beat < 110e3 && getAmpA((int) Math.pow(2, 12), 128, false) > 0.05 || beat < 0) {
							return ff;
						}
						// Any other positive beat steps back 1 MHz. Below f_middle + 30 MHz, that
						// point plus 200 kHz is returned.
						ff = ff - 1e6;
						if(ff < f_middle + 30e6){
							ff = ff + 200e3;
							ConnectionManager.sendCommand(
									ConnectionManager.Board.A,
									ConnectionManager.Cmd.FREQ,
									String.format("%.0f", ff));
							_f = beat;
							beat = getBeatA((int) Math.pow(2, 12), 1, false, false);
							beat = Math.abs(_f - beat);
							return ff;
						}
					}
				}
				return -1;
			}
			else if (bit == 1)
				b = f_middle;
			else
				a = f_middle;
				
			fold = f_middle;
			f_middle = (a+b)/2;
			
		} while (!parent.isMeasurementStopped());
		
		return -1;
	}

	/**
	 * The GUI is re-enabled in finally even when the sensitivity search throws. An IOException
	 * ends the search without further action.
	 */
	public void plotSensitivity(ConnectionManager.Board board, int plotSensAcc){

		if(board.contains(ConnectionManager.Board.A))
			parent.signalMeasurementStarted(ThreadManager.eMeasRequest.START_SENSITIVITYA);
		if(board.contains(ConnectionManager.Board.B))
			parent.signalMeasurementStarted(ThreadManager.eMeasRequest.START_SENSITIVITYB);

		ConfigManager.selectedPlotPanel = 1;
		ConfigManager.refreshGui(Config.GuiUpdate.PLOT_TAB);
		
		try {
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

			if (plotSensAcc != -1) {
				// an accuracy of -1 skips the sensitivity search
				findQuickSensitivity(board, new MeasurementSettings(), plotSensAcc);
			}

		} catch (IOException e) {
		} finally {
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
		}
	}

	/**
	 * Selects analog board A before the power query. An empty or non-numeric reply gives -100.
	 */
	private double getPower() {
		Config config = ConfigManager.getConfig();
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A");
		String resp = ConnectionManager.sendQuery(ConnectionManager.Query.POW, null);
		if (resp == null || resp.isEmpty()) return -100;
		try {
			return ConfigManager.calibratePower(config.frequency, false, Double.parseDouble(resp));
		} catch (NumberFormatException e) {
		}
		return -100;
	} 
}
