/*
 * Runs a route-memory puzzle on a 240x320 full-screen MIDP canvas: a background thread paces
 * frames, paint draws whichever screen screenState selects, and keyPressed moves between screens.
 * Inside a level, subState steps from a banner and prompt text, to a timed preview of the route,
 * to a second prompt, then to play, where the player links points on the map. Each player segment
 * is checked against consecutive vertices of routePoints. On levels 6-10 and 16-20 the map and the
 * recorded route turn a quarter turn at fixed timer values. Each screenState change is followed by
 * loadImages, which loads that screen's images and drops others; progress and the music setting
 * persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Canvas and Runnable at once: the thread started in the constructor requests repaints while the
 * MIDP event thread calls paint, keyPressed and keyReleased, so fields such as moveDirection,
 * timer and screenState are read and written from both threads. PromptTable supplies levelTexts
 * and the font smallFont, which is used here unqualified.
 */
public final class RouteGame extends Canvas implements PromptTable, Runnable {
    // Every method returns early unless its key matches the entry in GuardTable.
    public static int guardKey0 = 15513;
    public static int guardKey1 = 99;
    public static int guardKey2 = 38903;
    public static int guardKey3 = 61900;
    public static int guardKey4 = 40845;
    public static int guardKey5 = 15513;
    public static int guardKey6 = 21848;
    public static int guardKey7 = 2141;

    /**
     * Start of the next page inside currentText. prepareText sets it to charStep (1), so the style
     * digit at index 0 is never shown, and nextPageText moves it forward by charsPerPage after
     * each page except the last.
     */
    private int textOffset;

    /**
     * Characters typed per page: charsPerLine times the rows of the box. With charWidth 20, style
     * 0 gives 120 / 20 * 3 = 18 and style 1 gives 180 / 20 * 2 = 18.
     */
    private int charsPerPage;
    /**
     * Column of the next typed character; drawTextBox draws it at x = charWidth * charCol and
     * resets it when a row fills.
     */
    private int charCol;
    /**
     * Row of the next typed character, placed at y = 25 * lineRow; a page ends when it reaches 3
     * for style 0 or 2 for style 1.
     */
    private int lineRow;
    /**
     * Prompt line being paged, copied from textLines[lineIndex]; its first character is a digit
     * that selects the box style.
     */
    private String currentText;
    private String[] textLines;
    /**
     * Pages already handed to nextPageText for the current line; when it equals pageCount, the key
     * handler moves on to the next line.
     */
    private int pageIndex;
    private int pageCount;
    /**
     * Slice of currentText for the current page. It can be one character longer than charsPerPage,
     * but typing stops as soon as the box rows are full.
     */
    private String visibleText;
    private int lineIndex;

    /**
     * Line count returned by wrapText for the text screens; drawWrappedText turns it into
     * pageTotal.
     */
    private int wrappedLineCount;
    /**
     * 0 selects the narrow three-row box (120 px text image), 1 the wide two-row box (180 px);
     * read from the digit at the start of each prompt line.
     */
    private int styleType;
    private int charStep;
    private int charsPerLine;
    /**
     * Recomputed by isLevelSolved as the number of true entries in routeDone, and set back to zero
     * whenever the level is not solved.
     */
    private byte correctCount;
    private byte cloudTick;
    private Image arrowImage;
    /**
     * True while drawTextBox is still adding characters to the page; the advance keys in
     * keyPressed do nothing until it turns false.
     */
    private boolean typing;
    /**
     * Six fields describe the strip under the map: two slices of the same image, A drawn at boxX
     * and B at boxX2, whose widths always add up to 227 as drawBoxAnim moves one pixel at a time
     * from one slice to the other.
     */
    private int boxOffsetA;
    private int boxOffsetB;
    private int boxWidthA;
    private int boxWidthB;
    private int boxX;
    private int boxX2;

    private Image backImage;
    /**
     * Selects the cursor's upper frame: 1 after FIRE lands on a point, back to 0 in keyReleased.
     */
    private byte pressedFlag;
    /**
     * Static gate for all key handling: keyPressed ignores every key while it is false. It is
     * false during the menu press animations, and from the moment a level is solved until the next
     * level starts.
     */
    private static boolean inputEnabled = true;
    private Image boxImage;

    /**
     * Left edges of the two cloud strips on the title screen; they start 238 px apart and each
     * moves left one pixel per frame.
     */
    private int scrollX1;
    private int scrollX2;

    private Image[] cloudImages;
    private byte cloudDx1;
    private byte cloudDx2;
    private byte cloudDx3;
    private byte cloudDy1;
    private byte cloudDy2;
    private byte cloudDy3;
    /**
     * The cursor is kept 5 px up and left of the point it targets: cursorX + 5, cursorY + 5 is the
     * position compared with route and decoy points.
     */
    private int cursorX;
    private int cursorY;
    private Image cursorImage;

    private String[] wrappedLines;

    private int charWidth;
    private Image textImage;
    /**
     * Level from 1 to 20; every per-level table is indexed with levelNumber - 1.
     */
    private byte levelNumber;
    /**
     * Row of the in-game menu, 0 to 4, wrapping on UP and DOWN.
     */
    private byte menuSelection;
    /**
     * Screen chosen in paint and keyPressed: 0 logos, 1 main menu, 2 in-game menu, 3 level, 4
     * level select, 5 sound, 6 wrapped help text, 7 wrapped text from main-menu entry 4, 8 level
     * passed, 9 game over, 13 title animation, 14 exit screen, 15 help list.
     */
    private byte screenState = 0;
    /**
     * Phase inside screenState 3: 0 level banner then prompt text, 1 route preview, 2 second
     * prompt (left at once on levels 6 to 10), 3 play.
     */
    private byte subState;
    private Image[] gameBackImages;
    /**
     * Frames spent in the current press-animation step; each step lasts four frames (0 to 3).
     */
    private byte animTick;
    private Image[] menuImages;
    /**
     * Press animation of the menu cursor: 0 idle, 1 to 4 the steps that keyPressed starts and
     * drawGameMenu or drawHelpMenu finish.
     */
    private byte animStep;
    private Image gameOverImage;
    private Graphics textGraphics;
    private byte lineHeight;
    private String[] storyTexts;
    private byte storyIndex;
    private Image helpImage;

    private Image helpImage1;
    private byte animSub;
    private byte cloudState;
    /**
     * Saved together with unlockedLevel; playMusic and resumeSound start playback only while it is
     * true.
     */
    private boolean musicOn;
    private boolean routeFlag;
    private boolean boxGrowing;
    /**
     * When false, the cursor, the line to the cursor and the bottom-left menu icon are hidden,
     * which is how the level is drawn under the in-game menu.
     */
    private boolean drawOverlay;
    /**
     * Written by hideNotify and showNotify on the event thread and read by the loop in run, hence
     * volatile.
     */
    private static volatile boolean paused = false;
    /**
     * True after an odd number of picked points: a segment has its start at routeXs[routeLength]
     * but no end yet, and drawRouteLines draws a line from that start to the cursor.
     */
    private boolean routeStartPending;
    /**
     * Whether the sound and help screens were opened from the main menu (true) or from the in-game
     * menu (false); it picks their layout and where the back key returns.
     */
    private boolean fromMainMenu;
    /**
     * One flag per route edge (vertex count minus one); entry i says whether the player's i-th
     * segment matches some edge of the route.
     */
    private boolean[] routeDone;
    /**
     * Set when the player pages past a prompt line on levels 1-5 and 11-15; while set, hintTick
     * cycles and blinks a slice of touImages[0].
     */
    private boolean showHint;
    /**
     * Cleared when the level is solved, which stops the time bar and the strip animation during
     * the end delay.
     */
    private boolean timerEnabled;
    private Image jiImage;
    /**
     * Frame counter for drawBoxAnim: the strip moves one pixel every sixth frame.
     */
    private byte boxTick;
    /**
     * Direction held by the player and applied by run on each iteration: 0 none, 1 up, 2 down, 3
     * left, 4 right; keyReleased clears it.
     */
    private byte moveDirection;
    /**
     * Number of levels completed, 0 to 20, persisted by saveProgress. Level select only lets the
     * player enter levels 1 to unlockedLevel, and drawLevelPhoto shades the others.
     */
    private byte unlockedLevel;
    private Image levelImage;
    /**
     * Per level, a source rectangle {x, y, width, height} inside levelImage, drawn to the right of
     * the level banner in subState 0.
     */
    private short[][] levelBoxRects;
    /**
     * Count of points the player has picked. They sit at indices 1 to routeLength of routeXs and
     * routeYs, so segment i uses indices 2i+1 and 2i+2, and routeLength / 2 segments are complete.
     */
    private int routeLength;
    /**
     * Coordinates of picked points, allocated afresh with 400 entries in subState 2. They are
     * stored as seen on screen for the current mapPhase, and drawMapLayer rewrites them at each
     * quarter turn.
     */
    private short[] routeXs;
    private short[] routeYs;
    private byte logoTick;
    private Image[] logoImages;
    private byte starOffset;
    private byte logoPhase;

    /**
     * Scratch holders so drawMapLayer can read both old coordinates of a point before overwriting
     * either one.
     */
    private short tmpX;
    private short tmpY;
    private Image[] mainMenuImages;
    private byte selectedMenu;
    private Image mapImage;
    /**
     * 0 while browsing the three photos on level select, 1 while the chosen level's picture and
     * map back are shown.
     */
    private byte levelChoiceSub;
    private Image mapBackImage;
    /**
     * Page shown by drawWrappedText; the keys keep it within 0 to pageTotal - 1.
     */
    private byte pageScroll;
    private Image menuIcons;
    private byte animCounter;
    private byte animOffset;
    private byte animOffset2;
    private GameMIDlet midlet;

    private Image nameBackImage;
    private Image lastImage;

    /**
     * Lines per page for drawWrappedText: 4, 5 or 6, depending on which screen set up the text.
     */
    private byte linesPerPage;
    /**
     * Page count derived in drawWrappedText; the scroll keys use it as their upper bound.
     */
    private int pageTotal;

    private Image passBImage;
    private Image passHImage;

    private Image passYImage;
    private Image passImage;

    /**
     * Frames spent on the pass screen; at 100 the game moves on to the next level or back to the
     * main menu.
     */
    private byte passTick;
    /**
     * Y of the sliding title group on the pass screen; set back to -300 each time the screen ends.
     */
    private int titleY;
    private Image passTitleImage;
    private Image photoImage;
    /**
     * Route for each of the 20 levels, as vertices {x, y} in unturned map coordinates; the player
     * must link each consecutive pair. Every route begins at {140, 140}.
     */
    private short[][][] routePoints;
    private Image pointImage;
    /**
     * Decoy points per level. They are drawn with the same image as the route's inner vertices and
     * accepted by isOnPoint, but they belong to no edge.
     */
    private short[][][] obstaclePoints;
    private Image qnameImage;
    private Image qzImage;

    private Image endPointImage;
    private SoundPlayer soundPlayer;

    private Image soundImage;

    private Image starImage;

    /**
     * Pixel width of the text image: 120 for the narrow box, 180 for the wide one.
     */
    private int textWidth;
    /**
     * Index in visibleText of the next character to type.
     */
    private int textIndex;
    private int[] lineEndOffsets;
    private int textStep;

    private Thread gameThread;
    private Image tiantanImage;
    /**
     * In subStates 0 to 2 it counts frames. In play it counts elapsed time units from 0 to 20, and
     * 20 means time is up.
     */
    private byte timer;

    /**
     * Timestamps used by frameSleep to subtract the paint time from the frame period.
     */
    private long frameStartTime;

    private long frameEndTime;
    private long frameTime;
    private Image timeImage;
    /**
     * Loop iterations since the last timer step during play; the game-over screen also uses it as
     * its frame counter.
     */
    private byte timerTick;
    /**
     * Frames waited before leaving play: more than 10 after solving, more than 4 after time runs
     * out.
     */
    private byte endDelay;
    private Image[] touImages;
    /**
     * Blink counter from 0 to 29; while it is above 14, an extra slice of touImages[0] is drawn.
     */
    private byte hintTick;
    /**
     * Quarter turns applied to the map, 0 to 3. It is passed to mapX and mapY to place route and
     * decoy points, and loadImages replays it when it reloads the map.
     */
    private byte mapPhase;
    private Image winImage;
    private Image zoneNameImage;

