package dorrito.apph.gui.component;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Lets only the characters of a number in Hz into a text field: digits, the decimal point or
 * comma (String.format uses the default locale), the exponent letter and signs. Every other
 * character is dropped from typed or pasted text.
 */
public class FrequencyOnlyDocumentFilter extends DocumentFilter {

	private static final String ALLOWED = "0123456789.,eE+-";

	@Override
	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
		super.insertString(fb, offset, filter(string), attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		super.replace(fb, offset, length, filter(text), attrs);
	}

	private static String filter(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			if (ALLOWED.indexOf(c) >= 0)
				sb.append(c);
		return sb.toString();
	}

}
