package dorrito.apph.gui.dialog;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

public class APDialogFactory {
	
	public static void showAboutDialog(JFrame parent) {
		new AboutDialog(parent);
	}
	
	public static void showConnectionRefusedDialog(String ip) {
		JOptionPane.showMessageDialog(null,
				String.format("The device at %s refused the connection.\n"
						+ "Make sure that the device is switched on and reachable, and try again.", ip),
				String.format("Connection refused: %s", ip), JOptionPane.WARNING_MESSAGE);
	}
	
	static JDialog diag = new JDialog();
	
	/**
	 * Builds and shows the dialog on the event thread from a separate thread. The returned dialog
	 * may not be visible yet, and the caller must close it.
	 */
	public static JDialog showIndefiniteProgressDialog(final Component parent, final String message) {
		// A fresh dialog on each call; the static field then refers only to the latest one.
		diag = new JDialog();
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						
						@Override
						public void run() {
							diag.setAlwaysOnTop(true);
							diag.setUndecorated(true);
							diag.getRootPane().setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
							diag.setLayout(new MigLayout());
							JLabel lab = new JLabel(message);
							lab.setFont(lab.getFont().deriveFont(14f));
							diag.add(lab, "wrap");
							JProgressBar pb = new JProgressBar();
							pb.setIndeterminate(true);
							diag.add(pb, "pushx, growx");
							diag.pack();
							diag.setLocationRelativeTo(parent);
							diag.setVisible(true);
						}
					});
				} catch (Exception e) {
					
				}
				
				
			}
		});
		t.start();
		return diag;
	}
}
