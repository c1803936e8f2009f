package com.eldalix.android.babymonitoralarm.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.eldalix.android.babymonitoralarm.MonitorController;
import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.ScreenStateReceiver;
import com.eldalix.android.babymonitoralarm.activity.MainActivity;
import com.eldalix.android.babymonitoralarm.full.R;

/**
 * Foreground service that runs one MonitorController from creation to destruction. MainActivity
 * starts it and stops it with the FOREGROUND action.
 */
public class BabyMonitorService extends Service {
    private static final String CHANNEL_ID = "monitor";

    private MonitorController controller;
    private ScreenStateReceiver screenStateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1, buildNotification());

        screenStateReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, filter);

        controller = new MonitorController(this);
        MyApp.monitorController = controller;
        controller.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        controller.stop();
        MyApp.monitorController = null;
        MyApp.deviceSettings.setLastStopTime(System.currentTimeMillis());
        unregisterReceiver(screenStateReceiver);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.activity_log_noise)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_monitoring))
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }
}
