/*
 * Drives the title menu and its sub-screens with key presses through Phone, which runs one update
 * and paint per press. Results are read back from RaceScreen's and MenuBox's static fields. Every
 * test starts on the title (state 3) with no dialog open. Several tests seed saveData before
 * pressing, then check both the bytes in memory and the record store through Phone.stored. The
 * states reached are 16 for the menu, 8 for course select, 10 for rider select, 5 after a start,
 * 14 in help and 999 after hiding.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The menu jobs, driven from the title with the phone's keys. */
public class MenuTest {

  @Before
  public void toTitle() {
    Phone.title();
    assertEquals(3, RaceScreen.gameState);
  }

  @Test
  public void menuOpensFromTheTitleMovesAndWrapsAndGoesBack() {
    // Digit 5, fire and left soft each open the menu from the title; right soft closes it, and one
    // frame later the title is back.
    int[] openers = { Phone.digit(5), Phone.code(Canvas.FIRE), Phone.LEFT_SOFT };
    for (int opener : openers) {
      Phone.title();
      Phone.press(opener);
      assertEquals(16, RaceScreen.gameState);
      assertEquals("选择游戏|音效  开|清除记录|帮助|退出|", Phone.rows());
      Phone.press(Phone.RIGHT_SOFT);
      Phone.frames(1);
      assertEquals(3, RaceScreen.gameState);
    }
    // Up from row 0 wraps to row 4, the last of five; 8 moves down and wraps back to 0; then down
    // and 2 cancel out.
    Phone.press(Phone.digit(5));
    Phone.press(Phone.code(Canvas.UP));
    assertEquals(4, MenuBox.cursor);
    Phone.press(Phone.digit(8));
    assertEquals(0, MenuBox.cursor);
    Phone.press(Phone.code(Canvas.DOWN));
    Phone.press(Phone.digit(2));
    assertEquals(0, MenuBox.cursor);
  }

  @Test
  public void courseSelectStaysWithinTheSixCoursesAndShowsTheRecord() {
    // Each course has a 20-byte block from offset 10, and the int at offset 8 in that block is
    // shown as lapTimes[2]; here course 5 gets 100.
    RaceScreen.saveData[10 + 5 * 20 + 8] = 100;
    Phone.press(Phone.digit(5));
    Phone.press(Phone.digit(5));
    assertEquals(8, RaceScreen.gameState);
    // Seven presses of 4 stop at course 0 and seven rights stop at 5, so saveData[9] is clamped
    // and does not wrap.
    for (int i = 0; i < 7; i++) Phone.press(Phone.digit(4));
    assertEquals(0, RaceScreen.saveData[9]);
    for (int i = 0; i < 7; i++) Phone.press(Phone.code(Canvas.RIGHT));
    assertEquals(5, RaceScreen.saveData[9]);
    assertEquals(100, RaceScreen.lapTimes[2]);
    Phone.press(Phone.code(Canvas.LEFT));
    assertEquals(4, RaceScreen.saveData[9]);
    assertEquals(RaceScreen.saveData[10 + 4 * 20 + 8], RaceScreen.lapTimes[2]);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(16, RaceScreen.gameState);
  }

  @Test
  public void riderSelectChangesStyleAndBikeAndStartsWithThatBike() {
    // Starts both choices from 0, so the wrap results below are known.
    RaceScreen.saveData[5] = 0;
    RaceScreen.saveData[6] = 0;
    Phone.press(Phone.digit(5));
    Phone.press(Phone.digit(5));
    Phone.press(Phone.digit(5));
    assertEquals(10, RaceScreen.gameState);
    // Up wraps saveData[6] from 0 to 2, so it takes three values; two 8s then step it 2, 0, 1.
    Phone.press(Phone.code(Canvas.UP));
    assertEquals(2, RaceScreen.saveData[6]);
    Phone.press(Phone.digit(8));
    Phone.press(Phone.digit(8));
    assertEquals(1, RaceScreen.saveData[6]);
    // 4 wraps saveData[5] from 0 to 3, so it takes four values; right brings it to 0 and 6 to 1.
    Phone.press(Phone.digit(4));
    assertEquals(3, RaceScreen.saveData[5]);
    Phone.press(Phone.code(Canvas.RIGHT));
    Phone.press(Phone.digit(6));
    assertEquals(1, RaceScreen.saveData[5]);
    // Once the countdown (5) starts, carState[9] holds 1 * 16 + 1 * 4 = 20, built from the two
    // choices, which are both 1 here.
    Phone.press(Phone.digit(5));
    Phone.frames(1);
    assertEquals(5, RaceScreen.gameState);
    assertEquals(1 * 16 + 1 * 4, RaceScreen.carState[9]);
  }

  /**
   * Read by reflection; null means no player is current.
   */
  private static Object currentPlayer() throws Exception {
    return Phone.field(Phone.screen, "currentPlayer");
  }

  private static Object musicPlayer(int index) throws Exception {
    return ((Object[]) Phone.field(Phone.screen, "musicPlayers"))[index];
  }

