/*
 * The exit screen (menu item 5, screen 14) holds the music prefetched. The right soft key returns
 * to the menu and restarts the music, and FIRE on that screen ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class ExitTest {
    @Test
    public void rightSoftKeyReturnsWithMusicAndFireEndsTheMidlet() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.open(5, 14);
        assertEquals(Player.PREFETCHED, d.musicState());
        d.press(GameDriver.RIGHT_SOFT, "screenState", 1);
        GameDriver.waitFor("menu music", 5000, () -> d.musicState() == Player.STARTED);
        d.press(GameDriver.FIRE, "screenState", 14);
        d.exitGame();
    }
}
