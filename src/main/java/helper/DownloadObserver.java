/*
 * Relays okdownload's events to the per-task plug-in callbacks, keyed by task id. addCallback and
 * setOnFinish store a callback and a finish handler for a task. progress sends each offset to the
 * stored callback, and taskEnd removes both entries, sends the end result and then runs the
 * handler with whether the task completed. The maps are concurrent because registration and the
 * listener's events can happen on different threads.
 */
package helper;

import android.content.Context;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import host.Callback;
import host.ResultHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The one listener of Fs's downloads: reports each task's progress to its callback as
 * {"current":bytes,"total":bytes} (code 0), then its end once: code 0 and "" when it completed, 1
 * with the cause otherwise; then calls the task's finish handler and forgets the task.
 */
public class DownloadObserver extends DownloadListener1 {
    /**
     * Only the application context is kept, since it may become okdownload's static context and so
     * outlive any activity.
     */
    private final Context context;
    /**
     * One callback per task id; adding another callback for the same id replaces the first.
     */
    private final Map<Integer, Callback> callbacks = new ConcurrentHashMap<>();
    private final Map<Integer, Consumer<Boolean>> finishHandlers = new ConcurrentHashMap<>();

    public DownloadObserver(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The manifest does not declare okdownload's provider, so it gets the app's context here.
     */
    public void register() {
        // Sets the context only while it is unset, so a context okdownload already holds is kept.
        if (OkDownloadProvider.context == null)
            OkDownloadProvider.context = context;
    }

    public void addCallback(DownloadTask task, Callback callback) {
        callbacks.put(task.getId(), callback);
    }

    public void setOnFinish(DownloadTask task, Consumer<Boolean> onFinish) {
        finishHandlers.put(task.getId(), onFinish);
    }

    /**
     * Start, retry and connect are not reported; callers see only progress and the end.
     */
    @Override
    public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
    }

    @Override
    public void retry(DownloadTask task, ResumeFailedCause cause) {
    }

    @Override
    public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, long totalLength) {
        // This is null before addCallback or after taskEnd, and ResultHelper.send then drops the
        // message.
        Callback callback = callbacks.get(task.getId());
        try {
            // For example, 4 of 10 bytes becomes {"current":4,"total":10}.
            JSONObject progress = new JSONObject().put("current", currentOffset).put("total", totalLength);
            ResultHelper.send(0, progress.toString(), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, Listener1Assist.Listener1Model model) {
        // Only COMPLETED counts as success; every other end cause gives code 1.
        boolean completed = cause == EndCause.COMPLETED;
        // String.valueOf turns a null exception message into "null"; without a real cause the enum
        // name is sent, e.g. "CANCELED".
        String err = realCause != null ? String.valueOf(realCause.getMessage()) : cause.name();
        // Removing the entries means any later event for this id finds no callback and is dropped.
        ResultHelper.send(completed ? 0 : 1, completed ? "" : err, callbacks.remove(task.getId()));
        Consumer<Boolean> onFinish = finishHandlers.remove(task.getId());
        if (onFinish != null)
            onFinish.accept(completed);
    }
}
