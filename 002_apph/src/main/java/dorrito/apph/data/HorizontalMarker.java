/*
 * Holds one horizontal plot marker: a y position with its unit, a colour, a flag for drawing its
 * value, and an in-range flag that starts true. The setters change these values in place.
 */
package dorrito.apph.data;

import java.awt.Color;

public class HorizontalMarker {

	private double yPosition;
	private ISample.eUnit yUnit;
	private boolean drawValue;
	private boolean inRange = true;
	private Color c;

	/**
	 * A default marker sits at 0 in dBc/Hz, with value drawing off and no colour set.
	 */
	public HorizontalMarker() {
		drawValue = false;
		yPosition = 0;
		yUnit = ISample.eUnit.dBc_p_Hz;

	}

	public HorizontalMarker(double position, ISample.eUnit unit, boolean draw, Color c) {
		this.yPosition = position;
		this.yUnit = unit;
		this.drawValue = draw;
		this.c = c;
	}

	public Color getColor() {
		return c;
	}

	public boolean isDrawValue() {
		return drawValue;
	}

	public double getPosition() {
		return yPosition;
	}

	/**
	 * The String representation of this marker.
	 */
	public String toString() {
		return getPositionString();
	}

	public ISample.eUnit getUnit() {
		return yUnit;
	}

	public void setInRange(boolean value) {
		inRange = value;
	}

	public void setPosition(double value) {
		yPosition = value;
	}

	public void setDraw(boolean draw) {
		drawValue = draw;
	}

	public boolean isInRange() {
		return inRange;
	}
	public int compareTo(Marker other) {
        if(yPosition < other.getFrequency())
            return -1;
        return yPosition != other.getFrequency() ? 1 : 0;
    }

	/**
	 * Formats with one decimal in the default locale; for example, -120.46 gives -120.5.
	 */
	public String getPositionString() {
		return String.format("%.1f", yPosition);
	}

}
