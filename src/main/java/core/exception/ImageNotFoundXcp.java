package core.exception;

/**
 * An image that the program loads from its class path is missing.
 */
public class ImageNotFoundXcp extends Exception
{
    public ImageNotFoundXcp(String path)
    {
        super("image not found: " + path);
    }
}
