/*
 * Runs as a foreground service that shows an audio waveform overlay above other apps. A Visualizer
 * captures waveform data from the output mix and hands each buffer to a VisualizerView, which gets
 * a draw thread once its surface is ready; the view lives in a full-size overlay window that does
 * not take input. A zero-width companion window's height is compared with expectedHeight to remove
 * or re-add the overlay. On rotation, onConfigurationChanged resizes, rotates or detaches the
 * overlay, depending on the landscape preference. onStartCommand reloads settings from the shared
 * "colors" preferences and enables capture, and onDestroy removes both windows and releases the
 * Visualizer.
 */
package com.selrazo.visualizeroverlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationActionBundles;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import visualizer.colors.VisualizerView;

import java.util.ArrayList;
import java.util.List;

public class sideSplitBar extends Service {
    public WindowManager windowManager;
    public VisualizerView waveformView;
    public Visualizer visualizer;
    public WindowManager.LayoutParams layoutParams;
    public int screenWidth;
    public int screenHeight;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public float alpha;
    public boolean fullscreen;
    public boolean landscape;
    public int expectedHeight;
    public boolean overlayDetached;
    public View edgeDetector;

    public sideSplitBar() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is rejected, so the service can be used only through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * In landscape the expected height becomes the portrait width, for example 1080 on a 1080 by
     * 2340 screen. Any other orientation restores the portrait height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        prefsEditor = prefs.edit();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            expectedHeight = screenWidth;
            // With the landscape preference off, the overlay stays hidden for the whole landscape
            // period. overlayDetached stops the edge listener from adding it back, and the early
            // return skips the settings reload.
            if (!landscape) {
                try
                {
                    windowManager.removeView(waveformView);
                }

                catch(Exception e)
                {
                    e.printStackTrace();
                }
                overlayDetached = true;
                return;
            }
            // Both the stored and the window sizes are swapped, so a 1080 by 2340 window becomes
            // 2340 by 1080. screenWidth and screenHeight keep the values read in onCreate, which
            // the other branch writes back.
            prefsEditor.putInt("screenW", screenHeight);
            prefsEditor.putInt("screenH", screenWidth);
            prefsEditor.apply();
            layoutParams.width = screenHeight;
            layoutParams.height = screenWidth;
            waveformView.setRotation(180);

            try {
                windowManager.updateViewLayout(waveformView, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            expectedHeight = screenHeight;
            // Leaving landscape with the preference off re-adds the overlay with its unchanged
            // parameters. If the view is still attached, addView throws; that exception is caught.
            if (!landscape) {
                try
                {
                    windowManager.addView(waveformView, layoutParams);
                }

                catch(Exception e)
                {
                    e.printStackTrace();
                }
                overlayDetached = false;
                return;
            }
            // Restoring the unswapped size with rotation 0 undoes the landscape branch's swap and
            // 180-degree turn.
            prefsEditor.putInt("screenW", screenWidth);
            prefsEditor.putInt("screenH", screenHeight);
            prefsEditor.apply();
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;
            layoutParams.alpha = alpha;
            waveformView.setRotation(0);
            try {
                windowManager.updateViewLayout(waveformView, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Reached only when the window was resized in place, never after a detach or reattach.
        waveformView.loadSettings();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full physical size in the current orientation, including the
        // areas under the system bars.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        prefs = getSharedPreferences("colors", Context.MODE_PRIVATE);
        // The display's real size is used until MainActivity or a rotation has stored one.
        screenHeight = prefs.getInt("screenH", metrics.heightPixels);
        screenWidth = prefs.getInt("screenW", metrics.widthPixels);
        alpha = prefs.getFloat("alpha", 1f);
        fullscreen = prefs.getBoolean("fullscreen", false);
        // Because landscape defaults to true, rotation resizes the overlay unless the preference
        // turns that off.
        landscape = prefs.getBoolean("landscape", true);

        overlayDetached = false;

        // Each capture replaces the view's waveform array with the new buffer. A draw thread is
        // created only when the surface is ready and none exists yet, so later captures only swap
        // the array. running is set before start, so it is already true when the thread begins.
        Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                              int samplingRate) {
                VisualizerView view = waveformView;
                view.waveform = bytes;
                // Start redraw thread when we have data
                if (view.surfaceReady && view.drawThread == null) {
                    Thread thread = view.drawThread = new Thread(view, "Draw thread");
                    view.running = true;
                    thread.start();
                }
            }

            public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                         int samplingRate) {
            }
        };

        int type;

        // API 26 and above require TYPE_APPLICATION_OVERLAY for windows over other apps; older
        // versions use TYPE_PHONE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else type = WindowManager.LayoutParams.TYPE_PHONE;

        // Session 0 attaches to the global output mix rather than to one player. setCaptureSize is
        // accepted only while the Visualizer is disabled, which is why it is disabled first. It
        // then stays disabled until onStartCommand enables it.
        visualizer = new Visualizer(0);
        visualizer.setEnabled(false);
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);

