/*
 * Opens the level chooser (menu item 1, screen 4) twice. Before any level is passed, FIRE and the
 * left soft key leave levelChoiceSub at 0 and the number only cycles. After level 1 is passed, the
 * chooser confirms through levelChoiceSub 1 and starts level 1's intro.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChooseLevelTest {
    @Test
    public void aLockedLevelCannotBeEnteredAPassedOneIsShownAndStarted() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.open(1, 4);
        assertEquals(1, d.num("levelNumber"));
        d.press(GameDriver.FIRE);
        d.press(GameDriver.LEFT_SOFT);
        GameDriver.settle();
        assertEquals(0, d.num("levelChoiceSub"));
        // LEFT from level 1 wraps to 20, and '6' from 20 wraps back to 1, so the keys cycle over 1
        // to 20 both ways.
        d.press(GameDriver.LEFT, "levelNumber", 20);
        d.press('6', "levelNumber", 1);
        d.press(GameDriver.RIGHT, "levelNumber", 2);
        d.press('4', "levelNumber", 1);
        d.press(GameDriver.RIGHT_SOFT, "screenState", 1);

        // UP from item 1 selects item 0, which newGameToDrawing expects.
        d.press(GameDriver.UP, "selectedMenu", 0);
        d.newGameToDrawing();
        d.passLevel(3);
        d.toDrawing();
        d.backToMenu();
        d.open(1, 4);
        assertEquals(1, d.num("levelNumber"));
        d.press(GameDriver.FIRE, "levelChoiceSub", 1);
        d.press(GameDriver.RIGHT_SOFT, "levelChoiceSub", 0);
        d.press(GameDriver.LEFT_SOFT, "levelChoiceSub", 1);
        d.press(GameDriver.LEFT_SOFT, "screenState", 3);
        assertEquals(1, d.num("levelNumber"));
        assertEquals(0, d.num("subState"));
        assertEquals(d.levelTexts(0)[0], d.get("currentText"));
    }
}
