/*
 * Replaces EditText's own touch handling with vertical drag and fling scrolling of the text
 * layout. Taps and long presses go to the base EditText only when the touch did not scroll.
 * ACTION_DOWN stores a copy of the event and starts a velocity tracker and a delayed long-press
 * check. A move past the touch slop turns the touch into a drag, and ACTION_UP then flings,
 * replays the tap or does nothing. lockScrollUntilDrawn pins the scroll position through scrollTo
 * and bringPointIntoView until the next draw, and touchSequence lets only the latest lock be
 * released.
 */
package app;

/**
 * EditText 应用文字层滚动的抽象定义。
 */
public abstract class ScrollableEditText extends android.widget.EditText
{
	private final android.widget.OverScroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	/**
	 * Kept in a field so removeCallbacks gets the same instance that postDelayed scheduled.
	 */
	private final Runnable longPressRunnable = this::performDeferredLongPress;

	/**
	 * Copy of the ACTION_DOWN event, recycled in cancelTouchTracking. A non-null value means a
	 * touch is being tracked.
	 */
	private android.view.MotionEvent downEvent;
	private android.view.VelocityTracker velocityTracker;
	private float downX;
	private float downY;
	private float lastY;
	private boolean dragging;
	private boolean longPressHandled;
	/**
	 * True when the down arrived during a fling. That touch only stops the fling and is treated as
	 * neither a tap nor a long press.
	 */
	private boolean wasFlinging;
	// 临时锁定滚动位置，直到下一次绘制之后。
	private boolean scrollLocked;
	private int lockedScrollX;
	private int lockedScrollY;
	/**
	 * Raised on every down and every lock, so a listener from an older lock can see it has been
	 * superseded.
	 */
	private int touchSequence;

