package dorrito.apph.gui.dialog;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.config.meas.Calibration.Content;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.gui.Gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.jfree.ui.FilesystemFilter;

/**
 * Calibration Table Dialog for a {@link Calibration}. The table shows the gain calibration, one
 * row per frequency: the frequency, then one correction column per path and gain stage, in the
 * row layout of Calibration (column 1 + path*nGainStages + stage). The power and single-value
 * parts are carried through unchanged.
 */
public class CalibrationEditDialog extends JDialog {

	//-----------------------------------------------------------------
	// Serial
	//-----------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	//-----------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------
	public static final int NONE = -1;
	/**
	 * Return values of showCalibrationDialog; selected starts at NONE.
	 */
	public static final int CANCEL = 0;
	public static final int SEND = 1;

	//-----------------------------------------------------------------
	// Variables
	//-----------------------------------------------------------------
	private int selected = NONE;

	/** The calibration whose power and single-value parts getCalibration returns */
	private Calibration calibration;

	/** Gain calibration table */
	JTable calibrationTable;

	JButton sendButton;
	JButton cancelButton;

	//-----------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------
	/**
	 * Builds a new CalibrationEditDialog
	 * @param parent The gui parent
	 * @param cal The calibration to display; it is not changed by the dialog
	 * @param showSendButton True, if a button to send to the device should be displayed
	 */
	public CalibrationEditDialog(JFrame parent, Calibration cal, boolean showSendButton) {

		//Init Dialog
		super(parent, "Edit Calibration Table", true);

		//Set Layout
		setLayout(new MigLayout("insets 2"));

		//Init Table
		calibrationTable = new JTable();
		calibrationTable.setCellSelectionEnabled(true);
		calibrationTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		//Fill Table
		setCalibration(cal);

		//Init Panel
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("insets 5"));
		panel.add(new JScrollPane(calibrationTable), "push, grow");

		//Add Buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new MigLayout("insets 1"));

		//Init Buttons
		sendButton = new JButton("Send");
		cancelButton = new JButton("Cancel");
		JButton clearButton = new JButton("Clear");
		JButton saveButton = new JButton("Save");
		JButton loadButton = new JButton("Load");
		JButton defaultButton = new JButton("Default");

		//Set visibility
		sendButton.setVisible(showSendButton);
		// Default and Clear appear only together with Send; Save and Load are always shown.
		defaultButton.setVisible(showSendButton);
		clearButton.setVisible(showSendButton);

