/*
 * Runs JavaScript recognition methods in a hidden WebView and hands their JSON text back to
 * background callers. A Session holds one WebView, a ready future and one pending request.
 * ensureSession creates it and posts loadWebView to the main thread, and the page then calls ready
 * through the QSSHost bridge. recognize posts a script that evaluate runs, and the page answers
 * through result. ready, started, result, evaluate and onEvaluated drop work for a session that is
 * closed or replaced. Load, render, send, timeout and interrupt failures go through failSession,
 * which closes the session so the next call builds a fresh one.
 */
package cn.ixralio.stats;

import app.WorkerHtmlBuilder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class OfflineRecognizer {
    /**
     * State of one WebView lifetime. closed only ever goes from false to true; after that,
     * ensureSession replaces the session instead of reusing it.
     */
    static final class Session {
        /**
         * Completed by the page's ready call, or exceptionally by failSession, so a caller waiting
         * in recognize wakes with that error.
         */
        final CompletableFuture<Void> ready = new CompletableFuture<>();
        WebView webView;
        /**
         * Future of the one in-flight request. It is null between requests, so bridge replies that
         * arrive then are ignored.
         */
        CompletableFuture<String> pending;
        long requestId;
        long startedAt;
        String method;
        boolean closed;
    }

    /**
     * Bound to the session whose WebView it was added to, so calls from an old page never touch a
     * newer session. Its methods run on a WebView thread, hence the lock.
     */
    private final class JsBridge {
        private final Session session;

        JsBridge(Session session) {
            this.session = session;
        }

        @JavascriptInterface
        public void ready() {
            synchronized (lock) {
                if (OfflineRecognizer.this.session == session && !session.closed) {
                    session.ready.complete(null);
                }
            }
        }

        @JavascriptInterface
        public void started(String id) {
            synchronized (lock) {
                if (session.closed
                        || OfflineRecognizer.this.session != session
                        || session.pending == null
                        || !Long.toString(session.requestId).equals(id)) {
                    return;
                }
                Log.i("QJParser", "id=" + id + " method=" + session.method
                        + " startedMs=" + (SystemClock.elapsedRealtime() - session.startedAt));
            }
        }

        /**
         * Completes the pending future only when id matches the current request; with requestId 7,
         * a reply for "6" is dropped.
         */
        @JavascriptInterface
        public void result(String id, String value, String error, String cost) {
            synchronized (lock) {
                if (session.closed
                        || OfflineRecognizer.this.session != session
                        || session.pending == null
                        || !Long.toString(session.requestId).equals(id)) {
                    return;
                }
                Log.i("QJParser", "id=" + id + " method=" + session.method
                        + " workerMs=" + cost
                        + " roundTripMs=" + (SystemClock.elapsedRealtime() - session.startedAt));
                // A non-empty error fails only this request, and recognize rethrows its message
                // through the ExecutionException branch.
                if (error != null && !error.isEmpty()) {
                    session.pending.completeExceptionally(new IllegalStateException(error));
                    return;
                }
                // A null value, or one over 6,291,456 UTF-16 chars (6 × 1024 × 1024), fails the
                // request instead of being returned.
                if (value == null || value.length() > 6 * 1024 * 1024) {
                    session.pending.completeExceptionally(new IllegalStateException("识别结果过大，请分段识别"));
                    return;
                }
                session.pending.complete(value);
            }
        }

        /**
         * Any failure the page reports closes the whole session, so the next recognize loads a new
         * WebView.
         */
        @JavascriptInterface
        public void failed(String message) {
            OfflineRecognizer.this.failSession(session, message);
        }
    }

    private final Context context;
    private final String html;
    /**
     * Posts to the main looper, where the WebView is created, driven and destroyed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards session, requestCounter and the Session fields shared with bridge threads.
     */
    private final Object lock = new Object();
    private Session session;
    /**
     * Ids start at 1 and keep rising across sessions, so a late reply for an earlier request
     * cannot match the current one.
     */
    private long requestCounter;

    public OfflineRecognizer(Context context, String engineJs, String parserJs, String diagnosticsJs, String rulesJs) {
        this.context = context.getApplicationContext();
        this.html = WorkerHtmlBuilder.buildWorkerPage(engineJs, parserJs, diagnosticsJs, rulesJs);
        ensureSession();
    }

    /**
     * Synchronized, so one caller at a time sends a request and waits for its reply. At worst it
     * waits 20 s for the page and then 15 s for the answer.
     */
    public synchronized String recognize(String method, String args) throws JSONException {
        // Only these six method names reach the page; anything else throws before a session is
        // touched.
        if (!"parse".equals(method) && !"settle".equals(method)
                && !"settleMany".equals(method) && !"defaultReplacements".equals(method)
                && !"defaultZodiacMappings".equals(method)
                && !"deriveSourceGroups".equals(method)) {
            throw new IllegalArgumentException("识别接口无效");
        }
        // Waiting here on the main thread would block the looper that must load the page and run
        // the script.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("识别应在后台执行");
        }
        long started = SystemClock.elapsedRealtime();
        Session activeSession = ensureSession();
        try {
            // If failSession ran, ready completed exceptionally and the ExecutionException branch
            // rethrows its message.
            activeSession.ready.get(20, TimeUnit.SECONDS);
            // args must be JSON array text; otherwise the JSONException from JSONArray goes to the
            // caller.
            JSONObject message = new JSONObject()
                    .put("args", new JSONArray(args))
                    .put("method", method);
            CompletableFuture<String> future = new CompletableFuture<>();
            synchronized (lock) {
                // Checked again under lock because the session can close or be replaced after
                // ready completes.
                if (activeSession.closed || session != activeSession) {
                    throw new IllegalStateException("识别引擎已更新，请重试");
                }
                // The id and pending future are set before the post, so an immediate reply finds a
                // matching requestId.
                long id = ++requestCounter;
                message.put("id", id);
                activeSession.requestId = id;
                activeSession.startedAt = SystemClock.elapsedRealtime();
                activeSession.method = method;
                activeSession.pending = future;
                String script = "window.qssSend("
                        + WorkerHtmlBuilder.escapeScriptText(message.toString())
                        + ");";
                handler.post(() -> evaluate(activeSession, script, future, id, method));
            }
            String result = future.get(15, TimeUnit.SECONDS);
            // The reply must be a JSON object or array; for parse, it must be an object with a
            // results key.
            Object value = new JSONTokener(result).nextValue();
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                throw new IllegalStateException("识别返回格式异常，请重新解析");
            }
            if ("parse".equals(method)
                    && (!(value instanceof JSONObject) || !((JSONObject) value).has("results"))) {
                throw new IllegalStateException("识别返回格式异常，请重新解析");
            }
            return result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then closes the session so any reply still coming for
            // the abandoned request is discarded along with its WebView.
            Thread.currentThread().interrupt();
            failSession(activeSession, "识别已中断，请重试");
            throw new IllegalStateException("识别已中断，请重试", e);
        } catch (TimeoutException e) {
            Log.w("QJParser", "method=" + method + " timeoutMs="
                    + (SystemClock.elapsedRealtime() - started));
            failSession(activeSession, "本次识别超时，请检查原文或分段后重试");
            throw new IllegalStateException("本次识别超时，请检查原文或分段后重试", e);
        } catch (ExecutionException e) {
            // Carries the error set by failSession or by result, whose message becomes this
            // exception's message.
            throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
        } finally {
            // Clearing pending makes any reply that arrives after this return be ignored.
            synchronized (lock) {
                activeSession.pending = null;
            }
        }
    }

    /**
     * A later recognize still works after this, since ensureSession then makes a new session.
     */
    void close() {
        Session current;
        synchronized (lock) {
            current = session;
        }
        if (current != null) {
            failSession(current, "本地识别组件已关闭");
        }
    }

    private Session ensureSession() {
        synchronized (lock) {
            // The load is only posted, so a caller must still wait on ready.
            if (session == null || session.closed) {
                Session next = new Session();
                session = next;
                handler.post(() -> startLoad(next));
            }
            return session;
        }
    }

    private void startLoad(Session activeSession) {
        loadWebView(activeSession);
    }

    private void loadWebView(Session activeSession) {
        synchronized (lock) {
            // Skips the load if the session closed or was replaced before the main thread reached
            // it.
            if (activeSession.closed || session != activeSession) return;
        }
        try {
            WebView.setWebContentsDebuggingEnabled(false);
            WebView webView = new WebView(context);
            activeSession.webView = webView;
            WebSettings settings = webView.getSettings();
            // Only script is allowed. File and content access, network loads, DOM storage and
            // script-opened windows are turned off.
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setBlockNetworkLoads(true);
            settings.setDomStorageEnabled(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.addJavascriptInterface(new JsBridge(activeSession), "QSSHost");
            webView.setWebViewClient(new WebViewClient() {
                // Every navigation is refused, so the page stays on the loaded document.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }

                // Every resource request gets an empty text/plain response, so the page runs only
                // on what the built HTML contains.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return new WebResourceResponse(
                            "text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0])
                    );
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Subresource errors are ignored; only a main-frame error closes the session.
                    if (request.isForMainFrame()) {
                        failSession(activeSession, "本地识别组件加载失败，请重新识别");
                    }
                }

                // Returning true reports the render crash as handled, so the app process keeps
                // running. The session is closed and rebuilt on the next call.
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    failSession(activeSession, "本地识别引擎已重启，请重新识别");
                    return true;
                }
            });
            webView.loadDataWithBaseURL("https://recognizer.example/offline/", html, "text/html", "UTF-8", null);
        } catch (Throwable error) {
            failSession(activeSession, "系统 WebView 启动失败，请启用或更新系统 WebView 后重试");
        }
    }

    private void evaluate(
            Session activeSession,
            String script,
            CompletableFuture<String> future,
            long id,
            String method
    ) {
        synchronized (lock) {
            if (activeSession.closed || session != activeSession) return;
        }
        try {
            // The callback receives the script's final value as JSON text.
            activeSession.webView.evaluateJavascript(
                    script,
                    value -> onEvaluated(activeSession, future, id, method, value)
            );
        } catch (Throwable error) {
            failSession(activeSession, "本地识别引擎已中断，请重试");
        }
    }

    private void onEvaluated(
            Session activeSession,
            CompletableFuture<String> future,
            long id,
            String method,
            String value
    ) {
        synchronized (lock) {
            // Nothing to do if the request already finished or another has taken its place, for
            // example when result arrived before this callback.
            if (activeSession.closed
                    || session != activeSession
                    || activeSession.pending != future
                    || future.isDone()) return;
        }
        Log.i("QJParser", "id=" + id + " method=" + method
                + " acceptedMs=" + (SystemClock.elapsedRealtime() - activeSession.startedAt));
        // Anything but the JSON literal true means the page did not accept the message, and the
        // whole session is closed.
        if (!"true".equals(value)) {
            failSession(activeSession, "本地识别请求发送失败，请重新识别");
        }
    }

    /**
     * Closes a session once; later calls stop at the closed check. The same error completes ready
     * and any pending request, so whichever future recognize waits on throws it.
     */
    private void failSession(Session activeSession, String message) {
        synchronized (lock) {
            if (activeSession.closed) return;
            activeSession.closed = true;
            IllegalStateException error = new IllegalStateException(message);
            activeSession.ready.completeExceptionally(error);
            CompletableFuture<String> future = activeSession.pending;
            if (future != null) future.completeExceptionally(error);
        }
        handler.post(() -> destroyWebView(activeSession));
    }

    /**
     * Runs on the main thread. webView is null if the load never created one, and errors while
     * removing the bridge or destroying the view are ignored.
     */
    private static void destroyWebView(Session activeSession) {
        WebView webView = activeSession.webView;
        if (webView == null) return;
        activeSession.webView = null;
        try {
            webView.removeJavascriptInterface("QSSHost");
        } catch (RuntimeException ignored) {
        }
        try {
            webView.destroy();
        } catch (RuntimeException ignored) {
        }
    }

}
