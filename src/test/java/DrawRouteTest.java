import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DrawRouteTest {
    @Test
    public void drawingLevelOnesRoutePassesItSavesItAndStartsLevelTwo() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.newGameToDrawing();
        // The last two segments drawn with the first of them wrong, both taken back and drawn again: the last
        // counts as done from its old ends before it is set again, and the level still passes.
        short[][] p = d.route();
        int n = p.length;
        for (int i = 0; i < n - 3; i++) {
            d.fireAt(p[i]);
            d.fireAt(p[i + 1]);
        }
        for (short[] end : new short[][] {p[n - 3], ((short[][][]) d.get("obstaclePoints"))[0][1], p[n - 2], p[n - 1]})
            d.fireAt(end);
        d.press('*', "routeLength", 2 * n - 4);
        d.press('*', "routeLength", 2 * n - 6);
        for (int i = n - 3; i < n - 1; i++) {
            d.fireAt(p[i]);
            d.fireAt(p[i + 1]);
        }
        d.waitFor("screenState", 8);
        d.waitFor("screenState", 3);
        assertEquals(2, d.num("levelNumber"));
        assertEquals(0, d.num("subState"));
        assertSame(d.levelTexts(1), d.get("textLines"));
        assertEquals(1, d.num("unlockedLevel"));
        assertEquals(1, GameDriver.savedRecord()[0]);
    }
}
