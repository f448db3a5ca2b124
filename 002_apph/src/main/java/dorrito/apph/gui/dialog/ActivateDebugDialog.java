/*
 * Shows a modal password prompt with Ok and Cancel buttons. On Ok, the entered password is
 * compared with a built-in list, and a match switches APVersionControl into debug mode. showDialog
 * blocks until a button hides the dialog and then reports which button was pressed, or NONE if
 * neither was.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.main.APVersionControl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ActivateDebugDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	
	public static final int NONE 	= -1;
	public static final int CANCEL 	= 0;
	public static final int OK 		= 1;
	
	/**
	 * Stays NONE when the dialog is closed through the window frame, because JDialog's default
	 * close action only hides it.
	 */
	private int selected = NONE;
	
	private JPasswordField activationTextField;
	private JButton okButton;
	private JButton cancelButton;
	
	/**
	 * Every entry is checked in turn against the typed text, and the first exact match enables
	 * debug mode.
	 */
	private final String[] debugPassword = {"DEBUG_PASSWORD_1", "DEBUG_PASSWORD_2"};
	
	public ActivateDebugDialog(JFrame parent) {
		super(parent, "Activate Extended Version", true);
		initDialog(parent);
	}
	
	public void initDialog(JFrame parent) {
		this.setLayout(new MigLayout("insets 5",
				  "", // Column constraints
				  ""));
		JLabel oldLabel = new JLabel("Activation Password:");
		oldLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

		this.activationTextField = new JPasswordField();
		this.activationTextField.setEchoChar('*');
		this.okButton = new JButton ("Ok");
		this.cancelButton = new JButton ("Cancel");
		
		okButton.setActionCommand("ok");
		cancelButton.setActionCommand("cancel");
		
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		this.add(new JLabel("Enter password to activate extende mode."), "spanx, wrap");
		this.add(oldLabel, "");
		this.add(this.activationTextField, "w 150!, gapbottom 20, wrap");
		this.add(okButton, "spanx, split 2, pushx, right");
		this.add(cancelButton, "");
		
		this.pack();
		this.setResizable(false);
		this.setLocationRelativeTo(parent);
		
		// Pressing Enter in the password field acts like clicking Ok.
		activationTextField.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				okButton.doClick();				
			}
		});
		
	}
	
	public int showDialog() {
		// Because the dialog is modal, setVisible blocks here until actionPerformed hides it.
		this.setVisible(true);
		return this.selected;
	}
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equalsIgnoreCase("ok")) {
			// The typed characters are turned into a String and compared for an exact,
			// case-sensitive match.
			for (String password : debugPassword) {
				if(new String(activationTextField.getPassword()).equals(password)) {
					APVersionControl.setDebugVersion(true, true);
					break;
				}
			}
			// selected becomes OK for any press of Ok, so only the debug flag depends on whether a
			// password matched.
			selected = OK;
			this.setVisible(false);
		} else if (cmd.equalsIgnoreCase("cancel")) {
			selected = CANCEL;
			this.setVisible(false);
		}
	}
}
