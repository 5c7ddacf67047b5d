package nlk.base;

import java.util.Date;

/**
 * A date as the store keeps it; new ExtDate() is now.
 */
public class ExtDate extends Date
{
    private static final long serialVersionUID = 1L;

    public ExtDate()
    {
        super();
    }

    public ExtDate(long time)
    {
        super(time);
    }
}
