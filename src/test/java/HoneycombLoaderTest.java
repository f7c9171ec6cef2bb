/*
 * Tests the loader by giving it a stub page whose parameters come from name/value pairs and whose
 * base is a temporary folder, then starting it and polling until the loaded Cell reports it has
 * started. Cell records which thread created it and each lifecycle and Honeycomb call it receives.
 * The static hold flag stalls its init, so tests can act while loading is still in progress.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plays the host's part: gives a HoneycombLoader its page and lets it load Cell.
 */
public class HoneycombLoaderTest
{
    /**
     * Each test gets a fresh directory, which serves as both document and code base, so relative
     * properties file names resolve inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The applet that the loader loads; it records what reaches it. */
    public static class Cell extends Applet implements HoneycombApplet
    {
        /**
         * The field initializer runs during construction, so this records the thread that
         * instantiated the applet.
         */
        Thread createdOn = Thread.currentThread();
        boolean initDone, started, stopped, destroyed;
        Object[] state;
        int width, height;

        /**
         * This is volatile so the spin in init sees the test thread's writes; while it is true,
         * init never finishes.
         */
        static volatile boolean hold;
        public void init() { while (hold) Thread.yield(); initDone = true; }
        public void start() { started = true; }
        public void stop() { stopped = true; }
        public void destroy() { destroyed = true; }
        public String getAppletInfo() { return "cell info"; }
        public String getGroup() { return getParameter("group"); }
        public String getID() { return "cell"; }
        public boolean started() { return started; }
        /**
         * A fixed reply lets a test tell the applet's return value apart from anything the loader
         * might produce itself.
         */
        public String[] setState(Object[] s) { state = s; return new String[] {"kept"}; }
        public Object[] getState() { return state; }
        public void resizeApplet(int w, int h) { width = w; height = h; }
    }

