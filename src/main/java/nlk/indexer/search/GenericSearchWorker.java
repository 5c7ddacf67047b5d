package nlk.indexer.search;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import core.util.I18N;

import nlk.indexer.CMIndex;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.ResultTableModel;
import nlk.indexer.WebSearchResult;
import nlk.util.ServerList;

/**
 * Searches one location: My Cmaps through its CMIndex, a place through its search request, or the
 * web through the search engine at nlk.webSearch.url. Each start fetches one batch of results on its
 * own thread; they reach the hits table when the search panel asks for an update. The status is 0
 * before the fetch, 1 while fetching or while results wait to be shown, and then DONE, STOPPED or
 * FAILED. A failure is shown as an error row, a search that finds nothing as a "no results" row.
 */
public class GenericSearchWorker implements Runnable
{
    public static final int LOCAL = 0;
    public static final int SERVER = 1;
    public static final int WEB = 2;
    public static final int DONE = 2;
    public static final int STOPPED = 3;
    public static final int FAILED = 4;
    public static final int BATCH = 20;
    static final String[] STATUS_TEXT = {"waiting", "searching", "done", "stopped", "failed"};

    /** Rows of the current search that are not hits: error and "no results" rows. */
    private static int _resultTotalCorrection = 0;

    private int _kind;
    private String _siteName;
    private String _url;
    private String _query;
    private ResultTableModel _hits;
    private I18N _i18n;
    private volatile int _status = 0;
    private int _start = 0;
    private int _total = 0;
    private int _shown = 0;
    private boolean _fetched = false;
    private boolean _lastRows = false;
    private long _fetchedAt;
    private boolean _noteShown = false;
    private boolean _updateNeeded = false;
    private String _error = null;
    private Vector _pending = new Vector();

    public GenericSearchWorker(int kind, String siteName, String url, String query, ResultTableModel hits, I18N i18n)
    {
        _kind = kind;
        _siteName = siteName;
        _url = url;
        _query = query;
        _hits = hits;
        _i18n = i18n;
    }

    public static int getResultTotalCorrection()
    {
        return _resultTotalCorrection;
    }

    static void resetResultTotalCorrection()
    {
        _resultTotalCorrection = 0;
    }

    /** Fetches the current batch on a new thread. */
    synchronized void start()
    {
        _status = 0;
        _fetched = _lastRows = _noteShown = false;
        _error = null;
        Thread t = new Thread(this, "SearchWorker-" + _siteName);
        t.setDaemon(true);
        t.start();
    }

    public void run()
    {
        Vector found = new Vector();
        String error = null;
        if (_status == 0)
            _status = 1;
        try
        {
            _total = fetch(found);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            error = e.toString();
        }
        Vector rows = null;
        synchronized (this)
        {
            _pending.addAll(found);
            _error = error;
            _fetched = true;
            _fetchedAt = System.currentTimeMillis();
            if (_updateNeeded)
                rows = takeRows();
        }
        show(rows);
    }

    private int fetch(Vector found) throws Exception
    {
        if (_query == null || _query.trim().length() == 0)
            return 0;
        if (_kind == LOCAL)
        {
            CMIndex index = CMIndex.getLocalIndex();
            if (_start == 0)
                index.indexStore();
            return index.search(_query, _start, BATCH, found, _siteName);
        }
        if (_url == null)
            throw new java.io.IOException(_kind == WEB ? "nlk.webSearch.url is not set" : "the place has no URL");
        String q = URLEncoder.encode(_query, StandardCharsets.UTF_8);
        String url = _kind == WEB ? _url + (_url.indexOf('?') < 0 ? "?" : "&") + "q=" + q + "&start=" + _start
            : _url + "/search?q=" + q + "&start=" + _start;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(ServerList.openPlace(url).getInputStream(),
                                                                          StandardCharsets.UTF_8)))
        {
            int total = Integer.parseInt(in.readLine().trim());
            for (String row = in.readLine(); row != null; row = in.readLine())
            {
                if (row.length() == 0)
                    continue;
                if (_kind == SERVER)
                    found.add(ResourceSearchResult.fromRow(row, _siteName));
                else
                {
                    String[] c = row.split("\t", -1);
                    found.add(new WebSearchResult(c[0], c[1], c[2], 1f - (float) (_start + found.size()) / Math.max(total, 1)));
                }
            }
            return total;
        }
    }

    /**
     * Takes the waiting results; once the fetch is over, with the row that tells of a failure or of
     * no results. Called holding the lock; the rows are shown without it (the table waits for the
     * event thread).
     */
    private Vector takeRows()
    {
        if (_status > 1 || _lastRows)
            return null;
        Vector rows = new Vector(_pending);
        _pending.clear();
        if (_fetched)
        {
            ResourceSearchResult note = null;
            if (_query == null || _query.trim().length() == 0)
                note = ResourceSearchResult.createErrorResult(_i18n.getString("empQuery"), _i18n.getString("empQuery2"));
            else if (_error != null)
                note = ResourceSearchResult.createErrorResult(_i18n.getString("conerror"),
                                                              _i18n.getString("conerror2") + " " + _siteName + ": " + _error);
            else if (_shown + rows.size() == 0)
                note = ResourceSearchResult.createErrorResult(_i18n.getString(
                    new String[] {"noLocalResults", "noPlacesResults", "noWebResults"}[_kind]), _siteName);
            if (note != null)
            {
                rows.add(note);
                _resultTotalCorrection++;
                _noteShown = true;
            }
            _lastRows = true;
        }
        _shown += rows.size();
        return rows;
    }

    /** Adds the rows to the hits table; after the last ones the worker is done. */
    private void show(Vector rows)
    {
        if (rows == null)
            return;
        _hits.addResults(rows);
        synchronized (this)
        {
            if (_lastRows && _status <= 1)
                _status = _error != null ? FAILED : DONE;
        }
    }

    public int getStatus()
    {
        return _status;
    }

    public String getStatusText()
    {
        return STATUS_TEXT[_status] + (_error != null ? ": " + _error : "");
    }

    /** true asks the worker to show the results it has; false, to show no more. */
    public void setUpdateNeeded(boolean b)
    {
        Vector rows = null;
        synchronized (this)
        {
            _updateNeeded = b;
            if (b)
                rows = takeRows();
        }
        show(rows);
    }

    public String getSiteName()
    {
        return _siteName;
    }

    /** When the worker had its last results (ms). */
    long getFetchedAt()
    {
        return _fetchedAt;
    }

    /** How many results of its site the worker has shown. */
    public int getShownCount()
    {
        return _shown - (_noteShown ? 1 : 0);
    }

    /** Whether the site has results after the batch shown. */
    public boolean moreResultsToGet(String siteName)
    {
        return siteName.equals(_siteName) && _status == DONE && _start + BATCH < _total;
    }

    /** Readies the next batch, shown in hits; false if there is none. */
    synchronized boolean nextBatch(ResultTableModel hits)
    {
        if (!moreResultsToGet(_siteName))
            return false;
        _hits = hits;
        _start += BATCH;
        _shown = 0;
        _updateNeeded = false;
        _status = 0;
        return true;
    }

    synchronized void stop()
    {
        if (_status <= 1)
            _status = STOPPED;
        _pending.clear();
    }
}
