/*
 * A full-screen canvas that runs the whole application: a thread repeatedly updates, repaints and
 * handles keys on a frame of at least 60 ms, with screenState choosing both what run updates and
 * what paint draws. The intro screens, the opening animation, the main menu with its help and
 * about pages, the exit prompt and the error screen are drawn here; the game and account screens
 * are delegated to GameCanvas and its account screen. Key events only record the key, and run
 * hands it to handleKey after the next repaint. The constructor loads the animation data. Audio,
 * settings and the back buffer come from initialize, which drawIntro calls once the intro ends, so
 * audio is null until then.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each frame runs update, then a blocking repaint, then the held key, so a key's effect shows on
 * the following frame.
 */
public final class GameCanvas2 extends FullCanvas implements Runnable {
    /**
     * Shown on the error screen; handleKey sets it to 3 on entry.
     */
    public int step;
    /**
     * Filled by run when the loop throws. Screen 9999 draws it at x offsets 0, -128 and -256 so
     * that successive parts of a long text come into view.
     */
    public String errorText = "";
    /**
     * Fetched again in every paint and in drawGrid for the Graphics in use.
     */
    public static DirectGraphics directGraphics;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
    public static Random random = new Random();
    public Image logo,
            icons[];
    public XConnection connection;
    public GameCanvas game;
    /**
     * Created by initialize at 264 by 360; null until the intro has finished.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    private int subScreen;
    /**
     * Set by keyPressed and cleared by keyReleased, hideNotify and adjustVolume; while it is true,
     * run calls handleKey on every frame.
     */
    public static boolean keyHeld;
    /**
     * The key code after keyPressed has mapped the number keys and fire.
     */
    public static int lastKey;
    /**
     * cooldown is decremented once per frame by run and armed by tryAct.
     */
    public byte menuTrack = 5,
            volume = 30,
            cooldown = 0;
    /**
     * quit ends the run loop; musicOn gates every call into the player; musicPlaying holds the
     * result of the last play or resume.
     */
    public boolean quit = false,
            musicOn = false,
            musicPlaying = false;
    /**
     * screenState values used here: 0 intro, 10 back to menu, 11 logo, 12 music prompt, 13 opening
     * animation, 20 new-game prompt, 21 loading/help page, 30 game, 40 menu, 66 account, 100
     * hidden during play, 101 exit prompt, 9999 error. frame serves as the animation counter and
     * also as the help cursor and page number.
     */
    public int screenState,
            frame = 0,
            returnFlag = 0;
    public SoundPlayer audio;
    /**
     * Serves two uses: 0 makes the about page repaint, and it is the loop counter when a help
     * topic is read.
     */
    private byte stepIndex;
    public boolean accountFromMainMenu = false;
    /**
     * Four bytes of defaults, replaced by the stored record only when that record has the same
     * length.
     */
    public byte[] settings = new byte[]{-1, 0, 0, 0};
    /**
     * A one-shot frame delay that replaces the 60 ms pacing, set by the animation frames.
     */
    public int sleepMs;
    /**
     * The Graphics of the paint in progress; fillScreen, drawAbout and drawGrid draw through it,
     * so they only work during paint.
     */
    public static Graphics currentGraphics;
    public String message = "";
    /**
     * Scroll position on the about page, kept between 0 and scrollMax.
     */
    private byte scrollOffset = 0,
            scrollMax = 0;
    /**
     * The game state and menu items that showNotify saves before it swaps in the pause menu.
     */
    public byte savedState = 0;
    public String[] savedItems;
    /**
     * -1 while the first logo shows; it then counts the paints of the second image up to 22.
     */
    public int introStep = -1;
    /**
     * 0 while the help topic list shows, otherwise the open topic's number plus one.
     */
    private byte helpIndex;
    /**
     * Wrapped text of the current help page or topic.
     */
    public StringBuffer[] lines;
    /**
     * Index of the next help page; loadHelp cycles it.
     */
    private byte helpPage = 0;
    /**
     * Animation sprites, sliced once by loadData.
     */
    public Image[] flashImages = null;
    /**
     * Crop rectangles for flashImages, released after slicing. Coordinates are stored minus 100.
     */
    public short[][] flashRects;
    /**
     * Per animation frame, a list of {imageIndex, x - 100, y - 100} entries.
     */
    public short[][][] flashFrames;
    /**
     * flashTiming[0][frame][1] is that frame's delay in tenths of a second; the length of
     * flashTiming[0] sets how many frames play.
     */
    public byte[][][] flashTiming;

