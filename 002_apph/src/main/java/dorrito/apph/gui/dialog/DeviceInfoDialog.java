/*
 * Shows a modal, read-only two-column table of properties for one APDevice, or placeholder values
 * when no device is given. The constructor installs an empty table. setDevice rebuilds the row
 * list from scratch and swaps in a new table, so it can be called again for another device.
 * setPane is the one place a table is styled, wrapped in a fixed-height scroll pane and added to
 * the dialog, and bold marks each property name.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.conn.APDevice;
import dorrito.apph.main.APVersionControl;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class DeviceInfoDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private Vector<Vector<String>> rowData;
	private Vector<String> columnNames;
	private JTable jt;
	private JScrollPane pane;

	public DeviceInfoDialog(JFrame parent)
	{
		super(parent,"Device Information",true);
		setLayout(new MigLayout("insets 5","",""));
		
		rowData = new Vector<Vector<String>>();
        columnNames = new Vector<String>();
		
        // Both vectors are still empty, so the first pane shows no rows until setDevice runs.
        jt = new JTable(rowData, columnNames);
		setPane(jt);
		
		setResizable(false);
		setLocationRelativeTo(parent);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	private String bold(String input)
	{
		// Swing labels render text that starts with <html> as HTML, so the table's default
		// renderer draws the property name in bold.
		return "<html><b>"+input+"</b></html>";
	}
	
	public void setDevice(APDevice dev)
	{
		// setPane always adds a new scroll pane, so the previous one must be removed first, or
		// each call would stack another table below the old one.
		remove(pane);
		
		rowData = new Vector<Vector<String>>();
        columnNames = new Vector<String>();
        
        columnNames.addElement("Property");
        columnNames.addElement("Value");
        
        // device name
        rowData.addElement(
        		new VectorBuilder<String>()
        			.addCont(bold("Device"))
        			.addCont(dev!=null?dev.getHostName():"No connection possible.")
        	);

        // firmware version
        String fwStr = "";
        if(dev!=null)
        	fwStr = dev.getFWVersion();
        // An incompatible version gets the required minimum appended, so version v shows as "v
        // (too low, required: m)". With no device the cell stays empty and the check is skipped.
        if(dev!=null && !APVersionControl.isFWCompatible(fwStr)) {
        	fwStr = fwStr+" (too low, required: "+APVersionControl.minFWRequired+")";
        }
        rowData.addElement(
        		new VectorBuilder<String>()
        			.addCont(bold("Firmware Version"))
        			.addCont(fwStr));
        
        // connection
        String con = bold("Connection");

        // Each known connection type adds one row, and LAN also shows the address; a null device
        // or any other type falls through to None.
        if(dev!=null && dev.getConnectionType()==APDevice.ConnectionType.USB)
        {
        	rowData.addElement(
        			new VectorBuilder<String>()
            			.addCont(con)
            			.addCont("USB"));
        } else if(dev!=null && dev.getConnectionType()==APDevice.ConnectionType.GPIB) {
        	rowData.addElement(
        			new VectorBuilder<String>()
            			.addCont(con)
            			.addCont("GPIB"));
        } else if(dev!=null && dev.getConnectionType()==APDevice.ConnectionType.LAN) {
        	rowData.addElement(
        			new VectorBuilder<String>()
            			.addCont(con)
            			.addCont(String.format("LAN (%s)",dev.getIPAddressAsString())));
        } else {
            // still no connection
            rowData.addElement(new VectorBuilder<String>().addCont(con).addCont("None"));
        }
        
        // MAC
        rowData.addElement(
        		new VectorBuilder<String>()
        			.addCont(bold("MAC"))
        			.addCont(dev!=null?dev.getMAC():""));
        
        // Serial Number
        rowData.addElement(
        		new VectorBuilder<String>()
        			.addCont(bold("Serial Number"))
        			.addCont(dev!=null?dev.getSerial():""));
        
        // options
        boolean non20G = dev!=null && !dev.isAPPH20GFamily();
        // Crosscorrelation, internal reference and high-power options are listed only for devices
        // outside the APPH20G family, while GPIB is listed whenever the device reports it.
        boolean xcorr = dev!=null && dev.hasCrosscorrelation() && non20G;
        boolean intref = dev!=null && dev.hasInternalSource() && non20G;
        boolean highpow = dev!=null && dev.hasHighPower() && non20G;
        boolean gpib = dev!=null && dev.hasGBIP();
        
        boolean options = xcorr || intref || highpow || gpib;
        
        rowData.addElement(
        		new VectorBuilder<String>().addCont("").addCont(""));
        // Without options, five blank rows take the place of the header and option lines. A null
        // device therefore gives 5 property rows, 1 blank, 5 padding and 1 final blank, 12 rows in
        // all; with options the count is 9 to 12.
        if(!options) {
        	for(int i=0;i<5;i++)
        		rowData.addElement(
        				new VectorBuilder<String>().addCont("").addCont(""));
        } else {
            rowData.addElement(
            		new VectorBuilder<String>().addCont("").addCont(bold("Options")));
            if(xcorr)
            	rowData.addElement(
            			new VectorBuilder<String>().addCont("").addCont(" - Crosscorrelation"));
            if(intref)
            	rowData.addElement(
            			new VectorBuilder<String>().addCont("").addCont(" - Internal Reference"));
            if(highpow)
            	rowData.addElement(
            			new VectorBuilder<String>().addCont("").addCont(" - High Level Phase Detector"));
            if(gpib)
            	rowData.addElement(
            			new VectorBuilder<String>().addCont("").addCont(" - GPIB"));
        }
        
        // some space
        rowData.addElement(
        		new VectorBuilder<String>().addCont("").addCont(""));

        
        jt = new JTable(rowData, columnNames);
		setPane(jt);
	}
	
	/**
	 * A Vector whose addCont returns this, so a row can be built in one chained expression of the
	 * row type that JTable's Vector constructor takes.
	 */
	class VectorBuilder<T> extends Vector<T> {
		private static final long serialVersionUID = -4733732830603998442L;

		public VectorBuilder<T> addCont(T elem) {
			addElement(elem);
			return this;
		}
	}
	
	private void setPane(JTable table)
	{
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(false);
        // Disabling the table stops cell selection and editing. Without a header, the Property and
        // Value names never show.
        table.setEnabled(false);
        table.setIntercellSpacing(new Dimension(5,2));
        table.setTableHeader(null);
        
        pane = new JScrollPane(table);
		pane.getViewport().setBackground(Color.WHITE); // table background
		
		// The MigLayout constraint fixes the pane at 200 pixels high whatever the row count, and
		// pack then sizes the dialog around it.
		add(pane, "h 200!, wrap");
		pack();
	}
		
}
