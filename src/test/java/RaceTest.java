/*
 * Rides whole races through Phone, which steps RaceScreen one update and paint per frame. It
 * checks the countdown, riding, tricks, results, records and pause by reading RaceScreen's static
 * fields. carState keeps 16 ints per rider for eight riders. The tests use slot 0 as track
 * position, 1 as lane, 3 as motion state (1 grounded, 2 airborne, 3 after a crash), 6 as lean and
 * 7 as trick. Frame limits given to rideWhile bound each phase, so a stuck state fails an assert
 * instead of hanging.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The race, its results and its pause, driven through the phone's keys. */
public class RaceTest {

  /**
   * Slot 0 of each rider's 16-int block, compared across frames to show that riders moved or stood
   * still.
   */
  private static int[] positions() {
    int[] positions = new int[8];
    for (int rider = 0; rider < 8; rider++) positions[rider] = RaceScreen.carState[rider * 16];
    return positions;
  }

  /**
   * Unlike Phone.press, keeps the key down over several frames, so held input such as leaning
   * builds up.
   */
  private static void hold(int keyCode, int frames) {
    Phone.screen.keyPressed(keyCode);
    Phone.frames(frames);
    Phone.screen.keyReleased(keyCode);
  }

  @Test
  public void raceCountsDownThenEightRidersRideThreeLapsToAPlace() {
    // Phone.race lands in the countdown (5), which must last more than 30 frames before racing (6)
    // begins.
    Phone.race(0);
    assertEquals(5, RaceScreen.gameState);
    int[] grid = positions();
    assertTrue(Phone.rideWhile(5, 100) > 30);
    assertEquals(6, RaceScreen.gameState);
    Phone.frames(5);
    int[] riding = positions();
    for (int rider = 0; rider < 8; rider++) {
      // Five frames into the race, every rider is grounded and ahead of its grid position.
      assertEquals(1, RaceScreen.carState[rider * 16 + 3]);
      assertTrue(riding[rider] > grid[rider]);
    }
    // Up to 2000 frames for three laps; state 11 then follows with lapIndex 3 and lapTimes[0] to
    // [2] strictly increasing.
    Phone.rideWhile(6, 2000);
    assertEquals(11, RaceScreen.gameState);
    assertTrue(MusicPlayer.isPlaying());
    assertEquals(3, RaceScreen.lapIndex);
    assertTrue(RaceScreen.lapTimes[0] < RaceScreen.lapTimes[1]);
    assertTrue(RaceScreen.lapTimes[1] < RaceScreen.lapTimes[2]);
    assertTrue(RaceScreen.finishPlace >= 1 && RaceScreen.finishPlace <= 8);
    // State 11 lasts exactly 50 frames before the results state 12.
    assertTrue(Phone.rideWhile(11, 100) == 50);
    assertEquals(12, RaceScreen.gameState);
  }

  @Test
  public void onTheGroundTheRiderChangesLaneWhereThereIsRoomAndLeans() {
    Phone.race(0);
    Phone.rideWhile(5, 100);
    // Moves the other seven riders 30000 ahead, so none of them blocks the player's lane change.
    for (int rider = 1; rider < 8; rider++) RaceScreen.carState[rider * 16] += 30000;
    // At lane 156, down moves no further, while 2 moves the player 4 lanes to 152.
    RaceScreen.carState[1] = 156;
    hold(Phone.code(Canvas.DOWN), 1);
    assertEquals(156, RaceScreen.carState[1]);
    hold(Phone.digit(2), 1);
    assertEquals(152, RaceScreen.carState[1]);
    // Puts rider 1 level with the player in lane 148, the next step up, with slot 8 of its block
    // at -1; up is then refused.
    RaceScreen.carState[16] = RaceScreen.carState[0];
    RaceScreen.carState[17] = 148;
    RaceScreen.carState[24] = -1;
    hold(Phone.code(Canvas.UP), 1);
    assertEquals(152, RaceScreen.carState[1]);

    // Holding left for three frames leaves a lean of 6; one frame of 6 brings it to 1, and two
    // idle frames settle it at 0.
    hold(Phone.code(Canvas.LEFT), 3);
    assertEquals(6, RaceScreen.carState[6]);
    hold(Phone.digit(6), 1);
    assertEquals(1, RaceScreen.carState[6]);
    Phone.frames(2);
    assertEquals(0, RaceScreen.carState[6]);
  }

