// Stand-in for the host app's API, which is not available: hands results on to host.ResultHelper.
package core;

import host.ResultHelper;

public class CallbackUtils {
    public static void sendResult(int code, String msg, Callback callback) {
        ResultHelper.send(code, msg, callback);
    }

    public static void sendBoolean(boolean value, Callback callback) {
        ResultHelper.send(0, String.valueOf(value), callback);
    }

    public static void sendString(String text, Callback callback) {
        ResultHelper.send(0, text, callback);
    }
}
