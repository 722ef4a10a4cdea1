/*
 * A FrameLayout that paints a drawable over the strips of itself covered by system window insets.
 * The constructors read the drawable from the insetForeground attribute and turn drawing off, so
 * draw is skipped at first. fitSystemWindows stores the insets, enables drawing when a drawable
 * exists and schedules a redraw. draw then paints four strips over the children.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	private Drawable scrimDrawable;

	private Rect insets;
	private Rect scrimBounds = new Rect();

	private OnInsetsChangedListener insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(context, attrs, defStyle);
	}

	/**
	 * getDrawable returns null when the attribute is absent. The TypedArray is recycled straight
	 * after reading, as the framework requires.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (ta != null) {
			scrimDrawable = ta.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
			ta.recycle();

			setWillNotDraw(true);
		}
	}

	/**
	 * super.draw renders the children first, so the scrim lies on top of them. The translate keeps
	 * the strips fixed to the visible area while scrolled. The top and bottom strips span the full
	 * width and the side strips fill only the gap between them. Example: at 1080×1920 with top 63
	 * and bottom 126, the strips are rows 0–63 and 1794–1920.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			canvas.translate(getScrollX(), getScrollY());

			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy is kept, so later changes to the passed Rect do not alter it. Returning true
		// without calling super marks the insets consumed.
		this.insets = new Rect(insets);

		setWillNotDraw(scrimDrawable == null);

		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);

		return true;
	}

	/**
	 * Registering the callback lets drawable invalidations redraw this view; it is cleared on
	 * detach.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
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

	public void setOnInsetsCallback(OnInsetsChangedListener insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public static interface OnInsetsChangedListener {
	}
}
