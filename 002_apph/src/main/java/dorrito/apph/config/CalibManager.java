package dorrito.apph.config;

import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.CalibrationTabInterface;
import dorrito.apph.meas.measurements.AdditivePhnMeasurement;
import dorrito.apph.security.Log;

import org.jfree.data.Range;

/*
 *  This class is an ugly hack to disassociate calibration and classical operation:
 *  Calibration data and GUI elements are transparently redirected to a distinct set of variables
*/

public class CalibManager {
    /* Attributes */
    private static boolean calibrate = false;
    /**
     * Null until setResidualTab is called. Every method that routes to the residual tab needs it
     * set first.
     */
    private static AdditivePhNTab    tab;
    /**
     * Null until setCalibTab is called. It is used whenever calibrate is true, and some methods
     * use it unconditionally.
     */
    private static CalibrationTabInterface calibTab;
    /**
     * Null until setAdditiveMeas is called. refreshBeat and resetRediualMeas call it directly.
     */
    private static AdditivePhnMeasurement      meas; // For the refresh beat function
    public static boolean certificateMeasurement = false;
    public static double useGain = 0.0;   // Used in the power certificate
    public static int usePath; // 0: internal, 1,2,3,4: external paths
    public static boolean useHighPass = false;
    public enum PhaseShifter { ANALOG_TUNE, MANUAL, DIGITAL, COLBY };
    public static PhaseShifter phaseshiftMode;

    public static Range analogTuneRange = new Range(0.0, 1.0); // May slightly differ from distinct view for both inputs
    public static double additiveAttenuationA = 0.0;
    public static double additiveAttenuationB = 0.0;
    public static boolean additiveBufferA = false;
    public static boolean additiveBufferB = false;
    public static boolean additiveRefBuffer = false; // External reference
    public static boolean additiveEnableFreqSearch = false;
    private static int certificateMeasurementSelection;

    /* Methods */
    public static void setResidualTab(AdditivePhNTab newTab) {
        tab = newTab;
    }

    public static void setCalibTab(CalibrationTabInterface newTab) {
        calibTab = newTab;
    }

    /**
     * This flag picks the target of every GUI redirection below: calibTab when true, tab when
     * false.
     */
    public static void setCalibrating(boolean calib) {
        calibrate = calib;
    }

    public static void setCertificateMeasurement(boolean cert) {
    	certificateMeasurement = cert;
    }

    public static boolean isCalibrating() {
        return calibrate;
    }

    public static AdditivePhNTab.ResidualMode getMode() {
        return calibrate ? calibTab.getMode() : tab.getMode();
    }

    /**
     * This always writes to the residual tab, even while calibrating. In that case a following
     * getMode reads calibTab and may not return the mode just set.
     */
    public static void setMode(AdditivePhNTab.ResidualMode mode) {
        tab.setMode(mode);
        // Not for calibTab
    }

    /**
     * Null limits return before anything is touched, including the measurement. Non-null limits
     * always reach meas, even when refreshGui is false.
     */
    public static void refreshBeat(double[][] beatLimits, boolean refreshGui) {
        if ( beatLimits == null )
            return;
        if ( refreshGui ) {
            // refresh Beat is just a GUI redirection and does not affect the Measurement class
            if ( calibrate )    calibTab.refreshBeat(beatLimits);
            else                tab.refreshBeat(beatLimits);
        }
        // Other effects are outside the GUI
        meas.setBeatLimits(beatLimits);
    }

    /**
     * The third argument is always false. The error is set before the threshold is refreshed.
     */
    public static void updateResidualPhaseError(double avg0, double avg1, boolean xCorr) {
        if ( calibrate ) {
            calibTab.setPhaseError( avg0, avg1, false, xCorr );
            calibTab.refreshPhaseThreshold();
        } else {
            tab.setPhaseError( avg0, avg1, false, xCorr );
            tab.refreshPhaseThreshold();
        }
    }

    public static void setAdditiveMeas(AdditivePhnMeasurement rPhNMeasurement) {
        meas = rPhNMeasurement;
    }

    public static void resetRediualMeas() {
        // Only for the calibration!
        meas.resetResidualBeat();
    }

    /**
     * Does nothing outside calibration.
     */
    public static void signalMeasurementStatus(boolean running) {
        if ( calibrate ) {
            calibTab.signalMeasurementStatus(running); // local use only
        }
    }

    public static double[][] getBeatFromGui() {
        return calibrate ? calibTab.getBeatFromTextField() : tab.getBeatFromTextField();
    }

    /**
     * The gain is pushed to calibTab even when not calibrating, so calibTab must already be set.
     */
    public static void setCalibrationParameters(boolean _useHighpass, double _useGain) {
        Log.d("set Highpass:%b, Gain:%.0f", _useHighpass, _useGain);
        useHighPass = _useHighpass;
        useGain = _useGain;
        calibTab.setGain(useGain);
    }

    public static void setDefaultMarkers() {
        calibTab.setDefaultMarker();
    }

    public static void generateGainCalibration() {
        calibTab.generateGainCalibration();
    }

    /**
     * An active buffer adds 32 to the attenuation that is sent. For example, attenuation 10.5 with
     * the buffer on sends "42.5". The reference selection goes to both boards whatever board is
     * passed.
     */
    public static void resendAdditiveAttenuation(ConnectionManager.Board board) {
        if ( board.contains(ConnectionManager.Board.A) )
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", additiveAttenuationA + (additiveBufferA?32:0)) );
        if ( board.contains(ConnectionManager.Board.B) )
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", additiveAttenuationB + (additiveBufferB?32:0)) );
        ConnectionManager.sendCommand(ConnectionManager.Board.Both, ConnectionManager.Cmd.REF_SELECT, additiveRefBuffer?"EXTA":"EXT");
    }

    /**
     * Sets the gain (for display & power computation), and the path selection (negative: no certificate measurement,
     * 0: internal path, above 0: external path).
     * @param gain
     * @param path
     */
	public static void setGainAndPath(double gain, int path) {
		// A negative path turns certificateMeasurement off. For example, path -1 gives false and
		// path 0 gives true. The gain is stored in either case.
		useGain = gain;
		usePath = path;
		certificateMeasurement = (path >= 0);
	}

	/**
	 * This is stored apart from the certificateMeasurement flag; setting one does not change the
	 * other.
	 */
	public static void selectCertificateMeasurement(int select) {
		certificateMeasurementSelection = select;
	}

	public static int getCertMeas() {
		return certificateMeasurementSelection;
	}
}
