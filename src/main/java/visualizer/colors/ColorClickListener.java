/*
 * Handles a tap on a palette swatch by writing its three colors as color1, color2 and color3 to
 * the adapter's "colors" preferences. It applies them asynchronously and then rebinds every list
 * row.
 */
package visualizer.colors;

import android.view.View;

public class ColorClickListener implements View.OnClickListener {
    public final ColorAdapter adapter;
    public final int[] colors;

    public ColorClickListener(ColorAdapter colorAdapter, int[] colors) {
        this.adapter = colorAdapter;
        this.colors = colors;
    }

    @Override
    public void onClick(View v) {
        adapter.editor = adapter.prefs.edit();
        adapter.editor.putInt("color1",colors[0]);
        adapter.editor.putInt("color2",colors[1]);
        adapter.editor.putInt("color3",colors[2]);
        adapter.editor.apply();
        adapter.adapter.notifyDataSetChanged();
    }
}
