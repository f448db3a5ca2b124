/*
 * Adapts the generic measurement tab into an RF sensitivity test view. The constructor makes the
 * start button queue a priority START_RFSENS_TEST request. It also rebuilds the layout so that
 * only the time plot remains, retitled "Test Results", with a certificate button added to the
 * measurement panel. That button starts a background thread which draws limit shapes on the time
 * chart, queues the test, polls until no measurement is running and saves the chart as a PNG. The
 * parameter panel edits test points through TestPointTableModel, which works directly on the
 * shared TestMeasurementConfig.data list.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.config.meas.TestMeasurementConfig;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.Constraint;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.security.DebugManager;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class TestTab extends Tab {
	private static final long serialVersionUID = 1L;
	/**
	 * Created only inside getEmptyPanel, so it stays null until that panel is first built.
	 */
	private TestPointTableModel model;
	private JPanel emptyPanel;
	private JButton certificateButton;
	
	/**
	 * Creates a new Tab for the Test Application for the RF Sensitivity Tab.
	 * 
	 * @param gui			The root GUI element
	 */
	public TestTab(Gui gui) {
		super(gui);
		// Runs after the superclass constructor because it rearranges components obtained from the
		// inherited getters.
		adaptGui();
	}

	private void adaptGui() {
		// Every listener already on the start button is removed first, so a click queues only the
		// RF sensitivity request below and not the inherited handler's action as well.
		for(ActionListener l : getStartButton().getActionListeners())
			getStartButton().removeActionListener(l);
		getStartButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_RFSENS_TEST);
			}
		});
		getConnectivitySchematicButton().setVisible(false);
		// The tab is emptied before re-adding the measurement panel at a fixed 440-pixel width,
		// the plot configuration panel beside it, and the tabbed pane spanning both columns below.
		removeAll();
		add(getMeasPanel(), 			String.format("w %d!, growy",440));
		add(getPlotPanel().getPlotConfigurationPanel(), "left, pushx, growx, wrap");
		
		add(getPlotTabbedPane(), 		"spanx 2, grow, wrap");
		getPlotTabbedPane().setTitleAt(getPlotTabbedPane().indexOfComponent(getPlotPanel().getTimePanel()), "Test Results");
		// The data, statistics, frequency and stat tabs are dropped so that the time panel,
		// selected below, is the only result view left.
		getPlotTabbedPane().remove(getPlotPanel().getDataPanel());
		getPlotTabbedPane().remove(getPlotPanel().getStatisticsPanel());
		getPlotTabbedPane().remove(getPlotPanel().getFreqPanel());
		getPlotTabbedPane().remove(getStatPanel());
		getPlotTabbedPane().setSelectedComponent(getPlotPanel().getTimePanel());
		
		getMeasPanel().add(getCertificateMeasurementButton(), "spanx, pushx, right, wrap");
	}

	private JButton getCertificateMeasurementButton() {
		// Built lazily on the first call, so later calls return the same button and its listener
		// is attached only once.
		if(certificateButton == null){
			certificateButton = new JButton("Measure for Certificate");
			DebugManager.addToVisibilityList(certificateButton);
			certificateButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent event) {
					startCertificateMeasurement();
				}
			});
		}
		return certificateButton;
	}

	/**
	 * The work runs on a new thread because it blocks in sleeps for the whole measurement, and the
	 * caller is the button listener on the Swing event thread.
	 */
	protected void startCertificateMeasurement() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Earlier constraints are cleared first so that only the three shapes added below
				// appear in the saved chart.
				ConfigManager.clearTimePanelConstraints();
				
				double p = 2d;
				double pd = 0.2d;
				double s = -10;
				double sd = 7d;
				Color c1 = new Color(.0f,.635f,.91f,.5f);
				Color c2 = new Color(0.91f,0.2f,0.2f,.5f);
				
				// Each Constraint takes four x,y corner pairs. This one is a band from x 1e1 to
				// 12e9 between y p and p+pd, that is 2 to 2.2, and the next line mirrors it
				// between -2 and -2.2.
				ConfigManager.addTimePanelConstraint(new Constraint(new double[]{1e1,p,				   12e9,p,			   12e9,p+pd, 1e1,				  p+pd}, c1, Constraint.ConstraintType.BLOCK_BOUND));
				ConfigManager.addTimePanelConstraint(new Constraint(new double[]{1e1,-p,				   12e9,-p,			   12e9,-p-pd, 1e1,				  -p-pd}, c1, Constraint.ConstraintType.BLOCK_BOUND));
				
				double f = 1.68;
				double fl = 2.0e7;
				double fr = 8.0e+9;
				// A trapezoid whose bottom edge runs from fl to fr at y s = -10 and whose top edge
				// runs from fl/f to fr*f at y s+sd = -3. With f = 1.68 the top edge spans about
				// 1.19e7 to 1.344e10.
				ConfigManager.addTimePanelConstraint(new Constraint(new double[]{fl,s,				   fr,s,			   fr*f,	s+sd, fl/f,				  s+sd}, c2, Constraint.ConstraintType.BLOCK_BOUND));
				
				
				ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_RFSENS_TEST);
				// The first sleep gives the queued request time to start, so the polling loop does
				// not exit before isMeasurementRunning turns true. The loop then checks every 300
				// ms.
				ThreadManager.sleepMs(1000);
				while(ThreadManager.isMeasurementRunning())
					ThreadManager.sleepMs(300);
				// The chart is saved only after polling ends, under the calibration location of
				// the current device.
				ConfigManager.saveTimeChartToPNG(OEMManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "genericCalCertificate/plot_rfSensitivity.png"));
				ThreadManager.sleepMs(1000);
			}
		}, "temporaryCertificateGainMeasurementThread").start();
	}

	/**
	 * Built once, on the first call. Building it clears TestMeasurementConfig.data and refills it
	 * with 29 default points, each at power 0, so any points already in that shared list are
	 * replaced.
	 */
	protected JPanel getEmptyPanel() {
		if (emptyPanel == null) {
			emptyPanel = new JPanel();
			getEmptyPanel().setBorder(BorderFactory.createTitledBorder(null, "Parameters", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			getEmptyPanel().setLayout(new MigLayout("insets 0, hidemode 3","","top, align 50%"));
			
			model = new TestPointTableModel();
			model.clear();
			model.addEntry(1e7,0);
			model.addEntry(5e7,0);
			model.addEntry(7e7,0);
			model.addEntry(1e8,0);
			model.addEntry(1.5e8,0);
			model.addEntry(2e8,0);
			model.addEntry(3e8,0);
			model.addEntry(4e8,0);
			model.addEntry(5e8,0);
			model.addEntry(7e8,0);
			model.addEntry(8e8,0);
			model.addEntry(1e9,0);
			model.addEntry(1.2e9,0);
			model.addEntry(1.5e9,0);
			model.addEntry(1.8e9,0);
			model.addEntry(2e9,0);
			model.addEntry(2.5e9,0);
			model.addEntry(3e9,0);
			model.addEntry(3.5e9,0);
			model.addEntry(3.7e9,0);
			model.addEntry(4e9,0);
			model.addEntry(4.5e9,0);
			model.addEntry(4.8e9,0);
			model.addEntry(5e9,0);
			model.addEntry(5.2e9,0);
			model.addEntry(5.5e9,0);
			model.addEntry(5.7e9,0);
			model.addEntry(5.9e9,0);
			model.addEntry(6e9,0);
			
			// The table reads its rows straight from the model. Because the model fires no change
			// events, each handler below calls updateUI to make the table redraw.
			final JTable configTable = new JTable(model);
			configTable.getColumnModel().getColumn(0).setHeaderValue("Freq [Hz]");
			configTable.getColumnModel().getColumn(1).setHeaderValue("Power [dBm]");
			
			DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
			rightRenderer.setHorizontalAlignment( JLabel.RIGHT );
			configTable.getColumnModel().getColumn(0).setCellRenderer(rightRenderer);
			configTable.getColumnModel().getColumn(1).setCellRenderer(rightRenderer);
			
			configTable.setGridColor(Color.white);
			configTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			
			configTable.setShowVerticalLines(false);
			configTable.setIntercellSpacing(new Dimension(0,1));
			
			final JTextField freqTextField = new JTextField();
			final JTextField powerTextField = new JTextField();
			JButton addButton = new JButton("Add");
			JButton saveButton = new JButton("Save");
			JButton loadButton = new JButton("Load");
			
			
			
			getEmptyPanel().add(new JScrollPane(configTable), 	"spanx 2, spany 2, left, grow");
			getEmptyPanel().add(saveButton, "bottom, pushy, growx, h 20!, wrap");
			getEmptyPanel().add(loadButton, "h 20!, growx, wrap");
			getEmptyPanel().add(freqTextField, "pushx, growx, h 20!");
			getEmptyPanel().add(powerTextField, "pushx, growx, h 20!");
			getEmptyPanel().add(addButton, "h 20!, growx");

			configTable.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_DELETE) {
						// Rows are removed from the highest selected index down, because removing
						// a lower row first would shift the later ones. For a selection of rows 2
						// and 5, row 5 is removed first and row 2 still sits at index 2.
						int[] sel = configTable.getSelectedRows();
						Log.d("removing %s", Arrays.toString(sel));
						for(int i = sel.length-1; i >= 0; i--)
							model.removeEntry(sel[i]);
						configTable.clearSelection();
						configTable.updateUI();
					}
				}
			});
			
			addButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Power is parsed before frequency, and if either field is unparsable the
					// click does nothing. A point is then kept only if the frequency is positive
					// and the power lies strictly between -20 and 15, so a power of exactly 15 is
					// rejected.
					double f = 0.0, p = 0.0;
					try {
						p = Double.parseDouble(powerTextField.getText());
						f = Double.parseDouble(freqTextField.getText());
						
					} catch (NumberFormatException ex) {
						return;
					}
					if (!(f > 0.0 && p > -20.0 && p < 15.0)) //TODO: these values should not be hardcoded here, impose them from device specification 
						return;
					model.addEntry(f, p);
					configTable.updateUI();
				}
			});
			
			saveButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					TestMeasurementConfig.userSave();
				}
			});
			
			loadButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Loading goes through TestMeasurementConfig, so the table is refreshed
					// afterwards to show what the shared list now holds.
					TestMeasurementConfig.userLoad();
					configTable.updateUI();
				}
			});
			
		}
		return emptyPanel;
	}

	@Override
	public void setRefMeasurement(RefMeas refMeas) {
		// switch to Single Test mode and avoid that a change in the combo box
		// triggers the update again
		if (refMeas == RefMeas.SINGLE_A || refMeas == RefMeas.SINGLE_B)
			refMeas = RefMeas.SINGLE;
		// The combo box is searched for the item equal to the mode's description. If no item
		// matches, the selection is left unchanged.
		for (int i = 0; i < getMeasurementSelectionComboBox().getItemCount(); i++) {
			if (getMeasurementSelectionComboBox().getItemAt(i).equals(refMeas.getDesc())) {
				if (getMeasurementSelectionComboBox().getSelectedIndex() != i)
					getMeasurementSelectionComboBox().setSelectedIndex(i);
				break;
			}
		}
	}
	
	
	/**
	 * Two-column table model, frequency then power, that shows each double[] pair of the shared
	 * list as one row.
	 */
	class TestPointTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 8543788628554455901L;

		/**
		 * Refers to the same list object as TestMeasurementConfig.data at the time the model is
		 * created, so add, remove and clear here change that shared list directly.
		 */
		private final ArrayList<double[]> data = TestMeasurementConfig.data;
		
		/**
		 * Get table values.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex < 0 || columnIndex > 2)
				return null;
			if (rowIndex >= data.size())
				return null;
			// Values are formatted with a space as thousands separator and at most three decimals,
			// so 1.5e9 shows as "1 500 000 000" and 2.25 as "2.25". The table therefore receives
			// strings, not numbers.
			DecimalFormatSymbols spaceGrouping = new DecimalFormatSymbols();
			spaceGrouping.setGroupingSeparator(' ');
			DecimalFormat spaceGroupedFormat =  
					new DecimalFormat("#,##0.###", spaceGrouping); 
			spaceGroupedFormat.setGroupingSize(3);  
			return spaceGroupedFormat.format(data.get(rowIndex)[columnIndex]);
		}
		
		public void removeEntry(int i) {
			// An index outside the list is ignored instead of throwing.
			if (i < 0 || i >= data.size())
				return;
			data.remove(i);
		}
		
		@Override
		public int getRowCount() {
			return data.size();
		}
		
		@Override
		public int getColumnCount() {
			return 2;
		}
		
		public void clear(){
			data.clear();
		}
		
		public void addEntry(double freq, double power){
			// An entry is skipped only when both its frequency and its power exactly equal an
			// existing row, so the same frequency with a different power is added as a new row.
			// After each add, TestMeasurementConfig.sort() reorders the shared list, so a new row
			// need not end up last.
			for(double[] d : data){
				if(d[0] == freq && d[1] == power)
					return;
			}
			data.add(new double[]{freq,power});
			TestMeasurementConfig.sort();
		}

	}
}
