/*
 * Maps the mouse to a signed percentage around the centre and reports each change to
 * ActionListeners with a command string. A press near the knob starts a drag, and a press
 * elsewhere jumps the position there. Every enabled release resets the position to 0. _pos is the
 * one state read both by painting and by listeners through getSliderPos.
 */
package nlk.styleSheets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A spring-back slider centred on 0, from -MAX to +MAX percent. Dragging the knob fires
 * "slider_moved", a click beside the knob fires "slider_clicked" at that position, and the
 * release fires "slider_finished" and returns the knob to 0.
 */
public class StretchSlider extends JComponent {
	public static final int MAX = 50;
	protected int _pos = 0;
	protected boolean _bDragging = false;

	public StretchSlider() {
		setPreferredSize(new Dimension(80, 18));
		setMinimumSize(new Dimension(40, 18));
		setMaximumSize(new Dimension(200, 18));
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!isEnabled()) return;
				// A press within 5 pixels of the knob's centre grabs the knob instead of jumping.
				if (Math.abs(e.getX() - knobX()) <= 5) {
					_bDragging = true;
					return;
				}
				_pos = posAt(e.getX());
				repaint();
				fire("slider_clicked");
			}

			public void mouseDragged(MouseEvent e) {
				if (!_bDragging) return;
				_pos = posAt(e.getX());
				repaint();
				fire("slider_moved");
			}

			public void mouseReleased(MouseEvent e) {
				// A release resets to 0 and fires slider_finished, even after a plain click
				// without any drag.
				if (!isEnabled()) return;
				_bDragging = false;
				_pos = 0;
				repaint();
				fire("slider_finished");
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	/** The current signed position in percent. */
	public int getSliderPos() {
		return _pos;
	}

	protected int posAt(int x) {
		// Half the track, minus a 5-pixel margin, maps to MAX; the floor of 1 avoids dividing by
		// zero on a tiny width. For example, width 80 gives half 35, so x = 75 gives (75-40)*50/35
		// = 50, and x = 0 gives -57, clamped to -50.
		int half = Math.max(1, getWidth() / 2 - 5);
		return Math.max(-MAX, Math.min(MAX, (x - getWidth() / 2) * MAX / half));
	}

	protected int knobX() {
		// This is the inverse of posAt: with width 80, a _pos of 50 puts the knob at 40 + 50*35/50
		// = 75.
		return getWidth() / 2 + _pos * Math.max(1, getWidth() / 2 - 5) / MAX;
	}

	protected void fire(String command) {
		ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener l : listenerList.getListeners(ActionListener.class))
			l.actionPerformed(evt);
	}

	@Override
	protected void paintComponent(Graphics g) {
		int h = getHeight();
		g.setColor(isEnabled() ? Color.GRAY : Color.LIGHT_GRAY);
		g.fillRect(5, h / 2 - 1, getWidth() - 10, 3);
		g.drawLine(getWidth() / 2, h / 2 - 4, getWidth() / 2, h / 2 + 4);
		g.setColor(isEnabled() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
		// The knob is 8 pixels wide and centred on knobX, leaving 2 pixels above and below.
		g.fillRect(knobX() - 4, 2, 8, h - 4);
	}
}