		//Send Button Action
		sendButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				//Close Dialog
				stopEditing();
				selected = SEND;
				dispose();
			}
		});

		//Cancel Button Action
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				//Close Dialog
				selected = CANCEL;
				dispose();
			}
		});

		//Default Button Action
		defaultButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				//Set default calibration
				setCalibration(new Calibration(Content.DEFAULT));
			}
		});

		//Save Button Action
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				//Open save dialog
				saveTable();
			}
		});

		//Load Button Action
		loadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				//Open load dialog
				loadTable();
			}
		});

		//Clear Button Action
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				//Set zero corrections
				Calibration empty = new Calibration(Content.EMPTY);
				empty.clearCalibration();
				setCalibration(empty);
			}
		});

		//Add to Button panel
		buttonPanel.add(saveButton, "");
		buttonPanel.add(loadButton, "");
		buttonPanel.add(defaultButton, "");
		buttonPanel.add(clearButton, "");
		// pushx on Send moves Send and Cancel to the right edge.
		buttonPanel.add(sendButton, "pushx, right");
		buttonPanel.add(cancelButton, "");

		//Add components to dialog
		add(panel, "push, grow, wrap");
		add(buttonPanel, "pushx, growx, right");

		setSize(900,500);
		setLocationRelativeTo(parent);
	}

	//-----------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------
	private void stopEditing() {
		if(calibrationTable.isEditing())
			calibrationTable.getCellEditor().stopCellEditing();
	}

	/**
	 * Save the table to disk
	 */
	protected void saveTable() {
		//Get last path
		JFileChooser fc = new JFileChooser(ConfigManager.getCalibrationFolder());
		fc.setFileFilter(new FilesystemFilter(".cal", "Calibration File (*.cal)"));
		//Show filechooser
		int res = fc.showSaveDialog(Gui.gui);

		//File Dialog aborted
		if(res != JFileChooser.APPROVE_OPTION) return;

		//Get selected File
		File saveFile = fc.getSelectedFile();

		//Add extension
		if(!saveFile.getAbsolutePath().endsWith(".cal"))
			saveFile = new File(saveFile.getAbsolutePath()+".cal");

		//Create Folders
		if(!saveFile.getParentFile().exists())
			saveFile.getParentFile().mkdirs();

		//Save calibration without the device table merged in
		stopEditing();
		if (!getCalibration().saveToFile(saveFile))
			JOptionPane.showMessageDialog(this, "The calibration file could not be saved.", "Save failed", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Open filechooser and load the selected calibration
	 */
	protected void loadTable() {
		//Get last path
		JFileChooser fc = new JFileChooser(ConfigManager.getCalibrationFolder());

		//Show filechooser
		int res = fc.showOpenDialog(Gui.gui);

		//File Dialog aborted
		if(res != JFileChooser.APPROVE_OPTION) return;

		//Load calibration
		Calibration loaded = new Calibration(Content.EMPTY);
		loaded.loadFromFile(fc.getSelectedFile());
		setCalibration(loaded);
	}

	/**
	 * Show the Calibration Dialog and wait for user selection
	 * @return The selected option (NONE, CANCEL or SEND)
	 */
	public int showCalibrationDialog(){

		//Named Pipe active
		if(NamedPipe.PIPE_ACTIVE) return CANCEL;

		//Show Dialog
		setModal(true);
		// The dialog is modal, so this blocks until dispose. Closing it with the window button
		// leaves NONE.
		setVisible(true);

		return selected;
	}

	/**
	 * Returns a copy of the shown calibration with the gain table as edited, sorted by
	 * frequency.
	 */
	public Calibration getCalibration(){
		DefaultTableModel model = (DefaultTableModel) calibrationTable.getModel();
		List<double[]> rows = new ArrayList<double[]>();
		for(int row = 0; row < model.getRowCount(); row++){
			double[] d = new double[model.getColumnCount()];
			for(int col = 0; col < d.length; col++){
				Object v = model.getValueAt(row, col);
				// A cleared cell keeps the value of the shown calibration
				d[col] = (v == null) ? calibration.getGainCal().get(row)[col] : (Double) v;
			}
			rows.add(d);
		}
		Collections.sort(rows, new Comparator<double[]>() {
			@Override
			public int compare(double[] o1, double[] o2) {
				return Double.compare(o1[0], o2[0]);
			}
		});

		Calibration out = calibration.cloneCalibration();
		// The rows go into the clone's own list, so its gain stages and path count stay as they
		// are (setGainCal could replace them).
		out.getGainCal().clear();
		out.getGainCal().addAll(rows);
		return out;
	}

	/**
	 * Shows the gain table of the given calibration. The row arrays are copied, so edits do not
	 * reach cal.
	 */
	public void setCalibration(Calibration cal){
		calibration = cal;
		List<double[]> gain = (cal.getGainCal() == null) ? new ArrayList<double[]>() : cal.getGainCal();

		//Column names from the row width: frequency, then path by gain stage
		double[] stages = cal.getGainStages();
		int nCol = gain.isEmpty() ? 1 : gain.get(0).length;
		String[] columnNames = new String[nCol];
		columnNames[0] = "Frequency";
		for(int col = 1; col < nCol; col++)
			columnNames[col] = String.format("P%d %.0fdB", (col - 1) / stages.length + 1, stages[(col - 1) % stages.length]);

		Object[][] data = new Object[gain.size()][nCol];
		for(int i = 0; i < gain.size(); i++)
			for(int j = 0; j < nCol; j++)
				data[i][j] = gain.get(i)[j];

		//Define Table Model
		DefaultTableModel model = new DefaultTableModel(data, columnNames) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return Double.class;
			}
		};
		calibrationTable.setModel(model);
		// A new model rebuilds the columns, so the wider frequency column is set each time.
		calibrationTable.getColumnModel().getColumn(0).setPreferredWidth(120);
	}
}
