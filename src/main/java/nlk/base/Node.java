/*
 * Holds a node's id, label and its concept or linking-phrase flag, which ConceptMap.select splits
 * nodes by.
 */
package nlk.base;

import java.io.Serializable;

/**
 * A concept or a linking phrase of a concept map: what GraphicalNode.getNodeRef() returns.
 */
public class Node implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ObjectId _id;

    private String _label;

    private boolean _linkingPhrase;

    public Node(ObjectId id, String label, boolean linkingPhrase)
    {
        _id = id == null ? new ObjectId() : id;
        // Null labels become empty, so getLabel never returns null; ConceptMap.addNode sizes the
        // drawn node from the label's length.
        _label = label == null ? "" : label;
        _linkingPhrase = linkingPhrase;
    }

    public ObjectId getId()
    {
        return _id;
    }

    public String getLabel()
    {
        return _label;
    }

    public void setLabel(String label)
    {
        _label = label == null ? "" : label;
    }

    public boolean isLinkingPhrase()
    {
        return _linkingPhrase;
    }
}