  /**
   * Steps up to 300 frames until the player is airborne (2).
   */
  private static void rideToTakeOff() {
    int frames = 0;
    while (RaceScreen.carState[3] != 2 && frames++ < 300) Phone.frames(1);
    assertEquals("a ramp launches a jump", 2, RaceScreen.carState[3]);
  }

  /**
   * Steps at most 100 frames until the player leaves state 2; the caller asserts how it landed.
   */
  private static void rideToLanding() {
    int frames = 0;
    while (RaceScreen.carState[3] == 2 && frames++ < 100) Phone.frames(1);
  }

  @Test
  public void tricksInTheAirAreBankedOnACleanLandingAndLostInACrash() {
    Phone.race(0);
    Phone.rideWhile(5, 100);
    rideToTakeOff();
    // In the air, 2 sets trick 9 and left turns it into 12; a grounded landing (1) banks 20 into
    // lapTimes[3], shown as lastBonus while bonusTimer runs.
    Phone.press(Phone.digit(2));
    assertEquals(9, RaceScreen.carState[7]);
    Phone.press(Phone.code(Canvas.LEFT));
    assertEquals(12, RaceScreen.carState[7]);
    rideToLanding();
    assertEquals(1, RaceScreen.carState[3]);
    assertEquals(20, RaceScreen.lapTimes[3]);
    assertEquals(20, RaceScreen.lastBonus);
    assertTrue(RaceScreen.bonusTimer > 0);

    rideToTakeOff();
    // Up, 4 and 2 end on trick 13, which lands in state 3: slot 14 is cleared, the 20 already
    // banked stays, and 20 frames later the rider is grounded again.
    Phone.press(Phone.code(Canvas.UP));
    Phone.press(Phone.digit(4));
    Phone.press(Phone.digit(2));
    assertEquals(13, RaceScreen.carState[7]);
    rideToLanding();
    assertEquals(3, RaceScreen.carState[3]);
    assertEquals(0, RaceScreen.carState[14]);
    assertEquals(20, RaceScreen.lapTimes[3]);
    Phone.frames(20);
    assertEquals(1, RaceScreen.carState[3]);

    rideToTakeOff();
    // 2 then 6 give trick 15, and 8 replaces it with 9; the clean landing adds another 20, making
    // 40.
    Phone.press(Phone.digit(2));
    Phone.press(Phone.digit(6));
    assertEquals(15, RaceScreen.carState[7]);
    Phone.press(Phone.digit(8));
    assertEquals(9, RaceScreen.carState[7]);
    rideToLanding();
    assertEquals(1, RaceScreen.carState[3]);
    assertEquals(40, RaceScreen.lapTimes[3]);
  }

  @Test
  public void resultsStoreABetterScoreAsTheCourseRecordAndNotAWorseOne() throws Exception {
    // Clears every course block, so the first finish on course 1 must count as a new record.
    for (int i = 10; i < 132; i++) RaceScreen.saveData[i] = 0;
    Phone.race(1);
    Phone.rideWhile(5, 100);
    Phone.rideWhile(6, 2000);
    Phone.rideWhile(11, 100);
    assertEquals(12, RaceScreen.gameState);
    assertTrue(RaceScreen.newRecord);
    // Reloads saveData from the store, so the reads below check what was written; course 1's block
    // starts at 10 + 20, with the time at +8 and the place at +16.
    RaceScreen.saveData = Phone.stored();
    assertEquals(RaceScreen.lapTimes[2], Phone.screen.readInt(10 + 20 + 8));
    assertEquals(RaceScreen.finishPlace, Phone.screen.readInt(10 + 20 + 16));

    // Left soft on the results restarts the same course from the countdown.
    Phone.press(Phone.LEFT_SOFT);
    Phone.frames(1);
    assertEquals(5, RaceScreen.gameState);
    // 100000 at offset 12, the field later shown as lapTimes[3], makes the stored record the
    // better one, so the second finish must leave the store unchanged.
    Phone.screen.writeInt(10 + 20 + 12, 100000);
    byte[] best = RaceScreen.saveData.clone();
    Phone.rideWhile(5, 100);
    Phone.rideWhile(6, 2000);
    Phone.rideWhile(11, 100);
    assertFalse(RaceScreen.newRecord);
    assertArrayEquals(best, Phone.stored());

    // Right soft on the results goes back to the title; course select then shows the stored time
    // and the 100000.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.frames(1);
    assertEquals(3, RaceScreen.gameState);
    Phone.press(Phone.digit(5));
    Phone.press(Phone.digit(5));
    assertEquals(8, RaceScreen.gameState);
    assertEquals(Phone.screen.readInt(10 + 20 + 8), RaceScreen.lapTimes[2]);
    assertEquals(100000, RaceScreen.lapTimes[3]);
  }

