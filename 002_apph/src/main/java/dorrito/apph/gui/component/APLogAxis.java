package dorrito.apph.gui.component;

import org.jfree.chart.axis.LogAxis;

/**
 * The log axis of the main and time charts. It is no NumberAxis, which PlotPanel relies on to tell
 * a log axis from a linear one.
 */
public class APLogAxis extends LogAxis {

	private static final long serialVersionUID = -2416335104626353447L;

	public APLogAxis(String label) {
		super(label);
	}

}
