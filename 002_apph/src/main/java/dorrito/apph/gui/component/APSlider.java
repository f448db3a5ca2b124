package dorrito.apph.gui.component;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSlider;

/**
 * A slider whose integer positions 0..n-1 stand for a list of points, each a double value with an
 * optional label. The points are added with addNewPoint and read and set as doubles with
 * get/setValueDouble. Without points it is a plain JSlider over its int range.
 */
public class APSlider extends JSlider {

	private static final long serialVersionUID = -1783409165802270843L;

	protected final List<Double> values = new ArrayList<Double>();
	protected final List<String> labels = new ArrayList<String>();

	private float sliderSize = 1.f;

	public APSlider() {
		super(0, 0);
		setPaintTicks(true);
	}

	/**
	 * Works as JSlider(min, max). AdvancedMeasurementDialog passes (HORIZONTAL, 7), which is the
	 * same as (0, 7) and is replaced by its points anyway.
	 */
	public APSlider(int min, int max) {
		super(min, max);
		setPaintTicks(true);
	}

	/**
	 * Scales the preferred width by the given factor.
	 */
	public void setSliderSize(float size) {
		sliderSize = size;
		revalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (isPreferredSizeSet())
			return d;
		return new Dimension((int) (d.width * sliderSize), d.height);
	}

	/**
	 * Removes all points and labels; the slider is left with the single position 0.
	 */
	public void clearPoints() {
		values.clear();
		labels.clear();
		setMinimum(0);
		setMaximum(0);
		refreshLabels();
	}

	/**
	 * Appends a point at the next position. A null label leaves the position unlabelled.
	 */
	public void addNewPoint(double value, String label) {
		values.add(value);
		labels.add(label);
		setMinimum(0);
		setMaximum(values.size() - 1);
		refreshLabels();
	}

	/**
	 * Selects the point nearest to the given value; a tie keeps the earlier point. Values beyond
	 * either end select the first or last point. Without points nothing changes.
	 */
	public void setValueDouble(double value) {
		if (values.isEmpty())
			return;
		setValue(indexOf(value));
	}

	/**
	 * The value of the selected point, or the int position when there are no points.
	 */
	public double getValueDouble() {
		return valueAt(getValue());
	}

	protected int indexOf(double value) {
		int ind = 0;
		double delta = Double.MAX_VALUE;
		for (int i = 0; i < values.size(); i++) {
			if (Math.abs(values.get(i) - value) < delta) {
				delta = Math.abs(values.get(i) - value);
				ind = i;
			}
		}
		return ind;
	}

	protected double valueAt(int index) {
		if (index < 0 || index >= values.size())
			return index;
		return values.get(index);
	}

	/**
	 * A new table each time, because JSlider only updates its labels when the table object
	 * changes. Labels are switched off before an empty table is set, since the slider UI cannot
	 * lay out an empty table.
	 */
	protected void refreshLabels() {
		Hashtable<Integer, JLabel> table = new Hashtable<Integer, JLabel>();
		for (int i = 0; i < labels.size(); i++)
			if (labels.get(i) != null)
				table.put(i, new JLabel(labels.get(i)));
		if (table.isEmpty())
			setPaintLabels(false);
		setLabelTable(table);
		if (!table.isEmpty())
			setPaintLabels(true);
	}

}
