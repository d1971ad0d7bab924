/*
 * Runs as a foreground service that puts a round bubble over other apps. onCreate starts the
 * foreground notification, builds the bubble and adds it to the window manager at the saved
 * position. The touch handler then moves the bubble through the shared layout params. A release
 * after a drag saves the position; a release without one opens FloatingInboxActivity unless the
 * clipboard claim is already held. onDestroy removes the bubble.
 */
package cn.ixralio.stats;

import app.ClipboardWatcher;
import app.NotificationBuilderFactory;
import app.NotificationChannelFactory;
import app.StrokeIconDrawable;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/** Keeps a draggable bubble over other apps; a tap opens the floating inbox. */
public final class FloatingEntryService extends Service {
    private WindowManager windowManager;
    private ImageView bubble;
    private WindowManager.LayoutParams params;
    /**
     * Raw pointer and window position at ACTION_DOWN; each move is measured from these, not from
     * the previous move.
     */
    private float downRawX, downRawY;
    private int downX, downY;
    private boolean dragging;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MainActivity starts this service with startForegroundService on Android O and later, so
        // the foreground notification goes up before any other setup.
        startForeground(1, buildNotification());
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(52 * density);
        bubble = new ImageView(this);
        bubble.setImageDrawable(new StrokeIconDrawable(1, 0xFFFFFFFF, density));
        bubble.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF1974E8);
        bubble.setBackground(circle);
        bubble.setContentDescription("悬浮录单");
        bubble.setOnTouchListener(this::onBubbleTouch);
        // Android O and later need TYPE_APPLICATION_OVERLAY for an overlay window, and older
        // releases use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        params = new WindowManager.LayoutParams(size, size, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = FloatingEntryPrefs.getSavedX(this, 0);
        // Without a saved position the bubble starts at the left edge, three bubble heights down:
        // at density 2, size is 104 and y is 312.
        params.y = FloatingEntryPrefs.getSavedY(this, size * 3);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(bubble, params);
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before the builder is given its id.
            getSystemService(NotificationManager.class).createNotificationChannel(NotificationChannelFactory
                    .createChannel("floating-entry", "悬浮录单", NotificationManager.IMPORTANCE_LOW));
            builder = NotificationBuilderFactory.createBuilder(this, "floating-entry");
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_edit).setContentTitle("悬浮录单已开启")
                .setContentText("点击悬浮按钮即可录单").setOngoing(true).build();
    }

    /** A move past the touch slop drags and saves the position on release; anything else is a tap. */
    private boolean onBubbleTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round(event.getRawX() - downRawX), dy = Math.round(event.getRawY() - downRawY);
                int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                // Until a move passes the slop, the gesture may still be a tap. With a slop of 16,
                // a 10-pixel move keeps it a tap and a 20-pixel move starts a drag; after that,
                // moves follow the finger even back inside the slop.
                if (!dragging && Math.abs(dx) <= slop && Math.abs(dy) <= slop) return true;
                dragging = true;
                params.x = downX + dx;
                params.y = downY + dy;
                windowManager.updateViewLayout(bubble, params);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) FloatingEntryPrefs.saveFloatingPosition(this, params.x, params.y);
                else if (!ClipboardWatcher.isClaimed()) {
                    startActivity(new Intent(this, FloatingInboxActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroy() {
        if (bubble != null) windowManager.removeView(bubble);
        super.onDestroy();
    }
}
