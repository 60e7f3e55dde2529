/*
 * Builds and shows the overflow popup below an anchor view; show() inflates the layout, creates
 * the PopupWindow and wires four entries to listeners that each receive this menu. Those listeners
 * read popupWindow to dismiss it and context to start activities, so they rely on show() having
 * set the field first, which it does before attaching them.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calvitec.crop.R;

public class MoreMenu {

    public Context context;
    public View anchor;
    public PopupWindow popupWindow;

    public MoreMenu(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);

        View popupView = inflater.inflate(R.layout.popup_window_layout, null);
        // WRAP_CONTENT sizes the window to the inflated layout, and each call to show() builds a
        // new window that replaces the field.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setContentView(popupView);

        popupWindow.setTouchable(true);
        // 设置点击pop外侧消失，默认为false；在focusable为true时点击外侧始终消失
        popupWindow.setOutsideTouchable(true);
        // The window is given a background drawable because PopupWindow needs one for outside
        // touches to dismiss it on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());


        TextView voutTextView = (TextView) popupView.findViewById(R.id.popup_window_vout_text_view_id);
        TextView joinQqGroupTextView = (TextView) popupView.findViewById(R.id.popup_window_join_qq_text_view_id);
        TextView settingsTextView = (TextView) popupView.findViewById(R.id.popup_window_settings_text_view_id);
        TextView aboutTextView = (TextView) popupView.findViewById(R.id.popup_window_about_text_view_id);

        // Each listener gets this menu rather than the window, so it reaches the popup through the
        // field.
        voutTextView.setOnClickListener(new OpenManageListener(this));
        joinQqGroupTextView.setOnClickListener(new JoinQqGroupListener(this));
        settingsTextView.setOnClickListener(new OpenSettingsListener(this));
        aboutTextView.setOnClickListener(new OpenAboutListener(this));

        //窗口将它的显示在该锚点下
        popupWindow.showAsDropDown(anchor, 0, 30);

    }
}
