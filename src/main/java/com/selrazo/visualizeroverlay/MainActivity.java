/*
 * Checks the overlay and audio recording permissions and moves on to Main2Activity once both are
 * held. Each successful check sets its flag, marks its row with a check icon and calls
 * proceedIfGranted. proceedIfGranted finishes this activity and opens Main2Activity only when both
 * flags are true. Missing permissions are requested at start and from the button, and
 * onRequestPermissionsResult and onResume check them again after the system dialog or settings
 * page returns. Start-up also saves the real screen size to the shared "colors" preferences.
 */
package com.selrazo.visualizeroverlay;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    /**
     * Each flag turns true once its permission is seen granted, and nothing here sets it back to
     * false after onCreate.
     */
    public boolean overlayGranted, audioGranted;
    public TextView overlayText, audioText;

    public void checkOverlayPermission(Context context) {
        final ImageView overlay = findViewById(R.id.imageView2);

        // Without overlay permission, a dialog offers the system overlay page for this package.
        // The grant is picked up in onResume when the user returns, since request code 78 is not
        // handled here.
        if (!android.provider.Settings.canDrawOverlays(context)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setPositiveButton("Grant permissions", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 78);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setMessage("This app requires 'Draw over other apps' & " +
                    "'Record audio' permissions to function");
            dialog.create().show();

        } else {
            overlayGranted = true;
            proceedIfGranted();
            overlay.setImageResource(R.drawable.check);
            overlayText.setText(R.string.granted);
        }

    }

    public void checkAudioPermission(boolean permanentDenial) {

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Request code 12 is matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 12);

            // The rationale check is false both before the first request and after a permanent
            // denial, so the details page opens only when the caller passes true.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);

                intent.setData(uri);

                if (permanentDenial) {
                    startActivityForResult(intent, 13);
                }
            }
        } else {
            audioGranted = true;
            proceedIfGranted();
            ImageView audioPermission = findViewById(R.id.imageView7);
            audioPermission.setImageResource(R.drawable.check);
            audioText.setText(R.string.granted);
        }
    }

    public void proceedIfGranted() {
        if (audioGranted && overlayGranted) {
            Intent intent = new Intent(this, Main2Activity.class);
            // Finishing first keeps this screen off the back stack, so pressing back in
            // Main2Activity does not return here.
            finish();
            startActivity(intent);
        }

    }

    public void infoDialog(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.permi_info);
        dialog.setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_main);

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        // getRealSize includes the system bar areas, so the saved size is the full display in
        // pixels for the current orientation.
        display.getRealSize(size);

        SharedPreferences prefs = getSharedPreferences("colors", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putInt("screenW", size.x);
        prefsEditor.putInt("screenH", size.y);
        prefsEditor.apply();

        overlayGranted = false;
        audioGranted = false;


        audioText = findViewById(R.id.text_overla2);
        overlayText = findViewById(R.id.text_overla);


        Button permissions = findViewById(R.id.permission_button);

        permissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a denial has been answered, a permission denied for good sends the user to
                // the app details page. The startup check passes false and never does.
                checkAudioPermission(getString(R.string.denied).contentEquals(audioText.getText()));

                checkOverlayPermission(MainActivity.this);
            }
        });

        // Audio is checked before overlay, so when both are already granted it is the overlay
        // check that opens Main2Activity.
        checkAudioPermission(false);

        checkOverlayPermission(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // A cancelled request can arrive with empty results, which the length check skips.
        if (requestCode == 12 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                audioGranted = true;
                proceedIfGranted();
                ImageView audioPermission = findViewById(R.id.imageView7);
                audioPermission.setImageResource(R.drawable.check);
                audioText.setText(R.string.granted);
            }else if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                // This denied text is what the button compares against to pass permanentDenial as
                // true on the next press.
                audioText.setText(R.string.denied);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both permissions are checked again on every return to this screen, and either grant can
        // complete the pair and open Main2Activity.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            audioGranted = true;
            proceedIfGranted();
            ImageView audioPermission = findViewById(R.id.imageView7);
            audioPermission.setImageResource(R.drawable.check);
            audioText.setText(R.string.granted);
        }
        if (android.provider.Settings.canDrawOverlays(MainActivity.this)) {
            overlayGranted = true;
            proceedIfGranted();
            ImageView overlay = findViewById(R.id.imageView2);
            overlay.setImageResource(R.drawable.check);
            overlayText.setText(R.string.granted);
        }

    }


}
