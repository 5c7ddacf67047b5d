/*
 * Builds two exports of a map: a UTF-8 HTML page with its title, description, preview image and
 * concept labels, and a temporary JPEG of the map as drawn by a component. The page takes the
 * image address and its width and height from the job and its component, while the JPEG is drawn
 * by the component passed to genAutHTMLjpeg.
 */
package nlk.htmlexport;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import nlk.base.ConceptMap;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.resio.WriteInfo;
import nlk.util.CMapComponent;

import us.quadenia.util.ImageUtils;

/**
 * The HTML page and JPEG preview that a server stores with each map it saves.
 */
public class HTMLExportMod
{
    /** The page of the map: its title, description, preview image and concepts. */
    public static byte[] genAutHTML(HTMLJobAut job, ConceptMap cmap, ObjectId serverId)
    {
        ResourceInfo ri = cmap.getResourceInfoRef();
        // The title is escaped once and reused in the title element, the heading and the image's
        // alt attribute; with no resource info the fixed label "Concept map" is used.
        String title = escape(ri == null ? "Concept map" : ri.getResourceName());
        // The image size comes from the job's component, not from the component given to
        // genAutHTMLjpeg.
        Dimension size = job._comp.getPreferredSize();
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n");
        html.append("<meta name=\"server\" content=\"").append(escape(String.valueOf(serverId))).append("\">\n");
        html.append("<title>").append(title).append("</title>\n</head>\n<body>\n<h1>").append(title).append("</h1>\n");
        // The description paragraph is written only when the description is non-null and
        // non-empty.
        if (ri != null && ri.getResourceDescription() != null && ri.getResourceDescription().length() > 0)
            html.append("<p>").append(escape(ri.getResourceDescription())).append("</p>\n");
        html.append("<img src=\"").append(escape(job._imageURL)).append("\" width=\"").append(size.width)
            .append("\" height=\"").append(size.height).append("\" alt=\"").append(title).append("\">\n<ul>\n");
        for (Node concept : cmap.getConcepts())
            html.append("<li>").append(escape(concept.getLabel())).append("</li>\n");
        html.append("</ul>\n</body>\n</html>\n");
        // Encoded as UTF-8 to match the charset the page declares in its head.
        return html.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A temp JPEG of the map as comp draws it (the caller deletes it), or null when it cannot be made. */
    public static File genAutHTMLjpeg(HTMLJobAut job, ConceptMap cmap, CMapComponent comp)
    {
        File jpeg = null;
        try
        {
            jpeg = WriteInfo.createTmpFile("htmljpeg", ".jpg");
            try (OutputStream os = new FileOutputStream(jpeg))
            {
                // Drawn at scale 1.0 and written with JPEG quality 0.9.
                ImageUtils.writeJPEG(comp.getMapImage(1.0), os, 0.9f);
            }
            return jpeg;
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
            // jpeg is still null when createTmpFile itself failed; otherwise the partly written
            // file is removed, so a null return leaves no temp file behind.
            if (jpeg != null)
                jpeg.delete();
            return null;
        }
    }

    private static String escape(String s)
    {
        // The ampersand must be replaced first, or the entities added by the later replacements
        // would be escaped again, turning "<" into "&amp;lt;". Single quotes are left as they are,
        // so the attributes written here use double quotes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
