import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DrawingRulesTest {
    @Test
    public void cursorPointsUndoClearAndAWrongRoute() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.newGameToDrawing();
        short[][] p = d.route();

        // The cursor moves 5 px a tick while held and wraps at the edge.
        int y = d.num("cursorY");
        d.display().keyPressed(GameDriver.UP);
        GameDriver.waitFor("a step up", 5000, () -> d.num("cursorY") == y - 5);
        // Held, UP keeps stepping past the top and comes round to 235; this shows both the repeat
        // and the wrap.
        d.waitFor("cursorY", 235);
        d.display().keyReleased(GameDriver.UP);
        // Back on the route's start before the checks that follow.
        d.moveTo(p[0][0], p[0][1]);

        // FIRE off any point sets nothing.
        d.moveTo(p[0][0] + 5, p[0][1]);
        d.press(GameDriver.FIRE);
        GameDriver.settle();
        assertEquals(0, d.num("routeLength"));

        // '*' takes back the last end, '#' clears the route.
        d.fireAt(p[0]);
        d.fireAt(p[1]);
        // A third end leaves a start pending; the first '*' drops only that start, and the second
        // drops the segment.
        d.fireAt(p[1]);
        d.press('*', "routeLength", 2);
        assertEquals(0, d.num("routeStartPending"));
        d.press('*', "routeLength", 0);
        d.fireAt(p[0]);
        d.fireAt(p[1]);
        d.press('#', "routeLength", 0);

        // The same segment drawn twice counts once.
        d.fireAt(p[0]);
        d.fireAt(p[1]);
        d.fireAt(p[1]);
        d.fireAt(p[0]);
        // The repeat, even drawn in reverse, is dropped once its second end is set, so routeLength
        // ends at 2.
        d.waitFor("routeLength", 2);

        // Every segment but the last, and the last to a decoy point: not passed.
        d.press('#', "routeLength", 0);
        for (int i = 0; i < p.length - 2; i++) {
            d.fireAt(p[i]);
            d.fireAt(p[i + 1]);
        }
        d.fireAt(p[p.length - 2]);
        d.fireAt(((short[][][]) d.get("obstaclePoints"))[0][0]);
        // Each segment adds two entries, so p.length - 1 segments give 2 * (p.length - 1).
        assertEquals(2 * (p.length - 1), d.num("routeLength"));
        int tick = d.num("timer");
        GameDriver.waitFor("a cell of the time bar", 10000, () -> d.num("timer") > tick);
        // A cell later the game is still drawing with endDelay 0, so the wrong route started no
        // pass.
        assertEquals(3, d.num("screenState"));
        assertEquals(0, d.num("endDelay"));
    }
}
