/*
 * Turns recognition text and parser output into display data. Keyword spans come from scanning the
 * text for every region name and then every play name, each occurrence becoming a start/end/color
 * object. buildPresentation adds the parser's repair targets to these spans, while buildSpans
 * gives each span a light background instead. build is separate: it copies parsed rows into
 * display rows and groups them into sections by index.
 */
package app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录单框的关键字着色与解析结果的展示数据。
 */
public abstract class PresentationBuilder {
    /**
     * Scanned before the play names, so region spans come first in the array.
     */
    private static final String[] regionNames = {"澳门", "香港"};

    /**
     * Region and play names, plus the repair targets of a parser result for this text. Spans
     * always lie inside the text.
     */
    public static JSONArray buildPresentation(String text, JSONObject options, JSONObject parser,
                                              JSONObject presentation) throws JSONException {
        JSONArray spans = keywordSpans(text, false);
        JSONArray targets = parser == null ? null : parser.optJSONArray("repairTargets");
        for (int i = 0; targets != null && i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
            // A missing target or key falls back to -1, which fails the range check below.
            int start = target == null ? -1 : target.optInt("start", -1), end = target == null ? -1 : target.optInt("end", -1);
            // Only a non-empty range inside the text is kept; start 2 with end 2, or an end past
            // text.length(), is dropped.
            if (start >= 0 && end > start && end <= text.length()) {
                spans.put(new JSONObject().put("start", start).put("end", end).put("color", -2345659));
            }
        }
        return spans;
    }

    /** The keyword spans, each with a light background. */
    public static JSONArray buildSpans(String text, JSONObject options) throws JSONException {
        return keywordSpans(text, true);
    }

    private static JSONArray keywordSpans(String text, boolean background) throws JSONException {
        JSONArray spans = new JSONArray();
        // The play list is every LotteryFormatter label with 特码 appended last.
        String[] plays = new String[LotteryFormatter.typeLabels.length + 1];
        System.arraycopy(LotteryFormatter.typeLabels, 0, plays, 0, LotteryFormatter.typeLabels.length);
        plays[plays.length - 1] = "特码";
        for (String[] names : new String[][]{regionNames, plays}) {
            boolean region = names == regionNames;
            for (String name : names) {
                // The search restarts at the end of each match, so repeats of one name never
                // overlap: in 澳门澳门 the name 澳门 gives spans 0–2 and 2–4.
                for (int at = text.indexOf(name); at >= 0; at = text.indexOf(name, at + name.length())) {
                    JSONObject span = new JSONObject().put("start", at).put("end", at + name.length())
                            .put("color", region ? -16755235 : -15294331);
                    if (background) span.put("backgroundColor", region ? 0xFFE3EEFF : 0xFFE2F5EC);
                    spans.put(span);
                }
            }
        }
        return spans;
    }

    /** The rows and sections that RecognitionInputView shows for a parse. */
    public static JSONObject build(JSONObject parserResult, JSONObject qssSettings) throws JSONException {
        JSONArray displayRows = parserResult.optJSONArray("displayRows");
        JSONArray rows = new JSONArray(), sections = new JSONArray();
        for (int i = 0; displayRows != null && i < displayRows.length(); i++) {
            JSONObject source = displayRows.optJSONObject(i);
            if (source == null) continue;
            int section = source.optInt("sectionIndex", 0);
            String region = source.optString("region");
            rows.put(new JSONObject().put("sectionIndex", section).put("region", region)
                    .put("kind", source.optBoolean("isError") ? "error" : "normal").put("text", source.optString("text")));
            // Pads sections with empty-region entries up to this index, so a first row with
            // sectionIndex 2 creates sections 0, 1 and 2.
            for (int s = sections.length(); s <= section; s++) sections.put(new JSONObject().put("region", ""));
            // The first non-empty region seen for a section names it; later rows cannot change it.
            if (sections.getJSONObject(section).optString("region").isEmpty()) sections.getJSONObject(section).put("region", region);
        }
        JSONObject presentation = new JSONObject().put("rows", rows).put("sections", sections);
        if (parserResult.has("equation")) presentation.put("equation", parserResult.optString("equation"));
        return presentation;
    }
}
