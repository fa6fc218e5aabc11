/*
 * Exercises the main settings screen: its mode pager, tabs and arrow buttons, the Croller dials,
 * the corner switch, the bar-position radios, the apply switch, and the buttons that open other
 * screens. Mode and dial values go into the "colors" preferences, and whenever the overlay is
 * running each change restarts the sideSplitBar service. The dials are driven through real touch
 * events whose angles resolve to known values. Helpers pop intents from Robolectric's service
 * queues, so each assertion must follow the action it checks.
 */
package com.selrazo.visualizeroverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("colors", Context.MODE_PRIVATE);

    private Main2Activity open() {
        return Robolectric.buildActivity(Main2Activity.class).setup().get();
    }

    /** Opens the screen with the overlay running and its restart intents cleared. */
    private Main2Activity openRunning() {
        Main2Activity screen = open();
        // Clicking apply starts the overlay. Clearing the queue afterwards leaves it empty, so
        // later serviceStarted checks only see restarts caused by settings changes.
        screen.findViewById(R.id.button_apply).performClick();
        shadowOf(app).clearStartedServices();
        return screen;
    }

    private boolean serviceStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        // Consumes one queued start, so two checks in a row need two starts.
        return started != null && sideSplitBar.class.getName().equals(started.getComponent().getClassName());
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Metastate 0 and equal down and event times are enough for a single-pointer gesture. The
        // event is recycled after dispatch, and since views do not keep it, it can go back to the
        // pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lands at the top of the dial, turns it a quarter clockwise and lets go. */
    private void turnQuarter(Croller dial) {
        // DOWN at (centre x, 0) is straight up, which is 0 degrees and progress 1. MOVE to 1000 px
        // right of the centre at mid-height gives dx = 1000 and dy = 0, which is exactly 90
        // degrees. On a 1..100 dial that is 1 + round(0.25 * 99) = 26, and UP stops at that value.
        float x = dial.getWidth() / 2f, y = dial.getHeight() / 2f;
        touch(dial, MotionEvent.ACTION_DOWN, x, 0);
        touch(dial, MotionEvent.ACTION_MOVE, x + 1000, y);
        touch(dial, MotionEvent.ACTION_UP, x + 1000, y);
    }

    private int visibility(Main2Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void modeChangesFromPagerTabsAndButtonsSaveShowControlsAndRestartService() {
        Main2Activity screen = openRunning();
        ViewPager pager = screen.findViewById(R.id.viewPager);

        // Paging alone must save the mode, update the controls for it, and restart the running
        // service. Mode 3 shows an enabled switch1 and hides the wave controls.
        pager.setCurrentItem(3);
        assertEquals(3, prefs.getInt("options", -1));
        assertEquals(View.VISIBLE, visibility(screen, R.id.switch1));
        assertTrue(screen.findViewById(R.id.switch1).isEnabled());
        assertEquals(View.INVISIBLE, visibility(screen, R.id.linear_waves));
        assertTrue(serviceStarted());

        ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(9).select();
        assertEquals(9, prefs.getInt("options", -1));
        assertEquals(9, pager.getCurrentItem());
        assertEquals(View.VISIBLE, visibility(screen, R.id.linear_waves));
        assertEquals(View.VISIBLE, visibility(screen, R.id.radio_Vpos));
        assertEquals(View.INVISIBLE, visibility(screen, R.id.relative_settings));
        assertEquals(View.INVISIBLE, visibility(screen, R.id.switch1));
        // In mode 9 the two side radios are relabelled left and right; mode 10 turns them back
        // into top and bottom.
        assertEquals(screen.getString(R.string.left), ((RadioButton) screen.findViewById(R.id.radioTop)).getText());
        assertEquals(screen.getString(R.string.right), ((RadioButton) screen.findViewById(R.id.radioBottom)).getText());

        // The arrow buttons step the mode index by one, here from 9 to 10 and back.
        screen.findViewById(R.id.button_right).performClick();
        assertEquals(10, prefs.getInt("options", -1));
        assertEquals(10, pager.getCurrentItem());
        assertEquals(screen.getString(R.string.top), ((RadioButton) screen.findViewById(R.id.radioTop)).getText());

        screen.findViewById(R.id.button_left).performClick();
        assertEquals(9, prefs.getInt("options", -1));
        assertEquals(9, pager.getCurrentItem());
    }

    @Test
    public void modeButtonsClampAtZeroAndTen() {
        Main2Activity screen = open();
        // From mode 0, the left arrow stays at 0 but still saves it. The service is not running,
        // so nothing starts.
        screen.findViewById(R.id.button_left).performClick();
        assertEquals(0, prefs.getInt("options", -1));
        assertFalse(serviceStarted());

        // Twelve presses from 0 would go past 10, so the mode stops at 10.
        for (int i = 0; i < 12; i++) screen.findViewById(R.id.button_right).performClick();
        assertEquals(10, prefs.getInt("options", -1));
        assertEquals(10, ((ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void openingRestoresSavedModeDialsAndSwitchesWithoutWriting() {
        // Every restorable setting is seeded. The listener then fails the test if opening the
        // screen writes any of them back, so restoring controls must not trigger their save
        // handlers.
        prefs.edit().putInt("options", 8).putInt("thickness", 33).putInt("gap", 7).putFloat("density", 40)
                .putBoolean("corner", true).putBoolean("barTop", false).putBoolean("barBottom", true).commit();
        SharedPreferences.OnSharedPreferenceChangeListener writes = (p, key) -> {
            throw new AssertionError("wrote " + key);
        };
        prefs.registerOnSharedPreferenceChangeListener(writes);

        Main2Activity screen = open();

        assertEquals(8, ((ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(View.VISIBLE, visibility(screen, R.id.linear_waves));
        assertEquals(33, screen.thicknessSeek.getProgress());
        assertEquals(7, screen.gapSeek.getProgress());
        assertEquals(40, screen.densitySeek.getProgress());
        assertTrue(((Switch) screen.findViewById(R.id.switch1)).isChecked());
        assertEquals(R.id.radioBottom, ((RadioGroup) screen.findViewById(R.id.radio_Vpos)).getCheckedRadioButtonId());
        // No service is reported running, so the apply switch opens unchecked.
        assertFalse(((Switch) screen.findViewById(R.id.button_apply)).isChecked());
        prefs.unregisterOnSharedPreferenceChangeListener(writes);
    }

    @Test
    public void applySwitchStartsAndStopsOverlayAndShowsItRunning() {
        Main2Activity screen = open();
        Switch apply = screen.findViewById(R.id.button_apply);

        apply.performClick();
        assertTrue(serviceStarted());
        apply.performClick();
        assertEquals(sideSplitBar.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Robolectric's ActivityManager is told that sideSplitBar is running, so a newly opened
        // screen should show the apply switch on and set serviceRunning.
        running.service = new ComponentName(app, sideSplitBar.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        Main2Activity reopened = open();
        assertTrue(((Switch) reopened.findViewById(R.id.button_apply)).isChecked());
        assertTrue(reopened.serviceRunning);
    }

    @Test
    public void turnedDialsSaveTheValueWhereTheFingerLifts() {
        Main2Activity screen = openRunning();

        turnQuarter(screen.thicknessSeek);
        // A quarter turn on a 1..100 dial gives 26, which is saved on lift, and the running
        // service is restarted.
        assertEquals(26, prefs.getInt("thickness", -1));
        assertTrue(serviceStarted());

        // Two right presses from the starting mode 0 reach mode 2, and switch1 then enables the
        // corner dials so that they accept touches.
        screen.findViewById(R.id.button_right).performClick();
        screen.findViewById(R.id.button_right).performClick();
        ((Switch) screen.findViewById(R.id.switch1)).performClick();
        turnQuarter(screen.cornerSizeSeek);
        turnQuarter(screen.cornerLengthSeek);
        // The corner size dial saves under "corners" and the corner length dial under "corners2".
        assertEquals(26, prefs.getInt("corners", -1));
        assertEquals(26, prefs.getInt("corners2", -1));

        pagerTo(screen, 10);
        turnQuarter(screen.lengthSeek);
        turnQuarter(screen.gapSeek);
        turnQuarter(screen.densitySeek);
        // The length dial saves under "height", and density is stored as a float.
        assertEquals(26, prefs.getInt("height", -1));
        assertEquals(26, prefs.getInt("gap", -1));
        assertEquals(26f, prefs.getFloat("density", -1), 0);
        // In mode 10 the density change does not touch the gap dial's max, which stays at the
        // default 100.
        assertEquals("density outside options 8 and 9 keeps the gap's range", 100, screen.gapSeek.max);
    }

    private void pagerTo(Main2Activity screen, int option) {
        ((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(option, false);
    }

    @Test
    public void densityInOptionsEightAndNineLimitsTheGapToTheScreenSpan() {
        // Screen 300x600 and a saved gap of 20 give concrete bounds for the gap-limit checks.
        prefs.edit().putInt("screenW", 300).putInt("screenH", 600).putInt("gap", 20).commit();
        Main2Activity screen = open();

        pagerTo(screen, 8);
        turnQuarter(screen.densitySeek);
        // In mode 8, density 26 caps the gap at screenW / density - 1 = 300 / 26 - 1 = 11 - 1 =
        // 10, and the saved gap of 20 is clamped down to 10.
        assertEquals(300 / 26 - 1, screen.gapSeek.max);
        assertEquals(300 / 26 - 1, screen.gapSeek.getProgress());

        pagerTo(screen, 9);
        turnQuarter(screen.densitySeek);
        // Mode 9 takes the limit from screenH instead: 600 / 26 - 1 = 23 - 1 = 22. The current 10
        // already fits, so it is unchanged.
        assertEquals(600 / 26 - 1, screen.gapSeek.max);
        assertEquals("the gap dial keeps its value", 300 / 26 - 1, screen.gapSeek.getProgress());
    }

    @Test
    public void cornerSwitchSavesAndEnablesCornerDialsWhichIgnoreTouchesWhileDisabled() {
        Main2Activity screen = open();
        pagerTo(screen, 2);
        // Corner dials start disabled while corner is off, so a turn saves nothing.
        assertFalse(screen.cornerSizeSeek.isEnabled());
        turnQuarter(screen.cornerSizeSeek);
        assertFalse(prefs.contains("corners"));

        screen.findViewById(R.id.switch1).performClick();
        assertTrue(prefs.getBoolean("corner", false));
        assertTrue(screen.cornerSizeSeek.isEnabled());
        assertTrue(screen.cornerLengthSeek.isEnabled());

        screen.findViewById(R.id.switch1).performClick();
        assertFalse(prefs.getBoolean("corner", true));
        assertFalse(screen.cornerLengthSeek.isEnabled());

        // A third click sets corner to true again, so a newly opened screen must read it and
        // enable the dials from the start.
        screen.findViewById(R.id.switch1).performClick();
        assertTrue("saved corners enable the dials on opening", open().cornerSizeSeek.isEnabled());
    }

    @Test
    public void barPositionRadiosSaveTheSidesAndBothSetsBoth() {
        Main2Activity screen = open();

        screen.findViewById(R.id.radioTop).performClick();
        assertTrue(prefs.getBoolean("barTop", false));
        assertFalse(prefs.getBoolean("barBottom", true));

        screen.findViewById(R.id.radioBottom).performClick();
        assertFalse(prefs.getBoolean("barTop", true));
        assertTrue(prefs.getBoolean("barBottom", false));

        // The "both" radio sets barTop and barBottom together.
        screen.findViewById(R.id.radioBoth1).performClick();
        assertTrue(prefs.getBoolean("barTop", false));
        assertTrue(prefs.getBoolean("barBottom", false));
    }

    @Test
    public void gearAndPaletteOpenSettingsAndColoursWithTheRunningFlag() {
        Main2Activity screen = openRunning();

        // The gear opens Settings with request code 2 and the palette opens color_settings with
        // request code 1. Both carry running = true, since the overlay is on.
        screen.findViewById(R.id.imageView8).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(2, settings.requestCode);
        assertTrue(settings.intent.getBooleanExtra("running", false));

        screen.findViewById(R.id.imageView3).performClick();
        ShadowActivity.IntentForResult colours = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(color_settings.class.getName(), colours.intent.getComponent().getClassName());
        assertEquals(1, colours.requestCode);
        assertTrue(colours.intent.getBooleanExtra("running", false));
    }

    @Test
    public void paletteAndApplySwitchAreSizedFromTheSpaceAboveTheSettingsPanel() {
        Main2Activity screen = open();
        int[] location = new int[2];
        screen.settingsLayout.getLocationOnScreen(location);
        // A non-zero x shows that layout has placed the panel, so its position and height are real
        // when the sizes are checked.
        assertTrue(location[0] != 0);

        // The palette icon side is the space left above the panel, less 50, divided by 6. For
        // example, a top of 800 with a height of 400 gives (800 - 400 - 50) / 6 = 58. The apply
        // switch is twice that size.
        int size = (location[1] - screen.settingsLayout.getHeight() - 50) / 6;
        assertTrue(size > 0);
        assertEquals(size, screen.findViewById(R.id.imageView3).getLayoutParams().height);
        assertEquals(size, screen.findViewById(R.id.imageView3).getLayoutParams().width);
        assertEquals(size * 2, screen.applySwitch.getLayoutParams().height);
        assertEquals(size * 2, screen.applySwitch.getLayoutParams().width);
    }
}
