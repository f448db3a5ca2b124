package dorrito.apph.gui.component.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Paints a Color cell as a filled swatch. With a border, the swatch is framed in the table's
 * selection or background colour, so the row selection stays visible around it.
 */
public class ColorRenderer extends JLabel implements TableCellRenderer {

	private static final long serialVersionUID = -6281372640282306398L;

	Border unselectedBorder = null;
	Border selectedBorder = null;
	boolean isBordered = true;

	public ColorRenderer(boolean isBordered) {
		this.isBordered = isBordered;
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected,
			boolean hasFocus, int row, int col) {
		setBackground((Color) color);
		if (isBordered) {
			if (isSelected) {
				if (selectedBorder == null)
					selectedBorder = BorderFactory.createMatteBorder(4, 4, 4, 4, table.getSelectionBackground());
				setBorder(selectedBorder);
			} else {
				if (unselectedBorder == null)
					unselectedBorder = BorderFactory.createMatteBorder(4, 4, 4, 4, table.getBackground());
				setBorder(unselectedBorder);
			}
		}
		return this;
	}

}
