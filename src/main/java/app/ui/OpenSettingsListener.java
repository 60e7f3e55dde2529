/*
 * Settings entry of the more menu: it dismisses the shared popup and starts SettingsActivity, and
 * REORDER_TO_FRONT brings an instance already in the task forward rather than stacking a new one.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import cn.calvitec.crop.activity.SettingsActivity;

public class OpenSettingsListener implements View.OnClickListener {
    public final MoreMenu menu;

    public OpenSettingsListener(MoreMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        menu.popupWindow.dismiss();
        Intent intent = new Intent(menu.context, SettingsActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        menu.context.startActivity(intent);
    }
}
