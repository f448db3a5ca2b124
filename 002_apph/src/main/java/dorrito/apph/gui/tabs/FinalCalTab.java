/*
 * Builds a calibration table from three regions (power, IF gain, single value) and lets the user
 * save it, send it to the device or write a certificate. For each region the user picks one of
 * three options: clear it, take the new calibration held by Calibrator, or keep the device table
 * in ConfigManager.cal. updateCalibrationPreview combines these choices into previewCal, shows the
 * result as text and colours the send button. enterPanel reloads the device table, picks the radio
 * buttons from the creation dates and rebuilds the preview. The save and send actions then read
 * the shared previewCal and the preview text.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.CertificateSaver;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.jfree.ui.FilesystemFilter;

/**
 * Plugs into the application's tab framework through Tab. Every child component is created lazily
 * by its getter and cached in a field, so repeated calls return the same instances.
 */
public class FinalCalTab extends Tab {

	private static final long serialVersionUID = -2282109765773370L;

	private JPanel savePanel;
	private JPanel calPanel;
	private JPanel viewPanel;

	private JRadioButton powerRadioButton[];
	private JRadioButton gainRadioButton[];
	private JRadioButton singleRadioButton[];

	/**
	 * The radio buttons start on "device calibration", so this first preview takes all three
	 * regions and the creation date from the device table.
	 */
	public FinalCalTab(Gui parent) {
		super(parent);
		adaptGui();
		// The getters create components on first use, so the preview finds the same radio buttons
		// and labels that adaptGui placed in the layout.
		updateCalibrationPreview();
	}

	private void adaptGui() {
		// removeAll runs before the cached panels are added back, so a second call cannot add
		// components twice.
		removeAll();
		// Three columns hold the manage panel, the calibration choices and the view panel. Only
		// the third column fills and grows with the tab width.
		setLayout(new MigLayout("insets 5", "[][][fill, grow]", ""));

		add(getSavePanel(), "growy, pushy");
		add(getCalibrationPanel(), "growy, pushy");
		add(getViewPanel(), "grow, push");
	}

	private final JTextArea previewTextArea = new JTextArea();
	private JButton leftButton[];
	private JButton selectDeviceButton;
	private JLabel selectedDeviceLabel;
	private Calibration previewCal;
	private Calibration deviceCalibration;

	private JPanel getViewPanel() {
		if (viewPanel == null) {
			// The table text uses a 9 pt font so that more rows and columns fit in the preview.
			previewTextArea.setFont(previewTextArea.getFont().deriveFont(9f));
			viewPanel = new JPanel(new MigLayout("insets 0", "", ""));
			final TitledBorder title = BorderFactory.createTitledBorder(null, "View", TitledBorder.LEFT,
					TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE);
			viewPanel.setBorder(title);
			viewPanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
			viewPanel.add(new JScrollPane(previewTextArea), "push, grow, wrap");
			JButton viewButton = new JButton("View");
			viewButton.setEnabled(false);
			viewPanel.add(viewButton, "pushx, growx");
		}
		return viewPanel;
	}

	private JPanel getSavePanel() {

		if (savePanel == null) {

			savePanel = new JPanel(new MigLayout("insets 0", "", ""));

			final TitledBorder title = BorderFactory.createTitledBorder(null, "Manage", TitledBorder.LEFT,
					TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE);
			savePanel.setBorder(title);

			savePanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
			// The positions in this array must match the dispatch in getLeftButton. Index 2 is
			// also the button that updateCalibrationPreview recolours.
			savePanel.add(getLeftButton()[0], "wrap, growx");
			savePanel.add(getLeftButton()[1], "wrap, growx");
			savePanel.add(getLeftButton()[2], "wrap, growx");
			savePanel.add(getLeftButton()[3], "wrap, growx");
			// A fixed 300 px empty label pushes the generator selection controls down, below the
			// action buttons.
			savePanel.add(new JLabel(), "h 300!, wrap, growx");
			savePanel.add(getSelectDeviceButton(), "growx, wrap");
			savePanel.add(getSelectedDeviceLabel(), "growx, wrap");
		}

		return savePanel;
	}

