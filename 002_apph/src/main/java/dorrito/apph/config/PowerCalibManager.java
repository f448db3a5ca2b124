/*
 * Keeps a static link to the power-calibration tab and moves that tab's calibration text between
 * the tab, files picked in a file dialog, and the connected device. initialize must run before any
 * other method, because every save, load and send path reads or writes through the tab. The tab's
 * text is the working copy, and calibrationString only mirrors the last value read from or pushed
 * to it. sendCalibration turns the text into the device table format, refilling
 * ConfigManager.powerCalibration along the way, and passes it with the device's current table to
 * ConfigManager.getMergedCalTable before sending.
 */
package dorrito.apph.config;

import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.tabs.PowerCalTab;
import dorrito.apph.security.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

public class PowerCalibManager {

	private static PowerCalTab tab;
	/**
	 * Mirror of the tab text, refreshed on every get and set; starts empty until the first call.
	 */
	private static String calibrationString = "";

	public static void initialize(PowerCalTab _tab) {
		tab = _tab;
	}

	// Load & Save operations through GUI
	public static void userSave() {
		JFileChooser fileChooser = new JFileChooser(ConfigManager.getCalibrationFolder());
		int ret = fileChooser.showSaveDialog(Gui.gui);
		if (ret != JFileChooser.APPROVE_OPTION)
			return;

		File file = fileChooser.getSelectedFile();
		String calibrationStr = getCurrentCalibrationString();
		BufferedWriter writer = null;

		try {
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(calibrationStr);
			writer.flush();
		} catch (FileNotFoundException e) {
			Log.exception(e);
		} catch (IOException e) {
			Log.exception(e);
		} finally {
            try {
                if ( writer != null) writer.close();
            } catch ( IOException e) {
            }
        }
	}

	public static void userLoad() {
		JFileChooser fileChooser = new JFileChooser(ConfigManager.getCalibrationFolder());
		int ret = fileChooser.showOpenDialog(Gui.gui);
		
		if (ret != JFileChooser.APPROVE_OPTION)
			return;

		File file = fileChooser.getSelectedFile();
		String calibrationStr = "";
		BufferedReader reader = null;

		// Each line read gets "\n" appended, so loaded text ends with a line break; if opening or
		// reading fails, whatever was gathered, possibly empty, is still pushed to the tab below.
		try {
			reader = new BufferedReader(new FileReader(file));
			while (reader.ready()) {
				calibrationStr += reader.readLine() + "\n";
			}
		} catch (FileNotFoundException e) {
			Log.exception(e);
		} catch (IOException e) {
			Log.exception(e);
		} finally {
            try {
                if ( reader != null) reader.close();
            } catch ( IOException e) {
            }
        }

		// Set both...
		setCurrentCalibrationString(calibrationStr);
	}

	public static String getCurrentCalibrationString() {
		calibrationString = tab.getCalibrationString();
		return calibrationString;
	}

	public static void setCurrentCalibrationString(String newStr) {
		calibrationString = newStr;
		tab.setCalibrationString(newStr);
	}

	// Send to device
	public static void sendCalibration() {
		if (!ConnectionManager.isConnected())
			return;

		// We need to be sure the cal table fits the device!
		String newTable  = convertToDeviceCalibration(getCurrentCalibrationString());
		String oldTable  = ConnectionManager.getCalibrationTable(true);
		String mergedTable = ConfigManager.getMergedCalTable(Calibration.MARKER_POWER, oldTable, newTable);
		ConnectionManager.sendCalibrationTable(mergedTable);
	}

	private static String convertToDeviceCalibration(String textAreaString) {
		// Splits on single CR or LF characters, so CRLF text yields empty lines, which then fail
		// parsing and are skipped.
		String[] lines = textAreaString.split("[\\r\\n]");

		// reset
		ConfigManager.powerCalibration.clear();

		StringBuffer ab = new StringBuffer();
		StringBuffer bb = new StringBuffer();
		StringBuffer cb = new StringBuffer();

		for (String line : lines) {
			// Each line is "x;y" with an optional third field; the third field is parsed first and
			// x, y next, so a bad field drops the whole line and the three buffers and
			// powerCalibration stay the same length.
			String[] e = line.split(";");
			try {
				String cs;
				if (e.length > 2)
					cs = String.format(Const.STR_P3F + ";",Double.parseDouble(e[2]));
				else
					cs = "1.0;";
				ConfigManager.powerCalibration.add(new double [] { Double.parseDouble(e[0]), Double.parseDouble(e[1])});
				ab.append(String.format(Const.STR_P0F + ";",Double.parseDouble(e[0])));
				bb.append(String.format(Const.STR_P2F + ";",Double.parseDouble(e[1])));
				cb.append(cs);
			} catch (NumberFormatException|IndexOutOfBoundsException|NullPointerException exc) { }
		}

		String a = ab.toString(), b = bb.toString(), c = cb.toString();
		// Removes the trailing separator left by the per-value appends.
		if (a.endsWith(";")) a= a.substring(0, a.length()-1);
		if (b.endsWith(";")) b= b.substring(0, b.length()-1);
		if (c.endsWith(";")) c= c.substring(0, c.length()-1);

		// Builds three rows: marker then x values, "0" then y values, "0" then third-field values.
		// Example: lines "100;-3.5" and "1000;-4;2" give "MARKER;100;1000", "0;-3.50;-4.00",
		// "0;1.0;2.000", where the missing third field becomes the unformatted default "1.0".
		return String.format("%s" + ";" + "%s" + "\n" +
				             "0" + ";" + "%s" + "\n" +
				             "0" + ";" + "%s",
				             Calibration.MARKER_POWER, a, b, c);
	}

}
