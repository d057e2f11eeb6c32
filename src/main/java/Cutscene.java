/**
 * The map change. It registers itself with the game, whose next tick runs it after the loading
 * screen has been shown: the map is reloaded and transitionStep 3 hands back to MapScreen.
 */
public final class Cutscene {
    private final GameCanvas game;
    private final int kind;

    /** Kind 2 is the map change. */
    public Cutscene(GameCanvas game, int kind) {
        this.game = game;
        this.kind = kind;
        game.cutscene = this;
    }

    /** Runs the change; called once by the game loop. */
    public void run() {
        // Cleared before the work, so the game's next tick returns to its state switch and this
        // change never runs twice.
        this.game.cutscene = null;
        if (this.kind == 2) {
            this.game.mapScreen.reloadLevel();
        }
        this.game.transitionStep = 3;
    }
}