    /**
     * Builds the level tables, restores saved progress, starts the first tune and the frame
     * thread, then loads the logo images for screenState 0.
     */
    public RouteGame(GameMIDlet midlet) {
        levelNumber = 1;
        unlockedLevel = 0;

        // Twenty routes with 8 to 15 vertices each; vertex 0 is the start and the last vertex the
        // end.
        routePoints = new short[][][]{
                {{140, 140}, {100, 140}, {100, 170}, {50, 170}, {50, 130}, {120, 130}, {120, 70}, {160, 70}, {160, 110}, {190, 110}},
                {{140, 140}, {140, 170}, {120, 170}, {120, 200}, {40, 200}, {40, 120}, {130, 120}, {130, 100}},
                {{140, 140}, {170, 140}, {170, 80}, {140, 80}, {140, 120}, {110, 120}, {110, 180}, {160, 180}, {160, 230}, {90, 230}},
                {{140, 140}, {170, 140}, {170, 190}, {120, 190}, {120, 210}, {60, 210}, {60, 160}, {110, 160}, {110, 90}, {100, 90}},
                {{140, 140}, {160, 140}, {160, 160}, {110, 160}, {110, 120}, {70, 120}, {70, 50}, {130, 50}, {130, 100}, {160, 100}},
                {{140, 140}, {180, 140}, {180, 90}, {130, 90}, {130, 125}, {90, 125}, {90, 170}, {140, 170}, {140, 150}, {190, 150}, {190, 130}},
                {{140, 140}, {140, 160}, {200, 160}, {200, 60}, {160, 60}, {160, 100}, {70, 100}, {70, 140}, {30, 140}, {30, 180}, {110, 180}, {110, 130}, {80, 130}},
                {{140, 140}, {180, 140}, {180, 120}, {160, 120}, {160, 50}, {120, 50}, {120, 80}, {150, 80}, {150, 100}, {70, 100}, {70, 130}, {30, 130}, {30, 100}},
                {{140, 140}, {110, 140}, {110, 180}, {180, 180}, {180, 90}, {80, 90}, {80, 170}, {50, 170}, {50, 60}, {110, 60}, {110, 30}, {30, 30}},
                {{140, 140}, {50, 140}, {50, 60}, {100, 60}, {100, 110}, {150, 110}, {150, 70}, {185, 70}, {185, 150}, {140, 150}, {140, 200}, {100, 200}},
                {{140, 140}, {190, 140}, {190, 100}, {150, 100}, {150, 70}, {90, 70}, {90, 40}, {30, 40}, {30, 160}, {110, 160}, {110, 115}, {60, 115}, {60, 100}},
                {{140, 140}, {140, 100}, {100, 100}, {100, 120}, {40, 120}, {40, 160}, {80, 160}, {80, 190}, {160, 190}, {160, 210}, {200, 210}, {200, 220}},
                {{140, 140}, {170, 140}, {170, 160}, {140, 160}, {140, 190}, {70, 190}, {70, 140}, {110, 140}, {110, 100}, {170, 100}, {170, 80}, {60, 80}, {60, 70}, {130, 70}},
                {{140, 140}, {140, 100}, {210, 110}, {210, 50}, {100, 50}, {100, 130}, {50, 130}, {50, 170}, {15, 170}, {15, 210}, {130, 210}, {130, 170}, {220, 170}},
                {{140, 140}, {200, 140}, {200, 190}, {120, 190}, {120, 100}, {80, 100}, {80, 30}, {50, 30}, {50, 135}, {100, 135}, {100, 170}, {30, 170}, {30, 25}},
                {{140, 140}, {140, 180}, {205, 180}, {205, 115}, {165, 115}, {165, 55}, {105, 55}, {105, 95}, {65, 95}, {65, 160}, {35, 160}, {35, 200}, {20, 200}, {20, 220}},
                {{140, 140}, {190, 140}, {190, 200}, {110, 200}, {110, 125}, {75, 125}, {75, 85}, {165, 85}, {165, 15}, {105, 15}, {105, 75}, {5, 75}, {5, 60}},
                {{140, 140}, {140, 170}, {110, 170}, {110, 110}, {90, 110}, {90, 70}, {50, 70}, {50, 180}, {120, 180}, {120, 200}, {170, 200}, {170, 140}, {200, 140}},
                {{140, 140}, {140, 160}, {190, 160}, {190, 190}, {50, 190}, {50, 130}, {80, 130}, {80, 80}, {170, 80}, {170, 120}, {210, 120}, {210, 40}, {130, 40}, {130, 20}},
                {{140, 140}, {90, 140}, {90, 160}, {120, 160}, {120, 210}, {210, 210}, {210, 70}, {170, 70}, {170, 120}, {60, 120}, {60, 50}, {120, 50}, {120, 10}, {140, 10}, {140, 25}}
        };

        // Twenty decoy lists in the same coordinate space as routePoints, one per level.
        obstaclePoints = new short[][][]{
                {{80, 90}, {140, 90}, {110, 110}},
                {{90, 190}, {70, 160}, {60, 130}, {130, 140}},
                {{120, 110}, {80, 110}, {100, 140}, {50, 130}, {70, 160}},
                {{140, 70}, {140, 90}, {120, 110}, {140, 110}, {120, 60}},
                {{90, 140}, {130, 120}, {160, 120}, {90, 100}, {90, 80}, {90, 60}},
                {{170, 170}, {65, 150}, {90, 150}, {180, 150}, {170, 140}, {130, 140}, {110, 125}, {155, 125},
                        {190, 110}, {180, 110}, {130, 110}, {65, 110}, {90, 90}, {190, 70}},
                {{50, 180}, {70, 160}, {180, 160}, {50, 140}, {50, 120}, {90, 120}, {180, 125}, {200, 125}, {200, 100},
                        {110, 100}, {30, 100}, {160, 80}, {180, 80}, {180, 60}, {70, 60}},
                {{60, 60}, {105, 120}, {90, 70}, {90, 90}, {60, 90}, {30, 80}, {70, 80}, {70, 105}, {40, 105},
                        {105, 105}, {105, 80}, {60, 120}},
                {{120, 115}, {140, 100}, {120, 100}, {120, 80}, {90, 100}, {90, 70}, {70, 70}, {70, 50}, {50, 50},
                        {120, 50}, {90, 30}, {50, 100}, {60, 70}, {100, 40}, {60, 120}, {30, 70}},
                {{185, 180}, {60, 180}, {50, 150}, {100, 160}, {185, 140}, {100, 140}, {50, 110}, {75, 110}, {125, 110},
                        {185, 110}, {140, 90}, {100, 90}, {75, 85}, {100, 70}, {185, 60}, {150, 60}, {125, 40}},
                {{60, 40}, {110, 40}, {115, 40}, {110, 70}, {60, 70}, {30, 70}, {60, 85}, {90, 85}, {110, 85},
                        {170, 85}, {170, 100}, {140, 100}, {110, 100}, {80, 100}, {30, 100}, {30, 140}, {60, 140}, {80, 130},
                        {110, 130}, {150, 115}, {190, 115}, {170, 130}, {150, 160}, {140, 160}, {60, 160}, {55, 55}, {125, 55},
                        {170, 55}, {170, 160}, {120, 140}, {125, 115}, {80, 115}, {30, 115}, {190, 70}},
                {{110, 120}, {110, 50}, {110, 70}, {90, 90}, {90, 50}, {80, 70}, {110, 100}, {80, 100}, {60, 120},
                        {60, 90}, {110, 140}, {90, 160}, {90, 120}, {145, 140}, {45, 70}, {45, 160}, {45, 45}, {80, 45},
                        {145, 100}, {40, 120}},
                {{40, 115}, {70, 115}, {90, 95}, {70, 95}, {90, 70}, {40, 70}, {40, 95}, {140, 95}, {130, 115},
                        {130, 80}, {70, 135}, {40, 135}, {115, 135}, {90, 120}, {60, 80}, {50, 55}, {50, 135}, {110, 110},
                        {110, 40}, {70, 40}, {40, 40}, {30, 80}, {150, 70}, {150, 135}},
                {{140, 50}, {180, 50}, {180, 80}, {140, 80}, {100, 80}, {70, 80}, {50, 90}, {125, 90}, {210, 90},
                        {180, 110}, {160, 100}, {100, 110}, {70, 110}, {30, 130}, {70, 130}, {140, 130}, {185, 150}, {100, 150},
                        {70, 150}, {15, 190}, {30, 180}, {70, 190}, {100, 170}, {140, 170}, {160, 180}, {185, 190}, {100, 210},
                        {50, 210}},
                {{100, 30}, {30, 50}, {80, 50}, {120, 50}, {200, 50}, {180, 70}, {120, 70}, {100, 70}, {70, 70},
                        {50, 70}, {30, 100}, {50, 100}, {100, 100}, {155, 100}, {200, 100}, {180, 120}, {120, 120}, {70, 120},
                        {30, 135}, {80, 135}, {180, 140}, {200, 160}, {155, 160}, {100, 160}, {50, 170}, {70, 190}, {140, 170},
                        {180, 190}},
                {{65, 55}, {140, 55}, {200, 75}, {180, 75}, {165, 75}, {105, 75}, {65, 75}, {35, 75}, {20, 95},
                        {90, 85}, {90, 95}, {140, 90}, {165, 75}, {180, 75}, {200, 75}, {180, 95}, {180, 115}, {140, 115},
                        {120, 110}, {80, 115}, {35, 130}, {65, 130}, {90, 130}, {105, 130}, {205, 130}, {180, 150}, {120, 150},
                        {80, 150}, {20, 160}, {105, 160}, {140, 160}, {205, 160}, {180, 165}, {125, 170}, {90, 170}, {50, 170},
                        {35, 185}, {65, 185}},
                {{65, 45}, {105, 35}, {140, 30}, {160, 45}, {190, 55}, {130, 55}, {35, 60}, {35, 70}, {65, 75},
                        {105, 65}, {130, 70}, {165, 65}, {150, 75}, {35, 85}, {50, 95}, {115, 95}, {130, 85}, {190, 85},
                        {185, 105}, {140, 105}, {105, 105}, {75, 105}, {40, 125}, {95, 125}, {125, 125}, {150, 120}, {190, 130},
                        {165, 140}, {130, 155}, {90, 150}, {65, 145}, {50, 165}, {75, 165}, {110, 165}, {140, 165}, {175, 165},
                        {190, 190}, {175, 190}, {125, 190}, {70, 190}, {35, 190}, {150, 200}},
                {{130, 110}, {100, 110}, {100, 100}, {100, 85}, {100, 70}, {80, 85}, {120, 120}, {120, 90}, {65, 100},
                        {65, 120}, {80, 130}, {50, 70}, {65, 85}, {65, 40}, {100, 25}, {90, 50}, {130, 70}, {140, 50}, {30, 40},
                        {30, 100}, {30, 130}, {120, 140}, {65, 150}, {140, 140}, {130, 150}, {150, 85}, {150, 130}, {150, 25}},
                {{60, 70}, {110, 60}, {100, 70}, {100, 90}, {110, 109}, {70, 110}, {30, 110}, {50, 90}, {50, 40},
                        {50, 140}, {30, 140}, {30, 40}, {85, 60}, {85, 110}, {80, 90}, {30, 70}, {115, 140}, {45, 110},
                        {40, 120}, {75, 130}, {135, 60}, {135, 120}, {150, 40}, {150, 90}, {150, 135}, {70, 25}, {130, 30},
                        {130, 100}, {130, 150}, {15, 40}, {20, 120}, {80, 75}},
                {{115, 130}, {115, 70}, {100, 100}, {130, 100}, {130, 50}, {60, 50}, {60, 40}, {100, 50}, {115, 85},
                        {60, 85}, {60, 120}, {60, 140}, {90, 120}, {100, 140}, {80, 85}, {80, 50}, {100, 80}, {45, 70},
                        {35, 100}, {30, 140}, {35, 40}, {145, 70}, {145, 120}, {160, 140}, {30, 70}, {80, 20}, {130, 20},
                        {115, 20}, {160, 80}, {115, 60}, {100, 120}, {160, 60}, {36, 80}, {90, 95}, {130, 80}, {60, 20}}
        };
        // Starts true, so the sound and help screens use their main-menu layout until the in-game
        // menu clears it.
        fromMainMenu = true;
        logoImages = new Image[2];
        cloudImages = new Image[2];
        // The first strip starts at x 0 and the second 238 px to its right, so the two 240 px
        // halves tile across the screen.
        scrollX2 = 238;
        mainMenuImages = new Image[6];
        // Indexed by levelNumber - 1 and read only while subState is 0.
        levelBoxRects = new short[][]{{7, 58, 23, 35}, {32, 57, 25, 36}, {63, 56, 28, 36}, {94, 56, 35, 35}, {130, 56, 30, 38},
                {1, 96, 29, 35}, {32, 96, 27, 32}, {61, 96, 29, 38}, {91, 95, 31, 39}, {124, 96, 42, 36},
                {0, 134, 37, 36}, {39, 134, 40, 36}, {82, 134, 40, 36}, {124, 134, 40, 35}, {0, 171, 39, 37},
                {41, 171, 39, 36}, {83, 171, 40, 36}, {123, 172, 42, 36}, {1, 210, 41, 38}, {44, 209, 49, 37}};
        // Four texts: entries 0 to 2 for the help list (storyIndex) and entry 3 for main-menu
        // entry 4. The two-character marker "/n" inside them is a line break that wrapText honours
        // in addition to width wrapping.
        storyTexts = new String[]{"\u5317\u4eac\u662f\u4e00\u4e2a\u56fd\u9645\u5316\u7684\u5927\u90fd\u5e02\uff0c\u5b83\u7684\u4ea4\u901a\u548c\u884c\u8f66\u7ebf\u4e5f\u662f\u76f8\u5f53\u590d\u6742\u7684\uff0c\u800c\u4f60\u5c31\u8981\u5728\u8fd9\u4e2a\u590d\u6742\u7684\u4ea4\u901a\u56fe\u4e4b\u4e2d\u627e\u51fa\u6b63\u786e\u7684\u884c\u8f66\u8def\u7ebf\u624d\u80fd\u6b23\u8d4f\u5230\u90a3\u4e9b\u6709\u540d\u7684\u65c5\u6e38\u666f\u70b9\u3002",
                "\u5728\u6e38\u620f\u5f00\u59cb\u540e\uff0c\u4f60\u6709\u4e09\u79d2\u7684\u65f6\u95f4\u8bb0\u4f4f\u9884\u5148\u753b\u597d\u7684\u8def\u7ebf\u56fe\uff0c\u5728\u4e09\u79d2\u4e4b\u540e\u5c31\u9700\u8981\u4f60\u51ed\u501f\u7740\u81ea\u5df1\u7684\u8bb0\u5fc6\u628a\u8def\u7ebf\u56fe\u91cd\u65b0\u753b\u51fa\u6765\uff0c\u5982\u679c\u80fd\u591f\u6b63\u786e\u7684\u8fde\u7ebf\u4f1a\u6709\u60ca\u559c\u54e6\u3002/n\u8bb0\u4f4f6-10\u5173\u548c16-20\u5173\u7684\u65f6\u5019\u6bcf\u969420\u79d2\u5730\u56fe\u5c31\u4f1a\u65cb\u8f6c90\u00b0\uff0c\u5343\u4e07\u8981\u5c0f\u5fc3\uff01/n\u5728\u666f\u70b9\u56fe\u4e2d\u53ef\u4ee5\u76f4\u63a5\u8fdb\u5165\u5df2\u7ecf\u73a9\u8fc7\u7684\u5173\u5361\u3002",
                "\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u5f39\u51fa\u526f\u83dc\u5355/n\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88/n\u5bfc\u822a\u952e\u4e0a/2\uff1a\u5149\u6807\u4e0a\u79fb/n\u5bfc\u822a\u952e\u5de6/4\uff1a\u5149\u6807\u5de6\u79fb/n\u5bfc\u822a\u952e\u53f3/6\uff1a\u5149\u6807\u53f3\u79fb/n\u5bfc\u822a\u952e\u4e0b/8\uff1a\u5149\u6807\u4e0b\u79fb/n\u4e2d\u95f4\u786e\u8ba4\u952e/5\uff1a\u786e\u5b9a\u8fde\u7ebf\u64cd\u4f5c/n*\uff1a\u64a4\u9500\u4e0a\u6b21\u7684\u8fde\u7ebf\u64cd\u4f5c/n#\uff1a\u64a4\u9500\u6240\u6709\u7684\u8fde\u7ebf\u64cd\u4f5c",
                "\u53d1\u884c\uff1a\u793a\u4f8b\u53d1\u884c\u5546/nwww.publisher.example/n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000/n\u5ba2\u670dEmail\uff1ahelp@publisher.example/n\u5236\u4f5c\u4eba\u5458\uff1a/n\u603b\u76d1\uff1a\u7532\u67d0/n\u7b56\u5212\uff1a\u4e59\u67d0/n\u7a0b\u5e8f\uff1a\u4e19\u67d0\u3001\u4e01\u67d0/n\u7f8e\u5de5\uff1a\u620a\u67d0\u3001\u5df1\u67d0"};
        menuImages = new Image[2];
        gameBackImages = new Image[2];
        touImages = new Image[2];
        // Initial strip layout: slice A fills all 227 px from x 7, and slice B is empty at x 234
        // (7 + 227).
        boxX = 7;
        boxX2 = 234;
        boxWidthA = 227;
        boxWidthB = 0;
        boxOffsetA = 0;
        boxOffsetB = 227;
        boxGrowing = true;
        drawOverlay = true;
        timerEnabled = true;
        // The title group starts far above the screen so that it slides in on the pass screen.
        titleY = -300;
        musicOn = true;
        // Line spacing in pixels for drawWrappedText.
        lineHeight = 20;
        setFullScreenMode(true);

        // Progress is loaded before playMusic, so a saved musicOn of false keeps the first tune
        // silent.
        loadProgress();

        playMusic(0);
        this.midlet = midlet;
        this.gameThread = new Thread(this);
        this.gameThread.start();
        // Loads the logo images for the initial screenState 0.
        loadImages();
        // Glyph cell width used to compute charsPerLine; prepareText divides by it, so it must be
        // set before any prompt is prepared.
        charWidth = 20;
    }

    /**
     * Sets up paging for textLines[lineIndex]. It reads the style digit, recreates the text image
     * and its Graphics for that style, and computes pageCount. Example with charsPerPage 18 and a
     * 38-character line (style digit plus 37): pageCount = (38 - 1 - 1) / 18 + 1 = 3, and the
     * pages type characters 1-18, 19-36 and 37.
     */
    private void prepareText() {
        if (guardKey2 != GuardTable.keys[2]) return;
        this.currentText = textLines[lineIndex];
        // parseInt throws NumberFormatException unless the line starts with a digit, so every
        // prompt line must begin with its style digit.
        this.styleType = Integer.parseInt(this.currentText.substring(0, 1));
        if (styleType == 0) {
            textWidth = 120;
            this.charsPerLine = this.textWidth / this.charWidth;
            // Height 75 fits three 25 px rows; the wide style below gets two rows in 50 px.
            textImage = Image.createImage(textWidth, 75);
            this.textGraphics = this.textImage.getGraphics();
        } else {
            textWidth = 180;
            this.charsPerLine = this.textWidth / this.charWidth;
            textImage = Image.createImage(textWidth, 50);
            this.textGraphics = this.textImage.getGraphics();
        }
        this.charStep = 1;
        if (this.styleType == 0)
            this.charsPerPage = this.charsPerLine * 3;
        else
            this.charsPerPage = 2 * this.charsPerLine;
        this.pageCount = ((this.currentText.length() - this.charStep - 1) / this.charsPerPage) + 1;
        this.textOffset = this.charStep;
        this.pageIndex = 0;
    }

    /**
     * Drops the text image, its Graphics and the box image once a prompt sequence ends;
     * initLevelText reloads the box and recreates the image for the next sequence.
     */
    private void releaseText() {
        if (guardKey5 != GuardTable.keys[5]) return;
        this.textImage = null;
        this.textGraphics = null;
        this.boxImage = null;
    }

    /**
     * Copies the next page into visibleText. The last page takes the rest of the line; earlier
     * pages take charsPerPage + 1 characters and move textOffset forward by charsPerPage.
     * pageIndex is counted up in both cases, and the key handler compares it with pageCount.
     */
    private void nextPageText() {
        if (guardKey3 != GuardTable.keys[3]) return;
        if (pageIndex == pageCount - 1)
            visibleText = currentText.substring(textOffset);
        else {
            visibleText = currentText.substring(textOffset,
                    (textOffset + charsPerPage + 1));
            textOffset += charsPerPage;
        }
        pageIndex++;
    }

