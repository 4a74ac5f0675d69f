/*
 * Opens menu item 4 to screen 7, checks that the wrapped lines rejoin to story text 3 without its
 * "/n" marks, pages forward with '8' and back with '2', then returns to the menu with the right
 * soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
    @Test
    public void creditsWrappedFourLinesAPage() {
        GameDriver d = new GameDriver();
        d.toMenu();
        d.open(4, 7);
        String[] lines = (String[]) d.get("wrappedLines");
        String text = ((String[]) d.get("storyTexts"))[3];
        assertEquals(text.replace("/n", ""), String.join("", lines));
        assertEquals(4, d.num("linesPerPage"));
        // Ceiling division by four lines a page: 9 lines give (9 + 3) / 4 = 3 pages.
        int pages = (lines.length + 3) / 4;
        assertTrue(pages > 1);
        d.waitFor("pageTotal", pages); // '8' reads the page count that the screen's first paint sets
        for (int page = 1; page < pages; page++) d.press('8', "pageScroll", page);
        d.press('2', "pageScroll", pages - 2);
        d.press(GameDriver.RIGHT_SOFT, "screenState", 1);
    }
}
