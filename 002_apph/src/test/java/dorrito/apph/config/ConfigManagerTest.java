/*
 * Tests ConfigManager's settings and calibration handling: saving, resetting and loading settings
 * XML against the one shared Config, and parsing, writing back, merging and applying the device
 * calibration table, whose blocks are headed 33000, 33001, 33002 and 33003. A last test runs the
 * whole program in a child JVM that loads settings given with "-s" and saves them when it exits.
 * The in-process tests change ConfigManager's static state. The settings test therefore ends by
 * loading the reset file, and the device-table test ends with setCalTable(null), which restores
 * the defaults for later tests.
 */
package dorrito.apph.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorrito.apph.config.Reference.Ref;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.gui.dialog.ChooseDeviceDialog;
import dorrito.apph.gui.dialog.DialogResultTest;
import dorrito.apph.main.Main;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.math.complex.Complex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigManagerTest {

	/**
	 * A fresh folder per test holds the saved settings files, the child program's home and its
	 * log.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** old-format device table: dates, single values, power rows, gain table at 1 kHz and 1 MHz */
	private static final String TABLE = "33003;2015;06;01;12;30\n"
			+ "33001;1.5;-2.0;1.1;1.2;1.3;1.4;1.5;3.00\n"
			+ "33002;1000000;2000000\n0;2.00;4.00\n0;1.0;1.0\n"
			+ "33000;0;1000.00;1000000.00\n"
			+ "0;0;0.0;1.0\n0;0;0.5;1.5\n0;10;0.0;2.0\n0;10;0.5;2.5\n0;20;0.0;3.0\n0;20;0.5;3.5\n"
			+ "0;30;0.0;4.0\n0;30;0.5;4.5\n0;40;0.0;5.0\n0;40;0.5;5.5\n0;50;0.0;6.0\n0;50;0.5;6.5\n"
			+ "0;60;0.0;7.0\n0;60;0.5;7.5\n";

	@Test
	public void settingsSurviveSaveResetAndLoad() throws Exception {
		// getConfig returns the live Config that loadFromXML fills in place, so the asserts below
		// read c after each load without fetching it again.
		Config c = ConfigManager.getConfig();
		c.frequency = 123.456e6;
		c.offsetFreqMin = 1;
		c.offsetFreqMax = 4e7;
		c.nIter = 7;
		c.overSampling = new int[] {1, 2, 3, 1, 2, 3};
		c.refMeas = RefMeas.XCORR;
		c.lastDir = "/some/dir";
		c.plotBgColor = new Color(10, 20, 30);
		c.phn.references[1].setType(Ref.INTERNAL_IS6G, Board.B);
		c.phn.refA_intvTuneMax = 12.5;
		c.phn.plot.xScale = eScale.LIN;
		c.amp.plot.showLegend = true;
		c.bbn.plot.yUnit = eUnit.dBc_p_Hz;
		c.rpn.plot.setSpurUnit(eUnit.dBc_p_Hz);
		c.cal.plot.xRangeMax = 5e7;
		c.test.plot.title = "RF sensitivity";
		File file = tmp.newFile("settings.xml");
		ConfigManager.saveToXML(file);

		// File > Settings > Reset brings back the defaults of a fresh Config
		ConfigManager.loadFromXML(ConfigManager.getResetFile());
		// A new Config supplies the expected defaults, and loading the reset file must bring c
		// back to them.
		Config fresh = new Config();
		assertEquals(fresh.frequency, c.frequency, 0);
		assertEquals(fresh.refMeas, c.refMeas);
		assertEquals(fresh.phn.references[1].type, c.phn.references[1].type);
		// the FFT analyzer plots its trace in dBV/Hz
		assertEquals(eUnit.dBV_p_Hz, fresh.bbn.plot.yUnit);
		assertEquals(fresh.bbn.plot.yUnit, c.bbn.plot.yUnit);
		assertEquals(fresh.test.plot.title, c.test.plot.title);

		// a missing file changes nothing
		ConfigManager.loadFromXML(new File(tmp.getRoot(), "missing.xml"));
		assertEquals(fresh.frequency, c.frequency, 0);

		ConfigManager.loadFromXML(file);
		assertEquals(123.456e6, c.frequency, 0);
		assertEquals(1, c.offsetFreqMin, 0);
		assertEquals(4e7, c.offsetFreqMax, 0);
		assertEquals(7, c.nIter);
		assertArrayEquals(new int[] {1, 2, 3, 1, 2, 3}, c.overSampling);
		assertEquals(RefMeas.XCORR, c.refMeas);
		assertEquals("/some/dir", c.lastDir);
		assertEquals(new Color(10, 20, 30), c.plotBgColor);
		assertEquals(Ref.INTERNAL_IS6G, c.phn.references[1].type);
		assertEquals(Board.B, c.phn.references[1].board);
		assertEquals(12.5, c.phn.refA_intvTuneMax, 0);
		assertEquals(eScale.LIN, c.phn.plot.xScale);
		assertTrue(c.amp.plot.showLegend);
		assertEquals(eUnit.dBc_p_Hz, c.bbn.plot.yUnit);
		assertEquals(eUnit.dBc_p_Hz, c.rpn.plot.getSpurUnit());
		assertEquals(5e7, c.cal.plot.xRangeMax, 0);
		assertEquals("RF sensitivity", c.test.plot.title);

		// the file saved after loading is the file that was loaded
		File again = tmp.newFile("again.xml");
		ConfigManager.saveToXML(again);
		// Comparing Properties ignores entry order, so the check is that both files hold the same
		// keys and values, not the same bytes.
		java.util.Properties p1 = new java.util.Properties(), p2 = new java.util.Properties();
		p1.loadFromXML(Files.newInputStream(file.toPath()));
		p2.loadFromXML(Files.newInputStream(again.toPath()));
		assertEquals(p1, p2);
		// Loading the reset file again leaves the shared Config at its defaults for the tests that
		// run after this one.
		ConfigManager.loadFromXML(ConfigManager.getResetFile());
	}

	@Test
	public void oldCalibrationTableParsesAndConvertsBack() {
		// The result holds one entry per frequency in the 33000 header (1 kHz, then 1 MHz). Row 0
		// is board A and row 1 is board B, each holding the frequency followed by one value per
		// gain stage 0, 10, ... 60. The two rows for each stage go to A and then to B, so
		// "0;10;0.0;2.0" gives A at stage 10 the value 0.0 at 1 kHz and 2.0 at 1 MHz.
		ArrayList<double[][]> t = ConfigManager.convertStringToCalTable(TABLE);
		assertEquals(2, t.size());
		assertArrayEquals(new double[] {1e3, 0, 0, 0, 0, 0, 0, 0}, t.get(0)[0], 1e-9);
		assertArrayEquals(new double[] {1e3, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5}, t.get(0)[1], 1e-9);
		assertArrayEquals(new double[] {1e6, 1, 2, 3, 4, 5, 6, 7}, t.get(1)[0], 1e-9);
		assertArrayEquals(new double[] {1e6, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 7.5}, t.get(1)[1], 1e-9);

		// Writing the table out and parsing it again must give back the same numbers, within 1e-9.
		ArrayList<double[][]> back = ConfigManager.convertStringToCalTable(ConfigManager.convertCalTableToString(t));
		assertEquals(t.size(), back.size());
		for (int i = 0; i < t.size(); i++) {
			assertArrayEquals(t.get(i)[0], back.get(i)[0], 1e-9);
			assertArrayEquals(t.get(i)[1], back.get(i)[1], 1e-9);
		}
		// Both null and a table whose numbers do not parse give an empty list rather than an
		// exception.
		assertTrue(ConfigManager.convertStringToCalTable(null).isEmpty());
		assertTrue(ConfigManager.convertStringToCalTable("33000;0;abc\n0;0;x").isEmpty());
	}

	@Test
	public void deviceTableSetsSingleValuesPowerRowsAndGainCorrection() {
		// The values after 33001 go in order to AMA, AMB, loop R and loop C1; the seventh goes to
		// loop C4 and the eighth to the counter.
		ConfigManager.setCalTable(TABLE);
		assertEquals(1.5, ConfigManager.calibrationAMA, 1e-9);
		assertEquals(-2.0, ConfigManager.calibrationAMB, 1e-9);
		assertEquals(1.1, ConfigManager.calibrationLoopR, 1e-9);
		assertEquals(1.2, ConfigManager.calibrationLoopC1, 1e-9);
		assertEquals(1.5, ConfigManager.calibrationLoopC4, 1e-9);
		assertEquals(3.0, ConfigManager.calibrationCounter, 1e-9);
		assertEquals(2, ConfigManager.powerCalibration.size());
		// The 33002 header lists the frequencies and the row after it lists the values, so entry 1
		// pairs 2 MHz with 4.0.
		assertArrayEquals(new double[] {2e6, 4.0}, ConfigManager.powerCalibration.get(1), 1e-9);

		// nearest gain stage, linear in f, held at the ends
		assertEquals(2.0, ConfigManager.getCorrectionFromCalTable(Board.A, 13, 1e6), 1e-9);
		// Gain 13 takes the nearest stage, 10, which gives 2.0 at 1 MHz. 500500 Hz lies halfway
		// between 1 kHz and 1 MHz, so stage 0 of board A gives (0.0 + 1.0) / 2 = 0.5. 1 GHz and 10
		// Hz lie outside the table and take the last and the first column.
		assertEquals(0.5, ConfigManager.getCorrectionFromCalTable(Board.A, 0, 500500), 1e-9);
		assertEquals(7.5, ConfigManager.getCorrectionFromCalTable(Board.B, 60, 1e9), 1e-9);
		assertEquals(0.5, ConfigManager.getCorrectionFromCalTable(Board.B, 30, 10), 1e-9);

		// bin i lies at (i+1)*fs/nFFT: bin 0 of fs=2e6, nFFT=2 is 1 MHz, corrected by -2 dB at 10 dB gain
		Complex[] fft = {new Complex(1, 0)};
		// Board A at stage 10 and 1 MHz gives 2.0, so the unit sample is scaled by 10^(-2/20),
		// about 0.794.
		ConfigManager.correctFromCalTable(Board.A, 10, 2, 2e6, fft);
		assertEquals(Math.pow(10, -2.0 / 20), fft[0].getReal(), 1e-12);

		// nothing connected: defaults, no power rows, no correction
		ConfigManager.setCalTable(null);
		// These defaults are what later tests find, since no table stays set.
		assertEquals(0, ConfigManager.calibrationAMA, 0);
		assertEquals(1, ConfigManager.calibrationLoopR, 0);
		assertTrue(ConfigManager.powerCalibration.isEmpty());
		assertEquals(0, ConfigManager.getCorrectionFromCalTable(Board.A, 10, 1e6), 0);
	}

	@Test
	public void mergeReplacesOnlyTheMarkedBlock() {
		// newTable carries its own 33001 row, so the asserts can show that only the block named by
		// the first argument is taken from it.
		String newTable = "33001;9;9;9;9;9;9;9;9\n33002;5000000\n0;7.00\n0;1.0\n";
		String merged = ConfigManager.getMergedCalTable("33002", TABLE, newTable);
		assertTrue(merged.contains("33002;5000000\n0;7.00\n0;1.0"));
		assertFalse(merged.contains("33002;1000000"));
		assertFalse(merged.contains("0;2.00;4.00"));
		assertTrue(merged.contains("33001;1.5;-2.0"));
		assertFalse(merged.contains("33001;9"));
		assertTrue(merged.contains("33000;0;1000.00;1000000.00\n0;0;0.0;1.0"));
		assertTrue(merged.contains("0;60;0.5;7.5"));
		assertTrue(merged.contains("33003;2015"));

		// With no old table, the merge returns the new table unchanged.
		assertEquals(newTable, ConfigManager.getMergedCalTable("33002", null, newTable));
	}

	/** The program in a JVM of its own, as its exit ends the JVM: Main with the given arguments, no device chosen at start-up. */
	public static class Program {
		public static void main(String[] args) {
			// Registers a Cancel for the device dialog before Main runs, so the program starts
			// without a device instead of waiting for a choice.
			DialogResultTest.whenShown(ChooseDeviceDialog.class, d -> DialogResultTest.click(d, "Cancel"));
			Main.main(args);
		}
	}

	/**
	 * Reads a settings file in the XML form of Properties and closes the stream.
	 */
	private static Properties load(File f) throws Exception {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(f.toPath())) {
			p.loadFromXML(in);
		}
		return p;
	}

	/** Start-up with "-s FILE" shows those settings; exit ("-o" without a path) saves them as the start-up settings. */
	@Test(timeout = 90000)
	public void startUpRestoresTheGivenSettingsAndExitSavesThem() throws Exception {
		File given = tmp.newFile("given.xml");
		// Starts from the current settings and changes three entries, so the file saved at exit
		// can show that they came from the given file.
		ConfigManager.saveToXML(given);
		Properties p = load(given);
		p.setProperty("nIter", "20");
		p.setProperty("offsetFreqMin", "100.0");
		p.setProperty("lastDir", "/some/dir");
		try (OutputStream out = Files.newOutputStream(given.toPath())) {
			p.storeToXML(out, null);
		}
		File home = tmp.newFolder("home"), log = tmp.newFile("program.log");
		Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Ddorrito.apph.discoveryAddress=127.0.0.2", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=18080",
				Program.class.getName(), "-e", "-s", given.getPath(), "-o")
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			// The wait stays under the 90 s test timeout; destroyForcibly in finally ends the
			// child if the wait failed while it still ran.
			assertTrue("program did not exit", program.waitFor(80, TimeUnit.SECONDS));
		} finally {
			program.destroyForcibly();
		}
		String out = new String(Files.readAllBytes(log.toPath()));
		// The child's log is the failure message, so a non-zero exit shows what the program
		// printed.
		assertEquals(out, 0, program.exitValue());
		File saved;
		// The child creates its settings folder under its home, so the saved file is the first
		// settings.xml found by walking that tree.
		try (Stream<Path> files = Files.walk(home.toPath())) {
			saved = files.filter(f -> f.endsWith("settings.xml")).findFirst().get().toFile();
		}
		Properties s = load(saved);
		// nIter and the offset range went through the tab's controls and back
		assertEquals("20", s.getProperty("nIter"));
		assertEquals("100.0", s.getProperty("offsetFreqMin"));
		assertEquals("/some/dir", s.getProperty("lastDir"));
	}
}
