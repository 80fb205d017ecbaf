// Stand-in for the host app's API, which is not available: the plug-ins' path scheme and file
// helpers.
package host;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

/**
 * Paths: one under /android_asset/ stays as it is (a packaged asset); an absolute path inside the
 * app's files or cache folder stays; a relative path is taken inside the files folder; anything
 * else is invalid (null).
 */
public class FileUtils {
    private static final String ASSET = "/android_asset/";

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static File resolvePath(Context ctx, String path) {
        if (path == null || path.isEmpty())
            return null;
        if (path.startsWith(ASSET))
            return new File(path);
        File file = path.startsWith("/") ? new File(path) : new File(ctx.getFilesDir(), path);
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
        return inside(ctx.getFilesDir(), file) || inside(ctx.getCacheDir(), file) ? file : null;
    }

    /** The inverse of resolvePath: "" for a file the scheme can't express. */
    public static String toPluginPath(Context ctx, File file) {
        String path = file.getPath();
        if (path.startsWith(ASSET))
            return path;
        try {
            String files = ctx.getFilesDir().getCanonicalPath() + File.separator;
            path = file.getCanonicalPath();
            if (path.startsWith(files))
                return path.substring(files.length());
        } catch (IOException e) {
            return "";
        }
        return inside(ctx.getCacheDir(), file) ? path : "";
    }

    /** A content Uri that another app can be handed. */
    public static Uri getUri(Context ctx, File file) {
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
    }

    /** Lets the app that the intent starts read the Uri. */
    public static void grantUriPermission(Context ctx, Uri uri, Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static void delete(File file, boolean recursive) {
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children)
                delete(child, true);
        }
        file.delete();
    }

    private static boolean inside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
