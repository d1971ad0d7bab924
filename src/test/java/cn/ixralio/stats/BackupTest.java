/*
 * Drives the backup action of MainActivity from the settings screen through to the written file.
 * With no ledger file, tapping the backup entry only shows a toast and opens no picker. Once a
 * ledger file exists, the same tap starts an ACTION_CREATE_DOCUMENT request. Answering that
 * request with a content URI whose output stream is captured in memory shows the ledger bytes are
 * copied unchanged, followed by a confirmation toast.
 */
package cn.ixralio.stats;

import static cn.ixralio.stats.TestSupport.click;
import static cn.ixralio.stats.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Alone in its class: the JVM's one LedgerBridge must read this test's files. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Test
    public void backupWritesTheLedgerToTheChosenDocument() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        settle();
        click(root, "设置");
        click(root, "备份账本");
        settle();
        assertEquals("本机暂无已有账本可备份", ShadowToast.getTextOfLatestToast());
        // With nothing to back up, no document picker may be launched, so the queue of for-result
        // requests must stay empty.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The file name matches the one the ledger bridge reads in LedgerStorageTest, and the
        // empty record list is the smallest body that can be compared byte for byte.
        Files.write(new File(activity.getFilesDir(), "ixralio.ledger.v1.json").toPath(),
                "{\"records\":[]}".getBytes(StandardCharsets.UTF_8));
        click(root, "备份账本");
        settle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, chooser.intent.getAction());
        Uri document = Uri.parse("content://documents/backup.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The stream is registered before the result is delivered, so the activity's write lands
        // in this buffer rather than in a provider.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(document));
        settle();
        assertEquals("{\"records\":[]}", written.toString("UTF-8"));
        assertEquals("账本已备份", ShadowToast.getTextOfLatestToast());
    }
}
