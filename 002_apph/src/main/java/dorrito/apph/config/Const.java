package dorrito.apph.config;

public class Const {

	/* Loop components */
	public final static double LOOP_R1_AT_1PPM      =    2400;    // In ohm: Resistor at board level for 1ppm
	public final static double LOOP_R2_AT_10MHZ     =   30000;    // In ohm: Resistor at board level for 10 MHz
	public final static double LOOP_R3              =     250;    // In ohm: Loop Filter resistor for Phase-lead compensation
	public final static int    LOOP_C_DEFAULT       =       2;    // In nF:  Loop Filter capacitor for Phase-lead compensation
	
	/* Tuning parameters */
	public static final double V_SUPPLY_MIN = 0;
	public static final double V_SUPPLY_MAX = 5.0;
	
	/**
	 * This range, -5 to +22 V, is wider than the supply range above.
	 */
	public static final double V_TUNE_MIN =  -5.0;               // TODO Consider moving to tab-specific parameters
	public static final double V_TUNE_MAX = +22.0;
	
	public static final double TUNE_SLOPE   =  +9.4;
	public static final double TUNE_ORDINATE =  -5.0;
	
	/* Frequency lookup */
	public final static double FREQSEARCH_ROUNDING_FACT = 100000;
	public final static double PRESCALER_THRESHOLD_APIS = 1.0e9;
	/**
	 * Config.getPrescaler divides the frequency by powers of two until the result is no more than
	 * this value.
	 */
	public final static double PRESCALER_THRESHOLD_IS6G = 4.0e8;
	
	/* String formatting */
	public final static String STR_D   = "%d";
	public final static String STR_P0F = "%.0f";
	public final static String STR_P1F = "%.1f";
	public final static String STR_P2F = "%.2f";
	public final static String STR_P3F = "%.3f";
	public final static String STR_P6F = "%.6f";
	
	/* On/off strings */
	public final static String STR_OFF = "OFF";
	public final static String STR_ON  = "ON";
}
