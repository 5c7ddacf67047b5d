package nlk.util;

import javax.swing.ImageIcon;

/**
 * One entry of an <code>IconPickerButton</code>: its icon, the value the picker reports when the
 * entry is chosen, and an optional tooltip and text.
 */
public class IconButtonInfo {
	public ImageIcon buttonIcon;
	public Object value;
	public String toolTip;
	public String text;
}
