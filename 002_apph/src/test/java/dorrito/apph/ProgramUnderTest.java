package dorrito.apph;

import static org.junit.Assert.assertTrue;

import dorrito.apph.config.CalibManager;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.PowerCalibManager;
import dorrito.apph.config.Reference.Ref;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.GainCalTab;
import dorrito.apph.gui.tabs.PowerCalTab;
import dorrito.apph.main.Main;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The program as Main starts it (with the proxy of the README's start command), once per test
 * JVM: connected to the instrument stand-in, its settings folder in a temporary home whose
 * start-up settings keep runs short (internal reference, 1 kHz - 100 kHz, one average, the
 * reference sensitivity a search would find), and with "-p -o": its pipe fallback runs one
 * measurement at start-up and writes pipeCsv.
 * Between test classes the program is parked, so that other tests find what they find without
 * it: no device, no Gui in ConfigManager, the settings as before, and ThreadManager queues that
 * no thread takes from.
 */
public final class ProgramUnderTest {

	public static File home, pipeCsv;
	private static Gui gui;
	private static Object measQueue, guiQueue, measComm;
	/**
	 * ThreadManager's MeasurementCommunication while parked: the program's 200 ms timer then
	 * skips its work (as on a test tab) and leaves the Gui windows of other tests alone.
	 */
	private static final MeasurementCommunication PARKED = new MeasurementCommunication() {
		@Override
		public boolean isTestMeasurement() {
			return Thread.currentThread().getName().startsWith("Timer-") || super.isTestMeasurement();
		}
	};
	private static File before;
	private static String userHome;
	private static Locale locale;

	private static Field field(String name) throws Exception {
		Field f = ThreadManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object guiField(String name) throws Exception {
		Field f = Gui.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(gui);
	}

	private static MeasurementCommunication meas() throws Exception {
		return (MeasurementCommunication) field("meas").get(null);
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	public static void waitFor(String what, long ms, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * Answers every dialog that shows with one of the given titles (pairs of title and answer)
	 * until the returned thread is interrupted: the answer is the text of the button to press, or
	 * of the list entry to choose before OK.
	 */
	public static Thread answer(final String... titleAnswer) {
		Thread t = new Thread(() -> {
			Set<Window> done = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
			try {
				for (;;) {
					for (Window w : Window.getWindows())
						for (int i = 0; i < titleAnswer.length; i += 2)
							if (w instanceof JDialog && w.isShowing() && titleAnswer[i].equals(((JDialog) w).getTitle()) && done.add(w))
								SwingUtilities.invokeLater(answerer(w, titleAnswer[i + 1]));
					done.removeIf(w -> !w.isShowing());
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static Runnable answerer(Window w, String answer) {
		return () -> {
			AbstractButton b = find(w, AbstractButton.class, answer);
			JComboBox<?> box = find(w, JComboBox.class, null);
			if (b == null && box != null) {
				for (int i = 0; i < box.getItemCount(); i++)
					if (String.valueOf(box.getItemAt(i)).contains(answer))
						box.setSelectedIndex(i);
				b = find(w, AbstractButton.class, "OK");
			}
			b.doClick();
		};
	}

	/** The first component of the type within c, with the given button text if text is not null. */
	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component comp : c.getComponents()) {
			if (type.isInstance(comp) && (text == null || text.equals(((AbstractButton) comp).getText())))
				return type.cast(comp);
			if (comp instanceof JMenu)
				comp = ((JMenu) comp).getPopupMenu();
			if (comp instanceof Container) {
				T t = find((Container) comp, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Clicks a menu item of the main window, later on the event thread, as its dialogs are modal. */
	public static void menu(String item) {
		SwingUtilities.invokeLater(() -> find(gui.getJMenuBar(), AbstractButton.class, item).doClick());
	}

	/** Selects the tab with the given title, as a click on it does, and returns it. */
	public static Tab selectTab(String title) throws Exception {
		return onEdt(() -> {
			JTabbedPane pane = find(gui.getContentPane(), JTabbedPane.class, null);
			pane.setSelectedIndex(pane.indexOfTab(title));
			return (Tab) pane.getSelectedComponent();
		});
	}

	/**
	 * Ticks "auto" on the absolute phase noise tab, as a user does after another job set the
	 * frequency, and waits until the periodic search shows the DUT frequency there.
	 */
	public static Tab searchDut(double mhz) throws Exception {
		Tab tab = selectTab("Absolute Phase Noise");
		onEdt(() -> { if (!tab.getAutoFrequencyCheckBox().isSelected()) tab.getAutoFrequencyCheckBox().doClick(); return null; });
		waitFor("the DUT at " + mhz + " MHz", 40000,
				() -> Math.abs(Double.parseDouble(onEdt(() -> tab.getFrequencyTextField().getText())) - mhz) < 1e-4);
		return tab;
	}

	/** Presses the button on the event thread and waits until the tab's measurement has ended. */
	public static void measure(Tab tab, AbstractButton button, long ms) throws Exception {
		onEdt(() -> { button.doClick(); return null; });
		waitFor("start", ms, () -> "Stop".equals(tab.getStartButton().getText()));
		waitFor("end", ms, () -> "Start".equals(tab.getStartButton().getText()));
	}

	/** The live trace the tab's plot draws (drawn before the stored traces), or null. */
	public static XYSeries liveTrace(Tab tab) throws Exception {
		return onEdt(() -> {
			XYSeriesCollection c = (XYSeriesCollection) tab.getPlotPanel().getChartPanel().getChart().getXYPlot().getDataset();
			return c.getSeriesCount() > tab.getPlotPanel().getPlots().size() ? c.getSeries(0) : null;
		});
	}

	/** Deletes the live trace, presses Start and returns the trace the run leaves in the plot. */
	public static XYSeries runToTrace(String tabTitle) throws Exception {
		Tab tab = selectTab(tabTitle);
		onEdt(() -> { tab.getPlotPanel().clearTrace(); return null; });
		measure(tab, tab.getStartButton(), 60000);
		waitFor("the trace", 5000, () -> liveTrace(tab) != null);
		XYSeries s = liveTrace(tab);
		assertTrue(s.getItemCount() > 10);
		return s;
	}

	private static void setProxy(boolean on) {
		if (on) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "18080");
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	public static synchronized Gui start() throws Exception {
		userHome = System.getProperty("user.home");
		locale = Locale.getDefault();
		setProxy(true);
		if (gui == null) {
			home = Files.createTempDirectory("apph-home").toFile();
			FileUtils.forceDeleteOnExit(home);
			pipeCsv = new File(home, "pipe.csv");
			System.setProperty("user.home", home.getPath());
			before = new File(home, "before.xml");
			ConfigManager.saveToXML(before);
			Config c = ConfigManager.getConfig();
			c.offsetFreqMin = 1e3;
			c.offsetFreqMax = 1e5;
			c.nIter = 1;
			c.refMeas = RefMeas.XCORR;
			c.phn.references[0].setType(Ref.INTERNAL_IS6G, Board.A);
			c.phn.references[1].setType(Ref.INTERNAL_IS6G, Board.B);
			c.phn.refIntSensA = c.phn.refIntSensB = 1000;
			ConfigManager.initializeSettingsDir();
			ConfigManager.saveToXML(ConfigManager.getStartupFile());
			ConfigManager.loadFromXML(before);

			// a program starts with empty queues (tests that ran measurements leave requests)
			((Collection<?>) field("guiQueue").get(null)).clear();
			ThreadManager.clearMeasurementQueue();
			ConnectionManager.setCurrentDevice("127.0.0.2");
			Thread pipeError = answer("Error connecting to Pipe.", "OK");
			Main.main(new String[] { "-e", "-p", "-o", pipeCsv.getPath() });
			Callable<Boolean> pipe = () -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Pipe"));
			waitFor("the pipe", 60000, pipe);
			waitFor("the pipe's end", 60000, () -> !pipe.call());
			pipeError.interrupt();
			gui = Gui.gui;
			measQueue = field("measQueue").get(null);
			guiQueue = field("guiQueue").get(null);
			measComm = field("meas").get(null);
		} else {
			System.setProperty("user.home", home.getPath());
			Locale.setDefault(Locale.US);
			ConnectionManager.setCurrentDevice("127.0.0.2");
			field("measQueue").set(null, measQueue);
			field("guiQueue").set(null, guiQueue);
			field("meas").set(null, measComm);
			Gui.gui = gui;
			Gui.frame = gui;
			ConfigManager.setGui(gui);
			// Gui windows that other tests built took over what the program has once: the tabs
			// the managers serve and the DEBUG menu
			PowerCalibManager.initialize((PowerCalTab) guiField("powerCalTab"));
			CalibManager.setCalibTab((GainCalTab) guiField("gainCalTab"));
			CalibManager.setResidualTab((AdditivePhNTab) guiField("rphnTab"));
			onEdt(() -> gui.getJMenuBar().add(Gui.getDebugMenu()));
			ConfigManager.loadFromXML(ConfigManager.getStartupFile());
			resume();
			onEdt(() -> { gui.setVisible(true); return null; });
		}
		return gui;
	}

	/**
	 * Stops the measurement thread and keeps the periodic search from starting again (until
	 * resume), so that a test can talk to the device on the connection the program shares.
	 */
	public static void quiesce() throws Exception {
		MeasurementCommunication m = meas();
		m.enablePeriodicFreqSearchEntries = false;
		ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
		Callable<Boolean> idle = () -> ((LinkedBlockingDeque<?>) measQueue).isEmpty() && ((LinkedBlockingQueue<?>) guiQueue).isEmpty()
				&& !m.getCurrentMeasurement().isRunning();
		// idle twice, 300 ms apart: a request just taken has started its measurement by then
		waitFor("the measurement thread to idle", 30000, () -> {
			if (!idle.call())
				return false;
			Thread.sleep(300);
			return idle.call();
		});
	}

	public static void resume() throws Exception {
		meas().enablePeriodicFreqSearchEntries = true;
	}

	/** Parks the program: see the class comment. */
	public static synchronized void park() throws Exception {
		try {
			if (measComm != null)
				parkProgram();
		} finally {
			ConnectionManager.setCurrentDevice(new APDevice());
			System.setProperty("user.home", userHome);
			Locale.setDefault(locale);
			setProxy(false);
		}
	}

	private static void parkProgram() throws Exception {
		quiesce();
		field("measQueue").set(null, new LinkedBlockingDeque<eMeasRequest>());
		field("guiQueue").set(null, new LinkedBlockingQueue<Object>());
		field("meas").set(null, PARKED);
		onEdt(() -> { gui.setVisible(false); return null; });
		ConfigManager.setGui(null);
		Gui.gui = null;
		Gui.frame = null;
		ConfigManager.loadFromXML(before);
		ConfigManager.continuousMeasurement = false;
		ConfigManager.autoImport = false;
		ConfigManager.forceNoPrescaler = false;
	}
}
