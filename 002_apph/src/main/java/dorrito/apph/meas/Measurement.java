package dorrito.apph.meas;

import dorrito.apph.config.CalibManager;
import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.Const;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Spur;
import dorrito.apph.data.SpurDetector;
import dorrito.apph.data.Staging;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.math.complex.Complex;
import org.jfree.data.Range;

/**
 * Base for the phase-noise measurements. It drives the device, reads time samples or correlator
 * data, turns them into dB spectra and pushes traces to the GUI.
 */
public abstract class Measurement
{
	
	/**
	 * @return list of spurs of the last measurement
	 */
	public List<Spur> getSpurList() {
		return spurList;
	}

	/**
	 * Only NEAREST_NEIGHBOUR is ever selected; calibration bypasses the choice with linear
	 * interpolation.
	 */
	private enum ThinoutMethod { LINEAR, STATISTICAL_SIMULATION, NEAREST_NEIGHBOUR }
	/** Number of shadow plot samples per decade */
	private static final int SHADOW_NPERDEC = 20;
	/** Number of samples per decade which will be printed */
	private static final int POINTS_PER_DECADE = 350;
	/**
	 * Shared by all instances. When set, offsets start at 100 Hz at the lowest and only one pass
	 * is run.
	 */
	public static boolean autoSearch;
	protected List<Spur> spurList;
	/**
	 * Zero until set. The FFT path substitutes 0.1 Hz and damping 1.0 when loopFnA is not
	 * positive.
	 */
	protected double loopFnA, loopZetaA,
	loopFnB, loopZetaB;
	/** Set of measurement settings */
	protected MeasurementSettings measSettings;
	/** parent Communication Thread */
	protected MeasurementCommunication parent;
	/** class-wide set level adjustment flag */
	protected boolean levelAdjust;
	/** field to store level adjustment for Board A (position 0) and Board B (position 1) */
	protected double[] levelAdjustment;
	/** class-wide measurement successful flag */
	protected boolean measSuccessful;
	/** deactivate interruptions during measurement runs */
	public boolean checkBlocked;
	/** list of tuning voltage samples for the time-dependent display */
	private final List<double[]> tuneTraceList;
	/** point in time when the tuning voltage trace was started */
	private final long tuneTraceStart;
	/** Minimum for  ch="NOIS",div=xxx   */
	private static final int DIV_TIME_MIN = 1;
	/** maximum for  ch="NOIS",div=xxx */
	private static final int DIV_TIME_MAX = 256;

	/**
	 * Static random number generator
	 */
	public static final Random rand = new Random();
	
	/** is cosTable initialized? */
	private static boolean initCosTable = false;
	/** preset cosine values over one full period in NcosTable steps */
	protected static float[] cosTable;
	/** step count for cosine look-up table */
	private static final int NcosTable = (int)Math.pow( 2,13 );

	/** enumeration type for window function selection */
	public enum eWindowingFunction {RECTANGULAR, HANN, HFT248, BLACKMAN_HARRIS, NUTALL}

	/**
	 * Generic Constructor for {@link Measurement}
	 * @param _parent the corresponding <code>MeasurementCommunication</code> object
	 */
	public Measurement (MeasurementCommunication _parent)
	{
		// initialize members
		tuneTraceList = new ArrayList<double[]>();
		tuneTraceStart = System.currentTimeMillis();
		measSettings = new MeasurementSettings();
		parent = _parent;
		spurList = new ArrayList<Spur>();
		measSuccessful = false;
		levelAdjustment = new double[] {0, 0};

		// Level adjustment starts off with 0 dB for board A ([0]) and board B ([1]).
		loopFnA = loopZetaA = loopFnB = loopZetaB = 0;
	}


	/**
	 * The full measurement to be overwritten by extending class
	 * @param newMeasurement is a new measurement should be done. For measurement methods that don't need
	 * a recalibration, this flag indicates wheter a new measurement setup (e.g. gain) should be done.
	 */
	public abstract void measureFull (boolean newMeasurement);




	/**
	 * Prepares device in default measurement state at beginning of measurement runs
	 * @return double array of two values for board A and B sensitivity
	 * @throws IOException
	 */
	public double[] initializeDevice(Board board) throws IOException {
		Log.i("initializeDevice: ");
		double[] sens = { -1, -1 };

		Config config = ConfigManager.getConfig();
		APDevice device = ConnectionManager.getCurrentDevice();

		// prescaler settings
		if (device.hasAPISSource())
		{
			// The prescaler threshold is sent as "1000000000".
			ConnectionManager.sendCommand( Board.Both, Cmd.PRESCALER_THRESHOLD, String.format("%.0f", Const.PRESCALER_THRESHOLD_APIS));
		}

		// Only the first reference decides between the internal and external set-up, for both
		// boards.
		if ( config.phn.references[0].type.isInternal() )
		{
			Log.i("initializeDevice: switch to internal");
			// set Vtune to the middle of the tuning range
			ConnectionManager.sendCommand( Board.Both, Cmd.VTUNE, String.format("%.1f", (config.phn.getvTuneMin(Board.A)+config.phn.getvTuneMax(Board.A))/2.0));

			// One sensitivity query serves both boards. An empty or unparseable reply leaves -1 in
			// that slot.
			String resp = ConnectionManager.sendQuery( Query.FM_SENS, null );

			if( ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
				ConnectionManager.sendCommand( Board.Both, Cmd.SET_REFS, "INT" );
			}else{
				ConnectionManager.sendCommand( Board.Both, Cmd.REF_SELECT, "INT" );
				ConnectionManager.sendCommand( Board.Both, Cmd.ENABLE_OCXO, "ON" );
				ConnectionManager.sendCommand( Board.A, Cmd.RF, "ON" );
			}

			if (resp!=null && !resp.isEmpty()) { try { sens[0] = Double.parseDouble(resp); } catch (NumberFormatException e) { Log.e("invalid sensitivity: %s", resp); } }
			ConnectionManager.sendCommand( Board.B, Cmd.RF, "ON" );
			// sensitivity for second board
			if (resp!=null && !resp.isEmpty()) { try { sens[1] = Double.parseDouble(resp); } catch (NumberFormatException e) { Log.e("invalid sensitivity: %s", resp); } }
		} else {
			// set Vtune to the middle of the tuning range
			ConnectionManager.sendCommand( Board.Both, Cmd.VTUNE, String.format("%.1f", (config.phn.getvTuneMin(Board.A)+config.phn.getvTuneMax(Board.A))/2.0));

			sens[0] = config.phn.refExtSensA;
			sens[1] = config.phn.refExtSensB;
			// External sensitivities below 1.0 are raised to 1.0.
			if (sens[0] < 1.0) sens[0] = 1.0;
			if (sens[1] < 1.0) sens[1] = 1.0;

			if( ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
				Log.i("initializeDevice: switch to external"); 
				ConnectionManager.sendCommand( Board.Both, Cmd.SET_REFS, "EXT" );

				if ( ConfigManager.getConfig().phn.refA_buffer )
					ConnectionManager.sendCommand( Board.A, Cmd.REF_SELECT, "EXTA" );
				else
					ConnectionManager.sendCommand( Board.A, Cmd.REF_SELECT, "EXT" );

				if ( ConfigManager.getConfig().phn.refB_buffer )
					ConnectionManager.sendCommand( Board.B, Cmd.REF_SELECT, "EXTA" );
				else
					ConnectionManager.sendCommand( Board.B, Cmd.REF_SELECT, "EXT" );


			}else{
				ConnectionManager.sendCommand( Board.Both, Cmd.REF_SELECT, "EXT" );
				ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_DEL, "1" );

				// set min vTune to value specified in main config
				ConnectionManager.sendCommand( Board.Both, Cmd.VTUNE_MIN, String.format("%.1f", config.phn.getvTuneMin(Board.A)) );
				ConnectionManager.sendCommand( Board.NONE, Cmd.SELECT_ADFILTER, "0" );
				ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_AVG, "1" );
			}

