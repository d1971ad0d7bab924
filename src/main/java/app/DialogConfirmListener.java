/*
 * Click listener that captures a dialog's input field, button, identifiers, time range, payload
 * and message when it is created. On click it passes them, together with the clicked view, to
 * MainActivity.handleDialogConfirm. The fields are final, so the handler always receives the
 * values given to the constructor.
 */
package app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ixralio.stats.MainActivity;

import org.json.JSONObject;

public final class DialogConfirmListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText inputField;
    public final Button button;
    public final String name;
    public final String code;
    public final long startTime;
    public final long endTime;
    public final AlertDialog dialog;
    public final JSONObject payload;
    public final String message;

    public DialogConfirmListener(
            MainActivity activity,
            EditText inputField,
            Button button,
            String name,
            String code,
            long startTime,
            long endTime,
            AlertDialog dialog,
            JSONObject payload,
            String message
    ) {
        this.activity = activity;
        this.inputField = inputField;
        this.button = button;
        this.name = name;
        this.code = code;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dialog = dialog;
        this.payload = payload;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        // All behaviour lives in the static handler, so the argument order here must match its
        // signature.
        MainActivity.handleDialogConfirm(activity, inputField, button, name, code, startTime, endTime, dialog, payload, message, view);
    }
}
