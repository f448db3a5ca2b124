/*
 * Builds the additive phase-noise tab by reworking the inherited tab layout into a measurement
 * panel, a procedure panel and the plot area, and routes the start, beat and quadrature buttons
 * through one shared listener. The procedure runs as a beat step that sets the per-channel voltage
 * limits, then a phase-quadrature step checked against a ±3° threshold, then the measurement
 * itself. The ResidualMode held in mode decides which steps are enabled. Most settings are written
 * straight into static CalibManager and ConfigManager fields, and measurement start and stop go
 * out as ThreadManager requests. The CalibManager side calls back into refreshBeat, setPhaseError
 * and refreshEnableState.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.CalibManager;
import dorrito.apph.config.CalibManager.PhaseShifter;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APComboBox;
import dorrito.apph.gui.component.APRangeSlider;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.data.Range;

public class AdditivePhNTab extends Tab
{
	private static final long serialVersionUID = 1L;

	
	/**
	 * The constructor leaves the tab in MEAS_BEAT, because adaptGUI ends with setMode; enterPanel
	 * later resets it to IDLE.
	 */
	private ResidualMode mode = ResidualMode.IDLE;

	private static final Font DEFAULT_FONT = new Font("null", Font.PLAIN, 11);
	
	private JPanel phaseQuadPanel, beatPanel;
	private JLabel[] quadLabels, beatLabels;
	private JButton quadButton, beatButton;
	private JTextField beatATextField, beatBTextField;
	private JPanel procedurePanel;
	private APComboBox modeComboBox;
	private JLabel analogTuneRangeTagLabel;
	private APRangeSlider analogTuneRangeSlider;
	private APSlider attASlider, attBSlider;
	private JCheckBox bufferACheckBox, bufferBCheckBox;
	private JLabel attenuationALabel, attenuationBLabel;
	private JToggleButton autoFreqToggleButton;
	private APComboBox refBufferComboBox;
	private JLabel colbyTagLabel;
	private JButton colbyConnectButton;
	private JLabel colbyConnectedLabel;
	
	
	/**
	 * Registers this tab with CalibManager only after the GUI is rebuilt and the plot axes are
	 * set, so callbacks from CalibManager find a complete tab.
	 */
	public AdditivePhNTab(Gui gui) 
	{
		super(gui);

		adaptGUI();
		
		getPlotPanel().setAxisLabel("Frequency", "Additive Phase Noise");
		
		getPlotPanel().setAxisScale(ISample.eScale.LOG, ISample.eScale.LIN);
		getPlotPanel().setAxisUnit(ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz);
		
		getPlotPanel().refreshAxes();
		
		CalibManager.setResidualTab(this);
	}

	/**
	 * Strips the inherited start-button listeners so that only buttonListener handles start and
	 * stop, then clears the tab and lays it out again. The order matters here: initProcedurePanel
	 * needs the measurement combo box, and the final setMode needs the beat and quad widgets,
	 * which the getters create lazily.
	 */
	private void adaptGUI ()
	{
		// change button function:
		for (ActionListener l : this.getStartButton().getActionListeners())
			this.getStartButton().removeActionListener(l);
		this.getStartButton().addActionListener(this.buttonListener);

		this.getAdvancedMeasurementSettingsButton().setVisible(false);
		this.getAutoFrequencyCheckBox().setVisible(false);

		//
		this.removeAll();
		this.adaptMeasPanel();
		

		this.add (this.getMeasPanel()								,						String.format("w %d!, growy", 440));
		this.add (this.getPlotPanel().getPlotConfigurationPanel()	,	"left, pushx, growx, wrap"		);
		this.add (this.getProcedurePanel()							,						String.format("w %d!, growy", 440));
		this.add (this.getPlotTabbedPane()							, "grow, wrap"					);
		
		// setup combo box: removes ch.B
		int index = this.getMeasurementSelectionComboBox().getSelectedIndex();
		// Cuts the measurement choices down to single and cross-correlation. A previous index that
		// is now out of range is clamped to the last entry. For example, an old index 2 with two
		// items becomes 1, while -1 (no selection) is left alone.
		DefaultComboBoxModel dutModel = new DefaultComboBoxModel();
		dutModel.addElement(RefMeas.SINGLE.getDesc());
		dutModel.addElement(RefMeas.XCORR .getDesc());
		this.getMeasurementSelectionComboBox().setModel(dutModel);
		//restore state:
		if (index >= 0 && index < this.getMeasurementSelectionComboBox().getItemCount())
			this.getMeasurementSelectionComboBox().setSelectedIndex(index);
		else if (index >= 0)
			this.getMeasurementSelectionComboBox().setSelectedIndex(this.getMeasurementSelectionComboBox().getItemCount()-1);
		
		
		
		this.initProcedurePanel();
			
		
		this.setMode(ResidualMode.MEAS_BEAT);
	}

	
	
	/**
	 * Rebuilds the inherited measurement panel with frequency, power, the auto toggle, offset,
	 * correlation count and DUT attenuation rows. The empty pushy label at the end takes up the
	 * spare vertical space.
	 */
	private void adaptMeasPanel()
	{
		JPanel measPanel = getMeasPanel();
		measPanel.removeAll();

		measPanel.add(getFrequencyTagLabel(), 							"right"						);
		measPanel.add(getFrequencyTextField(), 							"w 120!, split 4"			);
		measPanel.add(getFrequencyUnitLabel(),							"gapright 5"				);
		measPanel.add(getPowerTextField(),								"w 55!"						);
		measPanel.add(getPowerUnitLabel(),								"left, pushx"				);
		measPanel.add(getAutoFreqToggleButton(), 					 	"right, wrap"				);
		
		measPanel.add(new JLabel ("Offset"),							"right"						);
		measPanel.add(getOffsetSlider(), 								"spanx, growx, wrap"		);
	
		measPanel.add(new JLabel ("Corr."),								"right"						);
		measPanel.add(getNIterationComboBox(), 							"spanx, split 5"			);
		measPanel.add(new JLabel(),										"pushx, growx"				);
		measPanel.add(new JLabel(),										""							);
		measPanel.add(getAdvancedMeasurementSettingsButton(),			""							);
		measPanel.add(getConnectivitySchematicButton(),					"wrap"						);

		measPanel.add(new JLabel("DUT Att"),							"right"						);
		measPanel.add(getAttenuationASlider(),							"spanx, pushx, growx, split 3"		);
		measPanel.add(getAttenuationALabel(), 							"w 50!"						);
		measPanel.add(getBufferACheckBox(), 							"wrap"						);
		
		
		measPanel.add(new JLabel(),										"pushy, growx, spanx, wrap"	);
		
	}
	
	
	/**
	 * The toggle mirrors its state into CalibManager.additiveEnableFreqSearch on every change.
	 * buttonListener clears it before each action, so the search flag is switched off whenever a
	 * measurement step starts.
	 */
	private JToggleButton getAutoFreqToggleButton()
	{
		if (autoFreqToggleButton == null)
		{
			autoFreqToggleButton = new JToggleButton("auto");
			autoFreqToggleButton.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) 
				{
					CalibManager.additiveEnableFreqSearch = autoFreqToggleButton.isSelected();
				}
			});
		}
		return autoFreqToggleButton;
	}
	
	private JLabel getAttenuationALabel()
	{
		if (attenuationALabel == null)
			attenuationALabel = new JLabel("");
		return attenuationALabel;
	}
	
	/**
	 * One checkbox sets the buffer flag for both channels and then resends attenuation for both
	 * boards, so the hardware picks up the change at once.
	 */
	private JCheckBox getBufferACheckBox()
	{
		if (bufferACheckBox == null)
		{
			bufferACheckBox = new JCheckBox("Buffer");
			bufferACheckBox.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					// both channels share the buffer setting
					CalibManager.additiveBufferA = CalibManager.additiveBufferB = getBufferACheckBox().isSelected();
					CalibManager.resendAdditiveAttenuation(Board.Both);
				}
			});
		}
		return bufferACheckBox;
	}
	
	/**
	 * Offers whole-decibel steps from 0 to 31 and labels every tenth. The value is set to 1 before
	 * the change listener is attached and to 0 after it, so that the change to 0 fires the
	 * listener. That fills the label with "0dB" and zeroes both CalibManager attenuation fields.
	 * Dragging updates only the shared fields; the device is written on mouse release.
	 */
	private APSlider getAttenuationASlider()
	{
		if (attASlider == null)
		{
			ChangeListener changeListener = new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) 
				{
					getAttenuationALabel().setText(String.format("%.0fdB", getAttenuationASlider().getValueDouble()));
					// both channels share the attenuation setting
					CalibManager.additiveAttenuationA = CalibManager.additiveAttenuationB = getAttenuationASlider().getValueDouble();
				}
			};
			// send the attenuation to the device only once the slider is released
			MouseListener mouseListener = new MouseAdapter() {
				
				@Override
				public void mouseReleased(MouseEvent e) 
				{
					CalibManager.resendAdditiveAttenuation(Board.Both);
				}
			};
			
			attASlider = new APSlider();
			attASlider.clearPoints();
			for (int i = 0; i <= 31; i++)
				attASlider.addNewPoint(i, i%10 == 0 ? String.format("%d", i) : null);
			
			attASlider.setValueDouble(1);
			attASlider.setMajorTickSpacing(5);
			attASlider.setMinorTickSpacing(1);
			attASlider.addChangeListener(changeListener);
			attASlider.addMouseListener(mouseListener);
			attASlider.setValueDouble(0);
		}
		return attASlider;
	}
	
	
	/**
	 * Shared by the start, beat-measure and quad-measure buttons, and picks the action by event
	 * source. Before it does, it stores the measurement selection index in ConfigManager for
	 * enterPanel to restore, and turns off the auto-frequency toggle. The start branch sends STOP
	 * while a measurement runs and START_MEASUREMENT otherwise, and in both cases moves the tab to
	 * MEAS.
	 */
	private final ActionListener buttonListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// set user settings:
			ConfigManager.additiveMeasurementSelection = AdditivePhNTab.this.getMeasurementSelectionComboBox().getSelectedIndex();
			Log.d("set settings: %s", AdditivePhNTab.this.getMeasurementSelectionComboBox().getSelectedItem());
			AdditivePhNTab.this.getAutoFreqToggleButton().setSelected(false);
			
			
			if (e.getSource() == AdditivePhNTab.this.getBeatMeasureButton())
				clickOnBeatMeasureButton();
			else if (e.getSource() == AdditivePhNTab.this.getQuadMeasureButton())
				clickOnQuadMeasureButton();
			else if (e.getSource() == AdditivePhNTab.this.getStartButton())
			{
				AdditivePhNTab.this.getPlotTabbedPane().setSelectedComponent(AdditivePhNTab.this.getPlotPanel());
				
				//start or stop measurement:
				if (ThreadManager.isMeasurementRunning())
						ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
				else
					ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);					
				
				setMode(ResidualMode.MEAS);
			}		
		}
	};

	
	
	
	/**
	 * Flipped by each beat-button click: true means the beat step is running and the button reads
	 * "Confirm".
	 */
	private boolean beatMeasurementActive = false;
	
	/**
	 * Builds the panel once. procedurePanel is assigned before any child getter runs, so
	 * getModeComboBox → setPhaseShifterMode → refreshEnableState, which calls getProcedurePanel,
	 * receives the panel being built and does not recurse. hidemode 3 lets the phase-shifter rows
	 * hidden by setPhaseShifterMode give up their space.
	 */
	private JPanel getProcedurePanel() 
	{
		if (procedurePanel == null) 
		{
			procedurePanel = new JPanel(new MigLayout("insets 0", "", ""));
			procedurePanel.setBorder(BorderFactory.createTitledBorder(null, "Measurement Procedure", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.blue));
			procedurePanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
			
			procedurePanel.add(getMeasurementSelectionComboBox(), 			 					"pushx, growx, wrap"							);
			procedurePanel.add(new JLabel("Phase Shifter"), 			 						"split 2, w 100!"						);
			procedurePanel.add(getModeComboBox(), 			 									"pushx, growx, wrap"							);
			procedurePanel.add(getAnalogTuneRangeTagLabel(), 			 						"split 2, w 100!"						);
			procedurePanel.add(getAnalogTuneRangeSlider(), 			 							"pushx, growx, wrap"							);
			procedurePanel.add(getColbyTagLabel(), 			 									"split 3, w 100!"						);
			procedurePanel.add(getColbyConnectButton(), 			 							"pushx, growx"								);
			procedurePanel.add(getColbyConnectedLabel(), 			 							"pushx, growx, wrap"							);
			procedurePanel.add(new JLabel("Ref. Buffer"), 			 							"split 2, w 100!"						);
			procedurePanel.add(getReferenceBufferComboBox(), 			 						"pushx, growx, wrap"							);
			
			procedurePanel.add(new JSeparator(SwingConstants.HORIZONTAL), 				"pushx, growx, h 2!, gap 0 0 10 10, wrap"	);
			procedurePanel.add(getBeatMeasurementPanel(), 								"pushx, growx, wrap"						); 
			procedurePanel.add(new JSeparator(SwingConstants.HORIZONTAL), 				"pushx, growx, h 2!, gap 0 0 10 10, wrap"	);
			procedurePanel.add(getPhaseQuadraturePanel(), 								"pushx, growx, wrap"						); 
			procedurePanel.add(new JSeparator(SwingConstants.HORIZONTAL), 				"pushx, growx, h 2!, gap 0 0 10 10, wrap"	);
			
			
			JPanel checkBoxPanel = new JPanel();
			checkBoxPanel.setLayout(new MigLayout("insets 0, gap 0", "", ""));
			checkBoxPanel.add(getContinuousMeasurementCheckBox(),		 						"h 20!, wrap"							);
			checkBoxPanel.add(getAutoImportCheckBox(),					 						"h 20!, wrap"							);
			
			procedurePanel.add(checkBoxPanel, 				 				"spanx, split 2, right, pushx, shrinky");
			procedurePanel.add(this.getStartButton(), 						"h 40!, w 300!, wrap"					);
		}
		return procedurePanel;
	}
	
	/**
	 * Maps the selected text to CalibManager.additiveRefBuffer ("Enable" gives true, anything else
	 * false) and resends attenuation for both boards on each item event.
	 */
	private Component getReferenceBufferComboBox()
	{
		if (refBufferComboBox == null)
		{
			refBufferComboBox = new APComboBox();
			refBufferComboBox.addItem("Disable", true);
			refBufferComboBox.addItem("Enable", true);
			refBufferComboBox.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) 
				{
					CalibManager.additiveRefBuffer = AdditivePhNTab.this.refBufferComboBox.getSelectedItem().equals("Enable");
					CalibManager.resendAdditiveAttenuation(Board.Both);
				}
			});
			refBufferComboBox.setSelectedIndex(0);
		}
		return refBufferComboBox;
	}

	/**
	 * Points run from 0 to 15 in 0.5 steps (31 points), labelled on whole numbers.
	 * CalibManager.analogTuneRange is set to 0–12 by hand because the change listener is attached
	 * only after the initial values. After that, each drag writes the new lower and upper bounds
	 * as a fresh Range.
	 */
	private APRangeSlider getAnalogTuneRangeSlider() 
	{
		if (analogTuneRangeSlider == null) 
		{
			analogTuneRangeSlider = new APRangeSlider();
			analogTuneRangeSlider.clearPoints();
			for (double i = 0; i <= 15; i+=0.5)
				analogTuneRangeSlider.addNewPoint(i, i%1 == 0 ? String.format("%.0f", i) : null);
			
			analogTuneRangeSlider.setMajorTickSpacing(2);
			analogTuneRangeSlider.sortPoints();

			CalibManager.analogTuneRange = new Range(0, 12);
			analogTuneRangeSlider.setUpperValueDouble(12);
			analogTuneRangeSlider.setLowerValueDouble(0);
			analogTuneRangeSlider.setBackground(new Color(1f,1f,1f,0f));
			analogTuneRangeSlider.setOpaque(false);
			analogTuneRangeSlider.updateUI();
			analogTuneRangeSlider.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) 
				{
					CalibManager.analogTuneRange = new Range(analogTuneRangeSlider.getLowerValueDouble(), analogTuneRangeSlider.getUpperValueDouble());
				}
			});
		}
		return analogTuneRangeSlider;
	}

	private JLabel getAnalogTuneRangeTagLabel() 
	{
		if (analogTuneRangeTagLabel == null) 
			analogTuneRangeTagLabel = new JLabel("Tune Range");
		return analogTuneRangeTagLabel;
	}
	
	
