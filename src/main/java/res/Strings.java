package res;

import com.lt.plugin.R;

/**
 * Ids of the string resources
 */
public final class Strings {
    public static final int channelName = R.string.channel_name;
    /** Takes the badge count. */
    public static final int badgeMessage = R.string.badge_message;
}
