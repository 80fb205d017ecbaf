// Stand-in for the host app's API, which is not available: a plug-in the host loads.
package host;

public interface Plugin {
}