private JLabel getColbyTagLabel() 
{
	if (colbyTagLabel == null) 
		colbyTagLabel = new JLabel("Colby Instr.");
	return colbyTagLabel;
}

/**
 * Lists the devices found by ConnectionManager and does nothing when the list is empty.
 * showOptionDialog returns the index of the chosen entry, or CLOSED_OPTION when the dialog is
 * dismissed. The address passed to sweepPhaseShifter is the text after the first "::", so "X::Y"
 * gives "Y"; with no "::", indexOf gives -1 and only the first character is dropped.
 */
private JButton getColbyConnectButton() 
{
	if (colbyConnectButton == null) 
	{
		colbyConnectButton = new JButton("Select");
		colbyConnectButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				List<String> list = ConnectionManager.searchForNonDorritoDevices();
				if (list.isEmpty())
					return;
				int ret = JOptionPane.showOptionDialog(
						Gui.gui, 
						"Select Colby Phase Shifter",
						"Connect",
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE,
						null,
						list.toArray(),
						list.get(0));
				if (ret == JOptionPane.CLOSED_OPTION)
					return;
				
				 String address = list.get(ret);
				 address = address.substring(address.indexOf("::") + 2);
				 Log.d("address: %s", address);
				 
				 ConnectionManager.sweepPhaseShifter(address); 
			}
		});
	}
	return colbyConnectButton;
}

