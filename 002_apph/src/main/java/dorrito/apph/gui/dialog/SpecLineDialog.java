package dorrito.apph.gui.dialog;

import dorrito.apph.config.ConfigManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Modal editor for the spec line, a list of (offset frequency, level) points. The dialog shows
 * itself from the constructor. On Ok the points replace ConfigManager.specLineList and the plot
 * is refreshed; the level is in the y unit of the selected plot.
 */
public class SpecLineDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	JTable pointTable;
	private DefaultTableModel model;
	JButton addButton;
	JButton removeButton;
	JButton okButton;
	JButton cancelButton;

	public SpecLineDialog(JFrame parent) {
		super(parent, "Set Spec Line", true);
		initDialog(parent);
		setVisible(true);
	}

	public void initDialog(JFrame parent) {
		setLayout(new MigLayout("insets 5", "", ""));

		String[] columnNames = {"Offset Frequency [Hz]", String.format("Level [%s]", ConfigManager.getSelectedPlotConfig().yUnit)};
		model = new DefaultTableModel(columnNames, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return Double.class;
			}
		};
		// Starts with the current spec line, so it can be edited or extended.
		for (double[] point : ConfigManager.specLineList)
			model.addRow(new Object[] {point[0], point[1]});

		pointTable = new JTable(model);

		addButton = new JButton("Add Point");
		removeButton = new JButton("Remove Point");
		okButton = new JButton("Ok");
		cancelButton = new JButton("Cancel");
		addButton.setActionCommand("add");
		removeButton.setActionCommand("remove");
		okButton.setActionCommand("ok");
		cancelButton.setActionCommand("cancel");
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		add(new JScrollPane(pointTable), "w 350!, h 200!, spanx, wrap");
		add(addButton, "split 2");
		add(removeButton, "wrap");
		add(okButton, "spanx, split 2, pushx, right, gaptop 10");
		add(cancelButton, "gaptop 10");

		pack();
		setResizable(false);
		setLocationRelativeTo(parent);
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// A cell still being edited is committed before the rows are changed or read.
		if (pointTable.isEditing())
			pointTable.getCellEditor().stopCellEditing();
		if (cmd.equalsIgnoreCase("add")) {
			model.addRow(new Object[] {null, null});
		} else if (cmd.equalsIgnoreCase("remove")) {
			int row = pointTable.getSelectedRow();
			if (row >= 0)
				model.removeRow(row);
		} else if (cmd.equalsIgnoreCase("ok")) {
			setSpecLine();
			dispose();
		} else if (cmd.equalsIgnoreCase("cancel")) {
			dispose();
		}
	}

	/**
	 * Rows with an empty cell are left out. The points are sorted by frequency, the order the
	 * plot's polygon needs.
	 */
	private void setSpecLine() {
		List<double[]> points = new ArrayList<double[]>();
		for (int row = 0; row < model.getRowCount(); row++) {
			Object f = model.getValueAt(row, 0);
			Object level = model.getValueAt(row, 1);
			if (f != null && level != null)
				points.add(new double[] {(Double) f, (Double) level});
		}
		Collections.sort(points, new Comparator<double[]>() {
			@Override
			public int compare(double[] o1, double[] o2) {
				return Double.compare(o1[0], o2[0]);
			}
		});
		ConfigManager.specLineList.clear();
		ConfigManager.specLineList.addAll(points);
		ConfigManager.refreshSpecLine();
	}
}
