/*
 * Robolectric tests drive the Settings activity through its real layout. Each test launches the
 * screen with a "running" extra, clicks views, and checks what was written to the "colors"
 * preferences and which intents the shadows recorded. The first test relies on preferences
 * persisting across two launches in the same test, because the second screen must show what the
 * first one saved.
 */
package com.selrazo.visualizeroverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the screen reads and writes, so the assertions see its
     * saves. Each getBoolean default is the opposite of the expected value, so a key that was
     * never written fails the check.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("colors", Context.MODE_PRIVATE);

    /**
     * The "running" extra decides whether a switch change also starts the overlay service. setup()
     * carries the activity through create, start and resume, so its views and click listeners
     * exist before any click.
     */
    private Settings open(boolean running) {
        Intent intent = new Intent(app, Settings.class).putExtra("running", running);
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    @Test
    public void switchesShowSavedValuesSaveChangesAndPushToARunningOverlay() {
        Settings screen = open(true);
        Switch landscape = screen.findViewById(R.id.switch_land);
        Switch fullscreen = screen.findViewById(R.id.switch_full);
        // With empty preferences, landscape shows checked and fullscreen unchecked; these are the
        // values the screen falls back to.
        assertTrue(landscape.isChecked());
        assertFalse(fullscreen.isChecked());

        landscape.performClick();
        assertFalse(prefs.getBoolean("landscape", true));
        // Because running is true, each click also starts sideSplitBar. getNextStartedService
        // removes the entry it returns, so the next check sees only the start caused by the
        // following click.
        assertEquals(sideSplitBar.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        fullscreen.performClick();
        assertTrue(prefs.getBoolean("fullscreen", false));
        assertEquals(sideSplitBar.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The relaunch reads back the saved values (landscape off, fullscreen on), and running
        // false means later clicks must not start the service.
        Settings reopened = open(false);
        assertFalse(((Switch) reopened.findViewById(R.id.switch_land)).isChecked());
        assertTrue(((Switch) reopened.findViewById(R.id.switch_full)).isChecked());
        ((Switch) reopened.findViewById(R.id.switch_full)).performClick();
        assertFalse(prefs.getBoolean("fullscreen", true));
        // The queue is empty here because both earlier starts were consumed, and this click with
        // running false adds none.
        assertNull("not running: no start", shadowOf(app).getNextStartedService());
    }

    @Test
    public void privacyPolicyAndContactOpenTheirLinksInAViewer() {
        Settings screen = open(false);

        screen.findViewById(R.id.privacy_policy).performClick();
        Intent policy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://docs.example/privacy-policy", policy.getDataString());

        // The contact link is checked only for its scheme and for FLAG_ACTIVITY_NEW_TASK, not for
        // an exact address.
        screen.findViewById(R.id.contact).performClick();
        Intent contact = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("https", contact.getData().getScheme());
        assertTrue((contact.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
