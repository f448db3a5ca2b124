/*
 * Drives the extended-mode calibration and test tabs through their buttons and menus, then checks
 * the files, plots and device tables each job leaves behind. Class setup starts the program, saves
 * the device's calibration table, creates the device's calibration folder, enters extended mode
 * and picks a signal generator on the final tab. Teardown undoes these steps and sends the saved
 * table back even if leaving extended mode fails. All tests share that program, the selected
 * generator and the calibration folder. Several tests delete an output file first, so waiting for
 * the file to exist proves this run wrote it.
 */
package dorrito.apph.gui.tabs;

import static dorrito.apph.ProgramUnderTest.answer;
import static dorrito.apph.ProgramUnderTest.find;
import static dorrito.apph.ProgramUnderTest.menu;
import static dorrito.apph.ProgramUnderTest.onEdt;
import static dorrito.apph.ProgramUnderTest.selectTab;
import static dorrito.apph.ProgramUnderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorrito.apph.ProgramUnderTest;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.dialog.ActivateDebugDialog;
import dorrito.apph.gui.dialog.DialogResultTest;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.OEMManager;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The calibration and test jobs of extended mode, entered with the password its dialog holds,
 * with the stand-in's APSIN chosen as the signal generator on the final calibration tab.
 */
public class CalibrationJobsTest {

	/**
	 * Calibration table read from the device before any test runs; teardown sends it back so the
	 * calibration jobs leave the device's table as they found it.
	 */
	private static String deviceTable;

