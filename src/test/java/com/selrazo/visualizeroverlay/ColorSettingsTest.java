/*
 * Drives the colour settings screen under Robolectric and checks its effects through the shared
 * "colors" preferences, the rendered swatch bitmaps, the picker's colour and the service start
 * queue. Each test opens the screen with a "running" flag, which decides whether changes restart
 * the sideSplitBar overlay service. The tests cover applying a palette row, picking a colour for
 * the selected swatch, selecting an unknown view, and saving the alpha slider.
 */
package com.selrazo.visualizeroverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import visualizer.colors.ColorAdapter;

/**
 * Native graphics mode makes bitmaps hold real pixels, so swatch colours can be read back with
 * getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the screen writes, so values can be asserted right after a
     * click.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("colors", Context.MODE_PRIVATE);

    private color_settings open(boolean running) {
        Intent intent = new Intent(app, color_settings.class).putExtra("running", running);
        // setup() runs the activity through create, start and resume, so its views are laid out
        // and wired before the test touches them.
        return Robolectric.buildActivity(color_settings.class, intent).setup().get();
    }

    private int swatch(color_settings screen, int id) {
        ImageView view = screen.findViewById(id);
        // One pixel is sampled from the swatch's bitmap, so the check assumes the swatch is filled
        // with its colour at (60, 60).
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(60, 60);
    }

    private boolean serviceStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        // Each call pops one intent from Robolectric's started-service queue, so it must be
        // preceded by a clear to be sure the start came from the action under test.
        return started != null && sideSplitBar.class.getName().equals(started.getComponent().getClassName());
    }

    @Test
    public void tappingAPaletteRowSavesItsColoursRedrawsSwatchesAndPushes() {
        color_settings screen = open(true);
        RecyclerView list = screen.findViewById(R.id.recycler_colors);
        ColorAdapter adapter = (ColorAdapter) list.getAdapter();
        // The palette list is a two-column grid with 41 entries.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(41, adapter.getItemCount());

        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(((ImageView) row.findViewById(R.id.list_image)).getDrawable() instanceof BitmapDrawable);
        // The queue is cleared so that only a start caused by the row click can satisfy
        // serviceStarted below.
        shadowOf(app).clearStartedServices();
        row.findViewById(R.id.list_image).performClick();

        int[] palette = adapter.palette;
        // Row 1 writes palette entries 6, 5 and 4 into color1, color2 and color3, in that order.
        assertEquals(palette[6], prefs.getInt("color1", 0));
        assertEquals(palette[5], prefs.getInt("color2", 0));
        assertEquals(palette[4], prefs.getInt("color3", 0));
        assertEquals(palette[6], swatch(screen, R.id.imageView4));
        assertEquals(palette[5], swatch(screen, R.id.imageView5));
        assertEquals(palette[4], swatch(screen, R.id.imageView6));
        // With no swatch chosen, the first slot is selected, so the picker takes color1's new
        // value.
        assertEquals(palette[6], screen.colorPicker.color);
        assertTrue(serviceStarted());

        screen.findViewById(R.id.imageView5).performClick();
        // Once the second swatch is selected, applying the row again makes the picker show
        // color2's value, palette[5].
        row.findViewById(R.id.list_image).performClick();
        assertEquals("the picker shows the selected swatch's colour", palette[5], screen.colorPicker.color);
    }

    @Test
    public void aSelectedSwatchTakesTheColourPickedOnThePicker() {
        color_settings screen = open(false);
        ImageView second = screen.findViewById(R.id.imageView5);

        second.performClick();
        // Selecting a swatch gives it the bg_white frame and clears the frame from the other two
        // swatches.
        assertEquals(R.drawable.bg_white, shadowOf(second.getBackground()).getCreatedFromResId());
        assertNull(((ImageView) screen.findViewById(R.id.imageView4)).getBackground());
        assertNull(((ImageView) screen.findViewById(R.id.imageView6)).getBackground());
        // The test expects CYAN to be color2's colour when nothing has been saved, and the picker
        // takes it on selection.
        assertEquals(Color.CYAN, screen.colorPicker.color);

        View picker = screen.colorPicker;
        long now = SystemClock.uptimeMillis();
        // A touch at the picker's right edge, at mid-height, is expected to yield pure red.
        float right = picker.getWidth(), middle = picker.getHeight() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, middle, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, right, middle, 0));

        assertEquals(Color.RED, prefs.getInt("color2", 0));
        assertEquals(Color.RED, swatch(screen, R.id.imageView5));
        // The default equals the expected value, so this passes only if color1 was never written
        // or was written as MAGENTA; either way, the pick changed only the selected slot.
        assertEquals(Color.MAGENTA, prefs.getInt("color1", Color.MAGENTA));
        // Opened with running false, so a colour change must not start the overlay service.
        assertNull("not running: no start", shadowOf(app).getNextStartedService());
    }

    @Test
    public void anUnknownViewInSelectChangeChangesNothing() {
        color_settings screen = open(false);
        // The recycler view is none of the three swatches, so selectChange must leave the default
        // selection of slot 1 untouched.
        screen.selectChange(screen.findViewById(R.id.recycler_colors));
        assertEquals("color1", screen.selectedKey);
        assertEquals(screen.slot1View, screen.selectedView);
        assertEquals(R.drawable.bg_white, shadowOf(screen.slot1View.getBackground()).getCreatedFromResId());
    }

    @Test
    public void alphaSliderSavesTenthsAndPushesToARunningOverlay() {
        color_settings screen = open(true);
        SeekBar alpha = screen.findViewById(R.id.v_alpha_slider);
        // The slider spans 0..10 and starts at 10, which is an alpha of 1.0 when none is saved.
        assertEquals(10, alpha.getMax());
        assertEquals(10, alpha.getProgress());

        alpha.setProgress(4);
        // Progress is stored as tenths: 4 becomes 0.4f.
        assertEquals(0.4f, prefs.getFloat("alpha", 1), 1e-6);
        assertTrue(serviceStarted());
    }
}
