/*
 * Scenarios for the in-game menu and the account screen, each built from Play.newGame or
 * Play.toMainMenu and driven through Play.press, which holds a key for one frame and then runs two
 * more. Page changes show in menuPage, while entering or leaving the map shows in
 * GameCanvas.state, so the assertions read both. The account screen is opened three ways: from the
 * game menu, from main menu entry 6, and from the record keeper's save prompt.
 * LoginChecker.acceptForTest is static and outlives a scenario, so qqInputAndVerify resets it in a
 * finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The in-game menu's pages and the account screen from its three starts. */
public final class MenuScenarios {
    private MenuScenarios() {
    }

    /**
     * -6 opens the menu on command page 5; down and confirm open page 1. Each -7 backs out one
     * page: page 1 to page 5 with command 1 kept, then page 5 to the map. From the map, -7 opens
     * page 0 instead, and two presses close it.
     */
    public static void gameMenuPages() throws Exception {
        Play play = Play.newGame();
        play.press(-6);
        assertEquals(101, GameCanvas.state);
        assertEquals(5, play.game.menuPage);
        play.press(-2);
        play.press(53);
        assertEquals("items page", 1, play.game.menuPage);
        play.press(-7);
        assertEquals(5, play.game.menuPage);
        assertEquals(1, play.game.selectedCommand);
        play.press(-7);
        assertEquals(-10, GameCanvas.state);
        play.press(-7);
        assertEquals("the right soft key opens the party page", 0, play.game.menuPage);
        assertEquals(101, GameCanvas.state);
        play.press(-7);
        play.press(-7);
        assertEquals(-10, GameCanvas.state);
    }

    public static void helpFromTheGameResumesIt() throws Exception {
        Play play = Play.newGame();
        play.press(-6);
        // Two downs from the first command reach help, which sets screenState 40 with seven
        // topics. Backing out twice returns to screenState 30 with the map running and the player
        // idle.
        play.press(-2);
        play.press(-2);
        play.press(53);
        assertEquals(40, play.canvas.screenState);
        assertEquals(7, play.game.menuItems.length);
        play.press(53);
        play.press(-7);
        play.press(-7);
        assertEquals(30, play.canvas.screenState);
        assertEquals(-10, GameCanvas.state);
        assertEquals(0, play.player().state);
    }

    public static void scriptOpenedPages() throws Exception {
        Play play = Play.newGame();
        play.game.party[0].vitals[0] = 0;
        // Opcode 89 with argument 0, as the map's only script, opens command page 5. The empty
        // call then removes every script, so nothing reopens it.
        play.scripts(Play.op(89, 0));
        play.frames(1);
        assertEquals(101, GameCanvas.state);
        assertEquals(5, play.game.menuPage);
        play.scripts();
        play.press(-7);
        assertEquals("opened with arg 1, back closes the menu", -10, GameCanvas.state);
        // One of each kind from 1 to 24 fills the bag with 24 rows, so the cursor runs from 0 to
        // 23.
        for (int kind = 1; kind <= 24; kind++) {
            play.game.addItem(kind, 1);
        }
        // Opcode -31 with arguments 1 and 1 leads, once confirmed, to the items page because the
        // bag is full.
        play.scripts(Play.op(-31, 1, 1));
        play.frames(2);
        play.press(53);
        play.frames(1);
        assertEquals(101, GameCanvas.state);
        assertEquals("a full bag opens the items page", 1, play.game.menuPage);
        // Up from row 0 wraps to 23. With nine rows shown, scrollTop becomes 23 - 9 + 1 = 15; down
        // from 23 wraps back to row 0 and scrollTop 0.
        play.press(-1);
        assertEquals("up from the top wraps to the last row", 23, play.game.cursorIndex);
        assertEquals("which is the last of nine shown", 15, play.game.scrollTop);
        play.press(-2);
        assertEquals(0, play.game.cursorIndex);
        assertEquals(0, play.game.scrollTop);
        play.scripts();
        play.press(-7);
        play.press(-7);
        assertEquals(-10, GameCanvas.state);
    }

