/*
 * Loads a market's order ledger page by page, re-fetches each order to cross-check its saved
 * amounts against its items and settlement lines, and renders the checked orders as one tall PNG
 * report. loadOrders returns OrderEntry values stamped with the ledger revision. verifyOrders
 * fetches each record by id, compares it with the listed order, and attaches validated source
 * groups and play summaries. selectedSources and filterSelected narrow that list, and exportPng
 * lays it out through buildPrintLines as TextBlocks and streams it in strips through PngWriter.
 * Entries straight from loadOrders carry no play summaries, so buildPrintLines rejects them, and
 * any inconsistency along the way surfaces as an IOException.
 */
package cn.ixralio.stats;

import app.AmountFormat;
import app.LotteryFormatter;
import app.MoneyFormatter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used only through its static methods and nested types
 * and is never instantiated.
 */
public abstract class LotteryReport {
    /**
     * Known play kinds; playKindIndex only tests whether a kind appears here, and the position of
     * a match is not otherwise used.
     */
    private static final String[] playKinds = new String[]{"tema","pingxiao","","","","","erzhonger","sanzhongsan","pingwei"};
    private static final String[] blankNames = new String[]{"","","","","","","","",""};
    /**
     * Field order of a play summary row, used positionally everywhere: 0 total, 1 pending, 2
     * settled stake, 3 winning stake, 4 return, 5 rebate, 6 banker net (the only one allowed to be
     * negative), 7 item count.
     */
    private static final String[] statKeys = new String[]{"totalCents","pendingCents","settledStakeCents","winningStakeCents","returnCents","rebateCents","bankerNetCents","unitCount"};

    /**
     * One laid-out paragraph or one horizontal rule plus the gap below it; exportPng calls
     * height() once to size the image and again per strip to place blocks, so it must return the
     * same value each time.
     */
    private static final class TextBlock {
        final StaticLayout layout;
        /**
         * Extra vertical pixels added below the block; for a rule it is the whole height.
         */
        final int spacing;

        // Separator block: a thin horizontal rule
        TextBlock() {
            // A null layout marks the separator form; height() and draw() both branch on it.
            layout = null;
            spacing = 22;
        }

        /**
         * Lays the text out at a fixed 880 px width, which with the 40 px left offset used by
         * exportPng leaves a 40 px right margin on the 960 px image.
         */
        TextBlock(CharSequence text, int size, int color, boolean bold, int spacing) {
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setTextSize(size);
            paint.setTypeface(bold ? Typeface.create("sans-serif", Typeface.BOLD) : Typeface.create("sans-serif", Typeface.NORMAL));
            // StaticLayout wraps the text to the width and keeps any spans, such as the highlight
            // colors from sourceWithHighlights.
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, 880)
                    .setIncludePad(true).setLineSpacing(4f, 1f).build();
            this.spacing = spacing;
        }

        /**
         * Block height is the wrapped text height plus its spacing; a 30 px layout with spacing 8
         * occupies 38 px.
         */
        int height() {
            return layout == null ? spacing : layout.getHeight() + spacing;
        }

