/*
 * Keeps an enabled flag, false by default, and a saved x/y position in one private preferences
 * file. Position reads return the caller's fallback until a position is saved, and writes go
 * through apply, so they finish asynchronously.
 */
package cn.ixralio.stats;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class FloatingEntryPrefs {
    /**
     * Goes through the application context so every caller reaches the same file, whatever Context
     * it passes.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("floating-entry", 0);
    }

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
    }

    static int getSavedX(Context context, int fallback) {
        return prefs(context).getInt("x", fallback);
    }

    static int getSavedY(Context context, int fallback) {
        return prefs(context).getInt("y", fallback);
    }

    static void saveFloatingPosition(Context context, int x, int y) {
        prefs(context).edit().putInt("x", x).putInt("y", y).apply();
    }
}
