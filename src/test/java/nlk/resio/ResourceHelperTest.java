package nlk.resio;

import static nlk.resio.StoreTests.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nlk.base.AliasResource;
import nlk.base.ConceptMap;
import nlk.base.ExtIcon;
import nlk.base.ExtInsets;
import nlk.base.GraphicalConceptMap;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.xml.CXLImporter;

/** The server-side calls of ResourceHelper on a store in a temporary folder. */
class ResourceHelperTest
{
    @TempDir
    File dir;

    ObjectId root;

    @BeforeEach
    void open()
    {
        root = PrivServer.openStore(dir.getPath());
    }

    @AfterEach
    void settings()
    {
        System.clearProperty("nlk.saveAsXML");
        System.clearProperty("nlk.verifyXML");
    }

    static String labels(ConceptMap map)
    {
        StringBuilder sb = new StringBuilder();
        for (Node n : map.getNodes())
            sb.append(n.getLabel()).append(' ');
        return sb.toString().trim();
    }

    static byte[] bytes(ResourceInfo ri) throws Exception
    {
        return Files.readAllBytes(new File(ProjectManager.getPathname(ri.getResourceId())).toPath());
    }

    @Test
    void saveResourceStoresCxlAsCmapOtherFilesAsTheyAreAndRefusesAClash() throws Exception
    {
        ResourceInfo cmap = ResourceHelper.saveResource(root, "/x/Sun.cxl", cxl());
        assertEquals("Sun", cmap.getResourceName());
        assertEquals("x-cmap/x-storable", cmap.getResourceMIMETypeRef().toString());
        assertEquals("x-cmap/x-storable", parts(cmap).get("cmap"));
        assertEquals("Sun Light gives", labels(ResourceHelper.getCmap(cmap.getResourceId())));
        assertEquals(root, ProjectManager.getParentId(cmap.getResourceId()));

        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        ResourceInfo img = ResourceHelper.saveResource(root, "pic.png", new ByteArrayInputStream(png));
        assertEquals("image/png", img.getResourceMIMETypeRef().toString());
        assertArrayEquals(png, bytes(img));
        assertEquals(png.length, ResourceHelper.getResourceInfo(img.getResourceId()).getResourceSize());
        assertEquals(37, code(() -> ResourceHelper.saveResource(root, "PIC.png", new ByteArrayInputStream(png))));

        // the caller's type counts, not the file name's
        ByteArrayOutputStream ser = new ByteArrayOutputStream();
        new ObjectOutputStream(ser).writeObject(map());
        ResourceInfo typed = new ResourceInfo("blob", "", "me", "me", new MIMEType("x-cmap", "x-storable"));
        ResourceHelper.saveResource(root, "blob.bin", new ByteArrayInputStream(ser.toByteArray()), typed);
        assertEquals("x-cmap/x-storable", parts(typed).get("cmap"));
        assertEquals("Sun Light gives", labels(ResourceHelper.getCmap(typed.getResourceId())));
    }

    /** A class that no stored map or part holds; counts the times a stream builds one. */
    static class Stranger implements Serializable
    {
        static int built;

        private void readObject(ObjectInputStream in) throws Exception
        {
            in.defaultReadObject();
            built++;
        }
    }

    static byte[] serialized(Object o) throws Exception
    {
        ByteArrayOutputStream ser = new ByteArrayOutputStream();
        new ObjectOutputStream(ser).writeObject(o);
        return ser.toByteArray();
    }

    @Test
    void uploadedSerializedMapsAndPartsBuildOnlyTheModelsClasses() throws Exception
    {
        ConceptMap map = map();
        GraphicalConceptMap g = map.getSelectedGraphicalRepRef();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        Object[] kept = { new ExtInsets(1, 2, 3, 4), new Point(1, 2), new Dimension(3, 4), 5, 1.5f, true, new ExtIcon(png.toByteArray()) };
        for (int i = 0; i < kept.length; i++)
            g.setAttribute("a" + i, kept[i]);
        ResourceInfo typed = new ResourceInfo("styled", "", "me", "me", new MIMEType("x-cmap", "x-storable"));
        ResourceHelper.saveResource(root, "styled.bin", new ByteArrayInputStream(serialized(map)), typed);
        assertEquals(new Dimension(3, 4), ResourceHelper.getCmap(typed.getResourceId()).getSelectedGraphicalRepRef().getAttribute("a2"));

        g.setAttribute("odd", new Stranger());
        ResourceInfo odd = new ResourceInfo("odd", "", "me", "me", new MIMEType("x-cmap", "x-storable"));
        assertThrows(InvalidParameterException.class,
            () -> ResourceHelper.saveResource(root, "odd.bin", new ByteArrayInputStream(serialized(map)), odd));
        // a small cmap part is read to see whether it is a placeholder
        WriteToken t = ResourceHelper.beginCreatingResourceInFolder(root, odd, null);
        ResourceHelper.writePart(t, "cmap", "x-cmap/x-storable", serialized(new Stranger()));
        ResourceHelper.doneSavingResource(t, new Hashtable(), null);
        // a map stored as it came is read through the same filter
        WriteToken asIs = ResourceHelper.beginCreatingResourceInFolder(root, new ResourceInfo("as is", "", "me", "me", new MIMEType("x-cmap", "x-storable")), Boolean.FALSE);
        ResourceHelper.writePart(asIs, "cmap", "x-cmap/x-storable", serialized(map));
        ObjectId stored = ResourceHelper.doneSavingResource(asIs, new Hashtable(), null).getResourceId();
        assertEquals(38, code(() -> ResourceHelper.getCmap(stored)));
        assertEquals(0, Stranger.built);
    }

