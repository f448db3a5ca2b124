package dorrito.apph.config;

import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.Constraint;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Marker;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Spur;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.tabs.AMTab;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.BBTab;
import dorrito.apph.gui.tabs.FinalCalTab;
import dorrito.apph.gui.tabs.GainCalTab;
import dorrito.apph.gui.tabs.PowerCalTab;
import dorrito.apph.gui.tabs.SensitivityCalTab;
import dorrito.apph.gui.tabs.TestTab;
import dorrito.apph.security.APCrypto;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math.complex.Complex;

/**
 * Holds the one Config, the device calibration and the settings files, and forwards plot and
 * status requests to the Gui. Every Gui call is skipped while no Gui is set (the 200 ms timer,
 * the Gui's own constructor and APVersionControl.init come first).
 */
public class ConfigManager {

	public enum MeasurementType { PHN_MEASUREMENT, PHNTEST_MEASUREMENT, AM_MEASUREMENT, AM_TEST_MEASUREMENT, BB_MEASUREMENT, RPHN_MEASUREMENT }

	private static final Config config = new Config();
	private static Gui gui = null;
	private static boolean printingEnabled = true;

	/* measurement state shared by the measurement classes */
	public static double beatPower = -100;
	public static boolean beatValid = false;
	public static boolean continuousMeasurement = false;
	public static boolean autoImport = false;
	public static boolean forceNoPrescaler = false;
	public static boolean searchdone = false;
	public static boolean DoInit = true;
	public static boolean reset = true;
	public static double[] offset = {0, 0};
	public static double[] premeasPP = {0, 0};
	public static int selectedPlotPanel = 0;
	public static int additiveMeasurementSelection = 0;

	/* calibration of the connected device */
	public static Calibration cal = new Calibration(Calibration.Content.EMPTY);
	/** {frequency, correction} rows of the 33002 block (P = Pi - corr) */
	public static List<double[]> powerCalibration = new ArrayList<double[]>();
	public static double calibrationAMA = 0, calibrationAMB = 0;
	public static double calibrationLoopR = 1;
	public static double calibrationLoopC1 = 1, calibrationLoopC2 = 1, calibrationLoopC3 = 1, calibrationLoopC4 = 1;
	public static double calibrationCounter = 0;
	/** old (non-20G) gain table: per frequency {A[8], B[8]}, [0] = f, [1..7] = correction at 0..60 dB */
	private static ArrayList<double[][]> calTable = new ArrayList<double[][]>();

	/** points {f, level} of the spec line */
	public static List<double[]> specLineList = new ArrayList<double[]>();

	private static double[] jitterRange = {10, 1e6};
	private static final List<JTextField[]> jitterRangeFields = new ArrayList<JTextField[]>();
	private static ISample.eUnit currentSpurUnit = ISample.eUnit.dBc;
	private static final List<JComboBox> spurUnitBoxes = new ArrayList<JComboBox>();

	/** Fields of Config that are not user settings */
	private static final List<String> NOT_SAVED = Arrays.asList("currentDevice", "spec");

	public static Config getConfig() {
		return config;
	}

	public static void setGui(Gui g) {
		gui = g;
	}

