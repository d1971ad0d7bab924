/*
 * Reads and writes the book index and each book's JSON text under one directory through
 * AtomicFile. The index lists books by id and name, along with an activeId and a revision.
 * loadIndex rejects an index whose revision is not a non-negative whole number, or whose default
 * or active book is missing. Every read and write is capped at MAX_BYTES, and book names are
 * trimmed and checked before use.
 */
package cn.ixralio.stats;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The book index and the book files in the app's files directory. Callers hold lock around every
 * read-modify-write.
 */
final class BookStore {
    static final Object lock = new Object();
    /**
     * 50 × 1024 × 1024 bytes, the cap for both the index and each book file.
     */
    static final int MAX_BYTES = 52428800;
    private final File filesDir;

    static final class SizedText {
        /** The SHA-256 hex of the text, as LedgerBridge.sha256Hex gives it. */
        final String digest;
        /**
         * The length in UTF-16 chars of the decoded text, not its byte count.
         */
        final int length;

        SizedText(String digest, int length) {
            this.digest = digest;
            this.length = length;
        }
    }

    BookStore(File filesDir) {
        this.filesDir = filesDir;
    }

    private AtomicFile indexFile() {
        return new AtomicFile(new File(filesDir, "ixralio.books.v1.json"));
    }

    /** The stored index; the default index, not written, when none is stored. */
    JSONObject loadIndexRaw() throws IOException, JSONException {
        AtomicFile file = indexFile();
        if (exists(file)) return new JSONObject(readBookTextLimited(file, MAX_BYTES));
        // With nothing stored, the default book is both the only book and the active one, at
        // revision 0.
        return new JSONObject().put("activeId", "default").put("enabled", false).put("revision", 0)
                .put("books", new JSONArray().put(new JSONObject().put("id", "default").put("name", "基础账本")));
    }

    JSONObject loadIndex() throws IOException, JSONException {
        JSONObject index = loadIndexRaw();
        Object revision = index.opt("revision");
        // JSON integers arrive as Integer or Long; a fractional number, a string or a missing
        // revision fails here.
        if (!(revision instanceof Integer || revision instanceof Long) || ((Number) revision).longValue() < 0) {
            throw new IllegalStateException("账本索引已损坏");
        }
        try {
            // findBook throws IllegalArgumentException for a missing id, and the catch turns that
            // into the corrupt-index error.
            findBook(index, "default");
            findBook(index, index.getString("activeId"));
        } catch (IllegalArgumentException missing) {
            throw new IllegalStateException("账本索引已损坏", missing);
        }
        return index;
    }

    void saveIndex(JSONObject index) throws IOException {
        writeBookText(indexFile(), index.toString(), MAX_BYTES);
    }

    static JSONObject findBook(JSONObject index, String id) throws JSONException {
        JSONArray books = index.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            // Ids are matched exactly; if an id repeats, the first matching entry wins.
            if (id.equals(books.getJSONObject(i).optString("id"))) return books.getJSONObject(i);
        }
        throw new IllegalArgumentException("子账本不存在");
    }

    AtomicFile bookFile(JSONObject book) throws JSONException {
        return bookFileById(book.getString("id"));
    }

    AtomicFile bookFileById(String id) {
        // The default book keeps its own file name; every other book's file name embeds its id.
        return new AtomicFile(new File(filesDir, "default".equals(id)
                ? "ixralio.ledger.v1.json" : "ixralio.book." + id + ".v1.json"));
    }

    /** "" for a book without a file; the engine starts a fresh book from it. */
    String readBookJson(JSONObject book) throws IOException, JSONException {
        AtomicFile file = bookFile(book);
        return exists(file) ? readBookTextLimited(file, MAX_BYTES) : "";
    }

    /** AtomicFile.exists is API 31; a leftover backup counts, as openRead restores it. */
    static boolean exists(AtomicFile file) {
        return file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists();
    }

    static void writeBookText(AtomicFile file, String text, int max) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The size is checked before startWrite, so an oversized text leaves the stored file as it
        // was.
        if (bytes.length > max) throw new IllegalArgumentException("账本数据超过上限");
        FileOutputStream output = file.startWrite();
        try {
            output.write(bytes);
            file.finishWrite(output);
        } catch (IOException error) {
            // failWrite drops the partial output, so the previous file content is kept.
            file.failWrite(output);
            throw error;
        }
    }

    /** openRead restores a leftover backup first, so the base file's length is the one read. */
    static String readBookTextLimited(AtomicFile file, int max) throws IOException {
        InputStream input = file.openRead();
        if (file.getBaseFile().length() > max) {
            // The stream is closed before throwing, because the caller never receives it.
            input.close();
            throw new IllegalArgumentException("账本数据超过上限");
        }
        return LedgerBridge.readStreamText(input);
    }

    static SizedText readSized(AtomicFile file, int max) throws IOException, NoSuchAlgorithmException {
        String text = readBookTextLimited(file, max);
        return new SizedText(LedgerBridge.sha256Hex(text), text.length());
    }

    /** The digest of the stored text, compared with LedgerBridge's loadedDigest. */
    static String readBookDigest(AtomicFile file, int max) throws IOException, NoSuchAlgorithmException {
        return readSized(file, max).digest;
    }

    static String sanitizeName(String name) {
        String trimmed = name.trim();
        // Length counts the UTF-16 chars of the trimmed name: " 账本A " becomes 账本A, three chars,
        // and passes.
        if (trimmed.isEmpty() || trimmed.length() > 20) throw new IllegalArgumentException("账本名称需为1–20个字");
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) throw new IllegalArgumentException("账本名称含有无效字符");
        }
        return trimmed;
    }

    /**
     * The entry whose id equals exceptId is skipped, so renaming a book to its own name passes; a
     * new book can pass an id that no entry has.
     */
    static void checkNameAvailable(JSONObject index, String name, String exceptId) throws JSONException {
        JSONArray books = index.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (name.equals(book.optString("name")) && !exceptId.equals(book.optString("id"))) {
                throw new IllegalArgumentException("已有同名子账本");
            }
        }
    }

    /**
     * Ids are random UUIDs, and each one then appears in its book's file name.
     */
    static String newBookId() {
        return UUID.randomUUID().toString();
    }
}
