/*
 * Connects the HTML risk panel in a WebView to the host activity. The page calls send with JSON,
 * and dispatchOp maps its op to a server action. sendRiskRequest runs that call on the host
 * executor, and onRiskResponse handles the reply on the UI thread. Single-element arrays are
 * shared with the creator: running locks the panel, and revisions, nativeRevisions and tokens
 * carry the latest server revision values into every following request. An offload needs a review
 * first, then a confirm dialog, then a commit that sends the review token. Every outcome ends in
 * reportResult, which unlocks the UI and calls riskFinished in the page.
 */
package cn.ixralio.stats;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import cn.ixralio.stats.MainActivity.ResultCallback;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

final class RiskPanelBridge {
    final MainActivity host;
    final AlertDialog alertDialog;
    final int sessionId;
    final boolean totalMode;
    final String bookId; final long bookRevision; final String market;
    final boolean[] running; final Button actionButton; final WebView webView;
    final long[] revisions; final long[] nativeRevisions; final String bookName; final String[] tokens;

    /**
     * WebView calls JavaScript-interface methods on its own background thread, so the work is
     * moved to the UI thread before any view or host state is touched.
     */
    @JavascriptInterface public void send(String json) {
        host.runOnUiThread(() -> dispatchOp(running, actionButton, alertDialog, json));
    }

    private void onBookSummaryLoaded(int scrollY, JSONObject r) {
        host.summaryData = r; host.refreshPanel();
        host.panelScroll.post(() -> scrollPanel(scrollY));
    }

    private void onVoidDone(JSONObject result) { finishAction(result, false); }

    private void commitVoid(JSONObject payload) {
        try { JSONObject body = withRevisionFields(payload); body.put("confirm", true);
            sendRiskRequest("riskVoid", body, this::onVoidDone);
        } catch (Exception e) { showError(e); }
    }

    private void dispatchOp(boolean[] running, Button actionButton, AlertDialog alertDialog, String json) {
        // Drops any send made while an earlier one is still in progress; only reportResult clears
        // this flag.
        if (running[0]) return;
        // Checked before locking, so a stale session reports an error without leaving the panel
        // disabled.
        if (!isStateCurrent() || host.opRunning || !host.isAccountValid()) {
            showError(new IllegalStateException("账本或授权已变化，请重新打开风控"));
            return;
        }
        // Locks the button and stops the dialog from being dismissed until reportResult runs on a
        // success, failure or cancel path.
        running[0] = true; actionButton.setEnabled(false); alertDialog.setCancelable(false);
        try {
            // Rejects page input longer than 12000 characters before it is parsed.
            if (json.length() > 12000) throw new IllegalArgumentException("风控参数过长");
            JSONObject payload = withRevisionFields(new JSONObject(json));
            String op = payload.optString("op"), endpoint;
            ResultCallback cb;
            if ("offload".equals(op)) {
                endpoint = "riskReview";
                cb = r -> confirmOffload(payload, r);
            } else if ("previewCopy".equals(op)) {
                endpoint = "riskCopy";
                cb = this::copyPreview;
            } else if ("historyCopy".equals(op)) {
                endpoint = "riskHistoryCopy";
                cb = this::copyHistory;
            } else if ("history".equals(op)) {
                endpoint = "riskHistory";
                cb = this::showHistory;
            } else if ("void".equals(op)) {
                // A void skips the review step and only asks for confirmation, and the return
                // leaves the panel locked until the dialog is confirmed or cancelled.
                showConfirmDialog("撤销这次抛单？",
                        "仅恢复这次抛单对应的面板金额，客户原始订单不变。请自行与收单方核对。",
                        () -> commitVoid(payload));
                return;
            } else throw new IllegalArgumentException("未知风控操作");
            sendRiskRequest(endpoint, payload, cb);
        } catch (Exception e) { showError(e); }
    }

    private void onOffloadDone(JSONObject result) { finishAction(result, true); }

    private static void onConfirmClicked(Runnable action, DialogInterface d, int w) { action.run(); }

    private void onCancelClicked(DialogInterface d, int w) {
        reportResult(host.buildResult("message", "已取消，金额未改变。"));
    }

    private void onDialogCancelled(DialogInterface d) {
        reportResult(host.buildResult("message", "已取消，金额未改变。"));
    }

