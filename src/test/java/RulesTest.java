/*
 * Calls methods of RaceScreen, MenuBox and HelpScreen directly, outside the frame loop, to pin
 * down the rules the other tests rest on. These are key codes and the key queue, menu wrapping and
 * the return-state ring, help layout and paging, track height, gradient, terrain and lane checks,
 * scoring, and the save format. Each test reuses the shared screen from Phone.start and first
 * drains its key queue, so no earlier press leaks in. Some tests overwrite static track or save
 * data in place, so each sets what it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: keys, the menu's ring, the help's text, and the race's sums. */
public class RulesTest {

  private RaceScreen screen;

  @Before
  public void start() {
    screen = Phone.start();
    // pollKey gives 0 once the queue is empty.
    while (screen.pollKey() != 0) {}
  }

  @Test
  public void keysAreMappedQueuedAndHeldAsBits() {
    // Each row is a key code, the number pollKey returns and the keyState bit while held: digit d
    // gives d + 1 and bit 1 << d, fire 13, left 14, right 15, up 16, down 17, the soft keys 18 and
    // 19, and * gives nothing.
    int[][] keys = {
      { '0', 1, 1 }, { '9', 10, 512 }, { Phone.LEFT_SOFT, 18, 131072 },
      { Phone.RIGHT_SOFT, 19, 262144 }, { Phone.code(Canvas.FIRE), 13, 65536 },
      { Phone.code(Canvas.LEFT), 14, 8192 }, { Phone.code(Canvas.RIGHT), 15, 16384 },
      { Phone.code(Canvas.UP), 16, 4096 }, { Phone.code(Canvas.DOWN), 17, 32768 },
      { '*', 0, 0 },
    };
    for (int[] key : keys) {
      screen.keyPressed(key[0]);
      assertEquals(key[2], BaseCanvas.keyState);
      assertEquals(key[1], screen.pollKey());
      screen.keyReleased(key[0]);
      assertEquals(0, BaseCanvas.keyState);
    }
    assertEquals(0, screen.pollKey());
    // Twenty presses without polling keep only the first 14, in order, so the queue holds 14 keys
    // and drops the later ones.
    for (int i = 0; i < 20; i++) screen.keyPressed('0' + i % 10);
    for (int i = 0; i < 14; i++) assertEquals(i % 10 + 1, screen.pollKey());
    assertEquals(0, screen.pollKey());
  }

  @Test
  public void menuKeysWrapAndTheHistoryRingWrapsBothWays() {
    // Four labels; the rows show items 3, 1 and 2 in that order.
    MenuBox menu = new MenuBox("t", 176, 208);
    menu.setItems("c", new String[] { "a", "b", "c", "d" }, new int[] { 3, 1, 2 });
    // Each step is a key number, what handleKey returns and the cursor after it. 16 and 3 return
    // 97 and move up with wrap; 17 and 9 return 98 and move down; 5 and 14 return 95; 7 and 15
    // return 96; 13, 6 and 18 return the item under the cursor (3); 19 returns 99; 1 returns -1.
    int[][] steps = { { 16, 97, 2 }, { 9, 98, 0 }, { 3, 97, 2 }, { 17, 98, 0 }, { 5, 95, 0 },
                      { 14, 95, 0 }, { 7, 96, 0 }, { 15, 96, 0 }, { 13, 3, 0 }, { 6, 3, 0 },
                      { 18, 3, 0 }, { 19, 99, 0 }, { 1, -1, 0 } };
    for (int[] step : steps) {
      assertEquals(step[1], menu.handleKey(step[0]));
      assertEquals(step[2], MenuBox.cursor);
    }
    // Only item 3, the one picked, is marked.
    assertArrayEquals(new boolean[] { false, false, false, true }, MenuBox.selected);

    // The empty stack gives 0; after nine pushes, peeks 0 to 7 hold 9 down to 2, so the ring has
    // eight slots, and the ninth pop wraps round to 9.
    assertEquals(0, menu.getReturnState());
    for (int state = 1; state <= 9; state++) menu.setReturnState(state);
    assertEquals(9, menu.peekReturnState(0));
    assertEquals(2, menu.peekReturnState(7));
    // Replaces the entry one below the top, 8, with 20.
    menu.replaceReturnState(1, 20);
    assertEquals(9, menu.getReturnState());
    assertEquals(20, menu.getReturnState());
    for (int i = 0; i < 6; i++) menu.getReturnState();
    assertEquals(9, menu.getReturnState());
  }

