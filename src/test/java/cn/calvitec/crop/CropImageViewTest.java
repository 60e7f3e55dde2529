/*
 * Checks the crop frame the view reports in picture pixels: the default and per-ratio frames, and
 * corner drags stopped by the picture edges, the minimum size and the chosen ratio. It also checks
 * moving the whole frame, and how a seek and a newly picked clip affect the frame.
 */
package cn.calvitec.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.calvitec.crop.activity.CropActivity;
import cn.calvitec.crop.crop.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The crop view of a loaded 640x480 clip, 320x240 on screen: one view pixel is two of the
 * picture's.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

    /**
     * A 3 s clip loaded through Flow; the view sizes checked here make the factor of 2 in drag
     * valid.
     */
    private static CropActivity loaded() throws Exception {
        CropActivity activity = Flow.loaded(Flow.clip("clip", 640, 480, 3));
        assertEquals(320, activity.cropView.getWidth());
        assertEquals(240, activity.cropView.getHeight());
        return activity;
    }

    /**
     * A touch from (x0, y0) to (x1, y1) in picture pixels.
     */
    private static void drag(CropImageView view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The move and the up land on the same end point, so the up adds no further motion.
        float[][] points = {{x0, y0}, {x1, y1}, {x1, y1}};
        for (int i = 0; i < 3; i++) {
            // Picture pixels are halved into view pixels: for example, the picture point (576,
            // 432) is touched at (288, 216).
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], points[i][0] / 2, points[i][1] / 2, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static void assertCrop(CropImageView view, float left, float top, float right, float bottom) {
        assertEquals(new RectF(left, top, right, bottom), view.getActualCropRect());
    }

    @Test
    public void ratioButtonsGiveCentredFrames() throws Exception {
        CropActivity activity = loaded();
        // The default frame is 80% of the picture, centred: 640*0.8 = 512 wide with left
        // (640-512)/2 = 64, and 384 high with top 48.
        assertCrop(activity.cropView, 64, 48, 576, 432);
        // Each ratio keeps 384 high or 512 wide as its limit. 3:4 is 288x384, so left =
        // (640-288)/2 = 176. 16:9 is 512x288, so top = 96. 9:16 is 216x384, so left is 212. 1:1 is
        // 384x384.
        Object[][] cases = {
                {R.id.crop_activity_43_radiobutton_id, new RectF(64, 48, 576, 432)},
                {R.id.crop_activity_34_radiobutton_id, new RectF(176, 48, 464, 432)},
                {R.id.crop_activity_169_radiobutton_id, new RectF(64, 96, 576, 384)},
                {R.id.crop_activity_916_radiobutton_id, new RectF(212, 48, 428, 432)},
                {R.id.crop_activity_11_radiobutton_id, new RectF(128, 48, 512, 432)},
                {R.id.crop_activity_any_radiobutton_id, new RectF(64, 48, 576, 432)}};
        for (Object[] c : cases) {
            activity.findViewById((Integer) c[0]).performClick();
            assertEquals(c[1], activity.cropView.getActualCropRect());
        }
    }

    @Test
    public void cornerDragStopsAtEdgeAndMinimumSize() throws Exception {
        CropImageView view = loaded().cropView;
        drag(view, 576, 432, 900, 700);
        // The corner stops at the picture edge (640, 480) although the drag went past it.
        assertCrop(view, 64, 48, 640, 480);
        drag(view, 64, 48, 320, -50);
        // The top cannot go above 0, though the drag ended at -50.
        assertCrop(view, 320, 0, 640, 480);
        // 120 view pixels at least, 240 of the picture's
        drag(view, 320, 0, 630, 470);
        // The far corner stays at (640, 480), so the dragged one stops at 640-240 = 400 and
        // 480-240 = 240.
        assertCrop(view, 400, 240, 640, 480);
    }

    @Test
    public void cornerDragKeepsRatio() throws Exception {
        CropActivity activity = loaded();
        CropImageView view = activity.cropView;
        activity.findViewById(R.id.crop_activity_169_radiobutton_id).performClick();
        drag(view, 576, 384, 700, 390);
        // At 16:9 the right edge clamps at 640, so the width is 640-64 = 576, the height 576*9/16
        // = 324 and the bottom 96+324 = 420; the drag's own y is overridden.
        assertCrop(view, 64, 96, 640, 420);
        drag(view, 64, 96, 600, 400);
        // A minimum height of 240 at 16:9 needs a width of 240*16/9 = 426.67, giving left
        // 640-426.67 and top 420-240 = 180.
        assertCrop(view, 640 - 426.66666f, 180, 640, 420);
    }

    @Test
    public void dragInsideMovesFrameWithinPicture() throws Exception {
        CropImageView view = loaded().cropView;
        drag(view, 320, 240, 300, 200);
        // Moving by (-20, -40) shifts both corners: 64-20 = 44 and 48-40 = 8.
        assertCrop(view, 44, 8, 556, 392);
        drag(view, 320, 240, 0, 0);
        // A move by (-320, -240) would leave the picture, so the frame stops at (0, 0) and keeps
        // its 512x384 size.
        assertCrop(view, 0, 0, 512, 384);
    }

    @Test
    public void seekKeepsFrameAndNewVideoStartsFree() throws Exception {
        CropActivity activity = loaded();
        activity.findViewById(R.id.crop_activity_11_radiobutton_id).performClick();
        drag(activity.cropView, 320, 240, 400, 240);
        BitmapDrawable first = (BitmapDrawable) activity.cropView.getDrawable();
        // Calls the seek bar's listener directly, as if the user had moved it to 50.
        shadowOf(activity.timeSeekBar).getOnSeekBarChangeListener().onProgressChanged(activity.timeSeekBar, 50, true);
        Flow.idleUntil(() -> activity.cropView.getDrawable() != first);
        assertNotSame(first.getBitmap(), ((BitmapDrawable) activity.cropView.getDrawable()).getBitmap());
        // The 1:1 frame at 128..512, moved right by 80, gives 208..592, and the seek leaves it
        // there.
        assertCrop(activity.cropView, 208, 48, 592, 432);

        activity.onActivityResult(31415, -1, new android.content.Intent().setData(android.net.Uri.fromFile(Flow.clip("clip", 640, 480, 3))));
        Flow.idleUntil(() -> activity.cropView.getDrawable() != first);
        // A newly picked clip goes back to the default frame, even though 1:1 was chosen for the
        // previous one.
        assertCrop(activity.cropView, 64, 48, 576, 432);
    }
}
