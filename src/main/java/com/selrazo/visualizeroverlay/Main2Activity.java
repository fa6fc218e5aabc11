/*
 * Drives the visualizer settings screen, where a pager and arrow buttons choose a style index, and
 * dials, switches and radios tune that style. Every change is written at once to the shared
 * "colors" preferences. Those same preferences hold the screen size saved by MainActivity and are
 * read back at start to fill the controls. serviceIntent targets sideSplitBar, and after each
 * saved change startServiceIfRunning re-sends it only while serviceRunning is true, which the
 * apply switch sets and clears. updateForOption shows, hides or locks control groups to fit the
 * chosen style.
 */
package com.selrazo.visualizeroverlay;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import visualizer.colors.CrollerListener;
import visualizer.colors.InflatingBase;

import com.google.android.material.tabs.TabLayout;

public class Main2Activity extends AppCompatActivity {
    /**
     * option is the chosen style index, kept within 0 to 10 by the arrow buttons and saved as
     * "options". height and gap mirror saved dial values, and the screen sizes come from
     * preferences with defaults of 2030 by 1080.
     */
    public int option, height, gap, screenHeight, screenWidth;
    public Switch cornerSwitch, applySwitch;
    public RadioButton topRadio, bottomRadio;
    public LinearLayout wavesLayout, settingsLayout;
    /**
     * cornerEnabled mirrors the "corner" preference and decides whether the corner dials can be
     * used. serviceRunning tracks whether sideSplitBar is on and gates every restart.
     */
    public boolean cornerEnabled, serviceRunning;
    public Intent serviceIntent;

    /**
     * One editor is shared by all listeners, and each write is followed by apply, which commits to
     * memory at once and to disk in the background.
     */
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences prefs;
    public RadioGroup positionGroup;

    /**
     * cornerSizeSeek and cornerLengthSeek are enabled only for styles that allow corners and only
     * while the corner switch is on.
     */
    public Croller thicknessSeek, cornerSizeSeek, cornerLengthSeek, lengthSeek, gapSeek, densitySeek;
    /**
     * Density is stored as a float preference but rounded when set on its integer dial.
     */
    public float density;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title must be requested before setContentView, or the call throws. The no-limits
        // flag lets the window extend past the screen decorations.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_main2);

        // Every screen of the app reads and writes this one "colors" file, so keys here must match
        // those used by MainActivity and Settings.
        prefs = getSharedPreferences("colors", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        serviceIntent = new Intent(this, sideSplitBar.class);

        serviceRunning = false;

        cornerSwitch = findViewById(R.id.switch1);

        thicknessSeek = findViewById(R.id.seek_thickness);
        cornerSizeSeek = findViewById(R.id.seek_corner1);
        cornerLengthSeek = findViewById(R.id.seek_corner2);
        lengthSeek = findViewById(R.id.seek_length);
        gapSeek = findViewById(R.id.seek_gap);
        densitySeek = findViewById(R.id.seek_density);

        positionGroup = findViewById(R.id.radio_Vpos);

        // This is the real screen size saved by MainActivity at start. The defaults apply only if
        // that was never saved.
        screenHeight = prefs.getInt("screenH", 2030);
        screenWidth = prefs.getInt("screenW", 1080);

        ActivityManager manager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);

