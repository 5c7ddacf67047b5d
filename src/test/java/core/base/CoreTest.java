/*
 * Starts the desktop client through Core.main with a store directory, a CXL map and a PNG image.
 * It then checks that the private store's root folder holds both files with their MIME types. It
 * also checks that exactly one showing folder window for that root lists two entries. Windows and
 * the nlk.root property are reset after each run.
 */
package core.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.folderBrowser.FolderBrowserMod;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.xml.CXLExporter;

/** The start of the desktop client. Needs a display (xvfb-run). */
public class CoreTest
{
    /**
     * Disposing every frame and clearing nlk.root keeps windows and settings from one run out of
     * the next test's frame count.
     */
    @AfterEach
    void closeWindows()
    {
        for (Frame f : Frame.getFrames())
            f.dispose();
        System.clearProperty("nlk.root");
    }

    @Test
    void startSavesTheFilesAndShowsMyCmaps(@TempDir Path dir) throws Exception
    {
        ConceptMap map = new ConceptMap();
        map.addConcept("Sun", 20, 20);
        Path cxl = dir.resolve("Sun.cxl");
        // The map is written by CXLExporter, the format CXLImporter reads back.
        Files.write(cxl, CXLExporter.getEncodedBytes(map));
        Path png = dir.resolve("Light.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png.toFile());

        // The store directory comes first, followed by the files to add.
        Core.main(new String[] {dir.resolve("store").toString(), cxl.toString(), png.toString()});

        ObjectId root = PrivServer.getPrivServer().getRootFolderId();
        HashMap<String, String> stored = new HashMap<String, String>();
        // Resource names are collected without their extensions, as the keys Sun and Light show.
        for (Enumeration e = ProjectManager.getProject(root).getResourceInfoRefs(); e.hasMoreElements();)
        {
            ResourceInfo ri = (ResourceInfo) e.nextElement();
            stored.put(ri.getResourceName(), ri.getResourceMIMETypeRef().toString());
        }
        assertEquals("x-cmap/x-storable", stored.get("Sun"));
        assertEquals("image/png", stored.get("Light"));

        int shown = 0;
        // Only folder windows that are showing and bound to the root folder count; the test
        // expects exactly one, listing both files.
        for (Frame f : Frame.getFrames())
            if (f instanceof FolderBrowserMod.FolderWnd && f.isShowing()
                && ((FolderBrowserMod.FolderWnd) f)._folderId.equals(root))
            {
                assertEquals(2, ((FolderBrowserMod.FolderWnd) f)._list.getModel().getSize());
                shown++;
            }
        assertEquals(1, shown);
    }
}
