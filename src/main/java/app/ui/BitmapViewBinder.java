/*
 * Lets a SimpleAdapter show Bitmap values in ImageViews; setViewValue binds only an ImageView
 * paired with a Bitmap and leaves every other view and data pair to the adapter's default binding.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import cn.calvitec.crop.activity.ManageVoutActivity;

public class BitmapViewBinder implements SimpleAdapter.ViewBinder {
    public final ManageVoutActivity activity;

    public BitmapViewBinder(ManageVoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        if ((view instanceof ImageView) && (data instanceof Bitmap)) {
            ImageView iv = (ImageView) view;
            Bitmap bm = (Bitmap) data;
            iv.setImageBitmap(bm);
            return true;
        }
        return false;
    }
}
