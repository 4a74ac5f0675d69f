/*
 * Leaves level 1's drawing untouched so the time bar fills, checking that cells 1 to 19 arrive in
 * order. The game must then pass through screen 9 back to the menu at level 1 with music playing.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class TimeOutTest {
    @Test
    public void theFullTimeBarEndsTheGameAndReturnsToTheMenuWithMusic() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.newGameToDrawing();
        // The 20th cell ends the game a few frames later, so the loop stops at 19.
        for (int cell = 1; cell < 20; cell++) {
            int before = cell - 1;
            GameDriver.waitFor("a cell of the time bar", 10000, () -> d.num("timer") != before);
            assertEquals(cell, d.num("timer"));
        }
        d.waitFor("screenState", 9);
        d.waitFor("screenState", 1);
        assertEquals(1, d.num("levelNumber"));
        GameDriver.waitFor("menu music", 5000, () -> d.musicState() == Player.STARTED);
    }
}
