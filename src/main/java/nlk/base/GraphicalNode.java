package nlk.base;

import java.awt.Rectangle;

/**
 * A concept or linking phrase as drawn: its node, location (top-left corner) and size.
 */
public class GraphicalNode extends GraphicalEntity implements PositionalEntity
{
    private static final long serialVersionUID = 1L;

    private Node _node;

    private int _x, _y, _width, _height;

    private transient Object _drawHandler;

    public GraphicalNode(ObjectId id, Node node, int x, int y, int width, int height)
    {
        super(id);
        _node = node;
        _x = x;
        _y = y;
        _width = width;
        _height = height;
    }

    public Node getNodeRef()
    {
        return _node;
    }

    public String getNodeLabel()
    {
        return _node.getLabel();
    }

    public int getX()
    {
        return _x;
    }

    public int getY()
    {
        return _y;
    }

    public void setLocation(int x, int y)
    {
        _x = x;
        _y = y;
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    public void setSize(int width, int height)
    {
        _width = width;
        _height = height;
    }

    /** What draws the node's text (for example a MathML item); null for plain text. Not saved. */
    public Object getDrawHandler()
    {
        return _drawHandler;
    }

    public void setDrawHandler(Object handler)
    {
        _drawHandler = handler;
    }

    public Rectangle getBounds(DrawingContext dc)
    {
        return new Rectangle(_x, _y, _width, _height);
    }
}
