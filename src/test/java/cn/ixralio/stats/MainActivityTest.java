/*
 * Runs MainActivity's screens in a setup where the integrity check reports tampering. Startup
 * shows the tamper text together with a dialog that offers backup. Paste, parse, image capture,
 * statistics, orders and licence entry each end in the tamper toast or leave the activity's state
 * unchanged. The last two cases build the risk panel bridge and the report-row click by hand,
 * checking their revision guards against activity.currentView.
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

import app.AssetIntegrityChecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TAMPER = AssetIntegrityChecker.getTamperMessage();
    private MainActivity activity;
    private View root;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // Settling before each case lets the startup work, including the tamper dialog, finish
        // first.
        settle();
    }

    private void clickAndSettle(String text) throws Exception {
        // Toasts are reset before the click, so only a toast raised by this click can satisfy the
        // following assertion.
        ShadowToast.reset();
        click(root, text);
        settle();
    }

    @Test
    public void startShowsTheTamperMessage() {
        assertNotNull(find(root, TextView.class, TAMPER));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(TAMPER, shadowOf(dialog).getMessage().toString());
        assertEquals("备份账本", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(activity.isReady());
    }

    @Test
    public void entryPastesParsesAndClears() throws Exception {
        RecognitionInputView entry = find(root, RecognitionInputView.class, null);
        // The clipboard is set through the activity's own manager, which the paste button reads.
        activity.clipboardManager.setPrimaryClip(ClipData.newPlainText("", "香港特码10元"));
        click(root, "粘贴");
        assertEquals("香港特码10元", entry.getInputText());
        clickAndSettle("识别解析");
        assertEquals(TAMPER, ShadowToast.getTextOfLatestToast());
        click(root, "清空");
        assertEquals("", entry.getInputText());
    }

    @Test
    public void imageRecognitionCapturesIntoAnEmptyFileThenEndsInTheTamperMessage() throws Exception {
        click(root, "图片识别");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture request carries an output URI whose file already exists and is still empty
        // before any camera writes to it.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (ParcelFileDescriptor file = activity.getContentResolver().openFileDescriptor(output, "rw")) {
            assertEquals(0, file.getStatSize());
        }
        ShadowToast.reset();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(TAMPER, ShadowToast.getTextOfLatestToast());

        click(root, "图片识别");
        capture = shadowOf(activity).getNextStartedActivityForResult();
        output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ShadowToast.reset();
        // A cancelled capture shows no toast, and its file under the cache's vision-camera folder,
        // named by the URI's last segment, is removed.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(new File(activity.getCacheDir(), "vision-camera/" + output.getLastPathSegment()).exists());
    }

    @Test
    public void totalBookAndRiskPanelEndInTheTamperMessage() throws Exception {
        click(root, "统计");
        // The statistics header reads that no ledger is loaded, the region is 澳门 and the scope is
        // the current book.
        assertNotNull(find(root, TextView.class, "未载入账本 · 澳门 · 当前账本"));
        clickAndSettle("总账");
        assertEquals(TAMPER, ShadowToast.getTextOfLatestToast());
        // After the refusal the activity leaves total mode off, and after the risk panel's refusal
        // no operation is left running.
        assertFalse(activity.totalMode);
        clickAndSettle("风控");
        assertEquals(TAMPER, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.opRunning);
    }

    @Test
    public void ordersLoadEndsInTheTamperMessage() throws Exception {
        clickAndSettle("订单");
        assertEquals(TAMPER, ShadowToast.getTextOfLatestToast());
        clickAndSettle("查看已删除");
        assertEquals(TAMPER, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authorizationRefusesAnEmptyLicenceThenShowsTheTamperMessage() throws Exception {
        click(root, "设置");
        click(root, "授权");
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowToast.reset();
        // An empty licence only shows a prompt toast and keeps the dialog open; after text is
        // entered, the refusal also keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请先粘贴授权码", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), EditText.class, "").setText("bm90IGEgbGljZW5jZQ==");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(TAMPER, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void riskPanelRefusesASendOnceLedgerOrAuthorizationChanged() throws Exception {
        // The bridge is built with book default at revision 3, matching currentView, so it starts
        // out current.
        activity.currentView = new JSONObject().put("bookId", "default").put("bookRevision", 3);
        WebView page = new WebView(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(page).setNegativeButton("关闭", null).show();
        boolean[] running = new boolean[1];
        RiskPanelBridge bridge = new RiskPanelBridge(activity, dialog, activity.sessionCounter, false, "default", 3,
                "澳门", running, dialog.getButton(DialogInterface.BUTTON_NEGATIVE), page, new long[1], new long[1],
                "基础账本", new String[]{""});
        assertTrue(bridge.isStateCurrent());
        // Even while current, a history request ends with the changed-ledger-or-authorization
        // message in the page, and neither the bridge's running flag nor the activity's stays set.
        bridge.send("{\"op\":\"history\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("账本或授权已变化，请重新打开风控"));
        assertFalse(running[0] || activity.opRunning);
        // Raising the revision to 4 makes the bridge's state stale.
        activity.currentView.put("bookRevision", 4);
        assertFalse(bridge.isStateCurrent());
    }

    @Test
    public void reportClickRefusesARowOfAnOlderRevision() throws Exception {
        activity.currentView = new JSONObject().put("bookRevision", 5);
        TextView row = new TextView(activity);
        // A row stamped with revision 4 is refused against the current revision 5 with a toast,
        // and the row gets no background.
        MainActivity.handleReportClick(activity, 0, "1.", "order-1", 4, 0, new JSONObject(), row);
        assertEquals("账本已变化，请重新载入订单", ShadowToast.getTextOfLatestToast());
        assertTrue(row.getBackground() == null);
        // With matching revisions, the first click sets the highlight colour 0xFFE3EEFF and a
        // second click on the same row sets the colour to 0.
        MainActivity.handleReportClick(activity, 0, "1.", "order-1", 5, 0, new JSONObject(), row);
        assertEquals(0xFFE3EEFF, ((ColorDrawable) row.getBackground()).getColor());
        MainActivity.handleReportClick(activity, 0, "1.", "order-1", 5, 0, new JSONObject(), row);
        assertEquals(0, ((ColorDrawable) row.getBackground()).getColor());
    }
}
