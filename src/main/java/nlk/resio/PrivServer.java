package nlk.resio;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import nlk.annotate.Annotations;
import nlk.base.ConceptMap;
import nlk.base.ExtDate;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.dtclient.DTLinksPart;
import nlk.exception.resio.ResioXcp;
import nlk.presentation.PresentationList;
import nlk.soup.client.SoupClient;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.ThumbnailGenerator;
import nlk.xml.CXLExporter;
import nlk.xml.annotate.AnnotationsXMLHelper;
import nlk.xml.dt.DTLinksPartXMLHelper;
import nlk.xml.presentation.PresentationXMLHelper;
import nlk.xml.soup.SoupClientXMLHelper;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

/**
 * The one store of the process, made from the settings (system properties, see getAppSettings()): it creates
 * folders, reads parts, deletes, copies and moves, keeps ACLs and thumbnails. ProjectManager keeps the
 * folders' metadata on disk.
 */
public class PrivServer
{
    /** The thumbnails of a folder's resources are kept in this subdirectory. */
    public static final String THUMBNAILS_DIR_NAME = ".cmapthumbs";

    private static PrivServer _privServer;

    private static ThumbnailGenerator _thumbnailGenerator;

    private String _rootPath;

    private PrivServer(String rootPath)
    {
        _rootPath = new File(rootPath).getAbsolutePath();
    }

    /** The store of the process, in the folder the setting nlk.root names (default ./cmaps). */
    public static synchronized PrivServer getPrivServer()
    {
        if (_privServer == null)
        {
            _privServer = new PrivServer(System.getProperty("nlk.root", "cmaps"));
            startThumbnailGenerator();
        }
        return _privServer;
    }

    /** Starts the one ThumbnailGenerator of the process when the store makes thumbnails (by default a server's). */
    private static void startThumbnailGenerator()
    {
        if (_thumbnailGenerator == null && _privServer.generateThumbnails())
            _thumbnailGenerator = new ThumbnailGenerator();
    }

    /**
     * Opens the store in the given folder (created if missing): the one store of the process now lives
     * there. Returns its root folder id.
     */
    public static synchronized ObjectId openStore(String rootPath)
    {
        PrivServer ps = getPrivServer();
        ps._rootPath = new File(rootPath).getAbsolutePath();
        ProjectManager.reset();
        WriteInfo._rootScratchDirectory = null;
        startThumbnailGenerator();
        return ps.getRootFolderId();
    }

    /** The settings of the store: every system property named nlk.*, and client.id when it is set. */
    public static Properties getAppSettings()
    {
        Properties p = new Properties();
        for (String name : System.getProperties().stringPropertyNames())
            if (name.startsWith("nlk.") || name.equals("client.id"))
                p.setProperty(name, System.getProperty(name));
        return p;
    }

    private static boolean flag(String name, boolean def)
    {
        return Boolean.parseBoolean(System.getProperty(name, "" + def));
    }

    private static Vector<String> list(String name, String def)
    {
        Vector<String> v = new Vector<String>();
        for (String s : System.getProperty(name, def).split(","))
            if (s.trim().length() > 0)
                v.add(s.trim());
        return v;
    }

    /** nlk.server: true when this store is a server's. */
    public boolean isRemote()
    {
        return flag("nlk.server", false);
    }

    /** nlk.saveAsXML: cmap parts are stored as CXL. */
    public boolean saveAsXML()
    {
        return flag("nlk.saveAsXML", false);
    }

    /** nlk.verifyXML: XML made from a part is read back to check it. */
    public boolean verifyXML()
    {
        return flag("nlk.verifyXML", false);
    }

    /** nlk.generateThumbnails: saved images, cmaps, videos and PDFs get thumbnails (default: on a server). */
    public boolean generateThumbnails()
    {
        return flag("nlk.generateThumbnails", isRemote());
    }

    /** nlk.useCmapImageService: cmap previews and thumbnails are made by the CmapImageService. */
    public boolean useCmapImageService()
    {
        return flag("nlk.useCmapImageService", false);
    }

    public String getLdapRootFolderAccount()
    {
        return System.getProperty("nlk.ldapRootFolder.account", "");
    }

    public String getLdapRootFolderPassword()
    {
        return System.getProperty("nlk.ldapRootFolder.password", "");
    }

    /** nlk.homeFolders.folderId: the folder that holds the home folders; null when not set. */
    public ObjectId getHomeFoldersDirectoryFolderId()
    {
        String id = System.getProperty("nlk.homeFolders.folderId", "");
        return id.length() == 0 ? null : new ObjectId(id);
    }

