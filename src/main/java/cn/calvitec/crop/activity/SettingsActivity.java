/*
 * Binds two switches to boolean preferences. Each preference is read once to set its switch and
 * written on every change.
 */
package cn.calvitec.crop.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import cn.calvitec.crop.R;

/**
 * The isVibrator and isKeepScreenOn switches, on by default and saved at once in the
 * CalviTecPreference preferences that CropActivity reads when a transcode finishes.
 */
public class SettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bindSwitch(R.id.settings_vibrator_switch_id, "isVibrator");
        bindSwitch(R.id.settings_keep_screen_on_switch_id, "isKeepScreenOn");
    }

    private void bindSwitch(int id, final String key) {
        // Private mode keeps the preferences file to this app, and both switches share it.
        final SharedPreferences sp = getSharedPreferences("CalviTecPreference", MODE_PRIVATE);
        Switch toggle = findViewById(id);
        // The checked state is set before the listener is attached, so loading the saved value
        // writes nothing back.
        toggle.setChecked(sp.getBoolean(key, true));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // commit writes synchronously, so the value is stored before the handler returns.
                sp.edit().putBoolean(key, isChecked).commit();
            }
        });
    }
}