        // Scans the running services for one whose class is sideSplitBar, so the apply switch
        // reflects a service left running from an earlier session.
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (sideSplitBar.class.getName().equals(service.service.getClassName())) {
                    serviceRunning = true;
                }
            }
        }

        InflatingBase adapter = new InflatingBase(this);
        final ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        // autoRefresh is off, so the tabs are not rebuilt if the adapter's data changes later.
        tabLayout.setupWithViewPager(viewPager, false);
        TabLayout.OnTabSelectedListener tabChangeListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Jumps without the slide animation. The page listener below then saves and
                // applies the new option.
                viewPager.setCurrentItem(tab.getPosition(), false);
            }
        };
        tabLayout.addOnTabSelectedListener(tabChangeListener);

        option = prefs.getInt("options", 0);
        cornerEnabled = prefs.getBoolean("corner", false);
        int thickness, cornerSize, cornerLength;

        topRadio = findViewById(R.id.radioTop);
        bottomRadio = findViewById(R.id.radioBottom);
        wavesLayout = findViewById(R.id.linear_waves);
        settingsLayout = findViewById(R.id.relative_settings);

        // The saved style is restored before the page listener is attached, so this jump neither
        // re-saves it nor restarts the service.
        viewPager.setCurrentItem(option, false);
        updateForOption(option);

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Swipes and tab taps land here. The new index becomes the option, is saved, reshapes
            // the controls and restarts the running service.
            @Override
            public void onPageSelected(int position) {
                option = position;
                prefsEditor.putInt("options", option);
                prefsEditor.apply();
                updateForOption(option);
                startServiceIfRunning();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(onPageChangeListener);

        ImageButton previous = findViewById(R.id.button_left);
        ImageButton next = findViewById(R.id.button_right);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at 0. At option 0, for example, a press saves 0 again and restarts the
                // service without moving the pager.
                if (option > 0) {
                    option--;
                } else {
                    option = 0;
                }
                prefsEditor.putInt("options", option);
                prefsEditor.apply();
                viewPager.setCurrentItem(option, false);
                updateForOption(option);
                startServiceIfRunning();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at 10, the highest style index that updateForOption handles.
                if (option < 10) {
                    option++;
                } else {
                    option = 10;
                }
                prefsEditor.putInt("options", option);
                prefsEditor.apply();
                viewPager.setCurrentItem(option, false);
                updateForOption(option);
                startServiceIfRunning();
            }
        });

        applySwitch = findViewById(R.id.button_apply);
        // Set before the listener is attached, so the initial state neither starts nor stops the
        // service.
        applySwitch.setChecked(serviceRunning);
        applySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on sets the flag first so startServiceIfRunning passes its check.
                // Turning off stops sideSplitBar, and later changes are then only saved.
                if (isChecked) {
                    serviceRunning = true;
                    startServiceIfRunning();
                } else {
                    serviceRunning = false;
                    stopService(serviceIntent);
                }
            }
        });

        // Saved dial values with their defaults. "corners" and "corners2" are the keys for corner
        // size and corner length.
        thickness = prefs.getInt("thickness", 10);
        cornerSize = prefs.getInt("corners", 10);
        cornerLength = prefs.getInt("corners2", 75);
        height = prefs.getInt("height", 75);
        density = prefs.getFloat("density", 50);
        gap = prefs.getInt("gap", 10);

        // Progress is restored before any listener exists, so these calls write nothing back.
        thicknessSeek.setProgress(thickness);
        cornerSizeSeek.setProgress(cornerSize);
        cornerLengthSeek.setProgress(cornerLength);

        thicknessSeek.setOnCrollerChangeListener(new CrollerListener() {
            @Override
            public void onProgressChanged(Croller croller, int progress) {

            }

            @Override
            public void onStartTracking(Croller croller) {

            }

            @Override
            public void onStopTracking(Croller croller) {
                // The dial's value is saved and applied when the finger lifts. onProgressChanged
                // and onStartTracking do nothing.
                prefsEditor.putInt("thickness", croller.getProgress());
                prefsEditor.apply();
                startServiceIfRunning();
            }
        });

        cornerSizeSeek.setOnCrollerChangeListener(new CrollerListener() {
            @Override
            public void onProgressChanged(Croller croller, int progress) {

            }

            @Override
            public void onStartTracking(Croller croller) {

            }

            @Override
            public void onStopTracking(Croller croller) {
                prefsEditor.putInt("corners", croller.getProgress());
                prefsEditor.apply();
                startServiceIfRunning();
            }
        });
        cornerLengthSeek.setOnCrollerChangeListener(new CrollerListener() {
            @Override
            public void onProgressChanged(Croller croller, int progress) {

            }

            @Override
            public void onStartTracking(Croller croller) {

            }

            @Override
            public void onStopTracking(Croller croller) {
                prefsEditor.putInt("corners2", croller.getProgress());
                prefsEditor.apply();
                startServiceIfRunning();
            }
        });

        lengthSeek.setProgress(height);

        densitySeek.setProgress(Math.round(density));

        gapSeek.setProgress(gap);


        lengthSeek.setOnCrollerChangeListener(new CrollerListener() {
            @Override
            public void onProgressChanged(Croller croller, int progress) {

            }

            @Override
            public void onStartTracking(Croller croller) {

            }

            @Override
            public void onStopTracking(Croller croller) {
                prefsEditor.putInt("height", croller.getProgress());
                prefsEditor.apply();
                startServiceIfRunning();

            }
        });

        densitySeek.setOnCrollerChangeListener(new CrollerListener() {
            @Override
            public void onProgressChanged(Croller croller, int progress) {

            }

            @Override
            public void onStartTracking(Croller croller) {

            }

            @Override
            public void onStopTracking(Croller croller) {
                prefsEditor.putFloat("density", croller.getProgress());
                prefsEditor.apply();
                int screen;
                // Only styles 8 and 9 bound the gap by density, with style 8 measured across the
                // screen width and style 9 across its height. Other styles just save the density
                // and restart.
                if (option == 8) {
                    screen = screenWidth;

                } else if (option == 9) {
                    screen = screenHeight;

                } else {
                    startServiceIfRunning();
                    return;
                }

                // The gap cannot exceed the screen span divided by the bar density
                int max = (screen / croller.getProgress()) - 1;

                // For example, style 8 on a 1080-wide screen with density 50 gives 1080 / 50 - 1 =
                // 20. A gap of 30 on the dial then drops to 20, and 20 is saved as "gap".
                gapSeek.setMax(max);
                // The gap on the dial is lowered to the new maximum if it no longer fits, and saved.
                gapSeek.setProgress(Math.min(gapSeek.getProgress(), max));
                prefsEditor.putInt("gap", gapSeek.getProgress());
                prefsEditor.apply();
                startServiceIfRunning();
            }
        });

        gapSeek.setOnCrollerChangeListener(new CrollerListener() {
            @Override
            public void onProgressChanged(Croller croller, int progress) {

            }

            @Override
            public void onStartTracking(Croller croller) {

            }

            @Override
            public void onStopTracking(Croller croller) {
                prefsEditor.putInt("gap", croller.getProgress());
                prefsEditor.apply();
                startServiceIfRunning();
            }
        });

        // Checked before its listener is attached, so restoring the state writes nothing.
        cornerSwitch.setChecked(prefs.getBoolean("corner", false));
        cornerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean("corner", isChecked);
                prefsEditor.apply();

                // Both corner dials follow the switch, and updateForOption reads cornerEnabled
                // again on the next style change.
                cornerEnabled = isChecked;
                cornerSizeSeek.setEnabled(cornerEnabled);
                cornerLengthSeek.setEnabled(cornerEnabled);
                startServiceIfRunning();
            }
        });

        // Both flags default to true, which selects the both radio. If both are false, none of the
        // three cases matches and no radio is checked.
        boolean top = prefs.getBoolean("barTop", true);
        boolean bottom = prefs.getBoolean("barBottom", true);

        if (top && bottom) {
            positionGroup.check(R.id.radioBoth1);
        } else if (!bottom & top) {
            positionGroup.check(R.id.radioTop);
        } else if (!top & bottom) {
            positionGroup.check(R.id.radioBottom);
        }

        positionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio maps to a pair of flags. Any other id, including the both radio,
                // turns both flags on.
                if (checkedId == R.id.radioTop) {
                    prefsEditor.putBoolean("barTop", true);
                    prefsEditor.putBoolean("barBottom", false);
                } else if (checkedId == R.id.radioBottom) {
                    prefsEditor.putBoolean("barTop", false);
                    prefsEditor.putBoolean("barBottom", true);
                } else {
                    prefsEditor.putBoolean("barTop", true);
                    prefsEditor.putBoolean("barBottom", true);
                }
                prefsEditor.apply();

                startServiceIfRunning();
            }
        });

        ImageView settings = findViewById(R.id.imageView8);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings keeps the running flag it receives here. It restarts the service based
                // on the state at the moment it opened.
                Intent intentChange = new Intent(Main2Activity.this, Settings.class);
                intentChange.putExtra("running", serviceRunning);
                startActivityForResult(intentChange, 2);
            }
        });

        // Reused buffer for the panel's on-screen x and y.
        final int[] location = new int[2];

        // Size the palette and apply button from the space left above the settings panel
        settingsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        settingsLayout.getLocationOnScreen(location);

                        // While the panel's x position reads 0, the listener stays registered and
                        // tries again on a later layout pass.
                        if (location[0] == 0) {
                            return;
                        }
                        ImageView palette = findViewById(R.id.imageView3);

                        // actualSpace reduces to the panel's top y minus its height minus 50, so
                        // screenHeight cancels out. A panel at y 1200 that is 500 tall leaves 650,
                        // which gives 108-pixel palette sides and a 216-pixel apply switch.
                        int space = screenHeight - location[1] + settingsLayout.getHeight() + 50;
                        int actualSpace = screenHeight - space;

                        int heightAndWidth = actualSpace / 6;

                        palette.getLayoutParams().height = heightAndWidth;
                        palette.getLayoutParams().width = heightAndWidth;

                        palette.requestLayout();

                        applySwitch.getLayoutParams().height = heightAndWidth * 2;
                        applySwitch.getLayoutParams().width = heightAndWidth * 2;
                        applySwitch.requestLayout();

                        // Removed after one pass that gets past the check, so the resize runs once
                        // and the requestLayout calls above do not set it off again.
                        settingsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }


    /**
     * Styles 0, 1, 4 and 5 show the corner switch but lock it and both corner dials. Styles 2, 3,
     * 6 and 7 unlock the switch and let the corner dials follow cornerEnabled. Styles 8 to 10 hide
     * the corner switch and settings panel in favor of the waves layout and position radios. Any
     * other value returns with nothing changed.
     */
    public void updateForOption(int opt) {


        switch (opt) {
            case 2:
            case 3:
            case 6:
            case 7:
                cornerSwitch.setVisibility(View.VISIBLE);
                cornerSwitch.setEnabled(true);
                cornerSizeSeek.setEnabled(cornerEnabled);
                cornerLengthSeek.setEnabled(cornerEnabled);
                break;
            case 9:
                cornerSwitch.setVisibility(View.INVISIBLE);
                wavesLayout.setVisibility(View.VISIBLE);
                positionGroup.setVisibility(View.VISIBLE);
                settingsLayout.setVisibility(View.INVISIBLE);
                topRadio.setText(R.string.left);
                // Style 9 relabels the two position radios as left and right, while the stored
                // keys stay barTop and barBottom.
                bottomRadio.setText(R.string.right);
                break;

            case 8:
            case 10:
                cornerSwitch.setVisibility(View.INVISIBLE);
                wavesLayout.setVisibility(View.VISIBLE);
                positionGroup.setVisibility(View.VISIBLE);
                settingsLayout.setVisibility(View.INVISIBLE);
                topRadio.setText(R.string.top);
                bottomRadio.setText(R.string.bottom);
                break;

            case 0:
            case 1:
            case 4:
            case 5:
                cornerSwitch.setVisibility(View.VISIBLE);
                cornerSwitch.setEnabled(false);
                cornerSizeSeek.setEnabled(false);
                cornerLengthSeek.setEnabled(false);
                break;

            default:
                return;
        }

        // Shared by styles below 8, this undoes the layout that styles 8 to 10 set.
        if (opt < 8) {
            wavesLayout.setVisibility(View.INVISIBLE);
            positionGroup.setVisibility(View.INVISIBLE);
            settingsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a View as a click handler and opens the color screen with request code 1, passing the
     * current running flag.
     */
    public void change_col(View view) {
        Intent intentChange = new Intent(this, color_settings.class);
        intentChange.putExtra("running", serviceRunning);
        startActivityForResult(intentChange, 1);
    }

    /**
     * Results for request codes 1 and 2 are only passed to the superclass and not read here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Re-sends the start intent to sideSplitBar only while the apply switch is on. When it is off,
     * changes stay in preferences only.
     */
    public void startServiceIfRunning() {
        if (serviceRunning) {
            startService(serviceIntent);
        }
    }
}
