package nlk.indexer;

import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import nlk.util.GeneralUtils;

/**
 * The cell of one result row: its name, its description and where it was found.
 */
public class CellTextArea extends JTextArea
{
    public CellTextArea(SearchResult sr)
    {
        super(sr.getName() + "\n" + sr.getDescription() + "\n" + sr.getServer());
        setFont(GeneralUtils.FONT_TAHOMA_11);
        setLineWrap(true);
        setWrapStyleWord(true);
        setBorder(new EmptyBorder(2, 4, 2, 4));
    }
}
