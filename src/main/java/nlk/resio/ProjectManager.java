package nlk.resio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.IOUtils;

/**
 * The folders and resources of the store on disk. Every folder is a directory, every resource a file in its
 * folder's directory, both named by ResourceInfo.getFilename(). A folder's metadata (the infos of its
 * children and its own ACL; for the root also its own info) is one serialized file, META_FILE, in its
 * directory. An index id -> (parent, path) is built by scanning the tree on first use and kept up to date.
 */
public class ProjectManager
{
    /** The metadata file of a folder. */
    public static final String META_FILE = ".cmapfolder";

    /** The type of a folder. */
    public static final String FOLDER_MAJOR_TYPE = "x-nlk-project";

    private static final Object LOCK = new Object();

    /** A folder's metadata, as kept on disk. */
    static class FolderMeta implements Serializable
    {
        private static final long serialVersionUID = 1L;

        ResourceInfo _self;

        LinkedHashMap<ObjectId, ResourceInfo> _children = new LinkedHashMap<ObjectId, ResourceInfo>();

        ProjectAclInfo _acl;
    }

    private static class Entry
    {
        ObjectId _parent;

        String _path;

        boolean _folder;

        Entry(ObjectId parent, String path, boolean folder)
        {
            _parent = parent;
            _path = path;
            _folder = folder;
        }
    }

    private static ObjectId _rootId;

    private static Hashtable<ObjectId, Entry> _index;

    private static Hashtable<ObjectId, FolderMeta> _metas;

    private static HashSet<ObjectId> _pendingThumbnails = new HashSet<ObjectId>();

    /** Forgets the index, so that the next call scans the store at PrivServer's root again. */
    static void reset()
    {
        synchronized (LOCK)
        {
            _index = null;
            _metas = null;
            _rootId = null;
            _pendingThumbnails.clear();
        }
    }

    /** Scans the store on first use; creates the root folder and its metadata if they are missing. */
    private static void init()
    {
        if (_index != null)
            return;
        _index = new Hashtable<ObjectId, Entry>();
        _metas = new Hashtable<ObjectId, FolderMeta>();
        File root = new File(PrivServer.getPrivServer().getRootFolderPath());
        root.mkdirs();
        FolderMeta meta = readMeta(root);
        if (meta == null)
        {
            meta = new FolderMeta();
            meta._self = new ResourceInfo(root.getName(), "The root folder", "", "", new MIMEType(FOLDER_MAJOR_TYPE, "x-binary"));
            meta._self.setTimeResourceAddedRef(new nlk.base.ExtDate());
            meta._acl = PrivServer.getPrivServer().getDefaultRootProjectAclInfo();
            writeMeta(root, meta);
        }
        _rootId = meta._self.getResourceId();
        _index.put(_rootId, new Entry(null, root.getAbsolutePath(), true));
        scan(root, _rootId, meta);
    }

    private static void scan(File dir, ObjectId folderId, FolderMeta meta)
    {
        _metas.put(folderId, meta);
        for (ResourceInfo ri : meta._children.values())
        {
            File f = new File(dir, ri.getFilename());
            boolean folder = isFolderType(ri);
            _index.put(ri.getResourceId(), new Entry(folderId, f.getAbsolutePath(), folder));
            if (folder)
            {
                FolderMeta sub = readMeta(f);
                scan(f, ri.getResourceId(), sub == null ? new FolderMeta() : sub);
            }
        }
    }

    static boolean isFolderType(ResourceInfo ri)
    {
        return ri.getResourceMIMETypeRef() != null && FOLDER_MAJOR_TYPE.equals(ri.getResourceMIMETypeRef().getMajorType());
    }

