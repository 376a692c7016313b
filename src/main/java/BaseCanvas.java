/*
 * Provides a full-screen game canvas that runs its own loop: run calls init once, then repeatedly
 * calls update, repaints, waits for that paint to finish and throttles to framesPerSecond. Key
 * presses are translated into small codes 1..20, queued in a 16-slot ring buffer that pollKey
 * drains, and also stored as a single bit in keyState. Soft-key commands live in a static array
 * whose slots 0 and 1 hold blank placeholders, so a caller index i is stored at i + 2. A helper
 * reads length-prefixed blocks from a stream.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses override init, update and render, and run must be started on a Thread for the loop to
 * work.
 */
public abstract class BaseCanvas extends FullCanvas implements Runnable {

  /**
   * Set on every paint, so waitForPaint treats a non-null value as proof that at least one paint
   * has happened.
   */
  public Graphics graphics;

  /**
   * Ring buffer of mapped key codes: keyHead is the next read, keyTail the next write, both kept
   * in 0..15 by masking, and head == tail means empty.
   */
  static int[] keyBuffer = new int[16];
  static int keyHead = 0;
  static int keyTail = 0;
  /**
   * Holds one bit from mapKeyToBit for the last pressed key; a press overwrites it and any release
   * resets it to 0.
   */
  static int keyState;

  protected static boolean leftCmdActive = false;
  protected static boolean rightCmdActive = false;

  /**
   * Two blank placeholders at slots 0 and 1, then the caller's commands from slot 2.
   */
  protected static Command[] softCommands;
  protected static int leftCmdIndex;
  protected static int rightCmdIndex;

  /**
   * Passed to limitFrameRate each frame; 0 turns throttling off.
   */
  public int framesPerSecond = 10;
  /**
   * Static, so all canvases share one frame timer.
   */
  protected static long lastFrameTime;
  protected static long currentTime;
  protected static boolean timerStarted = false;

  /* Constructor */
  BaseCanvas() {}

  /* Thread Run */
  public void run() {
    init();

    while (true) {
      update();

      repaint();
      // Blocks until the requested paint has been processed, so render never overlaps the next
      // update.
      serviceRepaints();
      // The default 10 frames per second gives a minimum frame period of 100 ms.
      limitFrameRate(framesPerSecond);
    }
  }

  public void init() {}

  public void update() {}

  /* Paint */
  public void render(Graphics g) {}
  public void paint(Graphics g) {
    graphics = g;
    render(g);
  }
  /**
   * Requests a repaint every 100 ms until paint has stored a Graphics; once any paint has happened
   * it returns at once, and an interrupt ends the wait silently.
   */
  public void waitForPaint() {
    try {
      while (true) {
        repaint();
        if (graphics != null) return;
        Thread.sleep(100L);
      }
    } catch (Exception e) {}
  }

  /* Key Events */
  protected void keyPressed(int keyCode) {
    // The same code goes to the queue and to keyState; for example FIRE maps to 13, which becomes
    // bit 65536.
    pushKey(mapKeyCode(keyCode));
    keyState = mapKeyToBit(mapKeyCode(keyCode));
  }

  protected void keyReleased(int keyCode) {
    // Any release clears every bit, even if another key is still held.
    keyState = 0;
  }

  protected void keyRepeated(int keyCode) {}

  /**
   * Digit keys KEY_NUM0..KEY_NUM9 give 1..10, soft keys -6 and -7 give 18 and 19, and code 11
   * gives 20. Any other key falls back to its game action (13..17), else 0.
   */
  private int mapKeyCode(int keyCode) {
    if (keyCode == KEY_NUM0) {
      return 1;
    } else if (keyCode == KEY_NUM1) {
      return 2;
    } else if (keyCode == KEY_NUM2) {
      return 3;
    } else if (keyCode == KEY_NUM3) {
      return 4;
    } else if (keyCode == KEY_NUM4) {
      return 5;
    } else if (keyCode == KEY_NUM5) {
      return 6;
    } else if (keyCode == KEY_NUM6) {
      return 7;
    } else if (keyCode == KEY_NUM7) {
      return 8;
    } else if (keyCode == KEY_NUM8) {
      return 9;
    } else if (keyCode == KEY_NUM9) {
      return 10;
    } else if (keyCode == -6) {
      return 18;
    } else if (keyCode == -7) {
      return 19;
    } else if (keyCode == 11) {
      return 20;
    }

    switch (getGameAction(keyCode)) {
      case FIRE:
        return 13;
      case LEFT:
        return 14;
      case RIGHT:
        return 15;
      case UP:
        return 16;
      case DOWN:
        return 17;
      default:
        return 0;
    }
  }

  /**
   * Direction and fire codes are not in numeric order: 16 (UP) gives 4096, 14 gives 8192, 15 gives
   * 16384, 17 gives 32768 and 13 gives 65536; unknown codes give 0.
   */
  int mapKeyToBit(int key) {
    if (key == 1) {
      return 1;
    } else if (key == 2) {
      return 2;
    } else if (key == 3) {
      return 4;
    } else if (key == 4) {
      return 8;
    } else if (key == 5) {
      return 16;
    } else if (key == 6) {
      return 32;
    } else if (key == 7) {
      return 64;
    } else if (key == 8) {
      return 128;
    } else if (key == 9) {
      return 256;
    } else if (key == 10) {
      return 512;
    } else if (key == 11) {
      return 1024;
    } else if (key == 12) {
      return 2048;
    } else if (key == 16) {
      return 4096;
    } else if (key == 14) {
      return 8192;
    } else if (key == 15) {
      return 16384;
    } else if (key == 17) {
      return 32768;
    } else if (key == 13) {
      return 65536;
    } else if (key == 18) {
      return 131072;
    } else if (key == 19) {
      return 262144;
    } else if (key == 20) {
      return 524288;
    } else {
      return 0;
    }
  }

