/*
 * Draws a table of cell strings over a stretched image, and turns a mouse release into an
 * ActionEvent for the cell under the pointer. Rows split the height evenly. Each row splits the
 * width by its own cell count, so rows of different lengths have different cell widths; painting
 * and hit testing both follow this split. Labels come from cellLabel, which shortens long markup
 * entries. Listeners are kept in the component's listenerList.
 */
package nlk.styleSheets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import nlk.util.nodeTextHandlers.MathML.AbstractMLItem;

/**
 * A grid of cells over an image. A click on cell (r,c) fires an ActionEvent whose command is
 * <code>fontName + ":" + table[r][c]</code>. Each cell also shows its glyph, or a short name for
 * a markup cell (fontName "NONE").
 */
public class ImageGridButton extends JComponent {
	protected ImageIcon _gridImage;
	protected String _fontName;
	protected String[][] _table;

	public ImageGridButton(ImageIcon gridImage, String fontName, String[][] table) {
		_gridImage = gridImage;
		_fontName = fontName;
		_table = table;
		// Cells are 24 pixels wide unless any entry is longer than two characters, which widens
		// every cell to 44. For example, a 3 by 5 table of symbols asks for at least 120 by 72.
		int cols = 0, cell = 24;
		for (String[] row : table) {
			cols = Math.max(cols, row.length);
			for (String c : row)
				if (c.length() > 2) cell = 44;
		}
		setPreferredSize(new Dimension(Math.max(gridImage.getIconWidth(), cols * cell),
			Math.max(gridImage.getIconHeight(), table.length * 24)));
		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// The row is the pointer's share of the height; for example, y = 50 in a 72-pixel
				// grid of 3 rows gives 50*3/72 = 2. Releases outside the grid are dropped by the
				// range checks.
				int r = e.getY() * _table.length / getHeight();
				if (r < 0 || r >= _table.length) return;
				// The column uses this row's own length, which matches the widths used when
				// painting.
				int c = e.getX() * _table[r].length / getWidth();
				if (c < 0 || c >= _table[r].length) return;
				ActionEvent evt = new ActionEvent(ImageGridButton.this, ActionEvent.ACTION_PERFORMED,
					_fontName + ":" + _table[r][c]);
				// Listeners are called directly, on the thread delivering the mouse event.
				for (ActionListener l : listenerList.getListeners(ActionListener.class))
					l.actionPerformed(evt);
			}
		});
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	/** The text a cell shows: the symbol itself, or the text, fences or size of a template. */
	protected static String cellLabel(String cell) {
		// Entries of one or two characters are glyphs and are shown as they are, except "0", which
		// is shown blank.
		if (cell.length() <= 2) return cell.equals("0") ? "" : cell;
		// A leading number in parentheses and its space are dropped; for example, "(3) <mfrac>"
		// becomes "<mfrac>".
		String s = cell.replaceFirst("^\\(\\d+\\) ", "");
		if (s.startsWith("mtableDLG_")) return s.endsWith("&cols") ? "r\u00d7c" : s.endsWith("_rows") ? "1\u00d7n" : "n\u00d71";
		// Rows are counted by splitting on "<mtr>". For example, two rows holding six "<mtd>" give
		// the label 2×3.
		int rows = s.split("<mtr>").length - 1;
		if (rows > 0) return rows + "\u00d7" + (s.split("<mtd>").length - 1) / rows;
		// The tag is the first element name. A string that does not start with a tag keeps the
		// whole string as its tag.
		String tag = s.replaceAll("^<([A-Za-z]+).*$", "$1"), text = new AbstractMLItem.MLMath(s).getText();
		// A template with no text is named by its tag, cut to six characters.
		if (text.isEmpty()) return tag.length() > 6 ? tag.substring(0, 6) : tag;
		// For munderover and mmultiscripts, the text gets the tag letters "un" or "mu" appended,
		// to tell them apart.
		return tag.equals("munderover") || tag.equals("mmultiscripts") ? text + " " + tag.substring(1, 3) : text;
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.drawImage(_gridImage.getImage(), 0, 0, w, h, this);
		g.setColor(Color.BLACK);
		// The "NONE" font name marks markup cells, which are drawn in Dialog.
		g.setFont(new Font("NONE".equals(_fontName) ? "Dialog" : _fontName, Font.PLAIN, 12));
		FontMetrics fm = g.getFontMetrics();
		for (int r = 0; r < _table.length; r++)
			for (int c = 0; c < _table[r].length; c++) {
				// Cell sizes use integer division, so a few pixels at the right and bottom edges
				// may fall outside every drawn cell.
				int cw = w / _table[r].length, ch = h / _table.length;
				g.setColor(Color.LIGHT_GRAY);
				g.drawRect(c * cw, r * ch, cw - 1, ch - 1);
				g.setColor(Color.BLACK);
				String s = cellLabel(_table[r][c]);
				// The label is centred horizontally, with its baseline placed near the cell's
				// vertical middle.
				g.drawString(s, c * cw + (cw - fm.stringWidth(s)) / 2, r * ch + (ch + fm.getAscent()) / 2 - 2);
			}
	}
}
