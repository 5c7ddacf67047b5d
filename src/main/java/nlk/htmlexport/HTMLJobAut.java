package nlk.htmlexport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import nlk.base.ConceptMap;
import nlk.base.ResourceInfo;
import nlk.util.CMapComponent;

/**
 * An automatic HTML export of one map: the component that draws it, and where its page finds the preview
 * image (the map resource's "htmljpeg" part, as the server's part?id=&part= request gives it).
 */
public class HTMLJobAut
{
    public CMapComponent _comp;
    /** The preview image's address, relative to the page. */
    public String _imageURL;

    public HTMLJobAut(ConceptMap cmap, CMapComponent comp)
    {
        _comp = comp;
        ResourceInfo ri = cmap.getResourceInfoRef();
        _imageURL = ri == null ? "htmljpeg"
            : "part?id=" + URLEncoder.encode(ri.getResourceId().toString(), StandardCharsets.UTF_8) + "&part=htmljpeg";
    }
}
