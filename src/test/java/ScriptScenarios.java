/*
 * Each scenario starts a new game, then either walks to a villager and talks or loads
 * hand-assembled bytecode with Play.scripts, and checks inventory, gold, actors and script
 * positions. Play.position(n) gives the current byte offset of script n, and finished is true once
 * that script's slot has been set to null, which the gift and event scripts reach by running off
 * their end; scripts that end in opcode 47 go back to offset 0 instead. The go strings move the
 * hero from the start tile (10, 10) to stand next to a character placed by Generate, and talk
 * turns him to face it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The event scripts: the shipped JinEv.ev scripts played by walking and talking, then
 * hand-assembled bytecode for the opcodes that no shipped script uses.
 */
public final class ScriptScenarios {
    private ScriptScenarios() {
    }

    static boolean finished(Play play, int script) throws Exception {
        // Reads the private scripts array by reflection.
        return ((byte[][]) play.get("scripts"))[script] == null;
    }

    // ------------------------------------------------------------------ the shipped scripts

    public static void elderChoiceNoThenYes() throws Exception {
        Play play = Play.newGame();
        // Two steps left reach (8, 10), just below the elder at (8, 9).
        play.go("LL");
        play.talk(-1);
        assertEquals("the elder speaks", 1, play.player().state);
        play.read();
        assertArrayEquals(new String[]{"Có", "Không"}, play.game.menuItems);
        // -2 moves the cursor from Có to Không; that branch starts right after the menu and ends
        // with opcode 47.
        play.press(-2);
        play.press(53);
        play.read();
        play.frames(2);
        assertEquals("no gives nothing", 0, play.game.itemCount(1));
        assertEquals("and the script starts over", 0, play.position(0));
        play.talk(-1);
        play.read();
        // Có skips over the declined branch to the gift (two herbs, mission 0 and a line of
        // dialog), which has no opcode 47.
        play.press(53);
        play.frames(2);
        assertEquals("yes gives two herbs", 2, play.game.itemCount(1));
        play.press(53);
        play.press(53);
        play.read();
        play.frames(2);
        assertTrue("and the mission to beat the demon", (play.map().missionFlags[0] & 1) != 0);
        assertTrue("the gift is given once", finished(play, 0));
    }

    public static void innChargesAndHeals() throws Exception {
        Play play = Play.newGame();
        Actor hero = play.game.party[0];
        // The hero has hp 1 and only 10 gold, below the inn's price of 40.
        hero.vitals[0] = 1;
        play.game.gold = 10;
        play.go("RRD");
        play.talk(-2);
        play.read();
        assertEquals(16, play.player().state);
        assertEquals(40, play.game.innCost);
        play.press(53);
        // With too little gold the inn shows message 64 and leaves hp unchanged.
        assertEquals(Lang.s(64), play.game.message);
        assertEquals(1, hero.vitals[0]);
        play.press(53);
        play.frames(2);
        assertEquals(0, play.position(1));
        play.game.gold = 100;
        play.talk(-2);
        play.read();
        play.press(53);
        // The 40 fee is taken from 100, and hp is filled up to vitals[2].
        assertEquals(60, play.game.gold);
        assertEquals(hero.vitals[2], hero.vitals[0]);

        hero.vitals[1] = 0;
        // A one-opcode script shows that 41 fills mp up to vitals[3].
        play.scripts(Play.op(41, 0, 0));
        play.frames(2);
        assertEquals("41 refills mp", hero.vitals[3], hero.vitals[1]);
    }

    public static void merchantChecksGold() throws Exception {
        Play play = Play.newGame();
        play.game.gold = 99;
        play.go("RRRR");
        play.talk(-2);
        play.read();
        play.frames(2);
        // The gold check fails at 99 against the price of 100, so the script loops back to 0
        // without selling anything.
        assertEquals("too little gold sells nothing", 99, play.game.gold);
        assertEquals(0, play.game.itemCount(27));
        assertEquals(0, play.position(2));
        play.game.gold = 150;
        play.talk(-2);
        play.read();
        play.press(53);
        play.press(53);
        // The -10 gold reward takes 100 gold, so 150 becomes 50.
        assertEquals(50, play.game.gold);
        assertEquals(1, play.game.itemCount(27));
    }

    public static void guardTakesAHerb() throws Exception {
        Play play = Play.newGame();
        play.go("RRRRRRU");
        // RRRRRRU ends at (16, 9), just below the guard at (16, 8).
        play.talk(-1);
        play.read();
        play.frames(2);
        // Without a herb the take-item step shows message 10 followed by the item name, and the
        // script rewinds.
        assertEquals("no herb, no deal", Lang.s(10) + play.game.itemName(1), play.game.message);
        assertEquals(0, play.position(4));
        play.press(53);
        play.game.addItem(1, 2);
        play.talk(-1);
        play.read();
        assertEquals(1, play.game.itemCount(1));
    }

