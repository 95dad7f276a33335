import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Jobs that end the whole game, each in a phone of its own (surefire starts a JVM for each class).
public class EndGameTest {
  // The game thread lets go of its canvas before it destroys the MIDlet, so both are waited for.
  static void assertGameEnded(final Object midlet) throws Exception {
    Phone.waitFor("the end of the game and its MIDlet", new Phone.Check() { public boolean ok() throws Exception { return Phone.get("MoorhuhnX", "canvas") == null && MIDletBridge.getCurrentMIDlet() != midlet; } }, 5000);
    // The game flow must have stopped too, not only the canvas and the MIDlet.
    assertFalse((Boolean) Phone.get("GameFlow", "running"));
    for(Object player : (Object[]) Phone.get("Assets", "players")) {
      assertNull(player);
    }
  }

  @Test
  public void exitFromTheMenuEndsTheGame() throws Exception {
    Phone.start();
    Object midlet = MIDletBridge.getCurrentMIDlet();
    // Sound on and one sound played, so the game holds a player that the end must let go of.
    Phone.set("ScoreScreen", "musicOn", 1);
    Phone.call("Assets", "playSound", 0);
    // Entry 5 is Exit, the last of the six menu entries.
    Phone.choose(5);
    assertGameEnded(midlet);
  }
}
