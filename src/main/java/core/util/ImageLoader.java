package core.util;

import java.net.URL;

import javax.swing.ImageIcon;

import core.exception.ImageNotFoundXcp;

/**
 * Loads images from the class path.
 */
public class ImageLoader
{
    /** The image at path, relative to the requester's class (absolute if it starts with '/'). */
    public static ImageIcon getImageAsImageIcon(Object requester, String path) throws ImageNotFoundXcp
    {
        Class<?> c = requester instanceof Class ? (Class<?>) requester : requester.getClass();
        URL url = c.getResource(path);
        if (url == null)
            throw new ImageNotFoundXcp(path);
        return new ImageIcon(url);
    }
}
