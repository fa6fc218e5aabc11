/*
 * Shows landscape and fullscreen switches, each written to the shared "colors" preferences as soon
 * as it flips, plus two handlers that open external pages. After each change, sideSplitBar is
 * started again, but only if the launching intent said it was running.
 */
package com.selrazo.visualizeroverlay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

public class Settings extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_settings);

        final SharedPreferences prefs = getSharedPreferences("colors", MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        final boolean fullscreen = prefs.getBoolean("fullscreen", false);
        // Landscape defaults to true and fullscreen to false when neither has been saved.
        final boolean landscape = prefs.getBoolean("landscape", true);

        final Switch landscapeSwitch = findViewById(R.id.switch_land);
        final Switch fullscreenSwitch = findViewById(R.id.switch_full);

        // Set before the listeners are attached, so restoring them neither writes nor restarts.
        landscapeSwitch.setChecked(landscape);
        fullscreenSwitch.setChecked(fullscreen);


        landscapeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean("landscape", isChecked);
                prefsEditor.apply();
                startServiceIfRunning();
            }
        });

        fullscreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean("fullscreen", isChecked);
                prefsEditor.apply();
                startServiceIfRunning();
            }
        });
    }

    public void startServiceIfRunning() {
        // The flag comes from the launching intent, so a service turned on or off after this
        // screen opened is not reflected.
        boolean wasRunning = getIntent().getBooleanExtra("running", false);
        if (wasRunning) {
            Intent intent = new Intent(getApplicationContext(), sideSplitBar.class);
            startService(intent);
        }
    }

    public void privacyPolicy(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://docs.example/privacy-policy"));

        startActivity(intent);

    }

    public void sendEmail(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag starts the viewer in a new task, and the target URI is decoded from
        // Base64 at run time.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(new String(Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT))));
        startActivity(intent);
    }
}
