import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** MapScreen's event-script interpreter with the game's services, one opcode family each. */
public final class ScriptScenarios {
    private ScriptScenarios() {
    }

    private static boolean finished(Play play, int script) throws Exception {
        return ((byte[][]) play.get("scripts"))[script] == null;
    }

    private static Play run(byte[] script) throws Exception {
        Play play = Play.newGame();
        play.scripts(script);
        play.frames(2);
        return play;
    }

    public static void dialogAndChoice() throws Exception {
        byte[] choice = Play.op(-40, 2, 1, 'A', 0, 1, 'B', 0, 0, 5);
        Play play = run(Play.join(Play.say(20, 0, "Hi"), choice, Play.op(-30, 2, 0, 5), Play.op(47),
                Play.op(-30, 2, 0, 10), Play.op(47)));
        assertEquals(0, play.map().dialogLine);
        assertEquals(1, play.player().state);
        play.frames(3);
        play.press(53);
        play.frames(2);
        assertArrayEquals(new String[]{"A", "B"}, play.game.menuItems);
        assertEquals(0, play.game.selection);
        play.press(-2);
        assertEquals(1, play.game.selection);
        play.press(53);
        assertEquals("branch B pays 100", 100, play.game.gold);
        assertEquals(-1, play.game.selection);
        assertEquals(1, play.game.busy);
    }

    public static void itemsGivenCheckedAndTaken() throws Exception {
        Play play = run(Play.join(Play.op(-30, 2, 1, 2), Play.op(15, 0, 1, 1), Play.op(-120, 2, 1, 1), Play.op(68, 0, 1, 9)));
        assertEquals(2, play.game.itemCount(1));
        assertEquals(1, play.game.busy);
        play.press(53);
        play.frames(2);
        assertEquals(1, play.game.itemCount(1));
        assertEquals(11, play.player().state);
        play.press(53);
        play.frames(2);
        assertEquals("waits at the count check", 12, play.position(0));

        play.scripts(Play.op(15, 0, 27, 1));
        play.frames(1);
        assertEquals(0, play.position(0));
        assertEquals(Lang.s(10) + play.game.itemName(27), play.game.message);
        play.game.busy = 0;
        play.scripts(Play.op(3, 0, 27), Play.op(-120, 2, 27, 1));
        play.frames(3);
        assertEquals("waits for the item", 0, play.position(0));
        play.press(53);
        assertEquals("the gate refuses and rewinds", 0, play.position(1));
        play.game.addItem(27, 1);
        play.frames(1);
        assertTrue(finished(play, 0));
    }

    public static void goldCheck() throws Exception {
        Play play = Play.newGame();
        play.game.gold = 50;
        play.scripts(Play.join(Play.op(-67, 0, 1), Play.op(-30, 2, 0, -10)));
        play.frames(2);
        assertEquals(0, play.position(0));
        assertEquals(50, play.game.gold);
        play.game.gold = 150;
        play.frames(1);
        assertEquals(50, play.game.gold);
    }

    public static void innChargesAndHeals() throws Exception {
        Play play = Play.newGame();
        Actor hero = play.game.party[0];
        hero.vitals[0] = 1;
        play.game.gold = 100;
        play.scripts(Play.join(Play.op(40, 0, 0), Play.op(41, 0, 0)));
        play.frames(2);
        assertEquals(16, play.player().state);
        assertEquals(40, play.game.innCost);
        play.press(53);
        assertEquals(60, play.game.gold);
        assertEquals(hero.vitals[2], hero.vitals[0]);
        hero.vitals[1] = 0;
        play.press(53);
        play.frames(2);
        assertEquals("41 refills mp", hero.vitals[3], hero.vitals[1]);
        assertTrue(finished(play, 0));

        play.game.gold = 10;
        hero.vitals[0] = 1;
        play.scripts(Play.op(40, 0, 0));
        play.frames(2);
        play.press(53);
        assertEquals(Lang.s(64), play.game.message);
        assertEquals(1, hero.vitals[0]);
    }

    public static void savePrompt() throws Exception {
        Play play = Play.newGame();
        play.game.gold = 77;
        play.scripts(Play.op(81, 0, 0));
        play.frames(2);
        assertEquals(20, play.player().state);
        play.press(-6);
        assertEquals(Lang.s(18), play.game.message);
        byte[] saved = play.game.record(2, null, 1);
        assertEquals(77, saved[7]);
    }

    public static void missionFlags() throws Exception {
        Play play = run(Play.join(Play.op(80, 0, 3, 1), Play.op(87, 0, 3), Play.op(80, 0, 3, 0), Play.op(82, 0, 9)));
        play.frames(2);
        assertEquals(Lang.s(17), play.game.message);
        assertEquals(0, play.map().missionFlags[0] & 8);
        assertEquals(1, play.map().missionFlags[19]);
        assertEquals(11, play.position(0));
    }

    public static void warp() throws Exception {
        Play play = run(Play.op(19, 0, 3, 0));
        play.frames(40);
        assertEquals(3, play.map().mapNo);
        assertEquals(0, play.player().startX / 24);
        assertEquals(5, play.player().startY / 24);
    }

