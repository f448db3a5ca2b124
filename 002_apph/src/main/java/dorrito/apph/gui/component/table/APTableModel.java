/*
 * Presents a list of PlotDataset objects as a six-column Swing table and writes edits from the
 * table back into those same objects. Columns 0, 1 and 5 hold the dataset's visibility flag, the
 * dataset itself and its colour, and they are the editable ones. Columns 2 to 4 show its
 * frequency, its iteration progress and its timestamp as read-only text. Every change to the list
 * or to a cell fires the matching table event so that attached views repaint.
 */
package dorrito.apph.gui.component.table;

import dorrito.apph.data.PlotDataset;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class APTableModel extends AbstractTableModel {

	private static final long serialVersionUID = -4867376509509769860L;
	
	/**
	 * The list is kept by reference, so rows follow its order and outside changes to it are not
	 * announced until fireTableDataChanged or another event is sent.
	 */
	List<PlotDataset> dataset = new ArrayList<PlotDataset>();
	
	public void setDataSet(List<PlotDataset> set) {
		this.dataset = set;
		this.fireTableDataChanged();
	}
	
	public void addData(PlotDataset data) {
		this.dataset.add(data);
		// The new row is always the last index, so a single-row insert event covers it.
		this.fireTableRowsInserted(this.dataset.size() - 1, 
				this.dataset.size() - 1);
	}
	
	@Override
	public int getColumnCount() {
		return 6;
	}

	@Override
	public int getRowCount() {
		return this.dataset.size();
	}


	@Override
	public String getColumnName(int col) {
		return "";
	}

	@Override
	public Object getValueAt(int row, int col) {
		
		if (col == 0) {
			return dataset.get(row).isVisible();
		} else if (col == 1) {
			return dataset.get(row);
		} else if (col == 2){
			return dataset.get(row).getPlotInfo().getDUTFreqStr();
		}  else if (col == 3){
			// For example, iteration 3 with a maximum of 10 is shown as "3/10".
			return String.format("%d/%d", dataset.get(row).getIteration(), dataset.get(row).getMaxIteration());
		}  else if (col == 4){
			// SimpleDateFormat() with no arguments uses the default pattern and locale of the JVM.
			return new SimpleDateFormat().format(dataset.get(row).getPlotInfo().timeStamp);
		} else if (col == 5) {
			return dataset.get(row).getColor();
		}
		return "error";
	}
	
	@Override
	public Class getColumnClass(int c) {
		// Column types are taken from the values in row 0, so a table with no rows falls back to
		// Object for every column.
		if (dataset.isEmpty()) return super.getColumnClass(c);
		return getValueAt(0, c).getClass();
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Columns 0, 1 and 5 are editable, and columns 2, 3 and 4 are read-only.
		if (col >= 2 && col != 5) return false;
		return true;
	}
	
	@Override
	public void setValueAt(Object value, int row, int col) {
		// The casts need the editors to hand back a Boolean for column 0, a String for column 1
		// and a Color for column 5.
		if (col == 0) {
			dataset.get(row).setVisible((Boolean) value);
		} else if (col == 1) {
			dataset.get(row).setName((String) value);
		} else if (col == 5) {
			dataset.get(row).setColor((Color) value);
		}

		fireTableCellUpdated(row, col);
	}

}
