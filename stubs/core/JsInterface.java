// Stand-in for the host app's API, which is not available: marks a plug-in the web pages call.
package core;

public interface JsInterface {
}
