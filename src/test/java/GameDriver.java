import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameMIDlet in MicroEmulator's headless emulator and plays it with the device's key codes.
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Displayable game;

    GameDriver(String... args) {
        String[] all = new String[args.length + 3];
        all[0] = "--device";
        all[1] = "org/microemu/device/large/device.xml";
        System.arraycopy(args, 0, all, 2, args.length);
        all[all.length - 1] = "GameMIDlet";
        Thread host = new Thread(() -> Headless.main(all));
        host.setDaemon(true);
        host.start();
        waitFor("the game on the display", 30000, () -> {
            MIDletAccess midlet = MIDletBridge.getMIDletAccess();
            DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
            return display != null && display.getCurrent() != null
                    && display.getCurrent().getClass().getName().equals("RouteGame");
        });
        game = display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void waitFor(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitFor(String field, int value) {
        waitFor(field + " == " + value, 120000, () -> num(field) == value);
    }

    Object get(String name) {
        try {
            Field f = game.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field f = game.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    // The MMAPI player state of the music, or 0 when no player is held.
    int musicState() {
        try {
            Object sound = get("soundPlayer");
            Field f = sound.getClass().getDeclaredField("player");
            Player p = (Player) f.get(sound);
            return p == null ? 0 : p.getState();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
    }

    // Presses a key and waits until the field it changes has the given value.
    void press(int key, String field, int value) {
        press(key);
        waitFor(field, value);
    }

    // Through the logos and the title screen to the main menu.
    void toMenu() {
        waitFor("screenState", 13);
        press(FIRE, "screenState", 1);
    }

    // Pages through the guide's text of the given subState until the game leaves it.
    void readText(int sub) {
        while (num("subState") == sub) {
            waitFor("typed page", 60000, () -> num("typing") == 0 || num("subState") != sub);
            if (num("subState") != sub) break;
            press(FIRE);
            waitFor("next page", 60000, () -> num("typing") == 1 || num("subState") != sub);
        }
    }

    // From the main menu (item 0 selected) to drawing level 1's route.
    void newGameToDrawing() {
        press(FIRE, "screenState", 3);
        readText(0);
        waitFor("subState", 2);
        readText(2);
        waitFor("subState", 3);
    }

    // Moves the cursor until its point (cursor + 5) stands at x, y, one 5-pixel step at a time.
    void moveTo(int x, int y) {
        step("cursorX", x, RIGHT, LEFT);
        step("cursorY", y, DOWN, UP);
    }

    private void step(String field, int target, int more, int less) {
        while (num(field) + 5 != target) {
            int key = num(field) + 5 < target ? more : less;
            int before = num(field);
            display().keyPressed(key);
            waitFor(field + " moving", 5000, () -> num(field) != before);
            display().keyReleased(key);
            waitFor("moveDirection", 0);
        }
    }

    // Sets a segment end at x, y with FIRE.
    void fireAt(int x, int y) {
        moveTo(x, y);
        int before = num("routeLength");
        press(FIRE, "routeLength", before + 1);
    }

    short[][] route() {
        return ((short[][][]) get("routePoints"))[num("levelNumber") - 1];
    }

    // Draws every segment of the current level's route, in the map's present turn.
    void drawRoute() {
        short[][] p = route();
        for (int i = 0; i < p.length - 1; i++) {
            fireAt(mapX(p[i], num("mapPhase")), mapY(p[i], num("mapPhase")));
            fireAt(mapX(p[i + 1], num("mapPhase")), mapY(p[i + 1], num("mapPhase")));
        }
    }

    static int mapX(short[] p, int phase) {
        return phase == 0 ? p[0] : phase == 1 ? 235 - p[1] : phase == 2 ? 235 - p[0] : p[1];
    }

    static int mapY(short[] p, int phase) {
        return phase == 0 ? p[1] : phase == 1 ? p[0] : phase == 2 ? 235 - p[1] : 235 - p[0];
    }
}
