/*
 * A spinner model that steps through a fixed list of the multiples 0 to 10 of each power of ten
 * between min and max, keeping the current position as an index into that list. Next and previous
 * move the index, stop at either end and notify listeners, and setValue snaps to the nearest list
 * entry. For example, min 0.5 and max 20 give 0.5 to 1, then 2 to 10, then 20; repeated values
 * such as 1 and 10 are skipped.
 */
package dorrito.apph.gui.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractSpinnerModel;

public class APSpinnerModel extends AbstractSpinnerModel
{
	private List<Double> valueList = new ArrayList<>();
	private int currentIndex;

	public APSpinnerModel(double min, double max, double currentValue)
	{
		double pmin = Math.floor(Math.log10(min));
		double pmax = Math.ceil(Math.log10(max));

		for(double p = pmin; p < pmax; p++)
		{
			double baseVal = Math.pow(10, p);
			for(int i=0;i<=10;i++)
			{
				double val = baseVal*i;
				if(val >= min && val <= max && !valueList.contains(val))
				{
					valueList.add(val);
				}
			}
		}
		setValue(currentValue);
	}

	@Override
	public Double getNextValue()
	{
		// Clamped at the last entry, so stepping past the end keeps returning the maximum.
		currentIndex = Math.min(valueList.size() - 1, currentIndex+1);
		fireStateChanged();
		return (Double)getValue();
	}

	@Override
	public Double getPreviousValue()
	{
		currentIndex = Math.max(0, currentIndex-1);
		fireStateChanged();
		return (Double)getValue();
	}

	@Override
	public Object getValue()
	{
		double val = 0;
		// The index can exceed the list after setValueList with a shorter list; in that case 0 is
		// returned.
		if(currentIndex < valueList.size())
		{
			val = valueList.get(currentIndex);
		}
		return val;
	}

	@Override
	public void setValue(Object value)
	{
		// The strict comparison keeps the first of two equally near entries; with an empty list
		// the index becomes 0.
		int ind = 0;
		double delta = Double.MAX_VALUE;
		for(int i=0;i<valueList.size();i++)
		{
			if(Math.abs(valueList.get(i) - (Double)value)<delta)
			{
				delta = Math.abs(valueList.get(i) - (Double)value);
				ind = i;
			}
		}
		currentIndex = ind;
		fireStateChanged();
	}

	public void setValueList(List<Double> valueList)
	{
		// The caller's list is stored as given, and the index is not adjusted to fit it.
		this.valueList = valueList;
		fireStateChanged();
	}
}
