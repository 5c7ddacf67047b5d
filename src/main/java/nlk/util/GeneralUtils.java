package nlk.util;

import java.awt.Font;

/**
 * Values the windows share.
 */
public class GeneralUtils
{
    public static final Font FONT_TAHOMA_11 = new Font("Tahoma", Font.PLAIN, 11);
}
