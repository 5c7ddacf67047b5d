package nlk.resio;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ResourceInfo;

/**
 * A folder as ProjectManager.getProject gives it: the folder's own info and the infos of its children
 * (resources and subfolders).
 */
public class Project
{
    private ResourceInfo _info;

    private Vector<ResourceInfo> _children;

    Project(ResourceInfo info, Vector<ResourceInfo> children)
    {
        _info = info;
        _children = children;
    }

    public ResourceInfo getResourceInfoRef()
    {
        return _info;
    }

    public Enumeration<ResourceInfo> getResourceInfoRefs()
    {
        return _children.elements();
    }

    /** The number of children. */
    public int getSize()
    {
        return _children.size();
    }
}
