package cn.calvitec.crop.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's media decoder under Robolectric: metadata and frames come from
 * running Debian's ffprobe and ffmpeg on the file. Listed in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException("no such file: " + path);
        }
        this.path = path;
    }

    /**
     * The descriptor's file, found through /proc/self/fd (needs java.io opened to this class).
     */
    @Implementation
    protected void setDataSource(FileDescriptor fd) {
        try {
            Field descriptor = FileDescriptor.class.getDeclaredField("fd");
            descriptor.setAccessible(true);
            setDataSource(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + descriptor.getInt(fd))).toString());
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 9 duration in ms, 18 width, 19 height, 20 bitrate; null for any other key or when unknown.
     */
    @Implementation
    protected String extractMetadata(int keyCode) {
        String entry;
        // Only these four keys are answered. Any other, such as rotation or frame count, gives
        // null here, while Android reports it when the file has it.
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                entry = "format=duration";
                break;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                entry = "stream=width";
                break;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                entry = "stream=height";
                break;
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                entry = "format=bit_rate";
                break;
            default:
                return null;
        }
        String value = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry, "-of", "default=nw=1:nk=1", path)).trim();
        if (value.isEmpty() || value.equals("N/A")) {
            return null;
        }
        return keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? String.valueOf(Math.round(Double.parseDouble(value) * 1000)) : value;
    }

    /**
     * The frame at timeUs at the video's own size, or null past its end.
     */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        String[] size = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=s=x:p=0", path)).trim().split("x");
        if (size.length != 2) {
            return null;
        }
        int w = Integer.parseInt(size[0]);
        int h = Integer.parseInt(size[1]);
        // option is ignored here, while Android uses it to choose a sync frame or the closest
        // frame near timeUs.
        byte[] rgba = run("ffmpeg", "-v", "error", "-ss", String.valueOf(timeUs / 1e6), "-i", path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgba", "-");
        if (rgba.length < w * h * 4) {
            return null;
        }
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16 | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected void release() {
        path = null;
    }

    @Implementation
    protected void close() {
        path = null;
    }

    private static byte[] run(String... command) {
        List<String> args = Arrays.asList(command);
        try {
            Process process = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            process.waitFor();
            return out.toByteArray();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(args.toString(), e);
        }
    }
}
