/*
 * Runs as a foreground service with an ongoing notification titled from the start intent. Each
 * start command creates a low-importance "recording" channel, builds the notification with a
 * launch intent, and promotes the service with notification ID 300.
 */
package com.ixlaren.memo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public final class RecordingForegroundService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Both the title and the channel name fall back to "Recording" when the intent or its
        // extra is missing.
        String title = "Recording";
        if (intent != null && intent.getStringExtra("title") != null)
            title = intent.getStringExtra("title");
        String channelName = "Recording";
        if (intent != null && intent.getStringExtra("channelName") != null)
            channelName = intent.getStringExtra("channelName");

        NotificationManager mgr = getSystemService(NotificationManager.class);
        mgr.createNotificationChannel(new NotificationChannel(
                "recording", channelName, NotificationManager.IMPORTANCE_LOW));

        // Tapping the notification opens the app.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "recording");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentIntent(pi);
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setCategory(Notification.CATEGORY_SERVICE);
        Notification n = builder.build();

        // From Android Q on, the service is started with the microphone foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(300, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(300, n);
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }
}
