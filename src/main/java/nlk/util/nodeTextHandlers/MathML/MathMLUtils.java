package nlk.util.nodeTextHandlers.MathML;

/**
 * Helpers for MathML labels. No typesetting: a MathML label is shown as the text of its elements.
 */
public class MathMLUtils {
	/** True for markup (text starting with '<'), false for plain text such as a single symbol. */
	public static boolean isMathML(String s) {
		return s != null && s.trim().startsWith("<");
	}

	/** Escapes the XML special characters. */
	public static String encodeSpecialCharacters(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default: b.append(c);
			}
		return b.toString();
	}

	/** The draw handler of a label: a MathML item for markup, null for plain text. */
	public static AbstractMLItem getDrawHandler(String label) {
		return isMathML(label) ? new AbstractMLItem.MLMath(label) : null;
	}
}
