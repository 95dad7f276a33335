/*
 * Drives the whole game as a state machine: runGame loops on `state` through splash and loading
 * (0), logo drop (2), loading screen (1), menu (3), a timed round (4) and high-score name entry
 * (5). Most states run their own inner loop that ticks the canvas, reads keys and calls refresh,
 * while paintScreen draws whichever `drawState` is current. The two sides share static fields
 * (score, time, camera and crosshair, the `cutSize` shake index, caret position), and `rComplete`
 * holds painting off until a state has set up what it draws. A small bytecode interpreter,
 * runScript, steps each Sprite's behaviour from a script that allocateScript and then loadScript
 * put in memory; it reads and writes sprite fields and the global `scriptFlags` bitmask. Moves
 * between states go through setState, which changes `state`, `drawState` and `rComplete` together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFlow {

    /**
     * Byte screen descriptions read by ScoreScreen.setScreen. ESCREEN_MENU opens the menu in state
     * 3 and ESCREEN_HI opens name entry in state 5.
     */
    public static final byte[] ESCREEN_MENU = {
        0, 99, 5, 3, 16, 0, 17, 2, 4};
    public static final byte[] ESCREEN_HI = {
        2, 60, 5};
    public static byte[] ESCREEN_SETTINGS = {
        0, 104, 3, 5, 11};
    public static final byte[] ESCREEN_HELP = {
        1, 60, 5, 1};
    public static final byte[] ESCREEN_ABOUT = {
        1, 60, 5, 15};
    /**
     * Not final because showPauseMenu overwrites element 4 before each use.
     */
    public static byte[] ESCREEN_PAUSE = {
        0, 104, 4, 12, 5, 4};
    /**
     * Canvas set at the start of runGame; the state loops tick and refresh it directly.
     */
    private static GameCanvas pCanvas;
    /**
     * running keeps the outer state loop alive, and updatePlayer clears it on key 22. inScreen
     * keeps the current state's inner loop alive. rComplete lets paintScreen draw; setState sets
     * it from its status argument.
     */
    public static boolean running,  inScreen,  rComplete;
    public static boolean stateDrawn;
    public static boolean paused;
    /**
     * Global bitmask shared by all sprite scripts through opcodes 0xec to 0xef. The round loop
     * reads bit 8 (0x100) as the penalty trigger and bits 13 to 17 (0x3e000) as the bonus set.
     */
    public static int scriptFlags;
    /**
     * state selects the runGame branch and drawState the paintScreen branch. They usually match,
     * but setState can change either one alone when the other argument is -1, as state 1 does.
     */
    public static int state,  drawState;
    /**
     * Loading progress. drawSplash turns it into a target bar length of loadPhase * 70 / 84, e.g.
     * 42 gives 35.
     */
    public static int loadPhase;
    /**
     * Grown by drawSplash during painting and polled by the spin loop in state 0 on the game
     * thread; volatile makes each new value visible to that loop.
     */
    private static volatile int barLength = 0;
    /**
     * cameraX is the horizontal scroll in 1/256-pixel units, since it is shifted right by 8
     * whenever it is combined with pixel values. px and py are the crosshair in screen pixels.
     * cutSize indexes cut for the shake offset, cutTime counts penalty frames, and time is the
     * round clock shown by drawTimer.
     */
    public static int cameraX,  px,  py,  cutSize,  cutTime,  bonusFlash,  fireDelay,  ammo,  time,  score;
    public static Image background,  logo,  imgLoading;
    public static Image imgSplash,  imgLogo;
    /**
     * Current and target logo y during the logo drop in state 2.
     */
    public static int LogoY,  tLogoY;
    /**
     * timeBonus is the last bonus added by opcode 0xfd. timeBonusTimer counts how long it stays
     * shown and is decremented inside drawTimer, so it counts painted frames.
     */
    public static int timeBonus,  timeBonusTimer;
    public static String cStatus = "";
    /**
     * Vertical shake offsets indexed by cutSize. The index counts down to 0, where the offset is
     * 0, and higher indices swing further: a shake started at 15 runs 19, 19, -15, 12, -9, 7 and
     * so on, settling to 0.
     */
    private static int[] cut = {
        0, -1, 1, -1, 2,
        -2, 3, -3, 4, -5,
        7, -9, 12, -15, 19,
        19
    };
    /**
     * Scratch values for the digit-drawing methods; nothing is kept in them between calls.
     */
    private static int timerX,  rIndex;
    /**
     * Sign of the number in drawNumber's current call.
     */
    private static boolean minus;
    /**
     * Crosshair velocity in pixels per frame, kept within -8..8 in steps of 2 by updatePlayer.
     */
    public static int pvx,  pvy;
    /**
     * Which directions were held this frame. They are reset at the start of each updatePlayer and
     * decide velocity decay and camera scrolling.
     */
    public static boolean lfIsOn,  rtIsOn,  ftIsOn,  bkIsOn;
    /**
     * Row 0..7 of the high-score table that received the last score; name entry edits that row.
     */
    private static int scoreRank;
    /**
     * namePos is the index of the character being edited, from -1 (none yet) up to 9. charPos is
     * the position inside the current keyset row. prevState is the last digit key pressed, or -1
     * after a commit or delete so that the next press starts a new character.
     */
    private static int namePos,  charPos,  prevState;
    /**
     * The pending multi-tap character; 0 means nothing is pending.
     */
    private static char tToken;
    /**
     * The name being typed; it is copied into highScoreNames[scoreRank] every frame.
     */
    private static StringBuffer name;
    /**
     * caseFlag picks the upper-case (0) or lower-case (1) keyset row. enterFlag counts the frames
     * at the start of name entry during which keys are ignored.
     */
    private static int caseFlag,  enterFlag;
    /**
     * Two rows per phone key, upper case then lower case, picked by (row << 1) + caseFlag.
     * Repeated presses of one key cycle through a row and wrap to its first character.
     */
    public static final char[][] keyset = {
        {
            '.', ',', '\'', '?', '!', '\"', '1', '-', '(', ')', '@', '/', ':', '_'}, {
            '.', ',', '\'', '?', '!', '\"', '1', '-', '(', ')', '@', '/', ':', '_'}, {
            'A', 'B', 'C', '2', '\u00c4', '\u00c6', '\u00c5', '\u00c0', '\u00c1', '\u00c2', '\u00c3', '\u00c7'}, {
            'a', 'b', 'c', '2', '\u00e4', '\u00e6', '\u00e5', '\u00e0', '\u00e1', '\u00e2', '\u00e3', '\u00e7'}, {
            'D', 'E', 'F', '3', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u00d0'}, {
            'd', 'e', 'f', '3', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '\u00f0'}, {
            'G', 'H', 'I', '4', '\u00cc', '\u00cd', '\u00ce', '\u00cf'}, {
            'g', 'h', 'i', '4', '\u00ec', '\u00ed', '\u00ee', '\u00ef'}, {
            'J', 'K', 'L', '5'}, {
            'j', 'k', 'l', '5'}, {
            'M', 'N', 'O', '6', '\u00d6', '\u00d8', '\u00d2', '\u00d3', '\u00d4', '\u00d5', '\u00d1'}, {
            'm', 'n', 'o', '6', '\u00f6', '\u00f8', '\u00f2', '\u00f3', '\u00f4', '\u00f5', '\u00f1'}, {
            'P', 'Q', 'R', 'S', '7', '\u00df'}, {
            'p', 'q', 'r', 's', '7', '\u00df'}, {
            'T', 'U', 'V', '8', '\u00d9', '\u00da', '\u00db', '\u00dc'}, {
            't', 'u', 'v', '8', '\u00f9', '\u00fa', '\u00fb', '\u00fc'}, {
            'W', 'X', 'Y', 'Z', '9', '\u00dd', '\u00de'}, {
            'w', 'x', 'y', 'z', '9', '\u00fd', '\u00fe'}, {
            'x', '0'}, {
            'x', '0'}
    };
    /**
     * Frames left in the multi-tap window. At 0 the pending character is committed; the initial -1
     * means no window has been opened.
     */
    private static int keyTimer;
    /**
     * Caret position in pixels. caretY stays 0 until the first name-entry update, and paintScreen
     * hides the caret while it is 0.
     */
    private static int caretX;
    private static int caretY;
    /**
     * Baseline y of the edited high-score row, centred on the screen.
     */
    private static int entryY;
    /**
     * Script bytecode for all symbols, packed end to end by loadScript into the 4096 bytes from
     * allocateScript.
     */
    private static byte[] iSc;
    /**
     * Start offset in iSc of each symbol, indexed by symbol number.
     */
    private static short[] Sym;
    /**
     * Symbols loaded so far and bytes used in iSc. allocateScript resets both, and later
     * loadScript calls append after them.
     */
    private static byte symCount;
    private static short scriptSize;
    /**
     * Cleared by the opcodes that end a run of runScript.
     */
    private static boolean scriptRunning;
    /**
     * Interpreter position: symNr is the symbol, curPos its start in iSc and symPos the offset
     * within it. Each instruction byte is read at curPos + symPos.
     */
    private static byte symNr;
    private static short symPos;
    private static short curPos;
    private static short sChar;
    /**
     * 16-bit script register. It is static, so a value left by one sprite's run is still there
     * when the next sprite's script runs.
     */
    private static short regValue;
    /**
     * Scratch bytes for readShort.
     */
    private static short hiByte;
    private static short loByte;
    /**
     * Eight values per blocker sprite: left, top, right and bottom of its main hit box, then the
     * same for its alternate box. spawnBlockers reads them in steps of 8, so the length must stay
     * a multiple of 8.
     */
    private static short[] monsterBlocks = {
        0, 182, 393, 191, 69, 175, 158, 181,
        99, 171, 117, 174, 118, 162, 154, 174,
        117, 148, 136, 161, 137, 155, 144, 161,
        287, 160, 308, 181, 314, 156, 339, 181,
        360, 156, 393, 181, 437, 162, 465, 181,
        471, 164, 485, 181, 437, 182, 486, 191
    };
    /**
     * Same layout as monsterBlocks, eight values per blocker. These sprites get a different depth
     * argument from spawnBlockers.
     */
    private static short[] specBlocks = {
        0, 0, 14, 57, 0, 91, 155, 124,
        0, 125, 895, 191, 15, 26, 27, 57,
        16, 83, 136, 90, 58, 0, 175, 34,
        113, 35, 121, 82, 156, 100, 492, 124,
        225, 65, 380, 99, 249, 49, 279, 64,
        313, 51, 393, 64, 336, 38, 347, 50,
        348, 31, 386, 50, 381, 65, 393, 83,
        429, 86, 458, 99, 596, 113, 641, 124,
        642, 100, 774, 124, 630, 0, 784, 42,
        681, 43, 741, 60, 707, 61, 719, 70,
        700, 70, 717, 99, 775, 93, 802, 124,
        803, 88, 895, 124,
        0, 0, 0, 0
    };
    /**
     * Loading-bar shape: four x values per pixel row give up to two horizontal spans relative to
     * the splash image's left edge, and -1 marks a missing span. drawSplash reads it backwards
     * from index 280, the last row.
     */
    private static short[] ind = {
        24, 68, 97, 141, 25, 69, 96, 140,
        26, 70, 95, 139, 27, 71, 94, 138,
        28, 72, 93, 137, 30, 73, 92, 135,
        31, 74, 91, 134, 32, 75, 90, 133,
        33, 76, 89, 132, 35, 77, 88, 130,
        36, 78, 87, 129, 37, 79, 86, 128,
        38, 80, 85, 127, 39, 81, 84, 126,
        41, 124, -1, -1, 42, 123, -1, -1,
        43, 122, -1, -1, 44, 121, -1, -1,
        45, 120, -1, -1, 46, 119, -1, -1,
        48, 118, -1, -1, 49, 116, -1, -1,
        50, 115, -1, -1, 51, 113, -1, -1,
        53, 112, -1, -1, 54, 111, -1, -1,
        55, 110, -1, -1, 56, 108, -1, -1,
        58, 107, -1, -1, 58, 107, -1, -1,
        56, 109, -1, -1, 55, 110, -1, -1,
        54, 111, -1, -1, 52, 112, -1, -1,
        51, 114, -1, -1, 50, 115, -1, -1,
        49, 116, -1, -1, 47, 118, -1, -1,
        46, 119, -1, -1, 45, 120, -1, -1,
        43, 122, -1, -1, 42, 123, -1, -1,
        41, 124, -1, -1, 39, 126, -1, -1,
        38, 127, -1, -1, 37, 81, 84, 128,
        35, 80, 85, 129, 34, 79, 86, 131,
        33, 78, 87, 132, 32, 77, 88, 133,
        30, 76, 89, 135, 29, 75, 90, 136,
        28, 74, 91, 137, 26, 73, 92, 138,
        25, 72, 93, 140, 24, 71, 94, 141,
        23, 70, 95, 142, 21, 69, 96, 144,
        20, 68, 97, 145, 19, 67, 98, 146,
        18, 66, 99, 147, 16, 65, 100, 149,
        15, 64, 101, 150, 14, 63, 102, 151,
        12, 62, 103, 153, 11, 61, 104, 154,
        10, 60, 105, 155,
        -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1
    };

    /**
     * Runs the game on the calling thread until running is cleared, then stops painting and shuts
     * audio down. Each case finishes by choosing the next state with setState; the outer loop then
     * runs that case.
     */
    public static void runGame() {
        pCanvas = MoorhuhnX.canvas;
        running = true;
        // Starts in state 0 with drawState 0 and painting off until the splash image is ready.
        setState(0, 0, false);
        while (running) {
            switch (state) {
                case 0:
                    try {
                        imgSplash = Image.createImage("/x.png");
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                    // Painting may start now: drawState 0 draws a white screen and the splash with
                    // its bar.
                    rComplete = true;
                    loadPhase = 0;

                    // Runs the canvas on its own maximum-priority thread, so it keeps running
                    // while the blocking loads below happen here.
                    Thread t = new Thread(pCanvas);
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.start();
                    {
                        cStatus = "System init";
                        // Loading order: stored scores, then a fresh script buffer (allocateScript
                        // must come before loadScript), then media. The loadPhase steps between
                        // them raise the bar target.
                        ScoreScreen.loadAll();
                        {
                            cStatus = "script init";
                            allocateScript();
                            loadPhase++;
                            loadScript("moorhen.scr");
                            loadPhase++;
                            cStatus = "media init";
                            Assets.loadMedia();
                            // The spin below ends only when barLength passes 68. barLength grows
                            // in steps of 2 from 0, so it needs a target of at least 69, which
                            // means loadPhase of at least 83 (83 * 70 / 84 = 69).
                            System.out.println("waiting...");
                            // wait until the splash progress bar has been drawn to the end
                            while (barLength <= 68) {
                            }
                        }
                        // Moves on to the logo drop, then clears the canvas's running flag and
                        // waits for its thread to end, since from state 2 on this thread calls
                        // tick and refresh itself.
                        setState(2, 2, false);
                        pCanvas.running = false;
                        while (t.isAlive()) {
                        }
                        t = null;
                    }
                    break;

                case 1:
                    {
                        // Loading screen: shows imgLoading centred until pCanvas.frameTime reaches
                        // 2000 ms past entry by the system clock. setState here changes only
                        // drawState and turns painting on.
                        long tm = System.currentTimeMillis() + 2000;
                        setState(-1, 1, true);
                        while (pCanvas.frameTime < tm) {
                            pCanvas.tick();
                            pCanvas.refresh();
                        }
                        // Then on to the menu, dropping the loading image and asking for a
                        // collection.
                        setState(3, 3, false);
                        imgLoading = null;
                        System.gc();
                    }
                    break;

                case 2:
                    {
                        // Logo drop: the logo starts just above the screen and falls 16 pixels per
                        // frame towards y 28 for 3000 ms.
                        long tm = System.currentTimeMillis() + 3000;
                        LogoY = -imgLogo.getHeight();
                        tLogoY = 28;
                        rComplete = true;
                        while (pCanvas.frameTime < tm) {
                            if (LogoY < tLogoY) {
                                LogoY += 16;
                            }
                            if (LogoY > tLogoY) {
                                // Overshooting the target starts a shake from the end of cut. For
                                // example, a 40-pixel logo goes -40, -24, -8, 8, 24, 40 and is
                                // clamped on the 40 step. A logo that lands exactly on 28 gets no
                                // shake.
                                cutSize = cut.length - 1;
                                LogoY = tLogoY;
                            }
                            // The shake moves one step per frame, and its first step comes in the
                            // same frame it starts.
                            if (cutSize > 0) {
                                cutSize--;
                            }
                            pCanvas.tick();
                            pCanvas.refresh();
                        }
                        // Next is the loading screen (state 1); the splash and logo images are no
                        // longer needed.
                        setState(1, 1, false);
                        imgSplash = null;
                        imgLogo = null;
                    }
                    break;

                case 3:
                    // Menu: the background and logo are loaded only when null, so they are kept
                    // for later menu visits and for name entry, which also draws background. Load
                    // errors are ignored.
                    Assets.resetAudio();
                    try {
                        if (background == null) {
                            byte q[] = ScoreScreen.readBinary("menu.png");
                            background = Image.createImage(q, 0, q.length);
                            q = null;
                        }
                        if (logo == null) {
                            byte q[] = ScoreScreen.readBinary("logo.png");
                            logo = Image.createImage(q, 0, q.length);
                            q = null;
                        }
                    } catch (Exception e) {
                    }
                    ScoreScreen.reset();
                    ScoreScreen.setScreen(ESCREEN_MENU, true, null, 0);
                    inScreen = true;
                    rComplete = true;
                    Assets.playSound(0);
                    // Work runs only while the canvas is in the foreground; otherwise the loop
                    // just polls. One of these calls must clear inScreen to leave the menu.
                    while (inScreen) {
                        if (GameCanvas.foreground) {
                            pCanvas.tick();
                            pCanvas.updateKeys();
                            ScoreScreen.handleInput();
                            Assets.updateAudio();
                            pCanvas.refresh();
                        }
                    }
                    // Leaving the menu always sets up a new round; running decides whether the
                    // outer loop carries on.
                    setState(4, 4, false);
                    Assets.resetAudio();
                    break;

                case 4:
                    // Builds the round's sprite list after clearing sprite state: a default sprite
                    // of each listed number, extra ones of 0 and 14 with explicit arguments, four
                    // each of 35 to 37 and 39 to 41, and then the blocker sprites.
                    Sprite.resetStatics();
                    Assets.resetAudio();
                    Sprite.spawnDefault(0);
                    Sprite.spawn(0, (short) 80, (short) 0, 80 << 11);
                    Sprite.spawn(0, (short) 160, (short) 0, 80 << 11);
                    Sprite.spawn(0, (short) 240, (short) 0, 80 << 11);
                    Sprite.spawn(0, (short) 320, (short) 0, 80 << 11);
                    Sprite.spawn(0, (short) 400, (short) 0, 80 << 11);
                    Sprite.spawn(0, (short) 480, (short) 0, 80 << 11);
                    Sprite.spawn(0, (short) 560, (short) 0, 80 << 11);
                    Sprite.spawnDefault(3);
                    Sprite.spawnDefault(4);
                    Sprite.spawnDefault(5);
                    Sprite.spawnDefault(6);
                    Sprite.spawnDefault(7);
                    Sprite.spawnDefault(8);
                    Sprite.spawnDefault(9);
                    Sprite.spawnDefault(10);
                    Sprite.spawnDefault(11);
                    Sprite.spawnDefault(12);
                    Sprite.spawnDefault(14);
                    Sprite.spawn(14, (short) -105, (short) -5, 112 << 11);
                    Sprite.spawn(14, (short) 650, (short) 0, 112 << 11);
                    Sprite.spawnDefault(15);
                    Sprite.spawnDefault(16);
                    Sprite.spawnDefault(17);
                    Sprite.spawnDefault(18);
                    Sprite.spawnDefault(19);
                    Sprite.spawnDefault(20);
                    Sprite.spawnDefault(21);
                    Sprite.spawnDefault(22);
                    for (int i = 0; i < 4; i++) {
                        Sprite.spawnDefault(35);
                        Sprite.spawnDefault(36);
                        Sprite.spawnDefault(37);
                    }
                    for (int i = 0; i < 4; i++) {
                        Sprite.spawnDefault(39);
                        Sprite.spawnDefault(40);
                        Sprite.spawnDefault(41);
                    }
                    Sprite.spawnDefault(49);
                    Sprite.spawnDefault(50);
                    Sprite.spawnDefault(52);
                    Sprite.spawnDefault(53);
                    Sprite.spawnDefault(54);
                    Sprite.spawnDefault(55);
                    Sprite.spawnDefault(56);
                    Sprite.spawnDefault(57);
                    Sprite.spawnDefault(66);
                    spawnBlockers();
                    // Round reset: a full magazine of 8 (the value reload restores), 90 time
                    // units, camera at its left limit -108544 (the bound updatePlayer clamps to)
                    // and the crosshair at x 88, the middle of the 176-pixel width.
                    paused = false;
                    timeBonusTimer = 0;
                    timeBonus = 0;
                    scriptFlags = 0;
                    fireDelay = 3;
                    ammo = 8;
                    cutSize = 0;
                    cutTime = 0;
                    bonusFlash = 0;
                    score = 0;
                    time = 90;
                    pvx = 0;
                    pvy = 0;
                    cameraX = -108544;
                    px = 88;
                    py = 96;
                    inScreen = true;
                    // Keeps state 4 with painting off; each frame sets rComplete again just before
                    // refresh.
                    setState(4, 4, false);
                    Assets.resetAudio();
                    while (inScreen) {
                        // The round ends only when time is exactly -1; drawTimer shows any
                        // negative value as 0.
                        if (time == -1) {
                            inScreen = false;
                            continue;
                        }
                        if (GameCanvas.foreground) {
                            pCanvas.updateKeys();
                            // While paused only keys and the pause screen's input run; tick,
                            // sprites, player, audio, shake and penalty timers are frozen.
                            if (!paused) {

                                pCanvas.tick();

                                Assets.updateAudio();
                                Sprite.updateAll();
                                updatePlayer();
                                // all five bonus bits set: clear them and award the bonus
                                if ((scriptFlags & 0x3e000) == 0x3e000) {
                                    // 0x3e000 covers bits 13 to 17. Bit 15 (0x8000) is set again
                                    // right after the clear, so the next award needs the other
                                    // four bits set again while bit 15 stays set.
                                    scriptFlags &= ~0x3e000;
                                    scriptFlags |= 0x8000;
                                    bonusFlash = 12;
                                    score += 250;
                                }
                                if (cutSize > 0) {
                                    cutSize--;
                                }
                                // A penalty can only start when no penalty window is running.
                                if (cutTime == 0) {
                                    if ((scriptFlags & 0x100) != 0 && cutSize == 0) {
                                        Assets.playSound(4);
                                        // Penalty: starts a shake at cut[13] (cut.length - 3),
                                        // blocks further penalties for 50 frames and takes 50
                                        // points, never going below 0. It also waits until the
                                        // previous shake has fully decayed.
                                        cutSize = cut.length - 3;
                                        cutTime = 50;
                                        score -= 50;
                                        if (score < 0) {
                                            score = 0;
                                        }
                                    }
                                    // The bonus banner counts down only outside penalty windows
                                    // and while no time bonus is shown.
                                    if (bonusFlash > 0 && timeBonusTimer == 0) {
                                        bonusFlash--;
                                    }
                                } else {
                                    // When the window ends, bit 8 is cleared, so a penalty flag
                                    // raised again during the window is dropped, not queued.
                                    cutTime--;
                                    if (cutTime == 0) {
                                        scriptFlags &= ~0x100;
                                    }
                                }
                            } else {
                                ScoreScreen.handleInput();
                            }
                            rComplete = true;
                            pCanvas.refresh();
                        }
                    }
                    // Round over: the sprite list is emptied and audio silenced before the score
                    // is ranked.
                    Sprite.clearList();
                    Assets.resetAudio();
                    // Insertion into the descending 8-entry table: walking up from the bottom,
                    // each entry the new score meets or beats moves down one place. Equal scores
                    // therefore rank below the new one.
                    if (score > ScoreScreen.highScores[7]) {
                        scoreRank = 7;
                        while (scoreRank >= 0 && score >= ScoreScreen.highScores[scoreRank]) {
                            if (scoreRank != 0) {
                                ScoreScreen.highScores[scoreRank] = ScoreScreen.highScores[scoreRank - 1];
                                ScoreScreen.highScoreNames[scoreRank] = ScoreScreen.highScoreNames[scoreRank - 1];
                            }
                            scoreRank--;
                        }
                        // The loop stops one row above the slot. With scores
                        // 500,400,300,200,100,90,80,70 and a score of 250, rows 3 to 6 shift down,
                        // the loop stops at row 2 (300 > 250), and 250 goes into row 3.
                        scoreRank++;
                        ScoreScreen.highScores[scoreRank] = (short) score;
                        // A one-space placeholder name, replaced as letters are typed.
                        ScoreScreen.highScoreNames[scoreRank] = " ";
                        setState(5, 5, false);
                    } else {
                        setState(3, 3, false);
                    }
                    break;

                case 5:
                    // Name entry starts with no character position, no pending key and upper case.
                    keyTimer = -1;
                    charPos = -1;
                    namePos = -1;
                    tToken = ' ';
                    prevState = -1;
                    name = new StringBuffer("");
                    caseFlag = 0;
                    caretX = 0;
                    caretY = 0;
                    // Vertical centre of the 204-pixel screen for one line of the large font.
                    entryY = (204 - ScoreScreen.largeFont.getHeight()) >> 1;
                    ScoreScreen.reset();
                    ScoreScreen.setScreen(ESCREEN_HI, true, ScoreScreen.strings[16], 16);
                    // If the new row is below the visible rows, topIndex grows by rank -
                    // visibleRows + 1 so the row becomes visible at the bottom. For example, 5
                    // visible rows and rank 6 add 2.
                    if (scoreRank >= ScoreScreen.visibleRows) {
                        ScoreScreen.topIndex += scoreRank - ScoreScreen.visibleRows + 1;
                        ScoreScreen.cursor = ScoreScreen.topIndex;
                    }
                    inScreen = true;
                    rComplete = true;
                    // Key input is ignored for the first 10 frames of name entry.
                    enterFlag = 10;
                    while (inScreen) {
                        if (GameCanvas.foreground) {
                            pCanvas.tick();
                            pCanvas.updateKeys();
                            if (enterFlag != 0) {
                                enterFlag--;
                            } else {
                                updateNameEntry();
                            }
                            pCanvas.refresh();
                        }
                    }
                    // Stores the table with the new name, then returns to the menu.
                    ScoreScreen.saveRecords();
                    setState(3, 3, false);
                    break;
            }
        }
        // Painting is stopped before audio shuts down.
        rComplete = false;
        Assets.shutdownAudio();
    }

    /**
     * Draws one frame for drawState. It returns at once until rComplete is set, so a state's
     * images and positions are never drawn before its setup has finished.
     */
    public static void paintScreen(Graphics g) {
        if (!rComplete) {
            return;
        }
        switch (drawState) {
            case 0:
                // Splash and loading bar on white; the clip is applied again afterwards because
                // drawSplash changes colour and draws across it.
                GameCanvas.applyClip(g);
                g.setColor(0xffFFFFFF);
                g.fillRect(0, 0, 176, 204);
                drawSplash(g);
                GameCanvas.applyClip(g);
                break;

            case 1:
                g.setColor(0xffFFFFFF);
                g.fillRect(0, 0, 176, 204);
                // Centres the loading image on the 176 x 204 screen.
                g.drawImage(imgLoading, (176 - imgLoading.getWidth()) >> 1, (204 - imgLoading.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                GameCanvas.applyClip(g);
                g.setColor(0xffFFFFFF);
                g.fillRect(0, 0, 176, 204);
                // Logo drop: the logo is centred horizontally, at LogoY plus the current shake
                // offset, above the splash.
                g.drawImage(imgLogo, (176 - imgLogo.getWidth()) >> 1, LogoY + cut[cutSize], Graphics.TOP | Graphics.LEFT);
                g.setColor(0xff000000);

                drawSplash(g);
                break;

            case 3:
                // Tiles the quarter-size background four times with the Sprite transforms none
                // (0), mirror (2), mirror rotated 180 (1) and rotate 180 (3). The result is a
                // symmetric full-screen image from one corner piece.
                g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 2, background.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 1, 0, background.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 3, background.getWidth(), background.getHeight(), Graphics.TOP | Graphics.LEFT);

                // The logo is drawn only on screen type 0.
                if (ScoreScreen.screenType == 0) {
                    g.drawImage(logo, ((176 - logo.getWidth()) >> 1) + 1, 55, Graphics.TOP | Graphics.LEFT);
                }

                ScoreScreen.paint(g);
                break;

            case 4:
                {
                    if (!stateDrawn) {
                    }
                    GameCanvas.applyClip(g);
                    g.setColor(0xff000000);
                    g.fillRect(0, 0, 176, 208);
                    // Sprites are drawn 6 pixels lower plus the shake offset.
                    Sprite.drawAll(g, 0, 6 + cut[cutSize]);

                    GameCanvas.applyClip(g);
                    drawTimer(g, time);
                    // Score digits, right-aligned at x 173. The returned left edge lets the
                    // penalty sit just left of them.
                    int x = drawNumber(g, score, 397, 173, 3, true);
                    // A penalty shows -50 during the first 20 of its 50 frames (cutTime 50 down to
                    // 31).
                    if (cutTime > 30) {
                        drawNumber(g, -50, 397, x - 10, 3, true);
                    } else if ((bonusFlash > 7 || (bonusFlash & 0x1) == 1) && timeBonusTimer == 0) {
                        drawNumber(g, 250, 397, 173, 26, true);
                    }
                    // One ammo icon per round left, laid right to left from the bottom-right
                    // corner with a 3-pixel margin.
                    int ammoX = 176 - Assets.frameWidth(409) - 3;
                    int ammoY = 204 - Assets.frameHeight(409) - 3;
                    for (int i = 0; i < ammo; i++) {
                        Assets.drawFrame(g, 409, ammoX, ammoY);
                        ammoX -= Assets.frameWidth(409);
                    }
                    if (!paused) {
                        // The crosshair is drawn 15 pixels up and left of px, py, and shakes
                        // opposite to the sprites because cut is subtracted here.
                        Assets.drawFrame(g, 396, px - 15, py - 15 + 6 - cut[cutSize]);
                    }
                    GameCanvas.applyClip(g);
                    // The pause screen is drawn over the round only while paused.
                    if (paused) {
                        ScoreScreen.paint(g);
                    }
                }
                break;

            case 5:
                g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 2, background.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 1, 0, background.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 3, background.getWidth(), background.getHeight(), Graphics.TOP | Graphics.LEFT);

                // Shows which case the next letter will use.
                ScoreScreen.drawOutlinedString(g, (caseFlag == 0) ? "ABC" : "abc", 0xFF945908, 0xFFF7EBDE, 4, 4, ScoreScreen.smallFont);
                ScoreScreen.drawStringRight(g, ScoreScreen.strings[19], 0xFF945908, 0xFFF7EBDE, 172, 204 - ScoreScreen.smallFont.getHeight(), ScoreScreen.smallFont);

                if (namePos >= 0) {
                    // Shown once a character position exists (namePos >= 0).
                    ScoreScreen.drawOutlinedString(g, ScoreScreen.strings[18], 0xFF945908, 0xFFF7EBDE, 4, 204 - ScoreScreen.smallFont.getHeight(), ScoreScreen.smallFont);
                }
                // Rank number right-aligned and name left-aligned at x 23, with the score
                // right-aligned at x 167, all on the entry line.
                ScoreScreen.drawStringRight(g, (scoreRank + 1) + ".", 0xFF945908, 0xFFF7EBDE, 23, entryY, ScoreScreen.largeFont);
                ScoreScreen.drawOutlinedString(g, ScoreScreen.highScoreNames[scoreRank], 0xFF945908, 0xFFF7EBDE, 23, entryY, ScoreScreen.largeFont);

                ScoreScreen.drawStringRight(g, " " + ScoreScreen.highScores[scoreRank], 0xFF945908, 0xFFF7EBDE, 167, entryY, ScoreScreen.largeFont);

                // The caret blinks on even ticks, but only after the start delay, once caretY is
                // set and while no multi-tap character is pending.
                if (enterFlag == 0 && caretY != 0 && keyTimer <= 0 && (GameCanvas.totalTicks & 1) == 0) {
                    g.setColor(0xFF945908);
                    g.fillRect(caretX, caretY, 3, ScoreScreen.largeFont.getHeight());
                    g.setColor(0xFFF7EBDE);
                    g.drawLine(caretX + 1, caretY, caretX + 1, caretY + (ScoreScreen.largeFont.getHeight() - 2));
                }
                break;
        }
    }

    /**
     * Draws the splash image centred, shaken by cut[cutSize], and grows the loading bar by 2 lines
     * per paint towards the loadPhase target. The bar is built bottom-up from ind, one pixel row
     * per line.
     */
    private static void drawSplash(Graphics g) {
        int target = loadPhase * 70 / 84;
        if (barLength < target) {
            barLength += 2;
        }

        if (imgSplash != null) {
            // y starts 82 pixels below the image top, which is the bar's bottom row, and moves up
            // one pixel per line.
            int y = ((204 - imgSplash.getHeight()) >> 1) + 82 + cut[cutSize];
            int x = (176 - imgSplash.getWidth()) >> 1;
            int row = 280;
            g.drawImage(imgSplash, x, ((204 - imgSplash.getHeight()) >> 1) + cut[cutSize], Graphics.TOP | Graphics.LEFT);
            // Draws barLength + 6 lines, from i = barLength down to -5.
            for (int i = barLength; i >= -5; i--) {
                if (i >= 0) {
                    g.setColor(0xff000000);
                } else {
                    // The five topmost lines fade from dark to white: i = -1 gives 0x333333 and i
                    // = -5 gives 0xFFFFFF (5 * 0x33 = 0xFF).
                    g.setColor(0xff000000 | (-i * 0x333333));
                }

                // The first four rows read (280 down to 268) are all -1 and draw nothing. Once row
                // drops below zero the array read throws, and the empty catch skips that line.
                try {
                    if (ind[row] != -1) {
                        g.drawLine(ind[row] + x, y, ind[row + 1] + x, y);
                    }
                    if (ind[row + 2] != -1) {
                        g.drawLine(ind[row + 2] + x, y, ind[row + 3] + x, y);
                    }
                } catch (Exception e) {
                }
                y--;
                row -= 4;
            }
        }
    }

    /**
     * Draws the round clock as minutes, a separator frame and two second digits, with frame 397 as
     * digit 0. The minutes digit is 1 (frame 398) from 60 up, otherwise 0. For example, t = 90
     * shows 1, then 3 and 0.
     */
    private static void drawTimer(Graphics g, int t) {
        if (t < 0) {
            t = 0;
        }
        rIndex = (t >= 60) ? 398 : 397;
        timerX = 3;
        Assets.drawFrame(g, rIndex, timerX, 3);
        timerX += Assets.frameWidth(rIndex) + 1;
        Assets.drawFrame(g, 407, 19, 11);
        timerX += Assets.frameWidth(407) + 1;
        rIndex = (t % 60) / 10 + 397;
        Assets.drawFrame(g, rIndex, timerX, 3);
        timerX += Assets.frameWidth(rIndex) + 1;
        rIndex = (t % 60) % 10 + 397;
        Assets.drawFrame(g, rIndex, timerX, 3);

        // Time bonus: frame 422 then the bonus digits at x 60, with the tens digit only when
        // nonzero. It is steady while the timer is above 3, then drawn only on even values. For
        // example, timeBonus 15 shows 1 then 5.
        if (timeBonusTimer > 0) {
            timeBonusTimer--;
            if (timeBonusTimer > 3 || (timeBonusTimer & 0x1) == 0) {
                timerX = 60;
                Assets.drawFrame(g, 422, timerX, 9);
                timerX += Assets.frameWidth(422) + 1;
                if ((timeBonus / 10) != 0) {
                    rIndex = (timeBonus / 10) + 397;
                    Assets.drawFrame(g, rIndex, timerX, 3);
                    timerX += Assets.frameWidth(rIndex) + 1;
                }
                rIndex = (timeBonus % 10) + 397;
                Assets.drawFrame(g, rIndex, timerX, 3);
            }
        }
    }

    /**
     * Draws nbr right-aligned so its last pixel ends at x. Digits go from the least significant
     * leftwards, each frame followed by a 1-pixel gap, and index is the frame of digit 0. Returns
     * the new left edge; with draw false, x comes back unchanged.
     */
    public static int drawNumber(Graphics g, int nbr, int index, int x, int y, boolean draw) {
        if (draw) {
            if (nbr < 0) {
                minus = true;
                nbr = -nbr;
            } else {
                minus = false;
            }
            // The do-while draws a single 0 for nbr 0. For 1234 the order is 4, 3, 2, 1, each
            // placed left of the last.
            do {
                rIndex = (nbr % 10) + index;
                x -= Assets.frameWidth(rIndex) + 1;
                Assets.drawFrame(g, rIndex, x, y);
                nbr /= 10;
            } while (nbr != 0);
            // The minus sign is frame index + 11, placed left of the digits and vertically centred
            // on the last digit drawn.
            if (minus) {
                x -= Assets.frameWidth(index + 11) + 1;
                Assets.drawFrame(g, index + 11, x, y + ((Assets.frameHeight(rIndex) >> 1) - (Assets.frameHeight(index + 11) >> 1)));
            }
        }
        return x;
    }

    /**
     * Width drawNumber would use for nbr, including the 1-pixel gap after each frame and the minus
     * sign for negatives. For example, 50 gives the widths of frames index + 5 and index + 0, plus
     * 2.
     */
    public static int measureNumber(int nbr, int index) {
        int w = 0;
        if (nbr < 0) {
            w += Assets.frameWidth(index + 11) + 1;
            nbr = -nbr;
        }
        do {
            rIndex = (nbr % 10) + index;
            w += Assets.frameWidth(rIndex) + 1;
            nbr /= 10;
        } while (nbr != 0);
        return w;
    }

    /**
     * Moves the crosshair from held keys, handles fire, reload, pause and quit, and scrolls the
     * camera. It runs once per unpaused round frame.
     */
    private static void updatePlayer() {
        rtIsOn = lfIsOn = ftIsOn = bkIsOn = false;
        // Fire needs fireDelay at 0, so shots are at least 4 frames apart.
        if (fireDelay > 0) {
            fireDelay--;
        }
        // Each held direction adds 2 to the velocity on its axis, up to 8. Holding both keys of an
        // axis cancels out.
        if (GameCanvas.anyHeld(GameCanvas.upKeys)) {
            if (pvy > -8) {
                pvy -= 2;
            }
            ftIsOn = true;
        }
        if (GameCanvas.anyHeld(GameCanvas.downKeys)) {
            if (pvy < 8) {
                pvy += 2;
            }
            bkIsOn = true;
        }
        if (GameCanvas.anyHeld(GameCanvas.leftKeys)) {
            if (pvx > -8) {
                pvx -= 2;
            }
            lfIsOn = true;
        }
        if (GameCanvas.anyHeld(GameCanvas.rightKeys)) {
            if (pvx < 8) {
                pvx += 2;
            }
            rtIsOn = true;
        }
        // Firing with ammo plays sound 1, tests a hit at the crosshair through Sprite.handleTouch
        // and uses a round. With an empty magazine it plays sound 2, on the same 4-frame delay.
        if (GameCanvas.anyJustPressed(GameCanvas.fireKeys)) {

            System.out.println(Integer.toHexString(scriptFlags & 0x3e000));
            if (ammo > 0 && fireDelay == 0) {
                Assets.playSound(1);
                Sprite.handleTouch(px, py);
                ammo--;
                fireDelay = 4;
            } else if (ammo == 0 && fireDelay == 0) {
                fireDelay = 4;
                Assets.playSound(2);
            }
        }
        // Key 12 held opens the pause menu; the round loop then stops calling this method until
        // the pause ends.
        if (GameCanvas.isHeld(12)) {
            showPauseMenu();
        }
        // Reload refills to 8, and only when at least one round is spent.
        if (GameCanvas.anyJustPressed(GameCanvas.reloadKeys) && ammo != 8) {
            Assets.playSound(3);
            ammo = 8;
        }
        // Key 22 held ends both the round and the outer state loop.
        if (GameCanvas.isHeld(22)) {
            inScreen = false;
            running = false;
        }
        // With no key on an axis, velocity steps back towards 0 by 2 per frame, so full speed
        // takes 4 frames to stop.
        if (!lfIsOn && !rtIsOn) {
            if (pvx > 0) {
                pvx -= 2;
            }
            if (pvx < 0) {
                pvx += 2;
            }
        }
        if (!ftIsOn && !bkIsOn) {
            if (pvy > 0) {
                pvy -= 2;
            }
            if (pvy < 0) {
                pvy += 2;
            }
        }
        px += pvx;
        py += pvy;
        if (pvx != 0 || pvy != 0) {
            // At full speed on either axis the crosshair also moves by Sprite.aimOffsetX and
            // aimOffsetY.
            if (Math.abs(pvx) >= 8 || Math.abs(pvy) >= 8) {
                px += Sprite.aimOffsetX;
                py += Sprite.aimOffsetY;
            }
        }
        // Horizontal position is clamped to 0..176 and stops there; vertical position wraps from
        // below 192 to 0 and from above 0 to 192.
        if (px > 176) {
            px = 176;
            pvx = 0;
        }
        if (px < 0) {
            px = 0;
            pvx = 0;
        }
        if (py > 192) {
            py = 0;
        }
        if (py < 0) {
            py = 192;
        }
        // scroll the camera while pushing against the left or right edge
        if (px < 22 && lfIsOn) {
            // Scroll speed grows with depth into the 22-pixel edge band: px 10 on the left scrolls
            // by (22 - 10) << 7 = 1536, which is 6 pixels. The camera stays within -108544..47104,
            // i.e. -424..184 pixels.
            cameraX -= (22 - px) << 7;
            if (cameraX < -108544) {
                cameraX = -108544;
            }
        } else if (px > 154 && rtIsOn) {
            cameraX += (22 - (176 - px)) << 7;
            if (cameraX > 47104) {
                cameraX = 47104;
            }
        }
    }

    /**
     * Pauses the round and shows the pause screen. Element 4 of ESCREEN_PAUSE is taken from
     * ScoreScreen.musicOn each time, so the shared array follows that setting.
     */
    public static void showPauseMenu() {
        paused = true;

        ESCREEN_PAUSE[4] = (byte) (5 + ScoreScreen.musicOn);
        ScoreScreen.setScreen(ESCREEN_PAUSE, true, null, 0);
    }

    /**
     * Sets drawState from state1 and state from state0, leaving either unchanged when its argument
     * is -1. It always sets rComplete to status and clears stateDrawn.
     */
    private static void setState(int state0, int state1, boolean status) {
        if (state1 != -1) {
            drawState = state1;
        }
        if (state0 != -1) {
            state = state0;
        }
        rComplete = status;
        stateDrawn = false;
    }

    /**
     * One frame of multi-tap name entry. It expires the key window, reads digit keys, handles
     * delete, case toggle and finish, then writes the pending character into name and into the
     * high-score row that paintScreen shows.
     */
    private static void updateNameEntry() {
        if (keyTimer > 0) {
            keyTimer--;
            // When the window runs out, the pending character is committed and case switches to
            // lower, so letters after the first start in lower case.
            if (keyTimer == 0) {
                tToken = 0;
                caseFlag = 1;
            }
        }
        // Keys 1 to 9 use keyset row pairs 0 to 8, and key 0 uses pair 9 (rows 18 and 19).
        handleKey(1, 0);
        handleKey(2, 1);
        handleKey(3, 2);
        handleKey(4, 3);
        handleKey(5, 4);
        handleKey(6, 5);
        handleKey(7, 6);
        handleKey(8, 7);
        handleKey(9, 8);
        handleKey(0, 9);
        // Keys 20 or 12 delete the character at namePos and step back one position. A pending
        // character is cancelled first. prevState is reset so the next key starts a new character.
        if ((GameCanvas.isJustPressed(20) || GameCanvas.isJustPressed(12)) && namePos != -1) {
            if (tToken == 0) {
                if (namePos < name.length()) {
                    name.deleteCharAt(namePos);
                }
                namePos--;
                prevState = -1;
            } else {
                tToken = 0;
                prevState = -1;
                if (namePos < name.length()) {
                    name.deleteCharAt(namePos);
                }
                namePos--;
            }
        }
        // The caret follows the typed text; from namePos 9 on, only the first 9 characters are
        // measured.
        if (namePos < 9) {
            caretX = 24 + ScoreScreen.largeFont.stringWidth(name.toString());
        } else {
            caretX = 24 + ScoreScreen.largeFont.stringWidth(name.toString().substring(0, 9));
        }
        caretY = entryY;
        // Key 11 toggles case for the next key press.
        if (GameCanvas.isJustPressed(11)) {
            caseFlag = 1 - caseFlag;
        }

        // Keys 19, 14 or 13 end name entry; runGame then saves the table.
        if (GameCanvas.isJustPressed(19) ||
                GameCanvas.isJustPressed(14) ||
                GameCanvas.isJustPressed(13)) {
            inScreen = false;
        }


        // The pending character overwrites the character at namePos, or is appended when namePos
        // is at the end.
        if (namePos != -1 && tToken != 0) {
            if (name.length() > namePos) {
                name.deleteCharAt(namePos);
                name.insert(namePos, tToken);
            } else {
                name.append(tToken);
            }
        }
        ScoreScreen.highScoreNames[scoreRank] = name.toString();

    }

    /**
     * Handles one digit key: key is its code and state its row pair in keyset. A repeat within the
     * window cycles the pending character; a new key or a repeat after the window opens the next
     * position. Either way the window restarts at 10 frames.
     */
    private static void handleKey(int key, int state) {
        if (GameCanvas.isJustPressed(key)) {
            if (prevState == key && keyTimer != 0) {
                charPos++;
                // Wraps to the first character; for example, key 2 in upper case cycles A, B, C,
                // 2, then the accented letters, then back to A.
                if (charPos == keyset[(state << 1) + caseFlag].length) {
                    charPos = 0;
                }
                tToken = keyset[(state << 1) + caseFlag][charPos];
                keyTimer = 10;
            } else {
                if (namePos != -1) {
                }
                // At position 9 no new slot opens, so a new key replaces the last character; names
                // stay at most 10 characters.
                if (namePos < 9) {
                    namePos++;
                }
                keyTimer = 10;
                prevState = key;
                tToken = keyset[(state << 1) + caseFlag][0];
                charPos = 0;
            }
        }
    }

    /**
     * Sets up empty script storage: 4096 bytes of code and 255 symbol slots. It must run before
     * loadScript.
     */
    public static void allocateScript() {
        iSc = null;
        Sym = null;
        System.gc();
        iSc = new byte[4096];
        Sym = new short[255];
        scriptSize = 0;
        symCount = 0;
    }

    /**
     * Appends one script file: a byte with the symbol count, then for each symbol a length byte
     * and that many code bytes. Counts are signed bytes, so values from 128 up read as negative
     * and copy nothing. Returns the number of the file's first symbol, which is the symbol count
     * before the call.
     */
    public static byte loadScript(String fileName) {
        byte nbc, buffer[];
        byte nbc2;
        short pos;
        int n;
        int m;
        buffer = ScoreScreen.readBinary(fileName);
        pos = 0;
        nbc = buffer[pos++];
        for (m = 0; m < nbc; m++) {
            nbc2 = buffer[pos++];
            Sym[symCount] = scriptSize;
            for (n = 0; n < nbc2; n++) {
                iSc[scriptSize++] = buffer[pos++];
            }
            symCount++;
        }
        buffer = null;
        System.gc();
        return (byte) (symCount - nbc);
    }

    /**
     * Runs one sprite's script from where its last run stopped, until an opcode ends the run, then
     * stores the new position in animId and animTimer. Operands follow their opcode byte, and any
     * exception ends the run without that store.
     */
    public static void runScript(Sprite Ent) {
        try {
            scriptRunning = true;
            curPos = 0;
            Ent.active = true;
            // The resume point is symbol animId + animFrame at offset animTimer & 0xff. animFrame
            // shifts every symbol number here, including those used by jumps and calls.
            symNr = (byte) (Ent.animId + Ent.animFrame);
            symPos = (short) (Ent.animTimer & 0xff);
            curPos = Sym[symNr];
            do {
                // Bytes are stored signed, so each fetch is masked to 0..255 before decoding.
                sChar = iSc[curPos + symPos++];
                sChar &= 0xff;
                // opcodes below 0x80 select an animation frame and end this run
                if ((sChar & 0x80) == 0) {
                    Ent.loadFrameData(sChar & 0x7f);
                    scriptRunning = false;
                    continue;
                }
                // 0x80-0x9f set state to the low 5 bits and 0xa0-0xaf set phase to the low 4 bits;
                // both go straight on to the next byte.
                if (sChar >= 0x80 && sChar <= 0x9f) {
                    Ent.state = (byte) (sChar & 0x1f);
                    continue;
                }
                if (sChar >= 0xa0 && sChar <= 0xaf) {
                    Ent.phase = (byte) (sChar & 0xf);
                    continue;
                }
                switch (sChar) {
                    case 0xbd:
                        Assets.playSound(iSc[curPos + symPos++]);
                        break;
                    case 0xbe:
                        Ent.effectFrame += iSc[curPos + symPos++];
                        break;
                    case 0xbf:
                        Ent.effectFrame = iSc[curPos + symPos++];
                        break;
                    // Offsets are signed and counted from the offset byte itself. If 0xc0 sits at
                    // offset 10, symPos is 11 after the fetch, and an offset of -3 moves it to 8.
                    case 0xc0:
                        // relative jump by the offset byte at the current position
                        symPos += iSc[curPos + symPos];
                        break;
                    case 0xc1:
                        Ent.animCounter = iSc[curPos + symPos++];
                        break;
                    case 0xc2:
                        Ent.animCounter = (byte) (regValue & 0xff);
                        break;
                    // Counted loop: while animCounter is nonzero it is decremented and the jump
                    // taken; at zero the offset byte is skipped. The counter is loaded by 0xc1
                    // from an operand or by 0xc2 from regValue's low byte.
                    case 0xc3:
                        if (Ent.animCounter == 0) {
                            symPos++;
                        } else {
                            Ent.animCounter--;
                            symPos += iSc[curPos + symPos];
                        }
                        break;
                    case 0xc4:
                        Ent.flags &= ~2;
                        break;
                    case 0xc5:
                        Ent.flags |= 2;
                        break;
                    // Waits while flag bit 1 is set (0xc6) or clear (0xc7). It steps back onto the
                    // opcode and ends the run, so the next call tests it again.
                    case 0xc6:
                        if ((Ent.flags & 2) != 0) {
                            symPos--;
                            scriptRunning = false;
                        }
                        break;
                    case 0xc7:
                        if ((Ent.flags & 2) == 0) {
                            symPos--;
                            scriptRunning = false;
                        }
                        break;
                    // Branches on flag bit 1: 0xc8 jumps when it is set and 0xc9 when it is clear;
                    // otherwise the offset byte is skipped.
                    case 0xc8:
                        if ((Ent.flags & 2) == 0) {
                            symPos++;
                        } else {
                            symPos += iSc[curPos + symPos];
                        }
                        break;
                    case 0xc9:
                        if ((Ent.flags & 2) != 0) {
                            symPos++;
                        } else {
                            symPos += iSc[curPos + symPos];
                        }
                        break;
                    // Jumps to the start of another symbol. The operand is relative to animFrame
                    // and is not consumed, since symPos is reset.
                    case 0xca:
                        symNr = (byte) (iSc[curPos + symPos] + Ent.animFrame);
                        symPos = 0;
                        curPos = Sym[symNr];
                        break;
                    // Jumps into another symbol: the first operand picks the symbol and the second
                    // gives the offset inside it.
                    case 0xcb:
                        symNr = (byte) (iSc[curPos + symPos++] + Ent.animFrame);
                        symPos = iSc[curPos + symPos];
                        curPos = Sym[symNr];
                        break;
                    case 0xcc:
                        // call: remember the return point, then enter the target symbol
                        Ent.savedAnimId = (byte) (symNr - Ent.animFrame);
                        symNr = (byte) (iSc[curPos + symPos++] + Ent.animFrame);
                        Ent.savedAnimTimer = (byte) (symPos & 0xff);
                        symPos = 0;
                        // There is one save slot per sprite, so a call made from a called symbol
                        // replaces the outer return point. The loop counter is saved as well, and
                        // 0xcd restores it.
                        Ent.savedAnimCounter = Ent.animCounter;
                        curPos = Sym[symNr];
                        break;
                    case 0xcd:
                        // return to the remembered point
                        symNr = (byte) (Ent.savedAnimId + Ent.animFrame);
                        symPos = Ent.savedAnimTimer;
                        Ent.animCounter = Ent.savedAnimCounter;
                        curPos = Sym[symNr];
                        break;
                    case 0xce:
                        scriptRunning = false;
                        break;
                    // Loads regValue from a big-endian 16-bit operand. 0xd0 instead stores
                    // randomRange of two such operands, the first passed first.
                    case 0xcf:
                        regValue = readShort();
                        break;
                    case 0xd0:
                        regValue = (short) (ScoreScreen.randomRange(readShort(), readShort()) & 0xffff);
                        break;
                    // Velocity opcodes either set through setVelocityX/Y or store a target.
                    // 0xd1-0xd4 take the value from regValue, 0xd5-0xd8 from a 16-bit operand.
                    case 0xd1:
                        Ent.setVelocityX(regValue);
                        break;
                    case 0xd2:
                        Ent.targetVelocityX = regValue;
                        break;
                    case 0xd3:
                        Ent.setVelocityY(regValue);
                        break;
                    case 0xd4:
                        Ent.targetVelocityY = regValue;
                        break;
                    case 0xd5:
                        Ent.setVelocityX(readShort());
                        break;
                    case 0xd6:
                        Ent.targetVelocityX = readShort();
                        break;
                    case 0xd7:
                        Ent.setVelocityY(readShort());
                        break;
                    case 0xd8:
                        Ent.targetVelocityY = readShort();
                        break;
                    case 0xd9:
                        Ent.setVelocityY(0);
                        Ent.setVelocityX(0);
                        Ent.targetVelocityY = 0;
                        Ent.targetVelocityX = 0;
                        break;
                    // Score popups: 0xda uses an operand value, 0xdd uses the sprite's current
                    // effectFrame.
                    case 0xda:
                        spawnScorePopup(Ent, iSc[curPos + symPos++]);
                        break;
                    case 0xdb:
                        Ent.state = iSc[curPos + symPos++];
                        break;
                    case 0xdc:
                        Ent.phase = iSc[curPos + symPos++];
                        break;
                    case 0xdd:
                        spawnScorePopup(Ent, Ent.effectFrame);
                        break;
                    case 0xde:
                        Ent.scrollX = iSc[curPos + symPos++];
                        break;
                    case 0xdf:
                        Ent.scrollY = iSc[curPos + symPos++];
                        break;
                    // Hit-box operands come in the order left, right, top, bottom; spawnBlockers
                    // fills the same fields in the order left, top, right, bottom.
                    case 0xe0:
                        Ent.hitLeft = iSc[curPos + symPos++];
                        Ent.hitRight = iSc[curPos + symPos++];
                        Ent.hitTop = iSc[curPos + symPos++];
                        Ent.hitBottom = iSc[curPos + symPos++];
                        break;
                    case 0xe1:
                        Ent.altHitLeft = iSc[curPos + symPos++];
                        Ent.altHitRight = iSc[curPos + symPos++];
                        Ent.altHitTop = iSc[curPos + symPos++];
                        Ent.altHitBottom = iSc[curPos + symPos++];
                        break;
                    case 0xe2:
                        Ent.enabled = false;
                        break;
                    case 0xe3:
                        Ent.enabled = true;
                        break;
                    case 0xe4:
                        Ent.hitAnimId = iSc[curPos + symPos++];
                        break;
                    case 0xe5:
                        Ent.altHitAnimId = iSc[curPos + symPos++];
                        break;
                    case 0xe6:
                        Ent.paused = true;
                        break;
                    // Like an opcode byte below 0x80, but the frame comes from the operand, so
                    // frame numbers of 0x80 and above can be used.
                    case 0xe7:
                        Ent.loadFrameData(iSc[curPos + symPos++] & 0xff);
                        scriptRunning = false;
                        break;
                    case 0xe9:
                        Ent.velocityX = -Ent.velocityX;
                        Ent.targetVelocityX = -Ent.targetVelocityX;
                        // falls through to flip the direction as well
                    case 0xe8:
                        Ent.flags ^= 1;
                        break;
                    // Returns without the store at the end, so this run's position is not written
                    // to animId and animTimer.
                    case 0xea:
                        Ent.handleOutOfBounds();
                        return;
                    case 0xeb:
                        Ent.flags &= ~0x10;
                        break;
                    // Bit operations on the global scriptFlags with the bit number as operand. For
                    // example, 0xec with 8 sets 0x100, which the round loop treats as a penalty.
                    case 0xec:
                        scriptFlags |= 0x1 << (iSc[curPos + symPos++] & 0xff);
                        break;
                    case 0xed:
                        scriptFlags &= ~(0x1 << (iSc[curPos + symPos++] & 0xff));
                        break;
                    // Branches on a scriptFlags bit: 0xee jumps when it is set and 0xef when it is
                    // clear.
                    case 0xee:
                        if ((scriptFlags & (0x1 << (iSc[curPos + symPos++] & 0xff))) == 0) {
                            symPos++;
                        } else {
                            symPos += iSc[curPos + symPos];
                        }
                        break;
                    case 0xef:
                        if ((scriptFlags & (0x1 << (iSc[curPos + symPos++] & 0xff))) != 0) {
                            symPos++;
                        } else {
                            symPos += iSc[curPos + symPos];
                        }
                        break;
                    // Spawns a sprite at the crosshair, turning px into a world x through cameraX
                    // >> 8 and fixed offsets.
                    case 0xf0:
                        Sprite.addToList(new Sprite(0, 44, (cameraX >> 8) + px + 512 - 88, py, 262144, 0, -1));
                        break;
                    case 0xf1:
                        Ent.loadFrameData(256 + (iSc[curPos + symPos++] & 0xff));
                        scriptRunning = false;
                        break;
                    // Waits, in the same way as 0xc6, while the sprite is on screen.
                    case 0xf2:
                        if (Ent.onScreen) {
                            symPos--;
                            scriptRunning = false;
                        }
                        break;
                    // World positions are in 1/256 pixel, so regValue is shifted left by 8. 0xfb
                    // and 0xfc add it instead of setting.
                    case 0xf3:
                        Ent.worldX = regValue << 8;
                        break;
                    case 0xf4:
                        Ent.worldY = regValue << 8;
                        break;
                    // Random branch setup: flag bit 1 is set when randomRange(0, 0xff) is at most
                    // the operand, otherwise cleared. 0xc8 or 0xc9 can then branch on it.
                    case 0xf5:
                        if (ScoreScreen.randomRange(0, 0xff) <= (iSc[curPos + symPos++] & 0xff)) {
                            Ent.flags |= 2;
                        } else {
                            Ent.flags &= ~2;
                        }
                        break;
                    // Clears flag bit 0, then ORs in the whole operand.
                    case 0xf6:
                        Ent.flags &= ~1;
                        Ent.flags |= iSc[curPos + symPos++];
                        break;
                    // Spawns a partner at this sprite's position and depth and links the two both
                    // ways through parentSprite.
                    case 0xf7:
                        {
                            Sprite Ent1 = Sprite.addToList(new Sprite(0, iSc[curPos + symPos++], 0, 0, Ent.depth, 264, -1));
                            Ent1.worldX = Ent.worldX;
                            Ent1.worldY = Ent.worldY;
                            Ent1.parentSprite = Ent;
                            Ent.parentSprite = Ent1;
                        }
                        break;
                    // Breaks the link from both sides; parentSprite must be non-null here.
                    case 0xf8:
                        Ent.flags &= ~0x100;
                        Ent.parentSprite.parentSprite = null;
                        Ent.parentSprite = null;
                        break;
                    // If linked, restarts the partner at the operand's animation from offset 0 and
                    // unlinks both. If not, it only skips the operand.
                    case 0xf9:
                        if (Ent.parentSprite != null) {
                            Ent.parentSprite.flags &= ~0x100;
                            Ent.parentSprite.animTimer = 0;
                            Ent.parentSprite.animId = iSc[curPos + symPos++];
                            Ent.parentSprite.parentSprite = null;
                            Ent.parentSprite = null;

                        } else {
                            symPos++;
                        }
                        break;
                    // Spawns an unlinked sprite from the operand at this sprite's position.
                    case 0xfa:
                        {
                            Sprite Ent2 = Sprite.addToList(new Sprite(0, iSc[curPos + symPos++], 0, 0, Ent.depth, 8, -1));
                            Ent2.worldX = Ent.worldX;
                            Ent2.worldY = Ent.worldY;
                        }
                        break;
                    case 0xfb:
                        Ent.worldX += regValue << 8;
                        break;
                    case 0xfc:
                        Ent.worldY += regValue << 8;
                        break;
                    // Time bonus: adds the operand to time and shows it for 12 drawTimer calls.
                    case 0xfd:
                        timeBonusTimer = 12;
                        timeBonus = iSc[curPos + symPos++];
                        time += timeBonus;
                        break;
                    // 0xfe decrements phase and 0xff jumps while phase is nonzero, forming a loop
                    // counted by phase, which is set through 0xa0-0xaf or 0xdc.
                    case 0xfe:
                        Ent.phase--;
                        break;
                    case 0xff:
                        if (Ent.phase == 0) {
                            symPos++;
                        } else {
                            symPos += iSc[curPos + symPos];
                        }
                        break;
                    default:
                        System.out.println("Script: it's all gone wrong! " + sChar + " " + symPos + " " + symNr);
                        break;
                }
            } while (scriptRunning);
            // Stores the resume point: the symbol relative to animFrame and the low byte of the
            // offset.
            Ent.animId = (byte) (symNr - Ent.animFrame);
            Ent.animTimer = (byte) (symPos & 0xff);
        } catch (Exception e) {
        }
    }

    /**
     * Adds a script's point value to the score (never below 0) and spawns a popup carrying it. The
     * popup sits at the centre of whichever hit box matches the current animation, 20 pixels
     * higher and shifted right by half the value's width with digit base 410. Its depth is one
     * higher than the sprite's.
     */
    private static void spawnScorePopup(Sprite ent, byte value) {
        int sx, sy;
        ent.effectFrame = value;
        score += value;
        if (score < 0) {
            score = 0;
        }
        // The alternate box is used when the sprite is playing its alternate hit animation.
        if (ent.animId == ent.altHitAnimId) {
            sx = ((ent.altHitRight + ent.altHitLeft) >> 1) + (measureNumber(ent.effectFrame, 410) >> 1);
            sy = ((ent.altHitBottom + ent.altHitTop) >> 1) - 20;
        } else {
            sx = ((ent.hitRight + ent.hitLeft) >> 1) + (measureNumber(ent.effectFrame, 410) >> 1);
            sy = ((ent.hitBottom + ent.hitTop) >> 1) - 20;
        }

        // Box coordinates are relative to the sprite, so its world position (in 1/256 pixel) is
        // added in pixels.
        sx += ent.worldX >> 8;
        sy += ent.worldY >> 8;
        Sprite ent2 = Sprite.addToList(new Sprite(0, 0, sx, sy, ent.depth + 1, 32, -1));

        ent2.effectFrame = ent.effectFrame;
    }

    /**
     * Reads a big-endian 16-bit operand and advances symPos by 2; for example, bytes 0x01, 0x2C
     * give 300.
     */
    private static short readShort() {
        hiByte = iSc[curPos + symPos++];
        loByte = iSc[curPos + symPos++];
        return (short) (((hiByte & 0xff) << 8) | (loByte & 0xff));
    }

    /**
     * Adds one disabled sprite per 8-value group of each table, with both hit boxes filled from
     * the group: 6 from monsterBlocks and 12 from specBlocks.
     */
    private static void spawnBlockers() {
        for (int i = 0; i < monsterBlocks.length; i += 8) {
            Sprite n = Sprite.addToList(new Sprite(-1, -1, 0, 0, 262143, 2176, 0));
            n.enabled = false;
            n.hitLeft = monsterBlocks[i];
            n.hitTop = monsterBlocks[i + 1];
            n.hitRight = monsterBlocks[i + 2];
            n.hitBottom = monsterBlocks[i + 3];
            n.altHitLeft = monsterBlocks[i + 4];
            n.altHitTop = monsterBlocks[i + 5];
            n.altHitRight = monsterBlocks[i + 6];
            n.altHitBottom = monsterBlocks[i + 7];
        }
        for (int i = 0; i < specBlocks.length; i += 8) {
            Sprite n = Sprite.addToList(new Sprite(-1, -1, 0, 0, 229375, 2176, 0));
            n.enabled = false;
            n.hitLeft = specBlocks[i];
            n.hitTop = specBlocks[i + 1];
            n.hitRight = specBlocks[i + 2];
            n.hitBottom = specBlocks[i + 3];
            n.altHitLeft = specBlocks[i + 4];
            n.altHitTop = specBlocks[i + 5];
            n.altHitRight = specBlocks[i + 6];
            n.altHitBottom = specBlocks[i + 7];
        }
    }
}
