package cn.ixralio.stats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Gathers the per-book settlement reports of one settlement run into a single report. */
final class SettlementReportCollector {
    private final JSONArray reports = new JSONArray();

    /** Empty reports are left out; kept ones are tagged with their book. */
    void add(JSONObject entryReport, String bookId, String bookName) throws JSONException {
        if (entryReport.length() == 0) return;
        reports.put(new JSONObject(entryReport.toString()).put("bookId", bookId).put("bookName", bookName));
    }

    /** Null when no book reported; otherwise the kept reports with their html parts set in the template. */
    JSONObject build(String template) throws JSONException {
        if (reports.length() == 0) return null;
        StringBuilder parts = new StringBuilder();
        for (int i = 0; i < reports.length(); i++) parts.append(reports.getJSONObject(i).optString("html"));
        int end = template.lastIndexOf("</body>");
        String html = end < 0 ? template + parts : template.substring(0, end) + parts + template.substring(end);
        return new JSONObject().put("reports", reports).put("html", html);
    }
}
