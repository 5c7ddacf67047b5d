package nlk.indexer;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The table of hits, without a header. Its model is always a ResultTableModel; each row shows three
 * lines.
 */
public class ResultTable extends JTable
{
    public ResultTable()
    {
        super(new ResultTableModel());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setTableHeader(null);
        setRowHeight(3 * getFontMetrics(nlk.util.GeneralUtils.FONT_TAHOMA_11).getHeight() + 6);
    }

    /** A Ctrl-click selects its row as a plain click does: Ctrl+double-click reads the selected row. */
    @Override
    public void changeSelection(int row, int column, boolean toggle, boolean extend)
    {
        super.changeSelection(row, column, false, extend);
    }

    /** Lets a row be dragged out of the table. */
    public void setUpDrag(SearchResultDragGestureListener dgl)
    {
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, dgl);
    }

    /** Empties the table. */
    public void clear()
    {
        setModel(new ResultTableModel());
    }
}
