package dorrito.apph.gui.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dorrito.apph.ProgramUnderTest;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.Reference.Ref;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.TabTest;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jfree.data.Range;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the modal dialogs as a user would: once a dialog is showing, its fields are set and its
 * button is pressed on the event thread, and the test checks what the dialog's caller reads or
 * what reached the instrument stand-in (127.0.0.2:18), connected as the device dialog's "Manual IP" does.
 */
public class DialogResultTest {

	private static final String SERIAL = "211-013101500-0042";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Gui gui;

	private static void connect() {
		ConnectionManager.setCurrentDevice("127.0.0.2");
		assertTrue("stand-in at 127.0.0.2:18 not reachable", ConnectionManager.isConnected());
	}

	/** The main window (not shown), whose menu items open the dialogs. */
	@BeforeClass
	public static void connectAndBuildMainWindow() throws Exception {
		connect();
		gui = ProgramUnderTest.onEdt(() -> new Gui());
	}

	@AfterClass
	public static void disconnect() throws Exception {
		ConnectionManager.setCurrentDevice(new APDevice());
		ThreadManager.clearMeasurementQueue();
		Gui.gui = null;
		Gui.frame = null;
		ProgramUnderTest.onEdt(() -> { gui.dispose(); return null; });
	}

	/** Chooses the main window's menu item with the given label. */
	private static void menu(String label) {
		JMenuItem item = item(gui.getAPMenuBar(), label);
		assertNotNull(label, item);
		item.doClick();
	}

	private static JMenuItem item(MenuElement e, String label) {
		for (MenuElement k : e.getSubElements()) {
			if (k instanceof JMenuItem && label.equals(((JMenuItem) k).getText()))
				return (JMenuItem) k;
			JMenuItem i = item(k, label);
			if (i != null)
				return i;
		}
		return null;
	}

	/** Runs action on the event thread once a window of the given type, or one holding such a component, is showing. */
	public static <T extends Component> void whenShown(final Class<T> type, final Consumer<T> action) {
		Thread t = new Thread(() -> {
			for (;;) {
				for (final Window w : Window.getWindows()) {
					List<T> l = type.isInstance(w) ? List.of(type.cast(w)) : find(w, type);
					if (w.isShowing() && !l.isEmpty()) {
						// a modal dialog shown from another thread than the event thread is visible
						// a moment before it waits; closing it in that moment leaves it waiting
						ThreadManager.sleepMs(200);
						SwingUtilities.invokeLater(() -> action.accept(l.get(0)));
						return;
					}
				}
				ThreadManager.sleepMs(20);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** The components of the given type below c, in the order they were added. */
	public static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				l.add(type.cast(k));
			if (k instanceof Container)
				l.addAll(find((Container) k, type));
		}
		return l;
	}

	/** Presses the button with the given label below c. */
	public static void click(Container c, String label) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (label.equals(b.getText())) {
				b.doClick();
				return;
			}
		throw new AssertionError("no button " + label);
	}

	/** The instrument stand-in's reply to the query that ends the given lines, sent on a connection of its own. */
	public static String standIn(String query) throws Exception {
		try (Socket s = new Socket("127.0.0.2", 18)) {
			OutputStream out = s.getOutputStream();
			out.write((query + "\n").getBytes(StandardCharsets.US_ASCII));
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine().trim();
		}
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
		ConfigManager.specLineList.clear();
	}

	@Test(timeout = 20000)
	public void serialNumberReachesTheInstrument() throws Exception {
		try {
			whenShown(SetSerialNumberDialog.class, d -> {
				d.newSerialTextField.setText("211-013101500-0043");
				d.okButton.doClick();
			});
			menu("Set Serial Number");
			assertTrue(standIn("*IDN?").contains(",211-013101500-0043,"));
			// the new serial takes effect on the next connection
			assertFalse(ConnectionManager.isConnected());
		} finally {
			standIn("DIAG:SN x," + SERIAL + "\n*IDN?");
			connect();
		}
	}

	@Test(timeout = 20000)
	public void updateCheckOffersTheVersionOfTheWebStandIn() throws Exception {
		// the web stand-in advertises 1.2.19, newer than this 1.2.18
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "18080");
		try {
			AtomicReference<Object> offer = new AtomicReference<Object>();
			whenShown(JOptionPane.class, p -> {
				offer.set(p.getMessage());
				click(p, "No");
			});
			menu("Check for GUI Update");
			assertEquals("There is a new version available (1.2.19). Do you want to update the GUI?", offer.get());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			// the file the installer would be downloaded to
			new File(OEMManager.getTemporaryFolder(), "temp.exe").delete();
		}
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
		Config defaults = new Config();
		c.title = defaults.phn.plot.title;
		c.showLegend = defaults.phn.plot.showLegend;
		c.smoothingAperture = defaults.phn.plot.smoothingAperture;
		c.xScale = defaults.phn.plot.xScale;
		c.xAutoRange = defaults.phn.plot.xAutoRange;
	}

