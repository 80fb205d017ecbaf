// Stand-in for the host app's API, which is not available: sends results to a callback.
package host;

import org.json.JSONArray;

import java.util.List;

public class ResultHelper {
    /** A null callback is ignored. */
    public static void send(int code, String msg, Callback callback) {
        if (callback != null)
            callback.onResult(code, msg);
    }

    /** Sends the list as a JSON array, code 0. */
    public static void sendList(List<String> list, Callback callback) {
        send(0, new JSONArray(list).toString(), callback);
    }
}
