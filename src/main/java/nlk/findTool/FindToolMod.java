package nlk.findTool;

import java.util.Locale;
import java.util.Vector;

import javax.swing.SwingUtilities;

import core.base.Core;
import core.base.Module;

import nlk.base.GraphicalNode;
import nlk.util.CMapComponent;

/**
 * Finds in a concept map: selects the concepts and linking phrases whose labels hold a word of a
 * search query (the query's operators, fields, quotes and wildcards left aside; words split as the index splits them).
 */
public class FindToolMod extends Module
{
    private static FindToolMod _findToolMod;

    public FindToolMod(Core core)
    {
        super(core);
        _findToolMod = this;
    }

    public static FindToolMod getFindToolMod()
    {
        return _findToolMod;
    }

    /** Selects, in the map, every node whose label holds one of the query's words. */
    public void findAll(CMapComponent cmc, String query)
    {
        Vector words = new Vector();
        for (String t : query.toLowerCase(Locale.ROOT).split("\\s+"))
            for (String w : t.substring(t.indexOf(':') + 1).split("[^\\p{L}\\p{N}]+"))
                if (w.length() > 0 && !w.equals("and") && !w.equals("or") && !w.equals("not"))
                    words.add(w);
        final Vector found = new Vector();
        Vector nodes = cmc.getGraphicalConceptMapRef().getGraphicalNodes();
        for (int i = 0; i < nodes.size(); i++)
        {
            GraphicalNode gn = (GraphicalNode) nodes.get(i);
            String label = gn.getNodeLabel().toLowerCase(Locale.ROOT);
            for (int j = 0; j < words.size() && !found.contains(gn); j++)
                if (label.indexOf((String) words.get(j)) >= 0)
                    found.add(gn);
        }
        SwingUtilities.invokeLater(() ->
        {
            cmc.selectEntity(null, false);
            for (int i = 0; i < found.size(); i++)
                cmc.selectEntity((GraphicalNode) found.get(i), true);
        });
    }
}
