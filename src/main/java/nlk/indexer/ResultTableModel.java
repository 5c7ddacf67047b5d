package nlk.indexer;

import java.awt.EventQueue;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import core.util.I18N;

/**
 * The hits of a search, one column, one row a result, shown as a CellTextArea. Rows are appended
 * on the event thread, as they come from the workers.
 */
public class ResultTableModel extends AbstractTableModel
{
    private Vector _results = new Vector();
    private Vector _cells = new Vector();
    private String _columnName = "";

    public ResultTableModel()
    {
    }

    public ResultTableModel(I18N i18n)
    {
        _columnName = i18n.getString("searchTotalFound") + " 0";
    }

    /** Appends the results; from any thread, the rows are added on the event thread. */
    public void addResults(final Vector results)
    {
        if (results.isEmpty())
            return;
        Runnable r = new Runnable()
        {
            public void run()
            {
                int first = _results.size();
                for (int i = 0; i < results.size(); i++)
                {
                    _results.add(results.get(i));
                    _cells.add(new CellTextArea((SearchResult) results.get(i)));
                }
                fireTableRowsInserted(first, _results.size() - 1);
            }
        };
        if (EventQueue.isDispatchThread())
            r.run();
        else
            try { EventQueue.invokeAndWait(r); } catch (Exception e) { e.printStackTrace(); }
    }

    /** The result of a row, or null for a row that does not exist. */
    public SearchResult getResult(int row)
    {
        return row < 0 || row >= _results.size() ? null : (SearchResult) _results.get(row);
    }

    public int getRowCount()
    {
        return _results.size();
    }

    public int getColumnCount()
    {
        return 1;
    }

    public String getColumnName(int col)
    {
        return _columnName;
    }

    public void setColumnName(int col, String name)
    {
        _columnName = name;
        fireTableStructureChanged();
    }

    public Class getColumnClass(int col)
    {
        return CellTextArea.class;
    }

    public Object getValueAt(int row, int col)
    {
        return _cells.get(row);
    }
}
