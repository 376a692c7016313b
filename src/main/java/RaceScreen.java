/*
 * Runs a motorbike racing game on a 176 by 208 canvas as one state machine: update() reads a key
 * each frame and moves gameState on, and render() draws whatever that state calls for. Nearly all
 * state lives in static fields the two share. saveData is the 132-byte block kept in a record
 * store, carState holds eight riders of 16 ints with rider 0 as the player, and trackData is a
 * byte table read at startup with course layouts, ramp heights, obstacle cells, par times and
 * sprite glyph lists. A race runs from setup (4) through countdown (5), riding (6, paused in 7)
 * and a run-out after the third lap (11) to results (12). Course and bike choice are states 8 and
 * 10, and the menu is 16. init() has to run before the first frame, because drawing and race
 * physics index into the images and trackData it loads, and music goes through prefetched Player
 * objects alongside a MusicPlayer helper that update polls at its end.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class RaceScreen extends BaseCanvas {
    /**
     * One prefetched MIDI player per entry of musicPaths, created by loadSound. A slot is left
     * null when its load fails, and playMusic then starts nothing for that index.
     */
    private static Player[] musicPlayers;
    /**
     * The player most recently started by playMusic. stopMusic rewinds it and clears this, so only
     * one of the three players is started at a time.
     */
    private static Player currentPlayer;
    /**
     * Shares its index with musicPlayers: index 0 is started on the title screen, 1 loops during a
     * race and 2 plays once when the player finishes. The MusicPlayer poll at the end of update
     * loads the same three files by name.
     */
    static String[] musicPaths;
    MotoX midlet;
    /**
     * One menu box serves both the title menu and the in-race menu. update fills it with setItems
     * and records, through setReturnState, the state to go back to when it closes.
     */
    static MenuBox menu;
    /**
     * Label text indexed by menu item id, the same ids the menu reports back from handleKey and
     * that update switches on. Ids 7 and 8 are the two labels of the sound toggle.
     */
    static String[] menuLabels;
    /**
     * Item ids for the menu opened from the title. Slot 1 holds 7 or 8 to match the sound flag;
     * loadSave and the menu's toggle cases keep it in step with saveData[2].
     */
    static int[] titleMenuItems;
    /**
     * Item ids for the menu opened during a race. Slot 2 is the sound toggle, so the toggle code
     * writes row 2 when the menu's return state is the riding state 6.
     */
    static int[] raceMenuItems;
    /**
     * Opened and closed around each read or write in loadSave and saveRecord, so the store is not
     * held open between calls.
     */
    static RecordStore recordStore;
    // bytes 0-1 magic, 2 sound off flag, 5 bike type, 6 ride style, 9 course, records from 10 (20 bytes per course)
    static byte[] saveData;
    /**
     * Shared source for randomInt, which drives the start grid shuffle and the rivals' lane
     * changes.
     */
    static Random random;
    /**
     * Current screen or race phase; update changes it and render draws by it: 0 boot delay, 1 and
     * 14 help, 2 title setup, 3 title, 4 race setup, 5 countdown, 6 riding, 7 paused, 8 course
     * choice, 10 bike choice, 11 run-out, 12 results, 16 menu, 999 to 1002 resume prompts.
     */
    static int gameState;
    static int menuCursor;
    static int unusedIndex;
    /**
     * One-shot request: the next render fills the screen black and returns without drawing
     * anything else. It also sets needsRedraw, so the following frame paints the whole screen.
     */
    static boolean clearScreen;
    static boolean flagA;
    /**
     * Screens paint their static parts only while this is set, and most of them clear it straight
     * after. update sets it whenever a state change or a key press alters what is shown.
     */
    static boolean needsRedraw;
    /**
     * Set by init and cleared again by resetScreen.
     */
    static boolean menuActive;
    /**
     * Set in state 11 when the finished run replaced the stored course record. The results screen
     * then shows the record label in place of the total label, and state 8 clears it again.
     */
    static boolean newRecord;
    /**
     * Set true by the race states 4, 5, 6 and 11, and false by the title, course, bike and results
     * states.
     */
    static boolean raceActive;
    /**
     * 2 while the clear-records question is open in the menu, 0 otherwise. In both render and
     * update it is checked only after exitPending.
     */
    static int confirmMode;
    /**
     * True while the quit dialog is showing on the title or in the menu. While it is set, the
     * confirm keys end the application instead of acting on the screen behind.
     */
    static boolean exitPending;
    /**
     * Frame counter for blinking. It steps from 1 to 8 and then wraps to 0, a nine-frame cycle;
     * the title, the bike choice and the menu each treat 5 to 8 as the alternate half.
     */
    static int blinkTimer;
    /**
     * Index into images for the menu's animated picture, switched between 3 and 4 by blinkTimer.
     */
    static int blinkFrame;
    /**
     * Slot 0 holds either the title or the race background picture, as imageState records.
     * loadResources loads slots 1 to 6 once: the 12-pixel tile sheet, the scenery strip, the two
     * menu frames, and two tile sheets for tile codes 128 and up.
     */
    static Image[] images;
    /**
     * One name per bike type, indexed by saveData[5] (0 to 3).
     */
    static final String[] bikeNames;
    /**
     * One label per ride style, indexed by saveData[6] (0 to 2).
     */
    static final String[] rideStyles;
    /**
     * Byte table read from a resource at startup. Offsets used here: ramp end heights from 41,
     * obstacle cells from 266, course layouts from the trackOffsets entries, par seconds per
     * course from 1588, glyph set bounds from 1594, and three-byte glyph entries from 1616.
     */
    static byte[] trackData;
    /**
     * Start of each of the six course layouts inside trackData. State 4 copies bytes from here
     * until the first negative byte.
     */
    static final int[] trackOffsets;
    // 16 ints per rider, rider 0 is the player
    static int[] carState;
    /**
     * Speed multiplier in ten-thousandths for each absolute gradient from 0 to 12. E.g. gradient 6
     * keeps 9500/10000, so speed 1500 becomes 1425.
     */
    static int[] speedScale;
    /**
     * Vertical launch multiplier for each takeoff gradient from 0 to 12, later divided by the
     * bike's weight value. Gradient 0 gives no lift.
     */
    static int[] launchFactor;
    /**
     * Lower bounds of rise per 100 units for each gradient index. Index i covers slopes from entry
     * i up to, but not including, entry i+1, and the last entry acts as a ceiling.
     */
    static int[] slopeThresholds;
    /**
     * Scratch list that drawCars fills each frame with rider numbers in drawing order.
     */
    static int[] sortOrder;
    /**
     * Four ints per entry, twelve entries: speed added per frame, per-mille damping, the percent
     * of speed kept when the ground bends away, and a weight value. The weight divides the launch
     * speed, and divided by 93 it is the figure shown on the bike screen.
     */
    static final int[] bikeTable;
    /**
     * Percent of speed lost in one step of updateCars. It is zeroed before each use and summed by
     * applyTerrain and the landing rules; it can go negative, which raises speed.
     */
    static int terrainPenalty;
    /**
     * Camera x in track units, masked to 0..127. update turns its change into scrollAccum, and
     * render turns it into scrollDelta.
     */
    static int scrollPhase;
    /**
     * The same 0..127 phase taken from cameraOffset, feeding roadPhase.
     */
    static int scrollPhaseB;
    /**
     * Half of cameraX's distance from its start value, a layer that moves at half the camera's
     * speed.
     */
    static int cameraOffset;
    /**
     * Camera position in hundredths of track units. While riding it sits 2800 (28 units) behind
     * the player.
     */
    static int cameraX;
    /**
     * Running total of the changes in scrollPhaseB, kept non-negative by adding 128 after a wrap.
     */
    static int roadPhase;
    static int roadOffset;
    static int lightPhase;
    /**
     * Counts from 0 to 15, one step for each track step consumed in drawTrack.
     */
    static int frameIndex;
    /**
     * Layout byte index at the scroll edge. It starts at -32 and counts up to 0 before it begins
     * wrapping modulo trackLength, which gives a 32-byte lead-in.
     */
    static int trackPosition;
    /**
     * Camera movement in track units not yet consumed by drawTrack, which takes it off in steps of
     * 8.
     */
    static int scrollAccum;
    /**
     * Number of layout bytes in the current course before its terminator. One lap is trackLength*8
     * track units.
     */
    static int trackLength;
    /**
     * Copy of the current course layout at 8 track units per byte. getTrackHeight and applyTerrain
     * wrap their indexes by trackLength.
     */
    static byte[] trackBytes;
    /**
     * Advanced by every update except while paused. The rivals' lane changes and the finish marker
     * animation key off it.
     */
    static int frameCounter;
    /**
     * Reused by several states: 5 frames of boot delay, 35 frames of start countdown, 10 frames
     * showing the last lap time, and 50 frames of run-out.
     */
    static int countdown;
    /**
     * Race clock in hundredths of a second, advanced by 10 per update while riding and during the
     * run-out.
     */
    static int elapsedTicks;
    /**
     * Laps completed by the player, from 0 to 3.
     */
    static int lapIndex;
    /**
     * Slots 0 to 2 hold the cumulative race time at the end of each lap, and slot 3 holds the
     * trick points earned. The results screen and the saved records use the same four-slot layout.
     */
    static int[] lapTimes;
    /**
     * The player's finishing place, or 0 before finishing; the results screen shows 0 as a dash.
     */
    static int finishPlace;
    /**
     * Riders that have crossed the line after three laps, the player included.
     */
    static int finishers;
    /**
     * Trick points collected during the current jump. They are banked on a clean landing and reset
     * on takeoff or a crash.
     */
    static int bonusScore;
    /**
     * The last banked jump score, shown beside the player for bonusTimer frames.
     */
    static int lastBonus;
    /**
     * Frames left to flash lastBonus. render draws it on odd values and counts it down.
     */
    static int bonusTimer;
    /**
     * Which picture is in images[0]: 0 title, 1 race background, -1 none. Each loader skips its
     * load when this already matches.
     */
    static int imageState;
    static int unusedCounter;
    /**
     * One-shot request for render to fill the screen black before drawing the current state.
     */
    static boolean repaintAll;
    /**
     * Scrolling text page used by states 1 and 14, built at the end of loadResources.
     */
    static HelpScreen helpScreen;
    /**
     * The Graphics passed to the latest render call. render draws through this or through its
     * parameter interchangeably.
     */
    static Graphics graphicsCtx;
    /**
     * Loader for the MusicPlayer path; update loads a file into it before calling
     * MusicPlayer.play.
     */
    MusicPlayer musicCtrl;
    /**
     * x positions of the four runners on the title screen, each moving at its own speed and
     * wrapping to 0 past 176.
     */
    static int[] backgroundX;
    /**
     * Bobbing offset, 0 to 4, for the course arrows on the results layout.
     */
    int flashPhase;
    /**
     * Frames counted while paused and after resuming, used to hold and restore scrollDelta across
     * a pause.
     */
    int idleTicks;
    /**
     * The scrollDelta kept on the first paused frame. It is put back on the second frame after
     * resuming if the pan would otherwise be 0.
     */
    int savedScrollDelta;
    /**
     * Set by the title screen and cleared by the race screens. The course arrows on the results
     * layout therefore appear only when no race has been drawn since the title was last shown.
     */
    boolean showStripes;
    /**
     * True while render is drawing a race state; hideNotify uses it to pause the race when the
     * canvas is hidden.
     */
    boolean inRace;
    /**
     * Marks that a pause happened, so the first riding frame afterwards restarts idleTicks.
     */
    boolean wasRiding;
    /**
     * Pixels the skyline pans this frame, computed in render from the fall in scrollPhase and
     * added to all three skyline positions.
     */
    int scrollDelta;
    int lastScrollPhase;
    int prevScrollDelta;
    /**
     * Current x of the first skyline sprite, which also anchors the tiled sky and ground rows. It
     * wraps to 230 after passing -192.
     */
    int skylineX1;
    /**
     * x of the course scenery strip. It is reset to 420 at race setup and moved by scrollDelta
     * without wrapping.
     */
    int skylineX2;
    /**
     * Current x of the second skyline sprite, wrapping like skylineX1.
     */
    int skylineX3;
    /**
     * Set when the countdown ends and cleared on the first riding frame.
     */
    boolean startFlag;
    /**
     * True during the countdown, so leaving the pause or the resume prompt goes back to state 5
     * rather than 6.
     */
    boolean inCountdown;
    /**
     * True once the run-out has begun, so leaving the pause goes back to state 11.
     */
    boolean inRunOut;
    /**
     * Track that the MusicPlayer poll at the end of update starts when nothing is playing: 0 plays
     * the title once, 1 loops the race music, 2 plays the finish once, and -1 means none.
     */
    int musicRequest;
    /**
     * Loading steps done, drawn by drawProgress out of 14.
     */
    static int loadProgress;
    /**
     * While set, render draws only the loading bar in place of any state.
     */
    boolean loadingScreen;
    /**
     * While set, render draws the splash before anything else.
     */
    boolean splashShown;

    /**
     * Sizes the player table; loadSound returns false until this has run.
     */
    private void allocatePlayers(final int count) {
        RaceScreen.musicPlayers = new Player[count];
    }

    /**
     * Creates, realizes and prefetches the player for musicPaths[index], so it reaches the
     * prefetched state before it is needed. The slot is cleared and gc requested first, so a
     * replaced player's memory can be reclaimed. Any failure leaves the slot null and returns
     * false.
     */
    private boolean loadSound(final int index) {
        if (null == RaceScreen.musicPlayers) {
            return false;
        }
        RaceScreen.musicPlayers[index] = null;
        System.gc();
        try {
            RaceScreen.musicPlayers[index] = Manager.createPlayer(this.getClass().getResourceAsStream(RaceScreen.musicPaths[index]), "audio/midi");
            RaceScreen.musicPlayers[index].realize();
            RaceScreen.musicPlayers[index].prefetch();
            return true;
        }
        catch (Exception ex) {
            RaceScreen.musicPlayers[index] = null;
            return false;
        }
    }

    /**
     * Stops the current player and rewinds it. The loop waits until stop has taken effect before
     * setMediaTime.
     */
    private void stopMusic() {
        if (null != RaceScreen.currentPlayer) {
            try {
                RaceScreen.currentPlayer.stop();
                while (Player.STARTED == RaceScreen.currentPlayer.getState()) {
                    this.sleepMillis(10);
                }
                RaceScreen.currentPlayer.setMediaTime(0L);
                RaceScreen.currentPlayer = null;
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Does nothing when saveData[2] is non-zero, meaning sound is off. It stops the previous
     * player first so only one plays; a null slot makes start throw, which is swallowed, so a
     * missing track stays silent. A loop count of -1 repeats without end.
     */
    private void playMusic(final int index, final int loopCount) {
        if (RaceScreen.saveData[2] == 0) {
            this.stopMusic();
            try {
                RaceScreen.currentPlayer = RaceScreen.musicPlayers[index];
                RaceScreen.currentPlayer.setLoopCount(loopCount);
                RaceScreen.currentPlayer.start();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Sleeps the calling thread; an interruption just ends the sleep early.
     */
    void sleepMillis(final int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }

    /**
     * Loads the 132-byte block of settings and records from record 1 of the store, creating it on
     * first run. openRecordStore with false throws when the store does not exist, which leaves
     * recordStore null and takes the create branch.
     */
    void loadSave() {
        try {
            RaceScreen.recordStore = RecordStore.openRecordStore("MotoX", false);
        }
        catch (RecordStoreException ex) {}
        // First run: zero the block, stamp the two marker bytes, and add it as the store's first
        // record, which becomes record id 1.
        if (RaceScreen.recordStore == null) {
            for (int i = 0; i < 132; ++i) {
                RaceScreen.saveData[i] = 0;
            }
            RaceScreen.saveData[0] = 89;
            RaceScreen.saveData[1] = 106;
            try {
                (RaceScreen.recordStore = RecordStore.openRecordStore("MotoX", true)).addRecord(RaceScreen.saveData, 0, 132);
                RaceScreen.recordStore.closeRecordStore();
            }
            catch (RecordStoreException ex2) {}
        }
        else {
            try {
                // getRecord returns a fresh array, which replaces saveData wholesale.
                RaceScreen.saveData = RaceScreen.recordStore.getRecord(1);
                RaceScreen.recordStore.closeRecordStore();
            }
            catch (RecordStoreException ex3) {}
        }
        // A store whose record lacks the two marker bytes is wiped and rewritten with zeros, so
        // every setting and course record restarts at 0.
        if (RaceScreen.saveData[0] != 89 || RaceScreen.saveData[1] != 106) {
            for (int i = 0; i < 132; ++i) {
                RaceScreen.saveData[i] = 0;
            }
            RaceScreen.saveData[0] = 89;
            RaceScreen.saveData[1] = 106;
            try {
                (RaceScreen.recordStore = RecordStore.openRecordStore("MotoX", true)).setRecord(1, RaceScreen.saveData, 0, 132);
                RaceScreen.recordStore.closeRecordStore();
            }
            catch (RecordStoreException ex4) {}
        }
        // Item 7 is listed while sound is on (flag 0) and item 8 while it is off; the menu's cases
        // 7 and 8 flip the flag and swap the two.
        if (RaceScreen.saveData[2] == 0) {
            RaceScreen.raceMenuItems[2] = 7;
            RaceScreen.titleMenuItems[1] = 7;
        }
        else {
            RaceScreen.raceMenuItems[2] = 8;
            RaceScreen.titleMenuItems[1] = 8;
        }
    }

    /**
     * Writes the whole block back over record 1, which loadSave creates on first run. Store errors
     * are ignored, so a failed save drops the change without notice.
     */
    void saveRecord() {
        try {
            (RaceScreen.recordStore = RecordStore.openRecordStore("MotoX", true)).setRecord(1, RaceScreen.saveData, 0, 132);
            RaceScreen.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
    }

    /**
     * Reads four bytes little-endian, masking each with 0xFF so it is not sign-extended. E.g. the
     * bytes 0x10, 0x27, 0, 0 give 10000.
     */
    int readInt(final int offset) {
        return (RaceScreen.saveData[offset] & 0xFF) + ((RaceScreen.saveData[offset + 1] & 0xFF) << 8) + ((RaceScreen.saveData[offset + 2] & 0xFF) << 16) + ((RaceScreen.saveData[offset + 3] & 0xFF) << 24);
    }

    /**
     * Inverse of readInt: 6000 (0x1770) is stored as 0x70, 0x17, 0, 0.
     */
    void writeInt(final int offset, final int value) {
        RaceScreen.saveData[offset] = (byte)(value & 0xFF);
        RaceScreen.saveData[offset + 1] = (byte)(value >> 8 & 0xFF);
        RaceScreen.saveData[offset + 2] = (byte)(value >> 16 & 0xFF);
        RaceScreen.saveData[offset + 3] = (byte)(value >> 24 & 0xFF);
    }

    /**
     * Hides both soft keys; -1 selects no command.
     */
    void resetScreen() {
        RaceScreen.menuActive = false;
        this.setSoftKeys(-1, -1);
    }

    /**
     * These starting skyline positions match the values drawBackground resets skylineX1 and
     * skylineX3 to during the countdown. All three players are loaded up front so that playMusic
     * only has to start one.
     */
    RaceScreen(final MotoX midlet) {
        this.musicCtrl = new MusicPlayer();
        this.showStripes = false;
        this.inRace = false;
        this.skylineX1 = 230;
        this.skylineX2 = 420;
        this.skylineX3 = 460;
        this.startFlag = false;
        this.inCountdown = false;
        this.inRunOut = false;
        this.musicRequest = -1;
        this.midlet = midlet;
        this.allocatePlayers(3);
        this.loadSound(0);
        this.loadSound(1);
        this.loadSound(2);
    }

    /**
     * Called when the canvas is hidden. A race in progress goes to the pause state, so it does not
     * run on unseen; the title goes to the resume prompt 999, whose key handler restarts the title
     * music. All music stops either way.
     */
    @Override
    protected void hideNotify() {
        // Set so that the screen is fully repainted when the canvas is shown again.
        RaceScreen.needsRedraw = true;
        this.idleTicks = 0;
        if (this.inRace) {
            RaceScreen.gameState = 7;
            this.setSoftKeys(5, -1);
        }
        if (RaceScreen.gameState == 3) {
            RaceScreen.gameState = 999;
        }
        this.stopPlayback();
        this.stopMusic();
    }

    public void init() {
        // Command labels and their types. setSoftKeys picks entries by index, e.g. setSoftKeys(4,
        // 7) shows entries 4 and 7.
        this.setCommands(new String[] { "\u5f00\u59cb", "\u83dc\u5355", "\u9996\u9875", "\u91cd\u8bd5", "\u9009\u62e9", "\u7ee7\u7eed", "\u662f", "\u8fd4\u56de", "\u9000\u51fa", "\u6682\u505c", "\u5426" }, new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1 });
        RaceScreen.menuActive = true;
        // loadSave also sets the sound toggle items before any menu is shown.
        this.loadSave();
        this.resetScreen();
        this.loadResources();
        // State 0 counts this down over five updates before the title is set up.
        RaceScreen.countdown = 5;
        System.gc();
    }

    /**
     * Clears musicRequest before stopping, so the poll at the end of update does not start the
     * track again.
     */
    void stopPlayback() {
        this.musicRequest = -1;
        this.stopMusic();
        if (MusicPlayer.isPlaying()) {
            MusicPlayer.stop();
        }
    }

    /**
     * Draws one frame for the current gameState. The splash and the black fills run before the
     * state switch; clearScreen ends the frame early, and the loading screen replaces all state
     * drawing.
     */
    public void render(final Graphics graphicsCtx) {
        RaceScreen.graphicsCtx = graphicsCtx;
        if (this.splashShown) {
            this.drawIntro(graphicsCtx);
        }
        // repaintAll blacks the screen but lets drawing continue, unlike clearScreen below.
        if (RaceScreen.repaintAll) {
            RaceScreen.repaintAll = false;
            RaceScreen.graphicsCtx.setColor(0);
            RaceScreen.graphicsCtx.setClip(0, 0, 176, 208);
            RaceScreen.graphicsCtx.fillRect(0, 0, 176, 208);
        }
        if (RaceScreen.clearScreen) {
            RaceScreen.clearScreen = false;
            RaceScreen.needsRedraw = true;
            graphicsCtx.setColor(0);
            graphicsCtx.fillRect(0, 0, 176, 208);
            return;
        }
        if (this.loadingScreen) {
            this.drawProgress(graphicsCtx);
        }
        else {
            switch (RaceScreen.gameState) {
                case 1:
                case 14: {
                    // The help page is painted only on needsRedraw, and the soft keys are redrawn
                    // on top every frame.
                    if (RaceScreen.needsRedraw) {
                        RaceScreen.needsRedraw = false;
                        RaceScreen.helpScreen.paint(RaceScreen.graphicsCtx, 0, 0);
                    }
                    RaceScreen.graphicsCtx.setClip(0, 0, 176, 208);
                    this.drawSoftKeys(RaceScreen.graphicsCtx);
                    return;
                }
                // Title: the picture is drawn once per redraw. The bands and runners below are
                // repainted each frame, covering where the runners were.
                case 3: {
                    this.showStripes = true;
                    this.inRace = false;
                    if (RaceScreen.needsRedraw) {
                        RaceScreen.needsRedraw = false;
                        RaceScreen.graphicsCtx.setColor(0);
                        RaceScreen.graphicsCtx.fillRect(0, 0, 176, 208);
                        RaceScreen.graphicsCtx.drawImage(RaceScreen.images[0], 31, 20, Graphics.TOP | Graphics.LEFT);
                    }
                    RaceScreen.graphicsCtx.setColor(169, 122, 60);
                    RaceScreen.graphicsCtx.fillRect(0, 80, 176, 10);
                    RaceScreen.graphicsCtx.setColor(148, 103, 43);
                    RaceScreen.graphicsCtx.fillRect(0, 90, 176, 10);
                    RaceScreen.graphicsCtx.setColor(123, 80, 23);
                    RaceScreen.graphicsCtx.fillRect(0, 100, 176, 10);
                    RaceScreen.graphicsCtx.setColor(118, 75, 19);
                    RaceScreen.graphicsCtx.fillRect(0, 110, 176, 10);
                    RaceScreen.graphicsCtx.setColor(118, 75, 19);
                    RaceScreen.graphicsCtx.fillRect(0, 120, 176, 10);
                    // The runners move 8, 4, 6 and 12 pixels per frame and restart at 0 after
                    // passing 176. Each switches from glyph set 1 to set 3 once its x reaches 70.
                    RaceScreen.backgroundX[0] = (RaceScreen.backgroundX[0] > 176) ? 0 : (RaceScreen.backgroundX[0] + 8);
                    this.drawGlyphs(RaceScreen.graphicsCtx, RaceScreen.backgroundX[0], 106, (RaceScreen.backgroundX[0] < 70) ? 1 : 3, 1);
                    RaceScreen.backgroundX[1] = (RaceScreen.backgroundX[1] > 176) ? 0 : (RaceScreen.backgroundX[1] + 4);
                    this.drawGlyphs(RaceScreen.graphicsCtx, RaceScreen.backgroundX[1], 112, (RaceScreen.backgroundX[1] < 70) ? 1 : 3, 1);
                    RaceScreen.backgroundX[2] = (RaceScreen.backgroundX[2] > 176) ? 0 : (RaceScreen.backgroundX[2] + 6);
                    this.drawGlyphs(RaceScreen.graphicsCtx, RaceScreen.backgroundX[2], 118, (RaceScreen.backgroundX[2] < 70) ? 1 : 3, 2);
                    RaceScreen.backgroundX[3] = (RaceScreen.backgroundX[3] > 176) ? 0 : (RaceScreen.backgroundX[3] + 12);
                    this.drawGlyphs(RaceScreen.graphicsCtx, RaceScreen.backgroundX[3], 124, (RaceScreen.backgroundX[3] < 70) ? 1 : 3, 1);
                    // blinkTimer runs from 1 to 8 and then 0, so the prompt shows on 4 of every 9
                    // frames.
                    ++RaceScreen.blinkTimer;
                    if (RaceScreen.blinkTimer > 8) {
                        RaceScreen.blinkTimer = 0;
                    }
                    else if (RaceScreen.blinkTimer > 4) {
                        // setColor(int) uses only the low 24 bits, so this draws in white.
                        RaceScreen.graphicsCtx.setColor(268435455);
                        RaceScreen.graphicsCtx.drawString("\u63095\u952e\u5f00\u59cb", 90, 100, Graphics.HCENTER | Graphics.TOP);
                    }
                    // The quit dialog is drawn last so it covers the animation.
                    if (RaceScreen.exitPending) {
                        this.drawDialog(RaceScreen.graphicsCtx, "\u8981\u7ed3\u675f\u7a0b\u5e8f\u5417\uff1f");
                    }
                    this.drawSoftKeys(RaceScreen.graphicsCtx);
                    return;
                }
                // Race frame: a full black fill, then scenery, track strip, finish marker and
                // riders in that order, so each layer covers the ones before it.
                case 5:
                case 6:
                case 7:
                case 11: {
                    this.showStripes = false;
                    this.inRace = true;
                    graphicsCtx.setColor(0);
                    graphicsCtx.fillRect(0, 0, 176, 208);
                    this.renderBackground(RaceScreen.graphicsCtx);
                    this.drawTrack(RaceScreen.graphicsCtx);
                    this.drawFinishMarker(graphicsCtx);
                    this.drawCars(graphicsCtx);
                    // scrollDelta is how far the camera phase moved this frame, used to pan the
                    // skyline. A forward jump across the 128 wrap gives a positive value, so the
                    // previous delta is kept instead.
                    this.prevScrollDelta = this.scrollDelta;
                    this.scrollDelta = this.lastScrollPhase - RaceScreen.scrollPhase;
                    this.lastScrollPhase = RaceScreen.scrollPhase;
                    if (this.scrollDelta > 0) {
                        this.scrollDelta = this.prevScrollDelta;
                    }
                    // While paused, idleTicks counts frames and wraps from 1001 to 3. It never
                    // returns to 1, so the delta is saved only once per pause.
                    if (RaceScreen.gameState == 7) {
                        this.wasRiding = true;
                        ++this.idleTicks;
                        if (this.idleTicks > 1000) {
                            this.idleTicks = 3;
                        }
                        if (this.idleTicks == 1) {
                            this.savedScrollDelta = this.scrollDelta;
                        }
                    }
                    // The first riding frame after a pause restarts the count. On the second, a
                    // zero delta is replaced by the saved one so the skyline keeps moving.
                    if (RaceScreen.gameState == 6) {
                        if (this.wasRiding) {
                            this.idleTicks = 0;
                            this.wasRiding = false;
                        }
                        ++this.idleTicks;
                        if (this.idleTicks == 2 && this.scrollDelta == 0) {
                            this.scrollDelta = this.savedScrollDelta;
                        }
                    }
                    int timeOffset;
                    // The clock moves in steps of 10, so its last digit would always be 0. Adding
                    // (elapsed/10 & 5) + 3, which is 3, 4, 7 or 8, makes it vary: e.g. 120 gives
                    // 12 & 5 = 4 and shows as 127.
                    if (RaceScreen.elapsedTicks > 0) {
                        timeOffset = (RaceScreen.elapsedTicks / 10 & 0x5) + 3;
                    }
                    else {
                        timeOffset = 0;
                    }
                    this.drawTime(graphicsCtx, RaceScreen.elapsedTicks + timeOffset, 0, 0);
                    // The countdown runs from 35 down to 0. A digit shows only when countdown % 10
                    // is 0 or 1, so it flashes for two frames: 31 and 30 show 3, 21 and 20 show 2.
                    // At 1 and 0 the start sprite shows instead.
                    if (RaceScreen.gameState == 5) {
                        this.idleTicks = 0;
                        if (RaceScreen.countdown % 10 < 2) {
                            if (RaceScreen.countdown / 10 == 0) {
                                this.drawSprite(graphicsCtx, 70, 56, RaceScreen.images[1], 0, 48, 37, 23);
                            }
                            else if (RaceScreen.countdown / 10 < 4) {
                                this.drawText(graphicsCtx, new StringBuffer().append("").append(RaceScreen.countdown / 10).toString(), 60, 56);
                            }
                        }
                        return;
                    }
                    // Paused: the pause sprite covers the centre, and only the soft key bar
                    // follows.
                    if (RaceScreen.gameState == 7) {
                        this.drawSprite(graphicsCtx, 70, 56, RaceScreen.images[1], 73, 48, 35, 23);
                        this.drawSoftKeyBar(graphicsCtx, "");
                        return;
                    }
                    if (RaceScreen.gameState == 11) {
                        this.drawSprite(graphicsCtx, 70, 56, RaceScreen.images[1], 37, 48, 37, 23);
                    }
                    // countdown is positive while riding only after a lap, when it is set to 10.
                    // lapIndex is therefore at least 1, and the last lap's cumulative time shows
                    // for 10 frames.
                    if (RaceScreen.countdown > 0) {
                        this.drawTime(graphicsCtx, RaceScreen.lapTimes[RaceScreen.lapIndex - 1], 44, 44);
                    }
                    // Odd bonusTimer values draw the score, so it blinks over its 9 frames.
                    if (RaceScreen.bonusTimer > 0) {
                        if ((RaceScreen.bonusTimer & 0x1) != 0x0) {
                            final String bonusText = new StringBuffer().append(RaceScreen.lastBonus).append("IJ").toString();
                            // The score rides 10 pixels above the player's bike, but its left edge
                            // is held at 120 minus 8 per character so it stays on screen; e.g. a
                            // 4-character score is capped at x 88.
                            if (RaceScreen.carState[10] - 8 > 120 - 8 * bonusText.length()) {
                                this.drawText(graphicsCtx, bonusText, 120 - 8 * bonusText.length(), RaceScreen.carState[11] - 10);
                            }
                            else {
                                this.drawText(graphicsCtx, bonusText, RaceScreen.carState[10] - 8, RaceScreen.carState[11] - 10);
                            }
                        }
                        --RaceScreen.bonusTimer;
                    }
                    this.drawSoftKeyBar(graphicsCtx, "");
                    return;
                }
                case 8: {
                    // Course choice shows the stored best run: the three lap times and trick
                    // points from 10 + course*20, and the place from offset 16 of that 20-byte
                    // slot. They are read every frame, so the display follows course changes at
                    // once.
                    for (int i = 0; i <= 3; ++i) {
                        RaceScreen.lapTimes[i] = this.readInt(10 + RaceScreen.saveData[9] * 20 + i * 4);
                    }
                    RaceScreen.finishPlace = this.readInt(10 + RaceScreen.saveData[9] * 20 + 12 + 4);
                    // Cleared so that a stored run is never labelled as new.
                    RaceScreen.newRecord = false;
                    // Leaves the switch for the results layout shared with state 12.
                    break;
                }
                case 9: {
                    if (RaceScreen.needsRedraw) {
                        RaceScreen.needsRedraw = false;
                        graphicsCtx.setColor(0);
                        graphicsCtx.fillRect(0, 0, 120, 126);
                    }
                    graphicsCtx.setColor(0);
                    graphicsCtx.fillRect(0, 106, 120, 22);
                    graphicsCtx.setColor(16777215);
                    graphicsCtx.drawString(RaceScreen.rideStyles[RaceScreen.saveData[6] + 4], 60, 108, Graphics.HCENTER | Graphics.TOP);
                    graphicsCtx.drawString("SELECT  RIDER", 60, 10, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                // Bike choice: the header, a 17-line grid, the speed curve and the bike's figures
                // are drawn once per redraw.
                case 10: {
                    if (RaceScreen.needsRedraw) {
                        RaceScreen.needsRedraw = false;
                        RaceScreen.graphicsCtx.setColor(0);
                        RaceScreen.graphicsCtx.fillRect(0, 0, 176, 208);
                        RaceScreen.graphicsCtx.setColor(12846341);
                        RaceScreen.graphicsCtx.fillRect(0, 0, 176, 20);
                        RaceScreen.graphicsCtx.setColor(16777215);
                        RaceScreen.graphicsCtx.drawString("\u9009\u62e9\u9a91\u624b\u548c\u6469\u6258\u8f66", 90, 5, Graphics.HCENTER | Graphics.TOP);
                        RaceScreen.graphicsCtx.setColor(4210752);
                        for (int j = 0; j < 17; ++j) {
                            RaceScreen.graphicsCtx.drawLine(60, j * 4 + 38 + 70, 124, j * 4 + 38 + 70);
                            RaceScreen.graphicsCtx.drawLine(j * 4 + 50 + 10, 108, j * 4 + 50 + 10, 172);
                        }
                        // Plots the player's speed recurrence for the chosen bike over 64 frames,
                        // one pixel right per frame and one pixel up per 25 units from y 172. It
                        // indexes bikeTable by saveData[5]*4 alone, so it uses the first four
                        // entries. E.g. bike 0 (160, 905): the first frame gives (0+160)*905/1000
                        // = 144, plotted 5 pixels up.
                        int speed = 0;
                        RaceScreen.graphicsCtx.setColor(16776960);
                        for (int step = 0; step < 64; ++step) {
                            final int previous = speed;
                            speed = (speed + RaceScreen.bikeTable[RaceScreen.saveData[5] * 4]) * RaceScreen.bikeTable[RaceScreen.saveData[5] * 4 + 1] / 1000;
                            RaceScreen.graphicsCtx.drawLine(step + 50 + 10, 172 - previous / 25, step + 51 + 10, 172 - speed / 25);
                        }
                        RaceScreen.graphicsCtx.setColor(16777215);
                        RaceScreen.graphicsCtx.drawString("\u91cd\u91cf", 96, 126, Graphics.HCENTER | Graphics.TOP);
                        // The weight value divided by 93, e.g. 9000 shows as 96.
                        RaceScreen.graphicsCtx.drawString(new StringBuffer().append(RaceScreen.bikeTable[RaceScreen.saveData[5] * 4 + 3] / 93).append("\u5343\u514b").toString(), 96, 148, Graphics.HCENTER | Graphics.TOP);
                        RaceScreen.graphicsCtx.drawString(RaceScreen.bikeNames[RaceScreen.saveData[5]], 90, 91, Graphics.HCENTER | Graphics.TOP);
                        this.drawTile(RaceScreen.graphicsCtx, 91, 53, 97, true);
                        this.drawTile(RaceScreen.graphicsCtx, 93, 120, 97, true);
                        RaceScreen.graphicsCtx.setColor(16777215);
                        RaceScreen.graphicsCtx.drawString(RaceScreen.rideStyles[RaceScreen.saveData[6] + 4 - 4], 67, 22, Graphics.TOP | Graphics.LEFT);
                        this.drawTile(RaceScreen.graphicsCtx, 95, 89, 34, true);
                        this.drawTile(RaceScreen.graphicsCtx, 94, 89, 82, true);
                    }
                    // Each frame the four brown bands behind the rider are repainted, then the
                    // rider glyphs for the current style.
                    RaceScreen.graphicsCtx.setColor(169, 122, 60);
                    RaceScreen.graphicsCtx.fillRect(68, 44, 48, 10);
                    RaceScreen.graphicsCtx.setColor(148, 103, 43);
                    RaceScreen.graphicsCtx.fillRect(68, 54, 48, 10);
                    RaceScreen.graphicsCtx.setColor(123, 80, 23);
                    RaceScreen.graphicsCtx.fillRect(68, 64, 48, 10);
                    RaceScreen.graphicsCtx.setColor(118, 75, 19);
                    RaceScreen.graphicsCtx.fillRect(68, 74, 48, 10);
                    // glyphSet alternates between a base and base+1 over the blink cycle, with a
                    // base of 0, 12 or 2 for styles 0, 1 and 2.
                    int glyphSet = 0;
                    ++RaceScreen.blinkTimer;
                    if (RaceScreen.blinkTimer > 8) {
                        RaceScreen.blinkTimer = 0;
                        glyphSet = 0;
                    }
                    else if (RaceScreen.blinkTimer > 4) {
                        glyphSet = 1;
                    }
                    if (RaceScreen.saveData[6] == 0) {
                        glyphSet += 0;
                    }
                    else if (RaceScreen.saveData[6] == 1) {
                        glyphSet += 12;
                    }
                    else if (RaceScreen.saveData[6] == 2) {
                        glyphSet += 2;
                    }
                    this.drawGlyphs(RaceScreen.graphicsCtx, 84, 74, glyphSet, 2);
                    this.drawSoftKeys(RaceScreen.graphicsCtx);
                    return;
                }
                case 12: {
                    break;
                }
                // Menu: the screen is cleared every frame, while the menu and its dialogs are
                // painted only while needsRedraw is set. This case does not clear needsRedraw, so
                // once set the menu is painted on every frame.
                case 16: {
                    this.inRace = false;
                    this.idleTicks = 0;
                    graphicsCtx.setColor(0);
                    graphicsCtx.fillRect(0, 0, 176, 208);
                    if (RaceScreen.needsRedraw) {
                        ++RaceScreen.blinkTimer;
                        if (RaceScreen.blinkTimer > 8) {
                            // blinkFrame alternates between images 3 and 4 over the nine-frame
                            // cycle.
                            RaceScreen.blinkFrame = 4;
                            RaceScreen.blinkTimer = 0;
                        }
                        else if (RaceScreen.blinkTimer > 4) {
                            RaceScreen.blinkFrame = 3;
                        }
                        RaceScreen.menu.paintMenu(RaceScreen.graphicsCtx, RaceScreen.images[RaceScreen.blinkFrame], 50, 5);
                        // A pending quit takes priority over the clear-records question.
                        if (RaceScreen.exitPending) {
                            this.drawDialog(RaceScreen.graphicsCtx, "\u8981\u7ed3\u675f\u7a0b\u5e8f\u5417\uff1f");
                        }
                        else if (RaceScreen.confirmMode == 2) {
                            this.drawDialog(RaceScreen.graphicsCtx, "\u8981\u6e05\u9664\u8bb0\u5f55\u5417\uff1f");
                        }
                    }
                    this.drawSoftKeys(RaceScreen.graphicsCtx);
                    return;
                }
                // Resume prompts after the canvas was hidden: a white screen with a prompt and no
                // game drawing.
                case 999:
                case 1000:
                case 1001:
                case 1002: {
                    graphicsCtx.setColor(16777215);
                    graphicsCtx.fillRect(0, 0, 176, 208);
                    graphicsCtx.setColor(0);
                    graphicsCtx.drawString("\u63095\u952e\u7ee7\u7eed", 60, 90, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                default: {
                    return;
                }
            }
            // results screen, shared by states 8 and 12
            this.inRace = false;
            // Static results layout, painted once per redraw: frame lines, course title, place,
            // three lap splits, total time and the three score lines.
            if (RaceScreen.needsRedraw) {
                RaceScreen.needsRedraw = false;
                graphicsCtx.setColor(0);
                graphicsCtx.fillRect(0, 0, 176, 208);
                graphicsCtx.setColor(13870861);
                graphicsCtx.fillRect(0, 0, 176, 20);
                graphicsCtx.setColor(8388608);
                graphicsCtx.drawRect(0, 0, 176, 208);
                graphicsCtx.drawLine(0, 44, 176, 44);
                graphicsCtx.drawLine(0, 94, 176, 94);
                graphicsCtx.drawLine(0, 120, 176, 120);
                graphicsCtx.setColor(0);
                // Course numbers display 1-based. The title is drawn in black one pixel right and
                // then in white, which gives it a shadow.
                graphicsCtx.drawString(new StringBuffer().append("\u8d5b\u7a0b ").append(RaceScreen.saveData[9] + 1).toString(), 91, 1, Graphics.HCENTER | Graphics.TOP);
                graphicsCtx.setColor(16777215);
                graphicsCtx.drawString(new StringBuffer().append("\u8d5b\u7a0b ").append(RaceScreen.saveData[9] + 1).toString(), 90, 1, Graphics.HCENTER | Graphics.TOP);
                graphicsCtx.setColor(6881088);
                graphicsCtx.drawString("\u4f4d\u7f6e", 65, 24, Graphics.TOP | Graphics.LEFT);
                if (RaceScreen.finishPlace != 0) {
                    graphicsCtx.drawString(String.valueOf(RaceScreen.finishPlace), 105, 24, Graphics.HCENTER | Graphics.TOP);
                }
                else {
                    graphicsCtx.drawString("-", 105, 24, Graphics.HCENTER | Graphics.TOP);
                }
                graphicsCtx.setColor(4219135);
                graphicsCtx.drawString("\u8dd1\u9053", 10, 47, Graphics.TOP | Graphics.LEFT);
                for (int lap = 0; lap < 3; ++lap) {
                    graphicsCtx.drawString(String.valueOf(lap + 1), 45, 47 + lap * 15, Graphics.TOP | Graphics.LEFT);
                    // A zero first lap time means no run is stored or finished, so dashes replace
                    // the splits.
                    if (RaceScreen.lapTimes[0] != 0) {
                        int minutes;
                        int seconds;
                        int hundredths;
                        // Lap 1 is the first cumulative time, and later laps are the difference
                        // between cumulative times. Times are in hundredths: e.g. 4380 - 2150 =
                        // 2230 shows as 0:22.30.
                        if (lap == 0) {
                            minutes = RaceScreen.lapTimes[0] / 6000 % 60;
                            seconds = RaceScreen.lapTimes[0] / 100 % 60;
                            hundredths = RaceScreen.lapTimes[0] % 100;
                        }
                        else {
                            minutes = (RaceScreen.lapTimes[lap] - RaceScreen.lapTimes[lap - 1]) / 6000 % 60;
                            seconds = (RaceScreen.lapTimes[lap] - RaceScreen.lapTimes[lap - 1]) / 100 % 60;
                            hundredths = (RaceScreen.lapTimes[lap] - RaceScreen.lapTimes[lap - 1]) % 100;
                        }
                        graphicsCtx.drawString(new StringBuffer().append(minutes).append((seconds < 10) ? ":0" : ":").append(seconds).append((hundredths < 10) ? ".0" : ".").append(hundredths).toString(), 110, 47 + lap * 15, Graphics.RIGHT | Graphics.TOP);
                    }
                    else {
                        graphicsCtx.drawString("--:--.--", 110, 47 + lap * 15, Graphics.RIGHT | Graphics.TOP);
                    }
                }
                graphicsCtx.setColor(8701695);
                graphicsCtx.drawString("\u5408\u8ba1", 10, 101, Graphics.TOP | Graphics.LEFT);
                // The total time is the third cumulative time.
                if (RaceScreen.lapTimes[2] != 0) {
                    final int minutes = RaceScreen.lapTimes[2] / 6000 % 60;
                    final int seconds = RaceScreen.lapTimes[2] / 100 % 60;
                    final int hundredths = RaceScreen.lapTimes[2] % 100;
                    graphicsCtx.drawString(new StringBuffer().append(minutes).append((seconds < 10) ? ":0" : ":").append(seconds).append((hundredths < 10) ? ".0" : ".").append(hundredths).toString(), 110, 103, Graphics.RIGHT | Graphics.TOP);
                }
                else {
                    graphicsCtx.drawString("--:--.--", 110, 103, Graphics.RIGHT | Graphics.TOP);
                }
                graphicsCtx.setColor(6881088);
                graphicsCtx.drawString("\u65f6\u95f4\u5956\u52b1", 5, 125, Graphics.TOP | Graphics.LEFT);
                graphicsCtx.drawString("\u7279\u6280\u52a0\u5206", 5, 143, Graphics.TOP | Graphics.LEFT);
                if (RaceScreen.newRecord) {
                    graphicsCtx.setColor(16768811);
                    graphicsCtx.drawString("\u65b0\u8bb0\u5f55\uff01", 5, 161, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphicsCtx.setColor(16777215);
                    graphicsCtx.drawString("\u6210\u7ee9\u5408\u8ba1", 5, 161, Graphics.TOP | Graphics.LEFT);
                }
                graphicsCtx.setColor(16777215);
                // The first line is place points plus time bonus, the second the trick points from
                // slot 3, and the last their sum, the same score state 11 compares with the stored
                // record.
                if (RaceScreen.lapTimes[2] != 0) {
                    graphicsCtx.drawString(String.valueOf(this.getPlacePoints(RaceScreen.finishPlace) + this.getTimeBonus(RaceScreen.lapTimes[2])), 110, 125, Graphics.RIGHT | Graphics.TOP);
                    graphicsCtx.drawString(String.valueOf(RaceScreen.lapTimes[3]), 110, 143, Graphics.RIGHT | Graphics.TOP);
                    graphicsCtx.drawString(String.valueOf(this.getPlacePoints(RaceScreen.finishPlace) + this.getTimeBonus(RaceScreen.lapTimes[2]) + RaceScreen.lapTimes[3]), 110, 161, Graphics.RIGHT | Graphics.TOP);
                }
                else {
                    graphicsCtx.drawString("0", 110, 125, Graphics.RIGHT | Graphics.TOP);
                    graphicsCtx.drawString("0", 110, 143, Graphics.RIGHT | Graphics.TOP);
                    graphicsCtx.drawString("0", 110, 161, Graphics.RIGHT | Graphics.TOP);
                }
            }
            // The title bar is repainted every frame.
            graphicsCtx.setColor(13870861);
            graphicsCtx.fillRect(0, 0, 176, 20);
            graphicsCtx.setColor(0);
            graphicsCtx.drawString(new StringBuffer().append("\u8d5b\u7a0b ").append(RaceScreen.saveData[9] + 1).toString(), 91, 5, Graphics.HCENTER | Graphics.TOP);
            graphicsCtx.setColor(16777215);
            graphicsCtx.drawString(new StringBuffer().append("\u8d5b\u7a0b ").append(RaceScreen.saveData[9] + 1).toString(), 90, 5, Graphics.HCENTER | Graphics.TOP);
            // Arrows above and below, bobbing with flashPhase from 0 to 4, show when a previous
            // course (2 to 6) or a next course (1 to 5) exists, matching the limits of 0 to 5 in
            // state 8.
            if (this.showStripes) {
                this.flashPhase = ((this.flashPhase > 3) ? 0 : (this.flashPhase + 1));
                if (RaceScreen.saveData[9] + 1 <= 6 && RaceScreen.saveData[9] + 1 >= 2) {
                    this.drawTile(graphicsCtx, 91, 50 - this.flashPhase, 7, true);
                }
                if (RaceScreen.saveData[9] + 1 <= 5 && RaceScreen.saveData[9] + 1 >= 1) {
                    this.drawTile(graphicsCtx, 93, 117 + this.flashPhase, 7, true);
                }
            }
            this.drawSoftKeys(graphicsCtx);
        }
    }

    /**
     * Place points: 800 minus 200 per place, less another 100 for any place after first, never
     * below 0. Place 1 gives 600, 2 gives 300, 3 gives 100, and 4 or later 0; place 0, with no
     * finish, gives 800.
     */
    int getPlacePoints(final int place) {
        int penalty = 800 - place * 200;
        if (place > 1) {
            penalty -= 100;
        }
        if (penalty < 0) {
            penalty = 0;
        }
        return penalty;
    }

    /**
     * Time bonus from the course's par byte at trackData[1588 + course], times 100 to get
     * hundredths, minus the time. Up to 100 the surplus is returned as it is; above that each
     * further whole second adds a growing amount.
     */
    int getTimeBonus(final int time) {
        int bonus = RaceScreen.trackData[1588 + RaceScreen.saveData[9]] * 100 - time;
        if (bonus < 0) {
            bonus = 0;
        }
        else if (bonus > 100) {
            // For h = bonus/100 whole seconds, the loop adds 100*(1 + ... + h-1), and then the
            // part below 100 is multiplied by h. E.g. 350: h = 3, 350 + 100 + 200 = 650, plus 50*3
            // gives 800. For h = 1 the loop is skipped and i stays 1, so 150 gives 200.
            final int hundreds = bonus / 100;
            int i;
            for (i = 1; i < hundreds; ++i) {
                bonus += i * 100;
            }
            return bonus + bonus % 100 * i;
        }
        return bonus;
    }

    /**
     * Draws a time in hundredths as minutes, a separator, two second digits, a separator and two
     * hundredths digits, using tile code 48 plus the digit. E.g. 12345 draws 2, 0, 3, 4, 5, with
     * tiles 58 and 59 between the groups.
     */
    void drawTime(final Graphics graphics, final int time, final int x, final int y) {
        // drawNumber draws right to left from x+8, so extra minute digits grow leftward.
        this.drawNumber(graphics, x + 8, y, time / 6000);
        this.drawTile(graphics, 58, x + 16 + 4, y, true);
        this.drawTile(graphics, 48 + time % 6000 / 1000, x + 24 + 7, y, true);
        this.drawTile(graphics, 48 + time % 1000 / 100, x + 32 + 9, y, true);
        this.drawTile(graphics, 59, x + 40 + 11, y, true);
        this.drawTile(graphics, 48 + time % 100 / 10, x + 48 + 13, y, true);
        this.drawTile(graphics, 48 + time % 10, x + 56 + 15, y, true);
    }

    /**
     * Glyph set N spans the entries from trackData[1594+N] up to, not including,
     * trackData[1595+N]. Each entry is a signed dx, a signed dy and an unsigned tile code at 1616
     * + 3*index. Both bounds are read unsigned, so indexes reach 255.
     */
    void drawGlyphs(final Graphics graphics, final int x, final int y, final int glyphSet, final int palette) {
        for (int index = RaceScreen.trackData[1594 + glyphSet] & 0xFF; index < (RaceScreen.trackData[1594 + glyphSet + 1] & 0xFF); ++index) {
            final byte dx = RaceScreen.trackData[1616 + index * 3];
            final byte dy = RaceScreen.trackData[1616 + index * 3 + 1];
            final int tile = RaceScreen.trackData[1616 + index * 3 + 2] & 0xFF;
            // Palette 2 draws codes 128 and up from images[5], and every other value uses
            // images[6]. Codes below 128 come from images[1] either way.
            if (palette == 2) {
                this.drawTile(graphics, tile, x + dx, y + dy, true);
            }
            else {
                this.drawTile(graphics, tile, x + dx, y + dy, false);
            }
        }
    }

    /**
     * Draws the two-tile shadow, lifting the left or right half by 1 or 2 pixels as the gradient
     * passes ±2 and ±5.
     */
    void drawShadow(final Graphics graphics, final int x, final int y, final int gradient) {
        int leftOffset = -7;
        int rightOffset = -7;
        // Downhill gradients lift only the left tile, and uphill gradients only the right.
        if (gradient < -4) {
            leftOffset = -9;
        }
        else if (gradient < -1) {
            leftOffset = -8;
        }
        else if (gradient >= 5) {
            rightOffset = -9;
        }
        else if (gradient >= 2) {
            rightOffset = -8;
        }
        this.drawTile(graphics, 16, x, y + leftOffset, true);
        this.drawTile(graphics, 17, x + 8, y + rightOffset, true);
    }

    void drawFinishMarker(final Graphics graphics) {
        // The finish line is three laps along, trackLength*3*8 track units, counted in hundredths;
        // the camera is subtracted, the result turned into pixels and shifted 30 left. E.g. length
        // 100 with cameraX 238000 gives (240000-238000)/100 - 30 = -10.
        final int screenX = (RaceScreen.trackLength * 3 * 800 - RaceScreen.cameraX) / 100 - 30;
        // Drawn only while part of it can be on the 176-pixel screen. frameCounter & 3 steps
        // through glyph sets 17 to 20.
        if (screenX > -32 && screenX < 186) {
            this.drawGlyphs(graphics, screenX, 56, 17 + (RaceScreen.frameCounter & 0x3), 0);
        }
    }

    /**
     * An insertion sort by lane orders riders back to front. All shadows are drawn before any
     * rider so no shadow covers a bike. Riders past x 183 are skipped.
     */
    void drawCars(final Graphics graphics) {
        // Insertion by lane (slot 1): riders with smaller lanes come first and are covered by
        // riders lower on screen. Because the test is <=, an equal lane puts the newer rider
        // before the older, so among equal lanes rider 0 is drawn last.
        RaceScreen.sortOrder[0] = 0;
        for (int i = 1; i < 8; ++i) {
            RaceScreen.sortOrder[i] = i;
            int slot = i - 1;
            while (RaceScreen.carState[i * 16 + 1] <= RaceScreen.carState[RaceScreen.sortOrder[slot] * 16 + 1]) {
                RaceScreen.sortOrder[slot + 1] = RaceScreen.sortOrder[slot];
                RaceScreen.sortOrder[slot] = i;
                if (--slot < 0) {
                    break;
                }
            }
        }
        for (int j = 0; j < 8; ++j) {
            final int rider = RaceScreen.sortOrder[j];
            // Riders whose slot 3 is -1 are not drawn, and neither are riders at screen x 183 or
            // more.
            if (RaceScreen.carState[rider * 16 + 3] != -1 && RaceScreen.carState[rider * 16 + 10] < 183) {
                this.drawShadow(graphics, RaceScreen.carState[rider * 16 + 10], RaceScreen.carState[rider * 16 + 12], RaceScreen.carState[rider * 16 + 13]);
            }
        }
        for (int k = 0; k < 8; ++k) {
            final int rider = RaceScreen.sortOrder[k];
            if (RaceScreen.carState[rider * 16 + 3] != -1 && RaceScreen.carState[rider * 16 + 10] < 183) {
                // The player draws its pose glyphs with palette 2 and so from images[5]; the
                // rivals pass 3 to 6, which all use images[6].
                if (rider == 0) {
                    this.drawGlyphs(graphics, RaceScreen.carState[rider * 16 + 10], RaceScreen.carState[rider * 16 + 11], RaceScreen.carState[rider * 16 + 7], 2);
                }
                else {
                    this.drawGlyphs(graphics, RaceScreen.carState[rider * 16 + 10], RaceScreen.carState[rider * 16 + 11], RaceScreen.carState[rider * 16 + 7], rider % 4 + 3);
                }
            }
        }
    }

    /**
     * Returns the ground height at a track position in track units, 8 per layout byte, wrapping by
     * trackLength. Layout codes 5 to 34 are ramps whose start and end heights are stored as a pair
     * at trackData[41 + 2*(code-5)]. Other codes and negative positions are flat at 0.
     */
    int getTrackHeight(final int position) {
        int height = 0;
        if (position >= 0) {
            final byte segment = RaceScreen.trackBytes[position / 8 % RaceScreen.trackLength];
            final int fraction = position & 0x7;
            if (segment >= 5 && segment <= 34) {
                final byte startHeight = RaceScreen.trackData[41 + (segment - 5) * 2];
                // Interpolates across the byte's 8 positions with fraction/7, so fraction 7
                // reaches the end height exactly; e.g. heights 0 and 14 at fraction 4 give 8.
                height = startHeight + (RaceScreen.trackData[41 + (segment - 5) * 2 + 1] - startHeight) * fraction / 7;
            }
        }
        return height;
    }

    /**
     * calcGradient stays within -12..12, so the index fits the 13-entry table. The sign does not
     * matter: -8 and 8 both turn speed 1500 into 1365.
     */
    int scaleByGradient(final int gradient, final int speed) {
        if (gradient < 0) {
            return speed * RaceScreen.speedScale[-gradient] / 10000;
        }
        return speed * RaceScreen.speedScale[gradient] / 10000;
    }

    /**
     * Returns -1 for a negative launch gradient. Otherwise it returns speed*launchFactor/weight,
     * e.g. speed 1500, gradient 3 and weight 9000 give 534.
     */
    int calcLaunchSpeed(final int gradient, final int speed, final int bikeIndex) {
        if (gradient < 0) {
            return -1;
        }
        // bikeIndex is the rider's bikeTable offset, so +3 reads its weight value.
        return speed * RaceScreen.launchFactor[gradient] / RaceScreen.bikeTable[bikeIndex + 3];
    }

    /**
     * Converts a height change over a distance into a signed gradient index from 0 to 12, by a
     * three-step search of slopeThresholds on the rise per 100 units. E.g. a rise of 8 over 16 is
     * 50: index 6 (52) is too high, 3 (22) too low, and 5 covers 42 to 51, giving 5. distance must
     * be non-zero; updateCars calls this only when step is not 0.
     */
    int calcGradient(final int fromHeight, final int toHeight, final int distance) {
        int slope = (toHeight - fromHeight) * 100 / distance;
        int sign;
        if (slope < 0) {
            sign = -1;
            slope = -slope;
        }
        else {
            sign = 1;
        }
        int index = 6;
        // Three halving steps from index 6 (3, 2, 1) reach every index from 0 to 12.
        // slopeThresholds has 14 entries, so index+1 stays in range.
        for (int step = 3; step > 0; --step) {
            if (RaceScreen.slopeThresholds[index] <= slope && RaceScreen.slopeThresholds[index + 1] > slope) {
                return index * sign;
            }
            if (RaceScreen.slopeThresholds[index] > slope) {
                index -= step;
            }
            else {
                index += step;
            }
        }
        return index * sign;
    }

    /**
     * Maps a pitch to a pose glyph: 0 when level, 2 for pitch 1 to 4, 3 for 5 to 9 and 4 beyond,
     * with 5, 6 and 7 for the same bands nose down. updateCars turns 0 into an alternating 0 or 1
     * for the wheel animation.
     */
    int getPose(final int gradient) {
        if (gradient < 0) {
            if (gradient >= -4) {
                return 5;
            }
            if (gradient >= -9) {
                return 6;
            }
            return 7;
        }
        else if (gradient > 0) {
            if (gradient <= 4) {
                return 2;
            }
            if (gradient <= 9) {
                return 3;
            }
            return 4;
        }
        else {
            return 0;
        }
    }

    /**
     * Applies any obstacle at a track position to a lane and returns the adjusted lane. Only
     * layout codes 35 and up carry obstacles, each with six cells at trackData[266 + 6*(code-35)],
     * 8 lane units wide starting from lane 64, so lane 100 reads cell 4. penalty is a percent
     * added to terrainPenalty.
     */
    int applyTerrain(final int position, int lane, final int penalty) {
        if (position >= 0) {
            final byte segment = RaceScreen.trackBytes[position / 8 % RaceScreen.trackLength];
            if (segment >= 35) {
                final byte obstacle = RaceScreen.trackData[266 + ((segment - 35) * 6 + (lane - 64) / 8)];
                if (obstacle > 0) {
                    // Codes 19 to 25 act only in the lower half of a cell (lane & 7 at least 4),
                    // pushing the rider to the next cell start for a fifth of the penalty; e.g.
                    // lane 102 becomes 104, and a penalty of 21 adds 4. Codes 35 to 41 snap the
                    // lane back to its cell start for a fifth, and any other positive code costs
                    // the full penalty.
                    if (obstacle >= 19 && obstacle <= 25) {
                        if ((lane & 0x7) >= 4) {
                            lane = (lane + 8 & 0xF8);
                            RaceScreen.terrainPenalty += penalty / 5;
                        }
                    }
                    else if (obstacle >= 35 && obstacle <= 41) {
                        lane &= 0xF8;
                        RaceScreen.terrainPenalty += penalty / 5;
                    }
                    else {
                        RaceScreen.terrainPenalty += penalty;
                    }
                }
            }
        }
        return lane;
    }

    /**
     * Tests whether a rider may shift lane by delta. The new lane must stay within 92 to 157, and
     * no grounded rider (slot 3 = 1) may be within 4 lane units and 36 track units along the
     * track. The rider itself sits exactly 4 lanes from its own target, so it never blocks itself.
     */
    boolean canMoveTo(final int rider, final int delta) {
        final int lane = RaceScreen.carState[rider * 16 + 1] + delta;
        if (lane < 92 || lane > 157) {
            return false;
        }
        for (int other = 0; other < 8; ++other) {
            if (Math.abs(lane - RaceScreen.carState[other * 16 + 1]) < 4 && RaceScreen.carState[other * 16 + 3] == 1) {
                // The along-track gap is folded into -32..trackLength*8, so riders on different
                // laps are compared at the same place on the loop.
                int distance = (RaceScreen.carState[rider * 16 + 0] - RaceScreen.carState[other * 16 + 0]) / 100;
                while (distance > RaceScreen.trackLength * 8) {
                    distance -= RaceScreen.trackLength * 8;
                }
                while (distance < -32) {
                    distance += RaceScreen.trackLength * 8;
                }
                if (distance > -36 && distance < 36) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One simulation step for all eight riders, updated from 7 down to 0 so the player is handled
     * last. For each rider it updates speed or flight, collisions, terrain, landing, takeoff and
     * pitch, then derives the screen position and pose. key is this frame's polled key, and held
     * directions are tested as bits of BaseCanvas.keyState.
     */
    void updateCars(int key) {
        int keyFlags = 0;
        for (int car = 7; car >= 0; --car) {
            if (RaceScreen.carState[car * 16 + 3] != -1) {
                // State 3 is a crash. Slot 15 counts down once per frame, twice while the player
                // presses a key; at 0 the rider rides again with pose 0, and key input is cleared
                // so the press that ended the crash does nothing else.
                if (RaceScreen.carState[car * 16 + 3] == 3) {
                    --RaceScreen.carState[car * 16 + 15];
                    if (car == 0 && key != 0) {
                        --RaceScreen.carState[car * 16 + 15];
                        keyFlags = 8;
                    }
                    if (RaceScreen.carState[car * 16 + 15] <= 0) {
                        RaceScreen.carState[car * 16 + 3] = 1;
                        RaceScreen.carState[car * 16 + 7] = 0;
                        key = 0;
                        BaseCanvas.keyState = 0;
                    }
                }
                else if (RaceScreen.carState[car * 16 + 3] == 0) {
                    // State 0 waits on the grid without moving. The player's speed is 1000 while a
                    // key is pressed and 0 otherwise, and it is kept when the countdown ends.
                    if (car == 0) {
                        if (key != 0) {
                            RaceScreen.carState[14] = 1000;
                        }
                        else {
                            RaceScreen.carState[14] = 0;
                        }
                    }
                }
                else if (RaceScreen.carState[car * 16 + 3] != 2) {
                    // Riding (state 1) updates speed here; the airborne state 2 is handled in the
                    // branch below.
                    if (car == 0) {
                        // Player speed follows v = (v + a) * b / 1000 with a and b taken from
                        // bikeTable at the bike offset. It settles where v = a*b/(1000-b); for
                        // a=160, b=905 that is about 1524 units.
                        RaceScreen.carState[14] += RaceScreen.bikeTable[RaceScreen.carState[9]];
                        RaceScreen.carState[14] *= RaceScreen.bikeTable[RaceScreen.carState[9] + 1];
                        RaceScreen.carState[14] /= 1000;
                    }
                    else {
                        // Rivals follow v = (v + 150 + 18*car) * 5/6 and settle at 5*(150 +
                        // 18*car): 840 for rider 1 up to 1380 for rider 7.
                        RaceScreen.carState[car * 16 + 14] = (RaceScreen.carState[car * 16 + 14] + 150 + car * 18) * 5 / 6;
                        // Each rival gets one chance every 8 frames, when frameCounter & 7 equals
                        // its number, to ask for a lane change with probability one half.
                        if ((RaceScreen.frameCounter & 0x7) == car && this.randomInt(2) == 1 && RaceScreen.carState[car * 16 + 8] == 0) {
                            RaceScreen.carState[car * 16 + 8] = 1;
                        }
                    }
                    // Moves along the track by the speed scaled for the gradient stored last
                    // frame.
                    RaceScreen.carState[car * 16 + 0] += this.scaleByGradient(RaceScreen.carState[car * 16 + 13], RaceScreen.carState[car * 16 + 14]);
                    // Each pair is checked once, from the lower-numbered rider, and only between
                    // riders in exactly the same lane with the other one on the ground.
                    for (int other = car + 1; other < 8; ++other) {
                        if (RaceScreen.carState[car * 16 + 1] == RaceScreen.carState[other * 16 + 1] && RaceScreen.carState[other * 16 + 3] == 1) {
                            int gap = (RaceScreen.carState[other * 16 + 0] - RaceScreen.carState[car * 16 + 0]) / 100;
                            while (gap > RaceScreen.trackLength * 8) {
                                gap -= RaceScreen.trackLength * 8;
                            }
                            while (gap < -32) {
                                gap += RaceScreen.trackLength * 8;
                            }
                            // other is 1 to 22 units ahead, so car slows to (1+gap)/25 of its
                            // speed; e.g. a gap of 4 keeps a fifth. The exception is the player on
                            // bike 2 (slot 9 & 0xC equals 8), who instead knocks the other rider
                            // into a 20-frame crash.
                            if (gap > 0 && gap < 23) {
                                if (car == 0 && (RaceScreen.carState[9] & 0xC) == 0x8) {
                                    RaceScreen.carState[other * 16 + 14] = 0;
                                    RaceScreen.carState[other * 16 + 3] = 3;
                                    RaceScreen.carState[other * 16 + 15] = 20;
                                    RaceScreen.carState[other * 16 + 7] = 8;
                                }
                                else {
                                    RaceScreen.carState[car * 16 + 14] = RaceScreen.carState[car * 16 + 14] * (1 + gap) / 25;
                                }
                                // A blocked rival asks for a lane change.
                                if (car != 0 && RaceScreen.carState[car * 16 + 8] == 0) {
                                    RaceScreen.carState[car * 16 + 8] = 1;
                                }
                            }
                            // other is level or up to 22 units behind, so it is the one slowed, by
                            // (1-gap)/25. Since other is above car it is a rival, and it asks to
                            // change lane.
                            if (gap <= 0 && gap > -23) {
                                RaceScreen.carState[other * 16 + 14] = RaceScreen.carState[other * 16 + 14] * (1 - gap) / 25;
                                if (RaceScreen.carState[other * 16 + 8] == 0) {
                                    RaceScreen.carState[other * 16 + 8] = 1;
                                }
                            }
                        }
                    }
                }
                else {
                    // Airborne: slots 4 and 5 move the rider forward and up, and 350 comes off the
                    // upward speed each frame. E.g. a launch of 534 rises 534, then 184, then
                    // starts to fall.
                    RaceScreen.carState[car * 16 + 0] += RaceScreen.carState[car * 16 + 4];
                    RaceScreen.carState[car * 16 + 2] += RaceScreen.carState[car * 16 + 5];
                    RaceScreen.carState[car * 16 + 5] -= 350;
                }
                int step;
                int slope;
                // Each pose sets step, the span under the bike in track units, and slope, the
                // height difference between the span's ends; steeper poses have shorter spans.
                // Pose 8, the crash pose, has no span and skips the ground handling.
                switch (RaceScreen.carState[car * 16 + 7]) {
                    case 0:
                    case 1: {
                        step = 16;
                        slope = 0;
                        break;
                    }
                    case 2: {
                        step = 16;
                        slope = 3;
                        break;
                    }
                    case 3: {
                        step = 14;
                        slope = 9;
                        break;
                    }
                    case 4: {
                        step = 9;
                        slope = 14;
                        break;
                    }
                    case 5: {
                        step = 16;
                        slope = -3;
                        break;
                    }
                    case 6: {
                        step = 13;
                        slope = -9;
                        break;
                    }
                    case 7: {
                        step = 8;
                        slope = -14;
                        break;
                    }
                    case 8: {
                        step = 0;
                        slope = 0;
                        break;
                    }
                    default: {
                        step = 16;
                        slope = 1;
                        break;
                    }
                }
                int height;
                int midHeight;
                if (step != 0) {
                    // start, mid and end are the track positions of the back, middle and front of
                    // the span.
                    final int start = RaceScreen.carState[car * 16 + 0] / 100;
                    height = RaceScreen.carState[car * 16 + 2] / 100;
                    final int end = start + step;
                    final int mid = start + step / 2;
                    // Lane changes and obstacles act only on the ground.
                    if (RaceScreen.carState[car * 16 + 3] == 1) {
                        if (car == 0) {
                            // The held-key masks 0x1004 and 0x8100 move the player 4 lane units
                            // either way when canMoveTo allows.
                            if ((BaseCanvas.keyState & 0x1004) != 0x0 && this.canMoveTo(0, -4)) {
                                RaceScreen.carState[1] -= 4;
                                keyFlags |= 0x4;
                            }
                            if ((BaseCanvas.keyState & 0x8100) != 0x0 && this.canMoveTo(0, 4)) {
                                RaceScreen.carState[1] += 4;
                                keyFlags |= 0x8;
                            }
                        }
                        else if (RaceScreen.carState[car * 16 + 8] == 1) {
                            // The rival's request flag is consumed, and it tries one direction
                            // chosen at random; a blocked move is dropped.
                            RaceScreen.carState[car * 16 + 8] = 0;
                            if (this.randomInt(2) == 0) {
                                if (this.canMoveTo(car, -4)) {
                                    RaceScreen.carState[car * 16 + 1] -= 4;
                                }
                            }
                            else if (this.canMoveTo(car, 4)) {
                                RaceScreen.carState[car * 16 + 1] += 4;
                            }
                        }
                        // Obstacles under the back of the span are checked unless the pose is nose
                        // down, those under the front unless it is nose up, and both when level.
                        // The summed percent is then taken off speed.
                        RaceScreen.terrainPenalty = 0;
                        if (slope >= 0) {
                            RaceScreen.carState[car * 16 + 1] = this.applyTerrain(start, RaceScreen.carState[car * 16 + 1], 21);
                        }
                        if (slope <= 0) {
                            RaceScreen.carState[car * 16 + 1] = this.applyTerrain(end, RaceScreen.carState[car * 16 + 1], 15);
                        }
                        RaceScreen.carState[car * 16 + 14] = RaceScreen.carState[car * 16 + 14] * (100 - RaceScreen.terrainPenalty) / 100;
                    }
                    int groundStart = this.getTrackHeight(start);
                    int groundEnd = this.getTrackHeight(end);
                    int groundMid = this.getTrackHeight(mid);
                    // During the run-out the player rides over flat ground.
                    if (RaceScreen.gameState == 11 && car == 0) {
                        groundStart = 0;
                        groundEnd = 0;
                        groundMid = 0;
                    }
                    midHeight = groundMid;
                    // The gradient used is the larger of the whole span's and the back half's, so
                    // a steeper rise in the back half is not averaged away.
                    int gradient = this.calcGradient(groundStart, groundEnd, step);
                    final int halfGradient = this.calcGradient(groundStart, groundMid, step / 2);
                    if (halfGradient > gradient) {
                        gradient = halfGradient;
                    }
                    // Airborne: the player controls pitch and tricks, and then the rider lands
                    // when either end of the span reaches the ground.
                    if (RaceScreen.carState[car * 16 + 3] == 2) {
                        if (car == 0) {
                            // Before a trick, the held masks 0x2010 and 0x4040 tilt the pitch by
                            // 2, up to +12 or down to -12. Key 16 or 3 starts a trick with pose 9
                            // and a level pitch.
                            if (RaceScreen.carState[7] < 8) {
                                if (key != 16 && key != 3) {
                                    if ((BaseCanvas.keyState & 0x2010) != 0x0) {
                                        RaceScreen.carState[6] += 2;
                                        if (RaceScreen.carState[6] > 12) {
                                            RaceScreen.carState[6] = 12;
                                        }
                                        keyFlags |= 0x1;
                                    }
                                    if ((BaseCanvas.keyState & 0x4040) != 0x0) {
                                        RaceScreen.carState[6] -= 2;
                                        if (RaceScreen.carState[6] < -12) {
                                            RaceScreen.carState[6] = -12;
                                        }
                                        keyFlags |= 0x2;
                                    }
                                }
                                else {
                                    keyFlags = 4;
                                    RaceScreen.carState[6] = 0;
                                    RaceScreen.carState[7] = 9;
                                }
                            }
                            else if (key != 16 && key != 3) {
                                // In a trick, keys move between trick poses and add to bonusScore:
                                // 16 or 3 takes 9 to 10 (+10), and 12 or 15 to 13 (+180); 17 or 9
                                // toggles between 9 and 0; 14 or 5 takes 9 to 12 (+20), 10 to 11
                                // (+40) and 15 to 16 (+230); 15 or 7 takes 9 to 15 (+20), 10 to 11
                                // (+40) and 12 to 14 (+180).
                                if (key != 17 && key != 9) {
                                    if (key != 14 && key != 5) {
                                        if (key == 15 || key == 7) {
                                            keyFlags = 7;
                                            switch (RaceScreen.carState[7]) {
                                                case 9: {
                                                    RaceScreen.carState[7] = 15;
                                                    RaceScreen.bonusScore += 20;
                                                    break;
                                                }
                                                case 10: {
                                                    ++RaceScreen.carState[7];
                                                    RaceScreen.bonusScore += 40;
                                                    break;
                                                }
                                                case 12: {
                                                    RaceScreen.carState[7] = 14;
                                                    RaceScreen.bonusScore += 180;
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        keyFlags = 6;
                                        switch (RaceScreen.carState[7]) {
                                            case 9: {
                                                RaceScreen.carState[7] = 12;
                                                RaceScreen.bonusScore += 20;
                                                break;
                                            }
                                            case 10: {
                                                ++RaceScreen.carState[7];
                                                RaceScreen.bonusScore += 40;
                                                break;
                                            }
                                            case 15: {
                                                RaceScreen.carState[7] = 16;
                                                RaceScreen.bonusScore += 230;
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                }
                                else {
                                    keyFlags = 5;
                                    if (RaceScreen.carState[7] == 9) {
                                        RaceScreen.carState[7] = 0;
                                    }
                                    else {
                                        RaceScreen.carState[7] = 9;
                                    }
                                }
                            }
                            else {
                                keyFlags = 4;
                                switch (RaceScreen.carState[7]) {
                                    case 9: {
                                        ++RaceScreen.carState[7];
                                        RaceScreen.bonusScore += 10;
                                        break;
                                    }
                                    case 12:
                                    case 15: {
                                        RaceScreen.carState[7] = 13;
                                        RaceScreen.bonusScore += 180;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            // The key and the held keys are cleared, so one press makes one
                            // change.
                            key = 0;
                            BaseCanvas.keyState = 0;
                        }
                        // Nose-down poses land front first: a bike below the front ground sets
                        // down on it, and if its back end, slope higher, is below the back ground,
                        // it is placed from there, never below 0.
                        if (slope < 0) {
                            if (height < groundEnd) {
                                height = groundEnd;
                                RaceScreen.carState[car * 16 + 3] = 1;
                            }
                            if (height - slope < groundStart) {
                                height = groundStart + slope;
                                if (height < 0) {
                                    height = 0;
                                }
                                if (RaceScreen.carState[car * 16 + 3] == 1 && height < groundEnd) {
                                    height = groundEnd;
                                }
                                RaceScreen.carState[car * 16 + 3] = 1;
                            }
                        }
                        else {
                            // Otherwise the back lands first, and the front end, slope above the
                            // bike, is checked against the front ground.
                            if (height < groundStart) {
                                height = groundStart;
                                RaceScreen.carState[car * 16 + 3] = 1;
                            }
                            if (height + slope < groundEnd) {
                                height = groundEnd + slope;
                                if (height < 0) {
                                    height = 0;
                                }
                                if (RaceScreen.carState[car * 16 + 3] == 1 && height < groundStart) {
                                    height = groundStart;
                                }
                                RaceScreen.carState[car * 16 + 3] = 1;
                            }
                        }
                        // On the landing frame, trick poses cost speed: 3 percent for 9; 10 for
                        // 10, 12 and 15; 20 for 11. Poses 13, 14 and 16 crash the rider for 20
                        // frames and drop the player's jump score.
                        if (RaceScreen.carState[car * 16 + 3] == 1) {
                            RaceScreen.carState[car * 16 + 13] = gradient;
                            RaceScreen.terrainPenalty = 0;
                            switch (RaceScreen.carState[car * 16 + 7]) {
                                case 9: {
                                    RaceScreen.terrainPenalty = 3;
                                    break;
                                }
                                case 10:
                                case 12:
                                case 15: {
                                    RaceScreen.terrainPenalty = 10;
                                    break;
                                }
                                case 11: {
                                    RaceScreen.terrainPenalty = 20;
                                    break;
                                }
                                case 13:
                                case 14:
                                case 16: {
                                    RaceScreen.carState[car * 16 + 14] = 0;
                                    RaceScreen.carState[car * 16 + 3] = 3;
                                    RaceScreen.carState[car * 16 + 15] = 20;
                                    RaceScreen.carState[car * 16 + 7] = 8;
                                    if (car == 0) {
                                        RaceScreen.bonusScore = 0;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // landingDiff compares the ground gradient with the bike's pitch. On a
                            // downslope, a difference from -1 to 3 takes 10 off the loss, above 3
                            // costs 1, and below -2 costs 2 per step. Elsewhere, below -2 costs 1
                            // and above 1 costs 2 per step. E.g. gradient -6 with pitch -5 gives
                            // -1, a 10 percent gain when nothing else applies.
                            final int landingDiff = gradient - RaceScreen.carState[car * 16 + 6];
                            if (gradient < 0) {
                                if (landingDiff > 3) {
                                    ++RaceScreen.terrainPenalty;
                                }
                                else if (landingDiff > -2) {
                                    RaceScreen.terrainPenalty -= 10;
                                }
                                else if (landingDiff < -2) {
                                    RaceScreen.terrainPenalty += (-2 - landingDiff) * 2;
                                }
                            }
                            else if (landingDiff < -2) {
                                ++RaceScreen.terrainPenalty;
                            }
                            else if (landingDiff > 1) {
                                RaceScreen.terrainPenalty += (landingDiff - 1) * 2;
                            }
                            // The jump score is banked only on a clean landing; a crash has zeroed
                            // it above.
                            if (car == 0 && RaceScreen.bonusScore > 0) {
                                RaceScreen.lastBonus = RaceScreen.bonusScore;
                                RaceScreen.bonusTimer = 9;
                                RaceScreen.lapTimes[3] += RaceScreen.lastBonus;
                            }
                            RaceScreen.carState[car * 16 + 14] = RaceScreen.carState[car * 16 + 14] * (100 - RaceScreen.terrainPenalty) / 100;
                            // Trick poses end on landing, while the crash pose 8 stays.
                            if (RaceScreen.carState[car * 16 + 7] > 8) {
                                RaceScreen.carState[car * 16 + 7] = 0;
                            }
                        }
                    }
                    // On the ground.
                    if (RaceScreen.carState[car * 16 + 3] == 1) {
                        if (car == 0) {
                            // Raising the pitch is capped at 12, while lowering stops at the
                            // ground gradient, so on the ground the bike cannot point below the
                            // slope.
                            if ((BaseCanvas.keyState & 0x2010) != 0x0) {
                                RaceScreen.carState[6] += 2;
                                if (RaceScreen.carState[6] > 12) {
                                    RaceScreen.carState[6] = 12;
                                }
                                keyFlags |= 0x1;
                            }
                            if ((BaseCanvas.keyState & 0x4040) != 0x0) {
                                RaceScreen.carState[6] -= 2;
                                if (RaceScreen.carState[6] < gradient) {
                                    RaceScreen.carState[6] = gradient;
                                }
                                keyFlags |= 0x2;
                            }
                        }
                        // The bike is set on the ground from the back of the span, offset by slope
                        // for nose-down poses, and its upward speed is cleared.
                        if (slope < 0) {
                            height = groundStart + slope;
                            if (height < 0) {
                                height = 0;
                            }
                            RaceScreen.carState[car * 16 + 5] = 0;
                            RaceScreen.carState[car * 16 + 2] = height * 100;
                            if (height < groundEnd) {
                                height = groundEnd;
                                // Crossing onto a slope that the bike's bias cannot follow costs
                                // speed by the third bikeTable value as a percent, e.g. 95 leaves
                                // 95 percent.
                                RaceScreen.carState[car * 16 + 14] = RaceScreen.carState[car * 16 + 14] * RaceScreen.bikeTable[RaceScreen.carState[car * 16 + 9] + 2] / 100;
                                RaceScreen.carState[car * 16 + 6] = gradient;
                                RaceScreen.carState[car * 16 + 2] = height * 100;
                            }
                        }
                        else {
                            height = groundStart;
                            RaceScreen.carState[car * 16 + 5] = 0;
                            RaceScreen.carState[car * 16 + 2] = height * 100;
                            if (height + slope < groundEnd) {
                                RaceScreen.carState[car * 16 + 14] = RaceScreen.carState[car * 16 + 14] * RaceScreen.bikeTable[RaceScreen.carState[car * 16 + 9] + 2] / 100;
                                RaceScreen.carState[car * 16 + 6] = gradient;
                            }
                        }
                        // Takeoff happens when the gradient falls below last frame's while last
                        // frame's was not downhill, i.e. as the rider passes a crest.
                        if (gradient < RaceScreen.carState[car * 16 + 13] && RaceScreen.carState[car * 16 + 13] >= 0) {
                            int takeoffGradient;
                            // Near ground level, with heights of 8 or less at the back and middle,
                            // the last gradient is used; higher up it is the rider's pitch, which
                            // the player can raise. A pitch more than 3 above the last gradient is
                            // averaged down: pitch 10 over gradient 4 gives (10 + 7)/2 = 8.
                            if (groundStart <= 8 && groundMid <= 8) {
                                takeoffGradient = RaceScreen.carState[car * 16 + 13];
                            }
                            else {
                                takeoffGradient = RaceScreen.carState[car * 16 + 6];
                            }
                            if (takeoffGradient > RaceScreen.carState[car * 16 + 13] + 3) {
                                takeoffGradient = (takeoffGradient + RaceScreen.carState[car * 16 + 13] + 3) / 2;
                            }
                            // Vertical launch speed grows with gradient through launchFactor and
                            // shrinks with the bike weight value at bikeTable offset+3.
                            RaceScreen.carState[car * 16 + 5] = this.calcLaunchSpeed(takeoffGradient, RaceScreen.carState[car * 16 + 14], RaceScreen.carState[car * 16 + 9]);
                            // A new jump starts with no trick points.
                            if (car == 0) {
                                RaceScreen.bonusScore = 0;
                            }
                            RaceScreen.carState[car * 16 + 3] = 2;
                            // The forward speed in the air and the kept speed are both scaled by
                            // the pitch's speedScale factor.
                            RaceScreen.carState[car * 16 + 4] = this.scaleByGradient(RaceScreen.carState[car * 16 + 6], RaceScreen.carState[car * 16 + 14]);
                            RaceScreen.carState[car * 16 + 14] = this.scaleByGradient(RaceScreen.carState[car * 16 + 6], RaceScreen.carState[car * 16 + 14]);
                            if (RaceScreen.carState[car * 16 + 6] < RaceScreen.carState[car * 16 + 13] || RaceScreen.carState[car * 16 + 6] > RaceScreen.carState[car * 16 + 13]) {}
                        }
                        // Pitch eases halfway toward the gradient each frame, rounded toward it so
                        // it arrives: 8 toward 2 goes to 4, then to 2. The player holding the
                        // raise keys stops this.
                        if (car != 0 || (BaseCanvas.keyState & 0x2010) == 0x0) {
                            if (gradient < RaceScreen.carState[car * 16 + 6]) {
                                RaceScreen.carState[car * 16 + 6] = (RaceScreen.carState[car * 16 + 6] + gradient - 1) / 2;
                            }
                            else if (gradient > RaceScreen.carState[car * 16 + 6]) {
                                RaceScreen.carState[car * 16 + 6] = (RaceScreen.carState[car * 16 + 6] + gradient + 1) / 2;
                            }
                        }
                    }
                    // Stored for next frame's speed scaling and crest test.
                    RaceScreen.carState[car * 16 + 13] = gradient;
                }
                else {
                    // Crash pose: the height comes from slot 2 alone, and the pitch is levelled.
                    height = RaceScreen.carState[car * 16 + 2] / 100;
                    midHeight = height;
                    RaceScreen.carState[car * 16 + 6] = 0;
                }
                // Screen y values are lane minus height. Slot 12 uses the mid-bike ground, so the
                // shadow stays on the ground while the bike is in the air.
                RaceScreen.carState[car * 16 + 12] = RaceScreen.carState[car * 16 + 1] - midHeight;
                RaceScreen.carState[car * 16 + 11] = RaceScreen.carState[car * 16 + 1] - height;
                int screenX;
                // Screen x is the track distance from the camera in pixels plus a lane skew of
                // (lane - 117)/8, e.g. +5 at lane 157, folded into -32..trackLength*8.
                for (screenX = (RaceScreen.carState[car * 16 + 0] - RaceScreen.cameraX) / 100 + (RaceScreen.carState[car * 16 + 1] - 117) / 8; screenX > RaceScreen.trackLength * 8; screenX -= RaceScreen.trackLength * 8) {}
                while (screenX < -32) {
                    screenX += RaceScreen.trackLength * 8;
                }
                RaceScreen.carState[car * 16 + 10] = screenX;
                // Riding poses (below 8) follow the pitch, and a level pitch alternates 0 and 1
                // each frame. Trick and crash poses are left as they are.
                if (RaceScreen.carState[car * 16 + 7] < 8) {
                    int pose = this.getPose(RaceScreen.carState[car * 16 + 6]);
                    if (pose == 0) {
                        pose = (RaceScreen.carState[car * 16 + 7] + 1 & 0x1);
                    }
                    RaceScreen.carState[car * 16 + 7] = pose;
                }
            }
        }
    }

    /**
     * Draws the sky band with two skyline sprites and the tiled rows behind the track, all keyed
     * to skylineX1. During the countdown the first and third skyline positions are reset each
     * frame before the pan is added, and seven white lines are drawn.
     */
    void drawBackground(final Graphics graphics) {
        if (RaceScreen.gameState == 5) {
            this.skylineX1 = 230;
            this.skylineX3 = 460;
        }
        else if (RaceScreen.gameState != 7 && RaceScreen.gameState != 11 && RaceScreen.gameState == 6) {}
        // A skyline that has moved past -192 restarts at 230; skylineX3 also restarts at 230, not
        // at its starting 460.
        this.skylineX1 = (this.skylineX1 < -192) ? 230 : (this.skylineX1 + this.scrollDelta);
        this.skylineX3 = (this.skylineX3 < -192) ? 230 : (this.skylineX3 + this.scrollDelta);
        graphics.setColor(51, 153, 255);
        graphics.fillRect(0, 36, 176, 12);
        this.drawSprite(graphics, this.skylineX1, 36, RaceScreen.images[1], 0, 72, 90, 12);
        this.drawSprite(graphics, this.skylineX3, 36, RaceScreen.images[1], 90, 72, 102, 12);
        // Forty tiles 48 pixels apart, starting from skylineX1 - 230, drawn only when they overlap
        // the screen, i.e. for x from -48 to 176.
        for (int i = 0; i < 40; ++i) {
            if (i * 48 + this.skylineX1 - 230 <= 176 && i * 48 + this.skylineX1 - 230 >= -48) {
                graphics.drawImage(RaceScreen.images[0], i * 48 + this.skylineX1 - 230, 0, Graphics.TOP | Graphics.LEFT);
                this.drawSprite(graphics, i * 48 + this.skylineX1 - 230, 48, RaceScreen.images[1], 0, 0, 48, 12);
                this.drawSprite(graphics, i * 48 + this.skylineX1 - 230, 60, RaceScreen.images[1], 48, 0, 48, 12);
                this.drawSprite(graphics, i * 48 + this.skylineX1 - 230, 72, RaceScreen.images[2], 0, 0, 48, 96);
            }
        }
        graphics.setColor(255, 255, 255);
        if (RaceScreen.gameState == 5) {
            graphics.drawLine(42, 85, 56, 148);
            graphics.drawLine(42, 84, 55, 84);
            graphics.drawLine(56, 148, 70, 148);
            graphics.drawLine(49, 74, 57, 84);
            graphics.drawLine(64, 141, 72, 149);
            graphics.drawLine(48, 74, 64, 142);
            graphics.drawLine(56, 82, 72, 148);
        }
    }

    /**
     * Draws the width by height region at srcX, srcY of img at x, y by clipping to the target and
     * offsetting the whole image. The clip is reset to the full 176 by 208 screen afterwards.
     */
    private void drawSprite(final Graphics graphics, final int x, final int y, final Image img, final int srcX, final int srcY, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Tile codes name 12 by 12 cells, 16 to a row. Codes below 128 come from images[1]; e.g. code
     * 49 is column 1, row 3, drawn with the sheet shifted by 12 and 36. Codes from 128 up subtract
     * 128 and use images[5] when primary is true, else images[6].
     */
    void drawTile(final Graphics graphics, final int tile, final int x, final int y, final boolean primary) {
        graphics.setClip(x, y, 12, 12);
        if (tile < 128) {
            graphics.drawImage(RaceScreen.images[1], x - tile % 16 * 12, y - tile / 16 * 12, Graphics.TOP | Graphics.LEFT);
        }
        else if (primary) {
            graphics.drawImage(RaceScreen.images[5], x - (tile - 128) % 16 * 12, y - (tile - 128) / 16 * 12, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(RaceScreen.images[6], x - (tile - 128) % 16 * 12, y - (tile - 128) / 16 * 12, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    void renderBackground(final Graphics graphics) {
        this.drawBackground(graphics);
    }

    /**
     * Advances the track scroll, then draws the current course's scenery strip and the ground
     * rows.
     */
    void drawTrack(final Graphics graphics) {
        // Each 8 track units of camera movement steps trackPosition by one layout byte. The
        // counter runs up from -32 to 0 before wrapping, and frameIndex cycles from 0 to 15.
        while (RaceScreen.scrollAccum > 8) {
            RaceScreen.scrollAccum -= 8;
            final int tileOffset = RaceScreen.frameIndex * 12;
            byte segment;
            if (RaceScreen.trackPosition + 16 < 0) {
                segment = 0;
            }
            else {
                final int index = (RaceScreen.trackPosition + 16) % RaceScreen.trackLength;
                segment = RaceScreen.trackBytes[index];
            }
            RaceScreen.frameIndex = (RaceScreen.frameIndex + 1 & 0xF);
            if (RaceScreen.trackPosition < 0) {
                ++RaceScreen.trackPosition;
                continue;
            }
            RaceScreen.trackPosition = (RaceScreen.trackPosition + 1) % RaceScreen.trackLength;
        }
        // The scenery strip scrolls with skylineX2 while riding, paused or running out. Each
        // course has its own arrangement of pieces from images[2] at y 72, and clipping means
        // off-screen pieces draw nothing.
        if (RaceScreen.gameState == 6 || RaceScreen.gameState == 7 || RaceScreen.gameState == 11) {
            // Course index 0, shown as course 1: its group of pieces repeats at offsets 1055 and
            // 2110.
            if (RaceScreen.saveData[9] == 0) {
                this.skylineX2 += this.scrollDelta;
                this.drawSprite(graphics, this.skylineX2, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 90, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 240, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 240 + 21, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 240 + 21, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 350, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 480, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 650, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 700, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 850, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 850 + 26, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 850 + 22, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Second copy of the group, 1055 to the right.
                this.drawSprite(graphics, this.skylineX2 + 1055, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 90 + 1055, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 240 + 1055, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 240 + 21 + 1055, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 240 + 21 + 1055, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 350 + 1055, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 480 + 1055, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 650 + 1055, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 700 + 1055, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 850 + 1055, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 850 + 26 + 1055, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 850 + 22 + 1055, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Third copy of the group, at 2110.
                this.drawSprite(graphics, this.skylineX2 + 1055 + 1055, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 90 + 1055 + 1055, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 240 + 1055 + 1055, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 240 + 21 + 1055 + 1055, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 240 + 21 + 1055 + 1055, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 350 + 1055 + 1055, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 480 + 1055 + 1055, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 650 + 1055 + 1055, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 700 + 1055 + 1055, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 850 + 1055 + 1055, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 850 + 26 + 2110, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 850 + 22 + 1055 + 1055, 72, RaceScreen.images[2], 360, 0, 24, 96);
            }
            else if (RaceScreen.saveData[9] == 1) {
                // Course index 1: the group repeats at offsets 1155 and 2310.
                this.skylineX2 += this.scrollDelta;
                this.drawSprite(graphics, this.skylineX2, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 48, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 28, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 35, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 160, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 42 + 160, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 84 + 160, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 330, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 43 + 330, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 330, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 41 + 330, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 560, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 48 + 560, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 90 + 560, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 132 + 560, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 830, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 940, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 940 + 26, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 940 + 22, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Second copy of the group, at 1155.
                this.drawSprite(graphics, this.skylineX2 + 1155, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 48 + 1155, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 28 + 1155, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 35 + 1155, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 160 + 1155, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 42 + 160 + 1155, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 84 + 160 + 1155, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 330 + 1155, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 43 + 330 + 1155, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 330 + 1155, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 41 + 330 + 1155, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 560 + 1155, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 48 + 560 + 1155, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 90 + 560 + 1155, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 132 + 560 + 1155, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 830 + 1155, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 940 + 1155, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 940 + 26 + 1155, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 940 + 22 + 1155, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Third copy of the group, at 2310.
                this.drawSprite(graphics, this.skylineX2 + 2310, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 48 + 2310, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 28 + 2310, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 35 + 2310, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 160 + 2310, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 42 + 160 + 2310, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 84 + 160 + 2310, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 330 + 2310, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 43 + 330 + 2310, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 330 + 2310, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 41 + 330 + 2310, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 560 + 2310, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 48 + 560 + 2310, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 90 + 560 + 2310, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 132 + 560 + 2310, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 830 + 2310, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 940 + 2310, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 940 + 26 + 2310, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 940 + 22 + 2310, 72, RaceScreen.images[2], 360, 0, 24, 96);
            }
            else if (RaceScreen.saveData[9] == 2) {
                // Course index 2: the group repeats at offsets 1350 and 2700.
                this.skylineX2 += this.scrollDelta;
                this.drawSprite(graphics, this.skylineX2 - 60, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 42 - 60, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 84 - 60, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 126 - 60, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 240, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 312, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 354, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 410, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 482, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 524, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 720, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 768, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 810, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 858, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1050, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1092, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 1092 + 26, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 1092 + 22, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Second copy of the group, at 1350.
                this.drawSprite(graphics, this.skylineX2 - 60 + 1350, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 42 - 60 + 1350, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 84 - 60 + 1350, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 126 - 60 + 1350, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 240 + 1350, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 312 + 1350, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 354 + 1350, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 410 + 1350, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 482 + 1350, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 524 + 1350, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 720 + 1350, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 768 + 1350, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 810 + 1350, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 858 + 1350, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1050 + 1350, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1092 + 1350, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 1092 + 26 + 1350, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 1092 + 22 + 1350, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Third copy of the group, at 2700.
                this.drawSprite(graphics, this.skylineX2 - 60 + 2700, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 42 - 60 + 2700, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 84 - 60 + 2700, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 126 - 60 + 2700, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 240 + 2700, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 312 + 2700, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 354 + 2700, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 410 + 2700, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 482 + 2700, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 524 + 2700, 72, RaceScreen.images[2], 264, 0, 72, 96);
                this.drawSprite(graphics, this.skylineX2 + 720 + 2700, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 768 + 2700, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 810 + 2700, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 858 + 2700, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1050 + 2700, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1092 + 2700, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 1092 + 26 + 2700, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 1092 + 22 + 2700, 72, RaceScreen.images[2], 360, 0, 24, 96);
            }
            else if (RaceScreen.saveData[9] == 3) {
                // Course index 3: the group repeats at offsets 1400 and 2800.
                this.skylineX2 += this.scrollDelta;
                this.drawSprite(graphics, this.skylineX2 + 20, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 70, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 120, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 170, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 220, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 310, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 24 + 310, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 310, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 310, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 24 + 310, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 22 + 310, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 530, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 530 + 42, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 530 + 84, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 790, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 830, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 870, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 910, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 950, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 990, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1045, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 51 + 1045, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 48 + 1045, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 1205, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 26 + 1205, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 1205, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Second copy of the group, at 1400.
                this.drawSprite(graphics, this.skylineX2 + 20 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 70 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 170 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 220 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 310 + 1400, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 24 + 310 + 1400, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 310 + 1400, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 310 + 1400, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 24 + 310 + 1400, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 22 + 310 + 1400, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 530 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 530 + 42 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 530 + 84 + 1400, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 790 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 830 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 870 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 910 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 950 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 990 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1045 + 1400, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 51 + 1045 + 1400, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 48 + 1045 + 1400, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 1205 + 1400, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 26 + 1205 + 1400, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 1205 + 1400, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Third copy of the group, at 2800.
                this.drawSprite(graphics, this.skylineX2 + 20 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 70 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 170 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 220 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 310 + 2800, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 24 + 310 + 2800, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 310 + 2800, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 310 + 2800, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 24 + 310 + 2800, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 22 + 310 + 2800, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 530 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 530 + 42 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 530 + 84 + 2800, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 790 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 830 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 870 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 910 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 950 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 990 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1045 + 2800, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 51 + 1045 + 2800, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 48 + 1045 + 2800, 72, RaceScreen.images[2], 336, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 1205 + 2800, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 26 + 1205 + 2800, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 1205 + 2800, 72, RaceScreen.images[2], 360, 0, 24, 96);
            }
            else if (RaceScreen.saveData[9] == 4) {
                // Course index 4: the group repeats at offsets 1440 and 2880.
                this.skylineX2 += this.scrollDelta;
                this.drawSprite(graphics, this.skylineX2 + 140, 72, RaceScreen.images[2], 264, 0, 36, 96);
                this.drawSprite(graphics, this.skylineX2 + 36 + 140, 72, RaceScreen.images[2], 242, 0, 22, 96);
                this.drawSprite(graphics, this.skylineX2 + 58 + 140, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 106 + 140, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 106 + 25 + 140, 72, RaceScreen.images[2], 301, 0, 35, 96);
                this.drawSprite(graphics, this.skylineX2 + 360, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 24 + 360, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 360, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 360, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 500, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 24 + 500, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 500, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 500, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 500, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 29 + 500, 72, RaceScreen.images[2], 286, 0, 50, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 22 + 500, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 640, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 640, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 29 + 640, 72, RaceScreen.images[2], 286, 0, 50, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 22 + 640, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 830, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 878, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 926, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 1230, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 26 + 1230, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 1230, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Second copy of the group, at 1440.
                this.drawSprite(graphics, this.skylineX2 + 140 + 1440, 72, RaceScreen.images[2], 264, 0, 36, 96);
                this.drawSprite(graphics, this.skylineX2 + 36 + 140 + 1440, 72, RaceScreen.images[2], 242, 0, 22, 96);
                this.drawSprite(graphics, this.skylineX2 + 58 + 140 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 106 + 140 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 106 + 25 + 140 + 1440, 72, RaceScreen.images[2], 301, 0, 35, 96);
                this.drawSprite(graphics, this.skylineX2 + 360 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 24 + 360 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 360 + 1440, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 360 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 500 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 24 + 500 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 500 + 1440, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 500 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 500 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 29 + 500 + 1440, 72, RaceScreen.images[2], 286, 0, 50, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 22 + 500 + 1440, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 640 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 640 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 29 + 640 + 1440, 72, RaceScreen.images[2], 286, 0, 50, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 22 + 640 + 1440, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 830 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 878 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 926 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 1230 + 1440, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 26 + 1230 + 1440, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 1230 + 1440, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Third copy of the group, at 2880.
                this.drawSprite(graphics, this.skylineX2 + 140 + 2880, 72, RaceScreen.images[2], 264, 0, 36, 96);
                this.drawSprite(graphics, this.skylineX2 + 36 + 140 + 2880, 72, RaceScreen.images[2], 242, 0, 22, 96);
                this.drawSprite(graphics, this.skylineX2 + 58 + 140 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 106 + 140 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 106 + 25 + 140 + 2880, 72, RaceScreen.images[2], 301, 0, 35, 96);
                this.drawSprite(graphics, this.skylineX2 + 360 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 24 + 360 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 360 + 2880, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 360 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 500 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 24 + 500 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 500 + 2880, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 500 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 500 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 29 + 500 + 2880, 72, RaceScreen.images[2], 286, 0, 50, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 22 + 500 + 2880, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 72 + 640 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 640 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 29 + 640 + 2880, 72, RaceScreen.images[2], 286, 0, 50, 96);
                this.drawSprite(graphics, this.skylineX2 + 120 + 22 + 640 + 2880, 72, RaceScreen.images[2], 360, 0, 24, 96);
                this.drawSprite(graphics, this.skylineX2 + 830 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 878 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 926 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 1230 + 2880, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 26 + 1230 + 2880, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 1230 + 2880, 72, RaceScreen.images[2], 360, 0, 24, 96);
            }
            else if (RaceScreen.saveData[9] == 5) {
                // Course index 5: the group repeats at offsets 1730 and 3460.
                this.skylineX2 += this.scrollDelta;
                this.drawSprite(graphics, this.skylineX2 - 80, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 40, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 110, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 230, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 680, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 42, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 84, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 126, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 168, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 210, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1070, 72, RaceScreen.images[2], 264, 0, 36, 96);
                this.drawSprite(graphics, this.skylineX2 + 36 + 1070, 72, RaceScreen.images[2], 242, 0, 22, 96);
                this.drawSprite(graphics, this.skylineX2 + 58 + 1070, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 106 + 1070, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 1090, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 1150, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 48 + 1150, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 96 + 1150, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 96 + 25 + 1150, 72, RaceScreen.images[2], 301, 0, 35, 96);
                this.drawSprite(graphics, this.skylineX2 + 1520, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 26 + 1520, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 1520, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Second copy of the group, at 1730.
                this.drawSprite(graphics, this.skylineX2 - 80 + 1730, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 40 + 1730, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 110 + 1730, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 230 + 1730, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 1730, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 1730, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 42 + 1730, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 84 + 1730, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 126 + 1730, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 168 + 1730, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 210 + 1730, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1070 + 1730, 72, RaceScreen.images[2], 264, 0, 36, 96);
                this.drawSprite(graphics, this.skylineX2 + 36 + 1070 + 1730, 72, RaceScreen.images[2], 242, 0, 22, 96);
                this.drawSprite(graphics, this.skylineX2 + 58 + 1070 + 1730, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 106 + 1070 + 1730, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 1090 + 1730, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 1150 + 1730, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 48 + 1150 + 1730, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 96 + 1150 + 1730, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 96 + 25 + 1150 + 1730, 72, RaceScreen.images[2], 301, 0, 35, 96);
                this.drawSprite(graphics, this.skylineX2 + 1520 + 1730, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 26 + 1520 + 1730, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 1520 + 1730, 72, RaceScreen.images[2], 360, 0, 24, 96);
                // Third copy of the group, at 3460.
                this.drawSprite(graphics, this.skylineX2 - 80 + 3460, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 40 + 3460, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 110 + 3460, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 230 + 3460, 72, RaceScreen.images[2], 128, 0, 64, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 3460, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 3460, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 42 + 3460, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 84 + 3460, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 126 + 3460, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 168 + 3460, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 680 + 48 + 210 + 3460, 72, RaceScreen.images[2], 54, 0, 42, 96);
                this.drawSprite(graphics, this.skylineX2 + 1070 + 3460, 72, RaceScreen.images[2], 264, 0, 36, 96);
                this.drawSprite(graphics, this.skylineX2 + 36 + 1070 + 3460, 72, RaceScreen.images[2], 242, 0, 22, 96);
                this.drawSprite(graphics, this.skylineX2 + 58 + 1070 + 3460, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 106 + 1070 + 3460, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 1090 + 3460, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 1150 + 3460, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 48 + 1150 + 3460, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 96 + 1150 + 3460, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 136 + 96 + 25 + 1150 + 3460, 72, RaceScreen.images[2], 301, 0, 35, 96);
                this.drawSprite(graphics, this.skylineX2 + 1520 + 3460, 72, RaceScreen.images[2], 216, 0, 48, 96);
                this.drawSprite(graphics, this.skylineX2 + 26 + 1520 + 3460, 72, RaceScreen.images[2], 223, 0, 41, 96);
                this.drawSprite(graphics, this.skylineX2 + 22 + 1520 + 3460, 72, RaceScreen.images[2], 360, 0, 24, 96);
            }
        }
        // The ground rows along the bottom use the same tiling as the sky rows and are drawn last,
        // so they cover the strip.
        for (int i = 0; i < 40; ++i) {
            if (i * 48 + this.skylineX1 - 230 <= 176 && i * 48 + this.skylineX1 - 230 >= -48) {
                this.drawSprite(graphics, i * 48 + this.skylineX1 - 230, 168, RaceScreen.images[1], 96, 0, 48, 12);
                this.drawSprite(graphics, i * 48 + this.skylineX1 - 230, 180, RaceScreen.images[1], 144, 0, 48, 12);
            }
        }
    }

    /**
     * Draws value right-aligned at x, one digit tile every 8 pixels moving left. The do-while
     * draws a single 0 for zero.
     */
    void drawNumber(final Graphics graphics, int x, final int y, final int value) {
        int remaining = value;
        do {
            this.drawTile(graphics, remaining % 10 + 48, x, y, true);
            x -= 8;
            remaining /= 10;
        } while (remaining > 0);
    }

    /**
     * Each character's code is used directly as a tile code, 12 pixels apart, starting 20 to the
     * right of x.
     */
    void drawText(final Graphics graphics, final String s, final int x, final int y) {
        final int length = s.length();
        for (int i = 0; i < length; ++i) {
            this.drawTile(graphics, s.charAt(i), x + i * 12 + 20, y, true);
        }
    }

    void drawDialog(final Graphics graphics, String s) {
        boolean twoLines = false;
        String secondLine = "";
        final Font defaultFont = Font.getDefaultFont();
        int stringWidth = defaultFont.stringWidth(s);
        int height = defaultFont.getHeight();
        int boxX = 90 - stringWidth / 2;
        int boxY = 104;
        // E.g. a string 110 wide gives 130 > 120, so the box uses half the width, 55, and twice
        // the font height.
        if (stringWidth + 20 > 120) {
            stringWidth /= 2;
            height *= 2;
            boxX = 85 - stringWidth / 2;
            boxY -= 12;
            final int length = s.length();
            secondLine = s.substring(length / 2);
            s = s.substring(0, length / 2);
            twoLines = true;
        }
        graphics.setColor(8388608);
        graphics.fillRect(boxX - 10, boxY - 10, stringWidth + 20, height + 20);
        graphics.setColor(16768811);
        graphics.drawRect(boxX - 10, boxY - 10, stringWidth + 20, height + 20);
        graphics.setColor(0);
        // Four black copies offset by one pixel, then white on top, give the text an outline.
        graphics.drawString(s, 5 + boxX - 1, boxY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, 5 + boxX + 1, boxY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, 5 + boxX, boxY - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, 5 + boxX, boxY + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(s, 5 + boxX, boxY, Graphics.TOP | Graphics.LEFT);
        if (twoLines) {
            graphics.setColor(0);
            graphics.drawString(secondLine, 5 + boxX - 1, boxY + 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(secondLine, 5 + boxX + 1, boxY + 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(secondLine, 5 + boxX, boxY + 20 - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(secondLine, 5 + boxX, boxY + 20 + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString(secondLine, 5 + boxX, boxY + 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * One frame of logic: polls a key, advances frameCounter unless paused, runs the handler for
     * gameState, and then services the MusicPlayer path. Each state reads the polled key code and
     * moves gameState on.
     */
    @Override
    public void update() {
        int action = -1;
        if (RaceScreen.flagA) {
            RaceScreen.flagA = false;
        }
        final int key = this.pollKey();
        if (RaceScreen.gameState != 7) {
            ++RaceScreen.frameCounter;
        }
        switch (RaceScreen.gameState) {
            // Boot delay: init set countdown to 5, so the title is set up on the fifth update.
            case 0: {
                RaceScreen.raceActive = false;
                this.loadingScreen = false;
                if (--RaceScreen.countdown == 0) {
                    RaceScreen.gameState = 2;
                }
                break;
            }
            case 1:
            case 14: {
                // The help page handles its own keys; 13 or 19 return to the state the menu was
                // opened from.
                if (RaceScreen.helpScreen.handleAction(key)) {
                    RaceScreen.needsRedraw = true;
                }
                switch (key) {
                    case 13:
                    case 19: {
                        RaceScreen.gameState = RaceScreen.menu.getReturnState();
                        RaceScreen.menuCursor = 0;
                        RaceScreen.needsRedraw = true;
                        this.setSoftKeys(4, 7);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Title setup: clears the screen, loads the title picture, and requests the title
                // music by both paths. There is no break, so the same update continues into the
                // title handling of state 3.
                RaceScreen.clearScreen = true;
                RaceScreen.repaintAll = true;
                RaceScreen.raceActive = false;
                this.loadTitleImage();
                this.setSoftKeys(0, 8);
                RaceScreen.needsRedraw = true;
                this.musicRequest = 0;
                RaceScreen.menuCursor = 0;
                RaceScreen.gameState = 3;
                this.playMusic(0, 1);
            }
            case 3: {
                RaceScreen.raceActive = false;
                switch (key) {
                    case 6:
                    case 13:
                    case 18: {
                        // 6, 13 or 18 open the title menu with the title state saved as its return
                        // state. While the quit dialog is open, the same keys end the application.
                        if (!RaceScreen.exitPending) {
                            RaceScreen.menu.setColors(16776491, 12846341, 16777215, 16777215, 8421504, 0);
                            RaceScreen.menu.setItems("- \u83dc\u5355 -", RaceScreen.menuLabels, RaceScreen.titleMenuItems);
                            RaceScreen.menu.setReturnState(RaceScreen.gameState);
                            RaceScreen.gameState = 16;
                            RaceScreen.needsRedraw = true;
                            this.setSoftKeys(4, 7);
                            this.stopPlayback();
                            break;
                        }
                        this.stopPlayback();
                        // After asking the midlet to quit, this thread sleeps 400 seconds, so it
                        // processes no further frame.
                        this.midlet.quit();
                        try {
                            Thread.sleep(400000L);
                            break;
                        }
                        catch (Exception ex) {
                            break;
                        }
                    }
                    // 19 opens the quit dialog, or closes it if it is already open.
                    case 19: {
                        if (!RaceScreen.exitPending) {
                            RaceScreen.exitPending = true;
                            RaceScreen.needsRedraw = true;
                            this.setSoftKeys(6, 10);
                            break;
                        }
                        RaceScreen.exitPending = false;
                        RaceScreen.needsRedraw = true;
                        this.setSoftKeys(0, 8);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 4: {
                // Race setup for course saveData[9] with the saved bike and style.
                RaceScreen.raceActive = true;
                this.resetScreen();
                this.loadBackgroundImage();
                int trackLength = 0;
                final int trackStart = RaceScreen.trackOffsets[RaceScreen.saveData[9]];
                // Copies layout bytes up to the first negative byte; the rest of the first 511
                // slots are zeroed, and trackLength is the count copied.
                for (int i = 0; i < 511; ++i) {
                    if (RaceScreen.trackData[trackStart + trackLength] < 0) {
                        RaceScreen.trackBytes[i] = 0;
                    }
                    else {
                        RaceScreen.trackBytes[i] = RaceScreen.trackData[trackStart + trackLength];
                        ++trackLength;
                    }
                }
                RaceScreen.trackLength = trackLength;
                for (int lap = 0; lap <= 3; ++lap) {
                    RaceScreen.lapTimes[lap] = 0;
                }
                RaceScreen.newRecord = false;
                RaceScreen.finishPlace = 0;
                RaceScreen.finishers = 0;
                RaceScreen.elapsedTicks = 0;
                RaceScreen.lapIndex = 0;
                // The grid row is rider ^ ((rider << shift) & 4), with shift 1 or 2 at random.
                // Both give each rider its own row from 0 to 7, and so a lane from 145 down to 96
                // in steps of 7; with shift 1, riders 0 to 7 take rows 0, 1, 6, 7, 4, 5, 2, 3.
                final int shift = this.randomInt(2) + 1;
                for (int rider = 0; rider < 8; ++rider) {
                    final int row = rider ^ rider << shift & 0x4;
                    RaceScreen.carState[rider * 16 + 3] = 0;
                    // Every rider starts 228 units behind the line in the waiting state 0, with no
                    // speed, height or pitch.
                    RaceScreen.carState[rider * 16 + 0] = -22800;
                    RaceScreen.carState[rider * 16 + 1] = 145 - row * 7;
                    RaceScreen.carState[rider * 16 + 2] = 0;
                    RaceScreen.carState[rider * 16 + 14] = 0;
                    RaceScreen.carState[rider * 16 + 4] = 0;
                    RaceScreen.carState[rider * 16 + 5] = 0;
                    RaceScreen.carState[rider * 16 + 6] = 0;
                    RaceScreen.carState[rider * 16 + 7] = 0;
                    RaceScreen.carState[rider * 16 + 8] = 0;
                    RaceScreen.carState[rider * 16 + 9] = 0;
                    RaceScreen.carState[rider * 16 + 10] = 240;
                    RaceScreen.carState[rider * 16 + 13] = 0;
                }
                // The bike offset into bikeTable is style*16 + bike*4, four ints per bike. Style
                // 1, bike 2 gives 24, which reads 145, 907, 98, 8500.
                RaceScreen.carState[9] = RaceScreen.saveData[6] << 4 | RaceScreen.saveData[5] << 2;
                RaceScreen.needsRedraw = true;
                RaceScreen.cameraOffset = 0;
                // The camera starts 28 units behind the riders, the same lead it keeps while
                // riding.
                RaceScreen.cameraX = -25600;
                RaceScreen.scrollAccum = 0;
                RaceScreen.roadPhase = 0;
                RaceScreen.scrollPhase = 0;
                RaceScreen.scrollPhaseB = 0;
                this.skylineX2 = 420;
                this.scrollDelta = 0;
                this.lastScrollPhase = 0;
                this.prevScrollDelta = 0;
                RaceScreen.frameIndex = 0;
                // Track drawing starts 32 bytes before the layout, the lead-in of trackPosition.
                RaceScreen.trackPosition = -32;
                RaceScreen.roadOffset = 0;
                RaceScreen.lightPhase = 16;
                // One simulation step places every rider on screen before the first race frame is
                // drawn.
                this.updateCars(key);
                this.playMusic(1, -1);
                RaceScreen.gameState = 5;
                // 35 frames of countdown; the race starts when it reaches 0.
                RaceScreen.countdown = 35;
                RaceScreen.bonusTimer = 0;
                RaceScreen.lastBonus = 0;
                RaceScreen.bonusScore = 0;
                System.gc();
                break;
            }
            case 5: {
                RaceScreen.raceActive = true;
                this.inCountdown = true;
                this.inRunOut = false;
                this.musicRequest = 1;
                // At 0 every rider starts riding, and the player keeps any speed given by a key
                // held at the start.
                if (RaceScreen.countdown == 0) {
                    for (int rider = 0; rider < 8; ++rider) {
                        RaceScreen.carState[rider * 16 + 3] = 1;
                    }
                    this.startFlag = true;
                    RaceScreen.gameState = 6;
                    this.setSoftKeys(1, 9);
                    RaceScreen.needsRedraw = true;
                }
                else {
                    this.setSoftKeys(-1, -1);
                }
                // Decremented after the test, so the riding state begins with countdown at -1 and
                // the lap time display off.
                --RaceScreen.countdown;
                if (RaceScreen.countdown % 10 == 0 && RaceScreen.countdown != 0 && RaceScreen.countdown <= 30) {}
                this.updateCars(key);
                break;
            }
            case 6: {
                RaceScreen.raceActive = true;
                this.inCountdown = false;
                this.inRunOut = false;
                this.musicRequest = 1;
                if (this.startFlag) {
                    this.startFlag = false;
                }
                // 18 opens the in-race menu and 19 pauses; the simulation still runs for this
                // frame either way.
                if (key == 18) {
                    RaceScreen.menu.setReturnState(RaceScreen.gameState);
                    RaceScreen.gameState = 16;
                    RaceScreen.menu.setItems("- \u83dc\u5355 -", RaceScreen.menuLabels, RaceScreen.raceMenuItems);
                    RaceScreen.needsRedraw = true;
                    RaceScreen.repaintAll = true;
                    this.stopPlayback();
                    this.setSoftKeys(4, 7);
                }
                else if (key == 19) {
                    this.stopPlayback();
                    this.idleTicks = 0;
                    RaceScreen.gameState = 7;
                    RaceScreen.needsRedraw = true;
                    this.setSoftKeys(5, -1);
                }
                if (RaceScreen.countdown > 0) {
                    --RaceScreen.countdown;
                }
                RaceScreen.elapsedTicks += 10;
                this.updateCars(key);
                // The camera follows the player 28 units behind.
                RaceScreen.cameraX = RaceScreen.carState[0] - 2800;
                RaceScreen.cameraOffset = (RaceScreen.cameraX + 25600) / 2;
                // scrollAccum takes the change in scrollPhase, and a negative result means a wrap
                // past 127, fixed by adding 128. E.g. a phase going from 125 to 3 gives -122 + 128
                // = 6 units moved.
                RaceScreen.scrollAccum -= RaceScreen.scrollPhase;
                RaceScreen.scrollPhase = (RaceScreen.cameraX / 100 & 0x7F);
                RaceScreen.scrollAccum += RaceScreen.scrollPhase;
                if (RaceScreen.scrollAccum < 0) {
                    RaceScreen.scrollAccum += 128;
                }
                RaceScreen.roadPhase -= RaceScreen.scrollPhaseB;
                RaceScreen.scrollPhaseB = (RaceScreen.cameraOffset / 100 & 0x7F);
                RaceScreen.roadPhase += RaceScreen.scrollPhaseB;
                if (RaceScreen.roadPhase < 0) {
                    RaceScreen.roadPhase += 128;
                }
                // A lap ends when the player reaches trackLength*8 units per lap, less 28.
                if (RaceScreen.carState[0] / 100 >= RaceScreen.trackLength * (RaceScreen.lapIndex + 1) * 8 - 28) {
                    // overshoot is how far past that point the player is, in hundredths of units.
                    // Dividing it by 160 turns it into clock ticks taken off the lap time, e.g. an
                    // overshoot of 800 takes 5 off.
                    final int overshoot = RaceScreen.carState[0] - RaceScreen.trackLength * (RaceScreen.lapIndex + 1) * 800 + 2800;
                    RaceScreen.lapTimes[RaceScreen.lapIndex] = RaceScreen.elapsedTicks - overshoot / 160;
                    ++RaceScreen.lapIndex;
                    RaceScreen.countdown = 10;
                    // After the third lap the player's place is finishers+1, counting rivals
                    // already finished. It is stored in finishPlace, and the state moves to the
                    // 50-frame run-out.
                    if (RaceScreen.lapIndex == 3) {
                        ++RaceScreen.finishers;
                        RaceScreen.finishPlace = RaceScreen.finishers;
                        this.stopPlayback();
                        this.musicRequest = 2;
                        this.playMusic(2, 1);
                        RaceScreen.countdown = 50;
                        RaceScreen.gameState = 11;
                        this.resetScreen();
                    }
                }
                // Rivals finish after three laps. Setting slot 8 to -1 marks them done, so each is
                // counted once.
                for (int rider = 1; rider < 8; ++rider) {
                    if (RaceScreen.carState[rider * 16 + 8] >= 0 && RaceScreen.carState[rider * 16 + 0] / 100 >= RaceScreen.trackLength * 3 * 8 - 28) {
                        RaceScreen.carState[rider * 16 + 8] = -1;
                        ++RaceScreen.finishers;
                        // This case sees state 11 only on the frame the player crossed. A rival
                        // crossing in that same frame pushes the player down a place only when its
                        // backed-off time is earlier.
                        if (RaceScreen.gameState == 11) {
                            final int overshoot = RaceScreen.carState[rider * 16 + 0] - RaceScreen.trackLength * 3 * 800 + 2800;
                            if (RaceScreen.lapTimes[2] > RaceScreen.elapsedTicks - overshoot / 160) {
                                ++RaceScreen.finishPlace;
                            }
                        }
                    }
                }
                break;
            }
            case 7: {
                switch (key) {
                    case 6:
                    case 13:
                    case 18: {
                        // Resume: back to the countdown, to the riding state with the race music
                        // restarted, or to the run-out, as the flags say.
                        if (!this.inCountdown) {
                            this.playMusic(1, -1);
                            RaceScreen.gameState = 6;
                        }
                        else {
                            RaceScreen.gameState = 5;
                        }
                        if (this.inRunOut) {
                            RaceScreen.gameState = 11;
                        }
                        RaceScreen.needsRedraw = true;
                        this.setSoftKeys(1, 9);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 8: {
                RaceScreen.raceActive = false;
                // Course choice: 5/14 and 7/15 step the course within 0 to 5, 6/13/18 go on to
                // bike choice, and 19 returns to where the menu was opened.
                switch (key) {
                    case 5:
                    case 14: {
                        if (RaceScreen.saveData[9] > 0) {
                            --RaceScreen.saveData[9];
                            RaceScreen.needsRedraw = true;
                        }
                        break;
                    }
                    case 6:
                    case 13:
                    case 18: {
                        RaceScreen.gameState = 10;
                        RaceScreen.needsRedraw = true;
                        RaceScreen.repaintAll = true;
                        break;
                    }
                    case 7:
                    case 15: {
                        if (RaceScreen.saveData[9] < 5) {
                            ++RaceScreen.saveData[9];
                            RaceScreen.needsRedraw = true;
                        }
                        break;
                    }
                    case 19: {
                        RaceScreen.gameState = RaceScreen.menu.getReturnState();
                        RaceScreen.needsRedraw = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 9: {
                RaceScreen.raceActive = false;
                switch (key) {
                    case 3:
                    case 16: {
                        // Adding 4 modulo 5 steps back one place without going negative, e.g. 0
                        // becomes 4.
                        RaceScreen.saveData[8] = (byte)((RaceScreen.saveData[8] + 4) % 5);
                        break;
                    }
                    case 5:
                    case 14: {
                        RaceScreen.saveData[6] = (byte)((RaceScreen.saveData[6] + 2) % 3);
                        break;
                    }
                    case 6:
                    case 13:
                    case 18: {
                        RaceScreen.gameState = 10;
                        RaceScreen.needsRedraw = true;
                        break;
                    }
                    case 7:
                    case 15: {
                        RaceScreen.saveData[6] = (byte)((RaceScreen.saveData[6] + 1) % 3);
                        break;
                    }
                    case 9:
                    case 17: {
                        RaceScreen.saveData[8] = (byte)((RaceScreen.saveData[8] + 1) % 5);
                        break;
                    }
                    case 19: {
                        RaceScreen.needsRedraw = true;
                        RaceScreen.gameState = 8;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 10: {
                RaceScreen.raceActive = false;
                // Bike choice: 3/16 and 9/17 cycle the style through 0 to 2, 5/14 and 7/15 cycle
                // the bike through 0 to 3, and 6/13/18 start the race in state 4. The choices are
                // held in saveData and written out with the next save.
                switch (key) {
                    case 3:
                    case 16: {
                        RaceScreen.saveData[6] = (byte)((RaceScreen.saveData[6] + 2) % 3);
                        RaceScreen.needsRedraw = true;
                        break;
                    }
                    case 5:
                    case 14: {
                        // Masking with 3 wraps 0 - 1 round to 3.
                        RaceScreen.saveData[5] = (byte)(RaceScreen.saveData[5] - 1 & 0x3);
                        RaceScreen.needsRedraw = true;
                        break;
                    }
                    case 6:
                    case 13:
                    case 18: {
                        for (int slot = 1; slot < 5; ++slot) {
                            int choice;
                            if (slot != RaceScreen.saveData[7]) {
                                choice = slot;
                            }
                            else {
                                choice = 0;
                            }
                            if (slot != RaceScreen.saveData[8]) {
                                choice = slot;
                            }
                            else {
                                choice = 0;
                            }
                        }
                        RaceScreen.gameState = 4;
                        break;
                    }
                    case 7:
                    case 15: {
                        RaceScreen.saveData[5] = (byte)(RaceScreen.saveData[5] + 1 & 0x3);
                        RaceScreen.needsRedraw = true;
                        break;
                    }
                    case 9:
                    case 17: {
                        RaceScreen.saveData[6] = (byte)((RaceScreen.saveData[6] + 1) % 3);
                        RaceScreen.needsRedraw = true;
                        break;
                    }
                    case 19: {
                        RaceScreen.needsRedraw = true;
                        RaceScreen.gameState = 8;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 11: {
                // Run-out: the simulation runs 50 more frames with the clock still going, and then
                // the run is scored and stored.
                this.inRunOut = true;
                RaceScreen.raceActive = true;
                RaceScreen.elapsedTicks += 10;
                this.updateCars(key);
                if (--RaceScreen.countdown == 0) {
                    // The course's 20-byte record holds three lap times at 0 to 8, trick points at
                    // 12 and place at 16. Its score is place points plus the time bonus on the
                    // total plus trick points.
                    final int recordOffset = 10 + RaceScreen.saveData[9] * 20;
                    final int recordTime = this.readInt(recordOffset + 8);
                    final int recordScore = this.getPlacePoints(this.readInt(recordOffset + 12 + 4)) + this.getTimeBonus(recordTime) + this.readInt(recordOffset + 12);
                    // A stored total of 0 means there is no record yet. Otherwise the run must
                    // score strictly more to replace it, so a tie keeps the old record.
                    if (recordTime == 0 || recordScore < this.getPlacePoints(RaceScreen.finishPlace) + this.getTimeBonus(RaceScreen.lapTimes[2]) + RaceScreen.lapTimes[3]) {
                        for (int lap = 0; lap <= 3; ++lap) {
                            this.writeInt(recordOffset + lap * 4, RaceScreen.lapTimes[lap]);
                        }
                        this.writeInt(recordOffset + 12 + 4, RaceScreen.finishPlace);
                        RaceScreen.newRecord = true;
                    }
                    // Saved every time, so changed settings are stored even without a new record.
                    this.saveRecord();
                    this.setSoftKeys(3, 2);
                    RaceScreen.needsRedraw = true;
                    RaceScreen.gameState = 12;
                    RaceScreen.repaintAll = true;
                }
                break;
            }
            case 12: {
                RaceScreen.raceActive = false;
                // Results: 6, 13 or 19 return to the title, and 18 starts the same course again.
                switch (key) {
                    case 6:
                    case 13:
                    case 19: {
                        RaceScreen.gameState = 2;
                        break;
                    }
                    case 18: {
                        RaceScreen.gameState = 4;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 16: {
                // Dialogs come first. With the quit dialog open, 18 quits and 19 closes it; with
                // the clear question open, 18 wipes every course record from byte 10 on, keeping
                // the settings in bytes 0 to 9, and saves.
                if (RaceScreen.exitPending) {
                    if (key == 18) {
                        this.stopPlayback();
                        this.midlet.quit();
                        try {
                            Thread.sleep(400000L);
                        }
                        catch (Exception ex) {}
                    }
                    else if (key == 19) {
                        RaceScreen.exitPending = false;
                        RaceScreen.needsRedraw = true;
                        this.setSoftKeys(4, 7);
                    }
                }
                else if (RaceScreen.confirmMode == 2) {
                    if (key == 18) {
                        for (int i = 10; i < 132; ++i) {
                            RaceScreen.saveData[i] = 0;
                        }
                        this.saveRecord();
                        RaceScreen.confirmMode = 0;
                        RaceScreen.needsRedraw = true;
                        this.setSoftKeys(4, 7);
                    }
                    else if (key == 19) {
                        RaceScreen.confirmMode = 0;
                        RaceScreen.needsRedraw = true;
                        this.setSoftKeys(4, 7);
                    }
                }
                else {
                    // Otherwise the menu takes the key and reports a selected item id, or -1.
                    action = RaceScreen.menu.handleKey(key);
                }
                switch (action) {
                    // Item 0: course choice, which returns to this menu on 19.
                    case 0: {
                        RaceScreen.menu.setReturnState(RaceScreen.gameState);
                        RaceScreen.gameState = 8;
                        this.setSoftKeys(4, 7);
                        this.stopPlayback();
                        break;
                    }
                    case 1: {
                        // Item 1: resume by way of the pause state.
                        this.idleTicks = 0;
                        RaceScreen.gameState = 7;
                        this.setSoftKeys(5, -1);
                        break;
                    }
                    // Item 2: a new race on the current settings.
                    case 2: {
                        RaceScreen.gameState = 4;
                        break;
                    }
                    // Item 4: help, which returns to this menu when closed.
                    case 4: {
                        RaceScreen.menu.setReturnState(RaceScreen.gameState);
                        RaceScreen.helpScreen.resetScroll();
                        RaceScreen.gameState = 14;
                        this.setSoftKeys(-1, 7);
                        break;
                    }
                    case 5: {
                        RaceScreen.gameState = 2;
                        this.setSoftKeys(0, 8);
                        break;
                    }
                    case 6: {
                        if (!RaceScreen.exitPending) {
                            RaceScreen.exitPending = true;
                            this.setSoftKeys(6, 10);
                        }
                        break;
                    }
                    // Items 7 and 8 flip the sound flag and swap the toggle label. Its row in the
                    // open menu is 2 when the menu came from riding (state 6) and 1 when it came
                    // from the title, as in raceMenuItems and titleMenuItems.
                    case 7: {
                        if (RaceScreen.menu.peekReturnState(0) == 6) {
                            RaceScreen.menu.setItem(2, 8);
                        }
                        else {
                            RaceScreen.menu.setItem(1, 8);
                        }
                        RaceScreen.raceMenuItems[2] = 8;
                        RaceScreen.titleMenuItems[1] = 8;
                        RaceScreen.saveData[2] ^= 0x1;
                        this.saveRecord();
                        break;
                    }
                    case 8: {
                        if (RaceScreen.menu.peekReturnState(0) == 6) {
                            RaceScreen.menu.setItem(2, 7);
                        }
                        else {
                            RaceScreen.menu.setItem(1, 7);
                        }
                        RaceScreen.raceMenuItems[2] = 7;
                        RaceScreen.titleMenuItems[1] = 7;
                        RaceScreen.saveData[2] ^= 0x1;
                        this.saveRecord();
                        break;
                    }
                    // Item 9 opens the clear-records question.
                    case 9: {
                        RaceScreen.confirmMode = 2;
                        this.setSoftKeys(6, 10);
                        break;
                    }
                    // 99 closes the menu. A title return goes through state 2 to redraw the title
                    // and restart its music, and a riding return goes to the pause state rather
                    // than straight into the race.
                    case 99: {
                        switch (RaceScreen.menu.peekReturnState(0)) {
                            case 3: {
                                RaceScreen.menu.replaceReturnState(0, 2);
                                this.setSoftKeys(0, 8);
                                break;
                            }
                            case 6: {
                                RaceScreen.menu.replaceReturnState(0, 7);
                                this.setSoftKeys(5, -1);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        RaceScreen.gameState = RaceScreen.menu.getReturnState();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Any menu result repaints the screen.
                if (action != -1) {
                    RaceScreen.needsRedraw = true;
                }
                break;
            }
            case 999: {
                switch (key) {
                    case 6:
                    case 13: {
                        RaceScreen.gameState = 3;
                        // Resume prompt after the title was hidden; when sound is on, the title
                        // music restarts on both paths.
                        if (RaceScreen.saveData[2] == 0) {
                            this.musicCtrl.load("/sound/title.mid");
                            MusicPlayer.play(1);
                            this.playMusic(0, 1);
                        }
                        RaceScreen.needsRedraw = true;
                        // The soft keys shown before hiding are put back.
                        this.setSoftKeys(BaseCanvas.leftCmdIndex, BaseCanvas.rightCmdIndex);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 1000: {
                switch (key) {
                    case 6:
                    case 13: {
                        RaceScreen.needsRedraw = true;
                        this.setSoftKeys(BaseCanvas.leftCmdIndex, BaseCanvas.rightCmdIndex);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 1001: {
                switch (key) {
                    case 6:
                    case 13: {
                        // Back to the countdown or the riding state.
                        if (!this.inCountdown) {
                            RaceScreen.gameState = 6;
                        }
                        else {
                            RaceScreen.gameState = 5;
                        }
                        RaceScreen.needsRedraw = true;
                        this.setSoftKeys(BaseCanvas.leftCmdIndex, BaseCanvas.rightCmdIndex);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 1002: {
                switch (key) {
                    case 6:
                    case 13: {
                        RaceScreen.gameState = 11;
                        RaceScreen.needsRedraw = true;
                        this.setSoftKeys(BaseCanvas.leftCmdIndex, BaseCanvas.rightCmdIndex);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // MusicPlayer path: when sound is on and nothing is playing, it starts the requested
        // track. Requests 0 and 2 are cleared once started, so they play once, while request 1
        // stays, so the race music restarts whenever it ends. With sound off, anything playing is
        // stopped.
        if (RaceScreen.saveData[2] == 0) {
            if (!MusicPlayer.isPlaying()) {
                if (this.musicRequest == 0) {
                    this.musicCtrl.load("/sound/title.mid");
                    MusicPlayer.play(1);
                    this.musicRequest = -1;
                }
                else if (this.musicRequest == 1) {
                    this.musicCtrl.load("/sound/electricity.mid");
                    MusicPlayer.play(-1);
                }
                else if (this.musicRequest == 2) {
                    this.musicCtrl.load("/sound/J_GOAL.mid");
                    MusicPlayer.play(1);
                    this.musicRequest = -1;
                }
            }
        }
        else if (MusicPlayer.isPlaying()) {
            MusicPlayer.stop();
        }
    }

    /**
     * Masking the sign bit makes nextInt non-negative before the modulo, so the result runs from 0
     * to bound - 1; e.g. bound 2 gives 0 or 1.
     */
    int randomInt(final int bound) {
        return (RaceScreen.random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Draws the loading frame with loadProgress out of 14 steps.
     */
    void drawProgress(final Graphics graphics) {
        SplashRenderer.drawFrame(graphics, RaceScreen.loadProgress, 14, 120, 126);
    }

    void drawIntro(final Graphics graphics) {
        SplashRenderer.drawSplash(graphics);
    }

    /**
     * One loading step: counts progress, waits 50 ms and repaints synchronously, so the bar shows
     * the new value.
     */
    void waitFrame() {
        ++RaceScreen.loadProgress;
        try {
            Thread.sleep(50L);
        }
        catch (Exception ex) {}
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Puts the title picture in images[0] unless it is already there. The old picture is released
     * first so two large images are not held at once, and creation is retried, with a gc between
     * attempts, until it succeeds.
     */
    void loadTitleImage() {
        if (RaceScreen.imageState != 0) {
            this.releaseImage(0);
            do {
                try {
                    RaceScreen.images[0] = Image.createImage("/title.png");
                }
                catch (Exception ex) {
                    this.releaseImage(0);
                }
            } while (RaceScreen.images[0] == null);
            RaceScreen.imageState = 0;
        }
    }

    /**
     * Same as loadTitleImage but for the race background, used at race setup.
     */
    void loadBackgroundImage() {
        if (RaceScreen.imageState != 1) {
            this.releaseImage(0);
            do {
                try {
                    RaceScreen.images[0] = Image.createImage("/bg.png");
                }
                catch (Exception ex) {
                    this.releaseImage(0);
                }
            } while (RaceScreen.images[0] == null);
            RaceScreen.imageState = 1;
        }
    }

    /**
     * Frees an image slot and marks the contents of images[0] unknown, so the next loader call
     * reloads.
     */
    void releaseImage(final int index) {
        RaceScreen.images[index] = null;
        System.gc();
        RaceScreen.imageState = -1;
    }

    /**
     * Shows the splash for 2.8 seconds, then the loading bar while trackData and the six fixed
     * images are read. Any failure ends the loading quietly and leaves the rest null.
     */
    void loadResources() {
        final byte[] buffer = new byte[2200];
        final String[] resourcePaths = { "/g.jah", "/sprite1.png", "/field.png", "/pecott1.png", "/pecott2.png", "/bikeall1.png", "/bikeall2.png" };
        this.splashShown = true;
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(2800L);
        }
        catch (Exception ex) {}
        this.splashShown = false;
        this.loadingScreen = true;
        RaceScreen.loadProgress = 0;
        this.repaint();
        this.serviceRepaints();
        try {
            // trackData comes from readBlock, given a 2200-byte buffer.
            RaceScreen.trackData = this.readBlock(this.getClass().getResourceAsStream(resourcePaths[0]), buffer);
            this.waitFrame();
            for (int i = 1; i < 7; ++i) {
                RaceScreen.images[i] = Image.createImage(resourcePaths[i]);
                this.waitFrame();
            }
        }
        catch (Exception ex2) {}
        RaceScreen.needsRedraw = true;
        RaceScreen.helpScreen = new HelpScreen("help.str", Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 176, 208, 12);
        // Seven loading steps so far plus seven more here make 14, the total drawProgress draws
        // against.
        this.waitFrame();
        for (int j = 1; j < 7; ++j) {
            this.waitFrame();
        }
        System.gc();
    }

    static {
        // Static tables and defaults, set before any instance exists.
        RaceScreen.musicPaths = new String[] { "/sound/title.mid", "/sound/electricity.mid", "/sound/J_GOAL.mid" };
        RaceScreen.menu = new MenuBox("\u969c\u788d\u6469\u6258\u8d5b", 176, 208);
        RaceScreen.menuLabels = new String[] { "\u9009\u62e9\u6e38\u620f", "\u7ee7\u7eed", "\u65b0\u6e38\u620f", "SETTINGS", "\u5e2e\u52a9", "\u9996\u9875", "\u9000\u51fa", "\u97f3\u6548  \u5f00", "\u97f3\u6548  \u5173", "\u6e05\u9664\u8bb0\u5f55" };
        // Title menu item ids; loadSave rewrites slot 1 to match the sound flag.
        RaceScreen.titleMenuItems = new int[] { 0, 7, 9, 4, 6 };
        RaceScreen.raceMenuItems = new int[] { 1, 2, 7, 4, 5, 6 };
        RaceScreen.saveData = new byte[132];
        RaceScreen.random = new Random();
        RaceScreen.gameState = 0;
        RaceScreen.unusedIndex = -1;
        RaceScreen.flagA = false;
        RaceScreen.raceActive = false;
        RaceScreen.confirmMode = 0;
        RaceScreen.exitPending = false;
        RaceScreen.blinkTimer = 0;
        RaceScreen.blinkFrame = 3;
        RaceScreen.images = new Image[7];
        bikeNames = new String[] { "\u6807\u51c6\u578b", "\u53d8\u901f\u578b", "\u7a33\u5b9a\u578b", "\u9ad8\u901f\u578b" };
        rideStyles = new String[] { "\u4eab\u53d7\u901f\u5ea6", "\u559c\u597d\u7279\u6280", "\u64cd\u7eb5\u7075\u6d3b" };
        trackOffsets = new int[] { 566, 699, 844, 1013, 1190, 1371 };
        // Eight riders of 16 ints each.
        RaceScreen.carState = new int[128];
        RaceScreen.speedScale = new int[] { 10000, 10000, 10000, 9900, 9800, 9700, 9500, 9300, 9100, 8900, 8700, 8500, 8300 };
        RaceScreen.launchFactor = new int[] { 0, 797, 1676, 3207, 4470, 5254, 6017, 6735, 7432, 8106, 8833, 9829, 10231 };
        RaceScreen.slopeThresholds = new int[] { 0, 4, 13, 22, 32, 42, 52, 64, 77, 92, 110, 143, 214, 10000 };
        RaceScreen.sortOrder = new int[8];
        // Entries in order: style 0 with bikes 0 to 3, then style 1, then style 2.
        bikeTable = new int[] { 160, 905, 95, 9000, 415, 765, 92, 8000, 148, 907, 97, 9500, 120, 930, 97, 10000, 153, 905, 95, 8500, 410, 765, 92, 7500, 145, 907, 98, 8500, 114, 930, 95, 9000, 153, 905, 96, 8800, 415, 765, 95, 7800, 145, 907, 94, 9600, 111, 930, 90, 12000 };
        RaceScreen.trackBytes = new byte[512];
        RaceScreen.lapTimes = new int[4];
        RaceScreen.backgroundX = new int[4];
        RaceScreen.imageState = -1;
        RaceScreen.unusedCounter = 0;
        RaceScreen.repaintAll = false;
    }
}
