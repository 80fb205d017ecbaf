// Stand-in for the host app's API, which is not available: host.Plugin under its other name.
package core;

public interface Plugin extends host.Plugin {
}
