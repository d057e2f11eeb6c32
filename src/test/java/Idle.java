import javax.microedition.midlet.MIDlet;

/** A MIDlet that does nothing: it gives the tests a running emulator to build the game in. */
public final class Idle extends MIDlet {
    /**
     * Starts nothing; the scenarios create and drive the game themselves, frame by frame.
     */
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
