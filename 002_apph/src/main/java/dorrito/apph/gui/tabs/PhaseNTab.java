/*
 * Provides a phase-noise tab whose measurement list follows the type of the first phase-noise
 * reference, keeping the chosen mode across list rebuilds by matching description text.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;

import javax.swing.DefaultComboBoxModel;

public class PhaseNTab extends Tab {
	private static final long serialVersionUID = 1L;
	
	public PhaseNTab(Gui _p) {
		super(_p);
	}
	
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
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
	
	public void refreshPanel() {
		// The mode is read before setModel replaces the list; if the mode is absent from the new
		// list, setRefMeasurement matches nothing and the new model's first entry stays selected.
		RefMeas previous = getRefMeasurement();
		DefaultComboBoxModel dutModel = new DefaultComboBoxModel<>();
		// An internal type adds XCORR, and an external type adds single, single-equal-DUT and
		// XCORR; a type that reports both gets XCORR twice, and one that reports neither gets an
		// empty list.
		if (ConfigManager.getConfig().phn.references[0].type.isInternal())
			dutModel.addElement(RefMeas.XCORR.getDesc());
		if (ConfigManager.getConfig().phn.references[0].type.isExternal()) {
			dutModel.addElement(RefMeas.SINGLE.getDesc());
			dutModel.addElement(RefMeas.SINGLE_EQUALDUT.getDesc());
			dutModel.addElement(RefMeas.XCORR.getDesc());
		}
		getMeasurementSelectionComboBox().setModel(dutModel);
		setRefMeasurement(previous); // try to re-set the previous reference mode
	}
}
