/*
 * Entry point: the constructor shows a RaceScreen given this MIDlet and starts its game loop on a
 * new thread; startApp shows it again, and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MotoX extends MIDlet {

  private RaceScreen screen;
  private Display display;
  private Thread thread;
  private boolean paused;

  public MotoX() {
    display = Display.getDisplay(this);
    screen = new RaceScreen(this);
    display.setCurrent(screen);
    paused = false;

    (thread = new Thread(screen)).start();
  }

  public void startApp() {
    display.setCurrent(screen);

    if (paused);
    paused = false;
  }

  public void pauseApp() {
    paused = true;
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }

  public void quit() {
    // A failure in destroyApp or notifyDestroyed is ignored.
    try {
      destroyApp(false);
      notifyDestroyed();
    } catch (Exception e) {}
  }
}
