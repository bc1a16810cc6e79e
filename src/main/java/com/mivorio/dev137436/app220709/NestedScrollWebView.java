/*
 * A WebView acting as a nested-scrolling child, with every NestedScrollingChild method delegating
 * to one helper using the touch scroll type. onTouchEvent starts a nested scroll on down. On each
 * move it offers the drag to the parent first, then reports the part the WebView is expected to
 * consume and the rest. It stops on up, cancel or any pointer change. nestedYOffset keeps how far
 * the view moved in the window during the gesture, so events handed to the WebView stay
 * consistent.
 */
package com.mivorio.dev137436.app220709;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	private NestedScrollingChildHelper childHelper;
	private int lastTouchY;
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];
	private int nestedYOffset;
	public final static String TAG = NestedScrollWebView.class.getSimpleName();
	
	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initNestedScroll();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNestedScroll();
	}

	/**
	 * The helper must exist before setNestedScrollingEnabled, which delegates to it.
	 */
	private void initNestedScroll() {
		this.childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);//Make sure it is
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY,
			boolean consumed) {
		return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
			int[] offsetInWindow) {
		return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int startX, int startY, int endX,
			int endY, int[] offsetInWindow) {
		return this.childHelper.dispatchNestedScroll(startX, startY, endX, endY, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		// The touch type matches start and stop, so this reflects the parent found by the current
		// drag.
		return this.childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return this.childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean returnValue = false;

		// A copy is shifted by the accumulated window offset and passed to the WebView on moves,
		// leaving the caller's event untouched.
		MotionEvent event = MotionEvent.obtain(ev);
		final int action = ev.getActionMasked();

	    if (action == MotionEvent.ACTION_DOWN) {
	    	// Each gesture starts with no window offset.
	    	nestedYOffset = 0;
	    }
	    int y = (int) ev.getY();
	    event.offsetLocation(0, nestedYOffset);
	    switch (action) {
	        case MotionEvent.ACTION_DOWN:
	            lastTouchY = y;
	            // start NestedScroll
	            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
	            returnValue = super.onTouchEvent(ev);
	            break;
	        case MotionEvent.ACTION_MOVE:
	            // A positive deltaY means the finger moved up and content should scroll down; e.g.
	            // lastTouchY 500 and y 480 give 20.
	            int deltaY = lastTouchY - y;
	            // NestedPreScroll
	            if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
	                // E.g. if the parent consumes 8 of 20, then 12 remain for the WebView.
	                deltaY -= scrollConsumed[1];
	                event.offsetLocation(0, scrollOffset[1]);
	                nestedYOffset += scrollOffset[1];
	            }
	            int oldY = getScrollY();
	            // Adjusts for the view having moved in the window, so the next delta isn't skewed
	            // by that movement.
	            lastTouchY = y - scrollOffset[1];
	            // Scroll cannot go above the top: with oldY 0 and deltaY -20, newScrollY is 0.
	            int newScrollY = Math.max(0, oldY + deltaY);
	            // What remains is the unconsumed part: in that case -20 goes to the parent, while
	            // a fully consumed 12 would leave 0.
	            deltaY -= newScrollY - oldY;
	            // NestedScroll
	            if (dispatchNestedScroll(0, newScrollY - oldY, 0, deltaY, scrollOffset)) {
	                lastTouchY -= scrollOffset[1];
	                event.offsetLocation(0, scrollOffset[1]);
	                nestedYOffset += scrollOffset[1];
	            }
	            returnValue = super.onTouchEvent(event);
	    		event.recycle();
	            break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        // A second finger also ends the nested scroll.
	        case MotionEvent.ACTION_POINTER_DOWN:
	        case MotionEvent.ACTION_POINTER_UP:
	            // end NestedScroll
	            stopNestedScroll();
	            returnValue = super.onTouchEvent(ev);
	            break;
	    }
	    return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		this.childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return this.childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() {
		this.childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}

}
