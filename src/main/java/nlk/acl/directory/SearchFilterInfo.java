package nlk.acl.directory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a directory can be searched on: the attributes a SearchFilter may name.
 */
public class SearchFilterInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<String> _attributes;

    public SearchFilterInfo(Collection<String> attributes)
    {
        _attributes = new ArrayList<String>(attributes);
    }

    public List<String> getAttributes()
    {
        return _attributes;
    }
}
