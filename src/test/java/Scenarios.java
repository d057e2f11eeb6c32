/*
 * Drives the game through the Play helper, one frame or one key press at a time, and checks fields
 * of the canvas and game objects after each step. Key codes follow the phone convention used
 * throughout: -1 to -4 move up, down, left and right, 53 is the 5 key, and -6 and -7 are the two
 * soft keys, with -7 acting as back. The title scenarios walk from the splash screens through each
 * main-menu entry, the rule scenarios call text and number helpers directly, and the map scenarios
 * start or continue a game and move the hero tile by tile. Saved data outlives one Play: whatever
 * record or commit writes is read by the next Play, so a scenario that changes saved settings
 * writes the old value back before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Scenarios that run inside the emulator's MIDlet class loader (see Emulator). */
public final class Scenarios {
    private Scenarios() {
    }

    // ------------------------------------------------------------------ title side

    public static void titleSequenceReachesMainMenu() throws Exception {
        Play play = new Play();
        // Thirty frames are enough for the second splash image to load; the loop after this has no
        // frame limit and simply waits for screen 12.
        play.frames(30);
        assertNotNull("second splash loaded", play.canvas.logo);
        while (play.canvas.screenState != 12) {
            play.frame();
        }
        assertEquals(0, play.game.selection);
        // At screen 12 the -6 key answers with music on and moves on to screen 13.
        play.press(-6);
        assertTrue(play.canvas.musicOn);
        assertEquals(13, play.canvas.screenState);
        // The loop is capped at 40 frames so a stalled screen 13 fails the next assertion instead
        // of hanging; one more frame then lands on the main menu, screen 40.
        for (int i = 0; i < 40 && play.canvas.screenState == 13; i++) {
            play.frame();
        }
        play.frame();
        assertEquals(40, play.canvas.screenState);
        assertEquals(8, play.game.menuItems.length);
        // Nine pictures are checked for eight entries because Generate also writes text/8, as an
        // unlabelled image.
        for (int i = 0; i < 9; i++) {
            assertNotNull("menu picture " + i, play.canvas.icons[i]);
        }
    }

    public static void mainMenuCyclesItsEightEntries() throws Exception {
        Play play = Play.toMainMenu();
        assertEquals(40, play.canvas.screenState);
        // Entries wrap around: -3 from entry 0 goes to entry 7, and two -4 presses go 7, 0, 1.
        play.press(-3);
        assertEquals(7, play.game.tabIndex);
        play.press(-4);
        play.press(-4);
        assertEquals(1, play.game.tabIndex);
    }

    public static void volumeStepsAndSettingsRoundTrip() throws Exception {
        Play play = Play.toMainMenu();
        assertEquals(0, play.canvas.volume);
        // Volume is 0 in a fresh store, and opening entry 2 sets it to 30 and turns music on.
        play.openEntry(2);
        assertEquals(30, play.canvas.volume);
        assertTrue(play.canvas.musicOn);
        // Each 5 press adds 30 (30, 60, 90); the next press wraps to 0, which also turns music and
        // the audio volume off.
        play.press(53);
        play.press(53);
        assertEquals(90, play.canvas.volume);
        play.press(53);
        assertEquals(0, play.canvas.volume);
        assertFalse(play.canvas.musicOn);
        assertEquals(0, play.canvas.audio.volume);

        play.canvas.settings[1] = 1;
        // Settings persist in record 10, so a Play created afterwards must read settings[1] back
        // as 1.
        play.game.record(10, play.canvas.settings, 2);
        Play again = new Play();
        while (again.canvas.screenState != 12) {
            again.frame();
        }
        assertEquals(1, again.canvas.settings[1]);
        again.canvas.settings[1] = 0;
        // Writing 0 back lets later scenarios, such as the smith scenario that expects 0, start
        // from a cleared value.
        again.game.record(10, again.canvas.settings, 2);
    }

