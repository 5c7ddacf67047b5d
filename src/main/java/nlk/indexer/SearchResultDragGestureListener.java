package nlk.indexer;

import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;

/**
 * Drags the selected result of a table out as text: a web page's URL, or a resource's name and
 * place.
 */
public class SearchResultDragGestureListener implements DragGestureListener
{
    private ResultTable _table;

    public SearchResultDragGestureListener(ResultTable table)
    {
        _table = table;
    }

    public void dragGestureRecognized(DragGestureEvent dge)
    {
        SearchResult sr = ((ResultTableModel) _table.getModel()).getResult(_table.getSelectedRow());
        if (sr == null)
            return;
        String text = sr instanceof WebSearchResult ? ((WebSearchResult) sr).getUrl()
            : sr.getName() + " (" + sr.getServer() + ")";
        dge.startDrag(DragSource.DefaultCopyDrop, new StringSelection(text));
    }
}
