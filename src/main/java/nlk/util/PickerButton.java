package nlk.util;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A tool button whose click opens a picker instead of notifying; a pick notifies the action listeners
 * once. The colour and icon pickers share it.
 */
public abstract class PickerButton extends JButton {
	private boolean _bPicking = false;

	protected PickerButton(ImageIcon icon) {
		super(icon);
	}

	/** Tells the action listeners of a pick, once. */
	protected void notifyPicked(String command) {
		_bPicking = true;
		try {
			super.fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
		}
		finally {
			_bPicking = false;
		}
	}

	/** A click opens the picker instead of notifying. */
	@Override
	protected void fireActionPerformed(ActionEvent e) {
		if (_bPicking)
			super.fireActionPerformed(e);
		else
			showPicker();
	}

	/** Shows the choices under the button. */
	protected abstract void showPicker();
}