    public Vector getHomeFoldersOwnerPermissions()
    {
        return list("nlk.homeFolders.ownerPermissions", "admin");
    }

    public String getHomeFoldersAdminUser()
    {
        return System.getProperty("nlk.homeFolders.adminUser", "");
    }

    public String getHomeFoldersAdminPassword()
    {
        return System.getProperty("nlk.homeFolders.adminPassword", "");
    }

    public Vector getHomeFolderGuestPermissions()
    {
        return list("nlk.homeFolders.guestPermissions", "");
    }

    public String getRootFolderPath()
    {
        return _rootPath;
    }

    public ObjectId getRootFolderId()
    {
        return ProjectManager.getRootFolderId();
    }

    /** S:<root id> for a server's store, C:<root id> for a client's. */
    public ObjectId getServerId()
    {
        return new ObjectId((isRemote() ? "S:" : "C:") + getRootFolderId());
    }

    /** The ACL of a new store's root: its administrator is the LDAP root folder account, when set. */
    ProjectAclInfo getDefaultRootProjectAclInfo()
    {
        ProjectAclInfo acl = new ProjectAclInfo();
        acl.setInherit(false);
        if (getLdapRootFolderAccount().length() > 0)
        {
            Vector perms = new Vector();
            perms.add("admin");
            acl.addEntry(getLdapRootFolderAccount(), getLdapRootFolderPassword(), perms);
        }
        return acl;
    }

    /** ResioXcp 39 when the id is not known. */
    public ResourceInfo getResourceInfo(ObjectId id) throws ResioXcp
    {
        ResourceInfo ri = ProjectManager.getResourceInfo(id);
        if (ri == null)
            throw new ResioXcp(39, "" + id);
        return ri;
    }

    public ResourceInfo getResourceInfo(Vector requester, ObjectId id) throws ResioXcp
    {
        return getResourceInfo(id);
    }

    /** Sets the folder's size to its number of children, in the info given and in the stored one. */
    public void determineFolderSize(ResourceInfo folderInfo) throws ResioXcp
    {
        int size = ProjectManager.getProject(folderInfo.getResourceId()).getSize();
        folderInfo.setResourceSize(size);
        ResourceInfo stored = getResourceInfo(folderInfo.getResourceId());
        stored.setResourceSize(size);
        ProjectManager.syncResourceInfo(stored);
    }

    /** The id of another resource of the folder with the same name (ignoring case) and type, else null. */
    public ObjectId findConflictingResourceId(ObjectId folderId, ResourceInfo ri) throws ResioXcp
    {
        for (Enumeration<ResourceInfo> e = ProjectManager.getProject(folderId).getResourceInfoRefs(); e.hasMoreElements();)
        {
            ResourceInfo c = e.nextElement();
            if (!c.getResourceId().equals(ri.getResourceId()) && c.getResourceName().equalsIgnoreCase(ri.getResourceName())
                && c.getResourceMIMETypeRef().equals(ri.getResourceMIMETypeRef()))
                return c.getResourceId();
        }
        return null;
    }

    /** Makes a folder in the parent, with the ACL; 26 if the id is taken, 37 if the parent has a folder of that name. */
    public ResourceInfo createFolder(ObjectId parentId, ResourceInfo ri, ProjectAclInfo acl) throws ResioXcp
    {
        if (ProjectManager.exists(ri.getResourceId()))
            throw new ResioXcp(26, "" + ri.getResourceId());
        ObjectId clash = findConflictingResourceId(parentId, ri);
        if (clash != null)
            throw new ResioXcp(37, "" + clash);
        ExtDate now = new ExtDate();
        ri.setTimeResourceAddedRef(now);
        ri.setTimeResourceModifiedRef(now);
        ri.setResourceSize(0);
        ProjectManager.addFolder(parentId, ri, acl);
        return ri;
    }

    /** The ACL of a folder (for a resource, of its folder). */
    public ProjectAclInfo getProjectAclInfo(ObjectId id) throws ResioXcp
    {
        return ProjectManager.getProjectAclInfo(ProjectManager.isFolder(id) ? id : ProjectManager.getParentId(id));
    }

    /** A fresh ACL for a new child of the folder: "dummy_owner" (replaced by the creator) is its admin. */
    public ProjectAclInfo getDefaultProjectAclInfo(ObjectId parentId) throws ResioXcp
    {
        if (!ProjectManager.isFolder(parentId))
            throw new ResioXcp(39, "" + parentId);
        ProjectAclInfo acl = new ProjectAclInfo();
        Vector perms = new Vector();
        perms.add("admin");
        acl.addEntry("dummy_owner", "", perms);
        return acl;
    }

