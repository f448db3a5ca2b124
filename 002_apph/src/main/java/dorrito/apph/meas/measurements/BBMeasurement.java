/*
 * Runs a baseband voltage-noise measurement. After a connection check it clears the trace, raises
 * the frequency to 100 MHz when it is below 80 MHz, and selects the BB path. It then sets the
 * front-end level and reads FFT traces once, or repeatedly while continuous measurement is on. On
 * 20G-family devices the level comes from time samples at 20 dB LNA gain, with a fallback to 0 dB
 * and a matching level offset; other devices switch the high pass off and use adjustGain with zero
 * offset. measSuccessful is set false at the start and true only when the loop ends normally.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;

import java.io.IOException;

public class BBMeasurement extends Measurement {

    private final String xL = "Frequency";
    private final String yL = "Voltage Noise Density";

    public BBMeasurement(MeasurementCommunication _parent) {
        super(_parent);
    }

    @Override
    public void measureFull(boolean baseProcess) {

        // Checked before the GUI is disabled, so an unconnected call returns without touching the
        // GUI or the traces.
        if (!ConnectionManager.isConnected()) {
            ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
            return;
        }

        long start = System.currentTimeMillis();

        try {
            ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);

            //get most actual config from GUI
            ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
            ConfigManager.setTrace(null, null, null); //clear trace plot
            measSuccessful = false;

            ConnectionManager.disableReference(ConfigManager.getConfig().phn.references[0]);
            ConnectionManager.disableReference(ConfigManager.getConfig().phn.references[1]);

            ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0.0, 0.0, 0.0, 0.0);
            Config config = ConfigManager.getConfig();

            //if measurement freq < 80 MHz, use 100 MHz
            config.frequency = (config.frequency >= 80E6) ?
                    config.frequency : 100E6;
            ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

            ConnectionManager.setPath(Board.Both, Cmd.BB);

            if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {

                //switch to 20dB
                ConnectionManager.sendCommand(Board.Both, Cmd.LNA_GAIN, "20");
                ConnectionManager.setPath(Board.Both, Cmd.BB);
                double[][][] temp = null;
                // Starting at {1, 1} makes the loop run at least once; it makes at most three
                // reads at 20 dB and stops as soon as both extremes are within 0.5 V.
                double[] minmax = {1, 1};
                //repeat while the extremes exceed 0.5 V
                for (int count = 0; count < 3
                        && (Math.abs(minmax[0]) > 0.5 || Math.abs(minmax[1]) > 0.5); count++) {
                    //calculates minv & maxv to get saturation
                    temp = readTimeSamples(
                            (int) Math.pow(2, 13), 512, 2);
                    if (checkStopMeasurement(baseProcess)) return;
                    // Only board A's samples decide the gain.
                    minmax = Helper.getExtremes(temp[0][1], 2);
                    Log.i("20dB: minmax %f    %f ", minmax[0], minmax[1]);
                    levelAdjustment[0] = 24.8;
                    levelAdjustment[1] = 24.8;
                }
                //switch back to 0dB
                if (Math.abs(minmax[0]) > 0.5 || Math.abs(minmax[1]) > 0.5) {
                    // Still above 0.5 V after the reads, so the LNA gain switches to 0 dB with
                    // offset 4 instead of 24.8, and one more read is taken.
                    ConnectionManager.sendCommand(Board.Both, Cmd.LNA_GAIN, "0");
                    ConnectionManager.setPath(Board.Both, Cmd.BB);
                    levelAdjustment[0] = 4;
                    levelAdjustment[1] = 4;
                    temp = readTimeSamples(
                            (int) Math.pow(2, 13), 512, 2);
                    if (checkStopMeasurement(baseProcess)) return;
                    minmax = Helper.getExtremes(temp[0][1], 2);
                    ConfigManager.setTimeTrace(temp[0], new APAxes("Time", "Voltage",
                            eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), -1, 1, 1);

                    Log.i("0dB: minmax %f    %f ", minmax[0], minmax[1]);
                }

                // Extremes above 0.78 V at the chosen gain report an LNA error and return with
                // measSuccessful still false.
                if (Math.abs(minmax[0]) > 0.78
                        || Math.abs(minmax[1]) > 0.78) {
                    //display short info
                    ConfigManager.printMessage(eStat.ERR_ADJUST_LNA, Board.Both);
                    return;
                }
                else {
                    levelAdjust = true;
                }

                //display short info
                ConfigManager.printMessage(eStat.DONE_ADJUST_LNA, Board.Both,
                        System.currentTimeMillis() - start);

                // A short 2^12-sample read for display only, with no stop check.
                temp = readTimeSamples((int) Math.pow(2, 12), 1, 2);
                ConfigManager.setTimeTrace(temp[0], new APAxes("Time", "Voltage",
                        eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), -1, 1, 1);
                if (config.xCorr())
                    ConfigManager.setTimeTrace(temp[1], new APAxes("Time", "Voltage",
                            eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), -1, 1, 2);
            } else {
                // Leaves level finding to adjustGain with 2^17 samples, on board A or on both
                // boards with cross-correlation.
                ConnectionManager.sendCommand(Board.Both, Cmd.HIGHPASS, "0");
                levelAdjustment[0] = 0;
                levelAdjustment[1] = 0;
                adjustGain(config.xCorr() ? Board.Both : Board.A,
                        new MeasurementSettings((int) Math.pow(2, 17), 2, 2));
            }


            if (checkStopMeasurement(baseProcess)) return;

            levelAdjust = true;

            boolean first = true;
            double[][] measData = null;
            APAxes axes = new APAxes(xL, yL, eUnit.Hz, eUnit.dBV_p_Hz, eScale.LOG, eScale.LOG, null, null);
            // Runs once, then repeats while continuous measurement stays on; each pass builds a
            // new PlotInfo and replaces the trace, and a stop request returns from inside the
            // loop.
            while (first || ConfigManager.continuousMeasurement) {
                first = false;

                PlotInfo pi = new PlotInfo(0, 0, ConfigManager.beatPower,
                        1, config.nIter, axes);
                measData = readFFTSamples(config.xCorr() ? Board.Both : Board.A, false, pi);
                if (checkStopMeasurement(baseProcess)) return;
                ConfigManager.setTrace(measData, pi, spurList);

                //start live import to gui window
                if(ConfigManager.autoImport)
                    ConfigManager.importTraceToPlots(15);
            }
        } catch (IOException e) {
            // Only prints the stack trace, so measSuccessful stays false and no done message is
            // sent, while the finally block still re-enables the GUI.
            e.printStackTrace();
            return;
        } finally {
            ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
            ConfigManager.setShadowTrace(null, eUnit.dBc_p_Hz);
        }
        measSuccessful = true;
        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis() - start);
    }
}
