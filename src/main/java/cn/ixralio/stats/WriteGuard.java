/*
 * Keeps a per-install account id and a signed licence in the "authorization" preferences and
 * answers whether writes are allowed. activate verifies a licence and stores it, and
 * authorizedUntil verifies the stored one again on every call, so isAuthorized, ensureWritable and
 * lockWrite always reflect the current time and key. Each verify re-reads the public key from the
 * checked asset.
 */
package cn.ixralio.stats;

import app.AssetIntegrityChecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The install's authorization. A licence is Base64 of {account,start,end,signature}, signed with
 * SHA256withRSA over "account|start|end" by the key in the verified license-public.json asset.
 */
public final class WriteGuard {
    private final Context context;

    public WriteGuard(Context context) {
        // The application context is kept so a guard held for long does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("authorization", Context.MODE_PRIVATE);
    }

    /** Made once per install and kept in the "authorization" preferences. */
    public synchronized String account() {
        // The method is synchronized so two first calls cannot each create and store a different
        // id.
        String account = prefs().getString("account", null);
        if (account == null) {
            account = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before any licence is checked
            // against it.
            prefs().edit().putString("account", account).commit();
        }
        return account;
    }

    /** Returns the licence's end once it is verified for this account and now, and stores it. */
    public long activate(String licence) throws GeneralSecurityException, JSONException {
        long end = verify(licence);
        long now = System.currentTimeMillis();
        // verify checks the start but not the end; this rejects an already ended licence before it
        // is stored, so storage needs start ≤ now < end.
        if (end <= now) throw new GeneralSecurityException("授权已过期或尚未生效");
        // The trimmed text is stored; authorizedUntil verifies it again rather than trusting the
        // stored end.
        prefs().edit().putString("licence", licence.trim()).commit();
        return end;
    }

    private long verify(String licence) throws GeneralSecurityException, JSONException {
        JSONObject key = new JSONObject(AssetIntegrityChecker.loadVerifiedAsset(context, "license-public.json", 4096));
        // Malformed Base64 or JSON fails here, before any signature work.
        JSONObject body = new JSONObject(new String(Base64.decode(licence.trim(), Base64.DEFAULT), StandardCharsets.UTF_8));
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key.getString("publicKey"), Base64.DEFAULT)));
        String account = body.getString("account");
        long start = body.getLong("start"), end = body.getLong("end");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        // The signed text is the three fields joined by "|" with the numbers in decimal, for
        // example "abc|1000|2000"; changing any field breaks the signature.
        signature.update((account + "|" + start + "|" + end).getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.decode(body.getString("signature"), Base64.DEFAULT))) {
            throw new GeneralSecurityException("授权码无效");
        }
        // The account is compared only after the signature holds, so a licence signed for another
        // install is refused.
        if (!account().equals(account)) throw new GeneralSecurityException("授权码不属于本机");
        if (start > System.currentTimeMillis()) throw new GeneralSecurityException("授权已过期或尚未生效");
        return end;
    }

    /** The stored licence's end while it still verifies, else 0. */
    public long authorizedUntil() {
        try {
            String licence = prefs().getString("licence", "");
            // The empty default means no licence is stored, which gives 0.
            return licence.isEmpty() ? 0L : verify(licence);
        } catch (Exception failure) {
            // Any failure, including a bad key asset or signature, counts as not authorized.
            return 0L;
        }
    }

    public boolean isAuthorized() {
        // An end equal to now already counts as expired.
        return authorizedUntil() > System.currentTimeMillis();
    }

    public void ensureWritable() {
        // SecurityException is unchecked, so it reaches callers without a throws clause.
        if (!isAuthorized()) throw new SecurityException("未授权，请在 设置 › 授权 中激活后再记账");
    }

    /** Checked again right before each write. */
    public void lockWrite() {
        ensureWritable();
    }
}
