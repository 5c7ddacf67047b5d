package nlk.util;

import java.io.File;

/** ThumbnailTest without imgman: ImageUtils makes the thumbnails (JPEG data). */
class ThumbnailFallbackTest extends ThumbnailTest
{
    String setUpTool(File workDir)
    {
        return "\u00ff\u00d8";
    }
}
