import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;

// The rules the jobs rest on, run in the game's own classes inside MicroEmulator.
// Those that need no round run while the game waits in its main menu, where the sprites and the script are idle.
public class RulesTest {
  @Before
  public void atTheMenu() throws Exception {
    // The same menu start as the job tests.
    new GameJobsTest().atTheMenu();
  }

  /**
   * The first public constructor, with the arguments in the order given here.
   */
  static Object sprite(int frame, int anim, int x, int y, int depth, int flags, int spawnIndex) throws Exception {
    Constructor<?> c = Phone.type("Sprite").getConstructors()[0];
    return c.newInstance(frame, anim, x, y, depth, flags, spawnIndex);
  }

  static void run(Object sprite) throws Exception {
    Phone.call("GameFlow", "runScript", sprite);
  }

  // Runs the sprite with a script of the given symbols in place of moorhen.scr.
  static int[] frames(Object sprite, int turns, int[]... symbols) throws Exception {
    // The shipped script and its symbol table are put back in finally, so a failing check leaves
    // the game running its own script.
    Object code = Phone.get("GameFlow", "iSc");
    Object table = Phone.get("GameFlow", "Sym");
    byte[] script = new byte[4096];
    short[] sym = new short[255];
    int pos = 0;
    for(int i = 0; i < symbols.length; i++) {
      // Each symbol starts at the offset where the one before it ended; unused entries stay 0.
      sym[i] = (short) pos;
      for(int b : symbols[i]) {
        script[pos++] = (byte) b;
      }
    }
    int[] shown = new int[turns];
    Phone.set("GameFlow", "iSc", script);
    Phone.set("GameFlow", "Sym", sym);
    try {
      for(int i = 0; i < turns; i++) {
        run(sprite);
        shown[i] = Phone.num(sprite, "frameIndex");
      }
    }
    finally {
      Phone.set("GameFlow", "iSc", code);
      Phone.set("GameFlow", "Sym", table);
    }
    return shown;
  }

  @Test
  public void scriptCountsJumpsTestsBitsAndCallsAndReturns() throws Exception {
    Object s = sprite(0, 0, 0, 0, 262144, 128, -1);
    // c1 count, c3 loop back while counting down, then on
    assertArrayEquals(new int[] {5, 5, 5, 6, 6}, frames(s, 5, new int[] {0xc1, 2, 5, 0xc3, 0xfe, 6, 0xc0, 0xfe}));
    // ee jumps when the bit of scTemp is set, and steps over its offset when not; ec and ed set and clear
    Phone.set("GameFlow", "scriptFlags", 0);
    assertArrayEquals(new int[] {7}, frames(sprite(0, 0, 0, 0, 262144, 128, -1), 1, new int[] {0xee, 3, 2, 7, 8}));
    assertArrayEquals(new int[] {8}, frames(sprite(0, 0, 0, 0, 262144, 128, -1), 1, new int[] {0xec, 3, 0xee, 3, 2, 7, 8}));
    assertEquals(8, Phone.num("GameFlow", "scriptFlags"));
    // ef the other way round: it jumps while the bit is clear
    assertArrayEquals(new int[] {8}, frames(sprite(0, 0, 0, 0, 262144, 128, -1), 1, new int[] {0xed, 3, 0xef, 3, 2, 7, 8}));
    assertEquals(0, Phone.num("GameFlow", "scriptFlags"));
    // cc calls symbol 1 and keeps the count; cd comes back after the call
    s = sprite(0, 0, 0, 0, 262144, 128, -1);
    // Symbol 0 calls symbol 1, which sets its own count 0 and shows 10 before it returns.
    // Afterwards the caller's count is still 4.
    assertArrayEquals(new int[] {10, 9, 9}, frames(s, 3, new int[] {0xc1, 4, 0xcc, 1, 9, 0xc0, 0xfe}, new int[] {0xc1, 0, 10, 0xcd}));
    assertEquals(4, Phone.num(s, "animCounter"));
    assertEquals(0, Phone.num(s, "animId"));
  }