	/** Debug > Sensitivity Calibration: Measure A runs the sensitivity search, Send writes its result. */
	@Test(timeout = 60000)
	public void sensitivityDialogSendsWhatTheMeasurementFound() throws Exception {
		ThreadManager.clearMeasurementQueue();
		Field queue = ThreadManager.class.getDeclaredField("measQueue");
		queue.setAccessible(true);
		Collection<?> requests = (Collection<?>) queue.get(null);
		MeasurementCommunication meas = new MeasurementCommunication();
		// the stand-in simulates the internal reference only, centred at 7 V of its 0..15 V
		Config c = ConfigManager.getConfig();
		Ref ref = c.phn.references[0].type;
		c.phn.references[0].setType(Ref.INTERNAL_IS6G, Board.A);
		c.phn.refA_intvTuneMax = 15;
		AtomicReference<String> shown = new AtomicReference<String>();
		whenShown(SensitivityCalibrationDialog.class, d -> {
			d.measureAButton.doClick();
			new Thread(() -> {
				// the measurement thread's part: take the request and run it to its end
				if (requests.remove(eMeasRequest.START_SENSITIVITYA))
					meas.startMeasurement(eMeasRequest.START_SENSITIVITYA);
				while (meas.getCurrentMeasurement() != eMeasRequest.START_SENSITIVITYA)
					ThreadManager.sleepMs(20);
				while (meas.getCurrentMeasurement().isRunning())
					ThreadManager.sleepMs(50);
				// the fields follow the config every 500 ms
				ThreadManager.sleepMs(1200);
				SwingUtilities.invokeLater(() -> {
					shown.set(d.sensAText.getText());
					d.sendButton.doClick();
				});
			}).start();
		});
		try {
			menu("Sensitivity Calibration");
			// the stand-in's reference tunes 1000 Hz/V
			assertEquals(1000, Double.parseDouble(shown.get()), 50);
			assertEquals(Double.parseDouble(shown.get()), Double.parseDouble(standIn("CONF:NOIS:BOAR A\nFM:SENS?")), 1e-9);
		} finally {
			ConnectionManager.sendCommand(Board.Both, Cmd.INTERNAL_SENS, "1000");
			ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A");
			c.phn.setSens(Board.A, new Config().phn.getSens(Board.A));
			c.phn.references[0].setType(ref, Board.A);
			c.phn.refA_intvTuneMax = new Config().phn.refA_intvTuneMax;
		}
	}

