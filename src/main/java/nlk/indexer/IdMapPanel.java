package nlk.indexer;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTree;

/**
 * Shows an IdMap as a tree, fully expanded, at the panel's top left.
 */
public class IdMapPanel extends JPanel
{
    private JTree _tree;

    public IdMapPanel(IdMap map)
    {
        super(new BorderLayout());
        setBackground(Color.white);
        _tree = new JTree(map.getRoot());
        for (int i = 0; i < _tree.getRowCount(); i++)
            _tree.expandRow(i);
        add(_tree, BorderLayout.CENTER);
    }

    public JTree getTree()
    {
        return _tree;
    }
}
