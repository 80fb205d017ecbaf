// Stand-in for the host app's API, which is not available: host.Callback under its other name.
package core;

public interface Callback extends host.Callback {
}
