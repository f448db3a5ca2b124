package dorrito.apph.gui.dialog;

import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.conn.connections.APUSBDeviceConnection;
import dorrito.apph.conn.connections.GPIBDeviceConnection;
import dorrito.apph.conn.connections.LANDeviceConnection;
import dorrito.apph.conn.connections.NamedPipe;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * The "Choose Device" Dialog
 *
 */
public class ChooseDeviceDialog extends JDialog{

	//-----------------------------------------------------------------
	// Serial
	//-----------------------------------------------------------------
	private static final long serialVersionUID = 1L;
	
	//-----------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int SELECT = 1;
	
    //-----------------------------------------------------------------
    // Variable Declaration
    //-----------------------------------------------------------------
	private int selected = NONE;
    private JList deviceList;
    private Timer refreshTimer;
    private Timer labelTimer;
    private JLabel refreshTagLabel;
    /**
     * Keeps a refresh from starting while another is still in progress.
     */
    private boolean refreshing = false;
    
    private final ArrayList<DeviceConnection> connections;
    private final List<APDevice.DeviceName> filter;
    
    private JCheckBox manualIPCheckBox;
    private JTextField manualIPTextField;
    
    /**
     * Shared by all instances. While one dialog is showing, new instances start no refresh timer
     * and showDeviceChooseDialog returns CANCEL.
     */
    private static boolean running = false;

    //-----------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------
    public ChooseDeviceDialog(JFrame parent, ArrayList<DeviceConnection> conVect, List<APDevice.DeviceName> filter) {    	
    	super(parent, "Choose Device", true);
    	
    	this.connections = conVect;
    	this.filter = filter;
    	
        initComponents(parent);
        
        //Create a refresh timer, which searches for devices all 2 seconds
        if(!running){
	        refreshTimer = new Timer(2000,new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					refreshDevices();
				}
	        });
	        
