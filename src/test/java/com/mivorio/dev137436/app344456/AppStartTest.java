/*
 * Robolectric tests of the app's wiring: the manifest's Application class, the preferences
 * screen's action bar, its play-mode list and up button, and the Glide module declared in the
 * manifest with its decode format.
 */
package com.mivorio.dev137436.app344456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationStartsFromTheManifest() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
	}

	@Test
	public void preferencesShowAndChangeThePlayMode() {
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences activity = controller.get();
		ActionBar actionBar = activity.getSupportActionBar();
		// The title comes from the preferences menu string, and home-as-up must be on so the up
		// button shows.
		assertEquals(activity.getString(R.string.options_menu_preferences), actionBar.getTitle());
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference list = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// A fresh run shows Stream before any change.
		assertEquals("Stream", list.getSummary().toString());

		// setValue does not call the change listener, so the listener is called first and must
		// accept the value.
		assertTrue(list.callChangeListener("DOWNLOAD"));
		list.setValue("DOWNLOAD");
		// Idling lets any summary update posted to the main looper run before the summary is read.
		ShadowLooper.idleMainLooper();
		assertEquals("Download", list.getSummary().toString());
		// The stored value must also map to PlayMode.DOWNLOAD when read the way the app reads it.
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

		// Selecting the home item must finish the activity.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void glideFindsTheModuleAndDecodesArgb8888() throws Exception {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		// The manifest declares exactly one module, and it is GlideConfiguration.
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		// Glide's own default is RGB_565; getDecodeFormat is package-private.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