	public ScrollableEditText(android.content.Context context)
	{
		super(context);
		scroller = new android.widget.OverScroller(context);
		android.view.ViewConfiguration configuration = android.view.ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	private void performDeferredLongPress()
	{
		// 文字仍在滚动或动画未结束时不应弹出菜单。
		if (downEvent == null || dragging || wasFlinging || !isAttachedToWindow())
			return;
		longPressHandled = true;
		// Replays the stored down event into the base EditText so it has the press position before
		// the long click is performed.
		super.onTouchEvent(downEvent);
		performLongClick();
	}

	private int getMaxScrollY()
	{
		android.text.Layout layout = getLayout();
		if (layout == null)
			return 0;
		int visibleHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// Layout height minus the area inside compound padding. 2000-pixel text in a 600-pixel
		// view with 50 padding on each side gives 1500, and text shorter than the view gives 0.
		return Math.max(0, layout.getHeight() - visibleHeight);
	}

	private void cancelTouchTracking()
	{
		removeCallbacks(longPressRunnable);
		if (downEvent != null)
		{
			downEvent.recycle();
			downEvent = null;
		}
		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	@Override
	public boolean bringPointIntoView(int offset)
	{
		if (scrollLocked)
			return false;
		return super.bringPointIntoView(offset);
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			// Clamps each fling step to the current scroll range.
			int targetY = Math.max(0, Math.min(getMaxScrollY(), scroller.getCurrY()));
			scrollTo(0, targetY);
			awakenScrollBars();
			postInvalidateOnAnimation();
		}
		else
			super.computeScroll();
	}

	public boolean isScrolling()
	{
		return dragging || wasFlinging;
	}

	public boolean isTouchActive()
	{
		return downEvent != null || !scroller.isFinished();
	}

	public void lockScrollUntilDrawn()
	{
		scroller.abortAnimation();
		lockedScrollX = getScrollX();
		lockedScrollY = getScrollY();
		scrollLocked = true;
		// The incremented value identifies this lock. A later down or lock raises touchSequence,
		// so this listener can no longer clear scrollLocked.
		final int currentTouchSequence = ++touchSequence;
		final android.view.ViewTreeObserver observer = getViewTreeObserver();
		observer.addOnDrawListener(new android.view.ViewTreeObserver.OnDrawListener()
		{
			private void onDrawSettled(android.view.ViewTreeObserver owner, int currentSequence)
			{
				if (owner.isAlive())
					owner.removeOnDrawListener(this);
				// 使用最新一次触摸序列号，避免旧观察器释放新的一次锁定。
				if (currentSequence == touchSequence)
					scrollLocked = false;
			}

			@Override
			public void onDraw()
			{
				// 延后到绘制回调之外再移除监听。
				post(() -> onDrawSettled(observer, currentTouchSequence));
			}
		});
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		cancelTouchTracking();
		scroller.abortAnimation();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event)
	{
		if (!isEnabled())
			return super.onTouchEvent(event);

		int action = event.getActionMasked();
		if (action == android.view.MotionEvent.ACTION_DOWN)
		{
			// A new touch ends any pending lock and makes listeners from earlier locks stale.
			scrollLocked = false;
			touchSequence++;
			cancelTouchTracking();
			// Read before abortAnimation, because after abortAnimation the scroller always reports
			// finished.
			wasFlinging = !scroller.isFinished();
			scroller.abortAnimation();
			dragging = false;
			longPressHandled = false;
			downEvent = android.view.MotionEvent.obtain(event);
			downX = event.getX();
			downY = event.getY();
			lastY = downY;
			velocityTracker = android.view.VelocityTracker.obtain();
			velocityTracker.addMovement(event);
			// Stops ancestors from intercepting the rest of this touch.
			getParent().requestDisallowInterceptTouchEvent(true);
			postDelayed(longPressRunnable, android.view.ViewConfiguration.getLongPressTimeout());
			return true;
		}
		// Events with no tracked down, such as those after the touch has ended, are consumed
		// without action.
		if (downEvent == null)
			return true;
		if (velocityTracker != null)
			velocityTracker.addMovement(event);
		// 长按已交给EditText后，后续事件都由它处理。
		if (longPressHandled)
		{
			boolean handled = super.onTouchEvent(event);
			if (action == android.view.MotionEvent.ACTION_UP ||
				action == android.view.MotionEvent.ACTION_CANCEL)
			{
				getParent().requestDisallowInterceptTouchEvent(false);
				cancelTouchTracking();
			}
			return handled;
		}

		switch (action)
		{
		case android.view.MotionEvent.ACTION_MOVE:
			if (!dragging && (Math.abs(event.getY() - downY) > touchSlop ||
				Math.abs(event.getX() - downX) > touchSlop))
			{
				dragging = true;
				removeCallbacks(longPressRunnable);
			}
			if (dragging)
			{
				// Moving the finger up scrolls further down. Going from y=300 to y=280 adds 20 to
				// the scroll, clamped to 0..getMaxScrollY.
				int consumed = Math.round(lastY - event.getY());
				scrollTo(0, Math.max(0, Math.min(getMaxScrollY(), getScrollY() + consumed)));
				awakenScrollBars();
			}
			lastY = event.getY();
			return true;

		case android.view.MotionEvent.ACTION_POINTER_DOWN:
			// 多指按下后不再视为点击或长按。
			dragging = true;
			removeCallbacks(longPressRunnable);
			return true;

		case android.view.MotionEvent.ACTION_UP:
			if (dragging)
			{
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				// Negated because an upward swipe reports a negative y velocity but must increase
				// scrollY.
				int velocity = Math.round(-velocityTracker.getYVelocity());
				if (Math.abs(velocity) >= minFlingVelocity)
				{
					scroller.fling(0, getScrollY(), 0, velocity, 0, 0, 0, getMaxScrollY());
					postInvalidateOnAnimation();
				}
			}
			else if (!wasFlinging)
			{
				// 单击时把按下和抬起事件交给EditText处理。
				super.onTouchEvent(downEvent);
				super.onTouchEvent(event);
			}
			// Hands interception back to the parent and releases the stored event and tracker for
			// every kind of release.
			getParent().requestDisallowInterceptTouchEvent(false);
			cancelTouchTracking();
			return true;

		case android.view.MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			cancelTouchTracking();
			return true;
		}
		return true;
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// While locked, scroll requests from any source are redirected to the saved position.
		if (scrollLocked)
		{
			// 锁定期间任何滚动都保持在锁定位置。
			x = lockedScrollX;
			y = lockedScrollY;
		}
		super.scrollTo(x, y);
	}
}
