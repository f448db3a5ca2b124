/*
 * Runs a calibration of each board's tuning sensitivity in Hz/V and shows the sweep on a chart.
 * The start button starts a worker thread that runs performCalibration. That method stops the
 * periodic measurement thread, tunes the external APSIN and both boards to 100 MHz, and calls
 * measSensitivity for board A and then board B. It then calls measPPM, stores the results in the
 * single-calibration array, sends them with sendSensitivity and saves the chart. measSensitivity
 * steps VTUNE and gets each beat frequency through readFreq, which decodes raw samples from
 * readTimeSamples. The static running flag is shared by the threads and is both the busy marker
 * and the stop request. The text fields carry the results from one step to the next.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.data.calibration.SensitivityCalibratorManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Tab with a chart of beat frequency against tune voltage and the fields that hold the A and B
 * results. The calibration runs off the Swing event thread.
 */
public class SensitivityCalTab extends Tab {
	private static final long serialVersionUID = 5324629655473262746L;
	
	//Panels
	private JPanel calPanel;
	/**
	 * Created once in getSensPlotPanel; its size at the end of a run sets the size of the saved
	 * PNG.
	 */
	private JPanel timePanel;

	//Time-domain plots
	private XYSeries timeASeries;
	private XYSeries timeBSeries;

	//Components
	private JTextField sensAText;
	private JTextField sensBText;
	private JTextField freqText;
	private JTextField ppmText;
	/**
	 * Reads "Stop" while a calibration runs; a second click clears running instead of starting a
	 * new run.
	 */
	private JButton startButton;
	
	private JFreeChart timeChart;
	
	
	public SensitivityCalTab(Gui gui) {
		super(gui);
		adaptGUI();
	}

	/**
	 * Clears the tab and adds the cached calibration panel, so calling this again does not rebuild
	 * the components.
	 */
	private void adaptGUI() {
		removeAll();
		
		add(getCalibrationPanel(), "grow, push");
	}