    /**
     * The three fields fall back to their current values when the response lacks them, so a
     * partial reply keeps the last known revision and token.
     */
    private void onRiskResponse(JSONObject response, long[] rev, long[] natRev, String[] tok, ResultCallback onSuccess) {
        host.opRunning = false; host.setStatus(""); host.refreshButtons();
        // Clearing opRunning above still happens after the activity is destroyed, so later
        // requests are not blocked by it.
        if (host.destroyed) return;
        try {
            // A reply that arrives after the dialog closed or the book, market or mode changed is
            // reported as an error instead of being applied.
            if (!isStateCurrent()) throw new IllegalStateException("账本已变化，请重新打开风控核对记录");
            JSONObject v = response.optJSONObject("view"); if (v != null) host.currentView = v;
            rev[0] = response.optLong("revision", rev[0]);
            natRev[0] = response.optLong("nativeRevision", natRev[0]);
            tok[0] = response.optString("aggregateToken", tok[0]);
            onSuccess.onResult(response);
        } catch (Exception ex) { showError(ex); }
    }

    private void onRiskFailure(Exception e) {
        host.opRunning = false; host.setStatus(""); host.refreshButtons();
        if (!host.destroyed) showError(e);
    }

    /**
     * Runs on an executor thread, so both the result and the exception are handed back through
     * runOnUiThread.
     */
    private void requestRisk(boolean total, String action, JSONObject payload, long[] rev, long[] natRev, String[] tok, ResultCallback onSuccess) {
        try {
            // In total-book mode "riskX" actions go to the matching "bookRiskX" endpoint.
            JSONObject r = host.api.call(total ? "bookR" + action.substring(1) : action, payload);
            host.runOnUiThread(() -> onRiskResponse(r, rev, natRev, tok, onSuccess));
        } catch (Exception e) { host.runOnUiThread(() -> onRiskFailure(e)); }
    }

    void sendRiskRequest(String action, JSONObject payload, ResultCallback onSuccess) {
        if (!isStateCurrent() || host.opRunning || !host.isAccountValid()) {
            showError(new IllegalStateException("账本或授权已变化，请重新打开风控"));
            return;
        }
        // Sets opRunning, which blocks other requests until onRiskResponse or onRiskFailure clears
        // it.
        host.opRunning = true; host.setStatus("正在核对风控…"); host.refreshButtons();
        host.executor.execute(() -> requestRisk(totalMode, action, payload, revisions, nativeRevisions, tokens, onSuccess));
    }

    private void restoreScroll(int scrollY) { scrollPanel(scrollY); }

    private void scrollPanel(int scrollY) { host.panelScroll.scrollTo(0, scrollY); }

    private void commitOffload(JSONObject payload, JSONObject review) {
        try { JSONObject body = withRevisionFields(payload);
            // getString throws when the review has no token, and showError then reports the
            // failure without committing.
            body.put("token", review.getString("token")).put("confirm", true);
            sendRiskRequest("riskCommit", body, this::onOffloadDone);
        } catch (Exception e) { showError(e); }
    }

    private void confirmOffload(JSONObject payload, JSONObject review) {
        showConfirmDialog(
            "确认抛单并复制？",
            host.marketLabel(payload.optString("market")) + " · 抛出 "
                    + formatCents(review, "totalCents") + " 元\n"
                    + "面板剩余 " + formatCents(review, "beforeCents")
                    + " → " + formatCents(review, "afterCents") + " 元\n"
                    + "客户原始订单和结算不变。复制后由你自行发送。",
            () -> commitOffload(payload, review));
    }

    private void copyPreview(JSONObject payload) {
        try {
            if (host.clipboardManager == null) throw new IllegalStateException("无法复制，请稍后重试");
            host.clipboardManager.setPrimaryClip(ClipData.newPlainText("轻松统计 · 风控方案", payload.optString("text")));
            reportResult(host.buildResult("message", "已复制文字，金额未扣减。"));
        } catch (Exception e) { showError(e); }
    }

    private void copyHistory(JSONObject payload) {
        try {
            if (host.clipboardManager == null) throw new IllegalStateException("无法复制，请稍后重试");
            host.clipboardManager.setPrimaryClip(ClipData.newPlainText("轻松统计 · 抛单记录", payload.optString("text")));
            reportResult(host.buildResult("message", "已复制记录，金额未重复扣减。"));
        } catch (Exception e) { showError(e); }
    }

    private void showHistory(JSONObject payload) {
        reportResult(host.buildResult("history", host.extractSection(payload,"history")));
    }

    /**
     * Compares everything captured when the panel opened with the host's current session, mode,
     * view and market; any difference means the panel shows a stale book.
     */
    boolean isStateCurrent() {
        return alertDialog.isShowing() && !host.destroyed && sessionId == host.sessionCounter
                && host.totalMode == totalMode && host.currentView != null
                && bookId.equals(host.currentView.optString("bookId"))
                && bookRevision == host.currentView.optLong("bookRevision")
                && market.equals(host.currentMarket);
    }

