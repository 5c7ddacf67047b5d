package nlk.indexer;

/**
 * Told of every change of the restrict panel's locations and restrictions.
 */
public interface RestrictPanelListener
{
    void searchChanged(boolean myCmaps, boolean places, boolean web, boolean other, boolean restrict);
}
