package dorrito.apph.gui.component;

import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * The line renderer of the main and time charts.
 */
public class APXYLineAndShapeRenderer extends XYLineAndShapeRenderer {

	private static final long serialVersionUID = 3317285532014424905L;

	public APXYLineAndShapeRenderer() {
		super();
	}

}