  @Test
  public void helpDropsCommentsNumbersHeadingsIntoTheContentsAndSplitsLongWords()
      throws Exception {
    // Lays out a test resource 112 wide; the pieces of the split word must each fit within 100
    // pixels.
    Font font = Font.getFont(0, 1, 8);
    HelpScreen help = new HelpScreen("/rules-help.str", font, 112, 200, 12);
    String[] lines = (String[]) Phone.field(help, "lines");
    int[] flags = (int[]) Phone.field(help, "lineFlags");
    int[] starts = (int[]) Phone.field(help, "pageStarts");
    int count = (Integer) Phone.field(help, "lineCount");
    // Page 0 is a generated contents list: a fixed first line, one line per section heading, then
    // a blank line.
    assertEquals(3, Phone.field(help, "pageCount"));
    assertEquals("目录", lines[0]);
    assertEquals("[1] Keys", lines[1]);
    assertEquals("[2] Scoring", lines[2]);
    assertEquals("", lines[3]);
    assertEquals("[1] Keys", lines[starts[1]]);
    // Heading lines carry flag 1; comment lines from the resource do not appear, and a line
    // starting with <b> stays plain body text.
    assertEquals(1, flags[starts[1]]);
    assertEquals("[2] Scoring", lines[starts[2]]);
    StringBuilder body = new StringBuilder();
    for (int i = starts[1]; i < starts[2]; i++) body.append(lines[i]).append('|');
    assertEquals("[1] Keys|left and right|<b>not a heading|", body.toString());
    StringBuilder word = new StringBuilder();
    // The last section is one long word, broken into more than two unflagged pieces of at most 100
    // pixels each; the 56 characters joined back show nothing is lost.
    for (int i = starts[2] + 1; i < count; i++) {
      assertTrue(font.stringWidth(lines[i]) <= 100);
      assertEquals(0, flags[i]);
      word.append(lines[i]);
    }
    assertTrue(count - starts[2] > 2);
    assertEquals(56, word.length());
  }

  @Test
  public void helpScrollsAndPagesWithinBothEnds() throws Exception {
    HelpScreen help = new HelpScreen("help.str", Font.getFont(0, 1, 8), 176, 208, 12);
    int[] starts = (int[]) Phone.field(help, "pageStarts");
    int pages = (Integer) Phone.field(help, "pageCount");
    // At the top, scrolling up and paging back refuse, and so do page numbers outside 0 to
    // pageCount - 1.
    assertFalse(help.scrollUp());
    assertFalse(help.previousPage());
    assertFalse(help.scrollToPage(-1));
    assertFalse(help.scrollToPage(pages));
    assertTrue(help.nextPage());
    assertEquals(starts[1], Phone.field(help, "scrollPos"));
    // Where a scroll step lands depends on the machine's fonts, so the section is looked up.
    int pos;
    int section;
    // Scrolls until the position lies inside a section rather than on its start, finding that
    // section by walking back from the last start.
    do {
      assertTrue(help.scrollDown());
      pos = (Integer) Phone.field(help, "scrollPos");
      section = pages - 1;
      while (starts[section] > pos) section--;
    } while (pos == starts[section]);
    // From mid-section, the first previousPage goes to that section's start, and the second to the
    // start of the one before.
    assertTrue(help.previousPage());
    assertEquals(starts[section], Phone.field(help, "scrollPos"));
    assertTrue(help.previousPage());
    assertEquals(starts[section - 1], Phone.field(help, "scrollPos"));
    // Paging back stops at 0; scrolling down stops at maxScroll, where nextPage refuses.
    while (help.previousPage()) {}
    assertEquals(0, Phone.field(help, "scrollPos"));
    while (help.scrollDown()) {}
    assertEquals(Phone.field(help, "maxScroll"), Phone.field(help, "scrollPos"));
    assertFalse(help.nextPage());
  }

