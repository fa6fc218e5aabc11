/*
 * Runs the sideSplitBar overlay service under Robolectric with native graphics: its foreground
 * notification, its two windows (the waveform view and an edge detector), reloading settings on
 * each start command, drawing frames, reacting to orientation and to the edge detector's height,
 * and teardown. Frames are drawn by handing the VisualizerView a bitmap-backed SurfaceHolder and
 * pushing one captured waveform through a shadowed Visualizer. The draw thread posts a frame, and
 * the test waits on a latch before reading pixels. Screen size and other settings are seeded in
 * the "colors" preferences before the service is created.
 */
package com.selrazo.visualizeroverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import visualizer.colors.VisualizerView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OverlayServiceTest.DeviceVisualizer.class)
public class OverlayServiceTest {

    /** The capture-size statics a device answers, which Robolectric leaves empty. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The service is expected to pick 128, the low end of this range, as its capture size.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    /** A display surface over a bitmap, handed to the view through surfaceCreated as the display would. */
    static class BitmapHolder implements SurfaceHolder {
        final Bitmap bitmap;
        /**
         * The latch is counted down on the first posted frame, so the test can wait for the draw
         * thread's output.
         */
        final CountDownLatch posted = new CountDownLatch(1);

        BitmapHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * Every lock returns a new Canvas over the same bitmap, so each drawn frame lands in the
         * bitmap the test inspects.
         */
        public Canvas lockCanvas() { return new Canvas(bitmap); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { posted.countDown(); }
        public Surface getSurface() { return new Surface(); }
        public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("colors", Context.MODE_PRIVATE);
    /**
     * Set when the service releases the Visualizer source installed by capture.
     */
    private boolean released;

    private ServiceController<sideSplitBar> start() {
        // The size is stored before the service is created, so the overlay window is sized
        // 300x400.
        prefs.edit().putInt("screenW", 300).putInt("screenH", 400).apply();
        return Robolectric.buildService(sideSplitBar.class, new Intent(app, sideSplitBar.class)).create().startCommand(0, 1);
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists every view added as a window, which is how the tests
        // find the edge detector.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** Whether the view is in a window once the main looper has handled the window changes. */
    private boolean attached(View view) {
        // Window adds and removes are applied through the main looper, so it is idled before
        // checking attachment.
        shadowOf(Looper.getMainLooper()).idle();
        return view.isAttachedToWindow();
    }

    private View edgeDetector(sideSplitBar service) {
        // Any window other than the waveform view is taken as the edge detector.
        for (View view : windows()) if (view != service.waveformView) return view;
        throw new AssertionError("no edge detector");
    }

    private void capture(sideSplitBar service, final byte sample) {
        ShadowVisualizer visualizer = Shadow.extract(service.visualizer);
        // The source fills every sample with one byte, and triggerDataCapture hands that waveform
        // to the service's capture listener.
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            public int getWaveForm(byte[] waveform) {
                Arrays.fill(waveform, sample);
                return Visualizer.SUCCESS;
            }

            public void release() {
                released = true;
            }
        });
        visualizer.triggerDataCapture();
    }

    /** Draws the saved mode over a surface from one captured waveform, then destroys the surface. */
    private Bitmap drawFrame(byte sample) throws InterruptedException {
        sideSplitBar service = start().get();
        VisualizerView view = service.waveformView;
        BitmapHolder holder = new BitmapHolder(300, 400);
        // surfaceCreated starts the draw thread on the holder. A capture then produces a frame,
        // and the latch gives it up to 5 seconds to be posted.
        view.surfaceCreated(holder);
        capture(service, sample);
        assertTrue(holder.posted.await(5, TimeUnit.SECONDS));
        Thread thread = view.drawThread;
        // Destroying the surface must stop the draw thread and clear the field, or a thread could
        // still draw onto a released surface.
        view.surfaceDestroyed(holder);
        assertNull(view.drawThread);
        assertFalse(thread.isAlive());
        return holder.bitmap;
    }

    private boolean drawn(Bitmap bitmap, int x, int y) {
        // The bitmap starts fully transparent, so any non-zero alpha means something was drawn
        // there.
        return Color.alpha(bitmap.getPixel(x, y)) != 0;
    }

    private boolean empty(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) if (drawn(bitmap, x, y)) return false;
        return true;
    }

