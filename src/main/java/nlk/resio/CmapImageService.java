/*
 * Queues each saved map on one background thread, which exports the map to a temporary JPEG,
 * shrinks it to a 128x128 thumbnail and installs that through PrivServer, then clears the map's
 * pending-thumbnail flag in ProjectManager. Maps are handled one at a time in queue order, and the
 * caller never waits.
 */
package nlk.resio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.SimpleCMapComp;

import us.quadenia.util.ImageUtils;

/**
 * The Cmap image service: renders a saved map's image and its thumbnail on a background thread, so the save
 * does not wait, then clears the map's pending-thumbnail flag.
 */
public class CmapImageService
{
    /**
     * A single daemon thread keeps queued maps in order and does not keep the process alive on
     * exit.
     */
    private static final ExecutorService _worker = Executors.newSingleThreadExecutor(r ->
    {
        Thread t = new Thread(r, "CmapImageService");
        t.setDaemon(true);
        return t;
    });

    /** Queues the map of ri (folderId is null when an existing map was overwritten). */
    public static void doImageGeneration(ResourceInfo ri, ObjectId folderId)
    {
        _worker.execute(() -> generate(ri));
    }

    private static void generate(ResourceInfo ri)
    {
        String ME = "CmapImageService::generate: ";
        File image = null, thumb = null;
        try
        {
            image = WriteInfo.createTmpFile("cmapimage", ".jpg");
            thumb = WriteInfo.createTmpFile("cmapthumb", ".jpg");
            SimpleCMapComp.exportMapToImageFile(ResourceHelper.getCmap(ri.getResourceId()), image.getAbsolutePath(), 100, 1.0, true);
            int ret;
            try (InputStream in = new FileInputStream(image); OutputStream out = new FileOutputStream(thumb))
            {
                ret = new ImageUtils().resize(in, out, 128, 128, true, false);
            }
            // Only a resize result of 0 installs the thumbnail; any other code is just logged.
            if (ret == 0)
                PrivServer.getPrivServer().setThumbnail(ri, thumb.getAbsolutePath());
            else
                System.out.println(ME + "No thumbnail for " + ri.getResourceId() + ": resize returned " + ret);
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
        }
        finally
        {
            // This runs even when a step failed: the temporary files are removed and the flag is
            // cleared, so a failed render does not leave the map marked pending; a failure to
            // clear the flag is only printed.
            if (image != null)
                image.delete();
            if (thumb != null)
                thumb.delete();
            try
            {
                ProjectManager.setPendingThumbnail(ri.getResourceId(), false);
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }
        }
    }
}
