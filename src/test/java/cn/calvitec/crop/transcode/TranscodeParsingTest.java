/*
 * Checks two static parsers of Transcode: frame rates given as fractions, and millisecond times
 * read after a key in ffmpeg log lines.
 */
package cn.calvitec.crop.transcode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranscodeParsingTest {

    @Test
    public void frameRateIsRoundedAndUnknownIsZero() {
        assertEquals(25, Transcode.frameRate("25/1"));
        // 30000/1001 is about 29.97 and rounds to 30; 0/0 and null both give 0.
        assertEquals(30, Transcode.frameRate("30000/1001"));
        assertEquals(0, Transcode.frameRate("0/0"));
        assertEquals(0, Transcode.frameRate(null));
    }

    @Test
    public void timesAreReadAfterTheirKey() {
        // 01:02:03.50 is 3600000 + 120000 + 3000 + 500 = 3723500 ms; N/A or an absent key gives 0.
        assertEquals(3723500, Transcode.timeAfter("  Duration: 01:02:03.50, start: 0.000000, bitrate: 139 kb/s", "Duration: "));
        assertEquals(1520, Transcode.timeAfter("frame=   38 fps=0.0 q=28.0 size=0kB time=00:00:01.52 bitrate=0.3kbits/s", "time="));
        assertEquals(0, Transcode.timeAfter("frame=    0 fps=0.0 q=0.0 size=0kB time=N/A bitrate=N/A", "time="));
        assertEquals(0, Transcode.timeAfter("Stream mapping:", "time="));
    }
}
