/*
 * Edits how plot datasets are drawn: spur display and margin, smoothing aperture and a dB shift,
 * applied live as the controls move. Either constructor records a table, a plot list and a trace
 * list, then builds the controls and loads them from the current selection. The combo box chooses
 * the selected table rows, all plots and traces, or the defaults for new traces held in
 * ConfigManager. showSettingsDialog sets up two things once: control listeners that write values
 * through refreshConfigAndGUI, and a 500 ms timer that reads them back through
 * refreshSelectedPlots. The showingValues flag stops those two paths from feeding each other.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.component.APSlider;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class EditPlotDatasetDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Values for selected, set by actionPerformed and returned by showSettingsDialog.
	 */
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int OK = 1;
	
	private int selected = NONE;
	
	private final Font tempFont = new Font(null, Font.PLAIN, 8);

	/**
	 * Slider positions index these tables. spurMargin is in dB and aperture is a fraction, so
	 * aperture position 3 means 0.02. aperture is package-visible for the shared slider setup.
	 */
	private final int[] spurMargin = {0, 10, 20, 30, 40, 50, 60, 70};
	static final double[] aperture = {0.0, 0.5/100.0, 1/100.0, 2/100.0, 5/100.0, 10/100.0};
	private PlotPanel plotPanel;
	
	private JButton applyButton;
	private JCheckBox spurCheckBox;
	private APSlider spurMarginSlider;
	private APSlider smoothingApertureSlider;
	private JSpinner scaleFactorSpinner;

	private JLabel smoothWindowTagLabel;
	private JLabel scaleFactorLabel;
	private JLabel scaleFactorTagLabel;
	
	/**
	 * A working list, rebuilt from the combo box choice on every refresh and on every edit.
	 */
	private List<PlotDataset> plots;
	private List<PlotDataset> plotDataset;
	private List<PlotDataset> traceDataset;
	private JTable plotDataTable;
	private JComboBox selectionConfigComboBox;
	private Timer updaterTimer;
	/** Set while setInitialValues shows a plot's values, so the control listeners do not write them back. */
	private boolean showingValues;

	
	private enum SelectionConfig {
		SELECTED("Selected Traces"), ALL("All Traces"), NEW("New Traces");
		
		private String label;
		private SelectionConfig(String label) { this.label = label; }
		public String toString() { return label; }
		
	}
	
	
	public EditPlotDatasetDialog(JFrame parent, List<PlotDataset> selectedPlots)
	{
		super(parent, "", true);
		
		// build title from names of selected plots
		String title = "Edit Plot: ";
		// Names are joined with commas, so plots A and B give "Edit Plot: A, B". Past 100
		// characters the title is cut to 100 and "..." is added.
		boolean first = true;
		for(PlotDataset data : selectedPlots) {
			if(first) {
				title += data.getName();
				first = false;
			} else
				title += ", " + data.getName();
		}
		
		// strip title if too long
		if(title.length() > 100)
			title = title.substring(0,100) + "...";
		
		setTitle(title);
		this.plots = selectedPlots;
		// The given plots stand as the whole list, all of it selected.
		this.plotDataset = selectedPlots;
		this.traceDataset = new ArrayList<PlotDataset>();
		// A one-column table of the same size with every row selected, so SELECTED mode maps row
		// indexes 0 to n-1 onto all given plots.
		this.plotDataTable = new JTable(selectedPlots.size(), 1);
		plotDataTable.selectAll();
		
		// initDialog must come before refreshSelectedPlots, which reads the combo box and sets the
		// controls that initDialog creates.
		initDialog(parent);
		refreshSelectedPlots();
	}
	
	public EditPlotDatasetDialog(
			JFrame parent,
			JTable plotDataTable,
			List<PlotDataset> plotDataset,
			List<PlotDataset> traceDataset)
	{
		super(parent, "", true);
		this.plotDataTable = plotDataTable;
		this.plotDataset = plotDataset;
		this.traceDataset = traceDataset;
		
		initDialog(parent);
		refreshSelectedPlots();
	}
	
	private void refreshSelectedPlots()
	{
		refreshEnableStates();
		SelectionConfig config = (SelectionConfig) selectionConfigComboBox.getSelectedItem();
		plots = new ArrayList<PlotDataset>();
		int[] selectedRows = plotDataTable.getSelectedRows();
		
		switch (config) {
		case ALL:
			synchronized (plotDataset) {
				for(PlotDataset d : plotDataset) plots.add(d);
			}
			
			synchronized(traceDataset) {
				for(PlotDataset d : traceDataset) plots.add(d);
			}
			break;
		
		case NEW:
			// New traces have no dataset, so the controls show the stored defaults with a 0 dB
			// shift. plots stays empty, so the first-plot step below is skipped.
			setInitialValues(
					ConfigManager.getSelectedPlotConfig().showSpurs,
					ConfigManager.getSelectedPlotConfig().spurMargin,
					ConfigManager.getSelectedPlotConfig().smoothingAperture,
					0.0);
			break;
			
		case SELECTED:
		default:
			// With no plots at all the controls are left as they are and the dialog is not
			// repacked.
			if(plotDataset.isEmpty())
				return;
			synchronized (plotDataset) {
				for(int s : selectedRows)
					if(s>=0 && s<plotDataset.size())
						plots.add(plotDataset.get(s));
			}
			break;
		}
		
		// just show them the 1st plot's settings
		if(!plots.isEmpty()) {
			// When several plots are chosen only the first one's settings are shown; the next edit
			// writes the control values to all of them.
			PlotDataset p = plots.get(0);
			setInitialValues(p.isShowSpur(),p.getSpurMargin(),p.getSmoothingAperture(),p.getScaleFactor());
		}
			
		pack();
	}

	private void refreshEnableStates()
	{
		SelectionConfig config = (SelectionConfig) selectionConfigComboBox.getSelectedItem();
		// refreshConfigAndGUI stores no scale factor for new traces, so these controls are
		// disabled in NEW mode.
		boolean newTraces = config==SelectionConfig.NEW;
		scaleFactorLabel.setEnabled(!newTraces);
		scaleFactorSpinner.setEnabled(!newTraces);
		scaleFactorTagLabel.setEnabled(!newTraces);
	}

	private void createComponents()
	{
		Vector<SelectionConfig> selectionConfigVec = new Vector<SelectionConfig>();
		for(SelectionConfig c : SelectionConfig.values())
			selectionConfigVec.add(c);
		selectionConfigComboBox = new JComboBox(selectionConfigVec);
		selectionConfigComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshSelectedPlots();
			}
		});
		selectionConfigComboBox.setFocusable(false);
		
		spurCheckBox = new JCheckBox("Spurs Above");
		spurCheckBox.setFocusPainted(false);
		// Slider values are indexes 0 to 7 into spurMargin, not dB.
		spurMarginSlider = new APSlider(0,spurMargin.length-1);
		spurMarginSlider.setSliderSize(2.f);
		
		smoothWindowTagLabel = new JLabel("Smoothing Aperture");
		smoothingApertureSlider = new APSlider(0,aperture.length-1);
		smoothingApertureSlider.setSliderSize(2.f);
		
		scaleFactorLabel = new JLabel("Shift Trace");
		// The shift starts at 0 dB and is limited to -60 to +60 dB in 0.1 dB steps.
		scaleFactorSpinner = new JSpinner(new SpinnerNumberModel(0.0, -60.0, 60.0, 0.1));
		scaleFactorTagLabel = new JLabel("dB");
	}
	
	private void initComponents()
	{
		// spurs setup
		Hashtable<Integer, JLabel> spurLabels = new Hashtable<Integer, JLabel>();
		
		for(int i=0;i<spurMargin.length;i++) {
			// Labels read 0dB to 70dB, one per slider position.
			spurLabels.put(i, new JLabel(String.format("%ddB", spurMargin[i])));
			spurLabels.get(i).setFont(tempFont);
		}
		
		spurMarginSlider.setLabelTable(spurLabels);
		spurMarginSlider.setPaintLabels(true);
		spurMarginSlider.setMajorTickSpacing(1);
		spurCheckBox.setSelected(false);
		
		initApertureSlider(smoothingApertureSlider, tempFont);
	}
	
	/** Labels the smoothing slider with the apertures; PlotConfigDialog shares it. */
	static void initApertureSlider(APSlider smoothingApertureSlider, Font tempFont)
	{
		Hashtable<Integer, JLabel> apertureLabels = new Hashtable<Integer, JLabel>();
		// The percent pattern multiplies by 100, so 0.01 is labelled 1% and 0.1 is labelled 10%.
		// Position 0 reads No, for zero aperture.
		DecimalFormat format = new DecimalFormat("##.#%");
		apertureLabels.put(0, new JLabel("No"));
		apertureLabels.get(0).setFont(tempFont);
		for(int i=1;i<aperture.length;i++) {
			apertureLabels.put(i, new JLabel(format.format(aperture[i])));
			apertureLabels.get(i).setFont(tempFont);			
		}
		
		smoothingApertureSlider.setLabelTable(apertureLabels);
		smoothingApertureSlider.setPaintLabels(true);
		smoothingApertureSlider.setMajorTickSpacing(1);
		smoothingApertureSlider.setValue(0);
	}
	
	private JPanel getButtonPanel()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		applyButton = new JButton("Apply");
		buttonPanel.add(applyButton);
		// The Apply button carries the command "cancel", so actionPerformed records CANCEL, stops
		// the timer and hides the dialog. The edits were already written by the listeners.
		applyButton.setActionCommand("cancel");
		applyButton.addActionListener(this);
		
		return buttonPanel;
	}
	
	public void initDialog(JFrame parent)
	{
		setLayout(new MigLayout("insets 5, hidemode 1", "", "top, align 50%"));
		
		createComponents();
		initComponents();
		add(new JLabel("Edit"),"spanx, split 2"); add(selectionConfigComboBox,"growx, wrap");
		add(spurCheckBox,""); add(spurMarginSlider, "growx, wrap");
		add(smoothWindowTagLabel,""); add(smoothingApertureSlider, "growx, wrap");
		add(scaleFactorLabel,""); add(scaleFactorSpinner,"split 2, growx"); add(scaleFactorTagLabel, "wrap");
		
		add(getButtonPanel(), "spanx, right");

		pack();
		
		setResizable(false);
		setAlwaysOnTop(true);
		// The super call asked for a modal dialog; this makes it non-modal, so setVisible does not
		// block.
		setModal(false);
		setLocationRelativeTo(parent);
		// Closing the window stops the reload, as Apply does.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				updaterTimer.stop();
			}
		});
	}
	
	public int showSettingsDialog(PlotPanel temp)
	{
		plotPanel = temp;
		
		// The timer fires on the Swing event thread every 500 ms and reloads the controls from the
		// current selection. The listeners write only what the user changes, not the values that
		// setInitialValues shows. Both are set up once, however often the dialog is shown.
		if(updaterTimer == null) {
			registerListeners();
			startUpdaterThread();
		} else
			updaterTimer.start();
		
		setVisible(true);		
		// The dialog is non-modal, so this is read right after setVisible returns: NONE on the
		// first call, or the result left by an earlier close.
		return selected;
	}
	
	private void startUpdaterThread()
	{
		updaterTimer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshSelectedPlots();
			}
		});
		updaterTimer.start();
	}

	
	private void registerListeners()
	{
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				refreshConfigAndGUI();
			}
		};
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshConfigAndGUI();
			}
		};
		
		// The checkbox uses an action listener, which fires on clicks but not on setSelected.
		// Slider and spinner change events also fire on programmatic setValue, and showingValues
		// filters those out.
		spurCheckBox.addActionListener(actionListener);
		spurMarginSlider.addChangeListener(changeListener);
		smoothingApertureSlider.addChangeListener(changeListener);
		scaleFactorSpinner.addChangeListener(changeListener);
	}
	
	private void refreshConfigAndGUI()
	{
		// Skips the change events raised while setInitialValues is loading the controls.
		if(showingValues)
			return;
		SelectionConfig config = (SelectionConfig) selectionConfigComboBox.getSelectedItem();
		plots = new ArrayList<PlotDataset>();
		int[] selectedRows = plotDataTable.getSelectedRows();
		
		switch (config) {
		case ALL:
			synchronized (plotDataset) {
				for(PlotDataset d : plotDataset) plots.add(d);
			}
			
			synchronized(traceDataset) {
				for(PlotDataset d : traceDataset) plots.add(d);
			}
			break;
		
		case NEW:
			// For new traces only the three defaults are stored, and no plot or panel is touched.
			ConfigManager.getSelectedPlotConfig().showSpurs = isShowSpurious();
			ConfigManager.getSelectedPlotConfig().spurMargin = getSpuriousMargin();
			ConfigManager.getSelectedPlotConfig().smoothingAperture = getSmoothingAperture();
			return;

			
		case SELECTED:
			if(plotDataset.isEmpty())
				return;
			synchronized (plotDataset) {
				for(int s : selectedRows)
					if(s>=0 && s<plotDataset.size())
						plots.add(plotDataset.get(s));
			}
			break;
		}
		// Every chosen plot gets all four control values, not only the one that changed; the panel
		// then redraws the plot, markers, jitter and statistics.
		for(PlotDataset plot : plots) {
			plot.setSpurHandling(isShowSpurious(), getSpuriousMargin());
			plot.setSmoothing(getSmoothingAperture());
			plot.setScaleFactor(getScaleFactor());
		}
		
		plotPanel.refreshShows();
		plotPanel.refreshPlot();
		plotPanel.refreshMarkerList();	
		plotPanel.refreshJitter();
		plotPanel.refreshStatisticsTab(true);
	}
	
	public void setInitialValues(
			boolean spurs,
			double margin,
			double ap, double scaleFactor)
	{
		// Raised while the controls are set, so the change events they fire do not write these
		// values back to the plots.
		showingValues = true;
		spurCheckBox.setSelected(spurs);
		// An ascending scan keeps the last entry not above margin: 25 dB selects 20 dB and 7.5 dB
		// selects 0 dB. A margin below 0 leaves the slider where it was.
		for(int i=0;i<spurMargin.length;i++)
			if(spurMargin[i]<=margin)
				spurMarginSlider.setValue(i);
		
		// Only an exact match moves the aperture slider; any other value leaves it unchanged.
		for(int i=0;i<aperture.length;i++)
			if(aperture[i]==ap)
				smoothingApertureSlider.setValue(i);
		
		scaleFactorSpinner.getModel().setValue(Double.valueOf(scaleFactor));
		showingValues = false;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if(cmd.equalsIgnoreCase("ok")) {
			selected = OK;
			updaterTimer.stop();
			setVisible(false);
		}
		else if(cmd.equalsIgnoreCase("cancel")) {
			selected = CANCEL;
			updaterTimer.stop();
			setVisible(false);
		}
		else if(cmd.equalsIgnoreCase("reset")) {
			resetValues();
		}
	}
	
	private void resetValues()
	{
		// setSelected fires no action event, but the slider moves below can fire change events
		// that push the current control values to the chosen plots.
		spurCheckBox.setSelected(false);
		double margin = 0.0;
		for(int i=0;i<spurMargin.length;i++)
			if(spurMargin[i]<=margin)
				spurMarginSlider.setValue(i);
		
		smoothingApertureSlider.setValue(0);
		
		// always refresh immediately, used for reset
		plotPanel.refreshShows();
		plotPanel.refreshPlot();
		plotPanel.refreshAxes();
		plotPanel.refreshPlotColors();
	}
	
	public boolean isShowSpurious()
	{
		return spurCheckBox.isSelected();
	}
	
	public double getSpuriousMargin()
	{
		double margin = spurMargin[spurMarginSlider.getValue()];
		// Position 0 (0 dB) comes back as 7.5 dB, so the smallest margin ever applied or stored is
		// 7.5.
		if(margin < 7.5) margin = 7.5;
		return margin;
	}
	
	public double getSmoothingAperture()
	{
		return aperture[smoothingApertureSlider.getValue()];
	}
	
	public double getScaleFactor() {
		// Reads the spinner's model value as a double, in dB.
		return ((SpinnerNumberModel)scaleFactorSpinner.getModel()).getNumber().doubleValue();
	}
}
