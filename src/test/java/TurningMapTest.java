import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TurningMapTest {
    @Test
    public void levelSixTurnsOnceAtEachFifthCellAndKeepsTheDrawnSegment() {
        // The MIDlet's classpath takes images/map.png from the tests' resources: a black mark at 0,0.
        GameDriver d = new GameDriver("--appclasspath", "target/test-classes" + java.io.File.pathSeparator + "target/classes");
        d.toMenu();
        d.press(GameDriver.FIRE, "screenState", 3);
        // Set before the intro is read, so the route and the turning are level 6's.
        d.set("levelNumber", (byte) 6);
        d.readText(0);
        d.waitFor("subState", 3); // no key: levelTexts[21] is not typed on levels 6-10
        short[][] p = d.route();
        // One segment is drawn before the turns, to be followed through them.
        d.fireAt(p[0]);
        d.fireAt(p[1]);
        // A slow display, as in the emulator's window: the event thread is kept busy between paints.
        Thread slowDisplay = new Thread(() -> {
            while (true) {
                // Each task holds the event thread for 100 ms. settle() waits for it to run before
                // the next is queued, so only one is pending at a time.
                GameDriver.display().getDisplay().callSerially(() -> {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                });
                GameDriver.settle();
            }
        });
        slowDisplay.setDaemon(true);
        slowDisplay.start();
        short[] xs = (short[]) d.get("routeXs");
        short[] ys = (short[]) d.get("routeYs");
        // Turns are expected at cells 5, 10, 15 and 20, the last one back to phase 0.
        for (int phase : new int[] {1, 2, 3, 0}) {
            int before = d.num("mapPhase");
            // Taken before the turn, so a new image object shows the map was turned.
            Object map = d.get("mapImage");
            GameDriver.waitFor("a turn", 60000, () -> d.num("mapPhase") != before);
            assertEquals(phase, d.num("mapPhase"));
            assertEquals(phase == 0 ? 20 : phase * 5, d.num("timer"));
            // The drawn segment's ends sit at index 1 and 2 of routeXs and routeYs and must move
            // with the map.
            short[] a = GameDriver.turned(p[0], phase), b = GameDriver.turned(p[1], phase);
            GameDriver.waitFor("the map and the route turned", 2000, () -> d.get("mapImage") != map
                    && xs[1] == a[0] && ys[1] == a[1] && xs[2] == b[0] && ys[2] == b[1]);
            // The segment stays counted through every turn.
            GameDriver.waitFor("the segment counted", 2000, () -> ((boolean[]) d.get("routeDone"))[0]);
            if (phase == 1) { // The in-game menu and back: the map stays turned, its mark top right.
                d.press(GameDriver.LEFT_SOFT, "screenState", 2);
                d.press(GameDriver.FIRE, "screenState", 3);
                int[] topRow = new int[240];
                ((Image) d.get("mapImage")).getRGB(topRow, 0, 240, 0, 0, 240, 1);
                // One clockwise turn puts the 0,0 mark at the top right, x 239, and the map's own
                // colour at the top left.
                assertEquals(0, topRow[239] & 0xffffff);
                assertEquals(0xf4f1e8, topRow[0] & 0xffffff);
            }
        }
    }
}
