import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** XConnection.startApp and GameCanvas2.run on their own thread, keys given as the phone gives them. */
public final class StartScenario {
    private StartScenario() {
    }

    /** Waits up to five seconds for the loop to reach a screen. */
    private static void await(GameCanvas2 canvas, int screen) throws Exception {
        for (int i = 0; i < 250 && canvas.screenState != screen; i++) {
            Thread.sleep(20);
        }
        assertEquals(screen, canvas.screenState);
    }

    /** Holds a key for a few frames of the loop. */
    private static void press(GameCanvas2 canvas, int key, int ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        // The pause after release lets the loop thread act on the key before the next one arrives.
        Thread.sleep(200);
    }

    public static void startAppRunsTheLoopToTheMap() throws Exception {
        // The emulator leaves the started MIDlet in this property. Its canvas field is private, so
        // it is read by reflection.
        XConnection midlet = (XConnection) System.getProperties().get("test.midlet");
        java.lang.reflect.Field field = XConnection.class.getDeclaredField("canvas");
        field.setAccessible(true);
        GameCanvas2 canvas = (GameCanvas2) field.get(midlet);
        try {
            await(canvas, 12);
            // Answers the music prompt and skips with '0'. Then right moves to entry 1, new game;
            // 53 opens it and -6 confirms.
            press(canvas, -7, 100);
            press(canvas, '0', 100);
            await(canvas, 40);
            press(canvas, -4, 100);
            press(canvas, 53, 100);
            press(canvas, -6, 100);
            await(canvas, 30);
            assertEquals(-10, GameCanvas.state);
            Actor player = canvas.game.mapScreen.actors[0];
            int y = player.pixelY;
            press(canvas, -2, 600);
            assertTrue("the loop walks the player", player.pixelY > y);
        } finally {
            // Ends the loop thread even when an assert fails.
            canvas.quit = true;
        }
    }
}
