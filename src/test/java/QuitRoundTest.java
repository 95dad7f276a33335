import org.junit.Test;
import org.microemu.MIDletBridge;

// The End key held in a round quits the whole game; a phone of its own, like EndGameTest.
public class QuitRoundTest {
  @Test
  public void holdingEndInARoundQuitsTheGame() throws Exception {
    Phone.start();
    Object midlet = MIDletBridge.getCurrentMIDlet();
    GameJobsTest.play();
    // Kept down, never let go: the game ends while the key is held.
    Phone.keepDown("END");
    EndGameTest.assertGameEnded(midlet);
  }
}
