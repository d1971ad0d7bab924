/*
 * Deferred call to FloatingInboxActivity.showInboxDialog. It captures the activity, view state,
 * dialog holder, title and options so the call can be posted and run later with those values.
 */
package app;

import android.app.AlertDialog;

import cn.ixralio.stats.FloatingInboxActivity;
import cn.ixralio.stats.RecognitionInputView;

public final class InboxDialogRunnable implements Runnable {
    public final FloatingInboxActivity activity;
    public final RecognitionInputView state;
    /**
     * Only the array reference is stored, so the handler works on the same array the creator
     * holds.
     */
    public final AlertDialog[] dialogHolder;
    public final String title;
    public final String[] options;

    public InboxDialogRunnable(
            FloatingInboxActivity activity,
            RecognitionInputView state,
            AlertDialog[] dialogHolder,
            String title,
            String[] options
    ) {
        this.activity = activity;
        this.state = state;
        this.dialogHolder = dialogHolder;
        this.title = title;
        this.options = options;
    }

    @Override
    public final void run() {
        FloatingInboxActivity.showInboxDialog(activity, state, dialogHolder, title, options);
    }
}