    @Test
    public void startShowsNotificationAddsWindowsAndStartCommandReloadsSettings() {
        prefs.edit().putFloat("alpha", 0.5f).apply();
        ServiceController<sideSplitBar> controller = start();
        sideSplitBar service = controller.get();

        // The foreground notification uses id 1 on channel "ForegroundServiceChannel", and tapping
        // it opens Main2Activity.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Visualay is displaying", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Tap to open app and disable or change", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("ForegroundServiceChannel", notification.getChannelId());
        assertEquals(R.drawable.ic_notif, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app, R.color.light_purple), notification.color);
        assertEquals(Main2Activity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        assertTrue(attached(service.waveformView));
        assertTrue(attached(edgeDetector(service)));
        WindowManager.LayoutParams overlay = (WindowManager.LayoutParams) service.waveformView.getLayoutParams();
        // The overlay window takes the stored 300x400 size and the saved alpha of 0.5.
        assertEquals(300, overlay.width);
        assertEquals(400, overlay.height);
        assertEquals(0.5f, overlay.alpha, 0);
        assertTrue(service.visualizer.getEnabled());
        // The service has enabled the Visualizer at the smallest supported capture size, 128.
        assertEquals(128, service.visualizer.getCaptureSize());

        prefs.edit().putInt("options", 4).putFloat("alpha", 0.3f).apply();
        // A new start command reloads mode and alpha from preferences into the running view and
        // window.
        controller.startCommand(0, 2);
        assertEquals(4, service.waveformView.mode);
        assertEquals(0.3f, ((WindowManager.LayoutParams) service.waveformView.getLayoutParams()).alpha, 1e-6);
    }

    @Test
    public void withNoStoredSizeTheOverlayTakesTheDisplaysRealSize() {
        // The service is created with no stored screen size, so it falls back to the display's
        // real metrics for both the window and the view.
        sideSplitBar service = Robolectric.buildService(sideSplitBar.class).create().get();
        DisplayMetrics real = new DisplayMetrics();
        service.windowManager.getDefaultDisplay().getRealMetrics(real);
        assertEquals(real.widthPixels, service.layoutParams.width);
        assertEquals(real.heightPixels, service.layoutParams.height);
        assertEquals(real.heightPixels, service.waveformView.screenH);
    }

    @Test
    public void startCommandWithNullIntentChangesNothing() {
        sideSplitBar service = Robolectric.buildService(sideSplitBar.class).create().get();
        prefs.edit().putInt("options", 5).apply();
        // A null intent, as on a system restart, leaves the Visualizer disabled and the mode at 0
        // even though 5 is saved.
        service.onStartCommand(null, 0, 1);
        assertFalse(service.visualizer.getEnabled());
        assertEquals(0, service.waveformView.mode);
    }

    @Test
    public void barCornerAndLineModesDrawAlongTheEdges() throws InterruptedException {
        prefs.edit().putInt("options", 0).apply();
        // Visualizer waveforms are unsigned 8-bit, so byte 0 is the sample farthest below the 128
        // midpoint, a loud frame. Mode 0 draws at both side edges and leaves the middle blank.
        Bitmap bars = drawFrame((byte) 0);
        assertTrue(drawn(bars, 5, 200));
        assertTrue(drawn(bars, 295, 200));
        assertFalse(drawn(bars, 150, 200));

        prefs.edit().putInt("options", 2).apply();
        // Mode 2 draws along the top-left corner and the lower right side, but not the lower left.
        Bitmap corners = drawFrame((byte) 0);
        assertTrue(drawn(corners, 2, 100));
        assertTrue(drawn(corners, 100, 2));
        assertTrue(drawn(corners, 298, 300));
        assertFalse(drawn(corners, 2, 300));

        prefs.edit().putInt("options", 4).apply();
        // Mode 4 draws on the lower left and upper right edges, but not the upper left.
        Bitmap lines = drawFrame((byte) 0);
        assertTrue(drawn(lines, 2, 300));
        assertTrue(drawn(lines, 298, 100));
        assertFalse(drawn(lines, 2, 100));
    }

    @Test
    public void waveModesDrawBarsOnTheChosenSides() throws InterruptedException {
        // Density 10 and gap 2 make the bars wide enough to hit at x = 15 or y = 20.
        prefs.edit().putFloat("density", 10).putInt("gap", 2).apply();

        prefs.edit().putInt("options", 8).putBoolean("barTop", false).apply();
        // Mode 8 with barTop off draws only bars at the bottom.
        Bitmap bottomOnly = drawFrame((byte) 0);
        assertTrue(drawn(bottomOnly, 15, 350));
        assertFalse(drawn(bottomOnly, 15, 50));

        prefs.edit().putInt("options", 9).putBoolean("barTop", true).putBoolean("barBottom", false).apply();
        // In mode 9 the top flag selects the left side, so bars appear only on the left.
        Bitmap leftOnly = drawFrame((byte) 0);
        assertTrue(drawn(leftOnly, 50, 20));
        assertFalse(drawn(leftOnly, 250, 20));

        prefs.edit().putInt("options", 10).putBoolean("barBottom", true).apply();
        // Mode 10 with both flags on draws bars at the top and bottom, with nothing in the middle.
        Bitmap both = drawFrame((byte) 0);
        assertTrue(drawn(both, 15, 40));
        assertTrue(drawn(both, 15, 360));
        assertFalse(drawn(both, 15, 200));
    }

