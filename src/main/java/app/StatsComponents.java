/*
 * Holds process-wide, lazily created singletons: one WriteGuard, one LedgerBridge built on top of
 * it, and a single-thread executor for background work. Both getters synchronize on the class and
 * pass only application contexts to the constructors.
 */
package app;

import android.content.Context;

import cn.ixralio.stats.LedgerBridge;
import cn.ixralio.stats.WriteGuard;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public abstract class StatsComponents {
    /**
     * With a single thread, submitted tasks run one at a time in submission order.
     */
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private static LedgerBridge wisdomEngine;
    private static WriteGuard writeGuard;

    /**
     * The bridge is built with the shared WriteGuard. If its constructor throws, the field stays
     * null and the next call tries again.
     */
    public static synchronized LedgerBridge getWisdomEngine(Context context)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (wisdomEngine == null) {
            wisdomEngine = new LedgerBridge(context.getApplicationContext(), getWriteGuard(context));
        }
        return wisdomEngine;
    }

    public static synchronized WriteGuard getWriteGuard(Context context) {
        if (writeGuard == null) {
            writeGuard = new WriteGuard(context.getApplicationContext());
        }
        return writeGuard;
    }

    public static ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }
}
