/*
 * Measures additive phase noise of a device under test and, when the analog-tune phase shifter is
 * selected, first brings both receiver boards into quadrature. measureFull optionally runs
 * initAnalogTune, which sweeps the tune voltage to derive beat limits and then searches for a
 * near-zero phase error. After that it configures the external reference and LNA and repeatedly
 * captures FFT traces. beatMeasurement is a separate live loop that plots raw beat voltage or
 * converted phase error until stopped. All paths share the beatLimits array, which turns measured
 * voltages into degrees, so anything that rewrites it changes every later phase-error reading.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.CalibManager;
import dorrito.apph.config.CalibManager.PhaseShifter;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.tabs.AdditivePhNTab.ResidualMode;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;

import java.io.IOException;

/**
 * Each row of beatLimits belongs to one board (row 0 is A, row 1 is B) and holds {span, minimum,
 * maximum} of the beat voltage; convertToPhaseError centres samples on (min+max)/2 and scales them
 * by the span.
 */
public class AdditivePhnMeasurement extends Measurement {

    /**xAxis name*/
    private final String xL = "Frequency";
    /**yAxis name*/
    private final String yL = "Additive Phase Noise";
    /**
     * Used as the y-axis label instead of yL while CalibManager reports a running calibration.
     */
    private final String yL2 = "Residual Noise";
    /**Beat detection limits for calibration*/
    private double[][] beatLimits;

    /** creates a new additive phase noise measurement
     * @param _parent parent where to send data to
     * */
    public AdditivePhnMeasurement(MeasurementCommunication _parent) {
        super(_parent);
        // Registers this instance with CalibManager so calibration code can call back into it, for
        // example through setBeatLimits or resetResidualBeat.
        CalibManager.setAdditiveMeas(this);
    }
    
