package dorrito.apph.data;

import dorrito.apph.threadmanager.Helper;

/**
 * A vertical marker at a frequency, with the trace value found there in a given unit. Markers are
 * ordered by frequency. equals and hashCode stay those of Object, so two markers at the same
 * frequency remain two markers.
 */
public class Marker implements Comparable<Marker> {

	/**
	 * The number shown next to the marker in the plot and in the marker lists.
	 */
	public int number;

	private double frequency;
	private double value;
	private ISample.eUnit unit;
	private boolean drawValue;
	private boolean inRange = true;

	public Marker(double frequency, double value, ISample.eUnit unit, boolean drawValue) {
		this.frequency = frequency;
		this.value = value;
		this.unit = unit;
		this.drawValue = drawValue;
	}

	public double getFrequency() {
		return frequency;
	}

	public void setPosition(double frequency) {
		this.frequency = frequency;
	}

	public boolean isDrawValue() {
		return drawValue;
	}

	public void setDraw(boolean draw) {
		drawValue = draw;
	}

	public ISample.eUnit getUnit() {
		return unit;
	}

	public boolean isInRange() {
		return inRange;
	}

	public void setInRange(boolean value) {
		inRange = value;
	}

	/**
	 * The trace value at the marker frequency, in the unit the plot shows.
	 */
	public void setCurrentValue(double value, ISample.eUnit unit) {
		this.value = value;
		this.unit = unit;
	}

	public double getCurrentValue() {
		return value;
	}

	/**
	 * The frequency with an automatic unit, e.g. 2500 gives "2.5 kHz".
	 */
	public String getPositionString() {
		return Helper.freq2Str(frequency);
	}

	/**
	 * One decimal place and the unit, e.g. "-123.4 dBc/Hz". A marker outside the data has no
	 * value and gives "---".
	 */
	public String getValueString() {
		if (!inRange)
			return "---";
		return String.format("%.1f %s", value, unit.getName());
	}

	/**
	 * The String representation of this marker.
	 */
	public String toString() {
		return getPositionString();
	}

	public int compareTo(Marker other) {
		return Double.compare(frequency, other.getFrequency());
	}

}
