package model;

/**
 * A notification; for a delayed one it travels as JSON in the alarm's intent
 */
public class NotificationModel {
    public String title;
    public String content;
    public String url;
    public boolean openUrlInApp;
    /** Delay in seconds; 0 shows it now. */
    public int interval;
    public int __requestCode;
}
