/*
 * Manage entry of the more menu: it dismisses the shared popup and starts ManageVoutActivity with
 * a "from" extra of "CropActivity"; unlike the about and settings entries, it adds no reorder
 * flag.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import cn.calvitec.crop.activity.ManageVoutActivity;

public class OpenManageListener implements View.OnClickListener {
    public final MoreMenu menu;

    public OpenManageListener(MoreMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        menu.popupWindow.dismiss();
        Intent intent = new Intent(menu.context, ManageVoutActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("from", "CropActivity");
        menu.context.startActivity(intent);
    }
}
