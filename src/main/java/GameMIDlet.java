import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private RouteGame game;

    // The first start shows the game; a start after a pause shows it again.
    protected void startApp() {
        if (game == null) {
            game = new RouteGame(this);
            Display.getDisplay(this).setCurrent(game);
        } else {
            game.showNotify();
        }
    }

    // Paused, the game stops its thread's work and its music.
    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
