/*
 * Draws the dataset cell of a table as a plain-font label that shows the dataset's name. The text
 * is black when the dataset is marked selected and uses the dataset's own colour otherwise. The
 * background and base font are borrowed from the default renderer.
 */
package dorrito.apph.gui.component.table;

import dorrito.apph.data.PlotDataset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class DatasetRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

	private static final long serialVersionUID = 111438105319956044L;

	Border unselectedBorder = null;
	  Border selectedBorder = null;
	  boolean isBordered = false;
	  /**
	   * One label is reused for every cell, which is enough because Swing paints one cell at a
	   * time.
	   */
	  JLabel label = new JLabel();
	  
	  public DatasetRenderer(boolean isBordered) {
	    label.setOpaque(true);
	    label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
	  }

	  @Override
	  public Component getTableCellRendererComponent(JTable table, Object dataset, boolean isSelected,
	      boolean hasFocus, int row, int col) {
	    // The cell value must be a PlotDataset, as in column 1 of APTableModel, or the cast fails.
	    PlotDataset data = (PlotDataset) dataset;

	    label.setText(data.getName());
	    
	    if (data.isSelected()) {
	    	label.setForeground(new Color(0,0,0));
	    } else {
	    	label.setForeground(data.getColor());
	    }
	   
	    // The dataset's own selection flag is passed instead of the table's, so highlighting
	    // follows which datasets are selected rather than which rows the table has selected.
	    JLabel l = (JLabel) super.getTableCellRendererComponent(table, dataset, data.isSelected(), hasFocus, row, col);
	    label.setBackground(l.getBackground());
	    label.setFont(l.getFont().deriveFont(Font.PLAIN));
	    return label;
	  }
	  
}
