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
        d.drawSegments(0, n - 3);
        // Four ends: p[n-3] to a decoy point, then p[n-2] to p[n-1]; routeLength reaches 2n - 2.
        for (short[] end : new short[][] {p[n - 3], ((short[][][]) d.get("obstaclePoints"))[0][1], p[n - 2], p[n - 1]})
            d.fireAt(end);
        // Each '*' takes back a whole segment, which is two entries of routeLength.
        d.press('*', "routeLength", 2 * n - 4);
        d.press('*', "routeLength", 2 * n - 6);
        d.drawSegments(n - 3, n - 1);
        // Pass screen (8), then level 2's intro (3).
        d.waitFor("screenState", 8);
        d.waitFor("screenState", 3);
        assertEquals(2, d.num("levelNumber"));
        assertEquals(0, d.num("subState"));
        assertSame(d.levelTexts(1), d.get("textLines"));
        assertEquals(1, d.num("unlockedLevel"));
        // Byte 0 of the record is the unlocked level.
        assertEquals(1, GameDriver.savedRecord()[0]);
    }
}
