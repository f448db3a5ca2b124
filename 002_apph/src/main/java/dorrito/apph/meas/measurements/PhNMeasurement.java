package dorrito.apph.meas.measurements;

import dorrito.apph.config.CalibManager;
import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.Reference;
import dorrito.apph.config.TimeManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.SpurDetector;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.jfree.data.Range;

import static dorrito.apph.conn.ConnectionManager.Board.Both;

/**
 * Measurement supplies the members used here but not declared in this class, such as
 * readTimeSamples, readFFTSamples, adjustGain, initializeDevice, checkStopMeasurement, sleepMs,
 * the loop result fields, measSettings, levelAdjustment and parent.
 */
public class PhNMeasurement extends Measurement {


    /**
     * Static state shared by every instance and kept between runs. The valid flags record which
     * results of the frequency search are still trusted (validP lets measureFull reuse minimal
     * instead of running a new beat detection), minimal holds the acquisition settings used by
     * beat reads and lock checks, and internal remembers whether the last periodic check ran with
     * an internal reference, so that a change of reference type triggers a new device
     * initialization.
     */
    public static class CurrentStatus {
        public static boolean validF = false;
        public static boolean validP = false;
        public static boolean validM = false;
        public static boolean validA = false;
        public static double freq;
        public static double power;
        /**
         * Replaced by getMinimalSettings or getMinimalSettings_1F during searches and
         * measurements; checkbeat_external, checklock callers and waitForLock read its N and div
         * fields without checking for null, while measureFull and checkBeatForPeriodicFreqSearch
         * do check.
         */
        public static MeasurementSettings minimal = new MeasurementSettings();
        public static double attvalue = 0.0;
        public static boolean internal = true;
        public static boolean locked = false;

        /**
         * This variable will store the current reference number selected in the GUI. <br>
         */
        public static int Nr = 0;
    }

