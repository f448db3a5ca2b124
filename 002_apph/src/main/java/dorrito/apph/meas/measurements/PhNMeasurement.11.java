package dorrito.apph.meas.measurements;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.TimeManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.IOException;

public class PhNMeasurement extends Measurement {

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
        // When board B is not in use, its lock is not required to leave the loop, although
        // commands still go to both boards.
        boolean boardB = board.contains(ConnectionManager.Board.B);
        double res3;

        int maxtry = 20;
        double vgnda;
        double vgndb;

        // failed starts as the requested board set and is cleared to NONE only on success. The
        // result tests only for NONE.
        ConnectionManager.Board failed = board;
        ConnectionManager.Board locked = ConnectionManager.Board.NONE;

        Log.i("     Set parameters for HELPER A&B (20G): %s", quadA.toString(false));

        boolean lockedA = false;
        boolean lockedB = false;
        int trynr = 0;

        vgnda = 2.5;
        vgndb = 2.5;
        // The helper voltages sit symmetrically around 2.5 V. For example, pp1 = 2 gives VdownA =
        // 3.5 and VupA = 1.5. pp1 and pp2 are used only here; the amplitudes passed to checklock
        // are fixed below.
        double VdownA = 2.5 + pp1 / 2.0;
        double VupA = 2.5 - pp1 / 2.0;
        double VdownB = 2.5 + pp2 / 2.0;
        double VupB = 2.5 - pp2 / 2.0;

        double amp1, amp2;