	/** Device > Network configuration shows the instrument's settings and sends the edited ones. */
	@Test(timeout = 20000)
	public void networkConfigurationReachesTheInstrument() throws Exception {
		String[] before = new String[4];
		String[] q = {"IP", "SUBN", "GATE", "CONF"};
		for (int i = 0; i < 4; i++)
			before[i] = standIn("SYST:COMM:LAN:" + q[i] + "?");
		AtomicReference<String> shown = new AtomicReference<String>();
		whenShown(NetworkConfigDialog.class, d -> {
			List<JTextComponent> f = find(d, JTextComponent.class);
			shown.set(f.get(0).getText() + "." + f.get(1).getText() + "." + f.get(2).getText() + "." + f.get(3).getText());
			f.get(3).setText("22");
			f.get(5).setText("255");
			f.get(11).setText("9");
			click(d, "DHCP");
			click(d, "Apply");
		});
		try {
			menu("Network Configuration");
			assertEquals("127.0.0.2", shown.get());
			assertEquals("\"127.0.0.22\"", standIn("SYST:COMM:LAN:IP?"));
			assertEquals("\"255.255.0.0\"", standIn("SYST:COMM:LAN:SUBN?"));
			assertEquals("\"127.0.0.9\"", standIn("SYST:COMM:LAN:GATE?"));
			assertEquals("DHCP", standIn("SYST:COMM:LAN:CONF?"));
		} finally {
			Cmd[] c = {Cmd.IP, Cmd.SUBNET, Cmd.GATEWAY, Cmd.DHCP};
			for (int i = 0; i < 4; i++)
				ConnectionManager.sendCommand(Board.NONE, c[i], before[i]);
		}
	}

	/** Debug > AM & Loop Calibration and Debug > Power Calibration: Send writes the device table. */
	@Test(timeout = 20000)
	public void singleValueAndPowerCalibrationSendReachTheInstrument() throws Exception {
		String old = ConnectionManager.getCalibrationTable(false);
		try {
			whenShown(SingleValueCalibrationDialog.class, d -> {
				List<JTextComponent> f = find(d, JTextComponent.class);
				f.get(0).setText("2.5");
				f.get(2).setText("1.234");
				f.get(7).setText("3.25");
				click(d, "Send");
			});
			menu("AM & Loop Calibration");
			String table = ConnectionManager.getCalibrationTable(false);
			// loop factors and counter as the fields show them, with three decimals
			assertTrue(table, table.contains("33001;2.5;0.0;1.234;1.000;1.000;1.000;1.000;3.250\n"));

			whenShown(PowerCalibrationDialog.class, d -> {
				find(d, JTextComponent.class).get(0).setText("10e6;1.5\n30e9;-0.5\n");
				click(d, "Send");
			});
			menu("Power Calibration");
			table = ConnectionManager.getCalibrationTable(false);
			assertTrue(table, table.contains("33002;10000000;30000000000\n0;1.50;-0.50\n0;1.0;1.0"));
			// the other blocks stay as they were
			assertTrue(table, table.contains("33001;2.5;"));
			assertTrue(table, table.contains("33000;0;1000.00;10000000.00\n"));
		} finally {
			ConnectionManager.sendCalibrationTable(old, false);
			ConfigManager.setCalTable(old);
		}
	}

	/** Device > Upload Calibration File: confirm, choose the .cal file, the device holds its table. */
	@Test(timeout = 20000)
	public void uploadedCalibrationFileReachesTheInstrument() throws Exception {
		String old = ConnectionManager.getCalibrationTable(false);
		String table = old.replace("33002;10000000;30000000000\n0;0.00;0.00", "33002;10000000;30000000000\n0;2.00;-1.00");
		assertTrue(table.contains("0;2.00;-1.00"));
		File cal = tmp.newFile("device.cal");
		Files.write(cal.toPath(), table.getBytes(StandardCharsets.US_ASCII));
		AtomicReference<Object> result = new AtomicReference<Object>();
		whenShown(JOptionPane.class, p -> {
			click(p, "OK");
			whenShown(JFileChooser.class, fc -> {
				fc.setSelectedFile(cal);
				fc.approveSelection();
				whenShown(JOptionPane.class, r -> {
					result.set(r.getMessage());
					click(r, "OK");
				});
			});
		});
		try {
			menu("Upload Calibration File");
			assertEquals("Calibration upload successful.", result.get());
			assertEquals(table, ConnectionManager.getCalibrationTable(false));
			// the device dates the write
			Calibration.dateFormat.parse(ConnectionManager.getCalibrationWriteDateStr());
		} finally {
			ConnectionManager.sendCalibrationTable(old, false);
		}
	}