	/**
	 * Path of a named file in the current device's calibration location, as OEMManager builds it;
	 * tests delete such files before a job and wait for them afterwards.
	 */
	private static File calFile(String name) {
		return new File(OEMManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), name));
	}

	/**
	 * Toggles extended mode through the menu and blocks up to 5 s until
	 * APVersionControl.debugVersion matches. To turn it on, the method fills the password field
	 * with the first entry of the dialog's private debugPassword array, read by reflection on the
	 * event thread, and presses Ok.
	 */
	private static void extendedMode(boolean on) throws Exception {
		if (on) {
			menu("Activate Extended Mode");
			// The dialog opens after the menu click returns, so the lookup must wait for it before
			// the event-thread block can use it.
			waitFor("the password dialog", 5000, () -> showing(ActivateDebugDialog.class) != null);
			onEdt(() -> {
				Window d = showing(ActivateDebugDialog.class);
				Field password = ActivateDebugDialog.class.getDeclaredField("debugPassword");
				password.setAccessible(true);
				find(d, JPasswordField.class, null).setText(((String[]) password.get(d))[0]);
				find(d, AbstractButton.class, "Ok").doClick();
				return null;
			});
		} else {
			menu("Deactivate Extended Mode");
		}
		waitFor("extended mode " + on, 5000, () -> APVersionControl.debugVersion == on);
	}

	/**
	 * Returns the first visible window of the given type, or null if none is showing; windows that
	 * exist but are hidden are skipped.
	 */
	private static Window showing(Class<?> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return w;
		return null;
	}

	/**
	 * Clicks the tab's button with the given text on the event thread; the action listeners run
	 * inside doClick, though a job they start may continue on other threads.
	 */
	private static void click(Tab tab, String button) throws Exception {
		onEdt(() -> { find(tab, JButton.class, button).doClick(); return null; });
	}

	@BeforeClass
	public static void start() throws Exception {
		ProgramUnderTest.start();
		deviceTable = ConnectionManager.getCalibrationTable(false);
		// the calibration folder of the device, as on a calibration bench
		calFile("x").getParentFile().mkdirs();
		extendedMode(true);
		// A helper thread answers the Select dialog that the button opens; it is interrupted once
		// the click returns, and the assertion then checks that the chosen generator is valid.
		Thread select = answer("Select", "127.0.0.3");
		click(selectTab("4. Cal:FINAL"), "Select Gen.");
		select.interrupt();
		assertTrue(Calibrator.selectedAPSIN.isValid());
	}

	@AfterClass
	public static void park() throws Exception {
		// The finally block clears the generator selection, quiesces the program before sending
		// back the saved table, and parks it, whether or not leaving extended mode succeeded.
		try {
			extendedMode(false);
		} finally {
			Calibrator.selectedAPSIN = null;
			ProgramUnderTest.quiesce();
			ConnectionManager.sendCalibrationTable(deviceTable, false);
			ProgramUnderTest.park();
		}
	}

	@Test(timeout = 60000)
	public void forceNoPrescalerMeasuresDeviceComputedSpectra() throws Exception {
		Tab tab = ProgramUnderTest.searchDut(100);
		// 10 Hz - 1 MHz: the shadow curve averages 80 points of the device's spectrum
		onEdt(() -> { tab.getOffsetSlider().setLowerValueDouble(10); tab.getOffsetSlider().setUpperValueDouble(1e6); return null; });
		// The menu item toggles the flag, so the same item is clicked again in finally, and each
		// click is confirmed by waiting on ConfigManager.forceNoPrescaler.
		menu("Force 'no prescaler' during measurement");
		waitFor("the check", 5000, () -> ConfigManager.forceNoPrescaler);
		try {
			XYSeries s = ProgramUnderTest.runToTrace("Absolute Phase Noise");
			assertEquals(10, s.getMinX(), 0.1);
			assertEquals(1e6, s.getMaxX(), 1e3);
			assertTrue(s.getMinY() > -200 && s.getMaxY() < -50);
		} finally {
			menu("Force 'no prescaler' during measurement");
			waitFor("the check", 5000, () -> !ConfigManager.forceNoPrescaler);
			// Puts the offsets back to 1 kHz to 100 kHz once the forced run is over.
			onEdt(() -> { tab.getOffsetSlider().setLowerValueDouble(1e3); tab.getOffsetSlider().setUpperValueDouble(1e5); return null; });
		}
	}

	@Test(timeout = 90000)
	public void sensitivityCalibrationMeasuresBothBoards() throws Exception {
		Tab tab = selectTab("1. Cal:Sens");
		File png = calFile("intSens.png");
		png.delete();
		// Answers No whenever the ppm-calibration prompt appears during the job.
		Thread keep = answer("Cleared ppm calibration needed", "No");
		// the calibration gives up silently when the search's block read outlasts its 1 s wait
		ProgramUnderTest.quiesce();
		try {
			click(tab, "Start Calibration");
			// The job counts as ended only once the plot exists and a button with the Start
			// Calibration text can be found on the tab again.
			waitFor("the calibration", 80000, () -> png.exists() && find(tab, JButton.class, "Start Calibration") != null);
			// the last sweep, board B's, runs from 5 V to 10 V and leaves the board in the middle;
			// the stand-in's board selection goes back to A, where the program left it
			assertEquals(7.5, Double.parseDouble(DialogResultTest.standIn("CONF:NOIS:BOAR B\nDIAG:PN:VTUN?\nCONF:NOIS:BOAR A")), 0.05);
		} finally {
			keep.interrupt();
			// Resumes the program after the quiesce above, even when the calibration times out.
			ProgramUnderTest.resume();
		}
		// Entries 8 and 9 of the single calibration must both land within 200 of 1000 after the
		// run.
		double[] single = Calibrator.getSingleCal();
		assertEquals(1000, single[8], 200);
		assertEquals(1000, single[9], 200);
	}

	@Test(timeout = 180000)
	public void powerCalibrationFitsEveryFrequency() throws Exception {
		Tab tab = selectTab("2. Cal:Power");
		File png = calFile("powerCalibration.png");
		png.delete();
		Thread keep = answer("Cleared power calibration needed", "No");
		try {
			// measure gets 170 s of the test's 180 s limit.
			ProgramUnderTest.measure(tab, tab.getStartButton(), 170000);
		} finally {
			keep.interrupt();
		}
		// Each calibration line holds semicolon-separated values: the frequency, then two values
		// checked against 0 (within 0.5) and 1 (within 0.05). The first frequency must be 4 MHz
		// and the last must lie above the device's maximum power frequency.
		String[] lines = ((PowerCalTab) tab).getCalibrationString().trim().split("\n");
		assertEquals(4e6, Double.parseDouble(lines[0].split(";")[0]), 0);
		assertTrue(Double.parseDouble(lines[lines.length - 1].split(";")[0]) > ConnectionManager.getCurrentDevice().getMaxPowerFrequency());
		// the detector reads what the generator sends
		for (String line : lines) {
			assertEquals(line, 0, Double.parseDouble(line.split(";")[1]), 0.5);
			assertEquals(line, 1, Double.parseDouble(line.split(";")[2]), 0.05);
		}
		waitFor("the plot image", 5000, png::exists);
	}

	@Test(timeout = 300000)
	public void gainCalibrationMeasuresEveryGainStage() throws Exception {
		ProgramUnderTest.searchDut(100);
		Tab tab = selectTab("3. Cal:Gain");
		File png = calFile("gainCalibration.png");
		png.delete();
		ProgramUnderTest.measure(tab, tab.getStartButton(), 290000);
		waitFor("the plot image", 5000, png::exists);
		// Collects the plot names; the loop below requires all seven of calBoth0dB through
		// calBoth60dB, in 10 dB steps.
		Set<String> names = new HashSet<String>();
		for (PlotDataset d : onEdt(() -> tab.getPlotPanel().getPlots()))
			names.add(d.getName());
		for (int gain = 0; gain <= 60; gain += 10)
			assertTrue(names + "", names.contains("calBoth" + gain + "dB"));
	}

	@Test(timeout = 60000)
	public void finalCalibrationIsSentAndSaved() throws Exception {
		// a table sent from elsewhere (as Cal:Power's Send or a DEBUG dialog does) is what the
		// device regions carry
		selectTab("Absolute Phase Noise");
		// Raises entry 8 of the device's single calibration by 7 and sends the result. The check
		// below then shows that the final tab, with its device option clicked, sends the table the
		// device already holds.
		Calibration held = new Calibration(ConnectionManager.getCalibrationTable(false));
		double[] single = held.getSingleCal().clone();
		single[8] += 7;
		held.setSingleCal(single);
		ConnectionManager.sendCalibrationTable(held.convertToString(true));
		Tab tab = selectTab("4. Cal:FINAL");
		onEdt(() -> {
			for (JRadioButton b : DialogResultTest.find(tab, JRadioButton.class))
				if (b.getText().startsWith("device"))
					b.doClick();
			return null;
		});
		// Whatever file calFile(null) names is deleted, so reading it below sees only what this
		// send wrote.
		File cal = calFile(null);
		cal.delete();
		click(tab, "Send to Device");
		assertEquals(single[8], new Calibration(ConnectionManager.getCalibrationTable(false)).getSingleCal()[8], 0.01);
		String sent = new Calibration(ConnectionManager.getCalibrationTable(false)).convertToString(true);
		assertEquals(sent, new Calibration(cal).convertToString(true));
		// The device's recorded write date, parsed with Calibration's date format, must lie within
		// 2 minutes of now.
		long written = Calibration.dateFormat.parse(ConnectionManager.getCalibrationWriteDateStr()).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - written) < 120000);
		List<String> history = Files.readAllLines(calFile("versionHistory.txt").toPath());
		assertTrue(history.get(history.size() - 1).endsWith("calibration sent to device"));
	}

	@Test(timeout = 60000)
	public void calibrationCertificateIsFilledIn() throws Exception {
		File docx = calFile("genericCalCertificate/CalibrationCertificate.docx");
		docx.delete();
		// Answers OK to the outdated and image-loading dialogs that saving the certificate can
		// raise; the helper is interrupted once the click returns.
		Thread dialogs = answer("outdated", "OK", "Error during image loading", "OK");
		try {
			click(selectTab("4. Cal:FINAL"), "Save Calibration Certificate");
		} finally {
			dialogs.interrupt();
		}
		// A docx file is a zip archive; its body in word/document.xml must hold the device's
		// serial and firmware version and no leftover ${ placeholder.
		try (ZipFile zip = new ZipFile(docx)) {
			String xml = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(xml.contains(ConnectionManager.getCurrentDevice().getSerial()));
			assertTrue(xml.contains(ConnectionManager.getCurrentDevice().getFWVersion()));
			assertFalse(xml.contains("${"));
		}
	}

	@Test(timeout = 120000)
	public void rfSensitivityTestFindsTheGeneratorAtEveryFrequency() throws Exception {
		Tab tab = selectTab("Test:RF-Sens");
		File png = calFile("genericCalCertificate/plot_rfSens.png");
		png.delete();
		ProgramUnderTest.measure(tab, tab.getStartButton(), 110000);
		waitFor("the plot image", 5000, png::exists);
		// The result series is the first series in the dataset of the chart on the tab's time
		// panel, read on the event thread.
		XYSeries s = onEdt(() -> ((XYSeriesCollection) find(tab.getPlotPanel().getTimePanel(), ChartPanel.class, null)
				.getChart().getXYPlot().getDataset()).getSeries(0));
		// Expects 150 points starting at 5 MHz, with no level above 0.
		assertEquals(150, s.getItemCount());
		assertEquals(5e6, s.getMinX(), 1);
		assertTrue(s.getMaxY() <= 0);
	}
}
