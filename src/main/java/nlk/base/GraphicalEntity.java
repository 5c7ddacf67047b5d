package nlk.base;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Something drawn on the map: a node (GraphicalNode) or a connection (GraphicalConnection). Its style is a
 * set of named attributes, under the names the style panels commit ("background.color", "border.shape",
 * "text.font.style", "insets", ...).
 */
public abstract class GraphicalEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ObjectId _id;

    private Hashtable<String, Object> _attributes = new Hashtable<String, Object>();

    protected GraphicalEntity(ObjectId id)
    {
        _id = id == null ? new ObjectId() : id;
    }

    public ObjectId getId()
    {
        return _id;
    }

    /** The attribute's value, or null when it is not set. */
    public Object getAttribute(String name)
    {
        return name == null ? null : _attributes.get(name);
    }

    /** Sets an attribute; a null value removes it. */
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

    /** The area the entity takes on the map. */
    public abstract Rectangle getBounds(DrawingContext dc);
}
