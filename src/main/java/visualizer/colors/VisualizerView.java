/*
 * Draws an audio-reactive overlay from a byte waveform on a transparent SurfaceView, using a
 * background thread that executes run. loadSettings is called from the constructor. It reads
 * sizes, the three colors, the drawing mode and corner settings from the "colors" preferences,
 * then builds gradient paints from them. The draw loop reads only these fields, so changed
 * preferences show only after loadSettings runs again. The surface callbacks store and clear
 * holder and stop any draw thread by clearing the volatile running flag and joining it. run draws
 * about every 16 ms until running is false or holder or waveform is null.
 */
package visualizer.colors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class VisualizerView extends SurfaceView implements SurfaceHolder.Callback, Runnable {


    /**
     * Pixel sizes from preferences. thickness is the stroke or oval width for modes 0 to 7. gap is
     * cut from each bar's column or row. height is the base bar length for modes 8 and up.
     */
    public int thickness, gap, height;
    public Thread drawThread;
    public SurfaceHolder holder;
    /**
     * barTop and barBottom choose which edge gets bars in modes 8 and up; in mode 9 they mean the
     * left and right edges. corner adds curved corner strokes in the path modes.
     */
    public boolean  barBottom, barTop, corner;
    public int screenW, screenH;
    /**
     * Every paint carries a gradient of the three colors, rebuilt in loadSettings. ringPaint and
     * linePaint stroke at thickness; barLinePaint and sidePaint stroke at the column or row size
     * minus gap.
     */
    public Paint barPaint, topPaint, ringPaint, linePaint, barLinePaint, sidePaint;
    public int[] colors;
    public boolean surfaceReady = false;
    public Path path;
    public PathMeasure measure;
    /**
     * mode picks the style in run: 0 to 7 draw per sample, 8 and 9 draw bars, and any other value
     * draws centered bars. cornerSize offsets each curve's control point; cornerLength sets how
     * far from the corner a curve starts and ends.
     */
    public int mode, cornerLength, cornerSize;
    /**
     * density is the bar count for modes 8 and up. It is a float, so screen size divides into
     * fractional column and row sizes.
     */
    public float density, columnWidth, rowHeight;
    /**
     * The draw thread checks this at the top of every frame, so clearing it ends the loop after
     * the current frame.
     */
    public volatile boolean running = false;
    /**
     * The bytes drawn each frame. While it is null, run exits at its first check.
     */
    public byte[] waveform;
    public SharedPreferences prefs;

    public VisualizerView(Context context) {
        super(context);

        // The holder field is set only in surfaceCreated and cleared in surfaceDestroyed.
        SurfaceHolder surfaceHolder = this.getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.addCallback(this);

        // This is the same preferences file that ColorClickListener writes the chosen colors into.
        prefs = context.getSharedPreferences("colors", Context.MODE_PRIVATE);
        colors = new int[3];
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        topPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint = new Paint();
        linePaint = new Paint();
        barLinePaint = new Paint();
        sidePaint = new Paint();

        // ringPaint outlines the open paths of modes 2, 3, 6 and 7 instead of filling them.
        ringPaint.setStyle(Paint.Style.STROKE);
        linePaint.setStyle(Paint.Style.STROKE);
        waveform = null;
        path = new Path();

        // This call must come after the paints are constructed above, because loadSettings sets
        // shaders and widths on them.
        this.loadSettings();
    }


    /**
     * Reads every setting and rebuilds the paints, stroke widths, mode 9 path and path measure.
     */
    public void loadSettings() {
        // The display's real size is used until MainActivity or a rotation has stored one.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        screenH = prefs.getInt("screenH", metrics.heightPixels);
        screenW = prefs.getInt("screenW", metrics.widthPixels);
        thickness = prefs.getInt("thickness", 10);
        density = prefs.getFloat("density", 50);
        gap = prefs.getInt("gap", 10);
        height = prefs.getInt("height", 75);
        // The default colors apply until a swatch is tapped in the color list.
        colors[0] = prefs.getInt("color1", Color.MAGENTA);
        colors[1] = prefs.getInt("color2", Color.CYAN);
        colors[2] = prefs.getInt("color3", Color.YELLOW);
        barBottom = prefs.getBoolean("barBottom", true);
        barTop = prefs.getBoolean("barTop", true);
        // The bar gradient runs diagonally between a quarter and three quarters of the height and
        // mirrors outside that span. screenH / 4 is integer division.
        barPaint.setShader(new LinearGradient(0, screenH / 4, thickness, screenH * 3 / 4, colors, null, Shader.TileMode.MIRROR));
        topPaint.setShader(new LinearGradient(0, 0, screenW, thickness, colors, null, Shader.TileMode.MIRROR));
        // The radial gradient is centered on the screen with a radius of half the width.
        ringPaint.setShader(new RadialGradient(screenW/2,screenH/2,screenW/2 ,colors, null, Shader.TileMode.MIRROR));
        linePaint.setShader(new LinearGradient(0, 0, thickness, screenH/2, colors, null, Shader.TileMode.MIRROR));
        barLinePaint.setShader(new LinearGradient(0, 0, screenW, height, colors, null, Shader.TileMode.MIRROR));
        sidePaint.setShader(new LinearGradient(0, 0, height, screenH, colors, null, Shader.TileMode.MIRROR));

        mode = prefs.getInt("options", 0);
        corner = prefs.getBoolean("corner", false);
        // The keys corners and corners2 supply the curve offset and length. Both mode 9 here and
        // the path modes in run use them.
        cornerSize = prefs.getInt("corners", 10);
        cornerLength = prefs.getInt("corners2", 75);

        ringPaint.setStrokeWidth(thickness);
        // A 1080 px width with the default density and gap gives 1080 / 50 = 21.6 px per column,
        // so the bar stroke is 21.6 - 10 = 11.6. A gap at or above the column width leaves no
        // positive stroke.
        columnWidth = screenW / density;
        // rowHeight splits the height the same way, for mode 9's horizontal bars.
        rowHeight = screenH / density;
        linePaint.setStrokeWidth(thickness);
        barLinePaint.setStrokeWidth(columnWidth - gap);
        sidePaint.setStrokeWidth(rowHeight - gap);


        // Mode 9's path outlines the whole screen and adds four corner curves when corner is set.
        // The per-sample modes rebuild path themselves in run.
        if (mode == 9) {
            path.reset();
            path.moveTo(0, 0);
            path.lineTo(screenW, 0);
            path.lineTo(screenW, screenH);
            path.lineTo(0, screenH);
            path.lineTo(0, 0);
            if (corner) {
                path.moveTo(screenW - cornerLength, screenH);
                path.quadTo(screenW - cornerSize, screenH - cornerSize, screenW, screenH - cornerLength);
                path.moveTo(0, screenH - cornerLength);
                path.quadTo(cornerSize, screenH - cornerSize, cornerLength, screenH);
                path.moveTo(screenW - cornerLength, 0);
                path.quadTo(screenW - cornerSize, cornerSize, screenW, cornerLength);
                path.moveTo(0, cornerLength);
                path.quadTo(cornerSize, cornerSize, cornerLength, 0);
            }
        }

        // This is a closed measure of whatever path currently holds: the mode 9 outline, or
        // whatever was last built, and empty on first load otherwise.
        measure = new PathMeasure(path, true);

    }


    /**
     * Size changes are ignored here; every size comes from preferences in loadSettings.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        this.holder = holder;
        // A draw thread that is already set is stopped by clearing running and is joined with no
        // time limit. An interrupt ends the wait silently, and no new thread is started here.
        if (drawThread != null) {
            running = false;
            try {
                drawThread.join();
            } catch (InterruptedException e) {
            }
        }
        // Marks the surface as usable; surfaceDestroyed clears it again.
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        if (drawThread != null) {
            running = false;
            // join(5000) returns after at most 5 s, whether or not the thread has ended. Only an
            // exception repeats the wait.
            while (true) {
                try {
                    drawThread.join(5000);
                    break;
                } catch (Exception e) {
                    Log.e("surface", "Could not join with draw thread");
                }
            }
            drawThread = null;
        }
        Surface surface = holder.getSurface();
        surface.release();
        // A loop still running after the join sees holder as null at its next check and exits.
        this.holder = null;
        surfaceReady = false;
    }


    @Override
    public void run() {
        try {
            int index = 0;
            while (running) {
                // Either condition ends the thread for good; resuming requires starting a new one.
                if (holder == null || waveform == null) {
                    break;
                }
                if (index < measure.getLength()) {
                    index += 5;
                } else index = 0;

                // Timing starts before the lock, so both locking and drawing count against the 16
                // ms budget.
                long start = System.nanoTime();
                // lockCanvas can return null. Nothing is then drawn or posted, but the loop still
                // waits out the frame.
                Canvas canvas = holder.lockCanvas();

                if (canvas != null) {
                    // The surface is transparent and drawing only adds, so CLEAR wipes the
                    // previous frame first.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                if (canvas != null) {

                        if (mode < 8) {
                            try {
                                // Every sample draws onto the same canvas, so all samples overlap
                                // in one frame.
                                for (byte sample : waveform) {
                                    // Let m = 128 - |sample|: a sample of 0 gives m = 128 and a
                                    // full-size shape, while -128 gives m = 0. Math.abs works on
                                    // the int promotion, so -128 becomes 128. For screenH 2000 and
                                    // sample 64: m = 64, bar6 = 64 * 1000 / 128 = 500, bar1 =
                                    // 1500, bar2 = 500.
                                    int bar1 = screenH / 2 + ((128 - Math.abs(sample)) * (screenH / 2) / 128);
                                    int bar2 = screenH / 2 - ((128 - Math.abs(sample)) * (screenH / 2) / 128);
                                    int bar3 = screenW / 2 - ((128 - Math.abs(sample)) * (screenW / 2) / 128);
                                    int bar4 = screenW / 2 + ((128 - Math.abs(sample)) * (screenW / 2) / 128);
                                    // bar5 scales across the full width and bar6 across half the
                                    // height. Multiplying before dividing keeps integer precision.
                                    int bar5 = (128 - Math.abs(sample)) * screenW / 128;
                                    int bar6 = (128 - Math.abs(sample)) * (screenH / 2) / 128;

                                    switch (mode) {

                                        case 0:
                                            // Mode 0 draws an oval on each side edge, spanning
                                            // bar2 to bar1 vertically.
                                            canvas.drawOval(0, bar1, thickness, bar2, barPaint);
                                            canvas.drawOval(screenW - thickness, bar1, screenW, bar2, barPaint);
                                            break;

                                        case 1:
                                            // Mode 1 draws the same ovals along the top and bottom
                                            // edges, spanning bar3 to bar4 horizontally.
                                            canvas.drawOval(bar3, 0, bar4, thickness, topPaint);
                                            canvas.drawOval(bar3, screenH - thickness, bar4, screenH, topPaint);
                                            break;

                                        case 2:
                                            path.reset();
                                            // Mode 2 draws an L running from bar6 on the left edge
                                            // up to the top-left corner, then bar5 along the top,
                                            // mirrored at the bottom-right corner.
                                            path.moveTo(0, bar6);
                                            path.lineTo(0, 0);
                                            // & evaluates both sides and != binds tighter, so this
                                            // reads as corner and magnitude not 128. At magnitude
                                            // 128, bar5 and bar6 are 0 and no curve is added.
                                            if (corner & Math.abs(sample) != 128) {
                                                // moveTo starts a separate subpath for the curve.
                                                // The next lineTo then continues from the curve's
                                                // end at (cornerLength, 0).
                                                path.moveTo(0, cornerLength);
                                                path.quadTo(cornerSize, cornerSize, cornerLength, 0);
                                            }
                                            path.lineTo(bar5, 0);
                                            canvas.drawPath(path, ringPaint);
                                            path.reset();
                                            path.moveTo(screenW, screenH - bar6);
                                            path.lineTo(screenW, screenH);
                                            if (corner & Math.abs(sample) != 128) {
                                                path.moveTo(screenW, screenH - cornerLength);
                                                path.quadTo(screenW - cornerSize, screenH - cornerSize, screenW - cornerLength, screenH);
                                            }
                                            path.lineTo(screenW - bar5, screenH);
                                            canvas.drawPath(path, ringPaint);

                                            break;


                                        case 3:
                                            // Mode 3 draws the same L shapes at the top-right and
                                            // bottom-left corners.
                                            path.reset();
                                            path.moveTo(screenW, bar6);
                                            path.lineTo(screenW, 0);
                                            if (corner & Math.abs(sample) != 128) {
                                                path.moveTo(screenW, cornerLength);
                                                path.quadTo(screenW - cornerSize, cornerSize, screenW - cornerLength, 0);
                                            }
                                            path.lineTo(screenW - bar5, 0);
                                            canvas.drawPath(path, ringPaint);
                                            path.reset();
                                            path.moveTo(bar5, screenH);
                                            path.lineTo(0, screenH);
                                            if (corner & Math.abs(sample) != 128) {
                                                path.moveTo(cornerLength, screenH);
                                                path.quadTo(cornerSize, screenH - cornerSize, 0, screenH - cornerLength);
                                            }
                                            path.lineTo(0, screenH-bar6);
                                            canvas.drawPath(path, ringPaint);
                                            break;

                                        case 4:
                                            // Mode 4 draws straight lines growing up from the
                                            // bottom-left corner and down from the top-right. Mode
                                            // 5 uses the other diagonal pair of corners.
                                            canvas.drawLine(0, screenH, 0, screenH - bar6, linePaint);
                                            canvas.drawLine(screenW, 0, screenW, bar6, linePaint);

                                            break;

                                        case 5:
                                            canvas.drawLine(0, 0, 0, bar6, linePaint);
                                            canvas.drawLine(screenW, screenH, screenW, screenH - bar6, linePaint);
                                            break;

                                        case 6:
                                            // Mode 6 draws a U along the bottom edge, rising bar6
                                            // up both sides. At magnitude 128, only the
                                            // zero-length start remains.
                                            path.reset();
                                            path.moveTo(0, screenH - bar6);
                                            path.lineTo(0, screenH);
                                            if (corner & Math.abs(sample) != 128) {
                                                path.moveTo(0, screenH - cornerLength);
                                                path.quadTo(cornerSize, screenH - cornerSize, cornerLength, screenH);
                                            }
                                            if (Math.abs(sample) != 128) path.lineTo(screenW, screenH);
                                            if (corner & Math.abs(sample) != 128) {
                                                path.moveTo(screenW - cornerLength, screenH);
                                                path.quadTo(screenW - cornerSize, screenH - cornerSize, screenW, screenH - cornerLength);
                                            }
                                            if (Math.abs(sample) != 128) path.lineTo(screenW, screenH - bar6);
                                            canvas.drawPath(path, ringPaint);
                                            break;
                                        case 7:
                                            // Mode 7 draws the same U hanging from the top edge.
                                            path.reset();
                                            path.moveTo(0, bar6);
                                            path.lineTo(0, 0);
                                            if (corner & Math.abs(sample) != 128) {
                                                path.moveTo(0, cornerLength);
                                                path.quadTo(cornerSize, cornerSize, cornerLength, 0);
                                            }
                                            if (Math.abs(sample) != 128) path.lineTo(screenW, 0);
                                            if (corner & Math.abs(sample) != 128) {
                                                path.moveTo(screenW - cornerLength, 0);
                                                path.quadTo(screenW - cornerSize, cornerSize, screenW, cornerLength);
                                            }
                                            if (Math.abs(sample) != 128) path.lineTo(screenW, bar6);
                                            canvas.drawPath(path, ringPaint);

                                            break;
                                    }

                                }
                            } finally {
                                // Posting in finally releases the lock even if drawing throws. The
                                // exception then ends the loop through the outer catch.
                                holder.unlockCanvasAndPost(canvas);
                            }


                        } else {
                            try {
                                if (mode == 8) {
                                    // Mode 8 draws density columns, each centered in its column.
                                    // With 1024 samples and density 50 the step is 20.48, so
                                    // column 49 reads index ceil(1003.52) = 1004.
                                    for (int i = 0; i < density; i++) {
                                        int bar = (int) Math.ceil(i * (waveform.length / density));
                                        // Length runs from 1.5 × height at magnitude 0 down to 0.5
                                        // × height at magnitude 128, which is 112.5 to 37.5 px for
                                        // height 75.
                                        float bar1 = (height * 1.5f) - (height * Math.abs(waveform[bar]) / 128.0f);
                                        // The waveform needs at least two bytes here. If both of
                                        // the first two have magnitude 128, every bar in the frame
                                        // collapses to zero length.
                                        if ((Math.abs(waveform[0]) == 128) & (Math.abs(waveform[1]) == 128)) bar1 = 0;
                                        float x = columnWidth * i + columnWidth / 2;
                                        if (barBottom)
                                            canvas.drawLine(x, screenH - bar1, x, screenH, barLinePaint);
                                        if (barTop) canvas.drawLine(x, 0, x, bar1, barLinePaint);
                                    }
                                } else if (mode == 9){
                                    // Mode 9 draws the same bars sideways, one per row: barTop
                                    // grows them from the left edge and barBottom from the right.
                                    for (int i = 0; i < density; i++) {
                                        int bar = (int) Math.ceil(i * (waveform.length / density));
                                        float bar1 = (height * 1.5f) - (height * Math.abs(waveform[bar]) / 128.0f);
                                        if ((Math.abs(waveform[0]) == 128) & (Math.abs(waveform[1]) == 128)) bar1 = 0;
                                        float y = rowHeight * i + rowHeight / 2;
                                        if (barTop)
                                            canvas.drawLine(0, y, bar1, y, sidePaint);
                                        if(barBottom)
                                            canvas.drawLine(screenW, y, screenW - bar1, y, sidePaint);

                                    }
                                } else {

                                    for (int i = 0; i < density; i++) {
                                        int bar = (int) Math.ceil(i * (waveform.length / density));
                                        // Other modes use half the mode 8 length, drawn as two
                                        // lines from height / 2 (integer, 37) to bar1 and to
                                        // height - bar1. With height 75, magnitude 0 gives bar1 =
                                        // 56.25 and lines from 37 to 56.25 and from 37 to 18.75.
                                        // Magnitude 64 gives bar1 = 37.5 and almost no line.
                                        float bar1 = ((height * 1.5f) - (height * Math.abs(waveform[bar]) / 128.0f)) / 2;
                                        float x = columnWidth * i + columnWidth / 2;
                                        // Here the all-128 test skips drawing entirely instead of
                                        // zeroing the length. The bottom pair mirrors the top
                                        // about screenH - height / 2.
                                        if (barBottom&(Math.abs(waveform[0]) != 128) & (Math.abs(waveform[1]) != 128)) {
                                            canvas.drawLine(x, screenH - (height / 2), x, screenH - bar1, barLinePaint);
                                            canvas.drawLine(x, screenH - (height / 2), x, screenH + bar1 - height, barLinePaint);
                                        }
                                        if (barTop&(Math.abs(waveform[0]) != 128) & (Math.abs(waveform[1]) != 128)) {
                                            canvas.drawLine(x, height / 2, x, bar1, barLinePaint);
                                            canvas.drawLine(x, height / 2, x, height - bar1, barLinePaint);
                                        }
                                    }
                                }


                            } finally {
                                holder.unlockCanvasAndPost(canvas);
                            }

                        }

                }
                // Elapsed milliseconds. A frame under 16 ms sleeps for the rest, so 10 ms of
                // drawing waits 6 ms, keeping the loop near 60 frames a second. A slower frame
                // starts the next one immediately.
                long duration = (System.nanoTime() - start) / 1000000;
                if (duration < 16) {
                    try {
                        Thread.sleep(16 - duration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
