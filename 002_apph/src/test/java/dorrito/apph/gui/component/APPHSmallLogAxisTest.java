package dorrito.apph.gui.component;

import static org.junit.Assert.assertEquals;

import java.text.AttributedCharacterIterator;

import org.junit.Test;

public class APPHSmallLogAxisTest {

	private static String label(APPHSmallLogAxis axis, double value) {
		StringBuilder sb = new StringBuilder();
		AttributedCharacterIterator it = axis.createTickLabel(value).getIterator();
		for (char ch = it.first(); ch != AttributedCharacterIterator.DONE; ch = it.next())
			sb.append(ch);
		return sb.toString();
	}

	/**
	 * The Allan data is plotted times the factor; a tick shows the true value, base 10 with the
	 * exponent as superscript, e.g. 10 plotted with factor 1e10 is 10^-9.
	 */
	@Test
	public void tickLabelsShowValueDividedByFactor() {
		APPHSmallLogAxis axis = new APPHSmallLogAxis("s", 1e10);
		assertEquals("10-9", label(axis, 10.0));
		axis.setFactor(1e12);
		assertEquals(1e12, axis.getFactor(), 0);
		assertEquals("10-12", label(axis, 1.0));
	}

}
