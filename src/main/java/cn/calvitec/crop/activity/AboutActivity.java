/*
 * Shows the version name of this app's installed package on the about layout.
 */
package cn.calvitec.crop.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import cn.calvitec.crop.R;

/**
 * The app's name and its version from the package info.
 */
public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView versionText = findViewById(R.id.about_version_text_view_id);
        try {
            // versionName is read from the installed package, so it follows the manifest it was
            // built with.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(getString(R.string.about_version_text) + version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AboutActivity", "getPackageInfo", e);
        }
    }
}
