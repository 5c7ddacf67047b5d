/*
 * Each resource is saved into a freshly opened store, and its ResourceInfo is then polled until
 * the store's thumbnail thread sets THUMBNAIL_KEY. Every thumbnail must fit in 128x128. The empty
 * map's thumbnail need only be a .png, while the rest must start with the bytes setUpTool returns,
 * which is how the imgman run and the fallback run tell their producer apart. user.dir points at a
 * work directory holding the tools and is set back at the end. nlk.server is set before the store
 * opens.
 */
package nlk.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.resio.PrivServer;
import nlk.resio.ResourceHelper;
import nlk.resio.WriteManager;
import nlk.resio.WriteToken;
import nlk.xml.CXLExporter;

/**
 * The thumbnail thread of a server's store (an image, a cmap, an empty cmap, a PDF, a video through ffmpeg), with imgman (stubs/imgman, whose convert writes GIF) in the
 * working directory. ThumbnailFallbackTest runs the same without it.
 */
class ThumbnailTest
{
    @TempDir
    File _dir;

    /** Links imgman into the working directory the generator looks in; returns the first bytes of its thumbnails. */
    String setUpTool(File workDir) throws Exception
    {
        // The stub path is made absolute so that the link resolves from inside the work directory.
        Files.createSymbolicLink(new File(workDir, "imgman").toPath(), Paths.get("stubs/imgman").toAbsolutePath());
        return "GIF8";
    }

    @Test
    void imageAndCmapGetSmallThumbnailsAndAnEmptyCmapTheEmptyOne() throws Exception
    {
        File work = new File(_dir, "work"), store = new File(_dir, "store");
        work.mkdirs();
        String magic = setUpTool(work);
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", work.getPath());
        System.setProperty("nlk.server", "true");
        ObjectId root = PrivServer.openStore(store.getPath());

        File png = new File(_dir, "pic.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        ResourceInfo image = ResourceHelper.saveResource(root, png.getPath(), new FileInputStream(png));
        ConceptMap map = new ConceptMap();
        map.connect(map.addConcept("Sun", 10, 10), map.addConcept("Light", 10, 300));
        ResourceInfo cmap = ResourceHelper.saveResource(root, "sun.cxl", new ByteArrayInputStream(CXLExporter.getEncodedBytes(map)));
        ResourceInfo empty = new ResourceInfo("empty", "", "owner", "creator", new MIMEType("x-cmap/x-storable"));
        // The empty map goes in through WriteManager instead of saveResource; writePart and
        // doneWritingResource both take the token that beginWritingResource returned.
        WriteToken wt = WriteManager.beginWritingResource(root, empty, null);
        WriteManager.writePart(wt, "cmap", "x-cmap/x-storable", new ConceptMap());
        WriteManager.doneWritingResource(wt, new Hashtable());

        File pdf = new File(_dir, "doc.pdf");
        // This is a minimal PDF whose one page has a 400x200 media box, written as plain text.
        Files.writeString(pdf.toPath(), "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]"
            + "/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 400 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n");
        ResourceInfo doc = ResourceHelper.saveResource(root, pdf.getPath(), new FileInputStream(pdf));

        // the generator runs ./ffmpeg of the working directory, which stays set until the thumbnails are made
        Path ffmpeg = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(d -> Paths.get(d, "ffmpeg"))
            .filter(Files::isExecutable).findFirst().get();
        Files.createSymbolicLink(new File(work, "ffmpeg").toPath(), ffmpeg);
        File video = new File(_dir, "clip.m4v");
        // At 320x240, a frame scaled to 128 wide is 240*128/320 = 96 high, which the loop checks.
        assertEquals(0, new ProcessBuilder(ffmpeg.toString(), "-loglevel", "error", "-f", "lavfi", "-i",
            "testsrc=duration=1:size=320x240:rate=10", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start().waitFor());
        ResourceInfo clip = ResourceHelper.saveResource(root, video.getPath(), new FileInputStream(video));

        // a PDF only through imgman: ImageUtils reads no PDF
        for (ResourceInfo ri : magic.equals("GIF8") ? new ResourceInfo[] { image, cmap, empty, doc, clip } : new ResourceInfo[] { image, cmap, empty, clip })
        {
            String thumb = null;
            // Polls at most 300 times, 100 ms apart, so about 30 s per resource; the sleep also
            // runs once after the thumbnail appears.
            for (int i = 0; i < 300 && thumb == null; i++, Thread.sleep(100))
                thumb = (String) PrivServer.getPrivServer().getResourceInfo(ri.getResourceId()).get(ResourceInfo.THUMBNAIL_KEY);
            assertNotNull(thumb, ri.getResourceName());
            // The thumbnail key holds a name relative to the store directory.
            File f = new File(store, thumb);
            BufferedImage img = ImageIO.read(f);
            assertTrue(img.getWidth() <= 128 && img.getHeight() <= 128);
            if (ri == clip)
                assertEquals(96, img.getHeight(), "the frame keeps the video's 4:3");
            // For the empty map only the .png name is checked, not the bytes, in both runs.
            if (ri == empty)
                assertTrue(thumb.endsWith(".png"), thumb);
            else
                assertTrue(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").startsWith(magic), thumb);
        }
        System.setProperty("user.dir", userDir);
    }
}
