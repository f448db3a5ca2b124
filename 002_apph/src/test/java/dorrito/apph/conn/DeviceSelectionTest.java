/*
 * Tests device selection through ConnectionManager against an instrument at 127.0.0.2. One test
 * reads sample blocks on a second thread while the test thread queries the device, then
 * disconnects and expects that thread to end. The other tests drive the device chooser through
 * chooseManualIP. chooseManualIP runs userSelectDevice on its own thread, and the test answers the
 * dialog on the event thread once shown finds it. After each test, noDeviceLeft installs an empty
 * APDevice, so no connection carries over to the next test.
 */
package dorrito.apph.conn;

import static dorrito.apph.ProgramUnderTest.find;
import static dorrito.apph.ProgramUnderTest.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.tabs.PhaseNTab;
import dorrito.apph.gui.dialog.ChooseDeviceDialog;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Choosing a device (Device > Connect) and sharing its connection between threads, against the instrument stand-in
 * at 127.0.0.2:18.
 */
public class DeviceSelectionTest {

	/**
	 * The two serials differ in one digit. The window test switches the instrument from SERIAL to
	 * SERIAL_1F and swaps them back afterwards.
	 */
	private static final String SERIAL = "211-013101500-0042", SERIAL_1F = "211-014101500-0042";

	@After
	public void noDeviceLeft() {
		ConnectionManager.setCurrentDevice(new APDevice());
	}

	/** The periodic frequency search reads sample blocks on its thread while the event thread asks the device. */
	@Test(timeout = 30000)
	public void exchangesFromTwoThreadsDoNotDropTheConnection() throws Exception {
		ConnectionManager.setCurrentDevice("127.0.0.2");
		List<Integer> sizes = ConnectionManager.getBufferSizeList();
		AtomicInteger blocks = new AtomicInteger();
		Thread search = new Thread(() -> {
			// as Measurement reads a block: the sampling set-up, then the block
			while (ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_SAMP, "4096")
					&& ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_DIV, "1")
					&& ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_CHAN, "1")
					&& ConnectionManager.sampleBytes(4096, 1, 1) != null)
				blocks.incrementAndGet();
		});
		search.start();
		// Until three blocks are read, each query from this thread must return the same list it
		// returned before the search began.
		while (blocks.get() < 3)
			assertEquals(sizes, ConnectionManager.getBufferSizeList());
		assertTrue(ConnectionManager.isConnected());

		// closing waits for the block being read; the search then finds no connection, not a lost one
		ConnectionManager.disconnect();
		// The join is bounded, so a stuck search fails on the assertion below rather than on the
		// 30 s test timeout.
		search.join(10000);
		assertFalse("the search is held by the connection-interrupted warning", search.isAlive());
		// Disconnecting ends the connection but leaves the chosen device set.
		assertTrue(ConnectionManager.getCurrentDevice().isValid());
	}

	@Test(timeout = 30000)
	public void refusedManualIPIsToldAndLeavesNoDevice() throws Exception {
		Thread connect = chooseManualIP("127.0.0.9");
		// The connecting thread stays blocked until this dialog is disposed, so it is closed
		// before joining.
		JDialog told = shown(JDialog.class, d -> "Connection refused: 127.0.0.9".equals(d.getTitle()));
		SwingUtilities.invokeAndWait(told::dispose);
		connect.join(10000);
		assertFalse(ConnectionManager.isConnected());
		assertFalse(ConnectionManager.getCurrentDevice().isValid());
	}

	@Test(timeout = 30000)
	public void chosenDeviceRefreshesTheWindowAndItsTabs() throws Exception {
		Gui gui = onEdt(Gui::new);
		ConfigManager.setGui(gui);
		ConnectionManager.setCurrentDevice("127.0.0.2");
		// The chooser connects again, so the device then reports SERIAL_1F as its serial.
		ConnectionManager.sendCommand(Board.NONE, Cmd.SET_SERIAL, SERIAL + "," + SERIAL_1F);
		try {
			chooseManualIP("127.0.0.2").join(10000);
			assertEquals(SERIAL_1F, ConnectionManager.getCurrentDevice().getSerial());
			// The empty task runs only after tab updates already queued on the event thread, so
			// the checks below see them.
			SwingUtilities.invokeAndWait(() -> {});
			JTabbedPane tabs = find(gui, JTabbedPane.class, null);
			assertFalse("analog board 1F has no amplitude noise", tabs.isEnabledAt(2));
			PhaseNTab phn = find(gui, PhaseNTab.class, null);
			JComboBox<String> ref = phn.getSelectReferenceComboBox();
			assertEquals("Internal", ref.getItemAt(0));
			assertTrue(phn.getSupplyPanel().isVisible());
		} finally {
			// Restores the serial order the other tests expect.
			ConnectionManager.sendCommand(Board.NONE, Cmd.SET_SERIAL, SERIAL_1F + "," + SERIAL);
			ConfigManager.setGui(null);
			Gui.gui = null;
			SwingUtilities.invokeAndWait(gui::dispose);
		}
	}

	/** Device > Connect, "Manual IP" ticked with the address, Select; returns the thread that connects. */
	private static Thread chooseManualIP(String ip) throws Exception {
		Thread connect = new Thread(ConnectionManager::userSelectDevice);
		connect.start();
		// Any showing chooser qualifies, since only one is opened here.
		ChooseDeviceDialog chooser = shown(ChooseDeviceDialog.class, d -> true);
		// All three steps run in one event-thread task, in order: the box is ticked before the
		// address is typed and Select is pressed.
		SwingUtilities.invokeAndWait(() -> {
			find(chooser, JCheckBox.class, "Manual IP").doClick();
			find(chooser, JTextField.class, null).setText(ip);
			find(chooser, AbstractButton.class, "Select").doClick();
		});
		return connect;
	}

	/**
	 * Polls every 20 ms with no limit of its own, so only the caller's test timeout ends a wait
	 * for a window that never shows.
	 */
	private static <T extends Window> T shown(Class<T> type, Predicate<T> which) {
		for (;;) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && which.test(type.cast(w)))
					return type.cast(w);
			ThreadManager.sleepMs(20);
		}
	}

}