  @Test
  public void spritesLeavePlayAtTheSceneEdgesOrComeBackFromTheirTableRow() throws Exception {
    // Empties the sprite list, so only the sprites added here take part.
    Phone.call("Sprite", "resetStatics");
    Object gone = Phone.call("Sprite", "addToList", sprite(0, -1, 0, 200, 262144, 0, -1));
    Object chicken = Phone.call("Sprite", "spawnDefault", 35);
    Phone.set(chicken, "worldX", 0);
    Phone.set(chicken, "worldY", 250 << 8);
    for(Object s : new Object[] {gone, chicken}) {
      Phone.callOn(s, "setVelocityY", 256);
      Phone.set(s, "targetVelocityY", 256);
      Phone.callOn(s, "update");
    }
    assertTrue((Boolean) Phone.get(gone, "markedForRemoval"));
    // flag 512: back at the start of its table row, with its script begun again
    assertFalse((Boolean) Phone.get(chicken, "markedForRemoval"));
    // -40 - (262143 >> 9) = -40 - 511 = -551 px, which is -141056 in fixed point.
    assertEquals((-40 - (262143 >> 9)) << 8, Phone.num(chicken, "worldX"));
    assertEquals(0, Phone.num(chicken, "velocityY"));
    assertEquals(3, Phone.num(chicken, "animId"));
    // the list keeps its depth order, numbers last; updateAll drops what left play
    Object near = Phone.call("Sprite", "addToList", sprite(0, -1, 0, 50, 300000, 128, -1));
    Object far = Phone.call("Sprite", "addToList", sprite(0, -1, 0, 50, 100000, 128, -1));
    Object popup = Phone.call("Sprite", "addToList", sprite(0, -1, 0, 50, 100, 32 | 128, -1));
    assertSame(far, Phone.get("Sprite", "firstSprite"));
    assertSame(popup, Phone.get("Sprite", "lastSprite"));
    assertSame(near, Phone.get(popup, "prevSprite"));
    assertSame("a sprite put before the first is reached going back", far, Phone.get(chicken, "prevSprite"));
    Phone.set("GameFlow", "px", 88);
    Phone.set("GameFlow", "py", 96);
    Phone.call("Sprite", "updateAll");
    // gone is dropped, leaving far, chicken, near and popup.
    assertEquals(4, Phone.num("Sprite", "spriteCount"));
    assertSame(chicken, Phone.get(far, "nextSprite"));
    assertSame("going back skips what left play", chicken, Phone.get(near, "prevSprite"));
  }

  @Test
  public void shotsHitTheNearestBoxUnlessABlockerStandsBeforeIt() throws Exception {
    Phone.call("Sprite", "resetStatics");
    Phone.set("GameFlow", "cameraX", 0);
    Object target = Phone.call("Sprite", "addToList", sprite(20, -1, 0, 50, 45056, 64 | 8, -1));
    Phone.set(target, "hitRight", (short) 20);
    Phone.set(target, "hitBottom", (short) 10);
    Phone.set(target, "altHitTop", (short) 11);
    Phone.set(target, "altHitRight", (short) 20);
    Phone.set(target, "altHitBottom", (short) 20);
    Phone.set(target, "hitAnimId", (byte) 30);
    Phone.set(target, "altHitAnimId", (byte) 31);
    // update works out screenX from worldX and the camera.
    Phone.callOn(target, "update");
    Phone.set(target, "animId", (byte) 13);
    int x = Phone.num(target, "screenX") + 5;
    // 30 px to the right lies outside both boxes.
    assertFalse((Boolean) Phone.call("Sprite", "handleTouch", x + 30, 55));
    // 15 px below the top lies past hitBottom 10 and within the alternative box of 11 to 20, so
    // its animation 31 plays.
    assertTrue((Boolean) Phone.call("Sprite", "handleTouch", x, 65));
    assertEquals(31, Phone.num(target, "animId"));
    assertEquals(13, Phone.num(target, "savedAnimId"));
    assertFalse("a hit target waits for its script", (Boolean) Phone.call("Sprite", "handleTouch", x, 55));
    // A hit changes the flags, so they are set back before the target can take another.
    Phone.set(target, "flags", (short) (64 | 8));
    assertTrue((Boolean) Phone.call("Sprite", "handleTouch", x, 55));
    assertEquals(30, Phone.num(target, "animId"));
    Phone.set(target, "flags", (short) (64 | 8));
    // An invisible sprite near the back whose box spans the screen: flag 2048 stops the shot
    // reaching what lies behind it.
    Object blocker = Phone.call("Sprite", "addToList", sprite(0, -1, 0, 0, 262143, 2048 | 128, -1));
    Phone.set(blocker, "enabled", false);
    Phone.set(blocker, "hitLeft", (short) -500);
    Phone.set(blocker, "hitRight", (short) 500);
    Phone.set(blocker, "hitBottom", (short) 192);
    Phone.callOn(blocker, "update");
    assertFalse((Boolean) Phone.call("Sprite", "handleTouch", x, 55));
    assertEquals(30, Phone.num(target, "animId"));
  }

