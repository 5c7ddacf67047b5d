/*
 * Checks which HTML parts a cmap gets when it is saved to a store running in server mode. Each
 * test opens a fresh store in a temporary folder with nlk.server on and thumbnails off. It saves a
 * two-concept map through saveMap and reads named parts back through part. The first test checks
 * the htmltext page and the htmljpeg preview, then saves again with nlk.server.url pointing at a
 * local HTTP server that answers at /viewer. The second test turns on nlk.useCmapImageService and
 * waits for the thumbnail, and properties set inside a test are cleared in finally.
 */
package nlk.htmlexport;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resio.ResourceHelper;
import nlk.xml.CXLExporter;

/** A cmap saved on a server's store keeps its HTML page and JPEG preview. */
class PreviewTest
{
    @TempDir
    File _dir;

    ObjectId _root;

    @BeforeEach
    void serverStore()
    {
        // Both properties are set before openStore opens the store.
        System.setProperty("nlk.server", "true");
        System.setProperty("nlk.generateThumbnails", "false");
        _root = PrivServer.openStore(_dir.getPath());
    }

    ResourceInfo saveMap(String title) throws Exception
    {
        // The title given in the ResourceInfo is expected in the page's title element.
        ConceptMap map = new ConceptMap(new ResourceInfo(title, "", "owner", "creator", new MIMEType("x-cmap/x-storable")));
        map.connect(map.addConcept("Rain", 10, 10), map.addConcept("River", 10, 90));
        return ResourceHelper.saveResource(_root, title + ".cxl", new ByteArrayInputStream(CXLExporter.getEncodedBytes(map)));
    }

    byte[] part(ResourceInfo ri, String name) throws Exception
    {
        // Reads a whole named part of the saved resource into memory, and a missing part surfaces
        // as a ResioXcp, code 54 in these tests.
        return PrivServer.getPrivServer().getResourcePartReader(null, ri.getResourceId(), name, true, null).getInputStream().readAllBytes();
    }

    @Test
    void savedMapHoldsItsPageAndPreviewButNoPageWhenTheViewerAnswers() throws Exception
    {
        ResourceInfo ri = saveMap("Water");
        String html = new String(part(ri, "htmltext"), "UTF-8");
        assertTrue(html.contains("<title>Water</title>") && html.contains("Rain") && html.contains("River"), html);
        // The page refers to the preview through a part URL, with the ampersand escaped for HTML.
        assertTrue(html.contains("part?id=" + ri.getResourceId() + "&amp;part=htmljpeg"), html);
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(part(ri, "htmljpeg")));
        // The JPEG is as wide as the canvas of the map's selected graphical representation.
        assertEquals(ResourceHelper.getCmap(ri.getResourceId()).getSelectedGraphicalRepRef().getCanvasWidth(), jpeg.getWidth());

        HttpServer viewer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under /viewer gets status 200 and, because of the -1 length, no response
        // body.
        viewer.createContext("/viewer", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        viewer.start();
        System.setProperty("nlk.server.url", "http://127.0.0.1:" + viewer.getAddress().getPort() + "/");
        try
        {
            ResourceInfo viewed = saveMap("Ice");
            // With the viewer answering, the saved map has no htmltext part (code 54) but still
            // has its JPEG.
            assertEquals(54, assertThrows(ResioXcp.class, () -> part(viewed, "htmltext")).getCode());
            assertNotNull(ImageIO.read(new ByteArrayInputStream(part(viewed, "htmljpeg"))));
        }
        finally
        {
            System.clearProperty("nlk.server.url");
            viewer.stop(0);
        }
    }

    @Test
    void imageServiceMakesTheThumbnailInsteadOfThePreviewPart() throws Exception
    {
        System.setProperty("nlk.useCmapImageService", "true");
        try
        {
            ResourceInfo ri = saveMap("Snow");
            assertNotNull(part(ri, "htmltext"));
            assertEquals(54, assertThrows(ResioXcp.class, () -> part(ri, "htmljpeg")).getCode());
            String thumb = null;
            // Polls up to 100 times, 100 ms apart, until THUMBNAIL_KEY is set and the thumbnail is
            // no longer pending; the sleep runs in the update clause after each try.
            for (int i = 0; i < 100 && (thumb == null || ProjectManager.isPendingThumbnail(ri.getResourceId())); i++, Thread.sleep(100))
                thumb = (String) PrivServer.getPrivServer().getResourceInfo(ri.getResourceId()).get(ResourceInfo.THUMBNAIL_KEY);
            BufferedImage img = ImageIO.read(new File(_dir, thumb));
            // The thumbnail path is relative to the store folder, and the image fits within 128 by
            // 128.
            assertTrue(img.getWidth() <= 128 && img.getHeight() <= 128);
            assertFalse(ProjectManager.isPendingThumbnail(ri.getResourceId()));
        }
        finally
        {
            System.clearProperty("nlk.useCmapImageService");
        }
    }
}
