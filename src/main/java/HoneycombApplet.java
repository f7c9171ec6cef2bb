/**
 * The calls that HoneycombLoader passes on to the applet it loads.
 */
public interface HoneycombApplet
{
    String getGroup();

    String getID();

    boolean started();

    String[] setState(Object[] state);

    Object[] getState();

    void resizeApplet(int width, int height);
}
