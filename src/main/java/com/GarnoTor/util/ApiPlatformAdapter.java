/*
 * Declares the platform-dependent operations implementations supply: saving preference edits,
 * enabling strict mode, starting and stopping a service in the foreground with its notification,
 * and stopping a handler thread.
 */
package com.GarnoTor.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.HandlerThread;

public interface ApiPlatformAdapter {

    void applyPreferenceChanges(SharedPreferences.Editor editor);
    
    void enableStrictMode();
    
    void startForeground(Service context, NotificationManager notificationManager, int notificationId, Notification notification);

	void stopForeground(Service context, NotificationManager notificationManager, int notificationId);

	boolean stopHandlerThread(HandlerThread handlerThread);
    
    
}
