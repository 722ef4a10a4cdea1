/*
 * Launches Radio61480 through AppHost under Robolectric and prints its first screen as text: the
 * action bar title in brackets, one line of title and description per row, then the content
 * descriptions of whichever play, pause and stop buttons are visible.
 */
package com.mivorio.dev137436.app344456;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): starts the app as Android does and prints its first screen. */
@RunWith(RobolectricTestRunner.class)
public class RadioStart {
	@Test
	public void start() {
		Radio61480 activity = new AppHost().<Radio61480>launch().get();
		System.out.println(screen(activity));
	}

	static String screen(Radio61480 activity) {
		StringBuilder text = new StringBuilder("[" + activity.getSupportActionBar().getTitle() + "]\n");
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView currently holds as child views are printed, not every adapter
		// item.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			text.append("  ").append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" - ")
					.append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
		}
		text.append("Controls:");
		for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
			View button = activity.findViewById(id);
			if (button.getVisibility() == View.VISIBLE) {
				text.append(' ').append(button.getContentDescription());
			}
		}
		return text.toString();
	}
}
