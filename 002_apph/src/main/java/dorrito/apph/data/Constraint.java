package dorrito.apph.data;

import java.awt.Color;

import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYPolygonAnnotation;

/**
 * A shaded region on the time chart, given as flat x,y pairs of its corners in data coordinates.
 */
public class Constraint {

	/**
	 * BLOCK_BOUND: a region the trace must stay out of.
	 */
	public static enum ConstraintType {
		BLOCK_BOUND
	}

	private final double[] polygon;
	private final Color color;
	private final ConstraintType type;

	public Constraint(double[] xyPolygon, Color color, ConstraintType type) {
		this.polygon = xyPolygon;
		this.color = color;
		this.type = type;
	}

	/**
	 * A filled polygon without outline, in the same style as the spec line and shadow of the
	 * main plot.
	 */
	public XYAnnotation getAnnotation() {
		return new XYPolygonAnnotation(polygon, null, null, color);
	}

}