    @Override
    public void measureFull(boolean baseProcess) {
        // Returning here happens before the try block, so the finally clean-up (status signal, GUI
        // re-enable) is not needed: nothing has been disabled yet.
        if (!ConnectionManager.isConnected()) {
            ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
            return;
        }

        long start = System.currentTimeMillis();
        APDevice dev = ConnectionManager.getCurrentDevice();

        // analog tune
        Log.d("phase shift mode: %s", CalibManager.phaseshiftMode);
        // A failed or aborted quadrature setup ends the run here, still outside the try block, so
        // no done message is printed.
        if (CalibManager.phaseshiftMode == PhaseShifter.ANALOG_TUNE) {
            boolean initialized = initAnalogTune();
            if (checkStopMeasurement(baseProcess) || !initialized) return;
        }

        // reload config and select affected Boards
        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
        // The config is re-read after the GUI sync so board selection and loop parameters reflect
        // the latest user input.
        Config config = ConfigManager.getConfig();
        
        // During calibration the single-board choices SINGLE_A and SINGLE_B pick one board and
        // anything else uses both.
        Board board = (config.refMeas == RefMeas.SINGLE_A) ? Board.A
                    : (config.refMeas == RefMeas.SINGLE_B) ? Board.B
                    : Board.Both;

        // Outside calibration this overrides the choice above: SINGLE maps to board A and every
        // other setting measures both boards.
        if (!CalibManager.isCalibrating())
            board = (config.refMeas == RefMeas.SINGLE) ? Board.A : Board.Both;

        // Paired with signalMeasurementStatus(false) in the finally block, which runs on every
        // exit from the try, including early returns.
        CalibManager.signalMeasurementStatus(true);
        
        // disable reference for using ext ref as source
        ConnectionManager.disableReference(
                ConfigManager.getConfig().phn.references[0]);
        // Both configured references are switched off so the external input serves as the
        // reference, matching the REF_SELECT command sent next.
        ConnectionManager.disableReference(
                ConfigManager.getConfig().phn.references[1]);
        
        try {
            ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
            
            // The 20G family can route the reference through the additive probe buffer ("EXTA")
            // when CalibManager.additiveRefBuffer is set; other devices always get plain "EXT".
            if (dev.isAPPH20GFamily()) {
                // external reference (internal transferred using additive probe)
                ConnectionManager.sendCommand(Board.Both, Cmd.REF_SELECT,
                        (CalibManager.additiveRefBuffer) ? "EXTA" : "EXT");
            } else {
                ConnectionManager.sendCommand(Board.Both, Cmd.REF_SELECT, "EXT");
            }

            // LNA gain is first zeroed on the selected boards; only the two device types below
            // raise it again.
            ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, "0");
            
            // optional setup of lna gain
            if (dev.isAPPH30G() || dev.isAPPH20GFamily()) {
                ConnectionManager.sendCommand(board, Cmd.HIGHPASS, "1");
                ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, "50");
                
                // detect timedomain
                Log.i("* check saturation");
                // adjustGain runs only for normal measurements; during calibration the gain stays
                // at 50 so the calibration trace is taken at a known setting.
                if (!CalibManager.isCalibrating())
                    adjustGain(board, getMinimalBeatSettings(board, true));
                if (checkStopMeasurement(baseProcess)) return;
            }
            ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE);
            if (checkStopMeasurement(baseProcess)) return;

            // Clears the previous trace before the first capture of the loop.
            ConfigManager.setTrace(null, null, null);
            // measure IQ samples of loop
            // level adjust offset
            double mirrorCorrection = 6;
            levelAdjust = true;
            // With no beat limits yet, a span of 0.01 is used per board so the level adjustment
            // below has a finite value.
            if (beatLimits == null) beatLimits = new double[][] {{.01, 0, 0},{.01, 0, 0}};
            
                do {
                // Level offset in dB from the beat span: with span 0.01, 10*log10(0.0001*2.5) is
                // about -36.0, plus the 6 dB correction gives about -30.0.
                levelAdjustment[0] = 10*Math.log10(Math.pow(beatLimits[0][0],2) * 2.5) + mirrorCorrection;
                levelAdjustment[1] = 10*Math.log10(Math.pow(beatLimits[1][0],2) * 2.5) + mirrorCorrection;
                Log.i("* measure residual ");
                // During calibration the trace is labelled as residual noise; the unit is dBc/Hz
                // either way.
                String yLabel = CalibManager.isCalibrating() ? yL2 : yL;
                ISample.eUnit yUnit = CalibManager.isCalibrating() ? ISample.eUnit.dBc_p_Hz : ISample.eUnit.dBc_p_Hz;
                APAxes axes = new APAxes(xL, yLabel,
                        ISample.eUnit.Hz, yUnit,
                        ISample.eScale.LOG, ISample.eScale.LIN,
                        null, null);

                // Iteration count and beat power come from the config and ConfigManager as they
                // stand at this pass; the loop does not reload the config, so GUI changes take
                // effect on the next run.
                PlotInfo pi = new PlotInfo(loopFnA, config.frequency, ConfigManager.beatPower, config.nIter, config.nIter, axes);
                double[][] readData = readFFTSamples(board, false, pi);
                if (checkStopMeasurement(baseProcess)) return;
                
                // show results of measurement
                if (CalibManager.isCalibrating()) {
                    // Calibration traces get a name built from the board and the gain in use,
                    // rounded to whole dB.
                    pi.name = String.format("cal%s%.0fdB", board, CalibManager.useGain);
                }
                // Published together with spurList from the preceding FFT read so the plot and
                // spur table stay in step.
                ConfigManager.setTrace(readData, pi, spurList);
                // The loop repeats only while continuous measurement is enabled; otherwise one
                // trace is taken.
                if (ConfigManager.autoImport)
                    ConfigManager.importTraceToPlots(15);
                        } while(ConfigManager.continuousMeasurement);
        } catch (IOException e) {
            Log.exception(e);
        } finally {
            // Runs on normal completion, on IOException and on every early return inside the try,
            // reporting elapsed milliseconds since the start of measureFull.
            ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS,
                    Board.NONE, (System.currentTimeMillis() - start));
            CalibManager.signalMeasurementStatus(false);
            ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
            // Clears the shadow trace, leaving its unit at dBc/Hz.
            ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
        }
    }

    
    /**
     * Prepares the boards for analog-tune measurement: open mode, PN path, highpass off, 100 MHz
     * frequency, external reference and the tune range from CalibManager. It then runs beat
     * detection, which sets beatLimits, before the quadrature search, which needs those limits to
     * convert voltages to degrees. The result is that of the quadrature search, or false when the
     * device is disconnected or the user stops.
     */
    private boolean initAnalogTune() {
        boolean performBeatRead  = true;
        boolean performQuadLock  = true;
        
        if (!ConnectionManager.isConnected()) {
            ConfigManager.printMessage(eStat.WARN_CONNECTION,
                    ConnectionManager.Board.NONE);
            return false;
        }

        // reload config
        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
        Config config = ConfigManager.getConfig();
        // The board set comes from the reference-measurement setting, so only those boards get the
        // tune commands below.
        Board board = config.refMeas.getBoard();
        // Captures use 2^5 = 32 samples with divider 2 and two channels when cross-correlation is
        // on, one otherwise.
        MeasurementSettings set = new MeasurementSettings(
                (int)Helper.p2(5), 2,
                (config.xCorr() ? 2 : 1));

        // disable lna gain
        ConnectionManager.sendCommand(Board.Both, Cmd.LNA_GAIN, "0");
        ConnectionManager.sendCommand(Board.Both, Cmd.MODE, "OPEN");
        ConnectionManager.setPath(Board.Both, Cmd.PN);
        // disable highpass filter
        ConnectionManager.sendCommand(Board.Both, Cmd.HIGHPASS, "0");
        // resend attenuation
        CalibManager.resendAdditiveAttenuation(Board.Both);
        // setup frequency
        ConnectionManager.sendCommand(Board.Both, Cmd.FREQ,
                String.format("%.0f", 1e8));

        // disable reference
        ConnectionManager.disableReference(
                ConfigManager.getConfig().phn.references[0]);
        ConnectionManager.disableReference(
                ConfigManager.getConfig().phn.references[1]);

        double vTuneMin = CalibManager.analogTuneRange.getLowerBound();
        double vTuneMax = CalibManager.analogTuneRange.getUpperBound();
        if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
            // external reference (internal transferred using additive probe)
            ConnectionManager.sendCommand(Board.Both, Cmd.REF_SELECT,
                    (CalibManager.additiveRefBuffer) ? "EXTA" : "EXT");
        } else {
            ConnectionManager.sendCommand(Board.Both, Cmd.REF_SELECT, "EXT");
        }

        ConnectionManager.sendCommand(board, Cmd.VTUNE_MIN, String.format("%.1f", vTuneMin));
        ConnectionManager.sendCommand(board, Cmd.VTUNE_MAX, String.format("%.1f", vTuneMax));
        // Starting at the lower tune limit matches the first point of the sweeps that follow.
        ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", vTuneMin));

        if (checkStopMeasurement(false)) return false;

        // ##################### START BEAT DETECTION ############################################
        if (performBeatRead) {
            Log.d("beat detection");
            // The boolean result is ignored; an abort is caught by the quadrature step, which
            // checks the stop flag itself.
            performAnalogBeatDetection(board, set, vTuneMin, vTuneMax);
        }

        boolean success = false;
        if (performQuadLock) {
            Log.d("quadrature lock");
            success = performAnalogQuadrature(board, set, vTuneMin, vTuneMax);
        }
        return success;
    }



    /**
     * Coarse-to-fine search for a tune voltage where each selected board shows near-zero phase
     * error. A 30-point sweep finds, per board, the point with the smallest absolute error, then
     * binarySearch refines between that point's neighbours. A board succeeds when the refined
     * error is within 3 degrees; boards not in the selection count as successful from the start.
     */
    private boolean performAnalogQuadrature(Board board, MeasurementSettings set, double vTuneMin, double vTuneMax) {
        final int N = 30;
        boolean boardA = board.contains(Board.A), boardB = board.contains(Board.B);
        boolean successA = !boardA, successB = !boardB;
        int indA=0, indB=0;
        Config config = ConfigManager.getConfig();

        double[] tuneVoltage = new double[N];
        double[] phaseErrorA = new double[N];
        double[] phaseErrorB = new double[N];
        // Filling with NaN leaves unsampled entries as NaN rather than 0.
        Helper.setDoubleArray(Double.NaN, tuneVoltage, phaseErrorA, phaseErrorB);

        // setup measurement
        double targetWindow = 3.0;  // degree
        // Switches the GUI and plotTimeData to phase-error display; setMode(MEAS) at the end
        // restores it, though not on an abort return.
        CalibManager.setMode(ResidualMode.MEAS_QUAD);

        // first perform coarse search
        for (int i=0;i<N;i++) {
            // setup tune voltage
            double alpha = i * 1.0 / N;
            // Linear steps from vTuneMin up to, but not including, vTuneMax: for a 0 to 3 V range
            // the points are 0.0, 0.1, ..., 2.9 V.
            tuneVoltage[i] = vTuneMin * (1-alpha) + vTuneMax * alpha;
            double[] ret = getPhaseError(board, set, tuneVoltage[i]);
            phaseErrorA[i] = ret[0];
            phaseErrorB[i] = ret[1];

            // return if user wants to abort measurement
            if (checkStopMeasurement(false)) return false;

            // update gui
            CalibManager.updateResidualPhaseError(phaseErrorA[i], phaseErrorB[i],
                        config.xCorr());

            // track smallest absolute phase error
            if (boardA && Math.abs(phaseErrorA[indA]) >= Math.abs(phaseErrorA[i])) indA = i;
            // The >= comparison makes the later of equal errors win, so ties resolve toward higher
            // tune voltage.
            if (boardB && Math.abs(phaseErrorB[indB]) >= Math.abs(phaseErrorB[i])) indB = i;
        }

        // shift index to avoid problems with extrema on the edges
        indA = (!boardA) ? indA : ((indA == 0) ? 1 : (indA == tuneVoltage.length-1 ? tuneVoltage.length -2 : indA));
        indB = (!boardB) ? indB : ((indB == 0) ? 1 : (indB == tuneVoltage.length-1 ? tuneVoltage.length -2 : indB));

        // search for a local zero-crossing around the coarse result
        double tuneA = (!boardA) ? 0 : binarySearch(Board.A, set, tuneVoltage[indA-1], tuneVoltage[indA+1]);
        double errMinA = (!boardA) ? 0 : getPhaseError(Board.A, set, tuneA)[0];
        
        double tuneB = (!boardB) ? 0 : binarySearch(Board.B, set, tuneVoltage[indB-1], tuneVoltage[indB+1]);
        double errMinB = (!boardB) ? 0 : getPhaseError(Board.B, set, tuneB)[1];
        // Logs both tune voltages and residual errors in degrees; unused boards show 0.
        Log.d("quadrature \t\tA: %.2fV/%.2f\u00b0    B: %.2fV/%.2f\u00b0", tuneA, errMinA, tuneB, errMinB);

        CalibManager.updateResidualPhaseError(errMinA, errMinB, config.xCorr());
        // The 3 degree window decides success; a larger window accepts a coarser lock.
        if (boardA && (Math.abs(errMinA) <= targetWindow)) successA = true;
        if (boardB && (Math.abs(errMinB) <= targetWindow)) successB = true;
        CalibManager.setMode(ResidualMode.MEAS);

        // return result
        if ((boardA && !successA) || (boardB && !successB)) return false;
        return true;
    }

    /**
     * Looks for a zero crossing of the phase error on one board between tuneMin and tuneMax. When
     * both ends have the same sign the window moves 1.5 widths toward the end with smaller error,
     * clamped to the analog tune range; otherwise it halves, keeping the end with smaller error.
     * Any end below 1 degree collapses the window onto it, and the loop ends once the window is
     * 0.05 V or narrower or the error at tuneMin is within 0.5 degrees.
     */
    private double binarySearch(Board board, MeasurementSettings set, double tuneMin, double tuneMax) {
        // Board B reads channel 2 and board A channel 1, and the same value picks the element of
        // getPhaseError's result.
        set.ch = (board.contains(Board.B)) ? 2 : 1;
        // MAX_VALUE marks an end whose error must be re-measured on the next pass, so each pass
        // measures only the end that moved.
        final double invalid = Double.MAX_VALUE;
        boolean search = true;
        double errMin = invalid, errMax = invalid;
        while (search) {
            errMin = (errMin == invalid) ? getPhaseError(board, set, tuneMin)[set.ch-1] : errMin;
            errMax = (errMax == invalid) ? getPhaseError(board, set, tuneMax)[set.ch-1] : errMax;
            CalibManager.updateResidualPhaseError(
                        board.contains(Board.B) ? 0 : errMin,
                        board.contains(Board.B) ? errMin : 0, board.contains(Board.B));

            // Equal signs mean no crossing lies between the ends (error 0 has signum 0, so an
            // exact zero counts as a crossing).
            if (Math.signum(errMin) == Math.signum(errMax)) {
                // both sides on the same side of the expected phase error
                // shift the search window
                if (Math.abs(errMin) < Math.abs(errMax)) {
                    // extrapolation of left side
                    double tuneTemp = Math.max(2.5*tuneMin - 1.5*tuneMax,
                            CalibManager.analogTuneRange.getLowerBound());
                    tuneMax = tuneMin;
                    tuneMin = tuneTemp;
                    errMax = errMin;
                    errMin = invalid;
                } else {
                    // extrapolation of right side
                    double tuneTemp = Math.min(2.5*tuneMax - 1.5*tuneMin,
                            CalibManager.analogTuneRange.getUpperBound());
                    tuneMin = tuneMax;
                    tuneMax = tuneTemp;
                    errMin = errMax;
                    errMax = invalid;
                }
            } else {
                // regular bisection
                if (Math.abs(errMin) < Math.abs(errMax)) {
                    errMax = invalid;
                    // Adding 0 * MAX_VALUE adds 0, so this is the plain midpoint.
                    tuneMax = (tuneMax + tuneMin) / 2 + 0 * invalid;
                } else {
                    errMin = invalid;
                    tuneMin = (tuneMax + tuneMin) / 2 + 0 * invalid;
                }
            }

            // shift up good results to enable termination after 1 iteration if the expect result is the first iteration
            if (Math.abs(errMin) < 1) {
                errMax = errMin;
                tuneMax = tuneMin + 0 * errMin;
            } else if (Math.abs(errMax) < 1) {
                errMin = errMax;
                tuneMin = tuneMax + 0 * errMax;
            }

            // termination criterion..
            search = (tuneMax - tuneMin > 0.05) && Math.abs(errMin) > 0.5;
        }
        return tuneMin;
    }

    /**
     * Sets the tune voltage to three decimals, waits 100 ms, captures time samples and converts
     * them with the current beatLimits. It returns the mean phase error in degrees as {A, B}, 0
     * for a board not selected. On a stop request it returns {0,0} without plotting.
     */
    private double[] getPhaseError(Board board, MeasurementSettings set, double tune) {
        ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.3f", tune));
        ThreadManager.sleepMs(100);
        double[] retVal = new double[] {0,0};

        // measure
        boolean boardA = board.contains(Board.A), boardB = board.contains(Board.B);
        set.ch = (boardB) ? 2 : 1;
        double[][][] tempMeas = readTimeSamples(set.N, set.div, set.ch);
        if (checkStopMeasurement(false)) return retVal;
        // Requires beatLimits to be set, which initAnalogTune ensures by running beat detection
        // first.
        double[][] dataA = (!boardA) ? null : convertToPhaseError(tempMeas[0], beatLimits[0]);
        double[][] dataB = (!boardB) ? null : convertToPhaseError(tempMeas[1], beatLimits[1]);
        plotTimeData(new double[][][] {dataA, dataB}, board);
        retVal[0] = (boardA) ? Helper.getMean(dataA[1]) : 0;
        retVal[1] = (boardB) ? Helper.getMean(dataB[1]) : 0;
        return retVal;
    }

    /**
     * Sweeps 30 tune voltages across the range, recording the mean beat voltage per board. After
     * each step it rebuilds beatLimits symmetrically around 0 V with a span of twice the largest
     * absolute mean seen so far. The last sweep point decides the limits the quadrature search
     * then uses. Returns false only on a stop request.
     */
    private boolean performAnalogBeatDetection(Board board, MeasurementSettings set,
            double vTuneMin, double vTuneMax) {
        final int N = 30;
        boolean boardA = board.contains(Board.A), boardB = board.contains(Board.B);
        double[] tuneVoltage = new double[N];
        double[] valueA      = new double[N];
        double[] valueB      = new double[N];
        Helper.setDoubleArray(Double.NaN, tuneVoltage, valueA, valueB);

        // setup measurement
        CalibManager.setMode(ResidualMode.MEAS_BEAT);
        // iterate N times
        for (int i=0;i<N;i++) {
            // setup tune voltage
            double alpha = i * 1.0 / N;
            tuneVoltage[i] = vTuneMin * (1-alpha) + vTuneMax * alpha;
            ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", tuneVoltage[i]));
            // measure
            double[][][] tempMeas = readTimeSamples(set.N, set.div, set.ch);
            if (checkStopMeasurement(false)) return false;
            // save result
            valueA[i] = (boardA) ? Helper.getMean(tempMeas[0][1]) : 0;
            valueB[i] = (boardB) ? Helper.getMean(tempMeas[1][1]) : 0;
            // NaN entries for points not yet swept fail every comparison in getCurrentKphi, so
            // only measured points affect the result.
            double kphiA = (boardA) ? getCurrentKphi(valueA) : 0;
            double kphiB = (boardB) ? getCurrentKphi(valueB) : 0;
            plotTimeData(new double[][][] {{tuneVoltage, valueA}, {tuneVoltage, valueB}}, board);
            // update beat limits
            beatLimits = new double[][] {
                        {kphiA, -kphiA / 2, kphiA / 2},
                        {kphiB, -kphiB / 2, kphiB / 2}
                    };
            // Refreshing on every step lets the GUI show the limits growing during the sweep.
            refreshGuiBeat();
        }
        return true;
    }

    /**
     * Least-squares slope of y over x in the window center-radius..center+radius. The centre is
     * first clamped so the window stays inside the arrays, and any NaN in the window yields 0.
     */
    private double getAverageSlope(double[] x, double[] y, int center, int radius) {
        // calc average slope in interval 2 * window rad
        int n = x.length;
        if (center < radius) center = radius;
        if (center > n - radius - 1) center = n - radius - 1;

        // initialize terms for least squares method y[i] = a[i]*x[i] + b)
        double sX=0, sY=0, sXX=0, sXY=0;
        for (int i=center-radius;i<=center+radius;i++) {
            if (Double.isNaN(x[i]) || Double.isNaN(y[i])) return 0;
            sX += x[i];
            sY += y[i];
            sXX += x[i] * x[i];
            sXY += x[i] * y[i];
        }
        return (n * sXY - sX * sY) / (n * sXX - sX * sX);
    }

    /**
     * Returns twice the largest magnitude among the samples, taken from whichever of the minimum
     * or maximum is larger in absolute value.
     */
    private double getCurrentKphi(double[] value) {
        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;
        for(double sample: value) {
            if (min > sample) min = sample;
            if (max < sample) max = sample;
        }
        // Example: samples -0.3 and 0.2 give min -0.3, so the result is 0.6.
        if (Math.abs(min) > Math.abs(max)) return 2 * Math.abs(min);
        return 2 * Math.abs(max);
    }

    /**
     * Slides a window of radius 5 over the data and keeps the steepest absolute slope, then logs
     * both arrays without their NaN entries and scales the slope by 180/pi.
     */
    private double getCurrentKphi(double[] degree, double[] value) {
        int winRad = 5;
        double kphi = 0;
        for (int i=winRad;i<degree.length - winRad;i++) {
            double kphiEst = Math.abs(getAverageSlope(degree, value, i, winRad));
            if (kphiEst > kphi) {
                kphi = kphiEst;
            }
        }
        // The log strings list only non-NaN points, so partly filled sweep arrays print compactly.
        StringBuffer sb1 = new StringBuffer("[");
        for (int i=0;i<degree.length;i++)
            if (!Double.isNaN(degree[i]))
                sb1.append(String.format("%.3f, ", degree[i]));
        StringBuffer sb2 = new StringBuffer("[");
        for (int i=0;i<value.length;i++)
            if (!Double.isNaN(value[i]))
                sb2.append(String.format("%.3f, ", value[i]));
        String str1 = sb1.toString();
        String str2 = sb2.toString();
        Log.d("degree: %s\nx     : %s\n     -> %f = %.3f V/rad", str1, str2, kphi, kphi * 180 / Math.PI);
        return kphi * 180 / Math.PI;
    }

    /**
     * Plots one or two time traces on shared axes. Beat mode uses the voltage axes with a base
     * range of plus or minus 1, and phase modes use the degree axes with plus or minus 15. Any
     * sample beyond the range widens it to 1.1 times that sample. The loop length comes from board
     * A's data when A is selected, else B's.
     */
    private void plotTimeData(double[][][] temp, Board board) {
        if (temp == null) return;
        APAxes useAxes = (CalibManager.getMode() == ResidualMode.MEAS_BEAT) ? m1Axes : m2Axes;
        double val = (CalibManager.getMode() == ResidualMode.MEAS_BEAT) ? 1 : 15;
        double min = -val, max = val;
        // find current minimum and maximum
        for (int k=0;k<temp[(board.contains(Board.A)) ? 0 : 1][0].length;k++) {
            if (board.contains(Board.A) && temp[0][1][k] < min) min = 1.1 * temp[0][1][k];
            if (board.contains(Board.A) && temp[0][1][k] > max) max = 1.1 * temp[0][1][k];
            if (board.contains(Board.B) && temp[1][1][k] < min) min = 1.1 * temp[1][1][k];
            if (board.contains(Board.B) && temp[1][1][k] > max) max = 1.1 * temp[1][1][k];
        }
        if (board.contains(Board.A)) ConfigManager.setTimeTrace(temp[0], useAxes, min, max, 1);
        if (board.contains(Board.B)) ConfigManager.setTimeTrace(temp[1], useAxes, min, max, 2);
    }


    // ================= Phase Measurement Section ================================    
    private final APAxes m1Axes = new APAxes("Time", "Voltage",
            eUnit.s, eUnit.V,
            eScale.LIN, eScale.LIN,
            null, null);
    /**
     * Axes for phase-error traces in degrees; m1Axes above is used for raw beat voltages.
     */
    private final APAxes m2Axes = new APAxes("Time", "Phase Error",
            eUnit.s, eUnit.degree,
            eScale.LIN, eScale.LIN,
            null, null);
    /** performs beat / phase error measurement
     * @param baseProcess passed to the stop checks
     * */
    public void beatMeasurement(boolean baseProcess) {
        // Not connected: the method returns before touching the GUI, so no re-enable is needed.
        if (!ConnectionManager.isConnected()) {
            ConfigManager.printMessage(eStat.WARN_CONNECTION,
                    ConnectionManager.Board.NONE);
            return;
        }
        
        // The hardware setup matches initAnalogTune: LNA off, open mode, PN path, highpass off,
        // 100 MHz, references off, external reference selected.
        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
        Config config = ConfigManager.getConfig();

        // disable lna gain
        ConnectionManager.sendCommand(Board.Both, Cmd.LNA_GAIN, "0");
        ConnectionManager.sendCommand(Board.Both, Cmd.MODE, "OPEN");
        ConnectionManager.setPath(Board.Both, Cmd.PN);
        // disable highpass filter
        ConnectionManager.sendCommand(Board.Both, Cmd.HIGHPASS, "0");
        // resend attenuation
        CalibManager.resendAdditiveAttenuation(Board.Both);
        // setup frequency
        ConnectionManager.sendCommand(Board.Both, Cmd.FREQ, 
                String.format("%.0f", 100e6));

        // disable reference
        ConnectionManager.disableReference(
                ConfigManager.getConfig().phn.references[0]);
        ConnectionManager.disableReference(
                ConfigManager.getConfig().phn.references[1]);

        if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
            // external reference (internal transferred using additive probe)
            ConnectionManager.sendCommand(Board.Both, Cmd.REF_SELECT,
                    (CalibManager.additiveRefBuffer) ? "EXTA" : "EXT");
        } else {
            ConnectionManager.sendCommand(Board.Both, Cmd.REF_SELECT, "EXT");
        }
        Log.i("Run beat meas with att=0 and lna=0dB");
        if (checkStopMeasurement(baseProcess)) return;
        // The sentinel {0, MAX, -MAX} gives updateBeatLimits an empty range, so the first samples
        // set both minimum and maximum.
        double[][] reset = new double[][] {{0,Double.MAX_VALUE, -Double.MAX_VALUE},
                {0,Double.MAX_VALUE, -Double.MAX_VALUE}};
        // import update beat limits
        if (CalibManager.getMode() != ResidualMode.MEAS_BEAT)
            beatLimits = CalibManager.getBeatFromGui();
        // reset beat in beat mode or if none is available
        if (CalibManager.getMode() == ResidualMode.MEAS_BEAT || beatLimits == null)
            beatLimits = reset;

        try {
            ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);

            // the loop
            while (true) {
                // reload settings until finished
                config = ConfigManager.getConfig();
                // Settings are rebuilt each pass from the current config, with 2^7 = 128 samples,
                // so toggling cross-correlation takes effect at once.
                MeasurementSettings set = new MeasurementSettings(
                        (int)Helper.p2(7), 2,
                        (config.xCorr() ? 2 : 1));
                if (checkStopMeasurement(baseProcess)) return;
                ResidualMode mode = CalibManager.getMode();
                // do measurement
                double[][][] temp = readTimeSamples(set.N, set.div, set.ch);
                if (checkStopMeasurement(baseProcess)) return;
                double[][] dataA0 = null, dataB0 = null, dataAvar = null, dataBvar = null;
                double[][] plot0 = null, plot1 = null;
                // calculate results (only measurements)
                if (mode != ResidualMode.MEAS_BEAT) {
                    // offset meas
                    dataA0 = convertToPhaseError(temp[0], beatLimits[0]);
                    if (config.xCorr()) dataB0 = convertToPhaseError(temp[1], beatLimits[1]);

                    // variance meas
                    temp = readTimeSamples(set.N, set.div, set.ch);
                    if (checkStopMeasurement(baseProcess)) return;
                    dataAvar = convertToPhaseError(temp[0], beatLimits[0]);
                    if (config.xCorr()) dataBvar = convertToPhaseError(temp[1], beatLimits[1]);

                    // conversion for readout
                    double avg0 = 0, avg1 = 0;
                    // calculate mean
                    for (int i=0;i<dataA0[0].length;i++) {
                        avg0 += dataA0[1][i];
                    }
                    avg0 /= dataA0[0].length;
                    // Board B's mean is only computed with cross-correlation on and when the
                    // setting is not SINGLE_B; otherwise avg1 stays 0.
                    if (config.xCorr() && (config.refMeas != RefMeas.SINGLE_B)) {
                        for (int i=0;i<dataB0[0].length;i++) {
                            avg1 += dataB0[1][i];
                        }
                        avg1 /= dataB0[0].length;
                    }
                    CalibManager.updateResidualPhaseError(avg0, avg1, config.xCorr());
                } else {
                    // determine beat limits (max/min voltage for each board) and save it
                    updateBeatLimits(temp);
                    dataA0 = temp[0];
                    plot0 = dataA0;
                    if (config.xCorr()) {
                        dataB0 = temp[1];
                        plot1 = dataB0;
                    }
                }

                // find current minimum and maximum
                double val = (mode == ResidualMode.MEAS_BEAT) ? 1 : 15;
                double min = -val, max = val;
                if (mode == ResidualMode.MEAS_BEAT) {
                    plot0 = dataA0;
                    if (config.xCorr()) plot1 = dataB0;
                } else {
                    // select datasets to plot
                    plot0 = ((config.refMeas == RefMeas.SINGLE) ||
                        (config.refMeas == RefMeas.SINGLE_A)) ? dataA0 : (
                            (config.refMeas == RefMeas.SINGLE_B)) ? dataB0 : dataA0;
                    // During calibration the second trace is the variance capture of the single
                    // board in use, or board B's offset capture when both are in use.
                    if (CalibManager.isCalibrating()) {
                        plot1 = ((config.refMeas == RefMeas.SINGLE) ||
                            (config.refMeas == RefMeas.SINGLE_A)) ? dataAvar :
                                (config.refMeas == RefMeas.SINGLE_B) ? dataBvar : dataB0;
                    } else {
                        plot1 = (config.xCorr()) ? dataB0 : null;
                    }                
                }
                // Same range rule as plotTimeData; this loop assumes plot1, when present, has at
                // least as many samples as plot0.
                for (int i=0;i<plot0[0].length;i++) {
                    if (plot0[1][i] < min) min = 1.1 * plot0[1][i];
                    if (plot0[1][i] > max) max = 1.1 * plot0[1][i];
                    if ((plot1 != null) && plot1[1][i] < min) min = 1.1 * plot1[1][i];
                    if ((plot1 != null) && plot1[1][i] > max) max = 1.1 * plot1[1][i];
                }
                APAxes useAxes = (mode == ResidualMode.MEAS_BEAT) ? m1Axes : m2Axes;
                ConfigManager.setTimeTrace(plot0, useAxes, min, max, 1);
                ConfigManager.setTimeTrace(plot1, useAxes, min, max, 2);
                // A short pause between passes keeps the loop from running back to back.
                sleepMs(50);
            }
        } finally {
            ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
        }
    }

    /**
     * Keeps the x values and maps each voltage to degrees as (v - (min+max)/2) * 180 / span. With
     * limits {2, -1, 1}, 0.5 V becomes 45 degrees. Null or malformed input is returned unchanged.
     */
    private double[][] convertToPhaseError(double[][] data, double[] limits) {
        if (data == null || data.length != 2 || data[0] == null) return data;
        double[][] output = new double[2][data[0].length];
        for (int i=0;i<data[0].length;i++) {
            output[0][i] = data[0][i];
            output[1][i] = 1 * (data[1][i] - (limits[1]+limits[2]) / 2) * 180 / limits[0];
        }
        return output;
    }

    /**
     * Updates the inner global two-dimensional double array
     * {@link dorrito.apph.meas.measurements.AdditivePhnMeasurement#beatLimits beatLimits}
     * called from {@link dorrito.apph.meas.measurements.AdditivePhnMeasurement#beatMeasurement(boolean) beatMeasurement}
     * @param input input readTimeSamples data array
     */
    private void updateBeatLimits(double[][][] input) {
        if (input == null) return;
        // The sentinel is used only when no limits exist yet; otherwise the current array is
        // updated in place.
        double[][] output = new double[][] {{0,Double.MAX_VALUE, -Double.MAX_VALUE},
                {0,Double.MAX_VALUE, -Double.MAX_VALUE}};
        if (beatLimits != null) output = beatLimits;
        int nCh = input.length;
        // calc max/min for each Board
        for (int ch=0;ch<nCh;ch++) {
            if (input[ch] == null) continue;
            // Each channel's minimum and maximum widen to include every sample, so the range never
            // shrinks until a reset.
            for (int i=0;i<input[ch][0].length;i++) {
                if (output[ch][1] > input[ch][1][i]) output[ch][1] = input[ch][1][i];
                if (output[ch][2] < input[ch][1][i]) output[ch][2] = input[ch][1][i];
            }
        }
        // calculate offset
        output[0][0] = output[0][2] - output[0][1];
        if (output[0][0] < 0) output[0][0] = 0;
        output[1][0] = output[1][2] - output[1][1];
        if (output[1][0] < 0) output[1][0] = 0;
        beatLimits = output;
        refreshGuiBeat();
    }
    
    /**
     * Replaces the limits with the caller's array as is; later beat-mode updates write into that
     * same array.
     */
    public void setBeatLimits(double[][] limits) {
        beatLimits = limits;
    }

    /**
     * Refreshes the gui with the current beat limits
     */
    private void refreshGuiBeat() {
        // Pushes the current limits to the GUI; the second argument is always true here.
        CalibManager.refreshBeat(beatLimits, true);
    }

    /**
     * Resets the beat limits to default and refreshes the gui
     */
    public void resetResidualBeat() {
        // Restores the empty-range sentinel for both boards so the next beat capture starts
        // collecting anew.
        double[][] output = new double[][] {{0,Double.MAX_VALUE, -Double.MAX_VALUE},
                {0,Double.MAX_VALUE, -Double.MAX_VALUE}};
        beatLimits = output;
        refreshGuiBeat();
    }

    /** periodic readout of frequency and power */
    public void periodicFrequencyCheck() {
        // Runs only when frequency search is enabled, a device is connected and it belongs to the
        // 20G family.
        if (CalibManager.additiveEnableFreqSearch == false) return;
        if (!ConnectionManager.isConnected()) return;
        if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) return;
        // reload config
        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);

        // beatValid is cleared first and set again only when the counter gives a positive
        // frequency, so a failed read leaves it false.
        ConfigManager.beatValid = false;
        double f1 = readCounter();
        if (f1 > 0) {
            ConfigManager.getConfig().frequency = f1;
            ConfigManager.beatValid = true;
            // Power is read only after a valid frequency; otherwise beatPower keeps its previous
            // value.
            ConfigManager.beatPower = readPower();
        }
        // The GUI is refreshed either way, so a failed read is shown as invalid.
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);

    }

    /** read the RF frequency from the counter
     * @return frequency, -1 on error
     * */
    private double readCounter() {
        // Triggers a count on board A before querying the result; the query reads the value this
        // command produced.
        ConnectionManager.sendCommand(Board.A, Cmd.FREQ_EXEC, "");
        String result = ConnectionManager.sendQuery(Query.CALC_FREQ, null);
        return Helper.parseDouble(result, -1);
    }

    /** read the power value
     * @return power, -1 on error
     * */
    private double readPower() {
        // Unlike readCounter, no trigger command is sent before the power query.
        String result = ConnectionManager.sendQuery(Query.CALC_POW, null);
        return Helper.parseDouble(result, -1);
    }
}
