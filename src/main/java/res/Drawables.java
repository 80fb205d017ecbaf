package res;

import com.lt.plugin.R;

/**
 * Ids of the drawable resources
 */
public final class Drawables {
    public static final int notificationIcon = R.drawable.notification_icon;
}
