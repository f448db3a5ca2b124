package dorrito.apph.gui.dialog;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.gui.Gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.jfree.ui.FilesystemFilter;

/**
 * Calibration Table Dialog
 *
 */
public class CalibrationEditDialog_OLD extends JDialog {
	
	//-----------------------------------------------------------------
	// Serial
	//-----------------------------------------------------------------
	private static final long serialVersionUID = 1L;
	
	//-----------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------
	public static final int NONE = -1;
	/**
	 * Return values of showCalibrationDialog; selected starts at -1, which equals NONE.
	 */
	public static final int CANCEL = 0;
	public static final int SEND = 1;
	
    //-----------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------
	private int selected = NONE;
	
    /** Calibration table 1 (Channel A) */
    private JTable calibrationTableA;
    /** Calibration table 2 (Channel B) */
    private JTable calibrationTableB;
	
    //-----------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------
    /**
     * Builds a new CalibrationEditDialog
     * @param parent The gui parent
     * @param table The data to display in the table as ArrayList<double[][]>
     * @param showSendButton True, if a button to send to the device should be displayed
     */
	public CalibrationEditDialog_OLD(JFrame parent, ArrayList<double[][]> table, boolean showSendButton) {
		
		//Init Dialog
		super(parent, "Edit Calibration Table",true);
		
		//Set Layout
		setLayout(new MigLayout("insets 2"));
		
		//Init Tables
		calibrationTableA = new JTable();
		calibrationTableB = new JTable();
		
		//Set Selectable
		calibrationTableA.setCellSelectionEnabled(true);
		calibrationTableB.setCellSelectionEnabled(true);
		
		//Single Selection Option
		calibrationTableA.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		calibrationTableB.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		//Convert double[][] to String[][]
		String[][] dataA = new String[table.size()][8];
		String[][] dataB = new String[table.size()][8];
		// Each entry holds two arrays: index 0 fills table A and index 1 fills table B. An inner
		// array longer than 8 throws ArrayIndexOutOfBoundsException; a shorter one leaves the
		// remaining cells null.
		for(int i=0; i<table.size(); i++){
			//Get Data for A and B
			double[] dA = table.get(i)[0];
			double[] dB = table.get(i)[1];
			//Format Data
			for(int j=0; j<dA.length; j++){
				// "%f" keeps six decimals, e.g. 2.5 becomes "2.500000". The renderer only shortens
				// what is shown, so getTable reads back the full six-decimal value.
				dataA[i][j] = String.format("%f",dA[j]);
			}
			for(int j=0; j<dB.length; j++){
				dataB[i][j] = String.format("%f",dB[j]);
			}
		}
		//Create Column Names
		String columnNames[] = { "Frequency", "0dB", "10dB", "20dB", "30dB","40dB", "50dB", "60dB"};
		//Define Table Model
		DefaultTableModel modelA = new DefaultTableModel(dataA,columnNames);
		// Cell edits are stored back as Strings, which getTable casts before parsing.
		DefaultTableModel modelB = new DefaultTableModel(dataB,columnNames);
		//Set Table Models
		calibrationTableA.setModel(modelA);
		calibrationTableB.setModel(modelB);
		
		//Renderer to display the Frequencies depending on the value
		TableCellRenderer[] rend = new TableCellRenderer[modelA.getColumnCount()];
		//Implement a Renderer for each column
		for(int column = 0; column < modelA.getColumnCount(); column++){
			// The column index is captured here so one renderer class can treat column 0
			// (frequency) differently.
			final int index = column;
			rend[column] = new TableCellRenderer(){
				
				//Override the getTableCellRendererComponent Method
				public Component getTableCellRendererComponent(JTable table, Object value,
						boolean isSelected, boolean hasFocus, int row, int column) {
					//Generate a Label from the object
					JLabel lab = new JLabel((String) value);					
					//Set Background color to white or lightGray if selected (looks same as in editable Table)
					lab.setBackground((isSelected) ? Color.lightGray : Color.white);
					// A JLabel is transparent by default, so without this the background colour is
					// not painted.
					lab.setOpaque(true);
					
					//Remove unnecessary decimal places
					try{
						//only do this for numbers
						double f = Double.parseDouble((String) value);						
						//Frequencies > 10MHz -> no decimal places
						if(index == 0 && f >= 10){
							// Frequency 10 and above shows no decimals, e.g. "1500.000000" shows
							// "1500"; exactly 10 takes this branch.
							lab.setText(String.format("%.0f", f));
						}
						//Frequencies < 10MHz -> 2 decimal places
						else if(index == 0 && f <= 10){
							// Frequency below 10 shows two decimals, e.g. "2.500000" shows "2.50".
							lab.setText(String.format("%.2f", f));
						}
						//Other cells -> 1 decimal place
						else
							lab.setText(String.format("%.1f", f));
					} catch(NumberFormatException e){
						//Remain text
					}
					
					// Text that is not a number stays as the model string.
					return lab;
				}
				
			};
		}
		//Set Renderer to each column
		for(int column = 0; column < modelA.getColumnCount(); column++){
			TableColumn col = calibrationTableA.getColumnModel().getColumn(column);
			// Renderers go on after setModel, because setting a new model rebuilds the column
			// model and drops earlier renderers; setTable repeats this for the same reason.
			col.setCellRenderer(rend[column]);
		}
		//Set Renderer to each column
		for(int column = 0; column < modelB.getColumnCount(); column++){
			TableColumn col = calibrationTableB.getColumnModel().getColumn(column);
			// Both tables share the same renderer array because their columns are laid out the
			// same way.
			col.setCellRenderer(rend[column]);
		}
		
		//Init Panel
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("insets 5"));
		
