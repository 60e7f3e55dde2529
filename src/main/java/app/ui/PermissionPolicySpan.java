/*
 * Makes the permission-notes text of the first-run guide a link that opens a bundled asset page in
 * the help web screen, titled from the app's strings.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import cn.calvitec.crop.R;
import cn.calvitec.crop.activity.CropActivity;

/**
 * The 《权限说明》 link of the first-run guide.
 */
public class PermissionPolicySpan extends ClickableSpan {
    public final CropActivity activity;

    public PermissionPolicySpan(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        CropActivity.startHelpWebActivity(activity, "file:///android_asset/permission.html", activity.getString(R.string.help_permission_title));
    }
}
