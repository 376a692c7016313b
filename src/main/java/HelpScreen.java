/*
 * Builds a scrollable help view from a text resource: the resource is read as a count byte
 * followed by that many UTF chunks, comment lines starting with // are stripped, and the rest is
 * split into trimmed lines. Lines beginning with an <H...> tag become numbered headings. The
 * result is word-wrapped into one line array: a contents block (title plus numbered headings), a
 * blank line, then the body. Each heading's body position is recorded in pageStarts so keys can
 * jump between sections. scrollPos counts wrapped lines and drives painting of text and scrollbar;
 * the layout fields are static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class HelpScreen {

  /**
   * Wrapped display lines; a flag of 1 draws the line as a highlighted heading. parseText
   * allocates 256 lines and 32 page starts, so the text must stay within 256 wrapped lines and 31
   * headings.
   */
  private String[] lines;
  private int[] lineFlags;
  private int lineCount;

  private int[] pageStarts;
  private int pageCount;

  private static int viewWidth;
  private static int viewHeight;
  private static int textWidth;
  private static int lineHeight;
  private static int linesPerPage;
  private static int scrollBarWidth;
  private static int maxScroll;
  private int scrollPos;
  private static Font font;

  /* Constructor */
  HelpScreen(String resource, Font font, int width, int height, int scrollBarWidth) {
    setText(resource, font, width, height, scrollBarWidth);
  }

  /* Set text */
  public void setText(String resource, Font newFont,
                      int width, int height, int scrollBarWidth) {
    font = newFont;

    // Must be set before setViewSize, which derives textWidth from it; font and size must also be
    // set before parseText because wrapping measures with them.
    this.scrollBarWidth = scrollBarWidth;
    setViewSize(width, height);
    parseText(readResource(resource));
  }

  private void setViewSize(int width, int height) {
    viewWidth = width;
    viewHeight = height;
    // linesPerPage rounds up so a partly visible last row counts; for example a height of 150 with
    // lineHeight 17 gives 8 remainder 14, so 9.
    lineHeight = font.getHeight() + 3;
    textWidth = viewWidth - scrollBarWidth;
    linesPerPage = viewHeight / lineHeight;

    if (viewHeight % lineHeight != 0) linesPerPage++;
  }

  private void parseText(String s) {
    int maxLines = 256;
    int start = 0, pos, count, number;

    String[] textLines = new String[maxLines];
    int[] headings = new int[maxLines];

    lines = new String[maxLines];
    lineFlags = new int[maxLines];
    lineCount = 0;

    pageStarts = new int[32];
    pageStarts[0] = 0;
    pageCount = 1;

    String str = s;

    // Prepending a newline lets the first loop, which searches for "\n//", also remove a comment
    // on the very first line.
    if (s.length() > 2 && s.charAt(0) == '/' &&
                          s.charAt(1) == '/') {
      str = "\n" + s;
    }

    while (true) {
      // Cuts from the newline before // up to the newline that ends that line, removing the whole
      // comment line and one newline; start stays at pos because later text shifts back to it.
      if ((pos = str.indexOf("\n//", start)) < 0) break;

      int end = str.indexOf(10, pos + 1);
      String header = str.substring(0, pos);

      if (end < 0) {
        str = header;
        break;
      }

      String rest = str.substring(end);
      str = header + rest;
      start = pos;
    }

    start = 0;

    // Any remaining // in the middle of a line drops the rest of that line while keeping its
    // newline.
    while (true) {
      if ((pos = str.indexOf("//", start)) < 0) break;

      int end = str.indexOf(10, pos + 1);
      String header = str.substring(0, pos);

      if (end < 0) {
        str = header;
        break;
      }

      String rest = str.substring(end);
      str = header + rest;
    }

    count = 0;
    start = 0;

    while (true) {
      if ((pos = str.indexOf('\n', start)) < 0) break;
      textLines[count] = str.substring(start, pos).trim();
      ++count;
      start = pos + 1;  
    }

    // Text after the last newline is always added, so count is at least 1.
    textLines[count] = str.substring(start).trim();
    ++count; 

    // Contents title, flagged 1; the numbered headings follow it with flag 0.
    wrapLine("目录", textWidth, 1);
    number = 1;

    for (int i = 0; i < count; ++i) {
      headings[i] = 0;

      if (isHeadingLine(textLines[i])) {
        // The numbered form replaces the line, so the body heading shows the same number; for
        // example "<h1>Controls" as the second heading becomes "[2] Controls".
        textLines[i] = addNumber(textLines[i], number);
        ++number;
        headings[i] = 1;
        wrapLine(textLines[i], textWidth, 0);
      }
    }

    lines[lineCount] = "";
    lineFlags[lineCount] = 0;
    ++lineCount;

    for (int i = 0; i < count; ++i) {
      if (headings[i] == 1) {
        // Records the position before the heading's wrapped lines, so page k jumps to heading k,
        // while page 0 stays at the contents.
        pageStarts[pageCount] = lineCount;
        ++pageCount;
      }

      wrapLine(textLines[i], textWidth, headings[i]);
    }

    // Adds one when the last row is partial so the final line can be fully shown; 40 lines with 9
    // rows per page give 31 + 1 = 32, clamped to 0 for short text.
    maxScroll = lineCount - linesPerPage;

    if (viewHeight % lineHeight != 0) ++maxScroll;
    if (maxScroll < 0) maxScroll = 0;
  }

  /**
   * True for "<h2>Title" or "< H >x"; false for "<b>x", for lines without '>', and for anything of
   * length 2 or less.
   */
  private boolean isHeadingLine(String s) {
    if (s.length() <= 2) return false;
    if (s.charAt(0) != '<') return false;

    int tagEnd = s.indexOf('>');
    if (tagEnd < 0) return false;

    String tag = s.substring(1, tagEnd).trim();
    if (tag.length() == 0) return false;

    tag = tag.toUpperCase();

    if (tag.charAt(0) == 'H') {
      return true;
    } else {
      return false;
    }
  }

  private String addNumber(String s, int number) {
    return "[" + number + ']' + ' ' + s.substring(s.indexOf('>') + 1).trim();
  }

  /**
   * Splits at spaces, keeping the trailing space on each word, and greedily fills lines up to
   * width; a word too wide on its own is cut by characters.
   */
  private void wrapLine(String s, int width, int flags) {
    int x;
    int end = 1;
    int start = 0;
    String s1 = "";
    String s2 = "";
    String s3 = "";

    while (end != 0) {
      if ((x = s.indexOf(' ', start)) < 0) {
        end = 0;
        s2 = s.substring(start);
      } else {
        s2 = s.substring(start, x + 1);
      }

      start = x + 1;
      s3 = s1 + s2;

      if (measureWidth(s3) <= width) {
        s1 = s1 + s2;
      } else {
        if (s1 != "") {
          lines[lineCount] = s1;
          lineFlags[lineCount] = flags;
          ++lineCount;
          s1 = s2;
        }

        if (measureWidth(s2) > width) {
          s1 = "";

          // Initial cut guess: a piece measuring 250 px with width 160 gives 250 / 160 + 1 = 2
          // parts, so a 20-character piece starts at 10 characters and grows while the next
          // character fits.
          int xTimes = measureWidth(s2) / width + 1;
          int xInc = s2.length() / xTimes;

          while (s2.length() > 0) {
            xTimes = xInc;

            while (true) {
              if (xTimes >= s2.length()) break;

              s3 = s2.substring(0, xTimes + 1);

              if (measureWidth(s3) <= width) {
                xTimes++;
              } else {
                // If the next line would start with listed punctuation, or the line would end with
                // '$', the cut moves back one character so that character goes with it.
                if ("\u3001\u3002\uff0e\uff0c\uff64\uff61.,".indexOf(s2.charAt(xTimes)) >= 0 ||
                    s2.charAt(xTimes - 1) == '$') {
                  xTimes--;
                }

                lines[lineCount] = s2.substring(0, xTimes);
                lineFlags[lineCount] = flags;
                lineCount++;
                s2 = s2.substring(xTimes);
                break;
              }
            }

            // The remainder fits on one line, so it is emitted and splitting stops.
            if (xTimes >= s2.length()) {
              if (xTimes > 0) {
                lines[lineCount] = s2;
                lineFlags[lineCount] = flags;
                lineCount++;
                break;
              }
            }
          }
        }
      }
    }  

    // Flushes the last partly filled line.
    if (s1 != "") {
      lines[lineCount] = s1;
      lineFlags[lineCount] = flags;
      ++lineCount;
    }
  }

  private int measureWidth(String s) {
    return font.stringWidth(s);
  }

  private String readResource(String resource) {
    try {
      String s = "";

      InputStream is = getClass().getResourceAsStream(resource);
      DataInputStream dis = new DataInputStream(is);
      int num = dis.read();

      for (int i = 0; i < num; i++) {
        s = s + dis.readUTF();
      }

      dis.close();
      is = null;
      dis = null;
      System.gc();

      return s;
    } catch (Exception e) {
      // The exception text becomes the help text and is displayed.
      return e.toString();
    }
  }

  /* Key commands */
  public boolean handleAction(int action) {
    // Takes codes from BaseCanvas key mapping: 1..10 select pages 0..9, 16 and 17 scroll by a
    // third of a page, 14 and 15 move between sections; unknown codes give false, and a changed
    // position gives true.
    switch (action) {
      case 1:
        return scrollToPage(0);
      case 2:
        return scrollToPage(1);
      case 3:
        return scrollToPage(2);
      case 4:
        return scrollToPage(3);
      case 5:
        return scrollToPage(4);
      case 6:
        return scrollToPage(5);
      case 7:
        return scrollToPage(6);
      case 8:
        return scrollToPage(7);
      case 9:
        return scrollToPage(8);
      case 10:
        return scrollToPage(9);
      case 16:
        return scrollUp();
      case 17:
        return scrollDown();
      case 14:
        return previousPage();
      case 15:
        return nextPage();
    }
    return false;
  }

  /* Scrolling */
  public void resetScroll() {
    setScroll(0);
  }

  public void setScroll(int scroll) {
    scrollPos = scroll;
  }

  public boolean scrollDown() {
    if (scrollPos >= maxScroll) return false;

    // With 9 rows per page this moves 3 lines, clamped to maxScroll.
    scrollPos += linesPerPage / 3;

    if (scrollPos >= maxScroll) scrollPos = maxScroll;

    return true;
  }

  public boolean scrollUp() {
    if (scrollPos <= 0) return false;

    scrollPos -= linesPerPage / 3;

    if (scrollPos <= 0) scrollPos = 0;

    return true;
  }

  public boolean scrollToPage(int page) {
    if (page < 0) return false;
    if (page >= pageCount) return false;
    // A section that starts below the last full view is shown from maxScroll.
    int target = pageStarts[page];
    if (target >= maxScroll) target = maxScroll;
    // Already at the target, so nothing moves and the caller gets false.
    if (scrollPos == target) return false;

    scrollPos = target;

    return true;
  }

  public boolean nextPage() {
    return scrollToPage(currentPage() + 1);
  }

  public boolean previousPage() {
    int page = currentPage();

    // Inside a section this first returns to its start; only from exactly the start does it go to
    // the previous section.
    if (scrollPos == pageStarts[page]) {
      return scrollToPage(page - 1);
    } else {
      return scrollToPage(page);
    }
  }

  /**
   * Finds the last page whose start is at or before scrollPos; with pageStarts {0, 12, 30} and
   * scrollPos 20 the loop stops at 2 and returns 1.
   */
  private int currentPage() {
    int i = 0;

    for (i = 0; i < pageCount; i++) {
      if (scrollPos < pageStarts[i]) break;
    }

    i--;

    if (i >= pageCount) {
      i = pageCount - 1;
    }

    if (i < 0) i = 0;

    return i;
  }

  /* Paint */
  public void paint(Graphics g, int x, int y) {
    // The clip reaches viewWidth + 8 because the scrollbar is drawn 8 px past the text area;
    // background, text and scrollbar are painted in that order.
    g.setClip(x, y, viewWidth + 8, viewHeight);

    paintBackground(g, x, y);
    paintText(g, x, y);
    paintScrollbar(g, x, y);
  }

  public void paintText(Graphics g, int x, int y) {
    int color;

    g.setFont(font);

    // Draws linesPerPage rows from scrollPos; the last row may be clipped, and heading rows get a
    // filled band under light text.
    for (int i = 0; i < linesPerPage; i++) {
      if (i + scrollPos < lineCount) {
        if (lineFlags[i + scrollPos] == 1) {
          g.setColor(0x006699);
          g.fillRect(x, y + i * lineHeight, viewWidth, lineHeight);
          color = 0xFFCC99;
        } else {
          color = 0xFFFFFF;
        }

        g.setColor(color);
        g.drawString(lines[i + scrollPos], x, y + i * lineHeight + 1, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public void paintBackground(Graphics g, int x, int y) {
    g.setColor(0x333333);
    g.fillRect(x, y, viewWidth, viewHeight);
  }

  public void paintScrollbar(Graphics g, int x, int y) {
    int scrollBarX = x + viewWidth - scrollBarWidth + 8;

    g.setColor(0x314769);
    g.fillRect(scrollBarX, y, scrollBarWidth, viewHeight);

    if (maxScroll > 0) {
      // Thumb height is the visible share, at least 6 px, and scrollPos 0..maxScroll maps onto
      // 0..viewHeight - h1; 150 px, 9 rows and 40 lines give 150 * 8 / 40 = 30.
      int h1 = viewHeight * (linesPerPage - 1) / lineCount;
      if (h1 < 6) h1 = 6;
      int y1 = y + ((viewHeight - h1) * scrollPos / maxScroll);

      g.setColor(0xFFFFFF);
      g.fillRect(scrollBarX + 1, y1 + 1, scrollBarWidth - 2, h1 - 2);
    }
  }
}
