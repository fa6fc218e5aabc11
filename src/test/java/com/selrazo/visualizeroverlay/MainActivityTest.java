/*
 * Tests the permission gate activity, which needs both the record-audio permission and the overlay
 * permission before it forwards to Main2Activity and finishes. Each test launches the gate through
 * the package's launcher intent, then feeds permission results, overlay settings and dialog button
 * presses. Effects are read from status texts and icons, from the activity start queue with the
 * system's permission screens skipped, and from the latest dialog. It also checks that the real
 * display size is stored for the overlay on launch.
 */
package com.selrazo.visualizeroverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] audio = {Manifest.permission.RECORD_AUDIO};

    private ActivityController<MainActivity> launch() {
        // The launcher intent makes the gate start as it would from the home screen. setup() takes
        // it through create, start and resume, which is where the permissions are checked.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private String text(MainActivity gate, int id) {
        return ((TextView) gate.findViewById(id)).getText().toString();
    }

    private int image(MainActivity gate, int id) {
        // Reports which drawable resource the icon was inflated from, so status icons can be
        // compared by resource id.
        return shadowOf(((ImageView) gate.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The next activity the gate started, past the system's own permission request screens. */
    private Intent nextStarted(MainActivity gate) {
        Intent intent = shadowOf(gate).getNextStartedActivity();
        // requestPermissions records its own system activity in the start queue. Those entries are
        // skipped so the helper returns the gate's next real navigation, or null.
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(gate).getNextStartedActivity();
        }
        return intent;
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The dialog's click handler runs through a posted message, so the main looper is idled
        // before checking the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void bothGrantedOpensMainScreenAndFinishes() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With both permissions already granted, the gate should forward on its first resume
        // without asking for anything.
        ShadowSettings.setCanDrawOverlays(true);

        MainActivity gate = launch().get();

        Intent next = nextStarted(gate);
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
        // Main2Activity, opened from the forwarded intent, must stay open and not bounce back.
        assertFalse(Robolectric.buildActivity(Main2Activity.class, next).setup().get().isFinishing());
    }

    @Test
    public void startWithoutPermissionsStoresSizeAsksForAudioAndOffersOverlaySettings() {
        MainActivity gate = launch().get();

        Point size = new Point();
        // The gate stores the display's real size as screenW and screenH, which the overlay and
        // dials use later.
        gate.getWindowManager().getDefaultDisplay().getRealSize(size);
        SharedPreferences prefs = app.getSharedPreferences("colors", 0);
        assertEquals(size.x, prefs.getInt("screenW", -1));
        assertEquals(size.y, prefs.getInt("screenH", -1));
        // The audio permission is requested with request code 12, which the tests also use for
        // results.
        assertEquals(12, shadowOf(gate).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(gate.getString(R.string.not_yet), text(gate, R.id.text_overla2));
        assertEquals(R.drawable.pending, image(gate, R.id.imageView2));
        assertNull("no details page at start", nextStarted(gate));
        assertFalse(gate.isFinishing());

        // Without overlay permission, a dialog is shown. Its positive button opens the system
        // overlay page for this package.
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = nextStarted(gate);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.selrazo.visualizeroverlay", settings.getDataString());
    }

    @Test
    public void grantedAnswerShowsCheckAndProceedsOnceOverlayIsAllowedOnResume() {
        ActivityController<MainActivity> controller = launch();
        MainActivity gate = controller.get();

        // Audio granted updates the audio row, but the gate must not forward while overlays are
        // still not allowed.
        gate.onRequestPermissionsResult(12, audio, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", text(gate, R.id.text_overla2));
        assertEquals(R.drawable.check, image(gate, R.id.imageView7));
        assertNull(nextStarted(gate));

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming makes the gate check the overlay permission again. Now that it is
        // allowed, the gate marks it granted, forwards and finishes.
        controller.pause().resume();
        assertEquals("granted", text(gate, R.id.text_overla));
        assertEquals(R.drawable.check, image(gate, R.id.imageView2));
        assertEquals(Main2Activity.class.getName(), nextStarted(gate).getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void deniedAnswerShowsDeniedAndEmptyAnswerChangesNothing() {
        MainActivity gate = launch().get();

        // Empty permission and result arrays, as sent when a request is cancelled, must leave the
        // status at "not yet".
        gate.onRequestPermissionsResult(12, new String[0], new int[0]);
        assertEquals(gate.getString(R.string.not_yet), text(gate, R.id.text_overla2));

        gate.onRequestPermissionsResult(12, audio, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", text(gate, R.id.text_overla2));
        assertEquals(R.drawable.pending, image(gate, R.id.imageView7));
    }

    @Test
    public void permissionButtonAsksAgainAndOpensDetailsPageAfterPermanentDenial() {
        MainActivity gate = launch().get();
        Object startRequest = shadowOf(gate).getLastRequestedPermission();

        // While the system says a rationale should be shown, the permission button asks again with
        // code 12 instead of opening the details page. The negative button dismisses the dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        gate.findViewById(R.id.permission_button).performClick();
        assertNotSame(startRequest, shadowOf(gate).getLastRequestedPermission());
        assertEquals(12, shadowOf(gate).getLastRequestedPermission().requestCode);
        assertNull(nextStarted(gate));
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(latestDialog().isShowing());

        // No rationale after a denial counts as permanent denial, so the button opens this app's
        // details settings page instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        gate.onRequestPermissionsResult(12, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        gate.findViewById(R.id.permission_button).performClick();
        Intent details = nextStarted(gate);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.selrazo.visualizeroverlay", details.getDataString());
    }

    @Test
    public void infoShowsPermissionExplanationUntilGotIt() {
        MainActivity gate = launch().get();

        // The info button shows the permission explanation, and its "Got it!" button closes it.
        gate.findViewById(R.id.info).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(gate.getString(R.string.permi_info),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Got it!", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }
}
