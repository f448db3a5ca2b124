/*
 * Collects a new serial number in a modal dialog. A caller fills both fields with
 * setInitialValues, then calls showSettingsDialog, which blocks until the dialog is hidden, and
 * can then read getNewSerial. The Ok and Cancel buttons go through actionPerformed by action
 * command, which records the choice in selected before hiding the dialog.
 */
package dorrito.apph.gui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Modal prompt for a new serial number of the connected device. The caller sends it on OK.
 */
public class SetSerialNumberDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	public static final int NONE 	= -1;
	public static final int CANCEL 	= 0;
	public static final int OK 		= 1;

	/**
	 * Stays NONE if the dialog is closed with the window button, since only the two buttons set
	 * it; it is never reset, so showing the dialog again can return an earlier choice.
	 */
	private int selected = NONE;

	private JTextField oldSerialTextField;
	JTextField newSerialTextField;
	JButton okButton;
	JButton cancelButton;

	public SetSerialNumberDialog(JFrame parent) {
		super(parent, "Set Serial Number", true);
		initDialog(parent);
	}

	public void initDialog(JFrame parent) {
		this.setLayout(new MigLayout("insets 5", "", ""));

		this.oldSerialTextField = new JTextField();
		// Read-only, so only the new field shapes what getNewSerial returns.
		this.oldSerialTextField.setEditable(false);
		this.newSerialTextField = new JTextField();
		this.okButton = new JButton("Ok");
		this.cancelButton = new JButton("Cancel");

		okButton.setActionCommand("ok");
		cancelButton.setActionCommand("cancel");

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		this.add(new JLabel("Current Serial:"), "right");
		this.add(this.oldSerialTextField, "w 200!, wrap");
		this.add(new JLabel("New Serial:"), "right");
		this.add(this.newSerialTextField, "w 200!, gapbottom 20, wrap");
		this.add(okButton, "spanx, split 2, pushx, right");
		this.add(cancelButton, "");

		this.pack();
		this.setResizable(false);
		this.setLocationRelativeTo(parent);

		// Enter in the new serial field acts as pressing Ok.
		newSerialTextField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// doClick fires the Ok button's "ok" command, so Enter takes the same path through
				// actionPerformed.
				okButton.doClick();
			}
		});
	}

	/**
	 * Both fields start with the current serial, so the user edits it into the new one.
	 */
	public void setInitialValues(String oldSerial) {
		oldSerialTextField.setText(oldSerial);
		newSerialTextField.setText(oldSerial);
	}

	public int showSettingsDialog() {
		this.setVisible(true);
		return this.selected;
	}

	public String getNewSerial() {
		// Returns the text as typed, which may be empty or equal to the old serial.
		return newSerialTextField.getText();
	}

	public void actionPerformed(ActionEvent e) {
		// Matching ignores case; any other command changes neither selected nor visibility.
		String cmd = e.getActionCommand();
		if (cmd.equalsIgnoreCase("ok")) {
			selected = OK;
			this.setVisible(false);
		} else if (cmd.equalsIgnoreCase("cancel")) {
			selected = CANCEL;
			this.setVisible(false);
		}
	}
}
