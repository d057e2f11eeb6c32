/*
 * Each test passes its own name to Emulator.run with the Scenarios class, so a JUnit method name
 * must match a public static no-argument method there exactly. A wrong name fails with the
 * reflective lookup's exception, not an assertion. Emulator starts the idle MIDlet once per JVM
 * and keeps its loader, so all sixteen tests share static game state with those run before them. A
 * scenario's own failure comes out unwrapped, because run rethrows the invocation's cause.
 */
import org.junit.Test;

/** The title side (start, main menu, volume, help, about, exit, more games), new game, continue, the map. */
public class GameTest {
    /**
     * Keeps the scenarios class name in one place for every test below.
     */
    private static void run(String name) throws Throwable {
        Emulator.run("Scenarios", name);
    }

    @Test
    public void titleSequenceReachesMainMenu() throws Throwable {
        run("titleSequenceReachesMainMenu");
    }

    @Test
    public void mainMenuCyclesItsEightEntries() throws Throwable {
        run("mainMenuCyclesItsEightEntries");
    }

    @Test
    public void volumeStepsAndSettingsRoundTrip() throws Throwable {
        run("volumeStepsAndSettingsRoundTrip");
    }

    @Test
    public void helpShowsTopicsAndPages() throws Throwable {
        run("helpShowsTopicsAndPages");
    }

    @Test
    public void aboutPageAndBack() throws Throwable {
        run("aboutPageAndBack");
    }

    @Test
    public void exitPromptBackThenConfirm() throws Throwable {
        run("exitPromptBackThenConfirm");
    }

    @Test
    public void moreGamesOpensLinkAndQuits() throws Throwable {
        run("moreGamesOpensLinkAndQuits");
    }

    @Test
    public void textRules() throws Throwable {
        run("textRules");
    }

    @Test
    public void numberRules() throws Throwable {
        run("numberRules");
    }

    @Test
    public void newGameLandsOnMapTwo() throws Throwable {
        run("newGameLandsOnMapTwo");
    }

    @Test
    public void walkingTurnsStepsAndIsBlocked() throws Throwable {
        run("walkingTurnsStepsAndIsBlocked");
    }

    @Test
    public void talkingOpensTheDialog() throws Throwable {
        run("talkingOpensTheDialog");
    }

    @Test
    public void exitChangesMapAndBackRestoresActors() throws Throwable {
        run("exitChangesMapAndBackRestoresActors");
    }

    @Test
    public void continueRestoresPositionAndGold() throws Throwable {
        run("continueRestoresPositionAndGold");
    }

    @Test
    public void continueAfterUnsavedNewGame() throws Throwable {
        run("continueAfterUnsavedNewGame");
    }

    @Test
    public void resourceFormats() throws Throwable {
        run("resourceFormats");
    }
}