  @Test
  public void wrappedLinesFitTheWidthAndBreakAtBars() throws Exception {
    Object font = Phone.get("ScoreScreen", "largeFont");
    String text = (String) Phone.call("ScoreScreen", "wrapText", "one two three four five six seven eight nine ten|eleven", font, 80);
    // The wrapped text ends in two extra characters; bars split the lines.
    String[] lines = text.substring(0, text.length() - 2).split("\\|");
    assertTrue(lines.length >= 3);
    for(String line : lines) {
      assertTrue(line, (Integer) font.getClass().getMethod("stringWidth", String.class).invoke(font, line) < 80);
      assertFalse(line, line.startsWith(" ") || line.endsWith(" "));
    }
    assertEquals("eleven", lines[lines.length - 1]);
    assertEquals("one two three four five six seven eight nine ten eleven", String.join(" ", lines));
  }

  @Test
  public void resourcesAreReadAcrossTheirBinFiles() throws Exception {
    byte[] music = (byte[]) Phone.call("ScoreScreen", "readBinary", "s0.wav");
    ByteArrayOutputStream bins = new ByteArrayOutputStream();
    // s0.wav is kept split over bin9 and bin10, so the two are joined raw to compare.
    try(ZipFile jar = new ZipFile(System.getProperty("suite", "target/moorhuhnx") + ".jar")) {
      for(String bin : new String[] {"bin9", "bin10"}) {
        InputStream in = jar.getInputStream(jar.getEntry(bin));
        for(int b; (b = in.read()) != -1;) {
          bins.write(b);
        }
      }
    }
    assertTrue(music.length > 8192);
    assertArrayEquals(bins.toByteArray(), music);
    assertNull(Phone.call("ScoreScreen", "readBinary", "missing.png"));
  }

  @Test
  public void recordsKeepTwelveLettersOfEachNameAndTheSettings() throws Exception {
    String[] names = (String[]) Phone.get("ScoreScreen", "highScoreNames");
    short[] scores = (short[]) Phone.get("ScoreScreen", "highScores");
    // Copies to put back, so later tests and starts see the table as it was.
    String[] keptNames = names.clone();
    short[] keptScores = scores.clone();
    names[0] = "Maximilianus Long";
    scores[0] = 1234;
    Phone.set("ScoreScreen", "vibrationOn", 1);
    assertTrue((Boolean) Phone.call("ScoreScreen", "saveRecords"));
    Phone.call("ScoreScreen", "resetScores");
    assertTrue((Boolean) Phone.call("ScoreScreen", "loadRecords"));
    assertEquals("Maximilianus", ((String[]) Phone.get("ScoreScreen", "highScoreNames"))[0]);
    assertEquals(1234, ((short[]) Phone.get("ScoreScreen", "highScores"))[0]);
    assertEquals(1, Phone.num("ScoreScreen", "vibrationOn"));
    Phone.set("ScoreScreen", "highScoreNames", keptNames);
    Phone.set("ScoreScreen", "highScores", keptScores);
    Phone.call("ScoreScreen", "saveRecords");
  }

  @Test
  public void everySymbolOfTheShippedScriptRunsOnKnownOpcodes() throws Exception {
    short[] sym = (short[]) Phone.get("GameFlow", "Sym");
    int count = Phone.num("GameFlow", "symCount");
    java.io.PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The game reports a script error by printing it, so stdout is caught and searched.
    System.setOut(new java.io.PrintStream(printed, true));
    try {
      for(int id = 0; id < count; id++) {
        // A symbol with no code starts where the next one does. Reading sym[id + 1] needs the
        // table to be at least one entry longer than symCount.
        if(sym[id] != sym[id + 1]) {
          Object s = sprite(0, id, 100, 50, 229376, 128, -1);
          for(int turn = 0; turn < 80; turn++) {
            run(s);
          }
        }
      }
    }
    finally {
      System.setOut(out);
      // Scripts set bits in scriptFlags that other tests must not inherit.
      Phone.set("GameFlow", "scriptFlags", 0);
    }
    assertFalse(printed.toString(), printed.toString().contains("gone wrong"));
  }

  static void pauseRound() throws Exception {
    Phone.press("SOFT1");
    assertTrue((Boolean) Phone.get("GameFlow", "paused"));
  }

