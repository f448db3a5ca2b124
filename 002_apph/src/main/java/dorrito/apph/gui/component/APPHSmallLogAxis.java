package dorrito.apph.gui.component;

import java.text.AttributedString;

/**
 * A log axis for data that was plotted multiplied by a factor, so that very small values such as
 * an Allan deviation of 1e-11 lie in a usable range. Each tick is labelled with its value divided
 * by the factor, i.e. with the true value.
 */
public class APPHSmallLogAxis extends APPHLogAxis {

	private static final long serialVersionUID = -6207302420960474442L;

	private double factor;

	public APPHSmallLogAxis(String label, double factor) {
		super(label);
		this.factor = factor;
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		this.factor = factor;
		fireChangeEvent();
	}

	@Override
	protected AttributedString createTickLabel(double value) {
		return super.createTickLabel(value / factor);
	}

}
