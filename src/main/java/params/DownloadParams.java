/*
 * Plain holder for a download call's url, path, force and autoOpen flags.
 */
package params;

/**
 * Arguments of Fs.download
 */
public class DownloadParams {
    public String url;
    public String path;
    public boolean force;
    public boolean autoOpen;
}
