/*
 * The style's insetForeground drawable is read once, and drawing stays disabled until the window
 * delivers system insets. fitSystemWindows then keeps a copy of those insets, turns drawing on if
 * a drawable exists, schedules a redraw and consumes the insets. After the normal drawing pass,
 * draw paints the drawable over four edge strips. Attaching to and detaching from the window
 * connects and disconnects the drawable's callback.
 */
package com.mivorio.dev137436.app220709;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that records the insets passed to fitSystemWindows(Rect)
 * and draws a scrim drawable over those inset regions of the window.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface OnInsetsCallback {
    }

    private Rect insets;
    private Drawable scrimDrawable;
    private OnInsetsCallback insetsCallback;
    private Rect tempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * The scrim is the insetForeground attribute. Drawing stays off until
     * fitSystemWindows supplies insets.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the scrim strips sit on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips fixed to the view's visible edges
            // while its content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Done
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        // Drawing is enabled only when a scrim exists, which is what makes draw run at all.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true tells the framework the insets were consumed, so they are not applied to
        // this view's padding or passed further.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering this view as the drawable's callback lets the drawable's own
            // invalidations redraw the view. Detaching clears the callback so the drawable no
            // longer refers to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
