/*
 * Shows a modal dialog for editing the single-value calibration: AM correction in dB for channels
 * A and B, loop factors R and C1 to C4, and a ppm correction for the frequency counter. showDialog
 * blocks periodic measurements, asks for a stop and waits until no measurement runs. It then loads
 * the device's calibration table into ConfigManager, copies those values into the fields, and
 * opens the dialog only for firmware 0.4.8 or newer. Send parses every field, stores the values in
 * ConfigManager's static fields, builds a semicolon-separated line headed by the single-value
 * marker, merges it into the device's current table and sends the result.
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class SingleValueCalibrationDialog extends JDialog implements ActionListener{
	private static final long serialVersionUID = 1L;
	/**
	 * Result codes for showDialog; NONE stays when neither button is pressed, for example when the
	 * dialog is closed by its window control or not opened at all.
	 */
	public final static int NONE = -1;
    public final static int CLOSE = 0;
    public final static int SENT = 1;
    private int selected = NONE;
	private JTextField amAText, amBText;
	private JTextField rFactText;
	private JTextField c1Text, c2Text, c3Text, c4Text;
	private JTextField counterText;
	private JButton closeButton;
	// other references
	private final Gui parent;
	
	/**
	 * Because the dialog is modal, setVisible(true) in showDialog blocks until a button hides it.
	 */
	public SingleValueCalibrationDialog(Gui parent) {
		super(parent, "AM & Loop Calibration", true); //true makes it modal
		this.parent = parent;	
		initDialog(parent);
	}
	
	/**
	 * With no connection the fields are left as they are, which is empty on first use. Otherwise
	 * the table is read from the device first, so the fields show what the device holds rather
	 * than older values in ConfigManager.
	 */
	private void prepareValues(){
		if(!ConnectionManager.isConnected()){
			return;
		}		
		// update calibration table in ConfigManager
		ConfigManager.setCalTable(ConnectionManager.getCalibrationTable(true));
		
		// set fields		
		amAText.setText(String.format("%.1f", ConfigManager.calibrationAMA));
		// AM corrections show one decimal place; the other values show three, so 1.23456 appears
		// as "1.235".
		amBText.setText(String.format("%.1f", ConfigManager.calibrationAMB));
		
		rFactText.setText(String.format("%.3f", ConfigManager.calibrationLoopR));

		c1Text.setText(String.format("%.3f", ConfigManager.calibrationLoopC1));
		c2Text.setText(String.format("%.3f", ConfigManager.calibrationLoopC2));
		c3Text.setText(String.format("%.3f", ConfigManager.calibrationLoopC3));
		c4Text.setText(String.format("%.3f", ConfigManager.calibrationLoopC4));
		
		counterText.setText(String.format("%.3f", ConfigManager.calibrationCounter));
		
	}

	public void initDialog(JFrame parent){
	    // select the whole text on focus, clear the selection when focus is lost
		FocusListener fl = new FocusListener() {
		    public void focusLost(FocusEvent e) {
		    	((JTextField) e.getSource()).setSelectionStart(0);
		    	((JTextField) e.getSource()).setSelectionEnd(0);
		    }
		    public void focusGained(FocusEvent e) {
		    	((JTextField) e.getSource()).setSelectionStart(0);
		    	((JTextField) e.getSource()).setSelectionEnd(((JTextField) e.getSource()).getText().length());
		    }
		};
		// AM categorie
		JLabel catAmLabel = new JLabel("AM Correction");		
		// AMA
		JLabel amATagLabel = new JLabel("Channel A");
		amAText = new JTextField();
		amAText.setHorizontalAlignment(SwingConstants.RIGHT);
		amAText.addFocusListener(fl);
		JLabel amAUnitLabel = new JLabel("dB");
		// AMB
		JLabel amBTagLabel = new JLabel("Channel B");
		amBText = new JTextField();
		amBText.setHorizontalAlignment(SwingConstants.RIGHT);
		amBText.addFocusListener(fl);
		JLabel amBUnitLabel = new JLabel("dB");

		// FACTOR categorie
		// R
		rFactText = new JTextField();		
		rFactText.setHorizontalAlignment(SwingConstants.RIGHT);
		rFactText.addFocusListener(fl);
		// C1
		c1Text = new JTextField();		
		c1Text.setHorizontalAlignment(SwingConstants.RIGHT);
		c1Text.addFocusListener(fl);	
		// C2
		c2Text = new JTextField();	
		c2Text.setHorizontalAlignment(SwingConstants.RIGHT);
		c2Text.addFocusListener(fl);
		// C3
		c3Text = new JTextField();		
		c3Text.setHorizontalAlignment(SwingConstants.RIGHT);
		c3Text.addFocusListener(fl);
		// C4
		c4Text = new JTextField();		
		c4Text.setHorizontalAlignment(SwingConstants.RIGHT);
		c4Text.addFocusListener(fl);
		
		// frequency counter categorie
		counterText = new JTextField();		
		counterText.setHorizontalAlignment(SwingConstants.RIGHT);
		counterText.addFocusListener(fl);
		
		JButton sendButton = new JButton("Send");
		sendButton.setActionCommand("send");
		sendButton.addActionListener(this);
		closeButton = new JButton("Close");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);
		
		// Build the layout
		setLayout(new MigLayout("insets 5"));
		// Category headings use a smaller 9 pt font to set them apart from the value rows.
		catAmLabel.setFont(catAmLabel.getFont().deriveFont(9f));
		add(catAmLabel, "spanx, pushx, wrap");
		add(amATagLabel, "");
		// "split 2" puts the field and its unit label in one cell, and "w 50!" fixes the field
		// width at 50 pixels.
		add(amAText, "split 2, w 50!");
		add(amAUnitLabel, "wrap");
		add(amBTagLabel, "");
		add(amBText, "split 2, w 50!");
		add(amBUnitLabel, "wrap");
		add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, pushx, wrap");
		JLabel catFactLabel = new JLabel("Loop Factors (real value = factor x adcValue)");
		catFactLabel.setFont(catFactLabel.getFont().deriveFont(9f));
		add(catFactLabel, "gaptop 5px, spanx, pushx, wrap");		
		add(new JLabel("R"), "");
		add(new JLabel("x"), "split 2");
		add(rFactText, "growx, wrap");
		add(new JLabel("C\u2081"), "");
		add(new JLabel("x"), "split 2");
		add(c1Text, "growx, wrap");
		add(new JLabel("C\u2082"), "");
		add(new JLabel("x"), "split 2");
		add(c2Text, "growx, wrap");
		add(new JLabel("C\u2083"), "");
		add(new JLabel("x"), "split 2");
		add(c3Text, "growx, wrap");
		add(new JLabel("C\u2084"), "");
		add(new JLabel("x"), "split 2");
		add(c4Text, "growx, wrap");
		add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, pushx, wrap");
		// Example: a value of 10 ppm gives a factor of 1 - 10 x 1E-6 = 0.99999.
		JLabel catCountLabel = new JLabel("Frequency Counter (real value = (1 - ppm * 1E-6) x counterValue)");
		catCountLabel.setFont(catCountLabel.getFont().deriveFont(9f));
		add(catCountLabel, "gaptop 5px, spanx, pushx, wrap");	
		// The empty label fills the first column, so the counter field lines up under the factor
		// fields.
		add(new JLabel(""), "");
		add(counterText, "split 2, growx");
		add(new JLabel("ppm"), "wrap");
		add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, pushx, wrap");
		// "pushx, right" takes up the spare width and pushes both buttons to the right edge.
		add(sendButton, "spanx, split 2, pushx, right");
		add(closeButton, "");
	
		// Show it.
		pack();
		setResizable(false);
		// Centres the dialog over the main window.
		setLocationRelativeTo(parent);
	}
		
	/**
	 * Does nothing without a connection.
	 */
	protected void sendCalibration() {
		if(!ConnectionManager.isConnected()){
			return;
		}
		try{
			// All fields are parsed first. If one is invalid, ConfigManager keeps its old
			// values and nothing is sent.
			double amA = Double.parseDouble(amAText.getText());
			double amB = Double.parseDouble(amBText.getText());
			double loopR = Double.parseDouble(rFactText.getText());
			double loopC1 = Double.parseDouble(c1Text.getText());
			double loopC2 = Double.parseDouble(c2Text.getText());
			double loopC3 = Double.parseDouble(c3Text.getText());
			double loopC4 = Double.parseDouble(c4Text.getText());
			double counter = Double.parseDouble(counterText.getText());
			ConfigManager.calibrationAMA = amA;
			ConfigManager.calibrationAMB = amB;
			ConfigManager.calibrationLoopR = loopR;
			ConfigManager.calibrationLoopC1 = loopC1;
			ConfigManager.calibrationLoopC2 = loopC2;
			ConfigManager.calibrationLoopC3 = loopC3;
			ConfigManager.calibrationLoopC4 = loopC4;
			ConfigManager.calibrationCounter = counter;
		}catch(NumberFormatException | IndexOutOfBoundsException | NullPointerException e){
			JOptionPane.showMessageDialog(this, "A calibration field holds an invalid number. Nothing was sent.", "Invalid value", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// send cal table
		String newTable = String.format("%s;%.1f;%.1f;%.3f;%.3f;%.3f;%.3f;%.3f;%.3f", 
				Calibration.MARKER_SINGLEVAL,
				ConfigManager.calibrationAMA,
				ConfigManager.calibrationAMB,
				ConfigManager.calibrationLoopR,
				ConfigManager.calibrationLoopC1,
				ConfigManager.calibrationLoopC2,
				ConfigManager.calibrationLoopC3,
				ConfigManager.calibrationLoopC4,
				ConfigManager.calibrationCounter);
		// The table is read again from the device. The marker, the current table and the new line
		// go to ConfigManager, which builds the table that is sent.
		String oldTable = ConnectionManager.getCalibrationTable(true);
		String mergedTable = ConfigManager.getMergedCalTable(Calibration.MARKER_SINGLEVAL, oldTable, newTable);
		ConnectionManager.sendCalibrationTable(mergedTable);
	}
	
	public int showDialog() {
		//stop all measurements first, we dont want a mess
		//stop the continuous thread
		ThreadManager.periodicMeasurementsBlocked = true; //this flag suppreses periodic measurements
		// Setting the flag first keeps new periodic measurements from starting. The STOP request
		// then ends the running one.
		ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
		// Polls every 100 ms until the measurement has stopped. An interrupt is ignored, and the
		// loop keeps waiting.
		while(ThreadManager.isMeasurementRunning()){			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {}
		}
		
		// The values must be loaded before setVisible, because the modal call does not return
		// until the dialog is hidden.
		prepareValues();
		//check FW
		if(APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.8")){
			setVisible(true);
		}else{
			JOptionPane.showMessageDialog(parent, "Firmware is outdated. Version 0.4.8 is required at least.", "FW version too old", JOptionPane.WARNING_MESSAGE);			
		}

		// This line is reached only after the modal dialog has closed, or after the firmware
		// warning. Periodic measurements therefore resume only when editing is over.
		ThreadManager.periodicMeasurementsBlocked = false;
		return selected;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Compares against the action commands set on the two buttons in initDialog.
		if(cmd.equalsIgnoreCase("close"))
		{
			selected = CLOSE;
			setVisible(false);
		}else if(cmd.equalsIgnoreCase("send"))
		{
			sendCalibration();
			// The selection is recorded before hiding, because hiding lets showDialog continue and
			// return it.
			selected = SENT;
			setVisible(false);
		}		
	}
	
}
