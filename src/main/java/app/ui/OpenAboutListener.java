/*
 * About entry of the more menu: it dismisses the shared popup and starts AboutActivity, where
 * REORDER_TO_FRONT brings an existing instance in the task forward instead of stacking another.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import cn.calvitec.crop.activity.AboutActivity;

public class OpenAboutListener implements View.OnClickListener {
    public final MoreMenu menu;

    public OpenAboutListener(MoreMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        menu.popupWindow.dismiss();
        Intent intent = new Intent(menu.context, AboutActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        menu.context.startActivity(intent);
    }
}
