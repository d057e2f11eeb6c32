import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

/**
 * Drives the game as its loop does, one frame at a time, inside the emulator: update by screen,
 * paint into an off-screen 240x320 image, then the held key.
 */
final class Play {
    final XConnection midlet = new XConnection();
    final GameCanvas2 canvas = new GameCanvas2(this.midlet);
    final GameCanvas game = this.canvas.view;
    private final Image screen = Image.createImage(240, 320);
    private final Method handleKey;

    Play() throws Exception {
        this.handleKey = GameCanvas2.class.getDeclaredMethod("handleKey");
        this.handleKey.setAccessible(true);
    }

    /** One turn of GameCanvas2.run's loop. */
    void frame() throws Exception {
        switch (this.canvas.screenState) {
            case 10:
                this.game.tick();
                this.game.advance();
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
        while (play.canvas.screenState != 12) {
            play.frame();
        }
        play.press(-7);
        play.press('0');
        return play;
    }

    /** From the main menu, selects entry n with right presses and confirms it. */
    void openEntry(int n) throws Exception {
        while (this.game.tabIndex != n) {
            press(-4);
        }
        press(53);
    }

    /** A new game from the title, through the overwrite prompt. */
    static Play newGame() throws Exception {
        Play play = toMainMenu();
        play.openEntry(1);
        play.press(-6);
        return play;
    }

    MapScreen map() {
        return this.game.origin;
    }

    Actor player() {
        return this.game.origin.char$[0];
    }

    /** Holds a direction until the player stands on another tile or n frames pass. */
    void walk(int key) throws Exception {
        int x = player().startX;
        int y = player().startY;
        this.canvas.keyPressed(key);
        for (int i = 0; i < 20 && player().startX == x && player().startY == y; i++) {
            frame();
        }
        this.canvas.keyReleased(key);
        frames(8);
    }
}
