/*
 * Runs each ScriptScenarios method as its own JUnit test by passing its name to Emulator.run, so
 * the scenario executes inside the emulator. The name is passed as a string, so renaming a
 * scenario means changing the matching run call here.
 */
import org.junit.Test;

/** The shipped event scripts as a player meets them, the other opcodes, and the services' rules. */
public class ScriptTest {
    private static void run(String name) throws Throwable {
        // Whatever Emulator.run throws passes straight out and fails the test.
        Emulator.run("ScriptScenarios", name);
    }

    @Test
    public void elderChoiceNoThenYes() throws Throwable {
        run("elderChoiceNoThenYes");
    }

    @Test
    public void innChargesAndHeals() throws Throwable {
        run("innChargesAndHeals");
    }

    @Test
    public void merchantChecksGold() throws Throwable {
        run("merchantChecksGold");
    }

    @Test
    public void guardTakesAHerb() throws Throwable {
        run("guardTakesAHerb");
    }

    @Test
    public void fountainEventRunsOnce() throws Throwable {
        run("fountainEventRunsOnce");
    }

    @Test
    public void wellWarpsToTheWoods() throws Throwable {
        run("wellWarpsToTheWoods");
    }

    @Test
    public void smithGivesTheJewelAndForms() throws Throwable {
        run("smithGivesTheJewelAndForms");
    }

    @Test
    public void itemGateAndCountChecks() throws Throwable {
        run("itemGateAndCountChecks");
    }

    @Test
    public void missionFlags() throws Throwable {
        run("missionFlags");
    }

    @Test
    public void walksAndCamera() throws Throwable {
        run("walksAndCamera");
    }

    @Test
    public void emoteAndBlank() throws Throwable {
        run("emoteAndBlank");
    }

    @Test
    public void actorChanges() throws Throwable {
        run("actorChanges");
    }

    @Test
    public void replayQuestion() throws Throwable {
        run("replayQuestion");
    }

    @Test
    public void recruitIntoFreeSlot() throws Throwable {
        run("recruitIntoFreeSlot");
    }

    @Test
    public void requirementTaskAndFlash() throws Throwable {
        run("requirementTaskAndFlash");
    }

    @Test
    public void serviceRules() throws Throwable {
        run("serviceRules");
    }
}
