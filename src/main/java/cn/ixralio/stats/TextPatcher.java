/*
 * Applies JSON replacements to raw text after checking that each still matches, and works out the
 * changed span of a single replacement. When includeEchoes is true, each additionalRanges entry
 * reuses its replacement's texts. Ranges are checked, sorted by start and stripped of exact
 * repeats. Overlapping ranges are refused, and the rest are spliced from the last one back.
 * Offsets are UTF-16 indexes that may not fall inside a surrogate pair.
 */
package cn.ixralio.stats;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class TextPatcher {
    /**
     * Returns true for indexes 0..length that do not sit between a high and a low surrogate; with
     * an emoji at 0..2, index 1 is false.
     */
    private static boolean isBoundary(String value, int index) {
        return index >= 0 && index <= value.length()
                && (index <= 0 || index >= value.length()
                || !Character.isHighSurrogate(value.charAt(index - 1))
                || !Character.isLowSurrogate(value.charAt(index)));
    }

    private static void addReplacement(
        List<JSONObject> output,
        String raw,
        int start,
        int end,
        String original,
        String value
    ) throws JSONException {
        // Refuses a reversed range, a split surrogate pair, or raw text that no longer holds
        // original at that spot. The boundary checks run first, so substring never sees an
        // out-of-range index.
        if (end < start
            || !isBoundary(raw, start) || !isBoundary(raw, end)
            || !raw.substring(start, end).equals(original)) {
            throw new IllegalStateException("原文已变化，请重新解析后再修复");
        }
        // The new text must be well-formed UTF-16: every high surrogate is followed by a low one,
        // and no low surrogate stands alone.
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (Character.isHighSurrogate(ch)) {
                index++;
                if (index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) {
                    throw new IllegalArgumentException("修改文字包含无效字符");
                }
            } else if (Character.isLowSurrogate(ch)) {
                throw new IllegalArgumentException("修改文字包含无效字符");
            }
        }
        output.add(new JSONObject()
            .put("start", start)
            .put("end", end)
            .put("replacement", value));
    }

    // Changed range, offset from "start" in the replacement text's coordinates; null if nothing changed.
    static int[] diffRange(JSONObject replacement) {
        String original = replacement.optString("original");
        String value = replacement.optString("replacement");
        if (original.equals(value)) return null;
        // Shared prefix, backed off until it is a boundary in both strings.
        int prefix = 0;
        int limit = Math.min(original.length(), value.length());
        while (prefix < limit && original.charAt(prefix) == value.charAt(prefix)) prefix++;
        while (prefix > 0 && (!isBoundary(original, prefix) || !isBoundary(value, prefix))) prefix--;
        int suffix = 0;
        // The suffix is capped so it never overlaps the prefix in either string. For example,
        // "abc" to "ac" gives prefix 1 and suffix 1, so the range is [start+1, start+1].
        while (suffix < original.length() - prefix
            && suffix < value.length() - prefix
            && original.charAt(original.length() - 1 - suffix)
            == value.charAt(value.length() - 1 - suffix)) {
            suffix++;
        }
        while (suffix > 0 && !isBoundary(value, value.length() - suffix)) suffix--;
        return new int[] {
            replacement.optInt("start") + prefix,
            replacement.optInt("start") + value.length() - suffix
        };
    }

    static String applyReplacements(
        String raw,
        JSONArray replacements,
        boolean includeEchoes
    ) throws JSONException {
        ArrayList<JSONObject> ranges = new ArrayList<>();
        for (int i = 0; i < replacements.length(); i++) {
            JSONObject replacement = replacements.getJSONObject(i);
            String original = replacement.getString("original");
            String value = replacement.getString("replacement");
            addReplacement(
                ranges,
                raw,
                replacement.getInt("start"),
                replacement.getInt("end"),
                original,
                value
            );
            JSONArray otherRanges = replacement.optJSONArray("additionalRanges");
            if (includeEchoes && otherRanges != null) {
                for (int j = 0; j < otherRanges.length(); j++) {
                    JSONObject range = otherRanges.getJSONObject(j);
                    addReplacement(
                        ranges,
                        raw,
                        range.getInt("start"),
                        range.getInt("end"),
                        original,
                        value
                    );
                }
            }
        }
        // List.sort is stable, so ranges with the same start keep their input order.
        ranges.sort(TextPatcher::compareByStart);
        ArrayList<JSONObject> compatible = new ArrayList<>();
        int lastEnd = -1;
        for (JSONObject range : ranges) {
            int start = range.getInt("start");
            JSONObject last = compatible.isEmpty()
                ? null
                : compatible.get(compatible.size() - 1);
            // An exact repeat of the last kept range is dropped even if its replacement text
            // differs; the first one wins.
            if (last != null
                && start == last.optInt("start")
                && range.optInt("end") == last.optInt("end")) {
                continue;
            }
            // Touching ranges pass, but [2,5] followed by [4,6] throws.
            if (start < lastEnd) {
                throw new IllegalStateException("修复位置重叠，请逐项选择");
            }
            compatible.add(range);
            lastEnd = range.getInt("end");
        }
        StringBuilder builder = new StringBuilder(raw);
        // Splicing from the end leaves the offsets of earlier ranges unchanged.
        for (int i = compatible.size() - 1; i >= 0; i--) {
            JSONObject range = compatible.get(i);
            builder.replace(
                range.getInt("start"),
                range.getInt("end"),
                range.getString("replacement")
            );
        }
        // The length limit is checked on the result, after all replacements are applied.
        if (builder.length() > 20000) throw new IllegalArgumentException("修改后超过20,000字，请分段录入");
        return builder.toString();
    }

    private static int compareByStart(JSONObject left, JSONObject right) {
        return Integer.compare(left.optInt("start"), right.optInt("start"));
    }
}
