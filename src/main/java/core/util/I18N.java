package core.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The strings of a module, read from the properties bundle next to its class
 * (for example nlk/indexer/SearchMod.properties). A missing key gives the key itself.
 */
public class I18N
{
    private final Properties _strings = new Properties();

    public I18N(Class<?> moduleClass)
    {
        try (InputStream in = moduleClass.getResourceAsStream(moduleClass.getSimpleName() + ".properties"))
        {
            if (in != null)
                _strings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getString(String key)
    {
        return _strings.getProperty(key, key);
    }
}