    JSONObject withRevisionFields(JSONObject source) throws JSONException {
        // Copies through a string round trip so the caller's payload is left unchanged, and the
        // fields below replace any fields of the same name sent by the page.
        JSONObject body = new JSONObject(source.toString());
        body.put("revision", revisions[0]).put("expectedNativeRevision", nativeRevisions[0])
                .put("bookId", bookId).put("bookRevision", bookRevision)
                .put("bookName", bookName).put("viewMarket", market);
        // The aggregate token is sent only in total-book mode.
        if (totalMode) body.put("aggregateToken", tokens[0]);
        return body;
    }

    /**
     * Reads the value as cents and rounds half up to whole yuan, so 12350 gives 123.50 and then
     * "124", and 12349 gives "123"; a missing key gives "0".
     */
    String formatCents(JSONObject review, String key) {
        return BigDecimal.valueOf(review.optLong(key), 2)
                .setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Both cancel paths report a result, so the lock that dispatchOp set is released even when the
     * user backs out.
     */
    void showConfirmDialog(String title, String message, Runnable action) {
        Dialog dialog = host.new ConfirmDialogBuilder().setTitle(title)
                .setMessage(message).setNegativeButton("取消", this::onCancelClicked)
                .setPositiveButton("确认", (d, w) -> onConfirmClicked(action, d, w)).create();
        dialog.setOnCancelListener(this::onDialogCancelled);
        dialog.show();
    }

    void showError(Exception e) {
        reportResult(host.buildResult("message", e.getMessage() == null ? "操作失败，请重新打开风控核对" : e.getMessage()));
    }

    /**
     * Unlocks first, so the panel is usable again even when the dialog is gone and nothing is sent
     * to the page.
     */
    void reportResult(JSONObject result) {
        running[0] = false; actionButton.setEnabled(true); alertDialog.setCancelable(true);
        if (alertDialog.isShowing())
            webView.evaluateJavascript("riskFinished(" + result.toString() + ")", null);
    }

    void finishAction(JSONObject result, boolean offload) {
        // The offload message starts as the copy-failed text and is replaced only when the
        // clipboard write below succeeds, because the server has already saved the deduction.
        String msg = offload ? "抛单已保存并扣减；复制未成功，请从抛单记录重新复制。" : "已撤销抛单，面板金额已恢复。";
        if (offload) {
            // Records in private preferences that an offload has been kept, under a separate key
            // for total-book mode.
            host.getSharedPreferences("risk-panel", Context.MODE_PRIVATE).edit()
                    .putBoolean(totalMode ? "total-retained" : "retained", true).apply();
            try {
                if (host.clipboardManager == null) throw new IllegalStateException();
                host.clipboardManager.setPrimaryClip(ClipData.newPlainText("轻松统计 · 抛单记录",
                        host.extractSection(result, "offload").optString("text")));
                msg = "已抛单，金额已扣减并复制。";
            } catch (Exception ignored) {}
        }
        reportResult(host.buildResult("riskData", host.extractSection(result, "riskData"), "message", msg));
        host.refreshSummary();
        // The scroll position is read before the refresh so it can be restored after the panel is
        // rebuilt.
        int scrollY = host.panelScroll.getScrollY();
        // Total mode reloads the book summary asynchronously and scrolls once it arrives;
        // otherwise the panel refreshes at once and the scroll is posted to run after layout.
        if (totalMode) host.loadSummary("bookSummary", host.buildResult(),
                "正在刷新总账本风控…", summary -> onBookSummaryLoaded(scrollY, summary));
        else {
            host.refreshPanel();
            host.panelScroll.post(() -> restoreScroll(scrollY));
        }
    }

    /**
     * The arrays are kept by reference, so writes here and by the creator are visible to each
     * other.
     */
    RiskPanelBridge(MainActivity host, AlertDialog alertDialog, int sessionId, boolean totalMode,
                    String bookId, long bookRevision, String market, boolean[] running,
                    Button actionButton, WebView webView, long[] revisions,
                    long[] nativeRevisions, String bookName, String[] tokens) {
        this.host = host; this.alertDialog = alertDialog; this.sessionId = sessionId;
        this.totalMode = totalMode; this.bookId = bookId; this.bookRevision = bookRevision;
        this.market = market; this.running = running; this.actionButton = actionButton;
        this.webView = webView; this.revisions = revisions; this.nativeRevisions = nativeRevisions;
        this.bookName = bookName; this.tokens = tokens;
    }
}
