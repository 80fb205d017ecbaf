/*
 * Posts a notification built from the model field, either at once or after model.interval seconds
 * through an AlarmManager broadcast that NotifyReceiver turns back into an immediate post. Set
 * model before calling scheduleOrShow. Request codes of armed alarms sit in a static list shared
 * by all instances, which cancelAllAlarms walks to cancel each alarm.
 */
package com.lt.plugin.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lt.plugin.R;

import java.util.ArrayList;
import java.util.List;

import core.Utils;
import model.NotificationModel;

class NotificationScheduler {


    /**
     * Request codes of armed alarms; a code is added on scheduling and dropped when its
     * notification posts or by cancelAllAlarms.
     */
    private static List<Integer> pendingRequestCodes = new ArrayList<>();

    private static int requestCodeCounter = 0;

    static void cancelAllAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        Intent notificationIntent = new Intent(context.getApplicationContext(), NotifyReceiver.class);
        int flag = PendingIntent.FLAG_IMMUTABLE;
        while (pendingRequestCodes.size() > 0) {
            // Extras are ignored when PendingIntents are matched, so this bare intent with the
            // stored request code finds the scheduled alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, pendingRequestCodes.get(0), notificationIntent, flag);
            alarmManager.cancel(alarmIntent);
            pendingRequestCodes.remove(0);
        }

    }

    NotificationModel model;

    // Schedules an alarm when an interval is set, otherwise shows the notification now
    void scheduleOrShow(Context context) {
        if (model == null) return;
        if (model.interval > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;
            // A new request code per alarm keeps each PendingIntent apart; reusing one would
            // return the existing PendingIntent and replace its earlier alarm.
            model.__requestCode = requestCodeCounter++;
            pendingRequestCodes.add(model.__requestCode);
            Intent notificationIntent = new Intent(context.getApplicationContext(), NotifyReceiver.class);
            notificationIntent.putExtra("k_model", Utils.toJson(model));
            int flag = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, model.__requestCode, notificationIntent, flag);
            // Converts seconds to milliseconds in long arithmetic, so an interval of 90 fires
            // 90000 ms from now.
            long triggerTime = System.currentTimeMillis() + model.interval * 1000L;
            // RTC does not wake a sleeping device, so the alarm is delivered when the device next
            // wakes.
            alarmManager.set(AlarmManager.RTC, triggerTime, alarmIntent);
        } else {
            if (pendingRequestCodes.contains(model.__requestCode)) {
                pendingRequestCodes.remove((Integer) model.__requestCode);
            }
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = context.getString(R.string.channel_name);
                NotificationChannel mChannel = new NotificationChannel("default", name, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }

            Intent notificationIntent = null;
            // A url with openUrlInApp false opens in whatever app handles ACTION_VIEW; otherwise
            // the app's launch intent is used, carrying the url when there is one.
            if (!TextUtils.isEmpty(model.url) && !model.openUrlInApp) {
                notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.url));
            } else {
                notificationIntent = Utils.getLaunchIntent(context, TextUtils.isEmpty(model.url) ? null : Uri.parse(model.url));
            }


            int flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

            // Request code 0 is shared by every notification, so matching intents reuse one
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, flag);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(model.title)
                    .setContentText(model.content)
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            // Ids fall in the range 0 to 9999999; a clock of 123456789012 ms gives 6789012.
            int nId = (int) (System.currentTimeMillis() % 10000000);
            NotificationManagerCompat.from(context).notify(nId, notification);
        }
    }
}
