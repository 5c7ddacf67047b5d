/*
 * Shared fixtures for the resio store tests: a three-node map, its CXL bytes, folder infos,
 * permission vectors, and a reader that lists the parts of a stored resource from its zip file.
 * Tests import these statically and compare the error codes that store calls raise by passing each
 * call to code.
 */
package nlk.resio;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.GraphicalNode;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.xml.CXLExporter;

/** What the store tests share: a small map, its CXL, folder infos, the parts of a stored file. */
class StoreTests
{
    interface Call
    {
        void run() throws Exception;
    }

    /**
     * Fails unless the call throws ResioXcp, then returns that exception's code so a test can
     * compare it with a single number.
     */
    static int code(Call call)
    {
        return assertThrows(ResioXcp.class, call::run).getCode();
    }

    static ConceptMap map()
    {
        ConceptMap map = new ConceptMap();
        GraphicalNode sun = map.addConcept("Sun", 10, 10);
        GraphicalNode light = map.addConcept("Light", 200, 120);
        GraphicalNode gives = map.addLinkingPhrase("gives", 100, 60);
        map.connect(sun, gives);
        map.connect(gives, light);
        // The colour attribute gives the map a value other than the default, so a round trip has
        // an attribute to carry.
        sun.setAttribute("background.color", new ExtColor(Color.YELLOW));
        return map;
    }

    static InputStream cxl() throws Exception
    {
        // A new stream on each call, so every reader starts at the first byte.
        return new ByteArrayInputStream(CXLExporter.getEncodedBytes(map()));
    }

    static ResourceInfo folderInfo(String name)
    {
        return new ResourceInfo(name, "", "me", "me", new MIMEType("x-nlk-project", "x-binary"));
    }

    static Vector<String> perms(String... p)
    {
        Vector<String> v = new Vector<String>();
        for (String s : p)
            v.add(s);
        return v;
    }

    /** The parts of a stored zip resource: name -> content type. */
    static TreeMap<String, String> parts(ResourceInfo ri) throws Exception
    {
        TreeMap<String, String> m = new TreeMap<String, String>();
        try (ZipFile zip = new ZipFile(ProjectManager.getPathname(ri.getResourceId())))
        {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
            {
                ZipEntry ze = e.nextElement();
                // The entry comment is where the part's content type is read from; the TreeMap
                // keeps names sorted, so its toString output is stable.
                m.put(ze.getName(), ze.getComment());
            }
        }
        return m;
    }
}
