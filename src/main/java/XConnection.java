import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and starts its loop. The two outside links
 * come from the descriptor properties Link-0 and Link-1.
 */
public final class XConnection extends MIDlet {
    private GameCanvas2 canvas;

    protected void startApp() {
        // startApp runs again after each pause. Only the first call makes the canvas and starts
        // its thread.
        if (this.canvas == null) {
            this.canvas = new GameCanvas2(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startThread();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
        this.canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Asks the platform to open link n, read from the descriptor property "Link-n". A missing
     * property or a refused request opens nothing.
     */
    public void wap(byte n) {
        // A byte n of 1 gives the property name "Link-1".
        String url = getAppProperty("Link-" + n);
        if (url == null) {
            return;
        }
        try {
            // A refused or unsupported request throws and is only logged.
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
