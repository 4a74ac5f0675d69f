/*
 * Pauses and restarts the MIDlet through the emulator. While paused, the game sets paused and
 * holds its music prefetched. Resumed on the menu, it stays there with music; resumed during
 * drawing, it moves to the in-game menu, and FIRE there resumes drawing.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseResumeTest {
    // The host hides the game for a while (the emulator's window iconified), then shows it again.
    private static void hideAWhile(GameDriver d, MIDletAccess host) throws Exception {
        host.pauseApp();
        assertEquals(1, d.num("paused"));
        assertEquals(Player.PREFETCHED, d.musicState());
        Thread.sleep(1500);
        host.startApp();
        assertEquals(0, d.num("paused"));
    }

    @Test
    public void hiddenTheGamePausesShownWhileDrawingItOpensTheInGameMenu() throws Exception {
        GameDriver d = new GameDriver();
        d.toMenu();
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        hideAWhile(d, host);
        assertEquals(Player.STARTED, d.musicState());
        assertEquals(1, d.num("screenState"));

        d.newGameToDrawing();
        hideAWhile(d, host);
        d.waitFor("screenState", 2);
        assertEquals(Player.STARTED, d.musicState());
        d.press(GameDriver.FIRE, "screenState", 3);
        // The timer must grow after resuming, so the time bar goes on counting.
        int cells = d.num("timer");
        GameDriver.waitFor("the time bar going on", 10000, () -> d.num("timer") > cells);
    }
}
