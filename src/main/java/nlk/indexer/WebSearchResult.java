/*
 * Holds one page from the web search engine as a text/html search result that keeps its URL and
 * shows its host as the server.
 */
package nlk.indexer;

import java.net.URI;

import nlk.base.MIMEType;

/**
 * A page found by the web search engine.
 */
public class WebSearchResult extends SearchResult
{
    private String _url;
    private String _server;

    public WebSearchResult(String url, String title, String snippet, float score)
    {
        super(title, snippet, new MIMEType("text", "html"), score);
        _url = url;
        String host = null;
        // A URL that URI rejects, or one with no host, leaves host null, so the full URL is shown
        // instead.
        try { host = URI.create(url).getHost(); } catch (IllegalArgumentException e) { }
        _server = host == null ? url : host;
    }

    public String getUrl()
    {
        return _url;
    }

    /** The host of the page. */
    public String getServer()
    {
        return _server;
    }
}
