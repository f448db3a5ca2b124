package dorrito.apph.gui.component.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a Color cell: the click that starts editing reaches the button, which opens a colour
 * chooser. Choosing a colour ends the edit with it; closing the chooser cancels the edit.
 */
public class ColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private static final long serialVersionUID = 3601367331750411040L;

	private Color currentColor;
	private final JButton button;

	public ColorEditor() {
		button = new JButton();
		button.setBorderPainted(false);
		button.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Color c = JColorChooser.showDialog(button, "Trace Color", currentColor);
		if (c != null) {
			currentColor = c;
			fireEditingStopped();
		} else {
			fireEditingCanceled();
		}
	}

	@Override
	public Object getCellEditorValue() {
		return currentColor;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		currentColor = (Color) value;
		button.setBackground(currentColor);
		return button;
	}

}
