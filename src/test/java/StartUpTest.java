/*
 * Checks that the game starts at screen 0 and reaches the title screen 13 with music started, and
 * that UP there opens the menu (screen 1) with the music still playing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void logosThenTitleThenMenuWithMusic() {
        GameDriver d = new GameDriver();
        assertEquals(0, d.num("screenState"));
        d.waitFor("screenState", 13);
        GameDriver.waitFor("title music", 5000, () -> d.musicState() == javax.microedition.media.Player.STARTED);
        d.press(GameDriver.UP, "screenState", 1);
        assertEquals(javax.microedition.media.Player.STARTED, d.musicState());
    }
}
