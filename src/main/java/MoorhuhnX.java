/*
 * Starts the game on its own thread the first time startApp runs; that thread builds the canvas,
 * runs GameFlow.runGame until it returns, then hides the canvas and ends the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public final class MoorhuhnX extends MIDlet implements Runnable {
  private Thread gameThread;
  public static MoorhuhnX instance;
  private static boolean started = false;
  public static GameCanvas canvas;

  public MoorhuhnX() {
    instance = this;
    Assets.loaded = false;
  }

  public void startApp() {
    if(!started) {
      started = true;
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  void quit() {
    destroyApp(false);
    notifyDestroyed();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  public void run() {
    canvas = new GameCanvas(this);
    GameFlow.runGame();
    canvas.hideNow();
    canvas = null;
    quit();
  }

}
