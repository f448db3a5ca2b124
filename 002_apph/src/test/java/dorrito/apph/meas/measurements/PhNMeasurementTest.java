package dorrito.apph.meas.measurements;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import dorrito.apph.config.meas.LockParam;
import org.junit.Test;

public class PhNMeasurementTest {

	private static LockParam quad(double sens, double vPP, double fnPref) throws Exception {
		Method m = PhNMeasurement.class.getDeclaredMethod("getLockParameterQuad", double.class, double.class, double.class, double.class);
		m.setAccessible(true);
		return (LockParam) m.invoke(new PhNMeasurement(null), sens, vPP, fnPref, 1.0);
	}

	/** No device connected: default board, gain 1, C = {1e-8, 8e-7, 7.2e-5}, zeta 2. */
	@Test
	public void quadLoopFilterUsesLargestCapacitorThatGivesValidResistors() throws Exception {
		// sens 1000 Hz/V, 0.3 Vpp, 5 Hz: C3 gives R1 = 13276.4, R2 = 1769.3
		LockParam p = quad(1000, 0.3, 5);
		assertEquals(3, p.cN);
		assertEquals(13276.0, p.r1, 0.0);
		assertEquals(1769.0, p.r2, 0.0);
		assertEquals(25e3, p.r3, 0.0);
		assertEquals(6.28 * 5, p.omega, 1e-9);

		// 100 Hz: C3 gives R1 = 33 Ohm (< 1k), so C2: R1 = 2987.2, R2 = 7961.8
		p = quad(1000, 0.3, 100);
		assertEquals(2, p.cN);
		assertEquals(2987.0, p.r1, 0.0);
		assertEquals(7962.0, p.r2, 0.0);
	}
}