	/**
	 * The panel is built on first call only. It calls getSensPlotPanel, which also registers the
	 * plot series with SensitivityCalibratorManager.
	 */
	private JPanel getCalibrationPanel() {
		if (calPanel == null) {
			calPanel = new JPanel(new MigLayout("insets 5", "", ""));
			
			//Initialize components
			sensAText = new JTextField("200");
			sensAText.setHorizontalAlignment(JTextField.RIGHT);
			sensBText = new JTextField("200");
			sensBText.setHorizontalAlignment(JTextField.RIGHT);
			// The "tbd" placeholders are replaced by measPPM; freqText is disabled, so it only
			// displays a value.
			freqText = new JTextField("tbd");
			ppmText = new JTextField("tbd");
			freqText.setEnabled(false);
			startButton = new JButton("Start Calibration");
			

			//Add components
			calPanel.add(getSensPlotPanel(), "grow, push, spanx, wrap");

			calPanel.add(new JLabel("Sensitivity A"), "right");
			calPanel.add(sensAText, "w 120!");
			calPanel.add(new JLabel("Hz/V @ 100MHz"), "wrap");

			calPanel.add(new JLabel("Sensitivity B"), "right");
			calPanel.add(sensBText, "w 120!");
			calPanel.add(new JLabel("Hz/V @ 100MHz"), "wrap");
			
			calPanel.add(new JLabel("Frequency"), "right");
			calPanel.add(freqText, "grow");
			calPanel.add(new JLabel("MHz"), "wrap");
			
			calPanel.add(new JLabel("->"),"right");
			calPanel.add(ppmText, "grow");
			calPanel.add(new JLabel("ppm"),"wrap");
			
			calPanel.add(startButton, "growx, push, span, top, wrap");

			//Add listener
			startButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Device I/O and sleeps run on their own thread so the GUI stays responsive. A
					// click during a run starts a thread that only clears running, and the sweep
					// loops poll that flag to stop.
					new Thread(new Runnable() {
						@Override
						public void run() {
							performCalibration();
						}
					}, "SensitivityCalibrationDialog.measureButton").start();
				}
			});
		}
		return calPanel;
	}
	
	/**
	 * Static and volatile so the click threads and the calibration thread see the same value; it
	 * is set only after the measurement thread has stopped.
	 */
	private static volatile boolean running = false;
	private void performCalibration() {
		if (running) {
			running = false;
			return;
		}
		// Keeps periodic measurements from restarting while the calibration is active. The outer
		// finally always clears it.
		ThreadManager.periodicMeasurementsBlocked = true;

		// Each loop pass sends a priority STOP and sleeps 50 ms. The break happens once count
		// reaches 0 before the decrement, so there are at most 21 passes, about one second. If the
		// thread still runs after that, the method gives up through the finally blocks.
		int count = 20;
		try {
			/////////////////////
			// Stop measurement thread and wait until it responds
			/////////////////////
			while (ThreadManager.isMeasurementRunning()) {
				ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}
				Log.i("waiting to stop measurement thread");
				if (count-- <= 0) {
					break;
				}
			}
			if (ThreadManager.isMeasurementRunning()) {
				return;
			}

			/////////////////////
			// Load references and enable them
			/////////////////////
			final Config config = ConfigManager.getConfig();
			ConnectionManager.enableReference(config.phn.references[0]);
			ConnectionManager.enableReference(config.phn.references[1]);

			/////////////////////
			// If calibration thread is already running, stop and exit
			/////////////////////
			if (running) {
				running = false;
				ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
				return;
			} else {
				running = true;
				startButton.setText("Stop");
			}

			// This inner finally resets the flag and the button text on every exit path, including
			// cancel and the early returns below.
			try {
				/////////////////////
				//Disable buttons and mark program as busy
				/////////////////////
				ThreadManager.addGuiRequest(eGuiRequest.STARTED_MEASUREMENT);
				ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);

				/////////////////////
				// If reference synthesizer is not set, ask user
				/////////////////////
				if(Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
					Calibrator.userSelectAPSIN();
					
					//Still no selected device --> exit
					if(Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
						JOptionPane.showMessageDialog(Gui.gui, "No APSIN selected in '4. Cal:FINAL' selected", "No APSIN", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				
				/////////////////////
				// Clean ppm cal, if user wills it
				/////////////////////
				int ret = JOptionPane.showConfirmDialog(Gui.gui, "Do you want to clear the ppm calibration on the instrument?", "Cleared ppm calibration needed", JOptionPane.YES_NO_CANCEL_OPTION);
				// YES reads the instrument's table, resets it with initSingleCalibration and
				// writes it back. NO leaves it unchanged. Cancel, or closing the dialog, aborts
				// the run.
				if(ret == JOptionPane.YES_OPTION) {
					Calibration cal = new Calibration(ConnectionManager.getCalibrationTable(false));
					cal.initSingleCalibration();
					ConnectionManager.sendCalibrationTable(cal.convertToString(false), false);
				} else if(ret == JOptionPane.NO_OPTION) {
					//keep the current ppm calibration
				} else {
					return;
				}
				
				/////////////////////
				// Turn on outputs
				/////////////////////
				ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 1e8, 0.0, true);
				ConfigManager.getConfig().frequency = 1e8;
				ConfigManager.beatValid = true;
				ConnectionManager.sendCommand(Board.Both, Cmd.FREQ, "100e6");
				ConnectionManager.sendCommand(Board.Both, Cmd.RF, "ON");
				

				Log.i("A Board");
				measSensitivity(Board.A);
				// running is false here if the user pressed Stop or measSensitivity hit an
				// IOException, so the rest is skipped.
				if (!running) {
					return;
				}

				Log.i("B Board");
				measSensitivity(Board.B);
				if (!running) {
					return;
				}

				measPPM();

				// The results are read back from the text fields. A fallback of -1 for a
				// sensitivity makes sendSensitivity skip sending. Index 7 is ppm and indices 8 and
				// 9 are the A and B sensitivities, the same layout that measPPM and
				// sendSensitivity use.
				double sensA = Helper.parseDouble(sensAText.getText(), -1.0);
				double sensB = Helper.parseDouble(sensBText.getText(), -1.0);
				double ppm = Helper.parseDouble(ppmText.getText(), 0.0);
				Calibrator.setSingleCal(new double[]{0.0, 0.0, 1.0, 1.0, 1.0, 1.0, 1.0, ppm, sensA, sensB});
				sendSensitivity();
				
				//Store
				getPlotPanel().saveChartToFile_png(new File(OEMManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "intSens.png")), timeChart, timePanel.getSize());
			} finally {
				ThreadManager.addGuiRequest(eGuiRequest.STOPPED);
				running = false;
				startButton.setText("Start Calibration");
			}

		} finally {
			// Switch off generators
			if(Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid()) {
				// The APSIN output is switched off and its connection closed even after a failure
				// or cancel, and the GUI and periodic measurements are re-enabled.
				ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 1e8, 0.0, false);
			}

			ThreadManager.periodicMeasurementsBlocked = false;
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
			ConnectionManager.closeAPSIN();
		}
	}

	/**
	 * Averages five board A frequency readings. Each reading triggers FREQ_EXEC and then queries
	 * CALC_FREQ, and a reply that does not parse counts as 100e6. The result is shown in MHz with
	 * six decimals, so 100000012.3 Hz shows as "100.000012". The ppm field is set to 0.0 and index
	 * 7 of an existing single-cal array is set to 0. On an exception the ppm field turns red. It
	 * does nothing when the instrument is not connected.
	 */
	private void measPPM() {
		if (!ConnectionManager.isConnected()) {
			return;
		}

		try {
			double freq = 0;
			final int nAvg = 5;
			for (int i = 0; i < nAvg; i++) {
				ConnectionManager.sendCommand(Board.A, Cmd.FREQ_EXEC, "");
				final String result = ConnectionManager.sendQuery(Query.CALC_FREQ, null);
				freq += Helper.parseDouble(result, 100e6);
			}
			freq /= nAvg;
			double ppm = 0.0;

			if (Calibrator.getSingleCal() != null) {
				Calibrator.getSingleCal()[7] = 0;
			}

			freqText.setText(String.format("%.6f", freq / 1e6));
			ppmText.setText(String.format("%.1f", ppm));
			ppmText.setBackground(new JTextField().getBackground());
		} catch (Exception ox) {
			Log.exception(ox);
			ppmText.setBackground(Color.red);
		}
	}

	/**
	 * Built once. Each series keeps at most 1024 points, and JFreeChart drops the oldest point
	 * when a new one exceeds the limit. The series are handed to SensitivityCalibratorManager,
	 * which is what plotData1 and plotData2 act on.
	 */
	public JPanel getSensPlotPanel() {
		if(timePanel == null) {
			//Initialisations
			timePanel = new JPanel();

			// Creating Series for Time Domain
			timeASeries = new XYSeries("Time Series 1");
			timeASeries.setMaximumItemCount(1024);
			timeBSeries = new XYSeries("Time Series 2");
			timeBSeries.setMaximumItemCount(1024);

			//Add series to collection
			XYSeriesCollection timeData = new XYSeriesCollection();
			try {
				timeData.addSeries(timeASeries);
				timeData.addSeries(timeBSeries);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			
			//Initialize chart
			timeChart = ChartFactory.createXYLineChart("",
					"", "",
					timeData, PlotOrientation.VERTICAL, true,
					true, false);
			
			//Time domain axes
			NumberAxis timeXAxis = new NumberAxis("Voltage [V]");
			// The domain axis is voltage and the range axis is beat frequency, auto-ranged so each
			// sweep fits.
			NumberAxis timeYAxis = new NumberAxis("Beat Frequency [Hz]");
			timeYAxis.setAutoRange(true);
			timeChart.getXYPlot().setDomainAxis(timeXAxis);
			timeChart.getXYPlot().setRangeAxis(timeYAxis);
			
			//Time domain plot
			timePanel.setLayout(new BorderLayout());
			timePanel.add(new ChartPanel(timeChart), BorderLayout.CENTER);			
			
			//Register at SensitivityCalibratorManager
			SensitivityCalibratorManager.registerSeries(timeASeries, timeBSeries);
		}
		
		return timePanel;
	}

	/**
	 * A value of zero or less leaves the field as it is. Board.Both updates both fields with one
	 * decimal.
	 */
	private void setSensitivity(Board board, double sens) {
		if (sens <= 0.0) {
			return;
		}
		if (board.contains(Board.A)) {
			sensAText.setText(String.format("%.1f", sens));
		}
		if (board.contains(Board.B)) {
			sensBText.setText(String.format("%.1f", sens));
		}
	}

	protected void measSensitivity(Board board) {
		if (!ConnectionManager.isConnected()) {
			return;
		}
		
		final Config config = ConfigManager.getConfig();
		
		// The sweep covers the device's IS voltage range shrunk by 5 V on each side. With a device
		// range of 0 to 30 V it runs from 5 to 25 V in steps of 0.5 V, so N = 20/0.5 + 1 = 41
		// points.
		final double vTuneMin = ConnectionManager.getCurrentDevice().getMinISVolt() + 5;
		final double vTuneMax = ConnectionManager.getCurrentDevice().getMaxISVolt() - 5;
		double outSens = 0.0;
		final double Nsteps = 40;
		final double tuneStep = (vTuneMax - vTuneMin) / Nsteps;
		final int N = (int) ((vTuneMax - vTuneMin) / tuneStep) + 1;

		// factor moves with the acquisition size: it doubles whenever div or samples doubles and
		// halves when they shrink. The cap of 2048 allows five doublings from 64.
		int factor = 64;
		double[] volt = new double[N];
		double[] freq = new double[N];

		int div = 8;
		double fCarrier = 100e6;
		int samples = (int) Math.pow(2, 10);

		try {
			// Both boards are configured every time, while only the selected board gets the PN
			// path, the starting VTUNE, 60 dB LNA gain and the carrier frequency.
			initializeDevice(Board.Both);


			if (board.contains(Board.A)) {
				ConnectionManager.setPath(Board.A, Cmd.PN);
				ConnectionManager.sendCommand(Board.A, Cmd.VTUNE, String.format("%.1f", vTuneMin));
				ConnectionManager.sendCommand(Board.A, Cmd.LNA_GAIN, String.format("%.1f", 60d));
				ConnectionManager.sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", fCarrier));
			}
			if (board.contains(Board.B)) {
				ConnectionManager.setPath(Board.B, Cmd.PN);
				ConnectionManager.sendCommand(Board.B, Cmd.VTUNE, String.format("%.1f", vTuneMin));
				ConnectionManager.sendCommand(Board.B, Cmd.LNA_GAIN, String.format("%.1f", 60d));
				ConnectionManager.sendCommand(Board.B, Cmd.FREQ, String.format("%.0f", fCarrier));
			}


			//////////
			// Find the best start point
			//////////
			double[] temp = readFreq(board, samples, div, false, 0);

			if (temp == null) { return; } //Only happens if no device

			Log.i("trying to find beat " + temp[1]);
			while (temp[1] < 0) {
				if (!running) { return; }
				if (div < 256) {
					div = 2 * div;
				} else {
					if (samples < (int) Math.pow(2, 20)) {
						samples = 2 * samples;
					} else {
						Log.i("no beat found --> return with old value ");
						setSensitivity(board, outSens);	

						//Reset Reference-Synthesizers
						if(!board.contains(Board.A)){ 
							ConnectionManager.enableReference(config.phn.references[0]); 
						}
						if(!board.contains(Board.B)){
							ConnectionManager.enableReference(config.phn.references[1]);
						}

						return;
					}
				}
				temp = readFreq(board, samples, div, false, 0);
				if (temp == null) { return; }
			}

			//////////////
			// Double Check: determine frequency --> adjust DIV and Number of Samples
			//////////////
			freq[0] = temp[1];
			double minFreq1 = Double.MAX_VALUE;
			int index = 0;

			// Each step sets VTUNE and reads the beat. If no beat is found, div is raised while it
			// is below 128, then samples while below 2^15, as long as factor is below 2048. After
			// that a dummy value of 1 Hz and 1 period ends the inner loop.
			for (int i = 0; i < N; i++) {
				if (!running) { return; }

				volt[i] = vTuneMin + i * tuneStep;
				ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", volt[i]));
				double[] inFreq = readFreq(board, samples, div, false, 0);
				if (inFreq == null) { return; } //Only happens if no device

				while (inFreq[1] < 0) {
					if (factor < 2048) {
						if (div < 128) {
							factor = 2 * factor;
							div = 2 * div;
							inFreq = readFreq(board, samples, div, false, 0);
							if (inFreq == null) { return; } //Only happens if no device
						} else if (samples < (int) Math.pow(2, 15)) {
							samples = 2 * samples;
							factor = 2 * factor;
							inFreq = readFreq(board, samples, div, false, 0);
							if (inFreq == null) { return; } //Only happens if no device
						} else {
							inFreq[1] = 1;
							inFreq[0] = 1;
						}
					} else {
						inFreq[1] = 1;
						inFreq[0] = 1;
					}
				}


				freq[i] = inFreq[1];

				// Spike rejection: a reading more than 5 times the previous one and above 1 kHz is
				// replaced by the previous value. For example, 200 Hz followed by 1500 Hz is
				// replaced by 200 Hz.
				if (i > 0) {
					if (freq[i] / freq[i - 1] > 5 && freq[i] > 1e3) {
						freq[i] = freq[i - 1];
					}
				}

				// Records the step with the lowest beat frequency; the slope is later taken around
				// this index.
				if (freq[i] < minFreq1) {
					minFreq1 = freq[i];
					index = i;
				}

				// When more than 5 periods were captured, samples is halved first, down to 1024,
				// and then div, down to 2, to keep later acquisitions short. The period count is
				// halved on each pass, so the loop always ends.
				while (inFreq[0] > 5 && factor > 1) {
					if (!running) { return; }
					if (samples > (int) Math.pow(2, 10)) {
						samples = samples / 2;
						factor = factor / 2;
					} else if (div > 2) {
						div = div / 2;
						factor = factor / 2;
					}
					inFreq[0] /= 2;
				}

				/////
				//update plot
				//////////
				double[][] tempPlot = new double[2][i + 1];
				for (int k = 0; k < tempPlot[0].length; k++) {
					tempPlot[0][k] = volt[k];
					tempPlot[1][k] = freq[k];
				}
				setPlotData(board, tempPlot);
			}

			ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 0.0d));
			ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", (vTuneMax + vTuneMin) * 0.5));


			///////////
			// Calculate sensitivity
			//////////
			if (index > 10 && index < (N - 10)) {
				outSens = freq[index - 10] + freq[index + 10];
				outSens /= volt[index + 10] - volt[index - 10];
				outSens += (freq[index - 9] + freq[index + 9]) / (volt[index + 9] - volt[index - 9]);
				outSens *= 0.5;
				Log.i(" Steps=%d index==%d df=%.1f  dV=%.1f  --> %.1f Hz/V", N, index, freq[index - 10] + freq[index
						+ 10], volt[index + 10] - volt[index - 10], outSens);
			} else {
				outSens = 300.0; // if no valid min in frequency step
			}

			// scale sensitivity @ 100 MHz
			outSens = outSens * 100e6 / fCarrier;

			// send sensitivity
			setSensitivity(board, outSens);

		} catch (IOException ox) {
			Log.exception(ox);
			running = false;
			return;
		}
	}

	
	
	/**
	 * The VTUNE_MIN and VTUNE_MAX limits from the config are sent to both boards every time. Only
	 * the boards in the selection get the internal reference, VTUNE 2.0 and RF on. Both boards get
	 * highpass, LNA gain and input attenuation set to 0 and OPEN mode, then the AD filter is set
	 * to 0, and noise averaging is set to 1 except on the 20G family.
	 */
	public void initializeDevice(Board board) throws IOException {
		final Config config = ConfigManager.getConfig();
		
		ConnectionManager.sendCommand(Board.A, Cmd.VTUNE_MIN, String.format("%.1f", config.phn.getvTuneMin(Board.A)));
		ConnectionManager.sendCommand(Board.A, Cmd.VTUNE_MAX, String.format("%.1f", config.phn.getvTuneMax(Board.A)));
		if (board.contains(Board.A)) {
			ConnectionManager.sendCommand(Board.A, Cmd.REF_SELECT, "INT");
			ConnectionManager.sendCommand(Board.A, Cmd.VTUNE, String.format("%.1f", 2.0));
			ConnectionManager.sendCommand(Board.A, Cmd.RF, "ON");
		}

		ConnectionManager.sendCommand(Board.A, Cmd.HIGHPASS, "0");
		ConnectionManager.sendCommand(Board.A, Cmd.LNA_GAIN, "0");
		ConnectionManager.sendCommand(Board.A, Cmd.IN_ATT, "0");
		ConnectionManager.sendCommand(Board.A, Cmd.MODE, "OPEN");

		ConnectionManager.sendCommand(Board.B, Cmd.VTUNE_MIN, String.format("%.1f", config.phn.getvTuneMin(Board.B)));
		ConnectionManager.sendCommand(Board.B, Cmd.VTUNE_MAX, String.format("%.1f", config.phn.getvTuneMax(Board.B)));
		if (board.contains(Board.B)) {
			ConnectionManager.sendCommand(Board.B, Cmd.REF_SELECT, "INT");
			ConnectionManager.sendCommand(Board.B, Cmd.VTUNE, String.format("%.1f", 2.0));
			ConnectionManager.sendCommand(Board.B, Cmd.RF, "ON");
		}

		ConnectionManager.sendCommand(Board.B, Cmd.HIGHPASS, "0");
		ConnectionManager.sendCommand(Board.B, Cmd.LNA_GAIN, "0");
		ConnectionManager.sendCommand(Board.B, Cmd.IN_ATT, "0");
		ConnectionManager.sendCommand(Board.B, Cmd.MODE, "OPEN");

		ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ADFILTER, "0");

		if (!(ConnectionManager.getCurrentDevice().isAPPH20GFamily())) {
			ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_AVG, "1");
		}
	}

	/**
	 * Board A data goes to the first series and board B data to the second; Board.Both would
	 * update both.
	 */
	private void setPlotData(Board board, double[][] tempPlot) {
		if (board.contains(Board.A)) {
			SensitivityCalibratorManager.plotData1(tempPlot);
		}
		if (board.contains(Board.B)) {
			SensitivityCalibratorManager.plotData2(tempPlot);
		}
	}

	/**
	 * @param samples
	 * @param div
	 * @param plot
	 * @return outData[0]=nPeriods
	 *         outData[1]=beatFreq
	 *         outData[2]=nPeriodsB
	 *         outData[3]=beatFreqB
	 * @throws IOException
	 */
	private double[] readFreq(Board board, int samples, int div, boolean plot, int domainToPlot) throws IOException {
		// Slots that stay at -1 mean no usable beat. Two channels are always read, so div 1 is
		// raised to 2. Hysteresis crossings use 80% of the ADC limits. The period count is
		// (crossings - 1) / 2 and must exceed 1. The frequency is 1/((dp - 1)·ds), where dp is the
		// mean period in samples. For example, 9 crossings spanning samples 0 to 400 give 4
		// periods and dp = 100, and with ds = 1e-5 s that is 1/(99·1e-5) ≈ 1010 Hz.
		double[] outData = new double[] { -1.0, -1.0, -1.0, -1.0, };
		int bSamples = samples;
		int nChan = 2;
		if (board.contains(Board.B)) {
			nChan = 2;
		}
		if (nChan == 2 && div == 1) {
			div = 2;
		}
		
		double[][][] temp = readTimeSamples(bSamples, div, nChan);

		if(temp == null) {return null;} //Only happens if no device
		double[][] beatDataA = null;
		if (board.contains(Board.A)) {
			beatDataA = temp[0];
		}
		double[][] beatDataB = null;
		if (board.contains(Board.B)) {
			beatDataB = temp[1];
		}

		double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		if (board.contains(Board.A)) {
			int[] zIndA = Helper.findAllZeroCrossings_hyst(beatDataA[1], 15,
					0.8 * ConnectionManager.getCurrentDevice().getMinADCVolt(),
					0.8 * ConnectionManager.getCurrentDevice().getMaxADCVolt());
			double nPeriodA = (zIndA.length - 1) / 2.0;
			if (nPeriodA > 1) {
				double dpA = (zIndA[zIndA.length - 1] - zIndA[0]) / nPeriodA;
				outData[0] = nPeriodA;
				outData[1] = 1.0 / ((dpA - 1) * ds);
			}
		}
		if (board.contains(Board.B)) {
			int[] zIndB = Helper.findAllZeroCrossings_hyst(beatDataB[1], 15,
					0.8 * ConnectionManager.getCurrentDevice().getMinADCVolt(),
					0.8 * ConnectionManager.getCurrentDevice().getMaxADCVolt());
			double[] extB = Helper.getExtremes(beatDataB[1], 1);
			double nPeriodB = (zIndB.length - 1) / 2.0;
			if (nPeriodB > 1.0) {
				double dpB = (zIndB[zIndB.length - 1] - zIndB[0]) / nPeriodB;
				outData[2] = extB[0] - extB[1];
				outData[2] = nPeriodB;
				outData[3] = 1.0 / ((dpB - 1) * ds);
			}
		}
		// For a request on B only, B's results are copied into slots 0 and 1 so callers can always
		// read those slots.
		if (board == Board.B) {
			outData[0] = outData[2];
			outData[1] = outData[3];
		}

		return outData;
	}

	/**
	 * div is kept at 1 or more and doubled until it reaches the channel count. Sample counts are
	 * capped at 2^17, or 2^23 for the 20G family. Returns null when the device returns no bytes or
	 * fewer than 2·samples·channels.
	 */
	protected double[][][] readTimeSamples(int samples, int div, int channels) throws IOException {

		if (div < 1) {
			div = 1;
		}
		while (div < channels) {
			div *= 2;
		}
		double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();

		if (div > 256) {
			Log.w("Requested div=%d. Going down to div=256.", div);
			div = 256;
		}

		if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			if (samples > Math.pow(2.0, 17.0)) {
				Log.w("Too many samples requested. Going down to 2^17 samples.");
				samples = (int) Math.pow(2.0, 17.0);
			}
		} else {
			if (samples > Math.pow(2.0, 23.0)) {
				Log.w("Too many samples requested. Going down to 2^23 samples.");
				samples = (int) Math.pow(2.0, 23.0);
			}
		}

		double[][][] outData = new double[channels][2][samples];
		byte[] inData = new byte[2 * samples * channels];

		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_SAMP, String.format("%d", samples));
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_DIV, String.format("%d", div));
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_CHAN, String.format("%d", channels));
		inData = ConnectionManager.sampleBytes(samples, div, channels);

		
		
		if(inData == null) {return null;} //Only happens if no device
		if (inData.length < (2 * samples * channels)) {
			return null;
		}

		final APDevice dev = ConnectionManager.getCurrentDevice();
		// The raw counts are scaled from 0..2^bits onto the ADC voltage range, starting at the
		// minimum voltage.
		double fact = (dev.getMaxADCVolt() - dev.getMinADCVolt()) / (1 << dev.getADCBits());
		double ord = dev.getMinADCVolt();
		boolean switched = !ConnectionManager.getCurrentDevice().isAPPH20GFamily();

		// save time series
		for (int i = 0; i < samples; i++) {
			for (int ch = 0; ch < channels; ch++) {
				int ub1 = inData[i * 2 * channels + 2 * ch + 0] & 0xff;
				int ub2 = inData[i * 2 * channels + 2 * ch + 1] & 0xff;

				int ind = switched ? channels - 1 - ch : ch;

				outData[ind][0][i] = i * ds;
				outData[ind][1][i] = ((ub2 << 8) + ub1) * fact + ord;
			}

		}

		return outData;
	}


	/**
	 * Nothing is sent when the instrument is disconnected or either stored sensitivity is
	 * negative. Otherwise the field texts are sent exactly as displayed.
	 */
	protected void sendSensitivity() {
		if (!ConnectionManager.isConnected()) {
			return;
		}
		if (Calibrator.getSingleCal()[8] < 0.0 || Calibrator.getSingleCal()[9] < 0.0) {
			return;
		}
		// send sensitivity
		ConnectionManager.sendCommand(Board.A, Cmd.INTERNAL_SENS, sensAText.getText());
		ConnectionManager.sendCommand(Board.B, Cmd.INTERNAL_SENS, sensBText.getText());
	}

	/**
	 * Reference measurements are ignored by this tab.
	 */
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
	}
}