private JLabel getColbyConnectedLabel() 
{
	if (colbyConnectedLabel == null) 
		colbyConnectedLabel = new JLabel("none");
	return colbyConnectedLabel;
}
	
	/**
	 * Stores the mode in CalibManager, shows the tune-range row only for ANALOG_TUNE and the
	 * external-instrument row only for COLBY, then reruns refreshEnableState, which in ANALOG_TUNE
	 * also disables both measure buttons.
	 */
	private void setPhaseShifterMode (PhaseShifter ps)
	{
		CalibManager.phaseshiftMode = ps;
		
		getAnalogTuneRangeSlider().setVisible(ps == PhaseShifter.ANALOG_TUNE);
		getAnalogTuneRangeTagLabel().setVisible(ps == PhaseShifter.ANALOG_TUNE);
		getColbyConnectButton().setVisible(ps == PhaseShifter.COLBY);
		getColbyConnectedLabel().setVisible(ps == PhaseShifter.COLBY);
		getColbyTagLabel().setVisible(ps == PhaseShifter.COLBY);
		
		
		refreshEnableState();
	}
	
	/**
	 * The item listener maps each display string to its PhaseShifter constant, and a string that
	 * matches none leaves the mode unchanged. The explicit MANUAL call after selecting index 0
	 * makes the visibility and CalibManager state match the first entry whether or not the
	 * selection fires the listener.
	 */
	private APComboBox getModeComboBox() 
	{
		if (modeComboBox == null) 
		{
			modeComboBox = new APComboBox();
			modeComboBox.addItem("Manual", true);
			modeComboBox.addItem("Analog Tune", true);
			modeComboBox.addItem("Digital", false);
			modeComboBox.addItem("Colby Instrument", false);
			modeComboBox.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) 
				{
					if (modeComboBox.getSelectedItem().equals("Manual"))
						setPhaseShifterMode(PhaseShifter.MANUAL);
					else if (modeComboBox.getSelectedItem().equals("Analog Tune"))
						setPhaseShifterMode(PhaseShifter.ANALOG_TUNE);
					else if (modeComboBox.getSelectedItem().equals("Digital"))
						setPhaseShifterMode(PhaseShifter.DIGITAL);
					else if (modeComboBox.getSelectedItem().equals("Colby Instrument"))
						setPhaseShifterMode(PhaseShifter.COLBY);
				}
			});
			modeComboBox.setSelectedIndex(0);
			this.setPhaseShifterMode(PhaseShifter.MANUAL);
		}
		return modeComboBox;
	}
	

	/**
	 * Each item event from the measurement selection, select or deselect alike, brings the
	 * time-domain plot to the front so the user sees the traces for the new channel setup.
	 */
	private void initProcedurePanel()
	{
		this.getMeasurementSelectionComboBox().addItemListener(
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) 
					{
							AdditivePhNTab.this.getPlotTabbedPane().setSelectedComponent(AdditivePhNTab.this.getPlotPanel().getTimePanel());
					}
				});
		

	}
	
	
	
	/**
	 * Row 0 is the instruction text, followed by the channel A row (label, field, unit) and the
	 * channel B row. The measure button spans both channel rows.
	 */
	private JPanel getBeatMeasurementPanel() 
	{
		if (beatPanel == null) 
		{
			beatPanel = new JPanel();
			beatPanel.setLayout(new MigLayout("insets 0 0 7 10", "", ""));
			
			beatPanel.add(this.getBeatLabels()[0], "spanx, growx, pushx, wrap"	);
			
			beatPanel.add(this.getBeatLabels()[1], "gapleft 10, split 3, w 100!"	);
			beatPanel.add(this.getBeatATextField(), "w 70!, h 25!"					);
			beatPanel.add(this.getBeatLabels()[2], "pushx"							);
			
			beatPanel.add(this.getBeatMeasureButton(), 	"growy, right, w 120!, spany 2, wrap"		);


			beatPanel.add(this.getBeatLabels()[3], "gapleft 10, split 3, w 100!"	);
			beatPanel.add(this.getBeatBTextField(), "w 70!, h 25!"					);
			beatPanel.add(this.getBeatLabels()[4], "wrap"							);
		}
		return beatPanel;
	}


	/**
	 * Same grid as the beat panel, but the value cells are labels [2] and [5] that setPhaseError
	 * fills, rather than editable fields.
	 */
	private JPanel getPhaseQuadraturePanel() 
	{
		if (phaseQuadPanel == null) 
		{
			phaseQuadPanel = new JPanel();
			phaseQuadPanel.setLayout(new MigLayout("insets 7 0 7 10", "", "top, align 50%"));
			
			phaseQuadPanel.add(this.getQuadLabels()[0], "spanx, growx, pushx, wrap"			);
			
			phaseQuadPanel.add(this.getQuadLabels()[1], "gapleft 10, split 3, w 100!"		);
			phaseQuadPanel.add(this.getQuadLabels()[2], "w 70!, h 25!"						);
			phaseQuadPanel.add(this.getQuadLabels()[3], "pushx"								);
			
			phaseQuadPanel.add(this.getQuadMeasureButton(), 			"growy, right, w 120!, spany 2, wrap"	);

			phaseQuadPanel.add(this.getQuadLabels()[4], "gapleft 10, split 3, w 100!"		);
			phaseQuadPanel.add(this.getQuadLabels()[5], "w 70!, h 25!"						);
			phaseQuadPanel.add(this.getQuadLabels()[6], "wrap"								);
		}
		return phaseQuadPanel;
	}
	
	/**
	 * On Enter, parses both fields as amplitudes and doubles them to peak-to-peak. Each row of
	 * beatLimits is {Vpp, -Vpp/2, +Vpp/2}. Without cross-correlation, the B row is {0, MAX_VALUE,
	 * -MAX_VALUE} and B may be zero or negative; an empty B field or unparsable text does nothing.
	 * Example: A = "0.25" gives {0.5, -0.25, 0.25}. The time-trace axis is 1.1 × Vpp/2 widened to
	 * at least ±1 V, so here -0.275 becomes -1.
	 */
	private JTextField getBeatATextField()
	{
		if (beatATextField == null)
		{
			beatATextField = new JTextField("0.0");
			beatATextField.setHorizontalAlignment(JTextField.RIGHT);
			beatATextField.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					String inputA = getBeatATextField().getText();
					String inputB = getBeatBTextField().getText();
					
					if (inputB.isEmpty())
						return;
					
					try
					{
						double vppB = 2 * Double.parseDouble(inputB);
						double vppA = 2 * Double.parseDouble(inputA);	// amplitude -> Vpp
						boolean xcorr = isCrosscorrelationSelected();
						
						if (vppA > 0 && (!xcorr || vppB > 0) )
						{
							double[][] beatLimits = new double[][] {
								
								new double[] {vppA, 	-vppA/ 2, 	vppA/ 2},
								new double[] {xcorr ? vppB : 0, 	xcorr ? -vppB/ 2 : Double.MAX_VALUE, 		xcorr ? vppB/ 2 : -Double.MAX_VALUE },
								
							};

							CalibManager.refreshBeat(beatLimits, false);

							// A two-point flat trace with a tiny time span, set on both channels
							// so the time plot gets the voltage axes and range before the limit
							// lines are drawn.
							double[][] dummyData = new double[][] {
								{ 0, 0.00001 }, 
								{ 0, 0 }
							};
							
							double minA = -1.1*vppA/2, maxA = 1.1*vppA/2;
							if (minA > -1)	minA = -1;
							if (maxA < 1)	maxA = 1;
							
							ConfigManager.setTimeTrace(
									dummyData,
									new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null),
									minA, maxA, 1 );
							ConfigManager.setTimeTrace(
									dummyData,
									new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null),
									minA, maxA, 2 );
							
							getPlotPanel().setHorizontalTimeLines(Color.red, beatLimits[0][1], beatLimits[0][2]);
							if (xcorr)
								getPlotPanel().addHorizontalLines(Color.blue, beatLimits[1][1], beatLimits[1][2]);
						}
					}
					catch (NumberFormatException e1) {}
				}
			});
		}
		return beatATextField;
	}

	/**
	 * Same handling as the channel A field, so pressing Enter in either field recomputes both
	 * channels' limits from the current text of both fields.
	 */
	private JTextField getBeatBTextField()
	{
		if (beatBTextField == null)
		{
			beatBTextField = new JTextField("0.0");
			beatBTextField.setHorizontalAlignment(JTextField.RIGHT);
			beatBTextField.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					String inputA = getBeatATextField().getText();
					String inputB = getBeatBTextField().getText();
					
					if (inputB.isEmpty())
						return;

					try
					{
						double vppB = 2 * Double.parseDouble(inputB);
						double vppA = 2 * Double.parseDouble(inputA);	// amplitude -> Vpp
						boolean xcorr = isCrosscorrelationSelected();
						
						if (vppA > 0 && (!xcorr || vppB > 0) )
						{
							double[][] beatLimits = new double[][] {
								
								new double[] {vppA, 	-vppA/ 2, 	vppA/ 2},
								new double[] {xcorr ? vppB : 0, 	xcorr ? -vppB/ 2 : Double.MAX_VALUE, 		xcorr ? vppB/ 2 : -Double.MAX_VALUE },
								
							};

							CalibManager.refreshBeat(beatLimits, false);

							double[][] dummyData = new double[][] {
								{ 0, 0.00001 }, 
								{ 0, 0 }
							};
							
							double minA = -1.1*vppA/2, maxA = 1.1*vppA/2;
							if (minA > -1)	minA = -1;
							if (maxA < 1)	maxA = 1;
							
							ConfigManager.setTimeTrace(
									dummyData,
									new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null),
									minA, maxA, 1 );
							ConfigManager.setTimeTrace(
									dummyData,
									new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null),
									minA, maxA, 2 );
							
							getPlotPanel().setHorizontalTimeLines(Color.red, beatLimits[0][1], beatLimits[0][2]);
							if (xcorr)
								getPlotPanel().addHorizontalLines(Color.blue, beatLimits[1][1], beatLimits[1][2]);
						}
					}
					catch (NumberFormatException e1) {}
				}
			});
		}
		return beatBTextField;
	}



	/**
	 * Index 0 is the instruction, 1–2 are channel A's label and unit in red, and 3–4 are channel
	 * B's in blue. enableBeat and refreshEnableState address them by these indices.
	 */
	private JLabel[] getBeatLabels()
	{
		if (beatLabels == null)
		{
			beatLabels = new JLabel[5];
			beatLabels[0] = new JLabel("1. Beat: Enter K\u03C6 manually or shift the phase over 360\u00b0 in auto mode");
			beatLabels[1] = new JLabel("Channel A K\u03C6");
			beatLabels[2] = new JLabel("V/rad");
			beatLabels[3] = new JLabel("Channel B K\u03C6");
			beatLabels[4] = new JLabel("V/rad");

			beatLabels[0].setFont(DEFAULT_FONT);
	
			beatLabels[1].setForeground(Color.red);
			beatLabels[2].setForeground(Color.red);

			beatLabels[3].setForeground(Color.blue);
			beatLabels[4].setForeground(Color.blue);
		}
		return beatLabels;
	}
	
	private JButton getBeatMeasureButton()
	{
		if (beatButton == null)
		{
			beatButton = new JButton("Measure");
			
			beatButton.addActionListener(buttonListener);
		}
		return beatButton;
	}

	
	/**
	 * Indices 1–3 are channel A (label, value cell, threshold) and 4–6 are channel B. The value
	 * cells [2] and [5] start as red "nA". [6] copies [3]'s font only after [3] has been shrunk to
	 * 10 pt, so this order must stay.
	 */
	private JLabel[] getQuadLabels()
	{
		if (quadLabels == null)
		{
			quadLabels = new JLabel[7];
			quadLabels[0] = new JLabel("2. Phase Quadrature: Phase shift your reference to obtain phase quadrature");
			quadLabels[1] = new JLabel("Phase Error");
			quadLabels[2] = new JLabel("nA");
			quadLabels[3] = new JLabel("Threshold: \u00B13.0\u00b0");

			quadLabels[4] = new JLabel("Phase Error");
			quadLabels[5] = new JLabel("nA");
			quadLabels[6] = new JLabel("Threshold: \u00B13.0\u00b0");

			quadLabels[0].setFont(DEFAULT_FONT);

			quadLabels[2].setHorizontalAlignment(SwingConstants.CENTER);
			quadLabels[2].setBackground(Helper.brighter(Color.red, 0.5));
			quadLabels[2].setOpaque(true);
			quadLabels[3].setFont(quadLabels[3].getFont().deriveFont(10.0f));

			quadLabels[5].setHorizontalAlignment(SwingConstants.CENTER);
			quadLabels[5].setBackground(Helper.brighter(Color.red, 0.5));
			quadLabels[5].setOpaque(true);
			quadLabels[6].setFont(quadLabels[3].getFont());
			
			quadLabels[1].setForeground(Color.red);
			quadLabels[3].setForeground(Color.red);

			quadLabels[4].setForeground(Color.blue);
			quadLabels[6].setForeground(Color.blue);
		}
		return quadLabels;
	}
	

	
	
	/**
	 * The first click clears the beat fields to "0.000", enters MEAS_BEAT and asks ThreadManager
	 * to start the residual beat measurement. The second click ("Confirm") returns to IDLE and
	 * sends STOP.
	 */
	protected void clickOnBeatMeasureButton() 
	{
		this.beatMeasurementActive = ! this.beatMeasurementActive;
		if (this.beatMeasurementActive)
		{
			// now active
			
			this.getBeatMeasureButton().setText("Confirm");

			
			this.getPlotTabbedPane().setSelectedComponent(this.getPlotPanel().getTimePanel());
			
			this.setBeat(0, 0);
			this.setMode(ResidualMode.MEAS_BEAT);
			
			ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_RESIDUAL_BEAT_MEASUREMENT);
		}
		else
		{
			this.getBeatMeasureButton().setText("Measure");

			this.setMode(ResidualMode.IDLE);
			
			ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
		}
		
	}

	/**
	 * Mirrors the beat toggle but enters MEAS_QUAD and keeps the fields. It sends the same
	 * START_RESIDUAL_BEAT_MEASUREMENT request, and STOP on confirm.
	 */
	protected void clickOnQuadMeasureButton() 
	{
		this.quadMeasurementActive = ! this.quadMeasurementActive;
		if (this.quadMeasurementActive)
		{
			// now active
			
			this.getQuadMeasureButton().setText("Confirm");

			
			this.getPlotTabbedPane().setSelectedComponent(this.getPlotPanel().getTimePanel());
			
			this.setMode(ResidualMode.MEAS_QUAD);
			
			ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_RESIDUAL_BEAT_MEASUREMENT);
		}
		else
		{
			this.getQuadMeasureButton().setText("Measure");

			this.setMode(ResidualMode.IDLE);
			
			ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
		}
		
	}

	
	private JButton getQuadMeasureButton()
	{
		if (quadButton == null)
		{
			quadButton = new JButton("Measure");
			
			quadButton.addActionListener(buttonListener);
		}
		return quadButton;
	}
	
	
	

	/**
	 * Flipped by each quad-button click, like beatMeasurementActive.
	 */
	private boolean quadMeasurementActive = false;

	
	
	/**
	 * Takes peak-to-peak values and shows amplitudes, so setBeat(0.5, 0) displays "0.250". Channel
	 * B's field is written only when cross-correlation is selected.
	 */
	private void setBeat (double vppA, double vppB)
	{
		this.getBeatATextField().setText ( String.format("%.3f",  vppA / 2) );
		if (this.isCrosscorrelationSelected())
			this.getBeatBTextField().setText ( String.format("%.3f",  vppB / 2) );
	}

	/**
	 * Values are in degrees. nA shows "nA" and always colours the cell red. Otherwise the cell is
	 * green when |error| ≤ 3.0, matching the "±3.0°" label: 2.4 is green and -3.5 is red. Channel
	 * B is updated only when xCorr is true.
	 */
	public void setPhaseError (double errorDegree0, double errorDegree1, boolean nA, boolean xCorr)
	{
		if (nA)
			this.getQuadLabels()[2].setText("nA");
		else
			this.getQuadLabels()[2].setText (String.format("%.1f\u00B0", errorDegree0 ));
		if (nA || Math.abs(errorDegree0) > 3.0)
			this.getQuadLabels()[2].setBackground(Helper.brighter(Color.red, 0.5));
		else
			this.getQuadLabels()[2].setBackground(Helper.brighter(Color.green, 0.5));

		if (xCorr)
		{

			if (nA)
				this.getQuadLabels()[5].setText("nA");
			else
				this.getQuadLabels()[5].setText (String.format("%.1f\u00B0", errorDegree1 ));
			if (nA || Math.abs(errorDegree1) > 3.0)
				this.getQuadLabels()[5].setBackground(Helper.brighter(Color.red, 0.5));
			else
				this.getQuadLabels()[5].setBackground(Helper.brighter(Color.green, 0.5));
		}
	}

	
	public static enum ResidualMode
	{
		IDLE,
		MEAS_BEAT,
		MEAS_QUAD,
		MEAS,
	}	

	
	/**
	 * Clears both time traces (channels 1 and 2) before switching. The steps are then enabled as
	 * follows: MEAS_BEAT enables only beat, MEAS_QUAD only quadrature, MEAS neither, and IDLE
	 * both.
	 */
	public void setMode (ResidualMode newMode)
	{
		this.mode = newMode;
		
		ConfigManager.setTimeTrace(null, null, 0, 0, 1);
		ConfigManager.setTimeTrace(null, null, 0, 0, 2);
		
		switch (this.mode)
		{
		case MEAS_BEAT:
			enableBeat(true);
			enableQuad(false);
			break;
			
		case MEAS_QUAD:
			enableBeat(false);
			enableQuad(true);
			break;
			
		case MEAS:
			enableBeat(false);
			enableQuad(false);
			break;
			
		case IDLE:
		default:
			enableBeat(true);
			enableQuad(true);
			break;
		}
	}

	/**
	 * Channel B widgets need both the requested state and cross-correlation. Labels [3] and [4]
	 * and the B field stay disabled in single mode.
	 */
	private void enableBeat (boolean enable)
	{
		boolean cross = isCrosscorrelationSelected();
		
		this.getBeatATextField().setEnabled(enable);
		this.getBeatBTextField().setEnabled(cross && enable);

		this.getBeatLabels()[0].setEnabled(enable);
		this.getBeatLabels()[1].setEnabled(enable);
		this.getBeatLabels()[2].setEnabled(enable);
		this.getBeatLabels()[3].setEnabled(cross && enable);
		this.getBeatLabels()[4].setEnabled(cross && enable);
		
		this.getBeatMeasureButton().setEnabled(enable);
	}

	private void enableQuad (boolean enable)
	{
		boolean cross = isCrosscorrelationSelected();
		
		this.getQuadLabels()[0].setEnabled(enable);
		this.getQuadLabels()[1].setEnabled(enable);
		this.getQuadLabels()[2].setEnabled(enable);
		this.getQuadLabels()[3].setEnabled(enable);
		
		this.getQuadLabels()[4].setEnabled(cross && enable);
		this.getQuadLabels()[5].setEnabled(cross && enable);
		this.getQuadLabels()[6].setEnabled(cross && enable);
		
		this.getQuadMeasureButton().setEnabled(enable);
	}

	public ResidualMode getMode() 
	{
		return this.mode;
	}

	
	
	/**
	 * When p.enableGui is false, only the supply and measurement panels are disabled and the
	 * method returns early. Otherwise enableAllRec enables the panels with two override sets.
	 * Frequency, power and auto-frequency are always disabled here and the advanced-settings
	 * button always enabled. ANALOG_TUNE disables both measure buttons, and single mode disables
	 * every channel B beat and quad widget.
	 */
	@Override
	public void refreshEnableState() 
	{
		Set<Component> enableList = new HashSet<>();
		Set<Component> disableList = new HashSet<>();
		
		if (!p.enableGui)
		{
			enableAllRec(this.getSupplyPanel(),	false, null, null,			null);
			enableAllRec(this.getMeasPanel(),	false, null, null,			null);
			return;
		}

		enableList.add(this.getAdvancedMeasurementSettingsButton());

		disableList.add(this.getPowerTextField());
		disableList.add(this.getAutoFrequencyCheckBox());
		disableList.add(this.getFrequencyTextField());
		
		if (CalibManager.phaseshiftMode == PhaseShifter.ANALOG_TUNE)
		{
			disableList.add(getBeatMeasureButton());
			disableList.add(getQuadMeasureButton());
		}		
		
		if (!this.isCrosscorrelationSelected())
		{
			disableList.add(getBeatBTextField());
			disableList.add(getBeatLabels()[3]);
			disableList.add(getBeatLabels()[4]);
			
			disableList.add(getQuadLabels()[4]);
			disableList.add(getQuadLabels()[5]);
			disableList.add(getQuadLabels()[6]);
		}
		
		
		enableAllRec(this.getSupplyPanel(),	true, disableList, enableList,			null);
		enableAllRec(this.getMeasPanel(),	true, disableList, enableList,			null);
		enableAllRec(this.getProcedurePanel(),	true, disableList, enableList,			null);
	}

	/**
	 * Draws the ±3° quadrature limits in black and the 0° target in green on the time plot.
	 */
	public void refreshPhaseThreshold() 
	{
		this.getPlotPanel().setHorizontalTimeLines(Color.BLACK, -3.0, 3.0);
		this.getPlotPanel().addHorizontalLines(new Color(0, 0.5f, 0), 0);
	}
	
	/**
	 * Last limits passed to refreshBeat, one {Vpp, min, max} row per channel. getBeatFromTextField
	 * returns copies of these, not a parse of the text fields.
	 */
	private final double[][] saveKphiLimits = new double[][] {
		{0, 0, 0},
		{0, 0, 0}
	};
	/**
	 * Copies the limits, so later changes to the caller's array leave the stored copy as it is,
	 * and shows Vpp/2 in both fields. In MEAS_BEAT it draws each channel's min/max lines plus a
	 * faint line at their midpoint: min -0.25, max 0.35 gives 0.05. Channel B is drawn only when
	 * the config uses cross-correlation. In any other mode it draws the quadrature threshold
	 * lines. Both phase-error cells are reset to "nA" at the end.
	 */
	public void refreshBeat (double[][] beatLimits) 
	{
		this.saveKphiLimits[0] = Arrays.copyOf(beatLimits[0], 3);
		this.saveKphiLimits[1] = Arrays.copyOf(beatLimits[1], 3);

		this.getBeatATextField().setText( String.format("%.3f", beatLimits[0][0]/2) );
		this.getBeatBTextField().setText( String.format("%.3f", beatLimits[1][0]/2) );

		Color red = new Color(1, 0.8f, 0.8f);
		Color blue = new Color(0.8f, 0.8f, 1);
		
		if (this.mode == ResidualMode.MEAS_BEAT)
		{
			if (ConfigManager.getConfig().xCorr())
			{
				this.getPlotPanel().setHorizontalTimeLines(red, beatLimits[0][1], beatLimits[0][2]);
				this.getPlotPanel().addHorizontalLines(new Color(0.5f, 0, 0, 0.3f), (beatLimits[0][1]+beatLimits[0][2])/2);

				this.getPlotPanel().addHorizontalLines(blue, beatLimits[1][1], beatLimits[1][2]);
				this.getPlotPanel().addHorizontalLines(new Color(0, 0, 0.5f, 0.3f), (beatLimits[1][1]+beatLimits[1][2])/2);
			}
			else
			{
				this.getPlotPanel().setHorizontalTimeLines(red, beatLimits[0][1], beatLimits[0][2]);
				this.getPlotPanel().addHorizontalLines(new Color(0.5f, 0, 0, 0.3f), (beatLimits[0][1]+beatLimits[0][2])/2);
			}
		}
		else
		{
			this.getPlotPanel().setHorizontalTimeLines(Color.BLACK, -3.0, 3.0);
			this.getPlotPanel().addHorizontalLines(new Color(0, 0.5f, 0), 0);
		}
		

		this.setPhaseError(0, 0, true, true);
	}
	
	/**
	 * Returns fresh copies so callers cannot change saveKphiLimits.
	 */
	public double[][] getBeatFromTextField()
	{
		return new double[][] {
			Arrays.copyOf(this.saveKphiLimits[0], 3),
			Arrays.copyOf(this.saveKphiLimits[1], 3)
		};
	}


	
	/**
	 * Resets the tab for a new visit: reference selection 0 when the device has an internal
	 * source, time plot in front, IDLE mode, cleared beat and phase fields. It then restores the
	 * measurement type from the index saved by buttonListener (0 gives SINGLE, anything else
	 * XCORR) and pushes it to the GUI.
	 */
	public void enterPanel() 
	{
		if (ConnectionManager.getCurrentDevice().hasInternalSource())
			getSelectReferenceComboBox().setSelectedIndex(0);
		
		this.getPlotTabbedPane().setSelectedComponent( this.getPlotPanel().getTimePanel() );
		
		this.setMode(ResidualMode.IDLE);
		
		
		this.setBeat(0, 0);
		this.setPhaseError(0, 0, true, true);
		
		ConfigManager.getConfig().refMeas = ConfigManager.additiveMeasurementSelection == 0 ? RefMeas.SINGLE : RefMeas.XCORR;
		ConfigManager.refreshGui(Config.GuiUpdate.MEAS_SELECTION);
		
		Log.d("entering");
	}
	

	/**
	 * SINGLE_A and SINGLE_B are folded into SINGLE because the combo box lists only single and
	 * cross-correlation. The index is changed only when it differs, so no needless item events
	 * reach the listener that switches plot tabs. An unmatched description leaves the selection as
	 * it is.
	 */
	@Override
	public void setRefMeasurement(RefMeas refMeas) 
	{
		if (refMeas == RefMeas.SINGLE_A || refMeas == RefMeas.SINGLE_B)
			refMeas = RefMeas.SINGLE;
		
		for (int i = 0; i < this.getMeasurementSelectionComboBox().getItemCount(); i++)
		{
			String desc = (String) this.getMeasurementSelectionComboBox().getItemAt(i);
			if (desc.equals(refMeas.getDesc()))
			{
				if (this.getMeasurementSelectionComboBox().getSelectedIndex() != i)
					this.getMeasurementSelectionComboBox().setSelectedIndex(i);
				break;
			}
		}
	}
	
	
}
