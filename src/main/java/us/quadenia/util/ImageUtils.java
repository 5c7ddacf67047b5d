package us.quadenia.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image sizes and scaled JPEG copies, through javax.imageio.
 */
public class ImageUtils
{
    private float _jpegQuality = 75f;

    /** The size of the image in the file, or -1 x -1 when it cannot be read. */
    public static Dimension getDimension(String path)
    {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new File(path)))
        {
            Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
            if (readers != null && readers.hasNext())
            {
                ImageReader reader = readers.next();
                try
                {
                    reader.setInput(iis);
                    return new Dimension(reader.getWidth(0), reader.getHeight(0));
                }
                finally
                {
                    reader.dispose();
                }
            }
        }
        catch (Exception xcp)
        {
        }
        return new Dimension(-1, -1);
    }

    /** The JPEG quality of resize's output, 0 to 100. */
    public void setJPEGQuality(float quality)
    {
        _jpegQuality = quality;
    }

    /**
     * Writes the image read from in as a JPEG that fits in maxWidth x maxHeight. keepAspect keeps its
     * proportions; enlarge lets a smaller image grow to that size. Returns 0 on success, -1 when the
     * image cannot be read or written.
     */
    public int resize(InputStream in, OutputStream out, int maxWidth, int maxHeight, boolean keepAspect, boolean enlarge)
    {
        try
        {
            BufferedImage src = ImageIO.read(in);
            if (src == null)
                return -1;
            double sx = (double) maxWidth / src.getWidth();
            double sy = (double) maxHeight / src.getHeight();
            if (keepAspect)
                sx = sy = Math.min(sx, sy);
            if (!enlarge)
            {
                sx = Math.min(sx, 1.0);
                sy = Math.min(sy, 1.0);
            }
            int w = Math.max(1, (int) Math.round(src.getWidth() * sx));
            int h = Math.max(1, (int) Math.round(src.getHeight() * sy));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            writeJPEG(dst, out, _jpegQuality / 100f);
            return 0;
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
            return -1;
        }
    }

    /** Writes image as a JPEG of the given quality (0 to 1). */
    public static void writeJPEG(BufferedImage image, OutputStream out, float quality) throws java.io.IOException
    {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out))
        {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        finally
        {
            writer.dispose();
        }
    }
}
