/*
 * Minimal applet that implements HoneycombApplet. Its group and id are read from the applet
 * parameters, setState keeps the array it is given, and start sets the started flag and then asks
 * for a repaint. paint then draws the group, the id and the current state, with the state shown as
 * null until setState has been called.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.util.Arrays;

/**
 * The page author's side of the example: the smallest applet that HoneycombLoader can load.
 */
public class ExampleApplet extends Applet implements HoneycombApplet
{
    boolean started = false;
    Object[] state;

    public String getGroup() {
        return getParameter("group");
    }

    public String getID() {
        return getParameter("id");
    }

    public boolean started() {
        return started;
    }

    public String[] setState(Object[] state) {
        this.state = state;
        // Each element is converted with String.valueOf, so a null element becomes "null", while a
        // null array throws NullPointerException at state.length.
        String[] s = new String[state.length];
        for (int i = 0; i < state.length; i++)
            s[i] = String.valueOf(state[i]);
        return s;
    }

    public Object[] getState() {
        return state;
    }

    public void resizeApplet(int width, int height) {
        setSize(width, height);
    }

    public void start() {
        started = true;
        System.out.println("ExampleApplet start: group " + getGroup() + ", id " + getID());
        repaint();
    }

    public void paint(Graphics g) {
        g.drawString("group: " + getGroup(), 20, 30);
        g.drawString("id: " + getID(), 20, 50);
        g.drawString("state: " + Arrays.toString(state), 20, 70);
    }
}
