/*
 * The music screen (menu item 2, screen 5) toggles musicOn with FIRE, setting the player to
 * PREFETCHED or STARTED. The right soft key saves the setting as the record's second byte.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    @Test
    public void fireTurnsTheMusicOffAndOnAndTheRightSoftKeySavesIt() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.open(2, 5);
        assertEquals(Player.STARTED, d.musicState());
        d.press(GameDriver.FIRE, "musicOn", 0);
        assertEquals(Player.PREFETCHED, d.musicState());
        d.press(GameDriver.FIRE, "musicOn", 1);
        assertEquals(Player.STARTED, d.musicState());
        d.press(GameDriver.FIRE, "musicOn", 0);
        d.press(GameDriver.RIGHT_SOFT, "screenState", 1);
        assertEquals(0, GameDriver.savedRecord()[1]);
    }
}
