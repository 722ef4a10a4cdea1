/*
 * Checks that Market42366 and Market150694 both open the app's store page with ACTION_VIEW, using
 * the market: link when an activity resolves it and the web page otherwise. checkActivities(true)
 * makes Robolectric fail a start that nothing resolves. With only WEB registered, the web link
 * must be chosen; once MARKET is registered, the market link must win.
 */
package com.mivorio.dev137436.app344456;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
	private static final String MARKET = "market://details?id=com.mivorio.dev137436.app344456";
	private static final String WEB = "http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app344456";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Registers a made-up activity as the handler for ACTION_VIEW on exactly this URI.
	 */
	private void handled(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "store.View";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	private void assertViewed(String uri) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	@Test
	public void storeLinksOpenTheMarketAppOrElseTheWebPage() {
		shadowOf(app).checkActivities(true);
		handled(WEB);
		new Market42366().runIntent(app);
		assertViewed(WEB);
		new Market150694().runIntent(app);
		assertViewed(WEB);

		handled(MARKET);
		new Market42366().runIntent(app);
		assertViewed(MARKET);
		new Market150694().runIntent(app);
		assertViewed(MARKET);
	}
}
