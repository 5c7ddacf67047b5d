package nlk.util.nodeTextHandlers.MathML;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base of the MathML items that draw a MathML label. No typesetting engine: an item is drawn
 * as the text of its elements, with the fences of mfenced and the symbols of the empty operator
 * elements (sum, int, Int, tint, conint, Conint, Cconint).
 */
public abstract class AbstractMLItem {
	protected String _markup;

	protected AbstractMLItem(String markup) {
		_markup = markup;
	}

	public String getMarkup() {
		return _markup;
	}

	protected static final Pattern TOKEN = Pattern.compile("<(/?)([A-Za-z]+)([^>]*?)(/?)>|([^<]+)");
	protected static final Pattern ATT = Pattern.compile("(open|close)=\"([^\"]*)\"");
	protected static final String[][] OPERATORS = {{"sum", "\u2211"}, {"int", "\u222b"}, {"Int", "\u222c"},
		{"tint", "\u222d"}, {"conint", "\u222e"}, {"Conint", "\u222f"}, {"Cconint", "\u2230"}};

	/** The text of the elements, as it is drawn. */
	public String getText() {
		StringBuilder b = new StringBuilder();
		java.util.ArrayDeque<String> closes = new java.util.ArrayDeque<>();
		Matcher m = TOKEN.matcher(_markup);
		while (m.find()) {
			if (m.group(5) != null) {
				b.append(decode(m.group(5).trim()));
				continue;
			}
			String name = m.group(2);
			for (String[] op : OPERATORS)
				if (op[0].equals(name)) b.append(op[1]);
			if (!name.equals("mfenced")) continue;
			if (m.group(1).isEmpty()) {
				String open = "(", close = ")";
				Matcher a = ATT.matcher(m.group(3));
				while (a.find())
					if (a.group(1).equals("open")) open = a.group(2); else close = a.group(2);
				b.append(decode(open));
				closes.push(decode(close));
			}
			else if (!closes.isEmpty()) b.append(closes.pop());
		}
		return b.toString();
	}

	protected static String decode(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** The item of a whole label, the math element. */
	public static class MLMath extends AbstractMLItem {
		public MLMath(String markup) {
			super(markup);
		}
	}
}
