/*
 * Lets the user pick a crop rectangle over a bitmap. The frame is stored in bitmap pixels, and
 * scale plus the two offsets turn it into view pixels for drawing, while touch points are turned
 * back the other way. The down event decides what is dragged, each move shifts or resizes the
 * frame, and invalidate redraws the dim outside, border, guides and handles.
 */
package cn.calvitec.crop.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture fitted in the view with a crop frame over it. The frame is kept in the
 * bitmap's own pixels; a touch inside it moves it and a touch on a corner handle resizes it,
 * inside the picture, at the mode's ratio and no smaller than the minimum size.
 */
public class CropImageView extends ImageView {

    public enum CropMode {
        /**
         * FREE has ratio 0, which every method reads as no fixed ratio.
         */
        FREE(0, 0), RATIO_4_3(4, 3), RATIO_3_4(3, 4), RATIO_16_9(16, 9), RATIO_9_16(9, 16), SQUARE(1, 1);

        final float ratio;

        CropMode(int width, int height) {
            // The ratio is width over height: RATIO_16_9 gives about 1.78 and RATIO_3_4 gives
            // 0.75.
            this.ratio = height == 0 ? 0 : (float) width / height;
        }
    }

    public enum GuideShowMode {
        SHOW_ON_TOUCH
    }

    private static final int MOVE = 4;
    private static final int NONE = -1;

