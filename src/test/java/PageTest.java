/*
 * Sends each JUnit test to the PageScenarios method with the same name through Emulator.run. Names
 * must match exactly, and the six tests share one emulator and its static state.
 */
import org.junit.Test;

/** Region map, mission page, forms, ticker, pause and the ending. */
public class PageTest {
    private static void run(String name) throws Throwable {
        Emulator.run("PageScenarios", name);
    }

    @Test
    public void regionMapShowsMarkerAndCycles() throws Throwable {
        run("regionMapShowsMarkerAndCycles");
    }

    @Test
    public void missionPageListsAndScrolls() throws Throwable {
        run("missionPageListsAndScrolls");
    }

    @Test
    public void formsWithKeysSevenAndNine() throws Throwable {
        run("formsWithKeysSevenAndNine");
    }

    @Test
    public void tickerRunsAfterMapChange() throws Throwable {
        run("tickerRunsAfterMapChange");
    }

    @Test
    public void pauseSavesAndRestoresTheList() throws Throwable {
        run("pauseSavesAndRestoresTheList");
    }

    @Test
    public void endingRevealsTextThenReturns() throws Throwable {
        run("endingRevealsTextThenReturns");
    }
}
