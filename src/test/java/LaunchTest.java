import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class LaunchTest {

  @Test
  public void startsInTheEmulatorAndReachesTheTitle() throws Exception {
    Headless.main(new String[] { "--usesystemclassloader", "MotoX" });
    long end = System.currentTimeMillis() + 30000;
    while (RaceScreen.gameState != 3 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(3, RaceScreen.gameState);
    assertTrue(RaceScreen.trackData.length > 1616);
    for (int i = 1; i < 7; i++) {
      assertNotNull(RaceScreen.images[i]);
    }
    assertNotNull(RaceScreen.helpScreen);
  }
}
