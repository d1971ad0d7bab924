/*
 * Exercises the entry-side views and helpers. It covers keyword colouring and the fix-all repair
 * in RecognitionInputView, the help dialog, and the spans and rows produced by
 * PresentationBuilder. It also covers the sign and label rules of AmountFormat and row wrapping in
 * OddsSettingsView.FlowLayout. The activity-based cases build MainActivity and call settle before
 * reading the UI, while the builder, format and layout cases call the classes directly with no
 * activity.
 */
package cn.ixralio.stats;

import static cn.ixralio.stats.TestSupport.click;
import static cn.ixralio.stats.TestSupport.find;
import static cn.ixralio.stats.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.AmountFormat;
import app.PresentationBuilder;

import android.os.Looper;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EntryViewTest {
    /**
     * Returns the colour of a ForegroundColorSpan that covers exactly start to end, ignoring spans
     * that only overlap the range; 0 means no such span, and the polling loop below treats it that
     * way.
     */
    private static int colorAt(Editable text, int start, int end) {
        for (ForegroundColorSpan span : text.getSpans(start, end, ForegroundColorSpan.class)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == end) return span.getForegroundColor();
        }
        return 0;
    }

    @Test
    public void typedTextGetsKeywordColours() throws Exception {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        settle();
        RecognitionInputView entry = find(root, RecognitionInputView.class, null);
        entry.inputField.setText("澳门平肖10元");
        Editable text = entry.inputField.getText();
        // Colouring is not applied at once, so this polls up to 100 times with 20 ms sleeps, about
        // two seconds in all, settling between tries and stopping as soon as the first two
        // characters carry a colour.
        for (int wait = 0; wait < 100 && colorAt(text, 0, 2) == 0; wait++) {
            Thread.sleep(20);
            settle();
        }
        // The first two characters and the next two must each carry their own exact span, and the
        // two expected values differ.
        assertEquals(-16755235, colorAt(text, 0, 2));
        assertEquals(-15294331, colorAt(text, 2, 4));
        // No tool button is set, so no tool bar shows.
        assertNull(find(root, OddsSettingsView.FlowLayout.class, null));
    }

    @Test
    public void helpOpensTheInputGuide() throws Exception {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        find(root, RecognitionInputView.class, null).inputField.setText("香港");
        settle();
        click(root, "说明");
        // Draining the main looper lets the help dialog finish showing before its state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "输入说明"));
    }

    @Test
    public void fixAllAppliesARepairWhoseEchoRepeatsItsOwnRange() throws Exception {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        settle();
        RecognitionInputView entry = find(root, RecognitionInputView.class, null);
        String text = "澳门12,34 5元";
        entry.inputField.setText(text);
        // In "澳门12,34 5元" the space sits at index 7, after seven characters, and the repair swaps
        // it for "各" while additionalRanges repeats the same 7 to 8 range; the expected text shows
        // the swap happens once.
        JSONObject repair = new JSONObject().put("start", 7).put("end", 8).put("original", " ").put("replacement", "各")
                .put("additionalRanges", new JSONArray().put(new JSONObject().put("start", 7).put("end", 8)));
        // The result is marked invalid, with one repair candidate and a parser error of type
        // missing_ge; the third argument is false, and clicking the fix-all button afterwards is
        // expected to apply the candidate.
        entry.showResult(text, new JSONObject().put("valid", false).put("repairCandidates", new JSONArray().put(repair))
                .put("parserResult", new JSONObject().put("results", new JSONArray().put(new JSONObject()
                        .put("invalidNumberInfo", new JSONObject().put("errorType", "missing_ge"))))), false);
        click(root, "一键修复");
        assertEquals("澳门12,34各5元", entry.inputField.getText().toString());
    }

    @Test
    public void presentationColoursRepairTargetsInsideTheText() throws Exception {
        String text = "澳门12各5元";
        // The text is 7 characters long, so the second target, 5 to 40, runs past its end; the
        // loop below requires every span to end within the text.
        JSONObject parser = new JSONObject().put("repairTargets", new JSONArray()
                .put(new JSONObject().put("start", 2).put("end", 4))
                .put(new JSONObject().put("start", 5).put("end", 40)));
        JSONArray spans = PresentationBuilder.buildPresentation(text, new JSONObject(), parser, null);
        boolean repair = false;
        for (int i = 0; i < spans.length(); i++) {
            JSONObject span = spans.getJSONObject(i);
            assertTrue(span.getInt("end") <= text.length());
            // At least one span must cover exactly indexes 2 to 4, the "12", with this colour
            // value.
            repair |= span.getInt("start") == 2 && span.getInt("end") == 4 && span.getInt("color") == -2345659;
        }
        assertTrue(repair);
        // build reads displayRows: the row flagged isError becomes kind "error" and the unflagged
        // row does not, each row's region is carried into sections by sectionIndex, and with no
        // equation in the input no "equation" key appears.
        JSONObject shown = PresentationBuilder.build(new JSONObject().put("displayRows", new JSONArray()
                .put(new JSONObject().put("sectionIndex", 0).put("region", "澳门").put("text", "12各5元"))
                .put(new JSONObject().put("sectionIndex", 1).put("region", "香港").put("isError", true).put("text", "x"))),
                new JSONObject());
        assertFalse("error".equals(shown.getJSONArray("rows").getJSONObject(0).getString("kind")));
        assertEquals("error", shown.getJSONArray("rows").getJSONObject(1).getString("kind"));
        assertEquals("香港", shown.getJSONArray("sections").getJSONObject(1).getString("region"));
        assertFalse(shown.has("equation"));
    }

    @Test
    public void amountSignFollowsTheSideShown() {
        // The amount appears to be in hundredths: 1050 prints as 10.5 with its trailing zero
        // dropped, false gives a plus sign and true a minus, while zero prints bare and an empty
        // unit adds nothing.
        assertEquals("+10.5元", AmountFormat.formatAmount(1050, false, "元"));
        assertEquals("-10.5元", AmountFormat.formatAmount(1050, true, "元"));
        assertEquals("0", AmountFormat.formatAmount(0, true, ""));
        assertEquals("客户输赢", AmountFormat.modeLabel(true));
        assertEquals("庄家输赢", AmountFormat.modeLabel(false));
    }

    @Test
    public void flowLayoutWrapsChildrenIntoRows() {
        OddsSettingsView.FlowLayout layout = new OddsSettingsView.FlowLayout(RuntimeEnvironment.getApplication());
        // Three 40-wide children in a 100-wide layout: the first two fill 80, the third would
        // reach 120, so it wraps to left 0 and top 10, and the measured height is two 10-high
        // rows, 20.
        for (int i = 0; i < 3; i++) layout.addView(new View(layout.getContext()), new android.view.ViewGroup.LayoutParams(40, 10));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 100, layout.getMeasuredHeight());
        assertEquals(20, layout.getMeasuredHeight());
        assertEquals(40, layout.getChildAt(1).getLeft());
        assertEquals(0, layout.getChildAt(2).getLeft());
        assertEquals(10, layout.getChildAt(2).getTop());
    }
}