	private JButton getSelectDeviceButton() {
		if (selectDeviceButton == null) {
			selectDeviceButton = new JButton("Select Gen.");
			selectDeviceButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// The label is updated only if Calibrator.selectedAPSIN is non-null after the
					// selection call. Otherwise the earlier text stays, which is "none" at first.
					Calibrator.userSelectAPSIN();
					if (Calibrator.selectedAPSIN != null) {
						getSelectedDeviceLabel().setText(Calibrator.selectedAPSIN.toString());
					}
				}
			});
		}
		return selectDeviceButton;
	}

	private JLabel getSelectedDeviceLabel() {
		if (selectedDeviceLabel == null) {
			selectedDeviceLabel = new JLabel("none");
		}
		return selectedDeviceLabel;
	}
	
	private JButton[] getLeftButton() {

		if (leftButton == null) {

			// The listener dispatches by index: 0 saves only, 1 loads, 2 sends and then saves, 3
			// writes the certificate.
			leftButton = new JButton[4];
			leftButton[0] = new JButton("Save to File");
			leftButton[1] = new JButton("Load from File");
			leftButton[2] = new JButton("Send to Device");
			leftButton[3] = new JButton("Save Calibration Certificate");

			// One listener is shared by all four buttons. It finds the clicked button by comparing
			// the event source with each array entry.
			ActionListener al = new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					if (e.getSource() == leftButton[0]) {
						saveAndSendCalibration(false);
					} else if (e.getSource() == leftButton[1]) {
						loadCalibrationFromFile();
					} else if (e.getSource() == leftButton[2]) {
						saveAndSendCalibration(true);
					} else if (e.getSource() == leftButton[3]) {
						saveCalibrationCertificate();
					}
				}
			};

			for (int i = 0; i < leftButton.length; i++) {
				leftButton[i].addActionListener(al);
			}
		}
		return leftButton;
	}

	/**
	 * Loads a .cal file into Calibrator as the "new calibration" and passes the file's creation
	 * date to Calibrator.resetCreationDates. It then calls enterPanel, so the date comparison runs
	 * again against the loaded data. If the dialog is cancelled, nothing changes.
	 */
	protected void loadCalibrationFromFile() {
		JFileChooser fc = new JFileChooser(ConfigManager.getCalibrationFolder());
		fc.setFileFilter(new FilesystemFilter(".cal", "Calibration File (*.cal)"));
		int res = fc.showOpenDialog(Gui.gui);
		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// The three regions are copied from the parsed file one by one, so all of them replace
		// what Calibrator held before.
		Calibration cal = new Calibration(fc.getSelectedFile());
		long date = cal.getCreationDate();
		Calibrator.setGainCal(cal.getGainCal());
		Calibrator.setPowerCal(cal.getPowerCal());
		Calibrator.setSingleCal(cal.getSingleCal());
		Calibrator.resetCreationDates(date);
		enterPanel();
	}

	/**
	 * With send false, the || short-circuits, so the file is saved without contacting the device.
	 * With send true, saving and the history entry happen only if sendCalibrationTable returns
	 * true. If sending fails, nothing is written.
	 */
	private void saveAndSendCalibration(boolean send) {
		// The table sent to the device merges the device table string with the current preview
		// text. The file saved below comes from previewCal, not from that text, so edits typed
		// into the preview area reach the device but not the file.
		String strTable = Calibration.getMergedCalString(ConfigManager.cal.convertToString(true),
				previewTextArea.getText());
		if (!send || ConnectionManager.sendCalibrationTable(strTable)) {
			APDevice dev = ConnectionManager.getCurrentDevice();
			File file = new File(OEMManager.getCalibrationLocation(dev, null));
			// If the folder two levels above the default path is missing, the user picks the
			// target file in a dialog. Cancelling the dialog aborts both the save and the history
			// entry.
			if(!file.getParentFile().getParentFile().exists()) {
				// default location is not available, let the user choose a file
				JFileChooser fc = new JFileChooser();
				if (fc.showSaveDialog(Gui.gui) != JFileChooser.APPROVE_OPTION)
					return;
				file = fc.getSelectedFile();
			}
			if (!Helper.createFile(file, Helper.FileCreation.ASK, true))
				return;
			// A failed save shows an error dialog and returns before the history entry, so the
			// version history lists only saves that succeeded.
			if (!previewCal.saveToFile(file)) {
				JOptionPane.showMessageDialog(Gui.gui, "The calibration file could not be saved.", "Save failed", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The history file always sits in the device's default calibration location, even when
			// the user chose a different calibration file above.
			file = new File(OEMManager.getCalibrationLocation(dev, "versionHistory.txt"));
			if (!Helper.createFile(file, Helper.FileCreation.DONT_OVERWRITE, false))
				return;
			try {
				// The FileWriter is opened in append mode, so each save adds one line and keeps
				// the earlier ones.
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file.getAbsolutePath(), true)));
				// Each history line has the form "yyyy-MM-dd HH:mm:ss, firmware version, sent/not
				// sent" and uses the local time at the moment of saving.
				out.print(String.format("%s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime())));
				out.print(String.format(", %s", dev.getFWVersion()));
				out.println(String.format(", %s", send ? "calibration sent to device" : "calibration not sent to device (just saved)"));
				out.close();
			} catch (IOException e) {
				// A write failure is only logged. The calibration file saved above stays in place.
				Log.exception(e);
			}
		}
	}

	/**
	 * Uses the same default-path fallback as saveAndSendCalibration, but the target is the
	 * certificate document inside a genericCalCertificate subfolder.
	 */
	private void saveCalibrationCertificate() {
		APDevice dev = ConnectionManager.getCurrentDevice();
		File file = new File(OEMManager.getCalibrationLocation(dev,
				"genericCalCertificate/CalibrationCertificate.docx"));
		if(!file.getParentFile().getParentFile().exists()) {
			// default location is not available, let the user choose a file
			JFileChooser fc = new JFileChooser();
			if (fc.showSaveDialog(Gui.gui) != JFileChooser.APPROVE_OPTION)
				return;
			file = fc.getSelectedFile();
		}
		// If createFile returns false, for example because the user declines in the ASK mode, no
		// certificate is generated.
		if (!Helper.createFile(file, Helper.FileCreation.ASK, false))
			return;
		CertificateSaver.createDocx(file, dev);
	}

	/**
	 * Sets one radio button per region by comparing the device calibration date with that region's
	 * new-calibration date, both parsed as dd.MM.yyyy HH:mm. A date that fails to parse, for any
	 * reason, counts as missing. Both missing selects clear. Only the device date missing selects
	 * new. Only the new date missing selects device. Otherwise the device wins only if it is
	 * strictly later, so equal timestamps select the new calibration.
	 */
	private void autoSelectCalibration() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		Date newDate = null;
		Date deviceDate = null;
		try {
			// The empty catch blocks turn any parse failure, including a null or wrongly formatted
			// string, into a null date rather than an error.
			deviceDate = sdf.parse(ConfigManager.getDeviceCalibrationDate());
		} catch (Exception e) {
		}

		try {
			newDate = sdf.parse(Calibrator.getDateStr(Calibrator.CalibrationRegion.POWER));
		} catch (Exception e) {
		}
		if (deviceDate == null && newDate == null) {
			// both dates are missing, use clear
			getPowerRadioButtons()[0].setSelected(true);
		} else if (deviceDate == null) {
			// select new calibration if there is no device date
			getPowerRadioButtons()[1].setSelected(true);
		} else if (newDate == null) {
			// keep device calibration if there is no date for new calibration
			getPowerRadioButtons()[2].setSelected(true);
		} else if (deviceDate.after(newDate)) {
			// select device calibration if it is younger
			getPowerRadioButtons()[2].setSelected(true);
		} else {
			// select new calibration if it is younger
			getPowerRadioButtons()[1].setSelected(true);
		}

		// newDate is reset before each parse. Without this, a failed gain parse would silently
		// reuse the power date from the block above.
		newDate = null;
		try {
			newDate = sdf.parse(Calibrator.getDateStr(Calibrator.CalibrationRegion.GAIN));
		} catch (Exception e) {
		}
		// deviceDate is parsed once and shared by all three regions, so every region is compared
		// against the same device calibration date.
		if (deviceDate == null && newDate == null) {
			// both dates are missing, use clear
			getGainRadioButtons()[0].setSelected(true);
		} else if (deviceDate == null) {
			// select new calibration if there is no device date
			getGainRadioButtons()[1].setSelected(true);
		} else if (newDate == null) {
			// keep device calibration if there is no date for new calibration
			getGainRadioButtons()[2].setSelected(true);
		} else if (deviceDate.after(newDate)) {
			// select device calibration if it is younger
			getGainRadioButtons()[2].setSelected(true);
		} else {
			// select new calibration if it is younger
			getGainRadioButtons()[1].setSelected(true);
		}

		// This reset is needed for the same reason: a failed single-value parse must not inherit
		// the gain date.
		newDate = null;
		try {
			newDate = sdf.parse(Calibrator.getDateStr(Calibrator.CalibrationRegion.SINGLE));
		} catch (Exception e) {
		}
		if (deviceDate == null && newDate == null) {
			// both dates are missing, use clear
			getSingleRadioButtons()[0].setSelected(true);
		} else if (deviceDate == null) {
			// select new calibration if there is no device date
			getSingleRadioButtons()[1].setSelected(true);
		} else if (newDate == null) {
			// keep device calibration if there is no date for new calibration
			getSingleRadioButtons()[2].setSelected(true);
		} else if (deviceDate.after(newDate)) {
			// select device calibration if it is younger
			getSingleRadioButtons()[2].setSelected(true);
		} else {
			// select new calibration if it is younger
			getSingleRadioButtons()[1].setSelected(true);
		}
	}

	/**
	 * Rebuilds previewCal on every call. It starts from Calibrator.cloneCalibration(), then, for
	 * each region, either reinitialises it (clear) or copies the region from the device table
	 * (device). A region set to "new calibration" is left as the clone returned it.
	 * deviceCalibration is re-read from ConfigManager.cal on each call, so a table loaded in
	 * enterPanel takes effect at once.
	 */
	private void updateCalibrationPreview() {
		deviceCalibration = ConfigManager.cal;
		previewCal = Calibrator.cloneCalibration();
		boolean devSing = getSingleRadioButtons()[2].isSelected();
		boolean devPow = getPowerRadioButtons()[2].isSelected();
		boolean devGain = getGainRadioButtons()[2].isSelected();
		boolean clearSing = getSingleRadioButtons()[0].isSelected();
		boolean clearPow = getPowerRadioButtons()[0].isSelected();
		boolean clearGain = getGainRadioButtons()[0].isSelected();
		if (clearSing) {
			previewCal.initSingleCalibration();
		} else if (devSing) {
			previewCal.setSingleCal(deviceCalibration.getSingleCal());
		}
		if (clearPow) {
			previewCal.initPowerCalibration();
		} else if (devPow) {
			previewCal.setPowerCal(deviceCalibration.getPowerCal());
		}
		if (clearGain) {
			previewCal.initGainCalibration();
		} else if (devGain) {
			previewCal.setGainCal(deviceCalibration.getGainCal());
		}
		// The device creation date is applied only when all three regions come from the device.
		// For example, power and gain set to device with single set to new keeps the creation date
		// of the clone.
		if (devSing && devPow && devGain) {
			previewCal.setCreationDate(deviceCalibration.getCreationDate());
		}
		// isComplete is checked first, so the send button turns green for a complete table, red
		// for an empty one and orange for anything in between.
		getLeftButton()[2]
				.setBackground(previewCal.isComplete() ? Color.green : previewCal.isEmpty() ? Color.red : Color.orange);
		// This text is what saveAndSendCalibration merges into the table sent to the device.
		previewTextArea.setText(previewCal.convertToString(false) + "\n");
		// The device write date is converted from the machine format to the readable format. If
		// conversion fails, the fallback text "invalid" is shown.
		String writeDate = Helper.changeDateFormat(ConnectionManager.getCalibrationWriteDateStr(),
				Calibration.dateFormat, Calibration.humanReadableDateFormat, "invalid");
		String creationDate = deviceCalibration.getCreationDateStr();
		// In each date label array, index 1 shows the new-calibration date for that region. Index
		// 3 shows the device creation date and index 4 the device write date; these two are the
		// same for all regions.
		getPowerDateLabel()[1].setText(Calibrator.getDateStr(Calibrator.CalibrationRegion.POWER));
		getPowerDateLabel()[3].setText(creationDate);
		getPowerDateLabel()[4].setText(writeDate);
		getGainDateLabel()[1].setText(Calibrator.getDateStr(Calibrator.CalibrationRegion.GAIN));
		getGainDateLabel()[3].setText(creationDate);
		getGainDateLabel()[4].setText(writeDate);
		getSingleDateLabel()[1].setText(Calibrator.getDateStr(Calibrator.CalibrationRegion.SINGLE));
		getSingleDateLabel()[3].setText(creationDate);
		getSingleDateLabel()[4].setText(writeDate);
	}

	/**
	 * Builds three sub-panels with identical layouts: the clear button, the new button with its
	 * date row, then the device button with its created and written date row. Index 0 of the tag
	 * and date arrays is never placed. Index 2 is an empty pair that only keeps the two rows
	 * aligned in columns.
	 */
	private JPanel getCalibrationPanel() {
		if (calPanel == null) {
			calPanel = new JPanel(new MigLayout("insets 0", "", ""));

			JPanel powerPanel = new JPanel(new MigLayout("insets 5", "", ""));
			final TitledBorder titlePower = BorderFactory.createTitledBorder(null, "Power Calibration",
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE);
			powerPanel.setBorder(titlePower);
			powerPanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
			powerPanel.add(getPowerRadioButtons()[0], "spanx, h 20!, wrap");
			powerPanel.add(getPowerRadioButtons()[1], "spanx, h 20!, wrap");
			powerPanel.add(getPowerDateTagLabel()[1], "w 70!, h 10!");
			powerPanel.add(getPowerDateLabel()[1], "w 30%, h 10!");
			powerPanel.add(getPowerDateTagLabel()[2], "w 50!, h 10!");
			powerPanel.add(getPowerDateLabel()[2], "w 30%, h 10!, wrap");
			powerPanel.add(getPowerRadioButtons()[2], "spanx, h 20!, wrap");
			powerPanel.add(getPowerDateTagLabel()[3], "w 70!, h 10!");
			powerPanel.add(getPowerDateLabel()[3], "w 30%, h 10!");
			powerPanel.add(getPowerDateTagLabel()[4], "w 50!, h 10!");
			powerPanel.add(getPowerDateLabel()[4], "w 30%, h 10!, wrap");
			calPanel.add(powerPanel, "wrap");

			JPanel gainPanel = new JPanel(new MigLayout("insets 5", "", ""));
			final TitledBorder titleGain = BorderFactory.createTitledBorder(null, "IF Gain Calibration",
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE);
			gainPanel.setBorder(titleGain);
			gainPanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
			gainPanel.add(getGainRadioButtons()[0], "spanx, h 20!, wrap");
			gainPanel.add(getGainRadioButtons()[1], "spanx, h 20!, wrap");
			gainPanel.add(getGainDateTagLabel()[1], "w 70!, h 10!");
			gainPanel.add(getGainDateLabel()[1], "w 30%, h 10!");
			gainPanel.add(getGainDateTagLabel()[2], "w 50!, h 10!");
			gainPanel.add(getGainDateLabel()[2], "w 30%, h 10!, wrap");
			gainPanel.add(getGainRadioButtons()[2], "spanx, h 20!, wrap");
			gainPanel.add(getGainDateTagLabel()[3], "w 70!, h 10!");
			gainPanel.add(getGainDateLabel()[3], "w 30%, h 10!");
			gainPanel.add(getGainDateTagLabel()[4], "w 50!, h 10!");
			gainPanel.add(getGainDateLabel()[4], "w 30%, h 10!, wrap");
			calPanel.add(gainPanel, "wrap");

			JPanel singlePanel = new JPanel(new MigLayout("insets 5", "", ""));
			final TitledBorder titleSingle = BorderFactory.createTitledBorder(null, "Single Value Calibration",
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE);
			singlePanel.setBorder(titleSingle);
			singlePanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
			singlePanel.add(getSingleRadioButtons()[0], "spanx, h 20!, wrap");
			singlePanel.add(getSingleRadioButtons()[1], "spanx, h 20!, wrap");
			singlePanel.add(getSingleDateTagLabel()[1], "w 70!, h 10!");
			singlePanel.add(getSingleDateLabel()[1], "w 30%, h 10!");
			singlePanel.add(getSingleDateTagLabel()[2], "w 50!, h 10!");
			singlePanel.add(getSingleDateLabel()[2], "w 30%, h 10!, wrap");
			singlePanel.add(getSingleRadioButtons()[2], "spanx, h 20!, wrap");
			singlePanel.add(getSingleDateTagLabel()[3], "w 70!, h 10!");
			singlePanel.add(getSingleDateLabel()[3], "w 30%, h 10!");
			singlePanel.add(getSingleDateTagLabel()[4], "w 50!, h 10!");
			singlePanel.add(getSingleDateLabel()[4], "w 30%, h 10!, wrap");
			calPanel.add(singlePanel, "wrap");

		}
		return calPanel;
	}

	/**
	 * Any radio click rebuilds the whole preview. Field initializers run before the constructor
	 * body, so this listener is already non-null when adaptGui creates the radio buttons.
	 */
	private final ActionListener radioButtonListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			updateCalibrationPreview();
		}
	};
	private JLabel powerDateLabel[];
	private JLabel gainDateLabel[];
	private JLabel singleDateLabel[];
	private JLabel powerDateTagLabel[];
	private JLabel singleDateTagLabel[];
	private JLabel gainDateTagLabel[];

	/**
	 * The positions carry meaning: 0 is clear, 1 is the new calibration and 2 is the device
	 * calibration. updateCalibrationPreview and autoSelectCalibration depend on this order. The
	 * ButtonGroup keeps exactly one option selected, starting with the device option.
	 */
	private JRadioButton[] getPowerRadioButtons() {
		if (powerRadioButton == null) {
			powerRadioButton = new JRadioButton[3];
			powerRadioButton[0] = new JRadioButton("clear");
			powerRadioButton[1] = new JRadioButton("new calibration");
			powerRadioButton[2] = new JRadioButton("device calibration (leave untouched)");
			powerRadioButton[2].setSelected(true);
			ButtonGroup bg = new ButtonGroup();
			for (JRadioButton rb : powerRadioButton) {
				bg.add(rb);
				rb.addActionListener(radioButtonListener);
			}
		}
		return powerRadioButton;
	}

	/**
	 * Has the same index meaning and the same device default as the power buttons.
	 */
	private JRadioButton[] getGainRadioButtons() {
		if (gainRadioButton == null) {
			gainRadioButton = new JRadioButton[3];
			gainRadioButton[0] = new JRadioButton("clear");
			gainRadioButton[1] = new JRadioButton("new calibration");
			gainRadioButton[2] = new JRadioButton("device calibration (leave untouched)");
			gainRadioButton[2].setSelected(true);
			ButtonGroup bg = new ButtonGroup();
			for (JRadioButton rb : gainRadioButton) {
				bg.add(rb);
				rb.addActionListener(radioButtonListener);
			}
		}
		return gainRadioButton;
	}

	/**
	 * Has the same index meaning and the same device default as the power buttons.
	 */
	private JRadioButton[] getSingleRadioButtons() {
		if (singleRadioButton == null) {
			singleRadioButton = new JRadioButton[3];
			singleRadioButton[0] = new JRadioButton("clear");
			singleRadioButton[1] = new JRadioButton("new calibration");
			singleRadioButton[2] = new JRadioButton("device calibration (leave untouched)");
			singleRadioButton[2].setSelected(true);
			ButtonGroup bg = new ButtonGroup();
			for (JRadioButton rb : singleRadioButton) {
				bg.add(rb);
				rb.addActionListener(radioButtonListener);
			}
		}
		return singleRadioButton;
	}

	/**
	 * The five tag labels line up by index with the date labels: "Created" at 1 and 3, "Written"
	 * at 4, and empty at 0 and 2.
	 */
	private JLabel[] getSingleDateTagLabel() {
		if (singleDateTagLabel == null) {
			singleDateTagLabel = new JLabel[5];
			singleDateTagLabel[0] = new JLabel("");
			singleDateTagLabel[1] = new JLabel("Created");
			singleDateTagLabel[2] = new JLabel("");
			singleDateTagLabel[3] = new JLabel("Created");
			singleDateTagLabel[4] = new JLabel("Written");
			for (JLabel lab : singleDateTagLabel) {
				lab.setHorizontalAlignment(SwingConstants.RIGHT);
				lab.setForeground(Color.GRAY);
				lab.setFont(lab.getFont().deriveFont(10.0f).deriveFont(Font.BOLD));
			}
		}
		return singleDateTagLabel;
	}

	private JLabel[] getGainDateTagLabel() {
		if (gainDateTagLabel == null) {
			gainDateTagLabel = new JLabel[5];
			gainDateTagLabel[0] = new JLabel("");
			gainDateTagLabel[1] = new JLabel("Created");
			gainDateTagLabel[2] = new JLabel("");
			gainDateTagLabel[3] = new JLabel("Created");
			gainDateTagLabel[4] = new JLabel("Written");
			for (JLabel lab : gainDateTagLabel) {
				lab.setHorizontalAlignment(SwingConstants.RIGHT);
				lab.setForeground(Color.GRAY);
				lab.setFont(lab.getFont().deriveFont(10.0f).deriveFont(Font.BOLD));
			}
		}
		return gainDateTagLabel;
	}

	private JLabel[] getPowerDateTagLabel() {
		if (powerDateTagLabel == null) {
			powerDateTagLabel = new JLabel[5];
			powerDateTagLabel[0] = new JLabel("");
			powerDateTagLabel[1] = new JLabel("Created");
			powerDateTagLabel[2] = new JLabel("");
			powerDateTagLabel[3] = new JLabel("Created");
			powerDateTagLabel[4] = new JLabel("Written");
			for (JLabel lab : powerDateTagLabel) {
				lab.setHorizontalAlignment(SwingConstants.RIGHT);
				lab.setForeground(Color.GRAY);
				lab.setFont(lab.getFont().deriveFont(10.0f).deriveFont(Font.BOLD));
			}
		}
		return powerDateTagLabel;
	}

	/**
	 * The date labels show "-" until updateCalibrationPreview fills indices 1, 3 and 4.
	 */
	private JLabel[] getPowerDateLabel() {
		if (powerDateLabel == null) {
			powerDateLabel = new JLabel[5];
			powerDateLabel[0] = new JLabel("");
			powerDateLabel[1] = new JLabel("-");
			powerDateLabel[2] = new JLabel("");
			powerDateLabel[3] = new JLabel("-");
			powerDateLabel[4] = new JLabel("-");
			for (JLabel lab : powerDateLabel) {
				lab.setForeground(Color.GRAY);
				lab.setFont(lab.getFont().deriveFont(10.0f));
			}
		}
		return powerDateLabel;
	}

	private JLabel[] getGainDateLabel() {
		if (gainDateLabel == null) {
			gainDateLabel = new JLabel[5];
			gainDateLabel[0] = new JLabel("");
			gainDateLabel[1] = new JLabel("-");
			gainDateLabel[2] = new JLabel("");
			gainDateLabel[3] = new JLabel("-");
			gainDateLabel[4] = new JLabel("-");
			for (JLabel lab : gainDateLabel) {
				lab.setForeground(Color.GRAY);
				lab.setFont(lab.getFont().deriveFont(10.0f));
			}
		}
		return gainDateLabel;
	}

	private JLabel[] getSingleDateLabel() {
		if (singleDateLabel == null) {
			singleDateLabel = new JLabel[5];
			singleDateLabel[0] = new JLabel("");
			singleDateLabel[1] = new JLabel("-");
			singleDateLabel[2] = new JLabel("");
			singleDateLabel[3] = new JLabel("-");
			singleDateLabel[4] = new JLabel("-");
			for (JLabel lab : singleDateLabel) {
				lab.setForeground(Color.GRAY);
				lab.setFont(lab.getFont().deriveFont(10.0f));
			}
		}
		return singleDateLabel;
	}


	/**
	 * Reference measurements do not affect this tab, so the override does nothing.
	 */
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
	}

	/**
	 * Refreshes the device table while a device is connected, then rebuilds the preview and
	 * selects the radio buttons from the dates.
	 */
	public void enterPanel() {
		// The device region shows the table on the device now, not the one read by the last
		// measurement or calibration.
		if (ConnectionManager.isConnected())
			ConfigManager.setCalTable(ConnectionManager.getCalibrationTable(false));
		updateCalibrationPreview();
		autoSelectCalibration();
		// setSelected fires no ActionEvent, so the selections just made by autoSelectCalibration
		// do not trigger radioButtonListener. This second call rebuilds the preview and the button
		// colour from those selections.
		updateCalibrationPreview();
	}
}
