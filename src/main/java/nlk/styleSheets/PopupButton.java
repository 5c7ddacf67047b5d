package nlk.styleSheets;


import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button showing its face; a click pops up its grid next to it, and a pick in the grid hides
 * the grid again.
 */
public class PopupButton extends JButton {
	protected JPopupMenu _popup = new JPopupMenu();

	public PopupButton(ImageIcon face, ImageGridButton popup) {
		super(face);
		setMargin(new java.awt.Insets(1, 1, 1, 1));
		setFocusable(false);
		_popup.add(popup);
		popup.addActionListener(e -> _popup.setVisible(false));
		addActionListener(e -> _popup.show(this, getWidth(), 0));
	}
}
