package dorrito.apph.gui;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.Const;
import dorrito.apph.config.Reference.Ref;
import dorrito.apph.config.TimeManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Spur;
import dorrito.apph.gui.component.APRangeSlider;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.dialog.AdvancedMeasurementDialog;
import dorrito.apph.gui.dialog.ConnectivitySchematicDialog;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Base of all measurement tabs: the controls every tab shares, the plot tabbed pane with its
 * PlotPanel, and the two-way exchange between these controls and the Config.
 *
 * Default layout (MigLayout, two columns): the measurement panel next to the plot toolbar, then
 * the list panel (reference, locking, DUT supply) next to the plot tabs. Subclasses call
 * removeAll() and lay the same panels out again as they need.
 */
public abstract class Tab extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The main window; Gui passes itself while its frame is still being built. */
	protected Gui p;

	/**
	 * Set by Gui while it pushes the config into all tabs. The listeners then ignore the events
	 * that refresh causes, so nothing is written back to the config.
	 */
	public static boolean blockReferenceUpdate = false;

	private static final String[] N_ITERATIONS = { "1", "2", "5", "10", "20", "50", "100", "200", "500", "1000" };
	private static final Integer[] PRESCALERS = { 1, 2, 4, 8 };
	private static final double[] OFFSETS = { 0.1, 1, 10, 100, 1e3, 1e4, 1e5, 1e6, 1e7, 5e7 };
	/** 100k and 10M stay unlabelled, so the labels fit the 440 px column */
	private static final String[] OFFSET_LABELS = { "0.1", "1", "10", "100", "1k", "10k", null, "1M", null, "50M" };

	private JPanel measPanel, listPanel, referencePanel, lockingPanel, supplyPanel, statPanel, emptyPanel;
	private JPanel measPanelSlot, listPanelSlot;
	private boolean hooksAdded = false;
	private JButton startButton, advancedButton, connectivityButton;
	private volatile boolean measurementStarted = false;
	private JComboBox<String> measurementSelectionComboBox, nIterationComboBox, selectReferenceComboBox;
	private JComboBox<Integer> prescalerAComboBox, prescalerBComboBox;
	private JLabel frequencyTagLabel, frequencyUnitLabel, powerUnitLabel, attenuationLabel;
	private JTextField frequencyTextField, powerTextField, bandwidthTextField;
	private JCheckBox autoFrequencyCheckBox, continuousCheckBox, autoImportCheckBox;
	private JCheckBox autoBandwidthCheckBox, autoAttenuationCheckBox, spurDetectionCheckBox;
	private APRangeSlider offsetSlider;
	private APSlider attenuationSlider;
	private JCheckBox[] supplyCheckBox;
	private APSlider[] supplySlider;
	private JLabel[] supplyLabel;
	private JTextArea statusTextArea;
	private String lastMessage;
	private JTabbedPane plotTabbedPane;
	private PlotPanel plotPanel;
	/** reference types in the order of the reference combo box */
	private final List<Ref> referenceTypes = new ArrayList<Ref>();

	public Tab(Gui _p) {
		p = _p;
		setLayout(new MigLayout("insets 0, hidemode 3", "", ""));
		add(getMeasPanel(), String.format("w %d!, growy", 440));
		add(getPlotPanel().getPlotConfigurationPanel(), "left, pushx, growx, wrap");
		add(getListPanelSlot(), String.format("w %d!, growy", 440));
		add(getPlotTabbedPane(), "grow, push, wrap");
	}

	/**
	 * The subclass hooks getEmptyPanel() and getListPanel() are fetched here, when the tab first
	 * becomes displayable, and not in the constructor, where the subclass is not built yet. A
	 * slot that a subclass layout has dropped stays empty, so its hook is not taken out of the
	 * subclass layout.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		if (!hooksAdded) {
			hooksAdded = true;
			if (getMeasPanelSlot().getParent() != null)
				getMeasPanelSlot().add(getEmptyPanel(), "grow, push");
			if (getListPanelSlot().getParent() != null)
				getListPanelSlot().add(getListPanel(), "grow, push");
		}
	}

	/**
	 * Shows the given measurement mode in the measurement selection; each tab maps the modes it
	 * does not list.
	 */
	public abstract void setRefMeasurement(RefMeas refMeas);

	/**
	 * The mode whose description is selected, or the configured mode if none matches.
	 */
	public RefMeas getRefMeasurement() {
		Object selected = getMeasurementSelectionComboBox().getSelectedItem();
		for (RefMeas r : RefMeas.values()) {
			if (r.getDesc().equals(selected))
				return r;
		}
		return ConfigManager.getConfig().refMeas;
	}

	public boolean isCrosscorrelationSelected() {
		return getRefMeasurement() == RefMeas.XCORR;
	}

	/*##########################################################################################*/
	/*                                 CONFIG <-> CONTROLS                                      */
	/*##########################################################################################*/

	/**
	 * Pushes the aspect param of the config into the controls.
	 */
	public void refreshGUI(Config config, GuiUpdate param) {
		boolean all = param == GuiUpdate.ALL;
		if (all || param == GuiUpdate.DEVICE) {
			APDevice device = ConnectionManager.getCurrentDevice();
			getSupplyPanel().setVisible(device.isSupplyAvailable());
			// the internal source is offered first, so index 0 is the internal reference; the box
			// is built before the list is cleared, as building it adds its own first entry
			getSelectReferenceComboBox();
			referenceTypes.clear();
			DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
			if (device.hasInternalSource()) {
				referenceTypes.add(device.getAvailableInternalSource());
				model.addElement("Internal");
			}
			referenceTypes.add(Ref.EXTERNAL);
			model.addElement("External");
			getSelectReferenceComboBox().setModel(model);
		}
		if (all || param == GuiUpdate.FREQUENCY)
			getFrequencyTextField().setText(String.format(Locale.US, Const.STR_P6F, config.frequency / 1e6));
		if (all || param == GuiUpdate.AUTOFREQ) {
			if (getAutoFrequencyCheckBox().isSelected() != config.autoFreq)
				getAutoFrequencyCheckBox().setSelected(config.autoFreq);
			getFrequencyTextField().setEditable(!config.autoFreq);
		}
		if (all || param == GuiUpdate.BEAT_POWER)
			getPowerTextField().setText(ConfigManager.beatValid ? String.format(Const.STR_P1F, ConfigManager.beatPower) : "");
		// a rebuilt reference list shows the configured reference again
		if (all || param == GuiUpdate.REF_SELECTION || param == GuiUpdate.DEVICE) {
			int index = referenceTypes.indexOf(config.phn.references[0].type);
			getSelectReferenceComboBox().setSelectedIndex(index < 0 ? referenceTypes.size() - 1 : index);
			getPrescalerAComboBox().setSelectedItem(config.phn.refA_extPrescaler);
			getPrescalerBComboBox().setSelectedItem(config.phn.refB_extPrescaler);
		}
		if (all || param == GuiUpdate.MEAS_SELECTION)
			setRefMeasurement(config.refMeas);
		if (all || param == GuiUpdate.OFFSET_RANGE) {
			// upper, lower, upper: neither thumb can pass the other, whichever way the range moves
			getOffsetSlider().setUpperValueDouble(config.offsetFreqMax);
			getOffsetSlider().setLowerValueDouble(config.offsetFreqMin);
			getOffsetSlider().setUpperValueDouble(config.offsetFreqMax);
		}
		if (all || param == GuiUpdate.SUPPLY) {
			getSupplyCheckBox()[0].setSelected(config.supply1Active);
			getSupplyCheckBox()[1].setSelected(config.supply2Active);
			getSupplySlider()[0].setValueDouble(config.supply1);
			getSupplySlider()[1].setValueDouble(config.supply2);
		}
		if (all) {
			getNIterationComboBox().setSelectedItem(String.valueOf(config.nIter));
			getSpurDetectionCheckBox().setSelected(config.spurDetectMaster);
			getBandwidthTextField().setText(String.format(Locale.US, Const.STR_P1F, config.phn.loopBandwidth));
			getAutoBandwidthCheckBox().setSelected(config.phn.autoLoopBW);
			getAttenuationSlider().setValueDouble(config.phn.attenuation);
			getAutoAttenuationCheckBox().setSelected(config.phn.autoAtt);
			getPlotPanel().refreshPlotColors();
		}
		if (all || param == GuiUpdate.PLOT) {
			getPlotPanel().refreshAxes();
			getPlotPanel().refreshRenderer();
		}
		if (param == GuiUpdate.PLOT_TAB && Gui.CHANGE_PLOT_TABS)
			getPlotTabbedPane().setSelectedIndex(ConfigManager.selectedPlotPanel);
	}

	/**
	 * Reads the controls of the aspect param into the config; the reverse of refreshGUI.
	 */
	public void refreshConfig(Config config, GuiUpdate param) {
		boolean all = param == GuiUpdate.ALL;
		if (all || param == GuiUpdate.AUTOFREQ)
			config.autoFreq = getAutoFrequencyCheckBox().isSelected();
		// a typed frequency counts only while the frequency is not searched automatically
		if ((all || param == GuiUpdate.FREQUENCY) && !getAutoFrequencyCheckBox().isSelected()) {
			double f = Helper.parseDouble(getFrequencyTextField().getText(), -1);
			if (f > 0)
				config.frequency = f * 1e6;
		}
		if ((all || param == GuiUpdate.REF_SELECTION) && getSelectReferenceComboBox().getSelectedIndex() >= 0) {
			Ref type = referenceTypes.get(getSelectReferenceComboBox().getSelectedIndex());
			config.phn.references[0].setType(type, Board.A);
			config.phn.references[1].setType(type, Board.B);
			config.phn.refA_extPrescaler = getExtPrescalerA();
			config.phn.refB_extPrescaler = getExtPrescalerB();
		}
		if (all || param == GuiUpdate.MEAS_SELECTION)
			config.refMeas = getRefMeasurement();
		if (all || param == GuiUpdate.OFFSET_RANGE) {
			config.offsetFreqMin = getOffsetSlider().getLowerValueDouble();
			config.offsetFreqMax = getOffsetSlider().getUpperValueDouble();
		}
		if (all || param == GuiUpdate.SUPPLY) {
			config.supply1Active = getSupplyCheckBox()[0].isSelected();
			config.supply2Active = getSupplyCheckBox()[1].isSelected();
			config.supply1 = getSupplySlider()[0].getValueDouble();
			config.supply2 = getSupplySlider()[1].getValueDouble();
		}
		if (all) {
			config.nIter = Math.max(1, Helper.str2Int(String.valueOf(getNIterationComboBox().getSelectedItem()).trim(), config.nIter));
			config.spurDetectMaster = getSpurDetectionCheckBox().isSelected();
			config.phn.loopBandwidth = Helper.parseDouble(getBandwidthTextField().getText(), config.phn.loopBandwidth);
			config.phn.autoLoopBW = getAutoBandwidthCheckBox().isSelected();
			config.phn.attenuation = getAttenuationSlider().getValueDouble();
			config.phn.autoAtt = getAutoAttenuationCheckBox().isSelected();
			// the measurement runs with the check boxes of the tab that starts it
			ConfigManager.continuousMeasurement = getContinuousMeasurementCheckBox().isSelected();
			ConfigManager.autoImport = getAutoImportCheckBox().isSelected();
		}
	}

	/**
	 * Sets the reference controls from the config without writing them back.
	 */
	public void updateReferenceSelection() {
		boolean block = blockReferenceUpdate;
		blockReferenceUpdate = true;
		try {
			refreshGUI(ConfigManager.getConfig(), GuiUpdate.REF_SELECTION);
		} finally {
			blockReferenceUpdate = block;
		}
	}

	/**
	 * Shows the configured measurement mode, if this tab lists it.
	 */
	public void refreshMeasurementSelection() {
		setRefMeasurement(ConfigManager.getConfig().refMeas);
	}

	/**
	 * Enables the controls while the GUI is enabled (Gui.enableGui). The start button stays
	 * enabled, so that a running measurement can be stopped.
	 */
	public void refreshEnableState() {
		Set<Component> enableList = new HashSet<Component>();
		Set<Component> disableList = new HashSet<Component>();
		enableList.add(getStartButton());
		if (getAutoAttenuationCheckBox().isSelected()) {
			disableList.add(getAttenuationSlider());
			disableList.add(getAttenuationLabels());
		}
		if (getAutoBandwidthCheckBox().isSelected())
			disableList.add(getBandwidthTextField());
		enableAllRec(getMeasPanel(), p.enableGui, disableList, enableList, null);
		enableAllRec(getListPanel(), p.enableGui, disableList, enableList, null);
	}

	/**
	 * Enables or disables every component inside c, and their children. Components in
	 * forceDisable are always disabled and those in forceEnable always enabled (their children
	 * follow them); components in skip keep their state, children included. Each set may be null.
	 */
	protected void enableAllRec(Container c, boolean enable, Set<Component> forceDisable, Set<Component> forceEnable, Set<Component> skip) {
		for (Component comp : c.getComponents()) {
			if (skip != null && skip.contains(comp))
				continue;
			boolean state = enable;
			if (forceDisable != null && forceDisable.contains(comp))
				state = false;
			else if (forceEnable != null && forceEnable.contains(comp))
				state = true;
			comp.setEnabled(state);
			if (comp instanceof Container)
				enableAllRec((Container) comp, state, forceDisable, forceEnable, skip);
		}
	}

	/**
	 * The start button reads "Stop" while a measurement runs.
	 */
	public void setStartMeasurement(final boolean started) {
		measurementStarted = started;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				getStartButton().setText(started ? "Stop" : "Start");
			}
		});
	}

	/**
	 * Supply voltages from min to max in 0.1 V steps; the selected voltages are kept where they
	 * fit.
	 */
	public void setSupplySliderRange(double min, double max) {
		int labelStep = (int) Math.max(1, Math.round((max - min) / 5));
		for (APSlider s : getSupplySlider()) {
			double value = s.getValueDouble();
			s.clearPoints();
			for (int i = 0; min + i * 0.1 <= max + 1e-9; i++) {
				double v = min + i * 0.1;
				boolean labelled = Math.abs(v - Math.round(v)) < 1e-9 && Math.round(v) % labelStep == 0;
				s.addNewPoint(v, labelled ? String.format("%dV", Math.round(v)) : null);
			}
			s.setValueDouble(value);
		}
	}

	/*##########################################################################################*/
	/*                                   STATUS AND PLOTS                                       */
	/*##########################################################################################*/

	public void printMessage(eStat status, Board board, String name, double... in) {
		if (status == eStat.CLEAR) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					getStatusTextArea().setText("");
					p.setStatus(" ");
				}
			});
			lastMessage = null;
			return;
		}
		String text = getStatusText(status, in);
		if (board == Board.A || board == Board.B)
			text = String.format("Board %s: %s", board, text);
		printRawMessage(String.format("%s  %s", name, text));
		final String statusLine = text;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				p.setStatus(statusLine);
			}
		});
	}

	/**
	 * Appends one line, with the time, to the status panel, unless it repeats the last message.
	 */
	public void printRawMessage(String message) {
		if (message.equals(lastMessage))
			return;
		lastMessage = message;
		final String line = String.format("%s  %s\n", new SimpleDateFormat("HH:mm:ss").format(new Date()), message);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				getStatusTextArea().append(line);
				getStatusTextArea().setCaretPosition(getStatusTextArea().getDocument().getLength());
			}
		});
	}

	/**
	 * Status text; the values are those the measurement passes with the code (times in ms).
	 */
	private static String getStatusText(eStat status, double... in) {
		double a = in.length > 0 ? in[0] : 0, b = in.length > 1 ? in[1] : 0;
		double c = in.length > 2 ? in[2] : 0, d = in.length > 3 ? in[3] : 0;
		switch (status) {
		case INVALID_SEND:			return "Invalid command";
		case USB_INVALID_DATA:		return "Invalid data received over USB";
		case NO_REPLY:				return "No reply from the device";
		case NO_IDN:				return "The device did not identify itself";
		case ERR_ATE_DATA:			return "Invalid measurement data from the device";
		case WARN_DETECT_BEAT:		return "Beat detection uncertain";
		case CON_FAILURE:			return "Connection failure";
		case OLD_FW:				return "The device firmware is outdated";
		case READY:					return "Ready";
		case DISCON_ESTABLISHED:	return "Disconnected";
		case CON_ESTABLISHED:		return "Connected";
		case LOW_POWER:				return "DUT power too low";
		case NO_LOCK:				return "No lock";
		case NO_DUT:				return "No DUT signal found";
		case VALID_DUT:				return "DUT signal found";
		case START_MEASUREMENT_PROCESS:	return "Measurement started";
		case DONE_MEASUREMENT_PROCESS:	return String.format("Measurement finished after %.1f s", a / 1000);
		case STOP_MEASUREMENT_PROCESS:	return "Measurement stopped";
		case STOP_MEASUREMENT_PROCESS_SATURATED:	return "Measurement stopped: input saturated";
		case STOP_MEASUREMENT_PROCESS_TUNE:	return "Measurement stopped: tuning voltage out of range";
		case STOP_MEASUREMENT_PROCESS_FREQ:	return "Measurement stopped: DUT frequency changed";
		case STOP_MEASUREMENT_PROCESS_POWER:	return "Measurement stopped: DUT power changed";
		case ERR_JUST_MEASURE:		return "Measurement failed";
		case START_DETECT_BEATFREQ:	return "Detecting the beat frequency";
		case DONE_DETECT_BEATFREQ:	return String.format("Beat frequency detected (%.1f s)", a / 1000);
		case ERR_DETECT_BEATFREQ:	return "Beat frequency detection failed";
		case START_FDUT_SEARCH:		return "Searching the DUT frequency";
		case DONE_FDUT_SEARCH:		return "DUT frequency found";
		case STOP_FDUT_SEARCH:		return "DUT frequency search stopped";
		case WARN_FDUT_SEARCH:		return "DUT frequency search failed";
		case UNWARN_FDUT_SEARCH:	return "DUT frequency search running";
		case START_ADJUST_INATT:	return "Adjusting the input attenuation";
		case DONE_ADJUST_INATT:		return String.format("Input attenuation %.1f dB", a);
		case ERR_ADJUST_INATT:		return "Input attenuation adjustment failed";
		case START_ADJUST_LNA:		return "Adjusting the gain";
		case DONE_ADJUST_LNA:		return String.format("Gain adjusted (%.1f s)", a / 1000);
		case ERR_ADJUST_LNA:		return "Gain adjustment failed";
		case START_DETECT_REF_SENS:	return "Detecting the reference sensitivity";
		case DONE_DETECT_REF_SENS:	return "Reference sensitivity detected";
		case ERR_DETECT_REF_SENS:	return "Reference sensitivity detection failed";
		case DONE_DETECT_BEAT:		return String.format("Beat %s, gain %.0f dB, amplitude %.3f V", Helper.freq2Str(a), b, c);
		case ERR_NO_OVERLAP:		return "DUT and reference tuning ranges do not overlap";
		case ERR_DETECT_BEAT:		return "Beat detection failed";
		case DONE_DETECT_AM_PEAK:	return String.format("AM level at %s, gain %.0f dB, level %.3f V", Helper.freq2Str(a), b, c);
		case ERR_DETECT_AM_PEAK:	return "AM level detection failed";
		case START_LOCK_PROCESS:	return "Locking";
		case DONE_CALCULATE_LOOP:	return String.format("Loop C=%.0f, R1=%.0f, R2=%.0f, bandwidth %s", a, b, c, Helper.freq2Str(d));
		case ERR_CALCULATE_LOOP:	return "Loop calculation failed";
		case WARN_CHANGE_LOOPBW:	return "Loop bandwidth changed";
		case START_LOCK_PLL:		return "Locking the PLL";
		case DONE_LOCK_PLL:			return String.format("PLL locked (%.1f s)", a / 1000);
		case ERR_LOCK_PLL:			return "PLL lock failed";
		case START_LOCK_HELPER:		return "Lock helper running";
		case DONE_LOCK_HELPER:		return String.format("Lock helper done (%.1f s)", a / 1000);
		case ERR_LOCK_HELPER:		return String.format("Lock helper failed (%.1f s)", a / 1000);
		case START_LOCK_QUAD:		return "Locking in quadrature";
		case DONE_LOCK_QUAD:		return String.format("Locked in quadrature (%.1f s)", a / 1000);
		case ERR_LOCK_QUAD:			return "Quadrature lock failed";
		case ERR_LOCK_PROCESS:		return "Locking failed";
		case DONE_MEASUREMENT:		return String.format("Average %.0f of %.0f, %.0f s of %.0f s", a, b, c / 1000, d / 1000);
		case DONE_MEASUREMENT_XCORR:	return String.format("Correlation %.0f of %.0f, %.0f s of %.0f s", a, b, c / 1000, d / 1000);
		case WARN_MEASUREMENT:		return "Measurement warning";
		case START_CONNECTION:		return "Connecting";
		case DONE_CONNECTION:		return "Connected";
		case WARN_CONNECTION:		return "No device connected";
		case ERR_CONNECTION:		return "Connection error";
		case DONE_SET_SUPPLY:		return String.format("Supply set to %.1f V", a);
		case DONE_ENABLE_SUPPLY:	return a != 0 ? "Supply on" : "Supply off";
		case WARN_DISCONTINUITIES:	return "Discontinuities in the trace";
		case ERR_FIRMWARE:			return "Firmware error";
		case DONE_SAVE:				return "Saved";
		case DONE_LOAD:				return "Loaded";
		case WARN_TOOMANYPLOTS:		return "Too many plots";
		case WARN_FPGA_RESET:		return "FPGA reset";
		case DEVICE_TEST_SUCCESS:	return "Device self-test passed";
		case DEVICE_TEST_ERROR:		return String.format("Device self-test failed (%.0f)", a);
		default:					return status.toString();
		}
	}

	public void setTrace(double[][] data, PlotInfo info, List<Spur> spurs) {
		getPlotPanel().setTraceData(data, info, spurs);
	}

	public void setShadowTrace(double[][] data, eUnit unit) {
		getPlotPanel().setShadowTraceData(data, unit);
	}

	public void setSpecLine(List<double[]> specLineList, eUnit unit) {
		getPlotPanel().setSpecLine(specLineList, unit);
	}

	public void setTimeTrace(double[][] data, APAxes axes, double ymin, double ymax, int index) {
		getPlotPanel().setTimeTrace(data, axes, ymin, ymax, index);
	}

	public void setFreqTrace(double[][] freq, double[][] power, double[][] tune, double low, double high) {
		getPlotPanel().setFreqTrace(freq, power, tune, low, high);
	}

	public void userSaveReport() {
		getPlotPanel().userSaveReport();
	}

	/*##########################################################################################*/
	/*                                      ACTIONS                                             */
	/*##########################################################################################*/

	/**
	 * Start queues the measurement of the selected tab; while one runs, the same button stops it.
	 */
	private void userStartStop() {
		// the measurement thread reports started measurements only, not the periodic frequency search
		if (measurementStarted) {
			ThreadManager.addMeasRequest(eMeasRequest.STOP);
		} else {
			TimeManager.startTime = System.currentTimeMillis();
			ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
		}
	}

	/**
	 * AdvancedMeasurementDialog takes the measurement selection, the reference and locking panels
	 * and the spur check box out of the tab (a component has one parent); they go back to their
	 * places when it closes. Apply reads all controls into the config; every tab then shows the
	 * config again, which also undoes the edits of a cancelled dialog.
	 */
	private void userAdvancedSettings() {
		Component[] moved = { getMeasurementSelectionComboBox(), getReferencePanel(), getSpurDetectionCheckBox(), getLockingPanel() };
		Container[] parents = new Container[moved.length];
		Object[] constraints = new Object[moved.length];
		int[] index = new int[moved.length];
		for (int i = 0; i < moved.length; i++) {
			parents[i] = moved[i].getParent();
			if (parents[i] == null)
				continue;
			index[i] = Arrays.asList(parents[i].getComponents()).indexOf(moved[i]);
			if (parents[i].getLayout() instanceof MigLayout)
				constraints[i] = ((MigLayout) parents[i].getLayout()).getComponentConstraints(moved[i]);
		}

		Config cfg = ConfigManager.getConfig();
		AdvancedMeasurementDialog dialog = new AdvancedMeasurementDialog(p, this);
		dialog.setInitalValues(cfg.multi, cfg.spurThreshold, cfg.overSampling, cfg.phn.loopBandwidth, cfg.phn.autoLoopBW, cfg.phn.attenuation, cfg.phn.autoAtt);
		int result = dialog.showSettingsDialog(cfg);

		for (int i = 0; i < moved.length; i++) {
			if (parents[i] == null)
				continue;
			parents[i].add(moved[i], constraints[i], index[i]);
			parents[i].revalidate();
			parents[i].repaint();
		}
		dialog.dispose();
		if (result == AdvancedMeasurementDialog.OK)
			ConfigManager.updateFromGui(GuiUpdate.ALL);
		ConfigManager.refreshGui(GuiUpdate.ALL);
		// the dialog locks the auto bandwidth box outside debug versions; the tab's rule applies again
		refreshEnableState();
	}

	/**
	 * Stores the supply in the config, shows it in all tabs and sends it to the device.
	 */
	private void userSetSupply(int i, boolean enableChanged) {
		ConfigManager.updateFromGui(GuiUpdate.SUPPLY);
		ConfigManager.refreshGui(GuiUpdate.SUPPLY);
		if (!ConnectionManager.isConnected())
			return;
		Board board = (i == 0 ? Board.A : Board.B);
		if (enableChanged) {
			boolean on = getSupplyCheckBox()[i].isSelected();
			ConnectionManager.sendCommand(board, Cmd.ENABLE_SUPP, on ? "ON" : "OFF");
			ConfigManager.printMessage(eStat.DONE_ENABLE_SUPPLY, board, on ? 1 : 0);
		} else {
			double v = getSupplySlider()[i].getValueDouble();
			ConnectionManager.sendCommand(board, Cmd.VSUPP, String.format(Locale.US, Const.STR_P2F, v));
			ConfigManager.printMessage(eStat.DONE_SET_SUPPLY, board, v);
		}
	}

	/*##########################################################################################*/
	/*                                      PANELS                                              */
	/*##########################################################################################*/

	private static TitledBorder createBorder(String title) {
		return BorderFactory.createTitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE);
	}

	/**
	 * Measurement selection, carrier frequency and power, offset range, correlations, the two
	 * dialog buttons, the check boxes with the start button, and the slot for getEmptyPanel().
	 */
	public JPanel getMeasPanel() {
		if (measPanel == null) {
			measPanel = new JPanel(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
			measPanel.setBorder(createBorder("Measurement"));
			measPanel.add(getMeasurementSelectionComboBox(), "spanx, pushx, growx, wrap");

			measPanel.add(getFrequencyTagLabel(), "right");
			measPanel.add(getFrequencyTextField(), "w 120!, split 4");
			measPanel.add(getFrequencyUnitLabel(), "gapright 5");
			measPanel.add(getPowerTextField(), "w 55!");
			measPanel.add(getPowerUnitLabel(), "left, pushx");
			measPanel.add(getAutoFrequencyCheckBox(), "right, wrap");

			measPanel.add(new JLabel("Offset"), "right");
			measPanel.add(getOffsetSlider(), "spanx, growx, w 100:300:, wrap");

			measPanel.add(new JLabel("Corr."), "right");
			measPanel.add(getNIterationComboBox(), "w 70!, spanx, split 4");
			measPanel.add(new JLabel(), "pushx, growx");
			measPanel.add(getAdvancedMeasurementSettingsButton(), "");
			measPanel.add(getConnectivitySchematicButton(), "");

			JPanel checkBoxPanel = new JPanel(new MigLayout("insets 0, gap 0", "", ""));
			checkBoxPanel.add(getContinuousMeasurementCheckBox(), "h 20!, wrap");
			checkBoxPanel.add(getAutoImportCheckBox(), "h 20!, wrap");
			// a new row here, not a wrap on the schematic button: a hidden button loses its wrap
			measPanel.add(checkBoxPanel, "newline, spanx, split 2, right, pushx, shrinky");
			measPanel.add(getStartButton(), "h 40!, w 220!, wrap");

			measPanel.add(getMeasPanelSlot(), "spanx, grow, pushy, wrap");
		}
		return measPanel;
	}

	private JPanel getMeasPanelSlot() {
		if (measPanelSlot == null)
			measPanelSlot = new JPanel(new MigLayout("insets 0", "[grow, fill]", "[grow, fill]"));
		return measPanelSlot;
	}

	private JPanel getListPanelSlot() {
		if (listPanelSlot == null)
			listPanelSlot = new JPanel(new MigLayout("insets 0", "[grow, fill]", "[grow, fill]"));
		return listPanelSlot;
	}

	/**
	 * Hook for a subclass panel at the bottom of the measurement panel; empty here.
	 */
	protected JPanel getEmptyPanel() {
		if (emptyPanel == null)
			emptyPanel = new JPanel();
		return emptyPanel;
	}

	/**
	 * The panel below the measurement panel: reference, locking and DUT supply.
	 */
	protected JPanel getListPanel() {
		if (listPanel == null) {
			listPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", "top"));
			listPanel.add(getReferencePanel(), "pushx, growx, wrap");
			listPanel.add(getLockingPanel(), "pushx, growx, wrap");
			listPanel.add(getSupplyPanel(), "pushx, growx, wrap");
		}
		return listPanel;
	}

	public JPanel getReferencePanel() {
		if (referencePanel == null) {
			referencePanel = new JPanel(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
			referencePanel.setBorder(createBorder("Reference"));
			referencePanel.add(new JLabel("Reference"), "right");
			referencePanel.add(getSelectReferenceComboBox(), "spanx, pushx, growx, wrap");
			referencePanel.add(new JLabel("Ext. Prescaler"), "right");
			referencePanel.add(new JLabel("A"), "split 4");
			referencePanel.add(getPrescalerAComboBox(), "w 60!, gapright 10");
			referencePanel.add(new JLabel("B"), "");
			referencePanel.add(getPrescalerBComboBox(), "w 60!, wrap");
		}
		return referencePanel;
	}

	public JPanel getLockingPanel() {
		if (lockingPanel == null) {
			lockingPanel = new JPanel(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
			lockingPanel.setBorder(createBorder("Locking"));
			lockingPanel.add(new JLabel("Loop Bandwidth"), "right");
			lockingPanel.add(getBandwidthTextField(), "w 80!, split 2");
			lockingPanel.add(new JLabel("Hz"), "pushx");
			lockingPanel.add(getAutoBandwidthCheckBox(), "wrap");
			lockingPanel.add(new JLabel("Attenuation"), "right");
			lockingPanel.add(getAttenuationSlider(), "pushx, growx, split 2");
			lockingPanel.add(getAttenuationLabels(), "w 50!");
			lockingPanel.add(getAutoAttenuationCheckBox(), "wrap");
		}
		return lockingPanel;
	}

	public JPanel getSupplyPanel() {
		if (supplyPanel == null) {
			supplyPanel = new JPanel(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
			supplyPanel.setBorder(createBorder("DUT Supply"));
			for (int i = 0; i < 2; i++) {
				supplyPanel.add(getSupplyCheckBox()[i], "");
				supplyPanel.add(getSupplySlider()[i], "pushx, growx");
				supplyPanel.add(getSupplyLabel()[i], "w 50!, wrap");
			}
		}
		return supplyPanel;
	}

	/**
	 * The status log, one of the plot tabs.
	 */
	public JPanel getStatPanel() {
		if (statPanel == null) {
			statPanel = new JPanel(new MigLayout("insets 0", "[grow, fill]", "[grow, fill]"));
			statPanel.add(new JScrollPane(getStatusTextArea()), "grow, push");
		}
		return statPanel;
	}

	private JTextArea getStatusTextArea() {
		if (statusTextArea == null) {
			statusTextArea = new JTextArea();
			statusTextArea.setEditable(false);
		}
		return statusTextArea;
	}

	/**
	 * The pane is stored before the panels are added, so a PlotPanel that asks for it while it
	 * is built finds it.
	 */
	public JTabbedPane getPlotTabbedPane() {
		if (plotTabbedPane == null) {
			plotTabbedPane = new JTabbedPane();
			plotTabbedPane.add("Plot", getPlotPanel());
			plotTabbedPane.add("Time Domain", getPlotPanel().getTimePanel());
			plotTabbedPane.add("Frequency", getPlotPanel().getFreqPanel());
			plotTabbedPane.add("Data", getPlotPanel().getDataPanel());
			plotTabbedPane.add("Statistics", getPlotPanel().getStatisticsPanel());
			plotTabbedPane.add("Status", getStatPanel());
			// the data table and the statistics are only computed while they are shown
			plotTabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					Component c = plotTabbedPane.getSelectedComponent();
					if (c == getPlotPanel().getDataPanel() || c == getPlotPanel().getStatisticsPanel())
						getPlotPanel().refreshRenderer();
				}
			});
		}
		return plotTabbedPane;
	}

	public PlotPanel getPlotPanel() {
		if (plotPanel == null)
			plotPanel = new PlotPanel(this);
		return plotPanel;
	}

	/*##########################################################################################*/
	/*                                     CONTROLS                                             */
	/*##########################################################################################*/

	public JButton getStartButton() {
		if (startButton == null) {
			startButton = new JButton("Start");
			startButton.setFont(startButton.getFont().deriveFont(Font.BOLD));
			startButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					userStartStop();
				}
			});
		}
		return startButton;
	}

	/**
	 * A selection writes the mode into the config. That is done one event later, so a settings
	 * load, which rebuilds the lists before it shows the loaded mode, is not overwritten by the
	 * list's default.
	 */
	public JComboBox<String> getMeasurementSelectionComboBox() {
		if (measurementSelectionComboBox == null) {
			DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
			model.addElement(RefMeas.SINGLE.getDesc());
			model.addElement(RefMeas.SINGLE_EQUALDUT.getDesc());
			model.addElement(RefMeas.XCORR.getDesc());
			measurementSelectionComboBox = new JComboBox<String>(model);
			measurementSelectionComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() != ItemEvent.SELECTED || blockReferenceUpdate)
						return;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							ConfigManager.updateFromGui(GuiUpdate.MEAS_SELECTION);
						}
					});
				}
			});
		}
		return measurementSelectionComboBox;
	}

	public JLabel getFrequencyTagLabel() {
		if (frequencyTagLabel == null)
			frequencyTagLabel = new JLabel("Frequency");
		return frequencyTagLabel;
	}

	/**
	 * Carrier frequency in MHz; Enter or leaving the field stores it.
	 */
	public JTextField getFrequencyTextField() {
		if (frequencyTextField == null) {
			frequencyTextField = new JTextField();
			frequencyTextField.setHorizontalAlignment(JTextField.RIGHT);
			frequencyTextField.setText(String.format(Locale.US, Const.STR_P6F, ConfigManager.getConfig().frequency / 1e6));
			frequencyTextField.setEditable(!ConfigManager.getConfig().autoFreq);
			frequencyTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					userSetFrequency();
				}
			});
			frequencyTextField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					userSetFrequency();
				}
			});
		}
		return frequencyTextField;
	}

	private void userSetFrequency() {
		if (blockReferenceUpdate || !getFrequencyTextField().isEditable())
			return;
		ConfigManager.updateFromGui(GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
	}

	public JLabel getFrequencyUnitLabel() {
		if (frequencyUnitLabel == null)
			frequencyUnitLabel = new JLabel("MHz");
		return frequencyUnitLabel;
	}

	/**
	 * The measured DUT power (ConfigManager.beatPower); display only.
	 */
	public JTextField getPowerTextField() {
		if (powerTextField == null) {
			powerTextField = new JTextField();
			powerTextField.setHorizontalAlignment(JTextField.RIGHT);
			powerTextField.setEditable(false);
		}
		return powerTextField;
	}

	public JLabel getPowerUnitLabel() {
		if (powerUnitLabel == null)
			powerUnitLabel = new JLabel("dBm");
		return powerUnitLabel;
	}

	public JCheckBox getAutoFrequencyCheckBox() {
		if (autoFrequencyCheckBox == null) {
			autoFrequencyCheckBox = new JCheckBox("auto");
			autoFrequencyCheckBox.setSelected(ConfigManager.getConfig().autoFreq);
			autoFrequencyCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ConfigManager.updateFromGui(GuiUpdate.AUTOFREQ);
					ConfigManager.refreshGui(GuiUpdate.AUTOFREQ);
				}
			});
		}
		return autoFrequencyCheckBox;
	}

	/**
	 * Offset frequency range of the measurement, 0.1 Hz to 50 MHz.
	 */
	public APRangeSlider getOffsetSlider() {
		if (offsetSlider == null) {
			offsetSlider = new APRangeSlider();
			offsetSlider.clearPoints();
			for (int i = 0; i < OFFSETS.length; i++)
				offsetSlider.addNewPoint(OFFSETS[i], OFFSET_LABELS[i]);
			offsetSlider.setMajorTickSpacing(1);
			offsetSlider.setUpperValueDouble(ConfigManager.getConfig().offsetFreqMax);
			offsetSlider.setLowerValueDouble(ConfigManager.getConfig().offsetFreqMin);
			offsetSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (blockReferenceUpdate || offsetSlider.getValueIsAdjusting())
						return;
					ConfigManager.updateFromGui(GuiUpdate.OFFSET_RANGE);
					ConfigManager.refreshGui(GuiUpdate.OFFSET_RANGE);
				}
			});
		}
		return offsetSlider;
	}

	/**
	 * Number of correlations (Config.nIter); other numbers can be typed in.
	 */
	public JComboBox<String> getNIterationComboBox() {
		if (nIterationComboBox == null) {
			nIterationComboBox = new JComboBox<String>(N_ITERATIONS);
			nIterationComboBox.setEditable(true);
			nIterationComboBox.setSelectedItem(String.valueOf(ConfigManager.getConfig().nIter));
		}
		return nIterationComboBox;
	}

	public JButton getAdvancedMeasurementSettingsButton() {
		if (advancedButton == null) {
			advancedButton = new JButton("Advanced");
			advancedButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					userAdvancedSettings();
				}
			});
		}
		return advancedButton;
	}

	public JButton getConnectivitySchematicButton() {
		if (connectivityButton == null) {
			connectivityButton = new JButton("Connections");
			connectivityButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					new ConnectivitySchematicDialog(p).showDialog();
				}
			});
		}
		return connectivityButton;
	}

	/**
	 * Repeat the measurement until it is stopped (ConfigManager.continuousMeasurement).
	 */
	public JCheckBox getContinuousMeasurementCheckBox() {
		if (continuousCheckBox == null) {
			continuousCheckBox = new JCheckBox("continuous");
			continuousCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ConfigManager.continuousMeasurement = continuousCheckBox.isSelected();
				}
			});
		}
		return continuousCheckBox;
	}

	/**
	 * Import each finished trace into the plot list (ConfigManager.autoImport).
	 */
	public JCheckBox getAutoImportCheckBox() {
		if (autoImportCheckBox == null) {
			autoImportCheckBox = new JCheckBox("auto import");
			autoImportCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ConfigManager.autoImport = autoImportCheckBox.isSelected();
				}
			});
		}
		return autoImportCheckBox;
	}

	/**
	 * Internal source (first, if the device has one) or external reference. A selection is
	 * stored at once, and the measurement lists, which depend on it, are rebuilt.
	 */
	public JComboBox<String> getSelectReferenceComboBox() {
		if (selectReferenceComboBox == null) {
			referenceTypes.add(Ref.EXTERNAL);
			selectReferenceComboBox = new JComboBox<String>(new String[] { "External" });
			selectReferenceComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() != ItemEvent.SELECTED || blockReferenceUpdate)
						return;
					ConfigManager.updateFromGui(GuiUpdate.REF_SELECTION);
					p.refreshPanels();
					ConfigManager.refreshGui(GuiUpdate.REF_SELECTION);
				}
			});
		}
		return selectReferenceComboBox;
	}

	private JComboBox<Integer> getPrescalerAComboBox() {
		if (prescalerAComboBox == null) {
			prescalerAComboBox = new JComboBox<Integer>(PRESCALERS);
			prescalerAComboBox.setSelectedItem(ConfigManager.getConfig().phn.refA_extPrescaler);
		}
		return prescalerAComboBox;
	}

	private JComboBox<Integer> getPrescalerBComboBox() {
		if (prescalerBComboBox == null) {
			prescalerBComboBox = new JComboBox<Integer>(PRESCALERS);
			prescalerBComboBox.setSelectedItem(ConfigManager.getConfig().phn.refB_extPrescaler);
		}
		return prescalerBComboBox;
	}

	public int getExtPrescalerA() {
		return (Integer) getPrescalerAComboBox().getSelectedItem();
	}

	public int getExtPrescalerB() {
		return (Integer) getPrescalerBComboBox().getSelectedItem();
	}

	/**
	 * Shown in AdvancedMeasurementDialog only; read into Config.spurDetectMaster.
	 */
	public JCheckBox getSpurDetectionCheckBox() {
		if (spurDetectionCheckBox == null) {
			spurDetectionCheckBox = new JCheckBox("Spur detection");
			spurDetectionCheckBox.setSelected(ConfigManager.getConfig().spurDetectMaster);
		}
		return spurDetectionCheckBox;
	}

	/**
	 * Loop bandwidth in Hz.
	 */
	public JTextField getBandwidthTextField() {
		if (bandwidthTextField == null) {
			bandwidthTextField = new JTextField();
			bandwidthTextField.setHorizontalAlignment(JTextField.RIGHT);
			bandwidthTextField.setText(String.format(Locale.US, Const.STR_P1F, ConfigManager.getConfig().phn.loopBandwidth));
		}
		return bandwidthTextField;
	}

	/**
	 * The bandwidth field is only open without the automatic bandwidth.
	 */
	public JCheckBox getAutoBandwidthCheckBox() {
		if (autoBandwidthCheckBox == null) {
			autoBandwidthCheckBox = new JCheckBox("auto");
			autoBandwidthCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					getBandwidthTextField().setEnabled(!autoBandwidthCheckBox.isSelected());
				}
			});
			// selected after the listener is added, so the field is closed from the start
			autoBandwidthCheckBox.setSelected(ConfigManager.getConfig().phn.autoLoopBW);
		}
		return autoBandwidthCheckBox;
	}

	/**
	 * Input attenuation 0 to 31 dB in 1 dB steps.
	 */
	public APSlider getAttenuationSlider() {
		if (attenuationSlider == null) {
			attenuationSlider = new APSlider();
			attenuationSlider.clearPoints();
			for (int i = 0; i <= 31; i++)
				attenuationSlider.addNewPoint(i, i % 10 == 0 ? String.format("%d", i) : null);
			attenuationSlider.setMajorTickSpacing(5);
			attenuationSlider.setMinorTickSpacing(1);
			attenuationSlider.setValueDouble(ConfigManager.getConfig().phn.attenuation);
			attenuationSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					getAttenuationLabels().setText(String.format("%.0fdB", attenuationSlider.getValueDouble()));
				}
			});
		}
		return attenuationSlider;
	}

	/**
	 * Shows the selected attenuation.
	 */
	public JLabel getAttenuationLabels() {
		if (attenuationLabel == null)
			attenuationLabel = new JLabel("0dB");
		return attenuationLabel;
	}

	/**
	 * The attenuation slider is only open without the automatic attenuation.
	 */
	public JCheckBox getAutoAttenuationCheckBox() {
		if (autoAttenuationCheckBox == null) {
			autoAttenuationCheckBox = new JCheckBox("auto");
			autoAttenuationCheckBox.setSelected(ConfigManager.getConfig().phn.autoAtt);
			autoAttenuationCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					boolean manual = !autoAttenuationCheckBox.isSelected();
					getAttenuationSlider().setEnabled(manual);
					getAttenuationLabels().setEnabled(manual);
				}
			});
		}
		return autoAttenuationCheckBox;
	}

	private JCheckBox[] getSupplyCheckBox() {
		if (supplyCheckBox == null) {
			supplyCheckBox = new JCheckBox[2];
			for (int i = 0; i < 2; i++) {
				final int n = i;
				supplyCheckBox[i] = new JCheckBox(String.format("Supply %d", i + 1));
				supplyCheckBox[i].addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						userSetSupply(n, true);
					}
				});
			}
		}
		return supplyCheckBox;
	}

	private APSlider[] getSupplySlider() {
		if (supplySlider == null) {
			supplySlider = new APSlider[2];
			for (int i = 0; i < 2; i++)
				supplySlider[i] = new APSlider();
			setSupplySliderRange(Const.V_SUPPLY_MIN, Const.V_SUPPLY_MAX);
			for (int i = 0; i < 2; i++) {
				final int n = i;
				supplySlider[i].addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						getSupplyLabel()[n].setText(String.format("%.1f V", supplySlider[n].getValueDouble()));
						if (blockReferenceUpdate || supplySlider[n].getValueIsAdjusting())
							return;
						userSetSupply(n, false);
					}
				});
			}
		}
		return supplySlider;
	}

	private JLabel[] getSupplyLabel() {
		if (supplyLabel == null) {
			supplyLabel = new JLabel[2];
			for (int i = 0; i < 2; i++)
				supplyLabel[i] = new JLabel("0.0 V");
		}
		return supplyLabel;
	}
}
