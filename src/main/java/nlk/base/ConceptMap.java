package nlk.base;

import java.io.Serializable;
import java.util.Vector;

/**
 * A concept map: its ResourceInfo, its concepts, linking phrases and connections, and the one drawn form of
 * them (getSelectedGraphicalRepRef()).
 */
public class ConceptMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ResourceInfo _resourceInfo;

    private Vector<Node> _nodes = new Vector<Node>();

    private Vector<Connection> _connections = new Vector<Connection>();

    private GraphicalConceptMap _graphicalRep = new GraphicalConceptMap(this);

    public ConceptMap()
    {
    }

    public ConceptMap(ResourceInfo ri)
    {
        _resourceInfo = ri;
    }

    /** The map's info; may be null. */
    public ResourceInfo getResourceInfoRef()
    {
        return _resourceInfo;
    }

    public void setResourceInfoRef(ResourceInfo ri)
    {
        _resourceInfo = ri;
    }

    public GraphicalConceptMap getSelectedGraphicalRepRef()
    {
        return _graphicalRep;
    }

    /** Concepts and linking phrases, in the order they were added. */
    public Vector<Node> getNodes()
    {
        return _nodes;
    }

    public Vector<Node> getConcepts()
    {
        return select(false);
    }

    public Vector<Node> getLinkingPhrases()
    {
        return select(true);
    }

    public Vector<Connection> getConnections()
    {
        return _connections;
    }

    private Vector<Node> select(boolean linkingPhrases)
    {
        Vector<Node> v = new Vector<Node>();
        for (Node n : _nodes)
            if (n.isLinkingPhrase() == linkingPhrases)
                v.add(n);
        return v;
    }

    /** Adds a concept, drawn with its top-left corner at x, y. */
    public GraphicalNode addConcept(String label, int x, int y)
    {
        return addNode(new Node(null, label, false), x, y);
    }

    public GraphicalNode addLinkingPhrase(String label, int x, int y)
    {
        return addNode(new Node(null, label, true), x, y);
    }

    /** Adds a node and its drawn form, sized for its label. */
    public GraphicalNode addNode(Node node, int x, int y)
    {
        _nodes.add(node);
        GraphicalNode gn = new GraphicalNode(node.getId(), node, x, y, Math.max(40, 8 * node.getLabel().length() + 16), 28);
        _graphicalRep.addGraphicalNode(gn);
        return gn;
    }

    /** Connects two drawn nodes. */
    public GraphicalConnection connect(GraphicalNode from, GraphicalNode to)
    {
        Connection c = new Connection(null, from.getNodeRef(), to.getNodeRef());
        _connections.add(c);
        GraphicalConnection gc = new GraphicalConnection(c.getId(), c, from, to);
        _graphicalRep.addGraphicalConnection(gc);
        return gc;
    }
}
