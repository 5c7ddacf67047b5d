package nlk.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import nlk.base.ExtColor;

/**
 * A tool button showing its icon over a bar of the current colour. A click opens a palette
 * (with "transparent" and "more colours"); a pick sets <code>_currentColor</code> and notifies
 * the action listeners once. <code>setColor</code> never notifies.
 */
public class ColorPickerButton extends PickerButton {
	public ExtColor _currentColor;

	protected static final Color[] PALETTE = {Color.WHITE, Color.LIGHT_GRAY, Color.GRAY, Color.BLACK,
		Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA,
		Color.PINK, new Color(255, 255, 204), new Color(204, 255, 204), new Color(204, 229, 255),
		new Color(153, 102, 51)};

	public ColorPickerButton(ImageIcon icon) {
		this(icon, null);
	}

	public ColorPickerButton(ImageIcon icon, ExtColor initial) {
		super(icon);
		_currentColor = initial;
	}

	public void setColor(ExtColor c) {
		_currentColor = c;
		repaint();
	}

	/** The user picks c: it becomes the current colour and the listeners hear it once. */
	public void pickColor(ExtColor c) {
		setColor(c);
		notifyPicked("color");
	}

	/** The palette. */
	@Override
	protected void showPicker() {
		final JPopupMenu popup = new JPopupMenu();
		JPanel grid = new JPanel(new GridLayout(4, 4, 2, 2));
		for (final Color c : PALETTE) {
			JButton swatch = new JButton();
			swatch.setBackground(c);
			swatch.setPreferredSize(new java.awt.Dimension(18, 18));
			swatch.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			swatch.addActionListener(ev -> {
				popup.setVisible(false);
				pickColor(new ExtColor(c));
			});
			grid.add(swatch);
		}
		popup.add(grid);
		JMenuItem none = new JMenuItem("Transparent");
		none.addActionListener(ev -> pickColor(new ExtColor(new Color(0, 0, 0, 0))));
		popup.add(none);
		JMenuItem more = new JMenuItem("More colours...");
		more.addActionListener(ev -> {
			Color c = JColorChooser.showDialog(this, "Colour", _currentColor);
			if (c != null)
				pickColor(new ExtColor(c));
		});
		popup.add(more);
		popup.show(this, 0, getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (_currentColor != null && isEnabled()) {
			g.setColor(_currentColor);
			g.fillRect(3, getHeight() - 6, getWidth() - 6, 4);
		}
	}
}
