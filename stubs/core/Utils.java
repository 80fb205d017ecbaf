// Stand-in for the host app's API, which is not available: JSON and the app's launch intent.
package core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;

import host.FileUtils;

public class Utils {
    public static <T> T fromJson(String json, Class<T> type) {
        return FileUtils.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }

    /** The intent that opens this app, with the Uri as its data when one is given. */
    public static Intent getLaunchIntent(Context context, Uri uri) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null && uri != null)
            intent.setData(uri);
        return intent;
    }
}
