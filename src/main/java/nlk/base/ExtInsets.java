package nlk.base;

import java.awt.Insets;

/**
 * The padding of a node's text (the "insets" attribute).
 */
public class ExtInsets extends Insets
{
    private static final long serialVersionUID = 1L;

    public ExtInsets(int top, int left, int bottom, int right)
    {
        super(top, left, bottom, right);
    }
}
