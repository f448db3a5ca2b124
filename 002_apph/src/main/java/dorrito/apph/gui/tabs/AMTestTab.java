/*
 * Sets up an AM test tab that hides only the connectivity schematic button and otherwise keeps the
 * Tab layout as it is.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;

public class AMTestTab extends Tab {
	private static final long serialVersionUID = 1L;
	
	public AMTestTab(Gui _p) {
		super(_p);
		adaptGui();
	}
	
	private void adaptGui() {
		getConnectivitySchematicButton().setVisible(false);
	}
	
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
		// Folds SINGLE_A and SINGLE_B onto SINGLE, then selects the first entry whose text equals
		// that description, changing the selection only when it differs.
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
