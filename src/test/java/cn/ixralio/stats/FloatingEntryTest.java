/*
 * Covers the floating entry path. Switching it on in settings starts FloatingEntryService and
 * records the preference. The service adds a bubble window whose dragged position is restored when
 * a new service is created, and a tap on the bubble starts FloatingInboxActivity only while no
 * inbox is open. The inbox itself is checked for region choice and the tamper toast on parse.
 * RequestGate's id sequence is walked call by call.
 */
package cn.ixralio.stats;

import static cn.ixralio.stats.TestSupport.click;
import static cn.ixralio.stats.TestSupport.find;
import static cn.ixralio.stats.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.AssetIntegrityChecker;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingEntryTest {
    /**
     * The last view in the shadow window manager's list of added views is taken as the bubble.
     */
    private static View bubble(FloatingEntryService service) {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().get(windows.getViews().size() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        // Each event is dispatched through the view's normal touch path, so the bubble's own touch
        // handling receives it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Down and up at the same point with no move in between, so the bubble sees a tap rather than
     * a drag.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    @Test
    public void bubbleDragSavesItsPlaceAndATapOpensOneInbox() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, "设置");
        find(root, Switch.class, "悬浮录单").performClick();
        assertEquals(FloatingEntryService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(FloatingEntryPrefs.isEnabled(activity));

        ServiceController<FloatingEntryService> first = Robolectric.buildService(FloatingEntryService.class).create();
        View bubble = bubble(first.get());
        WindowManager.LayoutParams start = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int x = start.x, y = start.y;
        // The drag runs from 10,10 to 110,60, a shift of 100 in x and 50 in y, checked against the
        // starting layout position after the service is recreated.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, MotionEvent.ACTION_MOVE, 110, 60);
        touch(bubble, MotionEvent.ACTION_UP, 110, 60);
        // The first service is destroyed before a second is created, so the moved position must
        // come from what was saved, not from the old service object.
        first.destroy();
        ServiceController<FloatingEntryService> second = Robolectric.buildService(FloatingEntryService.class).create();
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) bubble(second.get()).getLayoutParams();
        assertEquals(x + 100, moved.x);
        assertEquals(y + 50, moved.y);

        tap(bubble(second.get()));
        Intent inbox = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FloatingInboxActivity.class.getName(), inbox.getComponent().getClassName());
        // Setting up the inbox activity makes it the open one, so the next tap on the bubble must
        // start nothing.
        ActivityController<FloatingInboxActivity> open = Robolectric.buildActivity(FloatingInboxActivity.class, inbox).setup();
        tap(bubble(second.get()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        open.destroy();
    }

    @Test
    public void inboxChoosesTheRegionAndShowsTheTamperMessage() throws Exception {
        ActivityController<FloatingInboxActivity> open = Robolectric.buildActivity(FloatingInboxActivity.class).setup();
        View root = open.get().getWindow().getDecorView();
        settle();
        String tamper = AssetIntegrityChecker.getTamperMessage();
        assertNotNull(find(root, TextView.class, tamper));
        // A second inbox created while the first is open finishes itself at once.
        assertTrue(Robolectric.buildActivity(FloatingInboxActivity.class).create().get().isFinishing());
        click(root, "选择");
        settle();
        // Item 1 of the region list is 香港, as the region label then shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNotNull(find(root, TextView.class, "地区: 香港:"));
        find(root, RecognitionInputView.class, null).inputField.setText("香港特码10元");
        // Clearing toasts first ensures the latest toast comes from the parse.
        ShadowToast.reset();
        click(root, "识别解析");
        settle();
        assertEquals(tamper, ShadowToast.getTextOfLatestToast());
        open.destroy();
    }

    @Test
    public void requestGateKeepsOneActiveAndOneQueued() {
        Object owner = new Object();
        RequestGate gate = new RequestGate();
        // Beginning with seed 0 returns 1, and before anything is queued the following nextId
        // calls are expected to yield -1, 1, -1 and 0 in that order.
        assertEquals(1, gate.begin(owner, 0));
        assertEquals(-1, gate.nextId());
        assertEquals(1, gate.nextId());
        assertEquals(-1, gate.nextId());
        assertEquals(0, gate.nextId());
        gate.markQueued(owner);
        // After queueing, only the active id 1 settles; id 2 is refused.
        assertTrue(!gate.settleIfActive(2) && gate.settleIfActive(1));
        gate.finish(owner);
        assertEquals(2, gate.nextId());
        gate.release(owner);
        gate.markQueued(owner);
        gate.settle(2);
        assertEquals(3, gate.nextId());
        // After the release, settling id 2 and reading 3, beginning again with seed 9 returns -1.
        assertEquals(-1, gate.begin(owner, 9));

        RequestGate seeded = new RequestGate();
        // A gate begun with seed 5 returns 1, then -1, then 6, so later ids count on from the
        // seed.
        assertEquals(1, seeded.begin(owner, 5));
        assertEquals(-1, seeded.nextId());
        assertEquals(6, seeded.nextId());
    }
}