  int pollKey() {
    // Returns 0 when empty, which is also the code for an unmapped key.
    if (keyHead == keyTail) return 0;

    int key = keyBuffer[keyHead++];
    keyHead = keyHead & 0x0F;
    return key;
  }

  void pushKey(int key) {
    int h = keyHead & 0x0F;
    // Accepts a key only while fewer than 14 are queued; for example head 3 and tail 1 give (1 -
    // 3) & 15 = 14, so the key is dropped.
    if (((keyTail - h) & 0x0F) < 14) {
      keyBuffer[keyTail++] = key;
      keyTail = keyTail & 0x0F;
    }
  }

  /* Commands - Soft keys  */
  public void setCommands(String[] texts, int[] ids) {
    // ids needs at least as many entries as texts; indices are reset to -1 without removing
    // commands already added.
    softCommands = new Command[texts.length + 2];

    for (int i = 0; i < texts.length + 2; i++) {
      if (i == 0) {
        softCommands[i] = new Command("          ", Command.SCREEN, 0);
      } else if (i == 1) {
        softCommands[i] = new Command("          ", Command.SCREEN, 1);
      } else {
        softCommands[i] =
          new Command(texts[i - 2], Command.SCREEN, ids[i - 2]);
      }
    }

    leftCmdIndex = rightCmdIndex = -1;
  }

  /**
   * Removes the current soft commands first; left and right are indices into the texts given to
   * setCommands, and -1 means none.
   */
  public void setSoftKeys(int left, int right)
  {
    clearSoftKeys();
    if (left != -1) leftCmdActive = true;
    if (right != -1) rightCmdActive = true;
    leftCmdIndex = left;
    rightCmdIndex = right;
  }

  public void clearSoftKeys() {
    clearRightCommand();
    clearLeftCommand();
  }

  public void clearLeftCommand() {
    // Index -1 removes placeholder 0 on the left (placeholder 1 on the right), otherwise the
    // caller's command at index + 2.
    if (leftCmdIndex != -1 ) {
      removeCommand(softCommands[leftCmdIndex + 2]);
    } else if (leftCmdIndex == -1 ) {
      removeCommand(softCommands[0]);
    }
    leftCmdIndex = -1;
    leftCmdActive = false;
  }

  public void clearRightCommand() {
    if (rightCmdIndex != -1 ) {
      removeCommand(softCommands[rightCmdIndex + 2]);
    } else if (rightCmdIndex == -1 ) {
      removeCommand(softCommands[1]);
    }
    rightCmdIndex = -1;
    rightCmdActive = false;
  }

  /**
   * Needs setCommands first; an index of -1 reads slot 1, a blank label, and the bar is a 176-wide
   * strip at y 193 with labels at x 2 and x 146.
   */
  public void drawSoftKeys(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                           Font.SIZE_MEDIUM));

    g.setColor(0xD6D3CE);
    g.fillRect(0, 193, 176, 15);
    g.setColor(0xFFFFFF);
    g.drawLine(1, 193, 176, 193);
    g.setColor(0);
    g.drawString(softCommands[leftCmdIndex + 2].getLabel(), 2, 194,
                 Graphics.TOP | Graphics.LEFT);
    g.drawString(softCommands[rightCmdIndex + 2].getLabel(), 146, 194,
                 Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the same bar as drawSoftKeys.
   */
  public void drawSoftKeyBar(Graphics g, String title) {
    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                           Font.SIZE_MEDIUM));

    g.setColor(0xD6D3CE);
    g.fillRect(0, 193, 176, 15);
    g.setColor(0xFFFFFF);
    g.drawLine(1, 193, 176, 193);
    g.setColor(0);
    g.drawString(softCommands[leftCmdIndex + 2].getLabel(), 2, 194,
                 Graphics.TOP | Graphics.LEFT);
    g.drawString(softCommands[rightCmdIndex + 2].getLabel(), 146, 194,
                 Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Header is two big-endian 16-bit values, offset and count. Example: bytes 00 04 00 10 read
   * up to 16 bytes into buffer[4..19] and return buffer[0..19]. Any failure returns an empty
   * array.
   */
  byte[] readBlock(InputStream is, byte[] buffer) {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    int offset, count;

    try {
      offset = (is.read() << 8) + is.read();
      count = (is.read() << 8) + is.read();
      // Bytes before offset come from whatever buffer already held, so earlier content is carried
      // into the result.
      is.read(buffer, offset, count);
      bas.write(buffer, 0, offset + count);
    } catch (Exception e) {}

    return bas.toByteArray();
  }

  /**
   * Busy-waits on System.currentTimeMillis until 1000 / max ms have passed since the previous call
   * returned, so time spent in update and render counts toward the period; integer division makes
   * 3 fps a 333 ms period.
   */
  protected void limitFrameRate(int maxFramesPerSecond)
  {
    if (!timerStarted) {
      lastFrameTime = currentTime = System.currentTimeMillis();
      timerStarted = true;
    }

    while (maxFramesPerSecond != 0) {
      if (currentTime - lastFrameTime >= 1000 / maxFramesPerSecond) {
        lastFrameTime = currentTime;
        break;
      }
      currentTime = System.currentTimeMillis();
    }
  }
}
