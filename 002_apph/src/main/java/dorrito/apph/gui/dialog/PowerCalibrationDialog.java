/*
 * A modal dialog for viewing and editing the power correction table as semicolon-separated text,
 * one frequency point per line. Devices in the APPH20G family use three columns (freq;corr;slope),
 * and all other devices use two (freq;corr). showDialog pauses measurements, fills the text area
 * through prepareValues and shows the dialog only if the firmware is 0.4.8 or newer.
 * actionPerformed dispatches the buttons. Send parses the text in getCalibrationString into a
 * power-marker table, merges it with the device's current table through
 * ConfigManager.getMergedCalTable and transmits the result. Save and Load copy the raw text to or
 * from a file in the calibration folder.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class PowerCalibrationDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Result codes for showDialog. NONE remains if the window is closed through its frame or the
	 * firmware check prevents the dialog from showing.
	 */
	public final static int NONE = -1, CLOSE = 0, SENT = 1;

	private int selected = NONE;

	private JTextArea powerCalibrationTextArea;

	/**
	 * Used as the owner of the file choosers and message dialogs.
	 */
	private final Gui parent;

	public PowerCalibrationDialog(final Gui parent) {
		super(parent, "Power Calibration", true);
		this.parent = parent;
		initDialog(parent);
	}

	/**
	 * Non-family devices: reads the table from the device, stores it through ConfigManager and
	 * replaces the text with the powerCalibration entries. Family devices: uses ConfigManager.cal
	 * without querying the device and appends three columns, or a two-point default when no power
	 * calibration is stored.
	 */
	private void prepareValues() {
		if (!ConnectionManager.isConnected())
			return;
		if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			ConfigManager.setCalTable(ConnectionManager.getCalibrationTable(true));
			powerCalibrationTextArea.setText("");
			for (final double[] e : ConfigManager.powerCalibration)
				powerCalibrationTextArea.append(String.format("%.2e;%.2f\n", e[0], e[1]));
		} else {
			final List<double[]> powerCal = ConfigManager.cal.getPowerCal();
			if (powerCal != null) {
				for (final double[] e : powerCal) {
					powerCalibrationTextArea.append(String.format("%.2e;%.2f;%.2f\n", e[0], e[1], e[2]));
				}
			} else {
				powerCalibrationTextArea.append("0;0;1\n1E7;0;1");
			}
		}
	}

	public void initDialog(final JFrame parent) {
		this.setLayout(new MigLayout("insets 5"));

		JLabel powerLabel = new JLabel("Power Correction (P = Pi * slope - corr)");
		// The label states the formula that matches the column format: slope and correction for
		// the family, correction only otherwise.
		if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			powerLabel = new JLabel("Power Correction (P = Pi - corr)");
		powerLabel.setFont(powerLabel.getFont().deriveFont(12f));

		JLabel formatLabel = new JLabel("Format: freq;corr;slope");
		if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			formatLabel = new JLabel("Format: freq;corr");
		formatLabel.setFont(formatLabel.getFont().deriveFont(9f));

		powerCalibrationTextArea = new JTextArea();

		final JButton sendButton = new JButton("Send");
		sendButton.setActionCommand("send");
		sendButton.addActionListener(this);

		final JButton closeButton = new JButton("Close");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);

		final JButton defaultButton = new JButton("Default");
		defaultButton.setActionCommand("default");
		defaultButton.addActionListener(this);

		final JButton saveButton = new JButton("Save");
		saveButton.setActionCommand("save");
		saveButton.addActionListener(this);

		final JButton loadButton = new JButton("Load");
		loadButton.setActionCommand("load");
		loadButton.addActionListener(this);

		this.add(powerLabel, "spanx, pushx, wrap");
		this.add(formatLabel, "spanx, pushx, wrap");
		this.add(new JScrollPane(powerCalibrationTextArea), "grow, pushy, wrap");
		this.add(defaultButton, "spanx, split 3, pushx, right");
		this.add(loadButton, "");
		this.add(saveButton, "wrap");
		this.add(new JLabel(), "spanx, split 3, pushx, right");
		this.add(sendButton, "");
		this.add(closeButton, "");
		// Fixed size of 300 by 450 that the user cannot change.
		this.setSize(300, 450);
		this.setResizable(false);
		this.setLocationRelativeTo(parent);

	}

	protected void sendCalibration() {
		if (!ConnectionManager.isConnected())
			return;
		// Nothing is sent while disconnected. The device's current table is fetched again so that
		// getMergedCalTable can combine it with the new power-marker section before the result is
		// sent.
		final String newTable = getCalibrationString();
		final String oldTable = ConnectionManager.getCalibrationTable(true);
		final String mergedTable = ConfigManager.getMergedCalTable(Calibration.MARKER_POWER, oldTable, newTable);
		ConnectionManager.sendCalibrationTable(mergedTable);
	}

	private String getCalibrationString() {
		// Splitting on either CR or LF turns CRLF text into extra empty lines. These fail in
		// parseDouble and are skipped.
		final String[] lines = powerCalibrationTextArea.getText().split("[\\r\\n]");
		// Rebuilds the in-memory table from the parsed lines, so after Send it holds the points
		// that were sent.
		ConfigManager.powerCalibration.clear();
		final String code = Calibration.MARKER_POWER;
		String freqs = "";
		String corrs = "";
		String slopes = "";
		String[] e;
		for (final String line : lines) {
			e = line.split(";");
			try {
				final String slope;
				// The slope comes from the third column with five decimals, or 1.0 when that
				// column is missing. Every parse runs before anything is appended, so a line
				// contributes to all lists or to none.
				if (e.length > 2) {
					slope = String.format("%.5f;", Double.parseDouble(e[2]));
				} else {
					slope = String.format("%.1f;", 1.0);
				}
				ConfigManager.powerCalibration.add(new double[] { Double.parseDouble(e[0]), Double.parseDouble(e[1]) });
				freqs += String.format("%.0f;", Double.parseDouble(e[0]));
				corrs += String.format("%.2f;", Double.parseDouble(e[1]));
				slopes += slope;
			} catch (NumberFormatException | IndexOutOfBoundsException | NullPointerException ex) {
				// lines that cannot be parsed are skipped
			}
		}
		if (freqs.endsWith(";"))
			freqs = freqs.substring(0, freqs.length() - 1);
		if (corrs.endsWith(";"))
			corrs = corrs.substring(0, corrs.length() - 1);
		if (slopes.endsWith(";"))
			slopes = slopes.substring(0, slopes.length() - 1);
		// For example, lines "1e6;0;1" and "30e9;-1.5" produce "<marker>;1000000;30000000000",
		// then "0;0.00;-1.50", then "0;1.00000;1.0". Empty text gives the marker line with nothing
		// after its semicolon.
		final String newTable = String.format("%s;%s\n0;%s\n0;%s", code, freqs, corrs, slopes);
		return newTable;
	}

	public int showDialog() {
		// Same pause sequence as the network dialog: block, request a stop, then wait in 100 ms
		// steps until no measurement is running.
		ThreadManager.periodicMeasurementsBlocked = true;
		ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
		while (ThreadManager.isMeasurementRunning())
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
			}
		prepareValues();
		// The dialog is shown only for firmware 0.4.8 or newer. Otherwise a warning appears and
		// selected is returned unchanged, which is NONE for a fresh dialog.
		if (APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.8"))
			setVisible(true);
		else
			JOptionPane.showMessageDialog(parent, "Firmware is outdated. Version 0.4.8 is required at least.", "FW version too old", JOptionPane.WARNING_MESSAGE);
		// Reached after the modal dialog has been hidden, so measurements resume after every
		// outcome.
		ThreadManager.periodicMeasurementsBlocked = false;
		return selected;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final String cmd = e.getActionCommand();
		if (cmd.equalsIgnoreCase("close")) {
			selected = CLOSE;
			setVisible(false);
		} else if (cmd.equalsIgnoreCase("send")) {
			// selected becomes SENT even when sendCalibration returns early because the device is
			// disconnected.
			sendCalibration();
			selected = SENT;
			setVisible(false);
		} else if (cmd.equalsIgnoreCase("default")) {
			// Replaces the text with a two-point table of zero correction (slope 1 for the family)
			// from 1e6 or 10e6 up to 30e9.
			if (ConnectionManager.getCurrentDevice().isAPPH20GFamily())
				powerCalibrationTextArea.setText("1e6;0;1\n30e9;0;1\n");
			else
				powerCalibrationTextArea.setText("10e6;0\n30e9;0\n");
		} else if (cmd.equalsIgnoreCase("save")) {
			saveCalibrationFile();
		} else if (cmd.equalsIgnoreCase("load")) {
			loadCalibrationFile();
		}
	}

	/**
	 * Reads the chosen file line by line and rejoins the lines with LF. If reading fails, the
	 * error is printed and the text area receives whatever was read so far, which is empty if the
	 * file could not be opened.
	 */
	private void loadCalibrationFile() {
		final JFileChooser fileChooser = new JFileChooser(ConfigManager.getCalibrationFolder());
		if (fileChooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return;
		final File file = fileChooser.getSelectedFile();
		if (file == null)
			return;
		String calibrationStr = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			while (reader.ready())
				calibrationStr += reader.readLine() + "\n";
		} catch (final FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (final IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (final IOException ioe) {
			}
		}
		powerCalibrationTextArea.setText(calibrationStr);
	}

	private void saveCalibrationFile() {
		final JFileChooser fileChooser = new JFileChooser(ConfigManager.getCalibrationFolder());
		if (fileChooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return;
		final File file = fileChooser.getSelectedFile();
		if (file == null)
			return;
		// The raw text is written exactly as edited, without any parsing, so it can be loaded back
		// unchanged.
		final String calibrationStr = powerCalibrationTextArea.getText();
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(calibrationStr);
			writer.flush();
		} catch (final FileNotFoundException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(parent, "The calibration file could not be saved.", "Save failed", JOptionPane.ERROR_MESSAGE);
		} catch (final IOException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(parent, "The calibration file could not be saved.", "Save failed", JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (final IOException ioe) {
			}
		}
	}

}