  @Test
  public void soundFlipsTheSavedSettingAndTheLabelInBothMenus() throws Exception {
    // Sound is on (0), so the title plays music player 0 before the flip.
    RaceScreen.saveData[2] = 0;
    Phone.title();
    assertTrue(MusicPlayer.isPlaying());
    assertSame(musicPlayer(0), currentPlayer());
    // Menu, down to the sound row, select: saveData[2] becomes 1 both in memory and in the stored
    // record, and the row's label changes.
    Phone.press(Phone.digit(5));
    Phone.press(Phone.digit(8));
    Phone.press(Phone.digit(5));
    assertEquals(1, RaceScreen.saveData[2]);
    assertEquals(1, Phone.stored()[2]);
    assertEquals("选择游戏|音效  关|清除记录|帮助|退出|", Phone.rows());
    // The frames after closing let the music stop, and no player stays current.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.frames(3);
    assertFalse(MusicPlayer.isPlaying());
    assertNull(currentPlayer());

    // With sound off, 40 frames of racing stay silent.
    Phone.race(0);
    Phone.frames(40);
    assertFalse(MusicPlayer.isPlaying());
    assertNull(currentPlayer());
    // Left soft in a race opens the six-row race menu; its third row is sound.
    Phone.press(Phone.LEFT_SOFT);
    assertEquals("继续|新游戏|音效  关|帮助|首页|退出|", Phone.rows());
    Phone.press(Phone.digit(8));
    Phone.press(Phone.digit(8));
    Phone.press(Phone.digit(5));
    assertEquals(0, RaceScreen.saveData[2]);
    assertEquals(0, Phone.stored()[2]);
    assertEquals("继续|新游戏|音效  开|帮助|首页|退出|", Phone.rows());
    // Turning sound back on sets titleMenuItems[1] to 7, the same value a reset save gives.
    assertEquals(7, RaceScreen.titleMenuItems[1]);
    // Two ups to continue, then 5 leads to the pause state and a second 5 resumes the race (6),
    // which makes music player 1 current.
    Phone.press(Phone.digit(2));
    Phone.press(Phone.digit(2));
    Phone.press(Phone.digit(5));
    Phone.press(Phone.digit(5));
    assertEquals(6, RaceScreen.gameState);
    assertSame(musicPlayer(1), currentPlayer());
    Phone.frames(1);
    assertTrue(MusicPlayer.isPlaying());
  }

  @Test
  public void clearRecordsAsksFirstAndKeepsTheSettings() throws Exception {
    // Seeds a setting, the chosen course and one record, to show that records are cleared while
    // settings survive.
    RaceScreen.saveData[2] = 1;
    RaceScreen.saveData[9] = 3;
    RaceScreen.saveData[10 + 3 * 20 + 8] = 55;
    Phone.press(Phone.digit(5));
    Phone.press(Phone.digit(8));
    Phone.press(Phone.digit(8));
    Phone.press(Phone.digit(5));
    // Selecting clear records opens confirm mode 2; right soft answers no and leaves the record
    // alone.
    assertEquals(2, RaceScreen.confirmMode);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(0, RaceScreen.confirmMode);
    assertEquals(55, RaceScreen.saveData[10 + 3 * 20 + 8]);
    // Left soft answers yes: bytes 10 to 131 are zeroed in the store, while the magic bytes, sound
    // and chosen course stay.
    Phone.press(Phone.digit(5));
    Phone.press(Phone.LEFT_SOFT);
    byte[] stored = Phone.stored();
    for (int i = 10; i < 132; i++) assertEquals(0, stored[i]);
    assertEquals(89, stored[0]);
    assertEquals(106, stored[1]);
    assertEquals(1, stored[2]);
    assertEquals(3, stored[9]);
    assertEquals(16, RaceScreen.gameState);
  }

  @Test
  public void helpOpensOnTheContentsScrollsPagesAndGoesBack() throws Exception {
    HelpScreen help = RaceScreen.helpScreen;
    // pageStarts gives the first line of each section; entry 0 is the contents.
    int[] starts = (int[]) Phone.field(help, "pageStarts");
    Phone.press(Phone.digit(5));
    // Two ups from row 0 wrap round to row 3, help.
    Phone.press(Phone.code(Canvas.UP));
    Phone.press(Phone.code(Canvas.UP));
    Phone.press(Phone.digit(5));
    assertEquals(14, RaceScreen.gameState);
    assertEquals(0, Phone.field(help, "scrollPos"));
    Phone.press(Phone.code(Canvas.DOWN));
    assertTrue((Integer) Phone.field(help, "scrollPos") > 0);
    Phone.press(Phone.code(Canvas.UP));
    assertEquals(0, Phone.field(help, "scrollPos"));
    // Right and left jump by section, and digit 3 goes straight to the start of section 3.
    Phone.press(Phone.code(Canvas.RIGHT));
    assertEquals(starts[1], Phone.field(help, "scrollPos"));
    Phone.press(Phone.digit(3));
    assertEquals(starts[3], Phone.field(help, "scrollPos"));
    Phone.press(Phone.code(Canvas.LEFT));
    assertEquals(starts[2], Phone.field(help, "scrollPos"));
    Phone.press(Phone.code(Canvas.FIRE));
    assertEquals(16, RaceScreen.gameState);
  }

  @Test
  public void exitFromTheMenuAsksAndNoTakesItBack() {
    // 2 wraps up to the last row, exit; selecting it sets exitPending, and right soft (no) clears
    // it.
    Phone.press(Phone.digit(5));
    Phone.press(Phone.digit(2));
    Phone.press(Phone.digit(5));
    assertTrue(RaceScreen.exitPending);
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(RaceScreen.exitPending);
    assertEquals(16, RaceScreen.gameState);
  }

  @Test
  public void hidingTheTitleShowsTheResumePromptAndFiveReturns() {
    // Hiding the canvas on the title moves to 999, which holds across frames until 5 returns to
    // the title.
    Phone.screen.hideNotify();
    assertEquals(999, RaceScreen.gameState);
    Phone.frames(2);
    assertEquals(999, RaceScreen.gameState);
    Phone.press(Phone.digit(5));
    assertEquals(3, RaceScreen.gameState);
  }
}
