import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameMIDlet in MicroEmulator's headless emulator and plays it with the device's key codes.
final class GameDriver {
    /**
     * Key codes as this device reports them: arrows, FIRE and the soft keys are negative. Digit,
     * '*' and '#' keys are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Displayable game;

    GameDriver(String... args) {
        // The caller's options go between the device option and the MIDlet class name, which is
        // put last.
        String[] all = new String[args.length + 3];
        all[0] = "--device";
        all[1] = "org/microemu/device/large/device.xml";
        System.arraycopy(args, 0, all, 2, args.length);
        all[all.length - 1] = "GameMIDlet";
        // Runs on a daemon thread so the test goes on while the emulator runs, and the JVM can end
        // with it still up.
        Thread host = new Thread(() -> Headless.main(all));
        host.setDaemon(true);
        host.start();
        // Ready only once the current Displayable is the RouteGame canvas. Before that, the MIDlet
        // access or its display may still be null.
        waitFor("the game on the display", 30000, () -> {
            MIDletAccess midlet = MIDletBridge.getMIDletAccess();
            DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
            return display != null && display.getCurrent() != null
                    && display.getCurrent().getClass().getName().equals("RouteGame");
        });
        // Every reflective read and write below goes to this object.
        game = display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void waitFor(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 2 ms. A timeout or an interrupt fails the test with an AssertionError.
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
        // Two minutes, long enough for screens that advance on the game's own timers.
        waitFor(field + " == " + value, 120000, () -> num(field) == value);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared in the game's own class. setAccessible lets
        // private ones be read and set.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) {
        try {
            return field(game, name).get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(game, name).set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int num(String name) {
        Object v = get(name);
        // Booleans read as 1 or 0, and bytes and shorts are widened to int. Any other type throws
        // ClassCastException.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    // The MMAPI player state of the music, or 0 when no player is held.
    int musicState() {
        try {
            Object sound = get("soundPlayer");
            // Reads the private "player" field of the object held in soundPlayer.
            Player p = (Player) field(sound, "player").get(sound);
            return p == null ? 0 : p.getState();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Waits until the game has handled every key sent so far.
    static void settle() {
        java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens only once the keys
        // sent before it are handled.
        display().getDisplay().callSerially(handled::countDown);
        waitFor("the keys handled", 10000, () -> handled.getCount() == 0);
    }

    // A field of PromptTable, as the game sees it.
    Object prompt(String name) {
        try {
            // getField also finds public static fields the game's class inherits, so PromptTable's
            // constants are read through the game. The null owner works because the fields are
            // static.
            return game.getClass().getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    String[] levelTexts(int k) {
        return ((String[][]) prompt("levelTexts"))[k];
    }

    // The record the game saves its progress in: the unlocked level and the music setting.
    static byte[] savedRecord() {
        try {
            // false opens only an existing store, so a missing store fails the test. Record 1 is
            // the first record the store was given.
            RecordStore store = RecordStore.openRecordStore("Beijingn731", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    void press(int key) {
        DisplayAccess display = display();
        // Press and release together make one stroke, with no held repeat.
        display.keyPressed(key);
        display.keyReleased(key);
    }

    // Presses a key and waits until the field it changes has the given value.
    void press(int key, String field, int value) {
        press(key);
        // settle() after the awaited value lets the rest of the key's handling finish before the
        // next step.
        waitFor(field, value);
        settle();
    }

    // Through the logos and the title screen to the main menu.
    void toMenu() {
        // 13 is the title screen, which follows the logos without a key.
        waitFor("screenState", 13);
        press(FIRE, "screenState", 1);
    }

    // FIRE on the exit screen, then waits until the emulator has dropped the MIDlet.
    void exitGame() {
        press(FIRE);
        waitFor("the MIDlet ended", 5000,
                () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet"));
    }

    // Moves the main menu's selection down to an item and opens it, to the given screen.
    void open(int item, int screen) {
        while (num("selectedMenu") != item) press(DOWN, "selectedMenu", (num("selectedMenu") + 1) % 6);
        // The DOWN presses above wrap from item 5 to 0, so any item is reached going down.
        press(FIRE, "screenState", screen);
    }

    // Pages through the guide's text of the given subState until the game leaves it.
    void readText(int sub) {
        // For each page: wait until it is fully typed (typing 0), press FIRE, then wait until the
        // next page starts typing. Every wait also ends when the text leaves sub.
        while (num("subState") == sub) {
            waitFor("typed page", 60000, () -> num("typing") == 0 || num("subState") != sub);
            // After the last page the FIRE that ended the text has already left sub, so no extra
            // FIRE reaches the next screen.
            if (num("subState") != sub) break;
            press(FIRE);
            waitFor("next page", 60000, () -> num("typing") == 1 || num("subState") != sub);
        }
    }

    // From the main menu (item 0 selected) to drawing level 1's route.
    void newGameToDrawing() {
        press(FIRE, "screenState", 3);
        toDrawing();
    }

    // From a level's intro through the route shown to drawing it.
    void toDrawing() {
        readText(0);
        // subState 2 shows the route, and 3 is drawing.
        waitFor("subState", 2);
        readText(2);
        waitFor("subState", 3);
    }

    // Draws the present level's route and waits until the pass screen is over.
    void passLevel(int nextScreen) {
        drawRoute();
        // 8 is the pass screen. nextScreen is 3 for the next level's intro, or 1 for the menu
        // after the last level.
        waitFor("screenState", 8);
        waitFor("screenState", nextScreen);
    }

    // From drawing, through the in-game menu's last item, to the main menu.
    void backToMenu() {
        press(LEFT_SOFT, "screenState", 2);
        // UP from item 0 wraps to item 4, the last one.
        press(UP, "menuSelection", 4);
        press(FIRE, "screenState", 1);
    }

    // Moves the cursor until its point (cursor + 5) stands at x, y, one 5-pixel step at a time.
    void moveTo(int x, int y) {
        step("cursorX", x, RIGHT, LEFT);
        step("cursorY", y, DOWN, UP);
    }

    private void step(String field, int target, int more, int less) {
        // Stops only when cursor + 5 equals the target exactly.
        while (num(field) + 5 != target) {
            int key = num(field) + 5 < target ? more : less;
            int before = num(field);
            display().keyPressed(key);
            // The key is held only until one step shows, then released. Waiting for moveDirection
            // 0 makes the next press start from rest.
            waitFor(field + " moving", 5000, () -> num(field) != before);
            display().keyReleased(key);
            waitFor("moveDirection", 0);
        }
    }

    short[][] route() {
        // Indexed by level - 1, so level 1's points are routePoints[0].
        return ((short[][][]) get("routePoints"))[num("levelNumber") - 1];
    }

    // Draws every segment of the current level's route, in the map's present turn.
    void drawRoute() {
        drawSegments(0, route().length - 1);
    }

    // Draws the route's segments from point `from` up to point `to`.
    void drawSegments(int from, int to) {
        short[][] p = route();
        for (int i = from; i < to; i++) {
            fireAt(p[i]);
            fireAt(p[i + 1]);
        }
    }

    // Sets a segment end on a route point, where the map's present turn puts it; again if the map turns meanwhile.
    void fireAt(short[] point) {
        int before = num("routeLength");
        // The map may turn while the cursor travels or as FIRE lands, moving the point; the loop
        // retries until an end is counted.
        while (num("routeLength") == before) {
            int phase = num("mapPhase");
            short[] at = turned(point, phase);
            moveTo(at[0], at[1]);
            // Turned during the move, so the target is stale; recompute it before pressing FIRE.
            if (num("mapPhase") != phase) continue;
            press(FIRE);
            // Ends when the end is counted, or when the map turned and the press may have missed.
            waitFor("segment end", 5000, () -> num("routeLength") != before || num("mapPhase") != phase);
        }
    }

    // Where a point of the map stands after the map has turned `phase` times by 90 degrees clockwise.
    static short[] turned(short[] p, int phase) {
        // One clockwise turn maps (x, y) to (235 - y, x): (10, 40) becomes (195, 10).
        for (int i = 0; i < phase; i++) p = new short[] {(short) (235 - p[1]), p[0]};
        return p;
    }
}
