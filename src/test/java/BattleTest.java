/*
 * Links JUnit to BattleScenarios: each test passes its own name to Emulator.run, which invokes
 * that static scenario and rethrows its failure.
 */
import org.junit.Test;

/** Battles: random, the forest demon's, and their rules. */
public class BattleTest {
    private static void run(String name) throws Throwable {
        Emulator.run("BattleScenarios", name);
    }

    @Test
    public void randomBattleWinReturnsToMap() throws Throwable {
        run("randomBattleWinReturnsToMap");
    }

    @Test
    public void forestDemonBattle() throws Throwable {
        run("forestDemonBattle");
    }

    @Test
    public void battleRules() throws Throwable {
        run("battleRules");
    }
}
