/*
 * Runs two automated sweeps that drive the selected APSIN signal generator through
 * ConnectionManager and read back the instrument's own power and counter values, and also prepares
 * the device before the inherited full measurement. powerCal walks upward in frequency with an
 * adaptive step. At each point it fits a straight line from raw reading to set power and collects
 * the coefficients into a calibration list and a text table. sensitivityRFTest finds, for each of
 * 150 log-spaced frequencies, the lowest generator power at which the counter reads the set
 * frequency. Both sweeps mute printing, plot live time traces, save a PNG and restore the
 * generator, printing and connection in finally blocks.
 */
package dorrito.apph.meas.measurements;

import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.util.Arrays.copyOf;

import dorrito.apph.config.CalibManager;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.PowerCalibManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.gui.Gui;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.ArrayUtils;
import org.jfree.data.Range;

public class PhNTestMeasurement extends PhNMeasurement {
	
	public PhNTestMeasurement(MeasurementCommunication _parent) {
		super(_parent);
	}
	
	/**
	 * initializes the device before running the measurement
	 */
	@Override
	public void measureFull(boolean baseProcess) {
		try {
			// An IOException here is only logged, and the inherited measurement still runs
			// afterwards.
			initializeDevice(ConnectionManager.Board.Both);	
		} catch (IOException e) {
			Log.exception(e);
		}
		super.measureFull(baseProcess);
	}
	
	/* Algorithm for automated power calibration measurement with APSIN */
	private static final APAxes axes = new APAxes("Frequency", 
			"Coefficients",
			eUnit.Hz, eUnit.NO_UNIT, eScale.LOG, eScale.LIN, null, null);

