package com.eldalix.android.babymonitoralarm.util;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper for Toast show(), which can ensure that a specific message is not shown more than once in 3 seconds.
 */
public class ToastThrottle {

    /**
     * Keyed by message resource ID. Entries are never removed, so it keeps one timestamp per
     * distinct message ever shown.
     */
    private static final Map<Object, Long> recentToasts = new HashMap<>();

    public static void showToastOnce(Context context, int messageResId) {
        // The check and the put share one lock, so two threads cannot both pass the check for the
        // same message.
        synchronized (ToastThrottle.class) {
            if (wasRecentlyShown(messageResId)) return;
            Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
            recentToasts.put(messageResId, System.currentTimeMillis());
        }
    }

    private static boolean wasRecentlyShown(Object key) {
        Long lastShown = recentToasts.get(key);
        if (lastShown == null) return false;
        long now = System.currentTimeMillis();
        // Inclusive: a toast shown at t=0 blocks repeats up to t=3000 ms, and a call at 3001 shows
        // it again.
        return lastShown + 3000 >= now;
    }

}
