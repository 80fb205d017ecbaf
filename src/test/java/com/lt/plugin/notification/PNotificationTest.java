/*
 * Tests PNotification on Robolectric by calling each job reflectively, as a host does, and joining
 * its results as "code text" with "|". The tests cover immediate notifications and what tapping
 * them starts, refusals for missing fields or disabled notifications, and a delayed notification
 * carried by an alarm that the looper's clock fires. They also check cancelAll and badge counts
 * sent by broadcast, or by a notification on a Xiaomi build.
 */
package com.lt.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import core.PluginActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PNotificationTest {
    private final PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
    private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    private final PNotification plugin = new PNotification();
    private final List<String> results = new ArrayList<>();

    /** Calls a job as the host does and gives every result it sent, as "code text". */
    private String call(String method, String args) throws Exception {
        results.clear();
        // Unlike Fs, this signature names core.PluginActivity and core.Callback, so the lookup
        // must use those types.
        PNotification.class.getMethod(method, JSONObject.class, PluginActivity.class, core.Callback.class)
                .invoke(plugin, new JSONObject(args), activity, (core.Callback) (code, text) -> results.add(code + " " + text));
        return String.join("|", results);
    }

    private Intent tapIntent(Notification notification) {
        // Reads the intent saved in the notification's PendingIntent, i.e. what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void notifyNowOpensItsOwnTarget() throws Exception {
        assertEquals("0 true", call("requestAuth", "{}"));
        assertEquals("0 null", call("notify", "{title:'T',content:'C',url:'http://x.org/a'}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0 null", call("notify", "{title:'U',content:'D',url:'http://x.org/b',openUrlInApp:true}"));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(2, posted.size());
        Notification browser = posted.get(0), app = posted.get(1);
        // The test does not rely on the order of posted notifications; it tells them apart by
        // title.
        if (!"T".equals(shadowOf(browser).getContentTitle())) {
            browser = posted.get(1);
            app = posted.get(0);
        }
        assertEquals("C", shadowOf(browser).getContentText());
        // By default a tap opens the url with a VIEW intent; with openUrlInApp it starts the app's
        // ACTION_MAIN launch intent with the url as data.
        assertEquals(Intent.ACTION_VIEW, tapIntent(browser).getAction());
        assertEquals("http://x.org/a", tapIntent(browser).getDataString());
        assertEquals(Intent.ACTION_MAIN, tapIntent(app).getAction());
        assertEquals("http://x.org/b", tapIntent(app).getDataString());
    }

    @Test
    public void refusals() throws Exception {
        // title is checked before content, so a call missing both reports title.
        assertEquals("1 missing param title", call("notify", "{content:'C'}"));
        assertEquals("1 missing param content", call("notify", "{title:'T'}"));
        // With notifications disabled, requestAuth answers false and notify is refused before
        // anything is posted.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals("0 false", call("requestAuth", "{}"));
        assertEquals("1 notification not enabled", call("notify", "{title:'T',content:'C'}"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notifyLaterAndCancel() throws Exception {
        // Auto-scheduling makes the alarm fire when the clock below passes its trigger time.
        ShadowAlarmManager.setAutoSchedule(true);
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // A positive interval schedules an alarm instead of posting at once.
        assertEquals("0 null", call("notify", "{title:'T',content:'C',interval:60}"));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
        // 120 s passes the 60 s trigger, so the alarm fires, the notification is posted and the
        // alarm is no longer scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("T", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        call("notify", "{title:'T',content:'C',interval:60}");
        // cancelAll also drops the alarm of a delayed notification that has not yet been shown.
        call("cancelAll", "{}");
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void badge() throws Exception {
        ComponentName launcher = new ComponentName(activity.getPackageName(), "Launcher");
        // Registers a receiver for the badge action, so the default path sends a broadcast instead
        // of a notification.
        shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        call("setBadge", "{badge:3}");
        assertEquals("0 3", call("getBadge", "{}"));
        call("setBadge", "{badge:0}");
        assertEquals("0 0", call("getBadge", "{}"));
        // Two broadcasts, one for 3 and one for 0, and no notification on the default
        // manufacturer.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals(3, sent.get(0).getIntExtra("badge_count", -1));
        assertEquals(0, sent.get(1).getIntExtra("badge_count", -1));
        assertEquals(0, shadowOf(notifications).size());

        // On a Xiaomi build the count is carried by a notification, whose text below states the
        // count.
        ShadowBuild.setManufacturer("Xiaomi");
        call("setBadge", "{badge:5}");
        Notification xiaomi = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("5 new messages", shadowOf(xiaomi).getContentText());
        assertEquals("Plug-ins", shadowOf(xiaomi).getContentTitle());
    }
}
