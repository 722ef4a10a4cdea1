/*
 * On construction, creates AudioService and AudioCacheService and registers the binder each
 * returns from onBind, so the app's bindService calls connect at once. Services are then shared by
 * class name. run() repeats one round until all is quiet: drain the main looper, pass started
 * intents to onStartCommand, idle every other looper, then wait for the AsyncTask serial executor.
 * launch() brings the launcher activity up through setup() and then calls run().
 */
package com.mivorio.dev137436.app344456;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The host's part that Android plays and Robolectric leaves out: one running instance of each
 * service the app binds or starts, the started intents handed to it, and the main looper and the
 * background workers run until all is quiet, so broadcasts and results arrive.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name; each service is built and its onCreate run once, on first use.
	 */
	private final Map<String, Service> services = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	AppHost() {
		// The intents Radio61480 binds with
		bind(new Intent("com.mivorio.dev137436.app344456.audio.action.START", null, app, AudioService.class));
		bind(new Intent(app, AudioCacheService.class));
	}

	<T extends Service> T service(Class<T> type) {
		return type.cast(service(type.getName()));
	}

	private Service service(String name) {
		Service service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service);
		}
		return service;
	}

	private void bind(Intent intent) {
		bindIntents.add(intent);
		// The binder comes from the same instance that later starts reuse, so bound and started
		// calls reach one object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service(intent.getComponent().getClassName()).onBind(intent));
	}

	// Robolectric lists bindService's intents among the started ones; binding starts nothing
	private boolean isBind(Intent intent) {
		for (Intent bind : bindIntents) {
			// filterEquals ignores extras, so any start that matches a bind intent's action, data,
			// type, component and categories counts as a bind.
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/** Starts the manifest's launcher activity as Android does, and runs all it sets going. */
	@SuppressWarnings("unchecked")
	<T extends Activity> ActivityController<T> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			run();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands each started intent to its service and delivers what they post, until all is quiet. */
	void run() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		do {
			main.idle();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (!isBind(intent)) {
					// The intent is handed over directly, so onStartCommand runs on the test
					// thread; startId grows across all services.
					service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
				}
			}
			// The IntentServices' workers, then the AsyncTasks queued so far
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			// The serial executor runs one task at a time, so when this empty task finishes, every
			// AsyncTask queued before it has run; the wait fails after 30 seconds.
			FutureTask<Void> queued = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(queued);
			try {
				queued.get(30, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} while (!main.isIdle() || shadowOf(app).peekNextStartedService() != null);
	}
}
