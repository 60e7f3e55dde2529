/*
 * Handles the popup choice that keeps the input's size: it closes the popup, sets CropActivity's
 * keepOriginalSize flag and shows its overwrite dialog.
 */
package app.ui;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.crop.activity.CropActivity;

/**
 * Popup choice that keeps the original size. Unlike the resolution choices, it sets only the flag
 * and passes no output size.
 */
public class OriginalSizeListener implements View.OnClickListener {
    public final CropActivity activity;
    public final PopupWindow popupWindow;

    public OriginalSizeListener(CropActivity activity, PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        this.popupWindow.dismiss();
        // The flag is set before showOverwriteDialog runs, so that call already sees keep-original
        // mode.
        this.activity.keepOriginalSize = true;
        CropActivity.showOverwriteDialog(activity);
    }
}
