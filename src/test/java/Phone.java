import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Runs the built suite in MicroEmulator's Headless phone with the project's device profile,
// presses its buttons and reads the game's state through the MIDlet's own class loader.
final class Phone {
  /**
   * Null until start; each JVM runs one phone, so start only acts once.
   */
  private static ClassLoader loader;

  static synchronized void start() throws Exception {
    if(loader != null) {
      return;
    }
    String suite = System.getProperty("suite", "target/moorhuhnx");
    Headless.main(new String[] {"--device", "device/moorhuhnx.xml", "--appclasspath", suite + ".jar", "--propertiesjad", suite + ".jad", "MoorhuhnX"});
    waitFor("the MIDlet", new Check() { public boolean ok() { return MIDletBridge.getCurrentMIDlet() != null; } }, 30000);
    // The game's classes live in the MIDlet's loader. Looking them up through the test's own
    // loader would reach separate copies with separate statics.
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    waitForMenu(30000);
  }

  interface Check {
    boolean ok() throws Exception;
  }

  /**
   * The check runs at least once and then every 20 ms. A timeout fails the test with the name of
   * what was awaited.
   */
  static void waitFor(String what, Check check, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while(!check.ok()) {
      if(System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  static Class<?> type(String name) throws Exception {
    return Class.forName(name, true, loader);
  }

  /**
   * Only fields declared in that very class, not inherited ones; setAccessible opens private
   * fields.
   */
  private static Field field(Class<?> type, String name) throws Exception {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /**
   * Static fields, hence the null target.
   */
  static Object get(String type, String name) throws Exception {
    return field(type(type), name).get(null);
  }

  static int num(String type, String name) throws Exception {
    return ((Number) get(type, name)).intValue();
  }

  /**
   * Field.set unboxes and widens but never narrows, so short and byte fields need a value of that
   * exact type.
   */
  static void set(String type, String name, Object value) throws Exception {
    field(type(type), name).set(null, value);
  }

  static Object get(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  static int num(Object target, String name) throws Exception {
    return ((Number) get(target, name)).intValue();
  }

  static void set(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }

  /**
   * The first declared method with that name and number of parameters; overloads of equal length
   * are not told apart.
   */
  private static Method method(Class<?> type, String name, int arguments) throws Exception {
    for(Method m : type.getDeclaredMethods()) {
      if(m.getName().equals(name) && m.getParameterTypes().length == arguments) {
        m.setAccessible(true);
        return m;
      }
    }
    throw new NoSuchMethodException(name);
  }

  static Object call(String type, String name, Object... args) throws Exception {
    return method(type(type), name, args.length).invoke(null, args);
  }

  static Object callOn(Object target, String name, Object... args) throws Exception {
    return method(target.getClass(), name, args.length).invoke(target, args);
  }

  static boolean atMenu() throws Exception {
    // State 3 with the menu's screen data and inScreen set.
    return num("GameFlow", "state") == 3 && get("ScoreScreen", "screenData") == get("GameFlow", "ESCREEN_MENU") && (Boolean) get("GameFlow", "inScreen");
  }

  static void waitForMenu(long millis) throws Exception {
    waitFor("the main menu", new Check() { public boolean ok() throws Exception { return atMenu(); } }, millis);
  }

  private static J2SEButton button(String name) {
    for(Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
      J2SEButton b = (J2SEButton) e.nextElement();
      if(b.getName().equals(name)) {
        return b;
      }
    }
    throw new IllegalArgumentException(name);
  }

  /**
   * Sent with no character, as a key code only.
   */
  static void down(String name) {
    ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
  }

  static void up(String name) {
    ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
  }

  // One press: down until the game has seen it and had two frames to act on it, then up until the game has seen it let go.
  static void press(String... names) throws Exception {
    for(String name : names) {
      hold(name, 0);
    }
  }

  // A press held for that many more of the game's frames.
  static void hold(String name, int frames) throws Exception {
    keepDown(name);
    frames(frames);
    letGo(name);
  }

  // Presses the key and keeps it down, once the game has seen it.
  static void keepDown(String name) throws Exception {
    down(name);
    seen(name, true);
  }

  static void letGo(String name) throws Exception {
    up(name);
    seen(name, false);
  }

  // Waits for that many of the game's frames, however slowly they come.
  static void frames(int count) throws Exception {
    final int frame = num("GameCanvas", "totalTicks") + count;
    waitFor(count + " frames", new Check() { public boolean ok() throws Exception { return num("GameCanvas", "totalTicks") >= frame; } }, 30000);
  }

  // Waits until the game's key handling has taken in the press or the release, or the game has ended;
  // after a press, two frames more where the game counts them, which a round's pause menu does not.
  private static void seen(final String name, final boolean held) throws Exception {
    // The game's own mapping from key code to its key slot.
    final int index = ((Number) call("GameCanvas", "keyCodeToIndex", button(name).getKeyCode())).intValue();
    final int[] frame = {-1};
    waitFor("the game to see " + name + (held ? " pressed" : " released"), new Check() { public boolean ok() throws Exception {
      // While the slot's bit is set in either mask, the game has not yet taken in the change.
      int masks = num("GameCanvas", "keysPressedMask") | num("GameCanvas", "keysReleasedMask");
      // Once the canvas is gone nothing will read keys, so there is nothing to wait for.
      if(get("MoorhuhnX", "canvas") == null) {
        return true;
      }
      if(frame[0] < 0 && (masks >> index & 1) == 0 && (((int[]) get("GameCanvas", "keyStates"))[index] != 0) == held) {
        // The frame to wait for is fixed once, at the first time the change is seen: two frames on
        // after a press, none after a release.
        frame[0] = num("GameCanvas", "totalTicks") + (held ? 2 : 0);
      }
      // A paused round counts no frames, so seeing the change is enough there.
      return frame[0] >= 0 && (num("GameCanvas", "totalTicks") >= frame[0] || (Boolean) get("GameFlow", "paused"));
    } }, 10000);
  }

  // The menu entry at the cursor: Play, High scores, Help, Settings, About, Exit.
  static void choose(int entry) throws Exception {
    // One press at a time, so each move is seen before the next.
    while(num("ScoreScreen", "cursor") > entry) {
      press("UP");
    }
    while(num("ScoreScreen", "cursor") < entry) {
      press("DOWN");
    }
    press("SELECT");
  }
}
