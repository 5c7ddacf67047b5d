package nlk.indexer;

import java.util.Vector;

import nlk.util.CMapComponent;

/**
 * What one search asks for: the query of each location, the locations chosen and the
 * restrictions, as the search panel builds it.
 */
public class SearchSpec
{
    public String localQuery;
    public String serverQuery;
    public String webQuery;
    public boolean searchLocal;
    public boolean searchServer;
    public boolean searchWeb;
    public String rootWebQuery;
    public String encodedCm;
    public String wsSearchType;
    public boolean restrictSelected;
    /** The server id of each restricted folder. */
    public Vector restrictedLocations;
    /** Localized type labels; empty for all types. */
    public Vector typeRestrictions;
    public boolean typeRestrictSelected;
    public CMapComponent cmc;
}
