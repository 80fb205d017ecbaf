package params;

/**
 * Arguments of Fs.open
 */
public class OpenParams {
    public String s;
}
