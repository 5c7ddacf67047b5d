package nlk.util;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A tool button that pops up a list of icons and shows the chosen one on its face. A click opens
 * the list; choosing an entry sets the value and notifies the action listeners once. Values set
 * from code never notify.
 */
public class IconPickerButton extends PickerButton {
	protected IconButtonInfo[] _items;
	protected ImageIcon _faceIcon;
	protected Object _value;

	public IconPickerButton(IconButtonInfo[] items, int selectedValue, ImageIcon faceIcon) {
		super(faceIcon);
		_items = items;
		_faceIcon = faceIcon;
		setSelectedValue(Integer.valueOf(selectedValue));
	}

	public Object getSelectedValue() {
		return _value;
	}

	/** Selects the entry whose value equals v; null or an unknown value selects none. */
	public void setSelectedValue(Object v) {
		_value = null;
		setIcon(_faceIcon);
		for (IconButtonInfo item : _items)
			if (v != null && v.equals(item.value)) {
				_value = item.value;
				setIcon(item.buttonIcon);
			}
	}

	/** The user picks entry i: the value and face change, then the listeners hear it once. */
	public void pick(int i) {
		setSelectedValue(_items[i].value);
		notifyPicked("select");
	}

	/** The list of entries. */
	@Override
	protected void showPicker() {
		JPopupMenu popup = new JPopupMenu();
		for (int i = 0; i < _items.length; i++) {
			final int index = i;
			// an entry without text shows its tooltip beside its icon
			JMenuItem mi = new JMenuItem(_items[i].text != null ? _items[i].text : _items[i].toolTip, _items[i].buttonIcon);
			mi.setToolTipText(_items[i].toolTip);
			mi.addActionListener(ev -> pick(index));
			popup.add(mi);
		}
		popup.show(this, 0, getHeight());
	}
}
