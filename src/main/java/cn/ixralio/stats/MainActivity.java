/*
 * The main screen stacks four pages in one FrameLayout and switches them with a tab bar: entry,
 * statistics, orders and settings. Nearly every ledger call goes through loadSummary or
 * runInBackground. These set opRunning, show a status line, disable every request button, run the
 * work on the shared background executor and hand the answer to a callback on the UI thread; send
 * is the quieter path used for auto-recognition. currentView holds the last book view the ledger
 * returned and supplies bookId and bookRevision to each request. Each orders load is tagged with a
 * generation so that an older load cannot overwrite a newer one.
 */
package cn.ixralio.stats;

import app.AssetIntegrityChecker;
import app.ClipboardWatcher;
import app.DialogConfirmListener;
import app.DialogShowListener;
import app.MoneyFormatter;
import app.OrderImageSharer;
import app.RegionHelper;
import app.ReportClickListener;
import app.ResponseParser;
import app.StatsComponents;
import app.StrokeIconDrawable;
import app.UpdateViewRunnable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 主界面：录单、统计（总账与风控）、订单打印和设置四个页签。 */
public class MainActivity extends Activity implements RecognitionInputView.RecognitionHost {
    /**
     * Called on the UI thread with a ledger answer; anything it throws is shown by finishRequest
     * as the status and a toast.
     */
    interface ResultCallback {
        void onResult(JSONObject result) throws Exception;
    }

    interface PageDoneCallback {
        void done();
    }

    /** Every ledger request goes to the process-wide LedgerBridge. */
    final class Api {
        /**
         * Each call looks up the engine again through StatsComponents with this activity as
         * context, and runs on whichever thread calls it, here the background executor.
         */
        JSONObject call(String action, JSONObject request) throws IOException, NoSuchAlgorithmException, JSONException {
            return StatsComponents.getWisdomEngine(MainActivity.this).request(action, request);
        }
    }

    /** The confirm dialogs that the risk panel opens. */
    final class ConfirmDialogBuilder extends AlertDialog.Builder {
        ConfirmDialogBuilder() {
            super(MainActivity.this);
        }
    }

    /**
     * Request codes that onActivityResult uses to tell the backup picker from the camera.
     */
    private static final int REQUEST_EXPORT = 41;
    private static final int REQUEST_CAPTURE = 42;
    /**
     * The risk dialog's page. Each button posts {op, market} as JSON to the RiskBridge interface,
     * and MARKET is replaced with the quoted current market before loading. riskFinished shows
     * riskData, or history when present, in the pre block, and sets the message line, clearing it
     * when the answer has none.
     */
    private static final String RISK_PAGE = "<!doctype html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>"
            + "<p id=\"message\"></p><pre id=\"data\"></pre>"
            + "<button onclick=\"op('offload')\">抛单</button> <button onclick=\"op('previewCopy')\">复制方案</button> "
            + "<button onclick=\"op('history')\">抛单记录</button> <button onclick=\"op('historyCopy')\">复制记录</button> "
            + "<button onclick=\"op('void')\">撤销抛单</button><script>"
            + "function op(name){RiskBridge.send(JSON.stringify({op:name,market:MARKET}));}"
            + "function show(value){document.getElementById('data').textContent=JSON.stringify(value,null,1);}"
            + "function riskFinished(r){if(r.riskData)show(r.riskData);if(r.history)show(r.history);"
            + "document.getElementById('message').textContent=r.message||'';}</script></body></html>";

    final Api api = new Api();
    final ExecutorService executor = StatsComponents.getBackgroundExecutor();
    ClipboardManager clipboardManager;
    ScrollView panelScroll;
    /**
     * currentView is the last book view the ledger returned, or null before init; summaryData is
     * the all-books summary, set only while totalMode is on.
     */
    JSONObject currentView, summaryData;
    String currentMarket = "澳门";
    /**
     * opRunning is true from the start of a runInBackground call until its finishRequest;
     * destroyed stops callbacks once the activity is gone.
     */
    boolean totalMode, opRunning, destroyed;
    /**
     * Incremented for each risk dialog and passed to its bridge.
     */
    int sessionCounter;

