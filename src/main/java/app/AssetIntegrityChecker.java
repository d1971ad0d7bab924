/*
 * Gates access to bundled script and JSON assets behind a one-time package check.
 * isPackageVerified confirms the runtime package name, that the app is neither debuggable nor
 * test-only, that exactly one signing certificate with a pinned SHA-256 digest signed it, and that
 * each listed asset hashes to its pinned SHA-256 value. The outcome is cached in shared static
 * state, so only the first call does the work. loadVerifiedAsset and ensureVerified both go
 * through that check first and throw SecurityException with the shared tamper message on failure;
 * a failed asset load also marks the cache as failed for the rest of the process.
 */
package app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class AssetIntegrityChecker {
    /**
     * Cached result shared by all callers: 0 means not yet checked, 1 passed, -1 failed. Nothing
     * here sets it back to 0, so a failure sticks until the process restarts.
     */
    private static int verificationState;

    /**
     * Prefers the application context so the check does not hold an Activity, and falls back to
     * the given context if getApplicationContext returns null. A null argument throws
     * IllegalArgumentException, which callers catch as a failed check.
     */
    private static Context requireApplicationContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        Context applicationContext = context.getApplicationContext();
        return applicationContext == null ? context : applicationContext;
    }

    /**
     * Returns the pinned lowercase hex SHA-256 for each of nine allowed asset names, or null for
     * any other name. readVerifiedAsset treats that null as "not allowed" and rejects the name.
     */
    private static String expectedAssetHash(String assetName) {
        if ("core.js".equals(assetName)) {
            return "9d5fffe0e79596fb3c1099491924cd582b6aaa57db5e39abbeffc59027e02d7c";
        }
        if ("offload.js".equals(assetName)) {
            return "fb2ee7d8aa0c19265ed86ee9bfdd8689ab44186cd345406a1f031ea8aaefd666";
        }
        if ("native-api.js".equals(assetName)) {
            return "459d48d704ce011cacd0b074a0449a6542619912ab258e44885bd25c2465b083";
        }
        if ("wisdom-rules.js".equals(assetName)) {
            return "06805486172a21f57ae85b82f8904401c4f8534ba63b0cf74470304ae2689ace";
        }
        if ("wisdom-engine.js".equals(assetName)) {
            return "ace6285b38d0f3779ed7d03c1e877959fc6c120beeda03d4224cc7e26a314c49";
        }
        if ("wisdom-parser.js".equals(assetName)) {
            return "f557834a9fae322113dc5f494a1766d5efee8f166f9ccb3efa295d41154774b6";
        }
        if ("wisdom-diagnostics.js".equals(assetName)) {
            return "fbc50201f4553a354a06830fc1f6e114166c8cf52b997d8ee13ff2ea4d0b2b9b";
        }
        if ("wisdom-defaults.json".equals(assetName)) {
            return "a517e715dac95798b1d4660871d558def84e59ec14cebec72379eacaef3064a7";
        }
        if ("license-public.json".equals(assetName)) {
            return "63a988d8532e8d97890c7b471d7e10f88d2a7c4f8b32b7e50663cdc309ca82e1";
        }
        return null;
    }

    /**
     * Reads the whole asset into memory, capped at the smaller of maxBytes and 8 MiB, then
     * compares its hex SHA-256 with the pinned value. An unknown name or a non-positive maxBytes
     * throws IllegalArgumentException before any I/O.
     */
    private static byte[] readVerifiedAsset(Context context, String assetName, int maxBytes)
            throws IOException, NoSuchAlgorithmException {
        String expectedHash = expectedAssetHash(assetName);
        if (expectedHash == null || maxBytes <= 0) {
            throw new IllegalArgumentException();
        }

        // Example: maxBytes 4096 gives a 4096-byte cap, while maxBytes 20,000,000 is cut to
        // 8,388,608.
        int hardLimit = Math.min(maxBytes, 8 * 1024 * 1024);
        try (InputStream stream = context.getAssets().open(assetName);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int readCount;
            while ((readCount = stream.read(buffer)) != -1) {
                // Checked before each write so the buffer never grows past the cap. Writing it as
                // remaining room, rather than size plus readCount, keeps the sum from overflowing.
                if (readCount > hardLimit - output.size()) {
                    throw new SecurityException(getTamperMessage());
                }
                output.write(buffer, 0, readCount);
            }
            byte[] content = output.toByteArray();
            // The pinned values are lowercase hex, matching what sha256Hex produces, so a plain
            // string comparison is enough.
            if (!expectedHash.equals(sha256Hex(content))) {
                throw new SecurityException(getTamperMessage());
            }
            return content;
        }
    }

    /**
     * Synchronized on the class together with isPackageVerified, so verification and loading never
     * interleave. Any failure here flips the cached state to -1, so later ensureVerified calls
     * also fail; examples are an unlisted name, a missing asset, an oversize read or a hash
     * mismatch. Content is decoded as UTF-8.
     */
    public static synchronized String loadVerifiedAsset(Context context, String assetName, int maxBytes) {
        ensureVerified(context);
        try {
            Context applicationContext = requireApplicationContext(context);
            return new String(readVerifiedAsset(applicationContext, assetName, maxBytes), StandardCharsets.UTF_8);
        } catch (Exception error) {
            verificationState = -1;
            throw new SecurityException(getTamperMessage(), error);
        }
    }

    public static String getTamperMessage() {
        return "安装包校验异常，请用作者提供的正版安装包覆盖安装；账本和授权数据已保留";
    }

    /**
     * Turns a false result into a SecurityException. It relies on the cached state, so after the
     * first check it costs only a lock.
     */
    public static void ensureVerified(Context context) {
        if (!isPackageVerified(context)) {
            throw new SecurityException(getTamperMessage());
        }
    }

    /**
     * Hex-encodes the digest high nibble first. Masking with 0xff turns the signed byte into
     * 0..255: byte -1 becomes 255, which yields "ff".
     */
    private static String sha256Hex(byte[] value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[digest.length * 2];
        for (int index = 0; index < digest.length; index++) {
            int unsigned = digest[index] & 0xff;
            result[index * 2] = alphabet[unsigned >>> 4];
            result[index * 2 + 1] = alphabet[unsigned & 0x0f];
        }
        return new String(result);
    }

    /**
     * The state is set to -1 before any work, so every early return or exception leaves a failure
     * recorded. Only getting through every asset read sets it to 1. Concurrent first callers wait
     * on the class lock instead of repeating the check.
     */
    public static synchronized boolean isPackageVerified(Context context) {
        if (verificationState != 0) {
            return verificationState == 1;
        }
        verificationState = -1;
        try {
            Context applicationContext = requireApplicationContext(context);
            int apiLevel = Build.VERSION.SDK_INT;
            if (!"cn.ixralio.stats".equals(applicationContext.getPackageName())) {
                return false;
            }
            // The debuggable and test-only flags are checked both on the runtime ApplicationInfo
            // and on the one returned by PackageManager.
            ApplicationInfo runtimeInfo = applicationContext.getApplicationInfo();
            if (runtimeInfo == null || (runtimeInfo.flags & (ApplicationInfo.FLAG_TEST_ONLY | ApplicationInfo.FLAG_DEBUGGABLE)) != 0) {
                return false;
            }
            PackageManager packageManager = applicationContext.getPackageManager();
            // API 28 and later read certificates through SigningInfo; older levels use the legacy
            // signatures field. The flag chosen here must match which field is read below.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    "cn.ixralio.stats",
                    apiLevel >= Build.VERSION_CODES.P
                            ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES
            );
            if (packageInfo == null
                    || !"cn.ixralio.stats".equals(packageInfo.packageName)
                    || packageInfo.applicationInfo == null
                    || (packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_TEST_ONLY | ApplicationInfo.FLAG_DEBUGGABLE)) != 0) {
                return false;
            }
            Signature[] signatures = apiLevel >= Build.VERSION_CODES.P
                    ? SigningInfoCompat.getApkSigners(packageInfo)
                    : packageInfo.signatures;
            // Requires exactly one signer, and the hash of that certificate's encoding must equal
            // the pinned digest.
            if (signatures == null
                    || signatures.length != 1
                    || signatures[0] == null
                    || !"d66e187e801b21727b500c412bfee5fe401b3fe1792ef5e52c7ca03c9a08bad6".equals(sha256Hex(signatures[0].toByteArray()))) {
                return false;
            }

            // The returned bytes are discarded; these calls only have to complete without
            // throwing. license-public.json gets a tighter 4096-byte cap.
            readVerifiedAsset(applicationContext, "core.js", 8 * 1024 * 1024);
            readVerifiedAsset(applicationContext, "offload.js", 8 * 1024 * 1024);
            readVerifiedAsset(applicationContext, "native-api.js", 8 * 1024 * 1024);
            readVerifiedAsset(applicationContext, "wisdom-rules.js", 8 * 1024 * 1024);
            readVerifiedAsset(applicationContext, "wisdom-engine.js", 8 * 1024 * 1024);
            readVerifiedAsset(applicationContext, "wisdom-parser.js", 8 * 1024 * 1024);
            readVerifiedAsset(applicationContext, "wisdom-diagnostics.js", 8 * 1024 * 1024);
            readVerifiedAsset(applicationContext, "wisdom-defaults.json", 8 * 1024 * 1024);
            readVerifiedAsset(applicationContext, "license-public.json", 4096);
            verificationState = 1;
        } catch (Exception error) {
            verificationState = -1;
        }
        return verificationState == 1;
    }

    private abstract static class SigningInfoCompat {
        /**
         * Returns null when signing info is missing or lists multiple signers, which the caller
         * treats as failure. Otherwise it returns the APK content signers.
         */
        private static Signature[] getApkSigners(PackageInfo packageInfo) {
            if (packageInfo.signingInfo == null || packageInfo.signingInfo.hasMultipleSigners()) {
                return null;
            }
            return packageInfo.signingInfo.getApkContentsSigners();
        }
    }
}
