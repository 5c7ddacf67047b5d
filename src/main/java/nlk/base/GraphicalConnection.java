/*
 * Draws a Connection as a link between two GraphicalNodes. It keeps no position of its own, so its
 * bounds follow the end nodes and change when either moves or resizes; GraphicalConceptMap counts
 * them when sizing the canvas.
 */
package nlk.base;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * A connection as drawn: a line between two drawn nodes.
 */
public class GraphicalConnection extends GraphicalEntity
{
    private static final long serialVersionUID = 1L;

    private Connection _connection;

    private GraphicalNode _from;

    private GraphicalNode _to;

    public GraphicalConnection(ObjectId id, Connection connection, GraphicalNode from, GraphicalNode to)
    {
        super(id);
        _connection = connection;
        _from = from;
        _to = to;
    }

    public Connection getConnectionRef()
    {
        return _connection;
    }

    public GraphicalNode getFromNode()
    {
        return _from;
    }

    public GraphicalNode getToNode()
    {
        return _to;
    }

    /** The box between the centres of the two nodes. */
    public Rectangle getBounds(DrawingContext dc)
    {
        // Example: nodes (0,0,40,28) and (100,50,60,28) have centres (20,14) and (130,64), giving
        // a 110x50 box at (20,14).
        Rectangle a = _from.getBounds(dc), b = _to.getBounds(dc);
        Rectangle r = new Rectangle(new Point((int) a.getCenterX(), (int) a.getCenterY()));
        r.add(new Point((int) b.getCenterX(), (int) b.getCenterY()));
        return r;
    }
}
