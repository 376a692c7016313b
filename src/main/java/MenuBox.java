/*
 * Draws and drives a single-column menu whose state is all static, so every MenuBox shares one
 * menu. setItems installs item strings and a row-to-item map; selected holds one flag per item,
 * and after setItems or handleKey only the cursor row's item is set. handleKey moves the cursor
 * with wraparound and returns an action code, and paintMenu draws the title bar and rows with a
 * marker on the selected one. history is an 8-slot circular stack of return states.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuBox
{
  static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                  Font.SIZE_MEDIUM);

  static int width;
  static int height;

  /**
   * items is indexed by item number and itemIndices maps each displayed row to an item number, so
   * rows can show a subset or a reordering; selected is indexed by item number.
   */
  static String[] items;
  static int[] itemIndices;
  static boolean[] selected;

  static int cursor;

  static String caption;
  static String title;

  static int baseColor = 0x000000;
  static int titleBarColor = 0xFFFFFF;
  static int titleTextColor =  0x000000;
  static int selectedColor = 0xFFFFFF;
  static int itemColor =  0xFFFFFF;
  static int bodyColor = 0x000000;

  static boolean dirty = false;

  /**
   * Indices are masked with length - 1, so the length must be a power of two; after 8 pushes the
   * oldest slot is overwritten.
   */
  static int[] history;
  static int historyTop;

  /* Constructor */
  MenuBox(String caption, int width, int height)
  {
    // These are static fields, so a new MenuBox resets size, caption and history for all.
    this.caption = caption;
    this.width = width;
    this.height = height;

    history = new int[8];
    historyTop = 0;
  }

  void setColors(int baseColor, int titleBarColor, int titleTextColor,
                 int selectedColor, int itemColor, int bodyColor)
  {
    this.baseColor = baseColor;
    this.titleBarColor = titleBarColor;
    this.titleTextColor = titleTextColor;
    this.selectedColor = selectedColor;
    this.itemColor = itemColor;
    this.bodyColor = bodyColor;
  }

  void setItems(String title, String[] items, int[] itemIndices)
  {
    this.items = null;
    this.selected = null;
    this.itemIndices = null;
    this.title = null;
    System.gc();

    this.items = items;
    // selected is sized by items.length, so every itemIndices entry must be below it.
    this.selected = new boolean[this.items.length];
    clearFlags(this.selected);
    this.cursor = 0;
    this.itemIndices = itemIndices;
    this.title = title;

    this.selected[this.itemIndices[this.cursor]] = true;

    this.dirty = true;
  }

  /**
   * Flags the new item even if row is not the cursor row; the next handleKey resets the flags to
   * the cursor row.
   */
  void setItem(int row, int itemNumber)
  {
    this.selected[this.itemIndices[row]] = false;
    this.itemIndices[row] = itemNumber;
    this.selected[this.itemIndices[row]] = true;

    this.dirty = true;
  }

  void paintMenu(Graphics g, Image cursorImage, int x, int y)
  {
    int titleBarHeight = 18;
    int menuTop = titleBarHeight + y;
    int lineHeight = font.getHeight() + 5;

    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.setFont(font);
    g.setColor(0);
    g.fillRect(0, 0, width + 15, height);
    g.setColor(titleBarColor);
    g.fillRect(0, 0, width + 15, titleBarHeight);
    g.setColor(bodyColor);
    g.fillRect(0, titleBarHeight, width + 15, height - titleBarHeight);
    g.setColor(0, 0, 0);
    g.drawRect(-1, 0, width + 15, titleBarHeight);
    g.setColor(0xFFFD2B);
    g.drawLine(0, titleBarHeight + 1, width + 15, titleBarHeight + 1);
    g.setColor(0);
    // Four black copies offset by one pixel, then the colored copy on top, give the title an
    // outline.
    g.drawString(title, width / 2 - 1, 2, Graphics.HCENTER | Graphics.TOP);
    g.drawString(title, width / 2 + 1, 2, Graphics.HCENTER | Graphics.TOP);
    g.drawString(title, width / 2, 1, Graphics.HCENTER | Graphics.TOP);
    g.drawString(title, width / 2, 3, Graphics.HCENTER | Graphics.TOP);
    g.setColor(titleTextColor);
    g.drawString(title, width / 2, 2, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0);
    g.fillRect(0, menuTop, 120, 126 - menuTop);

    for (int i = 0; i < this.itemIndices.length; ++i) {
      g.setColor(itemColor);

      // The marker is the image placed 3 px left of x and raised 3 px, or ">" 10 px left of x.
      if (this.selected[this.itemIndices[i]]) {
        if (cursorImage != null) {
          g.setColor(selectedColor);
          int x1 = x - 1 - cursorImage.getWidth() - 3;
          int y1 = menuTop + i * lineHeight - 3;
          g.drawImage(cursorImage, x1, y1, Graphics.TOP | Graphics.LEFT);
        } else {
          g.setColor(selectedColor);
          g.drawString(">", x - 10, menuTop + i * lineHeight,
                        Graphics.TOP | Graphics.LEFT);
        }
      }

      g.drawString(this.items[this.itemIndices[i]], x, menuTop + i * lineHeight,
                   Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * 3/16 moves up and 9/17 down with wraparound, returning 97 and 98; 5/14 give 95, 7/15 give 96,
   * 13, 6 or 18 give the cursor's item number, 19 gives 99, others -1. Item numbers of 95..99 or
   * -1 cannot be told apart from these.
   */
  int handleKey(int key)
  {
    int action = -1;

    switch (key) {
      case 3:
      case 16:
        --this.cursor;

        if (this.cursor < 0) {
          this.cursor = this.itemIndices.length - 1;
        }

        action = 97;
        break;
      case 5:
      case 14:
        action = 95;
        break;
      case 9:
      case 17:
        ++this.cursor;

        if (this.cursor > this.itemIndices.length - 1) {
          this.cursor = 0;
        }

        action = 98;
        break;
      case 7:
      case 15:
        action = 96;
        break;
      case 13:
      case 6:
      case 18:
        action = this.itemIndices[this.cursor];
        break;
      case 19:
        action = 99;
    }

    clearFlags(this.selected);

    this.selected[this.itemIndices[this.cursor]] = true;

    return action;
  }

  void setReturnState(int state)
  {
    // Push: with top 7 this writes slot 7 and top wraps to 0.
    this.history[this.historyTop] = state;
    this.historyTop =
      this.historyTop + 1 & this.history.length - 1;
  }

  /**
   * Pop; popping more often than pushing wraps round and returns older slots.
   */
  int getReturnState()
  {
    this.dirty = true;
    this.historyTop =
      this.historyTop - 1 & this.history.length - 1;
    return this.history[this.historyTop];
  }

  int peekReturnState(int depth)
  {
    // peekReturnState(0) is the most recent push, and larger depth counts further back. Example:
    // with top 3, peekReturnState(0) reads slot 2 and peekReturnState(3) wraps to slot 7.
    return this.history[this.historyTop - depth - 1 &
                        this.history.length - 1];
  }

  void replaceReturnState(int depth, int state)
  {
    this.history[this.historyTop - depth - 1 &
                 this.history.length - 1] = state;
  }

  void clearFlags(boolean[] flags)
  {
    for (int i = 0; i < flags.length; ++i)
      flags[i] = false;
  }
}
