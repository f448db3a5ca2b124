/*
 * A modal Swing dialog that lists devices and lets the user pick one with a double-click or the
 * Select button, or leave with Cancel. A repeating Swing timer fires at once and then every 2 s.
 * Each time, it rediscovers APPH6000 devices through every usable connection, merges the results
 * in a TreeSet and keeps the previous selection if that device is still present. Select and
 * double-click record SELECT, Cancel records CANCEL, and each disposes the dialog.
 * showDeviceChooseDialog blocks until the dialog closes, stops the timer and returns that code;
 * getSelectedItem and getSelectedIndex then read the list.
 */
package dorrito.apph.gui;

import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.eDeviceName;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.conn.connections.LANDeviceConnection;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/** Shows discovered devices in a dialog. Lets the user choose one of them*/

public class ChooseDeviceDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int SELECT = 1;
	
	/**
	 * Starts as NONE and stays NONE when the window is closed without pressing a button.
	 */
	private int selected = -1;
	
	private JList deviceList;
	
	private Timer refreshTimer;
	private Timer labelTimer;
	
	private JLabel refreshTagLabel;
	
	/** Make sure not two threads are doing a refresh.*/
	private boolean refreshing = false;

	/** Reference to connections. LAN connections are skipped if LAN is disabled.*/
	private ArrayList<DeviceConnection> connections;

    public ChooseDeviceDialog(JFrame parent, APDevice[] options,int selection,
    		ArrayList<DeviceConnection> conVect) {
        super(parent, "Choose Device", true);
        
        // Kept by reference; null entries are skipped during refresh.
        connections = conVect;
        
        int w0 = 80;
        int w1 = 80;
        int w2 = 80;
        int h0 = 150;
        int h1 = 20;
        
        //Create and populate the panel.
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        int defAnchor = GridBagConstraints.CENTER;
        int defFill = GridBagConstraints.NONE;
        
        Insets defInset = new Insets(0, 0, 0, 0);
        deviceList = new JList(options);
        JScrollPane scrollPane = new JScrollPane(deviceList);
		// The list spans all three columns of row 0, and row 1 holds the label, Select and Cancel.
		c = new GridBagConstraints(0,0, 3,1, 0.,0.,defAnchor,defFill,defInset,0,0);
		addToDialog(scrollPane, new Dimension(w0+w1+w2,h0), c);
		 
		deviceList.addMouseListener(new MouseAdapter() {
		  @Override
	      public void mouseClicked(MouseEvent evt) {
	          if (evt.getClickCount() == 2) {
	              selected = SELECT;
			      ChooseDeviceDialog.this.dispose();
	          }
	      }
      });
		
		Insets buttonInset = new Insets(5, 0, 0, 0);
        
        refreshTagLabel = new JLabel();
        c = new GridBagConstraints(0,1, 1,1, 0.,0., defAnchor,defFill,buttonInset,0,0);
        addToDialog(refreshTagLabel, new Dimension(w0,h1), c);
     
        JButton selectButton = new JButton("Select");
        c = new GridBagConstraints(1,1, 1,1, 0.,0., defAnchor,defFill,buttonInset,0,0);
        addToDialog(selectButton, new Dimension(w1,h1), c);
        selectButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		selected = SELECT;
        		ChooseDeviceDialog.this.dispose();
        	}
        });
        JButton cancelButton = new JButton("Cancel");
        c = new GridBagConstraints(2,1, 1,1, 0.,0., defAnchor,defFill,buttonInset,0,0);
        addToDialog(cancelButton, new Dimension(w2,h1), c);
        cancelButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		selected = CANCEL;
        		ChooseDeviceDialog.this.dispose();
        	}
        });

        // This gives a fixed window of 260 by 220 pixels.
        setSize(w0+w1+w2+20,h0+h1+50);
        setResizable(false);
        setLocationRelativeTo(parent);
        // A negative selection leaves nothing selected.
        if(selection > -1) deviceList.setSelectedIndex(selection);
        
        // A Swing timer fires on the event thread, so each discovery, with its socket waits, holds
        // up the UI while it runs; an initial delay of 0 makes the first refresh start
        // immediately.
        refreshTimer = new Timer(2000, new ActionListener() {
        	   public void actionPerformed(ActionEvent e) {
        		refreshDevices();
        	   }
        	});
        refreshTimer.setInitialDelay(0);
        refreshTimer.setRepeats(true);
        refreshTimer.start();
    }

    public int showDeviceChooseDialog() {
    	setModal(true);
    	// For a modal dialog, setVisible blocks until the dialog is disposed, so the loop below
    	// normally finds it hidden at once.
    	setVisible(true);
		while(selected == -1 && isVisible()) {}
		if(refreshTimer!=null) refreshTimer.stop();
		return selected;
	}
    
    /** Re-discovers devices.*/
    protected void refreshDevices(){ 
    	// Keeps refreshes from overlapping.
    	if(refreshing==false){
    		try{
    			refreshing = true;
    			//Skip this refresh while somebody is connected; the timer tries again later
    			if(ConnectionManager.isConnected()) {
    				// Returning inside try still runs the finally block, which resets refreshing.
    				return;
    			}
    			refreshTagLabel.setText("Refreshing");
    			// This timer clears the "Refreshing" label after 500 ms and stops itself on its
    			// first fire.
    			labelTimer = new Timer(500, new ActionListener() {
    				public void actionPerformed(ActionEvent e) {
    					refreshTagLabel.setText("");
    					if(labelTimer!=null) labelTimer.stop();
    					labelTimer = null;
    				}
    			});
    			labelTimer.start();
				
    		List<eDeviceName> filter = new ArrayList<eDeviceName>();
    		filter.add(eDeviceName.APPH6000);
			// The TreeSet orders devices by APDevice's natural ordering and merges a device found
			// through several connections into one entry.
			Set<APDevice> set = new TreeSet<APDevice>();
			
			for(DeviceConnection c:connections) {
				if((c instanceof LANDeviceConnection) && !ConnectionManager.ENABLE_LAN)
					continue;
				if(c==null) continue;
				List<APDevice> devList = c.searchForDevices(filter);			
				set.addAll(devList);
			}
			
			//Add up devices
			APDevice[] opt = new APDevice[set.size()];
			Iterator<APDevice> it = set.iterator();
			
			// Read before setListData replaces the list contents.
			APDevice dev =(APDevice)deviceList.getSelectedValue();			
			
			int sel = -1;
			int i=0;
			if(set.size()>0){
				  while(it.hasNext()){
					  	APDevice temp = it.next();
					    opt[i++] = temp;
					    // i was already incremented, so i-1 is the index of temp; if the old
					    // selection is third in sorted order, sel becomes 2, and if it is gone,
					    // sel stays -1 and the selection is cleared.
					    if(temp.equals(dev)) sel = i-1;
				  }
			}
			deviceList.setListData(opt);
			deviceList.setSelectedIndex(sel);
    		}finally {
    			refreshing = false; 
    		}
    	}    	
    }
    
    public APDevice getSelectedItem(){
    	return (APDevice)deviceList.getSelectedValue();
    }
    
    public int getSelectedIndex(){
    	return deviceList.getSelectedIndex();
    }
    
	/**
	 * Setting the same minimum, preferred and maximum size pins each component to a fixed size in
	 * the GridBagLayout.
	 */
	private void addToDialog(JComponent comp, Dimension d, GridBagConstraints c) {
		comp.setMinimumSize(d);
		comp.setPreferredSize(d);
		comp.setMaximumSize(d);
		add(comp, c);
	}
	
}
