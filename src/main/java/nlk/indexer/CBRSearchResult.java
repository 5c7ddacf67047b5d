package nlk.indexer;

import nlk.base.MIMEType;

/**
 * A case found by case-based retrieval. Opening one does nothing.
 */
public class CBRSearchResult extends SearchResult
{
    public CBRSearchResult(String name, String description, float score)
    {
        super(name, description, new MIMEType("x-cmap", "x-storable"), score);
    }

    public String getServer()
    {
        return "";
    }
}
