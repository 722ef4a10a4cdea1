/*
 * Turns each touch stream into nested-scroll calls. ACTION_DOWN starts a vertical nested scroll,
 * and each ACTION_MOVE offers the finger delta to the parent before and after the WebView's own
 * scroll. Up, cancel and pointer changes stop the nested scroll. The interface methods all
 * delegate to one NestedScrollingChildHelper, created in every constructor. nestedOffsetY adds up
 * how far the parent has moved this view in the window during a gesture and shifts incoming events
 * by that amount.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * A WebView that reports vertical touch scrolls to a nested-scrolling parent through the support
 * helper, always as touch-type scrolling (ViewCompat.TYPE_TOUCH).
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
  public static final String TAG = NestedScrollWebView.class.getSimpleName();
  /**
   * Y of the previous event, corrected by parent window offsets; each move delta is measured from
   * it.
   */
  private int lastTouchY;
  private NestedScrollingChildHelper nestedScrollHelper;
  /**
   * Sum of the window offsets the parent has reported since the last ACTION_DOWN.
   */
  private int nestedOffsetY;
  /**
   * Out-arrays reused on every move; index 1 holds the vertical value.
   */
  private final int[] scrollOffset = new int[2];
  private final int[] scrollConsumed = new int[2];
  public NestedScrollWebView(Context context) {
    super(context);
    initNestedScrolling();
  }
  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNestedScrolling();
  }
  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initNestedScrolling();
  }
  /**
   * Must run before any other nested-scroll method, since they all dereference the helper.
   */
  private void initNestedScrolling() {
    nestedScrollHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }
  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }
  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
  }
  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }
  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
    return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }
  @Override
  public boolean hasNestedScrollingParent() {
    return nestedScrollHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
  }
  @Override
  public boolean isNestedScrollingEnabled() {
    return nestedScrollHelper.isNestedScrollingEnabled();
  }
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Move events reach the WebView through this copy, so their shifts leave the caller's event
    // alone; other actions pass ev itself.
    MotionEvent eventCopy = MotionEvent.obtain(ev);
    boolean result = false;
    int action = ev.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // Reset before the offset is applied so a new gesture does not inherit the last gesture's
      // shift.
      nestedOffsetY = 0;
    }
    // y is read before offsetLocation, so deltas use the unshifted coordinate.
    int y = (int) ev.getY();
    ev.offsetLocation(0, nestedOffsetY);
    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        lastTouchY = y;
        startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        result = super.onTouchEvent(ev);
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        // A finger moving up gives a positive delta: last 300, now 280 gives deltaY 20.
        int deltaY = lastTouchY - y;
        if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
          // What the parent took first is removed, e.g. the parent takes 15 of 20, leaving 5.
          deltaY -= scrollConsumed[1];
          eventCopy.offsetLocation(0, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }

        int oldY = getScrollY();
        lastTouchY = y - scrollOffset[1];
        // Only the top edge is clamped. With scrollY 3 and deltaY 5, 5 is consumed and 0 left.
        // With scrollY 2 and deltaY -5, -2 is consumed and -3 is handed to the parent.
        int newScrollY = Math.max(0, oldY + deltaY);
        int dyConsumed = newScrollY - oldY;
        int dyUnconsumed = deltaY - dyConsumed;

        // The leftover goes to the parent, and its window offset again adjusts lastTouchY, the
        // copy and the running offset.
        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
          lastTouchY -= scrollOffset[1];
          eventCopy.offsetLocation(0, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }

        // The WebView does its own scroll from the shifted copy.
        result = super.onTouchEvent(eventCopy);

        eventCopy.recycle();
        break;
      }
      case MotionEvent.ACTION_CANCEL:
      // A second pointer going down or up also ends the nested scroll.
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_UP: {
        stopNestedScroll();
        result = super.onTouchEvent(ev);
        break;
      }
    }
    return result;
  }
  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    nestedScrollHelper.setNestedScrollingEnabled(enabled);
  }
  @Override
  public boolean startNestedScroll(int axes) {
    // Start, stop and the parent query all use TYPE_TOUCH so they refer to the same nested-scroll
    // session.
    return nestedScrollHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
  }
  @Override
  public void stopNestedScroll() {
    nestedScrollHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
  }
}