    public static void walksAndCamera() throws Exception {
        Play play = run(Play.join(Play.op(0, 2, 1, 2), Play.op(1, 0, 10, 7), Play.op(-70, 5, 1, 4, 2, 3, 2),
                Play.op(-68, 0, 1), Play.op(-68, 0, 0), Play.op(2, 0, 2)));
        play.frames(150);
        assertTrue(finished(play, 0));
        assertEquals(10, play.player().startX / 24);
        assertEquals(7, play.player().startY / 24);
        assertEquals(2, play.player().tile);
        Actor elder = play.map().char$[1];
        assertEquals(8, elder.data[0]);
        assertEquals(3, elder.tile);
        assertEquals(0, play.player().state);
    }

    public static void emotesShakeAndBlank() throws Exception {
        Play play = run(Play.join(Play.op(-62, 0, 1, 3), Play.op(16, 0, 2, 5), Play.op(25, 0, 6), Play.op(79, 0, 1)));
        assertEquals(3, play.map().char$[1].emote);
        assertEquals(20, play.map().char$[1].emoteTimer);
        play.frames(15);
        assertTrue(finished(play, 0));
        assertEquals(0, play.map().char$[2].emote);
        assertEquals(Byte.valueOf((byte) 1), play.get("blankScreen"));
    }

    public static void actorChanges() throws Exception {
        Play play = run(Play.join(Play.op(-66, 0, 1, 3, 3), Play.op(-63, 0, 1, 4), Play.op(-38, 0, 2, 0),
                Play.op(-10, 0, 6, 0), Play.op(9, 0, 4), Play.op(60, 0, 3), Play.op(75, 0, 1, 5), Play.op(84, 0, 7)));
        Actor[] actors = play.map().char$;
        assertEquals(3 * 24, actors[1].startX);
        assertEquals(3, actors[1].data[1]);
        assertEquals(4, actors[1].tile);
        assertEquals(0, actors[2].data[4]);
        assertEquals(1, actors[6].data[5]);
        assertEquals(1, actors[4].data[4]);
        assertEquals("removed when drawn", 0, actors[3].data[4]);
        assertTrue(actors[0].frames[0] == actors[0].frames[5]);
    }

    public static void replayQuestion() throws Exception {
        Play play = run(Play.join(Play.op(73, 0, 1), Play.op(18, 0, 1), Play.say(20, 2, "x")));
        assertEquals(22, play.player().state);
        assertEquals(2, play.game.menuItems.length);
        play.press(53);
        play.frames(2);
        assertEquals(1, play.game.replayFlag);
        assertTrue(finished(play, 0));
    }

    public static void recruitIntoFreeSlot() throws Exception {
        Play play = run(Play.join(Play.op(-110, 3, 1, 2, 0), Play.op(50, 0, 0, 0, 0), Play.op(70, 0, 2)));
        assertEquals(2, play.game.partySize);
        assertEquals(1, play.game.party[1].data[0]);
        assertEquals(2, play.game.party[1].data[11]);
        play.press(53);
        play.frames(2);
        assertTrue(finished(play, 0));
    }

    public static void requirementTaskEventAndFlash() throws Exception {
        Play play = run(Play.join(Play.op(-31, 1, 1), Play.op(-30, 2, 1, 1), Play.op(74, 0, 1), Play.op(88, 0, 0),
                Play.op(72, 0, 4), Play.op(-13, 0, 0), Play.op(74, 0, 1)));
        assertEquals(1, play.game.itemCount(1));
        play.press(53);
        play.frames(1);
        assertEquals("the task took the herb", 0, play.game.itemCount(1));
        assertFalse(play.game.eventBars);
        assertTrue(play.game.flash >= 0);
        play.frames(2);
        assertEquals("a task without the item rewinds", 0, play.position(0));
    }

    public static void effectAtTile() throws Exception {
        Play play = run(Play.op(85, 0, 2, 10, 8));
        play.frames(20);
        assertTrue(finished(play, 0));
        assertEquals(-2, play.game.effectId);
        assertEquals(0, play.player().state);
    }

    public static void serviceRules() throws Exception {
        Play play = Play.newGame();
        GameCanvas game = play.game;
        for (int kind = 1; kind <= 24; kind++) {
            assertEquals(kind - 1, game.addItem(kind, 1));
        }
        assertEquals("the bag is full", -1, game.addItem(30, 1));
        assertEquals(0, game.checkRequirement((byte) 1));
        assertEquals(0, game.addItem(1, 98));
        assertEquals("a stack stops at 99", -1, game.addItem(1, 1));
        game.removeItem(2, 5);
        assertEquals(23, game.itemCount);
        assertFalse(game.hasItem(2));
        assertEquals(3, game.items[1].data[0]);
        game.gold = 30;
        game.giveReward((byte) 0, (byte) -10);
        assertEquals("gold never goes below 0", 0, game.gold);
        play.player().state = 22;
        game.menuItems = new String[]{"a", "b"};
        game.selection = 1;
        GameCanvas2.lastKey = 53;
        game.handleMenuKey();
        assertEquals(3, game.selection);
        game.selection = 0;
        GameCanvas2.lastKey = -7;
        game.handleMenuKey();
        assertEquals(-2, game.selection);
        play.player().state = 0;
        game.party[0].vitals[0] = 0;
        assertFalse(game.checkCondition());
        assertNull(game.party[1]);
    }
}
