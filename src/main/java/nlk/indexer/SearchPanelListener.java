package nlk.indexer;

/**
 * Told when the search panel's restrict toggle or Close button is clicked.
 */
public interface SearchPanelListener
{
    /** shown is true when the restrict panel should now be visible. */
    void showClicked(boolean shown);

    void closeClicked();
}
