package com.mivorio.dev137436.app220709;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, which Robolectric leaves out: it binds the app's two bound services, runs the
 * services the app starts (and what they start in turn), runs AsyncTasks in place and gives every
 * MediaPlayer data source media info.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

	private final Intent bindAudio =
			new Intent("com.mivorio.dev137436.app220709.audio.action.START", null, app, AudioService.class);
	private final Intent bindCache = new Intent(app, AudioCacheService.class);

	AppHost() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
				new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Runs the started services and the main looper until nothing is left to do. */
	@SuppressWarnings("unchecked")
	void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(i.getComponent().getClassName());
			if (i.filterEquals(bindAudio) || i.filterEquals(bindCache)) {
				// a binding (Robolectric lists it with the started services)
			} else if (type == AudioService.class) {
				audio.onStartCommand(i, 0, 1);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(i, 0, 1);
			} else {
				Robolectric.buildIntentService((Class<IntentService>) type, i).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The actions broadcast so far. */
	List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}
}
