/*
 * Makes a two-second test video with ffmpeg and links that ffmpeg into the same temporary
 * directory. It then opens a store there and has ThumbnailGenerator.ffmpegTest grab a frame.
 * Exactly one video*.jpg must appear in the store's .temp directory, at the video's full 320x240.
 * The user.dir property is saved and then restored however the grab ends.
 */
package nlk.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nlk.resio.PrivServer;

/** The command line's frame grab, with the real ffmpeg linked beside the video. */
class FrameGrabTest
{
    @TempDir
    File _dir;

    @Test
    void grabsAFrameOfAShortVideo() throws Exception
    {
        // Takes the first executable ffmpeg on PATH; if there is none, get() throws and the test
        // fails before anything is made.
        Path ffmpeg = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(d -> Paths.get(d, "ffmpeg"))
            .filter(Files::isExecutable).findFirst().get();
        File video = new File(_dir, "VIDEO_0.m4v");
        // colour information in the stream line ("yuv420p(tv, bt709, progressive)"), whose commas come before the size
        Process p = new ProcessBuilder(ffmpeg.toString(), "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=10",
            "-pix_fmt", "yuv420p", "-colorspace", "bt709", "-color_primaries", "bt709", "-color_trc", "bt709", video.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        Files.createSymbolicLink(new File(_dir, "ffmpeg").toPath(), ffmpeg);
        File scratch = new File(_dir, "store/.temp");
        PrivServer.openStore(new File(_dir, "store").getPath());
        String userDir = System.getProperty("user.dir");
        try
        {
            // The grab runs in another thread that is abandoned after 60 s, so a hung ffmpeg fails
            // the test instead of stalling the run.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new ThumbnailGenerator(0).ffmpegTest(video.getPath()));
        }
        finally
        {
            System.setProperty("user.dir", userDir);
        }
        // Only names that look like a grabbed frame are counted, so other files the store keeps in
        // .temp don't change the count.
        File[] frames = scratch.listFiles((d, name) -> name.startsWith("video") && name.endsWith(".jpg"));
        assertEquals(1, frames.length);
        BufferedImage frame = ImageIO.read(frames[0]);
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
    }
}
