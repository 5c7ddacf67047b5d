package nlk.base;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * An image kept with the map (a background image), with the bytes it was read from.
 */
public class ExtIcon extends ImageIcon
{
    private static final long serialVersionUID = 1L;

    private final byte[] _bytes;

    private final boolean _supported;

    public ExtIcon(byte[] bytes)
    {
        _bytes = bytes;
        BufferedImage img = null;
        try
        {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        }
        catch (IOException e)
        {
        }
        _supported = img != null;
        if (img != null)
            setImage(img);
    }

    /** The bytes of the image file. */
    public byte[] getBytes()
    {
        return _bytes;
    }

    /** True when Java can decode and draw the image. */
    public boolean isImageSupportedByJava()
    {
        return _supported;
    }
}
