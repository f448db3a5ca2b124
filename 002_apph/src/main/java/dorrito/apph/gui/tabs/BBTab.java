/*
 * Adapts the tab for baseband measurements by hiding the power, frequency, locking and reference
 * controls, disabling and blanking the statistics plot tab, and dropping the frequency plot tab.
 * It also adds a certificate button that is shown only in debug builds. Pressing that button
 * clears the plots and fixes the plot range and a spec line. It then starts a background thread
 * that runs a single measurement and then a cross-correlation measurement through ThreadManager,
 * imports each result as a trace, and saves the plot as a PNG in the device's calibration
 * location.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Marker;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.security.DebugManager;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;

public class BBTab extends Tab {
	private static final long serialVersionUID = 1L;
	
	public BBTab(Gui _p) {
		super(_p);
		adaptGui();
	}
	
	private void adaptGui() {
		getPowerTextField().setVisible(false);
		getPowerUnitLabel().setVisible(false);
		getFrequencyTextField().setVisible(false);
		getFrequencyTagLabel().setVisible(false);
		getFrequencyUnitLabel().setVisible(false);
		getAutoFrequencyCheckBox().setVisible(false);
		getConnectivitySchematicButton().setVisible(false);
		getLockingPanel().setVisible(false);
		getReferencePanel().setVisible(false);
		
		DefaultComboBoxModel dutModel = new DefaultComboBoxModel<>();
		if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			dutModel.addElement(RefMeas.SINGLE.getDesc());
		dutModel.addElement(RefMeas.XCORR.getDesc());
		
		int index = getMeasurementSelectionComboBox().getSelectedIndex();
		getMeasurementSelectionComboBox().setModel(dutModel);
		if (index >= 0 && index < getMeasurementSelectionComboBox().getItemCount())
			getMeasurementSelectionComboBox().setSelectedIndex(index);
		
		// The statistics tab is disabled and untitled rather than removed, so it keeps its place
		// among the plot tabs, while the frequency tab is removed outright.
		getPlotTabbedPane().setEnabledAt(getPlotTabbedPane().indexOfComponent(getPlotPanel().getStatisticsPanel()), false);
		getPlotTabbedPane().setTitleAt(getPlotTabbedPane().indexOfComponent(getPlotPanel().getStatisticsPanel()), "");
		getPlotTabbedPane().remove(getPlotPanel().getFreqPanel());
		
		// Certificate button is only visible in debug versions
		getMeasPanel().add(getCertificateMeasurementButton(), "spanx, pushx, right, wrap");
		getCertificateMeasurementButton().setVisible(APVersionControl.debugVersion);
	}
	
	private JButton certificateButton;
	/**
	 * The button is created on the first call and also registered in DebugManager's visibility
	 * list.
	 */
	private JButton getCertificateMeasurementButton() {
		if (certificateButton == null) {
			certificateButton = new JButton("Measure for Certificate");
			DebugManager.addToVisibilityList(certificateButton);
			certificateButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					startCertificateMeasurement();
				}
			});
		}
		return certificateButton;
	}
	
	protected void startCertificateMeasurement() {
		// Does nothing while any measurement is running.
		if (ThreadManager.isMeasurementRunning())
			return;
		
		ConfigManager.clearPlots();
		// Sets one marker at 10e3 in nV/√Hz, shows the marker list, and fixes the x range at 1e3
		// to 50e6 instead of auto-ranging.
		ConfigManager.setPlotMarkers(Arrays.asList(new Marker(10e3, 0, ISample.eUnit.nV_p_sqrt_Hz, true)));
		ConfigManager.getConfig().bbn.plot.showMarkerList = true;
		ConfigManager.getConfig().bbn.plot.xRangeMin = 1e3;
		ConfigManager.getConfig().bbn.plot.xRangeMax = 50e6;
		ConfigManager.getConfig().bbn.plot.xAutoRange = false;
		ConfigManager.refreshGui(Config.GuiUpdate.PLOT);
		
		// The two points 100e3 and 1e12, both at -160, draw a flat spec line that runs past the
		// right edge of the 50e6 plot range.
		ConfigManager.setPlotSpecLine(Arrays.asList(new double[][] {{100e3, -160}, {1e12, -160}}));
		
		// Runs on its own thread because it sleeps and polls until each measurement ends, which
		// would block the Swing event thread that calls this method.
		Thread certificateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// single measurement, then cross-correlation, each imported as a trace
				prepareCertificateMeasurement(1.0, 50e6, RefMeas.SINGLE, 1);
				ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
				// The 1000 ms pause gives the queued request time to start; without it
				// isMeasurementRunning could still be false and the loop would exit before the
				// measurement begins.
				ThreadManager.sleepMs(1000);
				while (ThreadManager.isMeasurementRunning())
					ThreadManager.sleepMs(300);
				ConfigManager.importTraceToPlots();
				
				prepareCertificateMeasurement(1.0, 50e6, RefMeas.XCORR, 20);
				ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
				ThreadManager.sleepMs(1000);
				while (ThreadManager.isMeasurementRunning())
					ThreadManager.sleepMs(300);
				ConfigManager.importTraceToPlots();
				
				ConfigManager.selectFirstTrace();
				
				ConfigManager.savePlotToPNG(OEMManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "genericCalCertificate/plot_baseband.png"));
			}
		}, "temporaryCertificateBBMeasurementThread");
		certificateThread.start();
	}
	
	private void prepareCertificateMeasurement(double offMin, double offMax, RefMeas ref, int nIter) {
		// Reads the GUI into the config first so the refresh does not push stale values back to
		// the GUI. It then sets offsets and iterations, refreshes the GUI, waits 1000 ms, reads
		// the GUI back again, and only then selects the reference mode.
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		Config c = ConfigManager.getConfig();
		c.offsetFreqMax = offMax;
		c.offsetFreqMin = offMin;
		c.nIter = nIter;
		ConfigManager.refreshGui(Config.GuiUpdate.ALL);
		ThreadManager.sleepMs(1000);
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		setRefMeasurement(ref);
	}
	
	/**
	 * Unlike the AM tab, the entries do not depend on the reference type; as in the setup, the
	 * single entry is left out for 20G-family devices.
	 */
	public void refreshPanel() {
		DefaultComboBoxModel dutModel = new DefaultComboBoxModel<>();
		if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			dutModel.addElement(RefMeas.SINGLE.getDesc());
		dutModel.addElement(RefMeas.XCORR.getDesc());
		// Restores the selection by item rather than by index, so the previous choice survives
		// when the single entry appears or disappears; getIndexOf returns -1 if the item is gone,
		// which leaves the first entry selected.
		Object selected = getMeasurementSelectionComboBox().getSelectedItem();
		getMeasurementSelectionComboBox().setModel(dutModel);
		int index = dutModel.getIndexOf(selected);
		if (index >= 0)
			getMeasurementSelectionComboBox().setSelectedIndex(index);
	}
	
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
		// For 20G-family devices the list has no single entry, so a SINGLE request matches nothing
		// and the selection stays as it is.
		if (refMeas == RefMeas.SINGLE_A || refMeas == RefMeas.SINGLE_B)
			refMeas = RefMeas.SINGLE;
		
		for (int i = 0; i < getMeasurementSelectionComboBox().getItemCount(); ++i) {
			if (!((String) getMeasurementSelectionComboBox().getItemAt(i)).equals(refMeas.getDesc()))
				continue;
			
			if (getMeasurementSelectionComboBox().getSelectedIndex() != i)
				getMeasurementSelectionComboBox().setSelectedIndex(i);
			
			break;
		}
	}
}
