/*
 * Checks the ledger storage layer in a setup where the integrity check has failed. The bridge from
 * StatsComponents answers init with an integrity flag. Export returns the ledger file, its .bak
 * copy, or the active sub-book's file, while save is refused with the tamper message. BookStore is
 * tested for index defaults and validation, name rules, byte-limited and digested book files, and
 * AtomicFile backups. WriteGuard, SnapshotComparator and SettlementReportCollector are probed
 * directly.
 */
package cn.ixralio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.AssetIntegrityChecker;
import app.StatsComponents;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LedgerStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a book index whose books are named "账本" plus their id; revision is an Object so a
     * caller can pass an int, a negative or a fractional value.
     */
    private static JSONObject index(String activeId, Object revision, String... ids) throws Exception {
        JSONArray books = new JSONArray();
        for (String id : ids) books.put(new JSONObject().put("id", id).put("name", "账本" + id));
        return new JSONObject().put("activeId", activeId).put("enabled", true).put("revision", revision).put("books", books);
    }

    /** Only the one bridge of this JVM is made here, so it reads this test's files. */
    @Test
    public void unverifiedBridgeServesOnlyInitAndExport() throws Exception {
        LedgerBridge bridge = StatsComponents.getWisdomEngine(context);
        // init still answers without throwing and reports the integrity error in its result.
        assertTrue(bridge.request("init", new JSONObject()).getBoolean("integrityError"));
        IllegalStateException none = assertThrows(IllegalStateException.class, () -> bridge.request("export", new JSONObject()));
        // With no ledger file, export fails with the same text the backup toast shows in
        // BackupTest.
        assertEquals("本机暂无已有账本可备份", none.getMessage());
        File ledger = new File(context.getFilesDir(), "ixralio.ledger.v1.json");
        write(ledger, "{\"records\":[]}");
        assertEquals("{\"records\":[]}", bridge.request("export", new JSONObject()).getString("json"));
        // Once a .bak file sits beside the ledger, export returns the .bak content instead of the
        // main file.
        write(new File(ledger.getPath() + ".bak"), "{\"records\":[1]}");
        assertEquals("{\"records\":[1]}", bridge.request("export", new JSONObject()).getString("json"));
        // An index whose active book is b1, at revision 2, makes export return that book's own
        // file instead of either ledger file.
        new BookStore(context.getFilesDir()).saveIndex(index("b1", 2, "default", "b1"));
        write(new File(context.getFilesDir(), "ixralio.book.b1.v1.json"), "{\"book\":\"b1\"}");
        assertEquals("{\"book\":\"b1\"}", bridge.request("export", new JSONObject()).getString("json"));
        SecurityException refused = assertThrows(SecurityException.class, () -> bridge.request("save", new JSONObject()));
        assertEquals(AssetIntegrityChecker.getTamperMessage(), refused.getMessage());
    }

    @Test
    public void indexDefaultsAndRefusesBrokenOnes() throws Exception {
        BookStore store = new BookStore(context.getFilesDir());
        // With no index file, loadIndex returns a disabled default index holding a "基础账本" book,
        // and the next check shows nothing is written to disk.
        JSONObject defaults = store.loadIndex();
        assertEquals("default", defaults.getString("activeId"));
        assertFalse(defaults.getBoolean("enabled"));
        assertEquals("基础账本", BookStore.findBook(defaults, "default").getString("name"));
        assertFalse(new File(context.getFilesDir(), "ixralio.books.v1.json").exists());
        // A book with no file reads as the empty string.
        assertEquals("", store.readBookJson(BookStore.findBook(defaults, "default")));
        assertEquals("子账本不存在", assertThrows(IllegalArgumentException.class,
                () -> BookStore.findBook(defaults, "gone")).getMessage());
        // Each index must be refused on load: an active id missing from the books, no "default"
        // book, a negative revision, and a fractional revision.
        for (JSONObject broken : new JSONObject[]{index("b2", 1, "default", "b1"), index("b1", 1, "b1"),
                index("default", -1, "default"), index("default", 1.5, "default")}) {
            store.saveIndex(broken);
            assertThrows(IllegalStateException.class, store::loadIndex);
        }
    }

    @Test
    public void bookNamesAreTrimmedBoundedAndUnique() throws Exception {
        assertEquals("二号", BookStore.sanitizeName("  二号 "));
        // Surrounding spaces are trimmed and 20 characters are accepted, while 21 characters,
        // whitespace only, or an embedded newline are rejected.
        assertEquals(20, BookStore.sanitizeName("一二三四五六七八九十一二三四五六七八九十").length());
        for (String bad : new String[]{"   ", "一二三四五六七八九十一二三四五六七八九十一", "二\n号"}) {
            assertThrows(IllegalArgumentException.class, () -> BookStore.sanitizeName(bad));
        }
        JSONObject books = index("default", 0, "default", "b1");
        // A name is taken when another book holds it, but the book that already holds it may keep
        // it.
        assertThrows(IllegalArgumentException.class, () -> BookStore.checkNameAvailable(books, "账本b1", "default"));
        BookStore.checkNameAvailable(books, "账本b1", "b1");
        String id = BookStore.newBookId();
        // Ids use only letters, digits and hyphens, and two calls give different ids.
        assertTrue(id.matches("[A-Za-z0-9-]+"));
        assertFalse(id.equals(BookStore.newBookId()));
    }

    @Test
    public void bookTextIsSizeLimitedAndDigested() throws Exception {
        AtomicFile file = new BookStore(context.getFilesDir()).bookFileById("b1");
        assertEquals("ixralio.book.b1.v1.json", file.getBaseFile().getName());
        // "账本" is two characters but six UTF-8 bytes, so a limit of 5 refuses the write and leaves
        // no file, while a limit of 6 accepts it; the limit therefore counts encoded bytes.
        assertThrows(IllegalArgumentException.class, () -> BookStore.writeBookText(file, "账本", 5));
        assertFalse(BookStore.exists(file));
        BookStore.writeBookText(file, "账本", 6);
        assertThrows(IllegalArgumentException.class, () -> BookStore.readBookTextLimited(file, 5));
        // The digest is the lowercase hex SHA-256 of the UTF-8 bytes, and length is 2, the
        // character count rather than the 6 bytes.
        BookStore.SizedText sized = BookStore.readSized(file, 6);
        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("账本".getBytes(StandardCharsets.UTF_8))) {
            expected.append(String.format("%02x", b));
        }
        assertEquals(expected.toString(), sized.digest);
        assertEquals(2, sized.length);
        assertEquals(sized.digest, BookStore.readBookDigest(file, 6));
        AtomicFile leftover = new BookStore(context.getFilesDir()).bookFileById("b2");
        // Only the .bak file exists for b2, yet exists and readBookTextLimited both find it,
        // consistent with AtomicFile reading from its backup.
        write(new File(leftover.getBaseFile().getPath() + ".bak"), "{}");
        assertTrue(BookStore.exists(leftover));
        assertEquals("{}", BookStore.readBookTextLimited(leftover, 10));
    }

    @Test
    public void writeGuardRefusesWithoutTheVerifiedKey() {
        WriteGuard guard = new WriteGuard(context);
        // This key is not accepted, so activation fails with the tamper message, authorization
        // stays off with an expiry of 0, and lockWrite refuses with a message mentioning 授权.
        SecurityException refused = assertThrows(SecurityException.class, () -> guard.activate("bm90IGEgbGljZW5jZQ=="));
        assertEquals(AssetIntegrityChecker.getTamperMessage(), refused.getMessage());
        assertFalse(guard.isAuthorized());
        assertEquals(0L, guard.authorizedUntil());
        assertTrue(assertThrows(SecurityException.class, guard::lockWrite).getMessage().contains("授权"));
        // Two guards made from the same context report the same account.
        assertEquals(guard.account(), new WriteGuard(context).account());
    }

    @Test
    public void snapshotsCompareDeeply() {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            Scriptable scope = cx.initSafeStandardObjects();
            Object base = cx.evaluateString(scope, "({n:1, s:'x', list:[1,{b:true}], none:null})", "a", 1, null);
            // Key order is ignored and 1 equals 1.0, while each variant below differs by one
            // thing: a nested boolean, null against undefined, a shorter array, or an extra key.
            assertTrue(SnapshotComparator.snapshotsEqual(base,
                    cx.evaluateString(scope, "({s:'x', n:1.0, list:[1,{b:true}], none:null})", "b", 1, null), scope));
            for (String other : new String[]{"({n:1, s:'x', list:[1,{b:false}], none:null})",
                    "({n:1, s:'x', list:[1,{b:true}], none:undefined})", "({n:1, s:'x', list:[1], none:null})",
                    "({n:1, s:'x', list:[1,{b:true}], none:null, more:0})"}) {
                assertFalse(other, SnapshotComparator.snapshotsEqual(base, cx.evaluateString(scope, other, "c", 1, null), scope));
            }
        } finally {
            // The Rhino context entered above is always exited, even when an assertion fails.
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void settlementReportKeepsEachNonEmptyBookReport() throws Exception {
        SettlementReportCollector collector = new SettlementReportCollector();
        collector.add(new JSONObject(), "default", "基础账本");
        // A book report without html adds nothing, so with only that report build returns null.
        assertNull(collector.build("<html><body></body></html>"));
        collector.add(new JSONObject().put("html", "<p>二号</p>"), "b1", "二号");
        JSONObject report = collector.build("<html><body></body></html>");
        // Each report's html is inserted into the template's body, and the reports list records
        // the book id.
        assertEquals("<html><body><p>二号</p></body></html>", report.getString("html"));
        assertEquals("b1", report.getJSONArray("reports").getJSONObject(0).getString("bookId"));
    }
}