    /**
     * When set, a new bitmap keeps this frame (in bitmap pixels) instead of getting a new one.
     */
    public RectF savedCropRect;
    private CropMode cropMode = CropMode.FREE;
    private GuideShowMode guideShowMode = GuideShowMode.SHOW_ON_TOUCH;
    private boolean debug;
    /**
     * This size is in view pixels, and resize turns it into bitmap pixels by the current scale.
     */
    private float minFrameSizePx = 50;
    private float handleSizePx;
    private float initialFrameScale = 1f;
    private Bitmap bitmap;
    private final RectF frame = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * What the current touch drags: a corner (0 left-top, 1 right-top, 2 left-bottom,
     * 3 right-bottom), MOVE or NONE.
     */
    private int dragged = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setHandleSizeInDp(12);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        // A mode change always drops the current frame for a fresh one, even when savedCropRect is
        // set.
        newFrame();
    }

    public void setGuideShowMode(GuideShowMode mode) {
        guideShowMode = mode;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setMinFrameSizeInPx(int px) {
        minFrameSizePx = px;
    }

    public void setHandleSizeInDp(int dp) {
        handleSizePx = dp * getResources().getDisplayMetrics().density;
    }

    public void setInitialFrameScale(float scale) {
        initialFrameScale = scale;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        if (savedCropRect != null) {
            // The saved frame is copied as it is and is not refitted to the crop mode.
            frame.set(savedCropRect);
            invalidate();
        } else {
            newFrame();
        }
    }

    /**
     * The frame in the bitmap's pixels; empty while there is no picture.
     */
    public RectF getActualCropRect() {
        return bitmap == null ? new RectF() : new RectF(frame);
    }

    /**
     * The largest frame of the mode's ratio that fits the picture, times the initial scale,
     * centred.
     */
    private void newFrame() {
        if (bitmap == null) {
            frame.setEmpty();
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // For example, a 1920x1080 picture at 4:3 is wider than the ratio, so the width becomes
        // 1440. At scale 0.8 the frame is 1152x864, with left 384 and top 108.
        if (cropMode.ratio > 0 && width / height > cropMode.ratio) {
            width = height * cropMode.ratio;
        } else if (cropMode.ratio > 0) {
            height = width / cropMode.ratio;
        }
        width *= initialFrameScale;
        height *= initialFrameScale;
        float left = (bitmap.getWidth() - width) / 2;
        float top = (bitmap.getHeight() - height) / 2;
        frame.set(left, top, left + width, top + height);
        invalidate();
    }

    /**
     * View pixels per bitmap pixel, as FIT_CENTER draws it.
     */
    private float scale() {
        // The smaller fit wins: a 1920x1080 bitmap in a 1080x1200 view gives 0.5625, so it is
        // drawn 1080x607.5 and centred vertically.
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private float offsetX() {
        return (getWidth() - bitmap.getWidth() * scale()) / 2;
    }

    private float offsetY() {
        return (getHeight() - bitmap.getHeight() * scale()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        float s = scale();
        float x0 = offsetX();
        float y0 = offsetY();
        float left = x0 + frame.left * s;
        float top = y0 + frame.top * s;
        float right = x0 + frame.right * s;
        float bottom = y0 + frame.bottom * s;
        float imageRight = x0 + bitmap.getWidth() * s;
        float imageBottom = y0 + bitmap.getHeight() * s;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // Four strips dim the picture outside the frame: full width above and below, then left and
        // right between top and bottom, so nothing is dimmed twice.
        canvas.drawRect(x0, y0, imageRight, top, paint);
        canvas.drawRect(x0, bottom, imageRight, imageBottom, paint);
        canvas.drawRect(x0, top, left, bottom, paint);
        canvas.drawRect(right, top, imageRight, bottom, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(left, top, right, bottom, paint);
        // The lines at one third and two thirds show only while something is dragged.
        if (dragged != NONE && guideShowMode == GuideShowMode.SHOW_ON_TOUCH) {
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(left + (right - left) * i / 3, top, left + (right - left) * i / 3, bottom, paint);
                canvas.drawLine(left, top + (bottom - top) * i / 3, right, top + (bottom - top) * i / 3, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (int corner = 0; corner < 4; corner++) {
            canvas.drawCircle(corner % 2 == 0 ? left : right, corner < 2 ? top : bottom, handleSizePx / 2, paint);
        }
        if (debug) {
            Log.d("CropImageView", "frame " + frame + ", scale " + s);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        float s = scale();
        // Converts the touch from view pixels to bitmap pixels, the space the frame lives in.
        float x = (event.getX() - offsetX()) / s;
        float y = (event.getY() - offsetY()) / s;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch inside the frame moves it. A handle hit overrides that, and when two
                // handles are in reach, the later corner wins.
                dragged = frame.contains(x, y) ? MOVE : NONE;
                // A handle is hit within twice its size, in view pixels.
                for (int corner = 0; corner < 4; corner++) {
                    float dx = ((corner % 2 == 0 ? frame.left : frame.right) - x) * s;
                    float dy = ((corner < 2 ? frame.top : frame.bottom) - y) * s;
                    // The distance is scaled back to view pixels, so the reach stays fixed on
                    // screen: a 36 px handle reaches 72 px.
                    if (Math.hypot(dx, dy) <= handleSizePx * 2) {
                        dragged = corner;
                    }
                }
                if (dragged == NONE) {
                    // Returning false on the down event leaves the gesture to others, and this
                    // view gets no more events of it.
                    return false;
                }
                // Stops a parent, such as a scrolling container, from taking over the gesture
                // while the frame is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged == MOVE) {
                    // The step is clamped so the frame stays inside the picture: with left at 10,
                    // a step of -30 becomes -10.
                    float dx = Math.max(-frame.left, Math.min(x - lastX, bitmap.getWidth() - frame.right));
                    float dy = Math.max(-frame.top, Math.min(y - lastY, bitmap.getHeight() - frame.bottom));
                    frame.offset(dx, dy);
                } else if (dragged != NONE) {
                    resize(dragged, x, y);
                }
                break;
            default:
                // Up, cancel and any other action end the drag, which also hides the guides.
                dragged = NONE;
                break;
        }
        // These are kept for every event, including the down, so the first move measures from
        // where the touch began.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /**
     * Moves one corner to (x, y) in bitmap pixels while the opposite corner stays, within the
     * picture, at the mode's ratio and at least the minimum size.
     */
    private void resize(int corner, float x, float y) {
        boolean left = corner % 2 == 0;
        boolean top = corner < 2;
        float anchorX = left ? frame.right : frame.left;
        float anchorY = top ? frame.bottom : frame.top;
        float maxWidth = left ? anchorX : bitmap.getWidth() - anchorX;
        float maxHeight = top ? anchorY : bitmap.getHeight() - anchorY;
        // The view-pixel minimum becomes bitmap pixels: 50 at scale 0.5 is 100.
        float min = minFrameSizePx / scale();
        float width = left ? anchorX - x : x - anchorX;
        float height = top ? anchorY - y : y - anchorY;
        float ratio = cropMode.ratio;
        if (ratio == 0) {
            // Each side is clamped to its room, and to the minimum unless the room is smaller. For
            // a 1000x800 bitmap with frame (100,100,500,400), dragging the right-bottom corner to
            // (1200, 50) at scale 0.5 gives 900x100.
            width = Math.max(Math.min(min, maxWidth), Math.min(width, maxWidth));
            height = Math.max(Math.min(min, maxHeight), Math.min(height, maxHeight));
        } else {
            maxWidth = Math.min(maxWidth, maxHeight * ratio);
            // Taking the larger of min and min times ratio keeps both sides at least min: when the
            // ratio is below 1, the height becomes min / ratio.
            float minWidth = Math.min(Math.max(min, min * ratio), maxWidth);
            // Whichever of width or height asks for the bigger frame wins: at 16:9 with width 500
            // and height 400, 400 x 1.78 = 711 is used, and the height stays 400.
            width = Math.max(minWidth, Math.min(Math.max(width, height * ratio), maxWidth));
            height = width / ratio;
        }
        float newLeft = left ? anchorX - width : anchorX;
        float newTop = top ? anchorY - height : anchorY;
        frame.set(newLeft, newTop, newLeft + width, newTop + height);
    }
}
