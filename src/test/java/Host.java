import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game the way its host does, in MicroEmulator's headless mode in this process, and
 * reaches its classes through the MIDlet class loader: fields, static methods and key presses.
 */
class Host {

  /**
   * Negative key codes for the soft keys, arrows and select, as the game's keyPressed receives
   * them.
   */
  static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

  ClassLoader loader;
  Object midlet;

  static Host start() throws Exception {
    Headless.main(new String[] {"Game"});
    return new Host().attach();
  }

  /** Starts the MIDlet again in the same host, which keeps its record stores. */
  Host restart() throws Exception {
    // Common keeps its instance in a private static field; restarting through it reuses the same
    // emulator and its record stores.
    Field instance = Common.class.getDeclaredField("instance");
    instance.setAccessible(true);
    ((Common) instance.get(null)).initMIDlet(true);
    return new Host().attach();
  }

  Host attach() throws Exception {
    midlet = MIDletBridge.getCurrentMIDlet();
    // Game classes are found through the MIDlet's own loader, so the statics read and written are
    // the ones the running game uses.
    loader = midlet.getClass().getClassLoader();
    waitFor("the loader's progress reaches 100", () -> num("GameScreen", "loadProgress") == 100);
    return this;
  }

  boolean running() {
    // This compares identity, so it turns false once the game exits or restarts.
    return MIDletBridge.getCurrentMIDlet() == midlet;
  }

  /** Ends the MIDlet the way the game does, unless it already ended. */
  void stop() throws Exception {
    if (running()) {
      call("Game", "shutdown");
    }
  }

  Field field(Class<?> type, String name) throws Exception {
    // Superclasses are searched as well, so fields declared in GameCanvasBase are found through a
    // GameScreen.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  Object get(String cls, String name) throws Exception {
    return field(loader.loadClass(cls), name).get(null);
  }

  Object get(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  int num(String cls, String name) throws Exception {
    return ((Number) get(cls, name)).intValue();
  }

  int num(Object target, String name) throws Exception {
    return ((Number) get(target, name)).intValue();
  }

  void set(String cls, String name, Object value) throws Exception {
    field(loader.loadClass(cls), name).set(null, value);
  }

  void set(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }

  Object call(String cls, String name, Object... args) throws Exception {
    for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
      // The first method with this name and argument count is taken, and it is invoked as static.
      // Arguments must match the parameter types exactly, hence the (short) cast at the sheet
      // lookup.
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  Object screen() throws Exception {
    return get("Game", "screen");
  }

  /** Presses and releases keys on the game's canvas, as the phone's keypad does. */
  void press(int... keys) throws Exception {
    for (int key : keys) {
      key("keyPressed", key);
      key("keyReleased", key);
    }
  }

  void key(String event, int key) throws Exception {
    Method m = loader.loadClass("GameScreen").getDeclaredMethod(event, int.class);
    m.setAccessible(true);
    m.invoke(screen(), key);
  }

  void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // Polls every 20 ms and gives up after 15 s.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting until " + what);
      }
      Thread.sleep(20);
    }
  }

  /** Stops the frame loop, so the test moves the clock and draws the frames itself. */
  void freeze() throws Exception {
    screen().getClass().getMethod("stopThread").invoke(screen());
    // The pause lets the loop thread wind down before the test draws its own frames.
    Thread.sleep(150);
  }

  /** Draws one frame at the given clock. */
  void frame(long time) throws Exception {
    set("GameCanvasBase", "lastFrameTime", time);
    Method draw = loader.loadClass("GameScreen").getDeclaredMethod("drawScene", Graphics.class);
    draw.setAccessible(true);
    // A throwaway 176 by 208 image the size of the screen; only the game's state changes matter.
    draw.invoke(screen(), Image.createImage(176, 208).getGraphics());
  }

  long now() throws Exception {
    return ((Number) get("GameCanvasBase", "lastFrameTime")).longValue();
  }

  /** From the main menu: new game, the level and mode chosen, until the level runs. */
  void newGame(int level, int mode) throws Exception {
    press(SELECT);
    for (int i = 0; i < level; i++) {
      press(RIGHT);
    }
    press(SELECT);
    for (int i = 0; i < mode; i++) {
      press(RIGHT);
    }
    press(SELECT);
    waitFor("the level runs", () -> num("GameScreen", "state") == 3 && num("GameScreen", "loadProgress") == 100);
  }
}
