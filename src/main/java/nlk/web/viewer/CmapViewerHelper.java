package nlk.web.viewer;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Whether a server has the web Cmap viewer, which shows maps without generated HTML pages.
 */
public class CmapViewerHelper
{
    /** True when a GET of serverURL/viewer answers 200; false with no URL or no answer. */
    public static boolean isAvailable(String serverURL)
    {
        if (serverURL == null || serverURL.length() == 0)
            return false;
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverURL.replaceAll("/+$", "") + "/viewer").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try
            {
                return conn.getResponseCode() == 200;
            }
            finally
            {
                conn.disconnect();
            }
        }
        catch (Exception xcp)
        {
            return false;
        }
    }
}
