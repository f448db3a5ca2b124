package dorrito.apph.gui.dialog;

import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.OEMManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog {

	
	private static final long serialVersionUID = 1L;

	public AboutDialog(JFrame parent) {
		super(parent, "About", true);
		
		//INit values
		Color versionColor = new Color(0.5f, 0.5f, 0.5f);

		

		int w0 = 230;
		int w1 = 170;
		int h0 = 30;
		int h1 = 30;
		int h2 = 80;
		int h3 = 30;

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		int defAnchor = GridBagConstraints.CENTER;
		int defFill = GridBagConstraints.NONE;
		Insets defInset = new Insets(0,0,0,0);

		JLabel titleLabel = new JLabel(OEMManager.getGUIName());
		titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
		titleLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		// A null family name makes Font use its logical "Default" font.
		titleLabel.setFont(new Font(null, Font.BOLD, 16));

		titleLabel.setForeground(OEMManager.getCompanyColor());
		setAllSizes(titleLabel, new Dimension(w1, h1));
		c = new GridBagConstraints(1, 0, 1, 1, 0, 0, defAnchor, defFill, defInset, 0, 0);
		add(titleLabel,c);

		// create subinfo panel
		JPanel subinfoPanel = new JPanel();
		subinfoPanel.setLayout(new GridBagLayout());
		// The height is three rows of 15 pixels each, for version, date and java.
		setAllSizes(subinfoPanel, new Dimension(w1, 3*15));
		c = new GridBagConstraints(1, 1, 1, 1, 0, 0, defAnchor, defFill, defInset, 0, 0);
		add(subinfoPanel, c);
		double alpha = 0.3;

		JLabel versionLabel = new JLabel(APVersionControl.version);

		versionLabel.setFont(new Font(null, Font.BOLD, 11));
		versionLabel.setForeground(versionColor);
		versionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		setAllSizes(versionLabel, new Dimension(118, 15));
		JLabel ver = new JLabel("version");
		ver.setForeground(versionColor);
		ver.setFont(new Font(null, Font.BOLD, 11));
		ver.setHorizontalAlignment(SwingConstants.LEFT);
		setAllSizes(ver, new Dimension(51, 15));
		// Each row has a fixed-width caption in column 0 with a 10-pixel right inset, followed by
		// a 118-pixel value in column 1.
		subinfoPanel.add(ver, new GridBagConstraints(0, 0, 1, 1, 0, 0, defAnchor, defFill, new Insets(0,0,0,10), 0, 0));
		subinfoPanel.add(versionLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, defAnchor, defFill, defInset, 0, 0));


		JLabel dateLabel = new JLabel(APVersionControl.getDateString());
		dateLabel.setFont(new Font(null, Font.BOLD, 11));
		dateLabel.setForeground(versionColor);
		dateLabel.setHorizontalAlignment(SwingConstants.LEFT);
		setAllSizes(dateLabel, new Dimension(118, 15));
		JLabel date = new JLabel("date");
		date.setForeground(versionColor);
		date.setFont(new Font(null, Font.BOLD, 11));
		date.setHorizontalAlignment(SwingConstants.LEFT);
		setAllSizes(date, new Dimension(51, 15));
		subinfoPanel.add(date, new GridBagConstraints(0, 1, 1, 1, 0, 0, defAnchor, defFill, new Insets(0,0,0,10), 0, 0));
		subinfoPanel.add(dateLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, defAnchor, defFill, defInset, 0, 0));

		JLabel javaLabel = new JLabel(System.getProperty("java.version"));
		javaLabel.setFont(new Font(null, Font.BOLD, 11));
		javaLabel.setForeground(versionColor);
		javaLabel.setHorizontalAlignment(SwingConstants.LEFT);
		setAllSizes(javaLabel, new Dimension(118, 15));		
		JLabel java = new JLabel("java");
		java.setForeground(versionColor);
		java.setFont(new Font(null, Font.BOLD, 11));
		java.setHorizontalAlignment(SwingConstants.LEFT);
		setAllSizes(java, new Dimension(51, 15));		
		subinfoPanel.add(java, new GridBagConstraints(0, 2, 1, 1, 0, 0, defAnchor, defFill, new Insets(0,0,0,10), 0, 0));
		subinfoPanel.add(javaLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, defAnchor, defFill, defInset, 0, 0));

		// add copyright panel
		String company = OEMManager.getCompanyName();
		String shortComp = OEMManager.getCompanyShortName();
		// The HTML wrapper lets the JLabel wrap the long text inside its fixed 170 by 80 box.
		String copyStr = "<html>\u00a9 2010-2013 "+company+". All Rights Reserved. The "+shortComp+" logo is a trademark of "+company+".</html>";
		JLabel copyLabel = new JLabel(copyStr);
		
		copyLabel.setHorizontalAlignment(SwingConstants.LEADING);
		
		copyLabel.setFont(new Font(null, Font.PLAIN, 10));
		copyLabel.setForeground(new Color(0f, 0f, 0f));
		setAllSizes(copyLabel, new Dimension(w1, h2));
		c = new GridBagConstraints(1, 3, 2, 1, 0, 0, defAnchor, defFill, defInset, 0, 0);
		add(copyLabel,c);

		// add ok button
		JButton okButton = new JButton("Ok");
		okButton.setFocusPainted(false);
		

		setAllSizes(okButton, new Dimension(100,h3));
		c = new GridBagConstraints(0, 4, 2, 1, 0, 0, defAnchor, defFill, defInset, 0, 0);
		
		//OK Button Listener hinzufuegen
		okButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Disposing ends the modal wait, so the constructor that opened the dialog
				// returns.
				dispose();
			}
		});
		
		add(okButton, c);

		// Dieser Teil zeigt das Logo
		Image im = new ImageIcon(OEMManager.getLogoAbout()).getImage();
		JLabel logoLabel = new JLabel(new ImageIcon(im));
		
		setAllSizes(logoLabel, new Dimension(w0,h0+h1+h2));
		c = new GridBagConstraints(0, 0, 1, 4, 0, 0, defAnchor, defFill, defInset, 0, 0);
		add(logoLabel,c);

		// The 20 and 80 add room for spacing and window decoration around the fixed component
		// sizes.
		setSize(w0+20+w1, 80+h0+h1+h2+h3);
		setResizable(false);
		
		// The dialog is centred only after its size is set, so the centring uses the final size.
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/**
	 * Fixing the minimum, preferred and maximum size to the same value stops GridBagLayout from
	 * stretching or shrinking the component.
	 */
	private void setAllSizes(JComponent comp, Dimension d) {
		comp.setMinimumSize(d);
		comp.setPreferredSize(d);
		comp.setMaximumSize(d);
	}

}
