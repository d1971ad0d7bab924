/*
 * Shows a recognition input in its own activity and talks to the ledger through MainActivity.send.
 * Only one instance may hold the ClipboardWatcher claim: a second instance finishes at once, and
 * onDestroy gives the claim back. Parses run one at a time through a RequestGate. A parse asked
 * for while another is pending is queued, and when the pending one settles the queued text is
 * sent. Confirming saves the text as an inbox batch and closes the activity.
 */
package cn.ixralio.stats;

import app.AssetIntegrityChecker;
import app.ClipboardWatcher;
import app.InboxDialogRunnable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

import org.json.JSONObject;

/** The floating entry's inbox: one at a time, a dialog-styled entry view that saves into the ledger. */
public final class FloatingInboxActivity extends Activity implements RecognitionInputView.RecognitionHost {
    /**
     * A one-element holder shared with showInboxDialog and InboxDialogRunnable, so the open region
     * dialog can be replaced or dismissed.
     */
    private final AlertDialog[] dialogHolder = new AlertDialog[1];
    private final RequestGate gate = new RequestGate();
    private RecognitionInputView inbox;
    private TextView notice;
    /**
     * The whole init result; its bookId and bookRevision go into every request.
     */
    private JSONObject view;
    private String market = "澳门";
    private boolean claimed, ready;
    /** The parse asked for while one is active; only the latest is kept. */
    private String queuedText;
    private Consumer<JSONObject> queuedSuccess;
    private Consumer<String> queuedFailure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ClipboardWatcher.tryClaim()) {
            finish();
            return;
        }
        // Set only after the claim succeeds, so an instance that finished early releases nothing
        // it does not own.
        claimed = true;
        setTitle("悬浮录单");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        notice = new TextView(this);
        notice.setTextColor(0xFFDC4660);
        root.addView(notice);
        inbox = new RecognitionInputView(this, "", null, this);
        root.addView(inbox.createScrollHost());
        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gate.begin(inbox, 0);
        MainActivity.send(this, "init", new JSONObject(), result -> {
            ready = true;
            // After an integrity error view stays null, so requests go out with an empty bookId
            // and revision 0.
            if (result.optBoolean("integrityError")) showNotice(AssetIntegrityChecker.getTamperMessage());
            else view = result;
        }, this::showNotice);
    }

    @Override
    protected void onDestroy() {
        if (claimed) {
            gate.release(inbox);
            inbox.detachSession();
            if (dialogHolder[0] != null) dialogHolder[0].dismiss();
            ClipboardWatcher.resetClaim();
        }
        super.onDestroy();
    }

    /** One parse at a time; one asked for meanwhile waits and is sent when the active one settles. */
    private void parse(String text, Consumer<JSONObject> success, Consumer<String> failure) {
        long id = gate.nextId();
        // A result of -1 is retried once.
        if (id == -1) id = gate.nextId();
        // An id of 0 queues the request instead of sending it.
        if (id == 0) {
            gate.markQueued(inbox);
            if (queuedText != null) {
                // A newer request replaces the queued text but chains the callbacks, so both the
                // earlier and the later caller receive the result for the latest text.
                success = queuedSuccess.andThen(success);
                failure = queuedFailure.andThen(failure);
            }
            queuedText = text;
            queuedSuccess = success;
            queuedFailure = failure;
            return;
        }
        // Effectively final copies for the lambdas below.
        long active = id;
        Consumer<JSONObject> onSuccess = success;
        Consumer<String> onFailure = failure;
        MainActivity.send(this, "parse", MainActivity.bookRequest(view, text, market),
                result -> settle(active, () -> onSuccess.accept(result)),
                message -> settle(active, () -> onFailure.accept(message)));
    }

    private void settle(long id, Runnable deliver) {
        // A settle for an id the gate no longer treats as active is dropped, along with its
        // result.
        if (!gate.settleIfActive(id)) return;
        deliver.run();
        if (queuedText == null) return;
        // queuedText is cleared before parse runs, so the resend is not queued behind itself. The
        // old queuedSuccess and queuedFailure remain but are not chained again while queuedText is
        // null.
        gate.finish(inbox);
        String text = queuedText;
        queuedText = null;
        parse(text, queuedSuccess, queuedFailure);
    }

    private void showNotice(String message) {
        notice.setText(message);
        showMessage(message);
    }

    public static void showInboxDialog(FloatingInboxActivity activity, RecognitionInputView state,
                                       AlertDialog[] dialogHolder, String title, String[] options) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The previous dialog is dismissed before the new one is stored, so the holder always has
        // the latest.
        if (dialogHolder[0] != null) dialogHolder[0].dismiss();
        dialogHolder[0] = new AlertDialog.Builder(activity).setTitle(title).setItems(options, (dialog, which) -> {
            // The choice updates both the market sent with requests and the region shown in the
            // input view.
            activity.market = options[which];
            state.setRegion(options[which]);
        }).show();
    }

    @Override
    public void showSelectHint() {
        inbox.post(new InboxDialogRunnable(this, inbox, dialogHolder, "选择地区", new String[]{"澳门", "香港"}));
    }

    @Override
    public void clear() {
        inbox.inputField.setText("");
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void requestParse(String text, boolean force) {
        int generation = inbox.getGeneration();
        parse(text, result -> inbox.showResultForGeneration(text, result, false, generation), this::showNotice);
    }

    @Override
    public void parseAsync(String text, Consumer<JSONObject> success, Consumer<String> failure) {
        parse(text, success, failure);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void onTextSynced(String text) {
    }

    @Override
    public void confirmEntry(String text, JSONObject recognition) {
        // The inbox closes only once the save succeeds; a failure shows its message and keeps the
        // text.
        MainActivity.send(this, "saveInboxBatch", MainActivity.bookRequest(view, text, market), result -> finish(), this::showNotice);
    }

    @Override
    public void paste() {
        MainActivity.pasteInto(this, (ClipboardManager) getSystemService(CLIPBOARD_SERVICE), inbox);
    }
}
