package cn.ixralio.stats;

import static org.robolectric.Shadows.shadowOf;

import app.StatsComponents;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

/** Lets the UI thread and the background executor finish, and finds views by text. */
final class TestSupport {
    private TestSupport() {}

    static void settle() throws Exception {
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            StatsComponents.getBackgroundExecutor().submit(() -> { }).get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view of that type whose text is exactly the given one (any text when null). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && root.isShown()
                && (text == null || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        TextView view = find(root, TextView.class, text);
        if (view == null) throw new AssertionError("no shown view says " + text);
        view.performClick();
    }
}
