/*
 * Follows New Game through level 1's intro. The first guide line is typed one character at a time,
 * and FIRE moves on to the next line. The route is shown in subState 2 with levelTexts[20] for
 * about three seconds or more. Drawing then starts with the cursor's point on the route's first
 * point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelIntroTest {
    @Test
    public void newGameTypesTheGuidesLinesShowsTheRouteThenLetsItBeDrawn() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.press(GameDriver.FIRE, "screenState", 3);
        assertEquals(1, d.num("levelNumber"));
        assertEquals(0, d.num("subState"));
        String[] lines = d.levelTexts(0);
        assertSame(lines, d.get("textLines"));

        // The first page is typed one character a frame, after the level banner.
        int last = 0, steps = 0;
        // Polls textIndex until typing stops; each read must equal the last one or be one past it.
        while (true) {
            int typed = d.num("textIndex");
            if (d.num("typing") == 0) break;
            assertTrue("typed " + typed + " after " + last, typed == last || typed == last + 1);
            // At the last character textIndex passes the text's end for an instant before it is reset.
            if (typed == last + 1 && typed < lines[0].length() - 1) steps++;
            last = typed;
        }
        assertTrue(d.num("timer") >= 50);
        // Steps count textIndex values 1 to length - 2, so a 10-character line gives 8, and
        // visibleText leaves out the line's first character.
        assertEquals(lines[0].length() - 2, steps);
        assertEquals(lines[0].substring(1), d.get("visibleText"));

        d.press(GameDriver.FIRE, "typing", 1);
        assertSame(lines[1], d.get("currentText"));
        d.readText(0);
        long shown = System.currentTimeMillis();
        d.waitFor("subState", 2);
        assertTrue(System.currentTimeMillis() - shown >= 2900);
        GameDriver.waitFor("levelTexts[20]", 2000, () -> d.get("textLines") == d.levelTexts(20));
        d.readText(2);
        assertEquals(3, d.num("subState"));
        short[] start = d.route()[0];
        assertEquals(start[0], d.num("cursorX") + 5);
        assertEquals(start[1], d.num("cursorY") + 5);
    }
}
