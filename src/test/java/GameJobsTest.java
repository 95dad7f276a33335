/*
 * Drives the running game through Phone's button presses and reflective field reads, one test per
 * job, and each test starts at the main menu through atTheMenu. Helpers walk the sprite list from
 * firstSprite along nextSprite. They aim by writing cameraX and the crosshair fields directly, and
 * they wait on the game's frame counter rather than on wall time. The round helpers are static, so
 * RulesTest and QuitRoundTest reuse them. The phone is started once per JVM, so the setup recovers
 * from a round, a name entry or another screen that an earlier test left open.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

// One test a job of ../shared/JOBS.md, played with the phone's buttons in the running game.
// Each test starts from the main menu; the ones that end the game live in EndGameTest and QuitRoundTest.
public class GameJobsTest {
  /**
   * These are the main menu indices that Phone.choose counts the cursor to; Exit, at 5, is chosen
   * only by EndGameTest.
   */
  private static final int PLAY = 0, HIGH_SCORES = 1, HELP = 2, SETTINGS = 3, ABOUT = 4;

  @Before
  public void atTheMenu() throws Exception {
    Phone.start();
    // State 4 is a round still running, and it is ended through its clock before any key is
    // pressed.
    if(Phone.num("GameFlow", "state") == 4) {
      endRound();
    }
    // The name entry (state 5) and every screen but the menu are left with one SELECT, except
    // settings, where SELECT toggles the sound, as settingsToggleTheSoundAndBackSavesIt shows.
    if(Phone.num("GameFlow", "state") == 5 || (!Phone.atMenu() && screen() != Phone.get("GameFlow", "ESCREEN_SETTINGS"))) {
      Phone.press("SELECT");
    }
    Phone.waitForMenu(10000);
    // With the sound off, playSound leaves the players empty, which soundPlaysOnlyWhenItIsOn
    // relies on.
    Phone.set("ScoreScreen", "musicOn", 0);
  }

  private static Object screen() throws Exception {
    // The shown screen is identified by comparing this array by identity with GameFlow's ESCREEN_
    // constants.
    return Phone.get("ScoreScreen", "screenData");
  }

  private static void back() throws Exception {
    // Phone.press returns only after the game has taken in the release, so the menu can be checked
    // at once.
    Phone.press("SELECT");
    assertTrue(Phone.atMenu());
  }

  @Test
  public void startLoadsEverythingAndShowsTheLogoAndLoadingPictureBeforeTheMenu() throws Exception {
    assertEquals(84, Phone.num("GameFlow", "loadPhase"));
    assertTrue((Boolean) Phone.get("Assets", "loaded"));
    // The part after the last bar is the version, so a string such as "a|b|v1.0.3" becomes
    // "v1.0.3".
    assertEquals("v1.0.3", ((String[]) Phone.get("ScoreScreen", "strings"))[15].replaceAll(".*\\|", ""));
    // states 2 and 1 let go of the studio logo and the loading picture once shown
    assertNull(Phone.get("GameFlow", "imgLogo"));
    assertNull(Phone.get("GameFlow", "imgLoading"));
    assertNotNull(Phone.get("GameFlow", "background"));
    assertEquals(3, Phone.num("GameFlow", "drawState"));
  }

  @Test
  public void menuCursorMovesAndScrollsWithTheArrowKeys() throws Exception {
    assertTrue((Boolean) Phone.get("ScoreScreen", "showDownArrow"));
    // Six presses from 0 reach Exit at 5, and the list scrolls one row (topIndex 1) to keep the
    // cursor in view.
    Phone.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
    assertEquals(5, Phone.num("ScoreScreen", "cursor"));
    assertEquals(1, Phone.num("ScoreScreen", "topIndex"));
    assertTrue((Boolean) Phone.get("ScoreScreen", "showUpArrow"));
    assertFalse((Boolean) Phone.get("ScoreScreen", "showDownArrow"));
    Phone.press("UP", "UP", "UP", "UP", "UP", "UP");
    assertEquals(0, Phone.num("ScoreScreen", "cursor"));
    assertEquals(0, Phone.num("ScoreScreen", "topIndex"));
  }

  @Test
  public void highScoresShowEightRowsThatScroll() throws Exception {
    Phone.choose(HIGH_SCORES);
    assertSame(Phone.get("GameFlow", "ESCREEN_HI"), screen());
    assertEquals(8, Phone.num("ScoreScreen", "maxIndex"));
    // Holding DOWN for six more frames would go past the end, but the cursor stops at 3, so
    // scrolling is capped.
    Phone.hold("DOWN", 6);
    assertEquals("scrolled to the last rows", 3, Phone.num("ScoreScreen", "cursor"));
    back();
  }

  @Test
  public void helpTextIsWrappedToTheScreenAndScrolls() throws Exception {
    Phone.choose(HELP);
    assertSame(Phone.get("GameFlow", "ESCREEN_HELP"), screen());
    String text = (String) Phone.get("ScoreScreen", "wrappedText");
    assertTrue(text.startsWith("Shoot as many chickens"));
    // More rows than fit on the screen means DOWN has somewhere to move.
    assertTrue(Phone.num("ScoreScreen", "maxIndex") > Phone.num("ScoreScreen", "visibleRows"));
    Phone.press("DOWN");
    assertTrue(Phone.num("ScoreScreen", "cursor") > 0);
    back();
  }

  @Test
  public void settingsToggleTheSoundAndBackSavesIt() throws Exception {
    Phone.choose(SETTINGS);
    byte[] settings = (byte[]) Phone.get("GameFlow", "ESCREEN_SETTINGS");
    assertSame(settings, screen());
    // Byte 3 of the settings screen goes from 5 to 6 when SELECT turns the sound on.
    assertEquals(5, settings[3]);
    Phone.press("SELECT");
    assertEquals(1, Phone.num("ScoreScreen", "musicOn"));
    assertEquals(6, settings[3]);
    // DOWN then SELECT takes the next entry, which returns to the menu and stores the settings.
    Phone.press("DOWN", "SELECT");
    assertTrue(Phone.atMenu());
    // what the next start reads
    Phone.call("ScoreScreen", "resetScores");
    assertTrue((Boolean) Phone.call("ScoreScreen", "loadRecords"));
    assertEquals(1, Phone.num("ScoreScreen", "musicOn"));
  }

  @Test
  public void aboutShowsTheStudioAndTheSuiteVersion() throws Exception {
    Phone.choose(ABOUT);
    assertSame(Phone.get("GameFlow", "ESCREEN_ABOUT"), screen());
    String text = (String) Phone.get("ScoreScreen", "wrappedText");
    assertTrue(text, text.contains("studio.example||v1.0.3"));
    back();
  }

  private static javax.sound.sampled.Clip clip(Object player) throws Exception {
    // Each player holds a javax.sound.sampled Clip in its clip field.
    return (javax.sound.sampled.Clip) Phone.get(player, "clip");
  }

  @Test
  public void soundPlaysOnlyWhenItIsOn() throws Exception {
    Object[] players = (Object[]) Phone.get("Assets", "players");
    Phone.call("Assets", "playSound", 1);
    assertNull(players[1]);
    Phone.set("ScoreScreen", "musicOn", 1);
    Phone.call("Assets", "playSound", 1);
    final javax.sound.sampled.Clip effect = clip(players[1]);
    // A frame position above zero shows that the clip really started, not just that it was asked
    // to.
    Phone.waitFor("the shot to play", new Phone.Check() { public boolean ok() { return effect.getFramePosition() > 0; } }, 2000);
    Phone.waitFor("the shot to end", new Phone.Check() { public boolean ok() { return !effect.isActive(); } }, 2000);
    Thread.sleep(200);
    // a second shot is heard too
    Phone.call("Assets", "playSound", 1);
    // players[1] and its clip are read on every check instead of reusing effect from the first
    // shot.
    Phone.waitFor("the second shot to play", new Phone.Check() { public boolean ok() throws Exception { return clip(players[1]).isActive(); } }, 2000);
    // switching the sound on in the settings brings the menu music back, and it goes on past its end; switching it off stops it
    Phone.call("Assets", "applySound");
    Thread.sleep(2000);
    assertTrue(clip(players[0]).isActive());
    Phone.set("ScoreScreen", "musicOn", 0);
    Phone.waitFor("the music to stop", new Phone.Check() { public boolean ok() throws Exception { return !clip(players[0]).isActive(); } }, 2000);
  }

  // ---- the round

  static List<Object> sprites() throws Exception {
    List<Object> list = new ArrayList<Object>();
    // Walks the list in its own order until nextSprite is null.
    for(Object s = Phone.get("Sprite", "firstSprite"); s != null; s = Phone.get(s, "nextSprite")) {
      list.add(s);
    }
    return list;
  }

  /**
   * Returns the first sprite with that animId, or null when none exists.
   */
  static Object sprite(int animId) throws Exception {
    for(Object s : sprites()) {
      if(Phone.num(s, "animId") == animId) {
        return s;
      }
    }
    return null;
  }

  // Turns the camera to the sprite, puts the crosshair at the top of its hit box and fires.
  static void shoot(Object s) throws Exception {
    // worldX is in 1/256 pixels, so >> 8 gives pixels. The sprite's centre is scaled by 65536 /
    // perspective and clamped to the camera's range; for example, worldX 25600, width 20 and
    // perspective 65536 give (100 + 10) * 65536 / 65536 = 110.
    int perspective = Phone.num(s, "perspective");
    int camera = ((Phone.num(s, "worldX") >> 8) + Phone.num(s, "width") / 2) * 65536 / perspective;
    Phone.set("GameFlow", "cameraX", Math.max(-108544, Math.min(47104, camera)));
    // two frames for the view to turn
    Phone.frames(2);
    // Aims at the middle of the hit box across and two pixels below its top, inside the box.
    Phone.set("GameFlow", "px", Phone.num(s, "screenX") + (Phone.num(s, "hitLeft") + Phone.num(s, "hitRight")) / 2);
    Phone.set("GameFlow", "py", Phone.num(s, "screenY") + Phone.num(s, "hitTop") + 2);
    // Waiting until no chicken is near the crosshair keeps a passing chicken from taking the shot
    // meant for the target.
    Phone.waitFor("no chicken before the target", new Phone.Check() { public boolean ok() throws Exception { return !chickenNear(); } }, 20000);
    fire();
  }

  // Fires once the gun is ready again, four frames after its last shot.
  static void fire() throws Exception {
    // fireDelay counts down after each shot, so every fire call is a shot the game takes.
    Phone.waitFor("the gun", new Phone.Check() { public boolean ok() throws Exception { return Phone.num("GameFlow", "fireDelay") == 0; } }, 5000);
    Phone.press("SELECT");
  }

  static boolean chickenNear() throws Exception {
    for(Object c : sprites()) {
      // Flag bit 1024 marks a chicken. It counts as near when the point 12, 9 from its corner lies
      // within 40 pixels across and 30 down of the crosshair; a chicken at screenX 100 is near for
      // px from 73 to 151.
      if((Phone.num(c, "flags") & 1024) != 0 && Math.abs(Phone.num(c, "screenX") + 12 - Phone.num("GameFlow", "px")) < 40 && Math.abs(Phone.num(c, "screenY") + 9 - Phone.num("GameFlow", "py")) < 30) {
        return true;
      }
    }
    return false;
  }

  static void play() throws Exception {
    Phone.choose(PLAY);
    // drawState 4 and inScreen show that the round is on screen, and four more frames let it
    // settle before input.
    Phone.waitFor("the round", new Phone.Check() { public boolean ok() throws Exception { return Phone.num("GameFlow", "drawState") == 4 && (Boolean) Phone.get("GameFlow", "inScreen"); } }, 5000);
    Phone.frames(4);
  }

  static void endRound() throws Exception {
    // A clock of -1 ends the round on the next check. The state then leaves 4 for the menu (3) or
    // the name entry (5).
    Phone.set("GameFlow", "time", -1);
    Phone.waitFor("the round's end", new Phone.Check() { public boolean ok() throws Exception { return Phone.num("GameFlow", "state") != 4; } }, 5000);
  }

  static void waitForSpeed(final int pvx) throws Exception {
    // pvx is the crosshair's speed across; the tests see 8 for right held and -8 for left.
    Phone.waitFor("the crosshair's speed " + pvx, new Phone.Check() { public boolean ok() throws Exception { return Phone.num("GameFlow", "pvx") == pvx; } }, 3000);
  }

  // Waits for a count of the name entry's frames to run out: its start (enterFlag) or the time to choose a letter (keyTimer).
  static void runOut(final String count) throws Exception {
    Phone.waitFor(count, new Phone.Check() { public boolean ok() throws Exception { return Phone.num("GameFlow", count) <= 0; } }, 5000);
  }

  @Test
  public void aRoundMovesTheCrosshairScrollsShootsAndReloads() throws Exception {
    play();
    assertTrue(sprites().size() > 60);
    Object chicken = sprite(3);
    int x = Phone.num(chicken, "worldX");
    Phone.frames(72);
    assertTrue("a chicken flies", Phone.num(chicken, "worldX") != x);
    Phone.keepDown("RIGHT");
    waitForSpeed(8);
    Phone.frames(18);
    Phone.up("RIGHT");
    assertEquals(176, Phone.num("GameFlow", "px"));
    assertTrue("the view scrolls", Phone.num("GameFlow", "cameraX") > -108544);
    // Sprite 39 takes a bullet (8 to 7) but scores nothing, while sprite 32 scores 5.
    shoot(sprite(39));
    assertEquals(7, Phone.num("GameFlow", "ammo"));
    assertEquals(0, Phone.num("GameFlow", "score"));
    Object target = sprite(32);
    shoot(target);
    assertEquals(6, Phone.num("GameFlow", "ammo"));
    assertEquals(5, Phone.num("GameFlow", "score"));
    assertEquals(5, Phone.num(sprites().get(sprites().size() - 1), "effectFrame"));
    // Six more shots empty the gun, a further SELECT fires nothing, and SOFT2 reloads it to 8.
    for(int i = 0; i < 6; i++) {
      fire();
    }
    assertEquals(0, Phone.num("GameFlow", "ammo"));
    Phone.press("SELECT");
    assertEquals(0, Phone.num("GameFlow", "ammo"));
    Phone.press("SOFT2");
    assertEquals(8, Phone.num("GameFlow", "ammo"));
    // A clock of 4 ends the round shortly; 18 frames show it counting down before the menu
    // returns.
    Phone.set("GameFlow", "time", 4);
    Phone.frames(18);
    assertTrue(Phone.num("GameFlow", "time") < 4);
    Phone.waitForMenu(8000);
  }

  @Test
  public void pauseMenuContinuesTogglesSoundAndQuitsTheRound() throws Exception {
    play();
    Phone.press("SOFT1");
    assertTrue((Boolean) Phone.get("GameFlow", "paused"));
    byte[] pause = (byte[]) Phone.get("GameFlow", "ESCREEN_PAUSE");
    assertSame(pause, screen());
    int time = Phone.num("GameFlow", "time");
    // Wall time is used here because the clock must stay still while paused, whatever the frames
    // do.
    Thread.sleep(1500);
    assertEquals("the clock stops", time, Phone.num("GameFlow", "time"));
    // DOWN then SELECT in the pause menu turns the sound on, which sets byte 4 of the pause screen
    // to 6.
    Phone.press("DOWN", "SELECT");
    assertEquals(1, Phone.num("ScoreScreen", "musicOn"));
    assertEquals(6, pause[4]);
    // a round has no music: switching the sound on here does not bring the menu music
    Object music = ((Object[]) Phone.get("Assets", "players"))[0];
    assertTrue(music == null || !clip(music).isActive());
    Phone.press("UP", "SELECT");
    assertFalse((Boolean) Phone.get("GameFlow", "paused"));
    Phone.frames(18);
    assertTrue(Phone.num("GameFlow", "time") < time);
    // The third pause entry quits the round back to the menu.
    Phone.press("SOFT1", "DOWN", "DOWN", "SELECT");
    Phone.waitForMenu(5000);
  }

  @Test
  public void aNewHighScoreIsNamedByMultiTapAndSaved() throws Exception {
    play();
    int[] bonus = {32, 34, 40, 42, 45};
    for(int id : bonus) {
      shoot(sprite(id));
    }
    Phone.frames(4);
    // These five targets add up to 275, which lands between the stored 300 and 200 at row 5, so a
    // name is asked for.
    assertEquals(275, Phone.num("GameFlow", "score"));
    assertTrue(Phone.num("GameFlow", "bonusFlash") > 0);
    endRound();
    assertEquals(5, Phone.num("GameFlow", "state"));
    runOut("enterFlag");
    // A key's letter is committed when keyTimer runs out or another key is pressed. Two taps of 2
    // give B, 3 gives d, three taps of 6 give o, the 9's letter is cleared, and 5 after POUND
    // gives J, making "BdoJ".
    Phone.press("2", "2");
    runOut("keyTimer");
    Phone.press("3", "6", "6", "6");
    runOut("keyTimer");
    Phone.press("9");
    runOut("keyTimer");
    Phone.press("CLEAR", "POUND", "5");
    assertEquals("BdoJ", ((String[]) Phone.get("ScoreScreen", "highScoreNames"))[5]);
    Phone.press("SELECT");
    Phone.waitForMenu(5000);
    Phone.call("ScoreScreen", "resetScores");
    Phone.call("ScoreScreen", "loadRecords");
    // The reloaded name is trimmed before it is compared.
    assertEquals("BdoJ", ((String[]) Phone.get("ScoreScreen", "highScoreNames"))[5].trim());
    assertEquals(275, ((short[]) Phone.get("ScoreScreen", "highScores"))[5]);
    assertEquals(300, ((short[]) Phone.get("ScoreScreen", "highScores"))[4]);
    assertEquals(200, ((short[]) Phone.get("ScoreScreen", "highScores"))[6]);
  }
}
