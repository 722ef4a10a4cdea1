/*
 * Checks SlideNotification.show through Note, a minimal subclass: the test switches its canShow
 * answer, and its bindView records the view it is given. A shown view must stay still until about
 * twenty seconds pass and then leave its parent. It must keep no animation when the AutoHide
 * preference is false, and nothing is added when canShow is false or the parent is null.
 */
package com.mivorio.dev137436.app344456;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SlideNotificationTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final FrameLayout parent = new FrameLayout(activity);

	static class Note extends SlideNotification {
		boolean allowed = true;
		View bound;

		@Override
		protected boolean bindView(Activity activity, View view) {
			bound = view;
			return true;
		}

		@Override
		protected boolean canShow() {
			return allowed;
		}

		@Override
		protected int getLayoutResId() {
			return android.R.layout.simple_list_item_1;
		}
	}

	@Test
	public void shownNotificationSlidesOutAfterTwentySecondsAndLeaves() {
		activity.setContentView(parent);
		Note note = new Note();
		assertTrue(note.show(activity, parent, NotificationPlacement.Position.BOTTOM));
		View view = parent.getChildAt(0);
		assertSame(note.bound, view);

		// At 19,999 ms the view has no animation and is still attached; 600 ms more passes twenty
		// seconds and leaves time for the slide-out to run and remove it.
		ShadowLooper.idleMainLooper(19999, MILLISECONDS);
		assertNull(view.getAnimation());
		assertSame(parent, view.getParent());
		ShadowLooper.idleMainLooper(600, MILLISECONDS);
		assertEquals(0, parent.getChildCount());
	}

	@Test
	public void nothingIsAddedWhenItCannotShowAndItStaysWithoutAutoHide() {
		Note note = new Note();
		note.allowed = false;
		assertFalse(note.show(activity, parent, NotificationPlacement.Position.TOP));
		note.allowed = true;
		assertFalse(note.show(activity, null, NotificationPlacement.Position.TOP));
		assertEquals(0, parent.getChildCount());

		// commit() writes synchronously, so the false value is stored before the next show; thirty
		// seconds later the view still has no animation.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(NotificationPlacement.AutoHide.KEY, false).commit();
		assertTrue(note.show(activity, parent, NotificationPlacement.Position.TOP));
		ShadowLooper.idleMainLooper(30, SECONDS);
		assertNull(parent.getChildAt(0).getAnimation());
	}
}
