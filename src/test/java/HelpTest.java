/*
 * Opens help (menu item 3, screen 15), where the topic index stops at 0 and 2 instead of wrapping,
 * then opens topic 2 on screen 6. Its wrapped lines must rejoin to the text, one line per
 * "/n"-split piece, each at most 150 px wide in the small font. It then pages with DOWN and UP,
 * stops at the last page, and backs out with two right soft presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest {
    @Test
    public void threeTopicsEachWrappedAndPaged() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.open(3, 15);
        d.press(GameDriver.UP);
        GameDriver.settle();
        assertEquals(0, d.num("storyIndex"));
        d.press(GameDriver.DOWN, "storyIndex", 1);
        d.press(GameDriver.DOWN, "storyIndex", 2);
        d.press(GameDriver.DOWN);
        GameDriver.settle();
        assertEquals(2, d.num("storyIndex"));

        d.press(GameDriver.FIRE, "screenState", 6);
        String[] lines = (String[]) d.get("wrappedLines");
        String text = ((String[]) d.get("storyTexts"))[2];
        assertEquals(text.replace("/n", ""), String.join("", lines));
        assertEquals(text.split("/n").length, lines.length);
        Font font = (Font) d.prompt("smallFont");
        for (String line : lines) assertTrue(line, font.stringWidth(line) <= 150);
        // Five lines a page: 11 lines give (11 + 4) / 5 = 3 pages.
        int pages = (lines.length + 4) / 5;
        assertTrue(pages > 1);
        d.waitFor("pageTotal", pages); // DOWN reads the page count that the screen's first paint sets
        for (int page = 1; page < pages; page++) d.press(GameDriver.DOWN, "pageScroll", page);
        d.press(GameDriver.DOWN);
        GameDriver.settle();
        assertEquals(pages - 1, d.num("pageScroll"));
        d.press(GameDriver.UP, "pageScroll", pages - 2);

        d.press(GameDriver.RIGHT_SOFT, "screenState", 15);
        d.press(GameDriver.RIGHT_SOFT, "screenState", 1);
    }
}
