/*
 * Battle scenarios run by reflection in the emulator's class loader: BattleTest hands each method
 * name to Emulator.run. Each scenario builds a game through Play and checks the outcome in
 * GameCanvas and MapScreen fields. strong lets Play.fight, which only keeps confirming, end in a
 * win, and beatDemon is reused by the ending scenario. Emulator keeps one loader per JVM, so
 * static fields such as GameCanvas.state and GameCanvas2.random carry over between scenarios;
 * battleRules reseeds the random source before predicting rolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

/** Random battles in the woods, the forest demon's scripted battle, and the battle rules. */
public final class BattleScenarios {
    private BattleScenarios() {
    }

    /** Makes the party's hero strong enough to win. */
    static Play strong(Play play) {
        // Slot 11 is the level, which battleRules sees rise with experience. Slots 0 and 2 of
        // vitals are current and maximum hit points, which the damage check compares.
        Actor hero = play.game.party[0];
        hero.data[11] = 30;
        hero.vitals[0] = hero.vitals[2] = 999;
        return play;
    }

    public static void randomBattleWinReturnsToMap() throws Exception {
        Play play = strong(Play.toWoods());
        // walkToWoods left the limit at 127 so the walk in started no battle; 0 lets the single
        // step below open one, and the next lines expect state 60.
        play.set("encounterLimit", Short.valueOf((short) 0));
        play.walk(-4);
        play.frames(4);
        assertEquals(60, GameCanvas.state);
        assertTrue(play.game.canFlee);
        int gold = play.game.gold;
        // Expected gold adds 5 plus 5 per data[11] for each enemy; for example, one enemy with 2
        // there adds 5 + 10 = 15.
        for (int i = 0; i < play.game.enemyCount; i++) {
            int kind = play.game.enemies[i].data[0];
            assertTrue("a kind of the woods", kind >= 2 && kind <= 4);
            gold += 5 + 5 * play.game.enemies[i].data[11];
        }
        // fight returns battleOver as it was before its last confirm, and 1 means won.
        assertEquals("won", 1, play.fight());
        assertEquals(-10, GameCanvas.state);
        assertEquals(gold, play.game.gold);
        Actor hero = play.game.party[0];
        // Experience shows as a higher level or a nonzero slot 1 or 2; battleRules sees leftover
        // experience land in slot 2.
        assertTrue("experience gained", hero.data[11] > 30 || hero.data[1] != 0 || hero.data[2] != 0);
        // The step counter is private and is reached by reflection; the loop calls it 255 times
        // before the message is compared.
        play.map().resetEncounters(1, 18);
        java.lang.reflect.Method step = MapScreen.class.getDeclaredMethod("countEncounterStep");
        step.setAccessible(true);
        for (int i = 0; i <= 254; i++) {
            step.invoke(play.map());
        }
        assertEquals("level 18 shows the notice after 254 steps", Lang.s(23), play.game.message);
    }

    /** The steps from the woods' entrance to the tile above the forest demon. */
    static final String TO_THE_DEMON = "RRURRRRRDRRRDDDDL";

    /** From the woods' entrance to the forest demon, the fight won and the messages after it read. */
    static void beatDemon(Play play) throws Exception {
        // Faces down to the demon and talks, then reads the dialog that opens the battle and the
        // dialog after it. The final loop confirms only while game.busy is nonzero, at most four
        // times, so callers resume on a free map.
        play.go(TO_THE_DEMON);
        play.talk(-2);
        play.read();
        assertEquals(1, play.fight());
        play.frames(2);
        play.read();
        for (int i = 0; i < 4 && play.game.busy != 0; i++) {
            play.press(53);
        }
    }