    @Test
    void savePartStoresEachPartUnderItsTypeAndKeepsTheOthers() throws Exception
    {
        ResourceInfo cmap = ResourceHelper.saveResource(root, "Sun.cxl", cxl());
        String[][] cases = { { "Annotations", "x-annotations/x-storable" },
            { "DiscussionThreadInfo", "x-cmap/x-discussionthread" }, { "presentation", "x-presentation/x-storable" },
            { "soup_client_part", "x-soup/x-storable" }, { "htmltext", "text/html" }, { "htmljpeg", "image/jpg" },
            { "extra", "application/xml" } };
        for (String[] c : cases)
            ResourceHelper.savePart(root, cmap, c[0], new ByteArrayInputStream(("<" + c[0] + "><a>1</a></" + c[0] + ">").getBytes()), false);
        for (String[] c : cases)
            assertEquals(c[1], parts(cmap).get(c[0]), c[0]);
        assertEquals("x-cmap/x-storable", parts(cmap).get("cmap"));
        assertEquals(8, parts(cmap).size());
        String xml = new String(ResourceHelper.getResourcePartInputStream(cmap.getResourceId(), "presentation").readAllBytes());
        assertTrue(xml.contains("<presentation><a>1</a></presentation>"), xml);

        ResourceHelper.savePart(root, cmap, "cmap", cxl(), true);
        assertEquals("application/cmap+xml", parts(cmap).get("cmap"));
        assertEquals("Sun Light gives", labels(ResourceHelper.getCmap(cmap.getResourceId())));
    }

    @Test
    void saveCmapWritesTheMapAndItsAnnotations() throws Exception
    {
        ResourceInfo ri = new ResourceInfo("Notes", "", "me", "me", new MIMEType("text", "plain"));
        String cxl = new String(cxl().readAllBytes(), "UTF-8");
        ResourceHelper.saveCmap(root, ri, cxl, "<all><annotations><note>hi</note></annotations><x/></all>", false);
        assertEquals("{Annotations=x-annotations/x-storable, cmap=x-cmap/x-storable}", parts(ri).toString());
        assertEquals("Sun Light gives", labels(ResourceHelper.getCmap(ri.getResourceId())));
        String notes = new String(ResourceHelper.getResourcePartInputStream(ri.getResourceId(), "Annotations").readAllBytes());
        assertTrue(notes.contains("<note>hi</note>"), notes);
    }

    @Test
    void streamedSaveAppendsPartsAndRefusesBusyAndUnknownTokens() throws Exception
    {
        ResourceInfo ri = new ResourceInfo("notes", "", "me", "me", new MIMEType("text", "plain"));
        WriteToken t = ResourceHelper.beginCreatingResourceInFolder(root, ri, Boolean.FALSE);
        ResourceHelper.writePart(t, "cmap", "text/plain", "ab".getBytes());
        ResourceHelper.writePart(t, "cmap", "text/plain", "cd".getBytes());
        ResourceHelper.doneSavingResource(t, new Hashtable(), new Hashtable());
        assertEquals("abcd", new String(bytes(ri)));
        assertEquals(1, ResourceHelper.getResourceInfo(root).getResourceSize());
        assertEquals(63, code(() -> ResourceHelper.doneSavingResource(t, new Hashtable(), null)));
        assertEquals(63, code(() -> ResourceHelper.writePart(new WriteToken(), "cmap", "text/plain", new byte[1])));

        WriteToken busy = ResourceHelper.beginCreatingResourceInFolder(root, ri, Boolean.FALSE);
        assertEquals(51, code(() -> ResourceHelper.beginCreatingResourceInFolder(root, ri, Boolean.FALSE)));
        ResourceHelper.writePart(busy, "cmap", "text/plain", "new".getBytes());
        ResourceHelper.doneSavingResource(busy, new Hashtable(), null);
        assertEquals("new", new String(bytes(ri)));

        ResourceInfo again = new ResourceInfo("notes", "", "me", "me", new MIMEType("text", "plain"));
        WriteToken r = ResourceHelper.beginReplacingResourceInFolder(again, ri.getResourceId(), Boolean.FALSE);
        ResourceHelper.writePart(r, "cmap", "text/plain", "replaced".getBytes());
        ResourceHelper.doneSavingResource(r, new Hashtable(), null);
        assertEquals(ri.getResourceId(), again.getResourceId());
        assertEquals("replaced", new String(bytes(again)));
    }

