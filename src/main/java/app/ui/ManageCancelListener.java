/*
 * Cancel-button handler for the ManageVoutActivity dialog: it logs the click and only dismisses
 * the dialog, leaving the file list and grid as they were, unlike the confirm handler that deletes
 * checked files.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import app.widget.CustomDialog;
import cn.calvitec.crop.activity.ManageVoutActivity;

public class ManageCancelListener implements View.OnClickListener {
    public final ManageVoutActivity activity;
    public final CustomDialog dialog;

    public ManageCancelListener(ManageVoutActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Log.v("ManageVoutActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();
    }
}