    /**
     * The game must exist before loadData, which reads its layout tables through it.
     */
    public GameCanvas2(XConnection parent) {
        connection = parent;
        game = new GameCanvas(this);
        loadData();
        // The sprite sheet loaded in sliceImages is no longer referenced at this point.
        System.gc();
        game.startSound(0, 170);
    }

    private final void initialize() {
        audio = new SoundPlayer(this);
        audio.volume = volume;
        byte[] stored;
        // The record result is kept only if its length matches; otherwise the defaults are written
        // back with the settings array as data.
        if ((stored = game.record(GameCanvas.SETTINGS_RECORD, null, 1)).length == settings.length) {
            settings = stored;
        } else {
            game.record(GameCanvas.SETTINGS_RECORD, settings, 2);
        }
        backBuffer = Image.createImage(264, 360);
        backGraphics = backBuffer.getGraphics();
    }

    public final void startThread() {
        new Thread(this).start();
    }

    /**
     * Called from outside to suspend: writes the save store when one exists, then passes the
     * current state to the player.
     */
    public final void pause() {
        if (game != null && game.saveStore != null) {
            game.record(0, null, 4);
        }
        if (audio != null) {
            updateAudio();
        }
    }

    public final void run() {
        long frameStart = 0L,
                elapsed = 0L;
        try {
            while (!quit) {
                frameStart = System.currentTimeMillis();
                // audio is null until initialize runs at the end of the intro.
                if (audio != null && musicOn) {
                    audio.update(musicPlaying);
                }
                // Only states 10, 30 and 66 have per-frame logic; every other state changes only
                // through paint or handleKey.
                switch (screenState) {
                    case 10:
                        game.consumeKey();
                        game.returnToMenu();
                        break;
                    case 30:
                        game.updateGame();
                        break;
                    case 66:
                        game.accountScreen.update();
                        break;
                }
                // serviceRepaints blocks until paint returns, so the key is handled only after the
                // frame is drawn.
                refresh();
                if (keyHeld) {
                    handleKey();
                }
                if (cooldown > 0) {
                    cooldown--;
                }
                // A timed animation frame sleeps its own delay once, e.g. a timing value of 3
                // gives 300 ms. Otherwise the frame is padded to 60 ms: a frame that took 25 ms
                // sleeps 35.
                if (sleepMs > 0) {
                    Thread.sleep(sleepMs);
                    sleepMs = 0;
                } else {
                    elapsed = System.currentTimeMillis() - frameStart;
                    if (elapsed < 60L) {
                        Thread.sleep(60L - elapsed);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop: the error screen is painted once and the application is
            // then destroyed.
            screenState = 9999;
            errorText = "r" + e.toString();
            e.printStackTrace();
            refresh();
        }
        connection.destroyApp(true);
    }

    /**
     * resourceBank is reset to 0 before every lookup and read.
     */
    public final void loadData() {
        this.game.resourceBank = 0;
        this.flashRects = this.game.readShortRows(this.game.resourceId("menu_m"));
        this.flashImages = this.sliceImages("/flashImage.png", this.flashRects, 0, this.flashRects.length);
        this.flashRects = null;
        this.game.resourceBank = 0;
        this.flashFrames = this.game.readShortTables(this.game.resourceId("menu_u"));
        this.game.resourceBank = 0;
        this.flashTiming = this.game.readByteTables(this.game.resourceId("menu_a"));
    }

    /**
     * Adds back the stored offset of 100 to each coordinate, so a row {-90, -80, -70, -60} passes
     * 10, 20, 30, 40 to cropImage. The array has count slots and the loop runs from the from index
     * up to count; every caller here passes 0.
     */
    Image[] sliceImages(String path, short[][] rects, int from, int count) {
        Image[] images = new Image[count];
        Image sheet = loadImage(path);
        for (int i = from; i < count; ++i) {
            images[i] = GameCanvas.cropImage(sheet, rects[i][0] + 100, rects[i][1] + 100, rects[i][2] + 100, rects[i][3] + 100, 0);
        }
        return images;
    }

    /**
     * The nine menu tab icons are loaded only once. subScreen and stepIndex are reset so the menu
     * opens on its tab strip.
     */
    public final void enterMenu() {
        if (icons == null) {
            icons = loadImageSeries(9, "text");
        }
        menuTrack = 5;
        selectTrack(menuTrack, true);
        screenState = 40;
        subScreen = 0;
        stepIndex = 0;
    }

    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Covers the 240 by 320 screen; needs currentGraphics, so call it only during paint.
     */
    public static void fillScreen(int color) {
        currentGraphics.setColor(color);
        currentGraphics.fillRect(0, 0, 240, 320);
    }

    public final void paint(Graphics g) {
        // Publishes this Graphics to every static helper before anything is drawn.
        Lang.setG(g);
        currentGraphics = g;
        g.setFont(font);
        directGraphics = DirectUtils.getDirectGraphics(g);
        GameCanvas.drawGraphics = g;
        game.directGraphics = directGraphics;
        g.setClip(0, 0, 240, 320);
        try {
            switch (screenState) {
                case 0:
                    drawIntro();
                    break;
                case 9999:
                    g.setColor(16711680);
                    Lang.ds(currentGraphics, screenState + " " + step + ":" + errorText, 0, 20, Graphics.TOP | Graphics.LEFT);
                    Lang.ds(currentGraphics, errorText, -128, 40, Graphics.TOP | Graphics.LEFT);
                    Lang.ds(currentGraphics, errorText, -256, 60, Graphics.TOP | Graphics.LEFT);
                    Lang.ds(currentGraphics, "   " + GameCanvas.state, 0, 80, Graphics.TOP | Graphics.LEFT);
                    break;
                case 11:
                    g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 12:
                    fillScreen(0);
                    // the prompt of screen 20 is drawn over the cleared screen
                case 20:
                    // The prompt is drawn only while a selection is active, 25 px higher than
                    // drawMessage's coordinates.
                    if (game.selection >= 0) {
                        g.translate(0, -25);
                        game.drawMessage(message, 20, 282);
                        g.translate(0, 25);
                        game.drawSoftKeys(true, true);
                    }
                    break;
                case 13:
                    // Each entry places one sprite, adding back the stored offset of 100.
                    for (int i = 0; i < this.flashFrames[frame].length; ++i) {
                        g.drawImage(this.flashImages[this.flashFrames[this.frame][i][0]], this.flashFrames[this.frame][i][1] + 100, this.flashFrames[this.frame][i][2] + 100, Graphics.TOP | Graphics.LEFT);
                    }
                    // The frame's delay, e.g. a value of 2 gives 200 ms, is applied through
                    // sleepMs on the next pass of run.
                    sleepMs = this.flashTiming[0][this.frame][1] * 100;
                    this.frame++;
                    // With 45 timing rows, frames 0 to 43 are drawn and the counter then reaches
                    // 44. State 10 makes run return to the menu.
                    if (this.frame >= this.flashTiming[0].length - 1) {
                        this.logo = null;
                        this.screenState = 10;
                    }
                    this.game.drawIntroLine(Lang.s(266), 320);
                    break;
                // Also shown as a loading screen: handleKey switches here and repaints before it
                // starts or continues a game.
                case 21://help
                    fillScreen(11105297);
                    game.drawBackground(7, g);
                    // Each row is 22 px apart, starting at y 124.
                    if (null == lines) loadHelp();
                    g.setColor(0xFFFFFF);
                    for (byte row = 0; lines != null && row < lines.length; ++row) {
                        Lang.ds(g, lines[row].toString(), 120, 124 + row * 22, Graphics.TOP | Graphics.HCENTER);
                    }
                    Lang.ds(g, game.labels[16], 120, 310, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 30:
                    game.paintGame(g);
                    break;
                case 40:
                    switch (subScreen) {
                        case 0:
                            // The counter runs to 80 and then restarts at 29. Frames 29 to 43
                            // replay, and frame 43 holds while the counter goes from 44 to 80.
                            byte frameIndex = (byte) (frame > 43 ? 43 : frame);
                            for (int i = 0; i < flashFrames[frameIndex].length; ++i) {
                                g.drawImage(flashImages[flashFrames[frameIndex][i][0]], flashFrames[frameIndex][i][1] + 100, flashFrames[frameIndex][i][2] + 100, Graphics.TOP | Graphics.LEFT);
                            }
                            if (++frame > 80) {
                                frame = 29;
                            }
                            // Tab 2 is the volume tab: its icon moves left to make room for the
                            // volume bar.
                            if (game.tabIndex == 2) {
                                g.drawImage(icons[game.tabIndex], 97, 316, Graphics.BOTTOM | Graphics.LEFT);
                                GameCanvas.drawVolume(130, 302, this.volume, 16763648);
                            } else {
                                g.drawImage(icons[game.tabIndex], 120, 316, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            game.drawButton(72, 308, 96, true, true);
                            game.drawSoftKeys(true, false);
                            break;
                        default:
                            break;
                        case 4: //about
                            // The about page is painted only once. stepIndex is cleared again on
                            // scrolling or showNotify to force a redraw.
                            if (stepIndex == 0) {
                                stepIndex = 1;
                                GameCanvas.fillGradient(0, 0, 240, 320, 11105297, 16774656);
                                g.setColor(16777215);
                                game.drawSoftKeys(false, true);
                                drawAbout();
                            }
                            break;
                        case 3:
                            GameCanvas.fillGradient(0, 0, 240, 320, 11105297, 16774656);
                            // The title bar is 19 px per character plus 12 px, centred: a
                            // 4-character title gives width 76, x 76 and bar width 88.
                            byte titleWidth = (byte) (19 * game.menuItems[0].length());
                            game.drawTitleBar(120 - (titleWidth >> 1) - 6, 10, titleWidth + 12);
                            GameCanvas.drawText(game.menuItems[helpIndex], 120, 16, 0, 16777215, 17);
                            // Topic list mode: item 0 is the title, and frame is the cursor, so
                            // the item at frame + 1 is highlighted.
                            if (helpIndex == 0) {
                                for (byte item = 1; item < game.menuItems.length; ++item) {
                                    if (item == frame + 1) {
                                        GameCanvas.drawText(game.menuItems[item], 120, 62 + (item - 1) * 26, 29879, 16777215, 17);
                                    } else {
                                        g.setColor(16773571);
                                        Lang.ds(g, game.menuItems[item], 120, 60 + (item - 1) * 26, Graphics.TOP | Graphics.HCENTER);
                                    }
                                }
                                game.drawSoftKeys(true, true);
                            } else {
                                byte firstLine;
                                byte lineIndex;
                                g.setColor(268435455);
                                for (lineIndex = firstLine = (byte) ((game.linesPerPage) * frame); lineIndex < firstLine + game.linesPerPage && lineIndex < lines.length; ++lineIndex) {
                                    Lang.ds(g, lines[lineIndex].toString(), 12, 48 + (lineIndex - firstLine) * 22, 0);
                                }
                                if (lines.length >= game.linesPerPage) {
                                    // Page count is rounded up: 23 lines at 11 per page gives 3
                                    // pages.
                                    int pageCount = lines.length % game.linesPerPage == 0 ? lines.length / game.linesPerPage : lines.length / game.linesPerPage + 1;
                                    Lang.ds(g, frame + 1 + "/" + pageCount, 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
                                    game.drawButton(97, 308, 46, true, true);
                                }
                                game.drawSoftKeys(false, true);
                            }
                    }
                    break;
                case 60:
                    break;
                case 66:
                    game.accountScreen.paint(g);
                    break;
                case 101:
                    g.translate(0, -25);
                    game.drawMessage(message, 12, 275);
                    g.translate(0, 25);
                    game.drawSoftKeys(true, true);
            }
        } catch (Exception e) {
            // A failure while painting leaves that frame partly drawn; the loop continues.
            e.printStackTrace();
        }
    }

    /**
     * Six rows, 26 px apart from y 50; the fourth row is a blank spacer.
     */
    private static void drawAbout() {
        String[] options = new String[]{
            Lang.s(267),
            Lang.s(268),
            Lang.s(269),
            " ",
            Lang.s(270),
            Lang.s(271)
        };
        for (int i = 0; i < options.length; ++i) {
            Lang.ds(currentGraphics, options[i], 120, 50 + i * 26, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void hideNotify() {
        keyHeld = false;
        // Moving into 100 during play lets showNotify bring up the pause menu, except when the
        // game state is 101 or 99.
        if (screenState == 30 && GameCanvas.state != 101 && GameCanvas.state != 99) {
            screenState = 100;
        }
        if (musicOn) {
            updateAudio();
        }
    }

    public final void showNotify() {
        // On return from hiding during play, the menu items are swapped for a single pause entry.
        // The originals are saved only when not already paused, so a second hide and show does not
        // save the pause text over them.
        if (screenState == 100) {
            screenState = 30;
            String[] pauseText = new String[]{Lang.s(272)};
            if (GameCanvas.state != 98) {
                savedItems = game.menuItems;
                game.menuItems = pauseText;
                savedState = GameCanvas.state;
            }
            GameCanvas.state = 98;
        } else {
            // Outside play, the about page is forced to repaint and the current track restarts,
            // unless the game state is 97.
            stepIndex = 0;
            if (musicOn && GameCanvas.state != 97) {
                selectTrack(audio.currentTrack, false);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Number keys 2, 4, 6 and 8 become the up, left, right and down codes -1, -3, -4 and -2,
        // and fire becomes 53, the code of the 5 key.
        switch (keyCode) {
            case KEY_NUM2:
                keyCode = -1;
                break;
            case KEY_NUM4:
                keyCode = -3;
                break;
            case KEY_NUM6:
                keyCode = -4;
                break;
            case KEY_NUM8:
                keyCode = -2;
                break;
            case -5: //FIRE
                keyCode = 53;
                break;
        }
        keyHeld = true;
        lastKey = keyCode;
    }

    /**
     * Volume steps through 0, 30, 60, 90 and wraps: 90 + 30 gives 0 and 0 - 30 gives 90. Volume 0
     * turns music off.
     */
    public final void adjustVolume(int mode) {
        if (mode == 0) {
            volume += 30;
            if (volume > 90) {
                volume = 0;
            }
        } else if (mode == 1) {
            if (lastKey == -4/*right*/) {
                volume += 30;
                if (volume > 90) {
                    volume = 0;
                }
            } else if (lastKey == -3/*left*/) {
                volume -= 30;
                if (volume < 0) {
                    volume = 90;
                }
            }
        }
        // Reaching 0 turns music off before the new volume is given to the player.
        if (volume == 0) {
            musicOn = false;
            updateAudio();
            audio.volume = volume;
        } else {
            musicOn = true;
            audio.volume = volume;
        }
        // Clearing the held flag makes one press change the volume by exactly one step.
        keyHeld = false;
    }

    /**
     * With music on but volume 0, it is raised to 30 so music is audible. With music off the volume
     * is forced to 0.
     */
    private void startAnimation() {
        frame = 0;
        if (musicOn) {
            if (volume == 0) {
                volume = 30;
            }
            audio.volume = volume;
        } else {
            audio.volume = volume = 0;
        }
        //the menu's music track
        menuTrack = 5;
        selectTrack(menuTrack, true);
        screenState = 13;
    }

    private final void handleKey() {
        // Recorded for the error screen.
        step = 3;
        switch (screenState) {
            case 11:
                // The logo can be skipped only with the left soft key, fire or 5; other keys are
                // ignored.
                if (lastKey != -6/*KEY_SOFT1*/ && lastKey != -5/*KEY_FIRE*/ && lastKey != KEY_NUM5) {
                    return;
                }
                game.consumeKey();
                game.returnToMenu();
                return;
            case 12:
                // Left soft key starts the animation with music, right soft key without; any other
                // key is consumed without effect.
                if (lastKey == -6/*KEY_SOFT1*/) {
                    musicOn = true;
                    startAnimation();
                } else if (lastKey == -7/*KEY_SOFT2*/) {
                    musicOn = false;
                    startAnimation();
                }
                game.consumeKey();
                return;
            case 13:
                if (lastKey == '0') {
                    screenState = 10;
                }
                break;
            case 20:
                game.consumeKey();
                if (lastKey == -6/*KEY_SOFT1*/ || lastKey == -5/*KEY_FIRE*/ || lastKey == KEY_NUM5) {
                    // The UI sheet is sliced only once. Screen 21 is painted before newGame runs,
                    // so it stays visible while the game is set up.
                    game.loadUiRects();
                    if (game.uiImage == null) {
                        game.uiImage = sliceImages("/uiimage.png", game.uiImageData, 0, game.uiImageData.length);
                    }
                    this.screenState = 21;
                    loadHelp();
                    refresh();
                    game.newGame(false);
                    game.selection = -1;
                } else if (lastKey == -7/*KEY_SOFT2*/) {
                    game.returnToMenu();
                    break;
                }
                break;
            case 30:
                game.handleGameKey(lastKey);
                break;
            case 40:
                switch (subScreen) {
                    case 0:
                        game.consumeKey();
                        if (lastKey == -6/*KEY_SOFT1*/ || lastKey == KEY_NUM5 || lastKey == -5/*KEY_FIRE*/) {
                            // Tabs: 0 continue, 1 new-game prompt, 2 volume, 3 help, 4 about, 5
                            // exit prompt, 6 account screen, 7 WAP link followed by quit.
                            switch (game.tabIndex) {
                                case 0:
                                    game.loadUiRects();
                                    if (game.uiImage == null) {
                                        game.uiImage = sliceImages("/uiimage.png", game.uiImageData, 0, game.uiImageData.length);
                                    }
                                    loadHelp();
                                    this.screenState = 21;
                                    refresh();
                                    game.accountScreen = null;
                                    game.continueGame(false);
                                    game.selection = -1;
                                    break;
                                case 1:
                                    this.screenState = 20;
                                    message =
                                            game.labels[86]
                                            + game.labels[108]
                                            + game.labels[90]
                                            + game.labels[109]
                                            + game.labels[88];
                                    String[] choices = new String[]{game.labels[113], game.labels[112]};
                                    game.menuItems = choices;
                                    game.selection = 0;
                                    refresh();
                                    break;
                                case 2:
                                    adjustVolume(0);
                                    selectTrack(menuTrack, true);
                                    break;
                                case 3://help
                                    openHelp(0);
                                    subScreen = game.tabIndex;
                                    break;
                                case 4:
                                    subScreen = game.tabIndex;
                                    break;
                                case 5:
                                    openExitPrompt();
                                    break;
                                case 6:
                                    game.loadUiRects();
                                    if (game.uiImage == null) {
                                        game.uiImage = sliceImages("/uiimage.png", game.uiImageData, 0, game.uiImageData.length);
                                    }
                                    game.loadPanel(0);
                                    game.loadPanel(1);
                                    this.screenState = 66;
                                    accountFromMainMenu = true;
                                    if (game.accountScreen == null) {
                                        game.accountScreen = new AccountScreen(game);
                                    }
                                    break;
                                case 7:
                                    connection.wap((byte) 0);
                                    quit = true;
                                    break;
                            }
                        } else {
                            // Any other key moves the tab cursor.
                            game.menuKey = lastKey;
                            game.moveCursor(game.menuItems.length, 16, 1, 0);
                        }
                        break;
                    case 3:
                        if ((lastKey == -6/*KEY_SOFT1*/ || lastKey == KEY_NUM5) && helpIndex == 0) {
                            // Opens the topic under the cursor: with the cursor at 2, helpIndex
                            // becomes 3 and the text is read from resource "h2". The parts are
                            // joined and then wrapped at 221 px.
                            helpIndex = (byte) (frame + 1);
                            StringBuffer text = new StringBuffer();
                            game.resourceBank = 0;
                            String[] parts = game.readStrings(game.resourceId("h" + frame));
                            for (stepIndex = 0; stepIndex < parts.length; ++stepIndex) {
                                text.append(parts[stepIndex]);
                            }
                            lines = Lang.wrap(text.toString(), 221);
                            frame = 0;
                        } else if (lastKey == -7/*KEY_SOFT2*/) {
                            lines = null;
                            if (helpIndex == 0) {
                                game.menuItems = null;
                                // Leaving the topic list returns to the caller: flag 0 goes back
                                // to the main menu, any other value resumes the game in mode 1.
                                if (returnFlag == 0) {
                                    game.returnToMenu();
                                } else {
                                    screenState = 30;
                                    game.resetPlayer();
                                    game.tabIndex = 1;
                                    game.selectedMode = 1;
                                    game.setMode(1);
                                }
                            } else {
                                // Returns to the list with the cursor on the topic just read:
                                // helpIndex 3 gives cursor 2.
                                frame = helpIndex - 1;
                                helpIndex = 0;
                            }
                        } else if (helpIndex != 0 && (lastKey == -3/*left*/ || lastKey == -4/*right*/) || lastKey == -1/*up*/ || lastKey == -2/*down*/) {
                            int pageCount = 0;
                            if (helpIndex != 0) {
                                pageCount = lines.length % game.linesPerPage == 0 ? lines.length / game.linesPerPage : lines.length / game.linesPerPage + 1;
                            }
                            // The list cursor ranges over the items without the title, e.g. 0 to 5
                            // for seven items; pages range from 0 to pageCount - 1.
                            frame = game.navigate(frame, 0, helpIndex == 0 ? game.menuItems.length - 2 : pageCount - 1, lastKey);
                        }
                        game.consumeKey();
                        break;
                    case 4:
                        // Scrolling applies only when scrollMax exceeds 1, and clearing stepIndex
                        // makes paint redraw the page.
                        if (this.scrollMax > 1) {
                            game.consumeKey();
                            if (lastKey == -1/*up*/ || lastKey == -3/*left*/) {
                                scrollOffset = scrollOffset <= 0 ? 0 : (byte) (scrollOffset - 1);
                                stepIndex = 0;
                            } else if (lastKey == -2/*down*/ || lastKey == -4/*right*/) {
                                scrollOffset = scrollOffset >= this.scrollMax ? this.scrollMax : (byte) (scrollOffset + 1);
                                stepIndex = 0;
                            }
                        }
                        if (lastKey == -7/*KEY_SOFT2*/) {
                            game.consumeKey();
                            game.returnToMenu();
                        }
                        break;
                }
                return;
            case 66:
                game.accountScreen.handleKey(lastKey);
                game.consumeKey();
                break;
            case 101:
                // Confirming ends the run loop, which then destroys the application; the right
                // soft key goes back to the menu.
                if (lastKey == -6/*KEY_SOFT1*/ || lastKey == KEY_NUM5 || lastKey == -5/*KEY_FIRE*/) {
                    quit = true;
                } else if (lastKey == -7/*KEY_SOFT2*/) {
                    screenState = 40;
                }
                game.consumeKey();
        }
    }

    private void openExitPrompt() {
        message = Lang.s(273);
        screenState = 101;
    }

    public final void keyReleased(int keyCode) {
        keyHeld = false;
        // Resetting the cooldown lets the next press act at once through tryAct.
        cooldown = 0;
    }

    /**
     * Returns null on any failure, so callers must accept a missing image.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads "/folder/0.png" up to count - 1; a missing file leaves a null slot.
     */
    public final Image[] loadImageSeries(int count, String folder) {
        Image[] images = new Image[count];
        for (int i = 0; i < images.length; i++) {
            images[i] = loadImage("/" + folder + "/" + i + ".png");
        }
        return images;
    }

    /**
     * Tiles 14 rows by 10 columns of 24 px diamonds over the background. Each translate is undone
     * at once, so the Graphics origin is unchanged afterwards.
     */
    public final void drawGrid() {
        directGraphics = DirectUtils.getDirectGraphics(currentGraphics);
        fillScreen(9989129);
        byte halfWidth = 12;
        byte halfHeight = 12;
        int[] xs = new int[]{0, halfHeight, halfWidth * 2, halfHeight};
        int[] ys = new int[]{halfHeight, 0, halfHeight, halfHeight * 2};
        int color = -15104;
        for (byte row = 0; row < 14; ++row) {
            for (byte col = 0; col < 10; ++col) {
                currentGraphics.translate(col * halfWidth * 2, row * halfHeight * 2);
                directGraphics.fillPolygon(xs, 0, ys, 0, 4, color);
                GameCanvas2.currentGraphics.translate(col * halfWidth * (-2), row * halfHeight * (-2));
            }
        }
    }

    public static int randomInt(int bound) {
        // Masking the sign bit keeps the remainder between 0 and bound - 1; a bound of 0 throws
        // ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    public static int abs(int value) {
        return value > 0 ? value : -value;
    }

    /**
     * Bit-by-bit integer square root, returning the floor. For 10, the step at bit 4 leaves root 4
     * and value 6, and the step at bit 1 leaves root 3. A negative value never passes the
     * comparison, so it returns 0.
     */
    public static final int isqrt(int value) {
        int root = 0;
        for (int bit = 1 << 30; bit > 0; bit >>= 2) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    private void drawIntro() {
        // Phase one: a white screen with the first logo for frames 0 to 24. The image is loaded at
        // frame 0 and released at frame 25.
        if (introStep < 0) {
            currentGraphics.setColor(16777215);
            currentGraphics.fillRect(0, 0, 240, 320);
            if (frame == 0) {
                currentGraphics.setColor(16777215);
                currentGraphics.fillRect(0, 0, 240, 320);
                logo = loadImage("/logo.png");
                currentGraphics.drawImage(logo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } else if (frame < 25) {
                currentGraphics.drawImage(logo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } else if (frame >= 25) {
                introStep = 0;
                logo = null;
            }
            ++frame;
            return;
        }
        // Phase two: the second image on black for introStep 0 to 21, i.e. 22 paints.
        if (introStep >= 0 && introStep < 22) {
            if (introStep == 0) {
                GameCanvas.drawGraphics = currentGraphics;
                logo = loadImage("/cwa.png");
            }
            fillScreen(0);
            currentGraphics.drawImage(logo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } else if (introStep >= 22) {
            logo = null;
            game.selection = 0;
            screenState = 12;
            message = Lang.s(274);
            game.uiImages = this.loadImageSeries(22, "uiImage");
            initialize();
        }
        ++introStep;
    }

    public final void selectTrack(int track, boolean start) {
        // Does nothing while music is off, before audio exists or for track -1.
        if (musicOn && audio != null && track != -1) {
            musicPlaying = audio.play(track, audio.trackIds[track], start);
        }
    }

    public final void updateAudio() {
        if (audio != null) {
            musicPlaying = audio.resume();
        }
    }

    // Decodes 16-bit little-endian characters after a 2-byte header and splits them at '\n'.
    public static String[] parseLines(byte[] data) {
        try {
            int low, high;
            // Each character comes from two bytes, low byte first; a byte read as negative is
            // raised by 256, so bytes 0x41, 0x00 give 'A'. Odd-length data throws inside the loop
            // and the method returns null.
            int i = 2;
            StringBuffer sb = new StringBuffer("");
            while (i < data.length) {
                if ((low = data[i++]) < 0) low += 256;
                if ((high = data[i++]) < 0) high += 256;
                sb.append((char) (low + (high << 8)));
            }
            String str = sb.toString();
            Vector v = new Vector();
            int start = 0;
            int end = 0;
            // Text "ab\ncd\n" yields "ab" and "cd"; end advances with i, so each line runs from
            // just after the previous break up to the '\n'.
            for (i = 0; i < str.length(); i++) {
                if (str.charAt(i) == '\n' || i == str.length()) {
                    v.addElement(str.substring(start, end));
                    start = end + 1;
                }
                end++;
            }
            String[] result = new String[v.size()];
            for (i = 0; i < v.size(); i++) {
                result[i] = (String) v.elementAt(i);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * flag is kept in returnFlag and decides where the right soft key goes when it leaves the
     * topic list. Item 0 of the menu is the title; the other six are topics.
     */
    public final void openHelp(int flag) {
        screenState = 40;
        subScreen = 3;
        frame = 0;
        helpIndex = 0;
        returnFlag = flag;
        stepIndex = 0;
        game.linesPerPage = 11;
        game.menuItems = new String[]{Lang.s(275),
                Lang.s(276),
                Lang.s(277),
                Lang.s(278),
                Lang.s(279),
                Lang.s(280),
                Lang.s(281)};
    }

    public final void loadHelp() {
        this.game.resourceBank = 0;
        // Each call shows the next help page and wraps at 202 px: with three pages, successive
        // calls show 0, 1, 2, 0.
        String[] pages = this.game.readStrings(game.resourceId("help"));
        lines = Lang.wrap(pages[helpPage], 202);
        helpPage++;
        if (helpPage >= pages.length) {
            helpPage = 0;
        }
    }

    // Splits text into lines no wider than maxWidth (0 = unlimited); '#' forces a line break.
    public static StringBuffer[] wrapText(String text, int maxWidth) {
        // Holds at most 100 lines.
        StringBuffer[] found = new StringBuffer[100];
        StringBuffer line = new StringBuffer();
        StringBuffer rest = new StringBuffer(text);
        short length = (short) text.length();
        byte lastLine = -1;
        int lineDone = 0;
        for (int i = 0; i < length; ++i) {
            // A '#' breaks the line only when the line already has text; at the start of a line it
            // is kept as an ordinary character.
            if (rest.charAt(0) == '#' && line.length() != 0) {
                rest.deleteCharAt(0);
                lineDone = 1;
                ++lastLine;
            } else {
                line.append(rest.charAt(0));
                if (maxWidth == 0 || Lang.sw(font, line.toString()) <= maxWidth) {
                    rest.deleteCharAt(0);
                } else if (maxWidth != 0) {
                    // The character that overflowed is removed and i is stepped back, so the same
                    // character starts the next line.
                    --i;
                    line.deleteCharAt(line.length() - 1);
                    lineDone = 1;
                    ++lastLine;
                } else {
                    rest.deleteCharAt(0);
                }
                // The last character closes the final line, so trailing text is not lost.
                if (i == length - 1 && lineDone == 0) {
                    lineDone = 1;
                    ++lastLine;
                }
            }
            if (lineDone != 0) {
                lineDone = 0;
                found[lastLine] = line;
                line = new StringBuffer();
            }
        }
        // Copies only the filled slots, lastLine + 1 of them.
        StringBuffer[] result = new StringBuffer[lastLine + 1];
        System.arraycopy(found, 0, result, 0, lastLine + 1);
        return result;
    }

    /**
     * When no cooldown is running, arms a 3-frame cooldown and returns false; it returns true
     * until run has counted the cooldown down or keyReleased has cleared it.
     */
    public final boolean tryAct() {
        if (cooldown == 0) {
            cooldown = 3;
            return false;
        }
        return true;
    }
}
