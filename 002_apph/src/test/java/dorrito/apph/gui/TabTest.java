package dorrito.apph.gui;

import static dorrito.apph.ProgramUnderTest.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.Reference.Ref;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.dialog.DialogResultTest;
import dorrito.apph.gui.tabs.PhaseNTab;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingDeque;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;

import org.junit.Test;

public class TabTest {

	@SuppressWarnings("unchecked")
	private static LinkedBlockingDeque<eMeasRequest> measQueue() throws Exception {
		Field f = ThreadManager.class.getDeclaredField("measQueue");
		f.setAccessible(true);
		return (LinkedBlockingDeque<eMeasRequest>) f.get(null);
	}

	@Test
	public void startButtonQueuesStartAndStopsARunningMeasurement() throws Exception {
		Tab tab = onEdt(() -> new PhaseNTab(null));
		LinkedBlockingDeque<eMeasRequest> queue = measQueue();
		queue.clear();

		tab.getStartButton().doClick();
		assertEquals(eMeasRequest.START_MEASUREMENT, queue.pollFirst());

		tab.setStartMeasurement(true);
		tab.getStartButton().doClick();
		assertEquals(eMeasRequest.STOP, queue.pollFirst());
		assertTrue(queue.isEmpty());
	}

	@Test
	public void controlValuesReachConfigAndConfigReachesControls() throws Exception {
		Tab tab = onEdt(() -> new PhaseNTab(null));
		Config c = ConfigManager.getConfig();
		Config defaults = new Config();
		try {
			// a typed frequency (MHz) counts only without the automatic search
			tab.getAutoFrequencyCheckBox().setSelected(false);
			tab.getFrequencyTextField().setText("123.5");
			tab.getOffsetSlider().setLowerValueDouble(100);
			tab.getOffsetSlider().setUpperValueDouble(1e7);
			tab.getNIterationComboBox().setSelectedItem("20");
			tab.refreshConfig(c, GuiUpdate.ALL);
			assertFalse(c.autoFreq);
			assertEquals(123.5e6, c.frequency, 1e-3);
			assertEquals(100, c.offsetFreqMin, 0);
			assertEquals(1e7, c.offsetFreqMax, 0);
			assertEquals(20, c.nIter);

			// as after File > Settings > Load
			c.autoFreq = true;
			c.offsetFreqMin = 10;
			c.nIter = 2;
			onEdt(() -> { tab.refreshGUI(c, GuiUpdate.ALL); return null; });
			assertTrue(tab.getAutoFrequencyCheckBox().isSelected());
			assertEquals(10, tab.getOffsetSlider().getLowerValueDouble(), 0);
			assertEquals(1e7, tab.getOffsetSlider().getUpperValueDouble(), 0);
			assertEquals("2", tab.getNIterationComboBox().getSelectedItem());
		} finally {
			c.autoFreq = defaults.autoFreq;
			c.frequency = defaults.frequency;
			c.offsetFreqMin = defaults.offsetFreqMin;
			c.offsetFreqMax = defaults.offsetFreqMax;
			c.nIter = defaults.nIter;
		}
	}

	@Test
	public void savedInternalReferenceLoadsIntoATabWithoutReferenceListYet() throws Exception {
		// settings with an internal reference, loaded while no device is known, into a tab whose
		// reference list is first built by that load (as the additive tab's): it shows the
		// external reference instead of failing, which stopped the start-up
		Tab tab = onEdt(() -> new Tab(null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void setRefMeasurement(RefMeas refMeas) {
			}
		});
		Config c = ConfigManager.getConfig();
		Ref before = c.phn.references[0].type;
		try {
			c.phn.references[0].setType(Ref.INTERNAL_IS6G, Board.A);
			onEdt(() -> { tab.refreshGUI(c, GuiUpdate.ALL); return null; });
			assertEquals("External", tab.getSelectReferenceComboBox().getSelectedItem());
		} finally {
			c.phn.references[0].setType(before, Board.A);
		}
	}

	/**
	 * A run on the main window's tab as the threads drive it (GUI disabled, the DUT frequency
	 * search reported each round, GUI enabled when it stops): the status shows the repeated
	 * message once, and the loop-bandwidth "auto" box stays usable, closing the field while ticked.
	 */
	@Test(timeout = 30000)
	public void runShowsARepeatedStatusOnceAndLeavesTheAutoBandwidthBoxUsable() throws Exception {
		Gui gui = onEdt(Gui::new);
		ConfigManager.setGui(gui);
		try {
			Tab tab = gui.getSelectedTab();
			JCheckBox auto = tab.getAutoBandwidthCheckBox();
			assertTrue(auto.isSelected());
			assertFalse(tab.getBandwidthTextField().isEnabled());

			onEdt(() -> { gui.disableAll(); return null; });
			ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, Board.NONE);
			ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, Board.NONE);
			onEdt(() -> { gui.enableAll(); return null; });
			String status = "";
			for (JTextArea a : DialogResultTest.find(tab, JTextArea.class))
				status += a.getText();
			assertEquals(status, 1, status.split("DUT frequency search running", -1).length - 1);

			assertTrue(auto.isEnabled());
			auto.doClick();
			assertTrue(tab.getBandwidthTextField().isEnabled());
			auto.doClick();
			assertFalse(tab.getBandwidthTextField().isEnabled());
		} finally {
			ConfigManager.setGui(null);
			Gui.gui = null;
			Gui.frame = null;
			onEdt(() -> { gui.dispose(); return null; });
		}
	}
}
