package dorrito.apph.meas;

import static dorrito.apph.ProgramUnderTest.find;
import static dorrito.apph.ProgramUnderTest.onEdt;
import static dorrito.apph.ProgramUnderTest.selectTab;
import static dorrito.apph.ProgramUnderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dorrito.apph.ProgramUnderTest;
import dorrito.apph.config.CalibManager;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Tab;

import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The measurement jobs of the program's tabs, started with their buttons, against the stand-ins.
 */
public class MeasurementJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		ProgramUnderTest.start();
	}

	@AfterClass
	public static void park() throws Exception {
		ProgramUnderTest.park();
	}

	/** The live trace the tab's plot draws (drawn before the stored traces), or null. */
	public static XYSeries liveTrace(Tab tab) throws Exception {
		return onEdt(() -> {
			XYSeriesCollection c = (XYSeriesCollection) tab.getPlotPanel().getChartPanel().getChart().getXYPlot().getDataset();
			return c.getSeriesCount() > tab.getPlotPanel().getPlots().size() ? c.getSeries(0) : null;
		});
	}

	/** Deletes the live trace, presses Start and returns the trace the run leaves in the plot. */
	public static XYSeries run(String tabTitle) throws Exception {
		Tab tab = selectTab(tabTitle);
		onEdt(() -> { tab.getPlotPanel().clearTrace(); return null; });
		ProgramUnderTest.measure(tab, tab.getStartButton(), 60000);
		waitFor("the trace", 5000, () -> liveTrace(tab) != null);
		XYSeries s = liveTrace(tab);
		assertTrue(s.getItemCount() > 10);
		return s;
	}

	@Test(timeout = 60000)
	public void absolutePhaseNoiseWithInternalReferenceEndsInATrace() throws Exception {
		Tab tab = ProgramUnderTest.searchDut(100);
		onEdt(() -> { tab.getSelectReferenceComboBox().setSelectedItem("Internal"); return null; });
		XYSeries s = run("Absolute Phase Noise");
		// over the offsets of the settings, in dBc/Hz
		assertEquals(1e3, s.getMinX(), 1);
		assertEquals(1e5, s.getMaxX(), 100);
		assertTrue(s.getMinY() > -200 && s.getMaxY() < -50);
	}

	@Test(timeout = 60000)
	public void amplitudeNoiseEndsInATrace() throws Exception {
		XYSeries s = run("Amplitude Noise");
		assertTrue(s.getMinY() > -250 && s.getMaxY() < 0);
	}

	@Test(timeout = 60000)
	public void fftAnalyzerEndsInATrace() throws Exception {
		XYSeries s = run("FFT Analyzer");
		// in dBV/Hz
		assertTrue(s.getMinY() > -250 && s.getMaxY() < 0);
	}

	@Test(timeout = 60000)
	public void additiveBeatMeasurementGivesTheBeatLimits() throws Exception {
		Tab tab = selectTab("Additive Phase Noise");
		JButton beat = find(tab, JButton.class, "Measure");
		onEdt(() -> { beat.doClick(); return null; });
		waitFor("the beat", 20000, () -> CalibManager.getBeatFromGui()[0][0] > 0);
		// Confirm ends the beat measurement
		ProgramUnderTest.measure(tab, beat, 20000);
		double[] a = CalibManager.getBeatFromGui()[0];
		assertTrue(a[1] < a[2]);
		assertEquals(a[2] - a[1], a[0], 1e-9);
	}

	@Test(timeout = 90000)
	public void periodicFrequencySearchFollowsTheDut() throws Exception {
		ProgramUnderTest.searchDut(100);
		try {
			ConnectionManager.setAPSIN("127.0.0.3", 100.05e6, 0, true);
			ProgramUnderTest.searchDut(100.05);
		} finally {
			ConnectionManager.setAPSIN("127.0.0.3", 100e6, 0, false);
		}
		ProgramUnderTest.searchDut(100);
	}

	@Test
	public void pipeFallbackWritesTheCsvOfTheMeasuredTrace() throws Exception {
		List<String> lines = Files.readAllLines(ProgramUnderTest.pipeCsv.toPath());
		int n = Integer.parseInt(lines.get(2).substring("# n ".length()));
		assertEquals("# range-unit dBc/Hz", lines.get(4));
		List<String> rows = lines.subList(lines.indexOf("") + 1, lines.size());
		assertEquals(n, rows.size());
		assertEquals(1e3, Double.parseDouble(rows.get(0).split(",")[0]), 0.1);
		assertEquals(1e5, Double.parseDouble(rows.get(n - 1).split(",")[0]), 100);
		// the trace the pipe imported into the plot list
		List<?> plots = selectTab("Absolute Phase Noise").getPlotPanel().getPlots();
		XYSeries s = ((dorrito.apph.data.PlotDataset) plots.get(plots.size() - 1)).getData();
		assertNotNull(s);
		for (int i = 0; i < n; i += n / 10) {
			assertEquals(s.getX(i).doubleValue(), Double.parseDouble(rows.get(i).split(",")[0]), 1e-6);
			assertEquals(s.getY(i).doubleValue(), Double.parseDouble(rows.get(i).split(",")[1]), 0.01);
		}
	}
}
