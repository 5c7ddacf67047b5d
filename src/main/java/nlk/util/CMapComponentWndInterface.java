package nlk.util;

/**
 * A window that shows concept maps.
 */
public interface CMapComponentWndInterface
{
    /** The map component that has the focus in the window. */
    CMapComponent getCMapComponentInFocus();
}