        waveformView = new VisualizerView(this);
        // Being neither focusable nor touchable lets input pass through to the apps beneath.
        // LAYOUT_NO_LIMITS lets the window cover the system bar areas, and top-left gravity
        // anchors it at the screen origin.
        layoutParams = new WindowManager.LayoutParams(screenWidth,
                screenHeight,
                type,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.alpha = alpha;

        // Captures arrive at half the maximum rate, with waveform capture on and FFT capture off,
        // so onFftDataCapture is not called.
        visualizer.setDataCaptureListener(
                captureListener, Visualizer.getMaxCaptureRate() / 2, true, false);

        // A zero-width, full-height window that takes no input. Only its laid-out height is used:
        // the layout listener compares it with expectedHeight.
        edgeDetector = new View(this);
        WindowManager.LayoutParams edgeDetectorParams = new WindowManager.LayoutParams(
                0,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );

        // Starts at the portrait branch's value until the first orientation change sets it.
        expectedHeight = screenHeight;
        windowManager.addView(edgeDetector, edgeDetectorParams);
        windowManager.addView(waveformView, layoutParams);

        edgeDetector.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only when the fullscreen preference is off: a detector height equal to
                // expectedHeight removes the overlay, for example 2340 on a 2340-pixel-tall
                // portrait screen. Any other height re-adds the overlay, unless a rotation has
                // detached it. Removing an absent view or adding a present one throws, and those
                // exceptions are printed and ignored.
                if(!fullscreen) {
                    if (v.getHeight() == expectedHeight) {
                        try {
                            windowManager.removeView(waveformView);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        return;
                    }

                    if(overlayDetached) return;

                    try {
                        windowManager.addView(waveformView, layoutParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // From API 26 a notification must name an existing channel. Creating the channel again on
        // a later start updates it instead of failing.
        String NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Displaying overlay",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        Intent notificationIntent = new Intent(this, Main2Activity.class);
        // Tapping the notification opens Main2Activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        List<NotificationCompat.Action> actions = new ArrayList<>();
        List<NotificationCompat.Action> invisibleActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        List<String> people = new ArrayList<>();
        CharSequence title = "Visualay is displaying";
            if (title.length() > 5120) {
                title = "Visualay is displaying".subSequence(0, 5120);
            }
        CharSequence content = "Tap to open app and disable or change";
            if (content.length() > 5120) {
                content = "Tap to open app and disable or change".subSequence(0, 5120);
            }
        notification.icon = R.drawable.ic_notif;
        // Accent color that setColor applies to the notification below.
        int color = ContextCompat.getColor(this, R.color.light_purple);
        Notification.Builder builder;

        Bundle extras = new Bundle();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        else builder = new Notification.Builder(this);
        // Most of these values come from a freshly built Notification, so they are its defaults:
        // zero flags, no content view, ticker or vibration pattern.
        builder.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(title)
                .setContentText(content)
                .setContentInfo(null)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null)
                .setNumber(0)
                .setProgress(0, 0, false);

        builder.setSound(notification.sound, notification.audioAttributes);
        for (String person : people) {
            builder.addPerson(person);
        }

        builder.setShowWhen(true);
        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(Notification.PRIORITY_DEFAULT);
        builder.setLocalOnly(false)
                .setGroup(null)
                .setGroupSummary(false)
                .setSortKey(null);
        builder.setCategory(null)
                .setColor(color)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(null);

        for (NotificationCompat.Action action : actions) {
            if (action == null) {
                throw null;
            }

            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(0, null, null);
            Bundle actionExtras = new Bundle();
            actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                actionBuilder.setAllowGeneratedReplies(false);
            }

            actionExtras.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
            }

            actionExtras.putBoolean("android.support.action.showsUserInterface", false);
            actionBuilder.addExtras(actionExtras);
            builder.addAction(actionBuilder.build());
        }

        Bundle wearExtras = null;
        if (invisibleActions.size() > 0) {
            Bundle car = new Bundle();
            Bundle carExtras = car.getBundle("android.car.EXTENSIONS");
            if (carExtras == null) {
                carExtras = new Bundle();
            }

            Bundle uiBundle = new Bundle();

            for(int i = 0; i < invisibleActions.size(); ++i) {
                uiBundle.putBundle(Integer.toString(i), NotificationActionBundles.getBundleForAction(invisibleActions.get(i)));
            }

            carExtras.putBundle("invisible_actions", uiBundle);

                if (car == null) {
                    car = new Bundle();
                }

            car.putBundle("android.car.EXTENSIONS", carExtras);
            extras.putBundle("android.car.EXTENSIONS", carExtras);
            wearExtras = car;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            builder.setExtras(wearExtras)
                    .setRemoteInputHistory((CharSequence[]) null);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
                    .setShortcutId(null)
                    .setTimeoutAfter(0L)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // The channel id is a non-empty constant, so on API 26 and above sound, defaults,
            // lights and vibration are cleared and the channel's settings apply.
            if (!TextUtils.isEmpty(NOTIFICATION_CHANNEL_ID)) {
                builder.setSound(null)
                        .setDefaults(0)
                        .setLights(0,0,0)
                        .setVibrate(null);
            }
        }

        // The condition reduces to below API 24. Only there is the extras bundle attached
        // directly, because the branch above sets extras on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setExtras(extras);
        }
        // Promotes the service to the foreground with notification id 1, so the notification stays
        // shown while the service runs.
        startForeground(1, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal failures, for example when the overlay was already taken off by the edge
        // listener or by a rotation, are printed and ignored. The Visualizer is still disabled and
        // released afterwards.
        try
        {
            windowManager.removeView(edgeDetector);
            windowManager.removeView(waveformView);
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }
        visualizer.setEnabled(false);
        visualizer.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the service after it was killed,
        // following the sticky value that the default implementation returns. In that case nothing
        // is reloaded and capture stays disabled.
        if(intent != null) {
            waveformView.loadSettings();
            // Every explicit start, including those sent by color_settings, enables capture,
            // rereads alpha, fullscreen and landscape, and pushes the new alpha to the window. A
            // change to landscape takes effect only at the next orientation change.
            visualizer.setEnabled(true);
            alpha = prefs.getFloat("alpha",1f);
            layoutParams.alpha = alpha;
            fullscreen = prefs.getBoolean("fullscreen", false);
            landscape = prefs.getBoolean("landscape", true);

            try {
                // Throws while the overlay is detached; the exception is caught. The new alpha
                // stays in layoutParams and is used when the view is added again.
                windowManager.updateViewLayout(waveformView, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
