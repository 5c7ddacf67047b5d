package nlk.resio;

/**
 * Keeps track of the read tokens open on resource files. The store reads each part whole, so no token stays
 * open; a write that cannot replace a file reports it here.
 */
public class ResourceTokenManager
{
    private static final ResourceTokenManager _instance = new ResourceTokenManager();

    public static ResourceTokenManager getInstance()
    {
        return _instance;
    }

    public void reportProblemTokensByPathname(String absolutePath)
    {
        ResourceService.log("ResourceTokenManager: a write could not replace " + absolutePath
            + "; no read token is open on it", null);
    }
}
