/*
 * Provides an editable text panel that hands its content to a RecognitionHost for parsing and
 * renders the returned JSON in three places: a paged list of result rows, colored spans inside the
 * editor, and a repair overlay whose choices rewrite the text and parse it again. Every user edit
 * runs resetState, which bumps generation. Async results, posted callbacks and scroll restores
 * compare that generation, and usually the text itself, before applying, so stale work is dropped.
 * Two parses run side by side: host.parseAsync produces the full result after a 300 ms pause, and
 * a shared background thread recomputes only editor colors after an 80 ms pause, guarded by
 * parseSeq. The layout is stacked while the input is empty and becomes a side-by-side input/result
 * split once text exists, and the confirm buttons are enabled only while the last result is valid
 * and still matches the text.
 */
package cn.ixralio.stats;

import app.DialogFactory;
import app.MoneyFormatter;
import app.PresentationBuilder;
import app.ScrollableEditText;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecognitionInputView extends LinearLayout {
    /**
     * Callbacks the view needs from its owner: parsing (requestParse with a force flag, or
     * parseAsync with success and failure consumers), messages, clearing, pasting and confirming.
     * onInputLockChanged is actually fed the has-text state from updateInputLayout, not the busy
     * lock. The two hint defaults only forward fixed text to showMessage.
     */
    public interface RecognitionHost {
        void clear();
        void showMessage(String message);
        void requestParse(String text, boolean force);
        void parseAsync(String text, Consumer<JSONObject> success, Consumer<String> failure);
        boolean isReady();
        void onTextSynced(String text);
        void confirmEntry(String text, JSONObject recognition);
        void paste();
        default void onInputLockChanged(boolean locked) {}
        default void showSelectHint() { showMessage("请在主界面选择中设置识别选项"); }
        default void showToolHint(String kind, String text, int start, int end) { showMessage("请在主录单页面使用工具"); }
    }
    /**
     * Static, so every instance shares one daemon thread. Color passes therefore run one at a time
     * in submission order, and the thread does not keep the process alive.
     */
    private static final ExecutorService parseExecutor = Executors.newSingleThreadExecutor(RecognitionInputView::newDaemonThread);
    private final RecognitionHost host;
    /**
     * Public so the owner can read or drive the editor directly; the text watcher below still runs
     * for any change made through it.
     */
    public final ScrollableEditText inputField;
    private final Button selectButton, clearButton, pasteButton, parseButton, cancelButton, confirmButton, prevPageButton, nextPageButton, fixAllButton;
    private Button imageOcrButton;
    private LinearLayout contentColumn;
    private final LinearLayout resultRows, confirmRow, actionRow, repairPanel, resultHeader;
    private final LinearLayout outputRowColumn;
    private LinearLayout splitRow;
    private LinearLayout leftPane;
    private View rightPane;
    private final TextView regionLabel, amountLabel, statusText, resultTitle;
    private final AnimatedBackground inputAnimator, outputAnimator;
    private final ScrollView resultScroll;
    private JSONObject options, lastResult;
    /**
     * generation is incremented by each resetState and is captured by deferred work to detect
     * staleness. currentPage is the 40-row page index. savedRowIndex and savedScrollY hold the
     * page and result scroll from before a reset, for reuse while restoreScroll is set.
     */
    private int generation, currentPage, savedRowIndex, savedScrollY;
    /**
     * parsedText is the exact input that lastResult describes; most result-dependent actions
     * compare it with getInputText() and refuse to act when they differ. pendingText holds the
     * text captured right after a context-menu paste, and amountFormula is what the title tap
     * shows.
     */
    private String parsedText = "", pendingText, lastRecognizedText = "", amountFormula = "";
    /**
     * settingText mutes the text watcher while the code itself replaces the text. resultReplay is
     * true only while an auto-recognized result is being shown, which suppresses the beep, the
     * jump to errors and the auto-scroll to error rows.
     */
    private boolean settingText, busy, insertArmed, active = true, resultReplay;
    private AlertDialog activeDialog;private String region = "澳门";
    private boolean cancelled;private int editSeq;private boolean hasText;
    private int pendingGeneration;private boolean embeddedInScroll;
    /**
     * These are held as single instances so removeCallbacks can cancel exactly the object that was
     * posted. A fresh method reference at each call would not match.
     */
    private final Runnable autoRecognizeTask = this::runAutoRecognize, parseRunnable = this::runParseTask, pendingRetryTask = this::runPendingRetry;
    /**
     * parseSeq is volatile because runParseInBackground reads it on the executor thread while the
     * UI thread increments it. viewportHeight is the height of the ScrollView from
     * createScrollHost, or 0 when there is none.
     */
    private volatile int parseSeq;private int viewportHeight;
    /**
     * While true, updateInputLayout, updateResultScrollMargin and syncRepairPanelTop return
     * without touching the layout.
     */
    private boolean layoutFrozen;
    private boolean parsePending;
    private boolean restoreScroll;
    private boolean inputEnabledFlag = true;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = this::onImagePreferenceChanged;
    /**
     * Starts at -1 so the first global-layout callback always counts as a change and triggers a
     * layout update.
     */
    private int lastViewportHeight = -1;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::checkKeyboardLayout;
    /**
     * Puts the view back into the pending state; the text watcher calls it on every user edit. If
     * a result was showing, its page and result scroll are saved first so the next result for the
     * edited text can reopen there, unless the input is now blank. Bumping generation invalidates
     * async results, paste retries and scroll restores captured earlier, and clearing cancelled
     * lets auto-recognition run again.
     */
    public void resetState() {
        if (lastResult != null) { savedRowIndex = currentPage; savedScrollY = resultScroll.getScrollY(); restoreScroll = true; }
        if (getInputText().trim().isEmpty()) restoreScroll = false;
        cancelled = false;
        removeCallbacks(autoRecognizeTask);
        repairRange = null;
        spanText = "";
        removeCallbacks(pendingRetryTask);
        pendingText = null;
        generation++;
        insertArmed = false;
        lastResult = null;
        refreshButtons();
        fixAllButton.setVisibility(View.GONE);
        repairPanel.removeAllViews();
        setRepairPanelVisible(false);
        resultRows.removeAllViews();
        // The height is recomputed at once, so a blank input collapses the result area to 76 dp
        // before the next layout pass.
        resultScroll.getLayoutParams().height = computeTargetHeight();
        resultScroll.requestLayout();
        prevPageButton.setVisibility(View.GONE);
        nextPageButton.setVisibility(View.GONE);
        amountFormula = "";
        amountLabel.setText("金额:待解析");
        regionLabel.setText("地区: " + region + ":");
        resultTitle.setText("解析结果: 待解析");
        statusText.setVisibility(VISIBLE);
        statusText.setText("正在识别…");
        statusText.setTextColor(-8817538);
        clearSpans();
        // This hides the result area entirely when the input is blank and no result is held.
        updateResultHeader();
    }

    /**
     * stageChanged is passed straight through as the host's force flag. Repair taps call this with
     * true.
     */
    public void requestParseNow(boolean stageChanged) { host.requestParse(getInputText(), stageChanged); }

    public int getGeneration() { return generation; }

    /**
     * Re-enabling also re-checks the confirm buttons and restarts the 300 ms auto-recognition
     * countdown.
     */
    public void activate() { active = true; refreshButtons(); scheduleAutoRecognize(); }

    /**
     * Pending auto-recognition and paste retries are cancelled, but a queued color pass
     * (parseRunnable) is left to run.
     */
    public void deactivate() { active = false; removeCallbacks(autoRecognizeTask); removeCallbacks(pendingRetryTask); refreshButtons(); }

    /**
     * Null or empty labels leave the current button text unchanged.
     */
    public void setConfirmLabels(String cancel, String confirm) { if (cancel != null && !cancel.isEmpty()) cancelButton.setText(cancel); if (confirm != null && !confirm.isEmpty()) confirmButton.setText(confirm); }

    /**
     * Only the exact 香港 literal is kept; every other value, null included, becomes 澳门. The label
     * is rewritten only while no result is shown, because a shown result writes its own region
     * text.
     */
    public void setRegion(String value) { region = "香港".equals(value) ? "香港" : "澳门"; if (lastResult == null) regionLabel.setText("地区: " + region + ":"); }

    /**
     * setInputLocked(true) alone leaves the editor enabled; setBusy also disables typing, and
     * setBusy(false) enables it again through both calls.
     */
    public void setBusy(boolean value) { setInputLocked(value); inputField.setEnabled(!value); }

    /**
     * busy also gates runIfIdle, so every button made by createButton ignores taps while locked.
     * refreshButtons recomputes the confirm-button state, and updateAnimations stops the
     * background animation while busy.
     */
    public void setInputLocked(boolean locked) {
        busy = locked;
        if (!locked) inputField.setEnabled(true);
        for (Button button : new Button[]{parseButton, selectButton, clearButton, pasteButton}) button.setEnabled(!locked);
        refreshButtons();
        fixAllButton.setEnabled(!locked);
        updateAnimations();
    }
    /**
     * Applies a parse result, but only when input is still enabled and the text is exactly what
     * was parsed; otherwise it just unlocks. keepContext, which holds for auto results or an
     * embedded host unless the call follows a repair, keeps the user's page and scroll instead of
     * jumping to errors. Example: after an edit in embedded mode, resetState saved page 2 and its
     * scroll offset, so row becomes 2 and the list reopens there. Input and result scroll offsets
     * are read before any views change.
     */
    public void showResult(String text, JSONObject result, boolean readyAfterRepair) { boolean keepContext = !readyAfterRepair && (embeddedInScroll || resultReplay); int inputScroll = inputField.getScrollY(); int overlayScroll = restoreScroll ? savedScrollY : resultScroll.getScrollY(), row = restoreScroll ? savedRowIndex : currentPage;
        if (!inputEnabledFlag || !text.equals(getInputText())) { setInputLocked(false); return; }
        setInputLocked(false);
        resultScroll.setVisibility(VISIBLE);
        resultScroll.getLayoutParams().height = computeTargetHeight();
        resultScroll.requestLayout();
        lastResult = result;
        parsedText = text;
        currentPage = 0;
        hasText = true;
        updateInputLayout();
        JSONArray displayRows = optArray(result.optJSONObject("parserResult"), "displayRows");
        // By default the first page shown is the one holding the first error display row, at 40
        // rows a page: an error at index 45 gives page 1.
        for (int i = 0; i < displayRows.length(); i++) if (displayRows.optJSONObject(i).optBoolean("isError")) { currentPage = i / 40; break; }
        if (keepContext) currentPage = row;
        restoreScroll = false;
        if (keepContext) keepScrollOnNextDraw(text, inputScroll, overlayScroll);
        JSONObject presentation = result.optJSONObject("presentation");
        JSONArray repairCandidates = optArray(result, "repairCandidates");
        boolean valid = result.optBoolean("valid");
        // The urgent (two-tone) sound plays for invalid results and the short tone for valid ones,
        // only for results the user requested while the view is active.
        if (!resultReplay && active) playBeep(!valid);
        // Hard failure: the result is invalid and has no display rows, so there is nothing to page
        // through. The status line shows the merged error text, tapping it rebuilds the repair
        // panel, and the method returns before the normal row rendering.
        if (!valid && optArray(result.optJSONObject("parserResult"), "displayRows").length() == 0) {
            lastResult = result;
            parsedText = text;
            currentPage = 0;
            amountFormula = "";
            resultScroll.getLayoutParams().height = computeTargetHeight();
            resultScroll.requestLayout();
            resultRows.removeAllViews();
            prevPageButton.setVisibility(View.GONE);
            nextPageButton.setVisibility(View.GONE);
            amountLabel.setText("金额:待解析");
            resultTitle.setText("解析结果: ⚠️解析失败⚠️");
            regionLabel.setText("地区: " + region + ":");
            statusText.setText(buildErrorMessage(result));
            statusText.setTextColor(-2345659);
            statusText.setVisibility(VISIBLE);
            statusText.setMinLines(3);
            buildRepairPanel(result, repairCandidates);
            refreshButtons();
            applyResultSpans(result);
            scheduleRecognize();
            setInputLocked(false);
            statusText.setOnClickListener(ignored -> onErrorClick(repairCandidates, result, ignored));
            // Outside the repair flow the error cursor restarts, so scrollToError begins again
            // from the first range.
            if (!readyAfterRepair) lastRepairPosition = -1;
            // reset is true when this text differs from the previously recognized text, which lets
            // scrollToError land on the range at the current cursor instead of skipping past it.
            if (!keepContext && !resultReplay && active) scrollToError(result, !text.equals(lastRecognizedText));
            lastRecognizedText = text;
            if (!keepContext) resultScroll.scrollTo(0, 0);
            return;
        }
        // The total is rendered from cents by MoneyFormatter, followed by either a row count or a
        // number count (see buildCountLabel).
        amountLabel.setText("金额:" + MoneyFormatter.formatCents(result.optLong("totalCents")) + "  " + buildCountLabel(result));
        String formattedTotal = MoneyFormatter.formatCents(result.optLong("totalCents"));
        // The equation from the presentation is preferred and the formatted total is the fallback;
        // tapping the title shows this full formula in a dialog.
        amountFormula = presentation != null ? presentation.optString("equation", formattedTotal) : formattedTotal;
        resultTitle.setText(valid ? "解析结果: " + shortenEquation(amountFormula) : "有错误待修正 · 合计待核对");
        regionLabel.setText(presentation == null ? "原文" : "地区: " + buildRegionLabel(presentation));
        statusText.setText("解析成功，共 " + result.optInt("itemCount") + " 笔，金额 " + MoneyFormatter.formatCents(result.optLong("totalCents")) + " 元。核对后点击确认入帐。");
        statusText.setTextColor(-15201226);
        // On this path the status line stays hidden even after it is rewritten for invalid
        // results; the rows and the title carry the outcome.
        statusText.setVisibility(GONE);
        if (!valid) {
            statusText.setText("请修改红色错误后重新解析，当前不能入账");
            statusText.setTextColor(-2345659);
        }
        statusText.setOnClickListener(null);
        repairPanel.removeAllViews();
        buildRepairPanel(result, repairCandidates);
        fixAllButton.setVisibility(GONE);applyResultSpans(result);
        rebuildResultRows();
        scheduleRecognize();
        setInputLocked(false);
        // The cursor jump happens only for invalid results the user asked for; auto results and
        // kept contexts leave the caret alone.
        if (!valid && !keepContext && !resultReplay && active) scrollToError(result, !text.equals(lastRecognizedText));
        lastRecognizedText = text;
        // A valid result ends the repair cycle, so the next failure starts from the first error
        // again.
        if (valid) lastRepairPosition = -1;
    }

    /**
     * Drops a result whose request began before a reset. Example: a request started at generation
     * 7 is ignored after an edit moves generation to 8, and the view is only unlocked.
     */
    public void showResultForGeneration(String text, JSONObject result, boolean readyAfterRepair, int expectedGeneration) {
        if (expectedGeneration != generation) { setInputLocked(false); return; }
        showResult(text, result, readyAfterRepair);
    }

    /**
     * Reads repairTargets from parserResult and keeps only non-empty ranges that fit the current
     * text. Entries without a start or end, or with null values, are skipped. Example: with a
     * 10-character text, {3,3} is dropped as empty and {8,12} as out of range, while {2,5} is
     * kept.
     */
    private java.util.ArrayList<int[]> collectRepairRanges(JSONObject result) {
        java.util.ArrayList<int[]> ranges = new java.util.ArrayList<>();
        JSONArray repairs = optArray(result.optJSONObject("parserResult"), "repairTargets");
        String text = getInputText();
        for (int i = 0; i < repairs.length(); i++) {
            JSONObject repair = repairs.optJSONObject(i);
            if (repair == null || repair.isNull("start") || repair.isNull("end")) continue;
            int start = repair.optInt("start", -1), end = repair.optInt("end", -1);
            if (start >= 0 && end > start && end <= text.length()) ranges.add(new int[]{start, end});
        }
        return ranges;
    }

    /**
     * Starts at -500 so the first urgent beep always passes the 500 ms gap check, because
     * elapsedRealtime is never negative.
     */
    private long lastBeepTime = -500;
    private AudioTrack beepTrack;

    // Short sine tone; the warning tone sounds a second time after 0.27s.
    private void playBeep(boolean urgent) {
        JSONObject ro = options.optJSONObject("recognitionOptions");
        // The urgent sound is muted only by an explicit false under recognitionOptions; the normal
        // tone follows soundEnabled. Both default to on.
        if (urgent ? ro != null && !ro.optBoolean("警告声音", true) : !options.optBoolean("soundEnabled", true)) return;
        // Only urgent beeps are rate-limited: a second failure within 500 ms stays silent.
        if (urgent) { long now = SystemClock.elapsedRealtime(); if (now - lastBeepTime < 500) return; lastBeepTime = now; }
        // The urgent volume is fixed at 35, so its peak amplitude is 20000 × 35 / 100 = 7000. The
        // normal tone uses soundVolume clamped to 0–100, and 0 skips playback.
        int volume = urgent ? 35 : Math.max(0, Math.min(100, options.optInt("soundVolume", 80)));
        if (volume == 0) return;
        try {
            // At most one track is held. The previous one is released before a new one is built,
            // which cuts off a beep still playing.
            AudioTrack old = beepTrack;
            if (old != null) { old.release(); beepTrack = null; }
            // At 22050 Hz, 1764 samples give the 0.08 s normal tone. 9922 samples give about 0.45
            // s, enough for the first 0.18 s tone, a gap, and the second tone from 0.27 s to 0.45
            // s.
            int samples = urgent ? 9922 : 1764;
            double duration = urgent ? 0.18 : 0.08;
            double freq = urgent ? 523 : 1000;
            short[] data = new short[samples];
            for (int i = 0; i < samples; i++) {
                // Phase follows the absolute time t, but the envelope follows the time within each
                // tone. Between 0.18 s and 0.27 s the envelope stays 0. Each tone ramps up over 8
                // ms and down over the last 12 ms to avoid clicks.
                double t = (double) i / 22050, tone = urgent && t >= 0.27 ? t - 0.27 : t, env = 0;
                if (tone >= 0 && tone < duration) env = Math.min(1, Math.min(tone / 0.008, (duration - tone) / 0.012));
                data[i] = (short) (Math.sin(t * 2 * Math.PI * freq) * env * 20000 * volume / 100);
            }
            // Static mode with a buffer of exactly samples × 2 bytes (16-bit mono), so the whole
            // tone is written once and then played.
            AudioTrack track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(22050).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(samples * 2).setTransferMode(AudioTrack.MODE_STATIC).build();
            beepTrack = track;
            track.write(data, 0, samples);
            track.play();
            // Release is deferred 550 ms, past the longest 0.45 s tone. releaseTrack ignores the
            // call if a newer beep has already replaced this track.
            postDelayed(() -> releaseTrack(track), 550);
        } catch (RuntimeException ignored) {
            // A failure in building, writing or playing releases whatever track was stored, so no
            // half-built track stays referenced.
            AudioTrack failed = beepTrack;
            if (failed != null) { failed.release(); beepTrack = null; }
        }
    }

    private void releaseTrack(AudioTrack track) { if (beepTrack == track) { track.release(); beepTrack = null; } }

    /**
     * Builds the failure text from the first source that yields anything: the messages of rows
     * flagged hasError, then the top-level errors array (objects or plain values), then a message
     * on parserResult or on the result itself. A LinkedHashSet removes duplicates and keeps
     * first-seen order, and entries are joined with blank lines. With no message anywhere, a fixed
     * fallback is used.
     */
    private String buildErrorMessage(JSONObject result) {
        LinkedHashSet<String> messages = new LinkedHashSet<>();
        JSONObject parser = result.optJSONObject("parserResult");
        JSONArray rows = optArray(parser, "results");
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row != null && row.optBoolean("hasError")) { String message = extractErrorMessage(row); if (!message.isEmpty()) messages.add(message); } }
        if (messages.isEmpty()) {
            JSONArray errors = optArray(result, "errors");
            for (int i = 0; i < errors.length(); i++) { Object value = errors.opt(i); String message = value instanceof JSONObject ? extractErrorMessage((JSONObject) value) : value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim(); if (!message.isEmpty()) messages.add(message); }
        }
        if (messages.isEmpty()) { String message = extractErrorMessage(parser); if (message.isEmpty()) message = extractErrorMessage(result); if (!message.isEmpty()) messages.add(message); }
        String message = messages.isEmpty() ? "⚠️解析失败⚠️\n无法解析输入：未知格式\n请检查格式并重试。" : TextUtils.join("\n\n", messages);
        // Several older hint wordings are rewritten into one current hint, and a doubled full stop
        // after it is then collapsed.
        String[] oldHints = {"可以到设置里看标准格式", "可到设置里看标准格式", "设置界面里可以看标准格式", "点击录入页“输入说明”查看标准格式"};
        for (String hint : oldHints) message = message.replace(hint, "识别解析旁边点击「输入说明」可以看标准格式。");
        String newHint = "识别解析旁边点击「输入说明」可以看标准格式。";
        message = message.replace(newHint + "。", newHint);
        // Keep only the first occurrence of the hint.
        int first = message.indexOf(newHint);
        if (first >= 0) {
            // Each pass searches again just past the first copy and cuts out the next one, so
            // after the loop only the first occurrence remains.
            for (int next = message.indexOf(newHint, first + newHint.length()); next >= 0; next = message.indexOf(newHint, first + newHint.length())) {
                message = message.substring(0, next) + message.substring(next + newHint.length());
            }
        }
        // Removals can leave runs of three or more newlines; these are squeezed to one blank line
        // and the ends are trimmed.
        return message.replaceAll("\n{3,}", "\n\n").trim();
    }
    /**
     * Tries errorMessage, then message, then reason, and returns the first non-blank trimmed
     * value; a null row gives an empty string.
     */
    private String extractErrorMessage(JSONObject row) { if (row == null) return ""; for (String key : new String[]{"errorMessage", "message", "reason"}) { String value = row.optString(key, "").trim(); if (!value.isEmpty()) return value; } return ""; }
    public String getInputText() { return inputField.getText().toString(); }
    /**
     * Moves actionRow inside contentColumn. With text (and a shown result) it goes just above
     * resultHeader; otherwise it goes just below splitRow. hasText is cleared here once the input
     * becomes blank.
     */
    private void updateInputLayout() {
        if (splitRow == null || layoutFrozen) return;
        if (getInputText().trim().isEmpty()) hasText = false;
        int resultIndex = hasText ? contentColumn.indexOfChild(resultHeader) : contentColumn.indexOfChild(splitRow) + 1;
        int actionIndex = contentColumn.indexOfChild(actionRow);
        // The comparison allows for the row's own slot: if actionRow sits before the target,
        // removing it shifts the target index down by one. Example: header at 3 and actionRow at 2
        // counts as already placed.
        if (actionIndex != resultIndex - (actionIndex < resultIndex ? 1 : 0)) { contentColumn.removeView(actionRow); contentColumn.addView(actionRow, hasText ? contentColumn.indexOfChild(resultHeader) : contentColumn.indexOfChild(splitRow) + 1, new LayoutParams(-1, -2)); }
        // The host receives the has-text state, not the busy lock.
        host.onInputLockChanged(hasText);
    }

    /**
     * With customRecognitionTextSize on, the size is clamped to 9–20 sp (default 13); otherwise it
     * is 13 sp.
     */
    private int recognitionTextSize() { return options.optBoolean("customRecognitionTextSize", false) ? Math.max(9, Math.min(20, options.optInt("recognitionTextSize", 13))) : 13; }
    /**
     * Repair spans are re-laid from scratch: first the result's repair ranges, then
     * PresentationBuilder spans that carry a background color. Both use the Repair span classes,
     * so a later clearSpans removes them together without touching the Result spans from the
     * background pass.
     */
    private void applyResultSpans(JSONObject result) {
        clearSpans();
        Spannable text = inputField.getText();
        for (int[] range : collectRepairRanges(result)) {
            text.setSpan(new RepairBackgroundSpan(-8318), range[0], range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RepairForegroundSpan(-2345659), range[0], range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        try {
            JSONArray spans = PresentationBuilder.buildSpans(text.toString(), options);
            for (int i = 0; i < spans.length(); i++) {
                JSONObject span = spans.optJSONObject(i);
                if (span == null || !span.has("backgroundColor")) continue;
                int start = span.optInt("start"), end = span.optInt("end");
                text.setSpan(new RepairBackgroundSpan(span.optInt("backgroundColor")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new RepairForegroundSpan(span.optInt("color")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (JSONException ignored) {}
    }
    /**
     * Never returns null: a missing object or array gives a new empty JSONArray, so callers can
     * loop without checks.
     */
    private static JSONArray optArray(JSONObject object, String name) { JSONArray value = object == null ? null : object.optJSONArray(name); return value == null ? new JSONArray() : value; }
    private OddsSettingsView.FlowLayout topBar, toolBar;
    private void clearTopBar() { if (topBar != null) { topBar.removeAllViews(); topBar.setVisibility(GONE); } }

    /**
     * Each entry pairs an options key in toolButtons with its button label, and the order here is
     * the order on the bar.
     */
    public static final String[][] TOOL_BUTTONS = {{"tuoShi","拖式"},{"mergeRows","合并行"},{"convert","转换"},{"unifiedSymbol","统符"},{"tema","特码"},{"pingTeYiXiao","平肖"},{"teXiao","特肖"},{"pingWei","平尾"},{"geYuan","各元"},{"copy","复制"},{"sendWechat","发送"},{"imageOcr","图片"},{"cancelOrder","撤单"},{"debug","调试"}};
    /**
     * Shows only the tools whose key is true in options.toolButtons and hides the bar when none
     * are on. Each button reports its key and the current selection to the host.
     */
    private void rebuildToolButtons() {
        if (toolBar == null) return;
        toolBar.removeAllViews();
        JSONObject buttons = options.optJSONObject("toolButtons");
        for (String[] button : TOOL_BUTTONS) {
            if (buttons == null || !buttons.optBoolean(button[0])) continue;
            Button view = createButton(button[1], () -> onToolButton(button));
            view.setTextSize(11); view.setMinHeight(0); view.setMinimumHeight(0);
            toolBar.addView(view);
        }
        toolBar.setVisibility(toolBar.getChildCount() == 0 ? GONE : VISIBLE);
    }

    /**
     * Long sums are cut down to the first two terms and the result. Example:
     * "100.00+200.00+300.00+400.00=1000.00" (35 chars, 4 terms) becomes "100.00+200.00+…=1000.00".
     * Equations of 27 chars or fewer, or with at most two terms, are returned as they are.
     */
    private String shortenEquation(String equation) {
        String[] signs = equation.split("=", -1), plus = signs[0].split("\\+", -1);
        return equation.length() > 27 && plus.length > 2 ? plus[0] + "+" + plus[1] + "+…=" + signs[signs.length - 1] : equation;
    }

    /**
     * Joins the distinct section regions in first-seen order with "/" plus a trailing colon. If no
     * section names a region, the fixed fallback label is used.
     */
    private String buildRegionLabel(JSONObject presentation) {
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        JSONArray sections = optArray(presentation, "sections");
        for (int i = 0; i < sections.length(); i++) { JSONObject section = sections.optJSONObject(i); if (section != null && !section.optString("region").isEmpty()) labels.add(section.optString("region")); }
        return labels.isEmpty() ? "原文" : TextUtils.join("/", labels) + ":";
    }
    /**
     * Renders one page of presentation rows, but only when a result exists and still matches the
     * text; otherwise the list stays empty. It also clamps currentPage, which lets changePage step
     * without bounds checks.
     */
    private void rebuildResultRows() {
        resultRows.removeAllViews();
        resultRows.setActivated(false);
        if (!inputEnabledFlag || lastResult == null || !parsedText.equals(getInputText())) return;
        JSONObject presentation = lastResult.optJSONObject("presentation");
        JSONArray rows = optArray(presentation, "rows");
        // 40 rows per page with a minimum of one page. Example: 85 rows give (85+39)/40 = 3 pages,
        // and page index 2 shows rows 80–84.
        int pageCount = Math.max(1, (rows.length() + 39) / 40);
        currentPage = Math.max(0, Math.min(currentPage, pageCount - 1));
        int end = Math.min(rows.length(), currentPage * 40 + 40);
        String lastRegion = null;
        for (int i = currentPage * 40; i < end; i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            int section = row.optInt("sectionIndex", i);
            String region = row.optString("region");
            // A bold region title is inserted each time the region changes between consecutive
            // rows, with extra top padding except for the first one on the page.
            if (!region.isEmpty() && !region.equals(lastRegion)) { TextView title = createResultText(region, 15, 0xFF000000); title.setTypeface(null, Typeface.BOLD);title.setPadding(dp(6), dp(lastRegion == null ? 3 : 17), dp(6), dp(2)); resultRows.addView(title); lastRegion = region; }
            // Error rows normally get the error color for the whole line, but not when their
            // section has usesOriginalRepairExplanation set.
            boolean usesOriginalRepairTheme = optArray(presentation, "sections").optJSONObject(section) != null && optArray(presentation, "sections").optJSONObject(section).optBoolean("usesOriginalRepairExplanation");
            TextView line = createResultText("", recognitionTextSize(), "error".equals(row.optString("kind")) && !usesOriginalRepairTheme ? -2345659 : 0xFF000000);
            line.setTypeface(null, Typeface.NORMAL);line.setLineSpacing(dp(1), 1);line.setPadding(dp(4), dp(2), dp(4), dp(2));
            JSONArray spans = optArray(row, "spans");
            if (spans.length() == 0) line.setText(row.optString("text"));
            else {
                SpannableStringBuilder styled = new SpannableStringBuilder();
                for (int s = 0; s < spans.length(); s++) {
                    JSONObject span = spans.optJSONObject(s);
                    if (span == null) continue;
                    String text = span.optString("text");
                    int start = styled.length();
                    styled.append(text);
                    int finish = styled.length();
                    if (finish == start) continue;
                    String role = span.optString("role");
                    // An explicit span color wins; otherwise the color comes from the role. Spans
                    // with empty text are skipped so no zero-length styling is added.
                    int color = span.has("color") ? span.optInt("color") : "error".equals(role) || "amount".equals(role) ? -2345659 : "region".equals(role) || "content".equals(role) ? -16755235 : "play".equals(role) ? -15294331 : "warning".equals(role) ? -1683200 : "count".equals(role) ? -7171438 : 0xFF000000;
                    if ("error".equals(role)) styled.setSpan(new StyleSpan(Typeface.BOLD), start, finish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if ("count".equals(role)) { styled.setSpan(new RelativeSizeSpan(0.92f), start, finish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);color = -7171438; }
                    styled.setSpan(new ForegroundColorSpan(color), start, finish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                line.setText(styled);
            }
            // Alternate rows get two background shades unless the table-color flag under
            // recognitionOptions is explicitly false.
            if (options.optJSONObject("recognitionOptions") == null || options.optJSONObject("recognitionOptions").optBoolean("表格颜色增强", true)) line.setBackgroundColor(i % 2 == 0 ? -656897 : -721929);
            resultRows.addView(line);
            // The first error row drawn on the page is scrolled into view. resultRows' activated
            // flag marks that a scroll was already queued, so later error rows do not queue more.
            // This is skipped for auto results and in embedded mode.
            if (!resultReplay && !embeddedInScroll && "error".equals(row.optString("kind")) && (i == currentPage * 40 || !resultRows.isActivated())) { resultRows.setActivated(true); TextView target = line; resultScroll.post(() -> scrollToRow(target)); }
        }
        // A valid result with no rows still shows a one-line total summary.
        if (rows.length() == 0 && lastResult.optBoolean("valid")) resultRows.addView(createResultText("合计 " + lastResult.optInt("itemCount") + " 笔，" + MoneyFormatter.formatCents(lastResult.optLong("totalCents")) + " 元", 14, -15201226));
        prevPageButton.setVisibility(pageCount > 1 ? VISIBLE : GONE); nextPageButton.setVisibility(pageCount > 1 ? VISIBLE : GONE);
        prevPageButton.setEnabled(currentPage > 0); nextPageButton.setEnabled(currentPage + 1 < pageCount);
        // A page indicator is appended after the rows whenever there are two or more pages.
        if (pageCount > 1) resultRows.addView(createResultText("第 " + (currentPage + 1) + " / " + pageCount + " 页", 12, -8817538));
    }
    private TextView createResultText(String text, int size, int color) { TextView row = new TextView(getContext()); row.setText(text); row.setTextSize(size); row.setTextColor(color); row.setPadding(dp(6), dp(6), dp(6), dp(6)); return row; }
    /**
     * repairRange and spanText record which range was just rewritten and in which text, so
     * applyRepairHighlight can mark it until the next result arrives. lastRepairPosition is the
     * start offset of the last error scrollToError jumped to.
     */
    private int[] repairRange; private String spanText = ""; private int lastRepairPosition = -1;
    /**
     * Rebuilds the overlay from the result and its repair candidates. It stays hidden when there
     * are no candidates and the error type needs no manual insert. Otherwise it shows a headline
     * with a close button, up to four whole-clause cards, manual-insert buttons, up to four
     * single-repair buttons and an optional one-click fix.
     */
    private void buildRepairPanel(JSONObject result, JSONArray repairs) {
        repairPanel.removeAllViews();
        repairPanel.setPadding(dp(6), dp(2), dp(6), dp(2));
        repairPanel.setGravity(Gravity.CENTER_VERTICAL);
        repairPanel.setBackground(createRoundedBackground(-641999109, 1293514450, 12));
        repairPanel.setClickable(true);
        JSONObject invalid = findInvalidNumberInfo(result);
        // missing_ge enables both the one-click fix and manual inserts; the listed format and
        // amount error types enable manual inserts only.
        boolean manyRepairs = invalid != null && "missing_ge".equals(invalid.optString("errorType")), manualInsert = manyRepairs || invalid != null && Arrays.asList("manual_format", "missing_amount", "ambiguous_amount_unit", "ambiguous_slash_amount", "unsupported_amount_unit", "unsupported_amount_marker").contains(invalid.optString("errorType"));
        if (repairs.length() == 0 && !manualInsert) { setRepairPanelVisible(false); return; }
        String target = invalid == null ? "号码" : invalid.optString("invalidNumber", "号码");
        LinearLayout headerRow = createRowLayout();
        TextView header = createResultText("", 13, 0xFF000000);header.setTypeface(null, Typeface.BOLD);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(6), 0, dp(6), 0);header.setSingleLine(true);header.setEllipsize(TextUtils.TruncateAt.END);
        boolean clause = false;for (int i = 0; i < repairs.length(); i++) if (repairs.optJSONObject(i) != null && repairs.optJSONObject(i).optBoolean("wholeClause")) clause = true;
        CharSequence headline;
        // Headline priority: a missing amount first, then any whole-clause repair, then manual
        // insert, and otherwise the invalid number highlighted in the error color at 1.25× size.
        if (invalid != null && "missing_amount".equals(invalid.optString("errorType"))) headline = "这组号码还没填写金额";
        else if (clause) headline = "点击下方写法，修正这一处";
        else if (manualInsert) headline = "请按下方提示修改标出的内容";
        else {
            SpannableStringBuilder styled = new SpannableStringBuilder("检测到无效号码: ");
            int start = styled.length();
            styled.append(target);
            styled.setSpan(new ForegroundColorSpan(-2345659), start, styled.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styled.setSpan(new RelativeSizeSpan(1.25f), start, styled.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            headline = styled;
        }
        header.setText(headline);
        headerRow.addView(header, new LinearLayout.LayoutParams(0, -1, 1));
        Button close = createActionButton("× 关闭", 0xFFFFFFFF, -15241263, () -> hideRepairPanel()); close.setTextSize(18); close.setContentDescription("关闭修复提示");
        headerRow.addView(close, new LinearLayout.LayoutParams(dp(72), dp(44)));
        repairPanel.addView(headerRow, new LinearLayout.LayoutParams(-1, dp(44)));
        // Whole-clause repairs become tappable cards showing the replacement and its summary,
        // capped at four. A tap applies the repair and forces a re-parse.
        int clauseCount = 0; for (int i = 0; i < repairs.length() && clauseCount < 4; i++) { JSONObject repair = repairs.optJSONObject(i); if (repair == null || !repair.optBoolean("wholeClause")) continue; LinearLayout clauseCard = new LinearLayout(getContext()); clauseCard.setOrientation(VERTICAL); clauseCard.setPadding(dp(10), dp(8), dp(10), dp(8)); clauseCard.setBackground(createRoundedBackground(-9255, -1066569, 8)); TextView choice = createResultText(repair.optString("replacement"), 16, -2345659); choice.setTypeface(null, Typeface.BOLD); clauseCard.addView(choice); TextView hint = createResultText(repair.optString("summary"), 13, -8831419);hint.setPadding(0, dp(4), 0, 0); clauseCard.addView(hint); clauseCard.setContentDescription(repair.optString("replacement") + "，" + repair.optString("summary")); clauseCard.setClickable(true); clauseCard.setFocusable(true); clauseCard.setOnClickListener(ignored -> onRepairClicked(repair, ignored)); LayoutParams clauseParams = new LinearLayout.LayoutParams(-1, -2); clauseParams.setMargins(dp(4), dp(4), dp(4), dp(4)); repairPanel.addView(clauseCard, clauseParams); clauseCount++; }
        // Manual insert buttons place the literal at the caret through insertText.
        WrapLayout buttons = new WrapLayout(); if (clause) buttons.addView(createResultText("需要手动调整：", 13, -13546909), new ViewGroup.LayoutParams(-2, -2)); if (manualInsert) for (String label : Arrays.asList("各", "元")) addWrappedButton(buttons, createActionButton("手动插入“" + label + "”", -2345659, -9255, () -> insertText(label)));
        // Single repairs skip whole-clause entries and a lone empty-original 各 insertion, and at
        // most four are shown.
        int shown = 0; for (int i = 0; i < repairs.length() && shown < 4; i++) { JSONObject repair = repairs.optJSONObject(i); if (repair == null || repair.optBoolean("wholeClause") || isSingleSpaceRepair(new JSONArray().put(repair))) continue; addWrappedButton(buttons, createActionButton(repairTitle(repair), -2345659, -9255, () -> applyRepairOption(repair))); shown++; }
        // The one-click fix appears only for missing_ge, without clause cards, and unless the
        // whole set is that single 各 insertion.
        if (manyRepairs && !clause && repairs.length() > 0 && !isSingleSpaceRepair(repairs)) addWrappedButton(buttons, createActionButton("一键修复", 0xFFFFFFFF, -15108398, () -> applyAllRepairs(repairs)));
        LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2); buttonParams.topMargin = dp(2); repairPanel.addView(buttons, buttonParams);
        // This footer is added only when clause cards exist.
        if (clause) { TextView hint = createResultText("点选后重新解析，确认入帐后才保存", 12, -13546909); hint.setPadding(dp(6), dp(4), dp(6), dp(2)); repairPanel.addView(hint); }
        setRepairPanelVisible(true);
    }

    private Button createActionButton(String text, int textColor, int background, Runnable callback) {
        Button button = createButton(text, callback);
        button.setTextSize(16);
        button.setTextColor(textColor);
        button.setTypeface(null, Typeface.BOLD);
        button.setSingleLine(true);
        button.setMinHeight(dp(36));
        button.setMinimumHeight(dp(36));
        button.setPadding(dp(10), dp(2), dp(10), dp(2));
        button.setBackground(createRoundedBackground(background, 0, 8));
        return button;
    }

    /**
     * Strips full- and half-width question marks from the title; a blank result falls back to the
     * default label.
     */
    private String repairTitle(JSONObject repair) {
        String title = repair.optString("title", "修复").replace("？", "").replace("?", "").trim();
        return !title.isEmpty() ? title : "修复";
    }

    /**
     * Inserts at the caret by applying a zero-width repair (start == end). With no caret, the
     * thrown message is shown to the user. The caret is then moved one character forward, matching
     * the single-character labels used by the callers.
     */
    private void insertText(String value) {
        try {
            int position = inputField.getSelectionStart();
            if (position < 0) throw new IllegalStateException("请先在原文框点击要插入的位置");
            JSONObject repair = new JSONObject().put("original", "").put("replacement", value).put("start", position).put("end", position);
            applyRepairs(new JSONArray().put(repair), false);
            inputField.setSelection(Math.min(position + 1, getInputText().length()));
        } catch (Exception error) { host.showMessage(error.getMessage()); }
    }

    /**
     * Lets long labels wrap over several lines inside WrapLayout instead of being cut to one line.
     */
    private void addWrappedButton(WrapLayout group, Button button) { button.setSingleLine(false); button.setHorizontallyScrolling(false); button.setEllipsize(null); button.setMaxLines(Integer.MAX_VALUE); group.addView(button, new ViewGroup.LayoutParams(-2, -2)); }
    /**
     * Reopens the repair panel from the status line when there is anything to offer.
     */
    private void onErrorClick(JSONArray repairs, JSONObject result, View ignored) { if (repairs.length() > 0 || findInvalidNumberInfo(result) != null) buildRepairPanel(result, repairs); }
    private void hideRepairPanel() { setRepairPanelVisible(false); }
    /**
     * Only the first row that carries invalidNumberInfo is used; later rows are ignored.
     */
    private JSONObject findInvalidNumberInfo(JSONObject result) {
        JSONArray rows = optArray(result.optJSONObject("parserResult"), "results");
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); JSONObject info = row == null ? null : row.optJSONObject("invalidNumberInfo"); if (info != null) return info; }
        return null;
    }
    /**
     * True only for exactly one repair that inserts 各 with an empty original; such repairs get no
     * button of their own.
     */
    private boolean isSingleSpaceRepair(JSONArray repairs) { return repairs.length() == 1 && repairs.optJSONObject(0) != null && repairs.optJSONObject(0).optString("original").isEmpty() && "各".equals(repairs.optJSONObject(0).optString("replacement")); }
    /**
     * A re-parse is forced only if the repair actually changed the text; an unchanged text leaves
     * the keyboard and result alone.
     */
    private void onRepairClicked(JSONObject repair, View ignored) {
        String before = getInputText();
        applyRepairs(new JSONArray().put(repair), false);
        if (!getInputText().equals(before)) { hideKeyboard(); requestParseNow(true); }
    }
    /**
     * Uses every repair candidate of the current result, with the panel-clearing flag set.
     */
    private void onFixAllAction() { applyRepairs(lastResult == null ? new JSONArray() : optArray(lastResult, "repairCandidates"), true); }
    private void applyAllRepairs(JSONArray repairs) {
        applyRepairs(repairs, true);
    }
    private void applyRepairOption(JSONObject repair) {
        applyRepairs(new JSONArray().put(repair), false);
    }
    private void applyRepairs(JSONArray repairs, boolean clearPanelAfterApply) {
        applyRepairs(repairs, clearPanelAfterApply, false);
    }
    /**
     * Rewrites the text with the given repairs and restarts recognition. It refuses to act once
     * the text no longer matches the parsed result, and the message is shown instead. TextPatcher
     * returns the same string when nothing applies, and in that case nothing changes.
     */
    private void applyRepairs(JSONArray repairs, boolean clearPanelAfterApply, boolean selectRange) {
        try {
            if (lastResult == null || !parsedText.equals(getInputText())) throw new IllegalStateException("原文已变化，请识别解析");
            String before = getInputText(), after = TextPatcher.applyReplacements(before, repairs, clearPanelAfterApply);
            if (after.equals(before)) return;
            // The repair with the smallest start becomes the highlight and optional selection
            // target, through TextPatcher.diffRange.
            JSONObject earliest = null; for (int i = 0; i < repairs.length(); i++) { JSONObject repair = repairs.optJSONObject(i); if (repair != null && (earliest == null || repair.optInt("start") < earliest.optInt("start"))) earliest = repair; }
            final int[] range = earliest == null ? null : TextPatcher.diffRange(earliest);
            // The input scroll, caret and the scroll of every ScrollView ancestor are recorded so
            // the rewrite does not move the screen.
            int beforeScroll = inputField.getScrollY(), beforeSelection = inputField.getSelectionStart(); java.util.ArrayList<View> scrollParents = new java.util.ArrayList<>(); java.util.ArrayList<Integer> parentScrolls = new java.util.ArrayList<>(); for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) { View parentView = (View) parent; if (parentView instanceof ScrollView) { scrollParents.add(parentView); parentScrolls.add(parentView.getScrollY()); } }
            // settingText keeps the text watcher quiet during setText, so the host sync and reset
            // run here exactly once. The caret is clamped into the new length.
            settingText = true; inputField.setText(after); inputField.setSelection(Math.min(Math.max(0, beforeSelection), after.length())); settingText = false; host.onTextSynced(after); resetState();
            // These must be set after resetState, which clears both fields.
            repairRange = range;
            spanText = after;
            applyRepairHighlight();
            // The restore is posted so it runs after the new text is laid out, and it is skipped
            // if another edit has bumped generation by then.
            scheduleLayoutUpdate(); scheduleRecognize(); performHaptic(); final int expected = generation; inputField.post(() -> restoreScrollPositions(expected, after, beforeScroll, selectRange, range, scrollParents, parentScrolls));
        } catch (Exception error) { settingText = false; host.showMessage(error.getMessage()); }
    }
    /**
     * Handles an auto-recognition result. A result for older text or an older generation triggers
     * a new countdown instead of being shown. resultReplay is reset in finally so an exception
     * cannot leave it set.
     */
    private void onRecognized(int expected, String text, JSONObject result) {
        parsePending = false;
        if (!inputEnabledFlag || !isAttachedToWindow()) return;
        if (expected != generation || !text.equals(getInputText())) { scheduleAutoRecognize(); return; }
        resultReplay = true;
        try { showResult(text, result, false); } finally { resultReplay = false; }
    }
    private void onRecognizeError(int expected, String text, String message) {
        parsePending = false;
        // Errors for stale requests are dropped silently; current ones replace the status line in
        // the error color.
        if (!inputEnabledFlag || !isAttachedToWindow() || expected != generation || !text.equals(getInputText())) return;
        statusText.setVisibility(VISIBLE);
        statusText.setText(message);
        statusText.setTextColor(-2345659);
    }
    /**
     * 300 ms debounce: each call cancels the pending run. Nothing is queued while inactive,
     * cancelled, disabled or blank.
     */
    private void scheduleAutoRecognize() {
        removeCallbacks(autoRecognizeTask);
        if (!active || cancelled || !inputEnabledFlag || getInputText().trim().isEmpty()) return;
        postDelayed(autoRecognizeTask, 300);
    }
    /**
     * The current parser and presentation objects are passed only while they still describe this
     * exact text. The sequence number is captured here, on the UI thread.
     */
    private void submitParse() {
        int sequence = parseSeq;
        String text = getInputText();
        JSONObject currentParser = lastResult == null || !parsedText.equals(text) ? null : lastResult.optJSONObject("parserResult");
        JSONObject currentPresentation = lastResult == null || !parsedText.equals(text) ? null : lastResult.optJSONObject("presentation");
        parseExecutor.execute(() -> runParseInBackground(sequence, text, currentParser, currentPresentation));
    }
    /**
     * Bumping parseSeq makes any job already queued or running discard its output; the 80 ms delay
     * merges bursts of edits into one pass.
     */
    private void scheduleRecognize() {
        parseSeq++;
        removeCallbacks(parseRunnable);
        postDelayed(parseRunnable, 80);
    }
    private void runParseTask() { submitParse(); }
    private void runPendingRetry() { flushPendingParse(); }
    private void runAutoRecognize() { autoRecognize(); }
    /**
     * A job started under an older sequence is skipped. Failures are swallowed, so the editor
     * simply keeps its previous colors.
     */
    private void runParseInBackground(int sequence, String text, JSONObject currentParser, JSONObject currentPresentation) {
        if (sequence != parseSeq) return;
        try {
            JSONArray spans = PresentationBuilder.buildPresentation(text, options, currentParser, currentPresentation);
            post(() -> applyParseSpans(sequence, text, spans));
        } catch (Exception ignored) {}
    }
    /**
     * Runs on the UI thread and rechecks both the sequence and the text, since either may have
     * changed while the job ran. Only Result spans are replaced, and out-of-range entries are
     * skipped.
     */
    private void applyParseSpans(int sequence, String text, JSONArray spans) {
        if (sequence != parseSeq || !text.equals(getInputText())) return;
        Editable editable = inputField.getText();
        for (ResultForegroundSpan span : editable.getSpans(0, editable.length(), ResultForegroundSpan.class)) editable.removeSpan(span);
        for (ResultBackgroundSpan span : editable.getSpans(0, editable.length(), ResultBackgroundSpan.class)) editable.removeSpan(span);
        for (int i = 0; i < spans.length(); i++) {
            JSONObject span = spans.optJSONObject(i); if (span == null) continue;
            int start = span.optInt("start", -1); int end = span.optInt("end", -1);
            if (start < 0 || end <= start || end > editable.length()) continue;
            editable.setSpan(new ResultForegroundSpan(span.optInt("color", 0xFF000000)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (span.has("backgroundColor")) editable.setSpan(new ResultBackgroundSpan(span.optInt("backgroundColor")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Repair markings are laid again on top: the full result's spans if it still matches,
        // otherwise the single highlight from the last applied repair.
        if (lastResult != null && parsedText.equals(text)) applyResultSpans(lastResult); else applyRepairHighlight();
    }
    /**
     * updateInputLayout runs at once; the pane sizing is posted so it sees the new measurements.
     */
    private void scheduleLayoutUpdate() { updateInputLayout();inputField.post(this::updateLayoutForState); }
    /**
     * A blank input gives 76 dp. With auto height on (the default) the size follows
     * computeResultHeight; otherwise it is fixed at 280 dp.
     */
    private int computeTargetHeight() { JSONObject ro = options.optJSONObject("recognitionOptions"); if (getInputText().trim().isEmpty()) return dp(76); if (ro == null || ro.optBoolean("自动高度", true)) return computeResultHeight(); return dp(280); }
    /**
     * Switches between the empty layout (stacked, header labels visible, result side hidden) and
     * the text layout (side by side, equal weights, result header shown). Layout params are
     * reassigned only when a value differs, to avoid extra layout passes.
     */
    private void updateLayoutForState() {
        boolean autoHeight = options.optJSONObject("recognitionOptions") == null || options.optJSONObject("recognitionOptions").optBoolean("自动高度", true);
        boolean horizontal = !getInputText().trim().isEmpty();
        leftPane.getChildAt(0).setVisibility(horizontal ? GONE : VISIBLE);
        resultHeader.setVisibility(horizontal ? VISIBLE : GONE);
        rightPane.setVisibility(horizontal ? VISIBLE : GONE);
        if (splitRow != null && splitRow.getOrientation() != (horizontal ? HORIZONTAL : VERTICAL)) {
            splitRow.setOrientation(horizontal ? HORIZONTAL : VERTICAL);
            leftPane.setLayoutParams(new LayoutParams(horizontal ? 0 : -1, -2, horizontal ? 1 : 0));
            rightPane.setLayoutParams(new LayoutParams(horizontal ? 0 : -1, -2, horizontal ? 1 : 0));
        }
        // With text, both panes get the same height: auto height or 280 dp. Without text, the
        // input is 76 dp while the result area keeps the computed height.
        int inputHeight = horizontal ? autoHeight ? computeResultHeight() : dp(280) : dp(76), outputHeight = horizontal ? inputHeight : computeResultHeight();
        LayoutParams inputParams = (LayoutParams) inputField.getLayoutParams();
        if (inputParams.height != inputHeight) { inputParams.height = inputHeight; inputField.setLayoutParams(inputParams); }
        if (resultScroll.getLayoutParams().height != outputHeight) {
            resultScroll.getLayoutParams().height = outputHeight;
            resultScroll.requestLayout();
        }
    }
    /**
     * Embedded: the host viewport minus 105 dp and the two toolbars, at least 76 dp. Standalone:
     * the visible window height (or the display height if it is zero) minus 330 dp, at least 120
     * dp. Example: a 2000 px window at density 3 gives max(360, 2000 − 990) = 1010 px.
     */
    private int computeResultHeight() {
        if (embeddedInScroll && viewportHeight > 0) return Math.max(dp(76), viewportHeight - dp(105) - toolBar.getMeasuredHeight() - topBar.getMeasuredHeight());
        Rect visible = new Rect(); getWindowVisibleDisplayFrame(visible);
        int window = visible.height() > 0 ? visible.height() : getResources().getDisplayMetrics().heightPixels;
        return Math.max(dp(120), window - dp(330));
    }
    /**
     * Fires on every global layout but acts only when the visible frame height changes, for
     * example when the soft keyboard opens or closes.
     */
    private void checkKeyboardLayout() { Rect visible = new Rect(); getWindowVisibleDisplayFrame(visible); if (visible.height() != lastViewportHeight) { lastViewportHeight = visible.height(); scheduleLayoutUpdate(); } }
    /**
     * Only the enabled key of the image preference matters, and the refresh is posted to the UI
     * thread.
     */
    private void onImagePreferenceChanged(SharedPreferences preferences, String key) { if ("enabled".equals(key)) post(this::refreshImageOcrButton); }
    /**
     * Options are copied, so later changes to the caller's object have no effect. Everything that
     * depends on them is rebuilt, the state is reset, and both recognition paths are scheduled.
     */
    public void setOptions(JSONObject value) {
        options = copyJson(value);
        rebuildToolButtons();
        clearTopBar();
        statusText.setTextSize(recognitionTextSize());
        inputField.setTextSize(recognitionTextSize());
        resetState();
        scheduleLayoutUpdate();
        scheduleRecognize();
        scheduleAutoRecognize();
    }
    /**
     * Counts rows without errors. With more than one, it reports the row count; otherwise it
     * reports the number of normal plus special results. Example: one valid row with 3 normal and
     * 1 special gives a number count of 4.
     */
    private String buildCountLabel(JSONObject result) { JSONArray rows = getResults(result); int valid = 0, items = 0; for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row != null && !row.optBoolean("hasError")) { valid++; items += optArray(row, "normalResults").length() + optArray(row, "specialResults").length(); } } return valid > 1 ? "条数:" + valid : "码数:" + items; }
    private JSONArray getResults(JSONObject result) { return optArray(result.optJSONObject("parserResult"), "results"); }
    /**
     * Separate subclasses let getSpans find and remove one family (Result or Repair, foreground or
     * background) without touching the other or the input method's own spans.
     */
    private static final class ResultBackgroundSpan extends BackgroundColorSpan { ResultBackgroundSpan(int color) { super(color); } }
    private static final class ResultForegroundSpan extends ForegroundColorSpan { ResultForegroundSpan(int color) { super(color); } }
    private static final class RepairBackgroundSpan extends BackgroundColorSpan { RepairBackgroundSpan(int color) { super(color); } }
    private static final class RepairForegroundSpan extends ForegroundColorSpan { RepairForegroundSpan(int color) { super(color); } }

    // Lays children out in rows that wrap to the available width, each row centered.
    private final class WrapLayout extends ViewGroup {
        /**
         * Child positions computed in onMeasure and reused in onLayout; there is one entry per
         * child, in child order.
         */
        private final ArrayList<Rect> childFrames = new ArrayList<>();

        /**
         * Shifts the children [from, to) right by half the unused width; a row wider than the
         * container is not shifted.
         */
        private void centerRow(int from, int to, int width, int rowWidth) {
            int offset = Math.max(0, (width - rowWidth) / 2);
            for (; from < to; from++) childFrames.get(from).offset(offset, 0);
        }

        WrapLayout() { super(RecognitionInputView.this.getContext()); }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < getChildCount(); i++) { Rect frame = childFrames.get(i); getChildAt(i).layout(frame.left, frame.top, frame.right, frame.bottom); }
        }

        /**
         * Places children left to right with a 6 dp gap and starts a new row when the next child
         * would overflow. Example with width 300 and children 100, 120, 90 (gaps 6): the first row
         * ends at 226 and is shifted by 37; the 90-wide child starts a new row shifted by 105.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = View.MeasureSpec.getSize(widthSpec);
            int gap = dp(6);
            int lineGap = dp(4);
            childFrames.clear();
            int index = 0, rowStart = 0, x = 0, y = 0, rowHeight = 0;
            while (index < getChildCount()) {
                View child = getChildAt(index);
                // Each child may be at most the container width, and its height is unconstrained.
                child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // A child is never wrapped while it is first on its row, so an oversized child
                // still gets a row of its own.
                if (x > 0 && x + gap + childWidth > width) {
                    centerRow(rowStart, index, width, x);
                    y += rowHeight + lineGap;
                    x = 0;
                    rowHeight = 0;
                    rowStart = index;
                }
                if (x > 0) x += gap;
                int right = childWidth + x;
                childFrames.add(new Rect(x, y, right, y + childHeight));
                rowHeight = Math.max(rowHeight, childHeight);
                index++;
                x = right;
            }
            centerRow(rowStart, getChildCount(), width, x);
            // The height is the last row's top plus its tallest child; the width always fills the
            // offered size.
            setMeasuredDimension(width, y + rowHeight);
        }
    }

    /**
     * Marks the last repaired range only while no result is shown and the text is still the one
     * just produced by the repair.
     */
    private void applyRepairHighlight() {
        if (lastResult != null || repairRange == null || !spanText.equals(getInputText()) || repairRange[1] <= repairRange[0]) return;
        Spannable text = inputField.getText();
        text.setSpan(new RepairBackgroundSpan(-8318), repairRange[0], repairRange[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RepairForegroundSpan(-2345659), repairRange[0], repairRange[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    /**
     * Restores the input and ancestor scrolls recorded before a repair. When caret is set, it also
     * selects the repaired range and scrolls its line to 24 dp below the top. It does nothing if
     * an edit intervened.
     */
    private void restoreScrollPositions(int expected, String text, int scrollY, boolean caret, int[] range, java.util.ArrayList<View> parents, java.util.ArrayList<Integer> parentScrolls) {
        if (expected != generation || !text.equals(getInputText())) return;
        inputField.scrollTo(0, scrollY);
        if (caret && range != null) { inputField.setSelection(range[0], range[1]); Layout layout = inputField.getLayout(); if (layout != null) { int line = layout.getLineForOffset(range[0]); inputField.scrollTo(0, Math.max(0, layout.getLineTop(line) - dp(24))); } }
        for (int i = 0; i < parents.size(); i++) parents.get(i).scrollTo(0, parentScrolls.get(i));
    }

    // Puts the selection and scroll positions back once the new result has been laid out.
    private void keepScrollOnNextDraw(String text, int inputScrollY, int resultScrollY) {
        // The editSeq bump makes any earlier pending restore give up, so only the latest one
        // applies.
        int expected = generation;
        int editVer = ++editSeq;
        int selectionStart = inputField.getSelectionStart();
        int selectionEnd = inputField.getSelectionEnd();
        java.util.ArrayList<View> parents = new java.util.ArrayList<>();
        java.util.ArrayList<Integer> parentScrolls = new java.util.ArrayList<>();
        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof ScrollView) { View parentView = (View) parent; parents.add(parentView); parentScrolls.add(parentView.getScrollY()); }
        }
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // One-shot listener: it removes itself on the first pre-draw and returns true so
                // that frame still draws.
                if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(this);
                // The restore is skipped if the generation, edit counter or text changed, or while
                // the user is touching the editor, so a live gesture is not overridden.
                if (inputEnabledFlag && expected == generation && editVer == editSeq && text.equals(getInputText()) && !inputField.isTouchActive()) {
                    if (selectionStart >= 0 && selectionEnd >= 0 && (inputField.getSelectionStart() != selectionStart || inputField.getSelectionEnd() != selectionEnd)) inputField.setSelection(selectionStart, selectionEnd);
                    inputField.scrollTo(0, inputScrollY);
                    resultScroll.scrollTo(0, resultScrollY);
                    for (int i = 0; i < parents.size(); i++) parents.get(i).scrollTo(0, parentScrolls.get(i));
                }
                return true;
            }
        });
    }

    /**
     * The input animation runs only while idle and actually visible on screen; the output
     * animation additionally needs the result pane to be visible. In every other case both are
     * stopped.
     */
    private void updateAnimations() {
        if (!busy && isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown()) {
            inputAnimator.start();
            if (rightPane != null && rightPane.getVisibility() == VISIBLE) { outputAnimator.start(); return; }
        } else inputAnimator.stop();
        outputAnimator.stop();
    }
    /**
     * Moves the caret to the next error range, cycling through them. With reset, the range at the
     * cursor itself counts. Example with starts 5, 20, 40 and a cursor at 20: no reset gives 40,
     * the next call finds none later and wraps to 5.
     */
    private void scrollToError(JSONObject result, boolean reset) {
        if (justScrolled) return;
        java.util.ArrayList<int[]> ranges = collectRepairRanges(result);
        if (ranges.isEmpty()) return;
        int[] target = ranges.get(0);
        for (int[] range : ranges) if (reset ? range[0] >= lastRepairPosition : range[0] > lastRepairPosition) { target = range; break; }
        lastRepairPosition = target[0];
        // The generation, edit counter and text are captured so the posted focus gives up if
        // anything changes before it runs.
        final int expected = generation, editVer = editSeq;
        final String text = parsedText;
        final int[] finalTarget = target;
        performHaptic();
        inputField.post(() -> focusAndRevealRange(expected, editVer, result, text, finalTarget));
    }

    /**
     * True only during a page change, so no error jump happens while rows are rebuilt.
     */
    private boolean justScrolled;
    /**
     * Focuses the editor at the error start and scrolls its line to 24 dp below the top. It checks
     * the result by identity as well, since a newer result with the same text must not be
     * overridden. The keyboard is then hidden so the caret shows without the soft keyboard.
     */
    private void focusAndRevealRange(int expected, int editVer, JSONObject result, String text, int[] target) {
        if (!inputEnabledFlag || expected != generation || editVer != editSeq || lastResult != result || !text.equals(getInputText())) return;
        if (inputField.isTouchActive()) return;
        inputField.requestFocus(); inputField.setSelection(target[0]);
        Layout layout = inputField.getLayout();
        if (layout != null) { int line = layout.getLineForOffset(target[0]); inputField.scrollTo(0, Math.max(0, layout.getLineTop(line) - dp(24))); }
        Rect area = new Rect(0, 0, inputField.getWidth(), inputField.getHeight()); inputField.requestRectangleOnScreen(area, false); hideKeyboard();
    }
    /**
     * CONFIRM exists from API 30; older devices get a keyboard tap. The flag makes feedback play
     * even if the view has it disabled.
     */
    private void performHaptic() { performHapticFeedback(Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING); }
    /**
     * Confirming needs a valid result for the exact current text while input is enabled.
     */
    private boolean canConfirmEntry() { return inputEnabledFlag && lastResult != null && parsedText.equals(getInputText()) && lastResult.optBoolean("valid"); }
    private void clearSpans() { Editable text = inputField.getText(); for (RepairForegroundSpan span : text.getSpans(0, text.length(), RepairForegroundSpan.class)) text.removeSpan(span); for (RepairBackgroundSpan span : text.getSpans(0, text.length(), RepairBackgroundSpan.class)) text.removeSpan(span); }

    /**
     * The confirm row is moved under the caller's container, detached from any previous parent
     * first, since a view can have only one parent.
     */
    public void attachConfirmRow(LinearLayout container) {
        if (confirmRow.getParent() instanceof ViewGroup) ((ViewGroup) confirmRow.getParent()).removeView(confirmRow);
        container.addView(confirmRow, new LinearLayout.LayoutParams(-1, -2));
        refreshButtons();
    }
    /**
     * Embeds this view in a new ScrollView and returns it. Its size changes feed viewportHeight,
     * and embedded mode keeps the confirm row visible and keeps scroll context on new results.
     */
    public ScrollView createScrollHost() {
        embeddedInScroll = true;hasText = !getInputText().trim().isEmpty();
        updateInputLayout();
        refreshButtons();
        ScrollView scroll = new ScrollView(getContext()) {
            // Ignores zero heights and repeats, so layout is redone only on a real viewport
            // change.
            @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); if (h > 0 && h != viewportHeight) { viewportHeight = h; scheduleLayoutUpdate(); } }
        };
        scroll.setFillViewport(false);
        scroll.setSmoothScrollingEnabled(false);
        scroll.addView(this, new FrameLayout.LayoutParams(-1, -2));
        return scroll;
    }
    /**
     * Ends the session: closes any dialog, drops pending recognition work, disables input and
     * detaches the confirm row. Every result path checks inputEnabledFlag, so late results are
     * ignored after this.
     */
    public void detachSession() {
        if (activeDialog != null) { activeDialog.dismiss(); activeDialog = null; }
        removeCallbacks(autoRecognizeTask);removeCallbacks(pendingRetryTask);pendingText = null;
        inputEnabledFlag = false;
        lastResult = null;
        confirmRow.setVisibility(GONE);
        if (confirmRow.getParent() instanceof ViewGroup) ((ViewGroup) confirmRow.getParent()).removeView(confirmRow);
    }
    /**
     * Hides the keyboard for this window and clears focus so the caret does not pull it back up.
     */
    public void hideKeyboard() { InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); if (imm != null) imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0); inputField.clearFocus(); }
    /**
     * Auto-recognition runs only while the view is active, not cancelled, visible on screen and
     * holding non-blank text that no current result already covers.
     */
    private void autoRecognize() {
        if (!active || cancelled || !inputEnabledFlag || !isAttachedToWindow() || !isShown() || getWindowVisibility() != VISIBLE || getInputText().trim().isEmpty()) return;
        if (lastResult != null && parsedText.equals(getInputText())) return;
        // A busy view, a parse in flight, a host that is not ready, or text the input method is
        // still composing all postpone the attempt by 100 ms instead of dropping it.
        if (busy || parsePending || !host.isReady() || BaseInputConnection.getComposingSpanStart(inputField.getText()) >= 0) { postDelayed(autoRecognizeTask, 100); return; }
        String currentText = getInputText();
        int expected = generation;
        // parsePending stays set until onRecognized or onRecognizeError clears it, so only one
        // auto request is outstanding at a time.
        parsePending = true;
        host.parseAsync(currentText, result -> onRecognized(expected, currentText, result), message -> onRecognizeError(expected, currentText, message));
    }

    /**
     * The confirm row stays visible in embedded mode even when it cannot be used; its buttons are
     * enabled only when confirmation is possible, input is idle and the view is active.
     */
    private void refreshButtons() { refreshImageOcrButton(); boolean okay = canConfirmEntry(); confirmRow.setVisibility(okay || embeddedInScroll ? VISIBLE : GONE); cancelButton.setEnabled(okay && !busy && active); confirmButton.setEnabled(okay && !busy && active); }
    /**
     * A zero stroke skips the border; the radius is given in dp.
     */
    private GradientDrawable createRoundedBackground(int color, int stroke, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable; }
    /**
     * Converts dp to pixels with rounding. Example: 6 dp at density 2.75 gives 16.5, rounded to
     * 17.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Builds all views first and then rearranges them. The final order in contentColumn is
     * toolBar, topBar, actionRow, resultHeader, splitRow, where splitRow holds the input pane and
     * the result pane. The repair panel and one-click button float in the same FrameLayout on top,
     * and the confirm row sits below everything.
     */
    public RecognitionInputView(Context context, String text, JSONObject settings, RecognitionHost host) {
        super(context); this.host = host; options = settings == null ? new JSONObject() : copyJson(settings); setOrientation(VERTICAL); setFocusableInTouchMode(true);
        // If measuring changes the result list's top margin (which depends on the repair panel's
        // measured height), the root is measured once more so the new margin takes effect in the
        // same pass.
        FrameLayout root = new FrameLayout(context) { @Override protected void onMeasure(int w, int h) { super.onMeasure(w, h); if (updateResultScrollMargin()) super.onMeasure(w, h); } };
        contentColumn = new LinearLayout(context); contentColumn.setOrientation(VERTICAL); root.addView(contentColumn, new FrameLayout.LayoutParams(-1, -2));
        addView(root, new LayoutParams(-1, -2));
        LinearLayout content = new LinearLayout(context); content.setOrientation(VERTICAL); content.setPadding(dp(5), dp(5), dp(5), dp(5));
        inputAnimator = new AnimatedBackground(settings == null ? null : settings.optJSONObject("inputAnimation"), -15108398, dp(12)); inputAnimator.setEdgeColor(-1250308); content.setBackground(inputAnimator); contentColumn.addView(content, new LayoutParams(-1, -2));
        LinearLayout header = createRowLayout(); header.setPadding(dp(5), 0, dp(5), 0); header.setBackground(createRoundedBackground(-4464901, 0, 14));
        regionLabel = createResultText("地区: 澳门:", 12, -15201226); regionLabel.setTypeface(null, Typeface.BOLD); header.addView(regionLabel, new LinearLayout.LayoutParams(0, dp(26), 1));
        amountLabel = createResultText("金额:0  码数:0", 12, -15201226); amountLabel.setTypeface(null, Typeface.BOLD);amountLabel.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); header.addView(amountLabel);
        content.addView(header, new LayoutParams(-1, dp(40)));
        // After a successful context-menu paste, the pasted text is queued for a non-forced parse.
        inputField = new ScrollableEditText(context) { @Override public boolean onTextContextMenuItem(int id) { boolean paste = id == android.R.id.paste || id == android.R.id.pasteAsPlainText; boolean result = super.onTextContextMenuItem(id); if (paste && result) markPendingText(); return result; } };
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); inputField.setSingleLine(false);inputField.setHorizontallyScrolling(false);inputField.setGravity(Gravity.TOP); inputField.setTextSize(recognitionTextSize());inputField.setTypeface(null,Typeface.NORMAL);inputField.setTextColor(0xFF000000); inputField.setHintTextColor(-7699565);
        inputField.setHint("请输入或粘贴需要解析的内容"); inputField.setPadding(dp(5), dp(5), dp(5), dp(5));inputField.setMinHeight(dp(76));inputField.setMaxHeight(Integer.MAX_VALUE);inputField.setVerticalScrollBarEnabled(true);
        // The editor accepts at most 20000 characters; input beyond that is discarded by the
        // filter.
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20000)});
        // The initial height is 30 % of the display but at least 240 dp; updateLayoutForState
        // replaces it later.
        inputField.setBackground(createRoundedBackground(0xFFFFFAFF, 0, 10)); inputField.setText(text); LayoutParams inputParams = new LinearLayout.LayoutParams(-1, Math.max(dp(240), getResources().getDisplayMetrics().heightPixels * 30 / 100)); inputParams.topMargin = 0; content.addView(inputField, inputParams);
        inputField.setOnTouchListener((view, event) -> onInputTouch(host, view, event));
        // Every user edit (not settingText) resets the result, syncs the host and schedules both
        // the layout update and the two recognition paths.
        inputField.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void onTextChanged(CharSequence s, int start, int before, int count) { if (settingText) return; resetState(); host.onTextSynced(s.toString()); scheduleLayoutUpdate(); scheduleRecognize(); scheduleAutoRecognize(); } public void afterTextChanged(Editable s) {} });
        // Only width changes trigger a layout update, since the pane heights depend on the window,
        // not on the editor's height.
        inputField.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (right - left != oldRight - oldLeft) scheduleLayoutUpdate(); });
        actionRow = createRowLayout(); selectButton = createButton("选择", () -> onSelectAction(host)); clearButton = createButton("清空", () -> onClearAction(host)); pasteButton = createButton("粘贴", () -> onPasteAction(host));imageOcrButton = createButton("图片识别", () -> onImageOcrAction(host));imageOcrButton.setTextSize(10);parseButton = createButton("识别解析", () -> onParseAction(host));parseButton.setTextSize(12);
        // Buttons share the row by weight: parse 1.45, image 0.85, the rest 1. Each button after
        // the first gets a 4 dp start gap.
        for (Button button : new Button[]{imageOcrButton, clearButton, pasteButton, parseButton, selectButton}) { button.setTextColor(0xFFFFFFFF); button.setBackground(createRoundedBackground(-15108398, -10181406, 24)); button.setSingleLine(true); LayoutParams params = new LinearLayout.LayoutParams(0, dp(43), button == parseButton ? 1.45f : button == imageOcrButton ? 0.85f : 1f); if (actionRow.getChildCount() > 0) params.setMarginStart(dp(4)); actionRow.addView(button, params); }
        FrameLayout actionFrame = new FrameLayout(context); actionFrame.setClipChildren(false); contentColumn.addView(actionFrame, topMarginParams(6));

        LinearLayout topActionStack = new LinearLayout(context); topActionStack.setOrientation(VERTICAL); topActionStack.addView(actionRow, new LayoutParams(-1, -2)); actionFrame.addView(topActionStack, new FrameLayout.LayoutParams(-1, -2));
        // Measured without height limits, then forced to at least the height of the action row
        // plus the result header. The overlay thus always covers both, even when it has few
        // children.
        repairPanel = new LinearLayout(context) { @Override protected void onMeasure(int w, int h) { int topClearance = actionRow.getMeasuredHeight() + outputRowColumn.getPaddingTop() + resultHeader.getMeasuredHeight(); super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(Math.max(topClearance, getMeasuredHeight()), View.MeasureSpec.EXACTLY)); } };
        repairPanel.setOrientation(LinearLayout.VERTICAL); repairPanel.setClipChildren(false); fixAllButton = createButton("一键修复", this::onFixAllAction); fixAllButton.setTextColor(-2345659); fixAllButton.setVisibility(GONE);
        confirmRow = createRowLayout(); confirmRow.setPadding(dp(12), dp(8), dp(12), dp(8)); confirmRow.setBackgroundColor(0xFFFFFFFF); cancelButton = createButton("取消计入", () -> onCancelAction()); confirmButton = createButton("确认入帐", () -> onConfirmAction(host));
        cancelButton.setTextColor(-15201226); confirmButton.setTextColor(0xFFFFFFFF);confirmButton.setBackground(createRoundedBackground(-15108398, 0, 10));cancelButton.setTextSize(16);confirmButton.setTextSize(16);
        confirmRow.addView(cancelButton, new LayoutParams(0, dp(52), 2)); LayoutParams confirmParams = new LinearLayout.LayoutParams(0, dp(52), 3); confirmParams.setMarginStart(dp(6));confirmRow.addView(confirmButton, confirmParams);confirmRow.setVisibility(GONE);
        outputRowColumn = new LinearLayout(context); outputRowColumn.setOrientation(VERTICAL); outputRowColumn.setPadding(dp(5), dp(5), dp(5), dp(5));
        outputAnimator = new AnimatedBackground(settings == null ? null : settings.optJSONObject("outputAnimation"), -15108398, dp(12)); outputAnimator.setEdgeColor(-1250308); outputRowColumn.setBackground(outputAnimator); topActionStack.addView(outputRowColumn, new LayoutParams(-1, -2));
        FrameLayout.LayoutParams repairParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL); repairParams.setMargins(0, 0, 0, 0); root.addView(repairPanel, repairParams);
        FrameLayout.LayoutParams fixParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);fixParams.topMargin = 0;fixParams.leftMargin = dp(8);fixParams.rightMargin = dp(8); root.addView(fixAllButton, fixParams);
        resultTitle = createResultText("解析结果", 12, -15108398);resultTitle.setSingleLine();resultTitle.setEllipsize(TextUtils.TruncateAt.END);resultTitle.setOnClickListener(ignored -> showAmountFormula(ignored));resultTitle.setTypeface(null, Typeface.BOLD); resultHeader = createRowLayout(); resultHeader.addView(new View(context), new LayoutParams(0, 1, 1)); resultHeader.addView(resultTitle, new LayoutParams(0, -2, 1));TextView help=createResultText("说明",11,-15108398);help.setGravity(Gravity.CENTER);help.setMinHeight(dp(40));help.setContentDescription("输入说明");help.setOnClickListener(view->showHelpDialog(view));resultHeader.addView(help, new LayoutParams(-2, -1));outputRowColumn.addView(resultHeader, new LinearLayout.LayoutParams(-1, dp(40)));

        // Any layout change of root, the action frame, the result header, the action row or the
        // panel re-aligns the panel's top with the action row.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> syncRepairPanelTop(root, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)); actionFrame.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> syncRepairPanelTop(root, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)); resultHeader.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> syncRepairPanelTop(root, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)); actionRow.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> syncRepairPanelTop(root, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)); repairPanel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> syncRepairPanelTop(root, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)); resultScroll = new ScrollView(context); resultScroll.setFillViewport(false);resultScroll.setNestedScrollingEnabled(true); resultScroll.setOnTouchListener((view, event) -> allowParentScrollTouch(view, event)); LinearLayout scrollRows = new LinearLayout(context); scrollRows.setOrientation(VERTICAL); resultScroll.addView(scrollRows); LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, dp(160));scrollParams.topMargin = 0; outputRowColumn.addView(resultScroll, scrollParams);
        statusText = createResultText("", recognitionTextSize(), -8817538); statusText.setVisibility(GONE); scrollRows.addView(statusText); resultRows = new LinearLayout(context); resultRows.setOrientation(VERTICAL); resultRows.setPadding(dp(3),dp(4),dp(3),dp(4));resultRows.setBackground(createRoundedBackground(0xFFFFFAFF, 0, 9));scrollRows.addView(resultRows);
        LinearLayout pager=createRowLayout();prevPageButton=createButton("上一页",this::previousPage);nextPageButton=createButton("下一页",this::nextPage);addWeightedButton(pager,prevPageButton);addWeightedButton(pager,nextPageButton);scrollRows.addView(pager);prevPageButton.setVisibility(GONE);nextPageButton.setVisibility(GONE);
        // The views are rearranged here: the action row goes to the top of contentColumn, the
        // input pane and the result frame are moved into splitRow, and the result header becomes a
        // row of its own.
        topActionStack.removeView(actionRow);
        contentColumn.removeView(content);
        contentColumn.removeView(actionFrame);
        contentColumn.addView(actionRow,0,new LayoutParams(-1,-2));
        // Each insertion at index 0 pushes the earlier ones down, so the toolbar ends up above the
        // top bar, which sits above the action row.
        topBar=new OddsSettingsView.FlowLayout(context);contentColumn.addView(topBar,0,new LayoutParams(-1,-2));clearTopBar();
        toolBar=new OddsSettingsView.FlowLayout(context);contentColumn.addView(toolBar,0,new LayoutParams(-1,-2));rebuildToolButtons();
        splitRow=new LinearLayout(context);splitRow.setOrientation(HORIZONTAL);leftPane=content;rightPane=actionFrame;
        splitRow.addView(leftPane,new LayoutParams(0,-2,1));
        splitRow.addView(rightPane,new LayoutParams(0,-2,1));
        outputRowColumn.removeView(resultHeader);
        contentColumn.addView(resultHeader,new LayoutParams(-1,dp(32)));
        contentColumn.addView(splitRow,new LayoutParams(-1,-2));addView(confirmRow,new LinearLayout.LayoutParams(-1,-2));
        // Brings the new view to its unlocked, pending state and schedules the first layout and
        // color pass.
        setInputLocked(false); resetState(); scheduleLayoutUpdate(); scheduleRecognize();
    }

    /**
     * Records the text and generation right after a paste and posts a retry, unless the text is
     * blank.
     */
    private void markPendingText() { removeCallbacks(pendingRetryTask); pendingText = getInputText(); pendingGeneration = generation; if (!pendingText.trim().isEmpty()) post(pendingRetryTask); }
    private void flushPendingParse() {
        if (!inputEnabledFlag || pendingText == null || pendingGeneration != generation || !pendingText.equals(getInputText())) return;
        // While busy, the request is retried every 60 ms. It is dropped once the text or
        // generation changes, and is sent only once.
        if (busy) { postDelayed(pendingRetryTask, 60); return; }
        String text = pendingText; pendingText = null;
        host.requestParse(text, false);
    }
    /**
     * Sets cancelled after resetState, which clears it, so auto-recognition stays off until the
     * next edit resets it again.
     */
    private void onCancelAction() { hideKeyboard(); resetState(); cancelled = true; host.clear(); }
    private void onSelectAction(RecognitionHost host) { hideKeyboard(); host.showSelectHint(); }
    /**
     * Deep-copies by serializing and reparsing. Null or unparsable input yields an empty object
     * instead of an exception.
     */
    private static JSONObject copyJson(JSONObject source) { try { return new JSONObject(source.toString()); } catch (Exception error) { return new JSONObject(); } }
    private void onClearAction(RecognitionHost host) { hideKeyboard(); host.clear(); }
    private void onPasteAction(RecognitionHost host) { hideKeyboard(); host.paste(); }
    private void onImageOcrAction(RecognitionHost host) { hideKeyboard(); host.showToolHint("personalImage", getInputText(), 0, 0); }
    private void onToolButton(String[] button) { hideKeyboard(); host.showToolHint(button[0], getInputText(), Math.max(0, inputField.getSelectionStart()), Math.max(0, inputField.getSelectionEnd())); }
    private void onParseAction(RecognitionHost host) { hideKeyboard(); host.requestParse(getInputText(), true); }
    /**
     * A new dialog is created only when none is showing, which prevents stacked help dialogs.
     */
    private void showHelpDialog(View anchor) { hideKeyboard(); if (activeDialog == null || !activeDialog.isShowing()) activeDialog = DialogFactory.createDialog(getContext()); }
    private void showAmountFormula(View anchor) { if (!amountFormula.isEmpty()) new AlertDialog.Builder(getContext()).setTitle("金额计算").setMessage(amountFormula).setPositiveButton("关闭", null).show(); }
    /**
     * Confirms with the current text and the result object; otherwise a message explains why
     * confirmation is blocked.
     */
    private void onConfirmAction(RecognitionHost host) { if (!canConfirmEntry()) host.showMessage("请先完成识别解析并修正全部提示，再确认入帐"); else { hideKeyboard(); host.confirmEntry(getInputText(), lastResult); } }
    private LinearLayout createRowLayout() { LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    private LinearLayout.LayoutParams topMarginParams(int topDp) { LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(topDp); return params; }
    /**
     * Hides the result side when the input is blank and no result is held, and resets the header
     * labels to their empty defaults.
     */
    private void updateResultHeader() { boolean empty = getInputText().trim().isEmpty() && lastResult == null; resultScroll.setVisibility(empty ? GONE : VISIBLE); if (rightPane != null) rightPane.setVisibility(empty ? GONE : VISIBLE); resultHeader.setVisibility(empty ? GONE : VISIBLE); if (empty) { resultTitle.setText("解析结果"); amountLabel.setText("金额:0  码数:0"); statusText.setVisibility(GONE); } updateAnimations(); }
    /**
     * The panel shows only for a current result and when it has content. While it shows, the
     * action row turns INVISIBLE (keeping its space) and the result header too, so the overlay
     * sits exactly over them.
     */
    private void setRepairPanelVisible(boolean visible) { boolean shown = visible && inputEnabledFlag && lastResult != null && parsedText.equals(getInputText()) && repairPanel.getChildCount() > 0; repairPanel.setVisibility(shown ? VISIBLE : GONE); actionRow.setVisibility(shown ? INVISIBLE : VISIBLE); resultHeader.setVisibility(getInputText().trim().isEmpty() ? GONE : shown ? INVISIBLE : VISIBLE); updateResultScrollMargin(); }
    /**
     * Pushes the result list down by the part of the repair panel taller than the space it covers.
     * Example: panel 200 px, action row 90, padding 15, header 45 gives a margin of 50. It returns
     * true only when the margin changed.
     */
    private boolean updateResultScrollMargin() { if (layoutFrozen || resultScroll == null || repairPanel == null || resultHeader == null) return false; int clearance = actionRow.getMeasuredHeight() + outputRowColumn.getPaddingTop() + resultHeader.getMeasuredHeight(); int margin = repairPanel.getVisibility() == VISIBLE ? Math.max(0, repairPanel.getMeasuredHeight() - clearance) : 0; LayoutParams params = (LayoutParams) resultScroll.getLayoutParams(); if (params.topMargin == margin) return false; params.topMargin = margin; resultScroll.setLayoutParams(params); return true; }
    /**
     * Aligns the overlay's top with the action row's top in root coordinates, and skips the update
     * when the margin is already correct to avoid a layout loop.
     */
    private void syncRepairPanelTop(FrameLayout root, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) { if (layoutFrozen) return; Rect stackFrame = new Rect(0, 0, actionRow.getWidth(), actionRow.getHeight()); Rect headerFrame = new Rect(0, 0, resultHeader.getWidth(), resultHeader.getHeight()); root.offsetDescendantRectToMyCoords(actionRow, stackFrame); root.offsetDescendantRectToMyCoords(resultHeader, headerFrame); FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) repairPanel.getLayoutParams(); if (params.topMargin == stackFrame.top) return; params.topMargin = stackFrame.top; repairPanel.setLayoutParams(params); }
    private GradientDrawable createRoundedBorder(int color, int stroke) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(7)); drawable.setStroke(dp(1), stroke); return drawable; }
    /**
     * Keeps parent scrollers from stealing the gesture until it ends. It returns false so the
     * result list still scrolls itself.
     */
    private static boolean allowParentScrollTouch(View view, MotionEvent event) { view.getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL); return false; }
    /**
     * Same parent handling as the result list. If insertArmed is set, a finished tap that was not
     * a scroll inserts 各 at the touched offset once, disarms, and consumes the event.
     */
    private boolean onInputTouch(RecognitionHost host, View view, MotionEvent event) { view.getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL); if (!insertArmed || event.getActionMasked() != MotionEvent.ACTION_UP || inputField.isScrolling()) return false; int position = inputField.getOffsetForPosition(event.getX(), event.getY()); insertArmed = false; try { JSONObject repair = new JSONObject().put("original", "").put("replacement", "各").put("start", position).put("end", position); applyRepairs(new JSONArray().put(repair), false); } catch (Exception error) { host.showMessage(error.getMessage()); } return true; }
    private void scrollToRow(TextView row) { resultScroll.smoothScrollTo(0, row.getTop()); }
    private void addWeightedButton(LinearLayout row, View button) { LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);if (row.getChildCount() > 0) params.setMarginStart(dp(6)); row.addView(button, params); }
    /**
     * Every button made here routes clicks through runIfIdle, so taps are ignored while busy.
     */
    private Button createButton(String text, Runnable callback) { Button button = new Button(getContext()); button.setText(text); button.setAllCaps(false); button.setTextSize(14); button.setTypeface(null, Typeface.BOLD); button.setMinWidth(0);button.setMinimumWidth(0); button.setMinHeight(dp(42));button.setMinimumHeight(dp(42)); button.setPadding(dp(4), dp(6), dp(4), dp(6));button.setBackground(createRoundedBorder(0xFFFFFFFF, -4467213)); button.setTextColor(-15108398); button.setOnClickListener(view -> runIfIdle(callback, view)); return button; }
    private void runIfIdle(Runnable callback, View ignored) { if (!busy) callback.run(); }
    private void previousPage() { changePage(-1); }
    private void nextPage() { changePage(1); }
    /**
     * The editSeq bump cancels any pending scroll restore or error focus. justScrolled is cleared
     * in finally even if rebuilding throws, and rebuildResultRows clamps the page that results.
     */
    private void changePage(int delta) { editSeq++;inputField.lockScrollUntilDrawn(); justScrolled = true; try { currentPage += delta; rebuildResultRows(); resultScroll.scrollTo(0, 0); } finally { justScrolled = false; } }

    @Override protected void onAttachedToWindow() {
        // Listens for changes to the image-recognition preference, tracks keyboard-driven layout
        // changes and restarts both recognition paths each time the view is attached.
        super.onAttachedToWindow();getContext().getSharedPreferences("personal-image-recognition",Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefListener);refreshImageOcrButton();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener); updateAnimations(); scheduleRecognize();scheduleAutoRecognize();
    }

    @Override protected void onDetachedFromWindow() {
        // Detaching releases the beep track and dialog and bumps parseSeq so a background color
        // pass in flight is discarded. It then unregisters the listeners added on attach.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);if (beepTrack != null) { beepTrack.release(); beepTrack = null; }
        if (activeDialog != null) { activeDialog.dismiss(); activeDialog = null; }
        removeCallbacks(pendingRetryTask);pendingText = null;removeCallbacks(autoRecognizeTask);removeCallbacks(parseRunnable);parseSeq++;inputAnimator.stop();outputAnimator.stop();
        getContext().getSharedPreferences("personal-image-recognition",Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDetachedFromWindow();
    }

    /**
     * The null checks cover calls that can arrive before the constructor has assigned these
     * fields. Auto-recognition is scheduled when the view becomes visible and cancelled when it is
     * hidden.
     */
    @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); if (inputAnimator != null) updateAnimations(); if (inputField != null) { if (isShown() && getWindowVisibility() == VISIBLE) scheduleAutoRecognize(); else removeCallbacks(autoRecognizeTask);} }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (inputAnimator != null) updateAnimations(); if (inputField != null) { if (isShown() && getWindowVisibility() == VISIBLE) scheduleAutoRecognize(); else removeCallbacks(autoRecognizeTask);} }
    /**
     * The image button follows the preference (default on). When hidden, the clear button becomes
     * first in the row, so its start gap is removed.
     */
    private void refreshImageOcrButton() { if (imageOcrButton != null) { boolean enabled = getContext().getSharedPreferences("personal-image-recognition", Context.MODE_PRIVATE).getBoolean("enabled", true);imageOcrButton.setEnabled(enabled && !busy);imageOcrButton.setVisibility(enabled?VISIBLE:GONE);if (clearButton != null) { ViewGroup.MarginLayoutParams row=(LayoutParams)clearButton.getLayoutParams();row.setMarginStart(enabled?dp(4):0); clearButton.setLayoutParams(row); } } }
    /**
     * Daemon, so the shared color thread never keeps the process alive.
     */
    private static Thread newDaemonThread(Runnable task) { Thread thread = new Thread(task, "qss-input-colors"); thread.setDaemon(true); return thread; }
}
