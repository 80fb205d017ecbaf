/*
 * Plugin methods called from JavaScript for local notifications and app icon badges. notify turns
 * its JSON arguments into a NotificationModel and asks for POST_NOTIFICATIONS on Android 13 and
 * later. showNotification then checks the model, hands it to NotificationScheduler and replies
 * through the callback. setBadge stores the count in the instance and pushes it to the launcher
 * with ShortcutBadger; on Xiaomi devices it also posts a notification carrying the count. getBadge
 * reads the stored count back, and cancelAll cancels alarms still pending in
 * NotificationScheduler.
 */
package com.lt.plugin.notification;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.lt.plugin.R;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import core.Callback;
import core.CallbackUtils;
import core.JsInterface;
import core.Plugin;
import core.PluginActivity;
import core.Utils;
import model.NotificationModel;

public class PNotification implements Plugin, JsInterface {

    /**
     * Id of the current Xiaomi badge notification; it is cancelled and then incremented before
     * each new post, so the first post uses 100001 and this instance leaves at most one such
     * notification.
     */
    private int notificationId = 100000, baseId = 100000;
    private int badge = 0;
    /**
     * Fetched lazily in setXiaomiBadge; createChannel uses it too, so createChannel must run after
     * that fetch.
     */
    private NotificationManager notificationManager = null;


    /**
     * success and granted are not read; showNotification checks areNotificationsEnabled itself, so
     * a denial ends in the "notification not enabled" reply.
     */
    private void onPermissionResult(NotificationModel model, PluginActivity bridge, Callback call, Boolean success, Boolean granted) {
        showNotification(model, bridge, call);
    }

    /**
     * Only reports whether notifications are enabled; no permission is requested here.
     */
    public void requestAuth(JSONObject args, PluginActivity bridge, Callback call) {
        boolean auth = areNotificationsEnabled(bridge);
        CallbackUtils.sendBoolean(auth, call);
    }

    public boolean areNotificationsEnabled(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    // Xiaomi shows the badge count through a notification
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setXiaomiBadge(Context context, int num) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager == null) {
            return;
        }

        notificationManager.cancel(notificationId);
        // The previous notification is cancelled first, so a count below 1 leaves no badge
        // notification.
        if (num < 1) {
            return;
        }

        String title;
        int iconInt = 0;
        Intent notificationIntent = null;
        try {
            notificationIntent = Utils.getLaunchIntent(context, null);
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo;
            iconInt = applicationInfo.icon;
            // Uses the label resource when there is one, else the plain label; any exception
            // leaves an empty title and icon 0.
            title = applicationInfo.labelRes > 0
                    ? context.getResources().getString(applicationInfo.labelRes)
                    : applicationInfo.nonLocalizedLabel.toString();
        } catch (Exception e) {
            title = "";
            e.printStackTrace();
        }

        notificationId++;

        Notification.Builder builder = new Notification.Builder(context.getApplicationContext())
                .setContentTitle(title)
                .setContentText(context.getString(R.string.badge_message, num))
                .setSmallIcon(iconInt)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
            builder.setChannelId("default");
        }
        Notification notification = builder.build();
        // ShortcutBadger applies the count to the notification before notify posts it.
        ShortcutBadger.applyNotification(context.getApplicationContext(), notification, num);
        notificationManager.notify(notificationId, notification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        String name = context.getString(R.string.channel_name);
        NotificationChannel mChannel = new NotificationChannel("default", name, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(mChannel);
    }

    private void showNotification(NotificationModel model, PluginActivity bridge, Callback call) {
        if (model == null) {
            return;
        }


        // Checks run in the order enabled, title, content, url; the first failure replies code 1
        // with its message and nothing is scheduled.
        if (!areNotificationsEnabled(bridge)) {
            CallbackUtils.sendResult(1, "notification not enabled", call);
            return;
        }

        if (TextUtils.isEmpty(model.title)) {
            CallbackUtils.sendResult(1, "missing param title", call);
            return;
        }
        if (TextUtils.isEmpty(model.content)) {
            CallbackUtils.sendResult(1, "missing param content", call);
            return;
        }
        NotificationScheduler scheduler = new NotificationScheduler();
        // Open in the app unless a valid url is given
        boolean tryOpenUrlInApp = model.openUrlInApp;
        // Forced to true and restored only for a non-empty url that Uri.parse accepts, so with no
        // url a tap opens the app.
        model.openUrlInApp = true;
        if (!TextUtils.isEmpty(model.url)) {
            try {
                Uri.parse(model.url);
                model.openUrlInApp = tryOpenUrlInApp;
            } catch (Exception e) {
                e.printStackTrace();
                CallbackUtils.sendResult(1, "invalid url", call);
                return;
            }
        }
        scheduler.model = model;
        scheduler.scheduleOrShow(bridge);
        // Code 0 is sent once scheduleOrShow returns, whether it armed an alarm or posted at once.
        CallbackUtils.sendResult(0, null, call);
    }

    public void notify(JSONObject args, PluginActivity bridge, Callback call) {
        String notice = args.toString();
        // The arguments are turned back into JSON text so that their keys map onto
        // NotificationModel fields.
        NotificationModel model = Utils.fromJson(notice, NotificationModel.class);


        // Android 13 needs the POST_NOTIFICATIONS runtime permission; the callback goes on to
        // showNotification whatever the outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bridge.requestPermissions((success, granted) -> {
                onPermissionResult(model, bridge, call, success, granted);
            }, new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            showNotification(model, bridge, call);
        }

    }

    public void getBadge(JSONObject object, PluginActivity bridge, Callback call) {
        // The count that setBadge last set.
        CallbackUtils.sendString("" + badge, call);
    }

    public void setBadge(JSONObject object, PluginActivity bridge, Callback call) {
        // Missing or negative counts become 0, so -3 clears the badge through removeCount.
        badge = Math.max(object.optInt("badge", 0), 0);
        if (badge > 0) {
            ShortcutBadger.applyCount(bridge, badge);
        } else {
            ShortcutBadger.removeCount(bridge);
        }
        // Xiaomi also gets a notification carrying the count; a count of 0 only cancels the
        // previous one.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            setXiaomiBadge(bridge, badge < 1 ? 0 : badge);
        }
    }

    public void cancelAll(JSONObject object, PluginActivity bridge, Callback call) {
        // Only alarms recorded in NotificationScheduler's static list are cancelled; notifications
        // already shown stay, and no reply is sent.
        NotificationScheduler.cancelAllAlarms(bridge);
    }

}
