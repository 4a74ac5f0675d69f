/*
 * Passes level 1, turns music off and exits. A second emulator on the same file record store must
 * then restore unlockedLevel and musicOn and keep the menu music prefetched.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SavedProgressTest {
    @Test
    public void theUnlockedLevelAndTheMusicSettingSurviveARestart() {
        // A fresh id for each run keeps the file-backed store of earlier runs out of this test.
        String[] rms = {"--rms", "file", "--id", "progress" + System.nanoTime()};
        GameDriver d = new GameDriver(rms);
        d.toMenu();
        d.newGameToDrawing();
        d.passLevel(3);
        d.toDrawing();
        d.backToMenu();
        d.open(2, 5);
        d.press(GameDriver.FIRE, "musicOn", 0);
        d.press(GameDriver.RIGHT_SOFT, "screenState", 1);
        d.open(5, 14);
        d.exitGame();

        GameDriver again = new GameDriver(rms);
        assertEquals(1, again.num("unlockedLevel"));
        assertEquals(0, again.num("musicOn"));
        again.toMenu();
        assertEquals(Player.PREFETCHED, again.musicState());
    }
}
