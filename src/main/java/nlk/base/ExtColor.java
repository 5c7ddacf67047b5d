/*
 * Wraps a java.awt.Color with its alpha kept, so transparency can be tested, and compares colours
 * by their packed ARGB value.
 */
package nlk.base;

import java.awt.Color;
import java.io.Serializable;

/**
 * A colour as the model keeps it: a java.awt.Color that may be transparent (alpha 0).
 */
public class ExtColor extends Color implements Serializable
{
    private static final long serialVersionUID = 1L;

    public ExtColor(Color c)
    {
        super(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    public ExtColor(int r, int g, int b, int a)
    {
        super(r, g, b, a);
    }

    public boolean isTransparent()
    {
        return getAlpha() == 0;
    }

    public boolean equals(Object o)
    {
        // Equal to any Color, not only an ExtColor, with the same ARGB int, so an opaque ExtColor
        // equals new Color(r, g, b).
        return o instanceof Color && ((Color) o).getRGB() == getRGB();
    }

    public int hashCode()
    {
        return getRGB();
    }

    /**
     * Four comma-separated channels, e.g. 255,0,0,0 for a transparent red.
     */
    public String toString()
    {
        return getRed() + "," + getGreen() + "," + getBlue() + "," + getAlpha();
    }
}
