import org.junit.Test;

/** Event scripts through MapScreen's interpreter as the game runs it, and the services' rules. */
public class ScriptTest {
    private static void run(String name) throws Throwable {
        Emulator.run("ScriptScenarios", name);
    }

    @Test
    public void dialogAndChoice() throws Throwable {
        run("dialogAndChoice");
    }

    @Test
    public void itemsGivenCheckedAndTaken() throws Throwable {
        run("itemsGivenCheckedAndTaken");
    }

    @Test
    public void goldCheck() throws Throwable {
        run("goldCheck");
    }

    @Test
    public void innChargesAndHeals() throws Throwable {
        run("innChargesAndHeals");
    }

    @Test
    public void savePrompt() throws Throwable {
        run("savePrompt");
    }

    @Test
    public void missionFlags() throws Throwable {
        run("missionFlags");
    }

    @Test
    public void warp() throws Throwable {
        run("warp");
    }

    @Test
    public void walksAndCamera() throws Throwable {
        run("walksAndCamera");
    }

    @Test
    public void emotesShakeAndBlank() throws Throwable {
        run("emotesShakeAndBlank");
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
    public void requirementTaskEventAndFlash() throws Throwable {
        run("requirementTaskEventAndFlash");
    }

    @Test
    public void effectAtTile() throws Throwable {
        run("effectAtTile");
    }

    @Test
    public void serviceRules() throws Throwable {
        run("serviceRules");
    }
}