    public static void helpShowsTopicsAndPages() throws Exception {
        Play play = Play.toMainMenu();
        play.openEntry(3);
        // Help lists seven topics, matching the bank entries h0 to h6 that Generate writes.
        assertEquals(7, play.game.menuItems.length);
        play.press(-2);
        play.press(-2);
        play.press(53);
        assertNotNull(play.canvas.lines);
        assertTrue(play.canvas.lines.length > 0);
        // Back closes the page but leaves the list on topic 2, so canvas.frame holds the topic
        // index while the list is shown.
        play.press(-7);
        assertNull(play.canvas.lines);
        assertEquals(2, play.canvas.frame);
        play.press(-2);
        play.press(-2);
        play.press(-2);
        play.press(-2);
        assertEquals("the topic list wraps", 0, play.canvas.frame);
        play.press(53);
        int lines = play.canvas.lines.length;
        // Topic 0 wraps to more lines than one page holds; inside a page, -2 turns the page, and
        // frame then counts pages.
        assertTrue("topic 0 has two pages", lines > play.game.linesPerPage);
        play.press(-2);
        assertEquals(1, play.canvas.frame);
        // The first back closes the page and the second leaves help, which restores the eight main
        // entries.
        play.press(-7);
        play.press(-7);
        assertEquals(40, play.canvas.screenState);
        assertEquals(8, play.game.menuItems.length);
    }

    public static void aboutPageAndBack() throws Exception {
        Play play = Play.toMainMenu();
        play.openEntry(4);
        play.frame();
        // canvasField reads the private subScreen by reflection: 4 is the about page and 0 is the
        // entry list.
        assertEquals("the about page", Integer.valueOf(4), play.canvasField("subScreen"));
        play.press(-7);
        assertEquals(40, play.canvas.screenState);
        assertEquals("back to the entries", Integer.valueOf(0), play.canvasField("subScreen"));
        assertEquals(8, play.game.menuItems.length);
    }

    public static void exitPromptBackThenConfirm() throws Exception {
        Play play = Play.toMainMenu();
        play.openEntry(5);
        assertEquals(101, play.canvas.screenState);
        // Back from the exit prompt (screen 101) returns to the menu without setting quit.
        play.press(-7);
        assertEquals(40, play.canvas.screenState);
        assertFalse(play.canvas.quit);
        // The 5 key reopens the exit entry, which is still selected, and -6 confirms it.
        play.press(53);
        play.press(-6);
        assertTrue(play.canvas.quit);
    }

    public static void moreGamesOpensLinkAndQuits() throws Exception {
        Play play = Play.toMainMenu();
        // The property is cleared first so that the assertion only sees a request made by this
        // run.
        System.getProperties().remove("test.platformRequest");
        play.openEntry(7);
        assertNotNull(play.midlet.getAppProperty("Link-0"));
        assertEquals("the link opened", play.midlet.getAppProperty("Link-0"), System.getProperty("test.platformRequest"));
        assertTrue(play.canvas.quit);
    }

    // ------------------------------------------------------------------ rules

