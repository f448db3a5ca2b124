package dorrito.apph.gui.component;

import dorrito.apph.data.Marker;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a marker in the marker list as its number, frequency and value, e.g.
 * "2:  10.0 kHz  -123.4 dBc/Hz".
 */
public class MarkerListRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = -4393409153287207434L;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Marker m = (Marker) value;
		String text = String.format("%d:  %s  %s", m.number, m.getPositionString(), m.getValueString());
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}

}
