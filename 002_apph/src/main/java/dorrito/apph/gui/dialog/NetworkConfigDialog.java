/*
 * A modal dialog that reads the current device's IP address, subnet mask, gateway and DHCP mode
 * through ConnectionManager queries, shows each address as four octet fields, and on Apply writes
 * the edited values back as device commands followed by a LAN reset. showDialog drives the whole
 * sequence: it pauses measurements through ThreadManager, fills the fields with prepareValues,
 * shows the dialog and then acts on the result code that the button listeners store in selected. A
 * current device must exist before construction, because the header label reads its host name and
 * serial.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class NetworkConfigDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Holder for the settings read in prepareValues, which overwrites every field right after
	 * creating it.
	 */
	public class NetworkConfig {
		public String ip = "";
		public String gateway = "";
		public String subnet = "";
		public boolean dhcp = true;
	}

	/**
	 * Result codes returned by showDialog; NONE remains when neither button was pressed.
	 */
	public static final int NONE = -1, CANCEL = 0, APPLY = 1;

	/**
	 * Written by the Apply and Cancel listeners and read by showDialog once the modal dialog has
	 * closed.
	 */
	private int selected = NONE;

	/**
	 * Each address is edited as four fields, with index 0 holding the first octet; showDialog
	 * joins them with dots in index order.
	 */
	private final JTextField ipTextField[] = new JTextField[4], subnetTextField[] = new JTextField[4], gateTextField[] = new JTextField[4];

	private final JCheckBox dhcpCheckBox;

	private final JButton applyButton, cancelButton;

	public NetworkConfigDialog(final JFrame parent) {
		super(parent, "Configure Network Settings", true);
		// If getCurrentDevice returns null, this line throws NullPointerException and the dialog
		// is never built.
		final JLabel currentLabel = new JLabel("Device: " + ConnectionManager.getCurrentDevice().getHostName() + " (" + ConnectionManager.getCurrentDevice().getSerial() + ")");
		final JLabel ipLabel = new JLabel("IP"), subnetLabel = new JLabel("Subnet mask"), gateLabel = new JLabel("Gateway");
		for (int i = 0; i < 4; i++) {
			ipTextField[i] = new JTextField();
			subnetTextField[i] = new JTextField();
			gateTextField[i] = new JTextField();
			ipTextField[i].setHorizontalAlignment(SwingConstants.CENTER);
			subnetTextField[i].setHorizontalAlignment(SwingConstants.CENTER);
			gateTextField[i].setHorizontalAlignment(SwingConstants.CENTER);
		}
		final JLabel dhcpLabel = new JLabel("DHCP");
		dhcpCheckBox = new JCheckBox("DHCP");
		dhcpCheckBox.setHorizontalAlignment(SwingConstants.LEADING);
		applyButton = new JButton("Apply");
		cancelButton = new JButton("Cancel");
		registerListeners();

		// Each address row holds a label, four fixed 50 px fields and an empty pushx label that
		// takes up spare width before the wrap.
		this.setLayout(new MigLayout("insets 3, gap 0 3", "grow"));
		this.add(currentLabel, "spanx 6, wrap");
		this.add(ipLabel, "gapright 10!");
		for (int i = 0; i < 4; i++)
			this.add(ipTextField[i], "w 50!");
		this.add(new JLabel(), "pushx, wrap");
		this.add(subnetLabel, "gapright 10!");
		for (int i = 0; i < 4; i++)
			this.add(subnetTextField[i], "w 50!");
		this.add(new JLabel(), "pushx, wrap");
		this.add(gateLabel, "gapright 10!");
		for (int i = 0; i < 4; i++)
			this.add(gateTextField[i], "w 50!");
		this.add(new JLabel(), "pushx, wrap");
		this.add(dhcpLabel, "gapright 10!");
		this.add(dhcpCheckBox, "spanx, wrap");
		this.add(applyButton, "spanx, split 2, pushx, right");
		this.add(cancelButton, "");
		this.pack();
		this.setResizable(false);
		this.setLocationRelativeTo(parent);
	}

	private void registerListeners() {
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				NetworkConfigDialog.this.dispose();
				selected = APPLY;
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				NetworkConfigDialog.this.dispose();
				selected = CANCEL;
			}
		});
		// One listener instance serves all twelve fields. It selects the whole text on focus, so
		// typing replaces the old octet instead of appending to it.
		final FocusListener fl = new FocusListener() {
			@Override
			public void focusLost(final FocusEvent e) {
			}

			@Override
			public void focusGained(final FocusEvent e) {
				final JTextField tf = (JTextField) e.getSource();
				tf.setSelectionStart(0);
				tf.setSelectionEnd(tf.getText().length());
			}
		};
		for (int i = 0; i < 4; i++) {
			ipTextField[i].addFocusListener(fl);
			subnetTextField[i].addFocusListener(fl);
			gateTextField[i].addFocusListener(fl);
		}

	}

	// Strips the enclosing quote characters and splits the address into its four octets
	private String[] splitIP(String ip) {
		if ((ip == null) || ip.isEmpty())
			return new String[] { "0", "0", "0", "0" };
		// Drops the first and last character unconditionally, which matches the quotes that
		// showDialog adds around addresses it sends.
		ip = ip.substring(1, ip.length() - 1);
		final String[] output = new String[4];
		int index;
		for (int i = 0; i < (output.length - 1); i++) {
			index = ip.indexOf(".");
			output[i] = ip.substring(0, index);
			ip = ip.substring(index + 1);
		}
		output[3] = ip;
		return output;
	}

	public int showDialog() {
		if (dhcpCheckBox == null)
			return NONE;
		// Blocks periodic measurements, queues a stop and polls every 100 ms until the running
		// measurement ends, so the device is idle before prepareValues queries it.
		ThreadManager.periodicMeasurementsBlocked = true;
		ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
		while (ThreadManager.isMeasurementRunning())
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
			}
		Log.d("start thing");
		prepareValues();
		// For this modal dialog the call returns once a button disposes it or the window is
		// closed. Closing through the window frame leaves selected at NONE.
		setVisible(true);
		while ((selected == NONE) && isVisible())
			;
		// Nothing is sent unless Apply was pressed and the connection is still up at that moment.
		if (selected == APPLY) {
			final boolean success = ConnectionManager.isConnected();
			if (success) {
				final String ip = ipTextField[0].getText() + "." + ipTextField[1].getText() + "." + ipTextField[2].getText() + "." + ipTextField[3].getText();
				final String subnet = subnetTextField[0].getText() + "." + subnetTextField[1].getText() + "." + subnetTextField[2].getText() + "." + subnetTextField[3].getText();
				final String gateway = gateTextField[0].getText() + "." + gateTextField[1].getText() + "." + gateTextField[2].getText() + "." + gateTextField[3].getText();
				// The mode is sent as the keyword DHCP or STATIC; prepareValues reads it back by
				// comparing the reply case-insensitively with "DHCP".
				final String dhcp = dhcpCheckBox.isSelected() ? "DHCP" : "STATIC";
				Log.i("IP: '" + ip + "'");
				Log.i("Subnet: '" + subnet + "'");
				Log.i("Gateway: '" + gateway + "'");
				Log.i("DHCP: '" + dhcp + "'");
				// The order is the mode, then the three quoted addresses, and LAN_RESET last,
				// after all values have been transferred.
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.DHCP, dhcp);
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.IP, "\"" + ip + "\"");
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.SUBNET, "\"" + subnet + "\"");
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.GATEWAY, "\"" + gateway + "\"");
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.LAN_RESET, "");
			}
		}
		// Runs after both Apply and Cancel, so periodic measurements resume whenever this method
		// returns normally.
		ThreadManager.periodicMeasurementsBlocked = false;
		return selected;
	}

	private void prepareValues() {
		NetworkConfig config = null;
		final APDevice currentDevice = ConnectionManager.getCurrentDevice();
		// Queries are made only for a valid device. Otherwise the fields stay empty and the
		// checkbox keeps its default unchecked state.
		if ((currentDevice != null) && currentDevice.isValid()) {
			config = new NetworkConfig();
			config.ip = ConnectionManager.sendQuery(ConnectionManager.Query.IP, null);
			config.subnet = ConnectionManager.sendQuery(ConnectionManager.Query.SUBNET, null);
			config.gateway = ConnectionManager.sendQuery(ConnectionManager.Query.GATEWAY, null);
			final String dhcpStr = ConnectionManager.sendQuery(ConnectionManager.Query.DHCP, null);
			config.dhcp = "DHCP".equalsIgnoreCase(dhcpStr);
		}
		if ((config == null) || (config.ip == null))
			return;
		final String[] ip = splitIP(config.ip), gate = splitIP(config.gateway), subnet = splitIP(config.subnet);
		for (int i = 0; i < 4; i++) {
			ipTextField[i].setText(ip[i]);
			subnetTextField[i].setText(subnet[i]);
			gateTextField[i].setText(gate[i]);
		}
		dhcpCheckBox.setSelected(config.dhcp);

	}
}
