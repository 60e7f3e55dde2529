/*
 * Handles the popup choice for a 480 output size, switching CropActivity out of keep-original mode
 * and on to the overwrite dialog.
 */
package app.ui;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.crop.activity.CropActivity;

/**
 * Popup choice for a 480 output size. It closes the popup, clears keep-original mode, passes 480,
 * then shows the overwrite dialog.
 */
public class Resolution480Listener implements View.OnClickListener {
    public final CropActivity activity;
    public final PopupWindow popupWindow;

    public Resolution480Listener(CropActivity activity, PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        this.popupWindow.dismiss();
        this.activity.keepOriginalSize = false;
        // The size reaches CropActivity after the flag is cleared and before the dialog, so the
        // dialog runs with both already set.
        CropActivity.updateOutputSize(activity, 480);
        CropActivity.showOverwriteDialog(activity);
    }
}
