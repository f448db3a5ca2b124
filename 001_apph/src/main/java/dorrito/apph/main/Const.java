package dorrito.apph.main;

public class Const {
	/** resistor in series with the C1 in pins 1 + -> 5 */
	public final static double LOOP_R1_AT_1PPM = 2.4e3;
	/** resistor in series with the C2 in series with C3 in pins 1 + ->5 */
	public final static double LOOP_R2_AT_10MHZ = 30e3;
	/** resistor in series with the C2 in series with C1 in pins 4 + ->5 */
	public final static double LOOP_R3 = 250;
	/** index from 0 to 3, what combination of C1,C2,C3 capacitors/switches
	 * is enabled */
	public final static int LOOP_C_DEFAULT = 2;
	/** capacitances C1,C2,C3 in F, values against enable flags index*/
	public final static double[] LOOP_C = new double[]{10e-9, 0.8e-6, 72e-6};
	/** sampling freqot the adc in the MCU datarec */
	public static final double F_SAMPLING =1600*2580;
	/** typical supply voltage min MAX, in V */
	public static final double V_SUPPLY_MIN = 0;
	/** typical supply voltage min MAX, in V */
	public static final double V_SUPPLY_MAX = 5;
	/** tuning voltage min MAX, in V */
	public static final double V_TUNE_MIN = -5;
	/** tuning voltage min MAX, in V */
	public static final double V_TUNE_MAX = 22;
	/** tuning voltage slope V/MHz */
	public final static double TUNE_SLOPE = 9.4;
	/** tuning voltage freq MHz*TUNE_SLOPE + TUNE_ORDINATE[V] */
	public final static double TUNE_ORDINATE = -5;
}
