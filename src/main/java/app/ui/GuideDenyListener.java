/*
 * Handles the deny button of the first-run guide by closing the dialog and finishing the activity.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import cn.calvitec.crop.activity.CropActivity;

/**
 * Deny button of the first-run guide: the app closes, and the guide shows again next time.
 */
public class GuideDenyListener implements View.OnClickListener {
    public final CropActivity activity;
    public final Dialog dialog;

    public GuideDenyListener(CropActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissing first closes the dialog window before the activity that owns it goes away.
        dialog.dismiss();
        activity.finish();
    }
}
