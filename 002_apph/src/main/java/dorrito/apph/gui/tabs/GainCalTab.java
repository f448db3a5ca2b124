/*
 * Builds a calibration tab that measures phase-noise traces at fixed gain settings and turns them
 * into a per-frequency gain-correction table for the connected device. The constructor lays out
 * the measurement, procedure and plot panels and registers the tab with CalibManager, while each
 * Swing control is created lazily by its getter and cached in a field. Plot markers supply the
 * table's frequencies, named plot datasets supply the measured levels, and the expected-level text
 * field supplies the target that each measured level is compared with. When isAPPH20GFamily() is
 * true the code uses a Calibration object and CalibrationEditDialog; otherwise it uses the parsed
 * string table and CalibrationEditDialog_OLD. A certificate run drives two measurements from a
 * worker thread and saves the plot as an image.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.CalibManager;
import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.Marker;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.gui.dialog.CalibrationEditDialog;
import dorrito.apph.gui.dialog.CalibrationEditDialog_OLD;
import dorrito.apph.gui.tabs.AdditivePhNTab.ResidualMode;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.DebugManager;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Its CalibrationTabInterface hooks for phase error, phase threshold, beat limits and measurement
 * status have empty bodies here, so calls to them change nothing on this tab.
 */
public class GainCalTab extends Tab implements CalibrationTabInterface {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared 11-point plain font, applied to the two section heading labels "Measure:" and "Table
	 * generation:".
	 */
	private final Font defFont = new Font("null", Font.PLAIN, 11);
	private JPanel noiseMeasurementPanel, calibPanel;
	/**
	 * Five labels at fixed indexes: 0 heading, 1 expected-level caption, 2 unit, 3 gain caption, 4
	 * high-pass caption. getNoiseMeasurementPanel places them by these indexes.
	 */
	private JLabel[] measLabels;
	private JLabel calibLabel;
	/**
	 * Slot indexes are fixed: 0 Get Markers, 1 Show Device Table, 2 Generate Table, 3 Default
	 * Marker. buttonListener dispatches by comparing against these slots, so reordering them means
	 * changing both places.
	 */
	private JButton[] calibButtons;
	/**
	 * Holds the expected phase-noise level in dBc/Hz as text. getExpectedLevel parses it, and
	 * every generated table subtracts it from the measured level.
	 */
	private JTextField noiseMeasExpectedTextField;
	private JCheckBox noiseMeasHighpassCheckBox;
	private APSlider noiseMeasGainSlider;
	private JButton certificateButton;
	private JPanel procedurePanel;

