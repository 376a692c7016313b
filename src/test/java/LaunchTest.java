/*
 * Boots the whole MIDlet once for the class through MicroEmulator's headless launcher. The tests
 * then poll RaceScreen's static state from the JUnit thread, because the MIDlet's own loop drives
 * the frames. They check that the title is reached with its assets loaded and that the exit dialog
 * gates ending the MIDlet. Name-ascending order runs the title test before the exit test, and the
 * exit test ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** MotoX started as the host starts it, in MicroEmulator with no window. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

  /**
   * Read from the MIDlet's private field by reflection, so key presses reach the live canvas.
   */
  private static RaceScreen screen;

  @BeforeClass
  public static void launch() throws Exception {
    Headless.main(new String[] { "--usesystemclassloader", "MotoX" });
    screen = (RaceScreen) Phone.field(MIDletBridge.getCurrentMIDlet(), "screen");
  }

  /** Waits up to 30 s on the monotonic clock, which a wall-clock step cannot cut short. */
  private static boolean waitUntil(BooleanSupplier done) throws Exception {
    // 30 s in nanoseconds; comparing the difference with zero stays correct even if nanoTime
    // wraps.
    long end = System.nanoTime() + 30000000000L;
    while (!done.getAsBoolean() && System.nanoTime() - end < 0) {
      Thread.sleep(20);
    }
    // Checked once more, so a condition met just at the deadline still counts.
    return done.getAsBoolean();
  }

  private static boolean waitFor(int state, boolean exitPending) throws Exception {
    return waitUntil(() -> RaceScreen.gameState == state && RaceScreen.exitPending == exitPending);
  }

  @Test
  public void a_startsAndReachesTheTitleWithEverythingLoaded() throws Exception {
    assertTrue(waitFor(3, false));
    assertTrue(RaceScreen.trackData.length > 1616);
    for (int i = 0; i < 7; i++) {
      assertNotNull(RaceScreen.images[i]);
    }
    assertNotNull(RaceScreen.helpScreen);
  }

  @Test
  public void b_exitAsksFirstAndYesEndsTheMidlet() throws Exception {
    assertTrue(waitFor(3, false));
    // Right soft opens the exit prompt, a second press closes it and a third reopens it; left soft
    // then answers yes.
    screen.keyPressed(Phone.RIGHT_SOFT);
    assertTrue(waitFor(3, true));
    screen.keyPressed(Phone.RIGHT_SOFT);
    assertTrue(waitFor(3, false));
    screen.keyPressed(Phone.RIGHT_SOFT);
    assertTrue(waitFor(3, true));
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MotoX);
    screen.keyPressed(Phone.LEFT_SOFT);
    // The result is ignored here; the assert below reports a failure.
    waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MotoX));
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MotoX);
  }
}
