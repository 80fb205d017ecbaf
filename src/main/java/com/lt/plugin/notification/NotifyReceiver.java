/*
 * Receives the alarm broadcast set by NotificationScheduler, rebuilds the NotificationModel from
 * the "k_model" JSON extra and posts it through scheduleOrShow with the interval cleared, so the
 * alarm is not armed again.
 */
package com.lt.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import core.Utils;
import model.NotificationModel;

public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String model = intent.getStringExtra("k_model");
        NotificationScheduler scheduler = new NotificationScheduler();
        scheduler.model = Utils.fromJson(model, NotificationModel.class);
        // The alarm has fired, so show the notification right away
        if (scheduler.model != null) {
            scheduler.model.interval = 0;
        }
        // A null model makes scheduleOrShow return without posting anything.
        scheduler.scheduleOrShow(context);
    }

}
