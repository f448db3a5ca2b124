/*
 * Runs each measurement tab's job through ProgramUnderTest's helpers and checks the resulting
 * trace's offset range and level band. One started program is shared by all tests: setup starts it
 * and teardown parks it. The pipe test reads the CSV file at ProgramUnderTest.pipeCsv without
 * starting a measurement of its own.
 */
package dorrito.apph.meas;

import static dorrito.apph.ProgramUnderTest.find;
import static dorrito.apph.ProgramUnderTest.onEdt;
import static dorrito.apph.ProgramUnderTest.runToTrace;
import static dorrito.apph.ProgramUnderTest.selectTab;
import static dorrito.apph.ProgramUnderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorrito.apph.ProgramUnderTest;
import dorrito.apph.config.CalibManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Tab;

import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;

import org.jfree.data.xy.XYSeries;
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

	@Test(timeout = 60000)
	public void absolutePhaseNoiseWithInternalReferenceEndsInATrace() throws Exception {
		Tab tab = ProgramUnderTest.searchDut(100);
		// The reference is chosen on the event thread before the trace is run.
		onEdt(() -> { tab.getSelectReferenceComboBox().setSelectedItem("Internal"); return null; });
		XYSeries s = runToTrace("Absolute Phase Noise");
		// over the offsets of the settings, in dBc/Hz
		assertEquals(1e3, s.getMinX(), 1);
		assertEquals(1e5, s.getMaxX(), 100);
		assertTrue(s.getMinY() > -200 && s.getMaxY() < -50);
	}

	@Test(timeout = 60000)
	public void amplitudeNoiseEndsInATrace() throws Exception {
		XYSeries s = runToTrace("Amplitude Noise");
		assertTrue(s.getMinY() > -250 && s.getMaxY() < 0);
	}

	@Test(timeout = 60000)
	public void fftAnalyzerEndsInATrace() throws Exception {
		XYSeries s = runToTrace("FFT Analyzer");
		// in dBV/Hz
		assertTrue(s.getMinY() > -250 && s.getMaxY() < 0);
	}

	@Test(timeout = 60000)
	public void additiveBeatMeasurementGivesTheBeatLimits() throws Exception {
		Tab tab = selectTab("Additive Phase Noise");
		JButton beat = find(tab, JButton.class, "Measure");
		onEdt(() -> { beat.doClick(); return null; });
		// The first click starts the beat measurement; the wait ends once the first beat value is
		// positive, within at most 20 s.
		waitFor("the beat", 20000, () -> CalibManager.getBeatFromGui()[0][0] > 0);
		// Confirm ends the beat measurement
		ProgramUnderTest.measure(tab, beat, 20000);
		// a[0] must equal a[2] minus a[1] to within 1e-9, with a[1] below a[2]; for example,
		// limits 3 and 8 give 5.
		double[] a = CalibManager.getBeatFromGui()[0];
		assertTrue(a[1] < a[2]);
		assertEquals(a[2] - a[1], a[0], 1e-9);
	}

	@Test(timeout = 90000)
	public void periodicFrequencySearchFollowsTheDut() throws Exception {
		ProgramUnderTest.searchDut(100);
		try {
			// Shifts the generator by 50 kHz and expects the search to find the new frequency. The
			// finally block sets it back to 100 MHz, and the last search confirms the return.
			ConnectionManager.setAPSIN("127.0.0.3", 100.05e6, 0, true);
			ProgramUnderTest.searchDut(100.05);
		} finally {
			ConnectionManager.setAPSIN("127.0.0.3", 100e6, 0, false);
		}
		ProgramUnderTest.searchDut(100);
	}

	@Test
	public void pipeFallbackWritesTheCsvOfTheMeasuredTrace() throws Exception {
		// The second line names the trace, and the third gives the row count after "# n "; data
		// rows start after the first empty line.
		List<String> lines = Files.readAllLines(ProgramUnderTest.pipeCsv.toPath());
		assertEquals("# traces: 'trace 1 [dBc/Hz]'", lines.get(1));
		int n = Integer.parseInt(lines.get(2).substring("# n ".length()));
		List<String> rows = lines.subList(lines.indexOf("") + 1, lines.size());
		assertEquals(n, rows.size());
		// the offsets of the settings, ascending, each with its level in dBc/Hz
		double last = 0;
		for (String row : rows) {
			double f = Double.parseDouble(row.split(",")[0]), level = Double.parseDouble(row.split(",")[1]);
			// Frequencies must rise strictly; the bounds allow 1 below 1 kHz and 100 above 100
			// kHz.
			assertTrue(row, f > last && f >= 1e3 - 1 && f <= 1e5 + 100 && level > -200 && level < -50);
			last = f;
		}
		assertEquals(1e5, last, 100);
	}
}
