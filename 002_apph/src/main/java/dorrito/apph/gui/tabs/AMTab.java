/*
 * Configures a tab for AM measurements by hiding the power, frequency and reference controls and
 * limiting the measurement list to the single and cross-correlation entries. At construction the
 * single entry is left out for 20G-family devices. refreshPanel later rebuilds the list based on
 * whether the first phase-noise reference is external. setRefMeasurement selects an entry by
 * matching its description text.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;

import javax.swing.DefaultComboBoxModel;

public class AMTab extends Tab {
	private static final long serialVersionUID = 1L;
	
	public AMTab(Gui _p) {
		super(_p);
		adaptGui();
	}
	
	private void adaptGui() {
		// Power and frequency are not changeable for AM
		getPowerTextField().setVisible(false);
		getPowerUnitLabel().setVisible(false);
		getFrequencyTextField().setVisible(false);
		getFrequencyTagLabel().setVisible(false);
		getFrequencyUnitLabel().setVisible(false);
		getAutoFrequencyCheckBox().setVisible(false);
		getReferencePanel().setVisible(false);
		
		DefaultComboBoxModel dutModel = new DefaultComboBoxModel<>();
		if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			dutModel.addElement(RefMeas.SINGLE.getDesc());
		dutModel.addElement(RefMeas.XCORR.getDesc());
		
		// The index is read before the model is swapped and restored only if it still fits the new
		// list; otherwise the first added entry, which DefaultComboBoxModel selects by default,
		// stays selected.
		int index = getMeasurementSelectionComboBox().getSelectedIndex();
		getMeasurementSelectionComboBox().setModel(dutModel);
		if (index >= 0 && index < getMeasurementSelectionComboBox().getItemCount())
			getMeasurementSelectionComboBox().setSelectedIndex(index);
	}
	
	public void refreshPanel() {
		DefaultComboBoxModel dutModel = new DefaultComboBoxModel<>();
		if(ConfigManager.getConfig().phn.references[0].type.isExternal())
			dutModel.addElement(RefMeas.SINGLE.getDesc());
		dutModel.addElement(RefMeas.XCORR.getDesc());
		getMeasurementSelectionComboBox().setModel(dutModel);
	}
	
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
		// SINGLE_A and SINGLE_B have no entry of their own, so both map to SINGLE; a description
		// with no matching entry leaves the selection unchanged.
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
