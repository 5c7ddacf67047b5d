package nlk.base;

import java.awt.Graphics2D;

/**
 * What entities are measured and drawn with: the graphics of the view, if it has one.
 */
public class DrawingContext
{
    private Graphics2D _graphics;

    public DrawingContext()
    {
    }

    public DrawingContext(Graphics2D g)
    {
        _graphics = g;
    }

    public Graphics2D getGraphics()
    {
        return _graphics;
    }
}
