/*
 * Draws string cells as right-aligned labels in a plain font. The text colour comes from the
 * PlotDataset at the same row index in a list given to the constructor: black when that dataset is
 * selected, its own colour otherwise. The table's default renderer supplies the selection
 * background and the base font.
 */
package dorrito.apph.gui.component.table;

import dorrito.apph.data.PlotDataset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class StringRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

	private static final long serialVersionUID = 111438105319956044L;

	  Border unselectedBorder = null;
	  Border selectedBorder = null;
	  JLabel label = new JLabel();
	  /**
	   * Looked up by the view row index, so this list must hold the same datasets in the same
	   * order as the table's rows.
	   */
	  private List<PlotDataset> plotDataset;
	  
	  public StringRenderer(List<PlotDataset> plotDataset) {
		this.plotDataset = plotDataset;
	    label.setOpaque(true);
	    label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 3));
	    label.setHorizontalAlignment(SwingConstants.RIGHT);
	  }

	  @Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		      boolean hasFocus, int row, int col) {
	    
		PlotDataset data = plotDataset.get(row);
	    // The value must be a String, as columns 2 to 4 of APTableModel supply.
	    label.setText((String) value);
	    if (data.isSelected()) {
	    	label.setForeground(new Color(0,0,0));
	    } else {
	    	label.setForeground(data.getColor());
	    }
	    // The table's own isSelected is used here, so the background follows the rows the table
	    // has selected.
	    JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
	    label.setBackground(l.getBackground());
	    label.setFont(l.getFont().deriveFont(Font.PLAIN));
	    return label;
	  }
	  
}
