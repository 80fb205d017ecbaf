package helper;

import com.lt.plugin.R;

/**
 * Ids of the string resources
 */
public final class Strings {
    public static final int path_invalid = R.string.path_invalid;
    public static final int share_title = R.string.share_title;
}
