package nlk.base;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * What the store knows of a resource or folder: its id, name, description, owner, creator, type, size
 * (bytes for a file, number of children for a folder), times, and further named properties.
 */
public class ResourceInfo implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** Property of an alias: the MIMEType of the resource it points at. */
    public static final String ALIAS_TARGET_MIMETYPE_KEY = "alias.target.mimetype";

    /** Property: the path of the resource's thumbnail, relative to its folder. */
    public static final String THUMBNAIL_KEY = "thumbnail";

    private ObjectId _resourceId;

    private ObjectId _id;

    private String _name;

    private String _description;

    private String _owner;

    private String _creator;

    private MIMEType _mimeType;

    private long _size;

    private ExtDate _timeAdded;

    private ExtDate _timeModified;

    /** The URL a client cached for the resource; cleared when the resource is saved again. */
    private String _urlToResource;

    private ObjectId _cachedServerId;

    private ObjectId _cachedProjectId;

    private Hashtable<Object, Object> _properties = new Hashtable<Object, Object>();

    /** A new resource with a fresh id. */
    public ResourceInfo(String name, String description, String owner, String creator, MIMEType type)
    {
        _resourceId = new ObjectId();
        _name = name;
        _description = description;
        _owner = owner;
        _creator = creator;
        _mimeType = type;
    }

    public ObjectId getResourceId()
    {
        return _resourceId;
    }

    public void setNewResourceId(ObjectId id)
    {
        _resourceId = id;
    }

    /** The id of the object the info describes (a cmap's own id); the resource id unless one was set. */
    public ObjectId getId()
    {
        return _id != null ? _id : _resourceId;
    }

    public void setIdToNewId(ObjectId id)
    {
        _id = id;
    }

    public String getResourceName()
    {
        return _name;
    }

    public void setResourceName(String name)
    {
        _name = name;
    }

    public String getResourceDescription()
    {
        return _description;
    }

    public String getOwner()
    {
        return _owner;
    }

    public String getCreator()
    {
        return _creator;
    }

    public MIMEType getResourceMIMETypeRef()
    {
        return _mimeType;
    }

    public void setResourceMIMETypeRef(MIMEType type)
    {
        _mimeType = type;
    }

    public long getResourceSize()
    {
        return _size;
    }

    public void setResourceSize(long size)
    {
        _size = size;
    }

    public void setTimeResourceAddedRef(ExtDate d)
    {
        _timeAdded = d;
    }

    public ExtDate getTimeResourceModifiedRef()
    {
        return _timeModified;
    }

    public void setTimeResourceModifiedRef(ExtDate d)
    {
        _timeModified = d;
    }

    public void clearURLToResource()
    {
        _urlToResource = null;
    }

    /** The server the info was fetched from (set by the client). */
    public ObjectId getCachedServerId()
    {
        return _cachedServerId;
    }

    public void setCachedServerId(ObjectId id)
    {
        _cachedServerId = id;
    }

    /** The folder the info was fetched from (set by the client). */
    public ObjectId getCachedProjectId()
    {
        return _cachedProjectId;
    }

    public void setCachedProjectId(ObjectId id)
    {
        _cachedProjectId = id;
    }

    public Object get(Object key)
    {
        return _properties.get(key);
    }

    /** Sets a property; a null value removes it. */
    public void put(Object key, Object value)
    {
        if (value == null)
            _properties.remove(key);
        else
            _properties.put(key, value);
    }

    /**
     * The name of the resource's file (or folder directory) in its folder: the resource id, with every
     * character other than a letter, digit, '-' or '_' written as %XX (UTF-8), so it is safe on any file system.
     */
    public String getFilename()
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : _resourceId.toString().getBytes(StandardCharsets.UTF_8))
        {
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_')
                sb.append((char) b);
            else
                sb.append('%').append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public Object clone() throws CloneNotSupportedException
    {
        ResourceInfo ri = (ResourceInfo) super.clone();
        ri._properties = new Hashtable<Object, Object>(_properties);
        return ri;
    }

    public String toString()
    {
        return "ResourceInfo[id=" + _resourceId + ", name=" + _name + ", type=" + _mimeType + ", size=" + _size
            + ", owner=" + _owner + ", added=" + _timeAdded + ", modified=" + _timeModified + "]";
    }
}
