package nlk.indexer;

import java.util.Vector;

/**
 * Results waiting to be shown, oldest first.
 */
public class ResultQueue extends Vector
{
}
