package nlk.util.nodeTextHandlers.MathML;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/** A text slot: the content of a token element (mtext, mi, mn, mo, ms). */
	private static final Pattern SLOT = Pattern.compile("<(mtext|mi|mn|mo|ms)(\\s[^>]*)?>([^<]*)</\\1\\s*>");
	/** The elements whose children are a row, so that more may be put among them. */
	private static final String ROWS = " math mrow mtd msqrt mstyle merror mpadded mphantom menclose ";

	/** The text slots of the markup in document order: {element start, content start, content end, element end}. */
	public static List<int[]> getSlots(String markup) {
		List<int[]> slots = new ArrayList<>();
		Matcher m = SLOT.matcher(markup);
		while (m.find())
			slots.add(new int[] {m.start(), m.start(3), m.end(3), m.end()});
		return slots;
	}

	/** The text of a slot, less the space on each side that the templates put there. */
	public static String getSlotText(String markup, int[] slot) {
		String s = markup.substring(slot[1], slot[2]);
		s = s.startsWith(" ") ? s.substring(1) : s;
		return AbstractMLItem.decode(s.endsWith(" ") ? s.substring(0, s.length() - 1) : s);
	}

	public static String setSlotText(String markup, int[] slot, String text) {
		return markup.substring(0, slot[1]) + " " + encodeSpecialCharacters(text) + " " + markup.substring(slot[2]);
	}

	/**
	 * Puts the fragment after the slot among the children of the row that holds it; a slot in a fixed
	 * place, such as a numerator, becomes a row with the fragment. With no slot (null), the fragment
	 * ends the last row.
	 */
	public static String insertAfterSlot(String markup, int[] slot, String fragment) {
		if (slot == null) {
			int at = markup.lastIndexOf("</mrow>");
			if (at < 0) at = markup.lastIndexOf("</");
			if (at < 0) at = markup.length();
			return markup.substring(0, at) + fragment + " " + markup.substring(at);
		}
		ArrayDeque<String> open = new ArrayDeque<>();
		Matcher m = AbstractMLItem.TOKEN.matcher(markup.substring(0, slot[0]));
		while (m.find())
			if (m.group(2) != null && m.group(4).isEmpty()) {
				if (m.group(1).isEmpty()) open.push(m.group(2)); else open.poll();
			}
		String elem = markup.substring(slot[0], slot[3]);
		if (!ROWS.contains(" " + (open.isEmpty() ? "math" : open.peek()) + " "))
			elem = "<mrow> " + elem + " " + fragment + " </mrow>";
		else
			elem = elem + " " + fragment;
		return markup.substring(0, slot[0]) + elem + markup.substring(slot[3]);
	}
}