    public static void accountFromTheGameMenu() throws Exception {
        Play play = Play.newGame();
        play.game.gold = 10;
        play.press(-6);
        // Up from the first command lands on command 3, which opens the account screen in state
        // 99. Its power is 3 for one member of quality 0 plus 20 for 10 gold.
        play.press(-1);
        assertEquals(3, play.game.selectedCommand);
        play.press(53);
        assertEquals(99, GameCanvas.state);
        assertEquals("one member of quality 0 and 10 gold", 3 + 20, play.game.accountScreen.power);
        play.frames(2);
        // Closing returns to page 5 with command 3 still selected and sets accountScreen to null.
        play.press(-7);
        assertEquals(101, GameCanvas.state);
        assertEquals(5, play.game.menuPage);
        assertEquals(3, play.game.selectedCommand);
        assertNull(play.game.accountScreen);
    }

    public static void accountFromTheMainMenu() throws Exception {
        Play play = Play.toMainMenu();
        // Entry 6 gives screenState 66, which Play.frame updates through accountScreen.update each
        // frame.
        play.openEntry(6);
        assertEquals(66, play.canvas.screenState);
        assertTrue(play.canvas.accountFromMainMenu);
        AccountScreen screen = play.game.accountScreen;
        play.press(53);
        // A key held for three frames still acts once: one digit is added, and the selection moves
        // only from 2 to 3.
        play.canvas.keyPressed('1');
        play.frames(3);
        play.canvas.keyReleased('1');
        assertEquals("a held digit adds one digit", "1", play.game.input);
        play.press(-7);
        play.canvas.keyPressed(-2);
        play.frames(3);
        play.canvas.keyReleased(-2);
        assertEquals("a held down key moves one entry, from 2 to 3", 3, screen.selected);
        play.press(-7);
        assertEquals(40, play.canvas.screenState);
        assertFalse(play.canvas.accountFromMainMenu);
    }

    public static void recordKeeperSavesThenOffersAccount() throws Exception {
        Play play = Play.newGame();
        play.game.gold = 77;
        // Four lefts and a down bring the player next to the record keeper below; read stops on
        // the save prompt, player state 20.
        play.go("LLLLD");
        play.talk(-2);
        play.read();
        assertEquals("the save prompt", 20, play.player().state);
        play.press(-6);
        assertEquals(Lang.s(18), play.game.message);
        // In the saved record, bytes 1 and 2 hold the tile (6, 11) and byte 7 the gold, 77.
        byte[] saved = play.game.record(2, null, 1);
        assertEquals("the tile saved", 6, saved[1]);
        assertEquals(11, saved[2]);
        assertEquals(77, saved[7]);
        play.press(53);
        assertTrue("saving offers the account screen", play.game.accountPrompt);
        // Accepting the account offer opens state 99 with the map's accountFlag at 1; backing out
        // clears both the flag and accountPrompt.
        play.press(-6);
        assertEquals(99, GameCanvas.state);
        assertEquals(1, play.map().accountFlag);
        play.press(-7);
        assertEquals(-10, GameCanvas.state);
        assertEquals(0, play.map().accountFlag);
        assertFalse(play.game.accountPrompt);
    }

    public static void qqInputAndVerify() throws Exception {
        Play play = Play.toMainMenu();
        play.openEntry(6);
        AccountScreen screen = play.game.accountScreen;
        play.press(53);
        assertEquals(1, screen.state);
        play.game.input = "";
        // A 0 on empty input is dropped.
        play.press('0');
        assertEquals("a leading zero is dropped", "", play.game.input);
        // 1, left, 5, 7 and * leave 145; up, down and right then append 2, 8 and 6.
        play.press('1');
        play.press(-3);
        play.press('5');
        play.press('7');
        play.press('*');
        assertEquals("145", play.game.input);
        play.press(-1);
        play.press(-2);
        play.press(-4);
        assertEquals("145286", play.game.input);
        // A 14-character input is cut to 13 on the next frame.
        play.game.input = "12345678901234";
        play.frame();
        assertEquals(13, play.game.input.length());
        // -6 submits; while LoginChecker refuses, subState stays 2 and each retry stays open.
        // Forced acceptance gives subState 3 and state 99, and the finally block restores refusal
        // for later scenarios in this JVM.
        play.press(-6);
        assertEquals(2, screen.subState);
        play.press(-6);
        play.frame();
        assertEquals("refused again, retry stays open", 2, screen.subState);
        LoginChecker.acceptForTest(true);
        try {
            play.press(-6);
            assertEquals(3, screen.subState);
            assertEquals(99, GameCanvas.state);
        } finally {
            LoginChecker.acceptForTest(false);
        }
    }
}
