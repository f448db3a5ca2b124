package dorrito.apph.gui.component;

import org.jfree.chart.axis.LogAxis;

/**
 * The log axis of the statistics charts (Allan τ and the small phase noise chart).
 */
public class APPHLogAxis extends LogAxis {

	private static final long serialVersionUID = 5021688357340146817L;

	public APPHLogAxis(String label) {
		super(label);
	}

}
