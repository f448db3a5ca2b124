package dorrito.apph.gui.dialog;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog for the tuning sensitivity of the internal references. "Measure A/B" queues
 * START_SENSITIVITYA/B, which runs PhNMeasurement.plotSensitivity and stores the result with
 * config.phn.setSens; the fields follow that value. Send writes both fields to the device with
 * INTERNAL_SENS, as SensitivityCalTab does.
 */
public class SensitivityCalibrationDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/** Gui.userCalibrateSensitivity reads 1 as Cancel. */
	public static final int NONE 	= -1;
	public static final int SEND 	= 0;
	public static final int CANCEL 	= 1;

	private int selected = NONE;

	JTextField sensAText;
	JTextField sensBText;
	JButton measureAButton;
	JButton measureBButton;
	JButton sendButton;
	JButton cancelButton;

	/** Last sensitivities read from the config, so a new measurement result replaces the field. */
	private double lastSensA, lastSensB;
	private Timer updaterTimer;

	public SensitivityCalibrationDialog(JFrame parent) {
		super(parent, "Sensitivity Calibration", true);
		initDialog(parent);
	}

	public void initDialog(JFrame parent) {
		setLayout(new MigLayout("insets 5", "", ""));

		lastSensA = getSens(Board.A);
		lastSensB = getSens(Board.B);
		sensAText = new JTextField(String.format("%.1f", lastSensA));
		sensAText.setHorizontalAlignment(JTextField.RIGHT);
		sensBText = new JTextField(String.format("%.1f", lastSensB));
		sensBText.setHorizontalAlignment(JTextField.RIGHT);

		measureAButton = new JButton("Measure A");
		measureBButton = new JButton("Measure B");
		sendButton = new JButton("Send");
		cancelButton = new JButton("Cancel");
		measureAButton.setActionCommand("measureA");
		measureBButton.setActionCommand("measureB");
		sendButton.setActionCommand("send");
		cancelButton.setActionCommand("cancel");
		measureAButton.addActionListener(this);
		measureBButton.addActionListener(this);
		sendButton.addActionListener(this);
		cancelButton.addActionListener(this);

		add(new JLabel("Sensitivity A"), "right");
		add(sensAText, "w 120!");
		add(new JLabel("Hz/V @ 100MHz"), "");
		add(measureAButton, "growx, wrap");
		add(new JLabel("Sensitivity B"), "right");
		add(sensBText, "w 120!");
		add(new JLabel("Hz/V @ 100MHz"), "");
		add(measureBButton, "growx, wrap");
		add(sendButton, "spanx, split 2, pushx, right, gaptop 20");
		add(cancelButton, "gaptop 20");

		pack();
		setResizable(false);
		setLocationRelativeTo(parent);

		// The measurement runs on the measurement thread; the fields are refreshed on the Swing
		// event thread every 500 ms when the stored sensitivity has changed.
		updaterTimer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshSensitivities();
			}
		});
	}

	/**
	 * The measured sensitivity at the current frequency, scaled to 100 MHz as in
	 * SensitivityCalTab.
	 */
	private double getSens(Board board) {
		return ConfigManager.getConfig().phn.getSens(board) * 100e6 / ConfigManager.getConfig().frequency;
	}

	private void refreshSensitivities() {
		double sensA = getSens(Board.A);
		double sensB = getSens(Board.B);
		if (sensA != lastSensA) {
			lastSensA = sensA;
			sensAText.setText(String.format("%.1f", sensA));
		}
		if (sensB != lastSensB) {
			lastSensB = sensB;
			sensBText.setText(String.format("%.1f", sensB));
		}
	}

	/**
	 * Blocks until the dialog is hidden, since it is modal. Then returns SEND, CANCEL, or NONE if
	 * it was closed another way.
	 */
	public int showSettingsDialog() {
		updaterTimer.start();
		setVisible(true);
		updaterTimer.stop();
		return selected;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equalsIgnoreCase("measureA")) {
			ThreadManager.addMeasRequest(eMeasRequest.START_SENSITIVITYA);
		} else if (cmd.equalsIgnoreCase("measureB")) {
			ThreadManager.addMeasRequest(eMeasRequest.START_SENSITIVITYB);
		} else if (cmd.equalsIgnoreCase("send")) {
			Log.i("Internal sensitivity A: %s Hz/V, B: %s Hz/V", sensAText.getText(), sensBText.getText());
			ConnectionManager.sendCommand(Board.A, Cmd.INTERNAL_SENS, sensAText.getText());
			ConnectionManager.sendCommand(Board.B, Cmd.INTERNAL_SENS, sensBText.getText());
			selected = SEND;
			setVisible(false);
		} else if (cmd.equalsIgnoreCase("cancel")) {
			selected = CANCEL;
			setVisible(false);
		}
	}
}
