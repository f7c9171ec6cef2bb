/**
 * Background thread that, until stopped is set, repaints the loader and advances its progress bar
 * every 250 milliseconds.
 */
class LoadPainter extends Thread
{
    HoneycombLoader loader;
    volatile boolean stopped = false;

    public LoadPainter(HoneycombLoader loader) {
        this.loader = loader;
    }

    public void run() {
        try {
            while (!stopped)
            {
                loader.repaint();
                loader.updateStatus();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {}
    }
}