  @Test
  public void helpThumbReachesTheEndOfItsTrackWhereTheViewIsPainted() {
    // Scrolled to the bottom on a black background, the pixel at (10 + 176 + 8 - 2, 20 + 208 - 2),
    // beside the view's lower right corner, must be white.
    HelpScreen help = new HelpScreen("help.str", Font.getFont(0, 1, 8), 176, 208, 12);
    while (help.scrollDown()) {}
    Image image = Image.createImage(200, 240);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 200, 240);
    help.paint(g, 10, 20);
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, 10 + 176 + 8 - 2, 20 + 208 - 2, 1, 1);
    assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
  }

  /**
   * Writes segment bytes into the shared track and sets its length, so the height and terrain
   * calls read this course.
   */
  private void course(int... segments) {
    for (int i = 0; i < segments.length; i++) RaceScreen.trackBytes[i] = (byte) segments[i];
    RaceScreen.trackLength = segments.length;
  }

  @Test
  public void groundHeightFollowsRampsAndWrapsWithTheLap() {
    // Each segment covers 8 positions, so this lap is 32. Segment 5 runs from trackData[41] to
    // [42], so position 4 gives start + (end - start) * 4 / 7. Position 15 ends segment 6 at
    // trackData[44]. Segments 0 and 35 give 0, 39 wraps to 7, and a negative position gives 0.
    course(5, 6, 0, 35);
    int start = RaceScreen.trackData[41];
    int end = RaceScreen.trackData[42];
    int next = RaceScreen.trackData[44];
    assertEquals(start, screen.getTrackHeight(0));
    assertEquals(start + (end - start) * 4 / 7, screen.getTrackHeight(4));
    assertEquals(end, screen.getTrackHeight(7));
    assertEquals(next, screen.getTrackHeight(15));
    assertEquals(0, screen.getTrackHeight(16));
    assertEquals(0, screen.getTrackHeight(24));
    assertEquals(end, screen.getTrackHeight(32 + 7));
    assertEquals(0, screen.getTrackHeight(-5));
  }

  @Test
  public void gradientIndexFollowsTheSlopeAndKeepsItsSign() {
    // Each case is the from height, the to height, the run and the expected index; a fall gives
    // the negated index of the same rise, and the step from 2 to 3 falls between a rise of 21 and
    // one of 22 over 100.
    int[][] cases = { { 0, 0, 16, 0 }, { 0, 3, 16, 2 }, { 3, 0, 16, -2 }, { 0, 1, 25, 1 },
                      { 0, 8, 8, 9 }, { 0, 40, 16, 12 }, { 40, 0, 16, -12 }, { 0, 22, 100, 3 }, { 0, 21, 100, 2 } };
    for (int[] c : cases) assertEquals(c[3], screen.calcGradient(c[0], c[1], c[2]));
  }

  @Test
  public void obstaclesSlowPushOrSnapTheRider() {
    // For each obstacle kind, applyTerrain(3, 101, 20) gives the position and penalty: 0 leaves
    // 101 and 0, 10 leaves 101 with penalty 20, 20 gives 104 and 4, and 36 gives 96 and 4.
    int[] kinds = { 0, 10, 20, 36 };
    int[][] expected = { { 101, 0 }, { 101, 20 }, { 104, 4 }, { 96, 4 } };
    // trackData is shared by every test, so the byte is put back at the end.
    byte saved = RaceScreen.trackData[266 + 4];
    course(35);
    for (int k = 0; k < kinds.length; k++) {
      RaceScreen.trackData[266 + 4] = (byte) kinds[k];
      RaceScreen.terrainPenalty = 0;
      assertEquals(expected[k][0], screen.applyTerrain(3, 101, 20));
      assertEquals(expected[k][1], RaceScreen.terrainPenalty);
    }
    // At 98, kind 20 leaves the position unchanged, unlike at 101.
    RaceScreen.trackData[266 + 4] = 20;
    assertEquals(98, screen.applyTerrain(3, 98, 20));
    // On a flat segment, nothing changes for either sign of the first argument.
    course(0);
    assertEquals(101, screen.applyTerrain(3, 101, 20));
    assertEquals(101, screen.applyTerrain(-3, 101, 20));
    RaceScreen.trackData[266 + 4] = saved;
  }

  @Test
  public void laneChangesStayInBoundsAndAreBlockedByNearbyGroundedRiders() {
    // A hundred flat segments, with every rider grounded (1) in lane 140 and the player at
    // position 1000.
    course(new int[100]);
    for (int rider = 0; rider < 8; rider++) {
      RaceScreen.carState[rider * 16 + 1] = 140;
      RaceScreen.carState[rider * 16 + 3] = 1;
    }
    RaceScreen.carState[0] = 1000;
    // A 4-step move is refused from lanes 94 and 155 outward but allowed from 100.
    RaceScreen.carState[1] = 94;
    assertFalse(screen.canMoveTo(0, -4));
    RaceScreen.carState[1] = 155;
    assertFalse(screen.canMoveTo(0, 4));
    RaceScreen.carState[1] = 100;
    assertTrue(screen.canMoveTo(0, 4));
    // Rider 1 at 3000 in lane 106 blocks the move to 104. Airborne (2) it no longer blocks, and at
    // 6000 it is far enough away, while at 79500 it blocks again.
    RaceScreen.carState[16] = 3000;
    RaceScreen.carState[17] = 106;
    assertFalse(screen.canMoveTo(0, 4));
    RaceScreen.carState[19] = 2;
    assertTrue(screen.canMoveTo(0, 4));
    RaceScreen.carState[19] = 1;
    RaceScreen.carState[16] = 6000;
    assertTrue(screen.canMoveTo(0, 4));
    RaceScreen.carState[16] = 79500;
    assertFalse(screen.canMoveTo(0, 4));
  }

  @Test
  public void placePointsAndTimeBonusFollowTheCoursePar() {
    // Places 0 to 3 score 800, 600, 300 and 100; places 4 and 8 score nothing.
    assertArrayEquals(new int[] { 800, 600, 300, 100, 0, 0 }, new int[] {
      screen.getPlacePoints(0), screen.getPlacePoints(1), screen.getPlacePoints(2), screen.getPlacePoints(3),
      screen.getPlacePoints(4), screen.getPlacePoints(8) });
    RaceScreen.saveData[9] = 0;
    // Course 0's par is trackData[1588] * 100; there is no bonus at or above par, 50 at 50 under,
    // 100 at 100 under and 800 at 350 under.
    int par = RaceScreen.trackData[1588] * 100;
    assertEquals(0, screen.getTimeBonus(par + 500));
    assertEquals(0, screen.getTimeBonus(par));
    assertEquals(50, screen.getTimeBonus(par - 50));
    assertEquals(100, screen.getTimeBonus(par - 100));
    assertEquals(800, screen.getTimeBonus(par - 350));
  }

  @Test
  public void savedIntsAreLittleEndianAndKeepTheirSign() {
    // The round trips cover zero, a negative and both extremes; -2 puts 0xFE in byte 20 and 0xFF
    // in byte 23, so the low byte comes first.
    int[] values = { 0, 10000, -5, Integer.MIN_VALUE, Integer.MAX_VALUE };
    for (int value : values) {
      screen.writeInt(20, value);
      assertEquals(value, screen.readInt(20));
    }
    screen.writeInt(20, -2);
    assertEquals((byte) 0xFE, RaceScreen.saveData[20]);
    assertEquals((byte) 0xFF, RaceScreen.saveData[23]);
  }

  @Test
  public void aSaveWithTheWrongMagicIsResetAndRewritten() throws Exception {
    // A 132-byte record with the wrong first byte; loadSave must drop all of it, including the
    // sound byte and the byte at 50.
    byte[] bad = new byte[132];
    bad[0] = 1;
    bad[2] = 1;
    bad[50] = 9;
    RecordStore store = RecordStore.openRecordStore("MotoX", true);
    store.setRecord(1, bad, 0, 132);
    store.closeRecordStore();
    screen.loadSave();
    byte[] reset = new byte[132];
    // The reset save is all zeros after the two magic bytes, both in memory and in the store, and
    // both menus' sound rows show label 7.
    reset[0] = 89;
    reset[1] = 106;
    assertArrayEquals(reset, RaceScreen.saveData);
    assertArrayEquals(reset, Phone.stored());
    assertEquals(7, RaceScreen.titleMenuItems[1]);
    assertEquals(7, RaceScreen.raceMenuItems[2]);
  }
}