	/**
	 * Pushes the config into the widgets. Runs at once on the event thread, otherwise it is queued
	 * there (measurement threads must not wait for the event thread).
	 */
	public static void refreshGui(final Config.GuiUpdate p) {
		final Gui g = gui;
		if (g == null)
			return;
		if (SwingUtilities.isEventDispatchThread()) {
			g.refreshGui(config, p);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					g.refreshGui(config, p);
				}
			});
		}
	}

	/**
	 * Reads the selected tab's widgets into the config before returning.
	 */
	public static void updateFromGui(Config.GuiUpdate p) {
		if (gui == null)
			return;
		gui.updateConfiguration(config, p);
	}

	public static MeasurementType getSelectedMeasurementType() {
		if (gui == null)
			return MeasurementType.PHN_MEASUREMENT;
		return gui.getSelectedMeasurementType();
	}

	/**
	 * Plot configuration of the selected tab; the calibration tabs share cal.plot.
	 */
	public static Config.PlotConfig getSelectedPlotConfig() {
		if (gui == null)
			return config.phn.plot;
		Object t = gui.getSelectedTab();
		if (t instanceof AMTab)				return config.amp.plot;
		if (t instanceof BBTab)				return config.bbn.plot;
		if (t instanceof AdditivePhNTab)	return config.rpn.plot;
		if (t instanceof TestTab)			return config.test.plot;
		if (t instanceof GainCalTab || t instanceof PowerCalTab || t instanceof SensitivityCalTab || t instanceof FinalCalTab)
			return config.cal.plot;
		return config.phn.plot;
	}

	public static void refreshLAF() {
		if (gui == null)
			return;
		SwingUtilities.updateComponentTreeUI(gui);
	}

	public static void setDebugMode(boolean debug) {
		if (gui == null)
			return;
		gui.setDebugMode(debug);
	}

	// ------------------------------------------------------------------------------------------
	// status line
	// ------------------------------------------------------------------------------------------

	public static void enablePrinting(boolean on) {
		printingEnabled = on;
	}

	public static void printMessage(eStat status, ConnectionManager.Board board, double... values) {
		if (gui == null || !printingEnabled)
			return;
		gui.printStatus(status, board, values);
	}

	public static void printRawMessage(String msg) {
		if (gui == null || !printingEnabled)
			return;
		gui.printRawStatus(msg);
	}

	// ------------------------------------------------------------------------------------------
	// plots
	// ------------------------------------------------------------------------------------------

	public static void setTrace(double[][] data, PlotInfo info, List<Spur> spurs) {
		if (gui != null) gui.setTrace(data, info, spurs);
	}

	public static void setShadowTrace(double[][] data, ISample.eUnit unit) {
		if (gui != null) gui.setShadowTrace(data, unit);
	}

	public static void setTimeTrace(double[][] data, APAxes axes, double ymin, double ymax, int index) {
		if (gui != null) gui.setTimeTrace(data, axes, ymin, ymax, index);
	}

	public static void setFreqTrace(double[][] f, double[][] p, double[][] tune, double low, double high) {
		if (gui != null) gui.setFreqTrace(f, p, tune, low, high);
	}

	public static void importTraceToPlots(int max) {
		if (gui != null) gui.importTrace(max);
	}

	public static void importTraceToPlots() {
		if (gui != null) gui.importTrace();
	}

	public static void clearPlots() {
		if (gui != null) gui.clearPlots();
	}

	/**
	 * Selects the first stored trace on the event thread, after a trace import queued there has
	 * run.
	 */
	public static void selectFirstTrace() {
		if (gui == null)
			return;
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(gui::selectFirstTrace);
			} catch (Exception e) {
				Log.exception(e);
			}
			return;
		}
		gui.selectFirstTrace();
	}

	public static void refreshPlot() {
		if (gui != null) gui.refreshPlot();
	}

	public static void savePlotToCSV(String path) {
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		if (gui != null) gui.savePlotToCSV(path);
	}

	public static void savePlotToPNG(String path) {
		if (gui != null) gui.savePlotToPNG(path);
	}

	public static void saveTimeChartToPNG(String path) {
		if (gui != null) gui.saveTimePlotToPNG(path);
	}

	public static void setPlotMarkers(List<Marker> markers) {
		if (gui != null) gui.setPlotMarkers(markers);
	}

	public static void clearTimePanelConstraints() {
		if (gui != null) gui.clearTimePanelConstraints();
	}

	public static void addTimePanelConstraint(Constraint c) {
		if (gui != null) gui.addTimePanelConstraint(c);
	}

	/**
	 * The points are copied, so the caller's list (e.g. from Arrays.asList) is never cleared.
	 */
	public static void setPlotSpecLine(List<double[]> points) {
		specLineList.clear();
		specLineList.addAll(points);
		refreshSpecLine();
	}

	/**
	 * The spec line levels are in the y unit of the selected plot configuration.
	 */
	public static void refreshSpecLine() {
		if (gui != null) gui.setSpecLine(specLineList, getSelectedPlotConfig().yUnit);
	}

	// ------------------------------------------------------------------------------------------
	// values shared by all plot panels
	// ------------------------------------------------------------------------------------------

	public static double[] getJitterRange() {
		return jitterRange;
	}

	public static void setJitterRange(double min, double max) {
		jitterRange = new double[] {min, max};
		for (JTextField[] fields : jitterRangeFields) {
			fields[0].setText(String.format("%.1f", min));
			fields[1].setText(String.format("%.1f", max));
		}
	}

	public static void addJitterRangeList(JTextField[] fields) {
		jitterRangeFields.add(fields);
	}

	public static ISample.eUnit getCurrentSpurUnit() {
		return currentSpurUnit;
	}

	/**
	 * Only boxes showing another unit are changed, so their listeners do not call back forever.
	 */
	public static void setCurrentSpurUnit(ISample.eUnit u) {
		currentSpurUnit = u;
		for (JComboBox box : spurUnitBoxes) {
			if (box.getSelectedItem() != u)
				box.setSelectedItem(u);
		}
	}

	public static void addSpurUnitList(JComboBox box) {
		spurUnitBoxes.add(box);
	}

	// ------------------------------------------------------------------------------------------
	// device calibration
	// ------------------------------------------------------------------------------------------

	/**
	 * Takes the device's calibration table: cal, the single values (defaults when the 33001 block
	 * is missing), the power rows and the old-format gain table. Null or "" means no table.
	 */
	public static void setCalTable(String table) {
		if (table == null)
			table = "";
		cal = new Calibration(table);

		double[] single = cal.getSingleCal();
		if (single == null) {
			single = new Calibration(Calibration.Content.EMPTY).getSingleCal();
		}
		calibrationAMA = single[0];
		calibrationAMB = single[1];
		calibrationLoopR = single[2];
		calibrationLoopC1 = single[3];
		calibrationLoopC2 = single[4];
		calibrationLoopC3 = single[5];
		calibrationLoopC4 = single[6];
		calibrationCounter = single[7];

		powerCalibration.clear();
		if (cal.getPowerCal() != null) {
			for (double[] row : cal.getPowerCal())
				powerCalibration.add(new double[] {row[0], row[1]});
		}

		calTable = convertStringToCalTable(table);
	}

	/**
	 * Parses the old 33000 block: "33000;0;f1;...;fn", then for 0, 10, ..., 60 dB a line for
	 * board A and one for board B, each "0;gain;c1;...;cn". Other blocks are skipped; a table that
	 * does not parse gives an empty list.
	 */
	public static ArrayList<double[][]> convertStringToCalTable(String table) {
		ArrayList<double[][]> result = new ArrayList<double[][]>();
		if (table == null)
			return result;
		String[] lines = table.split("[\\r\\n]+");
		try {
			for (int i = 0; i < lines.length; i++) {
				String[] head = lines[i].trim().split(";");
				if (!head[0].equals(Calibration.MARKER_GAIN))
					continue;
				for (int k = 2; k < head.length; k++) {
					double[][] entry = new double[2][8];
					entry[0][0] = Double.parseDouble(head[k]);
					entry[1][0] = entry[0][0];
					result.add(entry);
				}
				// line j: gain stage j/2, board A for even j and B for odd j
				for (int j = 0; j < 14 && i + 1 + j < lines.length && lines[i + 1 + j].trim().startsWith("0;"); j++) {
					String[] values = lines[i + 1 + j].trim().split(";");
					for (int k = 2; k < head.length; k++)
						result.get(k - 2)[j % 2][1 + j / 2] = Double.parseDouble(values[k]);
				}
				break;
			}
		} catch (Exception e) {
			Log.e("calibration table readout failed: %s", e.getMessage());
			result.clear();
		}
		return result;
	}

	/**
	 * Inverse of convertStringToCalTable.
	 */
	public static String convertCalTableToString(ArrayList<double[][]> table) {
		StringBuilder str = new StringBuilder(Calibration.MARKER_GAIN + ";0");
		for (double[][] entry : table)
			str.append(String.format(";%.2f", entry[0][0]));
		for (int g = 0; g < 7; g++) {
			for (int b = 0; b < 2; b++) {
				str.append(String.format("\n0;%d", g * 10));
				for (double[][] entry : table)
					str.append(String.format(";%.1f", entry[b][1 + g]));
			}
		}
		return str.toString();
	}

	/**
	 * Returns oldTable with its block for marker replaced by newTable's block for marker; the other
	 * blocks of oldTable are kept.
	 */
	public static String getMergedCalTable(String marker, String oldTable, String newTable) {
		if (oldTable == null || oldTable.trim().isEmpty())
			return newTable;
		StringBuilder block = new StringBuilder();
		boolean inBlock = false;
		for (String line : newTable.split("[\\r\\n]+")) {
			String first = line.split(";")[0].trim();
			if (!first.equals("0"))
				inBlock = first.equals(marker);
			if (inBlock)
				block.append(line).append("\n");
		}
		return Calibration.getMergedCalString(oldTable, block.toString());
	}

	public static String getDefaultCalibTable() {
		return readTableFromFile(new File("ressources/calibration.txt"));
	}

	/**
	 * Old-format table with zero corrections at 100 Hz and 60 MHz.
	 */
	public static String getEmptyCalibTable() {
		ArrayList<double[][]> table = new ArrayList<double[][]>();
		table.add(new double[][] {{100, 0, 0, 0, 0, 0, 0, 0}, {100, 0, 0, 0, 0, 0, 0, 0}});
		table.add(new double[][] {{6e7, 0, 0, 0, 0, 0, 0, 0}, {6e7, 0, 0, 0, 0, 0, 0, 0}});
		return convertCalTableToString(table);
	}

	public static String readTableFromFile(File f) {
		try {
			return FileUtils.readFileToString(f, Charset.defaultCharset());
		} catch (Exception e) {
			Log.e("could not read %s", f);
			return "";
		}
	}

	/**
	 * Correction in dB of the old-format table at the nearest gain stage, interpolated linearly
	 * in f and held at the ends; 0 without a table.
	 */
	public static double getCorrectionFromCalTable(ConnectionManager.Board b, double gain, double f) {
		ArrayList<double[][]> table = calTable;
		if (table.isEmpty())
			return 0;
		int board = (b == ConnectionManager.Board.B) ? 1 : 0;
		int col = 1 + (int) Math.round(gain / 10);
		col = Math.max(1, Math.min(7, col));
		if (f <= table.get(0)[board][0])
			return table.get(0)[board][col];
		for (int i = 0; i < table.size() - 1; i++) {
			double f1 = table.get(i)[board][0];
			double f2 = table.get(i + 1)[board][0];
			if (f1 <= f && f <= f2) {
				double y1 = table.get(i)[board][col];
				double y2 = table.get(i + 1)[board][col];
				return (y2 * (f - f1) + y1 * (f2 - f)) / (f2 - f1);
			}
		}
		return table.get(table.size() - 1)[board][col];
	}

	/**
	 * Applies the gain correction to the FFT bins in place; bin i lies at (i+1)*fs/nFFT.
	 */
	public static void correctFromCalTable(ConnectionManager.Board b, double gain, int nFFT, double fs, Complex[] fft) {
		if (calTable.isEmpty())
			return;
		for (int i = 0; i < fft.length; i++) {
			double corr = getCorrectionFromCalTable(b, gain, (i + 1) * fs / nFFT);
			fft[i] = fft[i].multiply(Math.pow(10, -corr / 20));
		}
	}

	public static double calibratePower(double freq, boolean gainPathSelected, double rawDbm) {
		return cal.calibratePower(freq, gainPathSelected, rawDbm);
	}

	public static String getDeviceCalibrationDate() {
		return cal.getCreationDateStr();
	}

	// ------------------------------------------------------------------------------------------
	// files and folders
	// ------------------------------------------------------------------------------------------

	private static File getSettingsDir() {
		return new File(OEMManager.getApplicationDataFolder());
	}

	public static void initializeSettingsDir() {
		getSettingsDir().mkdirs();
	}

	public static void initializeSettingsFolder() {
		initializeSettingsDir();
		new File(getTestPath()).mkdirs();
	}

	public static File getExtendedModeFile() {
		return new File(getSettingsDir(), "mode.dat");
	}

	public static File getStartupFile() {
		return new File(getSettingsDir(), "settings.xml");
	}

	/** Factory settings, shipped with the program */
	public static File getResetFile() {
		return new File("ressources/reset_settings.xml");
	}

	public static File getStartupPlotFile(int tabIndex) {
		return new File(getSettingsDir(), String.format("plot%d.apph", tabIndex));
	}

	public static File getDelimiterFile() {
		return new File(getSettingsDir(), "delimiter.txt");
	}

	/**
	 * The last CSV delimiter has its own file, because PlotPanel rewrites the delimiter file.
	 */
	private static File getLastDelimiterFile() {
		return new File(getSettingsDir(), "lastdelimiter.txt");
	}

	public static String readLastDelimiter() {
		try {
			String d = FileUtils.readFileToString(getLastDelimiterFile(), Charset.defaultCharset());
			if (!d.isEmpty())
				return d;
		} catch (Exception e) {
		}
		return ",";
	}

	public static void writeLastDelimiter(String d) {
		try {
			FileUtils.writeStringToFile(getLastDelimiterFile(), d, Charset.defaultCharset());
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	/** The log file chosen with -l or the menu (held by APCrypto), else gui.log in the settings folder */
	public static File getLogfile() {
		return APCrypto.getFile() != null ? APCrypto.getFile() : new File(getSettingsDir(), "gui.log");
	}

	public static String getCalibrationFolder() {
		return OEMManager.getCalibrationLocation(null, null);
	}

	public static String getTestPath() {
		return new File(getSettingsDir(), "test").getPath();
	}

	public static File getLogoSmallFile() {
		return OEMManager.getLogoSmallFile();
	}

	public static List<Image> getIconList() {
		return OEMManager.getIconList();
	}

	private static File getFrameFile() {
		return new File(getSettingsDir(), "frame.txt");
	}

	/**
	 * Restores the window bounds and state saved on exit ("x;y;width;height;state"). Without them,
	 * or when they lie off every screen, the window gets 1280x900 (at most the screen) centred.
	 */
	public static void loadFrameLocation(JFrame f) {
		Rectangle screens = new Rectangle();
		for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
			screens = screens.union(d.getDefaultConfiguration().getBounds());
		try {
			String[] v = FileUtils.readFileToString(getFrameFile(), Charset.defaultCharset()).trim().split(";");
			Rectangle r = new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
			if (screens.intersects(r)) {
				f.setBounds(r.intersection(screens));
				f.setExtendedState(Integer.parseInt(v[4]) & ~JFrame.ICONIFIED);
				return;
			}
		} catch (Exception e) {
		}
		f.setSize(Math.min(1280, screens.width), Math.min(900, screens.height));
		f.setLocationRelativeTo(null);
	}

	public static void saveFrameLocation(JFrame f) {
		Rectangle r = f.getBounds();
		try {
			FileUtils.writeStringToFile(getFrameFile(), String.format("%d;%d;%d;%d;%d", r.x, r.y, r.width, r.height, f.getExtendedState()),
					Charset.defaultCharset());
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	// ------------------------------------------------------------------------------------------
	// settings XML
	// ------------------------------------------------------------------------------------------

	/**
	 * Reads a settings file into the one Config (keys not in the file keep their value) and
	 * refreshes the Gui. A missing or unreadable file changes nothing.
	 */
	public static void loadFromXML(File file) {
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			p.loadFromXML(in);
		} catch (Exception e) {
			Log.w("settings not loaded from %s: %s", file, e.getMessage());
			return;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		readFields(config, "", p);
		// the spur unit is held twice; keep ConfigManager's copy in step with the loaded one
		setCurrentSpurUnit(getSelectedPlotConfig().getSpurUnit());
		Log.d("settings loaded from %s", file);

		if (gui != null)
			gui.refreshPanels();
		refreshGui(Config.GuiUpdate.ALL);
	}

	/**
	 * Writes the user settings of the Config as a java.util.Properties XML file, one key per field
	 * path, e.g. "phn.references.0.type" or "bbn.plot.yUnit".
	 */
	public static void saveToXML(File file) {
		Properties p = new Properties();
		writeFields(config, "", p);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			p.storeToXML(out, "settings");
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	private static boolean isValue(Class<?> type) {
		return type.isPrimitive() || type == String.class || type.isEnum() || type == Color.class
				|| type == int[].class || type == double[].class;
	}

	private static List<Field> settingFields(Object o) {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : o.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || NOT_SAVED.contains(f.getName()))
				continue;
			// PlotConfig.spurUnit is protected
			f.setAccessible(true);
			fields.add(f);
		}
		return fields;
	}

	private static void writeFields(Object o, String prefix, Properties p) {
		for (Field f : settingFields(o)) {
			String key = prefix + f.getName();
			try {
				Object v = f.get(o);
				if (v == null)
					continue;
				if (isValue(f.getType()))
					p.setProperty(key, toText(v));
				else if (v instanceof Object[])
					for (int i = 0; i < ((Object[]) v).length; i++)
						writeFields(((Object[]) v)[i], key + "." + i + ".", p);
				else
					writeFields(v, key + ".", p);
			} catch (IllegalAccessException e) {
				Log.exception(e);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void readFields(Object o, String prefix, Properties p) {
		for (Field f : settingFields(o)) {
			String key = prefix + f.getName();
			Class<?> type = f.getType();
			try {
				if (isValue(type)) {
					String s = p.getProperty(key);
					if (s == null)
						continue;
					if (type == boolean.class)		f.setBoolean(o, Boolean.parseBoolean(s));
					else if (type == int.class)		f.setInt(o, Integer.parseInt(s));
					else if (type == double.class)	f.setDouble(o, Double.parseDouble(s));
					else if (type == String.class)	f.set(o, s);
					else if (type.isEnum())			f.set(o, Enum.valueOf((Class) type, s));
					else if (type == Color.class)	f.set(o, new Color(Integer.parseInt(s), true));
					else if (type == int[].class) {
						String[] v = s.split(",");
						int[] a = new int[v.length];
						for (int i = 0; i < v.length; i++)
							a[i] = Integer.parseInt(v[i]);
						f.set(o, a);
					} else if (type == double[].class) {
						String[] v = s.split(",");
						double[] a = new double[v.length];
						for (int i = 0; i < v.length; i++)
							a[i] = Double.parseDouble(v[i]);
						f.set(o, a);
					}
				} else {
					Object v = f.get(o);
					if (v instanceof Object[])
						for (int i = 0; i < ((Object[]) v).length; i++)
							readFields(((Object[]) v)[i], key + "." + i + ".", p);
					else if (v != null)
						readFields(v, key + ".", p);
				}
			} catch (Exception e) {
				Log.w("setting %s not read: %s", key, e.getMessage());
			}
		}
	}

	private static String toText(Object v) {
		if (v instanceof Enum)
			return ((Enum<?>) v).name();
		if (v instanceof Color)
			return Integer.toString(((Color) v).getRGB());
		if (v instanceof int[]) {
			StringBuilder s = new StringBuilder();
			for (int i : (int[]) v)
				s.append(s.length() > 0 ? "," : "").append(i);
			return s.toString();
		}
		if (v instanceof double[]) {
			StringBuilder s = new StringBuilder();
			for (double d : (double[]) v)
				s.append(s.length() > 0 ? "," : "").append(d);
			return s.toString();
		}
		return v.toString();
	}
}
