/*
 * Shows a fixed palette as a RecyclerView list of three-color gradient swatches. Each bind renders
 * a new 500 by 150 bitmap from three palette entries and attaches a ColorClickListener holding
 * those colors. A tap saves them to the "colors" preferences under color1 to color3, the keys
 * VisualizerView reads.
 */
package visualizer.colors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrazo.visualizeroverlay.R;

public class ColorAdapter extends RecyclerView.Adapter {

    /**
     * Entry 0 is never read, because rows use indices 1 and up. The 124 entries cover indices 1 to
     * 123 exactly.
     */
    public int[] palette;
    public SharedPreferences prefs;
    /**
     * Stays null here; ColorClickListener puts a fresh editor in it on every click.
     */
    public SharedPreferences.Editor editor;
    /**
     * Points back at this adapter so ColorClickListener can call notifyDataSetChanged through it.
     */
    public ColorAdapter adapter;

    public ColorAdapter(Context context) {
        prefs = context.getSharedPreferences("colors", Context.MODE_PRIVATE);
        palette = new int[]{0, -65281, -16711681, -256, -972477, -787680, -1367672, -6751336, -6632142, -989556, -663885,
                -5383962, -16724271, -47872, -2396013, -8388864, -18751, -4565549, -12525360, -4419697, -2968436,
                -16744448, -8355840, -3851, -5952982, -16741493, -1828, -2987746, -460545, -65281, -9868951, -8388608,
                -5103070, -40121, -8388480, -10510688, -332841, -24454, -6737204, -1, -38476, -2031617, -2354116,
                -6723892, -9404272, -7114533, -256, -360334, -2302756, -9807155, -983041, -7667573, -3318692, -16777077,
                -8943463, -16181, -23296, -12156236, -2252579, -984833, -329006, -2578, -9543, -331546, -7357297,
                -3730043, -4139, -5658199, -4343957, -983056, -65536, -8586240, -32944, -15132304, -10496, -29696,
                -65281, -2572328, -7722014, -32, -16777011, -657931, -657956, -7077677, -16776961, -16711809, -16,
                -14634326, -60269, -2894893, -1296, -6972, -16728065, -13447886, -1286, -8531, -14513374, -2180985,
                -8531, -1644806, -16711681, -5185306, -4684277, -8689426, -12490271, -744352, -10185235, -14774017,
                -16711936, -12042869, -133658, -1015680, -16713062, -5374161, -2461482, -6943, -8355712, -1120086,
                -11861886, -4144960, -6270419, -2448096, -7876885, -1468806};
        adapter = this;
    }

    @Override
    public int getItemCount() {
        // The unread first entry is subtracted before dividing into triples: (124 - 1) / 3 = 41
        // rows. Integer division drops any entries that don't fill a whole row.
        return (palette.length - 1) / 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.colors_list_row, parent, false);
        return new ColorHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ColorHolder colorHolder = (ColorHolder) holder;

        // each row shows three palette colors, read backwards from index (i + 1) * 3
        int x = (i + 1) * 3;
        int[] colors = new int[3];
        // Row 0 takes indices 3, 2 and 1. The last row, 40, takes 123, 122 and 121, which is the
        // array's final index.
        for (int j = 0; j < 3; j++) colors[j] = palette[x - j];
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap bitmap = Bitmap.createBitmap(500, 150, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The gradient spans the full 500 px width. Positions are null, so the three colors are
        // evenly spaced.
        paint.setShader(new LinearGradient(0, 75, 500, 75, colors, null, Shader.TileMode.MIRROR));
        canvas.drawRoundRect(0, 0, 500, 150, 500, 500, paint);
        // The listener gets this row's own array, so a tap saves exactly the colors drawn in this
        // swatch.
        colorHolder.colorImage.setOnClickListener(new ColorClickListener(this, colors));
        colorHolder.colorImage.setImageBitmap(bitmap);
    }


    public static class ColorHolder extends RecyclerView.ViewHolder {
        public ImageView colorImage;

        public ColorHolder(View view) {
            super(view);
            colorImage = view.findViewById(R.id.list_image);
        }
    }
}