	/** Debug > Save Current Calibration File: the device's table as .cal file. */
	@Test(timeout = 20000)
	public void savedCalibrationFileHoldsTheDeviceTable() throws Exception {
		whenShown(JFileChooser.class, fc -> {
			fc.setSelectedFile(new File(tmp.getRoot(), "saved"));
			fc.approveSelection();
		});
		menu("Save Current Calibration File");
		String saved = new String(Files.readAllBytes(new File(tmp.getRoot(), "saved.cal").toPath()), StandardCharsets.US_ASCII);
		String device = ConnectionManager.getCalibrationTable(false);
		assertTrue(saved, saved.contains("33002;10000000;30000000000\n0;0.00;0.00\n0;1.0"));
		assertEquals(new Calibration(device).convertToString(false), new Calibration(saved).convertToString(false));

		// a file that cannot be written is reported
		tmp.newFolder("blocked.cal");
		AtomicReference<Object> result = new AtomicReference<Object>();
		whenShown(JFileChooser.class, fc -> {
			fc.setSelectedFile(new File(tmp.getRoot(), "blocked"));
			fc.approveSelection();
			whenShown(JOptionPane.class, r -> {
				result.set(r.getMessage());
				click(r, "OK");
			});
		});
		menu("Save Current Calibration File");
		assertEquals("The calibration file could not be saved.", result.get());
	}

	private static long[] modeFile() throws Exception {
		try (DataInputStream in = new DataInputStream(new FileInputStream(ConfigManager.getExtendedModeFile()))) {
			return new long[] {in.readLong(), in.readLong()};
		}
	}

	/** Help > Activate Extended Mode behind its password, Debug > Deactivate, each read back from the mode file at the next start. */
	@Test(timeout = 20000)
	public void extendedModeFollowsThePasswordAndTheModeFile() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		// the window gets and loses the calibration tabs with the mode
		ConfigManager.setGui(gui);
		try {
			APVersionControl.init();
			assertFalse(APVersionControl.debugVersion);

			whenShown(ActivateDebugDialog.class, d -> {
				find(d, JTextComponent.class).get(0).setText("wrong");
				click(d, "Ok");
			});
			menu("Activate Extended Mode");
			APVersionControl.init();
			assertFalse(APVersionControl.debugVersion);

			whenShown(ActivateDebugDialog.class, d -> {
				find(d, JTextComponent.class).get(0).setText("DEBUG_PASSWORD_1");
				click(d, "Ok");
			});
			menu("Activate Extended Mode");
			assertArrayEquals(new long[] {11235813213455L, 31415926535L}, modeFile());
			APVersionControl.setDebugVersion(false, false);
			APVersionControl.init();
			assertTrue(APVersionControl.debugVersion);
			assertTrue(Gui.getDebugMenu().isVisible());

			// left while a calibration tab is selected
			JTabbedPane tabs = ProgramUnderTest.find(gui.getContentPane(), JTabbedPane.class, null);
			ProgramUnderTest.onEdt(() -> {
				tabs.setSelectedIndex(tabs.indexOfTab("2. Cal:Power"));
				menu("Deactivate Extended Mode");
				return null;
			});
			assertEquals(4, tabs.getTabCount());
			assertEquals(0, tabs.getSelectedIndex());
			assertArrayEquals(new long[] {11235813213455L, 0L}, modeFile());
			APVersionControl.init();
			assertFalse(APVersionControl.debugVersion);
		} finally {
			APVersionControl.setDebugVersion(false, false);
			ConfigManager.setGui(null);
			System.setProperty("user.home", home);
		}
	}
}