    public static void forestDemonBattle() throws Exception {
        Play play = strong(Play.toWoods());
        play.go(TO_THE_DEMON);
        assertEquals("the demon stands there as mon.i picture 5", 15, play.map().actors[2].data[4]);
        play.talk(-2);
        play.read();
        assertEquals(60, GameCanvas.state);
        assertFalse(play.game.canFlee);
        assertEquals(1, play.game.enemyCount);
        assertEquals("the demon", 5, play.game.enemies[0].data[0]);
        // Two right presses and a confirm try flight, which battleRules finds two places from
        // attack; battleOver must stay 0.
        play.press(-4);
        play.press(-4);
        play.press(53);
        assertEquals("no fleeing a scripted battle", 0, play.game.battleOver);
        // Two left presses return the cursor to attack, so fight's repeated confirms attack.
        play.press(-3);
        play.press(-3);
        assertEquals(1, play.fight());
        play.frames(2);
        play.read();
        play.frames(2);
        assertEquals("the demon leaves", 0, play.map().actors[2].data[4]);
        // Winning clears bit 0 of the first mission byte and sets bit 1.
        assertEquals("mission 0 done", 0, play.map().missionFlags[0] & 1);
        assertEquals("mission 1 set", 2, play.map().missionFlags[0] & 2);
        assertTrue(ScriptScenarios.finished(play, 0));
    }

    public static void battleRules() throws Exception {
        Play play = Play.newGame();
        GameCanvas game = play.game;
        // One enemy of kind 2 with a second entry of 1; enemyCount is set again so startBattle
        // sees exactly one, whatever beginEncounter stored.
        game.enemyCount = 1;
        game.enemyList = new byte[][]{{2, 1}};
        game.beginEncounter();
        game.enemyCount = 1;
        game.startBattle();
        Actor hero = game.party[0];
        Actor wolf = game.enemies[0];
        // Both sources start from seed 3, so each local draw, masked to nonnegative and taken
        // modulo 3, predicts the game's extra 0..2 damage.
        GameCanvas2.random = new Random(3);
        Random rolls = new Random(3);
        int roll = (rolls.nextInt() & Integer.MAX_VALUE) % 3;
        // Base damage is 9 attack minus half of 2 defence, which is 8; a first roll of 1 gives 9.
        int damage = game.hit(hero, wolf, 1);
        assertEquals("attack 9 less half of defence 2, plus 0..2", 8 + roll, damage);
        assertEquals(wolf.vitals[2] - damage, wolf.vitals[0]);
        int second = (rolls.nextInt() & Integer.MAX_VALUE) % 3;
        // At least one roll must be nonzero, so the random part is really checked.
        assertTrue("the rolls differ from 0", roll + second > 0);
        // Multiplier 2 doubles the base to 16 before the second roll is added.
        assertEquals("doubled", 16 + second, game.hit(hero, wolf, 2));

        Actor member = hero;
        short maxHp = member.vitals[2];
        // Of 25 experience, 10 buys level 2 and leaves 15, which is short of the 20 for level 3;
        // one level adds 6 maximum hit points.
        game.gainExperience(member, 25);
        assertEquals("10 for level 2, then 20 more for level 3 is not reached", 2, member.data[11]);
        assertEquals(maxHp + 6, member.vitals[2]);
        assertEquals(15, member.data[2]);

        // 999 hit points keep the hero alive while the second battle against the same enemy is
        // fled; left from attack wraps to command 2, and fight's confirm flees with result 3.
        hero.vitals[0] = 999;
        game.startBattle();
        play.press(-3);
        assertEquals("left from attack wraps to flight", 2, game.command);
        assertEquals("a random battle can be fled", 3, play.fight());
        assertEquals(-10, GameCanvas.state);

        // A kind 5 enemy with 50 as its second entry against a hero on 1 hit point ends in loss 2.
        // Gold stays 101, screenState becomes 40 and the map's scripts are set to null.
        game.gold = 101;
        game.enemyList = new byte[][]{{5, 50}};
        game.enemyCount = 1;
        game.prepareBattle();
        game.startBattle();
        hero.vitals[0] = 1;
        assertEquals("lost", 2, play.fight());
        assertEquals(101, game.gold);
        assertEquals(40, play.canvas.screenState);
        assertNull("the map's data is dropped", play.get("scripts"));
    }
}
