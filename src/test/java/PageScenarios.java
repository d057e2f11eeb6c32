/*
 * Scenarios for the map's overlay pages, pausing and the ending, opened by digit and direction
 * keys through Play, with MapScreen's private fields read through Play.get. These pages keep their
 * mode in the player actor's state (17 region map, 19 missions, 21 form change, 0 back on the
 * map), so assertions read player().state. The ending scenario walks the whole quest, reusing
 * BattleScenarios.strong and beatDemon, so any change along that route affects it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Region map, mission page, forms, ticker, pause and the ending. */
public final class PageScenarios {
    private PageScenarios() {
    }

    public static void regionMapShowsMarkerAndCycles() throws Exception {
        Play play = Play.toWoods();
        play.press('3');
        assertEquals(17, play.player().state);
        assertEquals(0, play.game.tabIndex);
        assertEquals(7, play.game.menuItems.length);
        // The marker y is 120 * 68 / 384 + 100: 8160 / 384 truncates to 21, giving 121.
        assertEquals("x 0 on the 12-wide woods drawn 50 wide at 62", Short.valueOf((short) 62), play.get("markerX"));
        assertEquals("y 120 * 68 / 384 + 100", Short.valueOf((short) 121), play.get("markerY"));
        // Right moves from region 0 to 1. Two lefts go 1, 0, then wrap to 6, the last of seven
        // regions.
        play.press(-4);
        assertEquals(1, play.game.tabIndex);
        play.press(-3);
        play.press(-3);
        assertEquals("wraps to the last region", 6, play.game.tabIndex);
        play.press(-7);
        assertEquals(0, play.player().state);
        assertNull(play.game.menuItems);
    }

    public static void missionPageListsAndScrolls() throws Exception {
        Play play = Play.newGame();
        // Flag bytes set to -1, 127, 4 and 2 mark missions so that the page lists 15 lines.
        play.map().missionFlags[0] = -1;
        play.map().missionFlags[1] = 127;
        play.map().missionFlags[3] = 4;
        play.map().missionFlags[19] = 2;
        play.press('1');
        assertEquals(19, play.player().state);
        assertEquals(15, play.canvas.lines.length);
        assertEquals("1. " + "Đánh đuổi Quỷ rừng", play.canvas.lines[0].toString().trim());
        assertEquals(1, play.map().textLines.length);
        play.press(-1);
        assertEquals(0, play.game.scrollTop);
        // Eight downs stop at scrollTop 5, so the 15 lines leave 10 rows on the last page.
        for (int i = 0; i < 8; i++) {
            play.press(-2);
        }
        assertEquals("stops with one full page left", 5, play.game.scrollTop);
        // The next tab resets scrolling to 0, and down does not move it there.
        play.press(-4);
        assertEquals(1, play.game.tabIndex);
        assertEquals(0, play.game.scrollTop);
        play.press(-2);
        assertEquals(0, play.game.scrollTop);
        play.press('1');
        assertEquals(0, play.player().state);
        assertNull(play.canvas.lines);
    }

    public static void formsWithKeysSevenAndNine() throws Exception {
        Play play = Play.newGame();
        // '7' does nothing until settings[1] is 1. It then plays effect 4 in state 21, which ends
        // within 16 frames with spriteForm 2.
        play.press('7');
        assertEquals("no forms before option 1", 0, play.player().state);
        play.canvas.settings[1] = 1;
        play.press('7');
        assertEquals(21, play.player().state);
        assertEquals(4, play.game.effectId);
        play.frames(16);
        assertEquals(0, play.player().state);
        assertEquals(Byte.valueOf((byte) 2), play.get("spriteForm"));
        // '9' toggles the map form only while the bag holds item 51. Form 1 gives spriteForm 1,
        // stepLength 2 and six player frames; a second '9' returns to form 0.
        play.press('9');
        assertEquals("no jewel, no change", 0, play.map().form);
        play.game.addItem(51, 1);
        play.press('9');
        assertEquals(1, play.map().form);
        assertEquals(Byte.valueOf((byte) 1), play.get("spriteForm"));
        assertEquals(Byte.valueOf((byte) 2), play.get("stepLength"));
        assertEquals(6, play.player().frames.length);
        play.press('9');
        assertEquals(0, play.map().form);
    }

    public static void tickerRunsAfterMapChange() throws Exception {
        Play play = Play.toWoods();
        assertTrue(play.map().tickerPos > 0);
        // scrollX starts at 240 and drops 2 per frame; for example, tickerPos 10 gives 220.
        assertEquals("from 240, 2 pixels a frame", 240 - 2 * play.map().tickerPos, play.game.scrollX);
        assertTrue(play.map().tickerText.startsWith(Lang.s(3)));
    }

    public static void pauseSavesAndRestoresTheList() throws Exception {
        Play play = Play.newGame();
        String[] before = {"x"};
        play.game.menuItems = before;
        // hideNotify sets screenState 100. showNotify returns to 30 with state 98, replaces the
        // list with Lang.s(272) and keeps the old list in savedItems.
        play.canvas.hideNotify();
        assertEquals(100, play.canvas.screenState);
        play.canvas.showNotify();
        assertEquals(30, play.canvas.screenState);
        assertEquals(98, GameCanvas.state);
        assertArrayEquals(new String[]{Lang.s(272)}, play.game.menuItems);
        play.canvas.hideNotify();
        play.canvas.showNotify();
        // assertEquals on the arrays compares identity, so the first saved array object must
        // survive the second pause and come back on confirm.
        assertEquals("a second pause keeps the first saved list", before, play.canvas.savedItems);
        play.frame();
        play.press(53);
        assertEquals(-10, GameCanvas.state);
        assertEquals(before, play.game.menuItems);
        // Once -6 opens the in-game menu, hideNotify leaves screenState at 30.
        play.press(-6);
        play.canvas.hideNotify();
        assertEquals("no pause over the in-game menu", 30, play.canvas.screenState);
    }

    public static void endingRevealsTextThenReturns() throws Exception {
        Play play = Play.newGame();
        // Talking to the neighbour above, two tiles left, sets mission bit 0; the route then goes
        // through the woods, past the demon and back to map 2.
        play.go("LL");
        play.talk(-1);
        play.read();
        play.press(53);
        play.press(53);
        play.press(53);
        play.read();
        assertTrue("the elder gave the mission", (play.map().missionFlags[0] & 1) != 0);
        play.walkToWoods("RRRRRRRRRRR");
        BattleScenarios.beatDemon(BattleScenarios.strong(play));
        play.go("RUUUULLLULLLLLDLLL");
        play.frames(40);
        assertEquals(2, play.map().mapNo);
        play.go("LLLLLLLLLL");
        play.talk(-1);
        play.read();
        play.frames(2);
        assertEquals(51, GameCanvas.state);
        for (int i = 0; i < 7; i++) {
            assertNotNull("end picture " + i, play.game.endImages[i]);
        }
        int lines = play.map().textLines.length;
        assertTrue(lines >= 5);
        play.press(53);
        assertEquals("the text is still being revealed", 51, GameCanvas.state);
        // The wait allows 31 frames per text line plus 5 more. After it the player is back in
        // state 0 with cursorIndex past 0, and a confirm returns to the map.
        play.frames(lines * 31 + 5);
        assertEquals(0, play.player().state);
        assertTrue(play.game.cursorIndex > 0);
        play.press(53);
        assertEquals(-10, GameCanvas.state);
        play.frames(2);
        play.read();
        play.frames(2);
        assertTrue("the script went on to its end", ScriptScenarios.finished(play, 7));
    }
}
