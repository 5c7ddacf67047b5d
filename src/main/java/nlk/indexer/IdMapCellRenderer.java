package nlk.indexer;

/**
 * A node of an IdMap's tree: a title, a group or a result. The tree shows its text.
 */
public class IdMapCellRenderer
{
    private String _text;
    private SearchResult _result;

    public IdMapCellRenderer(String text, SearchResult result)
    {
        _text = text;
        _result = result;
    }

    /** The result of a leaf, or null for the title, a group or a row number. */
    public SearchResult getSearchResult()
    {
        return _result;
    }

    public String toString()
    {
        return _text;
    }
}
