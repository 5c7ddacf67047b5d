package nlk.indexer;

import java.util.Vector;

import nlk.base.MIMEType;

/**
 * A resource found in a store: My Cmaps or a place. The ids are the indexed ones: the server id
 * with every ':' as 'a' (for example "Saxyz"), the folder id and the resource id. A row that only
 * carries a message has all three ids "0".
 */
public class ResourceSearchResult extends SearchResult
{
    private String _sid;
    private String _pid;
    private String _rid;
    private String _server;
    /** What the index holds of the resource: its document, as Lucene writes it. */
    public String _indexData;
    private Vector _conceptResources = new Vector();

    public ResourceSearchResult(String name, String description, MIMEType mimeType, float score,
                                String sid, String pid, String rid, String server, String indexData)
    {
        super(name, description, mimeType, score);
        _sid = sid;
        _pid = pid;
        _rid = rid;
        _server = server == null ? "" : server;
        _indexData = indexData == null ? "" : indexData;
    }

    public static ResourceSearchResult createErrorResult(String title, String detail)
    {
        return new ResourceSearchResult(title, detail, new MIMEType("text", "plain"), 0f,
                                        "0", "0", "0", "", "");
    }

    public String getSid()
    {
        return _sid;
    }

    public String getPid()
    {
        return _pid;
    }

    public String getRid()
    {
        return _rid;
    }

    public String getServer()
    {
        return _server;
    }

    /** The resources attached to the concepts of a found map. */
    public Vector getConceptResources()
    {
        return _conceptResources;
    }

    /** One tab-separated row of a place's answer (see stubs/PlaceServer.java). */
    public String toRow()
    {
        String[] cols = {_sid, _pid, _rid, _mimeType.toString(), _name, _description,
                         Float.toString(_score), _indexData};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cols.length; i++)
            sb.append(i == 0 ? "" : "\t").append(cols[i].replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
        return sb.toString();
    }

    /** The result a row of a place's answer stands for; server names the place. */
    public static ResourceSearchResult fromRow(String row, String server)
    {
        String[] c = row.split("\t", -1);
        int slash = c[3].indexOf('/');
        return new ResourceSearchResult(c[4], c[5], new MIMEType(c[3].substring(0, slash), c[3].substring(slash + 1)),
                                        Float.parseFloat(c[6]), c[0], c[1], c[2], server, c[7]);
    }
}
