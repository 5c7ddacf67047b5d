package nlk.indexer;

import nlk.base.MIMEType;

/**
 * One row of the search results: a resource of a store, a web page or a case.
 */
public abstract class SearchResult
{
    protected String _name;
    protected String _description;
    protected MIMEType _mimeType;
    protected float _score;

    protected SearchResult(String name, String description, MIMEType mimeType, float score)
    {
        _name = name == null ? "" : name;
        _description = description == null ? "" : description;
        _mimeType = mimeType;
        _score = score;
    }

    public String getName()
    {
        return _name;
    }

    public String getDescription()
    {
        return _description;
    }

    public MIMEType getMIMEType()
    {
        return _mimeType;
    }

    public float getScore()
    {
        return _score;
    }

    /** Where the result comes from, as shown in its row. */
    public abstract String getServer();
}
