/*
 * Routes string-named actions into a Rhino JavaScript statistics core and keeps the active book's
 * JSON on disk in step with the script engine's in-memory state. Each request takes the instance
 * monitor and then BookStore.lock, enters a Rhino context, and reloads the engine when the book
 * index or the shared per-path commit revision has changed. For most actions it then checks the
 * caller's bookId and bookRevision, and either runs a multi-book operation or asks the script's
 * prepare function for a result and an optional nextState. A nextState is persisted only after the
 * asset integrity check and the write guard pass. Responses carry the active book, the index
 * revision and a native revision counter, which callers echo back so concurrent changes are
 * detected.
 */
package cn.ixralio.stats;

import app.AssetIntegrityChecker;
import app.PresentationBuilder;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/** 本机总账网关：统计、设置和账本读写经这里进入本地统计核心。 */
public final class LedgerBridge {
    /**
     * Gates writes: ensureWritable is checked for every action except init and export, and
     * lockWrite is called just before each change that reaches disk.
     */
    private final WriteGuard writeGuard;

    /**
     * Backs every QSParser function installed into the script scope. It is closed if the
     * constructor fails after creating it.
     */
    private OfflineRecognizer engine;
    private final Context appContext;
    /**
     * Standard-object scope that holds the evaluated scripts and the QSS helper functions. It
     * stays null when asset loading throws SecurityException.
     */
    private final Scriptable jsScope;
    /**
     * The NativeApi object defined by native-api.js. callNative looks up its functions by name and
     * calls them with this object as the receiver.
     */
    private final Scriptable nativeApi;
    private final BookStore bookStore;
    /**
     * File of the active book. currentRevision and recordCommit key revisionByPath by its absolute
     * path, and totalRiskFile places the risk journal in the same directory.
     */
    private AtomicFile ledgerFile;
    /**
     * Book index last loaded or saved, read here for enabled, activeId, revision and books.
     * Mutating operations edit a copy and assign it here only after saveIndex succeeds, so a
     * failed operation leaves this object unchanged.
     */
    private JSONObject ledgerJson;
    /**
     * Cached qss section of the settings, used to build parse presentations. initializeEngine
     * clears it, so it is refetched after any reload.
     */
    private JSONObject qssSettings;

    /**
     * Value of the shared per-path revision at the time the engine last loaded or committed.
     * refreshIfChanged reloads when the shared value has moved past it.
     */
    private long loadedRevision;

    /**
     * Shared by every instance in the process, so revision numbers never repeat across bridges.
     */
    private static final AtomicLong revisionCounter = new AtomicLong();
    /**
     * Maps a book file's absolute path to the counter value of its latest commit. When another
     * bridge commits to the same file, this bridge sees a different value on its next request and
     * reloads.
     */
    private static final Map<String, Long> revisionByPath = new HashMap<>();

    /**
     * SHA-256 hex of the JSON the engine last loaded or committed. It is null when that load
     * reported an error, which stops buildAggregate from reusing the live book.
     */
    private String loadedDigest;
    /**
     * Character count (String.length) of that same JSON. buildAggregate adds it to the size total
     * in place of reading the file again.
     */
    private int loadedLength;
    /**
     * Bumped on every engine initialization and on every commit. It is sent back in each response
     * and compared with expectedNativeRevision for settings and risk actions.
     */
    private volatile long nativeRevision;
    /**
     * Set whenever disk and engine may disagree. The next refreshIfChanged reloads the engine and
     * initializeEngine clears the flag again.
     */
    private boolean needsReload;
    /**
     * bookSummary cache. The key is the serialized id, name, generation and digest of every book,
     * and the value is the raw summary JSON. Both are updated only after summarizeBooks succeeds.
     */
    private String lastSummaryKey = "", lastSummaryJson = "";
    /**
     * Non-null only while requestWithProgress is running. Only settleBooks reports to it.
     */
    private Consumer<String> progressListener;

    /**
     * Enters a Rhino context in interpreted mode (optimization level -1) with ES6 language
     * features. Every caller must pair this with Context.exit in a finally block, as dispatch and
     * the constructor do.
     */
    private static org.mozilla.javascript.Context enterContext() {
        org.mozilla.javascript.Context context = org.mozilla.javascript.Context.enter();
        context.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        context.setOptimizationLevel(-1);
        return context;
    }

