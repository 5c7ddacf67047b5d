/*
 * Holds one directed link between two nodes; ConceptMap.connect pairs each with a
 * GraphicalConnection under the same id.
 */
package nlk.base;

import java.io.Serializable;

/**
 * A connection of a concept map, from one node to another.
 */
public class Connection implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ObjectId _id;

    private Node _from;

    private Node _to;

    public Connection(ObjectId id, Node from, Node to)
    {
        // A null id gets a fresh random ObjectId, so getId never returns null.
        _id = id == null ? new ObjectId() : id;
        _from = from;
        _to = to;
    }

    public ObjectId getId()
    {
        return _id;
    }

    public Node getFromNode()
    {
        return _from;
    }

    public Node getToNode()
    {
        return _to;
    }
}
