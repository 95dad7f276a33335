/*
 * Runs the game's full-screen canvas. It paces frames, turns platform key events into per-key
 * states, and pauses play when the canvas is hidden. Key callbacks set bits in keysPressedMask and
 * keysReleasedMask, and updateKeys folds those bits into keyStates once per frame and then clears
 * them. The query methods read bit 2 (just pressed) and bit 4 (held). tick keeps about 83 ms
 * between frames and counts GameFlow.time down every 12 ticks, while painting is handed to
 * GameFlow.paintScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * 12 ticks of 83 ms make about 996 ms, so GameFlow.time drops roughly once per second.
   */
  private final int frameCountLimit = 12;
  /**
   * Target frame length in ms, about 12 frames per second.
   */
  private final int frameDelay = 83;
  public long prevFrameTime;
  public long frameTime;
  public long nextFrameTime;
  public static int fps;
  public static int tickCounter;
  public static int totalTicks;
  public static MIDlet midlet;
  public static int keysPressedMask;
  public static int keysReleasedMask;
  /**
   * One entry per key index: 0 up, 6 just pressed (bits 2 and 4 both set), 4 held.
   */
  public static int[] keyStates;
  public static String platform;
  public static boolean foreground;
  public static long hideTime;
  public boolean running;

  /**
   * Key indexes run 0 to 22, all below 32, so each fits one bit of the int masks.
   */
  public static int keyCount = 23;
  /**
   * Groups of key indexes; a diagonal number key sits in two groups, such as index 1 in both up
   * and left.
   */
  public static final int[] upKeys = {1, 2, 3, 15};
  public static final int[] downKeys = {7, 8, 9, 16};
  public static final int[] leftKeys = {1, 4, 7, 17};
  public static final int[] rightKeys = {3, 6, 9, 18};
  public static final int[] fireKeys = {5, 19};
  public static final int[] reloadKeys = {13, 10, 0};

  public static int lastKeyCode;

  public GameCanvas(MIDlet app) {
    this.setFullScreenMode(true);
    GameCanvas.platform = System.getProperty("microedition.platform");
    GameCanvas.midlet = app;
    GameCanvas.keyStates = new int[keyCount];
    GameCanvas.foreground = true;
    this.showDisplay();
  }

  public void showDisplay() {
    Display.getDisplay(GameCanvas.midlet).setCurrent(this);
  }

  public void refresh() {
    this.repaint();
    this.serviceRepaints();
  }

  public void paint(Graphics graphics) {
    GameFlow.paintScreen(graphics);
  }

  public void hideNow() {
    this.hideNotify();
  }

  protected void showNotify() {
    GameCanvas.foreground = true;
    this.prevFrameTime += System.currentTimeMillis() - GameCanvas.hideTime;
  }

  protected void hideNotify() {
    GameCanvas.foreground = false;
    GameCanvas.hideTime = System.currentTimeMillis();
    // In state 4 the pause menu opens and every direction key is cleared, so no direction stays
    // held when play resumes.
    if(GameFlow.state == 4) {
      GameFlow.showPauseMenu();
      GameCanvas.resetKeys(GameCanvas.downKeys);
      GameCanvas.resetKeys(GameCanvas.upKeys);
      GameCanvas.resetKeys(GameCanvas.rightKeys);
      GameCanvas.resetKeys(GameCanvas.leftKeys);
    }
  }

  /**
   * Keeps a fixed cadence. When ahead of schedule it sleeps until nextFrameTime and moves that on
   * by 83 ms; when behind it restarts the schedule from now, so lost time is not caught up. With
   * frameTime 1000 and nextFrameTime 1050 it sleeps 50 ms and sets nextFrameTime to 1133.
   */
  public void tick() {
    this.prevFrameTime = this.frameTime;
    this.frameTime = System.currentTimeMillis();
    if(this.prevFrameTime != this.frameTime) {
      // An 83 ms gap gives 1000 / 83 = 12; equal timestamps are skipped to avoid dividing by zero.
      GameCanvas.fps = 1000 / (int) (this.frameTime - this.prevFrameTime);
    }
    try {
      if(this.nextFrameTime > this.frameTime) {
        synchronized(this) {
          Thread.sleep(this.nextFrameTime - this.frameTime);
          this.nextFrameTime += this.frameDelay;
        }
      }
      else {
        this.nextFrameTime = this.frameTime + this.frameDelay;
      }
    }
    catch(InterruptedException e1) {
    }
    GameCanvas.tickCounter++;
    GameCanvas.totalTicks++;
    if(GameCanvas.tickCounter == this.frameCountLimit) {
      if(GameFlow.time != -1) {
        GameFlow.time--;
      }
      GameCanvas.tickCounter = 0;
      if(GameFlow.state == 4 && GameFlow.time < 5) {
        Assets.playSound(10);
      }
    }
  }

  public void run() {
    this.running = true;
    while(this.running) {
      this.repaint();
      this.serviceRepaints();
      try {
        Thread.sleep(50);
      } catch(Exception e1) {
      }
    }
  }

  public static void applyClip(Graphics graphics) {
    graphics.setClip(0, 0, 176, 204);
  }

  public static synchronized int keyCodeToIndex(int keyCode) {
    GameCanvas.lastKeyCode = keyCode;
    switch(keyCode) {
      case Canvas.KEY_NUM0:
        return 0;
      case Canvas.KEY_NUM1:
        return 1;
      case Canvas.KEY_NUM2:
        return 2;
      case Canvas.KEY_NUM3:
        return 3;
      case Canvas.KEY_NUM4:
        return 4;
      case Canvas.KEY_NUM5:
        return 5;
      case Canvas.KEY_NUM6:
        return 6;
      case Canvas.KEY_NUM7:
        return 7;
      case Canvas.KEY_NUM8:
        return 8;
      case Canvas.KEY_NUM9:
        return 9;
      case Canvas.KEY_STAR:
        return 10;
      case Canvas.KEY_POUND:
        return 11;
      case 21:
        return 12;
      case 22:
        return 13;
      case 1:
        return 15;
      case 2:
        return 17;
      case 5:
        return 18;
      case 20:
        return 19;
      case 6:
        return 16;
      case -8:
        return 20;
      case -10:
        return 14;
      case -11:
        return 22;
      case -50:
        return 21;
    }
    return -1;
  }

  protected synchronized void keyPressed(int keyCode) {
    int index = GameCanvas.keyCodeToIndex(keyCode);
    if(index != -1) {
      // Events between frames accumulate; a press and a release in the same frame both stay set
      // until updateKeys runs.
      GameCanvas.keysPressedMask |= 1 << index;
    }
  }

  protected synchronized void keyReleased(int keyCode) {
    int index = GameCanvas.keyCodeToIndex(keyCode);
    if(index != -1) {
      GameCanvas.keysReleasedMask |= 1 << index;
    }
  }

  /**
   * Release wins over press in the same frame, so a tap shorter than a frame is lost. A key at 6
   * becomes 4 on the next call, so just pressed lasts one frame, and a press on a key already at 4
   * is not reported again.
   */
  protected synchronized void updateKeys() {
    int bit = 1;
    for(int index = 0; index < GameCanvas.keyCount; index++) {
      if((GameCanvas.keysReleasedMask & bit) != 0) {
        GameCanvas.keyStates[index] = 0; // Released
      }
      else {
        if((GameCanvas.keyStates[index] & 2) != 0) {
          GameCanvas.keyStates[index] = 4; // Held
        }
        if((GameCanvas.keysPressedMask & bit) != 0 && (GameCanvas.keyStates[index] & 4) == 0) {
          GameCanvas.keyStates[index] = 6; // Just pressed
        }
      }
      bit <<= 1;
    }
    GameCanvas.keysReleasedMask = 0;
    GameCanvas.keysPressedMask = 0;
    // A fresh press on one direction clears the opposite group, so the newest direction wins.
    if(GameCanvas.anyJustPressed(GameCanvas.upKeys)) {
      GameCanvas.resetKeys(GameCanvas.downKeys);
    }
    if(GameCanvas.anyJustPressed(GameCanvas.downKeys)) {
      GameCanvas.resetKeys(GameCanvas.upKeys);
    }
    if(GameCanvas.anyJustPressed(GameCanvas.leftKeys)) {
      GameCanvas.resetKeys(GameCanvas.rightKeys);
    }
    if(GameCanvas.anyJustPressed(GameCanvas.rightKeys)) {
      GameCanvas.resetKeys(GameCanvas.leftKeys);
    }
  }

  /**
   * Cleared keys stay at 0 until a new press event arrives, even if still held down.
   */
  public static void resetKeys(int[] keys) {
    for(int i = 0; i < keys.length; i++) {
      GameCanvas.keyStates[keys[i]] = 0;
    }
  }

  /**
   * Bit 4 is set in both 6 and 4, so a key just pressed also counts as held.
   */
  public static boolean anyHeld(int[] keys) {
    for(int i = 0; i < keys.length; i++) {
      if((GameCanvas.keyStates[keys[i]] & 4) != 0) {
        return true;
      }
    }
    return false;
  }

  public static boolean isHeld(int index) {
    if((GameCanvas.keyStates[index]&4) != 0) {
      return true;
    }
    return false;
  }

  public static boolean anyJustPressed(int[] keys) {
    for(int i = 0; i < keys.length; i++) {
      if((GameCanvas.keyStates[keys[i]] & 2) != 0) {
        return true;
      }
    }
    return false;
  }

  public static boolean isJustPressed(int index) {
    if((GameCanvas.keyStates[index] & 2) != 0) {
      return true;
    }
    return false;
  }
}
