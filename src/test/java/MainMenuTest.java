/*
 * Walks the six-item main menu. UP, '2', '4' and LEFT step back, and DOWN, '8', '6' and RIGHT step
 * forward, wrapping 0 to 5 and 5 to 0. '5' on item 1 opens screen 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void keysMoveTheSelectionOverSixItemsWrappingAndFiveOpensIt() {
        GameDriver d = new GameDriver();
        d.toMenu();
        assertEquals(0, d.num("selectedMenu"));
        d.press(GameDriver.UP, "selectedMenu", 5);
        d.press('2', "selectedMenu", 4);
        d.press('4', "selectedMenu", 3);
        d.press(GameDriver.LEFT, "selectedMenu", 2);
        d.press(GameDriver.DOWN, "selectedMenu", 3);
        d.press('8', "selectedMenu", 4);
        d.press('6', "selectedMenu", 5);
        d.press(GameDriver.RIGHT, "selectedMenu", 0);
        d.press(GameDriver.RIGHT, "selectedMenu", 1);
        d.press('5', "screenState", 4);
    }
}