    /**
     * The stream is always closed. The BookStore.MAX_BYTES limit is checked before each chunk is
     * kept, so the buffer never exceeds it. UTF-8 decoding happens once at the end, so a character
     * split across chunks still decodes correctly.
     */
    static String readStreamText(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16 * 1024];
            int read;
            while ((read = source.read(chunk)) != -1) {
                // Checking before the write means a stream one chunk over the limit is rejected
                // without that chunk ever being buffered.
                if (output.size() + read > BookStore.MAX_BYTES) {
                    throw new IllegalArgumentException("文件超过 50 MB");
                }
                output.write(chunk, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Installs the listener only for the length of this call and clears it in finally, so a later
     * plain request never reports progress. The synchronized modifier stops another thread from
     * replacing the listener mid-request, and the nested request call re-enters the same monitor.
     */
    public synchronized JSONObject requestWithProgress(String action,
                                                       JSONObject request,
                                                       Consumer<String> progressListener)
            throws IOException, NoSuchAlgorithmException, JSONException {
        this.progressListener = progressListener;
        try {
            return request(action, request);
        } finally {
            this.progressListener = null;
        }
    }

    /**
     * Lock order is the instance monitor first, then BookStore.lock. The constructor also takes
     * BookStore.lock, so index and book file access is serialized across every bridge that shares
     * that lock.
     */
    public synchronized JSONObject request(String action, JSONObject request)
            throws IOException, NoSuchAlgorithmException, JSONException {
        synchronized (BookStore.lock) {
            return dispatch(action, request);
        }
    }

    /**
     * Reloads the index on every call and compares it with the cached copy by full string
     * equality. A difference, such as another bridge switching the active book, adopts the new
     * index and repoints ledgerFile. A commit to the active file recorded by another bridge also
     * forces a reload. For example, if another bridge stores 7 for the path while loadedRevision
     * is 5, the engine is rebuilt.
     */
    private void refreshIfChanged(org.mozilla.javascript.Context context)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject fresh = bookStore.loadIndex();
        if (ledgerJson == null || !fresh.toString().equals(ledgerJson.toString())) {
            ledgerJson = fresh;
            ledgerFile = bookStore.bookFile(BookStore.findBook(fresh, fresh.getString("activeId")));
            needsReload = true;
        }
        // Runs after any ledgerFile update above, so the revision is looked up for the book that
        // is now active.
        if (currentRevision() != loadedRevision) {
            needsReload = true;
        }
        if (needsReload) {
            reload(context);
        }
    }

    /**
     * Reloads the active book from disk with the full initialize call.
     */
    private void reload(org.mozilla.javascript.Context context)
            throws IOException, NoSuchAlgorithmException, JSONException {
        reloadFrom(context, null);
    }

    /**
     * A non-null liveJson is written to the active file and loaded in place of reading the file.
     */
    private void reloadFrom(org.mozilla.javascript.Context context, String liveJson)
            throws IOException, NoSuchAlgorithmException, JSONException {
        initializeEngine(context, liveJson, null);
    }

    /**
     * Rebuilds the engine state for the active book. nativeRevision is bumped before anything is
     * loaded, so expectedNativeRevision values held by callers go stale even if loading then
     * throws. With previousValidated, restoreValidatedBook receives the value captured by
     * captureValidatedBook instead of running initialize. loadedRevision is taken from the shared
     * map afterwards, which ties this load to the latest known commit of the file.
     */
    private void initializeEngine(org.mozilla.javascript.Context context, String liveJson,
                                  Object previousValidated)
            throws IOException, NoSuchAlgorithmException, JSONException {
        qssSettings = null;
        bumpNativeRevisionInternal();
        String json;
        // The given JSON is written before it is loaded, so the file and the engine hold the same
        // content. The settlement and book-switch paths pass JSON they have already validated.
        if (liveJson != null) {
            json = liveJson;
            BookStore.writeBookText(ledgerFile, json, BookStore.MAX_BYTES);
        } else {
            JSONObject active = BookStore.findBook(ledgerJson, ledgerJson.getString("activeId"));
            json = bookStore.readBookJson(active);
        }
        Object loaded = previousValidated == null
                ? callNative(context, "initialize", new Object[]{json, Boolean.TRUE})
                : callNative(context, "restoreValidatedBook", new Object[]{json, previousValidated});
        recordLoadResult(loaded, json);
        loadedRevision = currentRevision();
        needsReload = false;
    }


    /**
     * Records digest and length only when the script returns an object whose loadError converts to
     * the empty string. Any other result leaves loadedDigest null and loadedLength 0, so
     * buildAggregate re-reads the active book from its file.
     */
    private void recordLoadResult(Object load, String json) throws IOException, NoSuchAlgorithmException {
        loadedDigest = null;
        loadedLength = 0;
        if (load instanceof Scriptable) {
            String failure = org.mozilla.javascript.Context.toString(ScriptableObject.getProperty((Scriptable) load, "loadError"));
            if ("".equals(failure)) {
                loadedDigest = sha256Hex(json);
                loadedLength = json.length();
            }
        }
    }

    /**
     * Runs multi-book settlement in one script session. Each book is staged in index order with at
     * most one update, and each update is validated and written to its own file with generation
     * set to the next index revision. The index itself is saved only after every book has been
     * processed. When the active book changes, its validated form is captured so the engine can be
     * restored without a full initialize. Preview calls return a settlementBooksToken that a
     * confirming call must send back unchanged.
     */
    private JSONObject settleBooks(org.mozilla.javascript.Context context, String action,
                                   JSONObject request)
            throws IOException, NoSuchAlgorithmException, JSONException {
        long phaseStarted = SystemClock.elapsedRealtime();
        // Reuses the engine's active book when its file digest matches. expectFiles leaves json
        // empty for books whose files exist, so each book is read only when its turn comes in the
        // loop below.
        JSONObject aggregate = buildAggregate(true, true);
        // A copy, so the flags added below never change the caller's request object.
        JSONObject nativeRequest = new JSONObject(request.toString());
        // Only enforced when the caller sends a token. The token covers the whole index and each
        // book's id, name, generation and digest, so an edit to any book after the preview makes
        // the confirm fail here.
        if (request.has("settlementBooksToken")
                && !aggregate.getString("aggregateToken").equals(
                request.getString("settlementBooksToken"))) {
            throw new IllegalStateException("子账本内容已变化，请重新预览结算");
        }
        boolean reportOnly = "latestSettlementReport".equals(action);
        nativeRequest.put("reportOnly", reportOnly);
        // A settle call without confirm asks the script for totals only.
        nativeRequest.put("previewTotalsOnly", "settle".equals(action) &&
                !request.optBoolean("confirm"));
        JSONArray books = aggregate.getJSONArray("entries");
        Scriptable session = (Scriptable) callNative(context, "beginBookSettlement", new Object[]{
                parseJsValue(context, nativeRequest.toString())
        });
        SettlementReportCollector reportCollector = new SettlementReportCollector();
        JSONObject nextLedger = new JSONObject(ledgerJson.toString());
        // One number serves both as each changed book's generation and as the new index revision.
        // For example, index revision 12 stamps updated books with 13 and saves the index as 13.
        long nextRevision = nextLedger.getLong("revision") + 1L;
        // latestSettlementReport is report-only, so confirm has no effect for it. For a real
        // commit, integrity and the write lock are checked before any book file is touched.
        boolean commitRequested = request.optBoolean("confirm") && !nativeRequest.optBoolean("reportOnly");
        if (commitRequested) {
            AssetIntegrityChecker.ensureVerified(appContext);
            writeGuard.lockWrite();
            if (nextRevision > 9007199254740991L) {
                throw new IllegalStateException("账本版本已达上限");
            }
        }
        String liveJson = null;
        Object liveValidated = null;
        int staged = 0;
        for (int i = 0; i < books.length(); i++) {
            if (progressListener != null) {
                progressListener.accept("正在处理第 " + (i + 1) + "/" + books.length() + " 个账本…");
            }
            JSONObject source = books.getJSONObject(i);
            Scriptable slice = context.newObject(jsScope);
            ScriptableObject.putProperty(slice, "id", source.getString("id"));
            ScriptableObject.putProperty(slice, "name", source.getString("name"));
            String entryJson = "";
            // Reused books go to the script with an empty json and the reuseCurrent flag, so the
            // script works from the book it already has loaded.
            if (!source.optBoolean("reuseCurrent")) {
                entryJson = bookStore.readBookJson(BookStore.findBook(ledgerJson,
                        source.getString("id")));
                ScriptableObject.putProperty(slice, "json", entryJson);
            } else {
                ScriptableObject.putProperty(slice, "json", "");
                ScriptableObject.putProperty(slice, "reuseCurrent", Boolean.TRUE);
            }
            Scriptable result;
            try {
                result = (Scriptable) callNative(context, "stageBookSettlement",
                        new Object[]{session, slice});
                int count = (int) org.mozilla.javascript.Context.toNumber(
                        ScriptableObject.getProperty(result, "length"));
                // The script may return zero updates or one update for the book being staged. Any
                // other count stops the settlement before anything more is written.
                if (count < 0 || count > 1) {
                    throw new IllegalStateException("子账本更新数量无效");
                }
                for (int entry = 0; entry < count; entry++) {
                    Scriptable update = (Scriptable) ScriptableObject.getProperty(result, entry);
                    String bookId = org.mozilla.javascript.Context.toString(
                            ScriptableObject.getProperty(update, "id"));
                    // An update has to name the book that was staged, so a wrong id can never
                    // overwrite another book's file.
                    if (!bookId.equals(source.getString("id"))) {
                        throw new IllegalStateException("子账本更新不匹配");
                    }
                    String nextJson = org.mozilla.javascript.Context.toString(
                            ScriptableObject.getProperty(update, "json"));
                    // Validation runs before the write. A book that fails validation leaves its
                    // file untouched, although books written earlier in the loop stay written.
                    callNative(context, "validateBook", new Object[]{nextJson});
                    JSONObject index = BookStore.findBook(nextLedger, bookId);
                    index.put("generation", nextRevision);
                    BookStore.writeBookText(bookStore.bookFile(index),
                            nextJson, BookStore.MAX_BYTES);
                    staged++;
                    // Only the active book's new JSON is kept for reloading the engine. The
                    // captured validated value lets initializeEngine use restoreValidatedBook.
                    if (bookId.equals(nextLedger.getString("activeId"))) {
                        liveValidated = callNative(context, "captureValidatedBook",
                                new Object[]{nextJson});
                        liveJson = nextJson;
                    }
                }
                // The report is drained for each book and tagged with that book's id and name, so
                // the combined report can name its sources.
                JSONObject entryReport = new JSONObject(stringifyJs(context,
                        callNative(context, "drainBookSettlementReport",
                                new Object[]{session})));
                reportCollector.add(entryReport, source.getString("id"),
                        source.getString("name"));
            } finally {
                // Runs even when staging throws, so the session's per-book state is released
                // before the next book or before the exception leaves the method.
                callNative(context, "releaseBookSettlement", new Object[0]);
            }
        }
        if (progressListener != null) {
            progressListener.accept("正在整理综合兑奖…");
        }

        JSONObject result;
        try {
            result = toSettlementJson(context, (Scriptable) callNative(context,
                    "finishBookSettlement", new Object[]{session}));
        } finally {
            // These session properties are deleted whether or not finishBookSettlement succeeded.
            String[] largeBookKeys = {"rows", "draws", "history", "total", "books"};
            for (String key : largeBookKeys) {
                ScriptableObject.deleteProperty(session, key);
            }
        }
        String template = org.mozilla.javascript.Context.toString(
                callNative(context, "settlementReportTemplate", new Object[0]));
        // The collector may return null, and in that case the result carries no settlementReport.
        JSONObject settlementReport = reportCollector.build(template);
        if (settlementReport != null) {
            result.put("settlementReport", settlementReport);
        }
        long nativeFinished = SystemClock.elapsedRealtime();
        result.put("settlementBooksToken", aggregate.getString("aggregateToken"));
        // Book files were already written inside the loop. Saving the index with the new revision
        // is the step that publishes the new generations and changes the aggregate token.
        if (staged > 0) {
            AssetIntegrityChecker.ensureVerified(appContext);
            writeGuard.lockWrite();
            nextLedger.put("revision", nextRevision);
            try {
                bookStore.saveIndex(nextLedger);
            } catch (Exception indexError) {
                needsReload = true;
                try {
                    refreshIfChanged(context);
                } catch (Exception recovery) {
                    indexError.addSuppressed(recovery);
                }
                throw indexError;
            }
            ledgerJson = nextLedger;
            ledgerFile = bookStore.bookFile(BookStore.findBook(nextLedger,
                    nextLedger.getString("activeId")));
            needsReload = true;
            // A null liveJson, meaning the active book was not updated, makes initializeEngine
            // read the active book from its file.
            initializeEngine(context, liveJson, liveValidated);
            // The confirmed response is a fresh view built after the reload, with the combined
            // settlement report copied onto it.
            Scriptable prepared = (Scriptable) callNative(context, "prepare", new Object[]{
                    "view", parseJsValue(context, request.toString())
            });
            JSONObject combined = new JSONObject(stringifyJs(context,
                    ScriptableObject.getProperty(prepared, "result")));
            combined.put("settlementReport", result.opt("settlementReport"));
            Log.i("QJCommit", "action=settleBooks confirm=true prepare=" +
                    (nativeFinished - phaseStarted) + " persistReload=" +
                    (SystemClock.elapsedRealtime() - nativeFinished) + " total=" +
                    (SystemClock.elapsedRealtime() - phaseStarted));
            return decorateResult(combined);
        }
        Log.i("QJCommit", "action=settleBooks confirm=false total=" +
                (SystemClock.elapsedRealtime() - phaseStarted));
        return decorateResult(result);
    }

    /**
     * Converts a settle result to JSON without passing the report's html through JSON.stringify.
     * Every other report property is copied to a compact object, the result is stringified, and
     * then the html string is set on the Java side. When there is no report object or the html is
     * not a character sequence, the whole value is stringified as it is.
     */
    private JSONObject toSettlementJson(org.mozilla.javascript.Context context, Scriptable value)
            throws JSONException {
        Object report = ScriptableObject.getProperty(value, "settlementReport");
        if (!(report instanceof Scriptable)) {
            return new JSONObject(stringifyJs(context, value));
        }
        Scriptable reportValue = (Scriptable) report;
        Object html = ScriptableObject.getProperty(reportValue, "html");
        // Rhino strings can be String or other CharSequence types, so the check accepts any
        // CharSequence and toString flattens it below.
        if (!(html instanceof CharSequence)) {
            return new JSONObject(stringifyJs(context, value));
        }
        Scriptable compactResult = context.newObject(jsScope);
        Scriptable compactReport = context.newObject(jsScope);
        for (Object idValue : reportValue.getIds()) {
            String id = idValue.toString();
            if (!"html".equals(id)) {
                ScriptableObject.putProperty(compactReport, id,
                        ScriptableObject.getProperty(reportValue, id));
            }
        }
        // Copies each top-level property and swaps in the html-free report.
        for (Object idValue : value.getIds()) {
            String id = idValue.toString();
            ScriptableObject.putProperty(compactResult, id,
                    "settlementReport".equals(id)
                            ? compactReport
                            : ScriptableObject.getProperty(value, id));
        }
        JSONObject json = new JSONObject(stringifyJs(context, compactResult));
        json.getJSONObject("settlementReport").put("html", html.toString());
        return json;
    }

    /**
     * Runs a total-risk action over every book together with a single journal file. The current
     * token is SHA-256 of the aggregate token, a pipe, and the SHA-256 of the journal text. With
     * an aggregate token A and journal hash J, that is sha256("A|J"). The script reads individual
     * books on demand through restoreBook. When it returns nextJournal, the journal is written
     * behind the integrity and write checks, and the token is recomputed over the new text.
     */
    private JSONObject riskBook(org.mozilla.javascript.Context context, String action,
                                JSONObject request)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (!ledgerJson.getBoolean("enabled")) {
            throw new IllegalStateException("请先开启多账本");
        }
        JSONObject aggregate = buildAggregate(true, true);
        JSONArray books = aggregate.getJSONArray("entries");
        JSONArray storedBooks = ledgerJson.getJSONArray("books");
        // buildAggregate emits one entry per stored book in the same order, so position i in both
        // arrays refers to the same book.
        for (int i = 0; i < books.length(); i++) {
            books.getJSONObject(i).put("generation", storedBooks.getJSONObject(i).optLong("generation", 0L));
        }
        AtomicFile totalFile = totalRiskFile();
        // A journal that does not exist yet counts as the empty string when it is hashed.
        String oldJournal = BookStore.exists(totalFile)
                ? BookStore.readBookTextLimited(totalFile, BookStore.MAX_BYTES) : "";
        String currentToken = sha256Hex(aggregate.getString("aggregateToken") + "|" +
                sha256Hex(oldJournal));
        JSONObject nativeRequest = new JSONObject(request.toString()).put("currentAggregateToken", currentToken);
        BaseFunction restoreBook = new BaseFunction() {
            @Override
            public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable self, Object[] args) {
                try {
                    int index = (int) org.mozilla.javascript.Context.toNumber(args[0]);
                    // The script passes a position in the stored book list, and the matching book
                    // is read in full.
                    return bookStore.readBookJson(storedBooks.getJSONObject(index));
                } catch (Exception error) {
                    // Java failures are rethrown as script runtime errors so they reach the
                    // script's own error handling.
                    throw org.mozilla.javascript.Context.throwAsScriptRuntimeEx(error);
                }
            }
        };
        restoreBook.setParentScope(jsScope);
        restoreBook.setPrototype(ScriptableObject.getFunctionPrototype(jsScope));
        JSONObject nativeResult = new JSONObject(stringifyJs(context, callNative(context, "totalRiskBooks", new Object[]{
                parseJsValue(context, books.toString()),
                oldJournal,
                action,
                parseJsValue(context, nativeRequest.toString()),
                restoreBook
        })));
        JSONObject result = nativeResult.getJSONObject("result");
        // No nextJournal means nothing is written, and the token describes the journal as it
        // already is on disk.
        if (!nativeResult.has("nextJournal")) {
            return decorateResult(result.put("aggregateToken", currentToken));
        }
        AssetIntegrityChecker.ensureVerified(appContext);
        writeGuard.lockWrite();
        String nextJournal = nativeResult.getString("nextJournal");
        BookStore.writeBookText(totalFile, nextJournal, BookStore.MAX_BYTES);
        // The token is recomputed over the journal just written, so a caller holding it matches
        // the new state.
        currentToken = sha256Hex(aggregate.getString("aggregateToken") + "|" +
                sha256Hex(nextJournal));
        return decorateResult(result.put("aggregateToken", currentToken));
    }

    /**
     * A single journal named the same in every case, placed in the directory of the current active
     * book file.
     */
    private AtomicFile totalRiskFile() {
        return new AtomicFile(new File(ledgerFile.getBaseFile().getParentFile(),
                "ixralio.total-risk.v1.json"));
    }

    /**
     * Uses no live-book reuse and no lazy files, so every entry carries its book's full JSON.
     */
    private JSONObject currentAggregate()
            throws IOException, NoSuchAlgorithmException, JSONException {
        return aggregateWith(false);
    }

    private JSONObject aggregateWith(boolean reuseLiveBook)
            throws IOException, NoSuchAlgorithmException, JSONException {
        return buildAggregate(reuseLiveBook, false);
    }

    /**
     * The active book is reused from the engine only when a loaded digest exists, its file exists,
     * and the value read from it equals loadedDigest. A reused entry has an empty json and carries
     * reuseCurrent. The BookStore.MAX_BYTES limit applies to the running total across all books,
     * so one large book can reject the whole aggregate.
     */
    private JSONObject buildAggregate(boolean reuseLiveBook, boolean expectFiles)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (!ledgerJson.getBoolean("enabled")) {
            throw new IllegalStateException("请先开启多账本");
        }
        JSONArray entries = new JSONArray();
        JSONArray indexEntries = new JSONArray();
        JSONArray bookArray = ledgerJson.getJSONArray("books");
        long totalBytes = 0;
        for (int i = 0; i < bookArray.length(); i++) {
            JSONObject book = bookArray.getJSONObject(i);
            AtomicFile file = bookStore.bookFile(book);
            boolean reusing;
            String sha;
            String json;
            // 当前账本文件与已校验内容一致时复用引擎中的账本
            if (reuseLiveBook && loadedDigest != null
                    && book.getString("id").equals(ledgerJson.getString("activeId"))
                    && BookStore.exists(file)) {
                // Only the digest is read here. The text is not kept in memory when the content
                // turns out to match.
                sha = BookStore.readBookDigest(file, BookStore.MAX_BYTES);
                reusing = sha.equals(loadedDigest);
            } else {
                sha = null;
                reusing = false;
            }
            if (reusing) {
                totalBytes += loadedLength;
                json = null;
            } else if (!expectFiles || !BookStore.exists(file)) {
                json = bookStore.readBookJson(book);
                totalBytes += json.length();
                sha = sha256Hex(json);
            } else {
                // The text is not kept in this branch; only its length and digest are used.
                BookStore.SizedText sized = BookStore.readSized(file, BookStore.MAX_BYTES);
                totalBytes += sized.length;
                sha = sized.digest;
                json = null;
            }
            // The running total across all books is what is compared. For example, books of 30 and
            // 25 units, with a limit of 50, fail on the second book.
            if (totalBytes > BookStore.MAX_BYTES) {
                throw new IllegalStateException("总账本数据超过50 MB，请分别查看子账本");
            }
            JSONObject entry = new JSONObject()
                    .put("id", book.getString("id"))
                    .put("name", book.getString("name"))
                    .put("json", reusing || expectFiles ? "" : json);

            if (reusing) {
                entry.put("reuseCurrent", true);
            }
            entries.put(entry);
            indexEntries.put(new JSONObject()
                    .put("id", book.getString("id"))
                    .put("name", book.getString("name"))
                    .put("generation", book.optLong("generation", 0L))
                    .put("sha256", sha));
        }
        // Hashing the whole index together with the per-book facts means that any change to
        // enabled, activeId, revision, a name, a generation or a book's content produces a
        // different aggregateToken.
        JSONObject identity = new JSONObject()
                .put("index", ledgerJson)
                .put("files", indexEntries);
        return new JSONObject()
                .put("entries", entries)
                .put("aggregateToken", sha256Hex(identity.toString()));
    }

    /**
     * Handles the book* actions. Risk, list, transfer, aggregate-check and summary only read and
     * return early. The other actions pass the integrity and write checks, edit a copy of the
     * index, validate the book that will be active, save the index with its revision raised by
     * one, reload the engine and return a prepared view.
     */
    private JSONObject dispatchBookOp(org.mozilla.javascript.Context context, String action,
                                      JSONObject request)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (action.startsWith("bookRisk")) {
            // The prefix is swapped, so for example bookRiskExposure runs as riskExposure.
            return riskBook(context, "risk" + action.substring("bookRisk".length()), request);
        }
        if ("bookList".equals(action)) {
            // Returns nothing but the decoration, which already lists every book.
            return decorateResult(new JSONObject());
        }
        if ("bookTransfer".equals(action) || "bookCheckAggregate".equals(action)) {
            // Without reuse, each entry carries full JSON, so totalBookTransfer receives every
            // book's content.
            JSONObject aggregate = currentAggregate();
            String token = aggregate.getString("aggregateToken");
            if ("bookCheckAggregate".equals(action)) {
                // A missing aggregateToken in the request compares as an empty string and always
                // fails.
                if (!token.equals(request.optString("aggregateToken"))) {
                    throw new IllegalStateException("总账本内容或抛单设置已变化，请重新生成");
                }
                return decorateResult(new JSONObject().put("aggregateToken", token).put("valid", true));
            }
            // Only these fields are forwarded. mode defaults to numbers and reverseProfitSigns
            // defaults to false.
            JSONObject nativeRequest = new JSONObject()
                    .put("kind", request.getString("kind"))
                    .put("mode", request.optString("mode", "numbers"))
                    .put("market", request.getString("market"))
                    .put("reverseProfitSigns", request.optBoolean("reverseProfitSigns", false));
            JSONObject result = new JSONObject(stringifyJs(context, callNative(context,
                    "totalBookTransfer", new Object[]{
                    parseJsValue(context, aggregate.getJSONArray("entries").toString()),
                    parseJsValue(context, nativeRequest.toString())
            }))).put("aggregateToken", token);
            return decorateResult(result);
        }
        if ("bookSummary".equals(action)) {
            if (!ledgerJson.getBoolean("enabled")) {
                throw new IllegalStateException("请先开启多账本");
            }
            JSONArray entries = new JSONArray();
            JSONArray bookArray = ledgerJson.getJSONArray("books");
            JSONArray digestExpectations = new JSONArray();
            for (int i = 0; i < bookArray.length(); i++) {
                JSONObject book = bookArray.getJSONObject(i);
                AtomicFile summaryFile = bookStore.bookFile(book);
                // Existing files are hashed with readSized. Books without a file are hashed from
                // readBookJson, matching the text the readBook callback will later produce.
                String digest = BookStore.exists(summaryFile)
                        ? BookStore.readSized(summaryFile, BookStore.MAX_BYTES).digest
                        : sha256Hex(bookStore.readBookJson(book));
                entries.put(new JSONObject().put("id", book.getString("id"))
                        .put("name", book.getString("name")));
                digestExpectations.put(new JSONObject().put("id", book.getString("id"))
                        .put("name", book.getString("name"))
                        .put("generation", book.optLong("generation", 0L))
                        .put("sha256", digest));
            }
            String summaryKey = digestExpectations.toString();
            // On a cache hit the book summary is reused, but the total-risk part is still
            // recomputed, because withRiskSummary runs on both paths.
            if (summaryKey.equals(lastSummaryKey) && !lastSummaryJson.isEmpty()) {
                return decorateResult(withRiskSummary(context, new JSONObject(lastSummaryJson)));
            }
            BaseFunction readBook = new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable self, Object[] args) {
                    try {
                        int index = (int) org.mozilla.javascript.Context.toNumber(args[0]);
                        String json = bookStore.readBookJson(bookArray.getJSONObject(index));
                        // Each lazily read book must still match the digest taken for the cache
                        // key. A book that changed in between fails the summary instead of mixing
                        // old and new content.
                        if (!sha256Hex(json).equals(digestExpectations.getJSONObject(index)
                                .getString("sha256"))) {
                            throw new IllegalStateException("账本已变化，请重新查看总账");
                        }
                        return json;
                    } catch (Exception e) {
                        throw org.mozilla.javascript.Context.throwAsScriptRuntimeEx(e);
                    }
                }
            };
            readBook.setParentScope(jsScope);
            readBook.setPrototype(ScriptableObject.getFunctionPrototype(jsScope));
            String summaryJson = stringifyJs(context, callNative(context,
                    "summarizeBooks", new Object[]{
                    parseJsValue(context, entries.toString()),
                    readBook
            }));
            JSONObject summary = new JSONObject(summaryJson);
            lastSummaryKey = summaryKey;
            lastSummaryJson = summaryJson;
            return decorateResult(withRiskSummary(context, summary));
        }
        // Only mutating book actions get this far. None of them touches disk before the integrity
        // and write checks.
        AssetIntegrityChecker.ensureVerified(appContext);
        writeGuard.lockWrite();
        JSONObject target = new JSONObject(ledgerJson.toString());
        long baseRevision = target.getLong("revision");
        // A full index is refused here, so the revision plus one saved below always stays within
        // the ceiling.
        if (baseRevision >= 9007199254740991L) {
            throw new IllegalStateException("账本版本已达上限");
        }
        // Stays null for every action other than bookSwitch, and then reloadFrom reads the active
        // book from disk.
        String liveActivateJson = null;
        if ("bookConfigure".equals(action)) {
            // Only a JSON boolean is accepted. A string such as true is rejected.
            if (!(request.get("enabled") instanceof Boolean)) {
                throw new IllegalArgumentException("多账本开关无效");
            }
            target.put("enabled", request.getBoolean("enabled"));
            // Turning multi-book mode off always makes the default book active again.
            if (!request.getBoolean("enabled")) {
                target.put("activeId", "default");
            }
            // The book that will become active is validated before the index is saved, so a broken
            // book cannot become the one the engine loads.
            callNative(context, "validateBook", new Object[]{
                    bookStore.readBookJson(BookStore.findBook(target, target.getString("activeId")))
            });
        } else if ("bookCreate".equals(action)) {
            if (!target.getBoolean("enabled")) throw new IllegalStateException("请先开启多账本");
            JSONArray books = target.getJSONArray("books");
            if (books.length() >= 50) throw new IllegalArgumentException("最多支持50个子账本");
            String name = BookStore.sanitizeName(request.getString("name"));
            // Passing an empty id excludes no book, so the name must differ from every existing
            // name.
            BookStore.checkNameAvailable(target, name, "");
            String id = BookStore.newBookId();
            String next = stringifyJs(context, callNative(context, "freshBook", new Object[0]));
            callNative(context, "validateBook", new Object[]{next});
            // The new book's file is written before the index that lists it is saved.
            BookStore.writeBookText(bookStore.bookFileById(id), next, BookStore.MAX_BYTES);
            books.put(new JSONObject().put("id", id).put("name", name));
        } else if ("bookSwitch".equals(action)) {
            if (!target.getBoolean("enabled")) throw new IllegalStateException("请先开启多账本");
            JSONObject book = BookStore.findBook(target, request.getString("id"));
            String next = bookStore.readBookJson(book);
            callNative(context, "validateBook", new Object[]{next});
            AtomicFile nextFile = bookStore.bookFile(book);
            // The validated text is handed to the reload only when the book has a file. Otherwise
            // initializeEngine reads it again through readBookJson.
            if (BookStore.exists(nextFile)) {
                liveActivateJson = next;
            }
            target.put("activeId", book.getString("id"));
        } else if ("bookRename".equals(action)) {
            String id = request.getString("id");
            String name = BookStore.sanitizeName(request.getString("name"));
            // Passing the book's own id lets a rename keep the same name without tripping the
            // uniqueness check.
            BookStore.checkNameAvailable(target, name, id);
            BookStore.findBook(target, id).put("name", name);
        } else if ("bookDelete".equals(action)) {
            if (!target.getBoolean("enabled") || !request.optBoolean("confirm")) {
                throw new IllegalArgumentException("请确认删除子账本");
            }
            String id = request.getString("id");
            BookStore.findBook(target, id);
            // The default book is the fallback for disabling and deleting, so it cannot be
            // removed.
            if ("default".equals(id)) throw new IllegalArgumentException("基础账本需要保留，可使用清空记录");
            JSONArray retained = new JSONArray();
            JSONArray old = target.getJSONArray("books");
            for (int i = 0; i < old.length(); i++) {
                if (!id.equals(old.getJSONObject(i).getString("id"))) retained.put(old.getJSONObject(i));
            }
            target.put("books", retained);
            // Deleting the active book makes default active, and the new active book is validated
            // next.
            if (id.equals(target.getString("activeId"))) target.put("activeId", "default");
            callNative(context, "validateBook", new Object[]{
                    bookStore.readBookJson(BookStore.findBook(target, target.getString("activeId")))
            });
        } else if ("bookResetAll".equals(action)) {
            if (!target.getBoolean("enabled") || !request.optBoolean("confirm")) {
                throw new IllegalArgumentException("请确认重置全部子账本记录");
            }
            JSONArray books = target.getJSONArray("books");
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                String next = stringifyJs(context, callNative(context, "clearedBook", new Object[]{
                        bookStore.readBookJson(book)
                }));
                callNative(context, "validateBook", new Object[]{next});
                // Every cleared book gets the same new generation, which equals the revision the
                // index is saved with.
                book.put("generation", baseRevision + 1L);
                BookStore.writeBookText(bookStore.bookFile(book), next, BookStore.MAX_BYTES);
            }
        } else {
            throw new IllegalArgumentException("未知账本操作");
        }
        // Every mutating action raises the index revision by exactly one, so callers' bookRevision
        // values go stale.
        target.put("revision", baseRevision + 1L);
        try { bookStore.saveIndex(target); } catch (Exception indexError) {
            needsReload = true;
            // The same recovery pattern as in settlement: resync with whatever index is on disk
            // and keep any recovery failure as a suppressed exception.
            try { refreshIfChanged(context); } catch (Exception recovery) { indexError.addSuppressed(recovery); }
            throw indexError;
        }
        ledgerJson = target;
        ledgerFile = bookStore.bookFile(BookStore.findBook(target, target.getString("activeId")));
        needsReload = true;
        reloadFrom(context, liveActivateJson);
        // A switch sent with contextOnly returns the recognition context instead of the full view.
        String responseAction = "bookSwitch".equals(action) && request.optBoolean("contextOnly")
                ? "recognitionContext" : "view";
        Scriptable prepared = (Scriptable) callNative(context, "prepare", new Object[]{
                responseAction, parseJsValue(context, request.toString())
        });
        JSONObject result = new JSONObject(stringifyJs(context,
                ScriptableObject.getProperty(prepared, "result")));
        return decorateResult(result);
    }

    /**
     * Entry point for every request, called with both locks held. Without a verified package and
     * loaded scripts only two actions work: init reports integrityError, and export returns the
     * active book's raw file. Any other action throws the tamper message.
     */
    private JSONObject dispatch(String action, JSONObject request)
            throws IOException, NoSuchAlgorithmException, JSONException {
        long requestStarted = SystemClock.elapsedRealtime();
        if (jsScope == null || nativeApi == null ||
                !AssetIntegrityChecker.isPackageVerified(appContext)) {
            if ("init".equals(action)) {
                return new JSONObject().put("integrityError", true);
            }
            if ("export".equals(action)) {
                JSONObject index = bookStore.loadIndexRaw();
                ledgerFile = bookStore.bookFile(BookStore.findBook(index, index.getString("activeId")));
                File exportFile = ledgerFile.getBaseFile();
                File backup = new File(exportFile.getPath() + ".bak");
                // Android's AtomicFile treats an existing .bak file as the last complete version,
                // so export prefers it over a base file that may be partial.
                if (backup.exists()) {
                    exportFile = backup;
                }
                if (!exportFile.exists()) {
                    throw new IllegalStateException("本机暂无已有账本可备份");
                }
                return new JSONObject().put("json", readStreamText(new FileInputStream(exportFile)));
            }
            throw new SecurityException(AssetIntegrityChecker.getTamperMessage());
        }
        if (!"init".equals(action) && !"export".equals(action)) {
            writeGuard.ensureWritable();
        }
        org.mozilla.javascript.Context context = enterContext();
        try {
            refreshIfChanged(context);
            if (needsReload) {
                reload(context);
            }
            // A null request is treated as an empty object, which fails checkBookRevision for any
            // action outside the exempt list.
            JSONObject normalized = request == null ? new JSONObject() : request;
            // Reads outside the exempt list, and any request that names a bookId, must match the
            // active book and the current index revision. A mutating action with a stale
            // bookRevision is rejected before any work is done.
            if (normalized.has("bookId") || !Arrays.asList("init", "view", "revision", "recognitionContext", "export",
                    "bookList", "bookSummary", "playStats").contains(action)) {
                checkBookRevision(normalized);
            }
            if (action.startsWith("book")) {
                return dispatchBookOp(context, action, normalized);
            }
            // Only latestSettlementReport is redirected to the multi-book path. Plain settle is
            // still prepared by the script for the active book.
            if (ledgerJson.getBoolean("enabled") &&
                    "latestSettlementReport".equals(action)) {
                return settleBooks(context, action, normalized);
            }

            // For settings the check applies only when the caller supplies expectedNativeRevision.
            // Risk actions other than riskPanel below must supply a matching value or fail.
            if (("updateSettings".equals(action) || "settings".equals(action)) &&
                    normalized.has("expectedNativeRevision") &&
                    normalized.getLong("expectedNativeRevision") != nativeRevision) {
                throw new IllegalStateException("设置已在其他窗口变化，请重新打开设置");
            }
            if (action.startsWith("risk") && !"riskPanel".equals(action) &&
                    (!normalized.has("expectedNativeRevision") ||
                            normalized.getLong("expectedNativeRevision") != nativeRevision)) {
                throw new IllegalStateException("账本已在其他窗口变化，请重新打开风控");
            }
            // A copy with the active book's id and name added, so the script labels settlement
            // output with that book.
            if ("settle".equals(action) || "latestSettlementReport".equals(action) ||
                    "entryTools".equals(action)) {
                normalized = new JSONObject(normalized.toString());
                normalized.put("bookId", ledgerJson.getString("activeId"));
                normalized.put("bookName", BookStore.findBook(ledgerJson,
                        ledgerJson.getString("activeId")).getString("name"));
            }
            if ("parse".equals(action)) {
                normalized = new JSONObject(normalized.toString());
                normalized.put("compactPreview", true);
            }
            Scriptable JSON = (Scriptable) ScriptableObject.getProperty(jsScope, "JSON");
            Function jsonParse = (Function) ScriptableObject.getProperty(JSON, "parse");
            Function jsonStringify = (Function) ScriptableObject.getProperty(JSON, "stringify");
            // The request becomes a script object through the scope's own JSON.parse.
            Object decoded = jsonParse.call(context, jsScope, JSON, new Object[]{normalized.toString()});

            // prepare returns an object holding result and, when state must change, nextState.
            Object prepared = callNative(context, "prepare", new Object[]{action, decoded});
            long preparedAt = SystemClock.elapsedRealtime();
            if (!(prepared instanceof Scriptable)) {
                throw new IllegalStateException("统计响应格式错误");
            }
            Scriptable payload = (Scriptable) prepared;
            Object result = ScriptableObject.getProperty(payload, "result");
            JSONObject bridgeResult;
            // Export returns only the json string. Settle goes through toSettlementJson to keep
            // its html out of the stringify. Every other action is stringified in full.
            if ("export".equals(action)) {
                bridgeResult = new JSONObject().put("json", org.mozilla.javascript.Context.toString(
                        ScriptableObject.getProperty((Scriptable) result, "json")));
            } else if ("settle".equals(action)) {
                bridgeResult = toSettlementJson(context, (Scriptable) result);
            } else {
                String resultJson = org.mozilla.javascript.Context.toString(
                        jsonStringify.call(context, jsScope, JSON, new Object[]{result}));
                bridgeResult = new JSONObject(resultJson);
            }
            long resultAt = SystemClock.elapsedRealtime();
            Object nextState = ScriptableObject.getProperty(payload, "nextState");
            // Persisting follows a fixed order: integrity check, write lock, serialize, write the
            // active file, publish the commit revision, then commit to the engine. The engine
            // never holds state that did not reach disk.
            if (nextState != Scriptable.NOT_FOUND && nextState != Undefined.instance && nextState != null) {
                AssetIntegrityChecker.ensureVerified(appContext);
                long verifiedAt = SystemClock.elapsedRealtime();
                writeGuard.lockWrite();
                long lockedAt = SystemClock.elapsedRealtime();
                String pending = org.mozilla.javascript.Context.toString(
                        callNative(context, "serializePending", new Object[]{nextState}));
                long serializedAt = SystemClock.elapsedRealtime();
                try {
                    BookStore.writeBookText(ledgerFile, pending, BookStore.MAX_BYTES);
                } catch (Exception writeError) {
                    needsReload = true;
                    recordCommit();
                    try {
                        reload(context);
                    } catch (Exception recovery) {
                        writeError.addSuppressed(recovery);
                    }
                    throw writeError;
                }
                // Both calls draw from the shared counter, and recordCommit then sets
                // nativeRevision to the new loadedRevision. With the counter at 40, the bump gives
                // 41 and the commit gives 42, so nativeRevision ends at 42.
                bumpNativeRevisionInternal();
                recordCommit();
                long diskAt = SystemClock.elapsedRealtime();
                try {
                    callNative(context, "commit", new Object[]{nextState});
                    // The digest is recorded only after the engine accepted the state, so the
                    // live-book reuse in buildAggregate matches the text just written.
                    loadedDigest = sha256Hex(pending);
                    loadedLength = pending.length();
                } catch (Exception commitError) {
                    needsReload = true;
                    // The file already holds the pending state, so reloading brings the engine in
                    // line with it.
                    try { reload(context); } catch (Exception recovery) { commitError.addSuppressed(recovery); }
                    throw commitError;
                }
                if ("saveInboxBatch".equals(action) || "save".equals(action) || "settle".equals(action)) {
                    Log.i("QJCommit", "action=" + action + " prepare=" + (preparedAt - requestStarted) +
                            " result=" + (resultAt - preparedAt) + " integrity=" + (verifiedAt - resultAt) +
                            " authorization=" + (lockedAt - verifiedAt) + " serialize=" + (serializedAt - lockedAt) +
                            " durable=" + (diskAt - serializedAt) + " commit=" +
                            (SystemClock.elapsedRealtime() - diskAt));
                }
            }
            JSONObject loadedSettings = bridgeResult.optJSONObject("settings");
            // Any response that carries settings.qss refreshes the cached copy used for parse
            // presentations.
            if (loadedSettings != null && loadedSettings.optJSONObject("qss") != null) {
                qssSettings = new JSONObject(loadedSettings.getJSONObject("qss").toString());
            }
            if ("parse".equals(action) && bridgeResult.optJSONObject("parserResult") != null) {
                // When the cache is empty, for example right after a reload, the qss settings are
                // fetched through a recognitionContext prepare that uses the same decoded request.
                if (qssSettings == null) {
                    Object contextPayload = callNative(context, "prepare",
                            new Object[]{"recognitionContext", decoded});
                    JSONObject contextResult = new JSONObject(stringifyJs(context,
                            ScriptableObject.getProperty((Scriptable) contextPayload, "result")));
                    qssSettings = new JSONObject(contextResult.getJSONObject("settings")
                            .getJSONObject("qss").toString());
                }
                bridgeResult.put("presentation", PresentationBuilder
                        .build(bridgeResult.getJSONObject("parserResult"), qssSettings));
            }
            return decorateResult(bridgeResult);
        } finally {
            // Pairs with enterContext on every path, including the exceptions thrown above.
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Publishes a new commit revision for the active file. Other bridges compare it on their next
     * refresh, and it also becomes this bridge's loadedRevision and nativeRevision.
     */
    private void recordCommit() {
        loadedRevision = revisionCounter.incrementAndGet();
        revisionByPath.put(ledgerFile.getBaseFile().getAbsolutePath(), loadedRevision);
        nativeRevision = loadedRevision;
    }


    /**
     * Parses with the scope's own JSON object, so the value belongs to that scope.
     */
    private Object parseJsValue(org.mozilla.javascript.Context context, String json) {
        Scriptable JSON = (Scriptable) ScriptableObject.getProperty(jsScope, "JSON");
        Function parse = (Function) ScriptableObject.getProperty(JSON, "parse");
        return parse.call(context, jsScope, JSON, new Object[]{json});
    }

    /**
     * Adds total-risk figures to a book summary only when a risk journal exists. The exposure is
     * computed through riskBook with a fixed market value, and the script merges it into the
     * summary.
     */
    private JSONObject withRiskSummary(org.mozilla.javascript.Context context,
                                       JSONObject summary) throws IOException,
            NoSuchAlgorithmException, JSONException {
        if (!BookStore.exists(totalRiskFile())) {
            return summary;
        }
        JSONObject totalRisk = riskBook(context, "riskExposure",
                new JSONObject().put("market", "新澳")).getJSONObject("riskData");
        return new JSONObject(stringifyJs(context, callNative(context, "totalRiskSummary", new Object[]{
                parseJsValue(context, summary.toString()),
                parseJsValue(context, totalRisk.toString())
        })));
    }

    private void bumpNativeRevisionInternal() {
        nativeRevision = revisionCounter.incrementAndGet();
    }

    /**
     * A path that has had no commit in this process reads as 0.
     */
    private long currentRevision() {
        Long value = revisionByPath.get(ledgerFile.getBaseFile().getAbsolutePath());
        return value == null ? 0L : value;
    }

    private String stringifyJs(org.mozilla.javascript.Context context, Object value) {
        Scriptable JSON = (Scriptable) ScriptableObject.getProperty(jsScope, "JSON");
        Function stringify = (Function) ScriptableObject.getProperty(JSON, "stringify");
        return org.mozilla.javascript.Context.toString(stringify.call(context, jsScope, JSON, new Object[]{value}));
    }

    /**
     * Rejects the request unless bookId equals the active id, bookRevision is present, and it
     * equals the index revision. For example, with active id b1 and revision 12, a request for b1
     * at revision 11 fails.
     */
    private void checkBookRevision(JSONObject request) throws JSONException {
        if (!ledgerJson.getString("activeId").equals(request.optString("bookId")) ||
                !request.has("bookRevision") ||
                request.getLong("bookRevision") != ledgerJson.getLong("revision")) {
            throw new IllegalStateException("账本已切换或设置已变化，请刷新后重新核对");
        }
    }

    /**
     * Exposes a QSParser object to the scripts. Each listed method serializes all of its arguments
     * as one JSON array, passes it to engine.recognize under the method's name, and parses the
     * JSON reply back into a script value. engine must already be set, and the scripts must be
     * evaluated afterwards so they can find QSParser.
     */
    private void installQsParser(org.mozilla.javascript.Context context) {
        Scriptable parser = context.newObject(jsScope);
        String[] methods = {
                "parse", "settle", "settleMany", "defaultReplacements",
                "defaultZodiacMappings", "deriveSourceGroups"
        };
        for (String method : methods) {
            BaseFunction function = new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable self, Object[] args) {
                    try {
                        String responseJson = engine.recognize(method,
                                stringifyJs(cx, cx.newArray(jsScope, args)));
                        return parseJsValue(cx, responseJson);
                    } catch (Exception error) {
                        throw org.mozilla.javascript.Context.throwAsScriptRuntimeEx(error);
                    }
                }
            };
            function.setParentScope(jsScope);
            function.setPrototype(ScriptableObject.getFunctionPrototype(jsScope));
            ScriptableObject.putProperty(parser, method, function);
        }
        ScriptableObject.putProperty(jsScope, "QSParser", parser);
    }

    /**
     * Every script entry point goes through here with nativeApi as this. A missing or non-function
     * name throws an error that names it.
     */
    private Object callNative(org.mozilla.javascript.Context context, String name, Object[] args) {
        Object value = ScriptableObject.getProperty(nativeApi, name);
        if (!(value instanceof Function)) {
            throw new IllegalStateException("缺少统计接口：" + name);
        }
        return ((Function) value).call(context, jsScope, nativeApi, args);
    }

    /**
     * Adds the active book, the index revision, nativeRevision, the enabled flag and the id and
     * name of every book. The object is changed in place, and a nested view object is decorated
     * the same way.
     */
    private JSONObject decorateResult(JSONObject result) throws JSONException {
        String activeId = ledgerJson.getString("activeId");
        JSONObject activeBook = BookStore.findBook(ledgerJson, activeId);
        JSONArray books = new JSONArray();
        JSONArray storedBooks = ledgerJson.getJSONArray("books");
        for (int i = 0; i < storedBooks.length(); i++) {
            JSONObject book = storedBooks.getJSONObject(i);
            books.put(new JSONObject().put("id", book.getString("id")).put("name", book.getString("name")));
        }
        result.put("bookId", activeId)
                .put("bookName", activeBook.getString("name"))
                .put("bookRevision", ledgerJson.getLong("revision"))
                .put("nativeRevision", nativeRevision)
                .put("booksEnabled", ledgerJson.getBoolean("enabled"))
                .put("books", books);
        JSONObject view = result.optJSONObject("view");
        if (view != null) {
            decorateResult(view);
        }
        return result;
    }

    /**
     * Streams the string through a UTF-8 writer into the digest in chunks of 8192 chars, so the
     * full byte array is never built. Closing the writer flushes the encoder's buffered bytes
     * before the digest is taken. The result is 64 lowercase hex characters.
     */
    static String sha256Hex(String value) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        OutputStream output = new OutputStream() {
            @Override
            public void write(int b) {
                digest.update((byte) b);
            }

            @Override
            public void write(byte[] source, int offset, int length) {
                digest.update(source, offset, length);
            }
        };
        Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        char[] buffer = new char[8192];
        for (int offset = 0; offset < value.length(); ) {
            int count = Math.min(buffer.length, value.length() - offset);
            value.getChars(offset, offset + count, buffer, 0);
            writer.write(buffer, 0, count);
            offset += count;
        }
        writer.close();
        byte[] bytes = digest.digest();
        char[] chars = new char[bytes.length * 2];
        final char[] hex = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0 to 255, so each byte becomes two hex digits. For example, byte -1
            // becomes 255 and then ff.
            int unsigned = bytes[i] & 0xFF;
            chars[i * 2] = hex[unsigned >>> 4];
            chars[i * 2 + 1] = hex[unsigned & 0x0F];
        }
        return new String(chars);
    }

    long getNativeRevision() {
        return nativeRevision;
    }

    /**
     * Loads and verifies every asset first. On SecurityException it returns with no scope, and
     * dispatch then serves only init and export. Otherwise it registers three helper functions,
     * creates the recognizer, installs QSParser and evaluates the scripts in dependency order. It
     * requires NativeApi to exist and finally loads the active book under BookStore.lock.
     */
    public LedgerBridge(Context context, WriteGuard writeGuard)
            throws IOException, NoSuchAlgorithmException, JSONException {
        long bridgeStarted = SystemClock.elapsedRealtime();
        this.writeGuard = writeGuard;
        this.appContext = context.getApplicationContext();
        // Initial path for the main ledger file. It is replaced by the active book's file once the
        // index loads. In the integrity-failure case export replaces it from the raw index.
        ledgerFile = new AtomicFile(new File(appContext.getFilesDir(), "ixralio.ledger.v1.json"));
        bookStore = new BookStore(appContext.getFilesDir());
        String core;
        String offload;
        String nativeApi;
        String rules;
        String wisdom;
        String parser;
        String diagnostics;
        try {
            core = AssetIntegrityChecker.loadVerifiedAsset(appContext, "core.js", 52428800);
            offload = AssetIntegrityChecker.loadVerifiedAsset(appContext, "offload.js", 52428800);
            nativeApi = AssetIntegrityChecker.loadVerifiedAsset(appContext, "native-api.js", 52428800);
            rules = AssetIntegrityChecker.loadVerifiedAsset(appContext, "wisdom-rules.js", 52428800);
            wisdom = AssetIntegrityChecker.loadVerifiedAsset(appContext, "wisdom-engine.js", 52428800);
            parser = AssetIntegrityChecker.loadVerifiedAsset(appContext, "wisdom-parser.js", 52428800);
            diagnostics = AssetIntegrityChecker.loadVerifiedAsset(appContext, "wisdom-diagnostics.js", 52428800);
            AssetIntegrityChecker.loadVerifiedAsset(appContext, "wisdom-defaults.json", 52428800);
        } catch (SecurityException packageTampered) {
            // 资源校验失败时不加载统计核心；dispatch 此时只处理 init 和 export。
            jsScope = null;
            this.nativeApi = null;
            return;
        }
        Log.i("QJStartup", "assets=" + (SystemClock.elapsedRealtime() - bridgeStarted));

        org.mozilla.javascript.Context scriptContext = enterContext();
        try {
            ScriptableObject scope = scriptContext.initSafeStandardObjects();
            jsScope = scope;
            BaseFunction snapshotEqual = new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                                   Scriptable self, Object[] args) {
                    // Returns false unless exactly two arguments are passed.
                    return args.length == 2
                            && SnapshotComparator.snapshotsEqual(args[0], args[1], jsScope);
                }
            };
            snapshotEqual.setParentScope(scope);
            ScriptableObject.putProperty(scope, "QSSSnapshotEqual", snapshotEqual);
            BaseFunction phaseLog = new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                                   Scriptable self, Object[] args) {
                    if (args.length > 0) {
                        Log.i("QJStage", org.mozilla.javascript.Context.toString(args[0]) +
                                " at=" + SystemClock.elapsedRealtime());
                    }
                    return Undefined.instance;
                }
            };
            phaseLog.setParentScope(scope);
            ScriptableObject.putProperty(scope, "QSSPhase", phaseLog);
            // Joins an array of string pieces in two passes. The first pass sums lengths and
            // rejects an oversized total before anything is allocated. The second builds the
            // string with the exact capacity, so pieces of lengths 10, 20 and 5 get a builder of
            // 35.
            BaseFunction join = new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                                   Scriptable self, Object[] args) {
                    Scriptable pieces = (Scriptable) args[0];
                    int length = (int) org.mozilla.javascript.Context.toNumber(
                            ScriptableObject.getProperty(pieces, "length"));
                    long total = 0L;
                    for (int i = 0; i < length; i++) {
                        total += org.mozilla.javascript.Context.toString(
                                ScriptableObject.getProperty(pieces, i)).length();
                        if (total > BookStore.MAX_BYTES) {
                            throw new IllegalArgumentException("账本数据超过50 MB");
                        }
                    }
                    StringBuilder value = new StringBuilder((int) total);
                    for (int i = 0; i < length; i++) {
                        value.append(org.mozilla.javascript.Context.toString(
                                ScriptableObject.getProperty(pieces, i)));
                    }
                    return value.toString();
                }
            };
            join.setParentScope(scope);
            ScriptableObject.putProperty(scope, "QSSJoin", join);
            // Created before installQsParser because every QSParser function calls
            // engine.recognize.
            engine = new OfflineRecognizer(appContext, wisdom, parser, diagnostics, rules);
            installQsParser(scriptContext);
            // Evaluated after the helpers and QSParser are in the scope. native-api.js comes last
            // and is expected to define NativeApi.
            scriptContext.evaluateString(scope, rules, "wisdom-rules.js", 1, null);
            scriptContext.evaluateString(scope, core, "core.js", 1, null);
            scriptContext.evaluateString(scope, offload, "offload.js", 1, null);
            scriptContext.evaluateString(scope, nativeApi, "native-api.js", 1, null);
            Object apiValue = ScriptableObject.getProperty(scope, "NativeApi");
            if (!(apiValue instanceof Scriptable)) {
                throw new IllegalStateException("本地统计核心尚未就绪");
            }
            this.nativeApi = (Scriptable) apiValue;
            Log.i("QJStartup", "scripts=" + (SystemClock.elapsedRealtime() - bridgeStarted));

            synchronized (BookStore.lock) {
                ledgerJson = bookStore.loadIndex();
                JSONObject activeBook = BookStore.findBook(ledgerJson, ledgerJson.getString("activeId"));
                ledgerFile = bookStore.bookFile(activeBook);
                String currentJson = bookStore.readBookJson(activeBook);
                Log.i("QJStartup", "read=" + (SystemClock.elapsedRealtime() - bridgeStarted) +
                        " bytes=" + currentJson.length());
                // The first load uses the full initialize call. A reported loadError leaves
                // loadedDigest null, so live-book reuse stays off until a later successful load.
                recordLoadResult(callNative(scriptContext, "initialize",
                        new Object[]{currentJson, Boolean.TRUE}), currentJson);
                Log.i("QJStartup", "validated=" + (SystemClock.elapsedRealtime() - bridgeStarted));
                loadedRevision = currentRevision();
                // The first response from this bridge carries a counter value that no other bridge
                // has used.
                bumpNativeRevisionInternal();
            }
        } catch (Exception startupFailure) {
            // A failure after the recognizer was created closes it before the exception
            // propagates.
            if (engine != null) {
                engine.close();
            }
            throw startupFailure;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

}