        /**
         * Expects the canvas to be translated to the block's top-left corner already; exportPng
         * does this before each call.
         */
        void draw(Canvas canvas) {
            if (layout != null) {
                layout.draw(canvas);
            } else {
                Paint paint = new Paint();
                paint.setColor(0xffa9bed6);
                // The rule is a 2 px bar drawn 10 px down inside the 22 px separator, spanning the
                // same 880 px as the text.
                canvas.drawRect(0, 10, 880, 12, paint);
            }
        }
    }

    /**
     * One ledger order as listed, with its 1-based display index and the revision of the snapshot
     * it came from. loadOrders leaves sourceGroups empty and playSummaries null, and verifyOrders
     * replaces both with validated copies.
     */
    public static final class OrderEntry {
        public final int index;
        public final JSONObject order;
        private final long revision;
        private final JSONArray sourceGroups;
        private final JSONArray playSummaries;
        /**
         * Set only for orders verified through the general path; manual adjustments and unverified
         * entries leave it null, which turns off highlighting in sourceWithHighlights.
         */
        private JSONObject record;

        OrderEntry(int index, JSONObject order, long revision, JSONArray sourceGroups, JSONArray playSummaries) {
            this.index = index;
            this.order = order;
            this.revision = revision;
            this.sourceGroups = sourceGroups;
            this.playSummaries = playSummaries;
        }
    }

    // Reads an integral amount that must fit in a JavaScript safe integer; negatives only when signed
    private static long readCents(JSONObject object, String key, boolean signed) throws IOException, JSONException {
        // get throws JSONException when the key is absent, and the instanceof test rejects doubles
        // and strings, so 1.5 or "100" fail even when numeric.
        Object value = object.get(key);
        if (!(value instanceof Integer || value instanceof Long)) throw mismatchError();
        long cents = ((Number) value).longValue();
        // For example, -1 passes only when signed is true, and 9007199254740992 fails either way.
        if (cents > 9007199254740991L || cents < -9007199254740991L || !signed && cents < 0) {
            throw mismatchError();
        }
        return cents;
    }

    /**
     * A line's winning stake is its explicit winningStakeCents when present, otherwise the whole
     * stake or nothing depending on the line's boolean flag; with stake 200 and the flag set, no
     * explicit value gives 200.
     */
    private static long readWinningStake(JSONObject line, long stakeCents) throws IOException, JSONException {
        long winning;
        if (line.has("winningStakeCents")) {
            winning = readCents(line, "winningStakeCents", false);
        } else if (line.getBoolean("")) {
            winning = stakeCents;
        } else {
            winning = 0L;
        }
        // Winning can never exceed the stake, and a line whose flag is false must win zero, so an
        // explicit 300 on a 200 stake or 50 on an unflagged line is rejected.
        if (winning > stakeCents || !line.getBoolean("") && winning != 0) {
            throw mismatchError();
        }
        return winning;
    }

    /**
     * Raised when fetched data no longer matches the earlier listing; it is returned rather than
     * thrown so callers write throw and the compiler sees the branch end.
     */
    private static IOException recordChangedError() {
        return new IOException("\u8BB0\u5F55\u5DF2\u53D8\u5316\uFF0C\u8BF7\u5237\u65B0\u540E\u91CD\u65B0\u52FE\u9009");
    }

    /**
     * Raised when a record's parts fail to add up or agree with each other, as opposed to changing
     * since it was listed.
     */
    private static IOException mismatchError() {
        return new IOException("\u8BA2\u5355\u73A9\u6CD5\u6C47\u603B\u65E0\u6CD5\u4E0E\u5DF2\u4FDD\u5B58\u91D1\u989D\u6838\u5BF9\uFF0C\u8BF7\u91CD\u65B0\u6253\u5F00\u8BB0\u5F55\u540E\u91CD\u8BD5");
    }

    /**
     * Deep structural comparison: null and JSONObject.NULL count as equal, so a missing key
     * matches an explicit null when callers pass opt() results. Objects must have the same key
     * count and equal values per key, arrays are compared in order, and scalars fall back to
     * equals, so Integer 5 and Long 5 differ.
     */
    private static boolean jsonEquals(Object a, Object b) throws JSONException {
        if (a == null || a == JSONObject.NULL) return b == null || b == JSONObject.NULL;
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject left = (JSONObject) a, right = (JSONObject) b;
            if (left.length() != right.length()) return false;
            for (Iterator<String> keys = left.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!right.has(key) || !jsonEquals(left.get(key), right.get(key))) return false;
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray left = (JSONArray) a, right = (JSONArray) b;
            if (left.length() != right.length()) return false;
            for (int i = 0; i < left.length(); i++) {
                if (!jsonEquals(left.get(i), right.get(i))) return false;
            }
            return true;
        }
        return a.equals(b);
    }

    /**
     * Linear scan returning the position of kind, or -1 when it is not listed.
     */
    private static int playKindIndex(String kind) {
        for (int i = 0; i < playKinds.length; i++) if (playKinds[i].equals(kind)) return i;
        return -1;
    }

    /**
     * Reads pages of 50 until recordCount orders are collected. Page 0 fixes the revision and
     * recordCount, capped at 100000, and every page must repeat them along with the market, its
     * own page number and the page size. With 120 records, pages 0 and 1 hold 50 each and page 2
     * holds 20; with 0 records page 0 must be empty and the method returns an empty list.
     */
    public static List<OrderEntry> loadOrders(PageSource source, String market, boolean deleted) throws IOException, NoSuchAlgorithmException, JSONException {
        List<OrderEntry> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        long revision = -1L;
        int recordCount = -1;
        int page = 0;
        while (true) {
            JSONObject response = source.loadPage(page);
            // Error flags from the source are checked before any field is read, so an error page
            // needs no revision or records.
            if (response.optBoolean("integrityError")) throw new IOException("\u8D26\u672C\u6821\u9A8C\u672A\u901A\u8FC7\uFF0C\u8BF7\u91CD\u65B0\u6253\u5F00\u5E94\u7528");
            if (!response.optString("loadError").isEmpty()) throw new IOException(response.optString("loadError"));
            if (page == 0) {
                revision = response.getLong("revision");
                recordCount = response.getInt("recordCount");
                if (revision < 0 || recordCount < 0 || recordCount > 100000) throw new IOException("");
            }
            // Every page must belong to the same snapshot of the ledger
            if (response.getLong("revision") != revision || response.getInt("recordCount") != recordCount
                    || !market.equals(response.getString("market")) || response.getInt("page") != page
                    || response.getInt("pageSize") != 50) {
                throw recordChangedError();
            }
            JSONArray records = response.getJSONArray("records");
            // Each page must hold exactly the remaining count up to 50, so a short or oversized
            // page fails instead of shifting later pages.
            int expectedCount = Math.min(50, recordCount - result.size());
            if (records.length() != expectedCount) throw new IOException("");
            boolean hasMore = response.getBoolean("hasMore");
            // After the increment page counts the pages consumed; after page 2 of 120 records, 3 *
            // 50 < 120 is false, so hasMore must be false.
            page++;
            if (hasMore != (page * 50 < recordCount)) throw new IOException("");
            for (int i = 0; i < records.length(); i++) {
                JSONObject order = records.getJSONObject(i);
                String id = order.getString("");
                // An order counts as deleted when deletedAt is present, non-null and non-empty;
                // the listing must contain only deleted or only live orders as requested.
                boolean removed = !order.isNull("deletedAt") && !order.optString("deletedAt").isEmpty();
                // Ids must be non-empty and unique across all pages, and each order must belong to
                // the requested market.
                if (id.isEmpty() || !ids.add(id) || !market.equals(order.getString("market")) || deleted != removed) {
                    throw new IOException("");
                }
                // The display index is the 1-based position in the combined listing; the revision
                // is kept so verifyOrders can detect a newer ledger.
                result.add(new OrderEntry(result.size() + 1, order, revision, new JSONArray(), null));
            }
            // Leaving only once the count is reached also covers the final partial page; the
            // hasMore check has already ruled out a premature end.
            if (result.size() == recordCount) return result;
        }
    }

    /**
     * Checks the grouping the source proposes for an order and returns a copy of it. If the first
     * group has itemIndexes, every group must: each then names a stored slice or an exact
     * character range and lists the items it covers. Otherwise groups are located as text in order
     * through the source. Group totals must add up to the order total and, when settled, to the
     * settlement's winning stake and return.
     */
    private static JSONArray buildSourceGroups(JSONObject order, JSONObject record, JSONArray requestedGroups) throws IOException, JSONException {
        if (requestedGroups == null || requestedGroups.length() == 0) throw mismatchError();
        String source = order.getString("source");
        JSONArray items = record.getJSONArray("items");
        JSONObject settlement = record.optJSONObject("settlement");
        JSONArray lines = settlement == null ? null : settlement.getJSONArray("lines");
        boolean compact = requestedGroups.getJSONObject(0).has("itemIndexes");
        Set<Integer> assigned = new HashSet<>();
        // Settlement lines pair with items by position, so their counts must agree before any
        // index is used on both.
        if (lines != null && lines.length() != items.length()) throw mismatchError();
        int cursor = 0;
        long total = 0, totalWin = 0, totalReturn = 0;
        int itemTotal = 0;
        for (int g = 0; g < requestedGroups.length(); g++) {
            JSONObject requested = requestedGroups.getJSONObject(g);
            String groupSource = requested.getString("source");
            if (groupSource.trim().isEmpty() || requested.has("itemIndexes") != compact) throw mismatchError();
            if (!compact) {
                // Text mode: each group must occur after the previous one with only whitespace
                // between. For source "A\n\nB" and groups "A","B", A is found at 0 and B at 3 with
                // a blank gap, and nothing follows. found < cursor also catches the -1 for a
                // missing group.
                int found = source.indexOf(groupSource, cursor);
                if (found < cursor || !source.substring(cursor, found).trim().isEmpty()) throw mismatchError();
                cursor = found + groupSource.length();
            } else if (requested.isNull("startIndex") && requested.isNull("endIndex")) {
                boolean matched = false;
                JSONArray slices = record.optJSONArray("qssSlices");
                if (slices != null) {
                    for (int i = 0; i < slices.length(); i++) {
                        JSONObject slice = slices.getJSONObject(i);
                        matched = matched || slice.optInt("sliceIndex", -1) == requested.optInt("sliceIndex", -2) && groupSource.equals(slice.optString("source"));
                    }
                }
                if (!matched) throw mismatchError();
            } else {
                // Ranges must start at or after the previous range's end and lie inside the
                // source, so ranged groups appear in order without overlap and their text must
                // equal the group source exactly.
                long start = readCents(requested, "startIndex", false), end = readCents(requested, "endIndex", false);
                if (start < cursor || end < start || end > source.length()) throw mismatchError();
                cursor = (int) end;
                if (!source.substring((int) start, cursor).equals(groupSource)) throw mismatchError();
            }
            // Every group must cover at least one item.
            long groupTotal = readCents(requested, "totalCents", false), groupItems = readCents(requested, "itemCount", false);
            if (groupItems <= 0) throw mismatchError();
            long groupWin, groupReturn;
            // A settled order needs win and return figures on every group, bounded by the group
            // total; an unsettled one must have neither, and isNull is true for an absent key.
            if (settlement != null) {
                groupWin = readCents(requested, "winningStakeCents", false);
                groupReturn = readCents(requested, "returnCents", false);
                if (groupWin > groupTotal) throw mismatchError();
            } else {
                if (!requested.isNull("winningStakeCents") || !requested.isNull("returnCents")) throw mismatchError();
                groupWin = 0;
                groupReturn = 0;
            }
            // Compact mode checks each listed item: its index must be an integer in range and
            // unused by any earlier group, since assigned is shared across groups. Its stake, and
            // when settled its matching line, must add up to the group's figures.
            if (compact) {
                JSONArray indexes = requested.getJSONArray("itemIndexes");
                if (indexes.length() != groupItems) throw mismatchError();
                long winTotal = 0, returnTotal = 0, cover = 0;
                for (int i = 0; i < indexes.length(); i++) {
                    Object rawIndex = indexes.get(i);
                    if (!(rawIndex instanceof Integer || rawIndex instanceof Long)) throw mismatchError();
                    long raw = ((Number) rawIndex).longValue();
                    if (raw < 0 || raw >= items.length() || !assigned.add((int) raw)) throw mismatchError();
                    JSONObject item = items.getJSONObject((int) raw);
                    long stake = readCents(item, "stakeCents", false);
                    // Math.addExact throws ArithmeticException on overflow, which reaches the
                    // caller as is rather than as an IOException.
                    cover = Math.addExact(cover, stake);
                    if (lines != null) {
                        JSONObject line = lines.getJSONObject((int) raw);
                        // An item and its settlement line must agree on kind, selection and stake,
                        // and the line must carry a boolean flag, before readWinningStake trusts
                        // that flag.
                        if (!jsonEquals(item.opt("kind"), line.opt("kind")) || !jsonEquals(item.opt("selection"), line.opt("selection")) || stake != readCents(line, "stakeCents", false) || !(line.get("") instanceof Boolean)) throw mismatchError();
                        winTotal = Math.addExact(winTotal, readWinningStake(line, stake));
                        returnTotal = Math.addExact(returnTotal, readCents(line, "returnCents", false));
                    }
                }
                if (cover != groupTotal || winTotal != groupWin || returnTotal != groupReturn) throw mismatchError();
            }
            total = Math.addExact(total, groupTotal);
            itemTotal = Math.addExact(itemTotal, (int) groupItems);
            totalWin = Math.addExact(totalWin, groupWin);
            totalReturn = Math.addExact(totalReturn, groupReturn);
        }
        // Final cross-check: group totals must equal the order total and item counts the item
        // array. Compact mode must assign every item, and text mode must leave only whitespace
        // after the last group.
        if (total != order.getLong("totalCents") || itemTotal != items.length() || (compact ? assigned.size() != items.length() : !source.substring(cursor).trim().isEmpty())) throw mismatchError();
        if (settlement != null && (totalWin != readCents(settlement, "winningStakeCents", false) || totalReturn != readCents(settlement, "returnCents", false))) throw mismatchError();
        // Round-tripping through toString hands back an independent copy, so later changes to the
        // response object cannot reach the entry.
        return new JSONArray(requestedGroups.toString());
    }

    /**
     * Derives per-kind stake, item count, winning stake and return from the record's items and
     * lines, then requires the 1 to 128 requested summaries to match those figures, obey the
     * arithmetic identities between their fields, and add up to the record and settlement totals.
     * Returns an independent copy of the requested array.
     */
    private static JSONArray buildPlaySummaries(JSONObject record, JSONArray requested) throws IOException, JSONException {
        if (requested == null || requested.length() == 0 || requested.length() > 128) throw mismatchError();
        Map<String, long[]> expected = new LinkedHashMap<>();
        JSONArray items = record.getJSONArray("items");
        JSONObject settlement = record.optJSONObject("settlement");
        JSONArray lines = settlement == null ? null : settlement.optJSONArray("lines");
        // A settled record must have exactly one line per item here, whereas an unsettled one is
        // read from items alone.
        if (settlement != null && (lines == null || lines.length() != items.length())) throw mismatchError();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String kind = item.getString("kind");
            if (playKindIndex(kind) < 0 && (!kind.startsWith("") && !kind.startsWith("wisdom:") || item.optJSONObject("") == null)) {
                throw mismatchError();
            }
            // Slots per kind are stake, count, winning and return, in first-seen order.
            if (!expected.containsKey(kind)) expected.put(kind, new long[4]);
            long stake = readCents(item, "stakeCents", false);
            expected.get(kind)[0] = Math.addExact(expected.get(kind)[0], stake);
            expected.get(kind)[1] += 1;
            if (lines != null) {
                JSONObject line = lines.getJSONObject(i);
                if (!item.getString("kind").equals(line.getString("kind")) || stake != readCents(line, "stakeCents", false) || !jsonEquals(item.opt("selection"), line.opt("selection")) || !(line.get("") instanceof Boolean)) throw mismatchError();
                expected.get(kind)[2] = Math.addExact(expected.get(kind)[2], readWinningStake(line, stake));
                expected.get(kind)[3] = Math.addExact(expected.get(kind)[3], readCents(line, "returnCents", false));
            }
        }
        Set<String> seen = new HashSet<>();
        long[] totals = new long[statKeys.length];
        for (int i = 0; i < requested.length(); i++) {
            JSONObject summary = requested.getJSONObject(i);
            String kind = summary.getString("kind");
            // Each summary needs a kind that occurs among the items, appears once only and has a
            // non-blank label.
            if (!expected.containsKey(kind) || !seen.add(kind) || expected.get(kind)[1] == 0 || summary.optString("label").trim().isEmpty()) throw mismatchError();
            long[] parsed = new long[statKeys.length];
            for (int keyIndex = 0; keyIndex < statKeys.length; keyIndex++) {
                // Only index 6, bankerNetCents, is read signed; every other field must be
                // non-negative.
                parsed[keyIndex] = readCents(summary, statKeys[keyIndex], keyIndex == 6);
                totals[keyIndex] = Math.addExact(totals[keyIndex], parsed[keyIndex]);
            }
            // The identities hold per row: total = pending + settled, winning and rebate do not
            // exceed settled, and bankerNet = settled - return - rebate. For example settled 1000,
            // return 600 and rebate 20 require bankerNet 380.
            if (parsed[0] != expected.get(kind)[0] || parsed[7] != expected.get(kind)[1] || parsed[3] != expected.get(kind)[2] || parsed[4] != expected.get(kind)[3] || parsed[0] != Math.addExact(parsed[1], parsed[2]) || parsed[3] > parsed[2] || parsed[5] > parsed[2] || parsed[6] != Math.subtractExact(Math.subtractExact(parsed[2], parsed[4]), parsed[5])) throw mismatchError();
            // Unsettled rows must be entirely pending with zero settlement figures; settled rows
            // must have nothing pending.
            if (settlement == null ? parsed[1] != parsed[0] || parsed[2] != 0 || parsed[3] != 0 || parsed[4] != 0 || parsed[5] != 0 || parsed[6] != 0 : parsed[1] != 0 || parsed[2] != parsed[0]) throw mismatchError();
        }
        // Every kind found among the items must have a summary, so one cannot be omitted.
        if (!seen.equals(expected.keySet())) throw mismatchError();
        if (totals[0] != readCents(record, "totalCents", false) || totals[7] != items.length()) throw mismatchError();
        if (settlement != null) {
            // Indexes 3 to 6 (winning, return, rebate, banker net) must match the settlement's own
            // totals.
            for (int keyIndex = 3; keyIndex <= 6; keyIndex++) {
                if (totals[keyIndex] != readCents(settlement, statKeys[keyIndex], keyIndex == 6)) throw mismatchError();
            }
        }
        return new JSONArray(requested.toString());
    }

    /**
     * Re-fetches each listed order and builds a verified entry with the same index and revision,
     * leaving the input list untouched. The fetched record must share the listing's revision,
     * listed fields, item count and saved settlement values; the first problem throws, so no
     * partial list is returned. Manual adjustments are checked against fixed expectations,
     * everything else through buildSourceGroups and buildPlaySummaries.
     */
    public static List<OrderEntry> verifyOrders(List<OrderEntry> orders, RecordSource source) throws IOException, NoSuchAlgorithmException, JSONException {
        List<OrderEntry> result = new ArrayList<>();
        for (OrderEntry entry : orders) {
            JSONObject response = source.fetchRecord(entry.order.getString(""));
            if (response.optBoolean("integrityError")) throw new IOException("\u8D26\u672C\u6821\u9A8C\u672A\u901A\u8FC7\uFF0C\u8BF7\u91CD\u65B0\u6253\u5F00\u5E94\u7528");
            if (!response.optString("loadError").isEmpty()) throw new IOException(response.optString("loadError"));
            JSONObject record = response.optJSONObject("record");
            if (record == null || response.optLong("revision", -1) != entry.revision) throw recordChangedError();
            // These listed fields must be deep-equal in the fresh record; absent on both sides
            // counts as equal.
            for (String field : new String[]{"", "market", "source", "createdAt", "totalCents", "deletedAt"}) {
                if (!jsonEquals(entry.order.opt(field), record.opt(field))) throw recordChangedError();
            }
            JSONArray items = record.optJSONArray("items");
            // The item array must exist and match the listing's itemCount.
            if (items == null || items.length() != entry.order.getInt("itemCount")) throw recordChangedError();
            JSONObject oldSettlement = entry.order.optJSONObject("settlement"), newSettlement = record.optJSONObject("settlement");
            if ((oldSettlement == null) != (newSettlement == null)) throw recordChangedError();
            if (oldSettlement != null) {
                // Only keys of the listed settlement are compared, so a fresh settlement may carry
                // extra keys such as lines.
                for (Iterator<String> keys = oldSettlement.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!jsonEquals(oldSettlement.opt(key), newSettlement.opt(key))) throw recordChangedError();
                }
            }
            if (record.has("manualAdjustment")) {
                // A manual adjustment is a single "tema" item whose stake equals the adjusted amount
                JSONObject adjustment = record.getJSONObject("manualAdjustment");
                // The amount must be a positive multiple of 50; any direction other than
                // "decrease" counts as an increase.
                long change = readCents(adjustment, "amountCents", false);
                long sign = "decrease".equals(adjustment.optString("direction")) ? -1L : 1L;
                if (items.length() != 1 || change <= 0 || change % 50 != 0) throw mismatchError();
                // For 500 with "decrease", signedChange is -500, the record's signed total must be
                // -500, and the single item's unsigned stake must be 500.
                long signedChange = sign * change;
                if (readCents(record, "totalCents", true) != signedChange) throw mismatchError();
                JSONObject item = items.getJSONObject(0);
                // The item's selection must be one number equal to the adjustment's number.
                if (!"tema".equals(item.optString("kind")) || readCents(item, "stakeCents", false) != change || item.getJSONArray("selection").length() != 1 || item.getJSONArray("selection").getInt(0) != adjustment.getInt("number")) throw mismatchError();
                JSONArray groups = response.getJSONArray("sourceGroups");
                JSONArray summaries = response.getJSONArray("playSummaries");
                // Exactly one group and one summary are allowed, and the group must hold the whole
                // record source.
                if (groups.length() != 1 || summaries.length() != 1 || !record.getString("source").equals(groups.getJSONObject(0).getString("source"))) throw mismatchError();
                JSONObject summary = summaries.getJSONObject(0), group = groups.getJSONObject(0);
                long winning = newSettlement == null ? 0 : readCents(newSettlement, "winningStakeCents", true);
                long returned = newSettlement == null ? 0 : readCents(newSettlement, "returnCents", true);
                long rebate = newSettlement == null ? 0 : readCents(newSettlement, "rebateCents", true);
                long bankerNet = newSettlement == null ? 0 : readCents(newSettlement, "bankerNetCents", true);
                // Expected summary row in statKeys order: an unsettled +500 gives [500, 500, 0, 0,
                // 0, 0, 0, 1], and a settled one moves 500 from pending to settled and copies the
                // rest from the settlement.
                long[] expected = new long[]{signedChange, newSettlement == null ? signedChange : 0, newSettlement == null ? 0 : signedChange, winning, returned, rebate, bankerNet, 1};
                for (int keyIndex = 0; keyIndex < statKeys.length; keyIndex++) {
                    if (readCents(summary, statKeys[keyIndex], true) != expected[keyIndex]) throw mismatchError();
                }
                if (readCents(group, "totalCents", true) != signedChange || readCents(group, "itemCount", false) != 1 || newSettlement != null && (readCents(group, "winningStakeCents", true) != winning || readCents(group, "returnCents", true) != returned)) throw mismatchError();
                // The record is not attached on this path, so adjustment lines are never
                // highlighted.
                result.add(new OrderEntry(entry.index, entry.order, entry.revision, new JSONArray(groups.toString()), new JSONArray(summaries.toString())));
                continue;
            }
            // optJSONArray may return null, which the builders reject as a mismatch.
            JSONArray groups = buildSourceGroups(entry.order, record, response.optJSONArray("sourceGroups"));
            JSONArray summaries = buildPlaySummaries(record, response.optJSONArray("playSummaries"));
            OrderEntry verified = new OrderEntry(entry.index, entry.order, entry.revision, groups, summaries);
            // Keeping the record lets sourceWithHighlights read the item details and line flags
            // when drawing.
            verified.record = record;
            result.add(verified);
        }
        return result;
    }

    private static void addLine(List<TextBlock> blocks, CharSequence text, int size, int color, boolean bold, int spacing) {
        blocks.add(new TextBlock(text, size, color, bold, spacing));
    }

    /**
     * Treats all-digit text as epoch milliseconds and otherwise parses it as UTC text, then prints
     * minutes in the device's default time zone. Any failure returns the input unchanged, so a bad
     * timestamp still prints.
     */
    private static String formatTime(String text) {
        try {
            long millis;
            try { millis = Long.parseLong(text); }
            catch (NumberFormatException ignored) {
                DateFormat source = new SimpleDateFormat("", Locale.US);
                source.setTimeZone(TimeZone.getTimeZone("UTC"));
                millis = source.parse(text).getTime();
            }
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
        } catch (Exception ignored) {
            return text;
        }
    }

    private static String formatStakeReturn(String label, long stakeCents, long returnCents) {
        return (label.isEmpty() ? "" : label + "") + "" + MoneyFormatter.formatCents(stakeCents) + "" + MoneyFormatter.formatCents(returnCents) + "";
    }

    /**
     * Colors the source lines of winning items in a group. It works only with an attached record
     * that is settled and whose whole source equals the group source, with items, lines and
     * itemIndexes present; otherwise it returns the plain text. Each winning item's detail names a
     * line index, and that line is colored if it exists and is non-empty.
     */
    private static CharSequence sourceWithHighlights(OrderEntry entry, JSONObject group) throws JSONException {
        String source = group.getString("source");
        SpannableStringBuilder text = new SpannableStringBuilder(source);
        JSONObject record = entry.record, settlement = record == null ? null : record.optJSONObject("settlement");
        if (settlement == null || !source.equals(record.optString("source"))) return text;
        JSONArray items = record.optJSONArray("items"), lines = settlement.optJSONArray("lines");
        JSONArray indexes = group.optJSONArray("itemIndexes");
        if (items == null || lines == null || indexes == null) return text;
        // The limit -1 keeps trailing empty lines, so array positions line up with stored line
        // indexes.
        String[] sourceLines = source.split("\n", -1);
        int[] offsets = new int[sourceLines.length];
        // Start offset of each line; for "ab\ncd" the offsets are 0 and 3, counting the newline
        // after each line.
        for (int i = 1; i < sourceLines.length; i++) offsets[i] = offsets[i - 1] + sourceLines[i - 1].length() + 1;
        for (int i = 0; i < indexes.length(); i++) {
            int itemIndex = indexes.getInt(i);
            // Items whose line flag is false are skipped, so only winners get a span.
            if (!lines.getJSONObject(itemIndex).optBoolean("")) continue;
            JSONObject detail = items.getJSONObject(itemIndex).optJSONObject("");
            JSONObject wisdomRecord = detail == null ? null : detail.optJSONObject("wisdomRecord");
            int lineIndex = wisdomRecord == null ? -1 : wisdomRecord.optInt("lineIndex", -1);
            if (lineIndex >= 0 && lineIndex < sourceLines.length && !sourceLines[lineIndex].isEmpty()) {
                text.setSpan(new ForegroundColorSpan(0xffdc4660), offsets[lineIndex], offsets[lineIndex] + sourceLines[lineIndex].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    private static String marketTitle(String market) {
        String title = "";
        if (!"".equals(market)) {
            title = "";
            if (!"".equals(market)) {
                title = "";
            }
        }
        return title;
    }

    /**
     * Unsettled orders print nothing; otherwise AmountFormat renders bankerNetCents, defaulting to
     * 0, according to useFinalAmount.
     */
    public static String formatBankerNet(JSONObject order, boolean useFinalAmount) {
        JSONObject settlement = order.optJSONObject("settlement");
        if (settlement == null) return "";
        return AmountFormat.formatAmount(settlement.optLong("bankerNetCents"), useFinalAmount, "");
    }

    /**
     * Keeps the zodiac only if it is in the allowed list, shows the special number only within 1
     * to 49, and lists regular numbers only when exactly six are stored; a missing draw yields
     * special 0 and no number text.
     */
    private static String formatDrawResult(JSONObject settlement) {
        String zodiac = settlement.optString("drawZodiac");
        if (!Arrays.asList("","","","","","","","","","","","").contains(zodiac)) zodiac = "";
        JSONObject draw = settlement.optJSONObject("draw");
        int special = draw == null ? 0 : draw.optInt("special");
        String specialText = special >= 1 && special <= 49 ? String.format(Locale.US, "", special) : "";
        StringBuilder result = new StringBuilder("").append(zodiac).append(specialText);
        JSONArray regular = draw == null ? null : draw.optJSONArray("regular");
        if (regular != null && regular.length() == 6) {
            result.append("");
            for (int i = 0; i < regular.length(); i++) {
                if (i > 0) result.append("");
                result.append(String.format(Locale.US, "", regular.optInt(i)));
            }
        }
        return result.toString();
    }

    /**
     * Picks one of three colors from the sign that AmountFormat reports for the amount; zero gets
     * the neutral color.
     */
    private static int colorForSignedCents(long cents, boolean finalAmount) {
        long result = AmountFormat.signedAmount(cents, finalAmount);
        return result > 0 ? 0xff088879 : result < 0 ? 0xffdc4660 : 0xff718398;
    }

    /**
     * Builds the whole report as blocks: a title and count, then per order its time, total, source
     * groups, result and per-kind detail, then per-kind and overall totals. Summary fields are
     * summed per kind and overall with addExact. An empty list, an unverified entry or more than
     * 500000 source characters in total raises an IOException.
     */
    private static List<TextBlock> buildPrintLines(String market, boolean deleted, List<OrderEntry> orders, boolean finalAmount) throws IOException, JSONException {
        if (orders.isEmpty()) throw new IOException("");
        List<TextBlock> result = new ArrayList<>();
        String title = marketTitle(market);
        addLine(result, "" + title + "", 38, 0xff16324e, true, 12);
        addLine(result, (deleted ? "\u5DF2\u5220\u9664\u8BB0\u5F55 \u00B7 " : "") + "" + orders.size() + "", 24, 0xff718398, false, 24);
        Map<String, long[]> stats = new LinkedHashMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
        long[] totals = new long[statKeys.length];
        int settledCount = 0;
        long sourceLength = 0;
        for (OrderEntry entry : orders) {
            // Entries that have not passed verifyOrders carry null summaries and are refused here.
            if (entry.playSummaries == null) throw mismatchError();
            JSONObject order = entry.order;
            sourceLength += order.optString("source").length();
            // The cap applies to the running total across orders, so it can trip partway through a
            // long list.
            if (sourceLength > 500000) {
                throw new IOException("\u539F\u6587\u8F83\u591A\uFF0C\u8BF7\u51CF\u5C11\u52FE\u9009\u8BA2\u5355\u540E\u751F\u6210\u56FE\u7247");
            }
            JSONObject settlement = order.optJSONObject("settlement");
            if (settlement != null) {
                settledCount += 1;
            }
            addLine(result, entry.index + ". " + title + "  " + formatTime(order.optString("createdAt")), 27, "".equals(market) ? 0xff088879 : 0xff1974e8, true, 8);
            addLine(result, MoneyFormatter.formatCents(order.getLong("totalCents")) + "" + order.optInt("itemCount") + "", 29, 0xffdc4660, true, 8);
            addSourceGroups(result, entry);
            addLine(result, (deleted ? "" : "") + (settlement == null ? "" : "") + formatBankerNet(order, finalAmount), 27, settlement == null ? 0xff718398 : colorForSignedCents(settlement.optLong("bankerNetCents"), finalAmount), true, 8);
            if (settlement != null) {
                addLine(result, formatDrawResult(settlement), 24, 0xff718398, false, 8);
            }
            JSONArray summaries = entry.playSummaries;
            // Per-group winner strings are built from the listed order's items and settlement
            // lines.
            List<String> winnerSummaries = buildWinnerSummaries(order, entry.sourceGroups);
            for (int s = 0; s < summaries.length(); s++) {
                JSONObject summary = summaries.getJSONObject(s);
                String kind = summary.getString("kind");
                if (!stats.containsKey(kind)) stats.put(kind, new long[statKeys.length]);
                // When kinds repeat across orders, the last label seen is the one used in the
                // totals section.
                labels.put(kind, summary.getString("label"));
                for (int keyIndex = 0; keyIndex < statKeys.length; keyIndex++) {
                    long value = summary.getLong(statKeys[keyIndex]);
                    stats.get(kind)[keyIndex] = Math.addExact(stats.get(kind)[keyIndex], value);
                    totals[keyIndex] = Math.addExact(totals[keyIndex], value);
                }
                // Per-kind lines appear only for settled orders; a winner string that starts with
                // the kind's label replaces the plain stake and return line.
                if (settlement != null) {
                    String detail = formatStakeReturn(labels.get(kind), summary.getLong("winningStakeCents"), summary.getLong("returnCents"));
                    for (String winner : winnerSummaries) if (winner.startsWith(labels.get(kind) + "")) {
                        detail = winner;
                        break;
                    }
                    addLine(result, detail, 26, summary.getLong("winningStakeCents") > 0 ? 0xffdc4660 : 0xff16324e, true, 8);
                }
            }
            // Each order ends with a separator rule.
            result.add(new TextBlock());
        }
        addLine(result, title + "", 34, "".equals(market) ? 0xff088879 : 0xff1974e8, true, 12);
        // Kinds print in first-seen order, each followed by a rule, and only when at least one
        // item was counted for them.
        for (String kind : stats.keySet()) {
            if (stats.get(kind)[7] > 0) {
                addGroupSummary(result, labels.get(kind), stats.get(kind), finalAmount);
                result.add(new TextBlock());
            }
        }
        addGroupSummary(result, "", totals, finalAmount);
        // Settled and unsettled order counts together add up to the number of orders.
        addLine(result, "" + settledCount + "" + (orders.size() - settledCount) + "", 25, 0xff718398, false, 8);
        addLine(result, "\u8F93\u8D62\u6309\u8BA2\u5355\u5DF2\u4FDD\u5B58\u7684\u7ED3\u7B97\u91D1\u989D\u663E\u793A\uFF08" + AmountFormat.modeLabel(finalAmount) + "", 23, 0xff718398, false, 25);
        return result;
    }

    /**
     * Without groups the whole source prints as one block. Otherwise each group gets a heading
     * with its total, a red winning amount when above zero, and its possibly highlighted source,
     * with rules between groups but not after the last.
     */
    private static void addSourceGroups(List<TextBlock> result, OrderEntry entry) throws JSONException {
        JSONArray groups = entry.sourceGroups;
        if (groups.length() == 0) {
            String source = entry.order.optString("source");
            addLine(result, source.isEmpty() ? "" : source, 26, 0xff16324e, false, 12);
            return;
        }
        for (int g = 0; g < groups.length(); g++) {
            JSONObject group = groups.getJSONObject(g);
            SpannableStringBuilder heading = new SpannableStringBuilder("" + (g + 1) + "" + MoneyFormatter.formatCents(group.getLong("totalCents")) + "");
            long winning = group.optLong("winningStakeCents");
            if (winning > 0) {
                int start = heading.length();
                heading.append("").append(MoneyFormatter.formatCents(winning)).append("");
                heading.setSpan(new ForegroundColorSpan(0xffdc4660), start, heading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            addLine(result, heading, 27, 0xff1974e8, true, 8);
            addLine(result, sourceWithHighlights(entry, group), 26, 0xff16324e, false, 12);
            if (g + 1 < groups.length()) result.add(new TextBlock());
        }
    }

    /**
     * Reads stats in statKeys order. Pending appears only when positive, and the settled figures
     * (winning, return, banker net, settled stake and rebate) only when some stake is settled;
     * otherwise a short neutral line fills the section.
     */
    private static void addGroupSummary(List<TextBlock> result, String label, long[] stats, boolean finalAmount) {
        addLine(result, label, 31, 0xff1974e8, true, 8);
        addLine(result, "" + MoneyFormatter.formatCents(stats[0]) + "", 28, 0xff16324e, true, 8);
        if (stats[1] > 0) {
            addLine(result, "" + MoneyFormatter.formatCents(stats[1]) + "", 25, 0xff718398, false, 8);
        }
        if (stats[2] > 0) {
            addLine(result, formatStakeReturn("", stats[3], stats[4]).trim(), 27, stats[3] > 0 ? 0xffdc4660 : 0xff16324e, true, 8);
            addLine(result, "\u5DF2\u7ED3\u7B97\u8F93\u8D62\uFF1A" + AmountFormat.formatAmount(stats[6], finalAmount, ""), 27, colorForSignedCents(stats[6], finalAmount), true, 8);
            addLine(result, "\u5DF2\u7ED3\u7B97\u6295\u6CE8\uFF1A" + MoneyFormatter.formatCents(stats[2]) + "" + MoneyFormatter.formatCents(stats[5]) + "", 23, 0xff718398, false, 12);
        } else {
            addLine(result, "", 24, 0xff718398, false, 12);
        }
    }

    /**
     * For each group with itemIndexes, sums winning stakes per kind over flagged lines, then per
     * kind joins the per-group sums with '+' and appends their total and the summed return. Wins
     * of 100 and 200 in two groups give "100+200=300" in formatted money. Bad indexes and missing
     * data are skipped rather than thrown, and a line without winningStakeCents counts its whole
     * item stake.
     */
    static List<String> buildWinnerSummaries(JSONObject order, JSONArray sourceGroups) {
        Map<String, List<Long>> stakes = new LinkedHashMap<>();
        Map<String, Long> returns = new LinkedHashMap<>();
        JSONArray items = order.optJSONArray("items");
        JSONObject settlement = order.optJSONObject("settlement");
        if (items == null || settlement == null) return new ArrayList<>();
        JSONArray lines = settlement.optJSONArray("lines");
        if (lines == null || lines.length() != items.length()) return new ArrayList<>();
        for (int s = 0; s < sourceGroups.length(); s++) {
            JSONArray indexes = sourceGroups.optJSONObject(s).optJSONArray("itemIndexes");
            if (indexes == null) continue;
            Map<String, Long> roundWins = new LinkedHashMap<>();
            for (int i = 0; i < indexes.length(); i++) {
                int index = indexes.optInt(i, -1);
                JSONObject item = items.optJSONObject(index), line = lines.optJSONObject(index);
                if (item == null || line == null || !line.optBoolean("")) continue;
                String kind = item.optString("kind");
                long win = line.optLong("winningStakeCents", item.optLong("stakeCents"));
                if (win > 0) {
                    // Kinds with zero winnings are left out, so returns holds a value for every
                    // kind that reaches stakes.
                    roundWins.put(kind, roundWins.getOrDefault(kind, 0L) + win);
                    returns.put(kind, returns.getOrDefault(kind, 0L) + line.optLong("returnCents"));
                }
            }
            for (String kind : roundWins.keySet()) {
                stakes.computeIfAbsent(kind, ignored -> new ArrayList<>()).add(roundWins.get(kind));
            }
        }
        List<String> result = new ArrayList<>();
        for (String kind : stakes.keySet()) {
            StringBuilder detail = new StringBuilder();
            long total = 0;
            for (long value : stakes.get(kind)) {
                if (detail.length() > 0) detail.append('+');
                detail.append(MoneyFormatter.formatCents(value));
                total += value;
            }
            result.add(LotteryFormatter.typeLabel(kind) + "" + detail + "=" + MoneyFormatter.formatCents(total) + "" + MoneyFormatter.formatCents(returns.get(kind)) + "");
        }
        return result;
    }

    /**
     * Supplies one ledger page per call; loadOrders enforces the paging fields it must return.
     */
    public interface PageSource {
        JSONObject loadPage(int page) throws IOException, NoSuchAlgorithmException, JSONException;
    }

    /**
     * Supplies one order record with its proposed source groups and play summaries, looked up by
     * the order's id.
     */
    public interface RecordSource {
        JSONObject fetchRecord(String id) throws IOException, NoSuchAlgorithmException, JSONException;
    }

    /**
     * Collects the ids of orders start..end, a 1-based inclusive range; start 2, end 4 takes list
     * positions 1 to 3. Insertion order is kept, and an invalid range raises an IOException.
     */
    public static Set<String> selectedSources(List<OrderEntry> orders, int start, int end) throws IOException, JSONException {
        if (start < 1 || end < start || end > orders.size()) {
            throw new IOException("\u8BF7\u8F93\u5165\u6709\u6548\u5E8F\u53F7\uFF0C\u5F53\u524D\u5171 " + orders.size() + "");
        }
        LinkedHashSet<String> sources = new LinkedHashSet<>();
        for (int index = start - 1; index < end; index++) {
            sources.add(orders.get(index).order.getString(""));
        }
        return sources;
    }

    /**
     * Keeps orders whose id was selected, in list order. If any selected id is no longer present,
     * the counts differ and the user is asked to refresh.
     */
    public static List<OrderEntry> filterSelected(List<OrderEntry> orders, Set<String> selectedSources) throws IOException, JSONException {
        if (selectedSources.isEmpty()) throw new IOException("\u8BF7\u5148\u52FE\u9009\u8981\u6253\u5370\u7684\u8BA2\u5355");
        List<OrderEntry> result = new ArrayList<>();
        for (OrderEntry order : orders) {
            if (selectedSources.contains(order.order.getString(""))) {
                result.add(order);
            }
        }
        if (result.size() != selectedSources.size()) throw new IOException("\u90E8\u5206\u8BA2\u5355\u5DF2\u53D8\u5316\uFF0C\u8BF7\u5237\u65B0\u540E\u91CD\u65B0\u52FE\u9009");
        return result;
    }

    /**
     * Renders the orders in reverse of the given order into a new PNG under outputDir and returns
     * the file. The height is a 40 px top margin plus every block's height, capped at 120000 px,
     * which is checked before any file is created. Any failure deletes the partial file, and
     * running out of memory becomes an IOException.
     */
    public static File exportPng(File outputDir, String market, boolean deleted, List<OrderEntry> orders, boolean finalAmount) throws IOException, JSONException {
        List<OrderEntry> chronological = new ArrayList<>(orders);
        Collections.reverse(chronological);
        List<TextBlock> blocks = buildPrintLines(market, deleted, chronological, finalAmount);
        String title = marketTitle(market);
        int height = 40;
        for (TextBlock block : blocks) {
            height = Math.addExact(height, block.height());
            if (height > 120000) {
                throw new IOException("\u56FE\u7247\u8FC7\u957F\uFF0C\u8BF7\u51CF\u5C11\u52FE\u9009\u8BA2\u5355\u540E\u751F\u6210");
            }
        }
        if (!outputDir.isDirectory() && !outputDir.mkdirs()) throw new IOException("");
        // A timestamp plus six characters of a random UUID keep repeated exports from overwriting
        // each other.
        File output = new File(outputDir, "" + title + "" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 6) + ".png");
        // Render in strips so that tall reports never need one huge bitmap
        try (PngWriter writer = new PngWriter(output, 960, height)) {
            // Each 1024-row strip redraws every block overlapping it. A height of 2500 gives
            // strips of 1024, 1024 and 452, and a block at y 1000 with height 60 is drawn in both
            // of the first two strips at offsets 1000 and -24.
            int stripHeight = 1024, written = 0;
            for (int top = 0; top < height; top += stripHeight) {
                int actualHeight = Math.min(stripHeight, height - top);
                Bitmap bitmap = Bitmap.createBitmap(960, actualHeight, Bitmap.Config.ARGB_8888);
                try {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(0xffffffff);
                    int y = 40;
                    for (TextBlock block : blocks) {
                        // The overlap test compares the block's full span with the strip's rows;
                        // blocks outside it are skipped but still advance y.
                        if (y + block.height() > top && y < top + actualHeight) {
                            canvas.save();
                            canvas.translate(40, y - top);
                            block.draw(canvas);
                            canvas.restore();
                        }
                        y += block.height();
                    }
                    writer.writeBitmap(bitmap);
                } finally {
                    // Each strip's bitmap is recycled before the next is made, so only one strip's
                    // pixels are held at a time.
                    bitmap.recycle();
                }
                written += actualHeight;
            }
            if (written != height) throw new IOException("\u56FE\u7247\u5199\u5165\u4E0D\u5B8C\u6574");
            return output;
        } catch (OutOfMemoryError error) {
            output.delete();
            throw new IOException("");
        } catch (Throwable error) {
            output.delete();
            throw error;
        }
    }

    // Streams RGB rows into a PNG file, splitting the compressed data into IDAT chunks
    private static final class PngWriter implements Closeable {
        /**
         * Buffered file stream that receives the header, every chunk and the trailer in order.
         */
        private final DataOutputStream output;
        /**
         * Compression level 6; released in close().
         */
        private final Deflater deflater = new Deflater(6);
        private final DeflaterOutputStream idatStream;
        private final int[] pixelRow;
        private final byte[] rowBuffer;
        private int rowCount;

        /**
         * Writes the header chunk with width and height, then sets up a deflate stream whose
         * output is buffered and emitted as an IDAT chunk each time at least 65536 bytes build up,
         * with the rest flushed on close.
         */
        PngWriter(File target, int width, int height) throws IOException {
            output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
            output.write(new byte[]{});
            java.io.ByteArrayOutputStream header = new java.io.ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width); headerData.writeInt(height);
            headerData.write(new byte[]{});
            writeChunk("", header.toByteArray());
            idatStream = new DeflaterOutputStream(new java.io.OutputStream() {
                private final java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                private void flushBuffer(boolean force) throws IOException {
                    if (buffer.size() >= 65536 || force && buffer.size() > 0) {
                        writeChunk("IDAT", buffer.toByteArray());
                        buffer.reset();
                    }
                }
                @Override public void write(int value) throws IOException { buffer.write(value); flushBuffer(false); }
                @Override public void write(byte[] data, int offset, int count) throws IOException { buffer.write(data, offset, count); flushBuffer(false); }
                @Override public void close() throws IOException { flushBuffer(true); }
            }, deflater, 32768);
            // One filter byte plus 3 bytes per pixel; the filter byte is never written and stays
            // 0, PNG filter type None.
            rowBuffer = new byte[1 + width * 3];
            pixelRow = new int[width];
        }

        /**
         * Rows must arrive top to bottom across calls, and the bitmap must be as wide as the
         * constructor width, since the pixel buffer is sized to it.
         */
        void writeBitmap(Bitmap bitmap) throws IOException {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(pixelRow, 0, pixelRow.length, 0, y, pixelRow.length, 1);
                for (int x = 0; x < pixelRow.length; x++) {
                    int color = pixelRow[x];
                    // Shifting out red, green and blue drops the alpha byte, so the image is
                    // stored as opaque RGB.
                    rowBuffer[1 + x * 3] = (byte) (color >> 16);
                    rowBuffer[2 + x * 3] = (byte) (color >> 8);
                    rowBuffer[3 + x * 3] = (byte) color;
                }
                idatStream.write(rowBuffer);
                rowCount++;
            }
        }

        /**
         * Finishing the deflate stream flushes the last IDAT before IEND is written; the deflater
         * and file are released even if either step fails.
         */
        @Override public void close() throws IOException {
            try {
                idatStream.close();
                writeChunk("IEND", new byte[0]);
            } finally {
                deflater.end();
                output.close();
            }
        }

        /**
         * Each chunk is its length, type, data and a CRC32 over type plus data; the cast keeps the
         * checksum's low 32 bits, which is all PNG stores.
         */
        private void writeChunk(String type, byte[] data) throws IOException {
            byte[] typeBytes = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            output.writeInt(data.length); output.write(typeBytes); output.write(data);
            java.util.zip.CRC32 checksum = new java.util.zip.CRC32();
            checksum.update(typeBytes); checksum.update(data);
            output.writeInt((int) checksum.getValue());
        }
    }
}
