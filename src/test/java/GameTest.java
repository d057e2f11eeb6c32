import org.junit.Test;

/** The title side: start, main menu, volume, help, about, exit, more games, and their rules. */
public class GameTest {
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
}
