/*
 * Posts a local notification telling the user whether an attendance check-in succeeded or failed.
 * post first makes sure the notification channel exists on Android 8.0 and later, then builds an
 * auto-cancelling, sound-playing notification on it. notificationId returns one fixed id, so each
 * new result replaces the previous notification instead of adding another.
 */
package com.example.myapplication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Local Android notifications for attendance check-in outcomes.
 */
final class DoorAttendanceNotifier {
    /**
     * Android fixes a channel's sound and importance once created, so changing them needs a
     * different channel id.
     */
    static final String CHANNEL_ID = "attendance_results_v2";

    private static final int NOTIFICATION_ID_BASE = 102;

    private DoorAttendanceNotifier() {
    }

    static void ensureChannel(Context context) {
        // NotificationChannel exists only from API 26; older devices use the builder defaults
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.attendance_notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        // Default notification ringtone, played with notification usage audio attributes.
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
        // Creating a channel that already exists is allowed, so calling this before every post is
        // harmless.
        manager.createNotificationChannel(channel);
    }

    static void post(Context context, boolean succeeded) {
        ensureChannel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Without a manager the result is dropped silently.
        if (manager == null) return;
        // DEFAULT_SOUND provides the sound on devices before API 26, where channel sound does not
        // apply.
        manager.notify(notificationId(System.currentTimeMillis()),
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_lock)
                        .setContentTitle(context.getString(R.string.my_attendance))
                        .setContentText(context.getString(succeeded
                                ? R.string.attendance_checkin_success
                                : R.string.attendance_checkin_failed))
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND)
                        .setCategory(NotificationCompat.CATEGORY_STATUS)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .build());
    }

    static int notificationId(long timeMillis) {
        // Returns the same id for every time value passed in.
        return NOTIFICATION_ID_BASE;
    }
}
