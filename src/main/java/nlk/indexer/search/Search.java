package nlk.indexer.search;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import core.util.I18N;

import nlk.base.PlaceInfo;
import nlk.indexer.ResultTableModel;
import nlk.indexer.SearchMod;
import nlk.indexer.SearchSpec;
import nlk.util.ServerList;

/**
 * One search: a worker for My Cmaps, one for each place of nlk.places and one for the web, as the
 * spec chooses, all filling one hits table. Next fetches the following batch of the workers that
 * have more (restart, then start again).
 */
public class Search
{
    private Vector _workers = new Vector();
    private Vector _toStart;
    private ResultTableModel _hits;
    private I18N _i18n;
    private long _startTime;
    private long _endTime = -1;

    public Search(SearchSpec ss)
    {
        _i18n = ((SearchMod) SearchMod.getModule()).getI18N();
        _hits = new ResultTableModel();
        if (ss.searchLocal)
            addWorker(GenericSearchWorker.LOCAL, _i18n.getString("MyCMaps"), null, ss.localQuery);
        if (ss.searchServer)
        {
            Vector places = ServerList.getServerList().getPlaces();
            for (int i = 0; i < places.size(); i++)
            {
                PlaceInfo pi = (PlaceInfo) places.get(i);
                addWorker(GenericSearchWorker.SERVER, pi.getName(), pi.getURL(), ss.serverQuery);
            }
        }
        if (ss.searchWeb)
            addWorker(GenericSearchWorker.WEB, _i18n.getString("theWeb"), System.getProperty("nlk.webSearch.url"),
                      ss.webQuery);
        _toStart = new Vector(_workers);
    }

    private void addWorker(int kind, String site, String url, String query)
    {
        _workers.add(new GenericSearchWorker(kind, site, url, query, _hits, _i18n));
    }

    /** Starts the workers of the first batch, or after restart those that have a next one. */
    public void start()
    {
        _startTime = System.currentTimeMillis();
        _endTime = -1;
        GenericSearchWorker.resetResultTotalCorrection();
        for (int i = 0; i < _toStart.size(); i++)
            ((GenericSearchWorker) _toStart.get(i)).start();
        _toStart = new Vector();
    }

    public void stop()
    {
        for (int i = 0; i < _workers.size(); i++)
            ((GenericSearchWorker) _workers.get(i)).stop();
        if (_endTime < 0)
            _endTime = System.currentTimeMillis();
    }

    /** Readies the next batch: a fresh hits table, and the workers whose site has more results. */
    public void restart()
    {
        _hits = new ResultTableModel();
        _toStart = new Vector();
        for (int i = 0; i < _workers.size(); i++)
        {
            GenericSearchWorker w = (GenericSearchWorker) _workers.get(i);
            if (w.nextBatch(_hits))
                _toStart.add(w);
        }
    }

    /** Tells, on the console, which sites the next batch comes from. */
    public void showNextStatus()
    {
        for (int i = 0; i < _workers.size(); i++)
        {
            GenericSearchWorker w = (GenericSearchWorker) _workers.get(i);
            if (w.moreResultsToGet(w.getSiteName()))
                System.out.println("Next results from " + w.getSiteName());
        }
    }

    public Vector getWorkers()
    {
        return _workers;
    }

    public ResultTableModel getHitsTableModel()
    {
        return _hits;
    }

    public boolean isFinished()
    {
        for (int i = 0; i < _workers.size(); i++)
            if (((GenericSearchWorker) _workers.get(i)).getStatus() <= 1)
                return false;
        return true;
    }

    /** Milliseconds from the start until now, until the stop, or until the last worker had its results. */
    public long getElapsedTime()
    {
        long end = _endTime;
        if (end < 0 && isFinished())
            for (int i = 0; i < _workers.size(); i++)
                end = Math.max(end, ((GenericSearchWorker) _workers.get(i)).getFetchedAt());
        return (end < 0 ? System.currentTimeMillis() : end) - _startTime;
    }

    /** One row a worker: its site, its status and how many results it has shown. */
    public TableModel getWorkersTableModel()
    {
        return new AbstractTableModel()
        {
            String[] names = {"Site", "Status", "Results"};

            public int getRowCount()
            {
                return _workers.size();
            }

            public int getColumnCount()
            {
                return 3;
            }

            public String getColumnName(int col)
            {
                return names[col];
            }

            public Object getValueAt(int row, int col)
            {
                GenericSearchWorker w = (GenericSearchWorker) _workers.get(row);
                return col == 0 ? w.getSiteName() : col == 1 ? w.getStatusText() : Integer.valueOf(w.getShownCount());
            }
        };
    }
}
