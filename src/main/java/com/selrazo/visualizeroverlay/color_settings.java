/*
 * Lets the user edit three overlay colors and an opacity value, all kept in the "colors"
 * preferences under color1, color2, color3 and alpha. The color picker always writes to the key in
 * selectedKey, which selectChange switches along with selectedView and the highlighted slot. The
 * slot images show circle previews drawn by setColorPreview. After each stored change,
 * startOverlayIfRunning sends another start request to sideSplitBar when the launching intent said
 * it was running, and the service's onStartCommand then reloads the settings.
 */
package com.selrazo.visualizeroverlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import visualizer.colors.ColorAdapter;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;

public class color_settings extends AppCompatActivity {

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public boolean serviceRunning;

    public int firstColor;
    public int secondColor;
    public int thirdColor;
    public String selectedKey;
    public ImageView selectedView;
    public ImageView slot1View;
    public ImageView slot2View;
    public ImageView slot3View;
    public ColorPickerView colorPicker;

    /**
     * Draws into a new 122 by 122 bitmap: a filled circle of radius 50 centred at (60, 60), then a
     * 2-pixel black ring of radius 52. The ring's stroke spans radii 51 to 53, so it sits just
     * outside the fill, and its far edge at 113 pixels stays inside the bitmap.
     */
    public void setColorPreview(ImageView slotView, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setColor(Color.BLACK);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2);

        Bitmap bitmap = Bitmap.createBitmap(122,122, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        p.setColor(color);
        canvas.drawCircle(60,60,50, p);
        canvas.drawCircle(60,60,52, outline);

        slotView.setImageBitmap(bitmap);
    }

    /**
     * Keys that were never written fall back to magenta, cyan and yellow. Call this after every
     * write so that selectChange and the adapter observer use current values.
     */
    public void loadColors() {
        firstColor = prefs.getInt("color1", Color.MAGENTA);
        secondColor = prefs.getInt("color2", Color.CYAN);
        thirdColor = prefs.getInt("color3", Color.YELLOW);
    }

    /**
     * Calling startService on a service that is already running creates no second instance; it
     * only delivers another onStartCommand, which is how sideSplitBar picks up the new colors and
     * alpha.
     */
    public void startOverlayIfRunning() {
        if(serviceRunning) {
            Intent intent = new Intent(getApplicationContext(), sideSplitBar.class);
            startService(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_color_settings);

        Intent intent = getIntent();
        // Defaults to false, so an intent without the extra never restarts the overlay from this
        // screen.
        serviceRunning = intent.getBooleanExtra("running", false);
        prefs = getSharedPreferences("colors", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        loadColors();
        selectedKey = "color1";
        float alpha = prefs.getFloat("alpha", 1f);

        slot1View = findViewById(R.id.imageView4);
        slot2View = findViewById(R.id.imageView5);
        slot3View = findViewById(R.id.imageView6);
        colorPicker = findViewById(R.id.color_picker_view);

        RecyclerView recyclerView = findViewById(R.id.recycler_colors);
        RecyclerView.Adapter adapter = new ColorAdapter(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Whenever the adapter reports a data change, this rereads the cached colors, moves the
        // picker to the selected slot's color, redraws all three previews and tells a running
        // overlay to reload.
        RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                loadColors();
                colorPicker.setColor("color2".equals(selectedKey) ? secondColor
                        : "color3".equals(selectedKey) ? thirdColor : firstColor, false);
                setColorPreview(slot1View, firstColor);
                setColorPreview(slot2View, secondColor);
                setColorPreview(slot3View, thirdColor);
                startOverlayIfRunning();
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);
        // Observers are notified synchronously, so onChanged runs once right here.
        adapter.notifyDataSetChanged();

        selectedView = slot1View;
        setColorPreview(slot1View, firstColor);
        setColorPreview(slot2View, secondColor);
        setColorPreview(slot3View, thirdColor);

        SeekBar alphaSlider = findViewById(R.id.v_alpha_slider);
        // The stored alpha is a fraction mapped to tenths of the bar: 0.7 becomes progress 7, and
        // onProgressChanged maps progress 7 back to about 0.7.
        alphaSlider.setProgress(Math.round(alpha * 10));
        alphaSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefsEditor.putFloat("alpha", progress * 0.1f);
                prefsEditor.apply();
                startOverlayIfRunning();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        colorPicker.addOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // The color is stored under whichever slot key is selected at that moment. Only
                // that slot's preview is redrawn, and loadColors keeps the three cached fields in
                // step with the write.
                prefsEditor.putInt(selectedKey, color);
                prefsEditor.apply();
                startOverlayIfRunning();
                setColorPreview(selectedView, color);
                loadColors();
            }
        });

        // Posting queues the call on the UI thread, so it runs after the current onCreate pass has
        // finished.
        colorPicker.post(new Runnable() {
            @Override
            public void run() {
                colorPicker.setColor(firstColor, false);
            }
        });

    }

    /**
     * Views with other ids leave the selection unchanged. For the slot images, the key, target
     * view and highlight are switched before the picker is set, so any resulting change callback
     * writes under the new slot's key.
     */
    public void selectChange(View v) {
        int color;
        switch (v.getId()) {
            case R.id.imageView4:
                selectedKey = "color1";
                slot1View.setBackgroundResource(R.drawable.bg_white);
                slot2View.setBackground(null);
                slot3View.setBackground(null);
                selectedView = slot1View;
                color = firstColor;
                break;
            case R.id.imageView5:
                selectedKey = "color2";
                slot2View.setBackgroundResource(R.drawable.bg_white);
                slot1View.setBackground(null);
                slot3View.setBackground(null);
                selectedView = slot2View;
                color = secondColor;
                break;
            case R.id.imageView6:
                selectedKey = "color3";
                slot3View.setBackgroundResource(R.drawable.bg_white);
                slot2View.setBackground(null);
                slot1View.setBackground(null);
                selectedView = slot3View;
                color = thirdColor;
                break;
            default:
                return;
        }
        colorPicker.setColor(color, true);
    }

}
