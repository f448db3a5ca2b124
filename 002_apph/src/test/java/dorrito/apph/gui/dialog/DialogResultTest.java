package dorrito.apph.gui.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.jfree.data.Range;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the modal dialogs as a user would: once a dialog is showing, its fields are set and its
 * button is pressed on the event thread, and the test checks what the dialog's caller reads.
 */
public class DialogResultTest {

	static {
		// Dialogs need a display; under xvfb-run one is there even if headless was requested.
		if (System.getenv("DISPLAY") != null)
			System.setProperty("java.awt.headless", "false");
	}

	@BeforeClass
	public static void needsDisplay() {
		Assume.assumeFalse("dialog tests need a display", GraphicsEnvironment.isHeadless());
	}

	/** Runs action on the event thread once a window of the given type is showing. */
	private static <T extends Window> void whenShown(final Class<T> type, final Consumer<T> action) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				for (;;) {
					for (final Window w : Window.getWindows())
						if (type.isInstance(w) && w.isShowing()) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									action.accept(type.cast(w));
								}
							});
							return;
						}
					ThreadManager.sleepMs(20);
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test(timeout = 20000)
	public void specLineGoesToTheListThePlotDraws() {
		ConfigManager.specLineList.clear();
		ConfigManager.specLineList.add(new double[] {1e3, -100});
		whenShown(SpecLineDialog.class, d -> {
			d.addButton.doClick();
			d.pointTable.setValueAt(100.0, 1, 0);
			d.pointTable.setValueAt(-150.0, 1, 1);
			d.okButton.doClick();
		});
		new SpecLineDialog(null);
		// Sorted by frequency, the order PlotPanel.setSpecLine builds its polygon in.
		assertEquals(2, ConfigManager.specLineList.size());
		assertArrayEquals(new double[] {100, -150}, ConfigManager.specLineList.get(0), 0);
		assertArrayEquals(new double[] {1e3, -100}, ConfigManager.specLineList.get(1), 0);
	}

	@Test(timeout = 20000)
	public void serialNumberDialogGivesTheNewSerialOnlyOnOk() {
		SetSerialNumberDialog dialog = new SetSerialNumberDialog(null);
		dialog.setInitialValues("211-013101500-0042");
		whenShown(SetSerialNumberDialog.class, d -> {
			d.newSerialTextField.setText("211-013101500-0043");
			d.okButton.doClick();
		});
		// Gui sends SET_SERIAL "old,new" only for a result of 1.
		assertEquals(1, dialog.showSettingsDialog());
		assertEquals("211-013101500-0043", dialog.getNewSerial());

		whenShown(SetSerialNumberDialog.class, d -> d.cancelButton.doClick());
		assertTrue(dialog.showSettingsDialog() != 1);
	}

	@Test(timeout = 20000)
	public void editedCalibrationIsReturnedOnSend() {
		// An empty calibration, as the calibration tabs start from, given rows in the layout of
		// the device (any model but the 20G family: 2 paths x 7 gain stages).
		Calibration cal = new Calibration(Calibration.Content.EMPTY);
		List<double[]> rows = new ArrayList<double[]>();
		rows.add(new double[15]);
		rows.add(new double[15]);
		rows.get(0)[0] = 100;
		rows.get(1)[0] = 6e7;
		cal.setGainCal(rows);
		// No power part, as in a table generated from the gain plots.
		cal.setPowerCal(null);

		CalibrationEditDialog dialog = new CalibrationEditDialog(null, cal, true);
		whenShown(CalibrationEditDialog.class, d -> {
			d.calibrationTable.setValueAt(2.5, 1, 5);
			d.sendButton.doClick();
		});
		assertEquals(CalibrationEditDialog.SEND, dialog.showCalibrationDialog());
		assertEquals(2.5, dialog.getCalibration().getGainCal().get(1)[5], 0);
		// The table text that is sent reads back with the edit in place, and holds no (empty)
		// power block that would clear the device's power calibration when merged.
		String sent = dialog.getCalibration().convertToString(false);
		assertEquals(2.5, new Calibration(sent).getGainCal().get(1)[5], 0);
		assertFalse(sent.contains(Calibration.MARKER_POWER));
		// The calibration passed in (ConfigManager.cal when only shown) stays as it was.
		assertEquals(0.0, cal.getGainCal().get(1)[5], 0);
	}

	@Test(timeout = 20000)
	public void plotSettingsReachConfigAndPlot() {
		Config.PlotConfig c = ConfigManager.getSelectedPlotConfig();
		PlotPanel panel = new PlotPanel(null);
		PlotConfigDialog dialog = new PlotConfigDialog(null, c);
		dialog.setInitialValues("", false, false, true, false, false, false, panel.getCurrentAxes(), null, null, 0.0);
		whenShown(PlotConfigDialog.class, d -> {
			d.titleTextField.setText("DUT 100 MHz");
			d.legendCheckBox.setSelected(true);
			d.xScaleComboBox.setSelectedItem(eScale.LIN);
			d.xAutoRangeCheckBox.setSelected(false);
			d.xMinTextField.setText("10");
			d.xMaxTextField.setText("1e6");
			d.smoothingApertureSlider.setValue(2);
			d.okButton.doClick();
		});
		dialog.showSettingsDialog(panel);

		assertEquals("DUT 100 MHz", panel.getPlotTitle());
		assertTrue(c.showLegend);
		assertEquals(0.01, c.smoothingAperture, 0);
		assertEquals(new Range(10, 1e6), c.xRange());
		assertEquals(eScale.LIN, panel.getCurrentAxes().xScale);
		assertEquals(new Range(10, 1e6), panel.getCurrentAxes().xRange);
	}

	@Test(timeout = 20000)
	public void sensitivityDialogQueuesMeasurementAndShowsItsResult() throws Exception {
		ThreadManager.clearMeasurementQueue();
		SensitivityCalibrationDialog dialog = new SensitivityCalibrationDialog(null);
		whenShown(SensitivityCalibrationDialog.class, d -> {
			d.measureAButton.doClick();
			// What plotSensitivity stores when the measurement ends (at 100 MHz).
			ConfigManager.getConfig().phn.setSens(Board.A, 1234.0);
			// The fields follow the config every 500 ms.
			new Thread(() -> {
				ThreadManager.sleepMs(1500);
				SwingUtilities.invokeLater(d.sendButton::doClick);
			}).start();
		});
		// Gui reads 1 as Cancel.
		assertTrue(dialog.showSettingsDialog() != 1);
		assertEquals(String.format("%.1f", 1234.0), dialog.sensAText.getText());

		Field queue = ThreadManager.class.getDeclaredField("measQueue");
		queue.setAccessible(true);
		assertTrue(((Collection<?>) queue.get(null)).contains(eMeasRequest.START_SENSITIVITYA));
		ThreadManager.clearMeasurementQueue();
	}
}
