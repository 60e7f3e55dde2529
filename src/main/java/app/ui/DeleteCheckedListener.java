/*
 * Confirm-button handler for the delete dialog of ManageVoutActivity: it closes the dialog,
 * deletes the file of each checked grid item, updates the media store for that path, and refreshes
 * the grid adapter.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import app.util.FileUtil;
import app.widget.CustomDialog;
import cn.calvitec.crop.activity.ManageVoutActivity;

import java.util.Iterator;
import java.util.Map;

public class DeleteCheckedListener implements View.OnClickListener {
    public final ManageVoutActivity activity;
    public final CustomDialog dialog;

    public DeleteCheckedListener(ManageVoutActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Log.v("ManageVoutActivity", "mDialogButtonConfirm onClick");

        dialog.dismiss();
        Iterator<Map<String, Object>> it = activity.fileItems.iterator();
        // Items are removed through the iterator so fileItems can shrink while it is walked; null
        // entries are skipped and stay in the list.
        while (it.hasNext()) {
            Map<String, Object> item = it.next();
            if (item == null) continue;
            Boolean checkBox = (Boolean) item.get("gridview_checkbox");
            if (checkBox) {
                String file_path = (String) item.get("gridview_file_url");
                FileUtil.deleteFile(file_path);
                FileUtil.updateMediaStore(activity, file_path);
                it.remove();
            }
        }
        // A single refresh after the loop redraws the grid without the removed items.
        activity.gridAdapter.notifyDataSetChanged();
    }
}
