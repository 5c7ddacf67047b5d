/*
 * A closable window with a label above a read-only, scrolling text pane, which callers fill
 * through the two fields; each time it is shown, the label's text becomes its title.
 */
package nlk.indexer;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

/**
 * A window showing what the index holds about one result.
 */
public class IndexingDataFrame extends JFrame
{
    JLabel titleLabel = new JLabel();
    JTextPane textPane = new JTextPane();

    public IndexingDataFrame()
    {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        titleLabel.setBorder(new EmptyBorder(6, 6, 6, 6));
        textPane.setEditable(false);
        getContentPane().add(titleLabel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(textPane), BorderLayout.CENTER);
        setSize(480, 360);
    }

    public void setVisible(boolean b)
    {
        // The title is read at every show, so the label text must be set before setVisible to
        // reach the title bar.
        setTitle(titleLabel.getText());
        super.setVisible(b);
    }
}
