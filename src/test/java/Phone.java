import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: sets MicroEmulator's device up once per test JVM (no MIDlet, record store in
 * memory), makes RaceScreen as MotoX does and steps it as BaseCanvas.run does: update, then paint.
 */
class Phone {

  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  static RaceScreen screen;
  static Graphics graphics;

  static RaceScreen start() {
    // The screen is made only once per JVM, so every later test and test class gets the same
    // screen with its state.
    if (screen == null) {
      Headless.main(new String[] { "--usesystemclassloader" });
      // The fixed seed makes the races repeat from run to run.
      RaceScreen.random = new Random(7);
      screen = new RaceScreen(null);
      screen.init();
      // An off-screen 176 by 208 image for render to paint into.
      graphics = Image.createImage(176, 208).getGraphics();
      frames(6);
    }
    return screen;
  }

  static void frames(int count) {
    for (int i = 0; i < count; i++) {
      screen.update();
      screen.render(graphics);
    }
  }

  /** A key pressed and released within one frame. */
  static void press(int keyCode) {
    screen.keyPressed(keyCode);
    frames(1);
    // The release comes after the frame, so update sees the key held for that frame.
    screen.keyReleased(keyCode);
  }

  static int code(int gameAction) {
    return screen.getKeyCode(gameAction);
  }

  static int digit(int digit) {
    // Digit keys send their character codes; digit(5) is 53.
    return '0' + digit;
  }

  /** Goes to the title the way the results screen does, with no dialog open. */
  static void title() {
    start();
    RaceScreen.exitPending = false;
    RaceScreen.confirmMode = 0;
    // State 2 is left after one frame; MenuTest expects the title, state 3, after this.
    RaceScreen.gameState = 2;
    frames(1);
  }

  /** From the title through the menu, the course select and the rider select into a race. */
  static void race(int course) {
    title();
    press(digit(5));
    press(digit(5));
    // Five LEFTs stop on course 0 whatever course was saved, then RIGHT counts up to the one asked
    // for.
    for (int i = 0; i < 5; i++) press(code(Canvas.LEFT));
    for (int i = 0; i < course; i++) press(code(Canvas.RIGHT));
    press(digit(5));
    press(digit(5));
    // The extra frame lets the countdown state, 5, begin.
    frames(1);
  }

  /** Rides until the state changes or the frames run out; returns the frames ridden. */
  static int rideWhile(int state, int limit) {
    int count = 0;
    while (RaceScreen.gameState == state && count < limit) {
      frames(1);
      count++;
    }
    return count;
  }

  /** The labels of the menu's rows, top to bottom. */
  static String rows() {
    StringBuilder rows = new StringBuilder();
    for (int index : MenuBox.itemIndices) rows.append(MenuBox.items[index]).append('|');
    return rows.toString();
  }

  static byte[] stored() throws Exception {
    // With false the call throws if the store was never made; the save is record 1.
    RecordStore store = RecordStore.openRecordStore("MotoX", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    return record;
  }

  static Object field(Object owner, String name) throws Exception {
    // getDeclaredField finds only fields declared by the object's own class, not inherited ones.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
