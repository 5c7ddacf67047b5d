package nlk.resio;

import static nlk.resio.StoreTests.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nlk.base.AliasResource;
import nlk.base.ConceptMap;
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
        ResourceInfo copied = (ResourceInfo) ProjectManager.getProject(subCopy.getResourceId()).getResourceInfoRefs().nextElement();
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
    }
}
