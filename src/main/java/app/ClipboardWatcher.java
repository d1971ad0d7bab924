/*
 * Keeps a process-wide claim flag that one holder at a time can take and release. Below Android
 * 8.0 it also registers a single clipboard change listener that adds one to a counter stored in
 * the "MainActivity" shared preferences. The listener only counts change events and never reads
 * the clip itself.
 */
package app;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public abstract class ClipboardWatcher {
    /**
     * Volatile so isClaimed can read it without taking the class lock.
     */
    private static volatile boolean claimed;
    private static ClipboardManager.OnPrimaryClipChangedListener clipboardListener;

    /**
     * Test-and-set under the class lock: only the first caller after a reset gets true.
     */
    public static boolean tryClaim() {
        synchronized (ClipboardWatcher.class) {
            if (claimed) {
                return false;
            }
            claimed = true;
            return true;
        }
    }

    /**
     * Returns 0 for null preferences without touching storage. If the counter would overflow past
     * Long.MAX_VALUE it restarts at 1. commit is synchronous, and a failed write throws
     * IllegalStateException.
     */
    public static synchronized long incrementLegacyClipboardEvent(SharedPreferences preferences) {
        if (preferences == null) {
            return 0L;
        }
        long eventCount = preferences.getLong("legacyClipboardEvent", 0L) + 1L;
        if (eventCount <= 0L) {
            eventCount = 1L;
        }
        if (!preferences.edit().putLong("legacyClipboardEvent", eventCount).commit()) {
            throw new IllegalStateException("\u526a\u8d34\u677f\u4e8b\u4ef6\u72b6\u6001\u4fdd\u5b58\u5931\u8d25");
        }
        return eventCount;
    }

    public static boolean isClaimed() {
        return claimed;
    }

    public static synchronized void resetClaim() {
        claimed = false;
    }

    /**
     * The stored listener prevents a second registration. Nothing here removes the listener, so it
     * stays registered for the life of the process.
     */
    public static synchronized void registerClipboardListener(Context context) {
        // 仅在 Android 8.0 以下注册剪贴板变化监听。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || clipboardListener != null
                || context == null) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context
                .getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        // The preferences are looked up once and captured, so each callback does not need the
        // caller's context.
        ClipboardManager.OnPrimaryClipChangedListener listener = () -> recordClipboardEventSafely(preferences);
        clipboardManager.addPrimaryClipChangedListener(listener);
        clipboardListener = listener;
    }

    /**
     * Swallows the save failure so no exception escapes from the clipboard callback.
     */
    private static void recordClipboardEventSafely(SharedPreferences preferences) {
        try {
            incrementLegacyClipboardEvent(preferences);
        } catch (RuntimeException ignored) {
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }
}