    private boolean ready, showDeleted, ordersDeleted;
    /**
     * Incremented for each orders load; applyViewUpdate applies only the load whose generation
     * still matches.
     */
    private int ordersGeneration;
    /**
     * ordersMarket is the market the listed orders were loaded for, and printing uses it even if
     * currentMarket has changed since. pendingExport holds the exported JSON while the file picker
     * is open.
     */
    private String ordersMarket = "澳门", pendingExport;
    /**
     * The camera output file while the capture activity is open.
     */
    private File pendingCapture;
    /**
     * Replaced on the background thread by loadOrders; the row at 1-based position i finds its
     * source through this list.
     */
    private List<LotteryReport.OrderEntry> orders = new ArrayList<>();
    /**
     * Source keys of the selected rows, in click order; cleared whenever the list is rebuilt.
     */
    private final Set<String> selectedOrders = new LinkedHashSet<>();
    private final List<Button> requestButtons = new ArrayList<>();
    private final List<View> pages = new ArrayList<>();
    private final List<Button> tabs = new ArrayList<>();
    private TextView statusLine, panelLine, summaryLine, ordersHeading;
    private Button totalButton, printButton, deletedButton;
    private Switch floatingSwitch;
    private ScrollView ordersScroll;
    private RecognitionInputView entryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipboardWatcher.registerClipboardListener(this);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        LinearLayout root = column();
        LinearLayout tabBar = new LinearLayout(this);
        String[] labels = {"录单", "统计", "订单", "设置"};
        for (int i = 0; i < labels.length; i++) {
            Button tab = new Button(this);
            int index = i;
            tab.setText(labels[i]);
            tab.setAllCaps(false);
            tab.setCompoundDrawablesWithIntrinsicBounds(null,
                    new StrokeIconDrawable(i + 1, 0xFF1974E8, getResources().getDisplayMetrics().density), null, null);
            tab.setOnClickListener(view -> showTab(index));
            tabs.add(tab);
            // Width 0 with weight 1 gives the four tabs equal widths.
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(tabBar);
        statusLine = new TextView(this);
        statusLine.setPadding(dp(12), dp(4), dp(12), dp(4));
        statusLine.setTextColor(0xFFDC4660);
        root.addView(statusLine);
        FrameLayout content = new FrameLayout(this);
        // The content area takes the height left after the tab bar and the status line.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        entryView = new RecognitionInputView(this, "", null, this);
        pages.add(entryView.createScrollHost());
        pages.add(buildPanelPage());
        pages.add(buildOrdersPage());
        pages.add(buildSettingsPage());
        // Pages are added in tab order, so showTab's index selects both a page and its tab.
        for (View page : pages) content.addView(page, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        showTab(0);
        // refreshPanel needs panelLine and totalButton, which buildPanelPage has just created;
        // with no view yet it shows 未载入账本.
        refreshPanel();
        // The bubble is restarted only if it was left on and the overlay permission is still
        // granted.
        if (FloatingEntryPrefs.isEnabled(this) && Settings.canDrawOverlays(this)) startFloatingEntry();
        loadSummary("init", buildResult(), "正在打开账本…", this::onInit);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        entryView.detachSession();
        super.onDestroy();
    }

    private void onInit(JSONObject result) {
        ready = true;
        // On an integrity error the view is not kept and only the backup path is offered, though
        // ready is already set.
        if (result.optBoolean("integrityError")) {
            String message = AssetIntegrityChecker.getTamperMessage();
            setStatus(message);
            new AlertDialog.Builder(this).setTitle("安装包校验").setMessage(message)
                    .setPositiveButton("备份账本", (dialog, which) -> backupLedger())
                    .setNegativeButton("关闭", null).show();
            return;
        }
        keepView(result);
        refreshPanel();
        // An account without valid authorization gets the dialog in silent mode, which leaves the
        // licence field empty.
        if (!isAccountValid()) showAuthorization(true);
    }

    private void keepView(JSONObject result) {
        JSONObject view = result.optJSONObject("view");
        // A result without a nested view object is taken as the view itself.
        currentView = view != null ? view : result;
    }

    private void showTab(int index) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
            tabs.get(i).setBackgroundColor(i == index ? 0xFFE3EEFF : 0xFFFFFFFF);
        }
        // The orders page reloads every time it is shown.
        if (index == 2) loadOrders();
    }

    // ---- requests ----

    /** The one way a request runs: off the UI thread, with the status shown and the buttons locked. */
    void loadSummary(String action, JSONObject request, String status, ResultCallback callback) {
        runInBackground(status, () -> api.call(action, request), callback);
    }

    private void runInBackground(String status, Callable<JSONObject> task, ResultCallback callback) {
        // Buttons are locked before the task is queued, so a second tap cannot start an
        // overlapping request.
        opRunning = true;
        setStatus(status);
        refreshButtons();
        executor.execute(() -> {
            JSONObject result = null;
            Exception failure = null;
            try {
                result = task.call();
            } catch (Exception error) {
                failure = error;
            }
            // The lambda below needs effectively final copies of the outcome.
            JSONObject done = result;
            Exception error = failure;
            runOnUiThread(() -> finishRequest(done, error, callback));
        });
    }

    private void finishRequest(JSONObject result, Exception failure, ResultCallback callback) {
        // Status and buttons are reset even after destroy; only the callback is skipped.
        opRunning = false;
        setStatus("");
        refreshButtons();
        if (destroyed) return;
        try {
            if (failure != null) throw failure;
            callback.onResult(result);
        } catch (Exception error) {
            // A failure from either the task or the callback ends up here; an exception with no
            // message shows the generic 操作失败 text.
            String message = error.getMessage() == null ? "操作失败，请重试" : error.getMessage();
            setStatus(message);
            showMessage(message);
        }
    }

    JSONObject buildResult(Object... keyValues) {
        return putAll(new JSONObject(), keyValues);
    }

    static JSONObject putAll(JSONObject target, Object... keyValues) {
        try {
            // Arguments are read as key, value pairs: ("tool", "x", "start", 3) puts two entries,
            // and an odd trailing key is ignored. Keys must be Strings.
            for (int i = 0; i + 1 < keyValues.length; i += 2) target.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return target;
    }

    /**
     * Never returns null: a missing or non-object section becomes an empty object.
     */
    JSONObject extractSection(JSONObject json, String key) {
        JSONObject section = json.optJSONObject(key);
        return section == null ? new JSONObject() : section;
    }

    /** A request for the active book as this activity last saw it. */
    static JSONObject bookRequest(JSONObject view, String text, String market) {
        JSONObject request = new JSONObject();
        try {
            // A null text leaves the key out, as the risk and orders requests do.
            if (text != null) request.put("text", text);
            // Without a view, bookId is empty and bookRevision is 0.
            return request.put("market", market).put("bookId", view == null ? "" : view.optString("bookId"))
                    .put("bookRevision", view == null ? 0L : view.optLong("bookRevision"));
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    String marketLabel(String market) {
        return RegionHelper.mapRegion(market);
    }

    boolean isAccountValid() {
        return StatsComponents.getWriteGuard(this).isAuthorized();
    }

    void setStatus(String text) {
        statusLine.setText(text);
    }

    void refreshButtons() {
        // Each button made by requestButton is locked while a request runs.
        for (Button button : requestButtons) button.setEnabled(!opRunning);
    }

    void refreshPanel() {
        String book = currentView == null ? "未载入账本" : currentView.optString("bookName");
        panelLine.setText(book + " · " + marketLabel(currentMarket) + " · " + (totalMode ? "总账" : "当前账本"));
        totalButton.setText(totalMode ? "退出总账" : "总账");
        refreshSummary();
    }

    void refreshSummary() {
        // In total mode the figure comes from the bookSummary answer; otherwise it comes from the
        // current book view.
        JSONObject source = totalMode ? summaryData : currentView;
        summaryLine.setText(source == null ? "暂无统计"
                : "合计 " + MoneyFormatter.formatCents(source.optLong("totalCents")) + " 元");
    }

    // ---- 录单 ----

    @Override
    public void clear() {
        entryView.inputField.setText("");
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void requestParse(String text, boolean force) {
        // The input generation is read now, before the background call, and passed back with the
        // result.
        int generation = entryView.getGeneration();
        loadSummary("parse", bookRequest(currentView, text, currentMarket), "正在识别…",
                result -> entryView.showResultForGeneration(text, result, false, generation));
    }

    /** Auto-recognition: silent, and its own callbacks take the answer. */
    @Override
    public void parseAsync(String text, Consumer<JSONObject> success, Consumer<String> failure) {
        send(this, "parse", bookRequest(currentView, text, currentMarket), success, failure);
    }

    /** A request whose own callbacks take the answer on the UI thread, without status or lock. */
    static void send(Activity host, String action, JSONObject request, Consumer<JSONObject> success,
                     Consumer<String> failure) {
        StatsComponents.getBackgroundExecutor().execute(() -> {
            try {
                // Runs on the background executor, and both callbacks are posted to the host's UI
                // thread. A null error message reaches failure as the text "null".
                JSONObject result = StatsComponents.getWisdomEngine(host).request(action, request);
                host.runOnUiThread(() -> success.accept(result));
            } catch (Exception error) {
                host.runOnUiThread(() -> failure.accept(String.valueOf(error.getMessage())));
            }
        });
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
        // The returned view is kept, so the next request carries the bookRevision it holds.
        loadSummary("save", bookRequest(currentView, text, currentMarket), "正在入帐…", result -> {
            keepView(result);
            clear();
            refreshPanel();
            showMessage("已入帐");
        });
    }

    @Override
    public void paste() {
        pasteInto(this, clipboardManager, entryView);
    }

    static void pasteInto(Context context, ClipboardManager clipboard, RecognitionInputView view) {
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // Only the first clip item is used, and it is coerced to text, so a URI or intent clip
        // still yields something.
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(context);
        if (text == null || text.length() == 0) Toast.makeText(context, "剪贴板没有文字", Toast.LENGTH_SHORT).show();
        else view.inputField.setText(text.toString());
    }

    @Override
    public void showSelectHint() {
        String[] regions = {"澳门", "香港"};
        new AlertDialog.Builder(this).setTitle("选择地区").setItems(regions, (dialog, which) -> {
            // The chosen region updates the market sent with requests, the input view's region and
            // the panel line.
            currentMarket = regions[which];
            entryView.setRegion(regions[which]);
            refreshPanel();
        }).show();
    }

    /** 图片识别 takes a photo first; every other tool goes to the ledger with the text and selection. */
    @Override
    public void showToolHint(String kind, String text, int start, int end) {
        if (!"personalImage".equals(kind)) {
            // The tool kind and the selection bounds are added to the usual book request.
            sendEntryTool(putAll(bookRequest(currentView, text, currentMarket), "tool", kind, "start", start, "end", end));
            return;
        }
        File folder = new File(getCacheDir(), "vision-camera");
        File capture = new File(folder, "capture-" + UUID.randomUUID() + ".jpg");
        try {
            folder.mkdirs();
            capture.createNewFile(); // VisionCameraProvider only opens a file that already exists
            // The output URI names the capture file under the cn.ixralio.stats.vision-camera
            // authority, with read and write grants so the camera app can fill it.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://cn.ixralio.stats.vision-camera/" + capture.getName()))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAPTURE);
            // Set only after the camera starts, so a failed start leaves nothing for
            // onActivityResult to pick up.
            pendingCapture = capture;
        } catch (IOException | ActivityNotFoundException error) {
            // The empty file created above is removed when no camera can take the photo.
            capture.delete();
            showMessage(error instanceof ActivityNotFoundException ? "没有可用的相机" : "无法创建照片文件");
        }
    }

    private void sendEntryTool(JSONObject request) {
        loadSummary("entryTools", request, "正在处理…", result -> {
            // Only an answer with a text key replaces the input; any other answer leaves it
            // untouched.
            if (result.has("text")) entryView.inputField.setText(result.getString("text"));
        });
    }

    // ---- 统计 ----

    private View buildPanelPage() {
        LinearLayout column = column();
        panelLine = text(16);
        summaryLine = text(14);
        // Both buttons are request buttons, so both lock while any request runs.
        totalButton = requestButton("总账", this::toggleTotal);
        Button riskButton = requestButton("风控", this::openRisk);
        column.addView(panelLine);
        column.addView(summaryLine);
        column.addView(totalButton);
        column.addView(riskButton);
        panelScroll = new ScrollView(this);
        panelScroll.addView(column);
        return panelScroll;
    }

    private void toggleTotal() {
        // Leaving total mode needs no request; the cached summary is simply dropped.
        if (totalMode) {
            totalMode = false;
            summaryData = null;
            refreshPanel();
            return;
        }
        loadSummary("bookSummary", buildResult(), "正在汇总总账…", summary -> {
            // totalMode turns on only after the summary arrives, so a failed request leaves the
            // panel unchanged.
            totalMode = true;
            summaryData = summary;
            refreshPanel();
        });
    }

    private void openRisk() {
        // Total mode asks for the all-books panel; otherwise the request is for the current book's
        // panel.
        loadSummary(totalMode ? "bookRiskPanel" : "riskPanel", bookRequest(currentView, null, currentMarket),
                "正在打开风控…", this::showRiskPanel);
    }

    private void showRiskPanel(JSONObject result) {
        JSONObject view = result.optJSONObject("view");
        // A view in the answer replaces currentView, so later requests use its revision.
        if (view != null) currentView = view;
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("风控 · " + marketLabel(currentMarket))
                .setView(webView).setNegativeButton("关闭", null).create();
        dialog.show();
        // Each dialog gets a new session number. The revisions and the aggregate token are passed
        // as one-element arrays, so the bridge holds them by reference.
        RiskPanelBridge bridge = new RiskPanelBridge(this, dialog, ++sessionCounter, totalMode,
                result.optString("bookId"), result.optLong("bookRevision"), currentMarket, new boolean[1],
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE), webView,
                new long[]{result.optLong("revision")}, new long[]{result.optLong("nativeRevision")},
                result.optString("bookName"), new String[]{result.optString("aggregateToken")});
        webView.addJavascriptInterface(bridge, "RiskBridge");
        // The first riskFinished call carries only riskData, which is an empty object when the
        // answer has none.
        String first = "riskFinished(" + buildResult("riskData", extractSection(result, "riskData")) + ")";
        webView.setWebViewClient(new WebPageClient(this, () -> webView.evaluateJavascript(first, null)));
        // JSONObject.quote turns the market into a JavaScript string literal for MARKET; with a
        // null base URL the page loads as about:blank.
        webView.loadDataWithBaseURL(null, RISK_PAGE.replace("MARKET", JSONObject.quote(currentMarket)),
                "text/html", "UTF-8", null);
    }

    // ---- 订单 ----

    private View buildOrdersPage() {
        LinearLayout column = column();
        LinearLayout actions = new LinearLayout(this);
        deletedButton = requestButton("查看已删除", () -> {
            showDeleted = !showDeleted;
            loadOrders();
        });
        printButton = requestButton("打印所选", this::printSelected);
        actions.addView(deletedButton, new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(printButton, new LinearLayout.LayoutParams(0, -2, 1));
        ordersHeading = text(14);
        ordersScroll = new ScrollView(this);
        // The scroll view's only child is the list column that applyViewUpdate reads with
        // getChildAt(0) and rebuilds.
        ordersScroll.addView(column());
        column.addView(actions);
        column.addView(ordersHeading);
        column.addView(ordersScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return column;
    }

    private void loadOrders() {
        // Market, deleted flag and request are captured now, so a later tab or market change
        // cannot alter this load.
        String market = currentMarket;
        boolean deleted = showDeleted;
        JSONObject request = bookRequest(currentView, null, market);
        int generation = ++ordersGeneration;
        runInBackground("正在载入订单…", () -> {
            // Each page gets a fresh copy of the request, built from its string form, so adding
            // page and deleted never changes the shared request.
            List<LotteryReport.OrderEntry> loaded = LotteryReport.loadOrders(
                    page -> api.call("records", new JSONObject(request.toString()).put("page", page).put("deleted", deleted)),
                    market, deleted);
            JSONArray items = new JSONArray();
            for (LotteryReport.OrderEntry entry : loaded) items.put(entry.order);
            // Set before the post, so the UI thread sees it when the runnable runs.
            orders = loaded;
            runOnUiThread(new UpdateViewRunnable(this, new int[]{loaded.size()}, generation, ordersScroll, request,
                    items, market, buildResult("deleted", deleted), ordersHeading, printButton, deletedButton));
            // The result is null because the UI update is posted above, so the callback does
            // nothing.
            return null;
        }, result -> {});
    }

    public static void applyViewUpdate(MainActivity activity, int[] counts, int index, ScrollView scrollView,
                                       JSONObject source, JSONArray items, String text, JSONObject extra,
                                       TextView textView, Button primaryButton, Button secondaryButton) {
        // A load that finished after a newer one began, or after destroy, is ignored.
        if (activity.destroyed || index != activity.ordersGeneration) return;
        activity.ordersMarket = text;
        activity.ordersDeleted = extra.optBoolean("deleted");
        // The rows are rebuilt, so the old selection no longer matches them.
        activity.selectedOrders.clear();
        LinearLayout list = (LinearLayout) scrollView.getChildAt(0);
        list.removeAllViews();
        for (int i = 0; i < items.length(); i++) {
            JSONObject order = items.optJSONObject(i);
            String label = (i + 1) + ". " + MoneyFormatter.formatCents(order.optLong("totalCents")) + " 元 · "
                    + order.optInt("itemCount") + " 笔";
            try {
                // Positions are 1-based, so row i asks selectedSources for the range i+1 to i+1
                // and keeps its first key.
                String key = LotteryReport.selectedSources(activity.orders, i + 1, i + 1).iterator().next();
                TextView row = activity.text(15);
                row.setText(label);
                row.setOnClickListener(new ReportClickListener(activity, i, label, key,
                        source.optLong("bookRevision"), 0L, order));
                list.addView(row);
            } catch (IOException | JSONException error) {
                activity.showMessage(error.getMessage());
            }
        }
        textView.setText(activity.marketLabel(text) + (activity.ordersDeleted ? " · 已删除订单 " : " · 订单 ")
                + counts[0] + " 笔，点选后打印");
        primaryButton.setText("打印所选（0）");
        secondaryButton.setText(activity.ordersDeleted ? "查看正常订单" : "查看已删除");
        scrollView.scrollTo(0, 0);
    }

    /** Toggles one listed order in the print selection; a row of an older book revision is refused. */
    public static void handleReportClick(MainActivity activity, int position, String label, String key,
                                         long startTime, long endTime, JSONObject payload, View view) {
        // startTime carries the bookRevision of the loaded list; a different current revision, or
        // no view at all, refuses the click.
        if (activity.currentView == null || activity.currentView.optLong("bookRevision") != startTime) {
            activity.showMessage("账本已变化，请重新载入订单");
            return;
        }
        // If add succeeds, the key is new and the row becomes selected. If add fails, the key is
        // removed and !true gives false, so a second tap clears it.
        boolean selected = activity.selectedOrders.add(key) || !activity.selectedOrders.remove(key);
        view.setBackgroundColor(selected ? 0xFFE3EEFF : 0x00000000);
        activity.printButton.setText("打印所选（" + activity.selectedOrders.size() + "）");
    }

    public static JSONObject loadRecord(MainActivity activity, String code, String type, long startTime, long endTime,
                                        String period) throws IOException, NoSuchAlgorithmException, JSONException {
        // The parameters map period to id, type to market, code to bookId and startTime to
        // bookRevision.
        return activity.api.call("record", new JSONObject().put("id", period).put("market", type)
                .put("bookId", code).put("bookRevision", startTime));
    }

    private void printSelected() {
        // The listed orders, a copy of the selection, and the market and deleted flag of the
        // listed load are captured before the background work, so later taps cannot affect it.
        List<LotteryReport.OrderEntry> listed = orders;
        Set<String> chosen = new LinkedHashSet<>(selectedOrders);
        JSONObject view = bookRequest(currentView, null, ordersMarket);
        String market = ordersMarket;
        boolean deleted = ordersDeleted;
        runInBackground("正在生成订单图片…", () -> {
            // The chosen orders go through verifyOrders with a ResponseParser built for the listed
            // book and revision before any image is drawn.
            List<LotteryReport.OrderEntry> verified = LotteryReport.verifyOrders(
                    LotteryReport.filterSelected(listed, chosen),
                    new ResponseParser(this, view.optString("bookId"), market, view.optLong("bookRevision"), 0L));
            File image = LotteryReport.exportPng(getCacheDir(), market, deleted, verified, false);
            // OrderImageSharer splits the PNG into files, and sharing is posted to the UI thread.
            ArrayList<File> files = OrderImageSharer.splitImageFile(this, image);
            runOnUiThread(() -> OrderImageSharer.shareImages(this, files));
            return null;
        }, result -> {});
    }

    // ---- 设置 ----

    private View buildSettingsPage() {
        LinearLayout column = column();
        floatingSwitch = new Switch(this);
        floatingSwitch.setText("悬浮录单");
        floatingSwitch.setPadding(dp(12), dp(12), dp(12), dp(12));
        floatingSwitch.setChecked(FloatingEntryPrefs.isEnabled(this));
        // Flipping the switch calls setFloatingEntry; if that method sets the switch back to
        // false, it is called again with false.
        floatingSwitch.setOnCheckedChangeListener((button, checked) -> setFloatingEntry(checked));
        column.addView(floatingSwitch);
        column.addView(requestButton("授权", () -> showAuthorization(false)));
        column.addView(requestButton("备份账本", this::backupLedger));
        return column;
    }

    private void setFloatingEntry(boolean enabled) {
        if (enabled && !Settings.canDrawOverlays(this)) {
            // Resetting the switch fires the listener with false, which stores the disabled
            // setting and stops the service before the permission screen opens.
            floatingSwitch.setChecked(false);
            showMessage("请先允许轻松统计显示在其他应用上层");
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        FloatingEntryPrefs.setEnabled(this, enabled);
        if (enabled) startFloatingEntry();
        else stopService(new Intent(this, FloatingEntryService.class));
    }

    private void startFloatingEntry() {
        Intent service = new Intent(this, FloatingEntryService.class);
        // Android O and later need startForegroundService here, because the service calls
        // startForeground in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
    }

    private void showAuthorization(boolean silent) {
        WriteGuard guard = StatsComponents.getWriteGuard(this);
        EditText licence = new EditText(this);
        licence.setHint("粘贴授权码");
        EditText account = new EditText(this);
        account.setText(guard.account());
        // Without a key listener the device account is read-only, while selectable text still lets
        // it be copied.
        account.setKeyListener(null);
        account.setTextIsSelectable(true);
        LinearLayout form = column();
        form.addView(account);
        form.addView(licence);
        long until = guard.authorizedUntil();
        // The positive button gets a null listener here and a real one once the dialog is shown,
        // so an empty or failed activation does not close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("授权")
                .setMessage(until > 0 ? "已授权至 " + formatDate(until) : "未授权：把本机编号发给作者，激活后才能记账")
                .setView(form).setPositiveButton("激活", null).setNegativeButton("关闭", null).create();
        SharedPreferences prefs = getSharedPreferences("authorization", Context.MODE_PRIVATE);
        dialog.setOnShowListener(new DialogShowListener(this, dialog, "授权", guard.account(),
                System.currentTimeMillis(), licence, buildResult(), until, silent, account, prefs));
        dialog.show();
    }

    public static void handleDialogShown(MainActivity activity, AlertDialog dialog, String label, String account,
                                         long timestamp, EditText inputField, JSONObject payload, long deadline,
                                         boolean silent, EditText confirmField, SharedPreferences prefs,
                                         DialogInterface dialogInterface) {
        // Only a non-silent open refills the licence last stored under the licence key.
        if (!silent) inputField.setText(prefs.getString("licence", ""));
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setOnClickListener(new DialogConfirmListener(activity, inputField, positive, label, account,
                timestamp, deadline, dialog, payload, "请先粘贴授权码"));
    }

    /** An empty field keeps the dialog open; otherwise the licence is checked off the UI thread. */
    public static void handleDialogConfirm(MainActivity activity, EditText inputField, Button button, String name,
                                           String code, long startTime, long endTime, AlertDialog dialog,
                                           JSONObject payload, String message, View view) {
        // Spaces around a pasted code are trimmed before the check.
        String licence = inputField.getText().toString().trim();
        if (licence.isEmpty()) {
            inputField.setError(message);
            activity.showMessage(message);
            return;
        }
        WriteGuard guard = StatsComponents.getWriteGuard(activity);
        // activate runs on the background executor and its expiry comes back under until; a thrown
        // error leaves the dialog open and shows its message.
        activity.runInBackground("正在激活…", () -> activity.buildResult("until", guard.activate(licence)), result -> {
            dialog.dismiss();
            activity.showMessage(name + "成功，有效期至 " + formatDate(result.getLong("until")));
        });
    }

    private static String formatDate(long millis) {
        // Shows only the day, as yyyy-MM-dd, in the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
    }

    private void backupLedger() {
        loadSummary("export", buildResult(), "正在读取账本…", result -> {
            // The exported JSON waits in pendingExport until the picker returns, and the file is
            // written in onActivityResult.
            pendingExport = result.getString("json");
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json").putExtra(Intent.EXTRA_TITLE, "轻松统计账本备份.json"), REQUEST_EXPORT);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This branch runs only while a capture is pending, and it clears the pending file first
        // so a second result cannot reuse it.
        if (requestCode == REQUEST_CAPTURE && pendingCapture != null) {
            File capture = pendingCapture;
            pendingCapture = null;
            // A cancelled photo's file is deleted; a taken photo is sent by path as the
            // personalImage tool.
            if (resultCode != RESULT_OK) capture.delete();
            else sendEntryTool(putAll(bookRequest(currentView, null, currentMarket),
                    "tool", "personalImage", "image", capture.getPath()));
            return;
        }
        if (requestCode != REQUEST_EXPORT || pendingExport == null) return;
        String text = pendingExport;
        // pendingExport is cleared before the result checks, so a cancelled picker does not leave
        // the backup text behind.
        pendingExport = null;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri target = data.getData();
        runInBackground("正在写入备份…", () -> {
            // Mode wt truncates the chosen document, so a shorter backup leaves no trailing bytes
            // from an older file.
            try (OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
                if (output == null) throw new IOException("无法写入所选文件");
                output.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return buildResult();
        }, result -> showMessage("账本已备份"));
    }

    // ---- views ----

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private TextView text(int size) {
        TextView view = new TextView(this);
        view.setTextSize(size);
        view.setTextColor(0xFF16324E);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        return view;
    }

    private Button requestButton(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        // Registering the button here is what lets refreshButtons lock it during requests.
        requestButtons.add(button);
        return button;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds: 12 dp at density 2.75 gives 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
