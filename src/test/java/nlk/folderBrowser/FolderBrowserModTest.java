/*
 * Builds a store in a temporary folder with a cmap in the root and a text file in a subfolder,
 * then drives the folder window the way a user would. Core gets the resource manager and viewer
 * factory modules before FolderBrowserMod is created. The test double-clicks list entries by name
 * and polls for the window each click should open. Every frame is disposed after each test, so
 * later polling cannot pick up windows that are still open.
 */
package nlk.folderBrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import core.base.Core;
import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.resio.PrivServer;
import nlk.resio.ResourceHelper;
import nlk.resourceManager.ResourceManagerMod;
import nlk.resourceViewerFactory.ResourceViewerFactoryMod;
import nlk.xml.CXLExporter;

/** The folder window opens a cmap in a cmap window, a subfolder in a folder window of its own, and a text in the ExternalViewer. */
public class FolderBrowserModTest
{
    @AfterEach
    void closeWindows()
    {
        // Disposes every frame still held, shown or not.
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    /**
     * Sends a synthetic double click to the cell of each entry with that name, 2 pixels inside its
     * bounds; invokeAndWait runs it on the event thread and blocks until it is done.
     */
    private static void doubleClick(JList<ResourceInfo> list, String name) throws Exception
    {
        SwingUtilities.invokeAndWait(() ->
        {
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (list.getModel().getElementAt(i).getResourceName().equals(name))
                {
                    Rectangle r = list.getCellBounds(i, i);
                    // The event has no modifiers, a position relative to the list, a click count
                    // of 2, and is not a popup trigger.
                    list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false));
                }
        });
    }

    /** The showing frame of the class, waiting for it up to 10 s. */
    private static <T> T waitForFrame(Class<T> c, String title) throws Exception
    {
        // 100 tries with 100 ms sleeps make up the 10 s, and null comes back when no showing frame
        // of that class has exactly that title.
        for (int n = 0; n < 100; n++)
        {
            for (Frame f : Frame.getFrames())
                if (c.isInstance(f) && f.isShowing() && f.getTitle().equals(title))
                    return c.cast(f);
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void opensCmapsAndSubfolders(@TempDir Path dir) throws Exception
    {
        ObjectId root = PrivServer.openStore(dir.toString());
        ConceptMap map = new ConceptMap();
        map.addConcept("Sun", 20, 20);
        map.addConcept("Light", 120, 90);
        // The file is saved as Sun.cxl, and the test finds it in the list by the name Sun.
        ResourceHelper.saveResource(root, "Sun.cxl", new ByteArrayInputStream(CXLExporter.getEncodedBytes(map)));
        Vector<String> admin = new Vector<String>();
        admin.add("admin");
        ProjectAclInfo acl = new ProjectAclInfo();
        acl.addEntry("me", "pw", admin);
        ResourceInfo sub = ResourceHelper.createFolder("me", "pw", root,
            new ResourceInfo("Sub", "", "me", "me", new MIMEType("x-nlk-project", "x-binary")), acl, null);
        // The text is saved as notes.txt and is later expected in the list as notes.
        ResourceHelper.saveResource(sub.getResourceId(), "notes.txt", new ByteArrayInputStream("hi".getBytes()));

        Core core = new Core();
        new ResourceManagerMod(core);
        new ResourceViewerFactoryMod(core);
        FolderBrowserMod fb = new FolderBrowserMod(core);
        // Opens the window on the root of this store, addressed by the server's id.
        FolderBrowserMod.FolderWnd wnd = fb.openFolderWnd(PrivServer.getPrivServer().getServerId(), root);

        doubleClick(wnd._list, "Sun");
        ResourceViewerFactoryMod.CMapWnd cmapWnd = waitForFrame(ResourceViewerFactoryMod.CMapWnd.class, "Sun");
        assertNotNull(cmapWnd);
        // The two concepts saved give two graphical nodes.
        assertEquals(2, cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getGraphicalNodes().size());

        doubleClick(wnd._list, "Sub");
        FolderBrowserMod.FolderWnd subWnd = waitForFrame(FolderBrowserMod.FolderWnd.class, "Sub");
        assertNotNull(subWnd);
        // The new window must show the subfolder itself, and its first entry is the text file.
        assertEquals(sub.getResourceId(), subWnd._folderId);
        assertEquals("notes", subWnd._list.getModel().getElementAt(0).getResourceName());

        doubleClick(subWnd._list, "notes");
        assertNotNull(waitForFrame(javax.swing.JFrame.class, "notes"), "any other resource opens in the ExternalViewer");
    }
}
