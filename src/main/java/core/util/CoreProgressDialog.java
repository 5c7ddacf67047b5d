/*
 * Shows a small window with a message, a progress bar, an optional note and a Cancel button,
 * without blocking the thread that asks for it. Both showDialog and dispose hand their work to the
 * Swing event thread with invokeLater, so the window is built, shown and closed only there, and
 * the _disposed flag is read and written only there too. Cancel only closes the window, through
 * dispose, so the caller is never told of it.
 */
package core.util;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small window that shows that a long task runs. It may be made and shown from any thread and
 * never blocks; Cancel only closes it.
 */
public class CoreProgressDialog
{
    private final String _title;
    private final String _message;
    private final String _note;
    private final String _cancelLabel;
    private final boolean _indeterminate;
    private JDialog _dlg;
    private boolean _disposed;

    public CoreProgressDialog(String title, String message, String note, int max, boolean modal,
                              int x, int y, String cancelLabel, boolean indeterminate)
    {
        _title = title;
        _message = message;
        _note = note;
        _cancelLabel = cancelLabel;
        _indeterminate = indeterminate;
    }

    /** Shows the window on the event thread and returns at once. */
    public void showDialog(int delay, boolean centered)
    {
        SwingUtilities.invokeLater(() ->
        {
            // Runnables queued by invokeLater run in the order they were queued, so a dispose
            // called before this runnable runs has already set the flag, and the window is never
            // shown.
            if (_disposed)
                return;
            // A null owner frame gives a window of its own, so it can show before any main window
            // exists.
            _dlg = new JDialog((java.awt.Frame) null, _title, false);
            JPanel p = new JPanel(new BorderLayout(5, 5));
            p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            p.add(new JLabel(_message), BorderLayout.NORTH);
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(_indeterminate);
            p.add(bar, BorderLayout.CENTER);
            if (_note != null && _note.length() > 0)
                p.add(new JLabel(_note), BorderLayout.WEST);
            JButton cancel = new JButton(_cancelLabel);
            // Cancel goes through dispose, so a second close from the task later finds _disposed
            // set and disposes the same window again, which Swing tolerates.
            cancel.addActionListener(e -> dispose());
            p.add(cancel, BorderLayout.SOUTH);
            _dlg.setContentPane(p);
            _dlg.pack();
            if (centered)
                _dlg.setLocationRelativeTo(null);
            _dlg.setVisible(true);
        });
    }

    public void dispose()
    {
        SwingUtilities.invokeLater(() ->
        {
            // The flag is set even when no window was built yet, which stops a pending show from
            // building it.
            _disposed = true;
            if (_dlg != null)
                _dlg.dispose();
        });
    }
}