    private static FolderMeta readMeta(File dir)
    {
        File f = new File(dir, META_FILE);
        if (!f.exists())
            return null;
        try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f))))
        {
            return (FolderMeta) ois.readObject();
        }
        catch (Exception e)
        {
            System.out.println("ProjectManager: cannot read " + f + ": " + e);
            return null;
        }
    }

    /** Writes a folder's metadata: a temporary file first, then renamed over the old one. */
    private static void writeMeta(File dir, FolderMeta meta)
    {
        File tmp = new File(dir, META_FILE + ".tmp");
        try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp))))
        {
            oos.writeObject(meta);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("cannot write " + tmp, e);
        }
        File f = new File(dir, META_FILE);
        f.delete();
        if (!tmp.renameTo(f))
            throw new IllegalStateException("cannot rename " + tmp + " to " + f);
    }

    private static void saveMeta(ObjectId folderId)
    {
        writeMeta(new File(_index.get(folderId)._path), _metas.get(folderId));
    }

    static ObjectId getRootFolderId()
    {
        synchronized (LOCK)
        {
            init();
            return _rootId;
        }
    }

    /** The directory of a folder; ResioXcp 39 when it is not known. */
    public static String findPathname(ObjectId folderId) throws ResioXcp
    {
        String path = getPathname(folderId);
        if (path == null)
            throw new ResioXcp(39, "" + folderId);
        return path;
    }

    /** The file of a resource, or null when it is not known. */
    public static String findResourcePathname(ObjectId id)
    {
        return getPathname(id);
    }

    /** The file of a resource or directory of a folder, or null when it is not known. */
    public static String getPathname(ObjectId id)
    {
        synchronized (LOCK)
        {
            init();
            Entry e = id == null ? null : _index.get(id);
            return e == null ? null : e._path;
        }
    }

    public static String debugFindPathname(ObjectId id)
    {
        String path = getPathname(id);
        return path == null ? "<no path for " + id + ">" : path;
    }

    public static String makePathname(String parentPath, String fileName)
    {
        return parentPath + File.separator + fileName;
    }

    /** True when the file is a zip (starts with PK\3\4); false for a missing file. */
    public static boolean inZipFormat(String pathname)
    {
        try (InputStream is = new FileInputStream(pathname))
        {
            byte[] b = new byte[4];
            return is.read(b) == 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** The folder holding a resource or folder; ResioXcp 39 when it is not known (null for a URL or the root). */
    public static ObjectId getParentId(ObjectId id) throws ResioXcp
    {
        synchronized (LOCK)
        {
            init();
            Entry e = id == null ? null : _index.get(id);
            if (e == null && !IOUtils.isURL(id))
                throw new ResioXcp(39, "" + id);
            return e == null ? null : e._parent;
        }
    }

    public static ObjectId getParentIdNoXcp(ObjectId id)
    {
        synchronized (LOCK)
        {
            init();
            Entry e = id == null ? null : _index.get(id);
            return e == null ? null : e._parent;
        }
    }

    /** True when the resource or folder is known. */
    static boolean exists(ObjectId id)
    {
        synchronized (LOCK)
        {
            init();
            return id != null && _index.containsKey(id);
        }
    }

    public static boolean isFolder(ObjectId id)
    {
        synchronized (LOCK)
        {
            init();
            Entry e = id == null ? null : _index.get(id);
            return e != null && e._folder;
        }
    }

    /** True when folder lies inside parentFolder, at any depth. */
    public static boolean isChildFolder(ObjectId parentFolder, ObjectId folder) throws ResioXcp
    {
        synchronized (LOCK)
        {
            for (ObjectId p = getParentId(folder); p != null; p = getParentIdNoXcp(p))
                if (p.equals(parentFolder))
                    return true;
            return false;
        }
    }

    /** The stored info of a resource or folder, or null when it is not known. */
    public static ResourceInfo getResourceInfo(ObjectId id)
    {
        synchronized (LOCK)
        {
            init();
            Entry e = id == null ? null : _index.get(id);
            if (e == null)
                return null;
            if (e._parent == null)
                return _metas.get(id)._self;
            return _metas.get(e._parent)._children.get(id);
        }
    }

    /** A folder's info and children; ResioXcp 39 when it is not a known folder. */
    public static Project getProject(ObjectId folderId) throws ResioXcp
    {
        synchronized (LOCK)
        {
            init();
            FolderMeta meta = folderId == null ? null : _metas.get(folderId);
            if (meta == null)
                throw new ResioXcp(39, "" + folderId);
            return new Project(getResourceInfo(folderId), new Vector<ResourceInfo>(meta._children.values()));
        }
    }

    /** Stores the info of a known resource or folder in place of the one kept. */
    public static void syncResourceInfo(ResourceInfo ri) throws ResioXcp
    {
        synchronized (LOCK)
        {
            init();
            ObjectId id = ri.getResourceId();
            Entry e = _index.get(id);
            if (e == null)
                throw new ResioXcp(39, "" + id);
            if (e._parent == null)
            {
                _metas.get(id)._self = ri;
                saveMeta(id);
            }
            else
            {
                _metas.get(e._parent)._children.put(id, ri);
                saveMeta(e._parent);
            }
        }
    }

    /** Registers a resource or folder as a child of the folder (its file or directory is made by the caller). */
    public static void addResourceInfoToFolder(ObjectId folderId, ResourceInfo ri) throws ResioXcp
    {
        synchronized (LOCK)
        {
            init();
            FolderMeta meta = _metas.get(folderId);
            if (meta == null)
                throw new ResioXcp(39, "" + folderId);
            meta._children.put(ri.getResourceId(), ri);
            boolean folder = isFolderType(ri);
            String path = makePathname(_index.get(folderId)._path, ri.getFilename());
            _index.put(ri.getResourceId(), new Entry(folderId, path, folder));
            if (folder && !_metas.containsKey(ri.getResourceId()))
            {
                FolderMeta sub = readMeta(new File(path));
                scan(new File(path), ri.getResourceId(), sub == null ? new FolderMeta() : sub);
            }
            saveMeta(folderId);
        }
    }

    public static void deleteResourceInfoFromFolder(ObjectId folderId, ObjectId resourceId)
    {
        synchronized (LOCK)
        {
            init();
            FolderMeta meta = _metas.get(folderId);
            if (meta != null && meta._children.remove(resourceId) != null)
                saveMeta(folderId);
        }
    }

    /** Drops a resource or folder (with everything inside it) from the index. */
    public static void deleteResourceEntry(ObjectId resourceId)
    {
        synchronized (LOCK)
        {
            init();
            _index.remove(resourceId);
            FolderMeta meta = _metas.remove(resourceId);
            if (meta != null)
                for (ObjectId child : meta._children.keySet())
                    deleteResourceEntry(child);
        }
    }

    public static boolean resourceFileExists(ObjectId id)
    {
        String path = getPathname(id);
        return path != null && new File(path).exists();
    }

    /** The store keeps no client cache, so there is nothing to mark. */
    public static void markFolderForRecache(ObjectId folderId, String callerTag)
    {
    }

    public static void setPendingThumbnail(ObjectId id, boolean pending)
    {
        synchronized (LOCK)
        {
            if (pending)
                _pendingThumbnails.add(id);
            else
                _pendingThumbnails.remove(id);
        }
    }

    public static boolean isPendingThumbnail(ObjectId id)
    {
        synchronized (LOCK)
        {
            return _pendingThumbnails.contains(id);
        }
    }

    /** Gives a resource or folder a new id in place: its file or directory is renamed, its content kept. */
    public static void replaceResourceId(ObjectId oldId, ObjectId newId) throws ResioXcp
    {
        synchronized (LOCK)
        {
            init();
            Entry e = _index.get(oldId);
            if (e == null || e._parent == null)
                throw new ResioXcp(39, "" + oldId);
            if (_index.containsKey(newId))
                throw new ResioXcp(26, "" + newId);
            FolderMeta parent = _metas.get(e._parent);
            ResourceInfo ri = parent._children.get(oldId);
            ri.setNewResourceId(newId);
            File dst = new File(makePathname(_index.get(e._parent)._path, ri.getFilename()));
            if (new File(e._path).exists() && !new File(e._path).renameTo(dst))
            {
                ri.setNewResourceId(oldId);
                throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, "cannot rename " + e._path);
            }
            LinkedHashMap<ObjectId, ResourceInfo> children = new LinkedHashMap<ObjectId, ResourceInfo>();
            for (ResourceInfo c : parent._children.values())
                children.put(c.getResourceId(), c);
            parent._children = children;
            deleteResourceEntry(oldId);
            saveMeta(e._parent);
            _index.put(newId, new Entry(e._parent, dst.getAbsolutePath(), e._folder));
            if (e._folder)
            {
                FolderMeta sub = readMeta(dst);
                scan(dst, newId, sub == null ? new FolderMeta() : sub);
            }
        }
    }

    /** Creates the directory and metadata of a new folder and registers it in its parent. */
    static void addFolder(ObjectId parentId, ResourceInfo ri, ProjectAclInfo acl) throws ResioXcp
    {
        synchronized (LOCK)
        {
            File dir = new File(makePathname(findPathname(parentId), ri.getFilename()));
            if (!dir.mkdirs() && !dir.isDirectory())
                throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, "cannot create " + dir);
            FolderMeta meta = new FolderMeta();
            meta._acl = acl;
            writeMeta(dir, meta);
            addResourceInfoToFolder(parentId, ri);
        }
    }

    /** The ACL stored with a folder (null if it has none); ResioXcp 39 for an unknown folder. */
    static ProjectAclInfo getProjectAclInfo(ObjectId folderId) throws ResioXcp
    {
        synchronized (LOCK)
        {
            init();
            FolderMeta meta = _metas.get(folderId);
            if (meta == null)
                throw new ResioXcp(39, "" + folderId);
            return meta._acl;
        }
    }

    static void setProjectAclInfo(ObjectId folderId, ProjectAclInfo acl) throws ResioXcp
    {
        synchronized (LOCK)
        {
            init();
            FolderMeta meta = _metas.get(folderId);
            if (meta == null)
                throw new ResioXcp(39, "" + folderId);
            meta._acl = acl;
            saveMeta(folderId);
        }
    }

    /** Reads again, from disk, a folder's metadata and everything under it (after its directory was moved or copied). */
    static void rescan(ObjectId folderId)
    {
        synchronized (LOCK)
        {
            Entry e = _index.get(folderId);
            FolderMeta meta = _metas.remove(folderId);
            if (meta != null)
                for (ObjectId child : meta._children.keySet())
                    deleteResourceEntry(child);
            FolderMeta sub = readMeta(new File(e._path));
            scan(new File(e._path), folderId, sub == null ? new FolderMeta() : sub);
        }
    }

    /** Gives fresh ids to everything inside a copied folder directory, renaming files to match. */
    static void renewIds(File dir) throws ResioXcp
    {
        FolderMeta meta = readMeta(dir);
        if (meta == null)
            return;
        LinkedHashMap<ObjectId, ResourceInfo> children = new LinkedHashMap<ObjectId, ResourceInfo>();
        for (ResourceInfo ri : meta._children.values())
        {
            File old = new File(dir, ri.getFilename());
            ri.setNewResourceId(new ObjectId());
            File f = new File(dir, ri.getFilename());
            if (old.exists() && !old.renameTo(f))
                throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, "cannot rename " + old);
            children.put(ri.getResourceId(), ri);
            if (isFolderType(ri))
                renewIds(f);
        }
        meta._children = children;
        writeMeta(dir, meta);
    }
}