    /**
     * Arguments alternate between name and value; an odd count throws at pairs[i + 1]. Names that
     * are not given return null from the stub.
     */
    HoneycombLoader page(String... pairs) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        URL base = folder.getRoot().toURI().toURL();
        HoneycombLoader loader = new HoneycombLoader();
        loader.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) {}
        });
        loader.init();
        return loader;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, and then fails with "timed out"
        // if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue("timed out", done.getAsBoolean());
    }

    static Cell load(HoneycombLoader loader) throws InterruptedException {
        loader.start();
        // All three conditions must hold, so this waits past loading until Cell.start has actually
        // run.
        await(() -> loader.appletReady && loader.applet != null && ((Cell) loader.applet).started);
        return (Cell) loader.applet;
    }

    @Test
    public void loadsTheMainClassOnTheLoaderThread() throws Exception {
        HoneycombLoader loader = page("loader.main_class", "HoneycombLoaderTest$Cell",
                                      "loader.applet_name", "n", "loader.draw_text", "true");
        Cell cell = load(loader);
        assertSame(loader.loaderThread, cell.createdOn);
        assertSame(loader, cell.getParent());
        assertTrue(cell.initDone);
        assertTrue(loader.painter.stopped);
    }

    @Test
    public void pageParametersWinOverThePropertiesFile() throws Exception {
        Files.write(new File(folder.getRoot(), "a.properties").toPath(),
                    "group=from-file\nloader.applet_name=file-name\n".getBytes("ISO-8859-1"));
        HoneycombLoader loader = page("applet.properties_file", "a.properties",
                                      "loader.applet_name", "page-name",
                                      "loader.main_class", "HoneycombLoaderTest$Cell");
        assertEquals("from-file", loader.getParameter("group"));
        assertEquals("page-name", loader.getName());
        // Cell's getParameter goes through its stub, which here is the loader, so the value from
        // the file reaches the applet.
        assertEquals("from-file", load(loader).getParameter("group")); // through its stub, the loader

        // A missing file leaves properties null, but the page parameters still apply.
        loader = page("applet.properties_file", "missing.properties", "loader.applet_name", "p");
        assertNull(loader.properties);
        assertEquals("p", loader.getName());
    }

    @Test
    public void aClassThatCannotBeLoadedEndsInTheErrorText() throws Exception {
        for (HoneycombLoader loader : new HoneycombLoader[] {
                page("loader.main_class", "NoSuchApplet"), page() }) {
            loader.start();
            await(() -> "Error loading applet.".equals(loader.loadingText));
            assertFalse(loader.appletReady);
        }
    }

    @Test
    public void honeycombCallsAndLifecycleReachTheLoadedApplet() throws Exception {
        HoneycombLoader loader = page("loader.main_class", "HoneycombLoaderTest$Cell");
        // Before loading, every call returns its null or false default, and getAppletInfo gives
        // the loader's own text.
        assertNull(loader.getGroup());
        assertNull(loader.getID());
        assertNull(loader.setState(new Object[0]));
        assertNull(loader.getState());
        assertFalse(loader.started());
        assertTrue(loader.getAppletInfo().startsWith("Copyright"));

        Cell cell = load(loader);
        Object[] state = {"a", 1};
        assertEquals("cell", loader.getID());
        assertTrue(loader.started());
        assertEquals("cell info", loader.getAppletInfo());
        assertArrayEquals(new String[] {"kept"}, loader.setState(state));
        assertSame(state, cell.state);
        assertSame(state, loader.getState());
        // The size reaches the applet through resizeApplet, as the width of 300 and height of 200
        // checked below show.
        loader.setBounds(0, 0, 300, 200);
        assertEquals(300, cell.width);
        assertEquals(200, cell.height);
        loader.stop();
        assertTrue(cell.stopped);
        loader.destroy();
        assertTrue(cell.destroyed);
    }

    @Test
    public void stopAndStartWhileLoadingKeepTheDisplayAndWaitForInit() throws Exception {
        HoneycombLoader loader = page("loader.main_class", "HoneycombLoaderTest$Cell",
                                      "loader.draw_text", "true");
        // Init stays stuck until hold is cleared, so the stop and start below happen during
        // loading. The finally block clears hold so that no later Cell spins forever.
        Cell.hold = true;
        try {
            loader.start();
            await(() -> loader.applet != null);
            loader.stop();
            loader.start();
            assertFalse(((Cell) loader.applet).started);
            assertFalse(loader.painter.stopped);
        } finally {
            Cell.hold = false;
        }
        assertTrue(load(loader).initDone);
        assertTrue(loader.painter.stopped);
    }

    @Test
    public void loadingDisplaySettingsComeFromTheParameters() throws Exception {
        List<String> pairs = new ArrayList<>(Arrays.asList("loader.bg.color", "FF8000",
            "loader.text.color", " 0000ff", "loader.applet_name", "shown", "loader.draw_text", "true"));
        // Supplies 21 lines, one more than the twenty checked below.
        for (int i = 1; i <= 21; i++) pairs.addAll(Arrays.asList("loader.text.line" + i, "line " + i));
        HoneycombLoader loader = page(pairs.toArray(new String[0]));
        assertEquals(new Color(0xFF8000), loader.getBackground());
        assertEquals(new Color(0x0000FF), loader.getForeground());
        assertEquals("line 1", loader.textLines[0]);
        assertEquals("line 20", loader.textLines[19]);
        assertEquals("shown", loader.getName());
        loader.start();
        assertNotNull(loader.painter);

        // An unparseable background falls back to white on black, and without draw_text, start
        // creates no painter.
        loader = page("loader.bg.color", "nothex");
        assertEquals(Color.white, loader.getBackground());
        assertEquals(Color.black, loader.getForeground());
        loader.start();
        assertNull(loader.painter);
    }

    @Test
    public void progressClosesTheGapAndPaintsTheBar() throws Exception {
        HoneycombLoader loader = page("loader.draw_text", "true", "loader.applet_name", "n",
                                      "loader.text.color", "0000FF");
        loader.setSize(200, 100);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        loader.update(image.getGraphics());
        // A page with no applet name must still paint without throwing.
        page("loader.draw_text", "true").update(image.getGraphics()); // no applet name
        // Each value is the previous one plus one hundredth of the gap to 100, starting from 0;
        // for example, 1.99 + (100 - 1.99) / 100 = 2.9701.
        double[] expected = {1, 1.99, 2.9701};
        for (double p : expected) {
            loader.updateStatus();
            assertEquals(p, loader.progress, 1e-9);
        }
        loader.update(image.getGraphics());
        // One pixel must carry the blue text color and the other the white default background.
        assertEquals(0x0000FF, image.getRGB(40, 68) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(43, 75) & 0xFFFFFF);
    }
}