    private static final String XLABEL = "Frequency";
    private static final String YLABEL = "SSB Phase Noise";
    protected static final boolean AD_BOARD_1B = false;
	/**
	 * Static and reassigned by many methods to set the visible time range;
	 * checkLockWithMeasurement draws with whatever axis was set last, so the 0 to 32 ms range set
	 * by NEW_lockInAPPH20G applies to the lock checks made during its search.
	 */
	private static APAxes timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,null,null);

	/* Tuning voltages of board "A" and "B", read back after a successful lock. */
	protected double lockedVTuneA = -100;
	/**
	 * Both values are set to 0 by resetLoopParameter at the start of every lock procedure and are
	 * overwritten only when the VTUNE reply after a successful lock is non-empty and parses as a
	 * number.
	 */
	protected double lockedVTuneB = -100;

    /**
     * Rolling history filled by updateTab; each entry is {seconds since construction, frequency in
     * MHz, beat power, tune voltage B, tune voltage A}, and entries older than 30 s are dropped so
     * the frequency plot covers the last 30 s.
     */
    private final ArrayList<double[]> freqTraceList = new ArrayList<>();

    /*
    This variable stores the time when the object was created
     */
    private final long freqTraceStart = System.currentTimeMillis();

    /**
     * Outcome of the frequency search. It is written by freqSearchFailed,
     * freqSearchSuccess_unlocked, freqSearchSuccess_locked, fullSearchForPeriodicFreqSearch and
     * periodicFrequencyCheck, and periodicFrequencyCheck switches on it to choose between a quick
     * beat check and a full search.
     */
    public enum eFreqState {
        LOCKED,
        UNLOCKED,
        NO_FREQ,
    }
	public eFreqState currentLockState=eFreqState.NO_FREQ;

    /**
     * Set by NEW_lockInAPPH20G to false only when its saturation test returned 1 (moderate swing);
     * measureFull then skips adjustGain for an internal reference on 20G-family devices.
     */
    protected boolean adjustgainneeded = true;

	/* The loop filter resistor is required by all calculations. */
	double Rfilter = 4700;

    /**
     * The parent receives stop requests through stopMeasurement and answers isMeasurementStopped
     * for the search loops below.
     */
    public PhNMeasurement(MeasurementCommunication _parent) {
        super(_parent);
    }

    /*##########################################################################################*/
    /*                                  UNIVERSAL SWEEP ROUTINE                                 */
    /*##########################################################################################*/
    @Override
    public void measureFull(boolean baseProcess) {
        // Without a connection only a warning is printed and no command is sent; the finally block
        // further down is not entered either.
        if (!ConnectionManager.isConnected()) {
            ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
            return;
        }
        // forceNoPrescaler hands the whole run to ATE_measureFull, which skips beat detection and
        // locking, so the prescaler value sent a few steps later always comes from
        // refA_extPrescaler when this method reaches it.
        if (ConfigManager.forceNoPrescaler) {
            ATE_measureFull(baseProcess);
            return;
        }

        // Pulls every GUI field into the config before any value is read, so edits made just
        // before starting are used by all steps below.
        ConfigManager.updateFromGui(GuiUpdate.ALL);
        long start = System.currentTimeMillis();
        Log.i("-----------------------------------------------------------------------------------");
        measSuccessful = false;
        ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE);
        ConfigManager.printRawMessage("DELAY FROM CLICK TO MEASUREFULL: " + String.format("%.3fs", ((double)(System.currentTimeMillis() - TimeManager.startTime)/1000)));
        Config config = ConfigManager.getConfig();

        // Both time-domain plots are cleared first so stale traces from an earlier acquisition are
        // not shown while the beat is being detected.
        ConfigManager.setTimeTrace(null, timeAxis, -0.5, 0.5, 1);
        ConfigManager.setTimeTrace(null, timeAxis, -0.5, 0.5, 2);

        //Check if manual prescaler has to be set
        if (config.phn.references[0].type.isExternal() || ConfigManager.forceNoPrescaler){
            // With an external reference the device's automatic prescaler is turned off and the
            // configured external prescaler is sent to both boards; later level corrections read
            // the prescaler back through ConnectionManager.getPrescaler().
            ConnectionManager.sendCommand(Board.Both, Cmd.AUTO_PRESCALER, "OFF");
            ConnectionManager.sendCommand(Board.Both, Cmd.PRESCALER, String.format("%d",(ConfigManager.forceNoPrescaler) ? 1 : config.phn.refA_extPrescaler));
        }

        try {
            // autoSearch keeps the GUI enabled during the run, but the finally block sends
            // ENABLE_GUI on every exit regardless.
            if(!autoSearch)
                ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
            // Calibration overwrites the iteration count and the offset range (10 Hz to 50 MHz) in
            // the shared config and pushes them to the GUI, so these values remain after the run
            // ends.
            if (CalibManager.isCalibrating()) {
                config.nIter = 5;
                config.offsetFreqMin = 10.0;
                config.offsetFreqMax = 50.0e6;
                ConfigManager.refreshGui(GuiUpdate.ALL);
                ConfigManager.clearPlots();
                CalibManager.setDefaultMarkers();
            }

            // going through the gain stages, if necessary.
            double[] gainStages = ConnectionManager.getGainStages();
            // Outside calibration only the first gain stage is used because the continue below
            // skips every index above 0; during calibration the whole sequence of tuning, beat
            // read, lock and acquisition repeats once per stage with CalibManager.useGain set to
            // that stage.
            for (int gainCounter = 0; gainCounter < gainStages.length; gainCounter++) {
                Log.d("using gain stage %d: %.0fdB", gainCounter, gainStages[gainCounter]);
                if (!CalibManager.isCalibrating() && gainCounter > 0) continue;

                if (CalibManager.isCalibrating()) {
                    CalibManager.useGain = gainStages[gainCounter];
                }
                // Runs on every pass, including normal measurements, where useGain keeps whatever
                // value CalibManager already holds.
                CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain);

                ConnectionManager.sendCommand(Board.Both, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));

                //snap the start frequency
                double freq = snaptofreq();
                // snaptofreq rounds config.frequency to a coarse grid inside the tuning tolerance
                // and also stores the result in SpurDetector.setFrequency; the rounded value, not
                // config.frequency, is sent as FREQ here and again before the lock, while the
                // finally block restores the unrounded config.frequency.
                Log.i("MeasureFull:  initial configuration at freq = " + config.frequency + " / Start = " + freq);
                if(APVersionControl.debugVersion)
                    ConfigManager.printRawMessage("SET FREQUENCY = " + String.format("%.6f ", freq/1e6) + " MHz");


                ConnectionManager.sendCommand(Board.Both, Cmd.FREQ, String.format("%.0f", freq));
                ConnectionManager.sendCommand(Board.Both, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
                // the phase detector path: an AM or FFT run before leaves its own path selected
                ConnectionManager.setPath(Board.Both, Cmd.PN);

                if (ConfigManager.getConfig().phn.references[0].type.isExternal()) {
                    // initializeDevice returns new sensitivities for A and B at index 0 and 1.
                    // REF_SELECTION is read from the GUI before setSens, so the measured values
                    // are written last and then shown by the REF_SENSITIVITY refresh.
                    double[] newSens = initializeDevice(Both);
                    ConnectionManager.sendCommand(Board.Both, Cmd.MODE, "OPEN");
                    ConnectionManager.sendCommand(Board.Both, Cmd.VTUNE, String.format("%.1f", 7.0));
                    ConfigManager.updateFromGui(GuiUpdate.REF_SELECTION);
                    config.phn.setSens(Board.A, newSens[0]);
                    config.phn.setSens(Board.B, newSens[1]);
                    ConfigManager.refreshGui(GuiUpdate.REF_SENSITIVITY);
                }

                /* Reuse the stored minimal settings if a previous beat detection
                is still valid (internal reference only), otherwise the full beat
                detection process is performed*/
                if (!ConfigManager.getConfig().phn.references[0].type.isExternal() && CurrentStatus.validP && CurrentStatus.minimal != null) {
                    // Reuse path: only the channel count is changed (2 for cross-correlation, 1
                    // otherwise); N and div from the last search stay, and measSettings becomes
                    // the same object as CurrentStatus.minimal, so a later change to one is seen
                    // through the other.
                    CurrentStatus.minimal.ch = (config.xCorr() ? 2 : 1);
                    MeasurementSettings minimal = CurrentStatus.minimal;
                    measSettings = CurrentStatus.minimal;
                } else {
                    Log.i("* detect beatMeasurementSettings");
                    long start2 = System.currentTimeMillis();
                    if (config.xCorr()) {
                        ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, Board.Both);
                    } else {
                        ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, Board.A);
                    }

                    MeasurementSettings minimal;
                    // The sizing rule depends on the device family: getMinimalSettings_1F for
                    // non-20G devices, covering both boards in cross-correlation, and
                    // getMinimalSettings for 20G devices, which is always sized from board A.
                    if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                        minimal = getMinimalSettings_1F(config.xCorr() ? Both : Board.A);
                    } else {
                        minimal = getMinimalSettings(Board.A);
                    }
                    // Stored so beat reads, gain adjustment and lock checks later in this run, and
                    // the periodic frequency search, all use the same acquisition settings.
                    CurrentStatus.minimal = minimal;

                    // A stop during detection returns here; because the return is inside try, the
                    // finally block still reopens the loops, resets tuning and re-enables the GUI.
                    if (checkStopMeasurement(baseProcess)) return;
                    if (config.xCorr()) {
                        ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.Both, (System.currentTimeMillis() - start2));
                    } else {
                        ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.A, (System.currentTimeMillis() - start2));
                    }
                }

                if (checkStopMeasurement(baseProcess)) return;

                // automatic input attenuation for external references
                if ((config.phn.references[0].type.isExternal()) && config.phn.autoAtt) {
                    // Automatic attenuation for an external reference: 20G-family devices choose
                    // it from the measured power in set_attenuation, other devices step the
                    // attenuator and compare beat levels in adjustInputAttenuation.
                    if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                        set_attenuation();
                    } else {
                        config.phn.attenuation = adjustInputAttenuation(Board.A, CurrentStatus.minimal, true);
                        ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
                    }
                }

                // Sent whatever branch ran above, so a manual attenuation value from the config is
                // applied as well.
                ConnectionManager.sendCommand(Both, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
                Log.i("---> ATTENUATION SET (dB): A= " + config.phn.attenuation + "  B= " + config.phn.attenuation);

                ConfigManager.printRawMessage(String.format("Time elapsed: (after init) %d", System.currentTimeMillis() - start));
                // premeasPP holds peak-to-peak beat values from an earlier pre-measurement. They
                // are reused only for an internal reference on a 20G-family device with autoAtt
                // on, a still valid beat, and pp[0] of at least 0.002 V; every other case repeats
                // performBeatRead.
                double[] pp = ConfigManager.premeasPP;
                if (!config.phn.autoAtt || ConfigManager.getConfig().phn.references[0].type.isExternal() || pp[0] < 0.002 || !CurrentStatus.validP || !(ConnectionManager.getCurrentDevice().isAPPH20GFamily())) {
                    pp = performBeatRead(config.xCorr() ? Board.Both : Board.A, CurrentStatus.minimal, true, 0);
                }
                // beatValid and validP are set before the pp values are checked, so they read true
                // even when the check below ends the run.
                ConfigManager.beatValid = true;
                CurrentStatus.validP = true;
                ConfigManager.printRawMessage(String.format("Time elapsed: (after beat read) %d", System.currentTimeMillis() - start));

                if (checkStopMeasurement(baseProcess)) return;

                // A peak-to-peak value of 0.08 V or less on any used channel ends the run.
                // performBeatRead's codes are told apart here: only -1 lies between -1.5 and 0 and
                // reports ERR_DETECT_BEAT, small positive values report WARN_DETECT_BEAT, and -2
                // or -3 add no message. Example: pp = {0.05, 0.5} without cross-correlation warns
                // for A and stops.
                if ((pp[0] <= 0.08) || (config.xCorr() && pp[1] <= 0.08)) {
                    // stop if no beat found
                    if ((pp[0] < 0.0) && (pp[0] > -1.5))
                        ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.A, System.currentTimeMillis());
                    if (config.xCorr() && (pp[1] < 0.0) && (pp[1] > -1.5))
                        ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.B, System.currentTimeMillis());
                    if (pp[0] > 0.0)
                        ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, Board.A, System.currentTimeMillis());
                    if (config.xCorr() && pp[1] > 0.0)
                        ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, Board.B, System.currentTimeMillis());
                    ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS, Board.NONE);
                    // stopMeasurement followed by checkStopMeasurement lets the base process
                    // register the stop before returning; the finally block then restores the
                    // device state.
                    parent.stopMeasurement();
                    checkStopMeasurement(baseProcess);
                    return;
                }

                // Selects board A for the following exchanges; the reported amplitude is half the
                // peak-to-peak value, e.g. 0.4 V peak-to-peak is reported as 0.2 V.
                ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A");
                if (pp[0] > 0.0) {
                    ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, Board.A, freq, ConnectionManager.getCurrentGain(), (pp[0] / 2.0));
                } else {
                    parent.stopMeasurement();
                    if (checkStopMeasurement(baseProcess)) return;
                }

                if (config.xCorr()) {
                    ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "B");
                    if (pp[1] > 0.0) {
                        ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, Board.B, freq, ConnectionManager.getCurrentGain(), (pp[1] / 2.0));
                    } else {
                        parent.stopMeasurement();
                        if (checkStopMeasurement(baseProcess)) return;
                    }
                }

                if (checkStopMeasurement(baseProcess)) return;


                //////////// LOCK CHECK //////////////////////////////////////////////////////
                if (freq > 40.0e9) {
                    // Above 40 GHz the FREQ command is wrapped in FREQ_ROUND ON and OFF so that
                    // rounding applies to this one setting only.
                    ConnectionManager.sendCommand(Board.Both, Cmd.FREQ_ROUND, "ON");
                }
                ConnectionManager.sendCommand(Board.Both, Cmd.FREQ, String.format("%.0f", freq));
                if (freq > 40.0e9) {
                    ConnectionManager.sendCommand(Board.Both, Cmd.FREQ_ROUND, "OFF");
                }

                ConfigManager.printMessage(eStat.START_LOCK_PROCESS, Board.Both);
                ConfigManager.printRawMessage(String.format("Time elapsed (before lock): %d", System.currentTimeMillis() - start));

                // Two lock procedures: performLock_20G (helper-voltage search, up to four filter
                // calculations) for the 20G family, and performLock (PLL pre-lock followed by quad
                // lock, three attempts) for other devices. A failed lock prints NO_LOCK and asks
                // the parent to stop.
                if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                    boolean locked = performLock_20G(config.xCorr() ? Both : Board.A, pp[0], pp[1]);
                    if (!locked) {
                        ConfigManager.printMessage(eStat.NO_LOCK, Board.Both);
                        parent.stopMeasurement();
                        if (checkStopMeasurement(baseProcess)) return;
                    }
                } else {
                    boolean locked = performLock(config.xCorr() ? Both : Board.A, pp[0], pp[1]);
                    if (!locked) {
                        ConfigManager.printMessage(eStat.NO_LOCK, Board.Both);
                        parent.stopMeasurement();
                        if (checkStopMeasurement(baseProcess)) {
                            return;
                        }
                    }
                }
                ConfigManager.printRawMessage(String.format("Time elapsed (after lock): %d", System.currentTimeMillis() - start));


                /*##########################################################################
                 *                               DATA ACQUISITION                            *
                 ##########################################################################*/
                if (CalibManager.isCalibrating()) {
                    // During calibration the high-pass state and LNA gain come from CalibManager
                    // instead of adjustGain, so every calibration trace uses a known gain.
                    if (CalibManager.useHighPass) {
                        ConnectionManager.sendCommand(config.xCorr() ? Both : Board.A, Cmd.HIGHPASS, "1");
                    } else {
                        ConnectionManager.sendCommand(config.xCorr() ? Both : Board.A, Cmd.HIGHPASS, "0");
                    }

                    ConnectionManager.sendCommand(config.xCorr() ? Both : Board.A, Cmd.LNA_GAIN, String.format("%.0f", CalibManager.useGain));
                } else {
                    //ADJUST GAIN
                    if (config.phn.references[0].type.isExternal() || !(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) || adjustgainneeded) {
                        // adjustGain runs for external references, for non-20G devices, and for
                        // 20G devices whenever the lock procedure left adjustgainneeded true.
                        adjustGain(config.xCorr() ? Both : Board.A, CurrentStatus.minimal);
                    }
                }
                if (checkStopMeasurement(baseProcess)) {
                    return;
                }
                ConfigManager.printRawMessage(String.format("Time elapsed (after gain adjust): %d", System.currentTimeMillis() - start));

                /* Level adjustment from the measured beat amplitude */
                double[] beat = new double[]{20.0 * Math.log10(pp[0] / 2.0), 20.0 * Math.log10(pp[1] / 2.0)};
                // beat converts half the peak-to-peak voltage to dB relative to 1 V, e.g. pp[0] =
                // 0.4 V gives 20·log10(0.2) ≈ -14.0 dB; the mirror correction is 9 dB for
                // SINGLE_EQUALDUT and 6 dB for every other reference mode.
                double mirrorCorrection = (config.refMeas == RefMeas.SINGLE_EQUALDUT) ? 9 : 6;
                levelAdjust = true;
                // 20G devices divide pp by 4 instead of 2, so their adjustment is 6.02 dB lower
                // for the same beat: with pp = 0.4 V and a 6 dB correction this gives 6 +
                // 20·log10(0.1) = -14.0 dB, against 6 - 13.98 = -7.98 dB on other devices.
                if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                    levelAdjustment[0] = mirrorCorrection + 20.0 * Math.log10(pp[0] / 2.0 / 2.0);
                    levelAdjustment[1] = mirrorCorrection + 20.0 * Math.log10(pp[1] / 2.0 / 2.0);
                } else {
                    levelAdjustment[0] = beat[0] + mirrorCorrection;
                    levelAdjustment[1] = beat[1] + mirrorCorrection;
                }

                // For the 1F board and the 20G family the prescaler division is taken out of the
                // level: a prescaler of 4 lowers both adjustments by 20·log10(4) ≈ 12.04 dB.
                if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F || ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                    double pre = ConnectionManager.getPrescaler();
                    levelAdjustment[0] -= 20.0 * Math.log10(pre);
                    levelAdjustment[1] -= 20.0 * Math.log10(pre);
                }
                APAxes axes = new APAxes(XLABEL, YLABEL, ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);

                // Continuous measurement repeats only the acquisition, with the same lock, filter
                // and level settings, until ConfigManager.continuousMeasurement turns false; no
                // new beat read or lock happens between passes.
                do{
                    // loopFnA comes from the lock procedure (reset to 0 by resetLoopParameter) and
                    // is passed on with the frequency, beat power and iteration count for the plot
                    // legend.
                    PlotInfo pi = new PlotInfo(loopFnA, config.frequency, ConfigManager.beatPower, config.nIter, config.nIter, axes);
                    if (CalibManager.isCalibrating() && ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                        // 20G calibration makes three passes, one per FPGA band-pass (BP5M, BP20M,
                        // BP50M), each stored as its own trace named from gain and filter, e.g.
                        // "cal20dB_05M" for useGain 20 on the first pass; the filter is switched
                        // only when useGain is above 0.
                        for (int usedPath = 0; usedPath < 3; usedPath++) {
                            if (CalibManager.useGain > 0) {
                                ConnectionManager.sendCommand(Board.Both, Cmd.SELECT_FPGA_FILTER, (usedPath == 0) ? "BP5M" : ((usedPath == 1) ? "BP20M" : "BP50M"));
                            }
                            if (checkStopMeasurement(baseProcess)) return;
                            double[][] readData = readFFTSamples(config.xCorr() ? Both : Board.A, true, pi);
                            if (checkStopMeasurement(baseProcess)) return;
                            pi.name = String.format("cal%.0fdB_%s", CalibManager.useGain, (usedPath == 0) ? "05M" : ((usedPath == 1) ? "20M" : "50M"));
                            ConfigManager.setTrace(readData, pi, spurList);
                            ConfigManager.importTraceToPlots(15);
                        }
                    } else if (CalibManager.isCalibrating()) {
                        if (checkStopMeasurement(baseProcess)) return;
                        double[][] readData = readFFTSamples(config.xCorr() ? Both : Board.A, true, pi);
                        if (checkStopMeasurement(baseProcess)) return;
                        pi.name = String.format("calBoth%.0fdB", CalibManager.useGain);
                        ConfigManager.setTrace(readData, pi, spurList);
                        ConfigManager.importTraceToPlots(15);
                    } else if (CalibManager.certificateMeasurement) {
                        // Certificate measurements pick one filter from CalibManager.usePath (0,
                        // 1, otherwise the widest) and store a single trace.
                        if (CalibManager.useGain > 0) {
                            ConnectionManager.sendCommand(Board.Both, Cmd.SELECT_FPGA_FILTER, (CalibManager.usePath == 0) ? "BP5M" : ((CalibManager.usePath == 1) ? "BP20M" : "BP50M"));
                        }
                        if (checkStopMeasurement(baseProcess)) return;
                        double[][] readData = readFFTSamples(config.xCorr() ? Both : Board.A, true, pi);
                        if (checkStopMeasurement(baseProcess)) return;
                        ConfigManager.setTrace(readData, pi, spurList);
                        ConfigManager.importTraceToPlots(15);
                    } else {
                        // Normal measurement: the shadow trace is cleared in dBV/Hz while data is
                        // shown, and the finally block restores a cleared shadow in dBc/Hz.
                        if (checkStopMeasurement(baseProcess)) return;
                        double[][] readData = readFFTSamples(config.xCorr() ? Both : Board.A, true, pi);
                        Log.i("---> MeasureFull completed.");
                        Log.i("-----------------------------------------------------------------------------------");
                        ConfigManager.setShadowTrace(null, ISample.eUnit.dBV_p_Hz);

                        if (CalibManager.isCalibrating()) {
                            pi.name = String.format("cal%s%.0fdB", (config.xCorr() ? "Both" : "A"), CalibManager.useGain);
                        }

                        if (checkStopMeasurement(baseProcess)) return;
                        ConfigManager.setTrace(readData, pi, spurList);
                        // A null readData is still handed to setTrace; afterwards beat power is
                        // set to -100 and beatValid to false so the GUI shows that no data came
                        // back.
                        if (readData == null) {
                            ConfigManager.beatPower = -100.0;
                            ConfigManager.beatValid = false;
                            ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
                            ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
                        }
                        if (ConfigManager.autoImport) ConfigManager.importTraceToPlots(15);
                    }
                }while(ConfigManager.continuousMeasurement);
                ConfigManager.printRawMessage(String.format("Time elapsed (after measurement): %d", System.currentTimeMillis() - start));
            }

        } catch (IOException e) {
            // An IOException is logged and the method returns before the success flags are set;
            // the finally block still restores the device.
            Log.exception(e);
            return;
        } finally {
            // Runs on every exit, including stops and exceptions: calibration results are written
            // and the plot saved, both loops are opened, LNA gain goes to 0 dB, VTUNE to 7 V, FREQ
            // back to config.frequency, and the GUI is re-enabled.
            if (CalibManager.isCalibrating()) {
                CalibManager.generateGainCalibration();
                ConfigManager.savePlotToPNG(OEMManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "gainCalibration.png"));
            }

            ConnectionManager.sendCommand(Board.Both, Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand(Board.Both, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
            ConnectionManager.sendCommand(Board.Both, Cmd.VTUNE, String.format("%.1f", 7.0));
            ConnectionManager.sendCommand(Board.Both, Cmd.FREQ, String.format("%.0f", config.frequency));
            ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
            ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
        }
        // Reached only when the try block completed without returning, so measSuccessful and the
        // NamedPipe flag mark a full run.
        measSuccessful = true;
        NamedPipe.measurementSuccessFul = true;
        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, (System.currentTimeMillis() - start));
    }




	/**
	 * Round frequency to the next multiple of 1MHz, 100kHz or 10kHz, using the coarsest one that lies within the tuning tolerance
	 * @return The "Round freq" in Hz
	 */
	private double snaptofreq() {
		Config config = ConfigManager.getConfig();
		double freq = config.frequency;
		double nextSnapFreq;
		boolean success = false;
		double sens0 = config.phn.getSens(Board.A);
		// Tries 1 MHz, then 100 kHz, then 10 kHz (the loop stops before 1 kHz); the first grid
		// point closer than (vTuneMin+vTuneMax)/3 times the sensitivity wins. Example: 100.3 MHz,
		// tune range 0 to 14 V and 100 kHz/V give a tolerance of about 467 kHz, so 100 MHz (0.3
		// MHz away) is used. With no fit the frequency stays unchanged.
		for (int roundto = 1000000; !success && roundto>1000; roundto/=10) {
            nextSnapFreq = (double)Math.round(freq/roundto)*roundto;
            if (Math.abs(nextSnapFreq-freq)<((config.phn.getvTuneMin(Board.A)+config.phn.getvTuneMax(Board.A))/3)*sens0) {
                freq = nextSnapFreq;
                success=true;
            }
        }
        // Stored before returning so spur detection uses the same snapped frequency the boards are
        // tuned to.
        SpurDetector.setFrequency = freq; // Set snap freq to be used in SpurDetector etc.
        return freq;
    }
    
	/**
     * Adjust input attenuation of board to avoid clipping or noise
     * @param board specify which board to change input attenuation
     * @param minimal minimal measurement settings for samples and acquisition time to allow for faster adjustment
     * @param plot whether to plot the time trace while adjusting
     */
    private double adjustInputAttenuation(Board board, MeasurementSettings minimal, boolean plot) throws IOException {
        Log.i(" adjustInputAttenuation:");
        // Every search starts from 0 dB so the first reading is the reference level all later
        // steps are compared with.
        ConnectionManager.sendCommand(board,Cmd.IN_ATT,"0.0"); // Set attenuation to 0
        // Level estimate from the peak-to-peak amplitude: 10·log10((0.5·pp)²·10). For pp = 0.2 V
        // this gives exactly -10 dB, so only amplitudes below 0.2 V peak-to-peak keep 0 dB without
        // stepping.
        double noAttBeat = 10*Math.log10( Math.pow(0.5*getAmpA(minimal.N,minimal.div,plot) , 2) *10);
        // A stop returns -1 instead of an attenuation value; callers store what is returned.
        if ( checkStopMeasurement(false) ) return -1;
        if (noAttBeat < -10) {
            Log.i(" adjustInputAttenuation: -> use %.1fdB",0.0);
            return 0.0; // Good enough, use 0
        }
        double newAtt = 0;
        double fullAttBeat = 0; 
        
        // Adds 1 dB per step up to 9 dB and stops at the first step whose level is more than 1 dB
        // below the 0 dB reading. If no step gets there, the loop ends with newAtt = 10, one step
        // past the last value tried, and that is what is sent and returned.
        for (newAtt = 1.0; newAtt < 10.0; newAtt += 1.0) { // Increase attenuation step-wise by 1dB
            ConnectionManager.sendCommand(board, Cmd.IN_ATT, String.format("%.1f",newAtt) ); // Set
            fullAttBeat = 10*Math.log10( Math.pow(0.5*getAmpA(minimal.N,minimal.div,plot) , 2) *10);
            if ( checkStopMeasurement(false) ) return -1;
            Log.i(" adjustInputAttenuation: -> 0dB: %.1fdBm    xdB: %.1fdBm",noAttBeat,fullAttBeat);
            if ( (noAttBeat-fullAttBeat) >1.0) break; // Measurement with 0dB attenuation was better by 1db - Apply current attenuation
        }
        if ( checkStopMeasurement(false) ) return -1;
        // Sent again because, when the loop ran to its end, the last value on the device is 9 dB
        // while newAtt is 10.
        ConnectionManager.sendCommand(board, Cmd.IN_ATT, String.format("%.1f",newAtt) ); // Set 
        Log.i(" adjustInputAttenuation: -> use %.1fdB",newAtt);
        return newAtt;
    }
    
    /**
     * Reads one acquisition and shows it on the time plots without analysing it; the axis spans
     * the acquisition time computed by MeasurementSettings, and channel 2 gets an empty grid when
     * only one channel is read.
     */
    private void plotBeat(int samples, int div, int ch, boolean filter) {    
        MeasurementSettings set = new MeasurementSettings();
        set.set(samples,div,ch);
        double tmax = set.getMeasurementTimeS();
        Log.i("PlotBeat N="+samples+" div="+div+" time="+tmax);            
        timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,new Range(0.0,tmax),null);
        double temp[][][] = readTimeSamples(samples,div,ch);
        if ( checkStopMeasurement(false) ) return;
        if (filter) { 
            temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
            if (ch == 2) {
                temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
            }
        }
        ConfigManager.setTimeTrace( temp[0],timeAxis,-0.5,0.5,1);
        if (ch == 2) {
            ConfigManager.setTimeTrace( temp[1],timeAxis,-0.5,0.5,2);
        }
        else {
            ConfigManager.setTimeTrace( null,timeAxis,-0.5,0.5,2); // Display empty grid at XChannel            
        }
    };

    
    /**
     * Shows one or two channels with a ±0.5 V display range; a maxtime of 0 or less falls back to
     * a 15 ms view, and the single-channel case clears channel 2 with a default axis and ±1.2 V
     * range.
     */
    private void plot_timedomain(double temp[][][], int samples, int div, int channels, double maxtime) {
        double tmax = (maxtime>0) ? maxtime : 0.015; // Viewing range of time axis
        timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,new Range(0.0,tmax),null);
        ConfigManager.setTimeTrace(temp[0],timeAxis,-0.5,0.5,1);
        if (channels>1) {
            ConfigManager.setTimeTrace(temp[1],timeAxis,-0.5,0.5,2);
        }
        else { // Only one channel
            ConfigManager.setTimeTrace(null,new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,null,null),-1.2,1.2,2);
        }
    }
    /**
     * Read current frequency using time domain method.
     * @param board select which board to acquire from
     * @param samples number of samples
     * @param div accumulation
     * @param plot not used, the time trace is always plotted
     * @param filter apply low-pass filter (reduce noise)
     * @return double array with {ampA,freqA,ampB,freqB,nPeriods}. Values <0 are invalid measurements.
     */
    private double[] readFreq_NOGAIN(Board board, int samples, int div, boolean plot, boolean filter) {
        // -1 in every slot is the failure value; a channel that was not measured, or that shows
        // less than one full period, keeps -1.
        double outData[] = {-1,-1,-1,-1,-1};
        int BSAMPLES = samples;
        int nChan = 1;
        if (board.contains(Board.B)) nChan = 2;
        // Two channels force averaging: div 1 becomes 2, other values stay.
        if (nChan==2 && div==1) div = 2; // XCorr -> force average on
        double temp[][][] = readTimeSamples(BSAMPLES,div,nChan);
        // set is only used to compute the time span passed to the plot at the end.
        MeasurementSettings set = new MeasurementSettings();
        set.set(samples,div,nChan);
        if ( checkStopMeasurement(false) ) return outData;
        if (filter) { 
        	// Any exception from the filter is swallowed and the unfiltered samples are used.
        	try {
        		temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
	            if (nChan == 2) {
	                temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
	            }
        	} catch (Exception e) {}
        }
        
        double beatDataA[][] = null;
        if (board.contains(Board.A)) beatDataA = temp[0];
        double beatDataB[][] = null;
        if (board.contains(Board.B)) beatDataB = temp[1];
        
        // Time between stored samples is div samples at the device base rate, e.g. div 8 at a 100
        // MHz base rate gives 80 ns.
        double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate(); // [s] Timing for 1 sample

        // -----------------------------------------------------        
        // Process Board A data:
        if (board.contains(Board.A)) {
            // The first two getExtremes entries give the swing; crossing indices come from Helper
            // with hysteresis bounds 20% inside each extreme, and two crossings per period give
            // NperiodA, e.g. 9 crossings mean 4 periods.
            double extA[] = Helper.getExtremes(beatDataA[1],1);
            int   zIndA[] = Helper.findAllZeroCrossings_hyst(beatDataA[1],1, extA[1]+(extA[0]-extA[1])*0.2, extA[0]-(extA[0]-extA[1])*0.2);
            double NperiodA = (zIndA.length-1)/2.0; 
            if (NperiodA >= 1) {
                // dpA is the average period in samples between the first and last crossing.
                double dpA = (zIndA[zIndA.length-1]-zIndA[0]) / NperiodA;
                // th is 25% of the swing measured from 0 V, not from the signal mean; the loops
                // below record alternating crossings of th, at most 999, ignoring any crossing
                // less than a quarter period after the previous mark.
                double th = (extA[0]-extA[1])*0.25;
                int i=0, m[] = new int[1000], ind =0, state=0; // state defines which direction crossing a threshold
                // m[0] is the first sample not equal to th, and state records on which side of th
                // it lies, so the next recorded crossing goes the other way.
                for (i=0; i<beatDataA[1].length; i++) { // Find start 
                    if (beatDataA[1][i]<th) {
                        m[0]=i; state=-1; break;
                    }
                    else if (beatDataA[1][i]>th) {
                        m[0]=i; state=+1; break;
                    } 
                }
                for (; (i<beatDataA[1].length) && (ind<999); i++) { // Get index of threshold crossings in beat data set
                    if ( state == +1 && beatDataA[1][i]<th && (i-m[ind]>dpA/4) ) {
                        ind++; m[ind]=i; state=-1;
                    }
                    if ( state == -1 && beatDataA[1][i]>th && (i-m[ind]>dpA/4)) {
                        ind++; m[ind]=i; state=+1;
                    }
                }
                // Keeps an even count so m[0] to m[ind] span whole periods, e.g. 7 crossings
                // become 6, i.e. 3 periods.
                ind = 2*(int)(0.5*ind); // Sloppy rounding down to multiples of two
                outData[0] = extA[0]-extA[1];
                // Fallback frequency from the average period: dpA = 101 samples at 80 ns per
                // sample gives 1/(100·80 ns) = 125 kHz.
                outData[1] = 1.0/((dpA-1)*ds);
                outData[4] = NperiodA;
                if (ind>0) { // If successful
                    // Preferred estimate from the threshold marks: 6 marks over 300 samples at 80
                    // ns give 3/(300·80 ns) = 125 kHz.
                    outData[1] = (1/ds) * ind / 2.0 / (m[ind]-m[0]); // ind/2 full periods between m[0] and m[ind]
                }
            }
        }

        // -----------------------------------------------------        
        // Process Board B data:
        if (board.contains(Board.B)) {
            double extB[] = Helper.getExtremes(beatDataB[1],1);
            // Board B uses 25% hysteresis where A uses 20%, and its period count overwrites A's in
            // outData[4].
            int zIndB[] = Helper.findAllZeroCrossings_hyst(beatDataB[1],1, extB[1]+(extB[0]-extB[1])*0.25, extB[0]-(extB[0]-extB[1])*0.25);
            double NperiodB = (zIndB.length-1)/2.0; 
            if (NperiodB >= 1) {
                double dpB = (zIndB[zIndB.length-1]-zIndB[0]) / NperiodB;
                double th = (extB[0]-extB[1])*0.25;
                int ind = 0, state = 0, i = 0, m[] = new int[1000]; // state defines which direction crossing a threshold
                for (i=0; i<beatDataB[1].length; i++) { // Find start 
                    if (beatDataB[1][i]<th) {
                        m[0]=i; state=-1; break;
                    }
                    else if (beatDataB[1][i]>th) {
                        m[0]=i; state=+1; break;
                    } 
                }
                for (; (i<beatDataB[1].length) && (ind<999); i++) { // Get index of threshold crossings in beat data set
                    if ( state == +1 && beatDataB[1][i]<th && (i-m[ind]>dpB/4) ) {
                        ind++; m[ind]=i; state=-1;
                    }
                    if ( state == -1 && beatDataB[1][i]>th && (i-m[ind]>dpB/4)) {
                        ind++; m[ind]=i; state=+1;
                    }
                }
                ind = 2*(int)(0.5*ind); // Sloppy rounding down to multiples of two
                outData[2] = extB[0]-extB[1];
                outData[3] = 1.0/((dpB-1)*ds);
                outData[4] = NperiodB;
                if (ind>0) { // If successful
                    outData[3] = (1.0/ds) * ind / 2.0 / (m[ind]-m[0]); // ind/2 full periods between m[0] and m[ind]
                }
            }
        }

        // If only B is used: Write A into B data to avoid confusion
        if (board == Board.B) {
            // With board B alone, B's amplitude and frequency are copied into slots 0 and 1 so
            // callers reading only those slots get B's values.
            outData[0] = outData[2];
            outData[1] = outData[3];
        }

        // Plot the given data:
        plot_timedomain(temp,samples,div,nChan,set.getMeasurementTimeS());
        // The trace is plotted on every call, whatever the plot argument says.
        return outData;
    };

    // Returns the index after the next falling edge: first passes above offset+hystNeg, then falls below offset-hystPos
    private int nextFallingEdge(double array[],int currentIndex, double offset, double hystNeg, double hystPos) {
        // Returns array.length when no further edge exists; every caller compares the result with
        // the length before using it. Example with offset 0 and both hystereses 0.1: skip samples
        // until one reaches 0.1, then until one falls to -0.1 or below.
        int i;
        for (i=currentIndex; (i<array.length) && ((array[i]-offset-hystNeg)<0); i++);
        for (; (i<array.length) && ((array[i]-offset+hystPos)>0); i++);
        return i;
    };


    /**
     * Reads channel A only and returns its peak-to-peak amplitude from the first two getExtremes
     * entries, or -1 after a stop.
     */
    private double getAmpA(int samples, int div, boolean plot) {
        int BSAMPLES = samples;
        double temp[][][] = readTimeSamples(BSAMPLES,div,1);
        if ( checkStopMeasurement(false) ) return -1;

        if (plot) {
            // The plotted range is N·div samples divided by the base rate, e.g. 4096 samples at
            // div 128 and 100 MHz last about 5.2 ms.
            double tmax = (samples*div)/(ConnectionManager.getCurrentDevice().getBaseSamplingRate()); // Estimate viewing range of time axis
            Log.i("getAmpA N="+samples+" div="+div+" time="+tmax);            
            timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,new Range(0.0,tmax),null);
            plot_timedomain(temp,samples,div,1,tmax);
        }
        
        double beatDataA[][] = temp[0];
        double minmax[] = Helper.getExtremes(beatDataA[1],2);
        return minmax[0]-minmax[1];
    };


    /**
     * Read current beat signal frequency using time domain method.
     * @param samples number of samples
     * @param div accumulation
     * @param plot whether to plot time trace or not (e.g. for xCorrelation)
     * @param filter apply low-pass filter
     * @return Beat frequency of board A or -1 if failed.
     */
    private double getBeatA(int samples, int div, boolean plot, boolean filter) {        
        // Two channels are read only when plotting in cross-correlation, so channel B is fetched
        // just for display; the frequency always comes from channel A.
        int BSAMPLES = samples, ch = (plot && ConfigManager.getConfig().xCorr() )? 2 : 1;
        double temp[][][] = readTimeSamples(BSAMPLES,div,ch);
        if ( checkStopMeasurement(false) ) return -1;
        if (filter) {
            temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
            if (ch == 2) {
                temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
            }
        }
        if (plot) {
            if (plot) {
                double tmax = (samples*div)/(ConnectionManager.getCurrentDevice().getBaseSamplingRate()); // Estimate viewing range of time axis
                timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,new Range(0.0,tmax),null);
                ConfigManager.setTimeTrace( temp[0],timeAxis,-0.5,0.5,1);
                if (ch == 2) {
                    ConfigManager.setTimeTrace( temp[1],timeAxis,-0.5,0.5,2);
                }
                else {
                    ConfigManager.setTimeTrace( null,timeAxis,-0.5,0.5,2); // Display empty grid at XChannel            
                }
            }
        }
        double beatDataA[][] = temp[0];
        double minmax[] = Helper.getExtremes(beatDataA[1],2);
        // Less than 0.02 V peak-to-peak is treated as no beat and returns -1.
        if (minmax[0]-minmax[1]<0.02) return -1; // Too less amplitude for reading frequency
        // Edges are detected around the midpoint of the extremes with hysteresis of 20% of the
        // swing on both sides.
        double mean = (minmax[0]+minmax[1])/2;
        double hystNeg = (minmax[0]-minmax[1])*0.2;
        double hystPos = (minmax[0]-minmax[1])*0.2;

        int i = nextFallingEdge(beatDataA[1],0,mean,hystNeg,hystPos);
        int start = i, stop = 0;
        int prevEdge = -1, lastEdge = i;
        int periodCount = 0;

        // Counts falling edges; once more than 3 periods are counted, an edge spacing outside 0.7
        // to 1.4 times the previous spacing ends the count, so a gap after a stable stretch cuts
        // the measurement there. The first periods are accepted without that test.
        while (i < beatDataA[1].length) {
            i = nextFallingEdge(beatDataA[1],i,mean,hystNeg,hystPos);

            // An index past the end leaves the loop through the while condition without counting a
            // period.
            if (i>=beatDataA[1].length) continue;
            if ((periodCount>3) && ( (( (i-lastEdge+0.0) / (lastEdge-prevEdge) ) < 0.7) || ( ((i-lastEdge+0.0) / (lastEdge-prevEdge)) >1.4) )) break;
            stop = i;
            periodCount++;
            prevEdge = lastEdge;
            lastEdge = i;
        }
        
        if (periodCount>=1) {
            // Example: 5 periods over 500 samples with div 2 at a 100 MHz base rate give a
            // 100-sample period of 20 ns samples, i.e. 500 kHz.
            double dpA = ((double)(stop-start))/periodCount;
            double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate(); //  [s] Timing for 1 sample
            return 1.0/(dpA*ds); // [Hz] Frequency determined by dpA
        }
        return -1;
    };
    
    /**
     * Get beat signal frequency using time domain method.
     * @param samples number of samples
     * @param div accumulation
     * @param plot whether to plot time trace or not
     * @param percentHyst relative hysteresis for zero crossing readout
     * @return Beat frequency in Hz or -1 if failed.
     */
    private double countFrequency(int samples, int div, boolean plot,double percentHyst) {         
        double temp[][][] = readTimeSamples(samples,div,1);
        if ( checkStopMeasurement(false) ) return -1;
        double beatDataA[][] = temp[0];
        double mean = Helper.getMean(beatDataA[1]);
        double minmax[] = Helper.getExtremes(beatDataA[1],2);
        // The edge hysteresis is 20% of the swing above the midpoint and percentHyst of the swing
        // below it; fullSearch_1F passes 0.4 or 0.02. The midpoint of the extremes replaces the
        // sample mean as the reference level.
        double hystNeg = (minmax[0]-minmax[1])*0.2; //hysteresis for zero crossing detection in relative units
        double hystPos = (minmax[0]-minmax[1])*percentHyst;
        mean = (minmax[0]+minmax[1])/2;

        int i = nextFallingEdge(beatDataA[1],0,mean,hystNeg,hystPos);
        int start = i, stop = 0, periodCount = 0;
        int prevEdge = -1, lastEdge = i;

        while (i < beatDataA[1].length) {
            i = nextFallingEdge(beatDataA[1],i,mean,hystNeg,hystPos);

            if (i>=beatDataA[1].length) continue;
            // Unlike getBeatA, an irregular spacing within the first 4 periods restarts the count
            // from the last edge instead of being accepted; after more than 3 periods it ends the
            // count.
            if (((i-lastEdge+0.0) / (lastEdge-prevEdge) < 0.7) || (((i-lastEdge+0.0) / (lastEdge-prevEdge))>1.4) ) {
                if (periodCount>3) break; // Met a long interruption
                else { periodCount = 0; start = lastEdge; } // Met short interruption
            }
            stop = i;
            periodCount++;
            prevEdge = lastEdge;
            lastEdge = i;
        }
        // Channel 1 shows the raw samples and channel 2 a two-point line at the detection level
        // across the whole time span.
        if (plot) { // Show input data:
        	ConfigManager.setTimeTrace(beatDataA,new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,null,null),0,0,1);
        }
        if (plot) { // Show mean value line
        	ConfigManager.setTimeTrace(new double[][] {{beatDataA[0][0], beatDataA[0][beatDataA[0].length-1]},{mean,mean}},
        			new APAxes("Time","Voltage",eUnit.s,eUnit.V,eScale.LIN,eScale.LIN,null,null),0,0,2);
        }
        if (periodCount>=1) {
            double dpA = ((double)(stop-start))/periodCount; // Average period length in samples
            // The sample period carries a fixed factor of 1.000125, so this method reports about
            // 125 ppm less than getBeatA for the same edges.
            double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate()*1.000125; // [s] Timing for 1 sample
            return 1.0/(dpA*ds); // [Hz] Frequency determined by dpA
        }
        return -1;
    };
	
	/**
	 * Returns {A, B} beat amplitude peak-to-peak. In badOut a value ≤ 0 marks the failing channel:
	 * -1 no beat, -2 window too short, -3 no usable crossings. It is returned unchanged as {1, 1}
	 * on stop; a failed plausibility check marks channel A with -1.
	 */
	private double[] performBeatRead(final Board board, final MeasurementSettings set, final boolean plot, final int domainToPlot) throws IOException
	{
		final Config config = ConfigManager.getConfig();
		
		// badOut starts at {1, 1} so callers can tell a stop (positive values) from a failure
		// (negative codes written into badOut).
		final double[] badOut = new double[] { 1.0, 1.0 };
		double[] pp   = { 0.0, 0.0 }; //peak-to-peak values
		
		// frequency step in Hz
		final double deltaF = (2000.0 + config.frequency * 1e-6);
		double freqBeatA = -1.0;
		double freqBeatB = -1.0;
		
		ConnectionManager.sendCommand(Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
		// The first read needs a non-zero beat: an external reference is tuned to 0 V, an internal
		// one is set above the carrier by prescaler·deltaF.
		if (config.phn.references[0].type.isExternal()) {
			ConnectionManager.sendCommand(board, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 0.0));
		} else {
			// deltaF is 2 kHz plus 1 ppm of the carrier, e.g. 3 kHz at 1 GHz, so with prescaler 2
			// the reference sits 6 kHz above the DUT.
			ConnectionManager.sendCommand(Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency + ConnectionManager.getPrescaler() * deltaF));
		}
		double[] tempFreqBeat = readFreq_NOGAIN(board, set.N, set.div, plot, config.frequency < 30000000.0);
		Log.i("performBeatRead: -" + (ConnectionManager.getPrescaler() * deltaF) + " beatA=" + tempFreqBeat[1] + " beatB=" + tempFreqBeat[3]);	
		// If a needed channel shows no beat, one retry is made on the other side: VTUNE 10 V for
		// an external reference, carrier minus the offset for an internal one. Low-pass filtering
		// applies below 30 MHz.
		if (tempFreqBeat[1] < 0.0 || (board.contains(Board.B) && tempFreqBeat[3] < 0.0))
		{
			//no beat in the measurement range -> check frequencies below by taking freq - deltaF
			if (config.phn.references[0].type.isExternal()) {
				ConnectionManager.sendCommand(board, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 10.0));
			} else {
				ConnectionManager.sendCommand(Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency - ConnectionManager.getPrescaler() * deltaF));
			}
			tempFreqBeat = readFreq_NOGAIN(board, set.N, set.div, plot, config.frequency < 30000000.0);
			Log.i("performBeatRead: +" + (ConnectionManager.getPrescaler() * deltaF) + " beatA=" + tempFreqBeat[1] + " beatB=" + tempFreqBeat[3]);	
		} 
		
		if(checkStopMeasurement(false) )
		{
			return badOut;
		}		
		// Only channels included in board take a frequency; -1 in an unused channel does not mark
		// a failure.
		if(board.contains(Board.A))
			freqBeatA = tempFreqBeat[1]; 
		if(board.contains(Board.B))
			freqBeatB = tempFreqBeat[3]; 
		
		Log.i("performBeatRead: beatA=" + freqBeatA + " beatB=" + freqBeatB + " maxbeat = " + (config.phn.refA_intvTuneMax * config.phn.getSens(Board.A)) + " delta=" + deltaF );

		
		//now check if we have a valid beat range at all
		if (board.contains(Board.A) && freqBeatA <= 0) badOut[0] = -1.0;
		// Code -1 means no beat frequency on that channel.
		if (board.contains(Board.B) && freqBeatB <= 0) badOut[1] = -1.0;
		if (badOut[0] <= 0 || badOut[1] <= 0) {
			return badOut;
		}

		// Window length equal to 10 degrees of one beat period; 15 is kept for an unused channel.
		// Example: base rate 100 MHz, beat 10 kHz, div 8 give 1250 samples per period and a window
		// of 34.
		int dA = 15; //samples, number of samples per window		
		int dB = 15; //samples, number of samples per window
		final double sr = ConnectionManager.getCurrentDevice().getBaseSamplingRate(); //sample rate
		if(board.contains(Board.A) )
		{
			final double samplesPerPeriod = sr / freqBeatA / set.div; //number of samples per period
			dA = (int) (samplesPerPeriod * 10.0 / 360); //samples, number of samples per window
		}		
		if(board.contains(Board.B) )
		{
			final double samplesPerPeriod = sr / freqBeatB / set.div; //number of samples per period
			dB = (int) (samplesPerPeriod * 10.0 / 360); //samples, number of samples per window
		}
		
			// A zero window means fewer than 36 samples per beat period; ERR_NO_OVERLAP is
			// reported per channel, the run is stopped and -2 returned for that channel.
			if(dA <= 0 || dB <= 0) //shouldn't be plausible anymore
			{
				Log.i("performBeatRead: no overlap A/B");
				parent.stopMeasurement();
				
				if(dA <= 0)
					badOut[0] = -2.0;
				if(dA <= 0)
					ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.A, System.currentTimeMillis());
				if(dB <= 0)
					badOut[1] = -2.0;
				if(dB <= 0)
					ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.B, System.currentTimeMillis());			
				return badOut;
			}
			
			// A fresh acquisition with the caller's settings; two channels only when board is
			// Both.
			double[][][] temp = readTimeSamples(set.N, set.div, (board == Board.Both ? 2 : 1));
			if(checkStopMeasurement(false)) return badOut;
	
			//offset removing
			ConfigManager.offset[0] = Helper.removeOffset(temp[0][1]);
			// The removed DC offsets are kept in ConfigManager.offset; the amplitude and crossing
			// analysis below works on offset-free samples.
			if(board.contains(Board.B)) ConfigManager.offset[1] = Helper.removeOffset(temp[1][1]);
	
			//low pass filtering for low carrier frequencies
			if(config.frequency < 3E07)
			{
				// Below 30 MHz carrier both used channels are low-pass filtered before analysis,
				// matching the filter choice of the frequency reads above.
				temp[0][1] = Helper.lowPass10Percent(temp[0][1]); 
				if(board.contains(Board.B)) temp[1][1] = Helper.lowPass10Percent(temp[1][1]); 
			}
			
			//find the minima and maxima of the beat signals
			double[] extA1 = Helper.getExtremes(temp[0][1], 1);
			// Default extremes for an unused B give pp[1] = 2, so maxbeatB = 2 and the cap below
			// leaves beatB at 0.
			double[] extB1 = { -1.0, 1.0, 0.0, 0.0 };
			if(board.contains(Board.B))
				extB1 = Helper.getExtremes(temp[1][1], 1);
					
			pp[0] = Math.abs(extA1[0] - extA1[1]); //peak-to-peak
			pp[1] = Math.abs(extB1[0] - extB1[1]); //peak-to-peak				
			final double maxbeatA = pp[0]; //peak-to-peak
			final double maxbeatB = pp[1]; //peak-to-peak			
	
			// Crossings around 0 V with ±5% of the swing as hysteresis and dA as window length.
			int[] zIndA = Helper.findAllZeroCrossings_hyst(temp[0][1], dA, -0.05 * pp[0], 0.05 * pp[0]);
			int[] zIndB = null;
			
			// Two crossings per period, so dpA is the mean period in samples; no crossings give
			// dpA 0, which makes the 10° step 0 and sends the code to the -3 branch.
			double nPeriodA = (zIndA.length - 1) / 2.0; //number of periods
			double dpA = (zIndA.length > 0) ? (zIndA[zIndA.length - 1] - zIndA[0]) / nPeriodA : 0;
			double dpB = 0;
			
			double beatA = 0;
			double beatB = 0;		
			// Number of samples equal to 10 degrees of the measured period; the slope is sampled
			// this far before and after each crossing.
			int d10degreePhase = (int)(dpA * 10.0 / 360);
			
			Log.d("performBeatRead: beatA=" + freqBeatA + " beatB=" + freqBeatB);
			double ddV = 0.0;
			// For each crossing the slope is taken over ±10°; ddV·dpA/(2·d) scales it to volts per
			// period, and dividing the sum by count·2π gives volts per radian. For a clean sine of
			// peak A the slope at a crossing is A·2π/dpA per sample, so the result is about A.
			// Crossings too close to either end are left out of the count.
			if(zIndA.length > 0 && nPeriodA > 0 && d10degreePhase != 0)
			{
				final int nTemp = temp[0][1].length;
				int countA = zIndA.length;
				for(int i = 0; i < zIndA.length; i++)
				{
					if((zIndA[i] + d10degreePhase >= nTemp) || (zIndA[i] - d10degreePhase < 0))
					{
						countA--;
						continue;
					}
					ddV = Math.abs(temp[0][1][zIndA[i] + d10degreePhase] - temp[0][1][zIndA[i] - d10degreePhase]);
					beatA = beatA + ddV * dpA / (2 * d10degreePhase);
				}
				
				//we use a period for the average here
				beatA = (beatA / (countA * 2 * Math.PI));

				//channel B
				if(board.contains(Board.B))
				{
					// Board B repeats the slope estimate on its own crossings; any failure there
					// stops the run with code -3 for B.
					zIndB = Helper.findAllZeroCrossings_hyst(temp[1][1], dB, -0.05 * pp[1], 0.05 * pp[1]);
					
					double nPeriodB = (zIndB.length - 1) / 2.0; //number of periods
					dpB = (zIndB[zIndB.length - 1] - zIndB[0]) / nPeriodB;		
					d10degreePhase = (int)(dpB * 10.0 / 360);
					if((zIndB.length <= 0) || (nPeriodB <= 0) || (d10degreePhase == 0))
					{
						parent.stopMeasurement();
						ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.Both, System.currentTimeMillis());
						badOut[1] = -3.0;
						return badOut;
					}
	
					final int nTemp2 = temp[1][1].length;
					int countB = zIndB.length;
					for(int i = 0; i < zIndB.length; i++)
					{
						if((zIndB[i] + d10degreePhase >= nTemp2) || (zIndB[i] - d10degreePhase < 0))
						{
							countB--;
							continue;
						}
						ddV = Math.abs(temp[1][1][zIndB[i] + d10degreePhase] - temp[1][1][zIndB[i] - d10degreePhase]);
						beatB = beatB + ddV * dpB / (2 * d10degreePhase);
					}
					//we use a period for the average here
					beatB = (beatB / (countB * 2 * Math.PI));
				}
			}
			else
			{
				parent.stopMeasurement();
				ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.Both, System.currentTimeMillis());
				badOut[0] = -3.0;
				badOut[1] = -3.0;
				return badOut;
			}
			
			//some heuristic correction for possibly missing output gain:
			if(2 * beatA > 1.2 * maxbeatA)
				beatA = maxbeatA / 2;
			// Each channel's slope estimate is capped: when twice the estimate exceeds 1.2 times
			// the measured swing it falls back to half the swing, e.g. swing 0.5 V and estimate
			// 0.35 V give 0.7 > 0.6, so 0.25 V is used.
			if(2 * beatB > 1.2 * maxbeatB)
				beatB = maxbeatB / 2;
			Log.i("performBeatRead: completed: KphiA=" + beatA + " KphiB=" + beatB + " maxbeatA=" + maxbeatA + " maxbeatB=" + maxbeatB);
			final double[] outPP = { 2 * beatA, 2 * beatB }; //*2 to get peak-to-peak value
			//plausibility check
			if((Math.max(outPP[0], pp[0]) / Math.min(outPP[0], pp[0])) > 10.0) {
				badOut[0] = -1.0;
				return badOut;
			}
			// Returns twice each slope estimate, i.e. the phase detector gain expressed as volts
			// peak-to-peak.
			return outPP; 
	}
	
	
	
	/**
	 * Measures the reference tuning sensitivity in Hz/V from beat readings at four VTUNE points
	 * and writes it to the config for the board or boards given; returns 0 when it cannot.
	 */
	private double findQuickSensitivity(final Board board, final MeasurementSettings set, final int Nsteps) throws IOException
	{		
		// Without a connection nothing is written and 0 is returned.
		if(!ConnectionManager.isConnected()) return 0;
		
		ConfigManager.setTimeTrace(null, null, 0, 0, 1);	
		ConfigManager.setTimeTrace(null, null, 0, 0, 2);	

		final Config config = ConfigManager.getConfig();
		double outSens  = 0;
		// The voltage range comes from board A unless board is exactly B.
		double vTuneMin = config.phn.getvTuneMin(Board.A);
		double vTuneMax = config.phn.getvTuneMax(Board.A);
		if (board == Board.B) {
			 vTuneMin = config.phn.getvTuneMin(Board.B);
			 vTuneMax = config.phn.getvTuneMax(Board.B);
		}
		// The progress dialog is hidden on the normal path and again in finally if still visible,
		// so every exit closes it.
		JDialog diag = APDialogFactory.showIndefiniteProgressDialog(Gui.gui, "Detect tuning sensitivity.");
		
		double[] inFreq;
		try {
			initializeDevice(board);
			
			//setup tuning algorithm 
			ConnectionManager.setPath(board, Cmd.PN); 
			ConnectionManager.sendCommand(Board.Both, Cmd.MODE, "OPEN"); 
			
			//set correct gains
			ConnectionManager.sendCommand(Board.Both, Cmd.IN_ATT, "0"); //DOC: 0 dB
			ConnectionManager.sendCommand(Board.Both, Cmd.LNA_GAIN, "0");	
			
	
			//measure the beat at four tuning voltages
			double[] vx = { vTuneMin, 0.1 * vTuneMax, 0.9 * vTuneMax, vTuneMax };
			// Points at vTuneMin, 10% and 90% of vTuneMax, and vTuneMax; -1 marks a point without
			// a beat.
			double[] f = { -1, -1, -1, -1 };
			Log.i("Find Sensitivity: V = %s V", Arrays.toString(vx));
			
			// The acquisition starts at N 2048 and the minimum div (512 on 20G devices, 8
			// otherwise), doubles div up to 32 times that, then N up to 16384, until a reading
			// shows at least 0.05 V, a positive beat and 4 periods. With both limits reached the
			// last reading is used.
			int minDiv = (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) ? 512 : 8;
			int minN = 2048;
			int samples = minN;
			int div = minDiv; 
			int maxDiv = 32 * minDiv;
			int maxN = 16384;
	
			
			for(int k = 0; k < 4; k++)
			{
				ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", vx[k]));
				Log.i("  Measure at %.1fV", vx[k]);
				
				//restart from the smallest sample range
				if (k == 2) {
					// Settings found at one point carry over to the next, except at the third
					// point, where the search restarts from the smallest acquisition.
					samples = minN;
					div = minDiv;
				}
				
				//do at least 4 periods for finding the correct overlapping samples window length
				while(true)
				{
					inFreq = readFreq_NOGAIN(board, samples, div, true, false);
					//step1: check if the mixer works at all (has output power)
					//step2: check if frequency is not infinity
					//step3: check if low enough to get at least one period in  sampling window
					//step4: check if we have already the correct acquisition range
					if(checkStopMeasurement(false)) return 0;
					// A stop returns 0 from inside try, so the finally block still resets gain and
					// tuning.
					Log.i("  | check {N=2^%d,div=%d,ch=%s} -> beat=%.1fHz, amp=%.2fV with %.1f periods", Helper.log2(samples), div, board, inFreq[1], inFreq[0], inFreq[4]);
					if(inFreq[0] >= 0.05 && inFreq[1] > 0 && inFreq[4] >= 4.0)
						break;
					
					if(div < maxDiv)
						div *= 2;
					else if(samples < maxN)
						samples *= 2;
					else
						break;
				}
				
				f[k] = inFreq[1];
					
				// No beat at either end point ends the loop; the remaining entries stay -1.
				if((k == 0 || k == 3) && f[k] <= 0)
					break;		
				
				if(f[k] > 0)					
					Log.i("    -> measureable beat with {N=2^%d,div=%d,ch=%s}", Helper.log2(samples), div, board);
				else
					Log.i("    -> no beat found");
			}

			diag.setVisible(false);
			diag.dispose();
			Log.i("  %s V -> %s Hz", Arrays.toString(vx), Arrays.toString(f));
			
			// The beat is expected to be largest at the ends and to fall toward the middle points;
			// a middle beat more than 1% above its end neighbour shows a warning dialog and
			// returns 0.
			if(f[1] > f[0] * 1.01 || f[2] > f[3] * 1.01) {
				JOptionPane.showMessageDialog(Gui.gui,
						"Reference frequency tuning range may not cover the DUT frequency. Please check tuning voltage ranges.", "Frequency not overlapping.", JOptionPane.WARNING_MESSAGE);
				return outSens;
			}
			if(f[0] > 0 && f[3] > 0)
			{
				// The reference passes the DUT between the end points, so the two beats add up to
				// the total frequency change: 300 kHz at 0 V and 400 kHz at 14 V give 700 kHz / 14
				// V = 50 kHz/V. The inner pair, when measured, is averaged in.
				outSens = (f[3] + f[0]) / (vx[3] - vx[0]);
			}
			if(f[2] > 0 && f[1] > 0)
			{
				if(outSens > 0) outSens = 0.5 * (outSens + (f[2] + f[1]) / (vx[2] - vx[1]));
				else	   outSens = (f[2] + f[1]) / (vx[2] - vx[1]);
			}
			
			// Logged expected lock voltage: the share of the span below the DUT, e.g.
			// 300/(300+400)·14 V = 6 V.
			Log.i("sens = %.1f Hz/V  expV= %.1f V ",  outSens, f[0] / (f[3] + f[0]) * vTuneMax);
			
			// update information
			ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);	
			
			// The GUI is read before setSens so the new value is written last, and the refresh
			// then shows it.
			if(board.contains(Board.A)) {
				config.phn.setSens(Board.A, outSens);
			}
			if(board.contains(Board.B)) {
				config.phn.setSens(Board.B, outSens);
			}
			
			ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);	
		} finally {
			// reset all settings
			ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			// Tuning goes back to the middle of the range on every exit.
			ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", (vTuneMax + vTuneMin) * 0.5));
			if(diag.isVisible()) {
				diag.setVisible(false);
				diag.dispose();
			}
		}
		// A non-finite result, e.g. from a zero voltage span, is reported as 0.
		if(Double.isInfinite(outSens) || Double.isNaN(outSens))
			return 0;
		else
			return outSens;
	}
	
	
	/**
	 * Gets the PLL lock parameter.
	 * 
	 * @param quad the quad lock parameter
	 * @param Kvco the tuning sensitivity
	 * @param Kpd the phase detector voltage
	 * @param fnPref the preferred natural frequency
	 * @return the lock parameter
	 */
	private LockParam getLockParameterPLL(LockParam quad, double Kvco, double Kpd, double fnPref) 
	{
		// All three resistors start at the rounded value of 250 Ω; OCXO devices raise R2 to 500 Ω
		// below 160 MHz and 25 kΩ below 20 MHz, while OCXO_15V or IS6G sources use 500 Ω and 5 kΩ.
		// When both device checks hold, the second one decides. cN always comes from the quad
		// parameters.
		double r1 = LockParam.roundResistance(250.0);
		double r2 = LockParam.roundResistance(250.0);
		double r3 = LockParam.roundResistance(250.0);
		int cN = quad.cN;
		
		if(ConnectionManager.getCurrentDevice().hasOCXO())
		{
			r1 = LockParam.roundResistance(50000.0);
			r1 = LockParam.roundResistance(250.0);
			r2 = LockParam.roundResistance(250.0);
			r3 = LockParam.roundResistance(250.0);
			cN = quad.cN; //overwriting the DF setting
			
			if (ConfigManager.getConfig().frequency < 160000000)
			{
				r2 = LockParam.roundResistance(500.0);
			}
			if (ConfigManager.getConfig().frequency < 20000000)
			{
				r2 = LockParam.roundResistance(25000.0);
			}	
		}
		if(ConnectionManager.getCurrentDevice().hasOCXO_15V() || ConnectionManager.getCurrentDevice().hasIS6GSource())
		{
			r1 = LockParam.roundResistance(250.0);
			r2 = LockParam.roundResistance(250.0);
			r3 = LockParam.roundResistance(250.0);
			cN = quad.cN; //overwriting the DF setting
			
			if (ConfigManager.getConfig().frequency < 160000000)
			{
				r2 = LockParam.roundResistance(500.0);
			}
			if (ConfigManager.getConfig().frequency < 20000000)
			{
				r2 = LockParam.roundResistance(5000.0);
			}	
		}
		
		final LockParam outParam = new LockParam(r1, r2, r3, cN, 0);
		
		// Loop gain K = gain factor · (Kpd/2) · 2π·Kvco, with factor 1 for the 1E and 1F boards
		// and 5 otherwise.
		double Kv = Kvco * 2.0 * Math.PI;
		double Kd = Kpd / 2.0;
		double K = ((ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1E || ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F) ? 1 : 5) * Kd * Kv;
		// omega is stored as sqrt(K/(R1·C))/2π, a value in Hz, unlike the quad parameters whose
		// omega is in rad/s.
		outParam.omega = Math.sqrt(K / (outParam.r1 * outParam.getC()))/(2.0*Math.PI);
	
		return outParam;
	}
	
	
	/**
	 * Gets the quad lock parameter.
	 * 
	 * @param sens the tuning sensitivity
	 * @param vPP the peak-to-peak phase detector voltage
	 * @param fnPref the preferred natural frequency
	 * @param fact the safety factor
	 * @return the lock parameter
	 */
	private LockParam getLockParameterQuad(double sens, double vPP, double fnPref, double fact)
	{	
		// Boards 1C and 1D use a loop gain factor of 5; others use 1.
		double Gain = 1.0;
		if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1C || ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1D)
			Gain = 5.0;
		
		double Kvco = sens * 2 * Math.PI;
		double Kd = vPP / 2.0;
		double K = Gain * Kd * Kvco; 
		
		final double[] c = ConnectionManager.getCurrentDevice().getCArray();
		// Damping factor 2 for every capacitor choice.
		final double[] ZETA = { 2, 2, 2, 2 };
		
		//default omega -> get closer with iterative improvement
		double wn = 6.28 * fnPref * Math.sqrt(fact); 
		// The start value is 6.28·fnPref·sqrt(fact), capped at Kvco.
		if(wn > Kvco) wn = Kvco;
		
		// Starts with capacitor index 3 (C = c[2]), or 4 on a 1F board with manual loop bandwidth,
		// and steps down until a filter with both resistors of at least 1 kΩ is found.
		int cN = 3; //start value of usage of caps -> C2=C[cN-1]		
		if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F && !ConfigManager.getConfig().phn.autoLoopBW)
			cN = 4;
		
		boolean validFilter = false;
		double r1 = 0;
		double r2 = 0;
		double zeta = 0;
		//if no valid filter is found, try the next smaller capacitance
		while(!validFilter && cN > 0)
		{
			double C = c[cN - 1] / 1;
			zeta = ZETA[cN - 1];
			// R1 = K/(wn²·C) and R2 = 2ζ/(wn·C). Example: K = 1e6, wn = 1e4, C = 1 µF give R1 = 10
			// kΩ and R2 = 400 Ω, so this capacitor fails the 1 kΩ test and the next smaller one is
			// tried.
			r1 = K / wn / wn / C; 
			r2 = 2 * zeta / wn / C;
			
			// R2 between 600 Ω and 1 kΩ is raised to 1 kΩ so it passes the test below.
			if(r2 > 600 && r2 < 1000) r2 = 1000.0;
			// fact restarts at 1 for each capacitor, so the raise loop below recomputes wn from
			// fnPref alone.
			fact = 1;
			//raise wn until r1 is at most 250k
			while(r1 > 250000 )
			{
				// R1 falls with wn², so each 1.2 increase of fact cuts R1 by 1.2 until it is at
				// most 250 kΩ.
				fact *= 1.2;
				wn = 6.28 * fnPref * Math.sqrt(fact); 
				r1 = K / wn / wn / C;
				r2 = 2 * zeta / wn / C;
				
				if(r2 > 600 && r2 < 1000) r2 = 1000;
			}
			
	
			//both resistors must be at least 1k
			if(r1 > 999 && r2 > 999)
			{
				// Both resistors are rounded to values the hardware accepts only once the filter
				// is valid.
				r1 = LockParam.roundResistance(r1);
				r2 = LockParam.roundResistance(r2);
				validFilter = true;
			}
			else
			{
				// A rejected capacitor resets wn to the start value before the next smaller one is
				// tried.
				fact = 1;
				wn = 6.28 * fnPref * Math.sqrt(fact); 
				if(wn > Kvco) wn = Kvco;
				cN--; //reduce capacitance	
			}
		}
		
		
		// With no valid filter, capacitor index 1 is used with the last computed, unrounded R1 and
		// R2.
		if(cN == 0) 
		{
			cN = 1;
			Log.w("WARNING: NO FILTER FOUND. Using last LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn=" + (wn / 6.3) + " C=" + cN + " gain=" + Gain + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + (r2 * c[cN - 1] * wn / 2.0));
		}
		Log.i("---> LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn=" + (wn / 6.3) + " C=" + cN + " gain=" + Gain + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + (r2 * c[cN - 1] * wn / 2));
		fnPref = wn / (6.28); 
		// R3 is fixed at 25 kΩ; omega holds wn in rad/s, which callers divide by 2π to report Hz.
		LockParam p = new LockParam(r1, r2, 25e3, cN, wn);
		return p;
	}
  

	/**
	 * Loop filter for 20G devices. overwrite true makes the caller's fnPref win over the
	 * configured loop bandwidth and skips the fixed automatic table.
	 */
	private LockParam getLockParameter20G(double sens, double vPP, double fnPref, double fact, boolean overwrite) {
		double Kvco = sens * 2 * Math.PI; // deltaomega/deltau
		double Kd = vPP / 2; // Amplitude of the triangular signal
		double K = Kd * Kvco; // loop gain
		double[] c = ConnectionManager.getCurrentDevice().getCArray();

		Config config = ConfigManager.getConfig();
		LockParam p;
		double[] ZETA = {1, 1, 1, 1};
		double zeta = 0.0;
		double wn = 0;
		double C = 0;
		double r1 = 0;
		double r2 = 0;

		if (wn > Kvco) wn = Kvco; // to ensure we have stable PLL (phase margin etc)

		boolean validFilter = false;
		int cN = 2;
		// Rfilter is set to 100 Ω here for this and every later use; it is taken off R1 before
		// rounding at the end.
		Rfilter = 100;

		// External reference: capacitor index 4 and fnPref = sqrt(Kvco/10), e.g. 1 MHz/V gives
		// about 792 Hz; with auto loop bandwidth off the configured bandwidth is used, otherwise
		// the computed one is written to the config.
		if(config.phn.references[0].type.isExternal()){
			cN = 4;
			fnPref = Math.sqrt(Kvco / 10d);
			if (!(ConfigManager.getConfig().phn.autoLoopBW)) {
				fnPref = config.phn.loopBandwidth;
			}
			else{ // if the calculated ref bw is used, then write it into config
				config.phn.loopBandwidth = fnPref;				
			}
		}else{
			// Internal reference with auto bandwidth on a first attempt uses a fixed table: R1 10
			// kΩ below 3.2 GHz and 30 kΩ above (less Rfilter), capacitor index 4 or 2, R2 30 kΩ
			// below 30 MHz and 10 kΩ otherwise; omega is sqrt(K/(R1·C)) and its value in Hz
			// becomes the configured bandwidth.
			if ((ConfigManager.getConfig().phn.autoLoopBW) && (!overwrite)) {
				/* if the user enables auto loop bandwidth, then determine them here*/
				if (config.frequency < 3.2e9)	r1 = (LockParam.roundResistance(10000 - Rfilter));
				else r1 = (LockParam.roundResistance(30000 - Rfilter));

				int cnr;
				if (config.frequency < 3.2e9) cnr = 4; else cnr = 2;

				if (config.frequency < 30e6)	r2 = (LockParam.roundResistance(30000));
				else r2 = (LockParam.roundResistance(10000));

				p = new LockParam(r1, r2, r1, cnr, Math.sqrt(K / r1 / c[cnr - 1]));
				// at least we write the found wn into the config
        		config.phn.loopBandwidth = (p.omega / (2 * Math.PI));
        		return p;
			}
			// Later attempts (overwrite true) keep the fnPref passed in, e.g. four times the
			// previous bandwidth from performLock_20G.
			if (!overwrite) fnPref = config.phn.loopBandwidth;
			
			cN = 4;
		}	
		
		// Here fact scales wn linearly, unlike the square root in getLockParameterQuad.
		wn = 6.28 * fnPref * fact;

		while ((!validFilter) && (cN > 0)) { // check all available caps
			C = c[cN - 1] / 1;
			zeta = ZETA[cN - 1];
			r1 = K / wn / wn / C;
			// R1 above 100 kΩ raises wn by sqrt(R1/100 kΩ), which brings R1 to about 100 kΩ; if R2
			// is then above 300 kΩ, wn is raised again by R2/300 kΩ.
			if (r1 > 100e3) { // tune and optimize wn to meet criteria
				wn = wn * Math.sqrt(r1 / 100e3); // something in KOhm range is
				// ok..
				r1 = K / wn / wn / C;
				r2 = 2 * zeta / wn / C;
				if (r2 > 300e3) {
					wn = wn * r2 / 300e3;
					r1 = K / wn / wn / C;
				}
			}

			r2 = 2 * zeta / wn / C;
			// R2 between 150 and 300 Ω is raised to 300 Ω.
			if ((r2 > 150) && (r2 < 300)) r2 = 300;
			
			fact = 1;

			// Valid when R1 exceeds Rfilter by more than 150 Ω and R2 lies between 250 Ω and 310
			// kΩ.
			if ((r1 > Rfilter + 150) && (r2 > 250) && (r2 < 310e3)) {
				validFilter = true;
			} else {
				Log.w("NOT VALID LOOP FILTER " + " sens=" + sens + " Kd=" + Kd + " fn=" + wn / 6.3 + " C=" + C + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2);
				fact = 1;
				wn = 6.28 * fnPref * fact;
				if (wn > Kvco) {
					wn = Kvco; // to ensure we have stable PLL (phase margin
					// etc)
				}
				cN--;
			}
		}

		// Rfilter is subtracted before rounding, e.g. 10 kΩ becomes 9.9 kΩ before roundResistance.
		r1 = LockParam.roundResistance((r1) - Rfilter);
		r2 = LockParam.roundResistance(r2);

		// With no valid filter, capacitor index 1 is used and R1 is raised to at least 250 Ω.
		if (cN == 0) {
			cN = 1;
			if (r1 < 250d) r1 = LockParam.roundResistance(250d);
			Log.w("WARNING: NO FILTER FOUND. Using last LOOP FILTER QUAD" + " sens=" + sens + " fact=" + fact + " fn=" + wn / 6.3 + " C=" + cN + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2);
		}
		
		Log.i("---> USE LOOP FILTER " + " sens=" + sens + " Kd=" + Kd + " fn=" + wn / 6.3 + " C=" + cN + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2);		
		fnPref = wn / 6.28;
		// The resulting natural frequency is written to config.phn.loopBandwidth, which
		// performLock_20G reads for its next attempt.
		config.phn.loopBandwidth = (fnPref);
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);		
		// R3 is set equal to R1 for 20G filters.
		p = new LockParam(r1, r2, r1, cN, wn);
		return p;
	}

	/**
	 * Zeroes lock voltages and loop results so a failed lock leaves 0 instead of the values of an
	 * earlier run.
	 */
	private void resetLoopParameter() {
		lockedVTuneB = 0;
		lockedVTuneA  = 0;
		loopZetaB = 0;
		loopZetaA = 0;
		loopFnB = 0;
		loopFnA = 0;
	}
	
	/**
	 * Up to four attempts: compute filters, run the internal or external helper lock, and after a
	 * failure retry with overwrite set and four times the configured bandwidth as target.
	 */
	private boolean performLock_20G(ConnectionManager.Board board, double pp1, double pp2) throws java.io.IOException {
		resetLoopParameter();
		
		boolean boardA = board.contains(ConnectionManager.Board.A);
		boolean boardB = board.contains(ConnectionManager.Board.B);

		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		
		Config config = ConfigManager.getConfig();
			
		double fnPrefA = 1.0;
		double fnPrefB = fnPrefA;
		double fnPrefA_old = 0;
		double fnPrefB_old = 0;

		// Board B's beat amplitude is replaced by A's when the two differ by more than 10%.
		if((board == Board.Both) && ((pp1/pp2 > 1.1) || (pp1/pp2 < 0.9))){
			Log.w("ERROR: Beats on Ch2 unequal!!");
			pp2=pp1;
		}

		LockParam quadA = null;
		LockParam quadB = null;
		boolean locked = false;
		boolean increasedA = false;
		boolean increasedB = false;
		double factA = 1.0;
		double factB = 1.0;
		int trycount = 0;
		boolean overwrite = false;
		
		while ((!locked) && (trycount < 4)) {
			trycount++;

			//calculate loop filter
			quadA = getLockParameter20G(config.phn.getSens(ConnectionManager.Board.A), pp1, fnPrefA, factA, overwrite);
			// With board A only, quadB mirrors quadA so the lock helpers can address both boards.
			if(boardB){
				quadB = getLockParameter20G(config.phn.getSens(ConnectionManager.Board.B), pp2, fnPrefB, factB, overwrite);
			}			
			else{
				quadB = quadA;
			}

			// The helper locks send quadA's capacitor index to both boards, so B's filter is
			// replaced by A's when the indices differ.
			if((boardB) && (quadA.cN != quadB.cN)){
				Log.w("ERROR: Ca not equal Cb  --> we set quadB=quadA as workaround");
				quadB = quadA;
			}
			
			ConfigManager.printRawMessage(String.format("Lock A: " + quadA));
			if (boardB) ConfigManager.printRawMessage(String.format("Lock B: " + quadB));

			
			//loop filter calculated !
			ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2, quadA.omega/(2*Math.PI));

			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return freqSearchSuccess_unlocked();

			// ERR_CALCULATE_LOOP is reported only on retries, when the natural frequency is not
			// positive or exceeds the tuning sensitivity.
			if(boardA && increasedA && (((quadA.omega / (2*Math.PI))<= 0) || ((quadA.omega / (2*Math.PI))>config.phn.getSens(ConnectionManager.Board.A)))) {
				ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.A);
			}

			if(boardB && increasedB && (((quadB.omega / (2*Math.PI))<= 0) || ((quadB.omega / (2*Math.PI))>config.phn.getSens(ConnectionManager.Board.B)))) {				
				ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.B);
			}

			//try to lock!
			long st_holder_1d; 
			st_holder_1d = System.currentTimeMillis();
			ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);

			
			if(config.phn.references[0].type.isExternal()){
				locked = this.EXTERNAL_NEW_lockInAPPH20G(board, quadA, quadB, pp1, pp2);
			}
			else{
				// On the fourth attempt lastiter is true; NEW_lockInAPPH20G then leaves both
				// boards in QUAD with the final R1 and returns true whatever its search found, so
				// the loop ends with locked true.
				locked = this.NEW_lockInAPPH20G(board, quadA, quadB, pp1, pp2, trycount == 4);

			}

			ConfigManager.printRawMessage(String.format("--> Time elapsed for lock only: %d", (System.currentTimeMillis() - st_holder_1d)));

			if (locked) ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (System.currentTimeMillis() - st_holder_1d));
			

			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return false;
			
			
			if (!locked) {
				ConfigManager.printMessage(eStat.ERR_LOCK_HELPER, board , (System.currentTimeMillis() - st_holder_1d));
				
				overwrite = true;
				
				// A retry targets four times the bandwidth the last calculation wrote to the
				// config.
				fnPrefA = 4 * config.phn.loopBandwidth; 
				factA = 1;
				increasedA = true;

				if (board.contains(ConnectionManager.Board.B)) {
					fnPrefB = 4 * config.phn.loopBandwidth;
					factB = 1;
					increasedB = true;
				}
			}

			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return freqSearchSuccess_unlocked();

		}

		// The loop only ends unlocked after four attempts, so this branch stops the measurement
		// with ERR_LOCK_PROCESS.
		if ((!locked) && (trycount >= 3)) {
			parent.stopMeasurement();
			ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS, Board.Both);
			return false;
		} else {
			
			if (boardA) {
				// Natural frequency in Hz and damping zeta = R2·C·omega/2 from the filter actually
				// used, for the plot information.
				loopFnA = quadA.omega / (2*Math.PI);
				loopZetaA = quadA.r2 * quadA.getC() * quadA.omega / 2;

				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A");
				// The tune voltage is read after selecting board A; an empty or unparseable reply
				// leaves the value set by resetLoopParameter.
				String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);

				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneA = Double.parseDouble(tune);
					}
				} catch (NumberFormatException e) {
				}
			}
			
			if (boardB) {
				loopFnB = quadB.omega / (2*Math.PI);
				loopZetaB = quadB.r2 * quadB.getC() * quadB.omega / 2;
				
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "B");
				String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);				
				
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneB = Double.parseDouble(tune);
					}
				} catch (NumberFormatException e) {
				}
			}
			
			// Marks the state LOCKED for the periodic frequency check.
			return freqSearchSuccess_locked();
		}
	}
	
	
	private boolean performLock(ConnectionManager.Board board, double pp1, double pp2) throws java.io.IOException {
		resetLoopParameter();
		
		boolean boardA = board.contains(ConnectionManager.Board.A);
		boolean boardB = board.contains(ConnectionManager.Board.B);

		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		
		Config config = ConfigManager.getConfig();
			
		LockParam quadA, quadB, pllA, pllB;
		// Default natural frequency sqrt(sensitivity/10), at least 5 Hz, e.g. 1 kHz/V gives 10 Hz;
		// with auto bandwidth off the configured value is used for both boards.
		double fnPrefA = Math.sqrt(config.phn.getSens(Board.A) / 10.);
		double fnPrefB = fnPrefA;
		double fnPrefA_old = 0;
		double fnPrefB_old = 0;
		if (fnPrefA < (5)) fnPrefA = 5; // we enforce a minimum fn
						
		if (fnPrefB < (5)) fnPrefB = 5; // we enforce a minimum fn
		if (!(ConfigManager.getConfig().phn.autoLoopBW)) {
			fnPrefA = config.phn.loopBandwidth;
			fnPrefB = config.phn.loopBandwidth;
		}
		
		double amp1 = pp1, amp2 = pp2;

		// On a 1F board the lock checks use a fixed amplitude of 2 V and the LNA runs at 20 dB
		// during locking; the gain goes back to 0 dB after a successful lock.
		if(ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F){
			amp1 = 2;
			amp2 = 2;
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 20.0));
		}
		
		pllA = null;
		pllB = null;
		quadA = null;
		quadB = null;
		boolean locked = false;
		boolean increasedA = false;
		boolean increasedB = false;
		double factA = 1.0;
		double factB = 1.0;
		
		int trycount = 0;
		// At most three attempts; each recalculates both filters from the current target
		// frequency.
		while ((!locked) && (trycount < 3)) {
			trycount++;

			//calculate loop filter
			if (boardA) quadA = getLockParameterQuad(config.phn.getSens(Board.A), pp1, fnPrefA, factA);
			if (boardB) quadB = getLockParameterQuad(config.phn.getSens(Board.B), pp2, fnPrefB, factB);

			// The bandwidth from board A's filter is written to the config and shown in the GUI
			// before the PLL parameters are derived.
			config.phn.loopBandwidth = (quadA.omega / (2*Math.PI));
			ConfigManager.updateFromGui(Config.GuiUpdate.ALL);

			// PLL parameters reuse each board's quad capacitor index; the filter values differ
			// only by the device rules in getLockParameterPLL.
			if (boardA) pllA = getLockParameterPLL(quadA, config.phn.getSens(Board.A), pp1, fnPrefA);
			if (boardB) pllB = getLockParameterPLL(quadB, config.phn.getSens(Board.B), pp2, fnPrefB);

			if (boardA) ConfigManager.printRawMessage("CALC PLL A: " + pllA.toString(false) + "\n> CALC QUADA: " + quadA);
			if (boardB) ConfigManager.printRawMessage("CALC PLL B: " + pllB.toString(false) + "\n> CALC QUADB: " + quadB);

			//loop filter calculated !			
			ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2, quadA.omega/(2*Math.PI));

			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return freqSearchSuccess_unlocked();

			// ERR_CALCULATE_LOOP is reported on retries when the new frequency did not rise above
			// the previous one or exceeds the sensitivity.
			if(boardA && increasedA && (((quadA.omega / (2*Math.PI))<= fnPrefA_old) || ((quadA.omega / (2*Math.PI))>config.phn.getSens(Board.A)))) {
				ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.A);
			}

			if(boardB && increasedB && (((quadB.omega / (2*Math.PI))<= fnPrefB_old) || ((quadB.omega / (2*Math.PI))>config.phn.getSens(Board.B)))) {				
				ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.B);
			}

			Board prelock = Board.Both;
			boolean helperlock = false;
			
			//try to lock!
						
			long st_holder_1d; 
			st_holder_1d = System.currentTimeMillis();
			// lockInPLL returns the boards that failed, NONE when all locked.
			prelock = lockInPLL(board, pllA, pllB, quadA, quadB, amp1, amp2);
			if (prelock == Board.NONE) {
				ConfigManager.printMessage(eStat.DONE_LOCK_PLL, board, (System.currentTimeMillis() - st_holder_1d));
			} else {
				ConfigManager.printMessage(eStat.ERR_LOCK_PLL, board);
				// Only the 1F board falls back to lockInHELPER after a failed PLL pre-lock.
				if(ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F){
					
					ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);
					ConfigManager.printRawMessage(String.format("--> Time elapsed (before starting lock): %d", (System.currentTimeMillis() - st_holder_1d)));

					helperlock = lockInHELPER(board, quadA, quadB, amp1, amp2);

					ConfigManager.printRawMessage(String.format("--> Time elapsed (after completing lock): %d", (System.currentTimeMillis() - st_holder_1d)));
					if (helperlock) ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (System.currentTimeMillis() - st_holder_1d));
				}
			}
			
			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return false;
			
			st_holder_1d = System.currentTimeMillis();
			Board quadLock = ConnectionManager.Board.NONE;

			// A successful helper lock skips lockInQUAD, leaving quadLock at NONE, which counts as
			// locked below.
			if (!helperlock)
			//here we lock in QUAD		
			quadLock = lockInQUAD(board, pllA, pllB, quadA, quadB, amp1, amp2);	
			
			if (quadLock == Board.NONE) {
				//locked
				locked = true;
				ConfigManager.printMessage(eStat.DONE_LOCK_QUAD, board, (System.currentTimeMillis() - st_holder_1d));
			} else {
				quadLock = ConnectionManager.Board.Both;
				ConfigManager.printMessage(eStat.ERR_LOCK_QUAD, board);
			}

			Log.i ("perform lock: Quadlock failed = " + quadLock + " lock = " + locked);

			// A failed quad lock raises the next target by 10% over this attempt's frequency and
			// remembers the old one for the ERR_CALCULATE_LOOP test.
			if (quadLock.contains(ConnectionManager.Board.A) || quadLock.contains(ConnectionManager.Board.B)) {

					fnPrefA_old = quadA.omega / (2*Math.PI);
					fnPrefA = 1.1 * quadA.omega / (2*Math.PI);
					factA = 1;
					increasedA = true;
					
					if (board.contains(ConnectionManager.Board.B)){

						fnPrefB_old = quadB.omega / (2*Math.PI);
						fnPrefB = 1.1 * quadB.omega / (2*Math.PI);
						factB = 1;
						increasedB = true;
				}
			}

			/* **** PAUSE **** Wait for pause if user clicked the button */
			if (checkStopMeasurement(false)) return freqSearchSuccess_unlocked();

		}

		// After three failures the measurement is stopped; no lock state is written.
		if ((!locked) && (trycount >= 3)) {
			parent.stopMeasurement(); 
			return false;
		} else {
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));			
			if (boardA) {
				ConfigManager.printRawMessage(String.format("Lock A: " + quadA));				
				ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2, quadA.omega/(2*Math.PI));
				loopFnA = quadA.omega / (2*Math.PI);
				loopZetaA = quadA.r2 * quadA.getC() * quadA.omega / 2;

				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A");
				String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);

				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneA = Double.parseDouble(tune);
					}
				} catch (NumberFormatException e) {
				}
			}
			
			if (boardB) {
				ConfigManager.printRawMessage(String.format("Lock B: " + quadB));
				loopFnB = quadB.omega / (2*Math.PI);
				loopZetaB = quadB.r2 * quadB.getC() * quadB.omega / 2;
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "B");
				String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);				
				
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneB = Double.parseDouble(tune);
					}
				} catch (NumberFormatException e) {
				}
			}

			return freqSearchSuccess_locked();
		}
	}

	
	/**
	 * Repeats acquisitions until each used board's mean changes by less than 5 times the second
	 * value from getMeanVar between reads; returns false on a stop, on a board losing lock, or
	 * when maxTime_ms passes first.
	 */
	private boolean waitUntilNoDrift
		(Board board, double pp1, double pp2, double maxTime_ms) {
		
		double sigmaFac = 5.0;
		boolean boardA = board.contains(Board.A);
		boolean boardB = board.contains(Board.B);
		
		boolean drifting = true;
		boolean driftingA = true, driftingB = true;
		double lastValueA = -100;
		double lastValueB = -100;
        
		long start = System.currentTimeMillis();
		
		while(drifting && ((System.currentTimeMillis() - start) < maxTime_ms)){
			
			Board unlocked; 
			// Uses measSettings, the settings chosen in measureFull for this run.
			double[][][] lockData = readTimeSamples(measSettings.N, measSettings.div, measSettings.ch);
			
			if(checkStopMeasurement(false)) return false;

			// quad_lock is true, so a board whose signal midpoint drifts out of the quad lock
			// range also counts as unlocked.
			unlocked = getUnlockedBoards(board, lockData, pp1, pp2, true);		
			if(unlocked != Board.NONE){
				return false;
			}
			
			double avgA[] = {0, 0};
			double avgB[] = {0, 0};
			if(boardA) avgA = Helper.getMeanVar(lockData[0][1]);
			if(boardB && (lockData.length >1)) avgB = Helper.getMeanVar(lockData[1][1]);
			
			if(boardA){
				// lastValue starts at -100, so the first read never counts as settled and at least
				// two reads are needed.
				if(Math.abs(avgA[0] - lastValueA) < sigmaFac*avgA[1]) driftingA = false;
				lastValueA = avgA[0];
			}

			if(boardB){
				if(Math.abs(avgB[0] - lastValueB) < sigmaFac*avgB[1]) driftingB = false;
				lastValueB = avgB[0];
			}
			
			drifting = (boardA && driftingA) || (boardB && driftingB);


		}
		
		
		
		// true only when no used board was still drifting at the end.
		return !drifting;
	}
	private ConnectionManager.Board lockInPLL(ConnectionManager.Board board, LockParam pA, LockParam pB, LockParam quadA, LockParam quadB, double pp1, double pp2) throws IOException
	{
		Config config = ConfigManager.getConfig();
		double freq = config.frequency;
		
		Log.i("* lock in PLL");
		// Refreshes the tune readings and the frequency tab before the boards are reprogrammed.
		getTune();
		// program the analog boards with the given PLL parameters
		if( board.contains(ConnectionManager.Board.A) )
		{
			// Each used board gets inverted charge pump, R1, R3, R2 and capacitor, and is switched
			// to PLL mode last, so the filter is complete when the loop closes.
			Log.i("     Set parameters for PLL A: "+pA.toString(false)+", M2");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "INV" );
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",pA.r1) );
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",pA.r3) );
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f",pA.r2) );
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_C, String.format("%d",pA.cN) );
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "PLL" );
		}
		if( board.contains(ConnectionManager.Board.B) )
		{
			Log.i("     Set parameters for PLL B: "+pB.toString(false)+", M2");
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "INV" );
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",pB.r1) );
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",pB.r3) );
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f",pB.r2) );
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_C, String.format("%d",pB.cN) );
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "PLL" );
		}
		
				
		// The INTERNAL_6010 reference sets both boards to the normal charge pump polarity after
		// the per-board setup.
		if( ConfigManager.getConfig().phn.references[0].type == Reference.Ref.INTERNAL_6010 )
		{			
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM" );	
		}
				
		// start the locking attempt and wait till it is over
		ConnectionManager.Board failed = waitForLock(board, pp1, pp2, 1000,false);
		Log.i("M2 failed lock = "+failed);

		// Returns at once when every board locked within 1 s.
		if (failed == ConnectionManager.Board.NONE) return failed;
		// Devices without the 1F board retry failed boards in a broadband QUAD setting (R1 100 Ω,
		// R3 25 kΩ, R2 100 kΩ) and wait 5000/sqrt(omega/6) ms, e.g. omega 600 gives 500 ms.
		if (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F)
		{
			// lock the failed boards with a broadband quad PLL
			
				ConnectionManager.sendCommand(failed, ConnectionManager.Cmd.MODE, "QUAD" );
				ConnectionManager.sendCommand(failed, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",100.0));
				ConnectionManager.sendCommand(failed, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",25000.0));
				ConnectionManager.sendCommand(failed, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f",100000.0));
				failed = waitForLock(board,pp1,pp2,5000/Math.sqrt(quadA.omega/6.0),false);
				Log.i("HIGH BW QUAD failed lock = "+failed);
				return failed;

			
		}
		else
		{
			// with an external reference, retry with other charge pump settings:
			if ((ConfigManager.getConfig().phn.references)[0].type.isExternal())
			{
				// A 1F board with external reference gets three more tries: normal polarity, then
				// inverted polarity after retuning to 100 MHz (below 450 MHz) or 1 GHz, then
				// normal polarity again.
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM" );
				failed = waitForLock(board,pp1,pp2,5000/Math.sqrt(quadA.omega/6.0),false);
				Log.i("M2 CP=NORM failed = "+failed);
				if(failed == ConnectionManager.Board.NONE) return failed;
				
				//try again to lock after setting a default frequency:
				if (freq<4.5e8)
				{
					ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",1e8) );
				}
				else
				{
					ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",1e9) );
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "INV" );
				failed = waitForLock(board,pp1,pp2,5000/Math.sqrt(quadA.omega/6.0),false);
				Log.i("M2 with other polarity PLL = "+failed);
				if(failed == ConnectionManager.Board.NONE) return failed;
				
				//now go back to the normal charge pump polarity:
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM" );
				failed = waitForLock(board,pp1,pp2,5000/Math.sqrt(quadA.omega/6.0),false);
				
			}
		
			return failed;
		}
		
		
	}
	
	/**
	 * Reads both tune voltages after selecting each board; unparseable replies give 0.
	 */
	private double[] getTune()
	{
		double[] tune = new double[] {0.0, 0.0 };
		
		ConnectionManager.sendCommand( ConnectionManager.Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A" );
		String tuneBstr = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE,null);
		tune[0] = Helper.parseDouble(tuneBstr,0.0);
		
		ConnectionManager.sendCommand( ConnectionManager.Board.B, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "B" );
		tuneBstr = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE,null);
		tune[1] = Helper.parseDouble(tuneBstr,0.0);
		
		// updateTab queries both voltages again and appends a point to the frequency history.
		updateTab();
		return tune;
	}
	
	private int saturated()
	{//returns 0 if ok, 1 if maybe ok, 2 if not ok
		int retVal = 0;
		int i = 0;
		
		double vLimitMax = 0, vLimitMin = 0;
		
		// Limits are 90% of the ADC minimum and maximum voltages reported by the device.
		vLimitMin = 0.9*(ConnectionManager.getCurrentDevice().getMinADCVolt());
		vLimitMax = 0.9*(ConnectionManager.getCurrentDevice().getMaxADCVolt());
		
		double[][][] in = null; //number of channels = 2
		
				in = readTimeSamples(((int) Math.pow(2, 15)),512,2);
		
		// A stop counts as not usable (2).
		if (checkStopMeasurement(false)) return 2;
		
		double maxv = -10;
		double minv = 10;
		for (i=0;i<in[0][0].length;i++) //for both channels
		{
			double v1 = in[0][1][i];
			double v2 = in[1][1][i];
			// Returns 2 at the first sample of either channel outside the limits, or when the
			// combined swing of both channels exceeds 99% of the limit span.
			if (v1>vLimitMax || v1<vLimitMin) {retVal=2; break;}
			if (v2>vLimitMax || v2<vLimitMin) {retVal=2; break;}
			if(v1>maxv)
				maxv = v1;
			if(v1<minv)
				minv = v1;
			if(v2>maxv)
				maxv = v2;
			if(v2<minv)
				minv = v2;
			if ((maxv-minv) > 0.99*(vLimitMax-vLimitMin)) {retVal=2; break;}
	}
		// 1 means the swing exceeds 20% of the span. Example: ADC range -1 V to 1 V gives limits
		// ±0.9 V and a span of 1.8 V, so a 0.5 V swing yields 1.
		if (retVal==0 && (maxv-minv) > 0.2*(vLimitMax-vLimitMin))
			retVal = 1;
		Log.i("Tested samples="+i+"  vmax="+maxv+" vmin="+minv+"  => result="+retVal);
		return retVal;
		
	}
	
	/**
	 * Helper lock for an internal reference on 20G devices: start in QUAD with small R1 and R3,
	 * check the lock, switch unlocked boards to HELP and drive the lock helper voltage to one side
	 * of 2.5 V; each pass measures the beat, flips direction when it grows and raises R3 by 1.5
	 * when a tune voltage leaves 0.4 to 14 V.
	 */
	private boolean NEW_lockInAPPH20G(ConnectionManager.Board board, LockParam quadA, LockParam quadB, double pp1, double pp2,boolean lastiter) throws IOException
	{
		//lastiter: set to true to finish with the quad PLLs and their R1 settings
		
		boolean boardB = board.contains(ConnectionManager.Board.B);
		// The search ends when the used boards are locked, when R3 reaches 100 kΩ, or after 7
		// passes.
		int maxtry = 7;
				
		double VGNDA = 2.5; // mid voltage of the lock helper
		double VGNDB = 2.5;
		int satvalue = 0;
		
		// Helper voltages sit half the beat amplitude either side of 2.5 V, at least 0.1 V away,
		// e.g. pp 0.6 V gives 2.8 V down and 2.2 V up.
		if(pp1<0.2){ pp1=0.2;} //minimum step width of 0.2V
		if(pp2<0.2){ pp2=0.2;} //minimum step width of 0.2V
		double VdownA = VGNDA + pp1/2;
		double VupA = VGNDA - pp1/2;
		double VdownB = VGNDB + pp2/2;
		double VupB = VGNDB - pp2/2;
		
		double VTmax = 14.0;
		double VTmin = 0.4;
		
		long start = System.currentTimeMillis();
		ConnectionManager.Board failed = board;
		ConnectionManager.Board locked = ConnectionManager.Board.NONE;
		boolean lockedA = false;
		boolean lockedB = false;
		
		int trynr = 0;
		
		timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s,ISample.eUnit.V,ISample.eScale.LIN,ISample.eScale.LIN, new Range(0,0.032), null);
		// LNA gain 26 dB during locking; lock checks then compare with a fixed 1.6 V amplitude.
		ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN,String.format("%.1f", 26.0));
		double amp1 = 1.6, amp2 = 1.6;
		double R3 = 500;
		// R3 starts at 500 Ω, or 10% of R1 above 5 kΩ, and serves as the starting R1 too.
		if (quadA.r1>5000) R3=0.1*quadA.r1;
		ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "QUAD");
		ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_C, String.format("%d",quadA.cN));		
		ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",LockParam.roundResistance(R3)));
		ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(R3)));
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f",LockParam.roundResistance(quadA.r2)));
		ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f",LockParam.roundResistance(quadB.r2)));
		
		lockedA = false;
		lockedB = false;
		double[] tune = new double[] {0.0, 0.0 };
		double[] freq = new double[] {0.0, 0.0 };
		
		double fA = 1e6;
		double fB = 1e6;
		double tuneA = 0;
		double tuneB = 0;
		
		
		tune = getTune();
		tuneA = tune[0];
		tuneB = tune[1];
		// The initial lock check runs only when the two tune voltages lie within 2 V of each
		// other.
		if(Math.abs(tuneA-tuneB)<2) //only check the lock if both tune voltages are close
		{
			locked = checklock(amp1,amp2,boardB,CurrentStatus.minimal);
		}
		// A board counts as locked only with its tune voltage inside 0.4 to 14 V.
		lockedA = locked.contains(ConnectionManager.Board.A) && tuneA>VTmin && tuneA<VTmax;
		lockedB = locked.contains(ConnectionManager.Board.B) && tuneB>VTmin && tuneB<VTmax;
		// Locked boards get the full R1 of the computed filter.
		if(lockedA) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadA.r1)));
		if(lockedB) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadB.r1)));
		
		if(!lockedA) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
		if(!lockedB) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
		
		
					
						
		Log.i("Locking INIT with VtuneA : "+tuneA+" VtuneB : "+tuneB+" LockA="+lockedA+" LockB="+lockedB);
		//lets start off with the one that we're closest to.
		double VdirA = VupA;
		double VdirB = VupB;
		// A tune voltage above 9 V starts with the down voltage.
		if(tuneA>9.0){ VdirA = VdownA;}
		if(tuneB>9.0){ VdirB = VdownB;}
		if(!lockedA){ ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirA));}
		if(!lockedB){ ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirB));}
		// With both boards locked, a saturation result of 2 marks both unlocked.
		if(lockedA && lockedB){
			Log.i("* AT START !!!");
			satvalue = saturated(); //check the samples for saturation
			lockedA = (satvalue < 2);
			lockedB = lockedA;
			Log.i("* lock saturation ok? A="+lockedA+" B="+lockedB);
		}
		
		// we have to ensure that on both boards lockA and lockB are true.
		
		while(!((lockedA && (!boardB || lockedB)) || !(R3<100000) || (trynr>=maxtry)))
		{	
			// checkbeat returns -1 for a channel whose signal shows no full period, which the
			// loss-of-lock handling below relies on.
			trynr = trynr + 1;
			Log.i("Locking Interation : "+trynr);
			tune = getTune();
			tuneA = tune[0];
			tuneB = tune[1];
			//checkbeat gives an estimate of the beat frequency, used to check if we're making forward progress in locking.
			freq = checkbeat(pp1, pp2, boardB);
			
					
			// we want to see if our beat freq is going down, and if not, change the direction
			
			//A
			if(freq[0] > fA) //beat frequency increased
			{
				// fA starts at 1 MHz, so a lower first beat does not flip the direction; a beat
				// higher than the last reading flips the helper voltage and resets the reference
				// to 1 MHz.
				if (!lockedA)
				{
					VdirA = ((VdirA == VdownA) ? VupA : (VdownA));
					ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirA));
					fA = 1e6;
				}
				else //it is locked already.
				{
					fA = freq[0];
				}
			}
			else
			{
				fA = freq[0];
			}
			
			if(freq[1] > fB) //beat frequency increased
			{
				if (!lockedB)
				{
					VdirB = ((VdirB == VdownB) ? VupB : (VdownB));
					ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirB));
					fB = 1e6;
				}
				else //it is locked already.
				{
					fB = freq[1];
				}
			}
			else
			{
				fB = freq[1];
			}
			// A -1 reading on either channel switches unlocked boards back to QUAD and checks the
			// lock again, twice when both look locked, before the remaining boards return to HELP.
			if((freq[0] == -1.0) || (freq[1] == -1.0))// lock got lost: reset and try again
			{
				fA = 1e6;
				fB = 1e6;
				if (!lockedA && (freq[0] == -1.0))
				{
					ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
				}
				if(!lockedB && (freq[1] == -1.0))
				{
					ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");
				}
				
				tune = getTune();
				tuneA = tune[0];
				tuneB = tune[1];
				
				locked = checklock(amp1,amp2,boardB,CurrentStatus.minimal);
				lockedA = locked.contains(ConnectionManager.Board.A) && tuneA>VTmin && tuneA<VTmax;
				lockedB = locked.contains(ConnectionManager.Board.B) && tuneB>VTmin && tuneB<VTmax;
				
				if(lockedA)ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadA.r1)));
				if(lockedB)ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadB.r1)));
				
				if(lockedA && lockedB )
				{
					locked = checklock(amp1,amp2,boardB,CurrentStatus.minimal);
					lockedA = locked.contains(ConnectionManager.Board.A) && tuneA>VTmin && tuneA<VTmax;
					lockedB = locked.contains(ConnectionManager.Board.B) && tuneB>VTmin && tuneB<VTmax;
				}
				if(!lockedA) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
				if(!lockedB) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
			}
					
				
	
			
			// A tune voltage outside 0.4 to 14 V reverses the helper direction when it was pushing
			// that way and raises the shared R3 by 1.5, twice (2.25) when reversing from above.
			if(tuneA>VTmax)
			{
				if(VdirA==VupA) //if we just did an up, lets do a down.
				{
					VdirA = VdownA;
					R3 = R3*1.5;
					fA = 1e6;
					if(!lockedA) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirA));
				}
				R3 = R3*1.5;
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",LockParam.roundResistance(R3)));
				
			}
			if(tuneA<VTmin)
			{
				if(VdirA==VdownA) //if we just did an down, lets do a up.
				{
					VdirA = VupA;
					fA = 1e6;
					if(!lockedA) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirA));
				}
				R3 = R3*1.5;
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",LockParam.roundResistance(R3)));
			}
		
			if(tuneB>VTmax)
			{
				if(VdirB==VupB) //if we just did an up, lets do a down.
				{
					VdirB = VdownB;
					R3 = R3*1.5;
					fB = 1e6;
					if(!lockedB) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirB));
				}
				R3 = R3*1.5;
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",LockParam.roundResistance(R3)));
			}
			if(tuneB<VTmin)
			{
				if(VdirB==VdownB) //if we just did an down, lets do a up.
				{
					VdirB = VupB;
					fB = 1e6;
					if(!lockedB) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT,String.format("%.1f", VdirB));
				}
				R3 = R3*1.5;
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f",LockParam.roundResistance(R3)));
			}
			
			if(lockedA && lockedB)
			{
				Log.i("* AT START !!!");
				satvalue = saturated(); //check the samples for saturation
				lockedA = (satvalue < 2);
				lockedB = lockedA;
				Log.i("* lock saturation ok? A="+lockedA+" B="+lockedB);
			
			}
			if(checkStopMeasurement(false))
			{
				return false;
			}
		}		
		// Success only when the loop ended before R3 reached 100 kΩ and before the pass limit.
		if((R3<100000) && (trynr<maxtry))
		{	
			Log.i((System.currentTimeMillis()-start)+" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : " );
			failed = ConnectionManager.Board.NONE;
		}
		
		
		// The time axis goes back to a 1 ms range after locking.
		timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s,ISample.eUnit.V,ISample.eScale.LIN,ISample.eScale.LIN, new Range(0,0.001), null);
		
		// On the last attempt both boards are left in QUAD with the full R1 whatever the search
		// found.
		if (lastiter){
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadA.r1)));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f",LockParam.roundResistance(quadB.r1)));
		}
		Log.i(" LOCK after "+trynr+" iterations: : "+(failed==ConnectionManager.Board.NONE));
		// Only a saturation result of 1 turns the gain adjustment off.
		adjustgainneeded = (satvalue != 1);
		// Returns true for every lastiter call and for a found lock otherwise.
		if (!(lastiter))
		{
			if ((failed != ConnectionManager.Board.NONE))
			{
				return false;
			}
		}
		return true;
	
	
	}

    /**
     * Locks in HELPER
     *
     * @param board board to lock
     * @param M1 parameters to be set in HELPER mode for BOARD A
     * @param M2 parameters to be set in HELPER mode for BOARD B
     * @param pp1 phase difference in HELPER
     * @param pp2 phase difference in QUAD
     *
     */
    private boolean lockInHELPER(ConnectionManager.Board board,
            final LockParam M1, final LockParam M2,
            double pp1, double pp2) throws IOException {
        boolean boardA = board.contains(ConnectionManager.Board.A);
        boolean boardB = board.contains(ConnectionManager.Board.B);

        // Helper voltages start at 0 V up and 5 V down; a board counts as settled with its tune
        // voltage between 2 and 11 V.
        double Vdown = 5.0;
        double Vup = 0;
        final double VTmax = 11;
        final double VTmin = 2;

        Log.i("* lock in HELPER");
        double tune[] = {0, 0};
        if (boardA) {
            Log.i("     Set parameters for HELPER A: "
                    + M1.toString(false));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", M1.r1));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3,
                    String.format("%.0f", M1.r3));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                    String.format("%.0f", M1.r2));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_C,
                    String.format("%d", M1.cN));
            if (boardA) {
                ConnectionManager.sendCommand(
                        ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
            } else {
                ConnectionManager.sendCommand(
                        ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
            }
        }
        if (boardB) {
            Log.i("     Set parameters for HELPER B: "
                    + M2.toString(false));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", M2.r1));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3,
                    String.format("%.0f", M2.r3));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                    String.format("%.0f", M2.r2));
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_C,
                    String.format("%d", M2.cN));
            if (boardB) {
                ConnectionManager.sendCommand(
                        ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
            } else {
                ConnectionManager.sendCommand(
                        ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");
            }
        }

        tune = getTune();
        double VtuneA = tune[0], VtuneB = tune[1];

        ConnectionManager.Board failed = board;

        // Boards not used start as locked so the loops only wait for the used ones.
        boolean lockA = !boardA;
        boolean lockB = !boardB;
        double VAold = 0.0,
                VBold = 0.0;

        // Up to five up/down rounds; each failed round moves both helper voltages a quarter of the
        // way toward 2.6 V: 0 and 5 V become 0.65 and 4.35 V, then 1.1375 and 3.8625 V.
        int clock = 0;
        while ((lockA == false
                || (lockB == false && boardB == true))
                && clock < 5) {

            // GO UP
            ConnectionManager.sendCommand(ConnectionManager.Board.Both,
                    ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vup));

            Log.i("START GO UP with V=" + Vup + " VtuneA : "
                    + VtuneA + " VtuneB : " + VtuneB + " LockA=" + lockA + " LockB=" + lockB);

            clock++;
            int clock2 = 0;
            // The up phase reads at most 25 times while a board is unlocked and below the upper
            // tune limit.
            while (
                    (VtuneA < VTmax && lockA == false && clock2 < 25)
                    || (boardB == true && VtuneB < VTmax && lockB == false && clock2 < 25)) {
                clock2++;

                tune = getTune();
                VtuneA = tune[0];
                VtuneB = tune[1];

                // A lock candidate has its tune voltage inside the limits and changed by less than
                // 10 mV since the last read.
                lockA = (VtuneA < VTmax && VtuneA > VTmin && Math.abs(VtuneA - VAold) < 0.01);
                lockB = (VtuneB < VTmax && VtuneB > VTmin && Math.abs(VtuneB - VBold) < 0.01);

                if (VtuneA - VAold < -0.1) {
                    Log.i("WARNING: oscilating A Vtune=" + VtuneA + " before Vtune=" + VAold);
                }
                if (boardB == true && VtuneB - VBold < -0.1) {
                    Log.i("WARNING: oscilating B Vtune=" + VtuneB + " before Vtune=" + VBold);
                }

                Log.i("----- GO UP with Vup=" + Vup + " VtuneA : "
                        + VtuneA + " VtuneB : " + VtuneB + " LockA=" + lockA + " LockB=" + lockB);

                // wait for lock
                failed = waitForLock(board, pp1, pp2, 300, false);

                // A candidate is confirmed after 10 ms and a 300 ms lock check; a stable tune
                // voltage then switches that board to QUAD, and a board that fails the following
                // check goes back to HELP.
                if (lockA || lockB) {

                    sleepMs(10);

                    failed = waitForLock(board, pp1, pp2, 300, false);

                    lockA = !failed.contains(ConnectionManager.Board.A);
                    lockB = !failed.contains(ConnectionManager.Board.B);

                    if (lockA || (boardB == true && lockB)) {

                        VAold = VtuneA;

                        tune = getTune();
                        VtuneA = tune[0];
                        VtuneB = tune[1];

                        lockA = (VtuneA < VTmax && Math.abs(VtuneA - VAold) < 0.01);
                        if (lockA) {
                            // LOCK in QUAD
                            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");

                            // wait for lock
                            failed = waitForLock(board, pp1, pp2, 300, false);

                            lockA = !failed.contains(ConnectionManager.Board.A);
                            if (!lockA) {
                                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
                                Log.i("A: Sorry, no");
                            }
                        }

                        lockB = (VtuneB < VTmax && Math.abs(VtuneB - VBold) < 0.01);
                        if (boardB && lockB) {
                            // LOCK in QUAD
                            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");

                            // wait for lock
                            failed = waitForLock(board, pp1, pp2, 300, false);

                            lockB = !failed.contains(ConnectionManager.Board.B);
                            if (!lockB) {
                                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
                                Log.i("B: Sorry, no");
                            }
                        }

                    }
                }

                VAold = VtuneA;
                VBold = VtuneB;

                if (checkStopMeasurement(false)) {
                    return false;
                }

            }

            if ((lockA == false) || (lockB == false && boardB == true)) {

                ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOCKHELPER_VOLT,
                        String.format("%.1f", Vdown));
                tune = getTune();
                VtuneA = tune[0];
                VtuneB = tune[1];

                Log.i("START GO DOWN with Vdown=" + Vdown + " VtuneA : "
                        + VtuneA + " VtuneB : " + VtuneB + " LockA=" + lockA + " LockB=" + lockB);

                VAold = 0.0;
                VBold = 0.0;
                clock2 = 0;
                // The down phase mirrors the up phase with the 5 V side and a longer confirmation
                // wait of 1000/sqrt(omega/6) ms.
                while (
                        (VtuneA > VTmin && lockA == false)
                        || (boardB == true && VtuneB > VTmin && lockB == false && clock2 < 25)) {
                    clock2++;

                    tune = getTune();
                    VtuneA = tune[0];
                    VtuneB = tune[1];

                    lockA = (VtuneA < VTmax && VtuneA > VTmin && Math.abs(VtuneA - VAold) < 0.01);
                    lockB = (VtuneB < VTmax && VtuneB > VTmin && Math.abs(VtuneB - VBold) < 0.01);

                    Log.i("----> GO DOWN with Vdown=" + Vdown + " VtuneA : "
                            + VtuneA + " VtuneB : " + VtuneB + " LockA=" + lockA + " LockB=" + lockB);

                    failed = waitForLock(board, pp1, pp2, 300, false);

                    if (VtuneA - VAold > 0.1 && VtuneA < VTmax) {
                        Log.i("WARNING: oscilating A");
                    }
                    if (VtuneB - VBold > 0.1 && VtuneB < VTmax) {
                        Log.i("WARNING: oscilating B");
                    }

                    if (lockA || lockB) {

                        sleepMs(10);

                        failed = waitForLock(board, pp1, pp2, 1000 / Math.sqrt(M1.omega / 6), false);

                        lockA = lockA && !failed.contains(ConnectionManager.Board.A);
                        lockB = lockB && !failed.contains(ConnectionManager.Board.B);

                        if (lockA || (boardB == true && lockB)) {

                            VAold = VtuneA;

                            tune = getTune();
                            VtuneA = tune[0];
                            VtuneB = tune[1];
                            lockA = (VtuneA > VTmin && Math.abs(VtuneA - VAold) < 0.01);
                            if (lockA) {
                                // LOCK in QUAD
                                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");

                                // wait for lock
                                failed = waitForLock(board, pp1, pp2, 300, false);

                                lockA = !failed.contains(ConnectionManager.Board.A);
                                if (!lockA) {
                                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
                                    Log.i("A: Sorry, no");
                                }
                            }

                            lockB = (VtuneB > VTmin && Math.abs(VtuneB - VBold) < 0.01);
                            if (boardB && lockB) {
                                // LOCK in QUAD
                                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");

                                // wait for lock
                                failed = waitForLock(board, pp1, pp2, 300, false);

                                lockB = !failed.contains(ConnectionManager.Board.B);
                                if (!lockB) {
                                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
                                    Log.i("B: Sorry, no");
                                }
                            }

                        }
                    }

                    VAold = VtuneA;
                    VBold = VtuneB;

                    if (checkStopMeasurement(false)) {
                        return false;
                    }

                }

            }

            if (lockA && (!boardB || lockB)) {
                // locked, nothing to adjust
            } else {
                // adjust Vup Vdown
                Vdown = Vdown - ((2.6 - Vup) * 0.25);
                // Only reached when a round ended unlocked; a locked round keeps the current
                // voltages.
                Vup = Vup + ((2.6 - Vup) * 0.25);
            }

        }

        Log.i(" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : Vup=" + Vup + " Vdown=" + Vdown);
        Log.i("     HELPER LOCKED with VtuneA : "
                + VtuneA + " VtuneB : " + VtuneB + "  failed=" + failed);

        // Each drift wait lasts up to 5000/sqrt(omega/6) ms, e.g. 500 ms for omega 600.
        waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(M1.omega / 6)));

        // When both flags are true, R1 and R2 of both boards go to 80% of the computed values;
        // with board A only, lockB started true, so B is sent values as well.
        if (lockA && lockB) {

            // set R1 and R2 to 80%
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", 0.8 * M1.r1));
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                    String.format("%.0f", 0.8 * M1.r2));
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", 0.8 * M2.r1));
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                    String.format("%.0f", 0.8 * M2.r2));

            waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(M1.omega / 6)));

            // check if the board is still locked
            failed = waitForLock(board, pp1, pp2, (5000 / Math.sqrt(M1.omega / 6)), false);

            waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(M1.omega / 6)));

            Log.i("     AND in QUAD failed= " + failed);
        }

        // The result follows the last lock check, not the flags used in the loops.
        if (failed == ConnectionManager.Board.NONE) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Locks in QUAD
     *
     * @param board board to lock
     * @param HelperA parameters to be set in HELPER mode for BOARD A (inner loop)
     * @param HelperB parameters to be set in HELPER mode for BOARD B (inner loop)
     * @param QuadA parameters to be set in QUAD mode for BOARD A
     * @param QuadB parameters to be set in QUAD mode for BOARD B
     * @param pp1 phase difference in HELPER
     * @param pp2 phase difference in QUAD
     *
     */
    private ConnectionManager.Board lockInQUAD(ConnectionManager.Board board,
            final LockParam HelperA, final LockParam HelperB,
            final LockParam QuadA, final LockParam QuadB,
            double pp1, double pp2) throws IOException {

        // failed starts as all used boards; lock checks here pass quad_lock true, so a board whose
        // signal midpoint sits outside the quad lock range also fails.
        ConnectionManager.Board failed = board;
        boolean boardA = board.contains(ConnectionManager.Board.A);
        boolean boardB = board.contains(ConnectionManager.Board.B);

        getTune();

        // set high pass filter
        if (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F) {
            // Devices without the 1F board get the high-pass filter before switching to QUAD.
            ConnectionManager.sendCommand(ConnectionManager.Board.Both,
                    ConnectionManager.Cmd.HIGHPASS, "1");
        }

        Log.i("* lock in QUAD");

        Log.i("     Set parameters for QUAD A: "
                + QuadA.toString(false) + ", M3");
        if (boardB) {
            Log.i("     Set parameters for QUAD B: "
                    + QuadB.toString(false) + ", M3");
        }

        // according to the field/frequency we have to modify parameters
        double frequency = ConfigManager.getConfig().frequency;

        // switch to QUAD mode
        if (boardA) {
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
        }
        if (boardB) {
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");
        }

        // switch on M3 loop
        if (boardA) {
            // R3 is set to 25 kΩ for the quad loop on each used board.
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3,
                    String.format("%.0f", 25000.0));
        }
        if (boardB) {
            ConnectionManager.sendCommand(
                    ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3,
                    String.format("%.0f", 25000.0));
        }

        //************* R1 in QUAD MODE ************
        // R1 = R1/25
        if (boardA) {
            // R1 starts at 1/25 of the computed value, e.g. 50 kΩ becomes about 2 kΩ, and is
            // raised to the full value in a later step.
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", LockParam.roundResistance(QuadA.r1 / 25)));
        }
        if (boardB) {
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                    String.format("%.0f", LockParam.roundResistance(QuadB.r1 / 25)));
        }

        // IF BOARD IS LOCKED
        failed = waitForLock(board, pp1, pp2, (3000 / Math.sqrt(QuadA.omega / 6)), true);
        // The first check waits up to 3000/sqrt(omega/6) ms.
        Log.i("after R1/25 failed  = " + failed);

        if ((ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F)
                && (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG20G_1B)) {

            // OCXO devices wait, then set full R1 and full R2, checking the lock after each
            // change.
            if (ConnectionManager.getCurrentDevice().hasOCXO()) {

                sleepMs((int) (5000 / Math.sqrt(QuadA.omega / 6)));

                //************* R1 in QUAD MODE ************
                if (boardA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                            String.format("%.0f", QuadA.r1));
                }
                if (boardB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                            String.format("%.0f", QuadB.r1));
                }

                // IF BOARD IS LOCKED
                failed = waitForLock(board, pp1, pp2,
                        (3000 / Math.sqrt(QuadA.omega / 6)), true);
                Log.i("after R1 failed  = " + failed);

                //************* R2 in QUAD MODE ************
                if (boardA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                            String.format("%.0f", QuadA.r2));
                }
                if (boardB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                            String.format("%.0f", QuadB.r2));
                }

                // IF BOARD IS LOCKED
                failed = waitForLock(board, pp1, pp2,
                        (3000 / Math.sqrt(QuadA.omega / 6)), true);

                Log.i("after R2 failed = " + failed);

            } else {

                // Carrier frequencies between 220 and 250 MHz or 480 and 520 MHz get a fixed 2 s
                // wait and an intermediate R2 of ten times the computed value before the final R2.
                if ((frequency > 220000000 && frequency < 250000000) || (frequency > 480000000 && frequency < 520000000)) {

                    sleepMs(2000);

                } else {
                    sleepMs((int) (3000 / Math.sqrt(QuadA.omega / 6)));
                }

                //************* R1 in QUAD MODE ************

                // R1
                if (boardA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                            String.format("%.0f", QuadA.r1));
                }
                if (boardB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                            String.format("%.0f", QuadB.r1));
                }

                // IF BOARD IS LOCKED
                failed = waitForLock(board, pp1, pp2,
                        (5000 / Math.sqrt(QuadA.omega / 6)), true);

                Log.i("after R1 failed = " + failed);

                // wait to see if the board is still locked
                waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(QuadA.omega / 6)));

                if ((frequency > 220000000 && frequency < 250000000) || (frequency > 480000000 && frequency < 520000000)) {
                    //************* R2 in QUAD MODE ************

                    if (boardA) {
                        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                                String.format("%.0f", 10 * QuadA.r2));
                    }
                    if (boardB) {
                        ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                                String.format("%.0f", 10 * QuadB.r2));
                    }

                    // IF BOARD IS LOCKED
                    failed = waitForLock(board, pp1, pp2,
                            (5000 / Math.sqrt(QuadA.omega / 6)), true);

                    Log.i("after R2x10 failed = " + failed);

                    sleepMs((int) (5000 / Math.sqrt(QuadA.omega / 6)));

                }
                //************* R2 in QUAD MODE ************

                if (boardA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                            String.format("%.0f", QuadA.r2));
                }
                if (boardB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                            String.format("%.0f", QuadB.r2));
                }

                // IF BOARD IS LOCKED
                failed = waitForLock(board, pp1, pp2,
                        (5000 / Math.sqrt(QuadA.omega / 6)), true);

                Log.i("after R2 failed = " + failed);

                // wait to see if the board is still locked
                waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(QuadA.omega / 6)));

                getTune();

            }

        } else {

            //************* R2 in QUAD MODE ************

            // R2 80%
            if (boardA) {
                // 1F and 20G-1B boards set R2 and then R1 to 80% of the computed values; the drift
                // wait runs only when the last check passed.
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2,
                        String.format("%.0f", 0.8 * QuadA.r2));
            }
            if (boardB) {
                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2,
                        String.format("%.0f", 0.8 * QuadB.r2));
            }

            // IF BOARD IS LOCKED
            failed = waitForLock(board, pp1, pp2,
                    (5000 / Math.sqrt(QuadA.omega / 6)), true);

            Log.i("after R2 setting failed  = " + failed);

            //************* R1 in QUAD MODE ************

            // R1 80%
            if (boardA) {
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1,
                        String.format("%.0f", 0.8 * QuadA.r1));
            }
            if (boardB) {
                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1,
                        String.format("%.0f", 0.8 * QuadB.r1));
            }

            // IF BOARD IS LOCKED
            failed = waitForLock(board, pp1, pp2,
                    (5000 / Math.sqrt(QuadA.omega / 6)), true);

            Log.i("after QUAD setting failed  = " + failed);

            if (failed == ConnectionManager.Board.NONE) {

                waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(QuadA.omega / 6)));
            }

            // read tune again
            getTune();

        }

        // A stop reports every used board as failed.
        if (checkStopMeasurement(false)) {
            return board;
        }

        return failed;

    }

	/**
	 * Estimates the beat frequency on both channels from falling edges around 0 V with a
	 * hysteresis of 40% of pp1, and switches a channel with a small swing to QUAD.
	 */
	private double[] checkbeat(double pp1, double pp2, boolean restart) {
		double[] f = {0.0,0.0};
		MeasurementSettings set = new MeasurementSettings();
		// 8192 samples at div 512 on two channels, or the minimal settings' N and div with an
		// external reference.
		set.N=(int)Math.pow(2, 13);
		set.div = 512;
		set.ch=2;
		if (ConfigManager.getConfig().phn.references[0].type.isExternal()) {
			set.div=CurrentStatus.minimal.div;
			set.N=CurrentStatus.minimal.N;
		}

		double[][][] temp_beat=null;
		// The first pass only reads; the second pass analyses and returns, so one acquisition is
		// used. A stop before the read returns {0, 0}.
		do {
			if (temp_beat != null)
			{
				for (int ch=0;ch<2;ch++) {
					// A channel whose swing is below a third of pp1 is switched to QUAD, treating
					// the small swing as a closed loop.
					double[] tempf=Helper.getExtremes(temp_beat[ch][1], 10);
					if (tempf[0]-tempf[1]<pp1/3){
						if (ch==0)
							ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
						else
							ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE,"QUAD");
					}
				}
				double tmax= (set.N * set.div)/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
				timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, tmax), null);

				ConfigManager.setTimeTrace(temp_beat[0], timeAxis, -1.0, 1.0, 1);
				if (restart == true)
					ConfigManager.setTimeTrace(temp_beat[1], timeAxis, -1.0, 1.0, 2);

				double mean=0.0;

				// Both channels use the hysteresis from pp1.
				double hystNeg = pp1 * 0.4;
				double hystPos = pp1 * 0.4;

				// for each input channel
				for (int ch = 0; ch < 2; ch++) {
					double[][] beatDataA = temp_beat[ch];

					int i = nextFallingEdge(beatDataA[1], 0, 0, hystNeg, hystPos);
					int start = i;
					int stop = 0;

					int i1 = -1;
					int i2 = i;

					int periodCount = 0;

					while (i < beatDataA[1].length) {
						i = nextFallingEdge(beatDataA[1], i, 0, hystNeg, hystPos);
						if (i >= beatDataA[1].length)
							continue;

						// After more than 3 periods, a spacing outside 0.7 to 1.4 times the
						// previous one ends the count.
						if (periodCount>3)
						{
							if ((double)(i - i2) / (i2 - i1) < 0.7 || (double)(i - i2) / (i2 - i1) > 1.4) {
								// lenghts incoherent -> break
								break;
							}
						}

						stop = i;
						i1 = i2;
						i2 = i;
						periodCount++;
					}



					if (periodCount >= 1) {
						double dpA = (double)(stop - start) / periodCount; // [samples]
						double ds = set.div / ConnectionManager.getCurrentDevice().getBaseSamplingRate(); // [s]
						// Example: 10 periods over 2000 samples at div 512 and a 100 MHz base rate
						// give a 200-sample period of 5.12 µs samples, about 977 Hz.
						f[ch] = 1 / (dpA * ds); // [Hz]

					} else {
						f[ch] = -1; // no beat
					}
				}

				return f;
			} 
			temp_beat=readTimeSamples(set.N,set.div,set.ch);
			
		} while(!checkStopMeasurement(false));
		return f;
	}
	
	/**
	 * Same as checkbeat with the minimal settings and a ±0.5 V display, but the frequency comes
	 * from the first two falling edges only, and no channel is switched to QUAD.
	 */
	private double[] checkbeat_external(double pp1, double pp2, boolean restart) {
		double[] f = {0.0,0.0};
		MeasurementSettings set = new MeasurementSettings();
		set.ch=2;
		set.div=CurrentStatus.minimal.div;
		set.N=CurrentStatus.minimal.N;
		double[][][] temp_beat=null;
		do {
			if (temp_beat != null)
			{
				double tmax= (set.N * set.div)/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
				timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, tmax), null);

				ConfigManager.setTimeTrace(temp_beat[0], timeAxis, -0.5, 0.5, 1);
				if (restart == true)
					ConfigManager.setTimeTrace(temp_beat[1], timeAxis, -0.5, 0.5, 2);

				double mean=0.0;

				double hystNeg = pp1 * 0.4;
				double hystPos = pp1 * 0.4;

				// for each input channel
				for (int ch = 0; ch < 2; ch++) {
					double[][] beatDataA = temp_beat[ch];

					int i = nextFallingEdge(beatDataA[1], 0, 0, hystNeg, hystPos);
					int start = i;
					int stop = 0;

					int i1 = -1;
					int i2 = i;

					int periodCount = 0;

					i = nextFallingEdge(beatDataA[1], i, 0, hystNeg, hystPos);
					if (i < beatDataA[1].length) {
						stop = i;
						i1 = i2;
						i2 = i;
						periodCount++;
					}
					
					if (periodCount >= 1) {
						double dpA = (double)(stop - start) / periodCount; // [samples]
						double ds = set.div / ConnectionManager.getCurrentDevice().getBaseSamplingRate(); // [s]
						f[ch] = 1 / (dpA * ds); // [Hz]

					} else {
						f[ch] = -1; // no beat
					}
				}

				return f;
			} 
			temp_beat=readTimeSamples(set.N,set.div,set.ch);
			
		} while(!checkStopMeasurement(false));
		return f;
	}

	/**
	 * Reads once; each channel whose swing is below 0.9·pp1 is counted as locked and switched to
	 * QUAD. Both channels compare with pp1, e.g. 1.6 V gives a 1.44 V threshold. A stop before the
	 * read returns NONE.
	 */
	private ConnectionManager.Board checklock(double pp1, double pp2, boolean restart, MeasurementSettings set) {
		boolean stop=false;
		double[][][] temp_beat=null;
		boolean lockA=false, lockB=false;
		do {
			if (temp_beat != null)
			{
				for (int ch=0;ch<2;ch++) {
					double[] tempf=Helper.getExtremes(temp_beat[ch][1], 10);
					if (tempf[0]-tempf[1]<pp1*0.9){
						if (ch==0)
						{
							ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
							lockA = true;
						}
						else
						{
							ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE,"QUAD");
							lockB = true;
						}
					}
				}
				double tmax= (set.N * set.div)/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
				timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, tmax), null);

				ConfigManager.setTimeTrace(temp_beat[0], timeAxis, -1.0, 1.0, 1);
				if (restart == true)
					ConfigManager.setTimeTrace(temp_beat[1], timeAxis, -1.0, 1.0, 2);

				if (lockA) {
					if (lockB) return ConnectionManager.Board.Both;
					return ConnectionManager.Board.A;
				}
				else {
					if (lockB) return ConnectionManager.Board.B;

					return ConnectionManager.Board.NONE;
				}
			} 
			temp_beat = readTimeSamples(set.N, set.div, set.ch);
			
			stop = checkStopMeasurement(false);
		} while (!stop);
		return ConnectionManager.Board.NONE;
	}

	// returns NONE once all boards are locked, otherwise the boards still unlocked when stopped or timed out
	private ConnectionManager.Board waitForLock(ConnectionManager.Board board, double pp1, double pp2, double timeout_ms, boolean quad_lock) {
		// Checks repeatedly until no board is unlocked, a stop occurs or timeout_ms passes; at
		// least one check always runs, and the result lists the boards still unlocked.
		long start = System.currentTimeMillis();
		ConnectionManager.Board notLocked = board;
		MeasurementSettings set = new MeasurementSettings();
		set.N = (int)Math.pow(2, 13);
		set.div = 512;
		set.ch=2;
		do {
			if (notLocked == ConnectionManager.Board.NONE) return ConnectionManager.Board.NONE;

			// dispatch for incompatible devices
			if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				// 20G devices use a fixed 8192 samples at div 512; others use the minimal settings
				// from the last search.
				notLocked = checkLockWithMeasurement(board, set, pp1, pp2, quad_lock);
			}
			else {
				notLocked = checkLockWithMeasurement(board, CurrentStatus.minimal, pp1, pp2, quad_lock);
			}

			if (checkStopMeasurement(false) || System.currentTimeMillis() - start > timeout_ms) {
				return notLocked;
			}
		} while(true);
	}

	/**
	 * One acquisition, shown on the time plots for the used boards, then judged by
	 * getUnlockedBoards; a stop before the read reports every board as unlocked.
	 */
	private ConnectionManager.Board checkLockWithMeasurement(ConnectionManager.Board board, MeasurementSettings set, double pp1, double pp2, boolean quad_lock) {
		double[][][] lockData = null;
		do {
			if (lockData != null)
			{
				if (board.contains(ConnectionManager.Board.A))
					ConfigManager.setTimeTrace(lockData[0], timeAxis, -0.5, 0.5, 1);
				if (board.contains(ConnectionManager.Board.B))
					ConfigManager.setTimeTrace(lockData[1], timeAxis, -0.5, 0.5, 2);

				return getUnlockedBoards(board, lockData, pp1, pp2, quad_lock);
			}
			lockData = readTimeSamples(set.N, set.div, set.ch);
			
		} while(!checkStopMeasurement(false));
		return board;
	}

	/**
	 * A board is unlocked when its swing exceeds p times the expected amplitude, or, with
	 * quad_lock, when the midpoint of its extremes is further than quadLockRange from 0 V. Example
	 * on a 20G device with pp1 1.6 V: a swing above 0.4 V or a midpoint above 0.25 V means
	 * unlocked.
	 */
	private ConnectionManager.Board getUnlockedBoards(ConnectionManager.Board board, double[][][] lockData, double pp1, double pp2, boolean quad_lock) {
		double pp1Meas = 0, pp2Meas = 0;
		double avg1 = 0, avg2 = 0;
		if (board.contains(ConnectionManager.Board.A)) {
			double[] temp = Helper.getExtremes(lockData[0][1], 10);
			pp1Meas = temp[0] - temp[1];
			avg1 = Math.abs(temp[0] + temp[1])/2.0;
		}
		if (board.contains(ConnectionManager.Board.B) && lockData.length > 1) {
			double[] temp = Helper.getExtremes(lockData[1][1], 10);
			pp2Meas = temp[0] - temp[1];
			avg2 = Math.abs(temp[0] + temp[1])/2.0;
		}

		double p = 0.5;
		double quadLockRange = 0.5;

		if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F); {

		}

		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			p = 0.25;
			quadLockRange = 0.25;
		}

		if (quad_lock) {
			if (board.contains(ConnectionManager.Board.A) && avg1 > quadLockRange &&
					board.contains(ConnectionManager.Board.B) && avg2 > quadLockRange) return ConnectionManager.Board.Both;
			if (board.contains(ConnectionManager.Board.A) && avg1 > quadLockRange) return ConnectionManager.Board.A;
			if (board.contains(ConnectionManager.Board.B) && avg2 > quadLockRange) return ConnectionManager.Board.B;
		}

		if (board.contains(ConnectionManager.Board.A) && p*pp1 < pp1Meas &&
				board.contains(ConnectionManager.Board.B) && p*pp2 < pp2Meas) return ConnectionManager.Board.Both;
		if (board.contains(ConnectionManager.Board.A) && p*pp1 < pp1Meas) return ConnectionManager.Board.A;
		if (board.contains(ConnectionManager.Board.B) && p*pp2 < pp2Meas) return ConnectionManager.Board.B;
		return ConnectionManager.Board.NONE;
	}

	/**
	 * Binary search on board A using the device status bit; f holds {start, step, stop} and only
	 * start and stop are read. Returns the found frequency or -1.
	 */
	private double frequencySearchArround_DIRECT(ConnectionManager.Board board, double ppm, double[] f) {
		Config config = ConfigManager.getConfig();
		int waitTimeMs = 50;
		int bit = 0;
		double a = f[0];
		double b = f[2];
		String statStr = "";
		boolean beatChecked = false;

		// The start is raised to at least 2 MHz.
		if (a < 2e6) a = 2e6;
		
		Log.i("frequencySearchArround_DIRECT: FREQ SEARCH BETWEEN with start = %.1f  stop = %.1f", a, b);
		
		// The end points must bracket the DUT: status 0 at the start (when above 2 MHz) and 1 at
		// the stop (when below 6.1 GHz), otherwise -1 is returned.
		if(a > 2e6	){
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", a));
			sleepMs(300);
			statStr = ConnectionManager.sendQuery(ConnectionManager.Query.GET_STATUS, null);
			if (statStr == null || statStr.isEmpty()) return -1;
			// An unparseable reply keeps the previous bit, which starts at 0.
			try {
				bit = Integer.parseInt(statStr);
			} catch (NumberFormatException e) {
			}

			if(bit == 1) return -1;
		}

		if(b < 6.1e9){
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", b));
			sleepMs(300);
			// An extra 100 ms settling time is added when the range spans 230 MHz or 400 MHz.
			if(a <= 230e6 && b > 230e6) sleepMs(100);
			if(a <= 400e6 && b > 400e6) sleepMs(100);
			statStr = ConnectionManager.sendQuery(ConnectionManager.Query.GET_STATUS, null);
			if (statStr == null || statStr.isEmpty()) return -1;
			try {
				bit = Integer.parseInt(statStr);
			} catch (NumberFormatException e) {
			}
			
			if(bit == 0) return -1;
		}

		// Bisection starts at the start frequency, so the first step checks a again.
		double fold = a;
		double f_middle = a;

		do {
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", f_middle));

			// update GUI
			config.frequency = f_middle;
			// The GUI frequency is refreshed only once the range has shrunk to within 1%.
			if (Math.abs(a - b) / a < 0.01)
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

			// Settling time 50 ms plus f/250 MHz plus span/25 MHz, e.g. 1 GHz and a 100 MHz span
			// give 58 ms.
			sleepMs((int)(50 + f_middle/2.5e8 + (b - a)/2.5e7));
			if(f_middle <= 230e6 && fold > 230e6) sleepMs(200);
			if(f_middle <= 400e6 && fold > 400e6) sleepMs(200);
			statStr = ConnectionManager.sendQuery(ConnectionManager.Query.GET_STATUS, null);
			if (statStr == null || statStr.isEmpty()) return -1;
			try {
				bit = Integer.parseInt(statStr);
			} catch (NumberFormatException e) {
			}

			// Below a 250 kHz span the beat on board A refines the result: the beat is subtracted
			// when the status is 1 and added otherwise, then a beat between 0 and 400 kHz at 5 kHz
			// offset confirms it.
			if((b-a) < 250e3){
				Log.i("frequencySearchArround_DIRECT: Binary Search detected %.1f", f_middle);
				double beat = getBeatA((int)Math.pow(2,11),1,false,false);

				if(bit == 1) f_middle -= beat;
				else f_middle += beat;

				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", f_middle + 5e3));

				double _f = getBeatA((int)Math.pow(2,11),
						1,false,
						false);

				beat = _f;

				config.frequency = f_middle;

				if (beat > 0 && beat < 400e3) return f_middle;

				Log.i("Binary Search failed with %.1f and Beat= %.1f Hz Ampl = %.1f", f_middle, beat, _f);
				// read out data and calculate frequency + double check
				double fstart = f_middle - 40e6;
				// Fallback scan in 2 MHz steps from 40 MHz below to 30 MHz above the estimate (10
				// MHz in 1 MHz steps near the lower limit); a beat under 110 kHz with over 0.05 V
				// amplitude returns that step, and any other positive beat returns the step
				// lowered by 0.8 MHz.
				double fstop = fstart + 70e6;
				double fstep = 2e6; // [Hz]

				// A start between 209 and 210 MHz moves to 230 MHz.
				if (fstart < 210e6 && fstart > 209e6)
					fstart = 230e6;

				if (fstart < 2e6) {
					fstart = 2.05e6;
					fstop = fstart + 10e6;
					fstep = 1e6; // [Hz]
				}


				for (double ff = fstart; ff < fstop; ff += fstep) {
					ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", ff));
					beat = getBeatA((int) Math.pow(2, 12), 1, false, false);

					if(beat > 0){
						if (beat < 110e3 && getAmpA((int) Math.pow(2, 12), 128, false) > 0.05 || beat < 0) {
							return ff;
						}
						ff = ff - 1e6;
						if(ff < f_middle + 30e6){
							ff = ff + 200e3;
							ConnectionManager.sendCommand(
									ConnectionManager.Board.A,
									ConnectionManager.Cmd.FREQ,
									String.format("%.0f", ff));
							_f = beat;
							beat = getBeatA((int) Math.pow(2, 12), 1, false, false);
							beat = Math.abs(_f - beat);
							return ff;
						}
					}
				}
				return -1;
			}
			else if (bit == 1)
				b = f_middle;
			else
				a = f_middle;
				
			// A status of 1 means the sought frequency lies below f_middle, so the upper bound
			// moves there; otherwise the lower bound does.
			fold = f_middle;
			f_middle = (a+b)/2;
			
		} while (!parent.isMeasurementStopped());
		
		// A stop ends the search with -1.
		return -1;
	}

	/**
	 * The GUI is re-enabled in finally even when the sensitivity search throws. An IOException
	 * ends the search and reports a connection warning.
	 */
	public void plotSensitivity(ConnectionManager.Board board, int plotSensAcc){

		if(board.contains(ConnectionManager.Board.A))
			parent.signalMeasurementStarted(ThreadManager.eMeasRequest.START_SENSITIVITYA);
		if(board.contains(ConnectionManager.Board.B))
			parent.signalMeasurementStarted(ThreadManager.eMeasRequest.START_SENSITIVITYB);

		// Plot panel 1 is selected before the search so the time traces it draws are visible.
		ConfigManager.selectedPlotPanel = 1;
		ConfigManager.refreshGui(Config.GuiUpdate.PLOT_TAB);
		
		try {
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

			if (plotSensAcc != -1) {
				// an accuracy of -1 skips the sensitivity search
				findQuickSensitivity(board, new MeasurementSettings(), plotSensAcc);
			}

		} catch (IOException e) {
			Log.exception(e);
			ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
		} finally {
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
		}
	}

	/**
	 * Power on board A, corrected by ConfigManager.calibratePower; a missing or unparseable reply
	 * gives -100.
	 */
	private double getPower() {
		Config config = ConfigManager.getConfig();
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A");
		String resp = ConnectionManager.sendQuery(ConnectionManager.Query.POW, null);
		if (resp == null || resp.isEmpty()) return -100;
		try {
			return ConfigManager.calibratePower(config.frequency, false, Double.parseDouble(resp));
		} catch (NumberFormatException e) {
		}
		return -100;
	}
	
	/**
	 * TRUE= successful frequency search match 
	 */
	private boolean checkBeatForPeriodicFreqSearch()
	{
		// Corrects config.frequency from beat readings at offsets of 1 and 2 times 5 kHz (scaled
		// by the prescaler). freqSearchFailed also returns true, so true comes back from both
		// success and failure paths and only a stop returns false.
		Config config=ConfigManager.getConfig();
		
		if (!ConfigManager.searchdone)
		{
			return freqSearchFailed();
		}
		Log.i("checkBeatForPeriodicFreqSearch: f="+config.frequency);		

		// Low-pass filtering applies below 30 MHz and is used only for the 20G re-read below.
		boolean filter=config.frequency<30e6;

		if (!ConnectionManager.isConnected())
		{
			return freqSearchFailed();
		}
		if (config.phn.references[0].type.isExternal())
		{
			return freqSearchFailed();
		}		
		if (parent.isMeasurementStopped())
		{
			return freqSearchFailed();
		}
		double prescaler=ConnectionManager.getPrescaler();
		double deltaF=5000;
		double freqBeat1=0;
		double freqBeat2=0;
		
			
			// Open loop at 7 V tuning and 0 dB LNA gain, so the beat reflects the free-running
			// reference.
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.VTUNE, String.format("%.1f",7.0));
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));

			
			MeasurementSettings fastSet=new MeasurementSettings();
			// Missing minimal settings are computed for board A only.
			if (CurrentStatus.minimal==null)
			{
				Log.i("checkBeatForPeriodicFreqSeeach WARNING: CurrentStatus.minimal  UNDEFINED");
				CurrentStatus.minimal=new MeasurementSettings();
				CurrentStatus.minimal=getMinimalSettings_1F(ConnectionManager.Board.A); //Board A only!!! measurement influence other board
				if(checkStopMeasurement(false))
					return false;
			}
			fastSet=CurrentStatus.minimal;
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",(config.frequency+prescaler*(deltaF))));
			// An amplitude below 0.05 V with four times the minimal N counts as no beat; the
			// following getBeatA call only draws the trace.
			if (getAmpA(4*fastSet.N,fastSet.div, false)<0.05)
			{
				if(checkStopMeasurement(false))
					return false;
				Log.i("checkBeatForPeriodicFreqSearch: No beat");
				getBeatA(4096, 2, true,false);
				return freqSearchFailed();
			}
			
				freqBeat1=getBeatA(4096, 2, true,false);
				if(checkStopMeasurement(false))
					return false;
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",(config.frequency+2*prescaler*(deltaF))));
				sleepMs(10);
				freqBeat2=getBeatA(4096, 2, false,false);
				if(checkStopMeasurement(false))
					return false;
				// The beat should change by 5 kHz between the two offsets; a ratio outside 0.8 to
				// 1.2 re-reads the second beat once, with div 128 and the filter on 20G devices.
				double ratio=(freqBeat2-freqBeat1)/deltaF;
				if ((ratio<0.8) || (ratio>1.2))
				{
					Log.i("checkBeatForPeriodicFreqSearch: ERROR:  beat1="+freqBeat1+" beat2="+freqBeat2+" should be deltaF="+deltaF);
					if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
					{
						freqBeat2=getBeatA(4096, 2, false,false);
					}
					else
					{
						freqBeat2=getBeatA(4096, 128, false,filter);
					}
					if(checkStopMeasurement(false))
						return false;

				}
				Log.i("checkBeatForPeriodicFreqSearch: pre="+prescaler+" beat1="+freqBeat1+" beat2="+freqBeat2+" should be deltaF="+deltaF);
				
				// Above 25 MHz a first beat larger than 14 V times the sensitivity plus 5 kHz is
				// out of the tuning range and fails.
				if ((config.frequency>25e6) && (freqBeat1>((14.0*config.phn.getSens(ConnectionManager.Board.A))+deltaF)))
				{
					return freqSearchFailed();
				}
				if ((freqBeat1>0) || (freqBeat2>0))
				{
					// A beat that shrinks as the reference moves up places the DUT above. Example,
					// prescaler 1 and 100 MHz: DUT 100.020 MHz gives 15 and 10 kHz, so 100 + 0.020
					// MHz; DUT 99.990 MHz gives 15 and 20 kHz, so 100 - 0.010 MHz.
					if (freqBeat1>freqBeat2)
					{
			
						config.frequency=config.frequency+(prescaler*(freqBeat1+deltaF));
				
					}
					else
					{
						config.frequency=config.frequency-(prescaler*(freqBeat2-2*deltaF));
					}	
					// The reference is left 5 kHz times the prescaler above the new estimate.
					ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",(config.frequency+(prescaler*(deltaF)))));
				}
				else
				{
					return freqSearchFailed();
				}
			
			
		// Marks the beat valid and logs a point in the frequency history.
		ConfigManager.beatValid=true;
		CurrentStatus.validP=ConfigManager.beatValid;
		updateTab();
		return freqSearchSuccess_unlocked();
	}
	
	
	public double getFreq()
	{
		double freq;
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ_MEAS, "");
		// The reply is scaled by a fixed factor of 0.999991; any parse failure, including a null
		// reply, gives -1.
		String result=ConnectionManager.sendQuery(ConnectionManager.Query.FREQ,2000);
		try
		{
			freq=Double.parseDouble(result);
			freq=freq*0.999991; //global scale factor correction
			return freq;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * this looks for a set of measurement settings for the selected frequency with shortest possible measurement time
	 * @return settings
	 */
	public MeasurementSettings getMinimalSettings(ConnectionManager.Board b)
	{
		
		MeasurementSettings set=new MeasurementSettings();
		set.setExp(11,2,2);
		
		Config c=ConfigManager.getConfig();
		
		// Target acquisition time is one over the sensitivity, at least 1 ms, e.g. 200 Hz/V gives
		// 5 ms.
		double meastime=1.0/c.phn.getSens(ConnectionManager.Board.A);
		Log.i("getMinimalSettings:  sens="+c.phn.getSens(ConnectionManager.Board.A)+" -> 1/sens = "+meastime+"s");

		if (meastime<0.001)
		{
			meastime=0.001;
		}

		set.div=512;
		// External reference: div 4 below 30 MHz, otherwise 512 doubled until the acquisition
		// covers 1/refExtSensA; N is recomputed below.
		if (c.phn.references[0].type.isExternal())
		{
			set.div=c.frequency<30e6?4:512;
			set.exp=12;
			set.N=(int)Math.pow(2, set.exp);
			meastime=1.0/c.phn.refExtSensA;
			if (c.frequency>30e6)
			{
				while (set.getMeasurementTimeS()<meastime)
				{
					set.div*=2;
				}
			}
		}
		else
		{
			// Internal reference: div 512, 128 above 200 MHz, 4 above 3.2 GHz, and 4 with a 1 ms
			// target below 30 MHz.
			if (c.frequency>200e6)
			{
				set.div=128;
			}
			if (c.frequency>3.2e9)
			{
				set.div=4;
			}
			if ((c.frequency)<30e6)
			{
				set.div=4;
				meastime=0.001;
			}
		}

		// N covers the target time, capped at 2^20 and rounded up to a power of two of at least
		// 256, e.g. 5 ms at a 100 MHz base rate and div 128 gives 3906, then 4096.
		set.N=(int)(meastime*ConnectionManager.getCurrentDevice().getBaseSamplingRate()/set.div);
		if (set.N>Math.pow(2.0, 20))
		{
			set.N=(int) Math.pow(2.0, 20);
		}
		set.exp=8; //start value for N>=256
		while (Math.pow(2.0, set.exp)<set.N)
			set.exp++;
		set.N=(int)Math.pow(2.0,set.exp);

		// Below 30 MHz div is doubled until the acquisition lasts at least the target time.
		if ((c.frequency)<30e6)
		{
			while (set.getMeasurementTimeS()<meastime)
			{
				set.div*=2;
			}
		}


		Log.i("getMinimalSettings:  "+set.toString()+" -> "+set.getMeasurementTimeS()+"s");
		return set;
		
	}

	/**
	 * Queries both tune voltages (unparseable replies give 0), appends a history point, drops
	 * points older than 30 s and redraws frequency, power and tune traces with times relative to
	 * now.
	 */
	public void updateTab()
	{
		/// get prescaler ///////////
		double prescaler=ConnectionManager.getPrescaler();
		/// get vtune ///////////
		Config config=ConfigManager.getConfig();
		double[]tune={0,0};
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A");
		String tuneBstr=ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE,null);
		if ((tuneBstr==null) || tuneBstr.isEmpty()) tuneBstr="";
		try
		{
			tune[0]=Double.parseDouble(tuneBstr);
		}
		catch (NumberFormatException e)
		{
		}

		ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "B");
		tuneBstr=ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE,null);
		if ((tuneBstr==null) || tuneBstr.isEmpty()) tuneBstr="";
		try
		{
			tune[1]=Double.parseDouble(tuneBstr);
		}
		catch (NumberFormatException e)
		{
		}
		double currentTime=((double)(System.currentTimeMillis()-freqTraceStart))/1000.0; // time in s
		freqTraceList.add(new double[]{currentTime,config.frequency/1E6,ConfigManager.beatPower,tune[1],tune[0]});
		while ((!freqTraceList.isEmpty()) && (freqTraceList.get(0)[0]<currentTime-30))
		{
			freqTraceList.remove(0);
		}
		double[][] dataF=new double[2][freqTraceList.size()];
		double[][] dataP=new double[2][freqTraceList.size()];
		double[][] dataT=new double[3][freqTraceList.size()];
		for (int i=0;i<freqTraceList.size();i++)
		{
			// Times are negative seconds before now, so the newest point sits at 0.
			dataF[0][i]=dataP[0][i]=dataT[0][i]=freqTraceList.get(i)[0]-currentTime; //time in s
			dataF[1][i]=freqTraceList.get(i)[1];
			dataP[1][i]=freqTraceList.get(i)[2];
			dataT[1][i]=freqTraceList.get(i)[3];
			dataT[2][i]=freqTraceList.get(i)[4];
		}
		double intvTune=(config.phn.refA_intvTuneMax-config.phn.refA_intvTuneMin);
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		// The plotted frequency range is the carrier ± prescaler·(internal tune
		// span/2)·sensitivity, e.g. prescaler 1, 0 to 14 V and 1 MHz/V give ±7 MHz.
		ConfigManager.setFreqTrace(dataF, dataP, dataT, config.frequency-prescaler*intvTune/2*config.phn.refIntSensA, config.frequency+prescaler*intvTune/2*config.phn.refIntSensA);
    	
		while ((!freqTraceList.isEmpty()) && (freqTraceList.get(0)[0]<currentTime-30))
		{
			freqTraceList.remove(0);
		}


	}


	public MeasurementSettings getMinimalSettings_1F(ConnectionManager.Board b)
	{
		MeasurementSettings set=new MeasurementSettings();
		set.setExp(8, 2, 2);
		
		Config c=ConfigManager.getConfig();
		
		// Target time one over the sensitivity, replaced by 1 ms when above 1 s or below 1 ms.
		double meastime=1.0/c.phn.getSens(ConnectionManager.Board.A);
		if (meastime>1.0) meastime=0.001;
		if (meastime<0.001) meastime=0.001;

		// div 8, 2 above 100 MHz, and 256 for an external reference below 99 MHz.
		set.div=8;
		if ((c.frequency)>100e6) set.div=2;
		if (c.frequency>3.2e9) set.div=2;
		if ((c.phn.references[0].type.isExternal()) && ((c.frequency)<99e6)) set.div=256;

		// N is rounded up to a power of two of at least 256, e.g. 1 ms at a 100 MHz base rate and
		// div 2 gives 50000, then 65536; there is no upper cap here.
		set.N=(int)(meastime*ConnectionManager.getCurrentDevice().getBaseSamplingRate()/set.div);
		set.exp=8; //start value for N>=256
		while (Math.pow(2.0, set.exp)<set.N)
			set.exp++;
		set.N=(int)Math.pow(2.0,set.exp);
		return set;

	}

	
	public void prepareDeviceForFreqSearch()
	{		
		try
		{
			// Runs once per DoInit request and clears it; an IOException is ignored.
			if (ConfigManager.DoInit)
			{
				initializeDevice(ConnectionManager.Board.Both);
				ConfigManager.DoInit=false;
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "OPEN");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, "0");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, "100000000");
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ_MEAS_TIME, "0.05");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "OPEN");
				
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f",7.0));
			}
		} 
		catch (IOException e)
		{
		}	
	
	}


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

        // Only internal references are searched; a stop returns false without changing the state.
        if(config.phn.references[0].type.isExternal()) return freqSearchFailed();
        if (parent.isMeasurementStopped()) return false;

        // Reference 0 is enabled and reference 1 disabled during the search.
        ConnectionManager.enableReference(config.phn.references[0]);
        ConnectionManager.disableReference( config.phn.references[1]);

        if (parent.isMeasurementStopped()) return false;

        try
        {
            initializeDevice(ConnectionManager.Board.A);
            if (checkStopMeasurement(false)) return false;
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "OPEN");
            // LNA 30 dB, attenuation 0 dB and the MUX path for the divided frequency counts below.
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",30.0));
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, "0");
            config.phn.attenuation = 0.0;
            ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.VTUNE, String.format("%.1f",7.0));
            // make the mux setting that is used for the MUX measurements of the full search:
            ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
        }
        catch (IOException e) {
            Log.exception(e);
            return freqSearchFailed();
        }

        if (parent.isMeasurementStopped()) return false;

        int ratio;
        boolean frequencyFound=false;

        // Three trial setups run in turn: tune, set the MUX divider, count the divided signal,
        // scale back, check the result lies in that setup's range, then confirm a beat on the PN
        // path.
        if(!frequencyFound) {
        // try 50e6, ADF4002
            // divide by 1000
            ratio=1000;
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, "10E6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX, "ON");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER,
                    String.format("%d", ratio));
            sleepMs(200);
            // Example: a counted 50 kHz times 1000 gives 50 MHz, accepted between 1 MHz and 350
            // MHz and confirmed by a beat above 0.03 V.
            f =countFrequency(1<<15,2,false,0.4);
            f *= ratio;
            Log.i("  try 50MHz (ADF4002) yields "+ f);
            if(f>1e6 && f <= 3.5e8) frequencyFound = true;
            if(frequencyFound)
            {
                ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
                ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",f));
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
            // Scaled by 100000 and by 8; accepted between 150 MHz and 26.6 GHz.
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
            // Scaled by 2000 and by 4; accepted between 40 MHz and 1 GHz.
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
        if (!frequencyFound) return false;

        ConnectionManager.sendCommand( ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));

        // save frequency sensitivity
        String resp = ConnectionManager.sendQuery( ConnectionManager.Query.FM_SENS, null);
        // The FM_SENS reply times the prescaler is stored as sensitivity for both boards.
        if (resp != null && !resp.isEmpty()) {
            try {
                config.phn.refIntSensA = config.phn.refIntSensB =
                        ConnectionManager.getPrescaler() * Double.parseDouble(resp);
            } catch (NumberFormatException e) {}
        }

        ConfigManager.getConfig().frequency = f;
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        ConnectionManager.updateSensFromDevice();
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        double prescaler = ConnectionManager.getPrescaler();

        CurrentStatus.minimal = getMinimalSettings_1F(ConnectionManager.Board.A);
        int samples = CurrentStatus.minimal.N, div = CurrentStatus.minimal.div;
        timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s, ISample.eUnit.V,
                ISample.eScale.LIN,ISample.eScale.LIN, new Range(0, 1e-3), null);

        double freqBeat = getBeatA(samples, div, false, false);

        // large beat: check on which side of the source the guess lies
        if( freqBeat > 500e3) {
            // A beat above 500 kHz probes both sides of the guess and keeps the side with the
            // smaller beat.
            f+= prescaler*freqBeat;
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",f));
            double freqPlus = getBeatA(samples, div, false, false);
            if (parent.isMeasurementStopped()) return false;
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
        // Probes half a beat either side on board A; a missing beat counts as 1 Hz. Example: 1 GHz
        // and a 100 kHz beat probe 999.95 and 1000.05 MHz, and a larger beat above moves the
        // result to 999.9 MHz.
        double freqHigh = f + prescaler*freqBeat/2;
        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f",freqLow));
        sleepMs(10);
        double freq1 = getBeatA(samples, div, false, false);
        if (parent.isMeasurementStopped()) return false;
        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f",freqHigh));
        sleepMs(10);
        double freq2 = getBeatA(samples, div, false, false);
        if (parent.isMeasurementStopped()) return false;

        if(freq1<0) freq1=1;
        if(freq2<0) freq2=1;
        if(freq2>freq1) f -= prescaler*freqBeat;
        else f += prescaler*freqBeat;

        Log.i("  fullSearch_1F: finished with f = %.6f MHz, samples=%d  div=%d",
                f/1e6,samples,div);

        // Each board is tuned to the result and its FM_SENS reply stored without the prescaler
        // factor.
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
        // searchdone is set before dispatching, so checkBeatForPeriodicFreqSearch accepts later
        // calls.
        ConfigManager.searchdone = true;
        if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) return fullSearch_20G_ATE();
        if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F) return fullSearch_1F();

        Config config = ConfigManager.getConfig();
        if (!ConnectionManager.isConnected()) return freqSearchFailed();
        if(config.phn.references[0].type.isExternal()) return freqSearchFailed();
        if (parent.isMeasurementStopped()) return false;

        double freq = config.frequency;

        ConnectionManager.enableReference(config.phn.references[0]);
        // Both references are enabled here, unlike fullSearch_1F.
        ConnectionManager.enableReference(config.phn.references[1]);

        if (parent.isMeasurementStopped()) return false;

        try
        {
            initializeDevice(ConnectionManager.Board.Both);
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, "0");
            // Tuning starts in the middle of board A's range with the loop open and normal charge
            // pump polarity.
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.VTUNE, String.format("%.1f",
                    (config.phn.getvTuneMin(ConnectionManager.Board.A) +
                            config.phn.getvTuneMax(ConnectionManager.Board.A))/2) );
            ConnectionManager.setPath(ConnectionManager.Board.Both, ConnectionManager.Cmd.PN);
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM");
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));
        }
        catch (IOException e) {
            Log.exception(e);
            return freqSearchFailed();
        }

        double ppm;
        ppm = 1e-6;
        if (parent.isMeasurementStopped()) return false;
        // Ranges {start, step, stop} tried in order: first ±11 MHz around the current frequency
        // (±100 MHz on devices without hasIS400Source), then fixed bands; the first one returning
        // a positive frequency wins.
        double f[][]={{freq-11e6,22e6,freq+11e6},{5e6,5e6,15e6},{10e6,85e6,230e6},{224e6,6e6,233e6},{231e6,100e6,400e6},{250e6,100e6,401e6},{280e6,100e6,401e6},{299e6, 100e6, 401e6}};

        if (!ConnectionManager.getCurrentDevice().hasIS400Source()) {
            double f2[][]={{freq-100e6,1e6,freq+100e6},{5e9,1e9,6.1e9},{0.4e9,1e9,5.1e9},{3e9,1e9,5.1e9},{2e9,1e9,4.1e9},{0.9e9,1e9,3e9},{0.4e9,1e9,6e9},
            {5e6,5e6,15e6},{10e6,85e6,230e6},{224e6,6e6,250e6},{231e6,100e6,255e6},{250e6,100e6,400e6},{350e6,100e6,399.99999E6},{299e6,100e6,401e6},{400e6,100e6,480e6}};
            f=f2;
        }

        for( int i=0;i<f.length;i++)
        {
            freq = frequencySearchArround_DIRECT(ConnectionManager.Board.A,ppm,f[i]);
            // A stop ends with freqSearchFailed, which sets NO_FREQ.
            if( parent.isMeasurementStopped())
                return freqSearchFailed();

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
        // New minimal settings use the 1F rules and board A.
        CurrentStatus.minimal = getMinimalSettings_1F(ConnectionManager.Board.A);
        timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s, ISample.eUnit.V,
                ISample.eScale.LIN,ISample.eScale.LIN, new Range(0, 1e-3), null);
        Log.i("fullSearchForPeriodicFreqSearch: NEW FREQ="+freq);


        CurrentStatus.validF= true;
        CurrentStatus.freq = freq;

        // UNLOCKED is set here and again by freqSearchSuccess_unlocked.
        currentLockState = eFreqState.UNLOCKED;
        ConnectionManager.updateSensFromDevice();
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        config.frequency = freq;
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

        Log.i(" fullSearchForPeriodicFreqSearch:     completed f=%.8f    ", freq);

        sleepMs(10);
        return freqSearchSuccess_unlocked();
    }

	/** Periodic check of the DUT frequency and beat power, depending on the reference type and the current lock state.
	 */
	public void periodicFrequencyCheck(){
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		if(!ConnectionManager.isConnected()){
			return;
		}
		// With auto frequency on, the device is prepared once per DoInit request.
		if(config.autoFreq){
			prepareDeviceForFreqSearch();
		}
		if(config.phn.references[0].type.isExternal()){
			// The first check after switching to an external reference requests initialization and
			// turns auto frequency off.
			if(CurrentStatus.internal){
				ConfigManager.DoInit=true;
				CurrentStatus.internal=false;
				config.autoFreq=false;
				ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
			}
			if(config.phn.autoAtt){
				config.phn.attenuation=0.0;
			}
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f",config.phn.attenuation));
			// Non-20G devices with an external reference clear all valid flags, set both boards to
			// minimum tuning, show the beat and return without a search.
			if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
				ConfigManager.printMessage(eStat.WARN_FDUT_SEARCH, ConnectionManager.Board.NONE);
				CurrentStatus.validF=false;
				CurrentStatus.validA=false;
				CurrentStatus.validM=false;
				CurrentStatus.validP=false;
				ConfigManager.beatValid=false;
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				CurrentStatus.minimal=getMinimalSettings_1F(ConnectionManager.Board.A);
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f",config.phn.getvTuneMin(ConnectionManager.Board.A)));
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.VTUNE, String.format("%.1f",config.phn.getvTuneMin(ConnectionManager.Board.B)));
				plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, 2, false);
				return;
			}
			if(config.autoFreq){
				Log.i("periodicFrequencyCheck: EXTERNAL & AUTO");
				ConfigManager.beatValid=false;
				// 20G devices read the counter; a positive reading becomes the frequency and
				// triggers a power reading.
				double f1=readCounter();
				boolean found=f1>0.0;
				if(found){
					config.frequency=f1;
					ConfigManager.beatValid=true;
				}
				if(found){
					ConfigManager.beatPower=getPower();
				}
				// Sends ENABLE_OCXO OFF, RF OFF and 0 dB LNA gain to both boards before plotting
				// the beat.
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.ENABLE_OCXO, "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.RF, "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f",0.0));
				CurrentStatus.minimal=getMinimalSettings(ConnectionManager.Board.A);
				plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, 2, config.frequency<3e7);
				if(found){
					Log.i("periodicFrequencyCheck: Frequency = %.3f MHz  / P = %.1f dBm  / ATT = %.1f dB ", f1/1e6, ConfigManager.beatPower, config.phn.attenuation);
				}else{
					Log.i("periodicFrequencyCheck: NO DUT");
				}
			}
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			return;
		}
		// The first check after returning to an internal reference requests initialization and
		// turns auto frequency on.
		if(!CurrentStatus.internal){
			ConfigManager.DoInit=true;
			CurrentStatus.internal=true;
			config.autoFreq=true;
			ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
		}
		ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, ConnectionManager.Board.NONE);
		// With auto frequency off (outside test measurements) every flag is cleared and the search
		// skipped; an invalid beat is shown once as -100 dBm.
		if(!config.autoFreq&&!parent.isTestMeasurement()){
			CurrentStatus.validP=false;
			CurrentStatus.validM=false;
			CurrentStatus.validA=false;
			CurrentStatus.validF=false;
			ConfigManager.searchdone=false;
			if(false){
				Log.i("searchdone=false");
			}
			ConfigManager.searchdone=false;
			CurrentStatus.locked=false;
			if(!ConfigManager.beatValid){
				ConfigManager.beatValid=true;
				ConfigManager.beatPower=-100.0;
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			}
			return;
		}
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		// A LOCKED state becomes UNLOCKED first; a full search follows on 20G devices, or on other
		// devices when the quick check returns false, which only happens on a stop.
		switch(currentLockState){
			case LOCKED:
				currentLockState=eFreqState.UNLOCKED;
				if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
					fullSearchForPeriodicFreqSearch();
					break;
				}
				if(!checkBeatForPeriodicFreqSearch()){
					fullSearchForPeriodicFreqSearch();
				}
				break;
			// UNLOCKED runs the quick check and then measures beat power, unless the check set
			// NO_FREQ.
			case UNLOCKED:{
				if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
					fullSearchForPeriodicFreqSearch();
					break;
				}
				checkBeatForPeriodicFreqSearch();
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				if(currentLockState!=eFreqState.NO_FREQ){
					measureBeatForPeriodicFreqSearch();
				}
				break;
			}
			// NO_FREQ clears the amplitude flag and runs the full search.
			case NO_FREQ:{
				CurrentStatus.validA=false;
				ConfigManager.beatValid=false;
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				fullSearchForPeriodicFreqSearch();
				break;
			}
			default:
				break;
		}
	}

	/** Beat power measurement for the analog 1F board. Restores prescaler, frequency and input attenuation at the end.
	 */
	private boolean measureBeatForPeriodicFreqSearch_1F(){
		Config config = ConfigManager.getConfig();
		MeasurementSettings fastSet = new MeasurementSettings();
		try{
			if(!ConnectionManager.isConnected()){
				return freqSearchFailed();
			}
			if(config.phn.references[0].type.isExternal()){
				return freqSearchFailed();
			}
			if(checkStopMeasurement(false)){
				return false;
			}
			// Uses the stored minimal settings for every read below.
			fastSet=CurrentStatus.minimal;
			// Above 6.1 GHz no measurement is made; beat power is shown as -100 dBm but marked
			// valid.
			if(config.frequency>6.1e9){
				ConfigManager.beatPower=-100.0;
				CurrentStatus.validP=true;
				ConfigManager.beatValid=true;
			}else{
				// Prescaler fixed at 1 with a 5 kHz offset and a fixed attenuation by band: 20 dB,
				// 15 dB above 700 MHz, 8 dB above 3 GHz.
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.AUTO_PRESCALER, "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.PRESCALER, "1");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",config.frequency+5000.0));
				double att=20.0;
				if(config.frequency>7e8){
					att=15.0;
				}
				if(config.frequency>3e9){
					att=8.0;
				}
				if(config.frequency>5e9){
					att=8.0;
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f",att));
				double pp=getAmpA(fastSet.N, fastSet.div, false);
				if(checkStopMeasurement(false)){
					return false;
				}
				if(pp<0.0||checkStopMeasurement(false)){
					return false;
				}
				// Raw level 10·log10(pp²·2.5): 0.2 V gives -10 dBm before attenuation and
				// calibration loss are applied.
				double beatpower=convertBeatToDutPower(10.0*Math.log10(pp*pp*2.5), config.frequency, att);
				// A change of more than 0.5 dB clears validA, which triggers a new attenuation
				// search in finally.
				if(Math.abs(beatpower-ConfigManager.beatPower)>0.5){
					CurrentStatus.validA=false;
				}
				ConfigManager.beatPower=beatpower;
				Log.i("measureBeatForPeriodicFreqSearch_1F: Deteced RF strength (dBm)="+ConfigManager.beatPower);
				// Below -20 dBm the beat is invalid and the search fails.
				if(ConfigManager.beatPower<-20.0){
					CurrentStatus.validA=false;
					ConfigManager.beatValid=false;
				}
				CurrentStatus.validP=ConfigManager.beatValid;
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				if(ConfigManager.beatPower<-20.0){
					return freqSearchFailed();
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",config.frequency-5000.0));
			}
		}finally{
			// Runs on every exit: automatic prescaler, 5 kHz offset, and an attenuation search
			// when autoAtt is on and validA was cleared; a stop inside it returns false, replacing
			// any result from try.
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
			ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f",config.frequency+5000.0));
			try{
				if(config.phn.autoAtt&&!CurrentStatus.validA){
					config.phn.attenuation=adjustInputAttenuation(ConnectionManager.Board.Both, fastSet, false);
					if(checkStopMeasurement(false)){
						return false;
					}
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f",config.phn.attenuation));
				Log.i(" ATT WITH PRESCALER ON: -> %.1fdB", config.phn.attenuation);
			}catch(IOException e){}
		}
		// Reached only when try did not return, so validA is set only after a normal pass.
		CurrentStatus.validA=true;
		return true;
	}

	/** Measures the beat power and adjusts the input attenuation if needed.
	 * @return true if the frequency search failed or the device state was updated without measuring.
	 */
	private boolean measureBeatForPeriodicFreqSearch(){
		// 20G devices skip the measurement and report an unlocked success.
		if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
			return freqSearchSuccess_unlocked();
		}
		if(ConnectionManager.getCurrentDevice().getAnalogBoard()==APDevice.AnalogBoard.ANALOG_1F){
			return measureBeatForPeriodicFreqSearch_1F();
		}
		Config config = ConfigManager.getConfig();
		if(!ConnectionManager.isConnected()){
			return freqSearchFailed();
		}
		if(config.phn.references[0].type.isExternal()){
			return freqSearchFailed();
		}
		if(checkStopMeasurement(false)){
			return false;
		}
		MeasurementSettings fastSet=CurrentStatus.minimal;
		double pp=getAmpA(fastSet.N, fastSet.div, false);
		if(checkStopMeasurement(false)){
			return false;
		}
		// Uses the current attenuation to refer the raw level to the DUT power.
		double beat=convertBeatToDutPower(10.0*Math.log10(pp*pp*2.5), config.frequency, config.phn.attenuation);
		Log.i("measureBeatForPeriodicFreqSearch:  Vpp=%.3f V, beatpower=%.1f dBm (uncorr %.1fdBm), att=%.1fdB", pp, beat, 10.0*Math.log10(pp*pp*2.5), config.phn.attenuation);
		if(beat<-20.0){
			ConfigManager.beatValid=false;
		}
		CurrentStatus.validP=ConfigManager.beatValid;
		try{
			if(config.phn.autoAtt){
				// With autoAtt, the attenuation is searched again when power changed by more than
				// 3 dB, the swing exceeds 0.38 V, or power is below -10 dBm while attenuation is
				// on.
				if(Math.abs(beat-ConfigManager.beatPower)>3.0||pp>0.38||beat<-10.0&&config.phn.attenuation>0.0){
					double a=adjustInputAttenuation(ConnectionManager.Board.Both, fastSet, false);
					config.phn.attenuation=a;
					ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f",config.phn.attenuation));
					pp=getAmpA(fastSet.N, fastSet.div, false);
					if(checkStopMeasurement(false)){
						return false;
					}
					beat=convertBeatToDutPower(10.0*Math.log10(pp*pp*2.5), config.frequency, a);
					ConfigManager.beatPower=beat;
					// After a new attenuation the beat counts as invalid below -15 dBm.
					if(beat<-15.0){
						ConfigManager.beatValid=false;
					}
					CurrentStatus.validP=ConfigManager.beatValid;
					Log.i("after adjust Vpp = %.1f Vpp beatpower=%.1f dBm  att=%.1fdB", pp, beat, config.phn.attenuation);
				}
			}else{
				ConfigManager.beatPower=beat;
			}
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			Log.i("Vpp = %.1f Vpp beatpower=%.1f dBm  att=%.1fdB", pp, beat, config.phn.attenuation);
		}catch(IOException e){
			e.printStackTrace();
		}
		// Below -20 dBm every flag is cleared and the search fails; otherwise the method returns
		// false.
		if(ConfigManager.beatPower<-20.0){
			ConfigManager.beatPower=beat;
			CurrentStatus.validA=false;
			CurrentStatus.validF=false;
			CurrentStatus.validM=false;
			CurrentStatus.validP=false;
			ConfigManager.beatValid=false;
			return freqSearchFailed();
		}
		return false;
	}

	/** Converts the measured beat power to the DUT power, using the loss interpolated from the power calibration table
	 * (mean loss if the frequency is beyond the table).
	 */
	private double convertBeatToDutPower(double beat, double f, double att){
		// Loss at f is interpolated linearly in the calibration table, assumed sorted by
		// frequency. Example: 10 dB at 1 GHz and 14 dB at 2 GHz give 12 dB at 1.5 GHz, so a -10
		// dBm beat with 20 dB attenuation becomes -2 dBm.
		double loss=0.0;
		double[] mF=new double[ConfigManager.powerCalibration.size()];
		double[] mL=new double[ConfigManager.powerCalibration.size()];
		for(int i=0;i<mF.length;i++){
			mF[i]=ConfigManager.powerCalibration.get(i)[0];
			mL[i]=ConfigManager.powerCalibration.get(i)[1];
		}
		int ind;
		// The search stops at the first entry at or above f; a frequency below the first entry
		// extrapolates from the first two points.
		for(ind=1;ind<mF.length&&mF[ind]<f;ind++){}
		if(ind<mF.length){
			loss=mL[ind-1]+(f-mF[ind-1])/(mF[ind]-mF[ind-1])*(mL[ind]-mL[ind-1]);
		}else{
			// Beyond the last entry, or with fewer than two entries, the mean loss is used.
			loss=Helper.getMean(mL);
		}
		return beat+att-loss;
	}

	/**
	 * Sets NO_FREQ, a default of 10 MHz when the frequency is not positive, -100 dBm beat power
	 * and an invalid beat; always returns true.
	 */
	private boolean freqSearchFailed(){
		currentLockState=eFreqState.NO_FREQ;
		if(ConfigManager.getConfig().frequency<=0.0){
			ConfigManager.getConfig().frequency=1e7;
		}
		ConfigManager.beatPower=-100.0;
		ConfigManager.beatValid=false;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		return true;
	}

	/**
	 * Sets UNLOCKED with a default of 5 MHz when the frequency is not positive; always returns
	 * true.
	 */
	private boolean freqSearchSuccess_unlocked(){
		currentLockState=eFreqState.UNLOCKED;
		if(ConfigManager.getConfig().frequency<=0.0){
			ConfigManager.getConfig().frequency=5e6;
		}
		ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		return true;
	}

	/**
	 * Sets LOCKED with the same 5 MHz default; always returns true.
	 */
	private boolean freqSearchSuccess_locked(){
		if(ConfigManager.getConfig().frequency<=0.0){
			ConfigManager.getConfig().frequency=5e6;
		}
		currentLockState=eFreqState.LOCKED;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		return true;
	}

    //
    //  -------------------------------------------------------------------------------------------------------------
    //
    // Lock to external beat signal
    //

    /**
     * Lock to external beat.
     *
     * @param pp1 peak-to-peak voltage of input signal for  A
     * @param pp2 peak-to-peak voltage of input signal for  B
     * @return true if success
     */
    private boolean EXTERNAL_NEW_lockInAPPH20G(ConnectionManager.Board board, LockParam quadA, LockParam quadB,
                                               double pp1, double pp2) throws IOException {
        // Helper lock for an external reference on 20G devices, with up to 20 passes and the
        // shared R3 growing by 1.5 on every direction change until it reaches 100 kΩ.
        boolean boardB = board.contains(ConnectionManager.Board.B);
        double res3;

        int maxtry = 20;
        double vgnda;
        double vgndb;

        ConnectionManager.Board failed = board;
        ConnectionManager.Board locked = ConnectionManager.Board.NONE;

        Log.i("     Set parameters for HELPER A&B (20G): %s", quadA.toString(false));

        boolean lockedA = false;
        boolean lockedB = false;
        int trynr = 0;

        vgnda = 2.5;
        vgndb = 2.5;
        // Helper voltages sit half the beat amplitude either side of 2.5 V, without the 0.2 V
        // minimum of the internal variant.
        double VdownA = 2.5 + pp1 / 2.0;
        double VupA = 2.5 - pp1 / 2.0;
        double VdownB = 2.5 + pp2 / 2.0;
        double VupB = 2.5 - pp2 / 2.0;

        double amp1, amp2;

        amp1 = pp1;
        amp2 = pp2;
        // go to QUAD mode

        ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 26.0));
        // After LNA gain 26 dB the lock checks use a fixed 1.6 V amplitude instead of the measured
        // beat.
        amp1 = 1.6;
        amp2 = 1.6;


        // R3 starts at 500 Ω and is also the starting R1 in QUAD mode.
        res3 = 500;
        ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.MODE, "QUAD");

        ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_C, String.format("%d", quadA.cN));

        ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(res3)));
        ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(res3)));
        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", LockParam.roundResistance(quadA.r2)));
        ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", LockParam.roundResistance(quadB.r2)));

        lockedA = false;
        lockedB = false;
        double[] freq = {0.0, 0.0};

        double fA = 1e6;
        double fB = 1e6;

        // check if locked in quad mode
        locked = checklock(amp1, amp2, boardB, CurrentStatus.minimal);
        // Boards found locked get their full R1; the others switch to HELP.
        lockedA = (locked.contains(ConnectionManager.Board.A));
        lockedB = (locked.contains(ConnectionManager.Board.B));

        if (lockedA) {
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadA.r1)));
        }
        if (lockedB) {
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadB.r1)));
        }

        // boards that are not locked go to helper mode
        if (!lockedA) {
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
        }
        if (!lockedB) {
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
        }

        ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(res3)));

        double VdirA = VupA;
        double VdirB = VupB;


        //  start locking

        if (!lockedA) {
            // Unlocked boards start with the up voltage.
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirA));
        }
        if (!lockedB) {
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirB));
        }

        // Ends when the used boards lock, when R3 reaches 100 kΩ, or after 20 passes.
        while (!(lockedA && (!boardB || lockedB)) && (res3 < 100000) && trynr < 20) {
            trynr++;
            freq = checkbeat_external(amp1, amp2, boardB);
            // After a falling beat the reference becomes 99% of it, so the direction flips unless
            // the beat dropped by more than 1% since the last read.
            if (freq[0] > fA) {
                if (!lockedA) {
                    VdirA = (VdirA == VdownA) ? VupA : VdownA;
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirA));
                    fA = 1e6;
                    res3 *= 1.5;
                    ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(res3)));
                }
            } else
                fA = 0.99 * freq[0];

            if (freq[1] > fB) {
                if (!lockedB) {
                    VdirB = (VdirB == VdownB) ? VupB : VdownB;
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirB));
                    fB = 1e6;
                    res3 *= 1.5;
                    ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(res3)));
                }
            } else
                fB = 0.99 * freq[1];

            Log.i("fA=" + freq[0] + " fB=" + freq[1] + " LockA=" + lockedA + " LockB=" + lockedB + " VA=" + VdirA + " VB=" + VdirB);

            // if no beat for one board, switch off helper mode and check the lock again
            if (freq[0] == -1 || freq[1] == -1) {
                // A -1 reading on either channel switches unlocked boards to QUAD and checks
                // again; boards still unlocked return to HELP with R1 equal to the current R3.
                if (!lockedA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
                }
                if (!lockedB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");
                }
                locked = checklock(amp1, amp2, boardB, CurrentStatus.minimal);
                lockedA = (locked.contains(ConnectionManager.Board.A));
                lockedB = (locked.contains(ConnectionManager.Board.B));

                if (lockedA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadA.r1)));
                }
                if (lockedB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadB.r1)));
                }
                if (lockedA && lockedB) {
                    locked = checklock(amp1, amp2, boardB, CurrentStatus.minimal);
                    lockedA = (locked.contains(ConnectionManager.Board.A));
                    lockedB = (locked.contains(ConnectionManager.Board.B));
                }
                if (!lockedA) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(res3)));
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "HELP");
                }
                if (!lockedB) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(res3)));
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "HELP");
                }
            }
            if (checkStopMeasurement(false)) {
                return false;
            }
            if (checkStopMeasurement(false)) {
                return false;
            }
        }

        // Success only when the loop ended within the R3 and pass limits.
        if ((res3 < 100000) && trynr < 20) {
            failed = ConnectionManager.Board.NONE;
        }

        Log.i(" LOCK after " + trynr + " iterations: : " + (failed == ConnectionManager.Board.NONE));

        return failed == ConnectionManager.Board.NONE;
    }


    /**
     * Read microwave counter and return result.
     *
     * @return result from microwave counter
     */
    public double readCounter() {
        // Counter reading on board A; any failure to parse, including a null reply, gives -1.
        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ_EXEC, "");
        String result = ConnectionManager.sendQuery(ConnectionManager.Query.CALC_FREQ, null);
        try {
            double freq = Double.parseDouble(result);
            return freq;
        } catch (Exception e) {
            return -1.0;
        }

    }

    /**
     * Read microwave power and return result.
     *
     * @return result from microwave power measurement
     */
    public double readPower() {
        // Power reading; any parse failure gives -1.
        String result = ConnectionManager.sendQuery(ConnectionManager.Query.CALC_POW, null);
        try {
            double pow = Double.parseDouble(result);
            return pow;
        } catch (Exception e) {
            return -1.0;
        }

    }

    /**
     * Set attenuation.
     * If not autoAtt, attenuation settings from config.phn.attenuation are used.
     * If autoAtt, attenuation is chosen from the measured beat power.
     */
    public void set_attenuation() {

        Config config = ConfigManager.getConfig();

        // set new attenuation
        double fmax = 1.5e10;

        double power = 0;


        // Below 15 GHz the configured attenuation is applied and power read; that reading becomes
        // the beat power.
        if (config.frequency < fmax) {

            // The direct range ends at 1 GHz with an APIS source and at 400 MHz otherwise.
            double fdirect = ConnectionManager.getCurrentDevice().hasAPISSource() ? 1e9 : 0.4e9;
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
            power = readPower();
            ConfigManager.beatPower = power;

            if (config.frequency < fdirect) {

                // In the direct range with autoAtt: below -2 dBm gives 32 dB, 1 to 5 dBm gives 0
                // dB, -2 to 1 dBm gives 0 dB unless the value is already 0 or 32, and above 5 dBm
                // gives round((P-5)/2) dB, e.g. 11 dBm gives 3 dB. These values are stored in the
                // config only, not sent here.
                if (power < -2 && config.phn.autoAtt) {
                    config.phn.attenuation = 32;
                }
                if (power > 1 && power < 5 && config.phn.autoAtt) {
                    config.phn.attenuation = 0;
                }
                if (power > -2 && power < 1 && config.phn.autoAtt && config.phn.attenuation != 0.0 && config.phn.attenuation != 32) {
                    config.phn.attenuation = 0;
                }

                if (power > 5 && config.phn.autoAtt) {
                    if (config.frequency < 0.3e9) {
                        config.phn.attenuation = Math.round((power - 5) / 2);
                    } else {
                        config.phn.attenuation = Math.round((power - 5) / 2);
                    }
                }
            } else {
                // Above the direct range the attenuation is 0 dB with autoAtt, and the value is
                // sent.
                if (config.phn.autoAtt) {
                    config.phn.attenuation = 0;
                }
                ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
            }
        } else {
            // From 15 GHz up no power is read and beat power is set to -20 dBm.
            if (config.phn.autoAtt) {
                config.phn.attenuation = 0;
            }
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
            power = -20;
            ConfigManager.beatPower = power;
        }

        ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER); // set beat power
    }

    //
    //    ---------------------------------------------------------------------------------------------------------------
    //

    /**
     * Full search to find frequency and to optimize parameters:
     * attenuation, LNA gain.
     *
     * @return true if success
     */
    public boolean fullSearch_20G_ATE() {
        double f1 = 0;
        double f2 = 0;
        double power = 0;


        CurrentStatus.locked = false;

        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
        Config config = ConfigManager.getConfig();
        boolean found = false;


        // Two counter readings must agree within 1 ppm of f1, with f1 positive; devices other than
        // isAPPH20G also need a result below 7.1 GHz. Example: two 1 GHz readings 500 Hz apart
        // differ by 0.5 ppm and pass.
        f1 = readCounter();
        f2 = readCounter();
        Log.i("fullSearch ATE: f1 / f2   %.6f     %.6f", f1 / 1e6, f2 / 1e6);
        found = f1 > 0 && Math.abs(f1 - f2) / (f1 + 1) < 1e-6;
        found = found && (ConnectionManager.getCurrentDevice().isAPPH20G() || f1<7100e6);

        if (found) {
            // Power is read with 0 dB attenuation on board A.
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", 0.0));
            power = readPower();

        }

        // The two readings are averaged even when the search failed.
        f1 = (f1 + f2) / 2;


        if(found){
            Log.i("fullSearch ATE: Frequency = %.6f MHz  / P = %.1f dBm  / ATT = %.1f dB ", f1 / 1e6, power, config.phn.attenuation);
        }else{
            Log.i("fullSearch ATE: NO DUT   ");
        }

        // check if stop measurement button was pressed
        if (checkStopMeasurement(false)) {
            return false;
        }

        //---------------------------------------------------------------------------------------------------

        if (!found) {
            Log.i("No DUT detected "+f1);}

        if (!found) {
            ConfigManager.printMessage(eStat.NO_DUT, ConnectionManager.Board.NONE);
        }

        if (!found) {
            return freqSearchFailed();
        } else {
            // A frequency change of more than 5 ppm sets ConfigManager.reset, which
            // ATE_measureFull passes to ATE_readFFTSamples once.
            if (Math.abs((f1 - config.frequency) / f1) > 5e-6) {
                ConfigManager.reset = true;
            }
            CurrentStatus.validF = true;
            // Below 31 MHz the boards are tuned 200 Hz above the DUT.
            if(f1<0.031e9) {
                ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f", f1 + 200.0));

                if (checkStopMeasurement(false)) {
                    return false;
                }


            }
            config.frequency = f1;
        }

        //-----------------------------------------------------------------------------------------------
        double prescaler;

        // Offset of 2 kHz plus 1 ppm, e.g. 12 kHz at 10 GHz, scaled by the prescaler when sent.
        double deltaf = 2000.0 + config.frequency * 1e-6;

        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

        // update sensitivity (ref power)

        ConnectionManager.updateSensFromDevice();
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

        // check if phase detector power has changed
        if (Math.abs(power - ConfigManager.beatPower) > 0.3) {
            // A power change of more than 0.3 dB from the previous beat power also sets the reset
            // flag.
            ConfigManager.reset = true;
        }

        ConfigManager.beatValid = true;
        CurrentStatus.validP = true;
        CurrentStatus.validA = true;
        // New minimal settings are computed by the 20G rules before attenuation is chosen.
        CurrentStatus.minimal = getMinimalSettings(ConnectionManager.Board.A);

        // set_attenuation overwrites beat power with a new reading and picks the attenuation.
        set_attenuation();

        prescaler = ConnectionManager.getPrescaler();

        double fmax = 1.5e10;
        ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);

        // set frequency with offset deltaf
        ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency + prescaler * deltaf));

        // set LNA gain corresponding to ref beat power
        if (ConfigManager.beatPower > -20 || config.frequency > fmax) {

            // Valid power or frequencies above 15 GHz: the beat is shown with div 256, 128, 64 or
            // 32 by band and the history updated; continuous measurement queues a new measurement
            // with priority.
            ConfigManager.printMessage(eStat.VALID_DUT, ConnectionManager.Board.NONE);

            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
            if (config.frequency < 3.2e9) {
                plotBeat((int) Math.pow(2, 10), 256, 2, config.frequency < 0.031e9);
            } else if (config.frequency < 6.4e9) {
                plotBeat((int) Math.pow(2, 10), 128, 2, config.frequency < 0.031e9);
            } else if (config.frequency < 12.8e9) {
                plotBeat((int) Math.pow(2, 10), 64, 2, config.frequency < 0.031e9);
            } else {
                plotBeat((int) Math.pow(2, 10), 32, 2, config.frequency < 0.031e9);
            }

            // -------------
            updateTab();

            if (ConfigManager.continuousMeasurement) {
                ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_MEASUREMENT);
            }
        } else {
            // Low power shows the same beat plot with a LOW_POWER message and no measurement
            // request.
            ConfigManager.printMessage(eStat.LOW_POWER, ConnectionManager.Board.Both);
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
            if (config.frequency < 3.2e9) {
                plotBeat((int) Math.pow(2, 10), 256, 2, config.frequency < 0.031e9);
            } else if (config.frequency < 6.4e9) {
                plotBeat((int) Math.pow(2, 10), 128, 2, config.frequency < 0.031e9);
            } else if (config.frequency < 12.8e9) {
                plotBeat((int) Math.pow(2, 10), 64, 2, config.frequency < 0.031e9);
            } else {
                plotBeat((int) Math.pow(2, 10), 32, 2, config.frequency < 0.031e9);
            }
        }

        return freqSearchSuccess_unlocked();
    }


    //
    //  -------------------------------------------------------------------------------------------------------------
    //

    /**
     * Repeatedly measures samples from the digitizers and calculates phase noise (ATE).
     *
     * @param baseProcess passed to the stop measurement check
     */
    public void ATE_measureFull(boolean baseProcess) {

        if (!ConnectionManager.isConnected()) {
            ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
            return;
        }

        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);

        long start = System.currentTimeMillis();
        measSuccessful = false;
        ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE);
        ConfigManager.printRawMessage(String.format("delay: %.3fs",
                (System.currentTimeMillis() - TimeManager.startTime) / 1000.0));

        Config config = ConfigManager.getConfig();

        try {
            if (!autoSearch) {
                ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
            }

            Log.i("-----------------------------------------------------------------------------------");
            Log.i(" ---> Start ATE");

            APAxes axes;
            axes = new APAxes("Frequency", "SSB Phase Noise",
                    ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz,
                    ISample.eScale.LOG, ISample.eScale.LIN,
                    null, null);

            // Each pass checks for a stop, reads FFT data with the current reset flag, clears the
            // flag, finds spurs and stores the trace.
            do {
                // check if stop measurement button was pressed
                if (checkStopMeasurement(baseProcess)) {
                    return;
                }


                double[][] readData = ATE_readFFTSamples(ConnectionManager.Board.Both, axes, ConfigManager.reset);
                // Cleared right after use so only the first read after a frequency or power change
                // gets the reset.
                ConfigManager.reset = false;

                ConfigManager.setShadowTrace(null, ISample.eUnit.dBV_p_Hz);

                PlotInfo pi = new PlotInfo(loopFnA, config.frequency, ConfigManager.beatPower, config.nIter, config.nIter,
                        new APAxes("Frequency", "SSB Phase Noise",
                                ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz,
                                ISample.eScale.LOG, ISample.eScale.LIN, null, null));

                // check if stop measurement button was pressed
                if (checkStopMeasurement(baseProcess)) {
                    return;
                }


                spurList = ATE_readSpurs(readData);
                ConfigManager.setTrace(readData, pi, spurList);
                // A null result sets beat power to -100 and marks the beat invalid, as in
                // measureFull.
                if (readData == null) {
                    ConfigManager.beatPower = -100;
                    ConfigManager.beatValid = false;
                    ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
                    ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
                }

                if (ConfigManager.autoImport) {
                    // trace selection
                    ConfigManager.importTraceToPlots(15);
                }


            } while (ConfigManager.continuousMeasurement);

            ConfigManager.printRawMessage(String.format("Time elapsed (after measurement): %d",
                    (System.currentTimeMillis() - start)));

        } catch (IOException e) {
            Log.exception(e);
            return;
        } finally {
            // Runs on every exit: the GUI is re-enabled and the shadow trace cleared in dBc/Hz.
            Log.i("-----------------------------------------------------------------------------------");
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
        }

        // Reached only when try completed without returning.
        measSuccessful = true;
        NamedPipe.measurementSuccessFul = true;

        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, (System.currentTimeMillis() - start));
    }
}
