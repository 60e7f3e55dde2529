/*
 * Makes the privacy-policy text of the first-run guide a link that opens a bundled asset page in
 * the help web screen, titled from the app's strings.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import cn.calvitec.crop.R;
import cn.calvitec.crop.activity.CropActivity;

/**
 * The 《隐私政策》 link of the first-run guide.
 */
public class PrivacyPolicySpan extends ClickableSpan {
    public final CropActivity activity;

    public PrivacyPolicySpan(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        CropActivity.startHelpWebActivity(activity, "file:///android_asset/privacy.html", activity.getString(R.string.help_privacy_title));
    }
}
