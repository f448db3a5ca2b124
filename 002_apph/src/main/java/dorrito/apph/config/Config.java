package dorrito.apph.config;

import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.ISample;

import java.awt.Color;
import java.io.Serializable;

import org.jfree.data.Range;

/**
 *     The Config class manages static parameters, data, and GUI update.
 *     The objects within this class can uniquely identify a measurement.
 *
 *     It is used to provide generic or tab specific configuration elements.
 */
public class Config implements Serializable {
	/**
	 * Changing this makes previously serialized Config instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7419252589214492737L;

	/* Description of the measurement aspects that can be updated in GUI */
	public enum GuiUpdate { FREQUENCY, AUTOFREQ, REF_SELECTION, REF_SENSITIVITY, REF_AUTOSENS, REF_TUNERANGE, PLOT, DEVICE, ALL,
			SUPPLY, OFFSET_RANGE, BEAT_POWER, PLOT_TAB, MEAS_SELECTION, TAB_AVAILABILITY }

	/**
	 * Tab-specific configuration class
	 */
	public PhnConfig phn = new PhnConfig();
	public AMConfig amp = new AMConfig();
	public BBConfig bbn =new BBConfig();
	public RphnConfig rpn = new RphnConfig();
	public CalConfig cal = new CalConfig();
	public TestConfig test = new TestConfig();
	public SpecialConfig spec = new SpecialConfig();
	
	/** Current measurement parameters */
	public APDevice currentDevice = new APDevice(APDevice.DeviceName.NONE);
	public RefMeas refMeas = RefMeas.SINGLE;
	
	public boolean autoFreq = true;
	public boolean spurDetectMaster = true;	// it is allowed to disable the spur detection from being set as master of this is not desired
	public double frequency = 1E08;
	public double offsetFreqMin = 10.0;
	public double offsetFreqMax = 1E06;
	// Measurement settings
	public int nIter = 1; // Number of measurement averages - used to compute N_avg
	/**
	 * Each entry is an exponent, and the factor is 1<<value. For example, 1 gives 2 and 3 gives 8.
	 * It has six entries, like multi.
	 */
	public int [] overSampling = {1,1,1,1,1,1}; // Measurement is anyway done on the maximum number of samples. It is possible to get less points, by removing some interpolated values.
	// Actual oversampling is 1<<overSampling;
	public double spurThreshold = 2.0;
	public boolean multiMeasure = true;
	public int [] multi = {4,4,4,4,4,4};

	// Channel-wise settings
	public boolean supply1Active, supply2Active; // Power supply GUI state - will need to send a command
	public double supply1, supply2; // Power supply values

	public String  lastDir;	// Last manual saving or loading

	public Color   plotBgColor = Color.white;
	public Color plotGridColor = Color.black;

	/**
	 * This is an inner class, so it needs an enclosing Config. references[0] serves board A and
	 * references[1] serves board B.
	 */
	public class PhnConfig {
			public boolean autoLoopBW = true;
			public double loopBandwidth = 1.0;
			public boolean autoAtt = true;
			public double attenuation = 0;
			public Reference[] references = { new Reference(Reference.Ref.EXTERNAL, ConnectionManager.Board.A), new Reference(Reference.Ref.EXTERNAL, ConnectionManager.Board.B) };
			public double refExtSensA = 1, refExtSensB = 1, refIntSensA = 1, refIntSensB = 1;
			public boolean refA_buffer = false;
			public boolean refB_buffer = false;
			public int refA_extPrescaler = 1;
			public int refB_extPrescaler = 1;
			public boolean refA_autoSensDetect = false; // TODO Revisit, re-implement?
			public boolean refB_autoSensDetect = false;
			public double refA_intvTuneMin =   0, refA_intvTuneMax =   5;
			public double refB_intvTuneMin =   0, refB_intvTuneMax =   5;
			public double refA_extvTuneMin =   0, refA_extvTuneMax =   5;
			public double refB_extvTuneMin =   0, refB_extvTuneMax =   5;
			/** Plot options for phase noise */
			public PlotConfig plot = new PlotConfig(); // Plot options

			/**
			 * Any board other than A, including Both or NONE, reads references[1]. The reference
			 * type picks the external or the internal value, so changing the type changes what is
			 * returned.
			 */
			public double getSens(ConnectionManager.Board board) {
				double sens;
				if ( board == ConnectionManager.Board.A )   sens = references[0].type.isExternal() ? refExtSensA : refIntSensA;
				else                                        sens = references[1].type.isExternal() ? refExtSensB : refIntSensB;
				return sens;
			}

			/**
			 * This follows the same selection as getSens. The value is stored for the reference
			 * type that is current at call time.
			 */
			public void setSens(ConnectionManager.Board board, double sens) {
				if ( board == ConnectionManager.Board.A ) {
				    if (references[0].type.isExternal())
				        refExtSensA = sens;
				    else
				        refIntSensA = sens;
				} else {
					if (references[1].type.isExternal())
						refExtSensB = sens;
					else
						refIntSensB = sens;
				}
			}

