/*
 * Sets the level to 20 by reflection after New Game and passes it. The game must then return to
 * the menu at level 1, with level 20 unlocked and saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelTest {
    @Test
    public void passingLevelTwentyReturnsToTheMenuWithAllUnlocked() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.press(GameDriver.FIRE, "screenState", 3);
        d.set("levelNumber", (byte) 20);
        d.toDrawing();
        d.passLevel(1);
        assertEquals(1, d.num("levelNumber"));
        assertEquals(20, d.num("unlockedLevel"));
        assertEquals(20, GameDriver.savedRecord()[0]);
    }
}
