/*
 * Shows a disclaimer screen that can only be left through its Done button. That button saves,
 * under show_disc in the app_settings_pref preferences, whether the screen should be shown again.
 */
package com.tallarel.wallpaperbase.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

import com.tallarel.wallpaperbase.R;

public class DisclaimerActivity extends AppCompatActivity {

    public static final String KEY_SHOW_DISC = "show_disc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.disclaimer_layout);
    }

    public void onDoneClicked(View v) {
        boolean isDontShowAgain = ((CheckBox) findViewById(R.id.show_disc_screen)).isChecked();
        SharedPreferences settings = getSharedPreferences("app_settings_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Stored inverted, so ticking the "don't show again" box saves false.
        editor.putBoolean(KEY_SHOW_DISC, !isDontShowAgain);
        editor.apply();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed, so the screen can only be left through onDoneClicked.
        return ;
    }
}
