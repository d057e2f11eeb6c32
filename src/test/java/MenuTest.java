/*
 * Sends each JUnit test to the MenuScenarios method of the same name through Emulator.run. The
 * lookup is by string, so names must match exactly, and all seven tests share one emulator and its
 * static state.
 */
import org.junit.Test;

/** The in-game menu and the account screen. */
public class MenuTest {
    private static void run(String name) throws Throwable {
        Emulator.run("MenuScenarios", name);
    }

    @Test
    public void gameMenuPages() throws Throwable {
        run("gameMenuPages");
    }

    @Test
    public void helpFromTheGameResumesIt() throws Throwable {
        run("helpFromTheGameResumesIt");
    }

    @Test
    public void scriptOpenedPages() throws Throwable {
        run("scriptOpenedPages");
    }

    @Test
    public void accountFromTheGameMenu() throws Throwable {
        run("accountFromTheGameMenu");
    }

    @Test
    public void accountFromTheMainMenu() throws Throwable {
        run("accountFromTheMainMenu");
    }

    @Test
    public void recordKeeperSavesThenOffersAccount() throws Throwable {
        run("recordKeeperSavesThenOffersAccount");
    }

    @Test
    public void qqInputAndVerify() throws Throwable {
        run("qqInputAndVerify");
    }
}
