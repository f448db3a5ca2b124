/*
 * A combo box that records items added as disabled in a set. The renderer greys those items out,
 * and setSelectedItem ignores them, so addItem(item, false) must be used to register an item
 * before it is added.
 */
package dorrito.apph.gui.component;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box whose items can be added disabled. Disabled items are shown greyed out and cannot
 * be selected, neither by the user nor by setSelectedIndex/setSelectedItem.
 */
public class APComboBox extends JComboBox<Object> {

	private static final long serialVersionUID = -3054987062468155338L;

	/**
	 * Items are matched by equals and hashCode, so any item equal to a disabled one is also
	 * rendered and treated as disabled.
	 */
	private final Set<Object> disabledItems = new HashSet<Object>();

	public APComboBox() {
		super();
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				boolean enabled = !disabledItems.contains(value);
				// Passing the selection and focus flags only for enabled items keeps a disabled
				// row from showing a highlight.
				Component c = super.getListCellRendererComponent(list, value, index, isSelected && enabled, cellHasFocus && enabled);
				c.setEnabled(enabled && list.isEnabled());
				return c;
			}
		});
	}

	public void addItem(Object item, boolean enabled) {
		if (!enabled)
			disabledItems.add(item);
		else
			disabledItems.remove(item);
		addItem(item);
		// Adding the first item to an empty model can select it, so a disabled item is deselected
		// straight after it is added.
		if (!enabled && getSelectedItem() == item)
			super.setSelectedItem(null);
	}

	@Override
	public void setSelectedItem(Object item) {
		if (disabledItems.contains(item))
			return;
		super.setSelectedItem(item);
	}

}