    // Darkens a locked level's photo by layering the shade image four times.
    private void drawLockedShade(Graphics g, int x, int y, int srcX, int srcY, int width, int height) {
        if (guardKey7 != GuardTable.keys[7]) return;
        for (int i = 0; i < 4; i++) {
            // The shade is always taken from the region at (80, 80) of passBImage, sized to the
            // photo, so it covers exactly the photo's rectangle.
            drawClipped(g, x, y, passBImage, 80, 80, width, height, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Loads the images the current screenState needs and sets to null those of screens left
     * behind, so they can be garbage collected. Most loads are skipped when the field already
     * holds an image; the map and the pass pictures are reloaded every time. Callers set
     * screenState first (and levelNumber, levelChoiceSub or fromMainMenu where relevant) and call
     * this afterwards.
     */
    private void loadImages() {
        if (guardKey0 != GuardTable.keys[0]) return;
        switch (screenState) {
            case 0:
                if (logoImages[0] == null)
                    logoImages[0] = loadImage("logo0");
                if (logoImages[1] == null)
                    logoImages[1] = loadImage("logo1");
                break;
            // Main menu: the title, play and pass images are released and the menu set is loaded.
            case 1:
                starImage = null;
                arrowImage = null;
                tiantanImage = null;
                for (int i = 0; i < cloudImages.length; i++) {
                    cloudImages[i] = null;
                }
                gameOverImage = null;
                winImage = null;
                helpImage1 = null;
                pointImage = null;
                endPointImage = null;
                cursorImage = null;
                mapImage = null;
                timeImage = null;

                for (int i = 0; i < gameBackImages.length; i++) {
                    gameBackImages[i] = null;
                }
                for (int i = 0; i < mainMenuImages.length; i++) {
                    if (mainMenuImages[i] == null) {
                        mainMenuImages[i] = loadImage("mainmenu" + i);
                    }
                }

                if (backImage == null)
                    backImage = loadImage("back");
                if (menuIcons == null)
                    menuIcons = loadImage("menu");
                break;
            case 2:
                for (int i = 0; i < menuImages.length; i++)
                    if (menuImages[i] == null)
                        menuImages[i] = loadImage("gamemenu" + i);
                break;
            case 3:
                soundImage = null;
                helpImage = null;
                mapBackImage = null;

                for (int i = 0; i < mainMenuImages.length; i++) {
                    mainMenuImages[i] = null;
                }

                for (int i = 0; i < menuImages.length; i++) {
                    menuImages[i] = null;
                }
                passImage = null;
                passTitleImage = null;
                passHImage = null;
                passBImage = null;
                passYImage = null;
                backImage = null;
                jiImage = null;
                photoImage = null;

                if (pointImage == null)
                    pointImage = loadImage("point");
                if (endPointImage == null)
                    endPointImage = loadImage("qzpoint");
                if (cursorImage == null)
                    cursorImage = loadImage("cursor");
                // The map is always reloaded and then turned mapPhase times, so returning from the
                // in-game menu restores the orientation the level had reached; for example,
                // mapPhase 2 means two quarter turns.
                mapImage = loadImage("map");
                for (int i = 0; i < mapPhase; i++)
                    mapImage = rotateImage(mapImage, (byte) 1);
                if (timeImage == null)
                    timeImage = loadImage("time");

                for (int i = 0; i < gameBackImages.length; i++) {
                    if (gameBackImages[i] == null) gameBackImages[i] = loadImage("gameback" + i);
                }
                // The second tou image depends on the level band: levels 1-5 load tou1, 6-10 none,
                // 11-15 tou2 and 16-20 tou3. drawGameScreen draws touImages[1] only outside levels
                // 6 to 10.
                if (levelNumber < 6) {
                    if (touImages[0] == null) touImages[0] = loadImage("tou0");
                    if (touImages[1] == null) touImages[1] = loadImage("tou1");
                } else if (levelNumber > 5 && levelNumber < 11) {
                    if (touImages[0] == null) touImages[0] = loadImage("tou0");
                } else if (levelNumber > 10 && levelNumber < 16) {
                    if (touImages[0] == null) touImages[0] = loadImage("tou0");
                    if (touImages[1] == null) touImages[1] = loadImage("tou2");
                } else {
                    if (touImages[0] == null) touImages[0] = loadImage("tou0");
                    if (touImages[1] == null) touImages[1] = loadImage("tou3");
                }

                if (levelImage == null) levelImage = loadImage("level");
                if (menuIcons == null) menuIcons = loadImage("menu");
                if (nameBackImage == null) nameBackImage = loadImage("nameback");
                if (qzImage == null) qzImage = loadImage("qz");
                if (qnameImage == null) qnameImage = loadImage("qname");
                if (zoneNameImage == null) zoneNameImage = loadImage("zname");
                break;
            case 4:
                passImage = null;
                if (jiImage == null) jiImage = loadImage("ji");

                if (photoImage == null) photoImage = loadImage("photo");
                if (passBImage == null) passBImage = loadImage("passB");

                // levelChoiceSub 1 replaces the menu background with the selected level's pass
                // picture and the map back; 0 restores the background.
                if (levelChoiceSub == 1) {
                    mainMenuImages[0] = null;
                    if (passImage == null) passImage = loadImage("pass" + levelNumber);
                    if (mapBackImage == null) mapBackImage = loadImage("mapback");
                }
                if (levelChoiceSub == 0) {
                    mapBackImage = null;
                    if (mainMenuImages[0] == null) mainMenuImages[0] = loadImage("mainmenu0");
                }
                break;
            case 5:
                // The sound image is needed only for the main-menu layout; the in-game layout
                // draws from menuImages.
                if (fromMainMenu) {
                    if (soundImage == null) soundImage = loadImage("sound");
                }
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                // Always reloaded, because the picture depends on levelNumber and the field may
                // still hold another level's picture from level select.
                passImage = loadImage("pass" + levelNumber);
                if (passTitleImage == null) passTitleImage = loadImage("pass");
                if (passHImage == null) passHImage = loadImage("passH");
                if (passBImage == null) passBImage = loadImage("passB");
                if (passYImage == null) passYImage = loadImage("passY");
                if (levelNumber == 20) {
                    if (winImage == null) winImage = loadImage("win");
                }
                break;
            // Game over releases the play images before loading its own full-screen image.
            case 9:
                pointImage = null;
                endPointImage = null;
                cursorImage = null;
                mapImage = null;
                timeImage = null;
                for (int i = 0; i < gameBackImages.length; i++) {
                    gameBackImages[i] = null;
                }
                menuIcons = null;
                if (gameOverImage == null)
                    gameOverImage = loadImage("gameover");
                break;
            // Title screen: star, arrow, the two cloud sheets and the bottom picture.
            case 13:
                if (starImage == null)
                    starImage = loadImage("star");
                if (arrowImage == null)
                    arrowImage = loadImage("arrow");
                for (int i = 0; i < cloudImages.length; i++)
                    if (cloudImages[i] == null)
                        cloudImages[i] = loadImage("cloud" + (i + 1));
                if (tiantanImage == null)
                    tiantanImage = loadImage("tiantan");
                break;
            case 14:
                if (lastImage == null)
                    lastImage = loadImage("last");
                break;
            case 15:
                if (helpImage == null) helpImage = loadImage("helpmenu");
                if (helpImage1 == null) helpImage1 = loadImage("helpmenu1");
                break;
        }
    }

    /**
     * Draws the cursor in two parts relative to the targeted point (cursorX + 5, cursorY + 5). The
     * first part is a 30x15 base from row 96 of cursorImage. The second is a 44x48 frame chosen by
     * pressedFlag (row 0 or 48), drawn 38 px higher.
     */
    private void drawCursor(Graphics g) {
        if (guardKey7 != GuardTable.keys[7]) return;
        if (drawOverlay) {
            drawClipped(g, cursorX + 5 - 3,
                    cursorY + 5 - 7, cursorImage, 0, 96, 30, 15,
                    Graphics.LEFT | Graphics.TOP);
            drawClipped(g, cursorX + 5 - 3,
                    cursorY + 5 - 45, cursorImage, 0, 48 * pressedFlag, 44, 48,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Checks whether the record store exists by opening it without creating it and closing it
     * again at once. Any exception, not only RecordStoreNotFoundException, counts as no store.
     */
    private static boolean hasSaveRecord() {
        if (guardKey2 != GuardTable.keys[2]) return false;
        RecordStore r;
        boolean h = false;
        try {
            r = RecordStore.openRecordStore("Beijingn731", false);
            h = true;
            r.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {
            h = false;
        } catch (Exception e) {
            h = false;
        }
        return h;
    }

    /**
     * Passes digits, '#', '*', the raw codes -6 and -7, and code 8 through unchanged, and turns
     * every other key into a game action with getGameAction. Digit codes equal the Canvas KEY_NUM
     * constants ('0' to '9'), and game actions are small values such as UP = 1 and FIRE = 8, so
     * keyPressed can mix both in one switch; a raw 8 therefore acts as FIRE. Keys with no game
     * action map to 0.
     */
    private int mapKeyCode(int keyCode) {
        if (guardKey1 != GuardTable.keys[1]) return 0;
        if (((keyCode >= '0') && (keyCode <= '9'))
                || (keyCode == -7)
                || (keyCode == -6)
                || (keyCode == 8)
                || (keyCode == '#')
                || (keyCode == '*')) {
            return keyCode;
        } else {
            return getGameAction(keyCode);
        }
    }

    /**
     * Reads /images/<name>.png from the application resources. On IOException it prints the stack
     * trace and returns null. drawClipped skips null images, but direct Graphics.drawImage calls
     * throw NullPointerException for null under MIDP.
     */
    private static Image loadImage(String name) {
        if (guardKey1 != GuardTable.keys[1]) return null;
        Image i = null;
        try {
            i = Image.createImage("/images/" + name + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Draws the current level's vertices and decoys at their positions after mapPhase quarter
     * turns. Inner vertices and decoys share pointImage, so they look the same; only the first and
     * last vertices get their own 7x7 frames from endPointImage (rows 0 and 7).
     */
    private void drawRoutePoints(Graphics g) {
        if (guardKey3 != GuardTable.keys[3]) return;
        for (int i = 1; i < routePoints[levelNumber - 1].length - 1; i++) {
            g.drawImage(pointImage, mapX(routePoints[levelNumber - 1][i][0], routePoints[levelNumber - 1][i][1], mapPhase), mapY(routePoints[levelNumber - 1][i][0], routePoints[levelNumber - 1][i][1], mapPhase), Graphics.LEFT | Graphics.TOP);
        }

        int i = routePoints[levelNumber - 1].length;

        drawClipped(g, mapX(routePoints[levelNumber - 1][0][0], routePoints[levelNumber - 1][0][1], mapPhase), mapY(routePoints[levelNumber - 1][0][0], routePoints[levelNumber - 1][0][1], mapPhase), endPointImage, 0, 0, 7, 7, Graphics.LEFT | Graphics.TOP);
        drawClipped(g, mapX(routePoints[levelNumber - 1][i - 1][0], routePoints[levelNumber - 1][i - 1][1], mapPhase), mapY(routePoints[levelNumber - 1][i - 1][0], routePoints[levelNumber - 1][i - 1][1], mapPhase), endPointImage, 0, 7, 7, 7, Graphics.LEFT | Graphics.TOP);

        for (int j = 0; j < obstaclePoints[levelNumber - 1].length; j++) {
            g.drawImage(pointImage, mapX(obstaclePoints[levelNumber - 1][j][0], obstaclePoints[levelNumber - 1][j][1], mapPhase), mapY(obstaclePoints[levelNumber - 1][j][0], obstaclePoints[levelNumber - 1][j][1], mapPhase), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the strip under the map as two slices of gameBackImages[0]. During play with the timer
     * running, it moves the seam one pixel every sixth frame. While growing, A loses its left
     * pixel (offset +1, width -1) and B gains one (x -1, width +1). When A is empty the layout
     * flips, and A regrows from x 234 until boxX is back at 7. Each half takes 227 steps of 6
     * frames.
     */
    private void drawBoxAnim(Graphics g) {
        if (guardKey7 != GuardTable.keys[7]) return;
        // The background image is bottom-anchored at y 316, just below the 320-line screen's strip
        // area.
        g.drawImage(gameBackImages[1], 120, 271 + 45, Graphics.HCENTER | Graphics.BOTTOM);
        drawClipped(g, boxX, 271, gameBackImages[0], boxOffsetA, 0, boxWidthA, 43, Graphics.LEFT | Graphics.TOP);
        drawClipped(g, boxX2, 271, gameBackImages[0], boxOffsetB, 0, boxWidthB, 43, Graphics.LEFT | Graphics.TOP);
        if (subState == 3 && timerEnabled) {
            if (boxTick < 5) {
                boxTick++;
            } else {
                boxTick = 0;
                if (boxGrowing) {
                    if (boxWidthA > 0) {
                        boxOffsetA++;
                        boxWidthA--;
                        boxX2--;
                        boxWidthB++;
                    } else {
                        boxX = 234;
                        boxOffsetA = 0;
                        boxWidthA = 0;
                        boxX2 = 7;
                        boxWidthB = 227;
                        boxGrowing = false;
                    }
                } else {
                    if (boxX > 7) {
                        boxX--;
                        boxWidthA++;
                        boxOffsetB++;
                        boxWidthB--;
                    } else {
                        boxX = 7;
                        boxWidthA = 227;
                        boxX2 = 234;
                        boxOffsetB = 227;
                        boxWidthB = 0;
                        boxGrowing = true;
                    }
                }
            }
        }
    }

    /**
     * Draws frame animSub (0, 1 or 2, each 143 px wide) of mainMenuImages[5] and advances the
     * animation every fifth frame (animOffset 0 to 4). animCounter runs from 0 to 11: even counts
     * show frame 0, odd counts show frame 1 below 6 and frame 2 from 6 on, so the cycle reads
     * 0,1,0,1,0,1,0,2,0,2,0,2. animOffset2 follows the parity and bobs the main-menu bubbles by
     * one pixel.
     */
    private void drawMenuAnim(Graphics g) {
        if (guardKey2 != GuardTable.keys[2]) return;
        drawClipped(g, 6,
                320,
                mainMenuImages[5],
                animSub * 143, 0, 143, 226, Graphics.LEFT | Graphics.BOTTOM);
        if (animOffset < 4) {
            this.animOffset++;
        } else {
            animOffset = 0;
            animCounter++;
            animCounter %= 12;
            if (animCounter < 6) {
                if (animCounter % 2 == 0)
                    animSub = 0;
                else
                    animSub = 1;
            } else {
                if (animCounter % 2 == 0)
                    animSub = 0;
                else
                    animSub = 2;
            }

            if (animCounter % 2 == 0) {
                animOffset2 = 0;
            } else {
                animOffset2 = 1;
            }
        }
    }

    /**
     * Draws a width x height region starting at (srcX, srcY) of a sprite sheet: it clips to the
     * target rectangle and draws the whole image shifted by the source offset. Only the three
     * anchors below place anything. Afterwards the clip is reset to 0,0,240,320 in the current
     * translated coordinates. A null image is skipped and leaves the clip unchanged. Example:
     * LEFT|TOP at (10, 20) with srcX 12 and srcY 48 draws the image at (-2, -28) under a clip
     * starting at (10, 20).
     */
    private static void drawClipped(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height,
                                    int anchor) {
        if (guardKey7 != GuardTable.keys[7]) return;
        if (image != null) {
            switch (anchor) {
                case Graphics.HCENTER | Graphics.VCENTER:
                    // HCENTER|VCENTER centres the region on (x, y), halving width and height with
                    // an unsigned shift.
                    g.setClip(x - (width >>> 1), y - (height >>> 1), width, height);
                    g.drawImage(image, x - srcX - (width >>> 1), y - srcY - (height >>> 1), Graphics.LEFT | Graphics.TOP);
                    break;
                case Graphics.LEFT | Graphics.TOP:
                    g.setClip(x, y, width, height);
                    g.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
                    break;
                case Graphics.LEFT | Graphics.BOTTOM:
                    // LEFT|BOTTOM makes y the bottom edge of the region.
                    g.setClip(x, y - height, width, height);
                    g.drawImage(image, x - srcX, y - srcY - height, Graphics.LEFT | Graphics.TOP);
                    break;
            }
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws the level frame (background, strip, time bar, menu icon), translates 25 px down, and
     * draws the map and whatever subState calls for. It also advances subState, so the level's
     * transitions run on every paint of this screen and also while the menu, sound or help screens
     * draw the level underneath.
     */
    private void drawGameScreen(Graphics g) {
        if (guardKey7 != GuardTable.keys[7]) return;
        g.setColor(0xC1C3C5);
        g.fillRect(0, 0, 240, 320);
        drawBoxAnim(g);
        drawTimeBar(g);
        if (subState == 3 && drawOverlay) drawClipped(g, 0, 303, menuIcons, 0, 0, 35, 17, Graphics.LEFT | Graphics.TOP);
        // From here on, y 0 is screen y 25; the final translate(0, -25) undoes this.
        g.translate(0, 25);
        drawMapLayer(g);

        switch (subState) {
            case 0:
                // subState 0: the banner and the level's number image show for 50 frames, then the
                // prompt text box with the tou images and, once showHint is set, the blinking
                // slice.
                if (timer < 50) {
                    timer++;
                    int x2 = 40, y2 = 90;

                    drawClipped(g, x2, y2, levelImage, 0, 0, 130, 56, Graphics.LEFT | Graphics.TOP);

                    drawClipped(g, x2 + 130, y2 + 3, levelImage, levelBoxRects[levelNumber - 1][0],
                            levelBoxRects[levelNumber - 1][1],
                            levelBoxRects[levelNumber - 1][2],
                            levelBoxRects[levelNumber - 1][3],
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    if (levelNumber < 6 || levelNumber > 10) g.drawImage(touImages[1], 1, 289, Graphics.LEFT | Graphics.BOTTOM);
                    if (showHint) {
                        hintTick++;
                        hintTick = (byte) (hintTick % 30);
                    }
                    drawTextBox(g);
                }
                drawClipped(g, 167, 190, touImages[0], 0, 0, 73, 99, Graphics.LEFT | Graphics.TOP);
                if (hintTick > 14) drawClipped(g, 167, 190 + 33, touImages[0], 0, 99, 73, 27, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                // subState 1: for 60 frames the route is drawn unturned (mapPhase is 0 before
                // play) as a three-line red polyline with its markers and a name bar above the
                // map. Afterwards the name images are released and the second prompt for the level
                // band starts.
                if (timer < 60) {
                    for (int i = 0; i < this.routePoints[this.levelNumber - 1].length - 1; i++) {
                        g.setColor(0xFF0000);
                        g.drawLine(this.routePoints[this.levelNumber - 1][i][0] + 2, this.routePoints[this.levelNumber - 1][i][1] + 2, this.routePoints[this.levelNumber - 1][i + 1][0] + 2, this.routePoints[this.levelNumber - 1][i + 1][1] + 2);
                        g.drawLine(this.routePoints[this.levelNumber - 1][i][0] + 3, this.routePoints[this.levelNumber - 1][i][1] + 3, this.routePoints[this.levelNumber - 1][i + 1][0] + 3, this.routePoints[this.levelNumber - 1][i + 1][1] + 3);
                        g.drawLine(this.routePoints[this.levelNumber - 1][i][0] + 1, this.routePoints[this.levelNumber - 1][i][1] + 1, this.routePoints[this.levelNumber - 1][i + 1][0] + 1, this.routePoints[this.levelNumber - 1][i + 1][1] + 1);
                    }

                    for (int i = 1; i < this.routePoints[this.levelNumber - 1].length - 1; i++) {
                        g.drawImage(this.pointImage, this.routePoints[this.levelNumber - 1][i][0], this.routePoints[this.levelNumber - 1][i][1], Graphics.LEFT | Graphics.TOP);
                    }

                    int i = this.routePoints[this.levelNumber - 1].length;

                    drawClipped(g, this.routePoints[this.levelNumber - 1][0][0], this.routePoints[this.levelNumber - 1][0][1], this.endPointImage, 0, 0, 7, 7, Graphics.LEFT | Graphics.TOP);
                    drawClipped(g, this.routePoints[this.levelNumber - 1][i - 1][0], this.routePoints[this.levelNumber - 1][i - 1][1], this.endPointImage, 0, 7, 7, 7, Graphics.LEFT | Graphics.TOP);
                    timer++;
                    // drawClipped left the clip at 0,0 in translated coordinates, which would hide
                    // everything above the map. The clip is therefore opened for the 40 px band
                    // starting 25 px above the map before the name bar is drawn.
                    g.setClip(0, -25, 240, 40);
                    g.drawImage(nameBackImage, 0, -25, Graphics.LEFT | Graphics.TOP);

                    // The name image's x depends on the level, and the 71 px zone slice follows
                    // 132 px to its right; the slice is row levelNumber - 1 at 11 px per row.
                    if (levelNumber == 3 || levelNumber == 13 || levelNumber == 20) {
                        g.drawImage(qnameImage, 42, -12, Graphics.LEFT | Graphics.TOP);
                        drawClipped(g, 42 + 132, -12, zoneNameImage, 0, 11 * (levelNumber - 1), 71, 11, Graphics.LEFT | Graphics.TOP);
                    } else if (levelNumber == 1 || levelNumber == 8 || levelNumber == 12) {
                        g.drawImage(qnameImage, 18, -12, Graphics.LEFT | Graphics.TOP);
                        drawClipped(g, 18 + 132, -12, zoneNameImage, 0, 11 * (levelNumber - 1), 71, 11, Graphics.LEFT | Graphics.TOP);
                    } else if (levelNumber == 4 || levelNumber == 15 || levelNumber == 17) {
                        g.drawImage(qnameImage, 30, -12, Graphics.LEFT | Graphics.TOP);
                        drawClipped(g, 30 + 132, -12, zoneNameImage, 0, 11 * (levelNumber - 1), 71, 11, Graphics.LEFT | Graphics.TOP);
                    } else if (levelNumber == 7) {
                        g.drawImage(qnameImage, 24, -12, Graphics.LEFT | Graphics.TOP);
                        drawClipped(g, 24 + 132, -12, zoneNameImage, 0, 11 * (levelNumber - 1), 71, 11, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(qnameImage, 36, -12, Graphics.LEFT | Graphics.TOP);
                        drawClipped(g, 36 + 132, -12, zoneNameImage, 0, 11 * (levelNumber - 1), 71, 11, Graphics.LEFT | Graphics.TOP);
                    }

                    // The two 31x28 frames of qzImage mark the start, up and left of the first
                    // vertex, and the end, just right of the last.
                    drawClipped(g, this.routePoints[this.levelNumber - 1][0][0] - 25, this.routePoints[this.levelNumber - 1][0][1] - 28, qzImage, 0, 0, 31, 28, Graphics.LEFT | Graphics.TOP);
                    drawClipped(g, this.routePoints[this.levelNumber - 1][i - 1][0] - 2, this.routePoints[this.levelNumber - 1][i - 1][1] - 28, qzImage, 0, 28, 31, 28, Graphics.LEFT | Graphics.TOP);
                } else {
                    showHint = false;
                    nameBackImage = null;
                    qzImage = null;
                    qnameImage = null;
                    zoneNameImage = null;
                    timer = 0;
                    subState = 2;
                    // Prompt sets 20 to 23 follow the five-level bands: levels 1-5 use 20, 6-10
                    // use 21, 11-15 use 22 and 16-20 use 23.
                    initLevelText(20 + ((levelNumber - 1) / 5));
                }
                break;
            // subState 2: on every frame it lasts, the route buffers are reallocated, routeDone is
            // cleared and the cursor is put on the start vertex, so play always begins empty.
            // Levels 6 to 10 leave on the first frame: timer becomes 1 at the top, the inner test
            // fails and subState moves to 3. Other levels stay until keyPressed pages through the
            // prompt.
            case 2:
                timer++;
                routeXs = new short[400];
                routeYs = new short[400];
                // Sized to the route's edge count; level 1's 10 vertices give 9.
                routeDone = new boolean[routePoints[levelNumber - 1].length - 1];
                for (int i = 0; i < routeDone.length; i++) {
                    routeDone[i] = false;
                }
                // The cursor's top-left sits 5 px before the start vertex, so cursorX + 5 lands
                // exactly on it.
                cursorX = routePoints[levelNumber - 1][0][0] - 5;
                cursorY = routePoints[levelNumber - 1][0][1] - 5;
                routeStartPending = false;
                routeLength = 0;
                this.drawOverlay = true;
                if (levelNumber < 6 || levelNumber > 10) {
                    drawTextBox(g);
                    drawClipped(g, 167, 190, touImages[0], 0, 0, 73, 99, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(touImages[1], 1, 289 - 79, Graphics.LEFT | Graphics.TOP);
                } else {
                    if (timer < 1) {
                        timer++;
                    } else {
                        touImages[0] = null;
                        touImages[1] = null;
                        levelImage = null;
                        timer = 0;
                        subState = 3;
                    }
                }
                break;
            // subState 3: each frame redraws the player's route, rebuilds routeDone from the
            // recorded segments and checks for a solution. Solving stops the timers, and on the
            // twelfth solved frame (endDelay above 10) the pass screen opens with tune 3.
            case 3:
                drawRouteLines(g);
                drawRoutePoints(g);
                drawCursor(g);
                // Player segment i is the pair at indices 2i+1 and 2i+2. Entries beyond
                // routeLength can hold zeros or earlier points; the routeLength test in
                // isLevelSolved keeps them from counting as a solution.
                for (int i = 0; i < routeDone.length; i++) {
                    if (isRouteHit(routeXs[(i << 1) + 1], routeYs[(i << 1) + 1],
                            routeXs[(i << 1) + 2], routeYs[(i << 1) + 2])) {
                        routeDone[i] = true;
                    } else {
                        routeDone[i] = false;
                    }
                }
                if (isLevelSolved()) {
                    timerEnabled = false;
                    inputEnabled = false;
                    if (endDelay > 10) {
                        endDelay = 0;
                        screenState = 8;
                        playMusic(3);
                        loadImages();
                    } else endDelay++;
                }
                // Time is up at timer 20. On the sixth such frame (endDelay above 4), the
                // game-over screen replaces the level with tune 4 and the level state is cleared.
                if (timer == 20) {
                    if (endDelay > 4) {
                        endDelay = 0;
                        subState = 0;
                        timer = 0;
                        mapPhase = 0;
                        screenState = 9;
                        playMusic(4);
                        loadImages();
                        inputEnabled = true;
                    } else endDelay++;
                }
                break;
        }
        g.translate(0, -25);
    }

    /**
     * Draws the level underneath with the menu panel, then runs the press animation started by
     * FIRE in keyPressed. Steps 1 to 4 each last four frames and move the cursor and a mark along
     * the selected row; step 4 performs the menuSelection action and turns input back on. The
     * cursor's y is 62 + 21 * menuSelection - 30; for example, row 2 gives 74.
     */
    private void drawGameMenu(Graphics g) {
        if (guardKey1 != GuardTable.keys[1]) return;
        drawGameScreen(g);
        drawClipped(g, 120, 140, menuImages[0], 0, 0, 128, 191, Graphics.HCENTER | Graphics.VCENTER);
        drawClipped(g, 112, 120, menuImages[1], 0, 0, 90, 107, Graphics.HCENTER | Graphics.VCENTER);
        drawClipped(g, 205, 303, menuIcons, 0, 34, 35, 17, Graphics.LEFT | Graphics.TOP);
        drawClipped(g, 0, 303, menuIcons, 0, 17, 35, 17, Graphics.LEFT | Graphics.TOP);
        switch (animStep) {
            case 0:
                drawClipped(g, 158, 62 + this.menuSelection * 21 - 30, this.cursorImage, 0, 0, 44, 48, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                drawClipped(g, 158, 62 + this.menuSelection * 21 - 30, this.cursorImage, 0, 48, 44, 48, Graphics.LEFT | Graphics.TOP);
                if (animTick < 3) {
                    this.animTick++;
                } else {
                    this.animTick = 0;
                    this.animStep = 2;
                }
                break;
            case 2:
                drawClipped(g, 158 + 2, 62 + this.menuSelection * 21 - 30 + 8, this.cursorImage, 0, 48, 44, 48, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 158, 42 + this.menuSelection * 21 + 34, this.menuImages[0], 0, 192, 12, 15, Graphics.LEFT | Graphics.TOP);
                if (animTick < 3) {
                    this.animTick++;
                } else {
                    this.animTick = 0;
                    this.animStep = 3;
                }
                break;
            case 3:
                drawClipped(g, 158 + 10, 62 + this.menuSelection * 21 - 30 - 2, this.cursorImage, 0, 48, 44, 48, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 158, 42 + this.menuSelection * 21 + 32, this.menuImages[0], 12, 192, 16, 15, Graphics.LEFT | Graphics.TOP);
                if (animTick < 3) {
                    this.animTick++;
                } else {
                    this.animTick = 0;
                    this.animStep = 4;
                }
                break;
            case 4:
                drawClipped(g, 158 + 10, 62 + this.menuSelection * 21 - 30 - 2, this.cursorImage, 0, 0, 44, 48, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 158, 42 + this.menuSelection * 21 + 32, this.menuImages[0], 12, 192, 16, 15, Graphics.LEFT | Graphics.TOP);
                if (animTick < 3) {
                    this.animTick++;
                } else {
                    // 0 returns to the level as it was; 1 restarts it through resetLevel; 2 opens
                    // the sound screen; 3 the help list; 4 the main menu with tune 1.
                    switch (this.menuSelection) {
                        case 0:
                            this.drawOverlay = true;
                            screenState = 3;
                            loadImages();
                            break;
                        case 1:
                            this.drawOverlay = true;
                            screenState = 3;
                            resetLevel();
                            loadImages();
                            break;
                        case 2:
                            this.screenState = 5;
                            loadImages();
                            break;
                        case 3:
                            storyIndex = 0;
                            screenState = 15;
                            loadImages();
                            break;
                        case 4:
                            this.selectedMenu = 0;
                            this.screenState = 1;
                            this.playMusic(1);
                            loadImages();
                            break;
                    }
                    this.animTick = 0;
                    this.animStep = 0;
                    inputEnabled = true;
                }
                break;
        }
    }

    /**
     * Draws the three-entry help list in one of two layouts. From the main menu, helpImage1
     * highlights entry storyIndex, and keyPressed opens the text directly. In game, the list sits
     * over the level and runs the same four-step press animation as drawGameMenu. It ends by
     * wrapping storyTexts[storyIndex] to 95 px with six lines per page and opening screen 6.
     */
    private void drawHelpMenu(Graphics g) {
        if (guardKey1 != GuardTable.keys[1]) return;
        if (this.fromMainMenu) {
            g.drawImage(backImage, 120, 10, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < 3; i++)
                drawClipped(g, 70, 50 + i * 30, helpImage, 0, i * 24, 103, 24, Graphics.LEFT | Graphics.TOP);
            // The highlight moves 30 px per entry, matching the spacing of the three list rows.
            g.drawImage(helpImage1, 120, 72 + 1 + this.storyIndex * 30, Graphics.HCENTER | Graphics.TOP);

            drawClipped(g, 0, 303, menuIcons, 0, 51, 35, 17, Graphics.LEFT | Graphics.TOP);
            drawClipped(g, 205, 303, menuIcons, 0, 68, 35, 17, Graphics.LEFT | Graphics.TOP);
        } else {
            drawGameScreen(g);
            drawClipped(g, 120, 140, menuImages[0], 0, 0, 128, 191, Graphics.HCENTER | Graphics.VCENTER);
            for (int i = 0; i < 3; i++)
                drawClipped(g, 70, 80 + i * 30, helpImage, 103, i * 24, 103, 24, Graphics.LEFT | Graphics.TOP);
            switch (animStep) {
                case 0:
                    drawClipped(g, 158, 62 + this.storyIndex * 30 - 31 + 21, this.cursorImage, 0, 0, 44, 48,
                            Graphics.LEFT | Graphics.TOP);
                    break;
                case 1:
                    drawClipped(g, 158, 62 + this.storyIndex * 30 - 31 + 21, this.cursorImage, 0, 48, 44, 48,
                            Graphics.LEFT | Graphics.TOP);
                    if (animTick < 3) {
                        this.animTick++;
                    } else {
                        this.animTick = 0;
                        this.animStep = 2;
                    }
                    break;
                case 2:
                    drawClipped(g, 158 + 2, 62 + this.storyIndex * 30 - 31 + 21 + 8, this.cursorImage, 0, 48, 44, 48,
                            Graphics.LEFT | Graphics.TOP);
                    drawClipped(g, 158, 42 + this.storyIndex * 30 + 34 + 20,
                            this.menuImages[0], 0, 192, 12, 15, Graphics.LEFT | Graphics.TOP);
                    if (animTick < 3) {
                        this.animTick++;
                    } else {
                        this.animTick = 0;
                        this.animStep = 3;
                    }
                    break;
                case 3:
                    drawClipped(g, 158 + 10, 62 + this.storyIndex * 30 - 12, this.cursorImage, 0, 48, 44, 48,
                            Graphics.LEFT | Graphics.TOP);
                    drawClipped(g, 158, 42 + this.storyIndex * 30 + 32 + 20,
                            this.menuImages[0], 12, 192, 16, 15, Graphics.LEFT | Graphics.TOP);
                    if (animTick < 3) {
                        this.animTick++;
                    } else {
                        this.animTick = 0;
                        this.animStep = 4;
                    }
                    break;
                case 4:
                    drawClipped(g, 158 + 10, 62 + this.storyIndex * 30 - 12, this.cursorImage, 0, 0, 44, 48,
                            Graphics.LEFT | Graphics.TOP);
                    drawClipped(g, 158, 42 + this.storyIndex * 30 + 32 + 20,
                            this.menuImages[0], 12, 192, 16, 15, Graphics.LEFT | Graphics.TOP);
                    if (animTick < 3) {
                        this.animTick++;
                    } else {
                        wrappedLineCount = wrapText(storyTexts[this.storyIndex], 95);
                        this.linesPerPage = 6;
                        this.pageScroll = 0;
                        this.screenState = 6;
                        this.animTick = 0;
                        this.animStep = 0;
                        inputEnabled = true;
                    }
                    break;
            }
            drawClipped(g, 0, 303, menuIcons, 0, 17, 35, 17, Graphics.LEFT | Graphics.TOP);
            drawClipped(g, 205, 303, menuIcons, 0, 34, 35, 17, Graphics.LEFT | Graphics.TOP);
        }
    }

    // On rotating levels the map and the drawn route turn by 90 degrees every five ticks.
    private void drawMapLayer(Graphics g) {
        if (guardKey3 != GuardTable.keys[3]) return;
        if (subState == 3) {
            if (!isLevelSolved()) {
                // Levels 6-10 and 16-20 have (levelNumber - 1) / 5 equal to 1 or 3. At timer 5,
                // 10, 15 and 20 the image turns once more, and every recorded point from 0 to
                // routeLength is mapped with mode 1, so drawn segments stay on the points they
                // joined. The mapPhase test in each block makes each turn happen once, although
                // timer keeps its value for many frames.
                if (((levelNumber - 1) / 5 == 1) || ((levelNumber - 1) / 5 == 3)) {
                    if (timer == 5 && mapPhase == 0) {
                        mapPhase = 1;
                        mapImage = rotateImage(mapImage, (byte) 1);
                        for (int i = 0; i <= routeLength; i++) {
                            tmpX = routeXs[i];
                            tmpY = routeYs[i];
                            // Both new coordinates come from the saved old pair; for example,
                            // (140, 140) becomes (95, 140).
                            routeXs[i] = (short) mapX(tmpX, tmpY, (byte) 1);
                            routeYs[i] = (short) mapY(tmpX, tmpY, (byte) 1);
                        }
                    }
                    if (timer == 10 && mapPhase == 1) {
                        mapPhase = 2;
                        mapImage = rotateImage(mapImage, (byte) 1);
                        for (int i = 0; i <= routeLength; i++) {
                            tmpX = routeXs[i];
                            tmpY = routeYs[i];
                            routeXs[i] = (short) mapX(tmpX, tmpY, (byte) 1);
                            routeYs[i] = (short) mapY(tmpX, tmpY, (byte) 1);
                        }
                    }
                    if (timer == 15 && mapPhase == 2) {
                        mapPhase = 3;
                        mapImage = rotateImage(mapImage, (byte) 1);
                        for (int i = 0; i <= routeLength; i++) {
                            tmpX = routeXs[i];
                            tmpY = routeYs[i];
                            routeXs[i] = (short) mapX(tmpX, tmpY, (byte) 1);
                            routeYs[i] = (short) mapY(tmpX, tmpY, (byte) 1);
                        }
                    }
                    // The fourth turn brings mapPhase back to 0 at timer 20, the same value at
                    // which time runs out.
                    if (timer == 20 && mapPhase == 3) {
                        mapPhase = 0;
                        mapImage = rotateImage(mapImage, (byte) 1);
                        for (int i = 0; i <= routeLength; i++) {
                            tmpX = routeXs[i];
                            tmpY = routeYs[i];
                            routeXs[i] = (short) mapX(tmpX, tmpY, (byte) 1);
                            routeYs[i] = (short) mapY(tmpX, tmpY, (byte) 1);
                        }
                        timerTick = 1;
                    }
                }
            }
        }
        g.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the main menu background, then each of the six entries except the selected one as a
     * bubble bobbing by animOffset2 with its 14 px label row, then the animation from
     * drawMenuAnim. Last comes the selected entry in its enlarged form, with its 18 px label row
     * from mainMenuImages[2].
     */
    private void drawMainMenu(Graphics g) {
        if (guardKey3 != GuardTable.keys[3]) return;
        g.drawImage(mainMenuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        if (selectedMenu != 0) {
            g.drawImage(mainMenuImages[3], 19, 87 + animOffset2, Graphics.LEFT | Graphics.TOP);
            drawClipped(g, 24, 94 + animOffset2, mainMenuImages[1], 0, 0, 48, 14, Graphics.LEFT | Graphics.TOP);
        }
        if (selectedMenu != 1) {
            g.drawImage(mainMenuImages[3], 55, 22 + animOffset2, Graphics.LEFT | Graphics.TOP);
            drawClipped(g, 60, 29 + animOffset2, mainMenuImages[1], 0, 14, 48, 14, Graphics.LEFT | Graphics.TOP);
        }
        if (selectedMenu != 2) {
            g.drawImage(mainMenuImages[3], 169, 52 + animOffset2, Graphics.LEFT | Graphics.TOP);
            drawClipped(g, 174, 59 + animOffset2, mainMenuImages[1], 0, 28, 48, 14, Graphics.LEFT | Graphics.TOP);
        }
        if (selectedMenu != 3) {
            g.drawImage(mainMenuImages[3], 111, 104 + animOffset2, Graphics.LEFT | Graphics.TOP);
            drawClipped(g, 116, 111 + animOffset2, mainMenuImages[1], 0, 42, 48, 14, Graphics.LEFT | Graphics.TOP);
        }
        if (selectedMenu != 4) {
            g.drawImage(mainMenuImages[3], 171, 198 + animOffset2, Graphics.LEFT | Graphics.TOP);
            drawClipped(g, 176, 205 + animOffset2, mainMenuImages[1], 0, 56, 48, 14, Graphics.LEFT | Graphics.TOP);
        }
        if (selectedMenu != 5) {
            g.drawImage(mainMenuImages[3], 134, 252 + animOffset2, Graphics.LEFT | Graphics.TOP);
            drawClipped(g, 139, 259 + animOffset2, mainMenuImages[1], 0, 70, 48, 14, Graphics.LEFT | Graphics.TOP);
        }
        drawMenuAnim(g);
        switch (selectedMenu) {
            case 0:
                g.drawImage(mainMenuImages[4], 0, 68, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 8, 78, mainMenuImages[2], 0, 0, 65, 18, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                g.drawImage(mainMenuImages[4], 34, 5, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 42, 15, mainMenuImages[2], 0, 18, 65, 18, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                g.drawImage(mainMenuImages[4], 149, 35, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 157, 45, mainMenuImages[2], 0, 36, 65, 18, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                g.drawImage(mainMenuImages[4], 90, 93, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 98, 103, mainMenuImages[2], 0, 54, 65, 18, Graphics.LEFT | Graphics.TOP);
                break;
            case 4:
                g.drawImage(mainMenuImages[4], 151, 179, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 159, 189, mainMenuImages[2], 0, 72, 65, 18, Graphics.LEFT | Graphics.TOP);
                break;
            case 5:
                g.drawImage(mainMenuImages[4], 114, 233, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 122, 243, mainMenuImages[2], 0, 90, 65, 18, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                break;
        }
    }

    /**
     * Plays the level-passed sequence over 100 frames, paced at 100 ms by run, then moves on. From
     * frame 5 the solved level is redrawn as the background, covered in frames 5 to 7 by four
     * 120x160 tiles of passBImage. Frames 9 to 23 slide the title group down from titleY -300 in
     * 20 px steps, last drawn at -20. From frame 24 the title is fixed at 6 over the level
     * picture, with overlay layers thinning out: six until 39, three until 49, two until 59, one
     * until 69.
     */
    private void drawPassScreen(Graphics g) {
        if (guardKey1 != GuardTable.keys[1]) return;
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        if (passTick < 100) {
            this.passTick++;
            if (passTick > 4) {
                g.setColor(0xC1C3C5);
                g.fillRect(0, 0, 240, 320);
                g.translate(0, 25);
                drawMapLayer(g);
                drawRouteLines(g);
                drawRoutePoints(g);
                drawCursor(g);
                g.translate(0, -25);
                drawTimeBar(g);
                drawBoxAnim(g);
                // The tiles sample passBImage from (30, 30).
                if (passTick < 8) {
                    for (int i = 0; i < 2; i++)
                        for (int j = 0; j < 2; j++)
                            drawClipped(g, 0 + 120 * i,
                                    0 + 160 * j,
                                    passBImage, 20 + 10,
                                    20 + 10, 120, 160, Graphics.LEFT | Graphics.TOP);
                }
            }
            if (passTick > 8 && passTick < 24) {
                g.drawImage(passYImage, 120 + 6,
                        titleY + 26 + 12, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(passTitleImage, 120,
                        titleY + 0, Graphics.HCENTER | Graphics.TOP);
                if (levelNumber == 20) {
                    g.drawImage(winImage, 68,
                            titleY + 250, Graphics.LEFT | Graphics.TOP);
                }
                g.drawImage(passHImage, 120 + 4,
                        titleY + 20, Graphics.HCENTER | Graphics.TOP);

                if (titleY >= 6) {
                    titleY = 6;
                } else {
                    titleY += 20;
                }
            } else if (passTick > 23) {
                g.drawImage(passImage, 125 - 2,
                        20 + 5, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(passYImage, 126,
                        44, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(passTitleImage, 120,
                        0 + 6, Graphics.HCENTER | Graphics.TOP);
                if (passTick < 40) {
                    g.drawImage(passBImage, 120 + 4,
                            20 + 6, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(passBImage, 120 + 4,
                            20 + 6, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(passBImage, 120 + 4,
                            20 + 6, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(passHImage, 120 + 4,
                            20 + 6, Graphics.HCENTER | Graphics.TOP);
                }
                if (passTick < 50) {
                    g.drawImage(passBImage, 120 + 4,
                            20 + 6, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(passBImage, 120 + 4,
                            20 + 6, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(passBImage, 120 + 4,
                            20 + 6, Graphics.HCENTER | Graphics.TOP);
                } else if (passTick < 60) {
                    g.drawImage(passBImage, 120 + 4,
                            20 + 6, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(passBImage, 120 + 4,
                            20 + 6, Graphics.HCENTER | Graphics.TOP);
                } else if (passTick < 70) {
                    g.drawImage(passBImage, 120 + 4,
                            20 + 6, Graphics.HCENTER | Graphics.TOP);
                }
                if (levelNumber == 20) {
                    g.drawImage(winImage, 68,
                            236 + 20, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            // After frame 100: below level 20 the next level starts at once with tune 2. After
            // level 20 every level is marked completed and play returns to the main menu at level
            // 1.
            titleY = -300;
            inputEnabled = true;
            if (levelNumber < 20) {
                endDelay = 0;
                subState = 0;
                timer = 0;
                correctCount = 0;
                mapPhase = 0;
                // Replaying an earlier level does not raise unlockedLevel: with unlockedLevel 5,
                // passing level 3 leaves it at 5, while passing level 6 makes it 6.
                if (this.unlockedLevel < this.levelNumber) {
                    this.unlockedLevel++;
                    saveProgress();
                }
                levelNumber++;
                resetLevel();
                screenState = 3;
                loadImages();
                playMusic(2);
                passTick = 0;
            } else {
                unlockedLevel = 20;
                saveProgress();
                levelNumber = 1;
                screenState = 1;
                loadImages();
                passTick = 0;
            }
        }
    }

    /**
     * Draws the photo slice for a level (1-20) at column x on the level-select screen. Each case
     * has its own source rectangle, small offset and y between 40 and 52. Levels above
     * unlockedLevel get the shade from drawLockedShade over the same rectangle.
     */
    private void drawLevelPhoto(Graphics g, int level, int x, int y) {
        if (guardKey0 != GuardTable.keys[0]) return;
        switch (level) {
            case 1:
                drawClipped(g, x + 5 + 5, 45 + 4, photoImage, 99, 78, 41,
                        42, Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 1) {
                    drawLockedShade(g, x + 5 + 5, 45 + 4, 80, 80, 41, 42);
                }
                break;
            case 2:
                drawClipped(g, x + 0 + 3, 46 + 4, photoImage, 0, 161, 54, 40,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 2) {
                    drawLockedShade(g, x + 0 + 3, 46 + 4, 80, 80, 54, 40);
                }
                break;
            case 3:
                drawClipped(g, x + 5 + 6, 46 + 4, photoImage, 99, 120, 39, 39,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 3) {
                    drawLockedShade(g, x + 5 + 6, 46 + 4, 80, 80, 39, 39);
                }
                break;
            case 4:
                drawClipped(g, x + 5 + 5, 46 + 4, photoImage, 0, 0, 39, 39,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 4) {
                    drawLockedShade(g, x + 5 + 5, 46 + 4, 80, 80, 39, 39);
                }
                break;
            case 5:
                drawClipped(g, x + 0, 46 + 4, photoImage, 46, 293, 61, 43,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 5) {
                    drawLockedShade(g, x + 0, 46 + 4, 80, 80, 61, 43);
                }
                break;
            case 6:
                drawClipped(g, x + 5 + 0, 46 + 4, photoImage, 101, 201, 54, 41,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 6) {
                    drawLockedShade(g, x + 5 + 0, 46 + 4, 80, 80, 54, 41);
                }
                break;
            case 7:
                drawClipped(g, x + 0 + 2, 46 + 4, photoImage, 54, 160, 54,
                        41, Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 7) {
                    drawLockedShade(g, x + 0 + 2, 46 + 4, 80, 80, 54, 41);
                }
                break;
            case 8:
                drawClipped(g, x + 0, 46 + 6, photoImage, 92, 44, 61, 34,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 8) {
                    drawLockedShade(g, x + 0, 46 + 6, 80, 80, 61, 34);
                }
                break;
            case 9:
                drawClipped(g, x + 5 + 3, 33 + 7, photoImage, 0, 44, 47,
                        60, Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 9) {
                    drawLockedShade(g, x + 5 + 3, 33 + 7, 80, 80, 47, 60);
                }
                break;
            case 10:
                drawClipped(g, x + 5 + 1, 40 + 6, photoImage, 0, 259, 43,
                        52, Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 10) {
                    drawLockedShade(g, x + 5 + 1, 40 + 6, 80, 80, 43, 52);
                }
                break;
            case 11:
                drawClipped(g, x + 0 + 2, 40 + 6, photoImage, 107, 242, 51,
                        43, Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 11) {
                    drawLockedShade(g, x + 0 + 2, 40 + 6, 80, 80, 51, 43);
                }
                break;
            case 12:
                drawClipped(g, x + 0 + 4, 40 + 6, photoImage, 47, 44, 45,
                        57, Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 12) {
                    drawLockedShade(g, x + 0 + 4, 40 + 6, 80, 80, 45, 57);
                }
                break;
            case 13:
                drawClipped(g, x + 0 + 1, 46 + 4, photoImage, 39, 0, 59, 44,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 13) {
                    drawLockedShade(g, x + 0 + 1, 46 + 4, 80, 80, 59, 44);
                }
                break;
            case 14:
                drawClipped(g, x + 0 + 4, 46 + 2, photoImage, 108, 164, 50,
                        37, Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 14) {
                    drawLockedShade(g, x + 0 + 4, 46 + 2, 80, 80, 50, 37);
                }
                break;
            case 15:
                drawClipped(g, x + 5 + 0, 46, photoImage, 0, 201, 46, 58,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 15) {
                    drawLockedShade(g, x + 5 + 0, 46, 80, 80, 46, 58);
                }
                break;
            case 16:
                drawClipped(g, x + 0, 46 + 4, photoImage, 46, 246, 61, 47,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 16) {
                    drawLockedShade(g, x + 0, 46 + 4, 80, 80, 61, 47);
                }
                break;
            case 17:
                drawClipped(g, x + 0 + 2, 46 + 4, photoImage, 46, 201, 55, 45,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 17) {
                    drawLockedShade(g, x + 0 + 2, 46 + 4, 80, 80, 55, 45);
                }
                break;
            case 18:
                drawClipped(g, x + 5 + 1, 40 + 8, photoImage, 59, 101, 40,
                        53, Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 18) {
                    drawLockedShade(g, x + 5 + 1, 40 + 8, 80, 80, 40, 53);
                }
                break;
            case 19:
                drawClipped(g, x + 0, 46 + 4, photoImage, 0, 104, 59, 44,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 19) {
                    drawLockedShade(g, x + 0, 46 + 4, 80, 80, 59, 44);
                }
                break;
            case 20:
                drawClipped(g, x + 0, 46 + 4, photoImage, 98, 0, 60, 39,
                        Graphics.LEFT | Graphics.TOP);
                if (unlockedLevel < 20) {
                    drawLockedShade(g, x + 0, 46 + 4, 80, 80, 60, 39);
                }
                break;
        }
    }

    // Typewriter effect: one character is added to the text image per frame.
    private void drawTextBox(Graphics g) {
        if (guardKey2 != GuardTable.keys[2]) return;
        // The box background comes from two regions of boxImage: 229x116 at the top for the wide
        // style, and 169x148 from y 118 for the narrow one.
        if (styleType == 1) {
            drawClipped(g, 5, 80, boxImage, 0, 0, 229, 116,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            drawClipped(g, 35, 80, boxImage, 0, 118, 169, 148, Graphics.LEFT | Graphics.TOP);
        }
        if (typing) {
            textGraphics.setColor(0);
            textGraphics.setFont(smallFont);
            // Characters accumulate in textImage, which keeps earlier characters between frames;
            // clearTextImage wipes it before the next page.
            String ch = String.valueOf(this.visibleText.charAt(textIndex));
            textGraphics.drawString(ch, 0 + this.charWidth * charCol, this.lineRow * 25, Graphics.LEFT | Graphics.TOP);
            textIndex++;
            charCol++;
            // A row holds textWidth / charWidth characters, 6 in the narrow box and 9 in the wide
            // one. The page ends after 3 or 2 rows, which is 18 characters either way.
            if ((0 + this.charWidth * charCol) >= this.textWidth) {
                this.lineRow++;
                charCol = 0;
                if (styleType == 0) {
                    if (this.lineRow == 3) {
                        typing = false;
                        this.lineRow = 0;
                        charCol = 0;
                        textIndex = 0;
                    }
                } else {
                    if (this.lineRow == 2) {
                        typing = false;
                        this.lineRow = 0;
                        charCol = 0;
                        textIndex = 0;
                    }
                }
            }

            // A shorter last page ends when visibleText runs out; for example, a one-character
            // page ends on its first frame.
            if (textIndex == this.visibleText.length()) {
                typing = false;
                this.lineRow = 0;
                charCol = 0;
                textIndex = 0;
            }
        }
        if (styleType == 0)
            g.drawImage(this.textImage, 55, 103, Graphics.LEFT | Graphics.TOP);
        else
            g.drawImage(this.textImage, 20, 108, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the time bar: two 3 px end caps at x 17 and 219, a 199 px body built from one-pixel
     * slices, twenty empty 9x9 slots 10 px apart from x 20, and, during play, one filled slot per
     * unit of timer, so timer 20 fills all twenty.
     */
    private void drawTimeBar(Graphics g) {
        if (guardKey5 != GuardTable.keys[5]) return;
        drawClipped(g, 17, 6, timeImage, 0, 0, 3, 12,
                Graphics.LEFT | Graphics.TOP);
        drawClipped(g, 219, 6, timeImage, 4, 0, 3, 12,
                Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 219 - 20; i++) {
            drawClipped(g, 20 + i, 6, timeImage, 8, 0, 1, 12,
                    Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < 20; i++) {
            drawClipped(g, 20 + i * 10, 8, timeImage, 19, 3, 9, 9,
                    Graphics.LEFT | Graphics.TOP);
        }
        if (subState == 3)
            for (int i = 0; i < timer; i++) {
                drawClipped(g, 20 + i * 10, 8, timeImage, 9, 3, 9, 9,
                        Graphics.LEFT | Graphics.TOP);
            }
    }

    /**
     * Fills the whole text image with 0xFEFEFF. Earlier characters are drawn into this mutable
     * image, so this fill is what erases them before the next page is typed.
     */
    private void clearTextImage() {
        if (guardKey1 != GuardTable.keys[1]) return;
        this.textGraphics.setColor(0xFEFEFF);
        this.textGraphics.fillRect(0, 0, this.textImage.getWidth(), this.textImage.getHeight());
    }

    private void drawWrappedText(Graphics g, String[] lines, int x, int y, int anchor) {
        if (guardKey1 != GuardTable.keys[1]) return;
        this.pageTotal = ((this.wrappedLineCount - 1) / this.linesPerPage) + 1;
        if ((this.pageScroll >= this.pageTotal) || (this.pageScroll < 0)) {
            // Adding pageTotal before the modulo lets -1 wrap to the last page: (-1 + 3) % 3 = 2.
            this.pageScroll = (byte) ((this.pageScroll + this.pageTotal) % this.pageTotal);
        }
        int n = this.pageScroll * this.linesPerPage;
        for (byte i = 0; (i < this.linesPerPage) && ((n + i) < lines.length); i++) {
            g.drawString(lines[n + i], x, y + (i * this.lineHeight), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Called by MIDP when the canvas leaves the screen. The game loop stops advancing and the
     * music stops, but musicOn keeps its value, so showNotify can resume playback.
     */
    public final void hideNotify() {
        if (guardKey1 != GuardTable.keys[1]) return;
        paused = true;
        stopSound();
    }

    /**
     * Returns the level in levelNumber to its first phase: it clears the timers and delays,
     * restores the strip to its start layout, sets mapPhase to 0 and starts the level's own prompt
     * set, levelNumber - 1. The map image itself is reloaded by the loadImages call that every
     * caller makes next for screenState 3.
     */
    private void resetLevel() {
        if (guardKey0 != GuardTable.keys[0]) return;
        timer = 0;
        timerTick = 0;
        endDelay = 0;
        subState = 0;
        boxX = 7;
        boxX2 = 234;
        boxWidthA = 227;
        boxWidthB = 0;
        boxOffsetA = 0;
        boxOffsetB = 227;
        routeFlag = false;
        hintTick = 0;
        mapPhase = 0;
        timerEnabled = true;
        showHint = false;
        initLevelText(levelNumber - 1);
    }

    /**
     * Starts the prompt set PromptTable.levelTexts[k]. It sizes a text image (the wide one for
     * index 9), loads the box image if needed, prepares the first line and its first page, and
     * turns typing on. prepareText then rebuilds the image from the line's own style digit, so
     * that digit decides the final box.
     */
    private void initLevelText(int k) {
        if (guardKey1 != GuardTable.keys[1]) return;
        lineIndex = 0;
        textStep = 0;
        if (k != 9) {
            textWidth = 120;
            this.charsPerLine = this.textWidth / this.charWidth;
            textImage = Image.createImage(textWidth, 75);
            this.textGraphics = this.textImage.getGraphics();
        } else {
            textWidth = 180;
            this.charsPerLine = this.textWidth / this.charWidth;
            textImage = Image.createImage(textWidth, 50);
            this.textGraphics = this.textImage.getGraphics();
        }
        if (boxImage == null) boxImage = loadImage("box");
        textLines = PromptTable.levelTexts[k];
        prepareText();
        nextPageText();
        typing = true;
    }

    /**
     * True when the segment (x1, y1)-(x2, y2) joins two consecutive route vertices in either
     * direction, with the vertices placed through mapX and mapY for the current mapPhase;
     * coordinates must match exactly. On level 1 at mapPhase 0, (100, 140)-(140, 140) matches edge
     * 0 reversed, while (140, 140)-(100, 170) matches no edge.
     */
    private boolean isRouteHit(int x1, int y1, int x2, int y2) {
        if (guardKey6 != GuardTable.keys[6]) return false;
        for (int i = 0; i < routePoints[levelNumber - 1].length - 1; i++) {
            if ((x1 == mapX(routePoints[levelNumber - 1][i][0], routePoints[levelNumber - 1][i][1], mapPhase)) &&
                    (y1 == mapY(routePoints[levelNumber - 1][i][0], routePoints[levelNumber - 1][i][1], mapPhase)) &&
                    (x2 == mapX(routePoints[levelNumber - 1][i + 1][0], routePoints[levelNumber - 1][i + 1][1], mapPhase)) &&
                    (y2 == mapY(routePoints[levelNumber - 1][i + 1][0], routePoints[levelNumber - 1][i + 1][1], mapPhase)) ||
                    (x2 == mapX(routePoints[levelNumber - 1][i][0], routePoints[levelNumber - 1][i][1], mapPhase)) &&
                            (y2 == mapY(routePoints[levelNumber - 1][i][0], routePoints[levelNumber - 1][i][1], mapPhase)) &&
                            (x1 == mapX(routePoints[levelNumber - 1][i + 1][0], routePoints[levelNumber - 1][i + 1][1], mapPhase)) &&
                            (y1 == mapY(routePoints[levelNumber - 1][i + 1][0], routePoints[levelNumber - 1][i + 1][1], mapPhase))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Solved means every entry of routeDone is true and exactly twice as many points as edges are
     * recorded, so no extra or waiting segment remains. Level 1, with 10 vertices, needs 9
     * matching segments and routeLength 18. Because drawRouteLines drops repeated segments, those
     * segments are all different.
     */
    private boolean isLevelSolved() {
        if (guardKey0 != GuardTable.keys[0]) return false;
        correctCount = 0;
        for (int i = 0; i < routeDone.length; i++) {
            if (routeDone[i])
                correctCount++;
        }
        if (correctCount == routeDone.length && routeLength == (((routePoints[levelNumber - 1].length - 1) << 1))) {
            return true;
        } else {
            correctCount = 0;
            return false;
        }
    }

    /**
     * True when (x, y) lies exactly on a route vertex or a decoy after mapping by mapPhase;
     * keyPressed records a point only when this holds.
     */
    private boolean isOnPoint(int x, int y) {
        if (guardKey1 != GuardTable.keys[1]) return false;
        for (int i = 0; i < routePoints[levelNumber - 1].length; i++) {
            if (x == mapX(routePoints[levelNumber - 1][i][0], routePoints[levelNumber - 1][i][1], mapPhase) &&
                    y == mapY(routePoints[levelNumber - 1][i][0], routePoints[levelNumber - 1][i][1], mapPhase)) {
                return true;
            }
        }
        for (int i = 0; i < obstaclePoints[levelNumber - 1].length; i++) {
            if (x == mapX(obstaclePoints[levelNumber - 1][i][0], obstaclePoints[levelNumber - 1][i][1], mapPhase) &&
                    y == mapY(obstaclePoints[levelNumber - 1][i][0], obstaclePoints[levelNumber - 1][i][1], mapPhase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a key for the current screenState after mapKeyCode, and does nothing while
     * inputEnabled is false. Most branches change screenState and then call loadImages. Some back
     * keys skip loadImages because the target screen's images were never released.
     */
    protected final void keyPressed(int keyCode) {
        if (guardKey3 != GuardTable.keys[3]) return;
        int k = mapKeyCode(keyCode);
        if (inputEnabled) {
            switch (this.screenState) {
                case 0:
                    break;
                case 1:
                    switch (k) {
                        // Main menu: the selection wraps over six entries, 5 to 0 and 0 to 5.
                        case KEY_NUM4:
                        case KEY_NUM2:
                        case LEFT:
                        case UP:
                            if (this.selectedMenu > 0) {
                                this.selectedMenu--;
                            } else {
                                this.selectedMenu = 5;
                            }
                            break;
                        case KEY_NUM8:
                        case KEY_NUM6:
                        case DOWN:
                        case RIGHT:
                            if (this.selectedMenu < 5) {
                                this.selectedMenu++;
                            } else {
                                this.selectedMenu = 0;
                            }
                            break;
                        case KEY_NUM5:
                        case FIRE:
                            switch (selectedMenu) {
                                // 0 starts a new game at level 1; 1 reloads saved progress and
                                // opens level select; 2 opens sound; 3 the help list; 4 wraps text
                                // 3 at 150 px, four lines per page, on screen 7; 5 opens the exit
                                // screen and stops the music.
                                case 0:
                                    levelNumber = 1;
                                    screenState = 3;
                                    resetLevel();
                                    playMusic(2);
                                    loadImages();
                                    break;
                                case 1:
                                    loadProgress();
                                    levelNumber = 1;
                                    levelChoiceSub = 0;
                                    screenState = 4;
                                    loadImages();
                                    break;
                                case 2:
                                    this.fromMainMenu = true;
                                    this.screenState = 5;
                                    this.loadImages();
                                    break;
                                case 3:
                                    this.fromMainMenu = true;
                                    this.storyIndex = 0;
                                    this.screenState = 15;
                                    this.loadImages();
                                    break;
                                case 4:
                                    this.wrappedLineCount = wrapText(this.storyTexts[3], 150);
                                    this.linesPerPage = 4;
                                    this.pageScroll = 0;
                                    this.screenState = 7;
                                    this.loadImages();
                                    break;
                                case 5:
                                    this.screenState = 14;
                                    this.loadImages();
                                    stopSound();
                                    break;
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (k) {
                        case KEY_NUM2:
                        case UP:
                            if (this.menuSelection > 0) {
                                this.menuSelection--;
                            } else {
                                this.menuSelection = 4;
                            }
                            break;
                        case KEY_NUM8:
                        case DOWN:
                            if (this.menuSelection < 4) {
                                this.menuSelection++;
                            } else {
                                this.menuSelection = 0;
                            }
                            break;
                        // FIRE, -6 and 5 start the press animation in drawGameMenu, which performs
                        // the chosen action; input stays off until it finishes. -7 closes the menu
                        // and shows the level again.
                        case FIRE:
                        case -6:
                        case KEY_NUM5:
                            this.animStep = 1;
                            inputEnabled = false;
                            break;
                        case -7:
                            this.drawOverlay = true;
                            this.screenState = 3;
                            this.loadImages();
                            break;
                    }
                    break;
                case 3:
                    // In the prompt phases, an advance key works only once the current page has
                    // finished typing. After the last page of a line, the next line is prepared.
                    // After the last line the text is released: subState 0 moves to the preview
                    // (1), and subState 2 moves to play (3). The method then returns, so no page
                    // is taken from the cleared line.
                    if (subState == 0 || subState == 2) {
                        if (k == FIRE || k == DOWN || k == KEY_NUM5) {
                            if (!typing) {
                                if (pageIndex == pageCount) {
                                    lineIndex++;
                                    if (((levelNumber - 1) / 5 == 0) || ((levelNumber - 1) / 5 == 2)) {
                                        showHint = true;
                                    }
                                    if (lineIndex == textLines.length) {
                                        typing = false;
                                        textLines = null;
                                        currentText = null;
                                        lineIndex = 0;
                                        pageIndex = 0;
                                        textOffset = 0;
                                        releaseText();
                                        if (subState == 0) {
                                            subState = 1;
                                            timer = 0;
                                        }
                                        if (subState == 2) {
                                            touImages[0] = null;
                                            touImages[1] = null;
                                            levelImage = null;
                                            timer = 0;
                                            subState = 3;
                                        }
                                        return;
                                    }
                                    pageIndex = 0;
                                    prepareText();
                                }
                                nextPageText();
                                clearTextImage();
                                typing = true;
                            }
                        }
                    }
                    // During play, until the level is solved: -6 opens the in-game menu with the
                    // cursor hidden, and the arrow keys set moveDirection, which run applies on
                    // every iteration until the key is released.
                    if (subState == 3 && !isLevelSolved()) {
                        switch (k) {
                            case -6:
                                this.drawOverlay = false;
                                screenState = 2;
                                menuSelection = 0;
                                fromMainMenu = false;
                                loadImages();
                                break;
                            case UP:
                            case KEY_NUM2:
                                moveDirection = 1;
                                break;
                            case RIGHT:
                            case KEY_NUM6:
                                moveDirection = 4;
                                break;
                            case DOWN:
                            case KEY_NUM8:
                                moveDirection = 2;
                                break;
                            case LEFT:
                            case KEY_NUM4:
                                moveDirection = 3;
                                break;
                            case FIRE:
                            case KEY_NUM5:
                                // FIRE on a vertex or decoy appends the point at the next index
                                // and flips routeStartPending. An odd count leaves a segment
                                // waiting for its end; an even count completes it.
                                if (isOnPoint(this.cursorX + 5, this.cursorY + 5)) {
                                    routeLength++;
                                    if (routeStartPending) {
                                        routeXs[routeLength] = (short) (this.cursorX + 5);
                                        routeYs[routeLength] = (short) (this.cursorY + 5);
                                        routeStartPending = false;
                                    } else {
                                        routeXs[routeLength] = (short) (this.cursorX + 5);
                                        routeYs[routeLength] = (short) (this.cursorY + 5);
                                        routeStartPending = true;
                                    }
                                    routeFlag = false;
                                    this.pressedFlag = 1;
                                }
                                break;
                            // '*' removes the last complete segment when the count is even (6
                            // becomes 4), or drops the waiting start point when it is odd (5
                            // becomes 4).
                            case '*':
                                routeFlag = false;
                                if (routeLength > 0) {
                                    if (routeLength % 2 == 0) {
                                        routeLength -= 2;
                                    } else {
                                        routeStartPending = false;
                                        routeLength--;
                                    }
                                } else {
                                    routeLength = 0;
                                }
                                break;
                            // '#' clears the whole route and all segment flags.
                            case '#':
                                routeLength = 0;
                                routeFlag = false;
                                routeStartPending = false;
                                correctCount = 0;
                                for (int i = 0; i < routeDone.length; i++) {
                                    routeDone[i] = false;
                                }
                                break;
                        }
                    }
                    break;
                case 4:
                    switch (k) {
                        case -6:
                        case FIRE:
                            // Only completed levels can be chosen. The first FIRE shows the
                            // level's picture (levelChoiceSub 1); the second starts the level with
                            // tune 2.
                            if (levelNumber <= unlockedLevel) {
                                if (levelChoiceSub == 0) {
                                    levelChoiceSub = 1;
                                    loadImages();
                                } else if (levelChoiceSub == 1) {
                                    playMusic(2);
                                    resetLevel();
                                    screenState = 3;
                                    loadImages();
                                }
                            }
                            break;
                        // Left and right browse levels 1 to 20 with wraparound, in the photo view
                        // only.
                        case KEY_NUM4:
                        case LEFT:
                            if (levelChoiceSub == 0) {
                                if (levelNumber > 1) {
                                    levelNumber--;
                                } else {
                                    levelNumber = 20;
                                }
                            }
                            break;
                        case KEY_NUM6:
                        case RIGHT:
                            if (levelChoiceSub == 0) {
                                if (levelNumber < 20) {
                                    levelNumber++;
                                } else {
                                    levelNumber = 1;
                                }
                            }
                            break;
                        // -7 steps back from the picture to the photo view, or from the photo view
                        // to the main menu.
                        case -7:
                            if (levelChoiceSub == 0) {
                                screenState = 1;
                                loadImages();
                            } else if (levelChoiceSub == 1) {
                                levelChoiceSub = 0;
                                loadImages();
                            }
                            break;
                        default:
                    }
                    break;
                case 5:
                    switch (k) {
                        // FIRE toggles musicOn and stops or resumes the current player; -7 returns
                        // to the screen the sound screen came from and saves the setting with the
                        // progress.
                        case FIRE:
                            if (musicOn) {
                                musicOn = false;
                                stopSound();
                            } else {
                                musicOn = true;
                                resumeSound();
                            }
                            break;
                        case -7:
                            if (fromMainMenu) {
                                screenState = 1;
                                fromMainMenu = true;
                            } else {
                                screenState = 2;
                                fromMainMenu = false;
                            }
                            saveProgress();
                            break;
                    }
                    break;
                case 6:
                    // Help text: -7 goes back to the help list, and up and down move one page,
                    // held within 0 to pageTotal - 1.
                    switch (k) {
                        case -7:
                            screenState = 15;
                            break;
                        case UP:
                        case KEY_NUM2:
                            if (pageScroll > 0) {
                                pageScroll--;
                            } else
                                pageScroll = 0;
                            break;
                        case DOWN:
                        case KEY_NUM8:
                            if (pageScroll < this.pageTotal - 1) {
                                pageScroll++;
                            } else {
                                pageScroll = (byte) (this.pageTotal - 1);
                            }
                            break;
                    }
                    break;
                case 7:
                    switch (k) {
                        case UP:
                        case KEY_NUM2:
                            if (pageScroll > 0) {
                                pageScroll--;
                            } else
                                pageScroll = 0;
                            break;
                        case KEY_NUM8:
                        case DOWN:
                            if (pageScroll < this.pageTotal - 1) {
                                pageScroll++;
                            } else {
                                pageScroll = (byte) (this.pageTotal - 1);
                            }
                            break;
                        case -7:
                            screenState = 1;
                            break;
                    }
                    break;
                case 13:
                    // Any key that maps to a nonzero code leaves the title screen; keys without a
                    // game action map to 0 and are ignored.
                    if (k != 0) {
                        screenState = 1;
                        loadImages();
                    }
                    break;
                case 14:
                    // -7 goes back to the main menu and restarts tune 1; -6 or FIRE ends the
                    // MIDlet.
                    if (k == -7) {
                        screenState = 1;
                        loadImages();
                        playMusic(1);
                    }
                    if (k == -6 || k == FIRE) {
                        midlet.notifyDestroyed();
                    }
                    break;
                case 15:
                    switch (k) {
                        case -6:
                        // From the main menu, FIRE shows the chosen text at once, 150 px wide with
                        // five lines per page. In game it starts the press animation in
                        // drawHelpMenu, which uses 95 px and six lines instead.
                        case FIRE:
                            if (this.fromMainMenu) {
                                this.wrappedLineCount = wrapText(this.storyTexts[this.storyIndex], 150);
                                this.linesPerPage = 5;
                                this.pageScroll = 0;
                                this.screenState = 6;
                            } else {
                                animStep = 1;
                                inputEnabled = false;
                            }
                            break;
                        case UP:
                        case KEY_NUM2:
                            // storyIndex stays within 0 to 2 and does not wrap.
                            if (storyIndex > 0) {
                                storyIndex--;
                            } else {
                                storyIndex = 0;
                            }
                            break;
                        case DOWN:
                        case KEY_NUM8:
                            if (storyIndex < 2) {
                                storyIndex++;
                            } else {
                                storyIndex = 2;
                            }
                            break;
                        case -7:
                            if (this.fromMainMenu) {
                                this.screenState = 1;
                                loadImages();
                                fromMainMenu = true;
                                break;
                            }
                            this.screenState = 2;
                            fromMainMenu = false;
                            break;
                        default:
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Any key release stops cursor movement and restores the unpressed cursor frame, whichever key
     * was released.
     */
    public final void keyReleased(int keyCode) {
        if (guardKey1 != GuardTable.keys[1]) return;
        moveDirection = 0;
        this.pressedFlag = 0;
    }

    /**
     * Replaces the current player with one for /sounds/<musicID>.mid. A running player is stopped,
     * then closed and dropped, and a new SoundPlayer gets a realized and prefetched player. Ids 0,
     * 3 and 4 get loop count 1 and the others -1, and playback starts only if musicOn. The ids
     * used are 0 at start, 1 title and menus, 2 levels, 3 level passed, 4 game over. Outer
     * exceptions are swallowed.
     */
    private void playMusic(int musicID) {
        if (guardKey0 != GuardTable.keys[0]) return;
        try {
            if (this.soundPlayer != null) {
                try {
                    if (this.soundPlayer.player != null) {
                        if (this.soundPlayer.player.getState() == Player.STARTED) {
                            this.soundPlayer.player.stop();
                        }
                        this.soundPlayer.player.close();
                        this.soundPlayer.player.deallocate();
                        this.soundPlayer.player = null;
                    }
                } catch (Exception ex) {
                }
            }
            this.soundPlayer = new SoundPlayer();
            String path = "/sounds/" + musicID + ".mid";
            try {
                InputStream in = this.soundPlayer.getClass().getResourceAsStream(path);
                String type = null;
                // The MIME type is picked from the extension; the paths built above end in .mid,
                // which gives audio/midi.
                if (path.indexOf(".mid") == -1 && path.indexOf(".MID") == -1) {
                    if (path.indexOf(".wav") != -1) {
                        type = "audio/x-wav";
                    } else if (path.indexOf(".mp3") != -1 || path.indexOf(".MP3") != -1) {
                        type = "audio/mpeg";
                    }
                } else {
                    type = "audio/midi";
                }
                this.soundPlayer.player = Manager.createPlayer(in, type);
                this.soundPlayer.player.realize();
                this.soundPlayer.player.prefetch();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (musicID == 0 || musicID == 3 || musicID == 4)
                this.soundPlayer.setLoopCount(1);
            else
                this.soundPlayer.setLoopCount(-1);
            if (musicOn) {
                this.resumeSound();
            } else {
                this.stopSound();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the screen selected by screenState and also advances every frame-counted animation and
     * transition, since the run loop requests repaints at a fixed pace. A screenState change made
     * here is drawn on the next frame.
     */
    public final void paint(Graphics g) {
        if (guardKey5 != GuardTable.keys[5]) return;
        switch (screenState) {
            case 0:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                // Logos: logo0 for 15 frames, then logo1 for 15 (logoPhase 2), then the title
                // screen with tune 1, with the logo images released.
                switch (logoPhase) {
                    case 0:
                        if (logoTick < 15) {
                            logoTick++;
                            g.drawImage(logoImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            logoPhase = 2;
                            logoTick = 0;
                        }
                        break;
                    case 2:
                        if (logoTick < 15) {
                            logoTick++;
                            g.drawImage(logoImages[1], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            screenState = 13;
                            logoImages[0] = null;
                            logoImages[1] = null;
                            loadImages();
                            playMusic(1);
                            logoPhase = 0;
                            logoTick = 0;
                        }
                        break;
                }
                break;
            case 1:
                this.drawMainMenu(g);
                break;
            case 2:
                this.drawGameMenu(g);
                break;
            case 3:
                this.drawGameScreen(g);
                break;
            case 4:
                // Photo view: the previous, current and next levels at x 10, 90 and 170, wrapping
                // so that level 1 shows 20 on its left and level 20 shows 1 on its right; the two
                // jiImage halves sit between them.
                if (levelChoiceSub == 0) {
                    g.drawImage(mainMenuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawMenuAnim(g);
                    if (levelNumber > 1)
                        drawLevelPhoto(g, levelNumber - 1, 10,
                                40);
                    else drawLevelPhoto(g, 20, 10,
                            40);
                    drawLevelPhoto(g, levelNumber, 90, 40);
                    if (levelNumber < 20)
                        drawLevelPhoto(g, levelNumber + 1, 170,
                                40);
                    else drawLevelPhoto(g, 1, 170,
                            40);
                    drawClipped(g, 74, 62, jiImage, 0, 0, 12,
                            16, Graphics.LEFT | Graphics.TOP);
                    drawClipped(g, 74 + 80, 62, jiImage, 12, 0,
                            12, 16, Graphics.LEFT | Graphics.TOP);
                }
                if (levelChoiceSub == 1) {
                    g.drawImage(passImage, 5, 19, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(mapBackImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                // The confirm icon appears only for levels that can be entered.
                if (levelNumber <= unlockedLevel) drawClipped(g, 0, 303, menuIcons, 0, 51, 35, 17, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 205, 303, menuIcons, 0, 68, 35, 17, Graphics.LEFT | Graphics.TOP);
                break;
            case 5:
                // Sound screen: the main-menu layout shows the on or off frame (145x48) of
                // soundImage; the in-game layout draws over the level with a 16x19 mark from
                // menuImages[1].
                if (this.fromMainMenu) {
                    g.drawImage(this.backImage, 120, 10, Graphics.HCENTER | Graphics.TOP);

                    if (musicOn) {
                        drawClipped(g, 35 + 22, 45 + 15,
                                this.soundImage, 0, 0, 145, 48,
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        drawClipped(g, 35 + 22, 45 + 15,
                                this.soundImage, 0, 48, 145, 48,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    drawClipped(g, 205, 303, menuIcons, 0, 68, 35, 17,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    this.drawGameScreen(g);
                    drawClipped(g, 120, 140, this.menuImages[0], 0, 0, 128, 191,
                            Graphics.HCENTER | Graphics.VCENTER);
                    drawClipped(g, 70, 110, this.menuImages[1], 0, 40, 42, 21,
                            Graphics.LEFT | Graphics.TOP);

                    if (musicOn) {
                        drawClipped(g, 120 + 20, 110,
                                this.menuImages[1], 14, 108, 16, 19,
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        drawClipped(g, 120 + 20, 110,
                                this.menuImages[1], 55, 108, 16, 19,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    drawClipped(g, 205, 303, menuIcons, 0, 34, 35, 17,
                            Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 6:
                // Help text is drawn over the main menu or over the level, depending on where it
                // was opened.
                if (this.fromMainMenu) {
                    this.drawMainMenu(g);
                    g.drawImage(this.backImage, 120, 10, Graphics.HCENTER | Graphics.TOP);
                    g.setFont(smallFont);
                    g.setColor(0);
                    drawWrappedText(g, this.wrappedLines, 50, 40, Graphics.LEFT | Graphics.TOP);
                    drawClipped(g, 205, 303, menuIcons, 0, 68, 35, 17, Graphics.LEFT | Graphics.TOP);
                } else {
                    drawGameScreen(g);
                    drawClipped(g, 120, 140, menuImages[0], 0, 0, 128, 191, Graphics.HCENTER | Graphics.VCENTER);
                    g.setFont(smallFont);
                    g.setColor(0);
                    drawWrappedText(g, this.wrappedLines, 75, 70, Graphics.LEFT | Graphics.TOP);
                    drawClipped(g, 205, 303, menuIcons, 0, 34, 35, 17, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 7:
                g.drawImage(this.backImage, 120, 10, Graphics.HCENTER | Graphics.TOP);
                g.setFont(smallFont);
                g.setColor(0);
                drawWrappedText(g, this.wrappedLines, 50, 50, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 205, 303, menuIcons, 0, 68, 35, 17, Graphics.LEFT | Graphics.TOP);
                break;
            case 8:
                drawPassScreen(g);
                break;
            case 9:
                // Game over shows for up to 50 frames counted in timerTick, then returns to the
                // main menu at level 1 with tune 1.
                if (timerTick < 50) {
                    timerTick++;
                    g.drawImage(gameOverImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    inputEnabled = true;
                    levelNumber = 1;
                    screenState = 1;
                    playMusic(1);
                    loadImages();
                    timerTick = 0;
                }
                break;
            // Title: two cloud strips scroll left one pixel per frame and jump to 239 after
            // passing -238. cloudState picks the arrow frame drawn now and sets the offsets of
            // three smaller clouds and the star, which are used on the following frame.
            case 13:
                g.setColor(0xC1C3C5);
                g.fillRect(0, 0, 240, 320);

                drawClipped(g, scrollX1, 0, cloudImages[0], 0, 0, 240, 45, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, scrollX2, 0, cloudImages[0], 240, 0, 240, 46, Graphics.LEFT | Graphics.TOP);
                if (scrollX1 > -238) scrollX1--;
                else scrollX1 = 239;
                if (scrollX2 > -238) scrollX2--;
                else scrollX2 = 239;
                drawClipped(g, 0, 320, arrowImage, 0, 84, 240, 39, Graphics.LEFT | Graphics.BOTTOM);
                drawClipped(g, 175 + cloudDx1, 59 + cloudDy1, cloudImages[1], 0, 0, 76, 25, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 25 + cloudDx2, 106 + cloudDy2, cloudImages[1], 0, 26, 76, 38, Graphics.LEFT | Graphics.TOP);
                drawClipped(g, 136 + cloudDx3, 127 + cloudDy3, cloudImages[1], 0, 65, 59, 35, Graphics.LEFT | Graphics.TOP);
                g.drawImage(starImage, 120, 25 + starOffset, Graphics.HCENTER | Graphics.TOP);
                switch (cloudState) {
                    case 0:
                        drawClipped(g, 0, 281, arrowImage, 0, 0, 240, 41, Graphics.LEFT | Graphics.BOTTOM);
                        starOffset = 0;
                        cloudDx1 = 0; cloudDy1 = 0;
                        cloudDx2 = 0; cloudDy2 = 0;
                        cloudDx3 = 0; cloudDy3 = 0;
                        break;
                    case 1:
                        drawClipped(g, 0, 281, arrowImage, 0, 73, 240, 9, Graphics.LEFT | Graphics.BOTTOM);
                        drawClipped(g, 203, 81 + 191, arrowImage, 203, 0, 37, 32, Graphics.LEFT | Graphics.BOTTOM);
                        drawClipped(g, 204, 88 + 191, arrowImage, 204, 32, 20, 7, Graphics.LEFT | Graphics.BOTTOM);
                        starOffset = 1;
                        cloudDx1 = 0; cloudDy1 = 2;
                        cloudDx2 = -2; cloudDy2 = 4;
                        cloudDx3 = -4; cloudDy3 = -2;
                        break;
                    case 2:
                        drawClipped(g, 0, 281, arrowImage, 0, 0, 240, 41, Graphics.LEFT | Graphics.BOTTOM);
                        starOffset = 0;
                        cloudDx1 = -1; cloudDy1 = 3;
                        cloudDx2 = -4; cloudDy2 = 0;
                        cloudDx3 = -6; cloudDy3 = -3;
                        break;
                    case 3:
                        drawClipped(g, 0, 281, arrowImage, 0, 41, 240, 41, Graphics.LEFT | Graphics.BOTTOM);
                        starOffset = 1;
                        cloudDx1 = -2; cloudDy1 = 5;
                        cloudDx2 = -6; cloudDy2 = 2;
                        cloudDx3 = -3; cloudDy3 = 2;
                        break;
                    case 4:
                        drawClipped(g, 0, 281, arrowImage, 0, 0, 240, 41, Graphics.LEFT | Graphics.BOTTOM);
                        starOffset = 0;
                        cloudDx1 = 0; cloudDy1 = 4;
                        cloudDx2 = -7; cloudDy2 = 6;
                        cloudDx3 = -2; cloudDy3 = 0;
                        break;
                    case 5:
                        drawClipped(g, 0, 281, arrowImage, 0, 41, 240, 41, Graphics.LEFT | Graphics.BOTTOM);
                        starOffset = 0;
                        cloudDx1 = 1; cloudDy1 = 3;
                        cloudDx2 = -6; cloudDy2 = 5;
                        cloudDx3 = 1; cloudDy3 = 4;
                        break;
                    default:
                        break;
                }

                g.drawImage(tiantanImage, 120, 277, Graphics.HCENTER | Graphics.BOTTOM);

                // cloudTick counts 0 to 3, so cloudState changes every fourth frame and wraps
                // after 4.
                if (cloudTick < 3) {
                    cloudTick++;
                } else {
                    cloudState++;
                    cloudState %= 5;
                    cloudTick = 0;
                }
                break;
            case 14:
                g.drawImage(lastImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
            case 15:
                drawHelpMenu(g);
                break;
            default:
                break;
        }
    }

    /**
     * Reads record 1 as a byte (unlockedLevel) followed by a boolean (musicOn), the order
     * saveProgress writes. If the store is missing or a read fails, the exception is ignored and
     * fields not yet read keep their current values.
     */
    private void loadProgress() {
        if (guardKey1 != GuardTable.keys[1]) return;
        try {
            RecordStore r = RecordStore.openRecordStore("Beijingn731", false);
            ByteArrayInputStream bs = new ByteArrayInputStream(r.getRecord(1));
            DataInputStream ds = new DataInputStream(bs);
            unlockedLevel = ds.readByte();
            musicOn = ds.readBoolean();
            r.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Game loop on the thread started by the constructor, running while gameThread refers to it.
     * While not paused: during play it moves the cursor, advances the time bar, sleeps 50 ms and
     * requests a repaint without waiting for it. Every other screen goes through frameSleep with a
     * 50 ms frame, or 100 ms on the pass screen. When the loop ends, the MIDlet is destroyed.
     */
    public final void run() {
        if (guardKey3 != GuardTable.keys[3]) return;
        while (this.gameThread == Thread.currentThread()) {
            while (!paused) {
                if (this.screenState == 3) {
                    if (this.subState == 3) {
                        switch (moveDirection) {
                            case 0:
                                break;
                            case 1:
                                // The cursor moves 5 px per iteration while a key is held and
                                // wraps: it steps while above -5, and at -5 jumps to 235, so
                                // cursorY + 5 covers 0 to 240.
                                if (this.cursorY > -5) {
                                    this.cursorY -= 5;
                                } else {
                                    this.cursorY = 235;
                                }
                                break;
                            case 2:
                                if (this.cursorY < 235) {
                                    this.cursorY += 5;
                                } else {
                                    this.cursorY = -5;
                                }
                                break;
                            case 3:
                                if (this.cursorX > -5) {
                                    this.cursorX -= 5;
                                } else {
                                    this.cursorX = 235;
                                }
                                break;
                            case 4:
                                if (this.cursorX < 235) {
                                    this.cursorX += 5;
                                } else {
                                    this.cursorX = -5;
                                }
                                break;
                        }
                        // Static levels advance the time bar faster than rotating ones.
                        if (this.timer < 20) {
                            // timer rises every 57 iterations on levels 1-5 and 11-15 (timerTick
                            // counts 0 to 56) and every 82 on the turning levels. At about 50 ms
                            // per iteration this is roughly 2.9 s or 4.1 s per slot, about 57 s or
                            // 82 s for all twenty, and about 20 s between map turns.
                            if (((levelNumber - 1) / 5 == 0) || ((levelNumber - 1) / 5 == 2)) {
                                if (this.timerTick > 55) {
                                    if (this.timerEnabled) {
                                        this.timer++;
                                    }
                                    this.timerTick = 0;
                                } else {
                                    this.timerTick++;
                                }
                            } else {
                                if (this.timerTick > 80) {
                                    if (this.timerEnabled) {
                                        this.timer++;
                                    }
                                    this.timerTick = 0;
                                } else {
                                    this.timerTick++;
                                }
                            }
                        } else {
                            // timer is held at 20 once reached; drawGameScreen treats 20 as time
                            // up.
                            this.timer = 20;
                        }

                        try {
                            Thread.sleep(50);
                        } catch (Exception ex) {
                        }

                        repaint();
                    } else {
                        // Outside play, the level screen runs at frameSleep's fixed 50 ms frame.
                        frameSleep(50);
                    }
                } else if (this.screenState == 8) {
                    frameSleep(100);
                } else {
                    frameSleep(50);
                }
            }
        }

        this.midlet.notifyDestroyed();
        paused = true;
    }

    /**
     * Paints synchronously (repaint, then serviceRepaints) and sleeps for whatever is left of
     * sleepTime, so frames keep a steady period. A 12 ms paint with sleepTime 50 sleeps 38 ms; a
     * paint longer than sleepTime does not sleep at all.
     */
    private void frameSleep(long sleepTime) {
        if (guardKey3 != GuardTable.keys[3]) return;
        this.frameStartTime = System.currentTimeMillis();
        this.repaint();
        this.serviceRepaints();
        this.frameEndTime = System.currentTimeMillis();
        this.frameTime = this.frameEndTime - this.frameStartTime;

        if (this.frameTime < sleepTime) {
            try {
                Thread.sleep(sleepTime - this.frameTime);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * When the canvas returns after hideNotify, the loop resumes. A level in play is switched to
     * the in-game menu, so the cursor, time bar and map turns stay stopped until the player
     * chooses to continue. The music restarts if musicOn.
     */
    public final void showNotify() {
        if (guardKey4 != GuardTable.keys[4]) return;
        if (paused) {
            paused = false;
            if (this.screenState == 3) {
                if (this.subState == 3) {
                    this.drawOverlay = false;
                    screenState = 2;
                    menuSelection = 0;
                    fromMainMenu = false;
                    loadImages();
                }
            }
            resumeSound();
        }
    }

    /**
     * Starts the current player when music is on and the player is not already started; exceptions
     * are printed.
     */
    private void resumeSound() {
        if (guardKey7 != GuardTable.keys[7]) return;
        if (musicOn) {
            try {
                if (this.soundPlayer.player != null && this.soundPlayer.player.getState() != Player.STARTED) {
                    this.soundPlayer.player.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops the current player if there is one; musicOn keeps its value and errors are ignored.
     */
    private void stopSound() {
        if (guardKey2 != GuardTable.keys[2]) return;
        try {
            if (this.soundPlayer.player != null) {
                this.soundPlayer.player.stop();
            }
        } catch (Exception ex) {
        }
    }

    // Returns a copy of the image turned by 90 degrees clockwise.
    private Image rotateImage(Image image, byte rotate) {
        if (guardKey4 != GuardTable.keys[4]) return null;
        // Row i of the source (width bx) is read with getRGB and drawn as column by - i - 1 of the
        // by x bx result, so source pixel (x, i) lands at (by - 1 - i, x). drawRGB with
        // processAlpha true keeps each pixel's alpha.
        int bx = image.getWidth();
        int by = image.getHeight();
        int[] data = new int[bx];
        Image finalImage = Image.createImage(by, bx);
        Graphics finalImageGraphics = finalImage.getGraphics();
        for (int i = 0; i < by; i++) {
            image.getRGB(data, 0, bx, 0, i, bx, 1);
            finalImageGraphics.drawRGB(data, 0, 1, by - i - 1, 0, 1, bx, true);
        }
        return finalImage;
    }

    /**
     * Gives the x of an unturned map point after mode quarter turns: mode 0 keeps x, mode 1 gives
     * 235 - y, mode 2 gives 235 - x, mode 3 gives y, and other modes give 0. With mapY, mode 1 is
     * (x, y) -> (235 - y, x), and modes 2 and 3 equal it applied twice and three times: (100, 170)
     * gives (65, 100), (135, 65) and (170, 135).
     */
    private static int mapX(int x, int y, byte mode) {
        if (guardKey4 != GuardTable.keys[4]) return 0;
        int x2 = 0;
        switch (mode) {
            case 0:
                x2 = x;
                break;
            case 1:
                x2 = 240 - y - 5;
                break;
            case 2:
                x2 = 240 - x - 5;
                break;
            case 3:
                x2 = y;
                break;
        }

        return x2;
    }

    /**
     * The y counterpart of mapX: mode 1 gives x, mode 2 gives 235 - y, mode 3 gives 235 - x; at
     * mode 3 a point at x 0 ends up at y 235.
     */
    private static int mapY(int x, int y, byte mode) {
        if (guardKey7 != GuardTable.keys[7]) return 0;
        int y2 = 0;
        switch (mode) {
            case 0:
                y2 = y;
                break;
            case 1:
                y2 = x;
                break;
            case 2:
                y2 = 240 - y - 5;
                break;
            case 3:
                y2 = 240 - x - 5;
                break;
        }
        return y2;
    }

    // Splits the text at "/n" markers and at the given pixel width; returns the line count.
    private int wrapText(String text, int width) {
        if (guardKey2 != GuardTable.keys[2]) return 0;
        // Runs twice over the text: the first pass only counts lines to size wrappedLines, and the
        // second fills it using the same rules. lineEndOffsets then receives the running lengths.
        // After a break the index is set to 0 and the loop raises it back to 1. Right after a "/n"
        // break, the width test is skipped because the index is 0.
        int lineCount = 0;
        String word = text;

        for (int firstWordLength = 1; firstWordLength <= text.length(); firstWordLength++) {
            // A "/n" ending the current prefix closes the line before it: "ab/ncd" with a wide
            // limit yields "ab" and "cd", with lineEndOffsets {2, 4}.
            if (firstWordLength > 1 && text.substring(firstWordLength - 2, firstWordLength).equals("/n")) {
                lineCount++;
                text = text.substring(firstWordLength);
                firstWordLength = 0;
            }

            // When a prefix of length L is wider than width, the line is the first L - 1
            // characters and the next line starts with character L - 1.
            if ((firstWordLength != 0) && (smallFont.stringWidth(text.substring(0, firstWordLength)) > width)) {
                lineCount++;
                text = text.substring(firstWordLength - 1);
                firstWordLength = 0;
            }
        }
        // A non-empty remainder becomes the last line; empty text yields no lines.
        if (text.length() > 0) lineCount++;
        wrappedLines = new String[lineCount];

        int firstWordIndex = 0;

        for (int firstWordLength = 1; firstWordLength <= word.length(); firstWordLength++) {
            if (firstWordLength > 1 && word.substring(firstWordLength - 2, firstWordLength).equals("/n")) {
                String sub = word.substring(0, firstWordLength - 2);
                wrappedLines[firstWordIndex] = sub;
                word = word.substring(firstWordLength);
                firstWordLength = 0;
                firstWordIndex++;
            }

            if ((firstWordLength != 0) &&
                    (smallFont.stringWidth(word.substring(0, firstWordLength)) > width)) {
                String sub = word.substring(0, firstWordLength - 1);
                wrappedLines[firstWordIndex] = sub;
                word = word.substring(firstWordLength - 1);
                firstWordLength = 0;
                firstWordIndex++;
            }
        }
        if (text.length() > 0) wrappedLines[firstWordIndex] = word;

        lineEndOffsets = new int[lineCount];
        int accumulatedLength = 0;

        for (int i = 0; i < lineEndOffsets.length; i++) {
            accumulatedLength += wrappedLines[i].length();
            lineEndOffsets[i] = accumulatedLength;
        }
        return lineCount;
    }

    /**
     * Writes unlockedLevel as a byte, then musicOn as a boolean, into one record. If the store
     * exists, record 1 is overwritten; otherwise the store is created and the record added, and in
     * a new store the first added record gets id 1, the id loadProgress reads. Errors are ignored.
     */
    private void saveProgress() {
        if (guardKey7 != GuardTable.keys[7]) return;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);
            ds.writeByte(unlockedLevel);
            ds.writeBoolean(musicOn);
            byte[] b = bs.toByteArray();
            if (hasSaveRecord()) {
                RecordStore r = RecordStore.openRecordStore("Beijingn731", false);
                r.setRecord(1, b, 0, b.length);
                r.closeRecordStore();
            } else {
                RecordStore r = RecordStore.openRecordStore("Beijingn731", true);
                r.addRecord(b, 0, b.length);
                r.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the player's route in 0x7CB7BC after first dropping the newest complete segment if it
     * repeats an earlier one. A segment whose start equals its end (FIRE twice on the same point)
     * is not drawn; instead 2 is taken off routeLength. A waiting segment is shown as a blue line
     * from its start to the cursor.
     */
    private void drawRouteLines(Graphics g) {
        if (guardKey1 != GuardTable.keys[1]) return;
        int i;
        g.setColor(0x7CB7BC);
        if (routeLength > 1) {
            dropRepeatedSegment(routeLength / 2 - 1);
        }
        for (i = 0; i < routeLength / 2; i++) {
            // The +2 on both sides cancels, so this is plain equality of the segment's start and
            // end.
            if (((routeXs[(i << 1) + 1] + 2) == (routeXs[(i << 1) + 2] + 2)) && ((routeYs[(i << 1) + 1] + 2) == (routeYs[(i << 1) + 2] + 2))) {
                if (routeLength > 0) {
                    routeLength -= 2;
                } else {
                    routeLength = 0;
                }
            } else {
                short xs = routeXs[(i << 1) + 1];
                short ys = routeYs[(i << 1) + 1];
                short xe = routeXs[(i << 1) + 2];
                short ye = routeYs[(i << 1) + 2];

                // Nine lines at offsets of 1 to 3 pixels, (2, 2) three times, widen the segment to
                // about three pixels.
                g.drawLine(xs + 1, ys + 1, xe + 1, ye + 1);
                g.drawLine(xs + 2, ys + 2, xe + 2, ye + 2);
                g.drawLine(xs + 3, ys + 3, xe + 3, ye + 3);
                g.drawLine(xs + 2, ys + 1, xe + 2, ye + 1);
                g.drawLine(xs + 2, ys + 2, xe + 2, ye + 2);
                g.drawLine(xs + 2, ys + 3, xe + 2, ye + 3);
                g.drawLine(xs + 1, ys + 2, xe + 1, ye + 2);
                g.drawLine(xs + 2, ys + 2, xe + 2, ye + 2);
                g.drawLine(xs + 3, ys + 2, xe + 3, ye + 2);
            }
        }
        if (drawOverlay && routeStartPending) {
            g.setColor(0xff);
            // cursorX + 7 is the targeted point (cursorX + 5) plus the same 2 px offset used for
            // drawn segments.
            g.drawLine(routeXs[routeLength] + 2, routeYs[routeLength] + 2, cursorX + 7, cursorY + 7);
        }
    }

    // Drops the newest segment when it repeats an earlier one in either direction.
    private boolean dropRepeatedSegment(int k) {
        // k is the segment compared with segments 0 to k - 1; drawRouteLines passes routeLength /
        // 2 - 1, the last complete one. It returns true after dropping it: with routeLength 6, a
        // segment 2 equal to segment 0 reversed brings routeLength back to 4.
        for (int i = 0; i < k; i++) {
            if ((routeXs[(k << 1) + 1] == routeXs[(i << 1) + 1]) && (routeYs[(k << 1) + 1] == routeYs[(i << 1) + 1]) && (routeXs[(k << 1) + 2] == routeXs[(i << 1) + 2]) && (routeYs[(k << 1) + 2] == routeYs[(i << 1) + 2]) || (routeXs[(k << 1) + 1] == routeXs[(i << 1) + 2]) && (routeYs[(k << 1) + 1] == routeYs[(i << 1) + 2]) && (routeXs[(k << 1) + 2] == routeXs[(i << 1) + 1]) && (routeYs[(k << 1) + 2] == routeYs[(i << 1) + 1])) {
                routeLength -= 2;
                return true;
            }
        }
        return false;
    }
}
