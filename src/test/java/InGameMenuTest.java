/*
 * Opens the in-game menu (screen 2) with the left soft key while drawing. The right soft key, or
 * FIRE on the first item, resumes drawing. The third item toggles music, the fourth opens help,
 * the second restarts the level's intro, and the last returns to the main menu with music playing.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void continueRestartMusicHelpAndBackToTheMainMenu() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.newGameToDrawing();
        d.press(GameDriver.LEFT_SOFT, "screenState", 2);
        d.press(GameDriver.RIGHT_SOFT, "screenState", 3);

        d.press(GameDriver.LEFT_SOFT, "screenState", 2);
        d.press(GameDriver.FIRE, "screenState", 3);
        // Continuing leaves the drawing sub-state 3 as it was.
        assertEquals(3, d.num("subState"));

        d.press(GameDriver.LEFT_SOFT, "screenState", 2);
        d.press(GameDriver.DOWN, "menuSelection", 1);
        d.press(GameDriver.DOWN, "menuSelection", 2);
        d.press(GameDriver.FIRE, "screenState", 5);
        d.press(GameDriver.FIRE, "musicOn", 0);
        assertEquals(Player.PREFETCHED, d.musicState());
        d.press(GameDriver.FIRE, "musicOn", 1);
        d.press(GameDriver.RIGHT_SOFT, "screenState", 2);

        d.press(GameDriver.DOWN, "menuSelection", 3);
        d.press(GameDriver.FIRE, "screenState", 15);
        d.press(GameDriver.DOWN, "storyIndex", 1);
        d.press(GameDriver.FIRE, "screenState", 6);
        // Help reached from the in-game menu pages six lines at a time.
        assertEquals(6, d.num("linesPerPage"));
        assertEquals(((String[]) d.get("storyTexts"))[1].replace("/n", ""), String.join("", (String[]) d.get("wrappedLines")));
        d.press(GameDriver.RIGHT_SOFT, "screenState", 15);
        d.press(GameDriver.RIGHT_SOFT, "screenState", 2);

        d.press(GameDriver.UP, "menuSelection", 2);
        d.press(GameDriver.UP, "menuSelection", 1);
        d.press(GameDriver.FIRE, "screenState", 3);
        // Restarting goes back to the intro with the time bar at zero.
        assertEquals(0, d.num("subState"));
        assertEquals(0, d.num("timer"));

        d.toDrawing();
        d.backToMenu();
        GameDriver.waitFor("menu music", 5000, () -> d.musicState() == Player.STARTED);
    }
}
