import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One static Player is shared by every MusicPlayer; each load replaces it.
 */
public class MusicPlayer {

  private static Player player;

  public void load(String filename) {
    // A player that is already closed is not closed again.
    if (player != null)
      if (player.getState() != Player.CLOSED)
        player.close();

    boolean loaded = false;

    // loaded is set before the attempt, so this body runs exactly once.
    while (!loaded) {
      loaded = true;

      try {
        player = Manager.createPlayer(getClass().getResourceAsStream(filename),
                                      "audio/midi");
      } catch (Exception e) {}
    }

    try {
      player.realize();
    } catch (Exception e) {}
  }

  public final static void play(int count) {
    // prefetch and start are repeated until the player reports STARTED. A player that failed
    // to load, or that fails to start, is left silent.
    while (player != null && player.getState() != Player.STARTED) {
      try {
        player.prefetch();
        player.setLoopCount(count);
        player.start();
      } catch (Exception e) {
        return;
      }
    }
  }

  public final static void stop() {
    if (player != null) {
      // Repeats until the player reaches CLOSED.
      while (player.getState() != Player.CLOSED) {
        try {
          player.stop();
          player.deallocate();
          player.close();
        } catch (Exception e) {}
      }
    }
  }

  public final static boolean isPlaying() {
    if (player != null) {
      if (player.getState() == Player.STARTED) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }
}
