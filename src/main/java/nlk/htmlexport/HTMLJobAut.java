package nlk.htmlexport;

import nlk.base.ConceptMap;
import nlk.base.ResourceInfo;
import nlk.util.CMapComponent;

/**
 * An automatic HTML export of one map: the map, the component that draws it, and where its page finds
 * the preview image (the resource's "htmljpeg" part).
 */
public class HTMLJobAut
{
    public ConceptMap _cmap;
    public CMapComponent _comp;
    /** The preview image's address, relative to the page. */
    public String _imageURL;

    public HTMLJobAut(ConceptMap cmap, CMapComponent comp)
    {
        _cmap = cmap;
        _comp = comp;
        ResourceInfo ri = cmap.getResourceInfoRef();
        _imageURL = ri == null ? "htmljpeg" : "part?id=" + java.net.URLEncoder.encode(ri.getResourceId().toString(), java.nio.charset.StandardCharsets.UTF_8) + "&part=htmljpeg";
    }
}
