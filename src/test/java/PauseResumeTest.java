import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseResumeTest {
    @Test
    public void hiddenTheGamePausesShownWhileDrawingItOpensTheInGameMenu() throws Exception {
        GameDriver d = new GameDriver();
        d.toMenu();
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertEquals(1, d.num("paused"));
        assertEquals(Player.PREFETCHED, d.musicState());
        host.startApp();
        assertEquals(0, d.num("paused"));
        assertEquals(Player.STARTED, d.musicState());
        assertEquals(1, d.num("screenState"));

        d.newGameToDrawing();
        host.pauseApp();
        assertEquals(Player.PREFETCHED, d.musicState());
        host.startApp();
        d.waitFor("screenState", 2);
        assertEquals(Player.STARTED, d.musicState());
        d.press(GameDriver.FIRE, "screenState", 3);
        int cells = d.num("timer");
        GameDriver.waitFor("the time bar going on", 10000, () -> d.num("timer") > cells);
    }
}
