import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

/**
 * Drives the game as its loop does, one frame at a time, inside the emulator: update by screen,
 * paint into an off-screen 240x320 image, then the held key.
 */
final class Play {
    /**
     * Field order matters: the canvas needs the MIDlet and the game comes from the canvas.
     */
    final XConnection midlet = new XConnection();
    final GameCanvas2 canvas = new GameCanvas2(this.midlet);
    final GameCanvas game = this.canvas.game;
    private final Image screen = Image.createImage(240, 320);
    private final Method handleKey;

    Play() throws Exception {
        // handleKey is private, so it is reached by reflection.
        this.handleKey = GameCanvas2.class.getDeclaredMethod("handleKey");
        this.handleKey.setAccessible(true);
    }

    /** One turn of GameCanvas2.run's loop. */
    void frame() throws Exception {
        // Update, paint, held key, then cooldown, in the same order as GameCanvas2.run. Other
        // screens are only painted.
        switch (this.canvas.screenState) {
            case 10:
                this.game.consumeKey();
                this.game.returnToMenu();
                break;
            case 30:
                this.game.updateGame();
                break;
            case 66:
                this.game.accountScreen.update();
                break;
        }
        this.canvas.paint(this.screen.getGraphics());
        if (GameCanvas2.keyHeld) {
            this.handleKey.invoke(this.canvas);
        }
        // Cooldown counts down one per frame and stops at 0.
        if (this.canvas.cooldown > 0) {
            this.canvas.cooldown--;
        }
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key around one frame, then lets two more frames run. */
    void press(int key) throws Exception {
        // The key stays down for exactly one frame; the two frames after it let the screen settle.
        this.canvas.keyPressed(key);
        frame();
        this.canvas.keyReleased(key);
        frames(2);
    }

    void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** From the start to the main menu: splashes, music off, intro skipped with 0. */
    static Play toMainMenu() throws Exception {
        Play play = new Play();
        // Runs frames until the title side reaches screen 12.
        while (play.canvas.screenState != 12) {
            play.frame();
        }
        // -7 then '0' turn the music off and skip the intro.
        play.press(-7);
        play.press('0');
        return play;
    }

    /** From the main menu, selects entry n with right presses and confirms it. */
    void openEntry(int n) throws Exception {
        // Relies on right cycling through every entry; an entry that never appears never returns.
        while (this.game.tabIndex != n) {
            press(-4);
        }
        press(53);
    }

    /** A new game from the title, through the overwrite prompt. */
    static Play newGame() throws Exception {
        Play play = toMainMenu();
        play.openEntry(1);
        // -6 confirms the overwrite prompt.
        play.press(-6);
        return play;
    }

    MapScreen map() {
        return this.game.mapScreen;
    }

    Actor player() {
        return this.game.mapScreen.actors[0];
    }

    /** Holds a direction until the player stands on another tile or n frames pass. */
    void walk(int key) throws Exception {
        int x = player().pixelX;
        int y = player().pixelY;
        this.canvas.keyPressed(key);
        // Up to 20 frames to leave the tile, then 8 more to finish the step.
        for (int i = 0; i < 20 && player().pixelX == x && player().pixelY == y; i++) {
            frame();
        }
        this.canvas.keyReleased(key);
        frames(8);
    }

    /** Walks one tile per letter: U, D, L or R. */
    void go(String steps) throws Exception {
        for (int i = 0; i < steps.length(); i++) {
            // 'U' gives -1, 'D' -2, 'L' -3 and 'R' -4. Any other letter gives indexOf -1 and so
            // key 0.
            walk(-1 - "UDLR".indexOf(steps.charAt(i)));
        }
    }

    /** Turns to the neighbour in a direction and talks to it. */
    void talk(int key) throws Exception {
        press(key);
        press(53);
        frames(2);
    }

    /** Confirms dialog pages until no dialog shows. */
    void read() throws Exception {
        // Player state 1 is the open dialog; at most 12 pages are read.
        for (int i = 0; i < 12 && player().state == 1; i++) {
            frames(4);
            press(53);
            frames(2);
        }
    }

    /** A new game, then east along the road into the woods. */
    static Play toWoods() throws Exception {
        Play play = newGame();
        play.walkToWoods("RRRRRRRRR");
        return play;
    }

    /** Walks steps that end in the woods, then lets the map load, with no random battle yet. */
    void walkToWoods(String steps) throws Exception {
        go(steps);
        // Must follow the load, since set writes to whatever map is current.
        frames(40);
        set("encounterLimit", Short.valueOf((short) 127));
    }

    /** Attacks until the battle ends, then confirms the result; returns how it ended. */
    int fight() throws Exception {
        // At most 40 attacks; a battle still running then returns 0.
        for (int i = 0; i < 40 && this.game.battleOver == 0; i++) {
            press(53);
        }
        // Read before the confirming press, which closes the result.
        int result = this.game.battleOver;
        press(53);
        return result;
    }

    /** A private field of GameCanvas2. */
    Object canvasField(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(this.canvas);
    }

    /** Replaces the current map's scripts with these, each starting at 0. */
    void scripts(byte[]... scripts) throws Exception {
        set("scripts", scripts);
        set("scriptPositions", new short[scripts.length]);
        set("scriptCount", Integer.valueOf(scripts.length));
    }

    /**
     * Positions are created by scripts() to match the script count.
     */
    short position(int script) throws Exception {
        return ((short[]) get("scriptPositions"))[script];
    }

    void set(String field, Object value) throws Exception {
        java.lang.reflect.Field f = MapScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(map(), value);
    }

    Object get(String field) throws Exception {
        java.lang.reflect.Field f = MapScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(map());
    }

    /** Opcode bytes. */
    static byte[] op(int... bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Only the low 8 bits are kept, so 200 becomes -56.
            out[i] = (byte) bytes[i];
        }
        return out;
    }

    /** A dialog line (opcode 20 or 22) for speaker. */
    static byte[] say(int code, int speaker, String text) {
        // Layout: code, 0, speaker, length, then each char low byte first. "Hi" takes 8 bytes. A
        // length over 127 reads negative from its byte.
        byte[] out = new byte[4 + text.length() * 2];
        out[0] = (byte) code;
        out[2] = (byte) speaker;
        out[3] = (byte) text.length();
        for (int i = 0; i < text.length(); i++) {
            out[4 + 2 * i] = (byte) text.charAt(i);
            out[5 + 2 * i] = (byte) (text.charAt(i) >> 8);
        }
        return out;
    }

    static byte[] join(byte[]... parts) {
        // The first pass sizes the output and the second copies the parts in order.
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            n += parts[i].length;
        }
        byte[] out = new byte[n];
        n = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, out, n, parts[i].length);
            n += parts[i].length;
        }
        return out;
    }
}
