/*
 * Closes the more-menu popup and asks the system to open a group-join link given as a
 * custom-scheme URI.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class JoinQqGroupListener implements View.OnClickListener {

    public final MoreMenu menu;

    public JoinQqGroupListener(MoreMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        menu.popupWindow.dismiss();

        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + "YOUR_QQ_GROUP_KEY"));
        try {
            // If no installed app handles the URI, the exception is swallowed and the click has no
            // further effect.
            menu.context.startActivity(intent);
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
        }
    }
}
