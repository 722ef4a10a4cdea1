/*
 * An Application subclass that installs MultiDex when its base context is attached. In onCreate it
 * stores the resources and the application context in static fields for getAppContext, and touches
 * two singleton holders around AdManager.init.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
	private static Resources resources;
	private static Context appContext;
	private RefWatcher watcher;
	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext()
	{
		return appContext;
	}
	@Override
	protected void attachBaseContext(Context base) 
	{
		super.attachBaseContext(base);
		// This must run before any class from a secondary dex file is loaded.
		MultiDex.install(this);
	}
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		watcher = RefWatcher.DISABLED;
		resources = getResources();
		appContext = getApplicationContext();
		// Reading the singleton instances makes sure they are created with the application
		needRefreshAction refreshAction = needRefreshAction.Holder.INSTANCE;
		AdManager.init(this);
		seekBar seekBarInstance = seekBar.Holder.INSTANCE;
	}
}
