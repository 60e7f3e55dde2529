/*
 * Checks FileUtil's path splitting, size formatting and content-provider lookup under Robolectric,
 * each with fixed inputs and expected strings.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void namesSplitAtTheLastDot() {
        // Dots in directory names, and earlier dots in the name itself, are passed over; only the
        // name's last dot separates the type.
        assertEquals("mp4", FileUtil.getFileType("/sdcard/a.b/clip.v2.mp4"));
        assertEquals("clip.v2", FileUtil.getBaseName("/sdcard/a.b/clip.v2.mp4"));
        assertEquals("clip.v2.mp4", FileUtil.getFileName("/sdcard/a.b/clip.v2.mp4"));
        // A name with no dot has an empty type and is its own base name.
        assertEquals("", FileUtil.getFileType("/sdcard/a.b/clip"));
        assertEquals("clip", FileUtil.getBaseName("/sdcard/a.b/clip"));
    }

    @Test
    public void sizesUseTheLargestWholeUnit() {
        assertEquals("1023B", FileUtil.formatFileSize(1023));
        assertEquals("1.00KB", FileUtil.formatFileSize(1024));
        // 1572864 is 1.5 * 1048576, shown with two decimals in MB.
        assertEquals("1.50MB", FileUtil.formatFileSize(1572864));
        assertEquals("3.00GB", FileUtil.formatFileSize(3L << 30));
    }

    @Test
    public void dataColumnOfAnUnknownProviderIsNull() {
        // No provider is registered for the authority nobody, so the lookup yields null.
        assertNull(FileUtil.getDataColumn(RuntimeEnvironment.getApplication(), Uri.parse("content://nobody/video/7"), null, null));
    }
}