    @Test
    public void silentWaveformDrawsNoWaveBars() throws InterruptedException {
        prefs.edit().putInt("options", 10).apply();
        // Byte -128 is 0x80, the unsigned midpoint 128, which is zero amplitude, so neither wave
        // mode draws anything.
        assertTrue(empty(drawFrame((byte) -128)));
        prefs.edit().putInt("options", 8).apply();
        assertTrue(empty(drawFrame((byte) -128)));
    }

    @Test
    public void edgeDetectorAsTallAsTheScreenRemovesTheOverlayUnlessFullscreenIsOn() {
        ServiceController<sideSplitBar> controller = start();
        sideSplitBar service = controller.get();
        View edge = edgeDetector(service);
        assertTrue(attached(edge));

        // An edge detector as tall as the 400 px screen removes the overlay, and 380 brings it
        // back. Once fullscreen is saved and reloaded, full height no longer removes it.
        edge.layout(0, 0, 0, 400);
        assertFalse(attached(service.waveformView));
        edge.layout(0, 0, 0, 380);
        assertTrue(attached(service.waveformView));

        prefs.edit().putBoolean("fullscreen", true).apply();
        controller.startCommand(0, 3);
        edge.layout(0, 0, 0, 400);
        assertTrue(attached(service.waveformView));
    }

    @Test
    public void landscapeRemovesTheOverlayWhenTheSettingIsOffAndPortraitRestoresIt() {
        prefs.edit().putBoolean("landscape", false).apply();
        sideSplitBar service = start().get();
        View edge = edgeDetector(service);
        assertTrue(attached(edge));

        // With the landscape setting off, rotating to landscape removes the overlay, and edge
        // detector layouts must not re-add it until portrait returns.
        service.onConfigurationChanged(orientation(Configuration.ORIENTATION_LANDSCAPE));
        assertFalse(attached(service.waveformView));
        edge.layout(0, 0, 0, 200);
        assertFalse("no re-add after a landscape detach", attached(service.waveformView));

        service.onConfigurationChanged(orientation(Configuration.ORIENTATION_PORTRAIT));
        assertTrue(attached(service.waveformView));
    }

    @Test
    public void landscapeWithTheSettingOnSwapsSizesAndTurnsTheOverlay() {
        prefs.edit().putFloat("alpha", 0.6f).apply();
        sideSplitBar service = start().get();
        WindowManager.LayoutParams overlay = service.layoutParams;

        // With the landscape setting on by default, landscape swaps the stored and window sizes to
        // 400x300 and rotates the view 180 degrees. Portrait swaps them back and resets the
        // rotation, while the alpha is kept.
        service.onConfigurationChanged(orientation(Configuration.ORIENTATION_LANDSCAPE));
        assertEquals(400, prefs.getInt("screenW", 0));
        assertEquals(300, prefs.getInt("screenH", 0));
        assertEquals(400, overlay.width);
        assertEquals(300, overlay.height);
        assertEquals(180f, service.waveformView.getRotation(), 0);
        assertEquals(400, service.waveformView.screenW);

        service.onConfigurationChanged(orientation(Configuration.ORIENTATION_PORTRAIT));
        assertEquals(300, prefs.getInt("screenW", 0));
        assertEquals(300, overlay.width);
        assertEquals(400, overlay.height);
        assertEquals(0.6f, overlay.alpha, 1e-6);
        assertEquals(0f, service.waveformView.getRotation(), 0);
        assertEquals(300, service.waveformView.screenW);
    }

    private Configuration orientation(int orientation) {
        // The current configuration is copied so that orientation is the only field that changes.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = orientation;
        return config;
    }

    @Test
    public void stopRemovesTheOverlayAndReleasesTheVisualizer() {
        ServiceController<sideSplitBar> controller = start();
        sideSplitBar service = controller.get();
        View edge = edgeDetector(service);
        // A capture installs the source whose release sets the released flag, so teardown can be
        // seen to release the Visualizer.
        capture(service, (byte) 0);

        // Destroying the service must remove both windows and release the Visualizer.
        controller.destroy();
        assertFalse(attached(service.waveformView));
        assertFalse(attached(edge));
        assertTrue(released);
    }
}