			ConnectionManager.sendCommand( Board.Both, Cmd.ENABLE_OCXO, "OFF" );
			ConnectionManager.sendCommand( Board.Both, Cmd.RF, "OFF" );
		}
		// revert to user-defined maximum tuning voltage
		ConnectionManager.sendCommand( Board.A, Cmd.VTUNE_MAX, String.format("%.1f", config.phn.getvTuneMax(Board.A)) );
		// Both paths end by restoring each board's own maximum tuning voltage.
		ConnectionManager.sendCommand( Board.B, Cmd.VTUNE_MAX, String.format("%.1f", config.phn.getvTuneMax(Board.B)) );

		return sens;
	}

	/**
	 * {@link Thread#sleep(long)} with catch statement
	 * @param ms milliseconds to sleep
	 */
	public static void sleepMs (int ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { /*NOP*/ } }

	/**
	 * Read time samples
	 * @param Nin samples per measurement
	 * @param div divider to set sample rates - divider == 1 equals the device's base sampling rate
	 * @param Ch number of channels to be sampled
	 * @return double array containing samples per channel per time or NULL in case of error
	 */
	protected double[][][] readTimeSamples( int Nin, int div, int Ch )
	{
		// set values to proper range
		if (div<DIV_TIME_MIN) {
			div = DIV_TIME_MIN;
		}
		// Non-20G devices need a divider of at least the channel count, and at most DIV_TIME_MAX.
		// 20G devices skip both limits.
		if (div < Ch && !ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
			div = Ch;
		}
		if (div>DIV_TIME_MAX && !ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			Log.w("Requested div=%d. Going down to div=%d.", div, DIV_TIME_MAX);
			div = DIV_TIME_MAX;
		}
		// limit sample count to the device maximum
		int N = Nin;
		// The sample count is capped at 2^23 on non-20G devices and at 2^21 on 20G devices.
		if (N > Helper.p2(23) && !ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			Log.w("Too many samples requested. Going down to 2^23 samples.");
			N = (int) Helper.p2(23);
		} else if (N > Helper.p2(21) && ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			Log.w("Too many samples requested. Going down to 2^21 samples.");
			N = (int) Helper.p2(21);
		}

		// samples to read
		byte[] inData = null;

		// send config to device
		ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_SAMP, String.format("%d", N) );
		ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_DIV, String.format("%d", div) );
		ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_CHAN, String.format("%d", Ch) );

		// wait for sampling to finish and read samples
		inData = ConnectionManager.sampleBytes( N, div, Ch );
		if (checkStopMeasurement(false)) inData = null;
		// A missing reply, a stop request or a buffer shorter than the requested 2·N·Ch bytes
		// stops the measurement and yields null, so callers must handle null.
		if ( inData==null || inData.length < 2*N*Ch) {
			parent.stopMeasurement();
			return null;
		}

		// ADC scaling to Volts
		APDevice dev = ConnectionManager.getCurrentDevice();
		// Volts per ADC code: full range divided by 2^bits. A 10 V span at 16 bits gives about
		// 152.6 µV per code.
		final double fact = (dev.getMaxADCVolt()-dev.getMinADCVolt())/(1<<dev.getADCBits());
		final double ord = dev.getMinADCVolt();

		// Seconds per sample after division, used as the time axis: sample i lies at i·ds.
		double ds = 1.0/(ConnectionManager.getCurrentDevice().getBaseSamplingRate()/div);

		// convert from byte to voltage
		boolean switched = !ConnectionManager.getCurrentDevice().isAPPH20GFamily();
		// Channel order is swapped on non-20G devices, so outData[0] is always board A.
		double[][][] outData = new double[Ch][2][N];
		for (int i = 0; i < N; i++)
		{
			for (int ch = 0; ch < Ch; ch++)
			{
				// Samples arrive interleaved per time step, two little-endian bytes per channel.
				// For Ch=2, i=3 and ch=1 the bytes are at 14 and 15. The 16-bit value is unsigned,
				// so code 0 maps to the minimum ADC voltage.
				int ub1 = inData[i*2*Ch+2*ch+0]&0xFF;
				int ub2 = inData[i*2*Ch+2*ch+1]&0xFF;
				int ind = ch;

				// channel order is reversed on non-APPH20G devices
				if (switched) ind = Ch-1-ch;

				outData[ind][0][i] = i*ds;
				outData[ind][1][i] = ((ub2<<8) + ub1) * fact + ord;
			}
		}

		return outData;
	}


	/**
	 * Returns the index of the next falling edge: first it waits until the signal rises above
	 * offset+hystNeg, then until it drops below offset−hystPos. It returns array.length when no
	 * such edge remains.
	 */
	private int nextFallingEdge (double[] array, int currentIndex, double offset, double hystNeg, double hystPos)
	{
		// skip samples below the upper threshold
		while (currentIndex < array.length && array[currentIndex]-offset-hystNeg<0) ++currentIndex;
		// skip samples above the lower threshold (falling edge)
		while (currentIndex < array.length && array[currentIndex]-offset+hystPos>0) ++currentIndex;
		return currentIndex;
	}

	private double countA (int N, int div, boolean plot)
	{
		double[][][] temp = readTimeSamples(N, div, 1);
		if (checkStopMeasurement(false)) return -1;
		double[][] beatDataA = temp[0];

		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		double mean = (minmax[0]+minmax[1])/2;
		// The check treats minmax[0] as the upper extreme. A swing below 0.01 V counts as no beat
		// and returns -1.
		if (minmax[0]-minmax[1] < 0.01) return -1;
		// Thresholds sit at 35% of the swing on each side of the mid level. A 2 V swing switches
		// at mean+0.7 V and mean−0.7 V, so noise near the mid level does not create extra edges.
		final double hystNeg = (minmax[0]-minmax[1])*0.35;
		final double hystPos = (minmax[0]-minmax[1])*0.35; // 35 percent positive and negative hysteresis

		int i;
		int start, stop;
		// skip to first falling edge
		i=nextFallingEdge(beatDataA[1], 0, mean, hystNeg, hystPos);
		start = i;
		stop = 0;
		int periodCount = 0;
		int prevPeak=-1;
		int lastPeak=i;
		while (i < beatDataA[1].length)
		{
			// stop when the period deviates strongly from the previous one
			i=nextFallingEdge(beatDataA[1], i, mean, hystNeg, hystPos);
			if (i<beatDataA[1].length) {

				// After four periods, counting stops at the first period shorter than 0.7 or
				// longer than 1.4 times the previous one. This keeps a glitch from stretching the
				// average.
				if (periodCount>3 && (((double)(i-lastPeak)/(lastPeak-prevPeak)) < 0.7 || ((double)(i-lastPeak)/(lastPeak-prevPeak)) > 1.4 )) break;
				stop = i;
				++periodCount;

				prevPeak=lastPeak;
				lastPeak=i;

			}
		}
		if (periodCount < 1) {
			return -1;
		}

		// Mean period in samples: 1000 samples over 10 periods is 100 samples per period. With ds
		// = 1 µs that is a 10 kHz beat.
		double dpA = (double)(stop-start)/periodCount;
		double ds = (double)(div)/(ConnectionManager.getCurrentDevice().getBaseSamplingRate());
		double beatfreqA = 1/(dpA * ds);

		return beatfreqA;
	}
	protected MeasurementSettings getMinimalBeatSettings (Board b, boolean plot)
	{
		MeasurementSettings set = new MeasurementSettings();
		// starting point for lowest freq
		set.setExp(8, 2, 2);
		Board failedBoard = Board.NONE;

		Config c = ConfigManager.getConfig();

		int N = (int) Math.pow(2, 8);
		int div = 2;
		int pow = 8;
		
		// The beat frequency is first guessed as twice the sensitivity. The loop below grows the
		// capture time N·div/fs until it spans at least two beat periods.
		double bf = c.phn.getSens(Board.A)*2;
		Log.i(" sensitivity=" + bf);

		// increase resolution until beat freq detectable
		while (bf*N*div/ConnectionManager.getCurrentDevice().getBaseSamplingRate() < 2 && N < Math.pow(2,17) && div < 4192)
		{

			// 20G devices double the divider first and grow N only afterwards. Other devices grow
			// N up to 2^16 first and then the divider up to 256. pow always equals log2(N).
			if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
				if (div < 4192*2) div*=2;					
				else if (N < (int) Math.pow(2, 15)) {++pow; N*=2;}
			}else{
				if (N < (int) Math.pow(2, 16)) {++pow; N*=2;}
				else if (div < 256) div*=2;
			}
		}
		double beatfreq = countA(N, div, false);
		Log.i("1. Guess Determined Minimal: sensitivity=" + bf + " beatfreq=" + beatfreq + " N=" + N + " div=" + div);

		// check freq detection
		while (beatfreq < 0 && N < Math.pow(2, 16) && div < 256)
		{
			// The capture is enlarged further while countA finds no beat (-1), up to N = 2^16 or
			// div = 256.
			if (N < (int) Math.pow(2, 16) ) {++pow; N*=2;} else if (div < 256) div*=2;
			beatfreq = countA(N, div, false);
		}
		Log.i("Final Determined Minimal: beatfreq=" + beatfreq + " N=" + N + " div=" + div);

		set.setExp(pow, div, 2);


		// On a stop request the error is reported and null is returned; otherwise the chosen
		// settings also replace measSettings as a copy.
		if (checkStopMeasurement(false)) {
			ConfigManager.printMessage( eStat.ERR_DETECT_BEATFREQ, failedBoard );
			set = null;
		} else {
			// assign chosen parameters to class-wide object
			measSettings = set.clone();
		}
		return set;
	}

	/**
	 * Finds extrema of input data
	 * @param inDat double data array
	 * @return double array containing four values 1.) minimum 2.) maximum 3.) dynamic range 4.) 1 if an extremum lies near the data boundary, otherwise 0
	 */
	protected double[] getExtrema(double[] inDat)
	{
		// Extrema within 5% of either end, plus 10 samples, are flagged in [3]. For 1000 samples,
		// flagged indices are below 60 or above 940.
		final double p=0.05;
		double inc = 10;
		// at first we assume the data boundary is located outside the data samples
		double[] outDat = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0 };
		// A null input gives all zeros, including the border flag.
		if (inDat==null) return new double[] {0,0,0,0};

		// exclude only small data sets from boundary check
		if (inDat.length*(1.0-2*p)<=2*inc) inc = 0;

		// maxI records the position of the minimum and minI the position of the maximum. The
		// border check covers both, so the swap does not change [3].
		int maxI = 0;
		int minI = inDat.length;
		for (int i = 0; i < inDat.length; ++i)
		{
			if (outDat[0] > inDat[i]) 	{maxI=i; outDat[0] = inDat[i];}
			if (outDat[1] < inDat[i]) 	{minI=i;outDat[1] = inDat[i];}
		}


		int n = inDat.length;

		// check if maximum or minimum is located slightly inside the boundary (+/- increment)
		if (maxI<p*n+inc || maxI>(1-p)*n-inc || minI<p*n+inc || minI>(1-p)*n-inc )
			outDat[3]=1;

		// dynamic range of data set
		outDat[2] = outDat[1]-outDat[0];
		return outDat;
	}
	/**
	 * @return measured frequency or -1 on error
	 */
	protected double checkFreq()
	{
		ConnectionManager.sendCommand( Board.A, Cmd.FREQ_MEAS, "");
		String result = ConnectionManager.sendQuery( Query.FREQ, 2000);
		// A null or unparseable reply yields -1; catching Exception also covers the
		// NullPointerException from parsing null.
		try {
			double freq = Double.parseDouble(result);
			return freq;
		} catch (Exception e) {
			return -1;
		}
	}	
	/**
	 * @return calibrated beat power or -100 on parse error
	 */
	private double checkPower()
	{
		Config config = ConfigManager.getConfig();

		ConnectionManager.sendCommand( Board.A, Cmd.SELECT_ANALOG_BOARD, String.format("A"));

		String resp = ConnectionManager.sendQuery( Query.POW, null );
		// Side effect: updates the shared ConfigManager.beatPower and refreshes the GUI. An empty
		// reply returns the previous value unchanged, and an unparseable one returns -100 without
		// updating.
		if (resp!=null && !resp.isEmpty()) {

			try {
				ConfigManager.beatPower = ConfigManager.calibratePower(config.frequency, false, Double.parseDouble(resp));
				ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
			} 
			catch(java.lang.NumberFormatException e){ return -100;}
		}
		return ConfigManager.beatPower;
	}

	/**
	 * Samples input signal(s) and checks if values exceed device range
	 * @param board select board to be checked
	 * @return true if input saturates
	 */
	private boolean checkSaturation (Board board)
	{
		// read values
		double dispMin = ConnectionManager.getCurrentDevice().getMinADCVolt();
		double dispMax = ConnectionManager.getCurrentDevice().getMaxADCVolt();

		// get time trace
		double[][][] temp = null  ;
		temp = readTimeSamples(8192, 512, 2);
		if( !checkStopMeasurement(false) && temp!=null )
		{
			// plot time traces
			ConfigManager.setTimeTrace(temp[0], new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 1 );
			if( board.contains(Board.B) )
				ConfigManager.setTimeTrace(temp[1], new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 2);

			// Gain 50 is passed on purpose to select the 80% limits of isSaturated. Channel B is
			// checked even when the board is A only.
			if (isSaturated(temp[0][1], 50) || isSaturated(temp[1][1], 50))
			{
				return true;
			}
		}
		else
		{
			// bring hardware to safe-state
			parent.stopMeasurement();
			// check if failure is caused by lost connection and notify the user (does NOT check if beat is locked!)
			if (!ConnectionManager.isConnected())
				ConfigManager.printMessage(eStat.ERR_CONNECTION, Board.NONE);
			// A false result after a failed read does not mean the input is unsaturated: the
			// measurement has been stopped.
			return false;
		}

		return false;
	}
	/**
	 * @return tuning voltages of board A and B
	 */
	protected double[] checkTune()
	{
		// return value: [0]=vTune of board A [1]=vTune of board B
		double[] tune = {0,0};
		String tuneAstr, tuneBstr;
		// Averaging count of one: a reply that cannot be parsed counts as 0 V.
		int loop = 1;
		for(int i = 0; i<loop; i++){
			ConnectionManager.sendCommand( Board.A, Cmd.SELECT_ANALOG_BOARD, String.format("A"));
			tuneAstr = ConnectionManager.sendQuery( Query.VTUNE, null );
			tune[0] += Helper.parseDouble(tuneAstr, 0);

			ConnectionManager.sendCommand( Board.B, Cmd.SELECT_ANALOG_BOARD, String.format("B"));
			tuneBstr = ConnectionManager.sendQuery( Query.VTUNE, null );
			tune[1] += Helper.parseDouble(tuneBstr, 0);

		}
		tune[0] = tune[0]/loop;
		tune[1] = tune[1]/loop;
		return tune;
	}
	protected double[][] readFFTSamples ( Board board, boolean deembedding, PlotInfo pi ) throws IOException
	{
		if(ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			return readFFTSamples20G( board, deembedding, pi );

		// Initialization
		final boolean boardA = true;
		final boolean boardB = board.contains(Board.B);
		ConnectionManager.measurementMillis = 0;
		ConfigManager.setCalTable( ConnectionManager.getCalibrationTable(false));
		ConfigManager.updateFromGui( GuiUpdate.ALL );
		final Config config = ConfigManager.getConfig();
		// With board B involved, the upper offset is limited to 1 MHz and written back into the
		// shared config.
		if( boardB && config.offsetFreqMax > 1e6 ) config.offsetFreqMax = 1e6;

		// (frequency) measurement range settings
		double offsetMin		= config.offsetFreqMin;
		double offsetMax	  = config.offsetFreqMax;
		// Auto search never starts below 100 Hz and runs a single pass (see n_avg).
		if( autoSearch && offsetMin < 100 ) {
			offsetMin = 100;
		}

		// result arrays

		double[][] full = null;
		final int overlap = 3;
		pi.axes.xUnit = eUnit.Hz;

		// logging
		final String[] rangeStr = new String[] {
				"100kto2M ", "10kto100k", "1kto10k  ", "100to1k  ", "10to100  ", "1to10    "
		};
		final double[] low  = new double[] {  100e3,  10e3, 1e3, 100, 10, 1 };
		final double[] high = new double[] {  2e6, 100e3, 10e3, 1e3, 100, 10 };


		// measurement timing
		final long start = System.currentTimeMillis();		


		// Divider 1 only when the range reaches above 1 MHz; otherwise 2, which halves the sample
		// rate.
		int voltdiv = 64;
		if ( offsetMax > 1e6 )
			voltdiv = 1;		// division for highest frequency range
		else voltdiv = 2;		// division for all lower ranges

		int samples = this.getNumberOfSamples ( offsetMin, voltdiv );

		double expectedTime = config.nIter*new MeasurementSettings( samples, voltdiv,  boardB ? 2 : 1  ).getMeasurementTimeS()*1000;
		// A 20% margin over the nominal acquisition time for the progress estimate.
		expectedTime *= 1.2;


		double dispMin = ConnectionManager.getCurrentDevice().getMinADCVolt();
		double dispMax = ConnectionManager.getCurrentDevice().getMaxADCVolt();


		// FW settings
		ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_SAMP, String.format("%d", samples) );
		ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_DIV, String.format("%d", voltdiv) );
		ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_CHAN, String.format("%d", (boardB ? 2 : 1)) );
		ConnectionManager.sendCommand( Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A" );
		double gain = ConnectionManager.getCurrentGain();
		// temporary result arrays
		ArrayList<Complex[][]> decades = new ArrayList<Complex[][]>();
		// Seven slots: one per decade (0–5) and slot 6 for the sub-1 Hz decade filled from decade
		// 5.
		for( int i=0; i<7; i++ ) decades.add(null);
		// stages = 6 − (int)log10(offsetMin), clamped to 1..6. 10 Hz gives 5 and 1 kHz gives 3.
		// For 0.5 Hz the cast truncates −0.3 to 0, so the result is 6.
		int stages = 6 - (int)Math.log10(offsetMin);
		if( stages < 1 ) stages = 1;
		if( stages > 6 ) stages = 6;

		boolean measurementSaturated = false;
		// One extra counter for the sub-1 Hz slot written at count[d+1].
		final int[] count= new int[stages+1];


		double[][] shadowData=null;
		double[] preCorrection=null;

		ConfigManager.updateFromGui( GuiUpdate.ALL );
		int n_avg = autoSearch ? 1 : config.nIter;
		for( int xAvg = 0; xAvg < n_avg; xAvg++ ) {

			// Re-read every pass so that a change of the iteration count in the GUI applies to the
			// running measurement.
			n_avg = autoSearch ? 1 : config.nIter;
			// re-adjust gain (after adapting device settings) if needed
			if( !CalibManager.isCalibrating() && measurementSaturated ) {
				// After saturation the gain is re-adjusted and all averages are discarded.
				// adjustGain samples through readTimeSamples, which overwrites NOIS_SAMP/DIV/CHAN,
				// so they are sent again.
				adjustGain( board, measSettings );
				measurementSaturated = false;
				xAvg = 0; // restart measurement
				decades = new ArrayList<Complex[][]>();
				for( int i=0; i<7; i++ ) decades.add(null);
				Arrays.fill( count, 0 );
				full = null;
				// (re-)program device
				ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_SAMP, String.format("%d", samples) );
				ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_DIV, String.format("%d", voltdiv) );
				ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_CHAN, String.format("%d", (boardB ? 2 : 1)) );
			}
			// get gain
			ConnectionManager.sendCommand( Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A" );
			gain = ConnectionManager.getCurrentGain();


			// logging
			Log.i( ( boardB ? "XCorr iteration " : "Single Channel iteration " ) + xAvg + ", GAIN=" + gain );

			final double t = System.currentTimeMillis()-start;
			// On the first pass no elapsed time is reported (-1), and the total is estimated from
			// expectedTime.
			ConfigManager.printMessage( boardB ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, Board.NONE, xAvg, n_avg, (xAvg==0?-1:t), xAvg==0?expectedTime:t/xAvg*n_avg );

			// initialize data arrays
			ConnectionManager.sendCommand( Board.NONE, Cmd.NOIS_FIR, String.format("%d", stages) );

			ArrayList< double[][] > fullA = null;
			ArrayList< double[][] > fullB = null;

			fullA = ConnectionManager.readMemAll( Board.A, new MeasurementSettings(samples, voltdiv, boardB ? 2 : 1) );
			if (boardB) {
				fullB = ConnectionManager.readMemAll( Board.B, new MeasurementSettings( samples, voltdiv, boardB ? 2 : 1) );
			}

			// NULL is returned in case of error
			if (fullA == null) {
				parent.stopMeasurement();
			}
			if (boardB && fullB == null) {
				parent.stopMeasurement();
			}
			if (checkStopMeasurement(false))
				return null;
			// Fewer decades than stages returns null without stopping the device.
			if( fullA.size() < stages)
				return null;
			if( boardB && fullB.size() < stages )
				return null;

			// read Vtune and show in meas plot
			final double currentTime = (System.currentTimeMillis()-tuneTraceStart)/1000.0;
			final double tuneVolt = Helper.parseDouble(ConnectionManager.sendQuery( Query.VTUNE, null ), 0);
			tuneTraceList.add(new double[] {currentTime,tuneVolt});

			// limit to last 30 seconds
			while( !tuneTraceList.isEmpty() && tuneTraceList.get(0)[0]<currentTime-30 )
				tuneTraceList.remove(0);

			// Tuning voltage history of the last 30 s, with times relative to now, so the x values
			// are zero or negative.
			double[][] data = new double[2][tuneTraceList.size()];
			for( int i=0; i<tuneTraceList.size();i++ ) {
				data[0][i] = tuneTraceList.get(i)[0]-currentTime;
				data[1][i] = tuneTraceList.get(i)[1];
			}
			ConfigManager.setFreqTrace( null, null, data, 0,0 );

			// FFT loop

			for( int d=0; d<stages && !measurementSaturated; d++ ) {
				boolean deemb = deembedding;
				if (checkStopMeasurement(false))
					return null;

				// Every decade is decimated by 8 relative to the previous one. With voltdiv 2 and
				// d=2, ds = 128/fs.
				final double ds = (voltdiv*Helper.p2(3*d))/(ConnectionManager.getCurrentDevice().getBaseSamplingRate());
				double[][] d1 = null;
				double[][] d2 = null;
				// determine data set for current decade
				if( board == Board.Both ) {
					// Cross-correlation takes board A as d2 and board B as d1. For board B alone,
					// the only channel read (fullA) is used for both.
					d2 = fullA.get(d);
					d1 = fullB.get(d);
				}
				else {
					if( board == Board.A ) d1 = fullA.get(d);
					if( board == Board.B ) { d2 = fullA.get(d); d1 = d2; }
				}


				// calculate FFT frame size
				final int samp = d1[0].length;
				// Per-decade settings are stored in reverse order, so decade d uses index 5−d.
				int nFFT = getFFTSize ( samp, d, config.overSampling[5-d], voltdiv, offsetMin );
				// Frames below 256 points are skipped; that decade adds nothing to the trace.
				if( nFFT < Helper.p2(8) ) // skip frames smaller than 256 samples
					continue;


				double[][] dm1 = new double[2][nFFT];
				double[][] dm2 = boardB ? new double[2][nFFT] : null;

				// temporary data of current decade

				Complex[][] decd = decades.get(d);

				// overlap original 3 sets of fft_size long data points

				final int nOverlapSamples = nFFT/overlap;
				if( board.contains(Board.A) )
				{
					System.arraycopy( d1[0], 0, dm1[0], 0, nFFT );
				}
				if( board.contains(Board.B) )
				{
					System.arraycopy( d2[0], 0, dm2[0], 0, nFFT );
				}

				int invalidCount = 0;
				// Frames hop by nFFT/3, so neighbours overlap by two thirds. With samp = 8·nFFT,
				// getMaxMultiFactor gives 22 windows, and the last one ends exactly at the end of
				// the data. The count is capped by config.multi.
				int nWindows = getMaxMultiFactor( nFFT, samp, true, overlap );
				if( nWindows > config.multi[5-d]) nWindows = config.multi[5-d];
				for( int window = 0; window < nWindows ; window++)
				{
					// perform spectral average for current decade using overlapping windows
					// -> use slice over samples using overlapping increment
					//   - d1/2[0]=time    d1/2[1]=voltage
					//   - dm1/2[0]=time   dm1/2[1]=voltage (new FFT buffer, see below)
					//    nFFT=framesize

					if (checkStopMeasurement(false))
						return null;

					// copy fft_size point frame from large data set to new FFT buffer
					System.arraycopy( d1[1], window*nOverlapSamples, dm1[1], 0, nFFT );

					// A frame counts as invalid when any sample exceeds 90% of the ADC range. More
					// than 10 invalid frames ends this decade's window loop. Both channels share
					// the counter.
					if( !Helper.isInsideRange( dm1[1], 0.9*ConnectionManager.getCurrentDevice().getMinADCVolt(), 0.9*ConnectionManager.getCurrentDevice().getMaxADCVolt() ) )
					{
						invalidCount++;
						if (invalidCount > 10)
						{
							plotTimeTraces(true, dm1, boardB, dm2, nFFT, ds, new double[]{ dispMin, dispMax});
							Log.w("invalid samples during measurement in channel A" );
							break;
						}
					}
					if( boardB )
					{
						System.arraycopy( d2[1], window*nOverlapSamples, dm2[1], 0, nFFT );

						if( !Helper.isInsideRange( dm2[1], 0.9*ConnectionManager.getCurrentDevice().getMinADCVolt(), 0.9*ConnectionManager.getCurrentDevice().getMaxADCVolt() ) )
						{
							invalidCount++;
							if (invalidCount > 10)
							{
								plotTimeTraces(true, dm1, boardB, dm2, nFFT, ds, new double[]{ dispMin, dispMax});
								Log.w("invalid samples during measurement in channel B" );
								break;
							}
						}
					}

					// plot first time trace snapshot in measurement plot
					if( window == 0 && d == 0 )
					{
						plotTimeTraces(true, dm1, boardB, dm2, nFFT, ds, new double[]{ dispMin, dispMax});
					}

					// do fft with complex output

					final boolean win = (d>-1);

					// d is never negative here, so win is always true and every frame gets the
					// Blackman-Harris window.
					Complex[][] dm = null;

					// Loop parameters that were never set fall back to 0.1 Hz natural frequency
					// and damping 1.0 for both boards.
					if (loopFnA<=0) {
						loopFnA=0.1;loopFnB=0.1;
						loopZetaA=1.0;loopZetaB=1.0;
					}
					if (board==Board.A) {
						final Complex[] dmTemp = fft_complex(dm1, deemb, win, new double[]{loopFnA,loopZetaA,nFFT, 1.0/ds}, gain);
						ConfigManager.correctFromCalTable(Board.A, gain, nFFT, 1.0/ds,dmTemp);
						dm = convertSingleChannelFFT( board, dmTemp, nFFT, 1.0/ds );
					} else {
						if (board==Board.B) {
							final Complex[] dmTemp = fft_complex(dm2, deemb, win, new double[]{loopFnB,loopZetaB,nFFT, 1.0/ds}, gain);
							ConfigManager.correctFromCalTable(Board.B, gain, nFFT, 1.0/ds,dmTemp);
							dm = convertSingleChannelFFT( board, dmTemp, nFFT, 1.0/ds );
						} else {
							final Complex[] dm_temp1 = fft_complex(dm1, deemb,win, new double[]{loopFnA,loopZetaA,nFFT, 1.0/ds}, gain);
							final Complex[] dm_temp2 = fft_complex(dm2, deemb,win, new double[]{loopFnB,loopZetaB,nFFT,1.0/ds}, gain);
							final Complex[][] dm12 = new Complex[][]{dm_temp1,dm_temp2};
							ConfigManager.correctFromCalTable(Board.A, gain, nFFT, 1.0/ds,dm12[0]);
							ConfigManager.correctFromCalTable(Board.B, gain, nFFT, 1.0/ds,dm12[1]);

							dm = crossCorrelate( dm12, nFFT, 1.0/ds );
						}
					}





					if (checkStopMeasurement(false))
						return null;

					// Each frame enters the decade's running mean with weight 1/(count+1).
					decd = averageToPreviousMultis( decd, dm, count[d] );
					count[d]++;
				} // multi

				// check how many samples we read that are out of range

				if( !CalibManager.isCalibrating() && (double)invalidCount/(double)nWindows > 0.001 )
				{
					// More than 0.1% invalid frames marks the pass as saturated; a gain below 10
					// dB instead stops the measurement. xAvg is decremented so that the aborted
					// pass is not counted.
					if(gain<10.0) parent.stopMeasurement();
					measurementSaturated = true;
					xAvg--;
					break;
				}

				// convert to dBm
				decades.set(d, decd);
				double[][] dec = convertTodBm( decd, board );

				// Resolution bandwidth in dB of the half-rate span per bin. Fs = 1 MHz and nFFT =
				// 1024 give 488 Hz, which is 26.9 dB.
				double rbw = 10*Math.log10( (1.0/(ds*2.0))/nFFT );
				adjustLevel( dec, rbw+gain );

				// copy current decade to overall data (based on specified frequency range per decade)
				full = mergeData( dec, full, low[d], high[d] );

				// do a discrete frequency resolution thinout and cut at specified offset range (by max. 2 data points on each side)
				double[][] fullPlot = cutAtOffsetRange(thinoutFreq (full, (xAvg==0?low[d]:offsetMin), offsetMax, false, true, pi.axes.yUnit));

				// On the first pass the plot starts at the current decade's lower edge, so it
				// grows downward while decades arrive.
				if (pi.axes.yUnit==eUnit.nV_p_sqrt_Hz) Helper.convertFromdBcTonVpHz(fullPlot);

				// read dec 6+1
				if( d == 5 && offsetMin < 1 )
				{
					// The sub-1 Hz decade uses a 16-times larger frame, capped at the available
					// samples, and is stored in slot 6.
					nFFT = getFFTSize ( samp, d, config.overSampling[5-d], voltdiv, offsetMin)*16;
					if(nFFT>samp) nFFT = samp;

					dm1 = new double[2][nFFT];
					dm2 = boardB ? new double[2][nFFT] : null;

					// temporary data of current decade

					Complex[][] decd_sub1Hz = decades.get(d+1);

					// overlap original 3 sets of fft_size long data points

					final int n_overlap_samples = nFFT/overlap;
					System.arraycopy( d1[0], 0, dm1[0], 0, nFFT );
					if( boardB )
					{
						System.arraycopy( d2[0], 0, dm2[0], 0, nFFT );
					}

					invalidCount = 0;

					nWindows = getMaxMultiFactor( nFFT, samp, true, overlap );

					for( int window = 0; window < nWindows ; window++)
					{
						// perform spectral average for current decade using overlapping windows
						// -> use slice over samples using overlapping increment
						//   - d1/2[0]=time    d1/2[1]=voltage
						//   - dm1/2[0]=time   dm1/2[1]=voltage (new FFT buffer, see below)
						//    nFFT=framesize

						if (checkStopMeasurement(false))
							return null;

						// copy fft_size point frame from large data set to new FFT buffer
						System.arraycopy( d1[1], window*n_overlap_samples, dm1[1], 0, nFFT );

						// Here the whole decade array is checked against ±4.5 V, and a single
						// invalid frame ends the loop. The saturation threshold below is 1%.
						final double[] ext = Helper.getExtremes( d1[1], 1 );
						if( ext[0] > 4.5 || ext[1] < -4.5 )
						{
							invalidCount++;
							if( invalidCount > 0 ) break;
						}
						if( boardB )
						{
							System.arraycopy( d2[1], window*n_overlap_samples, dm2[1], 0, nFFT );

							final double[] ext2 = Helper.getExtremes( d2[1], 1 );
							if( ext2[0] > 4.5 || ext2[1] < -4.5 )
							{
								invalidCount++;
								if( invalidCount > 0 ) break;
							}
						}



						// do fft with complex output
						final boolean win = (d>-1);

						Complex[][] Dm = null;
						if (board==Board.A) {
							final Complex[] Dm_temp = fft_complex(dm1, deemb, win, new double[]{loopFnA,loopZetaA,nFFT, 1.0/ds}, gain);
							ConfigManager.correctFromCalTable(Board.A, gain, nFFT, 1.0/ds,Dm_temp);
							Dm = convertSingleChannelFFT( board, Dm_temp, nFFT, 1.0/ds );
						} else {
							if (board==Board.B) {
								final Complex[] Dm_temp2 = fft_complex(dm2, deemb, win, new double[]{loopFnB,loopZetaB,nFFT, 1.0/ds}, gain);
								ConfigManager.correctFromCalTable(Board.B, gain, nFFT, 1.0/ds,Dm_temp2);
								Dm = convertSingleChannelFFT( Board.B, Dm_temp2, nFFT, 1.0/ds );
							} else {
								final Complex[] Dm_temp1 = fft_complex(dm1, deemb,win, new double[]{loopFnA,loopZetaA,nFFT, 1.0/ds}, gain);
								final Complex[] Dm_temp2 = fft_complex(dm2, deemb,win, new double[]{loopFnB,loopZetaB,nFFT,1.0/ds}, gain);
								final Complex[][] Dm12 = new Complex[][]{Dm_temp1,Dm_temp2};
								ConfigManager.correctFromCalTable(Board.A, gain, nFFT, 1.0/ds,Dm12[0]);
								ConfigManager.correctFromCalTable(Board.B, gain, nFFT, 1.0/ds,Dm12[1]);

								Dm = crossCorrelate( Dm12, nFFT, 1.0/ds );
							}
						}




						if (checkStopMeasurement(false))
							return null;

						decd_sub1Hz = averageToPreviousMultis( decd_sub1Hz, Dm, count[d+1] );
						count[d+1]++;
					} // multi

					Log.d("> dec%d (%s): nFFT=2^%d, N=2^%d, avg=%d, invalid: %.2f%% (%d)", d+1, "<1Hz", Helper.log2(nFFT), Helper.log2(samp), nWindows, (invalidCount*100.0/nWindows), invalidCount);

					if( !CalibManager.isCalibrating() && (double)invalidCount/(double)nWindows > 0.01 )
					{
						if( gain < 10.0 ) parent.stopMeasurement();
						if (checkStopMeasurement(false))
							return null;
						measurementSaturated = true;
						xAvg--;
						break;
					}

					// convert to dBm
					decades.set(d+1, decd_sub1Hz);
					dec = convertTodBm( decd_sub1Hz, board );

					// The sub-1 Hz result is merged between offsetMin and 1 Hz, the lower edge of
					// decade 5.
					rbw = 10*Math.log10( (1.0/(ds*2.0))/nFFT );
					adjustLevel( dec, rbw+gain );
					// copy current decade to overall data (based on specified frequency range per decade)
					full = mergeData( dec, full, offsetMin, low[d] );

					// do a discrete frequency resolution thinout and cut at specified offset range (by max. 2 data points on each side)
					fullPlot = cutAtOffsetRange(thinoutFreq (full, offsetMin, offsetMax, false, true, pi.axes.yUnit));
				} // end read dec 6

				pi.iteration = xAvg+1;

				pi.max = n_avg;

				if (checkStopMeasurement(false))
					return null;

				ConfigManager.setTrace(fullPlot, pi, spurList);

				// display current trace in shadow plot
				if (d == stages - 1){
					// The shadow baseline is taken once: on the first pass, after the last decade.
					if(xAvg == 0){
						preCorrection = new double[count.length];
						shadowData = shadowReverseCorrelation(fullPlot, count, preCorrection);
					}
					if( board == Board.Both )
						plotShadowCurve(shadowData, count, preCorrection, pi.axes);
				}
			} // decade

			if( xAvg >= 0) {
				ConfigManager.printMessage( board == Board.Both ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, Board.NONE, xAvg+1, n_avg, System.currentTimeMillis()-start, (System.currentTimeMillis()-start)/(xAvg+1)*n_avg );
			}
			ConfigManager.updateFromGui( GuiUpdate.ALL );
		} // Xcorr iteration

		return cutAtOffsetRange(thinoutFreq (full, offsetMin, offsetMax, false, true, pi.axes.yUnit));
	}


	/**
	 * Perform cross-correlated dynamic FFT measurement for dual-channel APPH20G devices
	 * @param board selection of applicable measurement channel(s)
	 * @return resulting spectral density sampling point array
	 * @throws IOException 
	 */
	protected double[][] readFFTSamples20G( Board board, boolean deembedding, PlotInfo pi ) throws IOException
	{
		// Firmware older than this version is refused: the measurement is stopped and null is
		// returned.
		if (!APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.14beta6") ) {
			parent.stopMeasurement();	
			return null;
		}
		ConnectionManager.measurementMillis = 0;
		ConfigManager.updateFromGui( GuiUpdate.ALL );

		final Config config = ConfigManager.getConfig();

		// (frequency) measurement range settings
		double offsetMin = config.offsetFreqMin;
		double offsetMax = config.offsetFreqMax;

		// While calibrating, the upper offset is forced to 60 MHz and written back into the shared
		// config.
		if (CalibManager.isCalibrating()){
			config.offsetFreqMax = 6e7;
			offsetMax = 6e7;
		}

		pi.axes.xUnit = eUnit.Hz;

		// measurement timing
		final long start = System.currentTimeMillis();

		Staging staging = getStaging(offsetMin );

		final double[] low = staging.low;
		final double[] high = staging.high;

		int stages = staging.stages;

		// Labels are padded to 13 characters so that the stage overview in the log lines up.
		final String[] rangeStr = new String[staging.stages]; // logging
		for( int i=0; i<staging.stages; i++ ) {
			rangeStr[i] = String.format( "%s-%s", Helper.f2S( low[i] ), Helper.f2S( high[i] ) );
			while( rangeStr[i].length() < 13 ) rangeStr[i] += " ";
		}

		// FW settings
		ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_STAG, String.format("%d", stages) );
		if(stages >= 1)		ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_CORR0, String.format("%d", staging.nCorr[0]) );
		if(stages >= 2)		ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_CORR1, String.format("%d", staging.nCorr[1]) );
		if(stages >= 3)		ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_CORR2, String.format("%d", staging.nCorr[2]) );
		if(stages >= 4)		ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_CORR3, String.format("%d", staging.nCorr[3]) );
		if(stages >= 5)		ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_CORR4, String.format("%d", staging.nCorr[4]) );
		if(stages >= 6)		ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_CORR5, String.format("%d", staging.nCorr[5]) );
		if(stages >= 7)		ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_CORR6, String.format("%d", staging.nCorr[6]) );
		if(stages >= 8)		ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_CORR7, String.format("%d", staging.nCorr[7]) );

		// Only the two slowest stages get an explicit FFT size. The faster stages are sent only
		// their correlation counts.
		if(stages >= 7) 	ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_FFTSIZE6, String.format("%d", staging.nFFT[6]) );
		if(stages >= 8) 	ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_FFTSIZE7, String.format("%d", staging.nFFT[7]) );

		// Cross-correlation is selected whenever board B takes part; otherwise only channel A is
		// processed.
		ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_CHAN, board.contains(Board.B) ? "XCOR" : "A");

		// logging
		List<Complex[][]> decades = new ArrayList<Complex[][]>();for( int i=0; i<=stages; i++ ) decades.add(null);
		StringBuffer overviewBuffer = new StringBuffer("ALL General measurement settings:");
		for( int d=0; d<stages; d++ ) overviewBuffer.append( String.format("\n   stage%d %s (%d)  FFT_%d", d, rangeStr[d], staging.nCorr[d], staging.nFFT[d]) );
		Log.i(overviewBuffer.toString());

		APDevice dev = ConnectionManager.getCurrentDevice();
		int n_avg = autoSearch ? 1 : config.nIter;
		// result arrays
		List<Complex[]> full=null;
		final int[] count = new int[7];
		double[][] fullPlot=null;

		double[][] shadowData=null;
		double[] preCorrection = new double[7];

		// ds is the sample period of the slowest of the first seven stages. The estimate assumes
		// one 1024-point frame at that rate; with more than 7 stages it is based on the stage-7
		// FFT size instead.
		final double ds = Math.pow(10, stages-1)/dev.getBaseSamplingRate();
		long expectedTimeMs = (long) (1024*ds*1000);

		if (stages>7)
		{
			expectedTimeMs = (long) (2*staging.nFFT[7]*ds*100);
		}

		Log.i("measurement expected to take %.3fs (%d stages)", expectedTimeMs/1000.0, stages);
		double initfreq;
		// check for initial frequency in order to recognize changes
		initfreq = checkFreq();
		// The frequency, tuning and power baselines are read before the first pass; the drift
		// checks below compare against them.
		double[] tune = checkTune();
		double power = checkPower();
		double tuneA = tune[0];
		double tuneB = tune[1];
		long timesincesatchecked = System.currentTimeMillis();
		for( int xAvg = 0; xAvg < n_avg; xAvg++ ) {

			if (xAvg == 0)
				ConfigManager.printMessage( board == Board.Both ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, Board.NONE, xAvg, n_avg, System.currentTimeMillis()-start, expectedTimeMs*n_avg );
			else {
				ConfigManager.printMessage( board == Board.Both ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, Board.NONE, xAvg, n_avg, System.currentTimeMillis()-start, (System.currentTimeMillis()-start)/(xAvg+1)*n_avg );
			}
			ConfigManager.updateFromGui( GuiUpdate.ALL );

			if(!CalibManager.isCalibrating()){
				// A change of the offset range in the GUI ends the averaging. The last fullPlot is
				// returned, which is null when this happens on the first pass.
				if ( offsetMin != ConfigManager.getConfig().offsetFreqMin || offsetMax != ConfigManager.getConfig().offsetFreqMax ) break;
			}

			n_avg = autoSearch ? 1 : config.nIter;

			// start FPGA measurement
			// ======================

			long t = System.currentTimeMillis();
			ConnectionManager.sendCommand( Board.NONE, Cmd.FPGA_MEAS, String.format("%d", stages) );

			// read data
			List<Complex[]> current = ConnectionManager.readMemAll20G( stages, 30000.0 );

			Log.i("Pure measurement time per corr: %.3fs", (System.currentTimeMillis()-t)/1000.0);

			// A missing or short reply stops the measurement; the stop check below then returns
			// null.
			if ( current==null || current.size() < stages ) {
				parent.stopMeasurement();
			}
			if (checkStopMeasurement(false))
				return null;


			// Averageing
			// =============
			if(full!=null){
				// average data
				Complex fact1 = new Complex(xAvg,0);
				// Running mean over passes: full = (current + xAvg·full)/(xAvg+1). On pass 2 this
				// is (c + 2·f)/3. full is changed in place, and on the first pass it is the list
				// returned by readMemAll20G.
				Complex fact2 = new Complex(1/(xAvg+1.0),0);
				for(int i = 0; i < current.size(); i++){

					Complex[] currC = current.get(i);
					Complex[] fullC = full.get(i);
					for(int k = 0; k < currC.length; k++){
						fullC[k] = (currC[k].add(fullC[k].multiply(fact1))).multiply(fact2);
					}
				}
			}else{
				full = current;
			}

			// Convert Data for plotting
			// =========================

			fullPlot = getPlotData( deembedding, full, stages, low, high, offsetMin, offsetMax, staging.nFFT, pi );

			pi.iteration = xAvg+1;
			pi.max = n_avg;
			// Each stage's total correlation count is passes times that stage's correlations per
			// pass. Only the first seven stages feed the shadow correction.
			for(int i = 0; i < 7; i++)count[i] = (xAvg+1)*staging.nCorr[i];

			// calculate Shadow curve plot
			if( board == Board.Both && xAvg==0){
				shadowData = shadowReverseCorrelation(fullPlot, count, preCorrection);
			}
			// plot shadow curve for cross-correlation
			if(  board == Board.Both ){
				plotShadowCurve(shadowData, count, preCorrection, pi.axes);
			}

			if (checkStopMeasurement(false))
				return null;

			ConfigManager.setTrace(fullPlot, pi, spurList);

			if( xAvg >= 0) {
				ConfigManager.printMessage( board == Board.Both ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, Board.NONE, xAvg+1, n_avg, System.currentTimeMillis()-start, (System.currentTimeMillis()-start)/(xAvg+1)*n_avg );
			}
			ConfigManager.updateFromGui( GuiUpdate.ALL );

			// check tuning voltage, power and frequency at most once per second and after the last iteration

			long checkperiod = 1000;

			// Tuning, power and frequency are checked at most once per second and always after the
			// last pass. This happens only for PHN and PHNTEST measurements and never while
			// calibrating.
			if(!CalibManager.isCalibrating()){
				if(( ConfigManager.getSelectedMeasurementType() == ConfigManager.MeasurementType.PHN_MEASUREMENT || ConfigManager.getSelectedMeasurementType() == ConfigManager.MeasurementType.PHNTEST_MEASUREMENT)
						&& ( System.currentTimeMillis()-timesincesatchecked>1000 || xAvg==n_avg-1)) {
					timesincesatchecked = System.currentTimeMillis();

					if( !config.phn.references[0].type.isExternal() ){
						tune = checkTune();
						Log.i("Since measurement start Vtune measured:  dVA=" + (tuneA-tune[0]) + " dVB=" + (tuneB-tune[1]));
						// A tuning voltage outside 3–11 V on either board retunes the centre
						// frequency by (Vtune A − 7 V)·sensitivity. A tune of 11.5 V shifts it by
						// 4.5 times the sensitivity.
						if( tune[1] < 3.0  || tune[1] > 11 || tune[0] < 3.0  || tune[0] > 11){ // store update central freq
							config.frequency += (tune[0]-7)*config.phn.getSens(Board.A);
							ConnectionManager.sendCommand( Board.Both, Cmd.FREQ, String.format("%.0f", config.frequency));
							Log.i("Set:  f=" + config.frequency);
						}

						// The beat power must stay within 1.0 of the value read before the first
						// pass, otherwise the run is stopped.
						if( Math.abs(power-checkPower()) > 1.0){
							ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS_POWER, Board.NONE);
							parent.stopMeasurement();
							if (checkStopMeasurement(false))
								return null;
						}
					}
					

					
					double fcurr = checkFreq();
					double deltaf = fcurr-initfreq;
					
					Log.i("Startfreq=" + initfreq + "  df =" + deltaf + " Tune A=" +tune[0] + " B=" +tune[1]);
					// The relative drift is tolerated below 1e-4, which is 10 kHz at a 100 MHz
					// start. Beyond that, the run stops only when the start frequency is above 30
					// MHz and autoFreq is set.
					if( Math.abs(deltaf/initfreq) < 1e-4 ){ // check if frequency is changed
						Log.i("Startfreq=" + initfreq + "  df =" + deltaf + " Tune A=" +tune[0] + " B=" +tune[1]);
						Log.i("Since measurement start Vtune measured:  dVA=" + (tuneA-tune[0]) + " dVB=" + (tuneB-tune[1]));
						ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					}else if(initfreq > 3e7 && ConfigManager.getConfig().autoFreq){
						ConfigManager.printRawMessage(String.format("MEAS STOPPED. New freqeuncy detected = %.6f MHz. Restart measurement.", checkFreq()/1e6));
						ConfigManager.printMessage( eStat.STOP_MEASUREMENT_PROCESS_FREQ, Board.NONE );
						parent.stopMeasurement();
						if (checkStopMeasurement(false)) return null;

					}

				}
			}

		} // average


		return fullPlot;
	}

	/**
	 * @param offsetMin minimum offset frequency
	 * @return List of Staging information
	 */
	public static Staging getStaging(double offsetMin) {
		
		double[] low = {   1e6, 100e3, 10e3, 1e3, 100, 10,  1,  0.1};
		double[] high= {50e6,   1e6,  100e3, 10e3, 1e3, 100, 10,  5};
		int stages = 8;

		// Stage count depends on offsetMin: below 5 gives 8, exactly 5 gives 7, up to 50 gives 6,
		// up to 500 gives 5, up to 5e3 gives 4, and above that gives 3. The thresholds are
		// overwritten in this order, so the last matching one wins.
		if(offsetMin ==5) stages = 7;
		if(offsetMin > 5) stages = 6;
		if(offsetMin >  50) stages = 5;
		if(offsetMin > 500) stages = 4;
		if(offsetMin > 5e3) stages = 3;

		// This shifts every stage boundary up by a factor of five, working from the slowest stage
		// down, and touches only stages below 7. For stages=6: high[5]=500 and low[4]=500, then
		// high[4]=5e3 and low[3]=5e3, and so on up to low[0]=high[1]=5e6. Stage 0 then covers 5–50
		// MHz and stage 5 covers 10–500 Hz.
		for(int s = stages-1; s>0; s--){
			if(s<7){
				double d = 5*high[s];
				low[s-1] = d;
				high[s]	 = d;}
		}
		if(offsetMin < 5 ) {
			low[7] = 1;
			high[7]= 5;
			low[6] = high[7];
			high[6]= 50;
		}
		if(offsetMin < 1 ) {
			low[7] = 0.5;
			high[7]= 5;
			low[6] = high[7];
			high[6]= 50;
		}
		if(offsetMin < 0.5 ) {
			low[7] = 0.1;
			high[7]= 5;
			low[6] = high[7];
			high[6]= 50;
		}

		Staging out = new Staging();
		out.low = low;
		out.high = high;
		out.stages = stages;

		// The correlation count of stage 0 is 10^(stages−1), or 10^6 when there are 8 stages. Each
		// faster stage gets ten times fewer. For stages=6 this gives 1e5, 1e4, 1e3, 100, 10, 1.
		int nCorr0 = (int) Math.pow(10,(stages == 8 ? stages-2 : stages-1));
		out.nFFT = new int[8];
		Helper.setIntArray(512, out.nFFT);
		// Only these exact offsetMin values change the correlation count and the slowest FFT
		// sizes. Any other value keeps 512 points for every stage.
		if(offsetMin==0.1){
			nCorr0 = nCorr0*8;
			out.nFFT[7] = 4096;
		}
		if(offsetMin==0.5){
			nCorr0 = nCorr0*4;
			out.nFFT[7] = 2048;
		}
		if(offsetMin==1){
			nCorr0 = nCorr0*2;
			out.nFFT[7] = 1024;
			out.nFFT[6] = 512;
		}
		if(offsetMin==5){
			nCorr0 = nCorr0/2;
			out.nFFT[7] = 256;
			out.nFFT[6] = 256;
		}

		out.nCorr = new int[8];
		// Each count is clamped to at least 1. The first two stages are capped at 500000 and the
		// others at 100000.
		out.nCorr[0]= (int) Math.min( 500000, Math.max( nCorr0/1, 1) );
		out.nCorr[1]= (int) Math.min( 500000, Math.max( nCorr0/10, 1) );

		out.nCorr[2]= (int) Math.min( 100000, Math.max( nCorr0/100,  1) );
		out.nCorr[3]= (int) Math.min( 100000, Math.max( nCorr0/1000, 1) );
		out.nCorr[4]= (int) Math.min( 100000, Math.max( nCorr0/10000, 1) );
		out.nCorr[5]= (int) Math.min( 100000, Math.max( nCorr0/100000, 1) );

		// Integer division: with the default sizes, 512/512·3−2 = 1. For offsetMin=1 it is
		// 1024/512·3−2 = 4, and for offsetMin=0.1 it is 4096/512·3−2 = 22.
		out.nCorr[6]= (int) Math.min(100000, Math.max( out.nFFT[7]/out.nFFT[6]*3-2, 1));
		out.nCorr[7]= (int) Math.min(100000, Math.max( 1,1));

		return out;
	}

	private double[][] getPlotData( boolean deembedding, List<Complex[]> full, int stages, double[] low, double[] high, double offsetMin, double offsetMax, int[] nFFT, PlotInfo pi) {

		List<double[]> outList =  new ArrayList<double[]>();

		// Holds the bin frequencies of one stage. It is reused for every stage, so no nFFT entry
		// may exceed 4096; getStaging sets 4096 at most.
		double[] freq = new double[(int)4096];

		ConnectionManager.sendCommand( Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A" );
		double gain = ConnectionManager.getCurrentGain();
		for( int s=0; s<stages; s++ ) {
			double fS = ConnectionManager.getCurrentDevice().getBaseSamplingRate()/Math.pow(10, s);
			// Stage 7 reuses the sampling rate of stage 6 and gets its finer resolution only from
			// a larger FFT size.
			if(s> 6) fS = ConnectionManager.getCurrentDevice().getBaseSamplingRate()/Math.pow(10, 6);

			// Bins run from 0 to fS/2 inclusive, spaced fS/2/(nFFT−1).
			for(int i= 0; i<nFFT[s];i++){
				freq[i]=(i*fS*0.5)/(nFFT[s]-1);
			}


			// deembedding correction
			Complex[] arr = deembed( ConfigManager.getSelectedMeasurementType() == ConfigManager.MeasurementType.PHN_MEASUREMENT , new double[]{loopFnA,loopZetaA,nFFT[s], fS}, nFFT[s], full.get(s), gain );
			// copy to plot result array
			int i=0;
			while (i<nFFT[s]-1 && freq[i+1]<low[s]) i++;
			// The skip above stops one bin before the first bin at or above low[s], so each stage
			// starts with one bin below its range.
			while( i<nFFT[s] && freq[i] < high[s] ){
				outList.add( new double[]{ freq[i], arr[i++].abs() } );
			}

		}
		// Stages are appended fastest first and may overlap, so the points are sorted by frequency
		// before plotting.
		Collections.sort( outList, new Comparator<double[]>(){public int compare( double[] a, double[] b ) { if(a[0]<b[0]) return -1; if(a[0]>b[0]) return 1; return 0; }} ); 
		double[][] outData = new double[2][outList.size()];
		for( int i=0; i<outList.size(); i++ ) {
			outData[0][i] = outList.get(i)[0];
			// Ten times log10 of the magnitude: the correlator output is treated as a power
			// quantity here, unlike the 20·log10 used in readFFTSamples.
			outData[1][i] = 10*Math.log10(outList.get(i)[1]);
		}

		// Calibrate
		ConnectionManager.sendCommand( Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A" );

		// Baseband measurements skip the gain calibration and are not offset by the LNA gain.
		// Cross-correlation uses the mean of both level adjustments.
		if( !(ConfigManager.getSelectedMeasurementType() == ConfigManager.MeasurementType.BB_MEASUREMENT) )
			ConfigManager.cal.calibrateGain(gain, ConnectionManager.getCurrentPath(), outData);
		// compensate gain and level adjustment
		if( ConfigManager.getConfig().xCorr() ) adjustLevel (outData, (ConfigManager.getSelectedMeasurementType() == ConfigManager.MeasurementType.BB_MEASUREMENT?0:gain)+0.5*(levelAdjustment[0]+levelAdjustment[1]));
		else 	    						adjustLevel (outData, (ConfigManager.getSelectedMeasurementType() == ConfigManager.MeasurementType.BB_MEASUREMENT?0:gain)+levelAdjustment[0]);

		// do a discrete frequency resolution thinout and cut at specified offset range (by max. 2 data points on each side)
		outData = cutAtOffsetRange(thinoutFreq (outData, offsetMin, offsetMax, false, true, pi.axes.yUnit));

		return outData;
	}
	/**
	 * Plot time trace snapshot in measurement plot
	 * @param boardA TRUE when board A is to be plotted
	 * @param dm1 time trace data with time on [0] and voltage on [1] for board A
	 * @param boardB TRUE when board B is to be plotted
	 * @param dm2 time trace data with time on [0] and voltage on [1] for board B
	 * @param n number of samples
	 * @param ds sampling rate in seconds
	 * @param lim minimum and maximum of y (voltage) axis
	 */
	private void plotTimeTraces (boolean boardA, double[][] dm1, boolean boardB, double[][] dm2, int n, double ds, double[] lim)
	{
		double[][] plotdata1 = boardA ? new double[2][n] : null;
		double[][] plotdata2 = boardB ? new double[2][n] : null;

		if( boardA ) System.arraycopy( dm1[0], 0, plotdata1[0], 0, n );
		if( boardA ) System.arraycopy( dm1[1], 0, plotdata1[1], 0, n );

		if( boardB ) System.arraycopy( dm2[0], 0, plotdata2[0], 0, n );
		if( boardB ) System.arraycopy( dm2[1], 0, plotdata2[1], 0, n );

		if( boardA ) ConfigManager.setTimeTrace( plotdata1, new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, new Range( 0, n*ds ), null), lim[0], lim[1], 1+0 );
		else 		 ConfigManager.setTimeTrace( null,  new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), -5, 5, 1+0 );

		if( boardB ) ConfigManager.setTimeTrace( plotdata2, new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, new Range( 0, n*ds ), null), lim[0], lim[1], 1+1);
		else 		 ConfigManager.setTimeTrace( null,  new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), -5, 5, 1+1);
	}

	/**
	 * Reverse cross correlation during the measurement
	 * @param fullPlot measured data to reverse cross correlation
	 * @param count number of correlations
	 * @param preCorrection incoherent averaging factor per decade
	 * @return copy of the measured data
	 */
	private double[][] shadowReverseCorrelation(double[][] fullPlot, int[] count, double[] preCorrection) {
		// Uncorrelated noise in a cross-correlation falls by 5 dB per tenfold increase in
		// averages: count 100 gives 10 dB. preCorrection is filled in place and must be at least
		// as long as count.
		double[][] shadowData;
		// correct for incoherent averaging in each decade
		for( int i = 0; i < count.length; i++ )
			preCorrection[i] = 5*Math.log10(count[i]);

		shadowData = new double[2][fullPlot[0].length];
		System.arraycopy( fullPlot[0], 0, shadowData[0], 0, shadowData[0].length );
		System.arraycopy( fullPlot[1], 0, shadowData[1], 0, shadowData[1].length );
		return shadowData;
	}
	/**
	 * Plot current trace in shadow plot window
	 * @param shadowCurve trace data of the first iteration
	 * @param count number of correlations per decade
	 */
	private void plotShadowCurve(double[][] shadowCurve, int[] count, double[] preCorrection, APAxes axes) {
		// Nothing is drawn unless cross-correlation is active and a baseline exists.
		if(shadowCurve == null || shadowCurve[0].length < 1 || !ConfigManager.getConfig().xCorr()) return;
		int n;
		double[] correction = new double[count.length];
		for( int i = 0; i < count.length; i++ )
		{
			correction[i] = -5*Math.log10(count[i]);
		}
		int d=0;
		// shadow plot data
		n = (int)(shadowCurve[0].length/(Math.log10((shadowCurve[0][shadowCurve[0].length-1]/shadowCurve[0][0]))*SHADOW_NPERDEC));
		// n is the number of source points per shadow point, aiming at SHADOW_NPERDEC per decade.
		// 7000 points over two decades gives n = 175, so 41 shadow points.
		double[][] plotShadow = new double[2][shadowCurve[0].length/n+1];
		for( int i=0; i<plotShadow[0].length; i++ ) {
			int index = i*n >= shadowCurve[0].length ? shadowCurve[0].length-1 : i*n;
			// Decade index 5 − floor(log10 f), clamped to 0..6. 10 Hz maps to 4, and 1 MHz maps to
			// 0.
			d = 5 - (int)Math.log10(shadowCurve[0][index]); if( d < 0 ) d=0; else if( d > 6 ) d=6;
			plotShadow[0][i] = shadowCurve[0][index];

			// Averages over an 80-point neighbourhood. The correction lowers the first-pass curve
			// by 5·log10 of the growth in correlations: after 100 times more correlations it sits
			// 10 dB lower.
			plotShadow[1][i] = Helper.getWindowMean(shadowCurve[1], index, 80) + correction[d]+preCorrection[d];
		}
		// might conflict with setTrace called based on observer pattern when measurement has finished
		ConfigManager.setShadowTrace( plotShadow, eUnit.dBc_p_Hz );
	}

	public static int getFFTSize (int N, int d, int overSampling, int voltdiv, double freqOffsetMin)
	{
		// Decade 5 uses 512·overSampling points; other decades use 1024·overSampling·2/voltdiv.
		// voltdiv 2 with overSampling 4 gives 4096. The result is capped at N.
		int nFFT = (int) (d == 5 ? (Helper.p2(9)*overSampling) : (Helper.p2(10)*overSampling*2.0/voltdiv)) ;



		// make sure nFFT not larger than aquired data array
		if( nFFT>N ) nFFT = N;
		return nFFT;
	}

	public static int getNumberOfSamples (double freqOffsetMin, int voltdiv)
	{
		// The sample count grows as the lowest offset falls, and the 2/voltdiv factor doubles it
		// at divider 1. With voltdiv 2: 10 Hz gives 2^21 and 0.5 Hz gives 2^25. The largest case,
		// 2^28, still fits an int.
		double samples = 1;
		if		    ( freqOffsetMin < 0.3   ) samples = Helper.p2(27)*2.0/voltdiv;
		else if( freqOffsetMin < 1     ) samples = Helper.p2(25)*2.0/voltdiv;
		else if( freqOffsetMin < 10    ) samples = Helper.p2(24)*2.0/voltdiv;
		else if( freqOffsetMin < 100   ) samples = Helper.p2(21)*2.0/voltdiv;
		else if ( freqOffsetMin < 1e3   ) samples = Helper.p2(19)*2.0/voltdiv;
		else if ( freqOffsetMin < 1e4   ) samples = Helper.p2(17)*2.0/voltdiv;
		else {
			samples = Helper.p2(14)*2.0/voltdiv;


		}

		return (int) samples;
	}

	public static int getMaxMultiFactor( int nFFT, int totalSamples, boolean multiMeasure, int overlap)
	{
		// With a frame as long as the data, or an empty frame, there is one window.
		if( nFFT >= totalSamples || nFFT == 0 ) return 1;

		int multi = 2;
		if (multiMeasure) multi = totalSamples/nFFT;

		// Windows overlapping by (overlap−1)/overlap: (samp/nFFT − 1)·overlap + 1. Without
		// multiMeasure this is overlap+1.
		return (multi-1)*overlap+1;
	}

	private Complex[][] convertSingleChannelFFT( Board board, Complex[] input, int N, double Fs)
	{
		// Scales by 1/N. With level adjustment it also divides by 10^(dB/20), which lowers the
		// result by that many dB. Only the magnitude is kept.
		double r1 = (1.0/(N));
		double r2 = ((1.0/N)/Math.pow(10, levelAdjustment[board==Board.A?0:1]/20.0));
		final Complex correctionFactor = levelAdjust ? new Complex(r2,0) : new Complex(r1,0);
		final Complex[][] outData = new Complex[2][input.length];
		for (int i = 0; i < input.length; i++)
		{
			// Bin i is labelled (i+1)·Fs/N, one bin above its FFT index.
			outData[0][i] = new Complex(Fs*(i+1.0)/N,0);
			outData[1][i] = input[i].multiply(correctionFactor);
			outData[1][i] = new Complex( outData[1][i].abs(), 0);
		}

		return outData;
	}

	private double[][] convertTodBm( Complex[][] input, Board board )
	{
		if( input==null || input.length != 2 ) return null;

		final boolean xCorr = board==Board.Both;
		final double[][] outData = getAmplitude(input);

		if( xCorr )
		{
			// For cross-correlation the magnitude of the product is a squared amplitude; the root
			// brings it back to amplitude before taking 20·log10.
			for( int i=0; i<outData[0].length; i++ )
				outData[1][i] = Math.sqrt(outData[1][i]);
		}
		double correctionFactor = Math.sqrt(1.0);

		for( int i=0; i<outData[0].length; i++ )
			outData[1][i] = 20.0*Math.log10(outData[1][i]*correctionFactor);

		return outData;
	}

	private Complex[][] averageToPreviousMultis( Complex[][] tempDecadeData, Complex[][] dm, int i )
	{
		Complex[][] outData;
		// The first call returns dm itself and later calls update it in place. Only the values
		// ([1]) are averaged, e.g. (3·old + new)/4 when i=3.
		if( tempDecadeData == null )
		{
			outData = dm;
		} else
		{
			// average to previous multis:
			// mean(v[k]) = mean(v[k])*(N-1)/N + v[k]*1/N
			for( int it=0; it<dm[0].length; it++ )
			{
				tempDecadeData[1][it] = tempDecadeData[1][it].multiply(new Complex(i,0)).add( dm[1][it] ).multiply(new Complex(1.0/(i+1.0),0));
			}
			outData = tempDecadeData;
		}
		return outData;
	}

	private Complex[][] crossCorrelate( Complex[][] input, int N, double Fs)
	{
		// The result is G·conj(F) with per-channel scaling. Averaging it over frames cancels noise
		// that is uncorrelated between the two boards.
		final Complex[] F = input[0];
		final Complex[] G = input[1];
		final Complex[] correctionFactor = new Complex[] {new Complex(1.0/N,0),new Complex(1.0/N,0)};

		if( levelAdjust)
		{
			// 20*log10( (1/N)/10^(XdB/20) ) = 20*log10( 1/N )-XdB
			correctionFactor[0] = new Complex((1.0/N)/Math.pow(10, levelAdjustment[0]/20.0),0);
			correctionFactor[1] = new Complex((1.0/N)/Math.pow(10, levelAdjustment[1]/20.0),0);
		}

		final Complex[][] outData = new Complex[2][F.length];
		for (int i = 0; i < F.length; i++)
		{
			outData[0][i] = new Complex(Fs*(i+1.0)/N,0);
			outData[1][i] = G[i]
					.multiply(correctionFactor[0])
					.multiply(F[i]
							.multiply(correctionFactor[1])
							.conjugate());
		}

		return outData;
	}

	private Complex[][] difference( Complex[][] input, int N, double Fs)
	{
		// Per-bin difference G − F with the same scaling as crossCorrelate.
		final Complex[] F = input[0];
		final Complex[] G = input[1];
		final Complex[] correctionFactor = new Complex[] {new Complex(1.0/N,0),new Complex(1.0/N,0)};

		if( levelAdjust )
		{
			// 20*log10( (1/N)/10^(XdB/20) ) = 20*log10( 1/N )-XdB
			correctionFactor[0] = new Complex((1.0/N)/Math.pow(10, levelAdjustment[0]/20.0),0);
			correctionFactor[1] = new Complex((1.0/N)/Math.pow(10, levelAdjustment[1]/20.0),0);
		}

		final Complex[][] outData = new Complex[2][F.length];
		for (int i = 0; i < F.length; i++)
		{
			outData[0][i] = new Complex(Fs*(i+1.0)/N,0);
			outData[1][i] = G[i].multiply(correctionFactor[0]);
			outData[1][i] = outData[1][i].subtract(F[i].multiply(correctionFactor[1]));
		}

		return outData;
	}
	/**
	 * Keeps dest below low, source strictly between low and high, and dest above. Both inputs must
	 * be sorted by ascending frequency.
	 */
	private double[][] mergeData( double[][] source, double[][] dest, double low, double high )
	{

		// add data under given spec boundary low
		ArrayList<double[]> outList = new ArrayList<double[]>();
		int destInd = -1;
		if (dest!=null)
			while( (++destInd) < dest[0].length && dest[0][destInd] < low )
				outList.add( new double[] { dest[0][destInd], dest[1][destInd] } );
		// add corrected data
		if (source!=null)
			for( int i=0; i<source[0].length; i++ )
				if( source[0][i] > low && source[0][i] < high)
				{
					outList.add( new double[] { source[0][i], source[1][i] } );
				}
		// get first element above spec boundary
		if (dest!=null) {
			while( (++destInd) < dest[0].length && dest[0][destInd] < high );
			// add data above
			while( destInd < dest[0].length )
				outList.add( new double[] { dest[0][destInd], dest[1][destInd++] } );
		}

		double[][] outData = new double[2][outList.size()];
		for( int i=0; i<outData[0].length; i++ )
		{
			outData[0][i] = outList.get(i)[0];
			outData[1][i] = outList.get(i)[1];
		}
		return outData;
	}
	/**
	 * Takes a complex array of the form {freq, y} and returns the real part of freq and the magnitude of y
	 * @param inData Complex data array in the form {freq, y}
	 * @return double array in the form {re{freq}, abs{y}}
	 */
	protected double[][] getAmplitude (Complex[][] inData)
	{
		if( inData==null || inData.length != 2 ) return null;

		double[][] outData = new double[2][inData[0].length];
		for( int i=0; i<inData[0].length; i++ ) {
			outData[0][i] = inData[0][i].getReal();
			outData[1][i] = inData[1][i].abs();
		}

		return outData;
	}
	/**
	 * Replaces target arrays X/Y freq or X/Y time values with data curve from under range that lies under freqDiv frequency/time and data curve
	 * from over range that lies over freqDiv frequency/time.
	 * >>>only data under freqDiv/time used from target<<<
	 *
	 * @param under base array that contains data curve which is updated in data range under freqDiv
	 * @param over input array that contains data curve which is updated in data range over freqDiv
	 * @param freqDiv indicates boundary between under and over range based on under array
	 * @return array of the same structure as under and over arrays
	 */
	protected double[][][] mergeData( double[][][] under, double[][][] over, double[] freqDiv )
	{
		// Each channel of under must hold a point at or above freqDiv[0], and each channel of over
		// a point at or above freqDiv[1]; the skip loops do not check bounds.
		int nCh = under.length;
		int index = 0;
		int iUnder = 0;
		int iOver = 0;

		Log.i("merge: freqDiv = %.1fHz (under: min=%.1fHz, max=%.1fHz, over: min=%.1fHz, max=%.1fHz)\n", freqDiv[1], under[0][0][0], under[0][0][under[0][0].length-1], over[0][0][0], over[0][0][over[0][0].length-1]);

		double[][][] outData = new double[nCh][2][under[0][0].length+over[0][0].length];
		double[][][] input = new double[nCh][1][1];

		for (int ch = 0; ch < nCh; ch++)
		{
			iOver = 0;
			iUnder = 0;
			index = 0;

			// skip to first value >= freqDiv[0] -> >> ignore data below freqDiv[0]
			while (under[ch][0][iUnder] < freqDiv[0]) ++iUnder;

			// copy data below freqDiv[1] and valid index (freqDiv[1] < freqDiv[2] may be invalid!)
			while(iUnder < under[ch][0].length && under[ch][0][iUnder] < freqDiv[1] && index < outData[ch][0].length) {
				outData[ch][0][index] = under[ch][0][iUnder];
				outData[ch][1][index] = under[ch][1][iUnder];
				++iUnder;
				++index;
			}
			// skip to first value > freqDiv[1] -> >> ignore data below freqDiv[1]
			while (over[ch][0][iOver] < freqDiv[1]) ++iOver;

			// copy data above freqDiv[1] until freqDiv[2] (below freqDiv[2])
			while (iOver < over[ch][0].length && over[ch][0][iOver] < freqDiv[2] && index < outData[ch][0].length) {
				outData[ch][0][index] = over[ch][0][iOver];
				outData[ch][1][index] = over[ch][1][iOver];
				++iOver;
				++index;
			}

			input[ch] = new double[2][index];
			for (int i = 0; i < index; ++i) {
				input[ch][0][i] = outData[ch][0][i];
				input[ch][1][i] = outData[ch][1][i];
			}
		}

		return input;
	}

	/**
	 * Discretely samples equal distances in log shape within measurement range. When using with CalibManager.isCalibrating() one must pay attention of using
	 * equal sized data arrays. - Used for SSB measurements
	 * @param inData input data that is to be resized to amount defined by POINTS_PER_DECADE
	 * @param fStartIn start in frequency at index 0 native to the complete measurement range
	 * @param fStopIn end in frequency at index <size> native to the complete measurement range
	 * @param getOwnRange TRUE when fStartIn/fStopIn native to inData
	 * @param handleSpurious remove spurious before downsizing
	 * @return discrete sampled LOG array containing specified amount of POINTS_PER_DECADE
	 */
	protected double[][] thinoutFreq (double[][] inData, double fStartIn, double fStopIn, boolean getOwnRange, boolean handleSpurious, eUnit inputUnit)
	{
		int i;
		if( inData==null||inData.length!=2 ) return inData;
		if( inData[0]==null || inData[0].length==0 ) return inData;

		// Every call starts a fresh spur list. cutAtOffsetRange later prunes the list that this
		// call fills.
		spurList = new ArrayList<Spur>();
		SpurDetector.setSpurList(spurList);

		if (handleSpurious) SpurDetector.detectSpurs( inData, inputUnit );

		// The grid reaches 5% beyond the requested range so that cutAtOffsetRange can keep one
		// point outside each edge.
		double fStart = fStartIn*0.95;
		double fStop = fStopIn*1.05;
		fStart = getOwnRange?inData[0][0]/1.01:fStart;
		fStop = getOwnRange?inData[0][inData[0].length-1]*1.01:fStop;

		// define new frequency array
		final int fStartDec = (int)Math.floor( Math.log10(fStart) );
		final int fStopDec = (int)Math.floor( Math.log10(fStop) + 1 );
		final double nDec = fStopDec-fStartDec;

		if( nDec < 0 ) {
			Log.d( "%fHz-%fHz -> %d-%d -> nDec = %f", fStart, fStop, fStartDec, fStopDec, nDec );
			return inData;
		}

		// 350 points per decade on a log grid, f = 10^(dec + k/350), with a step ratio of about
		// 1.0066. The top decade adds no points because fStop < 10^fStopDec, so nDec·350+1 slots
		// suffice.
		double[] fList = new double[(int)(nDec*POINTS_PER_DECADE+1)];
		int n=0;
		for( i=fStartDec; i<=fStopDec; i++ )
		{
			double baseFreq = Math.pow( 10,i );
			for( double k=0; k<POINTS_PER_DECADE; k+=1  )
			{
				double freq = baseFreq*Math.pow(10, k/POINTS_PER_DECADE );
				if( freq >= fStart && freq <= fStop )
				{
					fList[n++] = freq;
				}
			}
		}

		double[] freqs = new double[n];
		double[][] outData = new double[2][n];

		// copy to freq array
		for( i=0; i<n; i++ ) {
			freqs[i] = fList[i];
		}

		// point in the source array
		int dataIndex = 1;

		// Only nearest-neighbour is used outside calibration; calibration always interpolates
		// linearly.
		ThinoutMethod method = ThinoutMethod.NEAREST_NEIGHBOUR;

		int max = 50;
		int i0 = 50; // points for fit if neighbour is outlier
		List<Integer> points = new ArrayList<Integer>();
		for (int j = 0; j < 50 && j < inData[0].length; j++) { points.add(j); }
		Set<Integer> spurSet = new HashSet<Integer>();
		for(Spur d : spurList){spurSet.add(d.originalIndex);}

		// dataIndex starts at 1 so that dataIndex−1 is valid, so the input needs at least two
		// points. The output holds the source value at the first source frequency at or above f.
		for (i = 0; i < n; i++) {
			final double f = freqs[i];
			double value = 0.0;

			// search sample interval
			while (dataIndex < inData[0].length-1 && inData[0][dataIndex] < f) ++dataIndex;

			if(CalibManager.isCalibrating()){
				final double fl = inData[0][dataIndex-1];
				final double fr = inData[0][dataIndex];
				final double yl = inData[1][dataIndex-1];
				final double yr = inData[1][dataIndex];
				value = yl+(f-fl)/(fr-fl)*(yr-yl);
			}else if(method== ThinoutMethod.STATISTICAL_SIMULATION ){
				if (i <= 0 || !(inData[0][dataIndex]-inData[0][dataIndex-1] <= f-freqs[i-1]) ){ // if distance between two freq[i] is smaller than distance between points, create random number
					while(i0 < inData[0].length && inData[0][i0]/f <= 2 && Math.abs(inData[0][points.get(0)]-f) > Math.abs(inData[0][i0]-f) ){
						// calculate standard deviation with neighbours and generate Gaussian random number with sigma and mean = voltage
						++i0;
						if(spurSet.contains(i0-1)) continue;
						points.remove(0);
						points.add(i0-1);
					}
					double[] c = SpurDetector.getRegressionCoefficients2ndOrder(points, inData, -1);
					double sigma = 0;
					double meanP = 0;
					for(int p:points){
						meanP = c[0]*inData[0][p]*inData[0][p] + c[1]*inData[0][p]+c[2];
						sigma += ((inData[1][p] - meanP) * (inData[1][p] - meanP));
					}
					sigma=Math.sqrt(sigma/(points.size()-1));
					double mean = c[0]*f*f + c[1]*f + c[2];
					value=mean+rand.nextGaussian()*0.5*sigma;
				}else value=inData[1][dataIndex];
			}else if(method== ThinoutMethod.LINEAR ){
				final double fl = inData[0][dataIndex-1];
				final double fr = inData[0][dataIndex];
				final double yl = inData[1][dataIndex-1];
				final double yr = inData[1][dataIndex];
				value = yl+(f-fl)/(fr-fl)*(yr-yl);
			}else if(method== ThinoutMethod.NEAREST_NEIGHBOUR ){
				value = inData[1][dataIndex];
			}


			// A grid point that lands on a detected spur takes the spur's representative level.
			if(handleSpurious) {
				// check if freqs[i] corresponds with a spur and take representative voltage
				for(Spur d : spurList){
					if(d.originalIndex == dataIndex) {
						value = d.rep();
						break;
					}
				}
			}


			outData[0][i] = f;
			outData[1][i] = value;
		}



		if(handleSpurious){
			// searching for corresponding spurs in list
			SpurDetector.cleanUpSpurList( inData );
			SpurDetector.evaluateSpurs();
		}

		return outData;
	}

	/**
	 *
	 * @param f offset frequency
	 * @param offsetFreqMin minimum offset frequency of the measurement
	 * @returns the div which is used in the correlator for modifying the used sampleing rate;
	 */
	public static int getDiv_20G (double f, double offsetFreqMin )
	{
		Staging staging = getStaging(offsetFreqMin);

		int div = 1;

		// Returns 10^s for the first of the first seven stages whose range holds f, and 1 when
		// none does.
		for(int s = 0; s<7; s++){
			if(f>=staging.low[s] && f<= staging.high[s]) {
				div = (int) Math.pow(10,s);
				break;
			}
		}

		return div;
	}

	/**
	 *
	 * @param x offset frequency
	 * @returns the stage index between 0 and 5 for the given frequency
	 */
	public static int getStage (double x )
	{
		// 5 − (int)log10(x), clamped to 0..5. 10 kHz gives 1. The cast truncates toward zero, so
		// 0.5 Hz gives 5.
		int stage = 5 - (int)Math.log10(x);
		if(stage<0) stage =0;
		if(stage>5)	stage =5;

		return stage;
	}

	protected double[][] thinoutTime (double[][] in, int N)
	{
		if (in.length!=2) return in;

		if (N == in[0].length) {
			// return what came in if no resizing needed
			double[][] outData = new double[2][N];
			System.arraycopy(in[0], 0, outData[0], 0, N);
			System.arraycopy(in[1], 0, outData[1], 0, N);
			return outData;
		} else {
			// Picks every step-th sample by truncation: 1000 points to 300 takes indices 0, 3, 6,
			// 10, …
			double step = (double)in[0].length/N;
			double[][] outData = new double[2][N];
			for (int i=0;i<N;i++) {
				outData[0][i] = in[0][(int)(i*step)];
				outData[1][i] = in[1][(int)(i*step)];
			}
			return outData;
		}
	}

	protected static void initCosTable()
	{
		// The table is built once and shared by all instances.
		if( initCosTable ) return ;
		cosTable = new float[NcosTable];
		double pi2 = 2*Math.PI;
		for( int i=0; i<NcosTable; i++ )
			cosTable[i] = (float) Math.cos( i*pi2/NcosTable );
		initCosTable = true;
	}
	/**
	 * Do the fast fourier transformation using the JTransforms FFT and return real-valued output
	 * @param inData sampling point array containing time on x axis and voltage on y axis (!x-spacing must be linear to work properly!)
	 * @return resulting spectral density sampling point array
	 */
	protected double[][] fft_real ( double[][] inData, boolean deembed, double[] param, double gain )
	{
		double ds = 0;
		// Fewer than two samples or zero time spacing yields null.
		if (inData[0].length>1) ds = inData[0][1]-inData[0][0];
		if (ds==0) return null;
		double Fs = 1.0/ds;

		Complex[] transformData = fft_complex( inData, deembed, true, param, gain );
		if( transformData == null ) return null;
		final int N = inData[0].length;
		final double[][] outData = new double[2][transformData.length];

		// spectral density correction factor
		final double H_fac = 1.0/(transformData.length);
		for( int i=0; i<transformData.length; i++ )
		{
			double H = H_fac*transformData[i].abs();
			outData[0][i] = Fs*(i+1.0)/N;
			outData[1][i] = H;
		}

		return outData;
	}

	/**
	 * Do the fast fourier transformation using the JTransforms FFT and return complex output
	 * @param inData sampling point array containing time on x axis and voltage on y axis (!x-spacing must be linear to work properly!)
	 * @return resulting complex spectrum (first half)
	 */
	protected Complex[] fft_complex ( double[][] inData, boolean deembed, boolean wind, double[] param, double gain )
	{
		final int N = inData[1].length;

		// The window is applied in place, so the caller's voltage buffer is modified.
		if (wind) windowing_dcremoval( inData, eWindowingFunction.BLACKMAN_HARRIS);
		else windowing_dcremoval( inData, eWindowingFunction.RECTANGULAR );

		// JTransforms complexForward expects interleaved real and imaginary parts. The imaginary
		// part is zero for a real signal.
		final double[] d = new double[2*N];
		for (int i = 0; i < N; i++) {
			d[2*i] = inData[1][i];
			d[2*i+1] = 0.0;
		}
		final DoubleFFT_1D jt = new DoubleFFT_1D(N);
		jt.complexForward(d);

		// Only the first N/2 bins are kept; for real input the other half mirrors them.
		final Complex[] fftData = new Complex[N/2];
		for (int i = 0; i < N/2; i++) {
			fftData[i] = new Complex(d[2*i], d[2*i+1]);
		}

		// correct for RC filters
		final Complex[] outData = deembed( deembed, param, N/2, fftData, gain );

		return outData;
	}

	/**
	 * Calculate two FFT's with one DoubleFFT call by packing the two real inputs into real and imaginary part.
	 * Window function is applied and DC component is removed.
	 * @param inData1 sampling point array containing time on x axis and voltage on y axis (!x-spacing must be linear to work properly!)
	 * @param inData2 sampling point array containing time on x axis and voltage on y axis (!x-spacing must be linear to work properly!)
	 * @return resulting spectral density sampling point array
	 */
	protected Complex[][] dualfft_complex ( double[][] inData1, double[][] inData2, boolean deembed, boolean wind , double[] param1, double[] param2, double gain )
	{
		final int N = inData1[1].length;

		if (wind) windowing_dcremoval( inData1, eWindowingFunction.NUTALL );
		else windowing_dcremoval( inData1, eWindowingFunction.RECTANGULAR );

		if (wind) windowing_dcremoval( inData2, eWindowingFunction.NUTALL );
		else windowing_dcremoval( inData2, eWindowingFunction.RECTANGULAR );

		// Channel 1 is packed into the real part and channel 2 into the imaginary part, so one
		// transform serves both.
		final double[] d = new double[2*N];
		for (int i = 0; i < N; i++) {
			d[2*i] = inData1[1][i];
			d[2*i+1] = inData2[1][i];
		}
		final DoubleFFT_1D jt = new DoubleFFT_1D(N);
		jt.complexForward(d);

		// a) separate FFTs
		final int n2 = 2*N;
		final Complex[][] outData = new Complex[2][N/2];
		for (int i = 0; i < N/2; i++) {
			double fft_ir = d[2*i];
			double fft_ii = d[2*i+1];
			// The mirrored bin is taken at index N−i, wrapping to 0 for i=0.
			double fft_Nr = d[(n2-2*i)%n2]; // = der Realteil des zu fft_i gespiegelten Wertes
			double fft_Ni = d[(n2-2*i)%n2+1]; // = Imaginärteil des zu fft_i gespiegelten Wertes

			// Channel 1 is rebuilt from the sum with its mirror, and channel 2 from the difference
			// rotated by −j.
			outData[0][i] = new Complex((fft_ir + fft_Nr)/2.0,(fft_ii - fft_Ni)/2.0);
			outData[1][i] = new Complex( (fft_ii + fft_Ni)/2.0,-(fft_ir - fft_Nr)/2.0 );
		}

		// correct for RC filters
		outData[0] = deembed( deembed, param1, N/2, outData[0], gain );
		outData[1] = deembed( deembed, param2, N/2, outData[1], gain );

		return outData;
	}

	/**
	 * Removes the DC component and applies the selected window function to input data.
	 * @param inData double array containing sampling points
	 */
	private void windowing_dcremoval( double[][] inData, eWindowingFunction win )
	{
		final int N = inData[1].length;
		int i;

		initCosTable();

		// The mean is removed before windowing so that a DC offset does not leak into the low
		// bins.
		double avg = 0.0;
		for( i=0; i<N; i++ ) avg += inData[1][i];
		avg /= (double)N;
		for( i=0; i<inData[1].length; i++ ) inData[1][i] -= avg;

		double pi2N = (Math.PI*2)/(N-1);
		double factor = 0;
		switch( win ) {
		case HANN:
			for( i=0; i<N; i++ ) inData[1][i] = 0.8165*(1-Math.cos( pi2N*i ))*inData[1][i];
			break;
		case HFT248:
			// Table index i·k·8192/N modulo 8192 approximates cos(2π·k·i/N) without calling
			// Math.cos per sample.
			factor = NcosTable*1.0/N;
			for( i=0; i<N; i++ ) {
				double w= 1.0;
				w -= 1.985844164102*cosTable[(int)((i*factor*(1.0))%NcosTable)];
				w += 1.791176438506*cosTable[(int)((i*factor*(2.0))%NcosTable)];
				w -= 1.282075284005*cosTable[(int)((i*factor*(3.0))%NcosTable)];
				w += 0.667777530266*cosTable[(int)((i*factor*(4.0))%NcosTable)];
				w -= 0.240160796576*cosTable[(int)((i*factor*(5.0))%NcosTable)];
				w += 0.056656381764*cosTable[(int)((i*factor*(6.0))%NcosTable)];
				w -= 0.008134974479*cosTable[(int)((i*factor*(7.0))%NcosTable)];
				w += 0.00062454465 *cosTable[(int)((i*factor*(8.0))%NcosTable)];
				w -= 0.000019808998*cosTable[(int)((i*factor*(9.0))%NcosTable)];
				w += 0.000000132974*cosTable[(int)((i*factor*(10.0))%NcosTable)];
				inData[1][i] = w*inData[1][i]/2.3772/1.12;
			}
			break;
		case BLACKMAN_HARRIS:
			factor = NcosTable*1.0/N;
			for( i=0; i<N; i++ ) {
				double w = 0.35875;
				w -= 0.48829*cosTable[(int)((i*factor))%NcosTable];
				w += 0.14128*cosTable[(int)((2*i*factor))%NcosTable];
				w -= 0.01168*cosTable[(int)((3*i*factor))%NcosTable];
				inData[1][i] = 1.9689*w*inData[1][i];
			}
			break;
		case NUTALL:
			factor = NcosTable*1.0/N;
			for( i=0; i<N; i++ ) {
				double w = 0.355768;
				w -= 0.487396*cosTable[(int)((i*factor))%NcosTable];
				w += 0.144232*cosTable[(int)((2*i*factor))%NcosTable];
				w -= 0.012604*cosTable[(int)((3*i*factor))%NcosTable];
				inData[1][i] = 1.9689*w*inData[1][i];
			}
			break;
		case RECTANGULAR: default:
			break;
		}

		return;
	}

	/**
	 * Corrects FFT data for the loop filter and high pass responses
	 */
	private Complex[] deembed( boolean deembed, double[] param, int nFFT, Complex[] fftData, double currentGain )
	{
		Complex[] outData = new Complex[nFFT];
		double fN = 0;
		double xi = 0;
		double Ns = 0;
		double Fs = 0;
		boolean is20G = ConnectionManager.getCurrentDevice().isAPPH20GFamily();
		// Without de-embedding or without exactly four parameters, the bins are passed through
		// unchanged.
		if( deembed && param != null && param.length == 4 )
		{
			fN = param[0];
			xi = param[1];
			Ns = param[2]; if(is20G )	Ns *= 2;
			Fs = param[3];
		}
		else deembed = false;

		// The correction below is applied only while w < 62.8·fN, which is about ten times the
		// loop frequency in Hz. Above that, bins pass through unchanged.
		double wn = 2.0*Math.PI*fN;
		double wHP = 2.0*Math.PI;
		double wHP2 = 0.8*Math.PI;
		double gain = currentGain;

		for( int i=0; i<nFFT; i++ )
		{
			// Bin i sits at i·Fs/Ns. Ns is doubled on 20G devices, so there bin i lies at
			// i·Fs/(2·nFFT), the same spacing getPlotData uses for its plot frequencies.
			double w = 2.0*Math.PI*Fs*(0+i)/Ns;
			// perform amplitude correction for 2nd order LPF
			if( deembed && w < 62.8*fN ){
				// The expression under the root expands to (wn²−w²)² + (2·xi·wn·w)². So fact is
				// the inverse magnitude of a second-order high-pass with natural frequency fN and
				// damping xi. Dividing the bin by that response restores the level the loop
				// suppressed.
				double fact = 1/( w*w/ Math.sqrt( wn*wn*wn*wn + w*w*w*w + (2*xi*xi-1) * 2 * wn*wn * w*w) );
				// On 20G devices the loop response is divided out twice. The first-order term
				// (wHP+w)/w, with its corner at 1 Hz, is used only on other devices.
				if(is20G){
					fact*= fact;
				}
				if(!is20G) {
					fact *= (wHP+w)/w;
				}else{
					// On 20G devices the LNA high-pass corners depend on gain: 1 Hz (2π rad/s)
					// above 5 dB, plus a second corner at 0.8π rad/s (0.4 Hz) above 40 dB.
					if( gain > 5.0)
						fact *= (2.0*Math.PI+w)*(2.0*Math.PI+w)/w/w;
					// second stage of LNA
					if( gain > 40.0)
						fact *= (2.5132741228718345+w)*(2.5132741228718345+w)/w/w;

				}

				final Complex factC = new Complex(fact,0);
				outData[i] = fftData[i].multiply(factC);


			} else outData[i] = fftData[i];
		}

		return outData;
	}

	protected double[][] convertTodBm( double[][] input, int N, double div, double channels )
	{
		if( input==null || input.length!=2 ) return null;

		// Two channels at divider 1 halve the rate. With div=4 and N=1024 the RBW is
		// 10·log10(520833/1024), which is about 27.1 dB.
		double Fs = 4.1666667e6/div;
		if( channels == 2 && div==1 ) Fs /= 2;

		final double[][] outData = new double[2][input[0].length];
		final double RBW = 10*Math.log10( (Fs/2.0)/N ); // resolution bandwidth = Fs twosided 10*log10
		Log.i( "   RBW = %.3f = 10log(Fs/2/N) = 10log(%.1f/2/%d)", RBW, Fs, N );


		final double correctionFactor = Math.sqrt(10);


		for( int i=0; i<input[0].length; i++ ) {
			outData[0][i] = input[0][i];
			outData[1][i] = 20*Math.log10( input[1][i]*correctionFactor )-RBW;
		}

		return outData;

	}

	/**
	 * Compensates the value for the LNA gain.
	 * @param in input array in dBm of form {{freq[0]..freq[N-1]},{val[0]..val[N-1]}}
	 * @param offsetdB offset in dB that will be subtracted from amplitude
	 */
	protected void adjustLevel(double[][] in, double offsetdB)
	{
		// Subtracts in place; null or malformed input is ignored.
		if( in==null || in.length!=2 ) return;
		int N = in[0].length;

		for( int i=0; i<N; i++ )
		{
			in[1][i] -= offsetdB;
		}
	}

	protected void removeRefNoise(double[][] in)
	{
		if( in==null || in.length!=2 ) return;
		int N = in[0].length;

		Log.d("Horrror");
		for( int i=0; i<N; i++ )
		{
			// In dB: 20·log10(3·amplitude + 10^-3.5). The result never drops below −70 dB; an
			// input of −100 dB gives about −69.2 dB.
			in[1][i] = 20*Math.log10(Math.pow(10,in[1][i]/20)*3+Math.pow(10, -3.5));
		}
	}

	/**
	 * Check for stop conditions that let the {@link Measurement} consider to stop and reset device states
	 * @param change TRUE when level adjustment should be reset and the stop message printed<br><br>
	 * <b>NOTE: It returns FALSE immediately if {@link #checkBlocked} has been set TRUE!</b>
	 * @return STOP TRUE when the measurement should be given up
	 */
	protected boolean checkStopMeasurement( boolean change )
	{
		// With checkBlocked set this never reports a stop, whatever the device state.
		if ( checkBlocked ) return false;
		if ( parent.isMeasurementStopped() || !ConnectionManager.isMeasurementRunning() || !ConnectionManager.isConnected() )
		{
			if( change )
			{
				// Level adjustment is reset and the stop message printed only when change is true.
				levelAdjust = false;
				levelAdjustment[0] = 0;
				levelAdjustment[1] = 0;

				ConfigManager.printMessage( eStat.STOP_MEASUREMENT_PROCESS, Board.NONE );
			}
			return true;
		}
		return false;
	}

	/**
	 * Evaluates the given array and returns TRUE when any value exceeds the ADC limits or the signal spans nearly the full range
	 * @param in input data array to check for saturations
	 * @param gain current gain setting; above 40 dB the limits are reduced
	 * @return FALSE when no saturation detected
	 */
	protected boolean isSaturated(double[] in, double gain)
	{
		boolean retVal = false;
		int i = 0;
		double vLimitMax = 1.0;
		double vLimitMin = -1.0;
		vLimitMin = 1.0*ConnectionManager.getCurrentDevice().getMinADCVolt();
		vLimitMax = 1.0*ConnectionManager.getCurrentDevice().getMaxADCVolt();

		// Above 40 dB gain the limits shrink to 80% of the ADC range: ±4 V on a ±5 V converter.
		if( gain > 40 ) {
			vLimitMin *= 0.8;
			vLimitMax *= 0.8;
		}

		Log.i("vLimitMax="+vLimitMax+" vLimitMin="+vLimitMin);
		double maxv=-10;
		double minv=10;
		for( i=0; i<in.length; i++ )
		{
			if( in[i] > vLimitMax || in[i] < vLimitMin )
			{
				retVal = true;
				break;
			}
			else
			{
				// output data small enough - check remaining average deviation
				if( in[i] > maxv ) maxv = in[i];
				if( in[i] < minv ) minv = in[i];

				// A signal spanning more than 99% of the allowed range also counts as saturated,
				// even when no single sample crosses a limit.
				if( (maxv-minv) > 0.99*(vLimitMax-vLimitMin) )
				{
					retVal = true;
					Log.i("vmax="+maxv+" vmin="+minv);
					break;
				}
			}
		}

		return retVal;
	}

	public boolean isMeasurementSuccessful()
	{
		return measSuccessful;
	}

	protected double[][] cutAtOffsetRange(double[][] readData) {

		if( readData== null || readData.length != 2 || readData[0].length == 0 )
			return readData;
		// An empty or inverted range in the config yields an empty array.
		final double[] offsetRange = new double[] { ConfigManager.getConfig().offsetFreqMin, ConfigManager.getConfig().offsetFreqMax };

		// determine offset range
		if( offsetRange[0] >= offsetRange[1] ) return new double[2][0];

		int low = 0;
		int high;
		int	len = readData[0].length;

		//correct low index
		while( low < len && readData[0][low] <= offsetRange[0] ) low++;
		// The low index steps back one point, so the result starts with the last point at or below
		// the lower bound.
		low--; if( low < 0 ) low = 0;
		if( low >= len ) return new double[2][0];

		//correct high index
		high = len-1;
		while( high > 0 && readData[0][high] >= offsetRange[1]) high--;
		// Likewise the high index keeps the first point at or above the upper bound.
		high++; if( high > len-1 ) high = len-1;
		if( high < 0 ) return new double[2][0];

		// create minimal array for results and copy data in range
		final int newLength = (high-low)+1;
		final double[][] outData = new double[2][newLength];

		System.arraycopy( readData[0], low, outData[0], 0, (high-low)+1 );
		System.arraycopy( readData[1], low, outData[1], 0, (high-low)+1 );

		// remove spur entries, which lies outside the display range
		Iterator<Spur> it = spurList.iterator();
		while (it.hasNext()){
			Spur d = it.next();
			if(d.frequency < offsetRange[0] || d.frequency > offsetRange[1]) it.remove();
		}

		// replace last data point by the mean of the two previous ones
		int nn = outData[1].length-1;
		// Reads two earlier points, so the cut range must hold at least three.
		outData[1][nn] = Helper.getMean(new double[]{outData[1][nn-1], outData[1][nn-2]});
		return outData;

	}

	public void adjustGain(Board board, MeasurementSettings min) {
		final MeasurementSettings minimal = min.clone();

		double dispMin = ConnectionManager.getCurrentDevice().getMinADCVolt();
		double dispMax = ConnectionManager.getCurrentDevice().getMaxADCVolt();

		// sample both channels when board B is involved
		if( board.contains(Board.B) ) minimal.ch = 2;

		ConfigManager.printMessage(eStat.START_ADJUST_LNA, board );
		final long start = System.currentTimeMillis();

		// start at maximum gain and step down until not saturated
		double step = 10;

		// Gain steps down from the maximum until a reading is unsaturated. Non-20G devices try 60,
		// 50, … 0 dB (from 50 on the 1F board); 20G devices try 50 and 25.
		if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) step = 25;

		double gain = 60; double minGain = 0;
		if( ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F ) gain = 50; // max gain is 50dB on 1F board
		if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) gain = 50;
		if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) minGain = 25;

		boolean satA = false, satB = false;
		for( ; gain>=minGain; gain-=step )
		{
			ConnectionManager.sendCommand( board, Cmd.LNA_GAIN, String.format("%.0f", gain) );
			Log.i( "adjustGain(): set gain %f dB  read from dev= %f dB", gain, ConnectionManager.getCurrentGain() );

			double[][][] temp  = null;
			// do up to 3 readings per gain setting
			for( int i=0; i<3; i++ )
			{
				// Saturation is probed at twice the minimal divider, with up to three readings per
				// gain.
				temp = readTimeSamples(minimal.N, 2*minimal.div, 2);
				if( checkStopMeasurement(false) || temp==null )
				{
					parent.stopMeasurement();
					ConfigManager.printMessage( eStat.ERR_ADJUST_LNA, board );
					// check if failure is caused by lost connection and notify the user
					if (!ConnectionManager.isConnected()) ConfigManager.printMessage(eStat.ERR_CONNECTION, Board.NONE);
					return;
				}
				ConfigManager.setTimeTrace( temp[0], new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 1 );
				if( board.contains(Board.B) )
					ConfigManager.setTimeTrace( temp[1], new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 2 );

				satA = isSaturated( temp[0][1], gain );
				satB = board.contains(Board.B) ? isSaturated( temp[1][1], gain ) : false;
				// success when no channel is saturated
				if( !satA && !satB ) break;
			}
			// success when no channel is saturated
			if( !satA && !satB ) break;
		}
		// All settings saturated: the loop has stepped below minGain, so the measurement is
		// stopped.
		if( gain < minGain )
		{
			parent.stopMeasurement();
			ConfigManager.printMessage( eStat.ERR_ADJUST_LNA, board );
			return;
		}

		// show 5 measurements (1 for long measurements) as time trace
		int nr = 5;
		// Five time traces are shown, or only one when a single capture takes more than 200 ms.
		if( minimal.getMeasurementTimeS() > 200e-3 ) nr = 1;

		for( int i=0; i<nr; i++ )
		{
			double[][][] temp = readTimeSamples(minimal.N, minimal.div, 2);
			if( checkStopMeasurement(false) || temp == null )
			{
				parent.stopMeasurement();
				ConfigManager.printMessage( eStat.NO_REPLY, board );
				return;
			}

			ConfigManager.setTimeTrace( temp[0], new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 1 );
			if( board.contains(Board.B) )
				ConfigManager.setTimeTrace( temp[1], new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 2 );
		}
		gain = ConnectionManager.getCurrentGain();
		Log.i( "adjustGain(): finished with gain=%.0fdB (%s)", gain, minimal );
		ConfigManager.printRawMessage( String.format("SET GAIN TO  = %.0f  dB", gain) );


		ConfigManager.printMessage( eStat.DONE_ADJUST_LNA, board, System.currentTimeMillis()-start );
	}

	/**
	 * Parsing SCPI response to list of spurs
	 * @param trace AMC displayed trace on which spurs should be searched for
	 * @return list of spurs parsed from SCPI response
	 */
	protected List<Spur> ATE_readSpurs( double[][] trace )
	{
		List<Spur> spurs = new ArrayList<Spur>();

		ConnectionManager.sendCommand( Board.NONE, Cmd.CALC__SPUR_OFFSET, "" );
		// read comma-separated response in double[]
		double[] offset = ConnectionManager.ATE_readList();

		ConnectionManager.sendCommand( Board.NONE, Cmd.CALC_SPUR_DATA, "" );
		// read comma-separated response in double[]
		double[] data = ConnectionManager.ATE_readList();

		for( int i=0; i<offset.length && i<data.length; i++ )
		{
			// interpolate the noise floor of the trace at the spur frequency
			double f = offset[i];
			double spurVal = data[i];
			// th is the spur level above the trace, linearly interpolated at the spur frequency.
			// It stays 100 when the frequency lies outside the trace.
			double th = 100; // default when the frequency is not within the trace
			if (trace!=null) {

				int N = trace[0].length;
				if (trace[0][0]<=f && trace[0][N-1]>=f) {
					// frequency is within trace!!!
					for (int k=0;k<N-1;k++) {
						if (trace[0][k]<=f && trace[0][k+1]>=f) {
							double val = ((trace[0][k+1]-f)*trace[1][k] + (f-trace[0][k])*trace[1][k+1])/(trace[0][k+1]-trace[0][k]);

							th = spurVal-val;
							break;
						}
					}
				}
			}



			// Offsets beyond the length of the data reply are dropped.
			if (i < data.length)
				spurs.add( new Spur( offset[i], th, data[i]-th, data[i], data[i], 1 ) );
		}

		return spurs;
	}
	/**
	 * Performs measurement for ATE mode
	 * @param board board for which measurement is applicable
	 * @param axes holds used unit
	 * @param reset set TRUE when the sensor settings should be reset before the measurement
	 * @return resulting points for plot
	 */
	protected double[][] ATE_readFFTSamples ( Board board, APAxes axes, boolean reset ) throws IOException
	{
		ConnectionManager.measurementMillis = 0;
		ConfigManager.updateFromGui( GuiUpdate.ALL );
		final Config config = ConfigManager.getConfig();


		// (frequency) measurement range settings
		double offsetMin = config.offsetFreqMin;
		double offsetMax = config.offsetFreqMax;

		double nAvg = autoSearch ? 1 : config.nIter;

		// result arrays
		final int[] count= new int[7];
		double[][] fullPlot=null;
		double[][] shadowData=null;
		double[] preCorrection = new double[7];		

		// optimize integration time before starting XCORR!
		int multicorrs = 1;
		double aver = nAvg;
		// Trades averages for a lower start offset. offsetMin 1000 with 100 averages becomes 10 Hz
		// with 1 average and multicorrs 100.
		while( offsetMin > 10 && aver > 9 ) { offsetMin /= 10; aver /= 10; multicorrs *= 10; }

		// check/clear error
		String resp = ConnectionManager.sendQuery( Query.ERR_ALL, null );
		ConnectionManager.sendCommand( Board.NONE, Cmd.STARTOFF, String.format("%.1f", offsetMin) );
		ConnectionManager.sendCommand( Board.NONE, Cmd.STOPOFF, String.format("%.1f", offsetMax) );
		ConnectionManager.sendCommand( Board.NONE, Cmd.AVER, String.format("%.1f", aver) );
		ConnectionManager.sendCommand( Board.NONE, Cmd.DET_FREQ, "ONCE" );
		ConnectionManager.sendCommand( Board.NONE, Cmd.DET_ASET, "ONCE" );
		ConnectionManager.sendCommand( Board.NONE, Cmd.DET_KPHI, "ONCE" );
		ConnectionManager.sendCommand( Board.NONE, Cmd.DET_IFGAIN, "ONCE" );

		if( reset ) ConnectionManager.sendCommand( Board.NONE, Cmd.SENS_RESET, "" );
		ConnectionManager.sendCommand( Board.NONE, Cmd.TRIG_INIT, "" );

		axes.xUnit = eUnit.Hz;

		// measurement timing
		final long start = System.currentTimeMillis();

		double xAvg = 0; // used to check if calculation has completed
		long measurementStart = System.currentTimeMillis();
		boolean firstrun = true;
		double[] offset = null;
		while ( xAvg < aver )
		{
			long ct = System.currentTimeMillis();

			double ave = 0;
			resp = ConnectionManager.sendQuery( Query.ERR_ALL, null );
			// Any device error other than "0," stops the measurement.
			if( resp != null && !resp.startsWith("0,") ) {
				Log.e( "SYST:ERR:ALL: Errors found. Stop Measurement: " + resp );
				ConfigManager.printMessage( eStat.ERR_LOCK_PROCESS, Board.NONE );
				parent.stopMeasurement();
				if (checkStopMeasurement(false))
					return null;
			}

			// avoid fast queries repeated
			if( ct-measurementStart < 1000 ) continue;

			// Progress is read at most once a second; faster loops only repeat the error query.
			ConnectionManager.sendCommand( Board.NONE, Cmd.CALC_WAIT_NEXT, "" );
			resp = ConnectionManager.sendQuery( Query.CALC_PREL, 200000 );
			if( resp!=null && !resp.isEmpty() ) {
				try { ave = Double.parseDouble( resp ); }
				catch (java.lang.NumberFormatException e) { Log.e("CALC_PREL: Read error during measurement. Exit"); }
			}
			measurementStart = ct;
			// still working...
			if( ave <= xAvg ) continue;
			// Data is fetched only when the reported progress has advanced.
			xAvg = ave;

			// offsets are read on the first run only
			if( firstrun || offset == null) {
				// Offsets are read once and reused for every later pass.
				ConnectionManager.sendCommand( Board.NONE, Cmd.CALC_OFFSET, "" );
				offset = ConnectionManager.ATE_readList();
			}

			ConnectionManager.sendCommand( Board.NONE, Cmd.CALC_DATA, "" );
			// read comma-separated response in double[]
			double[] current = ConnectionManager.ATE_readList();

			if (checkStopMeasurement(false))
			{
				resp = ConnectionManager.sendQuery( Query.ABORT, 200000 );
				return null;
			}
			// The start offset sent to the device may be lower than the configured one, so points
			// below the configured minimum are trimmed.
			int i = 0;
			while( offset[i] < config.offsetFreqMin ) i++; //remove data under fmin

			fullPlot=new double[2][current.length-i];

			int k = 0;			
			while (i<current.length) {
				fullPlot[1][k] = current[i];
				fullPlot[0][k] = offset[i];
				i++;
				k++;
			}


			PlotInfo pi = new PlotInfo( loopFnA, config.frequency, ConfigManager.beatPower, (int)xAvg, (int)nAvg, axes );
			Arrays.fill( count, (int)Math.max( 1, Math.round(xAvg) ) );

			// display current trace in shadow plot
			if( board == Board.Both ){
				if(firstrun){
					shadowData = shadowReverseCorrelation(fullPlot, count, preCorrection);
				}
			}
			firstrun = false;

			if( board == Board.Both )
				plotShadowCurve(shadowData, count, preCorrection, axes);


			if (checkStopMeasurement(false))
				return null;


			ConfigManager.setTrace( fullPlot, pi, spurList );

			if( xAvg >= 0) {
				// The reported progress is scaled by multicorrs to count in user averages.
				ConfigManager.printMessage( board == Board.Both ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, Board.NONE, xAvg*multicorrs, nAvg, System.currentTimeMillis()-start, (System.currentTimeMillis()-start)/(10*xAvg+1)*nAvg );
			}

			ConfigManager.updateFromGui( GuiUpdate.ALL );
		}

		return fullPlot;



	}



}
