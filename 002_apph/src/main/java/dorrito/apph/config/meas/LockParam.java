package dorrito.apph.config.meas;

import dorrito.apph.conn.ConnectionManager;

/**
 * Loop filter parameters of one board, as computed by the lock routines and sent with
 * LOOP_R1/R2/R3 and LOOP_C. cN selects the loop capacitor and counts from 1.
 * omega is the loop natural frequency; the quad and 20G parameters carry it in rad/s, the PLL
 * parameters in Hz.
 */
public class LockParam {
	/** Smallest loop filter resistance in Ohm that the boards accept. */
	private static final double R_MIN = 50;
	
	public double r1;
	public double r2;
	public double r3;
	public int cN;
	public double omega;
	
	public LockParam(double r1, double r2, double r3, int cN, double omega) {
		this.r1 = r1;
		this.r2 = r2;
		this.r3 = r3;
		this.cN = cN;
		this.omega = omega;
	}
	
	/**
	 * @return the loop capacitance in F selected by cN from the current device's C array. A cN
	 *         above the array length selects its last capacitor.
	 */
	public double getC() {
		double[] c = ConnectionManager.getCurrentDevice().getCArray();
		return c[Math.min(cN, c.length) - 1];
	}
	
	/**
	 * Rounds to a whole Ohm value the loop filter accepts, so 2000.4 becomes 2000. Values below
	 * 50 Ohm, including negative ones, become 50.
	 */
	public static double roundResistance(double r) {
		return Math.max(R_MIN, Math.round(r));
	}
	
	/**
	 * @param withC also give the capacitance in F of the selected capacitor
	 */
	public String toString(boolean withC) {
		String s = String.format("R1=%.0f, R2=%.0f, R3=%.0f, C=%d, omega=%.1f", r1, r2, r3, cN, omega);
		if (withC)
			s += String.format(" (C=%.3g F)", getC());
		return s;
	}
	
	@Override
	public String toString() {
		return toString(false);
	}
}
