/*
 * Runs a scripted session against the Fs and PNotification plug-ins on Robolectric's simulated
 * device. main runs the single test and exits 0 on success or 1 after printing each failure's
 * trace. run first builds an activity and points the badge broadcast at a receiver that prints the
 * count. It then reads each line of the calls file and either advances the main looper's clock or
 * calls the named plug-in method reflectively, passing the JSON arguments, the activity and a
 * printing callback. After each line it idles the looper and prints only the started activities,
 * notifications and alarms that are new.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lt.plugin.fs.Fs;
import com.lt.plugin.notification.PNotification;

import core.PluginActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

/**
 * The start: does the host app's part for both plug-ins on Robolectric, the device. Reads the
 * file named by -Dcalls, a call a line ("<plug-in> <method> <JSON arguments>" or "wait
 * <seconds>"), and prints each result and what the device was asked to show.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The package manager's receiver entry and the runtime receiver both filter on this action, so
     * the badge update is both routed and printed.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Holds every notification and alarm already printed and is never cleared, so printShown
     * reports each one once across all lines.
     */
    private final List<Object> shown = new ArrayList<>();
    /**
     * Texts the callback got for the current line only, cleared per line; the download wait loop
     * checks its last entry.
     */
    private final List<String> results = new ArrayList<>();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() drives the activity through create, start and resume, so it works as the context
        // and activity every plug-in call receives.
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        // Keys are the first word of a call line; a name not in this map gives null, and the
        // reflective lookup below then throws.
        Map<String, Object> plugins = Map.of("Fs", new Fs(), "PNotification", new PNotification());
        // With auto-scheduling, an alarm fires once the looper clock passes its trigger time, so a
        // "wait" line can deliver a delayed notification.
        ShadowAlarmManager.setAutoSchedule(true);
        // The launcher: takes ShortcutBadger's badge broadcast.
        ComponentName launcher = new ComponentName(activity.getPackageName(), "Launcher");
        shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("  launcher badge " + intent.getIntExtra("badge_count", -1));
            }
        }, new IntentFilter(BADGE), Context.RECEIVER_EXPORTED);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 3 keeps JSON with spaces whole: "Fs writeText {s:'a', a:'x y'}" splits
            // into "Fs", "writeText" and "{s:'a', a:'x y'}". A blank line gives one empty part and
            // is skipped below.
            String[] call = line.trim().split("\\s+", 3);
            if (call[0].isEmpty() || call[0].startsWith("#"))
                continue;
            System.out.println("> " + line.trim());
            results.clear();
            if (call[0].equals("wait")) {
                // Advances the simulated clock by the given seconds and runs the tasks and alarms
                // that fall due in that span.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(call[1])));
            } else {
                Object plugin = plugins.get(call[0]);
                for (Method method : plugin.getClass().getMethods()) {
                    // Matches only on name and parameter count, not on types, so every same-named
                    // three-parameter method is invoked.
                    if (method.getName().equals(call[1]) && method.getParameterCount() == 3)
                        method.invoke(plugin, new JSONObject(call.length > 2 ? call[2] : "{}"), activity, (core.Callback) (code, text) -> {
                            // A null text is stored as "", so the startsWith check in the wait
                            // loop never meets null.
                            results.add(text == null ? "" : text);
                            // Newlines are escaped so each result prints on a single output line.
                            System.out.println(call[0] + " " + call[1] + " " + code + " " + (text == null ? null : text.replace("\n", "\\n")));
                        });
                }
                // A download goes on on okdownload's threads until its end, which is not progress.
                for (int i = 0; i < 1200 && call[1].equals("download") && (results.isEmpty() || results.get(results.size() - 1).startsWith("{")); i++) {
                    // Sleeping lets the download threads run, and idling delivers what they posted
                    // to the main looper. The loop ends after 1200 rounds (about 60 s) or once the
                    // last result does not start with "{".
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            // Flushes work posted during the call before the device state is printed.
            shadowOf(Looper.getMainLooper()).idle();
            printShown(activity);
        }
    }

    /** What the device was asked to show since the last call. */
    private void printShown(PluginActivity activity) {
        // Each getNextStartedActivity removes the intent it returns, so this drains the queue and
        // no intent prints twice.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A chooser wraps the real intent in EXTRA_INTENT; printing the inner one shows, for
            // example, a share's ACTION_SEND.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null)
                intent = inner;
            System.out.println("  started " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // List.add always returns true here, so this one condition both tests whether the item
            // is new and records it.
            if (!shown.contains(n) && shown.add(n))
                System.out.println("  notification " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (!shown.contains(alarm) && shown.add(alarm))
                System.out.println("  alarm in " + (alarm.getTriggerAtMs() - ShadowSystem.currentTimeMillis()) / 1000 + " s");
        }
    }
}
