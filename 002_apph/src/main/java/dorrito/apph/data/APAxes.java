package dorrito.apph.data;

import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;

import org.jfree.data.Range;

/**
 * Labels, units, scales and ranges of both plot axes. A null range means no fixed range; the
 * autorange flags start true exactly for a null range.
 */
public class APAxes {

	public String xLabel;
	public String yLabel;
	public eUnit xUnit;
	public eUnit yUnit;
	public eScale xScale;
	public eScale yScale;
	public Range xRange;
	public Range yRange;
	public boolean xAutorange;
	public boolean yAutorange;

	public APAxes(String xLabel, String yLabel, eUnit xUnit, eUnit yUnit, eScale xScale, eScale yScale, Range xRange, Range yRange) {
		this.xLabel = xLabel;
		this.yLabel = yLabel;
		this.xUnit = xUnit;
		this.yUnit = yUnit;
		this.xScale = xScale;
		this.yScale = yScale;
		this.xRange = xRange;
		this.yRange = yRange;
		this.xAutorange = (xRange == null);
		this.yAutorange = (yRange == null);
	}

	/**
	 * Copies every field. Range objects are immutable and are shared.
	 */
	public APAxes(APAxes other) {
		this.xLabel = other.xLabel;
		this.yLabel = other.yLabel;
		this.xUnit = other.xUnit;
		this.yUnit = other.yUnit;
		this.xScale = other.xScale;
		this.yScale = other.yScale;
		this.xRange = other.xRange;
		this.yRange = other.yRange;
		this.xAutorange = other.xAutorange;
		this.yAutorange = other.yAutorange;
	}

	@Override
	public String toString() {
		return String.format("[x:%s %s %s %s auto:%b, y:%s %s %s %s auto:%b]",
				xLabel, xUnit, xScale, xRange, xAutorange, yLabel, yUnit, yScale, yRange, yAutorange);
	}

}
