/*
 * Click listener that stores a report row's position, label, key, time range and payload. On click
 * it passes them, with the clicked view, to MainActivity.handleReportClick. The values are fixed
 * when the listener is built, so each row needs its own instance.
 */
package app;

import android.view.View;

import cn.ixralio.stats.MainActivity;

import org.json.JSONObject;

public final class ReportClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int position;
    public final String label;
    public final String key;
    public final long startTime;
    public final long endTime;
    public final JSONObject payload;

    public ReportClickListener(
            MainActivity activity,
            int position,
            String label,
            String key,
            long startTime,
            long endTime,
            JSONObject payload
    ) {
        this.activity = activity;
        this.position = position;
        this.label = label;
        this.key = key;
        this.startTime = startTime;
        this.endTime = endTime;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match the static handler's signature.
        MainActivity.handleReportClick(activity, position, label, key, startTime, endTime, payload, view);
    }
}
