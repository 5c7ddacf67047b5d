package core.util;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * The program's modal message boxes.
 */
public class CoreOptionPane
{
    /** A message with an OK button; type is a JOptionPane message type. */
    public static int showMessage(Component parent, String title, String message, int type)
    {
        JOptionPane.showMessageDialog(parent, message, title, type);
        return 0;
    }

    /** A message with one button per option, under the label; returns the chosen index, -1 if closed. */
    public static int showMessage(Component parent, String title, String message, String[] options,
                                  String label)
    {
        return JOptionPane.showOptionDialog(parent, new Object[] {message, label}, title,
                                            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                                            null, options, options[0]);
    }
}
