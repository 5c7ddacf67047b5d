package nlk.indexer;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Groups of results as a tree: the title, one node a group, one leaf a result (or a row number).
 * Every node's user object is an IdMapCellRenderer.
 */
public class IdMap
{
    private DefaultMutableTreeNode _root;

    public IdMap(Hashtable groups, String title)
    {
        _root = new DefaultMutableTreeNode(new IdMapCellRenderer(title, null));
        Vector keys = new Vector(groups.keySet());
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++)
        {
            Vector v = (Vector) groups.get(keys.get(i));
            DefaultMutableTreeNode group = new DefaultMutableTreeNode(
                new IdMapCellRenderer(keys.get(i) + " (" + v.size() + ")", null));
            for (int j = 0; j < v.size(); j++)
            {
                Object o = v.get(j);
                group.add(new DefaultMutableTreeNode(o instanceof SearchResult
                    ? new IdMapCellRenderer(((SearchResult) o).getName(), (SearchResult) o)
                    : new IdMapCellRenderer("Row " + o, null)));
            }
            _root.add(group);
        }
    }

    public DefaultMutableTreeNode getRoot()
    {
        return _root;
    }
}
