/*
 * Handles the accept button of the first-run guide: it closes the dialog, saves that the guide was
 * seen, then starts the storage permission request.
 */
package app.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import cn.calvitec.crop.activity.CropActivity;

/**
 * Accept button of the first-run guide: the guide is not shown again, and the permissions are
 * asked for.
 */
public class GuideAcceptListener implements View.OnClickListener {
    public final CropActivity activity;
    public final SharedPreferences preferences;
    public final Dialog dialog;

    public GuideAcceptListener(CropActivity activity, SharedPreferences preferences, Dialog dialog) {
        this.activity = activity;
        this.preferences = preferences;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // commit writes at once, so the flag is stored before the permission prompt can take over.
        preferences.edit().putBoolean("isAppFirstGuide", false).commit();
        activity.requestStoragePermissions();
    }
}
