package core.base;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * A dialog of the program, owned by a module's window.
 */
public class CoreDialog extends JDialog
{
    public CoreDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
    }

    /** Centres the dialog on its owner window, or on the screen without one. */
    public void centerOnCoreWnd()
    {
        Window owner = getOwner();
        setLocationRelativeTo(owner != null && owner.isShowing() ? owner : null);
    }
}
