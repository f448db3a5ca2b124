/*
 * A modal dialog for advanced measurement settings: correlations per iteration and oversampling
 * for six frequency decades, the spur detector threshold, and bandwidth and attenuation controls
 * taken from the owning tab. initDialog builds the panels, placing several components owned by the
 * tab inside this dialog, and starts a 500 ms Swing timer that copies the GUI's enable flag onto
 * the controls. Changing any oversampling slider recomputes each decade's largest correlation
 * count through getMaxMulti, rebuilds the correlation slider scales and puts back their previous
 * values. showSettingsDialog blocks until the dialog is hidden, writes into a Config only when
 * Apply was pressed, and stops the timer.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.threadmanager.Helper;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class AdvancedMeasurementDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	public final static int NONE = -1;
	public final static int OK = 1;
	/**
	 * Stays NONE unless Apply is pressed; Cancel sets it back to NONE, and closing the window
	 * leaves it unchanged.
	 */
	private int selected = NONE;

	private JButton resetButton;
	private JButton applyButton;
	
	private APSlider spurThreshSlider;
	private APSlider[] multiSlider;
	private APSlider[] oversampSlider;
	private JLabel[] multiLabel;
	private Timer updateTimer;
	/**
	 * Holds the enable flag last applied, so controls are only touched when the GUI flag actually
	 * flips.
	 */
	private boolean enabledLastTime = true;

	private final Tab tab;
	
	/**
	 * The most recently constructed dialog; the static refreshSize works on this instance.
	 */
	private static AdvancedMeasurementDialog dialog;

	
	public AdvancedMeasurementDialog(Gui parent, Tab parentTab) {
		super(parent, "Advanced Measurement Configuration", true);
		tab = parentTab;
		// Assigned before initDialog because initDialog calls refreshSize, which does nothing
		// while this is null.
		dialog = this;
		initDialog(parent);
	}
	
	/**
	 * Each array needs at least six entries, indexed by decade. Oversampling is set first and the
	 * scales are rebuilt before the correlation values are written, so those values land on scales
	 * built for the new oversampling factors.
	 */
	public void setInitalValues(int[] setMulti, double spurThreshold, int[] oversampling,
			double loopBandwidth, boolean autoBandwidth, double inputAttenuation, boolean autoAttenuation) {
		for (int i = 0; i < 6; i++) {
			getOversamplingSlider()[i].setValueDouble(oversampling[i]);
		}
		refreshMultiSliderLabels();
		for (int i = 0; i < 6; i++) {
			getMultiSlider()[i].setValueDouble(setMulti[i]);		
		}
		
		getSpurDetectorThresholdSlider().setValueDouble(spurThreshold);
		
		tab.getBandwidthTextField().setText(String.format("%.1f", loopBandwidth));
		tab.getAutoBandwidthCheckBox().setSelected(autoBandwidth);
		tab.getAttenuationSlider().setValueDouble(inputAttenuation);
		// Setting the opposite state first guarantees a real state change, so any listeners on the
		// checkbox are notified even when the value is already the requested one.
		tab.getAutoAttenuationCheckBox().setSelected(!autoAttenuation);
		tab.getAutoAttenuationCheckBox().setSelected(autoAttenuation);
	}
	
	public void initDialog(Gui parent) {
		setLayout(new MigLayout("insets 0, hidemode 3", "", ""));
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new MigLayout("insets 0, hidemode 3", "", ""));
		JScrollPane mainScrollPane = new JScrollPane(mainPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		mainScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		add(mainScrollPane, "grow, push");

		// Decides from the globally selected tab, not from parentTab, whether the configuration
		// and spur panels appear.
		if(!(Gui.gui.getSelectedTab() instanceof AdditivePhNTab)) {
			JPanel measPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", "top, align 50%"));
			measPanel.setBorder(BorderFactory.createTitledBorder(null, "Configuration", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			measPanel.add(tab.getMeasurementSelectionComboBox(), "pushx,  growx, wrap");
			mainPanel.add(measPanel, "growx, pushx, wrap");
			mainPanel.add(tab.getReferencePanel(), "growx, pushx, wrap");
			
			JPanel spurPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", "top, align 50%"));
			spurPanel.setBorder(BorderFactory.createTitledBorder(null, "Spur Handling", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			spurPanel.add(tab.getSpurDetectionCheckBox(), "pushx,  growx, wrap");
			mainPanel.add(spurPanel, "growx, pushx, wrap");
			tab.getSpurDetectionCheckBox().setSelected(ConfigManager.getConfig().spurDetectMaster);
		}
		
		if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) { //for AP PH20 the sampling configuration is not shown
			mainPanel.add(getSamplingPanel(), "growx, pushx, wrap");
		}
		mainPanel.add(tab.getLockingPanel(), "growx, pushx, wrap");
		mainPanel.add(getButtonPanel(), "spanx, right");

		refreshSize();
		setResizable(false);
		setModal(true);
		setLocationRelativeTo(parent);
		// Seeded with the opposite of the current flag so the next call does not return early and
		// does apply the states.
		enabledLastTime = !parent.enableGui;
		refreshEnableStates(parent.enableGui);
		//setting up timer to change enabled state
		updateTimer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshEnableStates(parent.enableGui);
				invalidate();
			}
		});
		updateTimer.start();
	}
	
	/**
	 * Packs to the preferred size and caps the height at 768 pixels, adding 20 pixels of width so
	 * the vertical scrollbar does not cover content.
	 */
	public static void refreshSize() {
		if (dialog != null) {
			dialog.pack();
			if (dialog.getHeight() > 768) {
				//if there is too many Sliders add a scrollbar
				dialog.setSize(dialog.getWidth() + 20, 768);
			}
		}
	}
	
	private void refreshEnableStates(boolean enable) {
		if (enabledLastTime == enable) return; //do not change enabled states if GUI was not enabled or disabled in between
		enabledLastTime = enable;
		
		if (APVersionControl.debugVersion) {
			// enable bandwidth configuration only in debug mode
			tab.getAutoBandwidthCheckBox().setEnabled(enable);
		}
		else {
			tab.getAutoBandwidthCheckBox().setSelected(false);
			tab.getAutoBandwidthCheckBox().setEnabled(false);
		}
		tab.getAutoAttenuationCheckBox().setEnabled(enable);
		tab.getAttenuationSlider().setEnabled(enable);
		tab.getAttenuationLabels().setEnabled(enable);		
		tab.getBandwidthTextField().setEnabled(enable);
		for (int i = 0; i < 6; i++) {
			getMultiSlider()[i].setEnabled(enable);
			getOversamplingSlider()[i].setEnabled(enable);
		}		
		resetButton.setEnabled(enable);
		applyButton.setEnabled(enable);
		getSpurDetectorThresholdSlider().setEnabled(enable);
	}
	
	private JPanel getSamplingPanel() {
		JPanel samplingPanel = new JPanel();
		samplingPanel.setBorder(BorderFactory.createTitledBorder(null, "Sampling Configuration", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
		samplingPanel.setLayout(new MigLayout("insets 3", "", "top, align 50%"));
		samplingPanel.add(new JLabel(""), "");
		samplingPanel.add(new JLabel("Correlations per iteration"), "spanx 2, align 50%");
		samplingPanel.add(new JSeparator(SwingConstants.VERTICAL), "spany 7, growy");
		samplingPanel.add(new JLabel("Oversampling"), "spanx 2, align 50%, wrap");
		// Entry i labels decade i, matching correlation slider i and oversampling slider i in the
		// same row.
		String[] rangeStr = { "1-10Hz", "10-100Hz", "100-1kHz", "1k-10kHz", "10k-100kHz", "100k-2MHz" };
		for (int i = 0; i < 6; i++) {
			samplingPanel.add(new JLabel(rangeStr[i]), "");
			samplingPanel.add(getMultiSlider()[i], "growx, pushx");
			samplingPanel.add(getMultiLabel()[i], "w 35!");
			samplingPanel.add(getOversamplingSlider()[i], "growx, wrap");
		}
		samplingPanel.add(new JLabel("Spur detector threshold"), "spanx, split 3");
		samplingPanel.add(getSpurDetectorThresholdSlider(), "");
		samplingPanel.add(new JLabel("Standard deviation"), "wrap");
		
		return samplingPanel;
	}
	
	private APSlider getSpurDetectorThresholdSlider() {
		if (spurThreshSlider == null) {
			// Offers thresholds from 1 to 4 in steps of 0.5.
			spurThreshSlider = new APSlider(APSlider.HORIZONTAL, 7);
			spurThreshSlider.clearPoints();
			spurThreshSlider.addNewPoint(1, "1x");
			spurThreshSlider.addNewPoint(1.5, "1.5x");
			spurThreshSlider.addNewPoint(2, "2x");
			spurThreshSlider.addNewPoint(2.5, "2.5x");
			spurThreshSlider.addNewPoint(3, "3x");
			spurThreshSlider.addNewPoint(3.5, "3.5x");
			spurThreshSlider.addNewPoint(4, "4x");
		}
		return spurThreshSlider;
	}
	
	/**
	 * For example, 0.5 gives "0.5Hz", 50 gives "50Hz" and 2500 gives "2.5kHz". Values from 100 to
	 * 999 already switch to kHz, so 500 gives "0.5kHz". The decimal separator follows the default
	 * locale.
	 */
	protected String getFreqStr(double f) {
		if (f < 1) {
			return String.format("%.1fHz", f);
		} else if (f < 100) {
			return String.format("%.0fHz", f);
		} else {
			return String.format("%.1fkHz", f / 1000);
		}
	}
	
	private APSlider[] getOversamplingSlider() {
		if (oversampSlider == null) {
			// Saves the six correlation values, rebuilds their scales for the new oversampling
			// factors and writes the values back, because clearing a slider's points discards its
			// setting.
			ChangeListener changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int[] temp = new int[6];
					for (int i = 0; i < 6; i++) {
						temp[i] = getMulti(i);
					}
					refreshMultiSliderLabels();
					for (int i = 0; i < 6; i++) {
						getMultiSlider()[i].setValueDouble(temp[i]);
					}
				}
			};
			// The field is assigned before the listener can fire, so the getOversamplingSlider
			// calls made by refreshMultiSliderLabels from that listener return this array instead
			// of re-entering creation.
			oversampSlider = new APSlider[6];
			for (int i = 0; i < 6; i++) {
				oversampSlider[i] = new APSlider();
				oversampSlider[i].clearPoints();
				oversampSlider[i].addNewPoint(1, "No");
				oversampSlider[i].addNewPoint(2, "x2");
				oversampSlider[i].addNewPoint(4, "x4");
				oversampSlider[i].setValueDouble(4);
				oversampSlider[i].setMajorTickSpacing(1);
			}
			// The listener is attached between two writes, so only the final write can reach it,
			// and then only if the value actually changes.
			for (int i = 0; i < 6; i++) {
				oversampSlider[i].setValueDouble(1);
				oversampSlider[i].addChangeListener(changeListener);
				oversampSlider[i].setValueDouble(0);
			}
		}
		return oversampSlider;
	}
	
	/**
	 * Returns 1, 2 or 4 for decade i, truncated from the slider's double value.
	 */
	protected int getOversamplingFactor(int i) {
		return (int) getOversamplingSlider()[i].getValueDouble();
	}
	
	private APSlider[] getMultiSlider() {
		if (multiSlider == null) {
			ChangeListener changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					for (int i = 0; i < 6; i++) {
						// Any single slider change rewrites all six labels.
						getMultiLabel()[i].setText(String.format("%d", getMulti(i)));
					}
				}
			};
			// Assigned before refreshMultiSliderLabels, which reads the field directly and can
			// indirectly build the oversampling sliders, whose listener calls back into
			// getMultiSlider.
			multiSlider = new APSlider[6];
			for (int i = 0; i < 6; i++) {
				multiSlider[i] = new APSlider();
			}
			// Needs all six sliders created, since it clears and refills the points on each one.
			refreshMultiSliderLabels();
			for (int i = 0; i < 6; i++) {
				multiSlider[i].setValueDouble(10);
				multiSlider[i].addChangeListener(changeListener);
				multiSlider[i].setValueDouble(0);
			}
		}
		return multiSlider;
	}
	
	/**
	 * Worked example: maxMulti 100 gives step 5, start 4 and points 4, 9, 14 … 99, then 100.
	 * maxMulti 5 gives points 4 and 5. maxMulti 3 gives points 1, 2 and 3. When maxMulti is 1, no
	 * other value is possible, so the slider is hidden.
	 */
	private void refreshMultiSliderLabels() {
		int[] oversamp = { getOversamplingFactor(0), getOversamplingFactor(1), getOversamplingFactor(2),
				getOversamplingFactor(3), getOversamplingFactor(4), getOversamplingFactor(5) };
		int[] maxMulti = getMaxMulti(oversamp);
		for (int i = 0; i < 6; i++) {
			multiSlider[i].clearPoints();
			
			int maxPoints = 20;
			int step = (maxMulti[i] < maxPoints ? 1 : maxMulti[i] / maxPoints);
					
			int start = 1;

			if (maxMulti[i] > 4) {
				start = 4;
			}
			multiSlider[i].addNewPoint(start, String.format("%d", start));
			for (int k = start + step; k < maxMulti[i]; k += step) {
				multiSlider[i].addNewPoint(k, null);
			}
			multiSlider[i].addNewPoint(maxMulti[i], String.format("%d", maxMulti[i]));
			if (maxMulti[i] == 1) {
				multiSlider[i].setVisible(false);
			} else {
				multiSlider[i].setVisible(true);
			}
			multiSlider[i].setMajorTickSpacing(1);
		}
	}
	
	/**
	 * Static, so it can be used without a dialog. The divisor is 2 when xCorr is set, otherwise 1.
	 * The sample count comes from the minimum offset frequency in the current configuration.
	 */
	public static int[] getMaxMulti(int[] overSampling) {
		int div = (ConfigManager.getConfig().xCorr() ? 2 : 1);
		double offsetMin = ConfigManager.getConfig().offsetFreqMin;
		int N = Measurement.getNumberOfSamples(offsetMin, div);
		int buffMax = (int) Helper.p2(18);
		int[] bufferSize = new int[6];
		int[] maxMult = new int[6];			
		for (int d = 0; d < 6; d++) {
			//buffer
			if (ConnectionManager.isConnected()) {
				// When connected, the device list replaces the default Helper.p2(18) limit. Decade
				// d reads entry 5 - d, so the list runs in the opposite order to the decades and
				// must hold at least six entries.
				buffMax = ConnectionManager.getBufferSizeList().get(5 - d);
			}
			// The Helper.p2 exponent drops by 3 for each decade, from 15 at decade 0 to 0 at
			// decade 5, and the result is capped at buffMax.
			bufferSize[d] = (int) Math.min(N / Helper.p2(3 * (5 - d)), buffMax);
			
			//FFT size depends on the buffer size, so it is recalculated per decade
			int Nfft = Measurement.getFFTSize(bufferSize[d], 5 - d, overSampling[d], div, offsetMin);
			maxMult[d] = Measurement.getMaxMultiFactor(Nfft, bufferSize[d], true, 3);
		}
		
		return maxMult;
	}
	
	private int getMulti(int i) {
		return (int) getMultiSlider()[i].getValueDouble();
	}
	
	private JLabel[] getMultiLabel() {
		if (multiLabel == null) {
			multiLabel = new JLabel[6];
			for (int i = 0; i < 6; i++) {
				// Shows "4" until the correlation slider listener writes the real value.
				multiLabel[i] = new JLabel("4");
				multiLabel[i].setHorizontalAlignment(SwingConstants.RIGHT);
			}
		}
		return multiLabel;
	}
	
	private JPanel getButtonPanel() {		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		resetButton = new JButton("Reset");
		JButton cancelButton = new JButton("Cancel");
		applyButton = new JButton("Apply");
		buttonPanel.add(resetButton);
		buttonPanel.add(applyButton);
		buttonPanel.add(cancelButton);
		resetButton.setActionCommand("reset");
		// Apply sends the command "ok", which actionPerformed maps to OK.
		applyButton.setActionCommand("ok");
		cancelButton.setActionCommand("cancel");
		resetButton.addActionListener(this);
		applyButton.addActionListener(this);
		resetButton.addActionListener(this);
		cancelButton.addActionListener(this);
		return buttonPanel;
	}
	
	/**
	 * setVisible blocks because the dialog is modal, and returns after Apply or Cancel hides it.
	 * The config is untouched unless selected is OK. Timer polling ends here.
	 */
	public int showSettingsDialog(Config config) {
		setVisible(true);
		if (selected == OK) {
			saveToConfiguration(config);
		}
		updateTimer.stop();
		return selected;
	}
	
	private void saveToConfiguration(Config config) {
		// multiMeasure is set to true on every save. config.multi and config.overSampling need at
		// least six entries.
		config.multiMeasure = true;
		for (int i = 0; i < 6; i++) {
			config.multi[i] = getMulti(i);
			config.overSampling[i] = getOversamplingFactor(i);
		}
		
		config.spurThreshold = getSpurDetectorThresholdSlider().getValueDouble();
		config.phn.loopBandwidth = getBandwidth();
		config.phn.autoLoopBW = tab.getAutoBandwidthCheckBox().isSelected();
		config.phn.attenuation = tab.getAttenuationSlider().getValueDouble();
		config.phn.autoAtt = tab.getAutoAttenuationCheckBox().isSelected();
		config.phn.refA_extPrescaler = tab.getExtPrescalerA();
		config.phn.refB_extPrescaler = tab.getExtPrescalerB();
	}

	private double getBandwidth() {
		String bwStr = tab.getBandwidthTextField().getText();
		try {
			return Double.parseDouble(bwStr);
		} catch (Exception e) { // fall back to a bandwidth of 1.0 if the text is not a valid number
			return 1.0;
		}
	}

	/**
	 * Commands are matched case-insensitively; any other command is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equalsIgnoreCase("ok")) {
			selected = OK;
			setVisible(false);
		} else if (cmd.equalsIgnoreCase("cancel")) {
			selected = NONE;
			setVisible(false);
		} else if (cmd.equalsIgnoreCase("reset")) {
			resetValues();
		}
	}
	
	private void resetValues() {
		// Uses the same path as setInitalValues: 10000 correlations for each decade, oversampling
		// x2, threshold 1.0, bandwidth 1.0 with auto bandwidth on, and attenuation 0 with auto
		// attenuation on.
		setInitalValues(new int[]{10000, 10000, 10000, 10000, 10000, 10000}, 1.0,
				new int[]{2, 2, 2, 2, 2, 2}, 1.0, true, 0.0, true);
	}
}
