/*
 * Robolectric tests for the app's custom views, each built from an attribute set made with
 * Robolectric and then driven through measure, layout, draw, window insets or touch events. The
 * drawing tests share one recording canvas that appends every rectangle drawn on it to `recorded`,
 * so their assertions compare the full list in call order. JUnit creates a new instance for every
 * test method, so each test gets a fresh activity and an empty `recorded` list; the insets test
 * still clears the list itself because it draws once per layout type.
 */
package com.mivorio.dev137436.app344456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	/**
	 * Views in every test use this activity as their context, and two tests make their ancestor or
	 * view its content view so that the view is attached to a window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Assertions compare this whole list, so any extra or missing drawRect call makes a drawing
	 * test fail.
	 */
	private final List<Object> recorded = new ArrayList<>();
	/** Records the rectangles that drawables paint on it. */
	private final Canvas canvas = new Canvas() {
		@Override
		public void drawRect(Rect r, Paint paint) {
			// The copy keeps the recorded value fixed even if the drawing code changes its
			// rectangle after the call.
			recorded.add(new Rect(r));
		}

		@Override
		public void drawRect(RectF r, Paint paint) {
			Rect rect = new Rect();
			// Rounding each edge to the nearest whole pixel makes both overloads record plain Rect
			// values that can be compared with the expected ones.
			r.round(rect);
			recorded.add(rect);
		}
	};

	/**
	 * Builds an EXACTLY measure spec, so the view is told precisely how much space it has.
	 */
	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawableWithinTheSpaceAndTheAncestorFraction() {
		// Both dimensions may be adjusted, and the width is also capped at half the width of the
		// ancestor whose id is toolbar.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.ancestorId, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5").build();
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.toolbar);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ancestor.addView(view);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);

		// The drawable is 200 by 100, a 2:1 ratio; 150 px is below both the given 300 and half the
		// ancestor's 400, so the width stays 150 and the height becomes 150 / 2 = 75.
		view.measure(exactly(150), exactly(300));
		assertEquals(Arrays.asList(150, 75), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
		// Half the ancestor's 400 px width is less than the 300 px given
		view.measure(exactly(300), exactly(300));
		// A width of 200 with the drawable's 2:1 ratio gives a height of 100.
		assertEquals(Arrays.asList(200, 100), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
		// With no ancestor of that id up to the window's root, the space given is used
		ancestor.setId(View.NO_ID);
		// Attaching the ancestor as content view gives the lookup a window root to stop at; the
		// full 300 px width and the 2:1 ratio give 300 by 150.
		activity.setContentView(ancestor);
		view.measure(exactly(300), exactly(300));
		assertEquals(Arrays.asList(300, 150), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
	}

	@Test
	public void tintableImageViewTintsWithTheColourOfItsListForTheCurrentState() {
		// The attribute points at a colour state list rather than a single colour, so the tint
		// must follow the view's state.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tintColor, "@android:color/primary_text_dark").build();
		TintableImageView view = new TintableImageView(activity, attrs);
		ColorStateList list = activity.getColorStateList(android.R.color.primary_text_dark);
		// The expected colour is taken from the same list for the view's current drawable state;
		// the default 0 is used only if no state matches.
		int plain = list.getColorForState(view.getDrawableState(), 0);
		assertEquals(new PorterDuffColorFilter(plain, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		view.setEnabled(false);
		int disabled = list.getColorForState(view.getDrawableState(), 0);
		// This check ensures the two states really differ, so the next assertion proves the view
		// re-tinted on the state change.
		assertNotEquals(plain, disabled);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}

	@Test
	public void scrimLayoutsPaintTheScrimOverTheInsetsAndConsumeThem() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
		// Insets are left 5, top 10, right 5 and bottom 20 px.
		WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 10, 5, 20)).build();
		// Each of the three layout classes must behave the same way with the same attributes and
		// insets.
		for (ViewGroup layout : new ViewGroup[] {new ScrimInsetsFrameLayout(activity, attrs),
				new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)}) {
			recorded.clear();
			TextView child = new TextView(activity);
			layout.addView(child);
			// The insets come back empty, showing the layout consumed all of them.
			assertEquals(Insets.NONE, layout.dispatchApplyWindowInsets(insets).getSystemWindowInsets());
			layout.layout(0, 0, 100, 200);
			layout.draw(canvas);
			// In a 100 by 200 layout the scrim draws the top band 0–10, the bottom band 200 − 20 =
			// 180 to 200, then the left strip 0–5 and the right strip 100 − 5 = 95 to 100, both
			// only between 10 and 180.
			assertEquals(Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 180, 100, 200),
					new Rect(0, 10, 5, 180), new Rect(95, 10, 100, 180)), recorded);
		}
	}

	@Test
	public void slidingPanelReadsItsDuration() throws Exception {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
		SlidingPanel panel = new SlidingPanel(activity, attrs);
		// The field is read by reflection, so renaming the field named duration breaks this test.
		Field duration = SlidingPanel.class.getDeclaredField("duration");
		duration.setAccessible(true);
		assertEquals(500, duration.getInt(panel));
	}

	/**
	 * The decoration asks each row's holder through DividerItemCheck whether a divider belongs
	 * before it.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerItemCheck {
		boolean selected;

		Holder(View view) {
			super(view);
		}

		@Override
		public boolean isSelected() {
			return selected;
		}
	}

	@Test
	public void selectiveDividerSpacesAndDrawsOnlyBeforeSelectedItems() {
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<Holder>() {
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int type) {
				return new Holder(new TextView(parent.getContext()));
			}

			@Override
			public void onBindViewHolder(Holder holder, int position) {
				// Only the row at position 2 is marked as selected.
				holder.selected = position == 2;
			}

			@Override
			public int getItemCount() {
				return 4;
			}
		});
		// Measuring and laying out a 1000 px tall list creates all four rows, so getChildAt(i)
		// below finds the child at position i.
		list.measure(exactly(300), exactly(1000));
		list.layout(0, 0, 300, 1000);
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		// An empty attribute set leaves the decoration on its defaults.
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, attrs, LinearLayoutManager.VERTICAL);
		RecyclerView.State state = new RecyclerView.State();
		int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		List<Rect> offsets = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			Rect rect = new Rect();
			decoration.getItemOffsets(rect, list.getChildAt(i), list, state);
			offsets.add(rect);
		}
		// The divider thickness is the intrinsic height of the theme's listDivider drawable.
		int line = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
		// Expected offsets: row 0 gets none, rows 1 and 2 get padding on top, and row 2, being
		// selected, also gets the divider thickness; the last row gets padding at its bottom.
		assertEquals(Arrays.asList(new Rect(), new Rect(0, padding, 0, 0), new Rect(0, padding + line, 0, 0),
				new Rect(0, 0, 0, padding)), offsets);
		decoration.onDraw(canvas, list, state);
		// Only one rectangle is drawn: the divider spanning the full 300 px width from the top of
		// the selected row down by its thickness.
		assertEquals(Arrays.asList(new Rect(0, list.getChildAt(2).getTop(), 300, list.getChildAt(2).getTop() + line)), recorded);
	}

	@Test
	public void nestedScrollWebViewScrollsWithItsParent() {
		final List<String> calls = new ArrayList<>();
		// The parent accepts the nested scroll and records each callback as a string, so both the
		// order and the values can be checked.
		FrameLayout parent = new FrameLayout(activity) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				calls.add("start " + axes);
				return true;
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				calls.add("pre " + dy);
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
				calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
			}

			@Override
			public void onStopNestedScroll(View target) {
				calls.add("stop");
			}
		};
		NestedScrollWebView web = new NestedScrollWebView(activity);
		parent.addView(web);
		// At the top a downward drag cannot scroll the page: all 30 px stay unconsumed
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		// Moving from y 100 to y 130 gives dy = 100 − 130 = −30, which is the value the pre-scroll
		// and scroll callbacks report.
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 130, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 130, 0));
		// The expected order is start on the vertical axis, pre-scroll, scroll with nothing
		// consumed, then stop on the up event.
		assertEquals(Arrays.asList("start " + View.SCROLL_AXIS_VERTICAL, "pre -30", "scroll 0 -30", "stop"), calls);
	}

	@Test
	public void scrollingTextViewKeepsReportingFocus() {
		ScrollingTextView text = new ScrollingTextView(activity);
		// Attaching the view to the activity's window makes the focus calls below act on it.
		activity.setContentView(text);
		text.clearFocus();
		// Losing window focus comes on top of the cleared focus, and the view must still report
		// focus after both.
		text.onWindowFocusChanged(false);
		assertTrue(text.isFocused());
	}
}