    public static void fountainEventRunsOnce() throws Exception {
        Play play = Play.newGame();
        // RRUU stops on (12, 8), the tile that starts script 5.
        play.go("RRUU");
        boolean bars = false;
        boolean effect = false;
        boolean emote = false;
        boolean shake = false;
        // Each flag records whether its effect was seen at any point during the event; dialog
        // pages are answered with 5 while the hero's state is 1.
        for (int i = 0; i < 300 && !finished(play, 5); i++) {
            bars |= play.game.eventBars;
            effect |= play.game.effectId == 1;
            emote |= play.map().actors[5].emote == 1;
            shake |= ((Number) play.get("shakeTimer")).intValue() > 0;
            if (play.player().state == 1) {
                play.frames(4);
                play.press(53);
            } else {
                play.frame();
            }
        }
        assertTrue(finished(play, 5));
        assertTrue("bars, shake, effect and emote", bars && shake && effect && emote);
        assertFalse(play.game.eventBars);
        assertEquals(-2, play.game.effectId);
        // The scripted walk leaves the hero one tile below the trigger.
        Scenarios.assertTile(play, 12, 9);
        // The guard is actor 5, since actor 0 is the player; it starts at tile x 16 and must end
        // there.
        assertEquals("the guard walked there and back", 16 * 24, play.map().actors[5].pixelX);
    }

    public static void wellWarpsToTheWoods() throws Exception {
        Play play = Play.newGame();
        // The path ends on the well tile (2, 17), whose script warps to exit 0 of map 3.
        play.go("LLLLLLLLDDDDDDD");
        play.frames(40);
        assertEquals(3, play.map().mapNo);
        Scenarios.assertTile(play, 0, 5);
    }

    public static void smithGivesTheJewelAndForms() throws Exception {
        Play play = Play.toWoods();
        assertEquals(0, play.canvas.settings[1]);
        // From the woods entrance (0, 5), five steps right put the hero beside the smith at (6,
        // 5).
        play.go("RRRRR");
        play.talk(-4);
        play.read();
        for (int i = 0; i < 4 && !finished(play, 1); i++) {
            play.press(53);
        }
        assertTrue(finished(play, 1));
        // Item 51 is the jewel, and settings[1] is the flag that opcode 86 sets.
        assertTrue("the jewel", play.game.hasItem(51));
        assertEquals("the forms", 1, play.canvas.settings[1]);
    }

    // ------------------------------------------------------------------ opcodes no shipped script uses

    private static Play run(byte[] script) throws Exception {
        // Starts a new game, loads the bytecode as script 0 and runs two frames so its first
        // opcodes execute.
        Play play = Play.newGame();
        play.scripts(script);
        play.frames(2);
        return play;
    }

    public static void itemGateAndCountChecks() throws Exception {
        Play play = Play.newGame();
        play.game.addItem(1, 1);
        // -120 is a gate on item 1 that the hero passes with one herb; 68 then waits for a count
        // of two.
        play.scripts(Play.join(Play.op(-120, 2, 1, 1), Play.op(68, 0, 1, 2)));
        play.frames(2);
        assertEquals(11, play.player().state);
        play.press(53);
        play.frames(2);
        // Offset 4 is just past the four-byte gate opcode.
        assertEquals("waits at the count check", 4, play.position(0));
        play.game.addItem(1, 1);
        play.frames(1);
        assertTrue(finished(play, 0));

        // Two scripts: script 0 waits for item 27, and script 1 is a gate on it.
        play.scripts(Play.op(3, 0, 27), Play.op(-120, 2, 27, 1));
        play.frames(3);
        assertEquals("waits for the item", 0, play.position(0));
        play.press(53);
        // Without the sword the gate refuses and rewinds script 1 to offset 0.
        assertEquals("the gate refuses and rewinds", 0, play.position(1));
        play.game.addItem(27, 1);
        play.frames(1);
        assertTrue(finished(play, 0));
    }

    public static void missionFlags() throws Exception {
        // 87 needs mission flag 3, which is bit 8 of missionFlags[0].
        Play play = run(Play.join(Play.op(87, 0, 3), Play.op(82, 0, 1)));
        assertEquals("flag 3 unset rewinds", 0, play.position(0));
        play.map().missionFlags[0] |= 8;
        play.frames(2);
        // Offset 3 is the 82 opcode that follows the three-byte 87.
        assertEquals("waits for one mission done", 3, play.position(0));
        play.map().missionFlags[17] = 1;
        play.frames(1);
        assertTrue(finished(play, 0));
    }

    public static void walksAndCamera() throws Exception {
        // Walks the hero to (10, 7), uses -68 twice for the camera, then turns him to facing 2;
        // 150 frames cover the walk.
        Play play = run(Play.join(Play.op(1, 0, 10, 7), Play.op(-68, 0, 1), Play.op(-68, 0, 0), Play.op(2, 0, 2)));
        play.frames(150);
        assertTrue(finished(play, 0));
        Scenarios.assertTile(play, 10, 7);
        assertEquals(2, play.player().facing);
        assertEquals(0, play.player().state);
    }