		//Add Tables
		JScrollPane paneA = new JScrollPane(calibrationTableA);
		JScrollPane paneB = new JScrollPane(calibrationTableB);
		
		//Synchronize scrolling
		paneB.getVerticalScrollBar().setModel(paneA.getVerticalScrollBar().getModel());
		
		//Add to panel
		panel.add(paneA, "pushx, shrinky, growx, wrap");
		panel.add(paneB, "pushx, pushy, growx");

		//Add Buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new MigLayout("insets 1"));
		
		//Init Buttons
		JButton sendButton = new JButton("Send");
		JButton cancelButton = new JButton("Cancel");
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
				selected = SEND;
				// Setting selected before dispose lets showCalibrationDialog return SEND once the
				// modal setVisible returns.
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
				//Set default Table
				defaultTable();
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
				//Set empty table
				emptyTable();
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
		
		setSize(600,500);
		setLocationRelativeTo(parent);
	}
	
	//-----------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------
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
		
		//Get Calibration table
		ArrayList<double[][]> tab = getTable();
		
		//Make sure the file exists
		try{
			//Create file
			if(!saveFile.exists()){
				//Create Folders
				if(!saveFile.getParentFile().exists())
					saveFile.getParentFile().mkdirs();
			
			// Parent folders are created first because createNewFile fails on a missing folder.
			saveFile.createNewFile();
			}
		} catch(IOException e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not save the calibration table:\n" + e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
			// If the file cannot be created, nothing is written.
			return;
		}
		
		//Save string to file
		PrintWriter pw = null;
		// Closing in finally also flushes the BufferedWriter. PrintWriter itself does not throw on
		// write errors, so only opening the FileWriter can reach the catch blocks.
		try{
			//Init printWriter
			pw = new PrintWriter(new BufferedWriter(new FileWriter(saveFile)));
			//Write String
			pw.write(ConfigManager.convertCalTableToString(tab));
		} catch(FileNotFoundException e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not save the calibration table:\n" + e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
		} catch(IOException e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not save the calibration table:\n" + e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
		} finally{
			//Close printwriter
			if(pw != null)
				pw.close();
		}
	}
	
	/**
	 * Open filechooser and load the selected table
	 */
	protected void loadTable() {
		//Get last path
		JFileChooser fc = new JFileChooser(ConfigManager.getCalibrationFolder());
		
		//Show filechooser
		int res = fc.showOpenDialog(Gui.gui);
		
		//File Dialog aborted
		if(res != JFileChooser.APPROVE_OPTION) return;
		
		//Get selected File
		File saveFile = fc.getSelectedFile();
		
		//Load String version of table
		String tableString = ConfigManager.readTableFromFile(saveFile);

		//Set calibration table
		setTable(ConfigManager.convertStringToCalTable(tableString));
	}

	/**
	 * Set the table to the default table
	 */
	private void defaultTable() {
		//Set the table to the default Table
		setTable(ConfigManager.convertStringToCalTable(ConfigManager.getDefaultCalibTable()));
	}
	
	/**
	 * Set the table to the empty calibration table
	 */
	private void emptyTable() {
		//Set the table to an empty calibration table
		setTable(ConfigManager.convertStringToCalTable(ConfigManager.getEmptyCalibTable()));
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
		// leaves NONE. While a named pipe is active, CANCEL is returned without showing anything.
		setVisible(true);
		
		//Wait for selection
		while(selected == NONE && isVisible());
		
		return selected;
	}
	
	/**
	 * Get the shown table as ArrayList<double[][]>
	 * @return The current table
	 */
	public ArrayList<double[][]> getTable(){
		//Output table
		ArrayList<double[][]> outTable = new ArrayList<double[][]>();
		//Get TableModel A and B
		DefaultTableModel modelA = (DefaultTableModel) calibrationTableA.getModel();
		// Row count comes from model A only, so both models must have the same number of rows and
		// exactly 8 columns.
		DefaultTableModel modelB = (DefaultTableModel) calibrationTableB.getModel();
		
		//Loop through all table values
		for(int row = 0; row < modelA.getRowCount(); row++){
			//init new double[][]
			double[] dA = new double[8];
			double[] dB = new double[8];
			//Loop through each column and store data
			for(int col = 0; col < 8; col++){
				// Text that does not parse as a number throws NumberFormatException out of this
				// method; save then writes nothing.
				dA[col] = Double.parseDouble((String) modelA.getValueAt(row, col));
				dB[col] = Double.parseDouble((String) modelB.getValueAt(row, col));
			}
			//Add to out table
			outTable.add(new double[][]{dA,dB});
		}
		//Return the out table
		return outTable;
	}
	
	/**
	 * Set the shown table to the given table
	 * @param table The table to display in ArrayList<double[][]>
	 */
	public void setTable(ArrayList<double[][]> table){
		//Convert double[][] to String[][]
		String[][] dataA = new String[table.size()][8];
		String[][] dataB = new String[table.size()][8];
		// Same conversion and limits as in the constructor.
		for(int i=0; i<table.size(); i++){
			//Get Data for A and B
			double[] dA = table.get(i)[0];
			double[] dB = table.get(i)[1];
			//Format Data
			for(int j=0; j<dA.length; j++){
				dataA[i][j] = String.format("%f",dA[j]);
			}
			for(int j=0; j<dB.length; j++){
				dataB[i][j] = String.format("%f",dB[j]);
			}
		}
		//Create Column Names
		String columnNames[] = { "Frequency", "0dB", "10dB", "20dB", "30dB","40dB", "50dB", "60dB"};
		//Define Table Model
		DefaultTableModel modelA = new DefaultTableModel(dataA,columnNames);
		DefaultTableModel modelB = new DefaultTableModel(dataB,columnNames);
		//Set Table Models
		calibrationTableA.setModel(modelA);
		calibrationTableB.setModel(modelB);
		
		//Renderer to display the Frequencies depending on the value
		TableCellRenderer[] rend = new TableCellRenderer[modelA.getColumnCount()];
		//Implement a Renderer for each column
		for(int column = 0; column < modelA.getColumnCount(); column++){
			final int index = column;
			rend[column] = new TableCellRenderer(){
				
				//Override the getTableCellRendererComponent Method
				public Component getTableCellRendererComponent(JTable table, Object value,
						boolean isSelected, boolean hasFocus, int row, int column) {
					//Generate a Label from the object
					JLabel lab = new JLabel((String) value);					
					//Set Background color to white or lightGray if selected (looks same as in editable Table)
					lab.setBackground((isSelected) ? Color.lightGray : Color.white);
					lab.setOpaque(true);
					
					//Remove unnecessary decimal places
					try{
						//only do this for numbers
						double f = Double.parseDouble((String) value);						
						//Frequencies > 10MHz -> no decimal places
						if(index == 0 && f >= 10){
							lab.setText(String.format("%.0f", f));
						}
						//Frequencies < 10MHz -> 2 decimal places
						else if(index == 0 && f <= 10){
							lab.setText(String.format("%.2f", f));
						}
						//Other cells -> 1 decimal place
						else
							lab.setText(String.format("%.1f", f));
					} catch(NumberFormatException e){
						//Remain text
					}
					
					return lab;
				}
				
			};
		}
		//Set Renderer to each column
		for(int column = 0; column < modelA.getColumnCount(); column++){
			// The new model rebuilt the columns, so the renderers must be set again.
			TableColumn col = calibrationTableA.getColumnModel().getColumn(column);
			col.setCellRenderer(rend[column]);
		}
		//Set Renderer to each column
		for(int column = 0; column < modelB.getColumnCount(); column++){
			TableColumn col = calibrationTableB.getColumnModel().getColumn(column);
			col.setCellRenderer(rend[column]);
		}
	}
}
