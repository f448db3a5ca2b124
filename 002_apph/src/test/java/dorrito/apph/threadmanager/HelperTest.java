package dorrito.apph.threadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dorrito.apph.config.meas.Calibration;
import dorrito.apph.data.ISample.eUnit;

import org.jfree.data.xy.XYSeries;
import org.junit.Test;

public class HelperTest {

	/** dBc/Hz <-> nV/sqrt(Hz) across 50 ohms, as the spur detector and the plot unit switch use it */
	@Test
	public void unitConversionsRoundTripAndTouchOnlyY() {
		double[][] d = { { 10, 100 }, { 0, -160 } };
		Helper.convertFromdBcTonVpHz(d);
		assertEquals(2.236e8, d[1][0], 1e5);
		assertEquals(0, Helper.convertFromnVpHzTodBc(d[1][0]), 1e-9);
		assertEquals(-160, Helper.convertFromnVpHzTodBc(d[1][1]), 1e-9);

		// x,y polygon: only the odd (y) entries change, and converting back restores them
		double[] xy = { 10, -160, 1e3, -120 };
		Helper.convertYUnitAnnotationData(xy, eUnit.dBc_p_Hz, eUnit.nV_p_sqrt_Hz);
		assertEquals(10, xy[0], 0);
		assertEquals(1e3, xy[2], 0);
		assertEquals(d[1][1], xy[1], 1e-9);
		Helper.convertYUnitAnnotationData(xy, eUnit.nV_p_sqrt_Hz, eUnit.dBc_p_Hz);
		assertArrayEquals(new double[] { 10, -160, 1e3, -120 }, xy, 1e-9);
		Helper.convertYUnitAnnotationData(null, eUnit.dBc_p_Hz, eUnit.nV_p_sqrt_Hz);
	}

	/** device replies and text fields fall back to the default; the calibration write date to "invalid" */
	@Test
	public void parsingFallsBackToDefaults() {
		assertEquals(-73.5, Helper.parseDouble(" -73.5\n", 0), 0);
		assertEquals(1.0, Helper.parseDouble("ERR", 1.0), 0);
		assertEquals(100e6, Helper.parseDouble(null, 100e6), 0);

		assertEquals("04.04.2016 10:20", Helper.changeDateFormat("2016;04;04;10;20",
				Calibration.dateFormat, Calibration.humanReadableDateFormat, "invalid"));
		assertEquals("invalid", Helper.changeDateFormat("", Calibration.dateFormat,
				Calibration.humanReadableDateFormat, "invalid"));
	}

	/** click selection in the plot and the power detector index in the test measurement */
	@Test
	public void nearestPointSearch() {
		XYSeries s = new XYSeries("s");
		s.add(100, 1);
		s.add(200, 2);
		s.add(300, 3);
		assertEquals(1, Helper.findClosestXInXYSeries(s, 190, 0, s.getItemCount(), 15));
		assertEquals(-1, Helper.findClosestXInXYSeries(s, 250, 0, s.getItemCount(), 40));
		assertEquals(2, Helper.findClosestXInXYSeries(s, 190, 2, s.getItemCount(), 200));

		assertEquals(2, Helper.findNearestIndex(new double[] { 1e9, 5e9, 9e9, 12e9 }, 10e9));
		assertEquals(-1, Helper.findNearestIndex(new double[0], 10e9));
	}

	/** beat signal preparation: the removed offset is returned, the low pass keeps length and DC */
	@Test
	public void beatSignalPreparation() {
		double[] x = { 1.5, 0.5, 1.5, 0.5 };
		assertEquals(1.0, Helper.removeOffset(x), 1e-12);
		assertArrayEquals(new double[] { 0.5, -0.5, 0.5, -0.5 }, x, 1e-12);

		double[] y = Helper.lowPass10Percent(new double[] { 2, 2, 2, 2, 2 });
		assertArrayEquals(new double[] { 2, 2, 2, 2, 2 }, y, 1e-12);
	}
}