  @Test
  public void roundRulesOfTheScriptedTargets() throws Exception {
    GameJobsTest.play();
    // a newly pressed arrow cancels the opposite one, even while that is still held
    Phone.keepDown("RIGHT");
    GameJobsTest.waitForSpeed(8);
    Phone.keepDown("LEFT");
    GameJobsTest.waitForSpeed(-8);
    Phone.up("LEFT");
    Phone.up("RIGHT");
    // three chicken hits within two seconds add seconds to the clock
    pauseRound();
    int time = Phone.num("GameFlow", "time");
    Object first = null;
    // Three chickens at x 20, 70 and 120 before x reaches 150.
    int x = 20;
    // only the three chickens put in place below can take the touches, not one that flies before them
    for(Object s : GameJobsTest.sprites()) {
      // Everything is taken off screen first, so no other sprite can take the touches.
      Phone.set(s, "onScreen", false);
    }
    for(Object s : GameJobsTest.sprites()) {
      if(Phone.num(s, "animId") == 3 && x < 150) {
        Phone.set(s, "screenX", x);
        Phone.set(s, "screenY", 60);
        // high enough that its fall outlasts the key press that ends the pause
        Phone.set(s, "worldY", 60 << 8);
        Phone.set(s, "onScreen", true);
        assertTrue((Boolean) Phone.call("Sprite", "handleTouch", x + 5, 65));
        first = first == null ? s : first;
        x += 50;
      }
    }
    // Three hits add 2 seconds to the clock.
    assertEquals(time + 2, Phone.num("GameFlow", "time"));
    assertEquals(2, Phone.num("GameFlow", "timeBonus"));
    // each scores with a popup, falls out of the scene and comes back; SELECT is let go after the fall's check, which so follows the game's frames alone
    Phone.keepDown("SELECT");
    final Object chicken = first;
    Phone.waitFor("the chickens' points", new Phone.Check() { public boolean ok() throws Exception { return Phone.num("GameFlow", "score") == 30; } }, 3000);
    // Read while SELECT is still held, so the pause cannot be ended before the fall is seen.
    int fall = Phone.num(chicken, "velocityY");
    Phone.letGo("SELECT");
    assertTrue(fall > 0);
    Phone.waitFor("the chicken's return", new Phone.Check() { public boolean ok() throws Exception { return Phone.num(chicken, "animId") == 3; } }, 5000);
    // the time object gives five seconds and sets the bit that sends the waiting object (84) on as 85
    final Object waiting = GameJobsTest.sprite(84);
    GameJobsTest.shoot(GameJobsTest.sprite(50));
    assertEquals(5, Phone.num("GameFlow", "timeBonus"));
    Phone.waitFor("the waiting object to fall", new Phone.Check() { public boolean ok() throws Exception { return Phone.num(waiting, "animId") == 85 && Phone.num(waiting, "velocityY") > 0; } }, 2000);
    // the forbidden object costs 50, never below zero, and shakes the screen
    GameJobsTest.shoot(GameJobsTest.sprite(47));
    Phone.waitFor("the penalty", new Phone.Check() { public boolean ok() throws Exception { return Phone.num("GameFlow", "cutTime") > 0; } }, 2000);
    assertEquals(0, Phone.num("GameFlow", "score"));
    Phone.waitFor("the penalty's end", new Phone.Check() { public boolean ok() throws Exception { return (Phone.num("GameFlow", "scriptFlags") & 0x100) == 0; } }, 8000);
    // a score not above the eighth enters no name
    GameJobsTest.endRound();
    assertEquals(3, Phone.num("GameFlow", "state"));
  }

  @Test
  public void aTopScoreMovesTheTableDownAndMultiTapCyclesItsLetters() throws Exception {
    short[] before = ((short[]) Phone.get("ScoreScreen", "highScores")).clone();
    GameJobsTest.play();
    // 100 above the best score, to take row 0.
    Phone.set("GameFlow", "score", before[0] + 100);
    GameJobsTest.endRound();
    assertEquals(5, Phone.num("GameFlow", "state"));
    short[] after = (short[]) Phone.get("ScoreScreen", "highScores");
    assertEquals(before[0] + 100, after[0]);
    // Every older score moves down one row, and the eighth drops off.
    for(int i = 1; i < 8; i++) {
      assertEquals(before[i - 1], after[i]);
    }
    GameJobsTest.runOut("enterFlag");
    // x, 0, x: the letters of key 0 come round again
    Phone.press("0", "0", "0");
    assertEquals("x", ((String[]) Phone.get("ScoreScreen", "highScoreNames"))[0]);
    // a letter deleted while it is still being chosen leaves no gap
    Phone.press("2", "CLEAR", "3");
    Thread.sleep(300);
    assertTrue("xD".equalsIgnoreCase(((String[]) Phone.get("ScoreScreen", "highScoreNames"))[0]));
    Phone.press("SOFT2");
    Phone.waitForMenu(5000);
  }
}
