/*
 * A base activity for the app's screens. onCreate calls the subclass's setContentView and, when
 * isToolbarEnabled, takes the R.id.toolbar view as the support action bar. It shows Up when
 * isParentReachable and a parent class from getParentClassNamesArray loads. onPostCreate reads
 * colorPrimary and colorAccent from the theme and passes them to onToolbarSwatchReady, but only if
 * a toolbar was found. The options menu gets a Preferences item that opens PodcastPreferences, and
 * Up restarts the first loadable parent screen and finishes this one.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's screen base: lays out the screen, sets up its Toolbar as the action bar, offers Up to
 * a parent screen and adds the Preferences item to the options menu.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * Null when the toolbar is disabled or the layout has no R.id.toolbar view; onPostCreate
	 * checks for that.
	 */
	private Toolbar toolbar;

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens that Up leads to; the first one that exists is used. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called once the toolbar's colours are known: its background and the theme's accent. */
	protected abstract void onToolbarSwatchReady(int swatchColor, int accentColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before findViewById, which searches the layout set here.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable() && getParentClass() != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass has built its views by now, so it can colour them
		if (toolbar != null) {
			TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.colorAccent });
			// -1 is the default when the theme does not set the attribute.
			int swatch = colors.getColor(0, -1);
			int accent = colors.getColor(1, -1);
			colors.recycle();
			onToolbarSwatchReady(swatch, accent);
		}
	}

	/**
	 * Falls back to the window title when there is no support action bar.
	 */
	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	/** The base's part of the options menu: the Preferences item, in the overflow unless asked. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
		MenuItem item = menu.add(Menu.NONE, R.id.options_menu_preferences, Menu.CATEGORY_SECONDARY,
				R.string.options_menu_preferences);
		item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
		// The framework only calls the one-argument onCreateOptionsMenu, so subclasses call this
		// overload themselves. It then hands the menu on to the framework version.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.options_menu_preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		if (id == android.R.id.home) {
			Class<?> parent = getParentClass();
			if (parent != null) {
				// CLEAR_TOP returns to an existing instance of the parent in the task instead of
				// stacking a new one. finish then drops this screen.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private Class<?> getParentClass() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					// The first name that loads wins. For example, {"a.Missing", "a.Main"} gives
					// a.Main.
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					// Try the next one
				}
			}
		}
		return null;
	}

	public static class ThemeHelper {
		/** Whether the name of the app's theme contains the given theme name. */
		public boolean matchesTheme(Context context, String themeName) {
			int theme = context.getApplicationInfo().theme;
			// A theme of 0 means none is set, and the resource lookup is skipped. Both names are
			// lowercased, so "AppTheme.Dark" matches "dark".
			return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase()
					.contains(themeName.toLowerCase());
		}
	}
}
