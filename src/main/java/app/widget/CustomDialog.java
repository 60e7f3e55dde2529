/*
 * A Dialog fixed to one style and layout. Callers fill its title, message and two buttons by
 * looking up the layout's view ids.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;

import cn.calvitec.crop.R;

/**
 * A dialog with a title, a message and cancel/confirm buttons; callers set their texts and
 * listeners after show().
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.MyAlertDialog);
        setContentView(R.layout.custom_dialog);
    }
}
