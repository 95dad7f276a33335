/*
 * Loads a packed frame table, three image sheets, two loading-screen images and eleven WAV clips,
 * and advances GameFlow's loadPhase and status text so a loading screen can show progress. Each
 * frame is a record of five shorts that drawFrame uses to cut a region from a sheet. Playback
 * depends on ScoreScreen.musicOn, and musicWanted remembers a music request made while muted so
 * applySound can restart it later. loadMedia must run before any frame or sound call, because
 * those calls index the arrays it fills.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Frames, image sheets and sounds, read through ScoreScreen's resource directory.
public final class Assets {
  public static boolean loaded;
  public static short[] frameData;
  public static Image[] images;
  public static byte[][] sounds;
  public static Player[] players;
  private static boolean musicWanted;

  public static void loadMedia() {
    if(Assets.loaded) {
      GameFlow.loadPhase = 84;
      return;
    }
    GameFlow.cStatus = "frames";
    byte[] data = ScoreScreen.readBinary("frames.bin");
    Assets.frameData = new short[data.length >> 1];
    for(int i = 0; i < Assets.frameData.length; i++) {
      // Each short is two bytes, high byte first: the high byte keeps its sign and the low byte is
      // masked to 0–255, so bytes 0x01,0xF4 give 500.
      Assets.frameData[i] = (short)((data[i << 1] << 8) | (data[(i << 1) + 1] & 255));
    }
    // Progress reaches 8 after frames, 56 after the sheets and 66 after the logo images, then
    // jumps to 84, the same value a repeat call sets at once.
    GameFlow.loadPhase += 8;
    GameFlow.cStatus = "images";
    Assets.images = new Image[3];
    for(int i = 0; i < Assets.images.length; i++) {
      Assets.images[i] = Assets.loadImage("sheet" + i + ".png");
      GameFlow.loadPhase += 16;
    }
    GameFlow.imgLogo = Assets.loadImage("studio.png");
    GameFlow.imgLoading = Assets.loadImage("loading.png");
    GameFlow.loadPhase += 10;
    GameFlow.cStatus = "sounds";
    Assets.sounds = new byte[11][];
    Assets.players = new Player[11];
    for(int i = 0; i < Assets.sounds.length; i++) {
      // Only the raw bytes are kept here; playSound builds a player from them on demand.
      Assets.sounds[i] = ScoreScreen.readBinary("s" + i + ".wav");
    }
    Assets.loaded = true;
    GameFlow.loadPhase = 84;
  }

  private static Image loadImage(String name) {
    byte[] data = ScoreScreen.readBinary(name);
    return Image.createImage(data, 0, data.length);
  }

  public static int frameWidth(int frame) {
    // Each record holds sheet index, source x, source y, width and height, so frame 2 reads its
    // width from frameData[13].
    return Assets.frameData[frame*5 + 3];
  }

  public static int frameHeight(int frame) {
    return Assets.frameData[frame*5 + 4];
  }

  public static void drawFrame(Graphics graphics, int frame, int x, int y) {
    int idx = frame*5;
    graphics.drawRegion(Assets.images[Assets.frameData[idx]], Assets.frameData[idx + 1], Assets.frameData[idx + 2], Assets.frameData[idx + 3], Assets.frameData[idx + 4], 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Sound 0 is the menu music: it loops, and comes back when the sound is switched on in the menu.
  public static void playSound(int id) {
    if(id == 0) {
      Assets.musicWanted = true;
    }
    // The music request is recorded before this check, so it is still remembered while sound is
    // off.
    if(ScoreScreen.musicOn == 0 || Assets.sounds[id] == null) {
      return;
    }
    // A new player each time: MicroEmulator's player closes itself when its clip stops.
    try {
      if(Assets.players[id] != null) {
        Assets.players[id].close();
      }
      Assets.players[id] = Manager.createPlayer(new ByteArrayInputStream(Assets.sounds[id]), "audio/x-wav");
      Assets.players[id].realize();
      Assets.players[id].prefetch();
      if(id == 0) {
        // A loop count of -1 repeats the clip until it is stopped or closed.
        Assets.players[id].setLoopCount(-1);
      }
      Assets.players[id].start();
    }
    catch(Exception e) {
    }
  }

  public static void applySound() {
    // Restarts the music only if sound 0 was requested since the last resetAudio.
    if(Assets.musicWanted) {
      Assets.playSound(0);
    }
  }

  public static void updateAudio() {
    if(ScoreScreen.musicOn == 0) {
      Assets.stopAll();
    }
  }

  public static void resetAudio() {
    // Clearing the flag keeps a later applySound from restarting the music.
    Assets.musicWanted = false;
    Assets.stopAll();
  }

  private static void stopAll() {
    for(int i = 0; i < Assets.players.length; i++) {
      try {
        if(Assets.players[i] != null) {
          // Errors are caught per player, so one failing stop does not skip the rest.
          Assets.players[i].stop();
        }
      }
      catch(Exception e) {
      }
    }
  }

  public static void shutdownAudio() {
    Assets.resetAudio();
    for(int i = 0; i < Assets.players.length; i++) {
      if(Assets.players[i] != null) {
        try {
          Assets.players[i].close();
        }
        catch(Exception e) {
        }
        // After nulling, playSound does not close this player again before building a new one.
        Assets.players[i] = null;
      }
    }
  }
}