        amp1 = pp1;
        amp2 = pp2;
        // go to QUAD mode

        ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 26.0));
        amp1 = 1.6;
        amp2 = 1.6;


        // res3 starts at 500 and grows by 1.5 each time an unlocked board's beat rises, for either
        // board. 500 * 1.5^13 is about 97,330 and 500 * 1.5^14 about 145,976, so the loop gives up
        // after the 14th raise.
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
        lockedA = (locked.contains(ConnectionManager.Board.A));
        lockedB = (locked.contains(ConnectionManager.Board.B));

        // R1 was set to res3 above for both boards; only boards already locked in QUAD get their
        // own quad R1.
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
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirA));
        }
        if (!lockedB) {
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirB));
        }

        // Runs until A is locked and B is locked or not in use, until res3 reaches 100000, or for
        // at most 20 iterations.
        while (!(lockedA && (!boardB || lockedB)) && (res3 < 100000) && trynr < 20) {
            trynr++;
            freq = checkbeat_external(amp1, amp2, boardB);
            // fA trails the beat at 99% of the last reading. A reading above it means the helper
            // is pushing the wrong way, so the voltage flips and fA resets to 1e6. For example, a
            // 500 kHz beat sets fA to 495 kHz, and a next reading of 496 kHz triggers a flip.
            if (freq[0] > fA) {
                if (!lockedA) {
                    // VdirA only ever holds VupA or VdownA, so the exact double comparison selects
                    // the other value.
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
                // Rechecks only when both boards locked, because changing R1 from res3 to the quad
                // value can lose the lock.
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

        // Success is judged only by neither loop limit having been reached; lockedA and lockedB
        // are not read again here. The loop leaves early only through the lock condition, so
        // within the limits this means both required boards locked.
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
        // Triggers a count on board A before querying. Any unparsable reply, including null,
        // yields -1.0.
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
        // Returns -1.0 when the reply cannot be parsed as a number.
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


        if (config.frequency < fmax) {

            // The band for power-based auto attenuation ends at 1 GHz with an APIS source and at
            // 0.4 GHz otherwise.
            double fdirect = ConnectionManager.getCurrentDevice().hasAPISSource() ? 1e9 : 0.4e9;
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
            power = readPower();
            // This power was measured at the attenuation in effect before any automatic change
            // below.
            ConfigManager.beatPower = power;

            if (config.frequency < fdirect) {

                // Bands: below -2 dBm gives 32 dB, and 1 to 5 dBm gives 0 dB. Between -2 and 1
                // dBm, 0 and 32 are kept and anything else becomes 0. Above 5 dBm the value is
                // (power - 5) / 2 rounded, so 13 dBm gives 4 dB. Exactly -2, 1 or 5 dBm leaves the
                // value unchanged. In this branch the new value is only stored in config and is
                // not sent to the device.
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
                if (config.phn.autoAtt) {
                    config.phn.attenuation = 0;
                }
                ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
            }
        } else {
            if (config.phn.autoAtt) {
                config.phn.attenuation = 0;
            }
            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
            // Above 15 GHz power is not read and a fixed -20 is reported.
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


        f1 = readCounter();
        f2 = readCounter();
        Log.i("fullSearch ATE: f1 / f2   %.6f     %.6f", f1 / 1e6, f2 / 1e6);
        // The two counter readings must agree to about 1 ppm. At 1 GHz that is roughly 1 kHz.
        // readCounter's -1.0 failure value fails the f1 > 0 test.
        found = f1 > 0 && Math.abs(f1 - f2) / (f1 + 1) < 1e-6;
        // Devices that are not APPH20G accept only carriers below 7.1 GHz.
        found = found && (ConnectionManager.getCurrentDevice().isAPPH20G() || f1<7100e6);

        if (found) {
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", 0.0));
            power = readPower();

        }

        // The average is taken even when no DUT was found, and that value is what the log below
        // prints.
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
            // A shift of more than 5 ppm, about 5 kHz at 1 GHz, flags a reset for the next read of
            // samples.
            if (Math.abs((f1 - config.frequency) / f1) > 5e-6) {
                ConfigManager.reset = true;
            }
            CurrentStatus.validF = true;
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

        // The offset is 2 kHz plus 1 ppm of the carrier, for example 12 kHz at 10 GHz. It is
        // scaled by the prescaler when sent.
        double deltaf = 2000.0 + config.frequency * 1e-6;

        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

        // update sensitivity (ref power)

        ConnectionManager.updateSensFromDevice();
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

        // check if phase detector power has changed
        if (Math.abs(power - ConfigManager.beatPower) > 0.3) {
            ConfigManager.reset = true;
        }

        ConfigManager.beatValid = true;
        CurrentStatus.validP = true;
        CurrentStatus.validA = true;
        CurrentStatus.minimal = getMinimalSettings(ConnectionManager.Board.A);

        set_attenuation();

        prescaler = ConnectionManager.getPrescaler();

        double fmax = 1.5e10;
        ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);

        // set frequency with offset deltaf
        ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency + prescaler * deltaf));

        // set LNA gain corresponding to ref beat power
        if (ConfigManager.beatPower > -20 || config.frequency > fmax) {

            ConfigManager.printMessage(eStat.VALID_DUT, ConnectionManager.Board.NONE);

            ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
            if (config.frequency < 3.2e9) {
                // FFT size 1024; the second argument halves for each octave band above 3.2, 6.4
                // and 12.8 GHz.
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
                // The GUI is disabled only outside auto search, but the finally block always
                // re-enables it.
                ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
            }

            Log.i("-----------------------------------------------------------------------------------");
            Log.i(" ---> Start ATE");

            APAxes axes;
            axes = new APAxes("Frequency", "SSB Phase Noise",
                    ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz,
                    ISample.eScale.LOG, ISample.eScale.LIN,
                    null, null);

            do {
                // check if stop measurement button was pressed
                if (checkStopMeasurement(baseProcess)) {
                    // Returning here still runs the finally block, re-enabling the GUI, but skips
                    // marking the measurement successful.
                    return;
                }


                // The reset flag applies only to the first read; clearing it keeps later
                // continuous iterations from resetting.
                double[][] readData = ATE_readFFTSamples(ConnectionManager.Board.Both, axes, ConfigManager.reset);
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


                // Spurs and the trace are set before the null check, so a null result still
                // reaches setTrace.
                spurList = ATE_readSpurs(readData);
                ConfigManager.setTrace(readData, pi, spurList);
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
        } finally {
            Log.i("-----------------------------------------------------------------------------------");
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
        }

        measSuccessful = true;
        NamedPipe.measurementSuccessFul = true;

        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, (System.currentTimeMillis() - start));
    }

    public enum eFreqState {LOCKED, UNLOCKED, NO_FREQ}

    /**
     * All fields are static, so every measurement shares and overwrites this state. minimal is
     * passed to checklock during locking.
     */
    public static class CurrentStatus {

        public static boolean validF = false;
        public static boolean validP = false;
        public static boolean validM = false;
        public static boolean validA = false;

        public static double freq = 0;
        public static double power = 0;

        public static MeasurementSettings minimal = new MeasurementSettings();

        public static double attvalue = 0;
        public static boolean internal = true;
        public static boolean locked = false;

        public static int Nr = 0;
    }
}
