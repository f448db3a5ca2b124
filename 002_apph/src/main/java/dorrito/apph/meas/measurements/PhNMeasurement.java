package dorrito.apph.meas.measurements;

import dorrito.apph.config.CalibManager;
import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.TimeManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;

import java.io.IOException;
import java.util.ArrayList;

import static dorrito.apph.conn.ConnectionManager.Board.Both;

/**
 * Phase noise sweep that reports SSB phase noise in dBc/Hz against offset frequency.
 */
public class PhNMeasurement extends Measurement {


    /**
     * Static state shared by every instance. The valid flags and the cached minimal settings
     * survive between measurements.
     */
    public static class CurrentStatus {
        public static boolean validF = false;
        public static boolean validP = false;
        public static boolean validM = false;
        public static boolean validA = false;
        public static double freq;
        public static double power;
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
    private static APAxes timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s,
            ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);

    protected double lockedVTuneA = -100.0, lockedVTuneB = -100.0;

    private final ArrayList<double[]> freqTraceList = new ArrayList<>();

    /*
    This variable stores the time when the object was created
     */
    private final long freqTraceStart = System.currentTimeMillis();

    public enum eFreqState {
        LOCKED,
        UNLOCKED,
        NO_FREQ,
    }
    public eFreqState currentLockState = eFreqState.NO_FREQ;

    protected boolean adjustgainneeded = true;
    double Rfilter = 4700;

    public PhNMeasurement(MeasurementCommunication _parent) {
        super(_parent);
    }

    /*##########################################################################################*/
    /*                                  UNIVERSAL SWEEP ROUTINE                                 */
    /*##########################################################################################*/
    @Override
    public void measureFull(boolean baseProcess) {
        if (!ConnectionManager.isConnected()) {
            ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
            return;
        }
        // This path skips all of the setup below and delegates to ATE_measureFull.
        if (ConfigManager.forceNoPrescaler) {
            ATE_measureFull(baseProcess);
            return;
        }

        ConfigManager.updateFromGui(GuiUpdate.ALL);
        long start = System.currentTimeMillis();
        Log.i("-----------------------------------------------------------------------------------");
        // The flag is cleared first so that any return before the end leaves it false.
        measSuccessful = false;
        ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE);
        ConfigManager.printRawMessage("DELAY FROM CLICK TO MEASUREFULL: " + String.format("%.3fs", ((double)(System.currentTimeMillis() - TimeManager.startTime)/1000)));
        Config config = ConfigManager.getConfig();

        // Both time traces are cleared to a -0.5 to 0.5 range before measuring.
        ConfigManager.setTimeTrace(null, timeAxis, -0.5, 0.5, 1);
        ConfigManager.setTimeTrace(null, timeAxis, -0.5, 0.5, 2);

        //Check if manual prescaler has to be set
        if (config.phn.references[0].type.isExternal() || ConfigManager.forceNoPrescaler){
            // With an external reference, automatic prescaling is turned off and refA_extPrescaler
            // is sent to both boards.
            ConnectionManager.sendCommand(Board.Both, Cmd.AUTO_PRESCALER, "OFF");
            ConnectionManager.sendCommand(Board.Both, Cmd.PRESCALER, String.format("%d",(ConfigManager.forceNoPrescaler) ? 1 : config.phn.refA_extPrescaler));
        }

        try {
            // The GUI is disabled only outside auto search, but the finally block always
            // re-enables it.
            if(!autoSearch)
                ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
            // Calibration overrides the iteration count and the 10 Hz to 50 MHz offset range in
            // the shared configuration and shows them in the GUI.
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
            for (int gainCounter = 0; gainCounter < gainStages.length; gainCounter++) {
                Log.d("using gain stage %d: %.0fdB", gainCounter, gainStages[gainCounter]);
                // Outside calibration only the first gain stage is measured; later stages are
                // logged but skipped. An empty stage array skips measuring entirely, yet the
                // finally block still runs and the success flags below are still set.
                if (!CalibManager.isCalibrating() && gainCounter > 0) continue;

                if (CalibManager.isCalibrating()) {
                    CalibManager.useGain = gainStages[gainCounter];
                }
                CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain);

                ConnectionManager.sendCommand(Board.Both, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));

