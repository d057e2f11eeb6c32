import org.junit.Test;

/** Battles: random and scripted, and their rules. */
public class BattleTest {
    private static void run(String name) throws Throwable {
        Emulator.run("BattleScenarios", name);
    }

    @Test
    public void randomBattleWinReturnsToMap() throws Throwable {
        run("randomBattleWinReturnsToMap");
    }

    @Test
    public void scriptedBattleThenScriptGoesOn() throws Throwable {
        run("scriptedBattleThenScriptGoesOn");
    }

    @Test
    public void battleRules() throws Throwable {
        run("battleRules");
    }
}