    public static void emoteAndBlank() throws Exception {
        // Actor 2 shows emote 5, then 79 blanks the screen; after 30 frames the emote has cleared.
        Play play = run(Play.join(Play.op(16, 0, 2, 5), Play.op(79, 0, 1)));
        assertEquals(5, play.map().actors[2].emote);
        play.frames(30);
        assertTrue(finished(play, 0));
        assertEquals(0, play.map().actors[2].emote);
        assertEquals(Byte.valueOf((byte) 1), play.get("blankScreen"));
    }

    public static void actorChanges() throws Exception {
        Play play = Play.newGame();
        Actor[] actors = play.map().actors;
        actors[4].data[4] = 0;
        play.scripts(Play.join(Play.op(-66, 0, 1, 3, 3), Play.op(-63, 0, 1, 4), Play.op(-10, 0, 6, 0), Play.op(9, 0, 4),
                Play.op(60, 0, 3), Play.op(75, 0, 1, 5), Play.op(84, 0, 7)));
        play.frames(2);
        // Actor 1 ends on tile (3, 3), which gives pixelX 72.
        assertEquals(3 * 24, actors[1].pixelX);
        assertEquals(3, actors[1].data[1]);
        assertEquals(4, actors[1].facing);
        assertEquals(1, actors[6].data[5]);
        assertEquals("shown again", 1, actors[4].data[4]);
        assertEquals("removed when drawn", 0, actors[3].data[4]);
        // After the change, the player's frame 0 and frame 5 are the same image.
        assertTrue(actors[0].frames[0] == actors[0].frames[5]);
    }

    public static void replayQuestion() throws Exception {
        Play play = run(Play.join(Play.op(73, 0, 1), Play.op(18, 0, 1), Play.say(20, 2, "x"), Play.say(20, 3, "x")));
        // 73 puts the hero in state 22 with a two-entry menu, and 5 picks the first entry, which
        // sets replayFlag.
        assertEquals(22, play.player().state);
        assertEquals(2, play.game.menuItems.length);
        play.press(53);
        play.frames(2);
        assertEquals(1, play.game.replayFlag);
        assertTrue(finished(play, 0));
        assertEquals("a script on the unvisited woods is marked finished", 2, ((short[]) play.get("mapStates"))[7] & 2);
    }

    public static void recruitIntoFreeSlot() throws Exception {
        // -110 puts kind 1 into the free second party slot, so the party grows to 2.
        Play play = run(Play.join(Play.op(-110, 3, 1, 2, 0), Play.op(50, 0, 0, 0, 0), Play.op(70, 0, 2)));
        assertEquals(2, play.game.partySize);
        assertEquals(1, play.game.party[1].data[0]);
        assertEquals(2, play.game.party[1].data[11]);
        play.press(53);
        play.frames(2);
        assertTrue(finished(play, 0));
    }

    public static void requirementTaskAndFlash() throws Exception {
        Play play = Play.newGame();
        play.game.addItem(1, 1);
        play.scripts(Play.join(Play.op(-31, 1, 1), Play.op(74, 0, 1), Play.op(72, 0, 4), Play.op(74, 0, 1)));
        int flash = 0;
        boolean refused = false;
        // Runs 30 steps: 5 answers whenever the game is busy, otherwise a plain frame runs; the
        // highest flash value seen is kept.
        for (int i = 0; i < 30; i++) {
            if (play.game.busy != 0) {
                refused |= play.game.message.equals(Lang.s(10) + play.game.itemName(1));
                play.press(53);
            } else {
                play.frame();
            }
            flash = Math.max(flash, play.game.flash);
        }
        // The first task uses up the herb, so the second 74 finds none and is refused.
        assertEquals("the task took the herb", 0, play.game.itemCount(1));
        assertTrue("the flash", flash > 0);
        assertTrue("a task without the item is refused", refused);
    }

    public static void serviceRules() throws Exception {
        Play play = Play.newGame();
        GameCanvas game = play.game;
        // Ninety-nine fit one stack and return 0; one more returns -1.
        assertEquals(0, game.addItem(1, 99));
        assertEquals("a stack stops at 99", -1, game.addItem(1, 1));
        game.addItem(2, 1);
        game.addItem(3, 1);
        // Removing more than a stack holds drops the whole stack, and later items move down, so
        // item 3 is now at index 1.
        game.removeItem(2, 5);
        assertEquals("an emptied stack leaves the bag", 2, game.itemCount);
        assertFalse(game.hasItem(2));
        assertEquals(3, game.items[1].data[0]);
        game.gold = 30;
        // The reward would take gold below zero, so gold is clamped at 0.
        game.giveReward((byte) 0, (byte) -10);
        assertEquals("gold never goes below 0", 0, game.gold);
    }
}