                //snap the start frequency
                double freq = snaptofreq();
                Log.i("MeasureFull:  initial configuration at freq = " + config.frequency + " / Start = " + freq);
                if(APVersionControl.debugVersion)
                    ConfigManager.printRawMessage("SET FREQUENCY = " + String.format("%.6f ", freq/1e6) + " MHz");


                ConnectionManager.sendCommand(Board.Both, Cmd.FREQ, String.format("%.0f", freq));
                ConnectionManager.sendCommand(Board.Both, Cmd.LNA_GAIN, String.format("%.1f", 0.0));

                // For an external reference the boards are reinitialised, left in open mode at 7.0
                // V tune, and given the returned sensitivities (index 0 for A, 1 for B). The
                // sensitivities are written after the GUI read so that read does not overwrite
                // them, and are then pushed back to the GUI.
                if (ConfigManager.getConfig().phn.references[0].type.isExternal()) {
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
                    // The cache may come from a run in the other mode, so the channel count is
                    // reset to 2 for cross-correlation and 1 otherwise.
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
                    // Non-20G devices detect on both boards in cross-correlation. The 20G family
                    // always detects on board A only.
                    if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                        minimal = getMinimalSettings_1F(config.xCorr() ? Both : Board.A);
                    } else {
                        minimal = getMinimalSettings(Board.A);
                    }
                    // The cache is stored before the stop check, so an aborted detection still
                    // replaces it.
                    CurrentStatus.minimal = minimal;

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
                    if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                        set_attenuation();
                    } else {
                        // Outside the 20G family, the returned attenuation is written into the
                        // configuration and shown in the GUI.
                        config.phn.attenuation = adjustInputAttenuation(Board.A, CurrentStatus.minimal, true);
                        ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
                    }
                }

                // The attenuation is sent again because automatic attenuation may have changed it.
                // Both boards get the same value.
                ConnectionManager.sendCommand(Both, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
                Log.i("---> ATTENUATION SET (dB): A= " + config.phn.attenuation + "  B= " + config.phn.attenuation);

                ConfigManager.printRawMessage(String.format("Time elapsed: (after init) %d", System.currentTimeMillis() - start));
                double[] pp = ConfigManager.premeasPP;
                // The stored ConfigManager.premeasPP array is reused, not read again, only when
                // all of these hold: auto attenuation is on, the reference is internal, pp[0] is
                // at least 0.002, validP is already true, and the device is in the 20G family. In
                // every other case a fresh beat read replaces it.
                if (!config.phn.autoAtt || ConfigManager.getConfig().phn.references[0].type.isExternal() || pp[0] < 0.002 || !CurrentStatus.validP || !(ConnectionManager.getCurrentDevice().isAPPH20GFamily())) {
                    pp = performBeatRead(config.xCorr() ? Board.Both : Board.A, CurrentStatus.minimal, true, 0);
                }
                // Both flags are set before the amplitude check below, so they stay true even when
                // the run then stops for lack of a beat.
                ConfigManager.beatValid = true;
                CurrentStatus.validP = true;
                ConfigManager.printRawMessage(String.format("Time elapsed: (after beat read) %d", System.currentTimeMillis() - start));

                if (checkStopMeasurement(baseProcess)) return;

                // A beat needs more than 0.08 on board A, and also on board B in
                // cross-correlation. Values between -1.5 and 0 report an error and positive values
                // report a warning. Values of -1.5 or less, or exactly 0, produce only the stop
                // message.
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
                    parent.stopMeasurement();
                    // The stop check is still called after requesting the stop, and the method
                    // returns whatever it reports.
                    checkStopMeasurement(baseProcess);
                    return;
                }

                // Board A is selected before its gain is queried for the message, and board B
                // before its own.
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
                    ConnectionManager.sendCommand(Board.Both, Cmd.FREQ_ROUND, "ON");
                }
                ConnectionManager.sendCommand(Board.Both, Cmd.FREQ, String.format("%.0f", freq));
                if (freq > 40.0e9) {
                    ConnectionManager.sendCommand(Board.Both, Cmd.FREQ_ROUND, "OFF");
                }

                ConfigManager.printMessage(eStat.START_LOCK_PROCESS, Board.Both);
                ConfigManager.printRawMessage(String.format("Time elapsed (before lock): %d", System.currentTimeMillis() - start));

                // A failed lock stops the measurement, but the method continues if the stop check
                // does not report a stop.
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
                    if (CalibManager.useHighPass) {
                        ConnectionManager.sendCommand(config.xCorr() ? Both : Board.A, Cmd.HIGHPASS, "1");
                    } else {
                        ConnectionManager.sendCommand(config.xCorr() ? Both : Board.A, Cmd.HIGHPASS, "0");
                    }

                    ConnectionManager.sendCommand(config.xCorr() ? Both : Board.A, Cmd.LNA_GAIN, String.format("%.0f", CalibManager.useGain));
                } else {
                    //ADJUST GAIN
                    if (config.phn.references[0].type.isExternal() || !(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) || adjustgainneeded) {
                        adjustGain(config.xCorr() ? Both : Board.A, CurrentStatus.minimal);
                    }
                }
                if (checkStopMeasurement(baseProcess)) {
                    return;
                }
                ConfigManager.printRawMessage(String.format("Time elapsed (after gain adjust): %d", System.currentTimeMillis() - start));

                /* Level adjustment from the measured beat amplitude */
                double[] beat = new double[]{20.0 * Math.log10(pp[0] / 2.0), 20.0 * Math.log10(pp[1] / 2.0)};
                // The offset is 9 dB for SINGLE_EQUALDUT and 6 dB otherwise.
                double mirrorCorrection = (config.refMeas == RefMeas.SINGLE_EQUALDUT) ? 9 : 6;
                levelAdjust = true;
                // The 20G family halves once more. For pp = 0.2 with a 6 dB offset this gives
                // 20·log10(0.05) + 6 ≈ -20.0, against -20 + 6 = -14 on other devices.
                if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                    levelAdjustment[0] = mirrorCorrection + 20.0 * Math.log10(pp[0] / 2.0 / 2.0);
                    levelAdjustment[1] = mirrorCorrection + 20.0 * Math.log10(pp[1] / 2.0 / 2.0);
                } else {
                    levelAdjustment[0] = beat[0] + mirrorCorrection;
                    levelAdjustment[1] = beat[1] + mirrorCorrection;
                }

                // The prescaler ratio is subtracted in dB. A prescaler of 4 lowers both entries by
                // about 12.04 dB, and a prescaler of 1 leaves them unchanged.
                if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F || ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                    double pre = ConnectionManager.getPrescaler();
                    levelAdjustment[0] -= 20.0 * Math.log10(pre);
                    levelAdjustment[1] -= 20.0 * Math.log10(pre);
                }
                APAxes axes = new APAxes(XLABEL, YLABEL, ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);

                // The loop body always runs once and repeats while continuous measurement is on.
                // The stop checks inside each pass are the way out.
                do{
                    PlotInfo pi = new PlotInfo(loopFnA, config.frequency, ConfigManager.beatPower, config.nIter, config.nIter, axes);
                    if (CalibManager.isCalibrating() && ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                        // On 20G devices, calibration reads three filter paths per gain stage and
                        // stores each as its own trace with a _05M, _20M or _50M suffix. The
                        // filter is switched only when the gain is above 0.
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
                        if (CalibManager.useGain > 0) {
                            // usePath 0 selects BP5M, 1 selects BP20M, and any other value selects
                            // BP50M.
                            ConnectionManager.sendCommand(Board.Both, Cmd.SELECT_FPGA_FILTER, (CalibManager.usePath == 0) ? "BP5M" : ((CalibManager.usePath == 1) ? "BP20M" : "BP50M"));
                        }
                        if (checkStopMeasurement(baseProcess)) return;
                        double[][] readData = readFFTSamples(config.xCorr() ? Both : Board.A, true, pi);
                        if (checkStopMeasurement(baseProcess)) return;
                        ConfigManager.setTrace(readData, pi, spurList);
                        ConfigManager.importTraceToPlots(15);
                    } else {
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
                        // A null read is still passed to setTrace; afterwards the beat power is
                        // set to -100 and marked invalid in the GUI.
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
            Log.exception(e);
        } finally {
            // This runs on every exit, including the early returns. It returns both boards to open
            // mode, 0 dB LNA gain, 7.0 V tune and the configured frequency, and it re-enables the
            // GUI.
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
        // Early returns inside the try still run the finally block but never reach these lines, so
        // measSuccessful stays false for them.
        measSuccessful = true;
        NamedPipe.measurementSuccessFul = true;
        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, (System.currentTimeMillis() - start));
    }
}
