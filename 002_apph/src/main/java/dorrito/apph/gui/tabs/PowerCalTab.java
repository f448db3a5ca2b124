/*
 * Turns the tab into a power-calibration view. The start button queues a priority START_POWERCAL
 * request, and the plot, data, statistics, frequency and stat tabs are removed, leaving the time
 * panel renamed. The tab is then relaid out with the measurement and parameter panels stacked on
 * the left of the plot tabs. The parameter panel holds the calibration text area and Save, Load
 * and Send buttons, which delegate to PowerCalibManager; the manager is given this tab in the
 * constructor.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.PowerCalibManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class PowerCalTab extends Tab {
	private static final long serialVersionUID = 1L;
	
	public PowerCalTab(Gui _p) {
		super(_p);
		PowerCalibManager.initialize(this);
		adaptGui();
	}
	
	private void adaptGui() {
		// Remove existing ActionListener
		for (ActionListener l : getStartButton().getActionListeners()) {
			getStartButton().removeActionListener(l);
		}
		getStartButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_POWERCAL);
			}
		});
		getConnectivitySchematicButton().setVisible(false);
		
		getPlotTabbedPane().setTitleAt(getPlotTabbedPane().indexOfComponent(getPlotPanel().getTimePanel()), "Calibration Results");
		getPlotTabbedPane().remove(getPlotPanel());
		getPlotTabbedPane().remove(getPlotPanel().getDataPanel());
		getPlotTabbedPane().remove(getPlotPanel().getStatisticsPanel());
		getPlotTabbedPane().remove(getPlotPanel().getFreqPanel());
		getPlotTabbedPane().remove(getStatPanel());
		
		// removeAll drops the inherited layout so three parts can be re-added in two columns: the
		// measurement and parameter panels, each fixed at 440 px wide, on the left, and the plot
		// tabs spanning both rows on the right.
		removeAll();
		setLayout(new MigLayout("insets 0, hidemode 2", "[][]", "[][grow,fill]"));
		add(getMeasPanel(), String.format("w %d!", 440));
		add(getPlotTabbedPane(), "spany 2, grow, push, wrap");
		add(getListPanel(), String.format("w %d!, grow, pushy", 440));
	}
	
	private JPanel emptyPanel;
	protected JPanel getListPanel() {
		if (emptyPanel == null) {
			emptyPanel = new JPanel();
			emptyPanel.setBorder(BorderFactory.createTitledBorder(null, "Parameters", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			emptyPanel.setLayout(new MigLayout("insets 0, hidemode 3", "", "top, align 50%"));
			
			JButton saveButton = new JButton("Save");
			JButton loadButton = new JButton("Load");
			JButton sendButton = new JButton("Send");
			
			// These calls re-enter getListPanel, which returns the already assigned emptyPanel
			// instead of recursing again.
			getListPanel().add(new JScrollPane(getPowerCalTextArea()), "spany 3, left, push, grow");
			getListPanel().add(sendButton, "bottom, pushy, growx, h 20!, wrap");
			getListPanel().add(saveButton, "h 20!, growx, wrap");
			getListPanel().add(loadButton, "h 20!, growx, wrap");
			
			saveButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					PowerCalibManager.userSave();
				}
			});
			loadButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					PowerCalibManager.userLoad();
					powerCalTextArea.updateUI();
				}
			});
			sendButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					PowerCalibManager.sendCalibration();
				}
			});
		}
		return emptyPanel;
	}
	
	private JTextArea powerCalTextArea;
	private JTextArea getPowerCalTextArea() {
		if (powerCalTextArea == null)
			powerCalTextArea = new JTextArea();
		return powerCalTextArea;
	}
	
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
		RefMeas rm = refMeas;
		if (refMeas == RefMeas.SINGLE_A || refMeas == RefMeas.SINGLE_B)
			rm = RefMeas.SINGLE;
		
		for (int i = 0; i < getMeasurementSelectionComboBox().getItemCount(); ++i) {
			if (!((String) getMeasurementSelectionComboBox().getItemAt(i)).equals(rm.getDesc()))
				continue;
			
			if (getMeasurementSelectionComboBox().getSelectedIndex() != i)
				getMeasurementSelectionComboBox().setSelectedIndex(i);
			
			break;
		}
	}
	
	public void setCalibrationString(String newStr) {
		getPowerCalTextArea().setText(newStr);
		// Placing the caret at the end makes the surrounding scroll pane show the last lines of
		// the new text.
		getPowerCalTextArea().setCaretPosition(getPowerCalTextArea().getDocument().getLength());
	}
	
	public String getCalibrationString() {
		// Reads the field directly; the constructor's adaptGui builds the list panel, which
		// creates the text area before this can be called.
		return powerCalTextArea.getText();
	}
}
