// Stand-in for the host app's API, which is not available: where a plug-in's results go.
package host;

/**
 * Receives a plug-in's result: code 0 success, 1 failure, and a text. It may be called more than
 * once (download progress).
 */
public interface Callback {
    void onResult(int code, String text);
}