			/**
			 * Like getSens, any board other than A uses board B's reference and values.
			 */
			public double getvTuneMin(ConnectionManager.Board board) {
				if ( board == ConnectionManager.Board.A )
					return references[0].type.isExternal() ? refA_extvTuneMin : refA_intvTuneMin;
					
				else
					return references[1].type.isExternal() ? refB_extvTuneMin : refB_intvTuneMin;
			}
			public double getvTuneMax(ConnectionManager.Board board) {
				if ( board == ConnectionManager.Board.A )
					return references[0].type.isExternal() ? refA_extvTuneMax : refA_intvTuneMax;
				else
					return references[1].type.isExternal() ? refB_extvTuneMax : refB_intvTuneMax;
			}
	}

	public class AMConfig {
		/** Plot options for amplitude noise */
		public PlotConfig plot = new PlotConfig();
	}
	
	public class BBConfig {
		/** Plot options for baseband noise, whose trace is in dBV/Hz */
		public PlotConfig plot = new PlotConfig();
		{ plot.yUnit = ISample.eUnit.dBV_p_Hz; }
	}

	public class RphnConfig {
		/** Plot options for residual phase noise */
		public PlotConfig plot = new PlotConfig();
	}

	public class CalConfig {
		/** Plot options for calibration measurement */
		public PlotConfig plot = new PlotConfig();
	}

	public class TestConfig {
		/** Plot options for the test tab */
		public PlotConfig plot = new PlotConfig();
	}

	public class SpecialConfig {
	}
	
	public class PlotConfig {
		/** Plot options */
		public boolean showLegend     = false;
		public boolean showFreqInLeg  = false;
		public boolean showSpurs      = false;
		public static final double SPUR_MARGIN_MIN = 7.5;
		public double  spurMargin     = SPUR_MARGIN_MIN; // Peak + value to spot a spur
		public double  smoothingAperture= 0;      // Values are within [0; 1]
		public boolean showSpurList   = false;
		public boolean showMarkerList = false;
		public boolean showResidual   = false;
		public boolean showBasicInfo  = false;
		
		public String  title          = "";
		public boolean showUnits      = true;
		public String  xLabel         = "";
		public String  yLabel         = "";
		public ISample.eUnit   xUnit          = ISample.eUnit.Hz;
		public ISample.eUnit   yUnit          = ISample.eUnit.dBc_p_Hz;
		public ISample.eScale  xScale         = ISample.eScale.LOG;
		public ISample.eScale  yScale         = ISample.eScale.LIN;
		public double xRangeMin       = 0;
		public double xRangeMax       = 0;
		public double yRangeMin       = 0;
		public double yRangeMax       = 0;
		public boolean xAutoRange     = true;
		public boolean yAutoRange     = true;

		protected ISample.eUnit spurUnit      = ISample.eUnit.dBc; 
		
		/** Returns the y unit for spur values (can be either dBc or dBm) */
		public ISample.eUnit getSpurUnit () {return spurUnit;}
		/**
		 * This also pushes the unit to ConfigManager, so the two copies stay in step.
		 */
		public void setSpurUnit(ISample.eUnit u) {spurUnit = u; ConfigManager.setCurrentSpurUnit(u);}	// For now this is only allowed if the measurement is stopped (or it involves internal state change & refresh)
		
		/**
		 * Returns null when auto-range is on or the bounds are empty or inverted. For example, min
		 * 10 and max 10 gives null.
		 */
		public Range xRange() { return (!xAutoRange && xRangeMin < xRangeMax) ? new Range(xRangeMin, xRangeMax) : null;}
		public Range yRange() { return (!yAutoRange && yRangeMin < yRangeMax) ? new Range(yRangeMin, yRangeMax) : null;}
	}

	/** Returns true if Xcorr is automatically being set for the current measurement configuration */
	public boolean xCorr()  { 			  if (      refMeas == RefMeas.XCORR
												||  refMeas == RefMeas.SINGLE_B)
												return true;
										  else
												return false;
	}

	/** Return the expected prescaler divider for the reference signal */
	public double getPrescaler() {
		// With forceNoPrescaler set, 1 is returned before the device is queried.
		if (ConfigManager.forceNoPrescaler)
			return 1;
		else if (     ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F
				||	  ConnectionManager.getCurrentDevice().isAPPH20GFamily()                        ) {
			// p doubles until frequency/p is at most the threshold, capped at 8. For example, 1E9
			// goes 1, 2, 4 and returns 4, while the default 1E08 returns 1. Only 1, 2, 4 or 8 can
			// result.
			double p = 1;
			while (p < 8 && frequency/p > Const.PRESCALER_THRESHOLD_IS6G)
				p = p*2;
			return p;
		}
		else {
			return 1;
		}
	}
}