	@SuppressWarnings("static-access")
	public void powerCal() {
		Log.d("powerCal");
		// If no valid generator is selected, the user is asked to pick one once; a second invalid
		// result shows an error and aborts.
		if(Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
			Calibrator.userSelectAPSIN();
			if(Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
				JOptionPane.showMessageDialog(Gui.gui, "No APSIN selected in '4. Cal:FINAL' selected", "No APSIN", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		APDevice dev = Calibrator.selectedAPSIN;
		ConnectionManager.setAPSIN(dev.getIPAddressAsString(), 1e8, 0, true);
		ArrayList<double[]> list = new ArrayList<double[]>();
		try {
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
			if(dev != null && dev.isValid()) {
				Config config = ConfigManager.getConfig();
				// YES replaces the stored power calibration with an identity table, NO keeps the
				// current one, and Cancel or closing the dialog returns. The finally block still
				// restores the generator and GUI in every case.
				int ret = JOptionPane.showConfirmDialog(Gui.gui, "Do you want to clear the power calibration on the instrument?", "Cleared power calibration needed", JOptionPane.YES_NO_CANCEL_OPTION);
				if(ret == JOptionPane.YES_OPTION) {
					Calibration cal = new Calibration(ConnectionManager.getCalibrationTable(false));
					ArrayList<double[]> powerCal = new ArrayList<double[]>();
					// Entries have the same form as the list entries built later (frequency,
					// negated offset, slope), so offset 0 and slope 1 at 1 MHz and 30 GHz map
					// readings one to one.
					powerCal.add(new double[]{1e6,0,1});
					powerCal.add(new double[]{3e10,0,1});
					cal.setPowerCal(powerCal);
					ConnectionManager.sendCalibrationTable(cal.convertToString(false), false);
				} else if(ret != JOptionPane.NO_OPTION)
					return;
				List<double[]> dataPoints = new ArrayList<double[]>();
				double step = 0.1;
				config.autoFreq = false;
				ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
				ThreadManager.clearMeasurementQueue();
				ConfigManager.enablePrinting(false);
				// Input attenuation is zeroed on both boards, and the config value too when auto
				// attenuation is on, so raw readings are taken unattenuated.
				ConnectionManager.sendCommand(Board.Both, Cmd.IN_ATT, "0");
				if(ConfigManager.getConfig().phn.autoAtt)
					ConfigManager.getConfig().phn.attenuation = 0;
				ConnectionManager.sendCommand(Board.Both, Cmd.RF, "OFF");
				// Empties the text table so that addPointToList builds it fresh for this sweep.
				PowerCalibManager.setCurrentCalibrationString("");
				double f = 4e6;
				double[] item = createItem(f);
			    // On the first pass lastItem is the same array as item, so calibrateOne reproduces
			    // item[1] exactly and both deltas are 0, which means the first point is always
			    // accepted.
			    double[] lastItem = item;
			    double fmax = ConnectionManager.getCurrentDevice().getMaxPowerFrequency();
				ConnectionManager.sendCommand(Board.A, Cmd.SELECT_ANALOG_BOARD, "A");
				List<Double> fList = new ArrayList<Double>();
				List<Double> aList = new ArrayList<Double>();
				List<Double> bList = new ArrayList<Double>();
				while(!checkStopMeasurement(true)) {
					ConnectionManager.sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", item[0]));
				    ConnectionManager.sendCommand(Board.A, Cmd.IN_ATT, "0");
				    fillInRawPowerMeasurements(dev, item);
				    insertCalibration(item);
				    // Each delta checks how far the previous point's fit, applied to this point's
				    // raw reading, lands from the power actually set. A value above THRESH (0.5)
				    // means the fit changes too fast between the two frequencies.
				    double delta1 = abs(item[1]-calibrateOne(item[3], lastItem));
				    double delta2 = abs(item[2]-calibrateOne(item[4], lastItem));
				    // adapt the frequency step: shrink and retry while the previous calibration deviates, grow otherwise
				    if(step == LOW && (delta1 > THRESH || delta2 > THRESH)) {
				    	;//dont change step
				    } else if(step > LOW && (delta1 > THRESH || delta2 > THRESH)) {
				      // Example: at step 0.1 with a delta of 0.8, the step becomes 0.05 and the
				      // point is re-measured at lastItem[0]*1.05. At LOW (0.001) the deviating
				      // point is accepted anyway.
				      step /= FACTOR;
				      if(step < LOW)
				    	  step = LOW;
				      item = createItem(lastItem[0]*(1+step));
				      continue;
				    } else {
				      // Accepted points double the step, capped at HIGH, so 0.1 stays 0.1.
				      step *= FACTOR;
				      if(step > HIGH)
				    	  step = HIGH;
				    }
				    Log.i("  INSERT at %5.3f MHz: > step = %.2f / cal: %.1fdBm(%.2fdB) // %.1fdBm(%.2fdB)  a=%.2f b=%.2f", 
				    			item[0]/1e6, step, calibrateOne(item[3], lastItem), delta1, calibrateOne(item[4], lastItem), delta2, item[5], item[6]);
				    dataPoints.add(item);
				    addPointToList(item);
				    list.add(new double[]{item[0], item[5], item[6]});
					fList.add(item[0]);
					aList.add(item[3]);
					bList.add(item[4]);
				    // The first accepted point above the device's maximum power frequency ends the
				    // sweep. The coefficient list goes to Calibrator and the chart is saved.
				    if(item[0] > fmax) {
				      dataPoints.add(item);
				      addPointToList(item);
					  Calibrator.setPowerCal(list);
				      Log.i("%d points added to calibration", dataPoints.size());
					  ConfigManager.saveTimeChartToPNG(OEMManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "powerCalibration.png"));
				      return;
				    }
				    lastItem = item;
				    item = createItem(item[0]*(1+step));
					// The traces are rebuilt from every accepted point on each pass, so the chart
					// always shows the whole sweep so far.
					double[][] dataA = {ArrayUtils.toPrimitive(fList.toArray(new Double[fList.size()])), ArrayUtils.toPrimitive(aList.toArray(new Double[aList.size()]))};
					double[][] dataB = {dataA[0], ArrayUtils.toPrimitive(bList.toArray(new Double[bList.size()]))};
					ConfigManager.setTimeTrace(dataA, axes, 0, 0, 1);
					ConfigManager.setTimeTrace(dataB, axes, 0, 0, 2);
				  }
			}
		} finally {
			if(Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid())
				ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 1e8, 0, false);
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
			ConfigManager.enablePrinting(true);
			ConnectionManager.closeAPSIN();
		}
	}
	
	// internal helpers
	private final static double LOW = 0.001, HIGH = 0.100, FACTOR = 2, THRESH = 0.5;
	
	private static double calibrateOne(double p, double[] item) {
		  // Returns a + b*p, because item[5] holds -a, which turns a raw reading into the set
		  // power.
		  return -item[5] + item[6] * p;
	}
	
	private static double[] createItem(double f) {
		// Layout: [0] frequency, [1] first set power, [2] second set power 10 higher, [3] and [4]
		// raw readings at those powers, [5] negated offset, [6] slope.
		return new double[]{f, getPow(f), getPow(f)+10,0,0,0,0};
	}
	
	private static double getPow(double frequency) {
		return 0;
	}

	// linear fit through the two measured points (set power vs. raw reading)
	private void insertCalibration(double[] item) {
		// Slope is the change in set power per change in raw reading. Example: settings 0 and 10
		// read as -3 and 6 give b=10/9≈1.11 and a=0-(-3)(1.11)≈3.33. Equal readings divide by
		// zero, and that case falls back to a=0, b=0.5.
		double b = (item[2]-item[1]) / (item[4]-item[3]);
		double a = item[1] - item[3] * b;
		if(Double.isInfinite(a) || Double.isInfinite(b) ||
			Double.isNaN(a) || Double.isNaN(b)) {
		    a = 0;
		    b = 0.5;
		  }
		item[5] = -a;
		item[6] = b;
	}
	
	private static  double getCableLoss(double f) {
		return 0;
	}

	private void addPointToList(double[] item) {
		boolean CORRECT_CABLE = false;
		String currentText = PowerCalibManager.getCurrentCalibrationString();
		// Appends one line "frequency;-a;b", with frequency rounded to whole hertz and
		// coefficients to two decimals.
		StringBuffer toAdd = new StringBuffer(String.format("%.0f",item[0]));
		double corr = 0;
		toAdd.append(String.format(";%.2f;%.2f", item[5] + corr,item[6]));
		PowerCalibManager.setCurrentCalibrationString(String.format("%s%s\n", currentText, toAdd.toString()));
	}

	private void fillInRawPowerMeasurements(APDevice dev,
			double[] item) {
		ConfigManager.getConfig().frequency = item[0];
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		final int pauseMs = 300;
		final int nAvg = 10;
		ConnectionManager.setAPSIN_Frequency(dev.getIPAddressAsString(), item[0],item[1]);
		sleepMs(pauseMs);
		double avg = -100, val=0;
		boolean valid = false;
		// Reads until two consecutive values differ by less than 0.1, with at most 10 reads 100 ms
		// apart, and keeps the last value. A failed first query returns -100, which matches the
		// starting value and ends the loop at once.
		for(int i = 0; i < nAvg && !valid; i++) {
			val = getPoweruncalibrated();
			sleepMs(pauseMs/3);
			valid = abs(val-avg) < 0.1;
			avg = val;
		}
		item[3] = avg;
		ConnectionManager.setAPSIN_Power(dev.getIPAddressAsString(), item[2]);
		sleepMs(pauseMs);
		avg = -100;
		valid = false;
		for(int i = 0; i < nAvg && !valid; i++) {
			val = getPoweruncalibrated();
			sleepMs(pauseMs/3);
			valid = abs(val-avg) < 0.1;
			avg = val;
		}
		item[4] = avg;
		Log.i("TEST %5.3f MHz: 	% 5.1fdBm ->% 7.1fdBm 	% 5.1fdBm ->% 7.1fdBm", 
			      item[0]/1e6, item[1], item[3], item[2], item[4]);
	}

	private double getPoweruncalibrated() {
		// A null, empty or unparsable reply is reported as -100.
		String resp = ConnectionManager.sendQuery(Query.POW, null);
		if(resp != null && !resp.isEmpty()) {
			try {
				return Double.parseDouble(resp);
			} catch(NumberFormatException e) {
				return -100;
			}
		}
		return -100;
	}
	
	/* Algorithm for automated RF Sensitivity Measurement */	
	@SuppressWarnings("static-access")
	public void sensitivityRFTest() {
		Log.d("RF Sensitivity Measurement");
		try {
			if(Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
				Calibrator.userSelectAPSIN();
				if(Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
					JOptionPane.showMessageDialog(Gui.gui, "No APSIN selected in '4. Cal:FINAL' selected", "No APSIN", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			APDevice dev = Calibrator.selectedAPSIN;
			double fmax = 7e9;
			final int points = 150;
			if(ConnectionManager.getCurrentDevice().isAPPH20G())
				fmax = 20.5e9;
			double[] testF = new double[points];
			double[] rfSend = new double[testF.length];
			double[] powerDetect = new double[testF.length];
			// The factor makes the grid geometric, with its last entry at fmax. Example: 7 GHz / 5
			// MHz = 1400, ln 1400 ≈ 7.24, divided by 149 and exponentiated gives ≈1.0498 per step.
			double f = 5e6f, fac = exp(log(fmax/f)/(testF.length-1));
			ConnectionManager.setAPSIN(dev.getIPAddressAsString(), f, 0, true);
			for(int i = 0; i < testF.length; i++) {
				testF[i] = f;
				f = f * fac;
				rfSend[i] = 0;
				powerDetect[i] = 0;
			}
			ConfigManager.getConfig().autoFreq = true;
			ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
			ThreadManager.clearMeasurementQueue();
			ConfigManager.enablePrinting(false);
			double lastpower = -15, p1 = 0;
			ConnectionManager.setAPSIN(dev.getIPAddressAsString(), 1e8, lastpower, true);
			for(int j = 0; j < testF.length; j++) {
				if(checkStopMeasurement(true))
					return;
				boolean found = false;
				ConnectionManager.sendCommand(Board.Both, Cmd.IN_ATT, "32");
				ConnectionManager.setAPSIN_Frequency(dev.getIPAddressAsString(), testF[j],lastpower);
				double f1 = 0;
				APAxes timeAxis = new APAxes("Frequency", 
						"Sensitivity",
						eUnit.Hz, eUnit.dB, eScale.LOG, eScale.LIN, new Range(5e6,fmax), null);
				// Power rises in 1 dB steps from lastpower up to 0 until the counter is within
				// 0.1% of the target. rfSend then holds the power that locked, or 0 if none did.
				for(double power = lastpower; power <= 0 && !found; power+=1.0) {
					ConnectionManager.setAPSIN_Power(dev.getIPAddressAsString(), power);
					for(int count = 0; count < 1 && !found; count++) {
						f1 = readCounter();
						found = abs((f1-testF[j]) / testF[j]) < 0.001;
						p1 = readPower();
					}
					if(found)
						printAnyway(String.format("found f=%.6f MHz, p=%.1f dBm (set %.1f dBm)", f1/1e6, p1, power));
					if(found)
						lastpower = power-1;
					rfSend[j] = power;
					if(found) {
						// After a lock, the generator is set to 0 and given 200 ms before the
						// power reading that feeds the detector trace.
						ConnectionManager.setAPSIN_Power(dev.getIPAddressAsString(), 0);
						sleepMs(200);
						f1 = readCounter();
						p1 = readPower();
						Log.i(String.format("found f=%.6f MHz, p=%.1f dBm (set %.1f dBm)", f1/1e6, p1, 0.0));
						powerDetect[j] = p1;
					}
				}
				double[][] data1 = null, data2 = null;
				// Certificate mode 0 draws both traces, 1 only sensitivity, 2 only the power
				// detector; each trace holds the points up to and including j.
				if(CalibManager.getCertMeas() == 0 || CalibManager.getCertMeas() == 1)
					data1 = new double[][] {copyOf(testF,j+1), copyOf(rfSend,j+1)};
				if(CalibManager.getCertMeas() == 0 || CalibManager.getCertMeas() == 2) {
					// The index is capped at the grid point nearest 10 GHz, so this trace stops
					// there even when the sweep goes on to 20.5 GHz.
					final int ind = Math.min(j+1, Helper.findNearestIndex(testF, 10e9)); // power detector trace only up to 10 GHz
					data2 = new double[][] {copyOf(testF, ind), copyOf(powerDetect, ind)};
				}
				ConfigManager.setTimeTrace(data1, timeAxis, -25, 5, 1);
				ConfigManager.setTimeTrace(data2, timeAxis, -25, 5, 2);
				if(!found)
					printAnyway(String.format("    FREQUENCY SEARCH FAILED %s", Helper.freq2Str(testF[j])));
			}
			ConfigManager.saveTimeChartToPNG(OEMManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "genericCalCertificate/plot_rfSens.png"));
		} finally {
			if(Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid())
				ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 1e8, 0, false);
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
			ConfigManager.enablePrinting(true);
			ConnectionManager.closeAPSIN();
		}
	}

	private void printAnyway(String message) {
		// Turns printing on just for this message and then off again, since both sweeps keep
		// printing disabled until their finally block.
		ConfigManager.enablePrinting(true);
		ConfigManager.printRawMessage(message);
		ConfigManager.enablePrinting(false);
	}
	
}
