import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DrawRouteTest {
    @Test
    public void drawingLevelOnesRoutePassesItSavesItAndStartsLevelTwo() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.newGameToDrawing();
        d.passLevel(3);
        assertEquals(2, d.num("levelNumber"));
        assertEquals(0, d.num("subState"));
        assertSame(d.levelTexts(1), d.get("textLines"));
        assertEquals(1, d.num("unlockedLevel"));
        assertEquals(1, GameDriver.savedRecord()[0]);
    }
}