	/**
	 * Lays out the panels, turns on auto-import, and sets a log frequency axis against a linear
	 * dBc/Hz axis before registering this tab with CalibManager. Field initializers, including
	 * buttonListener and defFont, run as soon as super(gui) returns, so they are ready when
	 * adaptGUI builds the buttons.
	 */
	public GainCalTab(Gui gui) {
		super(gui);

		adaptGUI();

		getAutoImportCheckBox().setSelected(true);
		getPlotPanel().setAxisLabel("Frequency", "Additive Phase Noise");
		getPlotPanel().setAxisScale(ISample.eScale.LOG, ISample.eScale.LIN);
		getPlotPanel().setAxisUnit(ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz);
		getPlotPanel().refreshAxes();

		CalibManager.setCalibTab(this);

		// manage GUI interaction
		getStartButton().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Pressing Start hands the current high-pass choice and slider gain to
				// CalibManager. For example, a checked box with the slider at 20 passes (true,
				// 20.0).
				CalibManager.setCalibrationParameters(getNoiseMeasHighpassCheckBox().isSelected(), getNoiseMeasGainSlider().getValueDouble());
			}
		});
	}

	/**
	 * Replaces the inherited layout with two columns. The left column is a fixed 440-pixel stack
	 * of the measurement panel over the procedure panel. The right column grows and holds the plot
	 * configuration over the plot tabs. The measurement choice is then limited to XCORR.
	 */
	private void adaptGUI() {
		removeAll();
		add(getMeasPanel(), String.format("w %d!, growy", 440));
		add(getPlotPanel().getPlotConfigurationPanel(), "left, pushx, growx, wrap");
		add(getProcedurePanel(), String.format("w %d!, growy", 440));
		add(getPlotTabbedPane(), "grow, wrap");
		// hide connectivity schematic
		getConnectivitySchematicButton().setVisible(false);
		// The old selection index is read before the model is swapped so it can be restored while
		// still in range. With the one-item model, index 0 is kept, any larger index falls back to
		// the last item (0), and -1 forces no selection.
		int index = getMeasurementSelectionComboBox().getSelectedIndex();
		DefaultComboBoxModel<String> dutModel = new DefaultComboBoxModel<String>();
		dutModel.addElement(RefMeas.XCORR.getDesc());
		getMeasurementSelectionComboBox().setModel(dutModel);
		if (index >= 0 && index < getMeasurementSelectionComboBox().getItemCount()) {
			getMeasurementSelectionComboBox().setSelectedIndex(index);
		} else if (index >= 0) {
			getMeasurementSelectionComboBox().setSelectedIndex(getMeasurementSelectionComboBox().getItemCount() - 1);
		}
		setMode(ResidualMode.MEAS_BEAT);
		// The certificate button is appended to the measurement panel after the layout is built.
		// It is also added to DebugManager's visibility list when first created.
		getMeasPanel().add(getCertificateMeasurementButton(), "spanx, pushx, right, wrap");
	}

	private JButton getCertificateMeasurementButton() {
		if (certificateButton == null) {
			certificateButton = new JButton("Measure for Certificate");
			DebugManager.addToVisibilityList(certificateButton);
			certificateButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					startCertificateMeasurement();
				}
			});
		}
		return certificateButton;
	}

	/**
	 * On the calling thread this stops any measurement, waits in 100 ms steps until none is
	 * running, and fixes the plot markers and ranges. A worker thread then measures at 26 dB and
	 * 46 dB on path 2, saves the plot as PNG and switches calibration mode back on.
	 */
	protected void startCertificateMeasurement() {
		// stop any running measurements
		ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
		while (ThreadManager.isMeasurementRunning()) {
			// wait
			ThreadManager.sleepMs(100);
		}
		// prepare expected level
		setExpectedLevel(0.0);
		CalibManager.setCalibrating(false);
		// prepare markers
		ConfigManager.clearPlots();
		// Three markers at 100 kHz, 1 MHz and 10 MHz replace the plot's markers, and the marker
		// list is shown.
		ConfigManager.setPlotMarkers(
				Arrays.asList(
						new Marker(100e3, 0.0, eUnit.nV_p_sqrt_Hz, true),
						new Marker(1.0e6, 0.0, eUnit.nV_p_sqrt_Hz, true),
						new Marker(10.0e6, 0.0, eUnit.nV_p_sqrt_Hz, true)
				));
		// show markers
		ConfigManager.getConfig().cal.plot.showMarkerList = true;
		// set plot range
		ConfigManager.getConfig().cal.plot.xRangeMin = 10E3;
		// Fixed axes of 10 kHz to 50 MHz and -130 to -110 dBc/Hz, with auto-range off, keep the
		// saved PNG at a constant scale. refreshGui(PLOT) then pushes these config values into the
		// plot.
		ConfigManager.getConfig().cal.plot.xRangeMax = 50E6;
		ConfigManager.getConfig().cal.plot.xAutoRange = false;
		ConfigManager.getConfig().cal.plot.yRangeMin = -130;
		ConfigManager.getConfig().cal.plot.yRangeMax = -110;
		ConfigManager.getConfig().cal.plot.yAutoRange = false;
		ConfigManager.refreshGui(Config.GuiUpdate.PLOT);
		// start a thread, which configures the GUI (non async) and then adds the new measurement requests
		new Thread(new Runnable() {

			@Override
			public void run() {
				// prepare meas config
				prepareCertificateMeasurement(1.0, 50E6, RefMeas.XCORR, 5);
				// measure both inputs
				CalibManager.setGainAndPath(26.0, 2);
				// After each start request the thread sleeps 1 s before polling, giving the
				// request time to take effect so the poll does not pass on the idle state from
				// before it. It then polls every 300 ms until the measurement ends, which keeps
				// the 26 dB and 46 dB runs strictly in sequence.
				ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
				ThreadManager.sleepMs(1000);
				while (ThreadManager.isMeasurementRunning()) {
					// wait
					ThreadManager.sleepMs(300);
				}
				// measure both inputs
				CalibManager.setGainAndPath(46.0, 2);
				ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
				ThreadManager.sleepMs(1000);
				while (ThreadManager.isMeasurementRunning()) {
					// wait
					ThreadManager.sleepMs(300);
				}
				// select trace to store
				ConfigManager.selectFirstTrace();
				// save the plot
				ConfigManager.savePlotToPNG(OEMManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "genericCalCertificate/plot_absolutePhasenoise.png"));
				// After saving, the gain stays at 46 dB with path -1 and calibration mode is
				// switched back on. The expected level returns to -125.5 through invokeLater
				// because it updates a Swing text field and the plot from this non-Swing thread.
				CalibManager.setGainAndPath(46.0, -1);
				CalibManager.setCalibrating(true);
				ThreadManager.sleepMs(1000);
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						setExpectedLevel(-125.5);
					}
				});
			}
		}, "temporaryCertificateGainMeasurementThread").start();
	}

	/**
	 * Calls updateFromGui, overwrites the offset range and iteration count, calls refreshGui,
	 * waits 1 s and calls updateFromGui again before setting the reference. The refresh must come
	 * before the second update, or the old GUI values would be read back over the new ones. Called
	 * here with 1.0 to 50E6, XCORR and 5 iterations.
	 */
	private void prepareCertificateMeasurement(double offMin, double offMax, RefMeas ref, int nIter) {
		ConfigManager.updateFromGui(GuiUpdate.ALL);
		Config c = ConfigManager.getConfig();
		c.offsetFreqMax = offMax;
		c.offsetFreqMin = offMin;
		c.nIter = nIter;
		ConfigManager.refreshGui(GuiUpdate.ALL);
		ThreadManager.sleepMs(1000);
		ConfigManager.updateFromGui(GuiUpdate.ALL);
		// set ref
		setRefMeasurement(ref);
	}

	/**
	 * Stacks the noise-measurement panel and the table-generation panel between 2-pixel separators
	 * inside a blue titled border. The panel is built once and cached.
	 */
	private JPanel getProcedurePanel() {
		if (procedurePanel == null) {
			procedurePanel = new JPanel(new MigLayout("insets 0", "", ""));
			procedurePanel.setBorder(BorderFactory.createTitledBorder(null, "Calibration Config", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			procedurePanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, pushx, growx, h 2!, wrap");
			procedurePanel.add(getNoiseMeasurementPanel(), "spanx, shrinky, top, growx, wrap");
			procedurePanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, h 2!, wrap");
			procedurePanel.add(getCalibPanel(), "spanx, shrinky, top, growx, wrap");
		}
		return procedurePanel;
	}

	/**
	 * Rows are: the heading across the full width; the expected level as a 90-pixel field with its
	 * unit; the gain slider; the high-pass checkbox. Each caption is fixed at 160 pixels.
	 */
	private JPanel getNoiseMeasurementPanel() {
		if (noiseMeasurementPanel == null) {
			noiseMeasurementPanel = new JPanel();
			noiseMeasurementPanel.setLayout(new MigLayout("insets 0 0 7 10", "", "top, align 50%"));
			noiseMeasurementPanel.add(getNoiseMeasLabels()[0], "spanx, growx, pushx, wrap");
			noiseMeasurementPanel.add(getNoiseMeasLabels()[1], "w 160!, shrinkx");
			noiseMeasurementPanel.add(getNoiseMeasExpectedTextField(), "split 2, w 90!");
			noiseMeasurementPanel.add(getNoiseMeasLabels()[2], "pushx, wrap");
			noiseMeasurementPanel.add(getNoiseMeasLabels()[3], "w 160!");
			noiseMeasurementPanel.add(getNoiseMeasGainSlider(), "wrap");
			noiseMeasurementPanel.add(getNoiseMeasLabels()[4], "w 160!");
			noiseMeasurementPanel.add(getNoiseMeasHighpassCheckBox(), "wrap");
		}
		return noiseMeasurementPanel;
	}

	/**
	 * The Markers row holds slots 0 and 3 and the Table row holds slots 1 and 2, so the on-screen
	 * order differs from the array order.
	 */
	private JPanel getCalibPanel() {
		if (calibPanel == null) {
			calibPanel = new JPanel();
			calibPanel.setLayout(new MigLayout("insets 0 0 7 10", "", "top, align 50%"));
			calibPanel.add(getCalibLabel(), "spanx, growx, pushx, wrap");
			calibPanel.add(new JLabel("Markers"), "pushx");
			calibPanel.add(getCalibButtons()[0], "growx");
			calibPanel.add(getCalibButtons()[3], "growx, wrap");
			calibPanel.add(new JLabel("Table"), "pushx");
			calibPanel.add(getCalibButtons()[1], "growx");
			calibPanel.add(getCalibButtons()[2], "growx");
		}
		return calibPanel;
	}

	/**
	 * All four buttons share buttonListener, which tells them apart by event source.
	 */
	private JButton[] getCalibButtons() {
		if (calibButtons == null) {
			calibButtons = new JButton[4];
			calibButtons[0] = new JButton("Get Markers");
			calibButtons[1] = new JButton("Show Device Table");
			calibButtons[2] = new JButton("Generate Table");
			calibButtons[3] = new JButton("Default Marker");
			calibButtons[0].addActionListener(buttonListener);
			calibButtons[1].addActionListener(buttonListener);
			calibButtons[2].addActionListener(buttonListener);
			calibButtons[3].addActionListener(buttonListener);
		}
		return calibButtons;
	}

	private JLabel getCalibLabel() {
		if (calibLabel == null) {
			calibLabel = new JLabel("Table generation:");
			calibLabel.setFont(defFont);
		}
		return calibLabel;
	}

	/**
	 * Starts with 0 to 60 dB in 10 dB steps, set to 0 dB; refreshPanel later replaces these points
	 * with the device's gain stages. Moving the slider forwards the new gain, together with
	 * CalibManager's current high-pass flag, only while getMode is MEAS_QUAD or MEAS.
	 */
	private APSlider getNoiseMeasGainSlider() {
		if (noiseMeasGainSlider == null) {
			noiseMeasGainSlider = new APSlider();
			noiseMeasGainSlider.addNewPoint(0.0, "0dB");
			noiseMeasGainSlider.addNewPoint(10.0, "10dB");
			noiseMeasGainSlider.addNewPoint(20.0, "20dB");
			noiseMeasGainSlider.addNewPoint(30.0, "30dB");
			noiseMeasGainSlider.addNewPoint(40.0, "40dB");
			noiseMeasGainSlider.addNewPoint(50.0, "50dB");
			noiseMeasGainSlider.addNewPoint(60.0, "60dB");
			noiseMeasGainSlider.setValueDouble(0.0);
			noiseMeasGainSlider.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					if (getMode() == ResidualMode.MEAS_QUAD || getMode() == ResidualMode.MEAS) {
						CalibManager.setCalibrationParameters(CalibManager.useHighPass, noiseMeasGainSlider.getValueDouble());
					}
				}
			});
		}
		return noiseMeasGainSlider;
	}

	private JCheckBox getNoiseMeasHighpassCheckBox() {
		if (noiseMeasHighpassCheckBox == null) {
			noiseMeasHighpassCheckBox = new JCheckBox();
		}
		return noiseMeasHighpassCheckBox;
	}

	/**
	 * Pressing Enter in the field moves the plot's horizontal marker to the parsed level. The
	 * field is assigned before the marker call below because getExpectedLevel calls this getter
	 * again; without that order the getter would keep creating new fields. The default -125.5
	 * places the first marker.
	 */
	private JTextField getNoiseMeasExpectedTextField() {
		if (noiseMeasExpectedTextField == null) {
			noiseMeasExpectedTextField = new JTextField("-125.5");
			noiseMeasExpectedTextField.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					getPlotPanel().setHorizontalMarkers(getExpectedLevel());
				}
			});
			getPlotPanel().setHorizontalMarkers(getExpectedLevel());
		}
		return noiseMeasExpectedTextField;
	}

	private JLabel[] getNoiseMeasLabels() {
		if (measLabels == null) {
			measLabels = new JLabel[5];
			measLabels[0] = new JLabel("Measure:");
			measLabels[0].setFont(defFont);
			measLabels[1] = new JLabel("Expected phase noise");
			measLabels[2] = new JLabel("dBc/Hz");
			measLabels[3] = new JLabel("Gain");
			measLabels[4] = new JLabel("Enable highpass");
		}
		return measLabels;
	}

	/**
	 * Compares the event source with the cached button slots. getCalibButtons returns the existing
	 * array here, so no new buttons are built.
	 */
	private final ActionListener buttonListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == getCalibButtons()[0]) {
				updateMarkers();
			} else if (e.getSource() == getCalibButtons()[3]) {
				setDefaultMarker();
			} else if (e.getSource() == getCalibButtons()[1]) {
				showTable();
			} else if (e.getSource() == getCalibButtons()[2]) {
				generateCalibTableFromPlot();
			}
		}
	};

	/**
	 * Every table and marker action checks this first. If the current device's firmware is older
	 * than 0.4.8, it shows a warning naming the installed version and returns false, and the
	 * caller then returns without reading or writing the device.
	 */
	private boolean isFirmwareCalibratable() {
		if (!APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.8")) {
			JOptionPane.showMessageDialog(Gui.gui, String.format("Calibration is only available in firmware 0.4.8 or later. The connected device has %s installed.", ConnectionManager.getCurrentDevice().getFWVersion()), "Newer firmware required", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Older devices have their table read with getCalibrationTable(true), parsed and opened in
	 * CalibrationEditDialog_OLD; newer devices open ConfigManager.cal in CalibrationEditDialog.
	 * Both dialogs here get false as their last argument, whereas the generate path passes true.
	 */
	private void showTable() {
		if (!isFirmwareCalibratable()) return;
		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			CalibrationEditDialog dialog = new CalibrationEditDialog(Gui.gui, ConfigManager.cal, false);
			dialog.showCalibrationDialog();
		} else {
			ArrayList<double[][]> tab = ConfigManager.convertStringToCalTable(ConnectionManager.getCalibrationTable(true));
			CalibrationEditDialog_OLD dialog = new CalibrationEditDialog_OLD(null, tab, false);
			dialog.showCalibrationDialog();
		}
	}

	/**
	 * Replaces the plot markers with one marker per frequency in the device's current table,
	 * numbered from 1 in table order. Newer devices take the first value of each gain-calibration
	 * entry, and older ones take element [0][0] of each parsed block. Each marker uses the
	 * selected plot's y unit and a level of 0.0.
	 */
	private void updateMarkers() {
		if (!isFirmwareCalibratable()) return;
		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			Calibration cal = new Calibration(ConnectionManager.getCalibrationTable(true));
			getPlotPanel().clearMarkers();
			int count = 1;
			for (double[] d : cal.getGainCal()) {
				Marker mark = new Marker(d[0], 0.0, ConfigManager.getSelectedPlotConfig().yUnit, false);
				mark.number = count++;
				getPlotPanel().addMarker(mark);
			}
			getPlotPanel().refreshMarkerList();
		} else {
			ArrayList<double[][]> tab = ConfigManager.convertStringToCalTable(ConnectionManager.getCalibrationTable(true));
			getPlotPanel().clearMarkers();
			int count = 1;
			for (double[][] d : tab) {
				Marker mark = new Marker(d[0][0], 0.0, ConfigManager.getSelectedPlotConfig().yUnit, false);
				mark.number = count++;
				getPlotPanel().addMarker(mark);
			}
			getPlotPanel().refreshMarkerList();
		}
	}

	/**
	 * Replaces any markers with the fixed frequency list below, numbered from 1 in list order. The
	 * list runs from 10 kHz to above 55 MHz.
	 */
	@Override
	public void setDefaultMarker() {
		if (!isFirmwareCalibratable()) return;
		getPlotPanel().clearMarkers();
		double[] markerFreqs = new double[] {
				10e3, 30e3, 100e3,
                191591.39, 348753.21, 576865.64, 1e6, 1400844.14, 1642955.52, 2113682.77,
                2891548.75, 3532600.66, 3839330.37, 4536917.86, 5411428.72, 5968157.69,
                6982222.7, 8326005.06, 10127292.78, 13322101.5, 15581816.81, 17871367.29,
                19709977.47, 22167674.95, 23796315.17, 25091097.83, 26256841.29, 28595246.72,
				32247095.93, 36171113.78, 41468190.05, 44866712.22, 50461280.04, 53514968.17, 55186620.13
		};

		int count = 1;
		for (double f : markerFreqs) {
			Marker mark = new Marker(f, 0.0, ConfigManager.getSelectedPlotConfig().yUnit, false);
			mark.number = count++;
			getPlotPanel().addMarker(mark);
		}
		getPlotPanel().refreshMarkerList();
	}

	/**
	 * Builds the gain table in the same way as generateCalibTableFromPlot but without a dialog.
	 * For newer devices the result goes straight to Calibrator.setGainCal. For older devices the
	 * current table is read with getCalibrationTable(false), and the generated table is only
	 * parsed and logged at warning level.
	 */
	@Override
	public void generateGainCalibration() {
		if (!isFirmwareCalibratable()) return;

		// Marker frequencies, in the plot's marker order, become the table columns. With no
		// markers, each row holds only its prefix.
		List<Marker> markers = getPlotPanel().getMarkers();
		double[] freqs = new double[markers.size()];
		for (int i = 0; i < markers.size(); i++) {
			freqs[i] = markers.get(i).getFrequency();
		}

		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			double[] gainStages = ConnectionManager.getGainStages();
			String[] paths = new String[] {"05M", "20M", "50M"};
			PlotDataset[] gainSeries = new PlotDataset[gainStages.length * paths.length];

			List<PlotDataset> plotDataset = getPlotPanel().getPlots();
			// try to find the plot in the plot data
			for (int g = 0; g < gainStages.length; g++) {
				for (int p = 0; p < paths.length; p++) {

					// name of CC line
					String expectedName = String.format("cal%.0fdB_%s", gainStages[g], paths[p]);

					synchronized (plotDataset) {
						for (PlotDataset dataset : plotDataset) {
							if (dataset.getName().equalsIgnoreCase(expectedName)) {
								// found
								gainSeries[g * paths.length + p] = dataset;
								Log.d("found CC series for %s", expectedName);
								break;
							}
						}
					}
				}
			}

			String calTable = Calibration.MARKER_GAIN + ";0";
			for  (double f : freqs) {
				calTable += String.format(";%.2f", f);
			}
			Log.d("first line: %s", calTable);
			String line = "";
			// add data to calibration table
			for (int g = 0; g < gainStages.length; g++) {
				for (int p = 0; p < paths.length; p++) {
					line = String.format("0;%.0f", gainStages[g]);
					for  (double f : freqs) {
						line += String.format(";%.1f", ConfigManager.cal.getSingleGainCalibration(gainStages[g], p, f, 0.0) + (gainSeries[g * paths.length + p] == null ? 0.0 : interpolatePointAt(gainSeries[g * paths.length + p], f) - getExpectedLevel()));
					}
					calTable += "\n" + line;
				}
			}
			Calibration calib = new Calibration(calTable);
			Log.d("resulting calibration:\n  single: %s\n  power: %s\n  gain: %s", calib.getSingleCal(), calib.getPowerCal(), calib.getGainCal());

			// directly write the calibration to the module
			Calibrator.setGainCal(calib.getGainCal());

		} else {

			PlotDataset[] gainSeries = new PlotDataset[7];

			List<PlotDataset> plotDataset = getPlotPanel().getPlots();
			// try to find the plot in the plot data
			for (int i = 0; i < 7; i++) {

				// name of CC line
				String expectedName = String.format("calBoth%.0fdB", (i)*10.0);

				synchronized (plotDataset) {
					for (PlotDataset dataset : plotDataset) {
						if (dataset.getName().equals(expectedName)) {
							// found
							gainSeries[i] = dataset;
							break;
						}
					}
				}
				if (gainSeries[i] == null) {
					Log.d("no CC series found for %s", expectedName);
				}
			}

			// get the current device calibration table
			String currentCalTableStr = ConnectionManager.getCalibrationTable(false);
			ConfigManager.setCalTable(currentCalTableStr);

			String calTable = Calibration.MARKER_GAIN + ";0";
			for  (double f : freqs) {
				calTable += String.format(";%.2f", f);
			}
			// add data to calibration table
			for (int g = 0; g < gainSeries.length; g++) {
				calTable += String.format("\n%s;%d", "0", g * 10);
				for  (double f : freqs) {
					calTable += String.format(";%.1f", ConfigManager.getCorrectionFromCalTable(ConnectionManager.Board.A, g * 10, f) + (gainSeries[g] == null ? 0.0 : interpolatePointAt(gainSeries[g], f) - getExpectedLevel()));
				}
				calTable += String.format("\n%s;%d", "0", g * 10);
				for  (double f : freqs) {
					calTable += String.format(";%.1f", ConfigManager.getCorrectionFromCalTable(ConnectionManager.Board.B, g * 10, f) + (gainSeries[g] == null ? 0.0 : interpolatePointAt(gainSeries[g], f) - getExpectedLevel()));
				}
			}

			// convert the new table
			ArrayList<double[][]> table = ConfigManager.convertStringToCalTable(calTable);

			Log.w("Generated old calibration -> saved nowhere!", table);
		}
	}

	/**
	 * Turns the measured traces into a gain table and lets the user edit it before sending. Each
	 * cell is the existing correction plus the measured level minus the expected level. For
	 * example, correction 1.0 with a trace at -124.0 and an expected -125.5 gives 1.0 + (-124.0 +
	 * 125.5) = 2.5, written as ;2.5. A gain or path with no matching trace keeps its existing
	 * correction.
	 */
	private void generateCalibTableFromPlot() {
		if (!isFirmwareCalibratable()) return;

		List<Marker> markers = getPlotPanel().getMarkers();
		double[] freqs = new double[markers.size()];
		for (int i = 0; i < markers.size(); i++) {
			freqs[i] = markers.get(i).getFrequency();
		}

		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			double[] gainStages = ConnectionManager.getGainStages();
			String[] paths = new String[] {"05M", "20M", "50M"};
			PlotDataset[] gainSeries = new PlotDataset[gainStages.length * paths.length];

			List<PlotDataset> plotDataset = getPlotPanel().getPlots();
			// try to find the plot in the plot data
			for (int g = 0; g < gainStages.length; g++) {
				for (int p = 0; p < paths.length; p++) {

					// name of CC line
					String expectedName = String.format("cal%.0fdB_%s", gainStages[g], paths[p]);

					// Iteration holds the list's monitor, so it cannot interleave with other code
					// that synchronizes on the same list.
					synchronized (plotDataset) {
						for (PlotDataset dataset : plotDataset) {
							if (dataset.getName().equalsIgnoreCase(expectedName)) {
								// found
								gainSeries[g * paths.length + p] = dataset;
								Log.d("found CC series for %s", expectedName);
								break;
							}
						}
					}
				}
			}

			// The header row is the gain marker, then 0, then each frequency with two decimals;
			// for example, 1 MHz gives ;1000000.00.
			String calTable = Calibration.MARKER_GAIN + ";0";
			for  (double f : freqs) {
				calTable += String.format(";%.2f", f);
			}
			Log.d("first line: %s", calTable);
			String line = "";
			// add data to calibration table
			for (int g = 0; g < gainStages.length; g++) {
				for (int p = 0; p < paths.length; p++) {
					// Each row starts with 0 and the gain without decimals, for example 0;26.
					// There is one row per gain and path, in the path order 05M, 20M, 50M, and the
					// path index p is passed to getSingleGainCalibration along with the gain and
					// frequency.
					line = String.format("0;%.0f", gainStages[g]);
					for  (double f : freqs) {
						line += String.format(";%.1f", ConfigManager.cal.getSingleGainCalibration(gainStages[g], p, f, 0.0) + (gainSeries[g * paths.length + p] == null ? 0.0 : interpolatePointAt(gainSeries[g * paths.length + p], f) - getExpectedLevel()));
					}
					calTable += "\n" + line;
				}
			}
			Calibration calib = new Calibration(calTable);
			Log.d("resulting calibration:\n  single: %s\n  power: %s\n  gain: %s", calib.getSingleCal(), calib.getPowerCal(), calib.getGainCal());

			// directly write the calibration to the module
			Calibrator.setGainCal(calib.getGainCal());

			// show the new window
			CalibrationEditDialog dialog = new CalibrationEditDialog(Gui.gui, calib, true);
			// The table has already been written with Calibrator.setGainCal above. The dialog
			// result then decides whether the possibly edited table is also sent.
			int select = dialog.showCalibrationDialog();
			// Only SEND sends the edited table to the device. ConfigManager.cal is replaced only
			// after that send.
			if (select == CalibrationEditDialog.SEND) {
				String newTable = dialog.getCalibration().convertToString();
				ConnectionManager.sendCalibrationTable(newTable);
				ConfigManager.cal = new Calibration(newTable);
			}
		} else {

			// Older devices use seven traces named calBoth0dB to calBoth60dB in 10 dB steps,
			// matched exactly, including case; i = 3 looks for calBoth30dB. A missing trace is
			// only logged, and its rows keep the existing corrections.
			PlotDataset[] gainSeries = new PlotDataset[7];

			List<PlotDataset> plotDataset = getPlotPanel().getPlots();
			// try to find the plot in the plot data
			for (int i = 0; i < 7; i++) {

				// name of CC line
				String expectedName = String.format("calBoth%.0fdB", (i)*10.0);

				synchronized (plotDataset) {
					for (PlotDataset dataset : plotDataset) {
						if (dataset.getName().equals(expectedName)) {
							// found
							gainSeries[i] = dataset;
							break;
						}
					}
				}
				if (gainSeries[i] == null) {
					Log.d("no CC series found for %s", expectedName);
				}
			}

			// get the current device calibration table
			String currentCalTableStr = ConnectionManager.getCalibrationTable(true);
			// The device table must be stored in ConfigManager before the loop below, because
			// getCorrectionFromCalTable reads the existing corrections from it. The raw string is
			// also kept for the merge after the dialog.
			ConfigManager.setCalTable(currentCalTableStr);


			String calTable = Calibration.MARKER_GAIN + ";0";
			for  (double f : freqs) {
				calTable += String.format(";%.2f", f);
			}
			// add data to calibration table
			for (int g = 0; g < gainSeries.length; g++) {
				// Each gain yields two rows, Board A then Board B, both labelled 0;<gain> and both
				// shifted by the same trace delta. Seven gains therefore give fourteen rows.
				calTable += String.format("\n%s;%d", "0", g * 10);
				for  (double f : freqs) {
					calTable += String.format(";%.1f", ConfigManager.getCorrectionFromCalTable(ConnectionManager.Board.A, g * 10, f) + (gainSeries[g] == null ? 0.0 : interpolatePointAt(gainSeries[g], f) - getExpectedLevel()));
				}
				calTable += String.format("\n%s;%d", "0", g * 10);
				for  (double f : freqs) {
					calTable += String.format(";%.1f", ConfigManager.getCorrectionFromCalTable(ConnectionManager.Board.B, g * 10, f) + (gainSeries[g] == null ? 0.0 : interpolatePointAt(gainSeries[g], f) - getExpectedLevel()));
				}
			}

			// convert the new table
			ArrayList<double[][]> table = ConfigManager.convertStringToCalTable(calTable);

			// show the new window
			CalibrationEditDialog_OLD dialog = new CalibrationEditDialog_OLD(null, table, true);
			int select = dialog.showCalibrationDialog();
			// On SEND only the gain section changes: the edited table is merged under MARKER_GAIN
			// into the table read before editing, and the merged string is sent.
			if (select == CalibrationEditDialog_OLD.SEND) {
				calTable = ConfigManager.getMergedCalTable(Calibration.MARKER_GAIN, currentCalTableStr, ConfigManager.convertCalTableToString(dialog.getTable()));
				ConnectionManager.sendCalibrationTable(calTable);
			}
		}
	}

	/**
	 * Linearly interpolates the dataset's spurious-data series at f, scanning adjacent point pairs
	 * in index order, so it relies on x ascending. For points (1e6, -120) and (2e6, -124), f =
	 * 1.5e6 gives -120 + (-4) * 0.5e6 / 1e6 = -122. Below the first point or above the last, the
	 * nearest end value is returned. A null dataset or an empty series yields 0.0.
	 */
	private double interpolatePointAt(PlotDataset dataset, double f) {
		if (dataset == null) return 0.0;
		XYSeries s = dataset.getSpuriousData();
		for (int i = 0; i < s.getItemCount() - 1; i++) {
			XYDataItem d1 = s.getDataItem(i);
			XYDataItem d2 = s.getDataItem(i + 1);
			if (f >= d1.getXValue() && f <= d2.getXValue()) {
				double f1 = d1.getXValue();
				double f2 = d2.getXValue();
				double y1 = d1.getYValue();
				double y2 = d2.getYValue();
				return y1 + (y2 - y1) * (f - f1) / (f2 - f1);
			}
		}
		// return first or last point
		if (s.getItemCount() == 0) {
			return 0.0;
		}
		if (f <  s.getDataItem(0).getXValue()) {
			return s.getDataItem(0).getYValue();
		}
		if (f >  s.getDataItem(s.getItemCount() - 1).getXValue()) {
			return s.getDataItem(s.getItemCount() - 1).getYValue();
		}
		return 0.0;
	}

	/**
	 * Parses the field on every call. Text that is not a number, such as an empty field, yields
	 * 0.0, and each table cell then becomes the existing correction plus the raw measured level.
	 */
	private double getExpectedLevel() {
		try {
			return Double.parseDouble(getNoiseMeasExpectedTextField().getText());
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * Writes the level with one decimal, then moves the horizontal marker to the re-parsed text so
	 * the marker matches what is shown; for example, -125.54 is shown and marked as -125.5.
	 */
	private void setExpectedLevel(double level) {
		getNoiseMeasExpectedTextField().setText(String.format("%.1f", level));
		getPlotPanel().setHorizontalMarkers(getExpectedLevel());
	}

	@Override
	public void setPhaseError(double errorDegree0, double errorDegree1, boolean nA, boolean xCorr) {
		// not used
	}

	private void setMode(ResidualMode newMode) {
		// not used
	}

	/**
	 * Always reports IDLE for this tab.
	 */
	@Override
	public ResidualMode getMode() {
		return ResidualMode.IDLE;
	}

	@Override
	public void refreshPhaseThreshold() {
		// not used
	}

	@Override
	public void refreshBeat(double[][] beatLimits) {
		// not used
	}

	@Override
	public void signalMeasurementStatus(boolean running) {
		// not used
	}

	/**
	 * Rebuilds the slider from ConnectionManager.getGainStages(), labelling each stage in whole dB
	 * and resetting it to 0 dB. If that throws NullPointerException, a fixed list is chosen by
	 * device family: 0, 20, 26 and 46 dB, or 0 to 60 dB in 10 dB steps. If the device itself is
	 * also unavailable, the slider keeps its old points. The measurement choice is again limited
	 * to XCORR.
	 */
	public void refreshPanel() {
		// load gain slider
		try {
			double[] gainList = ConnectionManager.getGainStages();
			getNoiseMeasGainSlider().clearPoints();
			for (double d : gainList) {
				getNoiseMeasGainSlider().addNewPoint(d,String.format("%.0fdB", d));
			}
			getNoiseMeasGainSlider().setValueDouble(0.0);
		} catch (NullPointerException e) {
			try {
				if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
					getNoiseMeasGainSlider().clearPoints();
					getNoiseMeasGainSlider().addNewPoint(0.0, "0dB");
					getNoiseMeasGainSlider().addNewPoint(20.0, "20dB");
					getNoiseMeasGainSlider().addNewPoint(26.0, "26dB");
					getNoiseMeasGainSlider().addNewPoint(46.0, "46dB");
					getNoiseMeasGainSlider().setValueDouble(0.0);
				} else {
					getNoiseMeasGainSlider().clearPoints();
					getNoiseMeasGainSlider().addNewPoint(0.0, "0dB");
					getNoiseMeasGainSlider().addNewPoint(10.0, "10dB");
					getNoiseMeasGainSlider().addNewPoint(20.0, "20dB");
					getNoiseMeasGainSlider().addNewPoint(30.0, "30dB");
					getNoiseMeasGainSlider().addNewPoint(40.0, "40dB");
					getNoiseMeasGainSlider().addNewPoint(50.0, "50dB");
					getNoiseMeasGainSlider().addNewPoint(60.0, "60dB");
					getNoiseMeasGainSlider().setValueDouble(0.0);
				}
			} catch (NullPointerException e1) { }
		}
		try {
			// updateUI refreshes the slider's look after its points change. Any failure here is
			// logged rather than passed on.
			getNoiseMeasGainSlider().updateUI();
		} catch (Exception e) {
			Log.exception(e);
		}
		DefaultComboBoxModel<String> dutModel = new DefaultComboBoxModel<String>();
		dutModel.addElement(RefMeas.XCORR.getDesc());
		getMeasurementSelectionComboBox().setModel(dutModel);
	}

	/**
	 * SINGLE_A and SINGLE_EQUALDUT are folded into SINGLE before the lookup. The combo box is
	 * searched by description and only changed when the match is not already selected. A reference
	 * with no entry leaves the selection as it is, and with the XCORR-only model set in this tab,
	 * only XCORR can match.
	 */
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
		if (refMeas == RefMeas.SINGLE_A || refMeas == RefMeas.SINGLE_EQUALDUT) {
			refMeas = RefMeas.SINGLE;
		}
		for (int i = 0; i < getMeasurementSelectionComboBox().getItemCount(); i++) {
			if (getMeasurementSelectionComboBox().getItemAt(i).equals(refMeas.getDesc())) {
				if (getMeasurementSelectionComboBox().getSelectedIndex() != i) {
					getMeasurementSelectionComboBox().setSelectedIndex(i);
				}
				break;
			}
		}
	}

	/**
	 * Returns null, since this tab has no beat text field.
	 */
	@Override
	public double[][] getBeatFromTextField() {
		return null;
	}

	/**
	 * Only moves the slider, reading the field directly; the field is filled when the constructor
	 * builds the procedure panel. Moving the slider can fire its change listener, which forwards
	 * the gain only in MEAS or MEAS_QUAD mode.
	 */
	@Override
	public void setGain(double useGain) {
		// only update slider
		noiseMeasGainSlider.setValueDouble(useGain);
	}
}
