package nlk.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nlk.base.ConceptMap;

import us.quadenia.util.ImageUtils;

/**
 * Map images without a window: a CMapComponent drawing off screen.
 */
public class SimpleCMapComp
{
    /**
     * Writes the map as a JPEG of the given quality (0 to 100) and scale. The drawing is always antialiased
     * on a white page, so the last argument (antialias) changes nothing.
     */
    public static void exportMapToImageFile(ConceptMap cmap, String filePath, int quality, double scale, boolean antialias) throws IOException
    {
        try (OutputStream os = new FileOutputStream(filePath))
        {
            ImageUtils.writeJPEG(new CMapComponent(cmap.getSelectedGraphicalRepRef()).getMapImage(scale), os, quality / 100f);
        }
    }
}
