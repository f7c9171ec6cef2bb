/*
 * Shows a loading screen while a second applet is created and started on a background thread, then
 * hands the display area over to it. init reads settings from the page's applet parameters and can
 * also read a properties file fetched relative to the document base. start launches a loader
 * thread that runs run(), plus a LoadPainter thread when text drawing is on. run builds the class
 * named by loader.main_class, makes this object its stub, adds it as a child and sets appletReady,
 * which ends the loading screen. Once the child exists, lifecycle and state calls are forwarded to
 * it, cast to HoneycombApplet.
 */
import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class HoneycombLoader extends Applet implements Runnable, AppletStub
{
    /**
     * The child applet. It is null until run() creates it and again after destroy, so each
     * forwarding method checks it first.
     */
    Applet applet;
    /**
     * Volatile because the loader thread writes it while the paint thread and start() read it; it
     * is set only after the child's init has returned.
     */
    volatile boolean appletReady = false;
    String loadingText;
    String name;
    /**
     * Holds at most 20 lines from loader.text.line1 onward; update treats the first null as the
     * end of the list.
     */
    String[] textLines = new String[20];
    Thread loaderThread;
    Font font;
    int textWidth;
    /**
     * Bar width in pixels, written by the painter thread through updateStatus and read by update;
     * it climbs toward textWidth.
     */
    double progress;
    volatile LoadPainter painter;
    Properties properties;
    boolean drawText = false;

    public String getGroup() {
        if (applet == null) return null;
        return ((HoneycombApplet) applet).getGroup();
    }

    public String getID() {
        if (applet == null) return null;
        return ((HoneycombApplet) applet).getID();
    }

    public String getName() {
        return name;
    }

    public boolean started() {
        if (applet == null) return false;
        return ((HoneycombApplet) applet).started();
    }

    public String[] setState(Object[] state) {
        if (applet == null) return null;
        return ((HoneycombApplet) applet).setState(state);
    }

    public Object[] getState() {
        if (applet == null) return null;
        return ((HoneycombApplet) applet).getState();
    }

    public String getAppletInfo() {
        if (applet != null)
            return applet.getAppletInfo();
        else
            return "Copyright (c) 2001, Example Software, Inc., code "
                + "by Jane Doe.";
    }

    public void init() {
        font = new Font("SansSerif", Font.PLAIN, 17);
        loadingText = "Loading ...";
        // getGraphics can return null before the applet is shown, and then a width of 100 pixels
        // is used for the bar.
        Graphics g1 = getGraphics();
        if (g1 != null) {
            FontMetrics fm = g1.getFontMetrics(font);
            textWidth = fm.stringWidth(loadingText);
            g1.dispose();
        } else {
            textWidth = 100;
        }

        String propertiesFile;
        // properties is still null here, so this lookup sees only page parameters.
        if ((propertiesFile = getParameter("applet.properties_file")) != null)
        {
            properties = new Properties();
            try {
                URL url = new URL(getDocumentBase(), propertiesFile);
                InputStream in = url.openStream();
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
                System.out.println("Applet properties file, "
                                   + propertiesFile + ", loaded. ");
            }
            catch (Exception e) {
                System.err.println("Error loading properties file: " + e);
                // After a failed load, lookups fall back to page parameters alone.
                properties = null;
            }
        }

        int i = 1;
        String line;
        while ((line = getParameter("loader.text.line" + i)) != null)
        {
            // A 21st parameter line ends the loop, which keeps the index within the array.
            if (i > textLines.length)
                break;
            textLines[i-1] = line;
            i++;
        }
        name = getParameter("loader.applet_name");

        this.setLayout(null);

        // Colors are hexadecimal RGB text; a missing parameter or one that does not parse falls
        // back to the default color.
        try {
            Color c = new Color(Integer.parseInt(
                                getParameter("loader.bg.color").trim(), 16));
            setBackground(c);
        }
        catch (Exception e) {
            setBackground(Color.white);
        }

        try {
            Color c = new Color(Integer.parseInt(
                                getParameter("loader.text.color").trim(), 16));
            setForeground(c);
        }
        catch (Exception e) {
            setForeground(Color.black);
        }
        try {
            // A missing parameter leaves drawText false.
            drawText = getParameter("loader.draw_text").trim().equalsIgnoreCase("true");
        }
        catch (Exception e){}

        repaint();
    }

    // Applet parameters take precedence over the properties file.
    public String getParameter(String key) {
        // If both the page and the file set a key, the page value is returned; the file value is
        // used only when the page lacks the key.
        String fileValue = null;
        if (properties != null)
            fileValue = properties.getProperty(key);
        String pageValue = super.getParameter(key);
        if (pageValue != null) return pageValue;
        return fileValue;
    }

    public void paint(Graphics g) {
        update(g);
    }

    public void update(Graphics g) {
        // Once appletReady is set the child covers the area, so nothing is drawn here.
        if (!appletReady && g != null)
        {
            Color bgc = getBackground();
            // The background is cleared only while progress is zero, so later frames are drawn
            // over the earlier ones without clearing them.
            if (progress == 0.0) {
                g.setColor(bgc);
                g.fillRect(0, 0, getSize().width,
                           getSize().height);
            }
            if ( drawText ) {
                g.setColor(getForeground());
                g.setFont(font);
                if (name != null) g.drawString(name, 40, 40);
                g.drawString(loadingText, 40, 60);
                g.fillRect(40, 68, (int) Math.ceil(progress), 15);
                for (int i = 0; i < textLines.length; i++) {
                    if (textLines[i] == null)
                        break;
                    g.drawString(textLines[i], 40, 120 + 20 * i);
                }
                // The outline uses the inverse of the background, for example black on white; its
                // rectangle at 39,67 encloses the bar drawn at 40,68.
                g.setColor(new Color(255-bgc.getRed(), 255-bgc.getGreen(),
                                     255-bgc.getBlue()));
                g.drawRect(39, 67, textWidth+1, 16);
            }
        }
    }

    public void run() {
        try {
            // A missing loader.main_class makes trim throw, which ends in the catch below and its
            // error text.
            Class<?> cls = Class.forName(getParameter("loader.main_class").trim());
            applet = (Applet) cls.newInstance();
            // Parameter lookups made by the child through its stub reach this loader's
            // getParameter, including values from the properties file.
            applet.setStub(this);
            this.add(applet);
            applet.reshape(0, 0, getSize().width, getSize().height);
            applet.init();
            // The painter is stopped before appletReady is set, so its loop ends and this loader
            // draws no more loading frames.
            if (painter != null) painter.stopped = true;
            appletReady = true;
            applet.validate();
            applet.show();
            applet.repaint();
            applet.start();
        }
        catch (Exception e) {
            loadingText = "Error loading applet.";
            e.printStackTrace();
            if (painter != null) painter.stopped = true;
            appletReady = false;
            // appletReady stays false, so this repaint shows the error text when drawText is on.
            this.repaint();
        }
    }

    // Moves the progress bar a step closer to its full width.
    public void updateStatus() {
        // Each step closes one percent of the remaining gap; with textWidth 100 the values go 0,
        // 1, 1.99, about 2.97.
        progress += .01 * (textWidth - progress);
    }

    public void appletResize(int width, int height) {
    }

    /**
     * A start while the child is ready is forwarded to it. Otherwise the first call starts the
     * threads, and a later call during loading restarts a painter that stop() had ended.
     */
    public void start() {
        System.out.println(this + "(" + name + ")" + " start");
        if (appletReady && applet != null) {
            applet.start();
        } else {
            if (loaderThread == null) {
                if ( drawText ) {
                    painter = new LoadPainter(this);
                    painter.start();
                }
                loaderThread = new Thread(this);
                loaderThread.start();
            } else if (loaderThread.isAlive() && painter != null && painter.stopped) {
                // A stop while loading stopped the painter, so it is started again.
                painter = new LoadPainter(this);
                painter.start();
            }
        }
    }

    public void stop() {
        System.out.println(this + "(" + name + ")" + " stop");
        if (appletReady && applet != null) applet.stop();
        // Only the painter is stopped; the loader thread keeps running.
        if (painter != null) painter.stopped = true;
    }

    public void destroy() {
        System.out.println(this + "(" + name + ")" + " destroy");
        if (applet != null) applet.destroy();
        if (properties != null)
            properties.clear();
        properties = null;
        applet = null;
    }

    public void setBounds(int x, int y, int w, int h) {
        // The layout is null, so the child is resized explicitly with the new width and height.
        super.setBounds(x, y, w, h);
        if ( applet != null )
            ((HoneycombApplet) applet).resizeApplet(w, h);
    }
}
