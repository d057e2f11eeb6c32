import org.junit.Test;

/** The game started as the emulator starts it: startApp and the real loop thread. */
public class StartTest {
    @Test
    public void startAppRunsTheLoopToTheMap() throws Throwable {
        // XConnection starts first, and the scenario then runs beside its loop.
        Emulator.run("XConnection", "StartScenario", "startAppRunsTheLoopToTheMap");
    }
}
