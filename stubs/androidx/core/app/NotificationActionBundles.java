package androidx.core.app;

import android.os.Bundle;

/**
 * Stand-in bridge, not part of androidx: hands on to NotificationCompatJellybean.getBundleForAction, which every
 * served androidx.core keeps package-private.
 */
public final class NotificationActionBundles {

    public static Bundle getBundleForAction(NotificationCompat.Action action) {
        return NotificationCompatJellybean.getBundleForAction(action);
    }
}
