/*
 * Opens the program's main window on the event thread, connected to a fixed instrument, and drives
 * the Start buttons of two tabs. Each queued request is taken off the queue and run directly,
 * instead of being left for ThreadManager's thread. Setup saves the configuration fields, tune
 * range and phase-shifter mode that the tests change. Teardown writes them back, clears the
 * measurement queue, disconnects and installs an empty device. measure reaches ThreadManager's
 * private queue and measurement object, and PlotPanel's private trace list, through reflection, so
 * those field names must match.
 */
package dorrito.apph.meas.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorrito.apph.ProgramUnderTest;
import dorrito.apph.config.CalibManager;
import dorrito.apph.config.CalibManager.PhaseShifter;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.Reference.Ref;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.TabTest;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import javax.swing.JTabbedPane;

import org.jfree.data.Range;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Absolute phase noise with an external reference and additive phase noise with the analog-tune
 * phase shifter, each started with the tab's Start button in the program's window and run as its
 * measurement thread runs the queued request, against the instrument stand-in at 127.0.0.2:18.
 */
public class ReferenceAndPhaseShifterTest {

	private static Gui gui;
	private static JTabbedPane tabs;
	/**
	 * Holds the configuration values that setup copies and teardown writes back.
	 */
	private static final Config saved = new Config();
	private static Range savedTuneRange;
	private static PhaseShifter savedShifter;

	@BeforeClass
	public static void connectAndOpenWindow() throws Exception {
		ConnectionManager.setCurrentDevice("127.0.0.2");
		assertTrue("stand-in at 127.0.0.2:18 not reachable", ConnectionManager.isConnected());
		Config c = ConfigManager.getConfig();
		saved.frequency = c.frequency;
		saved.autoFreq = c.autoFreq;
		saved.nIter = c.nIter;
		saved.offsetFreqMin = c.offsetFreqMin;
		saved.offsetFreqMax = c.offsetFreqMax;
		savedTuneRange = CalibManager.analogTuneRange;
		savedShifter = CalibManager.phaseshiftMode;
		gui = ProgramUnderTest.onEdt(() -> new Gui());
		ConfigManager.setGui(gui);
		// The tab pane is a private Gui field, read by reflection so that measure can select tabs
		// by index.
		tabs = (JTabbedPane) field(Gui.class, "tabbedPane").get(gui);
	}

	@AfterClass
	public static void closeWindowAndDisconnect() throws Exception {
		ConfigManager.setGui(null);
		ProgramUnderTest.onEdt(() -> { gui.dispose(); return null; });
		Gui.gui = null;
		Gui.frame = null;
		Config c = ConfigManager.getConfig();
		c.frequency = saved.frequency;
		c.autoFreq = saved.autoFreq;
		c.nIter = saved.nIter;
		c.offsetFreqMin = saved.offsetFreqMin;
		c.offsetFreqMax = saved.offsetFreqMax;
		c.phn.refExtSensA = saved.phn.refExtSensA;
		c.phn.refExtSensB = saved.phn.refExtSensB;
		CalibManager.phaseshiftMode = savedShifter;
		CalibManager.analogTuneRange = savedTuneRange;
		ThreadManager.clearMeasurementQueue();
		ConnectionManager.disconnect();
		ConnectionManager.setCurrentDevice(new APDevice());
	}

	/**
	 * Looks up a declared field, private or not, and makes it accessible; it throws
	 * NoSuchFieldException if the name does not exist.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** One iteration from 100 Hz to 100 kHz at the stand-in's 100 MHz DUT, no frequency search. */
	private static void smallSettings() {
		Config c = ConfigManager.getConfig();
		c.autoFreq = false;
		c.frequency = 100e6;
		c.nIter = 1;
		c.offsetFreqMin = 100;
		c.offsetFreqMax = 1e5;
	}

	/**
	 * Shows the tab, clicks its Start button and runs the queued request as ThreadManager's
	 * measurement thread does; returns the tab's trace once the measurement has ended.
	 */
	@SuppressWarnings("unchecked")
	private static List<PlotDataset> measure(int tabIndex) throws Exception {
		// measQueue is static, so get(null) reads it.
		LinkedBlockingDeque<eMeasRequest> queue = (LinkedBlockingDeque<eMeasRequest>) field(ThreadManager.class, "measQueue").get(null);
		Tab tab = ProgramUnderTest.onEdt(() -> {
			tabs.setSelectedIndex(tabIndex);
			return gui.getSelectedTab();
		});
		smallSettings();
		// Clearing the queue first makes the single poll below see only the request that the click
		// enqueues.
		queue.clear();
		ProgramUnderTest.onEdt(() -> { tab.getStartButton().doClick(); return null; });
		// Taking the request off the queue leaves the direct startMeasurement call to run it.
		assertEquals(eMeasRequest.START_MEASUREMENT, queue.pollFirst());
		MeasurementCommunication meas = (MeasurementCommunication) field(ThreadManager.class, "meas").get(null);
		meas.startMeasurement(eMeasRequest.START_MEASUREMENT);
		// With end set 60 s ahead, the first loop allows up to 5 s for the measurement to report
		// running, and the second allows up to 60 s from the start for it to stop.
		long end = System.currentTimeMillis() + 60000;
		while (!ThreadManager.isMeasurementRunning() && System.currentTimeMillis() < end - 55000)
			Thread.sleep(20);
		while (ThreadManager.isMeasurementRunning() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		// The state is captured before stopMeasurement, so the assertion reports whether the run
		// ended by itself, and the stop still happens when it did not.
		boolean running = ThreadManager.isMeasurementRunning();
		meas.stopMeasurement();
		assertFalse("measurement did not end", running);
		queue.clear();
		// the trace is drawn on the event thread
		return ProgramUnderTest.onEdt(() -> (List<PlotDataset>) field(PlotPanel.class, "traceDataset").get(tab.getPlotPanel()));
	}

	@Test(timeout = 90000)
	public void externalReferenceLocksAndPlots() throws Exception {
		Config c = ConfigManager.getConfig();
		// The first reference in the current configuration must already be external; the test does
		// not set it.
		assertEquals(Ref.EXTERNAL, c.phn.references[0].type);
		// the sensitivity of the bench's external oscillators as the user enters it
		c.phn.refExtSensA = 500;
		c.phn.refExtSensB = 700;
		List<PlotDataset> trace = measure(0);
		assertEquals(1, trace.size());
		assertTrue(trace.get(0).getData().getItemCount() > 100);
	}

	@Test(timeout = 90000)
	public void analogTuneFindsQuadratureAndPlots() throws Exception {
		// Teardown restores this mode from the value saved in setup.
		CalibManager.phaseshiftMode = PhaseShifter.ANALOG_TUNE;
		List<PlotDataset> trace = measure(1);
		assertEquals(1, trace.size());
		assertTrue(trace.get(0).getData().getItemCount() > 100);
	}
}