    public void setProjectAclInfo(ObjectId id, ProjectAclInfo acl, int writeFlags) throws ResioXcp
    {
        ProjectManager.setProjectAclInfo(ProjectManager.isFolder(id) ? id : ProjectManager.getParentId(id), acl);
    }

    /** A part as it is stored; ResioXcp 39 for an unknown resource, 54 for a missing part. */
    public ResourceReader getResourcePartReader(Vector requester, ObjectId id, String partName, boolean b, Hashtable options)
        throws ResioXcp
    {
        return getResourcePartReader(requester, id, partName, b, options, null);
    }

    /**
     * A part in the format asked for: "xml" converts a stored object to XML, "x-serializable" an XML part to
     * its object; null gives the part as stored. ResioXcp 39 for an unknown resource, 54 for a missing part.
     */
    public ResourceReader getResourcePartReader(Vector requester, ObjectId id, String partName, boolean b,
        Hashtable options, String format) throws ResioXcp
    {
        ResourceInfo ri = getResourceInfo(id);
        String path = ProjectManager.getPathname(id);
        File f = new File(path);
        if (!f.isFile())
            throw new ResioXcp(54, partName + " of " + id);
        byte[] data = null;
        String type = null;
        try
        {
            if (ProjectManager.inZipFormat(path))
            {
                try (ZipFile zip = new ZipFile(f))
                {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
                    {
                        ZipEntry ze = e.nextElement();
                        if (ze.getName().equalsIgnoreCase(partName))
                        {
                            data = zip.getInputStream(ze).readAllBytes();
                            type = ze.getComment();
                        }
                    }
                }
            }
            else if ("cmap".equalsIgnoreCase(partName))
            {
                data = Files.readAllBytes(f.toPath());
                type = ri.getResourceMIMETypeRef().toString();
            }
            if (data == null)
                throw new ResioXcp(54, partName + " of " + id);
            String other = MIMETypeFileInfoMapper.switchContentType(type);
            if (other != null && type != null)
            {
                boolean isXML = type.endsWith("xml");
                if ("xml".equals(format) && !isXML)
                {
                    data = toXML(partName, new ResourceReader(ri, type, data).readResource(), id);
                    type = other;
                }
                else if ("x-serializable".equals(format) && isXML && !"cmap".equalsIgnoreCase(partName))
                {
                    data = toObject(partName, data, id);
                    type = other;
                }
            }
        }
        catch (ResioXcp x)
        {
            throw x;
        }
        catch (Exception e)
        {
            throw new ResioXcp(38, e);
        }
        return new ResourceReader(ri, type, data);
    }

    /** The XML of a stored part object. */
    private static byte[] toXML(String partName, Object o, ObjectId id) throws Exception
    {
        if (o instanceof ConceptMap)
            return CXLExporter.getEncodedBytes((ConceptMap) o);
        OMElement root;
        if (o instanceof Annotations)
            root = AnnotationsXMLHelper.toXML((Annotations) o);
        else if (o instanceof DTLinksPart)
            root = DTLinksPartXMLHelper.toXML((DTLinksPart) o);
        else if (o instanceof PresentationList)
            root = PresentationXMLHelper.toXML((PresentationList) o, null, null);
        else if (o instanceof SoupClient)
            root = SoupClientXMLHelper.toXML((SoupClient) o);
        else
            throw new IOException("no XML form for part " + partName);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLHelper.saveXML(root, bos, true);
        return bos.toByteArray();
    }