	        // Initial delay 0 runs the first search at once; after that it runs every 2000 ms on
	        // the Swing event thread.
	        refreshTimer.setInitialDelay(0);
	        refreshTimer.setRepeats(true);
	        refreshTimer.start();
        }
    }
                                                  

	//-----------------------------------------------------------------
    // Building the dialog
    //-----------------------------------------------------------------
    private void initComponents(JFrame parent) {
    	// Init 
    	this.deviceList = new JList<>();
    	
        //Set Font
        this.deviceList.setFont(deviceList.getFont().deriveFont(17f).deriveFont(Font.PLAIN));
        
        //Add double click listener
        deviceList.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseClicked(MouseEvent evt){
        		// A double click selects the same way as the Select button.
        		if(evt.getClickCount() == 2){
        			selected = SELECT;
        			dispose();
        		}
       	}
       });

        refreshTagLabel = new JLabel();
        
        //Add select button and its listener
		JButton selectButton = new JButton("Select");
		selectButton.setFont(selectButton.getFont().deriveFont(15f).deriveFont(Font.PLAIN));
	   	selectButton.addActionListener(new ActionListener(){
	   		@Override
	   		public void actionPerformed(ActionEvent evt){
	   			//Close Dialog
	   			selected = SELECT;
	   			dispose();
	   		}
		   });
	   	
	   	//Add cancel button and its listener
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setFont(cancelButton.getFont().deriveFont(15f).deriveFont(Font.PLAIN));
	   	cancelButton.addActionListener(new ActionListener(){
	   		@Override
	   		public void actionPerformed(ActionEvent evt){
	   			//Close Dialog
	   			selected = CANCEL;
	   			dispose();
	   		}
		   });
	   	
	   	//Add ScrollPane
	   	JScrollPane scrollDeviceList = new JScrollPane(deviceList);
        
        //Increase width of ScrollBar
        scrollDeviceList.getVerticalScrollBar().setPreferredSize(new Dimension(30, 0));
        
        //Manual IP
        manualIPCheckBox = new JCheckBox("Manual IP");
        manualIPTextField = new JTextField("");
        manualIPTextField.setEnabled(false);
   		manualIPCheckBox.addActionListener(new ActionListener(){
   			@Override
   			public void actionPerformed(ActionEvent evt){
   				manualIPTextField.setEnabled(manualIPCheckBox.isSelected());
   				// Manual IP and the device list are mutually exclusive inputs.
   				deviceList.setEnabled(!manualIPCheckBox.isSelected());
   			}
   		});
   		manualIPTextField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Enter in the IP field acts like Select.
				selectButton.doClick();
			}
		});
        manualIPTextField.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseClicked(MouseEvent event){
        		if(event.getClickCount() == 2){
        			// doClick also fires the checkbox listener, so the field and list enable
        			// states follow.
        			manualIPCheckBox.doClick();
        			manualIPTextField.requestFocus();
        		}
        	}
        });
        
        //Set Layout
        setLayout(new MigLayout("insets 5, wrap 1","[fill, grow]",""));
        
        //Add other components
        add(scrollDeviceList, "h 200!");
        add(manualIPCheckBox, "split 2");
        add(manualIPTextField, "pushx, growx");
       add(refreshTagLabel, "w 140!, split 3, pushx, growx");
       	add(selectButton, "");
       	add(cancelButton, "");
       	
       	pack();
    	setResizable(false);
    	// Center selection window
        this.setLocationRelativeTo(parent);
    }                                     

	//-----------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------
	/**
	 * Show the Device Choose Dialog and wait for user selection
	 * @return The selected option (NONE, CANCEL or SELECT)
	 */
	public int showDeviceChooseDialog(){
		
		if(running)
			return CANCEL;
		
		try{
		
			//Register Dialog
			running = true;
			
			//Named Pipe active
			if(NamedPipe.PIPE_ACTIVE) {
				if(refreshTimer != null)
					refreshTimer.stop();
				return CANCEL;
			}
			
			//Show Dialog
			setModal(true);
			// Modal, so this blocks until a button or double click disposes the dialog; closing
			// via the window leaves NONE.
			setVisible(true);
			
			//Wait for selection
			while(selected == NONE && isVisible());
			
			//Stop refresh timer
			if(refreshTimer != null)
				refreshTimer.stop();
			
			return selected;
		} finally{		
			// Cleared in finally so the early CANCEL return for an active pipe also releases the
			// flag.
			running = false;
		}
	}
	
	/**
     * Searches for available devices
     */
    protected void refreshDevices() {
		
		//Not already refreshing
		if(!refreshing){
			
			try{
			
				//Start refreshing process
				refreshing = true;
				
				//Connection active: skip this refresh, the timer tries again later
				if(ConnectionManager.isConnected()) return;
				
		        //Clear refresh label
		        refreshTagLabel.setText("");
		        labelTimer = new Timer(1000,new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						//Show Refresh label after 1 second
						refreshTagLabel.setText("Refreshing");
						
						//Stop the timer
						if(labelTimer != null)
							labelTimer.stop();
						
						// The timer repeats by default, so it stops itself after the first firing.
						labelTimer = null;
					}
				});
		        labelTimer.start();
		        
		        //Insert all available list elements into a Set (Set automatically avoid duplicates)
		        Set<APDevice> set = new TreeSet<APDevice>();
	        	
				// The TreeSet sorts devices and drops those that compare as equal, so a device
				// found by several connections is listed once. Connection types that are disabled
				// are skipped.
				for(DeviceConnection c:connections){
					//Connection type not enabled: skip it
					if((c instanceof LANDeviceConnection &&  !ConnectionManager.ENABLE_LAN) ||
					   (c instanceof APUSBDeviceConnection && !ConnectionManager.ENABLE_USB) ||
					   (c instanceof GPIBDeviceConnection &&  !ConnectionManager.ENABLE_GPIB)) continue;
					//No connection available
					if(c==null) continue;
					
					//Get device list
					List<APDevice> devList = c.searchForDevices(filter);
					//Add all available devices to the list
					set.addAll(devList);
					
				}
				//Add Set to a list
				APDevice[] opt = new APDevice[set.size()];
				Iterator<APDevice> it = set.iterator();
				
				//Remember selected Object
				APDevice dev = (APDevice) deviceList.getSelectedValue();
				// The previous selection is found again by equals. setListData clears the
				// selection, so -1 leaves nothing selected when the device is gone.
				int sel = -1;
				
				//Set all elements to the JList
		        if(set.size()>0){
		        	for(int i=0;it.hasNext();){
		        		APDevice temp = it.next();
		        		// i is incremented after storing, so i-1 is the index of temp.
		        		opt[i++] = temp;
		        		//Append selected index if possible
		        		if(temp.equals(dev))
		        			sel = i-1;
		        	}
		        }
		        //Set all elements
		        deviceList.setListData(opt);
		        //Select selected element
		        deviceList.setSelectedIndex(sel);
		        
			} finally{
				//Stop the label timer and clear the label
				if(labelTimer != null){
					labelTimer.stop();
					labelTimer = null;
				}
				refreshTagLabel.setText("");
				//Clear 'refreshing'
				refreshing = false;
			}
		}
	}

    /**
     * Get the selected item
     * @return The selected APDevice Object
     */
    public APDevice getSelectedItem() {
    	//Manual IP activated
    	if(manualIPCheckBox.isSelected()){
    		// The text may be a host name or an address literal. An unresolvable entry returns an
    		// empty APDevice instead of throwing.
    		try {
				//Build APDevice from manual IP
				APDevice dev = new APDevice();
				dev.setConnectionType(APDevice.ConnectionType.LAN);
				dev.setDeviceFromBroadcast("", InetAddress.getByName(manualIPTextField.getText()));
				return dev;
			} catch (UnknownHostException e) {
				//Return empty device
				return new APDevice();
			}
    	} else
    		//Return selected Device
    		return (APDevice) deviceList.getSelectedValue();
	}
    
    /**
     * Get the selected index
     * @return The selected index or -1 if none selected
     */
    public int getSelectedIndex(){
    	// -1 when nothing is selected.
    	return deviceList.getSelectedIndex();
    }
}
