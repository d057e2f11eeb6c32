import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Random and scripted battles from the map, and the battle rules. */
public final class BattleScenarios {
    private BattleScenarios() {
    }

    /** A new game with a hero strong enough to win. */
    private static Play strongHero() throws Exception {
        Play play = Play.newGame();
        Actor hero = play.game.party[0];
        hero.data[11] = 30;
        hero.vitals[0] = hero.vitals[2] = 999;
        return play;
    }

    /** Attacks until the battle ends, then confirms the result. */
    private static void fight(Play play) throws Exception {
        for (int i = 0; i < 40 && play.game.battleOver == 0; i++) {
            play.press(53);
        }
        assertEquals("won", 1, play.game.battleOver);
        play.press(53);
    }

    public static void randomBattleWinReturnsToMap() throws Exception {
        Play play = strongHero();
        play.scripts(Play.op(19, 0, 3, 0));
        play.frames(40);
        assertEquals(3, play.map().mapNo);
        play.set("encounterLimit", Short.valueOf((short) 0));
        play.walk(-4);
        play.frames(4);
        assertEquals(60, GameCanvas.state);
        assertTrue(play.game.canFlee);
        int kind = play.game.enemies[0].data[0];
        assertTrue(kind >= 2 && kind <= 4);
        fight(play);
        assertEquals(-10, GameCanvas.state);
        assertTrue(play.game.gold > 0);
        Actor hero = play.game.party[0];
        assertTrue("experience gained", hero.data[11] > 30 || hero.data[1] != 0 || hero.data[2] != 0);
    }

    public static void scriptedBattleThenScriptGoesOn() throws Exception {
        Play play = strongHero();
        play.scripts(Play.join(Play.op(-50, 2, 5, 1), Play.op(80, 0, 4, 1)));
        play.frames(2);
        assertEquals(60, GameCanvas.state);
        assertFalse(play.game.canFlee);
        assertEquals(1, play.game.enemyCount);
        assertEquals(5, play.game.enemies[0].data[0]);
        play.press(-4);
        play.press(-4);
        play.press(53);
        assertEquals("no fleeing a scripted battle", 0, play.game.battleOver);
        play.press(-3);
        play.press(-3);
        fight(play);
        play.frames(2);
        assertTrue("the script went on after the battle", (play.map().missionFlags[0] & 16) != 0);
    }

    public static void battleRules() throws Exception {
        Play play = Play.newGame();
        GameCanvas game = play.game;
        game.enemyCount = 1;
        game.enemyList = new byte[][]{{2, 1}};
        game.beginEncounter();
        game.enemyCount = 1;
        game.startBattle();
        Actor hero = game.party[0];
        Actor wolf = game.enemies[0];
        int damage = game.hit(hero, wolf, 1);
        assertTrue("attack 9 less half of defence 2, plus 0..2", damage >= 8 && damage <= 10);
        assertEquals(wolf.vitals[2] - damage, wolf.vitals[0]);
        int doubled = game.hit(hero, wolf, 2);
        assertTrue(doubled >= 16 && doubled <= 18);

        Actor member = hero;
        short maxHp = member.vitals[2];
        game.gainExperience(member, 25);
        assertEquals("10 for level 2, then 20 more for level 3 is not reached", 2, member.data[11]);
        assertEquals(maxHp + 6, member.vitals[2]);
        assertEquals(15, member.data[2]);

        hero.vitals[0] = 999;
        game.startBattle();
        play.press(-3);
        assertEquals("left from attack wraps to flight", 2, game.command);
        for (int i = 0; i < 40 && game.battleOver == 0; i++) {
            play.press(53);
        }
        assertEquals("a random battle can be fled", 3, game.battleOver);
        play.press(53);
        assertEquals(-10, GameCanvas.state);

        game.gold = 101;
        game.enemyList = new byte[][]{{5, 50}};
        game.enemyCount = 1;
        game.prepareBattle();
        game.startBattle();
        hero.vitals[0] = 1;
        play.press(53);
        assertEquals("lost", 2, game.battleOver);
        play.press(53);
        assertEquals(50, game.gold);
        assertEquals(40, play.canvas.screenState);
    }
}
