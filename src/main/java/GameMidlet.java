/*
 * MIDlet entry point that stores itself in the static midlet field. The first startApp builds and
 * begins a MazeGame, and later resumes only redisplay that game's screen. pauseApp forwards to the
 * game's pause.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

    /** Первый ли это запуск */
    private boolean firstStart = true;

    /** Игра */
    private MazeGame game = null;

    /** MIDLET */
    public static MIDlet midlet = null;

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void pauseApp() {
        if (null != game) {
            game.pause();
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        midlet = this;
        if (!firstStart && game != null) {
            game.showScreen();
        } else {
            // Any exception from GameData.init is ignored, so the game is still constructed.
            try {
                GameData.init();
            } catch (Exception e) {
            }
            game = new MazeGame();
            game.begin();
        }
        firstStart = false;
    }
}