  @Test
  public void recordIsReplacedOnlyByAStrictlyBetterScore() {
    Phone.race(0);
    // Each run starts from a stored time of 2600, with 50 and place 2; an equal run keeps the
    // record, and 2500 with the rest equal replaces it.
    int[][] runs = { { 2600, 50, 2 }, { 2500, 50, 2 } };
    boolean[] replaced = { false, true };
    for (int run = 0; run < runs.length; run++) {
      Phone.screen.writeInt(10 + 8, 2600);
      Phone.screen.writeInt(10 + 12, 50);
      Phone.screen.writeInt(10 + 16, 2);
      RaceScreen.lapTimes[2] = runs[run][0];
      RaceScreen.lapTimes[3] = runs[run][1];
      RaceScreen.finishPlace = runs[run][2];
      RaceScreen.newRecord = false;
      // Forces state 11 with countdown 1, so a single frame reaches the comparison, as newRecord
      // then shows.
      RaceScreen.gameState = 11;
      RaceScreen.countdown = 1;
      Phone.frames(1);
      assertEquals(replaced[run], RaceScreen.newRecord);
      assertEquals(replaced[run] ? 2500 : 2600, Phone.screen.readInt(10 + 8));
    }
  }

  @Test
  public void pauseStopsTheRidersAndTheRaceMenuContinuesRestartsOrLeaves() {
    Phone.race(0);
    Phone.rideWhile(5, 100);
    Phone.frames(5);
    // Right soft pauses (7); positions stay fixed over five frames, and 5 resumes.
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(7, RaceScreen.gameState);
    int[] paused = positions();
    Phone.frames(5);
    assertArrayEquals(paused, positions());
    Phone.press(Phone.digit(5));
    assertEquals(6, RaceScreen.gameState);
    Phone.frames(1);
    assertNotEquals(paused[0], positions()[0]);

    // The race menu's continue goes to the pause state, not straight back to racing.
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(16, RaceScreen.gameState);
    assertEquals("继续|新游戏|音效  开|帮助|首页|退出|", Phone.rows());
    Phone.press(Phone.digit(5));
    assertEquals(7, RaceScreen.gameState);
    // 5 resumes, left soft reopens the menu, and right soft closes it to the pause state again.
    Phone.press(Phone.digit(5));
    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(7, RaceScreen.gameState);
    // Resume, reopen the menu, one down to the second row and select: the race restarts from the
    // countdown.
    Phone.press(Phone.digit(5));
    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.digit(8));
    Phone.press(Phone.digit(5));
    Phone.frames(1);
    assertEquals(5, RaceScreen.gameState);
    Phone.rideWhile(5, 100);
    // Four downs reach the fifth row, and selecting it returns to the title.
    Phone.press(Phone.LEFT_SOFT);
    for (int i = 0; i < 4; i++) Phone.press(Phone.code(Canvas.DOWN));
    Phone.press(Phone.digit(5));
    Phone.frames(1);
    assertEquals(3, RaceScreen.gameState);
  }

  @Test
  public void hidingTheScreenPausesARace() {
    Phone.race(0);
    Phone.rideWhile(5, 100);
    Phone.frames(1);
    // Hiding the canvas mid-race pauses it (7), and 5 resumes the race as it does after the pause
    // key.
    Phone.screen.hideNotify();
    assertEquals(7, RaceScreen.gameState);
    Phone.press(Phone.digit(5));
    assertEquals(6, RaceScreen.gameState);
  }
}
