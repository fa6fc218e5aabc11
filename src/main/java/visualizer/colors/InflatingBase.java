package visualizer.colors;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * Keeps the context and a layout inflater fetched once at construction.
 */
public class InflatingBase extends b.w.a.a_2 {
    public Context context;
    public LayoutInflater inflater;

    public InflatingBase(Context context) {
        this.context = context;
        inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
