package nlk.base;

import java.awt.Point;

/**
 * A location on the map.
 */
public class ExtPoint extends Point
{
    private static final long serialVersionUID = 1L;

    public ExtPoint(int x, int y)
    {
        super(x, y);
    }
}
