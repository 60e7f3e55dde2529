/*
 * Test helpers shared by the activity tests. They make clips with ffmpeg and cache them in one
 * temp directory, run commands and return their merged output, and start CropActivity with the
 * Transcode service bound before feeding it a picked clip as its activity result. start must run
 * first in each test because it also clears FileProvider's cached roots. loaded, choose and
 * idleUntil build on it, waiting up to 60 s for background work.
 */
package cn.calvitec.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import cn.calvitec.crop.activity.CropActivity;
import cn.calvitec.crop.host.Launcher;
import cn.calvitec.crop.transcode.Transcode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * What the tests share: clips made by ffmpeg, and CropActivity started and fed as the phone
 * would.
 */
final class Flow {
    private static File dir;
    /**
     * Controller and service of the latest start, kept static so tests can reach them.
     */
    static ActivityController<CropActivity> controller;
    static Transcode service;

    private Flow() {
    }

    /**
     * A testsrc clip with a sine track, made once per name.
     */
    static File clip(String name, int width, int height, int seconds) throws Exception {
        // One temp directory for the whole test run, made on first use.
        if (dir == null) {
            dir = Files.createTempDirectory("clips").toFile();
        }
        File file = new File(dir, name + ".mp4");
        // Clips are cached by name alone, so a later call with the same name but another size gets
        // the first file. This needs ffmpeg on the PATH.
        if (!file.exists()) {
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds,
                    "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", file.getPath());
        }
        return file;
    }

    static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps a full pipe from blocking the child; the exit
        // code is not checked.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out.trim();
    }

    /**
     * "WxH" of the file's video stream, as ffprobe reads it.
     */
    static String size(String path) throws Exception {
        // csv with separator x and no prefix prints, for example, 640x480.
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=s=x:p=0", path);
    }

    static CropActivity start(Intent intent) {
        // FileProvider keeps its roots in a static cache, while each test gets a new storage root.
        try {
            // Found by field name through reflection; if the field is not found, the test fails
            // with IllegalStateException.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service = Launcher.bindTranscode();
        controller = Robolectric.buildActivity(CropActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * CropActivity with the clip picked through the "prev" button's request, probed and shown.
     */
    static CropActivity loaded(File clip) throws Exception {
        CropActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // 31415 is the request code of the prev button's pick, and -1 is RESULT_OK.
        activity.onActivityResult(31415, -1, new Intent().setData(Uri.fromFile(clip)));
        // Loaded means an output path is set, the probe gave a duration, and the crop frame is not
        // empty.
        idleUntil(() -> activity.outputPath != null && activity.durationMs > 0 && !activity.cropView.getActualCropRect().isEmpty());
        return activity;
    }

    /**
     * Presses transcode, then the popup's entry with that id.
     */
    static PopupWindow choose(CropActivity activity, int entryId) {
        activity.transcodeButton.performClick();
        // The popup the transcode button opened, read as the latest popup the app recorded.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(entryId).performClick();
        return popup;
    }

    /**
     * The intent hands the file on as another app opens it: a content URI with a read grant that
     * reads back the file's bytes.
     */
    static void assertHandsOn(Intent intent, Uri uri, String path) throws Exception {
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()), in.readAllBytes());
        }
    }

    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits up to 60 s; a false result fails the test.
        if (!Launcher.idleUntil(done, 60000)) {
            throw new AssertionError("timed out");
        }
    }
}
