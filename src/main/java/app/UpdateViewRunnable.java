package app;

import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixralio.stats.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Defers a view update: run passes every captured value to MainActivity.applyViewUpdate. The
 * counts array, JSON objects and views are the caller's own references, so run sees any changes
 * made to them after construction.
 */
public final class UpdateViewRunnable implements Runnable {
    public final MainActivity activity;
    public final int[] counts;
    public final int index;
    public final ScrollView scrollView;
    public final JSONObject source;
    public final JSONArray items;
    public final String text;
    public final JSONObject extra;
    public final TextView textView;
    public final Button primaryButton;
    public final Button secondaryButton;

    public UpdateViewRunnable(
            MainActivity activity,
            int[] counts,
            int index,
            ScrollView scrollView,
            JSONObject source,
            JSONArray items,
            String text,
            JSONObject extra,
            TextView textView,
            Button primaryButton,
            Button secondaryButton
    ) {
        this.activity = activity;
        this.counts = counts;
        this.index = index;
        this.scrollView = scrollView;
        this.source = source;
        this.items = items;
        this.text = text;
        this.extra = extra;
        this.textView = textView;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }

    @Override
    public final void run() {
        MainActivity.applyViewUpdate(activity, counts, index, scrollView, source, items, text, extra, textView, primaryButton, secondaryButton);
    }
}
