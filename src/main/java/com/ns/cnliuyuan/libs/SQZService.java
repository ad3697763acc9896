package com.ns.cnliuyuan.libs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ns.cnliuyuan.AppCommon;

import java.util.HashMap;

/**
 * Base service that routes local broadcasts to the map supplied by its subclass, like SQZActivity,
 * and runs in the foreground with a notification. The subclass's run is its work loop, which ends
 * once mbFlagExit is set.
 */
public abstract class SQZService extends Service implements Runnable {
    protected volatile boolean mbFlagExit;

    protected SharedPreferences mSharedPreferences;
    protected LocalBroadcastManager mLocalBroadcastManager;
    protected HashMap<String, SQZInterfaceCommandReceiver> mHashMapLocalBroadcastReceivers;
    protected BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions with no entry in the map are ignored.
            String strAction = intent.getAction();

            if ((mHashMapLocalBroadcastReceivers != null) && mHashMapLocalBroadcastReceivers.containsKey(strAction)) {
                mHashMapLocalBroadcastReceivers.get(strAction).onCommandReceived(context, intent);
            }
        }
    };

    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers() {
        return null;
    }
    protected HashMap<Integer, SQZInterfaceMessageHandler> onGetMessageHandlers() {
        return null;
    }
    protected HashMap<String, SQZInterfaceIntentHandler> onGetActionIntentHandlers() {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The same file as SQZActivity's, so the service reads what the screens write.
        mSharedPreferences = getSharedPreferences(getClass().getPackage().getName(), MODE_PRIVATE);

        // Receivers stay registered for the whole life of the service. Null means none.
        mHashMapLocalBroadcastReceivers = onGetLocalBroadcastReceivers();
        if (mHashMapLocalBroadcastReceivers != null) {
            IntentFilter intentFilter = new IntentFilter();
            for (String strAction : mHashMapLocalBroadcastReceivers.keySet()) {
                intentFilter.addAction(strAction);
            }

            mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Puts the service in the foreground. Tapping the notification opens classActivity.
     */
    protected void setNotification(int iId, Class<?> classActivity, String strTitle, String strText, int iIcon) {
        // From Android O on, a notification needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(AppCommon.APP_NOTIFICATION_CHANNEL,
                    strTitle, NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, classActivity);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification notification = new NotificationCompat.Builder(this, AppCommon.APP_NOTIFICATION_CHANNEL)
                .setContentTitle(strTitle)
                .setContentText(strText)
                .setSmallIcon(iIcon)
                .setContentIntent(pendingIntent)
                .build();

        startForeground(iId, notification);
    }

    /**
     * Subclasses release their own resources first, then call this.
     */
    protected void releaseResources() {
        if (mHashMapLocalBroadcastReceivers != null) {
            mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
            mHashMapLocalBroadcastReceivers = null;
        }

        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // Ends the work loop and the load threads if they still run.
        mbFlagExit = true;
        releaseResources();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
