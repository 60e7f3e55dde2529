/*
 * Shows the app's name as white 28sp text, centred on the title-bar colour and filling the whole
 * window, then finishes itself 1.5 seconds later.
 */
package cn.calvitec.crop.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import cn.calvitec.crop.R;

/**
 * Shown over CropActivity while a shared video loads; it closes itself after a moment.
 */
public class ScreenSplash extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextSize(28);
        name.setTextColor(Color.WHITE);
        name.setBackgroundResource(R.color.title_bar);
        name.setGravity(Gravity.CENTER);
        setContentView(name);
        // The Handler made here uses the main thread's looper because onCreate runs on it, so
        // finish is called there after 1500 ms; nothing cancels it, so it fires even if the user
        // leaves sooner.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ScreenSplash.this.finish();
            }
        }, 1500);
    }
}
