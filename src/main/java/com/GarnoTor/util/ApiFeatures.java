/*
 * Keeps one ApiFeatures, created when the class loads, whose single PlatformAdapter answers every
 * ApiPlatformAdapter call. Each method forwards directly to the matching platform call: saving
 * preference edits, StrictMode policies, running a service in the foreground and quitting a
 * HandlerThread.
 */
package com.GarnoTor.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.StrictMode;

/**
 * Hands out the ApiPlatformAdapter for the platform the app runs on; one adapter, on today's API,
 * serves every supported version.
 */
public class ApiFeatures {

	private static final ApiFeatures sInstance = new ApiFeatures();

	private final ApiPlatformAdapter mApiPlatformAdapter = new PlatformAdapter();

	public static ApiFeatures getInstance() {
		return sInstance;
	}

	public ApiPlatformAdapter getApiPlatformAdapter() {
		return mApiPlatformAdapter;
	}

	private static class PlatformAdapter implements ApiPlatformAdapter {

		public void applyPreferenceChanges(SharedPreferences.Editor editor) {
			SharedPreferencesCompat.apply(editor);
		}

		public void enableStrictMode() {
			// detectAll with penaltyLog only logs violations on this thread and in the VM; it does
			// not crash the app.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		}

		public void startForeground(Service context, NotificationManager notificationManager, int notificationId,
				Notification notification) {
			context.startForeground(notificationId, notification);
		}

		public void stopForeground(Service context, NotificationManager notificationManager, int notificationId) {
			// true also removes the foreground notification.
			context.stopForeground(true);
		}

		public boolean stopHandlerThread(HandlerThread handlerThread) {
			// The result is the looper's quit result, false if the thread's looper is not running.
			return handlerThread.quit();
		}
	}
}