    /** The serialized object of a part stored as XML. */
    private static byte[] toObject(String partName, byte[] xml, ObjectId id) throws Exception
    {
        OMElement root = XMLHelper.loadXML(new ByteArrayInputStream(xml));
        Object o;
        if (partName.equalsIgnoreCase("Annotations"))
            o = AnnotationsXMLHelper.fromXML(root);
        else if (partName.equalsIgnoreCase("DiscussionThreadInfo"))
            o = DTLinksPartXMLHelper.fromXML(root, id);
        else if (partName.equalsIgnoreCase("presentation"))
            o = PresentationXMLHelper.fromXML(root);
        else if (partName.equalsIgnoreCase("soup_client_part"))
            o = SoupClientXMLHelper.fromXML(root);
        else
            return xml;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos))
        {
            oos.writeObject(o);
        }
        return bos.toByteArray();
    }

    /** The entries of a zip file, with their comments (the parts' content types). */
    public Vector<ZipEntry> getZipEntries(String zipPathname) throws IOException
    {
        Vector<ZipEntry> v = new Vector<ZipEntry>();
        try (ZipFile zip = new ZipFile(zipPathname))
        {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
                v.add(e.nextElement());
        }
        return v;
    }

    /** Deletes a folder, everything in it, and its entry in its parent. */
    public void deleteFolder(ObjectId folderId) throws ResioXcp
    {
        ObjectId parentId = ProjectManager.getParentId(folderId);
        if (parentId == null)
            throw new ResioXcp(100, "the root folder cannot be deleted");
        deleteTree(new File(ProjectManager.getPathname(folderId)));
        ProjectManager.deleteResourceInfoFromFolder(parentId, folderId);
        ProjectManager.deleteResourceEntry(folderId);
    }

    private static void deleteTree(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    /** Deletes a resource's file, thumbnail and entry in the folder. */
    public void deleteResourceFromFolder(ObjectId folderId, ObjectId resourceId, ObjectId otherId, boolean flag)
        throws ResioXcp
    {
        ResourceInfo ri = getResourceInfo(resourceId);
        if (ProjectManager.isFolder(resourceId))
        {
            deleteFolder(resourceId);
            return;
        }
        String path = ProjectManager.getPathname(resourceId);
        File f = new File(path);
        if (f.exists() && !f.delete())
            throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, "cannot delete " + path);
        if (ri.get(ResourceInfo.THUMBNAIL_KEY) != null)
            new File(f.getParentFile(), (String) ri.get(ResourceInfo.THUMBNAIL_KEY)).delete();
        ProjectManager.deleteResourceInfoFromFolder(folderId, resourceId);
        ProjectManager.deleteResourceEntry(resourceId);
    }

    public void deleteResourceFromFolder(ObjectId resourceId) throws ResioXcp
    {
        deleteResourceFromFolder(ProjectManager.getParentId(resourceId), resourceId, null, false);
    }

    /** Stores newInfo as the info of the resource (its id stays). */
    public void setResourceInfo(ObjectId resourceId, ObjectId newInfoPath, ResourceInfo newInfo, ObjectId destinationFolderId)
        throws ResioXcp
    {
        getResourceInfo(resourceId);
        newInfo.setNewResourceId(resourceId);
        ProjectManager.syncResourceInfo(newInfo);
    }

    /**
     * Copies or moves a resource or folder into the folder, under the info given (a copy's info carries its
     * new id). A resource of the folder it clashes with (conflictId) is replaced, and the result takes its id.
     * Returns the info under the id it now has.
     */
    public ResourceInfo copyOrMoveResource(ObjectId srcId, ObjectId dstFolderId, ResourceInfo info, ObjectId conflictId,
        boolean opass, boolean isCopy) throws ResioXcp
    {
        String srcPath = ProjectManager.getPathname(srcId);
        if (srcPath == null)
            throw new ResioXcp(39, "" + srcId);
        String dstDir = ProjectManager.findPathname(dstFolderId);
        boolean folder = ProjectManager.isFolder(srcId);
        if (folder && (srcId.equals(dstFolderId) || ProjectManager.isChildFolder(srcId, dstFolderId)))
            throw new ResioXcp(100, "a folder cannot go into itself");
        if (conflictId != null && !conflictId.equals(srcId))
        {
            deleteResourceFromFolder(dstFolderId, conflictId, null, false);
            info.setNewResourceId(conflictId);
        }
        File dst = new File(ProjectManager.makePathname(dstDir, info.getFilename()));
        try
        {
            if (isCopy)
            {
                copyTree(new File(srcPath), dst);
                if (folder)
                    ProjectManager.renewIds(dst);
                info.setTimeResourceAddedRef(new ExtDate());
            }
            else
            {
                ObjectId oldParent = ProjectManager.getParentId(srcId);
                Files.move(new File(srcPath).toPath(), dst.toPath());
                ProjectManager.deleteResourceInfoFromFolder(oldParent, srcId);
                ProjectManager.deleteResourceEntry(srcId);
            }
            if (!folder)
                carryThumbnail(new File(srcPath), dst, info, isCopy);
        }
        catch (IOException e)
        {
            throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, e);
        }
        ProjectManager.addResourceInfoToFolder(dstFolderId, info);
        return info;
    }

    /** Copies or moves a resource's thumbnail along with it, named after its new file. */
    private static void carryThumbnail(File srcFile, File dstFile, ResourceInfo info, boolean isCopy)
    {
        String thumb = (String) info.get(ResourceInfo.THUMBNAIL_KEY);
        if (thumb == null)
            return;
        String name = dstFile.getName() + thumb.substring(thumb.lastIndexOf('.'));
        File to = new File(new File(dstFile.getParentFile(), THUMBNAILS_DIR_NAME), name);
        to.getParentFile().mkdirs();
        try
        {
            if (isCopy)
                Files.copy(new File(srcFile.getParentFile(), thumb).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else
                Files.move(new File(srcFile.getParentFile(), thumb).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            info.put(ResourceInfo.THUMBNAIL_KEY, THUMBNAILS_DIR_NAME + "/" + name);
        }
        catch (IOException e)
        {
            info.put(ResourceInfo.THUMBNAIL_KEY, null);
        }
    }

    private static void copyTree(File src, File dst) throws IOException
    {
        if (src.isDirectory())
        {
            dst.mkdirs();
            for (File c : src.listFiles())
                copyTree(c, new File(dst, c.getName()));
        }
        else
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public boolean copyFile(String srcPath, String dstPath)
    {
        try
        {
            Files.copy(new File(srcPath).toPath(), new File(dstPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException e)
        {
            System.out.println("PrivServer::copyFile: " + e);
            return false;
        }
    }

    /** Installs a copy of the image as the resource's thumbnail, in its folder's .cmapthumbs. */
    public void setThumbnail(ResourceInfo ri, String imagePath) throws ResioXcp
    {
        String name = ri.getFilename() + imagePath.substring(Math.max(0, imagePath.lastIndexOf('.')));
        File dir = new File(new File(ProjectManager.getPathname(ri.getResourceId())).getParentFile(), THUMBNAILS_DIR_NAME);
        dir.mkdirs();
        if (!copyFile(imagePath, new File(dir, name).getPath()))
            throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, "cannot install thumbnail " + imagePath);
        recordThumbnail(ri, THUMBNAILS_DIR_NAME + "/" + name);
    }

    /** Installs the empty-cmap thumbnail: a blank white image. */
    public void setEmptyCmapThumbnail(ResourceInfo ri, ObjectId parentFolderId) throws ResioXcp
    {
        File dir = new File(ProjectManager.findPathname(parentFolderId), THUMBNAILS_DIR_NAME);
        dir.mkdirs();
        String name = ri.getFilename() + ".png";
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 128, 128);
        g.dispose();
        try
        {
            ImageIO.write(img, "png", new File(dir, name));
        }
        catch (IOException e)
        {
            throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, e);
        }
        recordThumbnail(ri, THUMBNAILS_DIR_NAME + "/" + name);
    }

    /** Records that the resource has no thumbnail. */
    public void setNullThumbnail(ResourceInfo ri, ObjectId parentFolderId) throws ResioXcp
    {
        recordThumbnail(ri, null);
    }

    private void recordThumbnail(ResourceInfo ri, String relativePath) throws ResioXcp
    {
        ri.put(ResourceInfo.THUMBNAIL_KEY, relativePath);
        ResourceInfo stored = getResourceInfo(ri.getResourceId());
        stored.put(ResourceInfo.THUMBNAIL_KEY, relativePath);
        ProjectManager.syncResourceInfo(stored);
    }

    public void notifyServiceProjectAclModified(ObjectId folderId)
    {
        ResourceService.log("ACL modified: " + folderId, null);
    }

    public void notifyServiceResourceModified(ObjectId folderId, ObjectId resourceId, Hashtable extraInfo)
    {
        ResourceService.log("modified: " + resourceId + " in " + folderId, null);
    }

    public void notifyServiceResourceAdded(ObjectId folderId, ObjectId resourceId, Hashtable extraInfo)
    {
        ResourceService.log("added: " + resourceId + " to " + folderId, null);
    }

    public void notifyServiceResourceDeleted(ObjectId folderId, ObjectId resourceId, boolean isFolder, Hashtable extraInfo)
    {
        ResourceService.log("deleted: " + (isFolder ? "folder " : "") + resourceId + " from " + folderId, null);
    }

    public void notifyServiceResourceDeleted(ObjectId folderId, ObjectId resourceId, Hashtable extraInfo)
    {
        ResourceService.log("deleted: " + resourceId + " from " + folderId + " " + extraInfo.get("logical.operation.info"), null);
    }

    public void notifyServiceResourceReplaced(ObjectId folderId, ObjectId resourceId, Hashtable extraInfo)
    {
        ResourceService.log("replaced: " + resourceId + " in " + folderId, null);
    }

    public void notifyServiceResourceMoved(ObjectId srcFolderId, ObjectId dstFolderId, ObjectId resourceId, Hashtable extraInfo)
    {
        ResourceService.log("moved: " + resourceId + " from " + srcFolderId + " to " + dstFolderId, null);
    }

    public void notifyServiceResourceInfoChanged(ObjectId resourceId, ObjectId newInfoPath, Hashtable extraInfo)
    {
        ResourceService.log("info changed: " + resourceId, null);
    }
}