    @Test
    void aPartThatCannotBeWrittenFailsTheSave() throws Exception
    {
        ConceptMap unserializable = map();
        unserializable.getSelectedGraphicalRepRef().setAttribute("picture", new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
        WriteToken t = ResourceHelper.beginCreatingResourceInFolder(root, new ResourceInfo("bad", "", "me", "me", new MIMEType("x-cmap", "x-storable")), Boolean.FALSE);
        assertEquals(52, code(() -> WriteManager.writePart(t, "cmap", "x-cmap/x-storable", unserializable)));

        InputStream broken = new InputStream()
        {
            public int read() throws IOException
            {
                throw new IOException("connection reset");
            }
        };
        assertEquals(52, code(() -> ResourceHelper.saveResource(root, "pic.png", broken)));

        // a part whose file is not there when the parts are zipped
        WriteToken z = ResourceHelper.beginCreatingResourceInFolder(root, new ResourceInfo("two", "", "me", "me", new MIMEType("text", "plain")), Boolean.FALSE);
        ResourceHelper.writePart(z, "cmap", "text/plain", "a".getBytes());
        assertEquals(52, code(() -> ResourceHelper.writePart(z, "sub/part", "text/plain", "b".getBytes())));
        assertEquals(53, code(() -> ResourceHelper.doneSavingResource(z, new Hashtable(), null)));
        assertEquals(0, ResourceHelper.getResourceInfo(root).getResourceSize());
    }

    @Test
    void aclIsKeptWithTheFolder() throws Exception
    {
        ResourceInfo f = ResourceHelper.createFolder("ann", "pw", root, folderInfo("F"), null, null);
        assertEquals(perms("admin"), ResourceHelper.getProjectAclInfo(f.getResourceId()).getPermissionsForEntry("ann"));
        assertNotNull(ResourceHelper.getDefaultProjectAclInfo(f.getResourceId()).getPermissionsForEntry("dummy_owner"));
        ProjectAclInfo acl = new ProjectAclInfo();
        acl.addEntry("bob", "pw", perms("read"));
        ResourceHelper.setProjectAclInfo(f.getResourceId(), acl, 0);
        PrivServer.openStore(dir.getPath());
        ProjectAclInfo back = ResourceHelper.getProjectAclInfo(f.getResourceId());
        assertEquals(perms("read"), back.getPermissionsForEntry("bob"));
        assertNull(back.getPermissionsForEntry("ann"));
    }

    @Test
    void readingGivesPartsAsXmlAliasesUrlsAndRefusesUnknownIdsAndParts() throws Exception
    {
        ResourceInfo cmap = ResourceHelper.saveResource(root, "Sun.cxl", cxl());
        ConceptMap fromXml = CXLImporter.getDecodedMap(ResourceHelper.getResourceInputStream(cmap.getResourceId()));
        assertEquals("Sun Light gives", labels(fromXml));
        assertEquals(54, code(() -> ResourceHelper.getResourcePartInputStream(cmap.getResourceId(), "Annotations")));
        assertEquals(39, code(() -> ResourceHelper.getResourceInfo(new ObjectId("nothing"))));
        assertEquals(39, code(() -> ResourceHelper.getCmap(new ObjectId("nothing"))));

        ByteArrayOutputStream ser = new ByteArrayOutputStream();
        new ObjectOutputStream(ser).writeObject(new AliasResource(new ObjectId("S:1"), root, cmap.getResourceId()));
        ResourceInfo alias = ResourceHelper.saveResource(root, "Sun.alias", new ByteArrayInputStream(ser.toByteArray()));
        assertEquals(cmap.getResourceId(), ResourceHelper.getAliasResource(alias.getResourceId()).getTargetResourceIdRef());

        ResourceInfo url = ResourceHelper.saveResource(root, "site.url", new ByteArrayInputStream("http://127.0.0.1/a\nmore".getBytes()));
        assertEquals("http://127.0.0.1/a", ResourceHelper.getDestinationURLFromURLResource(url.getResourceId()));
    }

    @Test
    void copyMoveRenameAndDelete() throws Exception
    {
        ObjectId a = ResourceHelper.createFolder("ann", "pw", root, folderInfo("A"), null, null).getResourceId();
        ObjectId b = ResourceHelper.createFolder("ann", "pw", root, folderInfo("B"), null, null).getResourceId();
        ResourceInfo pic = ResourceHelper.saveResource(a, "pic.png", new ByteArrayInputStream("one".getBytes()));
        ResourceInfo copy = ResourceHelper.copyResource(pic.getResourceId(), b, "pic", false);
        assertNotEquals(pic.getResourceId(), copy.getResourceId());
        assertEquals(b, ProjectManager.getParentId(copy.getResourceId()));
        assertEquals("one", new String(bytes(copy)));

        ResourceInfo sub = ResourceHelper.createFolder("ann", "pw", a, folderInfo("Sub"), null, null);
        ResourceInfo inSub = ResourceHelper.saveResource(sub.getResourceId(), "t.txt", new ByteArrayInputStream("t".getBytes()));
        ResourceInfo subCopy = ResourceHelper.copyResource(sub.getResourceId(), b, "Sub2", false);
        ResourceInfo copied = ProjectManager.getProject(subCopy.getResourceId()).getResourceInfoRefs().nextElement();
        assertNotEquals(inSub.getResourceId(), copied.getResourceId());
        assertEquals("t", new String(bytes(copied)));

        // a move onto a same-named resource replaces it and takes its id
        ResourceInfo moved = ResourceHelper.moveResource(pic.getResourceId(), b, false);
        assertEquals(copy.getResourceId(), moved.getResourceId());
        assertEquals(39, code(() -> ResourceHelper.getResourceInfo(pic.getResourceId())));
        assertEquals(1, ResourceHelper.getResourceInfo(a).getResourceSize());
        assertEquals(2, ResourceHelper.getResourceInfo(b).getResourceSize());
        ResourceHelper.moveResource(sub.getResourceId(), b, false);
        assertEquals(b, ProjectManager.getParentId(sub.getResourceId()));
        assertEquals("t", new String(bytes(inSub)));

        ResourceInfo renamed = (ResourceInfo) moved.clone();
        renamed.setResourceName("photo");
        Hashtable extra = new Hashtable();
        ResourceHelper.setResourceInfo(moved.getResourceId(), null, moved, renamed, extra, null);
        assertEquals("photo", ResourceHelper.getResourceInfo(moved.getResourceId()).getResourceName());
        assertEquals(renamed, extra.get("dst.resource.info"));

        ResourceHelper.deleteResource(b, moved.getResourceId(), false, null, null, false);
        assertFalse(new File(dir, b + "/" + moved.getFilename()).exists());
        ResourceHelper.deleteResource(root, b, true, null, null, false);
        assertEquals(39, code(() -> ResourceHelper.getResourceInfo(inSub.getResourceId())));
        assertEquals(1, ResourceHelper.getResourceInfo(root).getResourceSize());
        assertFalse(new File(dir, b.toString()).exists());
    }

    @Test
    void partsAreConvertedToXmlAndVerifiedWhenTheStoreSavesAsXml() throws Exception
    {
        System.setProperty("nlk.saveAsXML", "true");
        System.setProperty("nlk.verifyXML", "true");
        ResourceInfo cmap = ResourceHelper.saveResource(root, "Sun.cxl", cxl());
        assertEquals("application/cmap+xml", parts(cmap).get("cmap"));
        ResourceInfo typed = (ResourceInfo) cmap.clone();
        typed.setNewResourceId(new ObjectId());
        typed.setResourceName("Other");
        WriteToken t = ResourceHelper.beginCreatingResourceInFolder(root, typed, Boolean.FALSE);
        ByteArrayOutputStream ser = new ByteArrayOutputStream();
        new ObjectOutputStream(ser).writeObject(new nlk.annotate.Annotations("<annotations><n/></annotations>"));
        ResourceHelper.writePart(t, "Annotations", "x-annotations/x-storable", ser.toByteArray());
        ResourceHelper.doneSavingResource(t, new Hashtable(), null);
        assertEquals("application/annotations+xml", parts(typed).get("Annotations"));
        assertEquals("<annotations><n/></annotations>",
            new String(ResourceHelper.getResourcePartInputStream(typed.getResourceId(), "Annotations").readAllBytes()).replaceAll("<\\?.*\\?>\\s*", ""));
        assertEquals("Sun Light gives", labels(ResourceHelper.getCmap(cmap.getResourceId())));

        // XML that does not read back (a vertical tab, a line break pasted from a word processor) is not kept
        ConceptMap tab = map();
        tab.addConcept("one\u000Btwo", 5, 5);
        ResourceInfo kept = new ResourceInfo("Tab", "", "me", "me", new MIMEType("x-cmap", "x-storable"));
        ResourceHelper.saveResource(root, "tab.bin", new ByteArrayInputStream(serialized(tab)), kept);
        assertEquals("x-cmap/x-storable", parts(kept).get("cmap"));
        assertEquals("Sun Light gives one\u000Btwo", labels(ResourceHelper.getCmap(kept.getResourceId())));
    }
}
