/*
 * Shows a radio group preset from the stored default player and writes EXO or VLC back on every
 * change; when whichplayer is unset, the older key "player" is read, and then "EXO".
 */
package com.synolix.thegoattv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.synolix.thegoattv.util.Config;

/** The default player, stored under whichplayer ("EXO" or "VLC"), which home reads. */
public class OtherSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_settings);
        final SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
        RadioGroup group = findViewById(R.id.rbg_default_player);
        group.check(prefs.getString("whichplayer", prefs.getString("player", "EXO")).equals("EXO") ? R.id.rb_exo : R.id.rb_vlc);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked button other than rb_exo stores "VLC".
                prefs.edit().putString("whichplayer", checkedId == R.id.rb_exo ? "EXO" : "VLC").commit();
            }
        });
    }
}