    public static void textRules() throws Exception {
        // sp puts a space between a word and a number that follows it directly.
        assertEquals("Lv 10", Lang.sp("Lv10"));
        assertEquals("Cấp 5 x", Lang.sp("Cấp5 x"));
        assertTrue(fontcus.charWidth('ệ') > 0);
        // strWidth is the sum of the character widths, accented letters included.
        assertEquals(fontcus.charWidth('a') * 2 + fontcus.charWidth('ệ'), fontcus.strWidth("aệa"));
        StringBuffer[] lines = Lang.wrap("một hai ba bốn năm sáu bảy tám chín mười", 60);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(fontcus.strWidth(lines[i].toString()) <= 60);
        }
        // With width 0 only '#' breaks a line, and two breaks in a row leave an empty line between
        // a and b.
        assertEquals(3, Lang.wrap("a##b", 0).length);
        // Two hundred breaks would give 201 lines, but the result stops at 126.
        assertEquals("line breaks stop at the 128 slots", 126, Lang.wrap(new String(new char[200]).replace('\0', '#'), 0).length);
        assertEquals("so does a long word", 127, Lang.wrap(new String(new char[400]).replace('\0', 'a'), 10).length);
        assertEquals("Bật âm thanh?#Trái: bật - Phải: tắt", Lang.s(274));
        assertEquals("a gap between numbers reads empty", "", Lang.s(250));
        // parseLines skips the FF FE mark, reads UTF-16 little-endian text and splits it at each
        // '\n'.
        assertArrayEquals(new String[]{"Ab", "c"}, GameCanvas2.parseLines(new byte[]{-1, -2, 'A', 0, 'b', 0, '\n', 0, 'c', 0, '\n', 0}));
        assertEquals("ệ", GameCanvas.decodeString(new byte[]{(byte) 0xC7, 0x1E}, 0, 1));
        // The argument counts tenths, so 125 becomes 12.5.
        assertEquals("12.5", GameCanvas.formatPercent(125));
    }

    public static void numberRules() throws Exception {
        Play play = new Play();
        assertArrayEquals(new byte[]{-1}, play.game.record(60, null, 1));
        short[] table = {1, -2, 24224, 0};
        // The map-state table survives a round trip through its byte form, including negative and
        // large short values.
        assertArrayEquals(table, play.game.readMapStates(play.game.writeMapStates(table)));
    }

    // ------------------------------------------------------------------ new game, continue, the map

    static void assertTile(Play play, int x, int y) {
        // Tiles are 24 pixels square, so pixelX 240 is tile 10.
        assertEquals("tile x", x, play.player().pixelX / 24);
        assertEquals("tile y", y, play.player().pixelY / 24);
    }

    public static void newGameLandsOnMapTwo() throws Exception {
        Play play = Play.toMainMenu();
        play.canvas.settings[1] = 1;
        // Both values are set beforehand to prove that a new game clears them.
        play.game.eventBars = true;
        play.openEntry(1);
        play.press(-6);
        assertEquals("the forms are locked again", 0, play.canvas.settings[1]);
        assertFalse("no event left over", play.game.eventBars);
        assertEquals(30, play.canvas.screenState);
        // -10 is the static state that both new game and continue reach; it is shared by every
        // scenario running in the same loader.
        assertEquals(-10, GameCanvas.state);
        assertEquals(2, play.map().mapNo);
        assertEquals(-1, play.game.selection);
        assertTile(play, 10, 10);
        assertEquals(1, play.game.partySize);
        play.frames(5);
    }

    public static void walkingTurnsStepsAndIsBlocked() throws Exception {
        Play play = Play.newGame();
        // The first -1 press only turns the hero to facing 1; after that, each walk call moves one
        // tile.
        play.press(-1);
        assertEquals("the first press only turns", 1, play.player().facing);
        assertTile(play, 10, 10);
        play.walk(-1);
        assertTile(play, 10, 9);
        play.walk(-1);
        play.walk(-1);
        assertTile(play, 10, 7);
        // From (10, 7) the tile above holds the object that Generate places at (10, 6), so the
        // step is refused.
        play.walk(-1);
        assertTile(play, 10, 7);
    }

    public static void talkingOpensTheDialog() throws Exception {
        Play play = Play.newGame();
        // Four steps down reach (10, 14), beside the actor placed at (11, 14); -4 then faces that
        // actor.
        for (int i = 0; i < 4; i++) {
            play.walk(-2);
        }
        assertTile(play, 10, 14);
        play.press(-4);
        play.press(53);
        play.frames(2);
        assertEquals(0, play.map().dialogLine);
        assertEquals(1, play.player().state);
        assertTrue(play.map().textLines.length > 1);
        // Pages through the dialog, with a few frames before each 5; dialogLine -1 and state 0
        // mean the dialog has closed.
        for (int i = 0; i < 4 && play.map().dialogLine >= 0; i++) {
            play.frames(4);
            play.press(53);
        }
        assertEquals(-1, play.map().dialogLine);
        assertEquals(0, play.player().state);
    }

    public static void exitChangesMapAndBackRestoresActors() throws Exception {
        Play play = Play.newGame();
        // data[4] is the visible byte of the actor record; hiding actor 2 before leaving tests
        // that the value survives the round trip.
        play.map().actors[2].data[4] = 0;
        // Walks east until the map changes, for at most ten steps, since the exit is at (19, 10).
        for (int i = 0; i < 10 && play.map().mapNo == 2; i++) {
            play.walk(-4);
        }
        play.frames(40);
        assertEquals(3, play.map().mapNo);
        assertTile(play, 0, 5);
        assertEquals(4, play.player().facing);
        // The player plus the two actors of the woods.
        assertEquals(3, play.map().actors.length);
        // The woods exit targets -1, which leads back to (19, 10) on map 2.
        play.walk(-3);
        play.frames(40);
        assertEquals(2, play.map().mapNo);
        assertTile(play, 19, 10);
        assertEquals("the hidden actor stays hidden", 0, play.map().actors[2].data[4]);
        assertEquals(1, play.map().actors[1].data[4]);
    }

    public static void continueRestoresPositionAndGold() throws Exception {
        Play play = Play.newGame();
        play.walk(-1);
        play.game.gold = 345;
        // commit saves the position and gold that a fresh Play continues from.
        play.game.commit();
        Play again = Play.toMainMenu();
        again.openEntry(0);
        assertEquals(-10, GameCanvas.state);
        assertEquals(2, again.map().mapNo);
        assertTile(again, 10, 9);
        assertEquals(345, again.game.gold);
        assertEquals(1, again.game.partySize);
    }

    public static void continueAfterUnsavedNewGame() throws Exception {
        Play play = Play.newGame();
        play.walk(-1);
        // There is no commit here, yet continue still finds the new game's starting state.
        Play again = Play.toMainMenu();
        again.openEntry(0);
        assertEquals(-10, GameCanvas.state);
        assertTile(again, 10, 10);
        assertEquals("the new game's hero", 1, again.game.partySize);
        assertEquals(1, again.game.party[0].data[11]);
        assertEquals(0, again.game.itemCount);
        again.walkToWoods("RRRRRRRRR");
        // Setting encounterLimit to 0 by reflection makes the next step in the woods start a
        // battle, since map 3 has an encounter list.
        again.set("encounterLimit", Short.valueOf((short) 0));
        again.walk(-4);
        again.frames(4);
        assertEquals("a random battle", 60, GameCanvas.state);
        BattleScenarios.strong(again);
        assertEquals(1, again.fight());
    }

    public static void resourceFormats() throws Exception {
        // One leading byte, then blocks with two-byte lengths: {7, 8} as block 0 and {9} as block
        // 1.
        byte[] pack = {0, 0, 2, 7, 8, 0, 1, 9};
        assertArrayEquals(new byte[]{9}, MapScreen.extractBlock(pack, 1));
        Play play = new Play();
        byte[] level = MapScreen.extractBlock(play.game.getResource(0), 2);
        // The first byte of a level block is the count of its actor table.
        assertEquals("six actors on map 2", 6, level[0]);
        byte[] map = play.game.getScriptData("Jinmap.dat", 2);
        assertEquals(20, map[0]);
        assertEquals(20, map[1]);
        // Maps 0 and 1 get the one-byte script table that holds a count of zero.
        assertEquals(1, play.game.getScriptData("JinEv.ev", 1).length);
        assertEquals("eight scripts on map 2", 8, play.game.getScriptData("JinEv.ev", 2)[0]);
        assertEquals(2, GameCanvas2.parseLines(MapScreen.extractBlock(play.game.getResource(7), 2)).length);
        // mon.i holds images 0 to 80, so 80 is the last one.
        assertNotNull(play.game.loadImage("mon.i", 80));
    }
}
