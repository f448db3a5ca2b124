package dorrito.apph.config.meas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LockParamTest {

	@Test
	public void roundResistanceGivesWholeOhmsNotBelow50() {
		assertEquals(2000.0, LockParam.roundResistance(2000.4), 0.0);
		assertEquals(2001.0, LockParam.roundResistance(2000.6), 0.0);
		// 20G search accepts R2 up to 310 kOhm: no upper clamp
		assertEquals(309999.0, LockParam.roundResistance(309999.2), 0.0);
		// R1 - Rfilter may drop below the smallest settable value
		assertEquals(50.0, LockParam.roundResistance(12.0), 0.0);
		assertEquals(50.0, LockParam.roundResistance(-100.0), 0.0);
	}

	@Test
	public void capacitorFollowsCNOfCurrentDevice() {
		// no device connected: default board with three capacitors {1e-8, 8e-7, 7.2e-5}
		assertEquals(1e-8, new LockParam(1000, 1000, 1000, 1, 0).getC(), 0.0);
		assertEquals(7.2e-5, new LockParam(1000, 1000, 1000, 3, 0).getC(), 0.0);
		// a cN past the board's array uses its last capacitor
		assertEquals(7.2e-5, new LockParam(1000, 1000, 1000, 4, 0).getC(), 0.0);
	}
}
