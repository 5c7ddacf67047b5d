/*
 * Paints a TitledBorder with text and shape anti-aliasing on, drawing on a copy of the Graphics.
 */
package nlk.styleSheets;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * A titled border that draws its title anti-aliased.
 */
public class MyAATitledBorder extends TitledBorder {
	public MyAATitledBorder(Border border, String title, int justification, int position, Font font) {
		super(border, title, justification, position, font);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Working on a copy that is disposed afterwards keeps the hints from staying on the
		// caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paintBorder(c, g2, x, y, width, height);
		g2.dispose();
	}
}
