package dorrito.apph.gui.dialog;

import dorrito.apph.config.Config;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.threadmanager.Helper;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jfree.data.Range;

/**
 * Modal dialog for the plot options of one tab (title, shown lists, legend, axes, ranges and
 * smoothing). On Ok the values are written to the tab's PlotConfig and applied to the plot.
 */
public class PlotConfigDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int OK = 1;

	private int selected = NONE;

	private final Font tempFont = new Font(null, Font.PLAIN, 8);

	/** The slider positions are indexes into EditPlotDatasetDialog's apertures. */
	private final double[] aperture = EditPlotDatasetDialog.aperture;

	private final Config.PlotConfig c;
	/** The x unit is given by the measurement and is written back unchanged. */
	private eUnit xUnit = eUnit.Hz;

	JTextField titleTextField;
	JCheckBox spurListCheckBox;
	JCheckBox markerListCheckBox;
	JCheckBox unitsCheckBox;
	JCheckBox legendCheckBox;
	JCheckBox jitterCheckBox;
	JCheckBox basicInfoCheckBox;
	JTextField xLabelTextField;
	JTextField yLabelTextField;
	private JLabel xUnitLabel;
	JComboBox<eUnit> yUnitComboBox;
	JComboBox<eScale> xScaleComboBox;
	JComboBox<eScale> yScaleComboBox;
	JCheckBox xAutoRangeCheckBox;
	JCheckBox yAutoRangeCheckBox;
	JTextField xMinTextField;
	JTextField xMaxTextField;
	JTextField yMinTextField;
	JTextField yMaxTextField;
	APSlider smoothingApertureSlider;
	JButton okButton;
	JButton cancelButton;

	public PlotConfigDialog(JFrame parent, Config.PlotConfig c)
	{
		super(parent, "Plot Settings", true);
		this.c = c;
		initDialog(parent);
	}

	private void createComponents()
	{
		titleTextField = new JTextField();
		spurListCheckBox = new JCheckBox("Spur List");
		markerListCheckBox = new JCheckBox("Marker List");
		unitsCheckBox = new JCheckBox("Units");
		legendCheckBox = new JCheckBox("Legend");
		jitterCheckBox = new JCheckBox("Jitter");
		basicInfoCheckBox = new JCheckBox("Basic Information");

		xLabelTextField = new JTextField();
		yLabelTextField = new JTextField();
		xUnitLabel = new JLabel();
		// Units the y data can be converted between. Any other current unit (dBV/Hz of the FFT
		// analyzer) converts to neither and is offered alone in setInitialValues.
		yUnitComboBox = new JComboBox<eUnit>(new eUnit[] {eUnit.dBc_p_Hz, eUnit.nV_p_sqrt_Hz});
		xScaleComboBox = new JComboBox<eScale>(new eScale[] {eScale.LOG, eScale.LIN});
		yScaleComboBox = new JComboBox<eScale>(new eScale[] {eScale.LOG, eScale.LIN});

		xAutoRangeCheckBox = new JCheckBox("Auto");
		yAutoRangeCheckBox = new JCheckBox("Auto");
		xMinTextField = new JTextField();
		xMaxTextField = new JTextField();
		yMinTextField = new JTextField();
		yMaxTextField = new JTextField();

		smoothingApertureSlider = new APSlider(0,aperture.length-1);
		smoothingApertureSlider.setSliderSize(2.f);
		EditPlotDatasetDialog.initApertureSlider(smoothingApertureSlider, tempFont);

		okButton = new JButton("Ok");
		cancelButton = new JButton("Cancel");
		okButton.setActionCommand("ok");
		cancelButton.setActionCommand("cancel");
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// The range fields are only editable while auto range is off.
		ActionListener autoListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshEnableStates();
			}
		};
		xAutoRangeCheckBox.addActionListener(autoListener);
		yAutoRangeCheckBox.addActionListener(autoListener);
	}

	public void initDialog(JFrame parent)
	{
		setLayout(new MigLayout("insets 5", "[right][grow, fill][grow, fill]", ""));

		createComponents();
		add(new JLabel("Title"), ""); add(titleTextField, "spanx 2, w 300!, wrap");
		add(new JLabel("Show"), "");
		add(spurListCheckBox, "split 3"); add(markerListCheckBox, ""); add(unitsCheckBox, "");
		add(legendCheckBox, "split 3"); add(jitterCheckBox, ""); add(basicInfoCheckBox, "wrap");

		add(new JLabel(""), "gaptop 10"); add(new JLabel("X-Axis"), "gaptop 10"); add(new JLabel("Y-Axis"), "gaptop 10, wrap");
		add(new JLabel("Label"), ""); add(xLabelTextField, ""); add(yLabelTextField, "wrap");
		add(new JLabel("Unit"), ""); add(xUnitLabel, ""); add(yUnitComboBox, "wrap");
		add(new JLabel("Scale"), ""); add(xScaleComboBox, ""); add(yScaleComboBox, "wrap");
		add(new JLabel("Range"), ""); add(xAutoRangeCheckBox, ""); add(yAutoRangeCheckBox, "wrap");
		add(new JLabel("Min"), ""); add(xMinTextField, ""); add(yMinTextField, "wrap");
		add(new JLabel("Max"), ""); add(xMaxTextField, ""); add(yMaxTextField, "wrap");

		add(new JLabel("Smoothing Aperture"), "gaptop 10"); add(smoothingApertureSlider, "spanx 2, growx, gaptop 10, wrap");

		add(okButton, "spanx, split 2, pushx, right, gaptop 10");
		add(cancelButton, "gaptop 10");

		pack();
		setResizable(false);
		setLocationRelativeTo(parent);
	}

	private void refreshEnableStates()
	{
		xMinTextField.setEnabled(!xAutoRangeCheckBox.isSelected());
		xMaxTextField.setEnabled(!xAutoRangeCheckBox.isSelected());
		yMinTextField.setEnabled(!yAutoRangeCheckBox.isSelected());
		yMaxTextField.setEnabled(!yAutoRangeCheckBox.isSelected());
	}

	/**
	 * A null range means auto range; its fields then show the bounds last stored in the config.
	 */
	public void setInitialValues(
			String title,
			boolean showSpurList,
			boolean showMarkerList,
			boolean showUnits,
			boolean showLegend,
			boolean showJitter,
			boolean showBasicInformation,
			APAxes currentAxes,
			Range xRange,
			Range yRange,
			double smoothingAperture)
	{
		titleTextField.setText(title);
		spurListCheckBox.setSelected(showSpurList);
		markerListCheckBox.setSelected(showMarkerList);
		unitsCheckBox.setSelected(showUnits);
		legendCheckBox.setSelected(showLegend);
		jitterCheckBox.setSelected(showJitter);
		basicInfoCheckBox.setSelected(showBasicInformation);

		xLabelTextField.setText(currentAxes.xLabel);
		yLabelTextField.setText(currentAxes.yLabel);
		xUnit = currentAxes.xUnit;
		xUnitLabel.setText(xUnit.toString());
		if( ((DefaultComboBoxModel<eUnit>)yUnitComboBox.getModel()).getIndexOf(currentAxes.yUnit) < 0 )
			yUnitComboBox.setModel(new DefaultComboBoxModel<eUnit>(new eUnit[] {currentAxes.yUnit}));
		yUnitComboBox.setSelectedItem(currentAxes.yUnit);
		// A scale not in the list (DEFAULT) leaves the selection as it is.
		xScaleComboBox.setSelectedItem(currentAxes.xScale);
		yScaleComboBox.setSelectedItem(currentAxes.yScale);

		xAutoRangeCheckBox.setSelected(xRange == null);
		yAutoRangeCheckBox.setSelected(yRange == null);
		xMinTextField.setText(String.valueOf(xRange == null ? c.xRangeMin : xRange.getLowerBound()));
		xMaxTextField.setText(String.valueOf(xRange == null ? c.xRangeMax : xRange.getUpperBound()));
		yMinTextField.setText(String.valueOf(yRange == null ? c.yRangeMin : yRange.getLowerBound()));
		yMaxTextField.setText(String.valueOf(yRange == null ? c.yRangeMax : yRange.getUpperBound()));
		refreshEnableStates();

		// Needs an exact match; any other aperture leaves the slider where it was.
		for(int i=0;i<aperture.length;i++)
			if(aperture[i]==smoothingAperture)
				smoothingApertureSlider.setValue(i);
	}

	/**
	 * Blocks until the dialog is hidden, since it is modal. On Ok the values go to the
	 * PlotConfig and the panel is refreshed. Returns OK, CANCEL or NONE.
	 */
	public int showSettingsDialog(PlotPanel panel)
	{
		setVisible(true);
		if(selected == OK)
			applyValues(panel);
		return selected;
	}

	private void applyValues(PlotPanel panel)
	{
		c.showSpurList = spurListCheckBox.isSelected();
		c.showMarkerList = markerListCheckBox.isSelected();
		c.showUnits = unitsCheckBox.isSelected();
		c.showLegend = legendCheckBox.isSelected();
		// The jitter box is stored as showResidual, which refreshShows passes to setShowJitter.
		c.showResidual = jitterCheckBox.isSelected();
		c.showBasicInfo = basicInfoCheckBox.isSelected();

		c.xLabel = xLabelTextField.getText();
		c.yLabel = yLabelTextField.getText();
		c.xUnit = xUnit;
		c.yUnit = (eUnit) yUnitComboBox.getSelectedItem();
		c.xScale = (eScale) xScaleComboBox.getSelectedItem();
		c.yScale = (eScale) yScaleComboBox.getSelectedItem();

		// Unparseable bounds keep the stored ones. Bounds that are empty or inverted make
		// xRange()/yRange() return null, which the axes treat as auto range.
		c.xAutoRange = xAutoRangeCheckBox.isSelected();
		c.yAutoRange = yAutoRangeCheckBox.isSelected();
		c.xRangeMin = Helper.parseDouble(xMinTextField.getText(), c.xRangeMin);
		c.xRangeMax = Helper.parseDouble(xMaxTextField.getText(), c.xRangeMax);
		c.yRangeMin = Helper.parseDouble(yMinTextField.getText(), c.yRangeMin);
		c.yRangeMax = Helper.parseDouble(yMaxTextField.getText(), c.yRangeMax);

		// Used for the live trace; stored traces keep their own aperture (EditPlotDatasetDialog).
		c.smoothingAperture = aperture[smoothingApertureSlider.getValue()];

		panel.setPlotTitle(titleTextField.getText());
		panel.refreshAxes();
		panel.refreshShows();
		panel.refreshPlot();
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if(cmd.equalsIgnoreCase("ok")) {
			selected = OK;
			setVisible(false);
		}
		else if(cmd.equalsIgnoreCase("cancel")) {
			selected = CANCEL;
			setVisible(false);
		}
	}
}
