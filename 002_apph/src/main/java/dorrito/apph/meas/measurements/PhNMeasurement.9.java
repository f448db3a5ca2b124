package dorrito.apph.meas.measurements;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

import org.jfree.data.Range;

public class PhNMeasurement extends Measurement
{
    /**
     * Replaced after a successful search by an axis with a 0 to 1 ms time range.
     */
    private static APAxes timeAxis = new APAxes("Time","Voltage", ISample.eUnit.s, ISample.eUnit.V,
            ISample.eScale.LIN, ISample.eScale.LIN, null, null);
    public eFreqState currentLockState = eFreqState.NO_FREQ;

    /**
     * Static, so every instance shares these values; the searches set validF and minimal.
     */
    public static class CurrentStatus
    {
        public static boolean validF,validP,validM,validA;
        public static double freq;
        public static double power;
        public static MeasurementSettings minimal = new MeasurementSettings();
        public static double attvalue;
        public static boolean internal = true;
        public static boolean locked = false;
        public static int Nr = 0;
    }

    public enum eFreqState { LOCKED, UNLOCKED, NO_FREQ };


    /**
     * Full frequency search for the 1F analog board: tries several MUX divider setups to get a
     * first guess, then refines it by measuring the beat on board A and stores the result.
     *
     * @return true if operation successful
     */
    public boolean fullSearch_1F()
    {
        Log.i("-------------------------------------------------------------------------------");
        Log.i("  fullSearch_1F: ");
        final Config config = ConfigManager.getConfig();
        double f=-1;
        if (!ConnectionManager.isConnected()) {
            return freqSearchFailed();
        }

        // An external first reference counts as a failed search, whereas a stop request only
        // returns false.
        if(config.phn.references[0].type.isExternal()) return freqSearchFailed();
        if (parent.isMeasurementStopped()) return false;

        // The 1F search measures on board A with the first reference only.
        ConnectionManager.enableReference(config.phn.references[0]);
        ConnectionManager.disableReference( config.phn.references[1]);

        if (parent.isMeasurementStopped()) return false;

        try
        {
            initializeDevice(ConnectionManager.Board.A);
            if (checkStopMeasurement(false)) return false;
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",30.0));
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, "0");
            // Keeps the stored attenuation in step with the IN_ATT command above.
            config.phn.attenuation = 0.0;
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.VTUNE, String.format("%.1f",7.0));
            // make the mux setting that is used for the MUX measurements of the full search:
            ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
        }
        catch (IOException e) {	}

        if (parent.isMeasurementStopped()) return false;

        int ratio;
        boolean frequencyFound=false;

        // frequencyFound is always false here. The three divider setups run in this order, each
        // later one only if the earlier ones failed.
        if(!frequencyFound) {
        // try 50e6, ADF4002
            // divide by 1000
            ratio=1000;
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, "10E6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX, "ON");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER,
                    String.format("%d", ratio));
            sleepMs(200);
            // The counted value is multiplied by the divider of 1000, so 50 kHz counted gives 50
            // MHz. Only results above 1 MHz and up to 350 MHz go on to the beat check.
            f =countFrequency(1<<15,2,false,0.4);
            f *= ratio;
            Log.i("  try 50MHz (ADF4002) yields "+ f);
            if(f>1e6 && f <= 3.5e8) frequencyFound = true;
            if(frequencyFound)
            {
                ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
                ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",f));
                // The MUX guess is kept only if the beat on board A then exceeds 0.03; the other
                // stages accept any positive beat.
                frequencyFound = getBeatA(1<<14, 1, false, false) > 0.03;
            }
        }
        if (parent.isMeasurementStopped()) return false;
        if(!frequencyFound) {
        // try 13e9, prescaler=8
            ratio=100000;
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",60.0));
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, "13E9");
            ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
            ConnectionManager.sendCommand( ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d",ratio));
            sleepMs(200);
            f= countFrequency(1<<14, 1, false, 0.02);
            // Scales by the 100000 MUX divider and the prescaler of 8, 800000 in all, so a count
            // of 12.5 kHz gives 10 GHz. Only results strictly between 150 MHz and 26.6 GHz are
            // accepted.
            f*= ratio*8; // divide by converter AND card prescaler
            Log.i("  try 13GHz (prescaler = 8 ) yields "+ f);
            if(f>1.5e8 && f<2.66e10) frequencyFound = true;
            if(frequencyFound)
            {
                Log.i("    -> first guess after MUX measurement: %s",Helper.freq2StrPrec(f, 10));
                ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
                ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",f));
                frequencyFound = getBeatA( 1<<10, 1, false, false) > 0.0;
            }
        }
        if (parent.isMeasurementStopped()) return false;
        if(!frequencyFound) {
        // try 1e9, ADF4106
            ratio=2000;
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, "1000E6");
            ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER,String.format("%d",ratio));
            sleepMs(200);
            f=countFrequency(1<<13, 1, false, 0.02);
            // Multiplies by 8000, so a count of 100 kHz gives 800 MHz. This stage still runs with
            // the LNA gain of 60 set by the previous stage.
            f*= ratio*4; // scale back by divider ratio
            Log.i("  try 1GHz (ADF4106) yields "+ f);
            if(f>0.4e8 && f<1e9) frequencyFound = true;
            if(frequencyFound)
            {
                ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
                ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",f));
                frequencyFound = getBeatA(1<<10, 1, false, false) > 0.0;
            }
        }
        if (parent.isMeasurementStopped()) return false;
        // If all three setups fail, this returns false without calling freqSearchFailed.
        if (!frequencyFound) return false;

        // The beat measurements from here on run with the LNA gain at 0.
        ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));

        // save frequency sensitivity
        String resp = ConnectionManager.sendQuery( ConnectionManager.Query.FM_SENS, null);
        if (resp != null && !resp.isEmpty()) {
            try {
                // Provisional sensitivity for both boards, scaled by the prescaler. Each board's
                // value is replaced once the final frequency is set, unless that reply fails to
                // parse.
                config.phn.refIntSensA = config.phn.refIntSensB =
                        ConnectionManager.getPrescaler() * Double.parseDouble(resp);
            } catch (NumberFormatException e) {}
        }

        ConfigManager.getConfig().frequency = f;
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        ConnectionManager.updateSensFromDevice();
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        double prescaler = ConnectionManager.getPrescaler();

        // The sample count and divider from these settings are used for every later beat
        // measurement.
        CurrentStatus.minimal = getMinimalSettings_1F(ConnectionManager.Board.A);
        int samples = CurrentStatus.minimal.N, div = CurrentStatus.minimal.div;
        timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s, ISample.eUnit.V,
                ISample.eScale.LIN,ISample.eScale.LIN, new Range(0, 1e-3), null);

        double freqBeat = getBeatA(samples, div, false, false);

        // large beat: check on which side of the source the guess lies
        if( freqBeat > 500e3) {
            f+= prescaler*freqBeat;
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",f));
            double freqPlus = getBeatA(samples, div, false, false);
            if (parent.isMeasurementStopped()) return false;
            // Subtracts twice the offset because f was just raised by one offset.
            f -= 2*prescaler*freqBeat;
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",f));
            double freqMinus = getBeatA(samples, div, false, false);
            if (parent.isMeasurementStopped()) return false;
            if( freqPlus < freqMinus) {
                f += 2*prescaler*freqBeat;
                ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",f));
            }
            freqBeat = getBeatA(samples, div, false, false);
            if (parent.isMeasurementStopped()) return false;
        }

        // check beat at boundaries
        double freqLow = f - prescaler*freqBeat/2;
        double freqHigh = f + prescaler*freqBeat/2;
        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f",freqLow));
        sleepMs(10);
        double freq1 = getBeatA(samples, div, false, false);
        if (parent.isMeasurementStopped()) return false;
        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f",freqHigh));
        sleepMs(10);
        double freq2 = getBeatA(samples, div, false, false);
        if (parent.isMeasurementStopped()) return false;

        // A negative beat marks a failed measurement; mapping it to 1 still lets the comparison
        // below pick a side.
        if(freq1<0) freq1=1;
        if(freq2<0) freq2=1;
        if(freq2>freq1) f -= prescaler*freqBeat;
        else f += prescaler*freqBeat;

        Log.i("  fullSearch_1F: finished with f = %.6f MHz, samples=%d  div=%d",
                f/1e6,samples,div);

        // Each FM_SENS reading is stored for the board tuned just before it, B first and A last,
        // so board A ends on the final frequency.
        ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.FREQ, String.format("%.0f",f));
        resp = ConnectionManager.sendQuery(ConnectionManager.Query.FM_SENS, null);
        if (resp != null && !resp.isEmpty()) {
            try {
                config.phn.refIntSensB = Double.parseDouble(resp);
            } catch (NumberFormatException e) {}
        }
        ConnectionManager.sendCommand( ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f",f));
        resp = ConnectionManager.sendQuery( ConnectionManager.Query.FM_SENS, null);
        if (resp != null && !resp.isEmpty()) {
            try {
                config.phn.refIntSensA = Double.parseDouble(resp);
            } catch (NumberFormatException e) {}
        }

        ConnectionManager.updateSensFromDevice();
        ConfigManager.getConfig().frequency = f;
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

        CurrentStatus.validF = true;
        return freqSearchSuccess_unlocked();
    }

    /**
     * Frequency search used by the periodic search; checks parent.isMeasurementStopped() between steps.
     *
     * @return true if successful
     */
    public boolean fullSearchForPeriodicFreqSearch()
    {
        // Set before any check, so it is true even when the search fails or is stopped.
        ConfigManager.searchdone = true;
        // APPH20G devices and 1F boards have their own searches; the rest of this method is the
        // direct sweep.
        if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) return fullSearch_20G_ATE();
        if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F) return fullSearch_1F();

        Config config = ConfigManager.getConfig();
        if (!ConnectionManager.isConnected()) return freqSearchFailed();
        if(config.phn.references[0].type.isExternal()) return freqSearchFailed();
        if (parent.isMeasurementStopped()) return false;

        double freq = config.frequency;

        ConnectionManager.enableReference(config.phn.references[0]);
        // Unlike the 1F search, both references are enabled here.
        ConnectionManager.enableReference(config.phn.references[1]);

        if (parent.isMeasurementStopped()) return false;

        try
        {
            initializeDevice(ConnectionManager.Board.Both);
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, "0");
            // Both boards get the midpoint of board A's tuning voltage range.
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.VTUNE, String.format("%.1f",
                    (config.phn.getvTuneMin(ConnectionManager.Board.A) +
                            config.phn.getvTuneMax(ConnectionManager.Board.A))/2) );
            ConnectionManager.setPath(ConnectionManager.Board.Both, ConnectionManager.Cmd.PN);
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM");
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));
        }
        catch (IOException e) { }

        double ppm;
        ppm = 1e-6;
        if (parent.isMeasurementStopped()) return false;
        // The first row spans the previous frequency plus and minus 11 MHz, so a source that has
        // barely moved is found before the fixed rows are tried.
        double f[][]={{freq-11e6,22e6,freq+11e6},{5e6,5e6,15e6},{10e6,85e6,230e6},{224e6,6e6,233e6},{231e6,100e6,400e6},{250e6,100e6,401e6},{280e6,100e6,401e6},{299e6, 100e6, 401e6}};

        // Without an IS400 source the table reaches into the GHz range, and its first row widens
        // to plus and minus 100 MHz.
        if (!ConnectionManager.getCurrentDevice().hasIS400Source()) {
            double f2[][]={{freq-100e6,1e6,freq+100e6},{5e9,1e9,6.1e9},{0.4e9,1e9,5.1e9},{3e9,1e9,5.1e9},{2e9,1e9,4.1e9},{0.9e9,1e9,3e9},{0.4e9,1e9,6e9},
            {5e6,5e6,15e6},{10e6,85e6,230e6},{224e6,6e6,250e6},{231e6,100e6,255e6},{250e6,100e6,400e6},{350e6,100e6,399.99999E6},{299e6,100e6,401e6},{400e6,100e6,480e6}};
            f=f2;
        }

        for( int i=0;i<f.length;i++)
        {
            freq = frequencySearchArround_DIRECT(ConnectionManager.Board.A,ppm,f[i]);
            // Here a stop is reported through freqSearchFailed, unlike the earlier checks that
            // just return false.
            if( parent.isMeasurementStopped())
                return freqSearchFailed();

            // The first positive result ends the sweep; a negative one means the row found
            // nothing.
            if( freq > 0 ) break;
        }

        if( freq < 0 ) return freqSearchFailed();
        ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",freq) );

        ConnectionManager.updateSensFromDevice();
        config.frequency = freq;
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

        if(CurrentStatus.minimal == null)
            CurrentStatus.minimal = new MeasurementSettings();

        CurrentStatus.validM = true;
        CurrentStatus.minimal = getMinimalSettings_1F(ConnectionManager.Board.A);
        timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s, ISample.eUnit.V,
                ISample.eScale.LIN,ISample.eScale.LIN, new Range(0, 1e-3), null);
        Log.i("fullSearchForPeriodicFreqSearch: NEW FREQ="+freq);


        CurrentStatus.validF= true;
        CurrentStatus.freq = freq;

        currentLockState = eFreqState.UNLOCKED;
        ConnectionManager.updateSensFromDevice();
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        config.frequency = freq;
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

        Log.i(" fullSearchForPeriodicFreqSearch:     completed f=%.8f    ", freq);

        sleepMs(10);
        return freqSearchSuccess_unlocked();
    }

}
