/*
 * Runs an amplitude-noise measurement on both boards over the AM path. It first looks for an input
 * attenuation at which the time samples are not saturated, then steps that attenuation in 0.5 dB
 * steps until the averaged beat level falls inside a window. The final attenuation is stored in
 * the config, and the beat level becomes the level offset for the FFT trace. The level search
 * averages raw samples with the high pass off, so the high pass is switched on only after it. The
 * finally block re-enables the GUI on every exit, including stop requests and connection errors.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice.AnalogBoard;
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
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;

import java.io.IOException;

public class AMMeasurement extends Measurement {
	private final boolean plotNonFreqDom = true;

	/**
	 * Averaged sample levels of boards A and B from the last attenuation step; they feed the beat
	 * levels and the logged peak.
	 */
	private double amPeak1 = 0, amPeak2 = 0;

	private final String xL = "Frequency";
	private final String yL = "Amplitude Noise";

	public AMMeasurement(MeasurementCommunication _parent) {
		super(_parent);
	}

	@Override
	public void measureFull(boolean baseProcess) {
		// Pulls the current GUI settings into the config before the config is fetched below.
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);

		long start = System.currentTimeMillis();
		Log.i("AM-Measurement");

		double inatt;
		double zero1 = 0, zero2 = 0, beat1 = 0, beat2 = 0;

		Config config = ConfigManager.getConfig();

		try {
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);

			initializeDevice(Board.Both);

			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0.0, 0.0, 0.0, 0.0);
			ConnectionManager.setPath(Board.Both, Cmd.AM);
			//frequency for the rough level adjustment
			ConnectionManager.sendCommand(Board.Both, Cmd.FREQ, String.format("%.0f", 100E6));
			//rough level adjustment
			ConnectionManager.sendCommand(Board.Both, Cmd.HIGHPASS, "0");
			ConnectionManager.sendCommand(Board.Both, Cmd.LNA_GAIN, "0");

			ConnectionManager.disableReference(ConfigManager.getConfig().phn.references[0]);
			ConnectionManager.disableReference(ConfigManager.getConfig().phn.references[1]);

			amPeak1 = 0;	//reset level here
			// 2^15 = 32768 samples per read for the zero-level and beat-level reads and for the
			// gain adjustment.
			int pSamples = (int) Math.pow(2, 15);
			//ADC ranges for the time trace display
			double dispMin = ConnectionManager.getCurrentDevice().getMinADCVolt();
			double dispMax = ConnectionManager.getCurrentDevice().getMaxADCVolt();
			//start with the lowest input attenuation
			inatt = 0;
			// The automatic search runs only when it is enabled and the device is neither an
			// ANALOG_1F board nor in the 20G family; otherwise the beat search starts at 0 dB.
			if (config.phn.autoAtt && ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG_1F && !ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				ConfigManager.printMessage(eStat.START_ADJUST_INATT, Board.NONE);
				//raise the input attenuation until the time samples are no longer saturated
				while (inatt < 30.5) {
					ConnectionManager.sendCommand(Board.Both, Cmd.IN_ATT, String.format("%.1f", inatt));
					//short info to gui
					ConfigManager.printMessage(eStat.DONE_ADJUST_INATT, Board.NONE, inatt, -1.0);
					double[][][] tempData = readTimeSamples((int) Math.pow(2, 13), 1, 2);
					if (checkStopMeasurement(baseProcess)) {
						return;
					}
					//show the time trace for the current attenuation
					ConfigManager.setTimeTrace(tempData[0], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 1);
					if (config.xCorr())
						ConfigManager.setTimeTrace(tempData[1], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 2);
					Log.d("Adjust: Set Input Attenuator: " + inatt);
					// Both boards' sample rows are checked even when only board A is plotted, and
					// either one being saturated raises the attenuation again.
					if (!isSaturated(tempData[0][1], 50) && !isSaturated(tempData[1][1], 50))
						break;
					// Steps of 2 dB give 0, 2, ..., 30, which is sixteen tries; if 30 dB is still
					// saturated, inatt becomes 32, the loop ends and the check below ends the run
					// as unsuccessful.
					inatt += 2.0d;
				}
			}

			// On ANALOG_1F and ANALOG20G_1B boards the offset is measured at 31.5 dB attenuation
			// so it can be subtracted from the beat levels; on other boards the zero levels stay 0
			// and are not used.
			if (ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F ||
					ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_1B) {
				//measure the zero level with full input attenuation
				ConnectionManager.sendCommand(Board.Both, Cmd.IN_ATT, String.format("%.1f", 31.5));

				double[][][] tempData = readTimeSamples(pSamples, 2, 2);
				if (checkStopMeasurement(baseProcess)) {
					return;
				}

				//average zero level
				for (int i = 0; i < tempData[0][1].length; ++i) {
					zero1 += tempData[0][1][i];
					zero2 += tempData[1][1][i];
				}

				zero1 /= (double) tempData[0][1].length;
				zero2 /= (double) tempData[1][1].length;

				ConfigManager.setTimeTrace(tempData[0], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 1);
				if (config.xCorr())
					ConfigManager.setTimeTrace(tempData[1], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 2);
				Log.i("Zero Levels =" + zero1 + " and " + zero2);
			}

			//if above max inatt reached, didnt work
			if (inatt > 30.5) {
				measSuccessful = false;
				ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis() - start);
				return;
			}

			//step the input attenuation by 0.5 dB until the beat level is within range
			do {
				// Ends the loop once stepping has moved the attenuation outside 0 to 30 dB,
				// clamping it back; for example 30.5 becomes 30.0 and -0.5 becomes 0.
				if (inatt < 0 || inatt >= 30.5) {
					inatt = Math.max(0, Math.min(inatt, 30.0));
					break;
				}

				Log.d("Set Input Attenuator: " + inatt);
				ConnectionManager.sendCommand(Board.Both, Cmd.IN_ATT, String.format("%.1f", inatt));
				sleepMs(200);

				double[][][] tempData = readTimeSamples(pSamples, 2, 2);
				if (checkStopMeasurement(baseProcess)) {
					return;
				}
				//show the time trace for the current attenuation
				ConfigManager.setTimeTrace(tempData[0], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 1);
				if (config.xCorr())
					ConfigManager.setTimeTrace(tempData[1], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax, 2);

				amPeak1 = 0;
				amPeak2 = 0;
				for (int i = 0; i < tempData[0][1].length; ++i) {
					amPeak1 += tempData[0][1][i];
					amPeak2 += tempData[1][1][i];
				}
				amPeak1 /= (double) tempData[0][1].length;
				amPeak2 /= (double) tempData[1][1].length;
				Log.i("AM Peak  Levels =" + amPeak1 + " and " + amPeak2);
				if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F ||
						ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_1B){
					//remove the measured zero level
					amPeak1-=zero1;
					amPeak2-=zero2;
					// Turns the averaged level into dBm as 10*log10(10*V^2); for example 0.1 V
					// gives 10*log10(0.1) = -10 dBm. A level of exactly 0 gives -Infinity, which
					// is below every window and lowers the attenuation.
					beat1 = 10.0 * Math.log10(amPeak1*amPeak1 * 10.0);
					beat2 = 10.0 * Math.log10(amPeak2*amPeak2 * 10.0);
					Log.d("Beat=" + beat1 + " dBm with Att=" + inatt + " dB");
					// These boards accept -50 to 5 dBm; above the window the attenuation rises by
					// 0.5 dB, and below it the attenuation falls.
					if (beat1 > -50.0 && beat1 < 5.0)
						break;
					else {
						if (beat1 > -5.0)
							inatt += 0.5;
						else
							inatt -= 0.5;
					}

				}else {
					beat1 = 10.0 * Math.log10(amPeak1*amPeak1 * 10.0);
					beat2 = 10.0 * Math.log10(amPeak2*amPeak2 * 10.0);

					Log.d("Beat=" + beat1 + " dBm with Att=" + inatt + " dB");
					// Other boards need -20 to -5 dBm: -3 dBm raises the attenuation by 0.5 dB,
					// -25 dBm lowers it, and -10 dBm ends the search.
					if (beat1 > -20.0 && beat1 < -5.0)
						break;
					else {
						if (beat1 > -5.0)
							inatt += 0.5;
						else
							inatt -= 0.5;
					}
				}
			} while (true);

			config.phn.attenuation = inatt;
			ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A");

			ConfigManager.printMessage(eStat.DONE_DETECT_AM_PEAK, Board.A, config.frequency, ConnectionManager.getCurrentGain(), beat1);
			if (config.xCorr())
				ConfigManager.printMessage(eStat.DONE_DETECT_AM_PEAK, Board.B, config.frequency, ConnectionManager.getCurrentGain(), beat2);
			Log.d("peak: %.5fV, beat: %.2fdBm\n", amPeak1, beat1);

			//high pass to remove DC
			ConnectionManager.sendCommand(Board.Both, Cmd.HIGHPASS, "1");
			sleepMs(700);

			// Gain is adjusted only after the attenuation is fixed and the high pass is on.
			adjustGain(Board.Both, new MeasurementSettings(pSamples, 1, 2));

			ConfigManager.setCalTable(ConnectionManager.getCalibrationTable(false));
			double mirrorCorrection = 6.0d;
			levelAdjust = true;
			// Offset per board = beat level + 6 dB mirror correction + that board's calibration;
			// for example a beat of -10 dBm with calibration 0 gives -4.
			levelAdjustment[0] = beat1 + mirrorCorrection + ConfigManager.calibrationAMA;
			levelAdjustment[1] = beat2 + mirrorCorrection + ConfigManager.calibrationAMB;

			double[][] measData = null;
			// Plot
			APAxes axes = new APAxes(xL, yL, eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, null, null);
			PlotInfo pi = new PlotInfo(0, 0, ConfigManager.beatPower,
					config.nIter, config.nIter, axes);

			// Board B is read only when cross-correlation is on.
			measData = readFFTSamples(config.xCorr() ? Board.Both : Board.A, false, pi);

			if (checkStopMeasurement(baseProcess)) return;

			ConfigManager.setTrace(measData, pi, spurList);
		} catch (IOException e) {
			//connection errors end the measurement
			Log.i("AM-Measurement connection error: " + e.getMessage());
			// A connection failure marks the run unsuccessful and reports the elapsed time; the
			// finally block still re-enables the GUI.
			measSuccessful = false;
			ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis() - start);
			return;
		} finally {
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
			ConfigManager.setShadowTrace(null, eUnit.dBc_p_Hz);
		}

		// Reached only after the trace is set; stop requests return earlier and skip the final
		// status message.
		measSuccessful = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis() - start);
	}

}
