/*
 * Keeps one shared calibration object and one timestamp per region (single, gain, power) in static
 * fields. Each setter writes into the shared calibration and stamps its region with the current
 * time, and reset replaces both. getDateStr formats those stamps and shows "none" when a stamp is
 * null or at epoch zero, which resetCreationDates(0) produces. userSelectAPSIN has the user pick a
 * signal generator from a dialog, or type an IP address that is queried for identification, and
 * stores the result in selectedAPSIN.
 */
package dorrito.apph.data.calibration;

import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.security.Log;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JOptionPane;

public class Calibrator
{
    /**
     * Every static accessor reads or writes this one instance; reset swaps in a new empty one
     * rather than clearing it.
     */
    private static Calibration currentCal = new Calibration(Calibration.Content.EMPTY);
    /**
     * Each stamp stays null until its region's setter runs, so null means that region was never
     * set since the last reset.
     */
    private static Calendar dateSingle, dateGain, datePower;
        
    /**
     * Written only by userSelectAPSIN; a cancelled dialog leaves the previous value in place.
     */
    public static APDevice selectedAPSIN;
    
    public static void reset()
    {
        datePower = null;
        dateGain = null;
        dateSingle = null;
        currentCal = new Calibration(Calibration.Content.EMPTY);
    }
        
    public enum CalibrationRegion
    {
        SINGLE,
        GAIN,
        POWER;
    }
    
    public static String getDateStr(CalibrationRegion region)
    {
        // Pattern gives day.month.year hour:minute; a new formatter is built on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        
        switch(region)
        {
            case SINGLE:
                // A stamp at epoch zero counts as unset, so after resetCreationDates(0) every
                // region shows "none".
                return (dateSingle != null && dateSingle.getTimeInMillis()!=0) ? sdf.format(dateSingle.getTime()) : "none";
            case GAIN:
                return (dateGain != null && dateGain.getTimeInMillis()!=0) ? sdf.format(dateGain.getTime()) : "none";
            case POWER:
                return (datePower != null && datePower.getTimeInMillis()!=0) ? sdf.format(datePower.getTime()) : "none";
            default:
                return "invalid region";
        }
    }
    
    public static String getSingleCalStr(){return currentCal.toString();}
    
    public static String getGainCalStr(){return currentCal.toString();}
    
    public static String getPowerCalStr(){return currentCal.toString();}
    
    public static void setGainCal(List<double[]> list){currentCal.setGainCal(list);dateGain=Calendar.getInstance();}
    
    public static void setPowerCal(List<double[]> list){currentCal.setPowerCal(list);datePower=Calendar.getInstance();}
    
    public static void setSingleCal(double[] list){currentCal.setSingleCal(list);dateSingle=Calendar.getInstance();}
    
    public static Calibration cloneCalibration()
    {
        return currentCal.cloneCalibration();
    }
    
    /**
     * Only stamps that already exist are changed, so this never makes an unset region look set.
     */
    public static void resetCreationDates(long time)
    {
        if(dateSingle != null)
        {
            dateSingle.setTimeInMillis(time);
        }
        if(dateGain != null)
        {
            dateGain.setTimeInMillis(time);
        }
        if(datePower != null)
        {
            datePower.setTimeInMillis(time);
        }
    }

    public static String convertToString()
    {
        return currentCal.convertToString();
    }

    public static double[] getSingleCal()
    {
        return currentCal.getSingleCal();
    }
    
    public static void userSelectAPSIN()
    {
        List<APDevice.DeviceName> filter = new ArrayList<>();
        filter.add(APDevice.DeviceName.APSIN20G);
        filter.add(APDevice.DeviceName.APSIN6010);
        List<APDevice> list = ConnectionManager.searchForDevices(filter);
        // The NONE entry sits first and is also the dialog's initial selection.
        list.add(0,new APDevice(APDevice.DeviceName.NONE));
        // Pads with UNKNOWN entries up to five; for example, one found device gives NONE, that
        // device and three UNKNOWN entries.
        while(list.size() < 5)
        {
            list.add(new APDevice(APDevice.DeviceName.UNKNOWN));
        }

        Object[] opts = new Object[list.size()+1];
        for(int i=0;i<list.size();i++)
        {
            opts[i] = list.get(i);
        }
        // The last option is a plain String, recognised below by object identity, since the dialog
        // returns the very object chosen from opts.
        opts[list.size()] = "Manual IP selection";
        Object selectedDevice = JOptionPane.showInputDialog(Gui.gui,
                                                            "Select Signal Generator",
                                                            "Select",
                                                            JOptionPane.WARNING_MESSAGE,
                                                            null,
                                                            opts,
                                                            opts[0]);
        if(selectedDevice == opts[list.size()])
        {
            String ip = JOptionPane.showInputDialog("IP address:");
            // A fresh device replaces the selection before the connection is tried, so it stays in
            // place even when the query fails.
            selectedAPSIN = new APDevice();
            try(Socket sock = new Socket(ip,18))
            {
                InputStream input = sock.getInputStream();
                // Sends the "*IDN?" identification query, then reads one reply into a 4096-byte
                // buffer; trim strips the unused zero bytes at its end.
                sock.getOutputStream().write("*IDN?\n".getBytes());

                byte[] resp = new byte[4096];
                input.read(resp);
                String response = new String(resp).trim();
                System.out.println(response);
                selectedAPSIN.setDeviceFromIDN(APDevice.ConnectionType.LAN,response,InetAddress.getByName(ip));
            }
            catch(Exception e)
            {
                // Errors are only logged; selectedAPSIN keeps the unconfigured device made above.
                Log.exception(e);
            }
        }
        else
        {
            // Any choice other than manual entry, a cancel included, closes the current generator
            // connection.
            ConnectionManager.closeAPSIN();
            if(selectedDevice != null)
            {
                selectedAPSIN = (APDevice)selectedDevice;
            }
        }
    }
}
