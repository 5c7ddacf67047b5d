package nlk.base;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The drawn form of a concept map: its nodes and connections, the map's own attributes (background colour
 * and image, "nlk.base.graphicalconceptmap.width"/"height" for a fixed size) and a set of transient values.
 */
public class GraphicalConceptMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String WIDTH = "nlk.base.graphicalconceptmap.width";

    public static final String HEIGHT = "nlk.base.graphicalconceptmap.height";

    /** Room left around the content when the size is not fixed. */
    private static final int MARGIN = 10;

    private ConceptMap _cmap;

    private Vector<GraphicalNode> _nodes = new Vector<GraphicalNode>();

    private Vector<GraphicalConnection> _connections = new Vector<GraphicalConnection>();

    private Hashtable<String, Object> _attributes = new Hashtable<String, Object>();

    private transient Hashtable<String, Object> _trans;

    public GraphicalConceptMap(ConceptMap cmap)
    {
        _cmap = cmap;
    }

    public ConceptMap getConceptMapRef()
    {
        return _cmap;
    }

    public Vector<GraphicalNode> getGraphicalNodes()
    {
        return _nodes;
    }

    public Vector<GraphicalConnection> getGraphicalConnections()
    {
        return _connections;
    }

    /** Every drawn entity: the nodes, then the connections. */
    public Vector<GraphicalEntity> getGraphicalEntities()
    {
        Vector<GraphicalEntity> v = new Vector<GraphicalEntity>(_nodes);
        v.addAll(_connections);
        return v;
    }

    public void addGraphicalNode(GraphicalNode gn)
    {
        _nodes.add(gn);
    }

    public void addGraphicalConnection(GraphicalConnection gc)
    {
        _connections.add(gc);
    }

    public Object getAttribute(String name)
    {
        return name == null ? null : _attributes.get(name);
    }

    /** Sets a map attribute; a null value removes it. */
    public void setAttribute(String name, Object value)
    {
        if (name == null)
            return;
        if (value == null)
            _attributes.remove(name);
        else
            _attributes.put(name, value);
    }

    public Enumeration<String> getAttributeNames()
    {
        return _attributes.keys();
    }

    /** A value kept only while the map is open (not saved). */
    public void putTrans(String key, Object value)
    {
        if (_trans == null)
            _trans = new Hashtable<String, Object>();
        if (value == null)
            _trans.remove(key);
        else
            _trans.put(key, value);
    }

    public Object getTrans(String key)
    {
        return _trans == null ? null : _trans.get(key);
    }

    /** The bounds of all the content. */
    public Rectangle2D getPrintBounds2D(DrawingContext dc)
    {
        Rectangle r = null;
        for (GraphicalEntity e : getGraphicalEntities())
        {
            if (r == null)
                r = e.getBounds(dc);
            else
                r.add(e.getBounds(dc));
        }
        return r == null ? new Rectangle2D.Double() : new Rectangle2D.Double(r.x, r.y, r.width, r.height);
    }

    /** The fixed width when one is set, else the content's right edge plus a margin (0 when empty). */
    public int getCanvasWidth()
    {
        Object w = _attributes.get(WIDTH);
        if (w instanceof Integer && ((Integer) w).intValue() > 0)
            return ((Integer) w).intValue();
        Rectangle2D r = getPrintBounds2D(null);
        return r.isEmpty() ? 0 : (int) r.getMaxX() + MARGIN;
    }

    /** The fixed height when one is set, else the content's bottom edge plus a margin (0 when empty). */
    public int getCanvasHeight()
    {
        Object h = _attributes.get(HEIGHT);
        if (h instanceof Integer && ((Integer) h).intValue() > 0)
            return ((Integer) h).intValue();
        Rectangle2D r = getPrintBounds2D(null);
        return r.isEmpty() ? 0 : (int) r.getMaxY() + MARGIN;
    }
}
