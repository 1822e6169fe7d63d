/*
 * Runs the whole game on one full-screen canvas. A thread started by start2 loops in run once per
 * frame. Each frame it folds the key events gathered by the synchronized key callbacks into a
 * held-key bitmask, then advances a state machine keyed by the static screenState, then repaints a
 * 240x320 back buffer that paint copies to the screen centred. Map play, menus, dialogue, the
 * animated one-on-one battle and the loading screens are cases of two parallel switches, one in
 * run for logic and one in paint for drawing. Those cases share scratch fields such as y,
 * slideOffset and textLines. Resources load in small steps across frames, with menuStep counting
 * progress for the percentage bars. Settings, unlock flags and a saved map live in record stores,
 * and music plays through looping MIDI players.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas
extends FullCanvas
implements Runnable {
    /**
     * Set to the newly built canvas at the end of the constructor; run-loop code reaches the
     * battle participants through it as well as through this.
     */
    public static GameCanvas instance;
    /**
     * Key bits added by keyPressed and keyRepeated since the last frame; run moves them into
     * heldKeys and clears them while holding the canvas lock.
     */
    private int pressedKeys = 0;
    /**
     * Key bits added by keyReleased. After each fold it keeps only the keys that were both pressed
     * and released in that frame, so the next fold can drop them from heldKeys.
     */
    private int releasedKeys = 0;
    /**
     * Keys the frame logic may still react to; consumeKey tests and clears bits here, so one press
     * is acted on by at most one branch, and again only after a new press or repeat.
     */
    private int heldKeys = 0;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run skips all logic and painting and
     * just yields.
     */
    public boolean paused;
    private boolean running;
    /**
     * soundOptionOn and autoBattleOptionOn mark which options row was just toggled, so the options
     * screen draws the on/off label only for that row; moving the cursor clears both.
     */
    private boolean soundOptionOn;
    private boolean autoBattleOptionOn;
    private long lastFrameTime;
    /**
     * Selects both the logic branch in run and the drawing branch in paint. Start-up runs 11
     * (first logo), 12 (second logo), 13 (UI image loading) and then 30 (main menu); map play is
     * 0, and 1 is the battle animation.
     */
    public static byte screenState;
    /**
     * Screen that the help and options screens go back to: 30 for the main menu or 104 for the
     * in-game menu. The options screen also uses it to choose its layout.
     */
    private static byte returnState;
    /**
     * Counts unpaused frames and wraps to 0 after 10000; it is passed to battlefield.draw for map
     * animation.
     */
    private static int frameCounter = 0;
    /**
     * Shared counter whose meaning depends on the screen: a countdown for the logos, the turn
     * banner and the payment notice, and the index of the next UI image while state 13 loads.
     */
    public static int timer = 0;
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Off-screen 240x320 image that every paint case draws into; paint then blits it in one call.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private static InputStream resourceStream;
    private DataInputStream dataReader;
    /**
     * Step counter for work spread over frames: states 14 and 116 run steps 0 to 8, and state 38
     * lets loadResources raise it to 100.
     */
    public int menuStep;
    public BattleMap battlefield = new BattleMap();
    private int stageIndex;
    private Image[] startImages;
    private int x;
    /**
     * Cursor row of whichever menu is on screen; the main menu uses 0 to 5, the in-game menu 0 to
     * 4, and drawUnitInfo reads it as a unit type.
     */
    private int y;
    /**
     * slideOffset, slideX, slideDirection, shakeOffset and bobOffset are scratch values reused for
     * menu animation, per-row highlight flags and drawNumber's digit size. Any screen that reads
     * them must set them first.
     */
    private int slideOffset;
    private int slideX;
    private int slideDirection;
    private int shakeOffset;
    private int bobOffset;
    private int bobDirection;
    /**
     * attackGauge and attackFrame are reset by enterStage. attackFrame then counts frames of the
     * stage-end banner, and its low bits make the banner frame flicker.
     */
    public int attackGauge;
    public int attackFrame;
    public Unit[] units;
    /**
     * Map cell under the cursor. The camera follows it at 24 pixels per cell, and the HUD shows
     * the terrain there.
     */
    public int cursorCol;
    public int cursorRow;
    /**
     * Cell the selected unit moved from; the back key in the action menu puts the unit back there.
     * The target chooser also writes the chosen target's cell here. -1 means no pending move.
     */
    public int moveFromCol;
    public int moveFromRow;
    /**
     * When false, the map screen ignores cursor, select and cycle keys, but the confirm key still
     * stops map scrolling.
     */
    public boolean inputEnabled;
    private static Image[] cardImages = new Image[15];
    private static Image[] menuImages = new Image[8];
    private static Image[] uiImages = new Image[26];
    /**
     * Turn number shown as turnCount + 1 on the turn banner. spendableGold reads it to scale the
     * enemy budget, and addIncome pays nothing while it is 0.
     */
    public static int turnCount;
    private static byte[][] recruitClasses;
    public static byte[][] enemyRecruitTypes;
    private static byte[][] cardPositions;
    private static String[][] cardNames;
    /**
     * Index 0 is the player's gold and index 1 the enemy's, both reset to 2500 per stage. Index 2
     * caches the enemy's spendable amount, which spendableGold computes only while it holds -1.
     */
    public static int[] gold;
    /**
     * Number of rows in the unit action menu, between 1 and 3, built by prepareAction together
     * with menuFlags.
     */
    private byte menuItemCount;
    /**
     * Bit set for the action menu: 1 adds attack, 2 adds capture, 4 adds wait. Rows appear in that
     * order, so the wait row is always the last one.
     */
    private byte menuFlags;
    /**
     * Enemy units the acting unit can attack, from getEnemyTargets. The attack row is offered only
     * when this is non-null, and the target chooser indexes it by y.
     */
    private Vector selectableUnits;
    public Vector actionList;
    /**
     * Marker (kind 7) confirmed on the map; the recruit screen passes it to recruitUnit.
     */
    private Action selectedItem;
    /**
     * Attacker and defender of the battle being shown, set in loader step 3 and handed to
     * resolveAction when the scene ends.
     */
    private Unit attackerUnit;
    private Unit defenderUnit;
    /**
     * attackerHp and defenderHp start equal to the max fields (loader step 7); paint lowers each
     * by one per frame while it is above its max.
     */
    private int attackerHp;
    private int defenderHp;
    /**
     * Set by the battle paint when both exchanges have played; run's state 1 then resolves the
     * fight.
     */
    private boolean battleDone;
    private int attackerMaxHp;
    private int defenderMaxHp;
    private String[] stageStories;
    private String[] stageTitles;
    private String[] chapterNames;
    private String[][] helpTexts;
    private Font smallFont;
    /**
     * textScrollY is the y position of the first scrolling line. It falls by textScrollSpeed each
     * frame and restarts once it drops below -textScrollEnd.
     */
    private int textScrollY;
    private int textScrollEnd;
    private int textScrollSpeed;
    /**
     * Gold added by the last addIncome call (500 per owned marker); the turn banner shows it only
     * when positive.
     */
    private int income;
    /**
     * Wrapped lines for whichever text is on screen: stage story, help text, dialogue speech or
     * unit description.
     */
    private String[] textLines;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    public static boolean autoBattleEnabled;
    /**
     * Unlock flags for stages 3, 5 and 7, kept in record 4 of store "msg". State 5 sends a locked
     * stage to the payment screen (25).
     */
    private static boolean stage3Unlocked;
    private static boolean stage5Unlocked;
    private static boolean stage7Unlocked;
    private long frameDelta;
    private Image logoImage;
    private Image[] loadingBarImages;
    /**
     * True when loading was started by Continue; state 38 then restores the save and goes straight
     * to the map instead of the story.
     */
    private boolean fromContinue;
    /**
     * dialogSpeaker indexes speakerNames, and dialogIndex is the current speech within the stage's
     * dialogue.
     */
    private int dialogSpeaker;
    private int dialogIndex;
    /**
     * One row per stage. Entry i names the speaker of dialogLines[stage][i], so each stage's two
     * rows must be the same length: state 114 walks dialogIndex over this row's length and reads
     * the lines at the same index.
     */
    private int[][] dialogSpeakers;
    private String[] speakerNames;
    private String[][] dialogLines;
    /**
     * First wrapped line of the current speech on screen; the dialogue box shows this line and the
     * next, and confirm advances by two.
     */
    private int dialogLineOffset;
    /**
     * spriteDataPaths and unitImagePaths are indexed by battle unit index 0 to 13. Indices 0 to 6
     * are player-side classes and 7 to 13 enemy-side ones (see loader step 4).
     */
    private String[] spriteDataPaths;
    private String[] unitImagePaths;
    /**
     * unitMinRange and unitMaxRange give the window of attack-animation steps, per unit index,
     * during which the defender plays its hit animation. When the attacker's step equals the max,
     * the defender's shown hp drops.
     */
    private int[] unitMinRange;
    private int[] unitMaxRange;
    /**
     * 0 while the player side's attack plays, 1 while the enemy side's plays; the battle paint
     * switches phase when a counterattack follows.
     */
    private int battlePhase;
    /**
     * cardX and cardY give the screen position of each unit index's battle sprite, before the +32,
     * +56 offset drawBattle adds.
     */
    private int[] cardX;
    private int[] cardY;
    /**
     * Per-side sprite tables from loadSpriteData. A module row is {0, srcX, srcY, width, height}:
     * a rectangle in the side's battle sprite sheet.
     */
    private int[][][] moduleData;
    /**
     * Module placement rows {module, dx, dy, extra byte}; a frame draws a run of consecutive
     * placements.
     */
    private int[][][] frameData;
    /**
     * Frame rows {placement count, first placement}; playAnimation draws that many placements
     * starting at the first.
     */
    private int[][][] partData;
    private int[][][] partOffsets;
    /**
     * Animation step rows {frame, duration in game frames, dx, dy, extra byte}.
     */
    private int[][][] animData;
    /**
     * Animation rows {step count, first step}. playAnimation uses type 0 for idle, 1 for hit and 2
     * for attack.
     */
    private int[][][] animFrames;
    private Image[] battleSprites;
    /**
     * Frames spent so far on the current step, per side; playAnimation resets it to 0 when the
     * step's duration is reached.
     */
    private int[] spriteFrames;
    /**
     * Current step within the animation playing on each side. It counts up to that animation's
     * step count, and callers reset it to 0 to loop or restart.
     */
    private int[] spriteIndex;
    private Image[] hudImages;
    private Image backgroundImage;
    /**
     * True when the player side opened the fight. The enemy's reply then ends the battle; when
     * false, the player side's reply ends it.
     */
    private boolean playerFirst;
    /**
     * Battle unit indices; step 4 derives both as 13 minus the unit type, so the player side gets
     * 0 to 6 and the enemy side 7 to 13.
     */
    private int playerUnitIndex;
    private int enemyUnitIndex;
    /**
     * Hit points as shown in the battle scene, in tenths of real hp (0 to 10 for the bars).
     * playerDamage and enemyDamage hold the value each side's hp is set to when the other side's
     * blow lands.
     */
    private int playerHp;
    private int enemyHp;
    private int playerDamage;
    private int enemyDamage;
    public Unit enemySideUnit;
    public Unit playerSideUnit;
    /**
     * True when the battle loader should treat playerSideUnit as the attacker; the player's attack
     * paths and the fixed test battle set it before entering state 116.
     */
    public boolean playerAttacks;
    /**
     * Number of player slots stopSounds walks; the slots are indexed by sound id, so ids must stay
     * below 5.
     */
    private static int soundSlots;
    private static Player[] players;
    /**
     * Id of the looping track that is playing, or -1 for none. hideNotify leaves it set so
     * showNotify can restart the same track.
     */
    private static int currentSound;

    static {
        byte[][] presetRows = new byte[8][];
        presetRows[0] = new byte[]{0, 1, -1};
        presetRows[1] = new byte[]{0, 4, 5};
        presetRows[2] = new byte[]{3, 2, -1};
        presetRows[3] = new byte[]{3, 4, 5};
        presetRows[4] = new byte[]{3, 8, 6};
        presetRows[5] = new byte[]{7, 6, -1};
        presetRows[6] = new byte[]{12, -1, -1};
        presetRows[7] = new byte[]{10, 11, -1};
        turnCount = 0;
        // Per stage (nine rows, stageIndex 0 to 8), the classes listed on the recruit screen.
        // Later stages list more, and a row's length caps the recruit cursor, so the first stage
        // offers three rows.
        recruitClasses = new byte[][]{{6, 5, 4}, {6, 5, 4, 3}, {6, 5, 4, 3}, {6, 5, 4, 3, 2}, {6, 5, 4, 3, 2}, {6, 5, 4, 3, 2, 1}, {6, 5, 4, 3, 2, 1, 0}, {6, 5, 4, 3, 2, 1, 0}, {6, 5, 4, 3, 2, 1, 0}};
        // Nine single-dimension rows, one per stage; this class never reads them.
        enemyRecruitTypes = new byte[][]{{6}, {6, 5}, {6, 5, 4}, {6, 5, 4, 3}, {6, 5, 4, 3, 2}, {6, 5, 4, 3, 2, 1}, {6, 5, 4, 3, 2, 1, 0}, {6, 5, 4, 3, 2, 1, 0}, {0}};
        // Fourteen {x, y} pairs placing card images. The recruit screen picks a row by cursor row
        // y; drawUnitInfo picks row 13 - type.
        cardPositions = new byte[][]{{10, 69}, {21, 66}, {9, 64}, {7, 57}, {16, 66}, {16, 61}, {10, 75}, {18, 52}, {13, 64}, {11, 52}, {6, 64}, {25, 66}, {20, 64}, {14, 64}};
        cardNames = new String[][]{{"\u91d1\u7532", "\u65a7\u982d", "\u6b65\u884c"},
                {"\u6b66\u888d", "\u8089\u640f", "\u6025\u8dd1"}, {"\u9501\u7532", "\u5f13\u7bad", "\u6f5b\u884c"},
                {"\u9f8d\u76fe", "\u708e\u7206", "\u9f8d\u9a0e"}, {"\u6cd5\u888d", "\u9583\u96fb", "\u50b3\u9001"},
                {"\u6cd5\u888d", "\u5723\u5149", "\u6f02\u79fb"}, {"\u8056\u7532", "\u7cbe\u795e", "\u8056\u7ffc"},
                {"\u9752\u9285", "\u9577\u77db", "\u6b65\u884c"}, {"\u7cbe\u7532", "\u9577\u528d", "\u6025\u8dd1"},
                {"\u91cd\u7532", "\u9577\u528d", "\u9a0e\u58eb"}, {"\u6a5f\u5668", "\u708e\u7206", "\u6a5f\u52d5"},
                {"\u6cd5\u888d", "\u706b\u7130", "\u50b3\u9001"}, {"\u6cd5\u888d", "\u6697\u5f71", "\u6f02\u79fb"},
                {"\u6a5f\u5668", "\u706b\u70ae", "\u98db\u884c"}};
        // Three slots: player gold, enemy gold and the cached enemy budget that spendableGold
        // fills.
        gold = new int[3];
        int[] presetValues = {2653, 2650, 527, 2192, 6609};
        soundEnabled = true;
        musicEnabled = true;
        autoBattleEnabled = true;
        stage3Unlocked = false;
        stage5Unlocked = false;
        stage7Unlocked = false;
        byte[] presetIds = {23, 24, 41, 42, 25, 26, 27};
        soundSlots = 5;
        players = new Player[5];
        currentSound = -1;
    }

    /**
     * Parses the next unsigned decimal number from dataReader, byte by byte. Bytes before the
     * first digit are skipped, digits build the value, and the first non-digit after them ends it
     * and is consumed. For input bytes " 12,3" the first call returns 12 and the next 3. A minus
     * sign is skipped like any other byte, so negative numbers cannot be read. Reaching end of
     * stream before any digit returns -1; reaching it mid-number returns the digits read so far.
     */
    private int readNumber() {
        int d = 0;
        int num = -1;
        boolean done = false;
        try {
            while (!done) {
                if ((d = this.dataReader.readByte()) > 47 && d < 58) {
                    // num stays -1 until a digit arrives, so a value of 0 can be told apart from
                    // no number yet.
                    num = (num == -1 ? 0 : num) * 10 + d - 48;
                    continue;
                }
                // Separators before the first digit are skipped; only one after a digit ends the
                // number.
                if (num == -1) continue;
                done = true;
            }
            return num;
        }
        catch (Exception exception) {
            return num;
        }
    }

    /**
     * Builds the text and layout tables, the back buffer and the start-screen images, then reads
     * saved settings and unlock flags so the first screen can start with them. It begins at state
     * 11, the first logo.
     */
    public GameCanvas() {
        byte[] presetOrder = new byte[]{1, 0, 2, 5};
        this.units = new Unit[6];
        this.battleDone = false;
        // Nine stage stories indexed by stageIndex. They are wrapped into textLines for the
        // scrolling story screens and the in-game objectives view.
        this.stageStories = new String[]{"Before human invaded into the Atlantis which indwelled in hundreds of millions ago, this land was reigned by orc. One day, the orc discovered that lots of ugly creatures appeared in the central temple. Chiefs Mire and Sara intended to catch someone to enrich their pet park.", "When had caught some creatures as their pets, chiefs Sara and Mire intended to back home. But they were held up by a large number of creatures, wearing armor. They called themselves nobler human. Sara immediately realized that they were not prey, but the aggressors from mysterious world!", "The strength and wisdom of aggressors was as good as orc, Sara and Mire leaded the warriors going to temple intended to drive away enemy. But they didn\u2019t know how massive the enemy was, and besieged in the way.", "Sara and Mire were beleaguered by human. Finally, they realized that they had to face a invasion war. And Mire died unfortunately, Sara vowed to revenge for him! Alivo, the masters of shaman, leaded her adherents joining Sara\u2019s righteous army!", "More and more human reinforcements went through Space-time Gate. A lot orc\u2019s villages were occupied. In a valley, the two sides were warring.", "After fighting in the valley, Sara\u2019s army was badly damaged. Damned! My people are kind but don\u2019t afraid of any aggressor! Sara told himself.", "Human had destroyed many orc\u2019s villages. Some tribal chiefs came to help Sara. Hippogryphs also gave up their reclusive life to defend homestead. Sara told his soldiers, It\u2019s time to put the devil to death!", "Orc\u2019s ancestors created a famous adage: Teach inurbane guests what is the manners! People and leaders of orc all understand this truth.", "Leo occupied the last locus, and Adams attempted to control Poseidon. At the same time, Sara was ready to attack the center temple."};
        this.stageTitles = new String[]{"\u6d88\u6ec5\u5168\u90e8\u6575\u4eba",
                "\u6d88\u6ec5\u5168\u90e8\u6575\u4eba\u6216\u8005\u4f54\u9818\u6575\u4eba\u7684\u7e3d\u90e8",
                "\u6d88\u6ec5\u5168\u90e8\u6575\u4eba\u6216\u8005\u4f54\u9818\u6575\u4eba\u7684\u7e3d\u90e8",
                "\u6d88\u6ec5\u5168\u90e8\u6575\u4eba\u6216\u8005\u4f54\u9818\u6575\u4eba\u7684\u7e3d\u90e8",
                "\u4f54\u9818\u6575\u4eba\u7684\u7e3d\u90e8",
                "\u652f\u630120\u56de\u5408\u4e0d\u5931\u6557\u6216\u8005\u4f54\u9818\u6575\u4eba\u7684\u7e3d\u90e8",
                "\u4f54\u9818\u6575\u4eba\u7684\u7e3d\u90e8", "\u4f54\u9818\u6575\u4eba\u7684\u7e3d\u90e8",
                "\u6d88\u6ec5\u5168\u90e8\u6575\u4eba"};
        String[] defeatConditions = new String[]{"\u6211\u8ecd\u5168\u6ec5",
                "\u914b\u9577\u85a9\u62c9\u7684\u7e3d\u90e8\u88ab\u6575\u4eba\u4f54\u9818\u6216\u6211\u8ecd\u5168\u6ec5",
                "\u914b\u9577\u85a9\u62c9\u7684\u7e3d\u90e8\u88ab\u6575\u4eba\u4f54\u9818\u6216\u8d8520\u56de\u5408",
                "\u914b\u9577\u85a9\u62c9\u7684\u7e3d\u90e8\u88ab\u6575\u4eba\u4f54\u9818",
                "\u914b\u9577\u85a9\u62c9\u7684\u7e3d\u90e8\u88ab\u6575\u4eba\u4f54\u9818",
                "\u914b\u9577\u85a9\u62c9\u7684\u7e3d\u90e8\u88ab\u6575\u4eba\u4f54\u9818",
                "\u914b\u9577\u85a9\u62c9\u7684\u7e3d\u90e8\u88ab\u6575\u4eba\u4f54\u9818",
                "\u914b\u9577\u85a9\u62c9\u7684\u7e3d\u90e8\u88ab\u6575\u4eba\u4f54\u9818",
                "\u6211\u8ecd\u5168\u6ec5\u6216\u8005\u914b\u9577\u85a9\u62c9\u7684\u7e3d\u90e8\u88ab\u6575\u4eba\u4f54\u9818"};
        this.chapterNames = new String[]{"Chapter1", "Chapter2", "Chapter3", "Chapter4", "Chapter5", "Chapter6", "Chapter7", "Chapter8", "Chapter9"};
        String[] unitDescriptions = new String[]{"\u914b\u9577\u85a9\u62c9\u611b\u597d\u548c\u5e73\uff0c\u4f46\u662f\u9762\u5c0d\u4f86\u81ea\u53e6\u4e00\u500b\u6642\u7a7a\u7684\u4fb5\u7565\u8005\uff0c\u85a9\u62c9\u7684\u7378\u4eba\u52c7\u58eb\u5011\u5c07\u6230\u9b25\u9032\u884c\u5230\u5e95\u3002\u53ef\u4ee5\u5360\u9818\u5efa\u7bc9\u3002",
                "\u7378\u4eba\u65cf\u7684\u7956\u5148\u70ba\u4e86\u6e1b\u80a5\uff0c\u5275\u7acb\u4e86\u4e00\u7a2e\u4fee\u8eab\u7684\u6b66\u8853\uff0c\u7378\u4eba\u6b66\u5e2b\u662f\u5176\u4e2d\u7684\u9ad8\u624b\uff0c\u4ed6\u5011\u662f\u4eba\u985e\u9a0e\u58eb\u7684\u514b\u661f\u3002\u53ef\u4ee5\u5360\u9818\u5efa\u7bc9\u3002",
                "\u70ba\u4e86\u62b5\u6297\u81ea\u7a31\u70ba\u4eba\u985e\u7684\u602a\u7269\u7684\u653b\u64ca\uff0c\u914b\u9577\u85a9\u62c9\u865f\u53ec\u7378\u4eba\u65cf\u7684\u7375\u4eba\u5011\u81ea\u767c\u5730\u7d44\u7e54\u8d77\u4f86\u4fdd\u885b\u5bb6\u5712\u3002",
                "\u5404\u7378\u4eba\u914b\u9577\u5f9e\u672c\u90e8\u843d\u89aa\u81ea\u6311\u9078\u4e26\u8a13\u7df4\u7684\u9f8d\u9a0e\u6230\u58eb\uff0c\u6bcf\u4e00\u4f4d\u90fd\u662f\u4e0d\u53ef\u591a\u5f97\u7684\u7378\u624d\u3002",
                "\u7378\u4eba\u9b54\u6cd5\u5b78\u6821\u7684\u5b78\u751f\uff0c\u662f\u4e00\u652f\u70ba\u53cd\u64ca\u5f37\u5927\u7684\u4eba\u985e\u800c\u81e8\u6642\u7d44\u7e54\u8d77\u4f86\u7684\u751f\u529b\u8ecd\uff0c\u4e0d\u904e\u5982\u679c\u6709\u4eba\u6562\u5c0f\u77a7\u4ed6\u5011\uff0c\u54fc\u54fc\u4e0d\u6703\u6709\u597d\u679c\u5b50\u5403\u54e6\u3002",
                "\u7378\u4eba\u9b54\u6cd5\u5b78\u6821\u7684\u6cd5\u5e2b\u5011\uff0c\u4ed6\u5011\u7368\u7acb\u65bc\u4efb\u4f55\u90e8\u843d\uff0c\u56e0\u6df5\u535a\u7684\u77e5\u8b58\u800c\u7372\u5f97\u540c\u80de\u7684\u5c0a\u91cd\u3002\u5728\u85a9\u62c9\u914b\u9577\u7684\u865f\u53ec\u4e0b\u8d77\u4f86\u64ca\u9000\u4fb5\u7565\u8005\u3002",
                "\u9435\u7ffc\u7378\u90e8\u843d\u7684\u6210\u54e1\u6709\u8457\u9060\u53e4\u800c\u9ad8\u8cb4\u7684\u8840\u7d71\uff0c\u4ed6\u5011\u4e0d\u50c5\u7fd2\u6163\u96b1\u5c45\uff0c\u800c\u4e14\u8207\u666e\u901a\u7378\u4eba\u65cf\u7684\u4e0d\u540c\u4e4b\u8655\u662f\u6709\u8457\u4e00\u5c0d\u5f3a\u6709\u529b\u7684\u53cc\u7ffc\u3002",
                "\u6709\u7d44\u7e54\u7684\u4eba\u985e\u6b65\u5175\u65b9\u9663\uff0c\u5c07\u6b65\u5175\u7684\u653b\u9632\u767c\u63ee\u5f97\u6dcb\u6f13\u76e1\u81f4\u3002",
                "\u88dd\u5099\u7cbe\u826f\u7684\u7687\u5bb6\u8fd1\u885b\u8ecd\uff0c\u6709\u4eba\u985e\u7684\u7687\u65cf\u51fa\u73fe\u7684\u5730\u65b9\u5fc5\u5b9a\u6709\u8fd1\u885b\u8ecd\u5b88\u8b77\u3002\u662f\u7378\u4eba\u7375\u624b\u548c\u9f8d\u9a0e\u6230\u58eb\u7684\u514b\u661f\u3002",
                "\u76f4\u63a5\u807d\u547d\u65bc\u5404\u500b\u7687\u5b50\u7684\u9a0e\u58eb\u5718\u3002",
                "\u4eba\u985e\u79d1\u6280\u4e2d\u7684\u6975\u54c1\uff0c\u662f\u5c0f\u7378\u4eba\u5011\u7684\u60e1\u5922\uff0c\u4ed6\u5011\u552f\u4e00\u5bb3\u6015\u7684\u662f\u7378\u4eba\u6b66\u5e2b\u3002",
                "\u4eba\u985e\u638c\u63e1\u8457\u5f37\u5927\u7684\u9b54\u6cd5\u6280\u80fd\uff0c\u6ef2\u5165\u4e86\u6230\u722d\u8207\u751f\u6d3b\u7684\u5404\u500b\u65b9\u9762\u3002\u9b54\u6cd5\u5e2b\u9060\u7a0b\u653b\u64ca\u3002",
                "\u50b3\u8aaa\u6697\u591c\u6cd5\u5e2b\u64c1\u6709\u80fd\u8207\u5730\u7344\u4e2d\u7684\u60e1\u9b54\u4ea4\u6d41\u7684\u529b\u91cf\uff0c\u5f97\u7f6a\u4e86\u4ed6\u5011\u53ef\u4e0d\u662f\u597d\u73a9\u7684\u3002",
                "\u4eba\u985e\u5de5\u7a0b\u5e2b\u7684\u7d50\u6676\uff0c\u4e0d\u662f\u9b54\u6cd5\u52dd\u4f3c\u9b54\u6cd5\u3002"};
        this.helpTexts = new String[][]{new String[0],
                {"Strange Craft:\nAtlantis was destroyed by Poseidon. Before the land sunk into the Atlantic, human empire founded powerful expeditionary corps and  invaded into another Atlantis which indwelled in hundreds of millions ago by a Space-time Gate.\nBut this land was reigned by a kind of strange ogres called Orc. In the beginning, Orc caught human just like kittens, and human expeditionary corps slaughtered orc just like footling animals.\n\nControl:\nLeft key,5:Enter or menu\nRight key:Return\nLeft,right,up,down(4,6,2,8):move\n#: choose next army"},
                {"Acmeplay is a professional company which deals in mobile games and other mobile products, you can find the best and cheapest games here which can make your game experience much more wonderful, each game is selected carefully by our professional staffs in order to make you satisfied. If you have any questions or suggestions, please login our website www.acmeplay.example to find the answers or email us at support@acmeplay.example, we will be always there and waiting for you!"}};
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.loadingBarImages = new Image[2];
        // Per-stage speaker lists for the opening dialogue; each value indexes speakerNames, and
        // values above 3 put the name plate and box art on the right.
        this.dialogSpeakers = new int[][]{{5, 7, 5, 7, 0, 1, 0, 1}, {1, 0, 1, 0, 7, 0, 1, 7, 1, 0, 1, 0, 7, 0}, {5, 1, 0, 7, 5, 7, 5}, {4, 5, 4, 5, 0, 2}, {0, 2, 0}, {2, 0, 2, 0, 6, 5, 6}, {6, 4, 6, 4, 2, 0, 3, 0, 3, 0}, {7, 5, 7, 5}, {6, 4, 3, 0, 2, 0}};
        this.speakerNames = new String[]{"Sara", "Mire", "Alivo", "Skyer", "Adams", "Leo", "Anna", "Captain"};
        this.dialogLines = new String[][]{{"Thank God! Now, we go through the Space-time Gate successfully. Brothers, Let\u2019s use our swords and courage to enforce the volition of Great King!", "Conquer!", "We must re-conquer Atlantis! For survival!", "Conquer! Conquer!", "Chief Mire! My warriors just report to me that many ugly creatures suddenly appeared near the center temple.", "Yes, my brother! I received this message too. Maybe it is the gift donated by god . Haw-haw!", "Oh, it\u2019s too fantastic! But I like it, so I decide to catch some kitties, do you follow me? ", "Yes, Haw-haw!"}, {"Sara, this kind of creature is very strange.", "Yes, they revolted volcanically.", "Do you think they will be tamed and become mild?", "I don\u2019t know, my brother.", "Stop! You disgusting freak!", "It is so surprising! These ugly monsters called us freak?", "\u2026\u2026", "We are noble humanity\uff0ccome from another universe. We will follow our king to conquer this continent!", "Humanity\uff1f\u2026\u2026King\uff1f\u2026\u2026Conquer\uff1f", "I seem to taste some unusual smell, making my back cold. That is not natural.", "Shit! There\u2019s lots of monster wearing armor appeared in the canyon!", "Human?", "Soldiers, raise your skull, put the dirty pigs to the sword!", "Invader! Attack!"}, {"Surrender! I am human general Leo.", "Do you want to sully sacred Atlantis? I\u2019ll not agree.", "Let\u2019s kick them back!", "General\uff01This land is reigned by orc.", "Orc?  It\u2019s so funny! To report to Great King and princess Anna\uff01", "Yes\uff0cgeneral\uff01", "We must control this temple to ensure main army through the Space-time Gate successfully."}, {"General Leo, do you think the dominator of here is wild animal?", "Yes, my Great King, but they are not wild. We can\u2019t underestimate their strength.", "I am glad that you have just defeated their two tribes and killed one of their chiefs.", "For my Great King\uff01", "The aggressors are too powerful to beyond my estimate.", "The war will overspread the whole continent."}, {"Our villages and towns be occupied by enemy one by one. What\u2019s happening?", "The reason of enemy increasing is a gate in central temple. The gate can connect two worlds between different space time.", "Gate?  Yes, I should know that before."}, {"Although we win, but we are too injured!", "We have to face any heinous devil.", "Magic corps have ready!", "Attack!", "What? Pigs have thinking and wisdom? Pigs also can battle? Hum, too funny!", "I just been defeated by enemies, please be careful, My Princess!", "Ah you really a waste, general. Look carefully, I will smash these guys!"}, {"Dad, this is my neglect, my army have been defeated.", "That\u2019s nothing, my darling Anna! Each battle have costs.", "These are our main army? But\u2026\u2026", "Haw-haw\uff0cmain forces are  separating in many important areas. And general Leo is the principal. Haw-haw\uff0cPoseidon will be controlled!", "Chief Sara, let me to introduce, this is Hippogryph leader Skyer.", "Welcome\uff01I am Sara\uff01", "Very excited to see you\uff01", "Thanks for your coming\uff01", "Ah! This is my phyle\u2019s honor and mission!", "We are writing history."}, {"General, Great King\u2019s imperial guards have been defeated by enemy.", "Is Great King safe now?", "Yes, they have retreated. King and princess Anna are all right!", "Thank goodness! Here is the last one of the eight loci in legendary. The Great King\u2019s desire will become true."}, {"Dad\uff0call our people have come to safe areas.", "Perfect! The temple is not available yet, bomb out the Space-time Gate. Let\u2019s  play game with orc.", "The temple\u2026\u2026in front.", "This moment comes too late! I don\u2019t want to waste any time.", "For Atlantis!", "Let us put an end to this nightmare! Warriors, fight!"}};
        this.spriteDataPaths = new String[]{"/warrior.bsprite", "/pugilist.bsprite", "/hunter.bsprite", "/dragon.bsprite", "/zhuzhu.bsprite", "/1enchanter.bsprite", "/volitant.bsprite", "/pikeman.bsprite", "/guardsman.bsprite", "/cavalier.bsprite", "/beast.bsprite", "/sorceress.bsprite", "/2enchanter.bsprite", "/2airship.bsprite"};
        this.unitImagePaths = new String[]{"/warrior.png", "/pugilist.png", "/hunter.png", "/dragon.png", "/zhuzhu.png", "/enchanter.png", "/volitant.png", "/pikeman.png", "/guardsman.png", "/cavalier.png", "/beast.png", "/sorceress.png", "/2enchanter.png", "/airship.png"};
        // Per battle unit index, the attack steps during which the target shows its hit reaction;
        // for index 0 that is steps 8 to 11.
        this.unitMinRange = new int[]{8, 10, 9, 11, 8, 15, 15, 11, 11, 15, 10, 14, 13, 11};
        this.unitMaxRange = new int[]{11, 13, 12, 16, 13, 18, 18, 13, 15, 17, 13, 17, 16, 27};
        int[] cardX = new int[]{26, 30, 28, 0, 41, 31, 31, 125, 120, 120, 110, 118, 108, 108};
        this.cardX = cardX;
        this.cardY = new int[]{106, 108, 103, 73, 101, 94, 104, 90, 103, 80, 80, 101, 100, 82};
        this.playerHp = 10;
        this.enemyHp = 10;
        this.playerDamage = 2;
        this.enemyDamage = 7;
        screenWidth = 240;
        screenHeight = 240;
        this.running = true;
        // The back buffer is the full 240x320 screen even though map screens draw only between y =
        // 40 and 280 after translating.
        this.backBuffer = Image.createImage(240, 320);
        this.backGraphics = this.backBuffer.getGraphics();
        this.startImages = new Image[7];
        this.loadStartImages();
        this.x = 0;
        this.y = 0;
        this.slideOffset = 0;
        this.slideX = 240;
        this.bobOffset = 0;
        this.bobDirection = 1;
        // Starts on the first logo; run moves to state 12 after timer (20 frames, about a second
        // at the 50 ms frame floor) runs out.
        screenState = 11;
        frameCounter = 0;
        this.moveFromRow = -1;
        this.moveFromCol = -1;
        this.cursorRow = 5;
        this.cursorCol = 5;
        instance = this;
        autoBattleEnabled = true;
        this.inputEnabled = true;
        // Settings live in four bytes: sound, music, auto battle and stage index. Record 3 is
        // written by loadStage and saveAndExit, record 2 by saveGame; the newer record 3 is
        // preferred and record 2 is the fallback.
        byte[] dgt = GameCanvas.readRecord("dgt", 3);
        if (dgt == null) {
            dgt = GameCanvas.readRecord("dgt", 2);
        }
        if (dgt != null) {
            soundEnabled = dgt[0] == 1;
            musicEnabled = dgt[1] == 1;
            autoBattleEnabled = dgt[2] == 1;
            this.stageIndex = dgt[3];
        }
        // Unlock flags for stages 3, 5 and 7, written by the payment screen after a successful
        // send.
        byte[] msg = GameCanvas.readRecord("msg", 4);
        if (msg != null) {
            stage3Unlocked = msg[0] == 1;
            stage5Unlocked = msg[1] == 1;
            stage7Unlocked = msg[2] == 1;
        }
        timer = 20;
        this.logoImage = GameCanvas.loadImage("/NetEase_Logo_1.png");
    }

    /**
     * Loads /startp/001.png to /startp/007.png into startImages 0 to 6; a missing file leaves
     * null, because loadImage returns null on IOException.
     */
    private void loadStartImages() {
        for (int a = 0; a < 7; ++a) {
            this.startImages[a] = GameCanvas.loadImage(new StringBuffer().append("/startp/00").append(a + 1).append(".png").toString());
        }
    }

    /**
     * Makes this canvas current and starts the game loop on its own thread; each call starts
     * another loop thread.
     */
    public final void start2() {
        Display.getDisplay(CMidlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Pauses the loop and stops playing players, but keeps currentSound so showNotify knows which
     * track to resume.
     */
    public final void hideNotify() {
        this.paused = true;
        if (GameCanvas.currentSound != -1) {
            GameCanvas.stopSounds();
        }
    }

    /**
     * Resumes the loop. playSound closes the old player and builds a new one, so the resumed track
     * starts from its beginning.
     */
    public final void showNotify() {
        this.paused = false;
        if (GameCanvas.currentSound != -1) {
            this.playSound(currentSound);
        }
    }

    /**
     * Per-stage reset: both sides get 2500 gold and the turn counter returns to 0; the cached
     * enemy budget in gold[2] is left alone.
     */
    private static void resetCounters() {
        gold[0] = 2500;
        gold[1] = 2500;
        turnCount = 0;
    }

    /**
     * Ends the stage with a banner. Mode 2 or 4 shows state 106 with sound 2, whose confirm moves
     * to the next stage; any other mode shows 107 with sound 3, whose confirm reloads the current
     * stage and returns to the main menu. The banner animation counters restart from 0.
     */
    public final void enterStage(int mode) {
        this.attackFrame = 0;
        this.attackGauge = 0;
        if (mode != 2 && mode != 4) {
            screenState = 107;
            this.playSound(3);
            System.out.println("dang");
        } else {
            screenState = 106;
            this.playSound(2);
        }
        this.slideDirection = 0;
    }

    /**
     * Draws the current screen into backBuffer, copies it centred onto g, then blacks out the top
     * and bottom 40 pixels for map-based screens. Map screens translate by 40 so the 240x240 map
     * area lands between those bars; each case that translates must translate back by -40 before
     * breaking.
     */
    public final void paint(Graphics g) {
        this.backGraphics.setClip(0, 0, 240, 320);
        switch (screenState) {
            case 0: 
            case 8: 
            case 101: 
            case 111: {
                // The first clear covers the whole buffer before the 40-pixel shift; after the
                // shift the second clear starts at y = 40.
                GameCanvas.clearScreen(this.backGraphics);
                this.backGraphics.translate(0, 40);
                GameCanvas.clearScreen(this.backGraphics);
                this.battlefield.draw(this.backGraphics, frameCounter, this.startImages);
                // The cell's terrain type selects the HUD label, and that type's first terrainCost
                // column is printed as the cost.
                this.drawHud(this.backGraphics, this.battlefield.terrainCost(this.cursorCol, this.cursorRow), Unit.terrainCost[this.battlefield.terrainCost(this.cursorCol, this.cursorRow)][0]);
                this.drawTopBar(this.backGraphics, gold[0]);
                this.backGraphics.translate(0, -40);
                break;
            }
            case 25: {
                this.backGraphics.setColor(0xFFFFFF);
                this.backGraphics.fillRect(0, 0, 240, 320);
                this.backGraphics.setColor(0);
                this.backGraphics.drawString("亲爱的玩家:", 0, 0, 20);
                this.backGraphics.drawString("请发送短信下载游戏场景,", 0, Font.getDefaultFont().getHeight() + 2, 20);
                this.backGraphics.drawString("以继续游戏.", 0, 2 * (Font.getDefaultFont().getHeight() + 2), 20);
                this.backGraphics.drawString("此条短信2元，谢谢支持！", 0, 3 * (Font.getDefaultFont().getHeight() + 2), 20);
                this.backGraphics.drawString("数字1为发送，0为结束", 0, 4 * (Font.getDefaultFont().getHeight() + 2), 20);
                break;
            }
            case 26: {
                this.backGraphics.setColor(0xFFFFFF);
                this.backGraphics.fillRect(0, 0, 240, 320);
                this.backGraphics.setColor(0);
                this.backGraphics.drawString("亲爱的玩家:", 0, 0, 20);
                this.backGraphics.drawString("您已经下载成功，可以继续游戏，", 0, Font.getDefaultFont().getHeight() + 2, 20);
                this.backGraphics.drawString("祝您游戏愉快！", 0, 2 * (Font.getDefaultFont().getHeight() + 2), 20);
                break;
            }
            case 1: 
            case 99: {
                // The shown hp values only step down toward their max fields; loader step 7 sets
                // both pairs equal, so they stay level unless changed elsewhere.
                if (this.attackerHp > this.attackerMaxHp) {
                    --this.attackerHp;
                }
                if (this.defenderHp > this.defenderMaxHp) {
                    --this.defenderHp;
                }
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, 240, 320);
                GameCanvas mIDlet = this;
                boolean finished;
                // Phase 0 plays the player side's attack. When its animation step reaches
                // unitMaxRange for that unit, the enemy's shown hp takes the value kept in
                // enemyDamage, clamped at 0.
                if (mIDlet.battlePhase == 0) {
                    if (mIDlet.spriteIndex[0] == mIDlet.unitMaxRange[mIDlet.playerUnitIndex]) {
                        mIDlet.enemyHp = mIDlet.enemyDamage;
                        mIDlet.enemyHp = Math.max(mIDlet.enemyHp, 0);
                    }
                    // drawBattle returns true once the attacker's animation has finished; then
                    // both sides' counters reset so the next phase starts each animation from step
                    // 0.
                    if (mIDlet.drawBattle(mIDlet.backGraphics, 1, 0, mIDlet.enemyHp, mIDlet.playerHp, true)) {
                        mIDlet.spriteFrames[0] = 0;
                        mIDlet.spriteIndex[0] = 0;
                        mIDlet.spriteFrames[1] = 0;
                        mIDlet.spriteIndex[1] = 0;
                        System.out.println(new StringBuffer().append("wFirst:").append(mIDlet.playerFirst).toString());
                        System.out.println(new StringBuffer().append("defHp:").append(mIDlet.enemyHp).toString());
                        // Finishes when the enemy fell, or when this was the counterattack (the
                        // enemy opened). Otherwise the enemy side replies in phase 1.
                        if (!mIDlet.playerFirst || mIDlet.enemyHp <= 0) {
                            finished = true;
                        } else {
                            mIDlet.battlePhase = 1;
                            finished = false;
                        }
                    } else {
                        finished = false;
                    }
                } else if (mIDlet.battlePhase == 1) {
                    // Mirror of phase 0 for the enemy side's attack: when its step reaches its
                    // unitMaxRange, the player side's shown hp becomes playerDamage.
                    if (mIDlet.spriteIndex[1] == mIDlet.unitMaxRange[mIDlet.enemyUnitIndex]) {
                        mIDlet.playerHp = mIDlet.playerDamage;
                        mIDlet.playerHp = Math.max(mIDlet.playerHp, 0);
                    }
                    if (mIDlet.drawBattle(mIDlet.backGraphics, 1, 0, mIDlet.enemyHp, mIDlet.playerHp, false)) {
                        mIDlet.spriteFrames[0] = 0;
                        mIDlet.spriteIndex[0] = 0;
                        mIDlet.spriteFrames[1] = 0;
                        mIDlet.spriteIndex[1] = 0;
                        // Trace: an enemy opening runs phase 1 first; if the player side survives,
                        // phase 0 replies and then finishes, because playerFirst is false.
                        if (mIDlet.playerFirst || mIDlet.playerHp <= 0) {
                            finished = true;
                        } else {
                            mIDlet.battlePhase = 0;
                            finished = false;
                        }
                    } else {
                        finished = false;
                    }
                } else {
                    finished = false;
                }
                this.battleDone = finished;
                break;
            }
            // Help text screen: the title strip depends on y (3 shows one image, anything else
            // another), and the text climbs textScrollSpeed pixels per frame at 18 pixels per
            // line, restarting from y = 320.
            case 35: {
                this.backGraphics.setFont(this.smallFont);
                this.backGraphics.setColor(255, 255, 255);
                this.backGraphics.setClip(0, 0, 240, 320);
                this.backGraphics.drawImage(uiImages[11], 0, 0, 20);
                this.backGraphics.setClip(0, 0, 93, 19);
                this.backGraphics.drawImage(uiImages[1], 0, -19, 20);
                this.backGraphics.setClip(7, 3, 49, 13);
                if (this.y == 3) {
                    this.backGraphics.drawImage(uiImages[4], 7, -23, 20);
                } else {
                    this.backGraphics.drawImage(this.startImages[6], 7, -153, 20);
                }
                this.backGraphics.setClip(8, 24, 216, 272);
                for (int i = 0; i < this.textLines.length; ++i) {
                    this.backGraphics.drawString(this.textLines[i], 8, this.textScrollY + (i * 18), 20);
                }
                this.textScrollY -= this.textScrollSpeed;
                // Restarts once the block has scrolled textScrollEnd pixels above the top edge.
                if (this.textScrollY < -this.textScrollEnd) {
                    this.textScrollY = 320;
                }
                break;
            }
            case 89: {
                this.drawScroll(this.stageIndex, this.backGraphics);
                break;
            }
            case 110: {
                this.drawScroll(this.stageIndex, this.backGraphics);
                break;
            }
            // Unit action menu over the map. slideX, slideDirection and shakeOffset act as per-row
            // flags, 1 for a plain row and 0 for the highlighted row y. A highlighted row is drawn
            // 9 pixels further left from a different strip of uiImages[1].
            case 102: {
                this.backGraphics.translate(0, 40);
                GameCanvas.clearScreen(this.backGraphics);
                this.battlefield.draw(this.backGraphics, frameCounter, this.startImages);
                this.drawHud(this.backGraphics, this.battlefield.terrainCost(this.cursorCol, this.cursorRow), Unit.terrainCost[this.battlefield.terrainCost(this.cursorCol, this.cursorRow)][0]);
                this.drawTopBar(this.backGraphics, gold[0]);
                this.slideOffset = 0;
                this.shakeOffset = 1;
                this.slideDirection = 1;
                this.slideX = 1;
                switch (this.y) {
                    case 0: {
                        this.slideX = 0;
                        break;
                    }
                    case 1: {
                        this.slideDirection = 0;
                        break;
                    }
                    case 2: {
                        this.shakeOffset = 0;
                        break;
                    }
                }
                // Only rows below menuItemCount get a background; each row is 18 pixels below the
                // previous one.
                for (int m = 0; m < this.menuItemCount; ++m) {
                    if (m == 0) {
                        if (this.slideX == 1) {
                            this.backGraphics.setClip(182, 0 + m * 18, 93, 19);
                            this.backGraphics.drawImage(uiImages[1], 182, m * 18 + 19 - 152, 20);
                        } else if (this.slideX == 0) {
                            this.backGraphics.setClip(173, 0 + m * 18, 93, 19);
                            this.backGraphics.drawImage(uiImages[1], 173, m * 18 + 38 - 152, 20);
                        }
                    }
                    if (m == 1) {
                        if (this.slideDirection == 1) {
                            this.backGraphics.setClip(182, 0 + m * 18, 93, 19);
                            this.backGraphics.drawImage(uiImages[1], 182, m * 18 + 19 - 152, 20);
                        } else if (this.slideDirection == 0) {
                            this.backGraphics.setClip(173, 0 + m * 18, 93, 19);
                            this.backGraphics.drawImage(uiImages[1], 173, m * 18 + 38 - 152, 20);
                        }
                    }
                    if (m == 2) {
                        if (this.shakeOffset == 1) {
                            this.backGraphics.setClip(182, 0 + m * 18, 93, 19);
                            this.backGraphics.drawImage(uiImages[1], 182, m * 18 + 19 - 152, 20);
                        } else if (this.shakeOffset == 0) {
                            this.backGraphics.setClip(173, 0 + m * 18, 93, 19);
                            this.backGraphics.drawImage(uiImages[1], 173, m * 18 + 38 - 152, 20);
                        }
                    }
                }
                // Labels stack in bit order: each present bit draws its label at the row counted
                // by slideOffset, then bumps it. For flags 5 (attack and wait), attack lands on
                // row 0 and wait on row 1.
                if ((this.menuFlags & 1) != 0) {
                    if (this.slideX == 1) {
                        this.backGraphics.setClip(199, 4, 35, 11);
                        this.backGraphics.drawImage(uiImages[8], 199, 4, 20);
                    } else if (this.slideX == 0) {
                        this.backGraphics.setClip(199, 4, 35, 11);
                        this.backGraphics.drawImage(uiImages[8], 199, 4, 20);
                    }
                    ++this.slideOffset;
                }
                this.backGraphics.setClip(0, 0, 240, 320);
                if ((this.menuFlags & 2) != 0) {
                    if (this.slideDirection == 1) {
                        this.backGraphics.setClip(199, 4 + this.slideOffset * 18, 35, 11);
                        this.backGraphics.drawImage(uiImages[8], 199, 4 + this.slideOffset * 18 - 22, 20);
                    } else if (this.slideDirection == 0) {
                        this.backGraphics.setClip(199, 4 + this.slideOffset * 18, 35, 11);
                        this.backGraphics.drawImage(uiImages[8], 199, 4 + this.slideOffset * 18 - 22, 20);
                    }
                    ++this.slideOffset;
                }
                this.backGraphics.setClip(0, 0, 240, 320);
                if ((this.menuFlags & 4) != 0) {
                    if (this.shakeOffset == 1) {
                        this.backGraphics.setClip(199, 4 + this.slideOffset * 18, 35, 12);
                        this.backGraphics.drawImage(uiImages[8], 199, 4 + this.slideOffset * 18 - 33, 20);
                    } else if (this.shakeOffset == 0) {
                        this.backGraphics.setClip(199, 4 + this.slideOffset * 18, 35, 12);
                        this.backGraphics.drawImage(uiImages[8], 199, 4 + this.slideOffset * 18 - 33, 20);
                    }
                    ++this.slideOffset;
                }
                this.backGraphics.translate(0, -40);
                break;
            }
            case 12: {
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, 240, 320);
                this.backGraphics.drawImage(this.logoImage, 120, 160, 3);
                break;
            }
            case 108: {
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, 240, 320);
                this.backGraphics.drawImage(menuImages[0], 0, 0, 20);
                break;
            }
            // Recruit screen: seven class rows. The highlighted row y uses one strip; rows the
            // stage allows use the normal label strip, and rows past
            // recruitClasses[stageIndex].length use the greyed strip uiImages[3].
            case 103: {
                this.backGraphics.translate(0, 40);
                GameCanvas.clearScreen(this.backGraphics);
                this.battlefield.draw(this.backGraphics, frameCounter, this.startImages);
                this.drawHud(this.backGraphics, this.battlefield.terrainCost(this.cursorCol, this.cursorRow), Unit.terrainCost[this.battlefield.terrainCost(this.cursorCol, this.cursorRow)][0]);
                this.drawTopBar(this.backGraphics, gold[0]);
                this.backGraphics.setClip(0, 19, 240, 202);
                this.backGraphics.drawImage(uiImages[0], 0, 19, 20);
                this.backGraphics.setClip(103, 22, 49, 13);
                this.backGraphics.drawImage(uiImages[4], 103, 22, 20);
                this.backGraphics.setClip(131, 108, 49, 13);
                this.backGraphics.drawImage(uiImages[4], 131, 95, 20);
                this.backGraphics.setClip(131, 123, 10, 9);
                this.backGraphics.drawImage(uiImages[5], 131, 123, 20);
                // The cost shown is column 0 of unitStats for the class at the cursor. For stage 0
                // and y = 1, that is unitStats[5][0].
                this.drawNumber(Unit.unitStats[recruitClasses[this.stageIndex][this.y]][0], 180, 123, 0, uiImages[6], this.backGraphics);
                this.backGraphics.setClip(131, 168, 10, 9);
                this.backGraphics.drawImage(uiImages[5], 131, 168, 20);
                // Current player gold under the cost; drawNumber draws nothing at all for 0.
                this.drawNumber(gold[0], 180, 168, 0, uiImages[6], this.backGraphics);
                for (int i = 0; i < 7; ++i) {
                    this.backGraphics.setClip(5, 51 + i * 18, 93, 19);
                    if (i == this.y) {
                        this.backGraphics.drawImage(uiImages[1], 5, 51 + i * 18, 20);
                        this.backGraphics.setClip(8, 55 + i * 18, 76, 13);
                        this.backGraphics.drawImage(uiImages[2], 8, 55 + i * 18 - i * 13, 20);
                        continue;
                    }
                    this.backGraphics.drawImage(uiImages[1], 5, 51 + i * 18 - 19, 20);
                    if (i < recruitClasses[this.stageIndex].length) {
                        this.backGraphics.setClip(8, 55 + i * 18, 76, 13);
                        this.backGraphics.drawImage(uiImages[2], 8, 55 + i * 18 - i * 13, 20);
                        continue;
                    }
                    this.backGraphics.setClip(8, 55 + i * 18, 75, 11);
                    this.backGraphics.drawImage(uiImages[3], 8, 56 + i * 18 - i * 10, 20);
                }
                this.backGraphics.setClip(0, 0, 176, 208);
                // The card picture for the cursor row is cardImages[y + 1], placed by
                // cardPositions[y] shifted 120 pixels right.
                this.backGraphics.drawImage(cardImages[this.y + 1], GameCanvas.cardPositions[this.y][0] + 120, GameCanvas.cardPositions[this.y][1] - 5, 20);
                this.backGraphics.translate(0, -40);
                break;
            }
            // Progress while state 14 reloads the seven start images, as menuStep out of 8.
            case 14: {
                this.drawLoading(this.backGraphics, this.menuStep, 8);
                break;
            }
            case 105: {
                GameCanvas.clearScreen(this.backGraphics);
                this.backGraphics.translate(0, 40);
                this.battlefield.draw(this.backGraphics, frameCounter, this.startImages);
                this.drawHud(this.backGraphics, this.battlefield.terrainCost(this.cursorCol, this.cursorRow), Unit.terrainCost[this.battlefield.terrainCost(this.cursorCol, this.cursorRow)][0]);
                this.drawTopBar(this.backGraphics, gold[0]);
                this.drawUnitInfo(this.y);
                this.backGraphics.translate(0, -40);
                break;
            }
            // Stage-end banner, shared in layout with state 107. attackFrame counts frames and
            // wraps past 10000. attackGauge climbs 6 a frame for the first 12 frames, drops 4 for
            // two frames, then climbs 2 for four more.
            case 106: {
                GameCanvas.clearScreen(this.backGraphics);
                this.backGraphics.translate(0, 40);
                this.battlefield.draw(this.backGraphics, frameCounter, this.startImages);
                this.drawHud(this.backGraphics, this.battlefield.terrainCost(this.cursorCol, this.cursorRow), Unit.terrainCost[this.battlefield.terrainCost(this.cursorCol, this.cursorRow)][0]);
                this.drawTopBar(this.backGraphics, gold[0]);
                ++this.attackFrame;
                if (this.attackFrame > 10000) {
                    this.attackFrame = 0;
                }
                if (this.attackFrame < 13) {
                    this.attackGauge += 6;
                } else if (this.attackFrame < 15) {
                    this.attackGauge -= 4;
                } else if (this.attackFrame < 19) {
                    this.attackGauge += 2;
                }
                this.backGraphics.setClip(0, 57, 240, 108);
                this.backGraphics.drawImage(uiImages[12], 0, 57, 20);
                this.backGraphics.setClip(4, 78, 232, 81);
                // attackFrame / 2 % 2 alternates 0 and 1 every two frames, so both edge images
                // jump 40 pixels back and forth: frames 0 and 1 draw at x = 4, frames 2 and 3 at x
                // = -36.
                this.backGraphics.drawImage(uiImages[13], 4 - this.attackFrame / 2 % 2 * 40, 78, 20);
                this.backGraphics.drawImage(uiImages[13], 234 - this.attackFrame / 2 % 2 * 40, 78, 20);
                this.backGraphics.setClip(48, 114, 144, 15);
                // The closing image is the one thing that differs from state 107: here it sits at
                // (48, 114), while 107 draws it at (65, 99) behind the same clip, showing another
                // part of the strip.
                this.backGraphics.drawImage(uiImages[14], 48, 114, 20);
                this.backGraphics.translate(0, -40);
                break;
            }
            case 107: {
                GameCanvas.clearScreen(this.backGraphics);
                this.backGraphics.translate(0, 40);
                this.battlefield.draw(this.backGraphics, frameCounter, this.startImages);
                this.drawHud(this.backGraphics, this.battlefield.terrainCost(this.cursorCol, this.cursorRow), Unit.terrainCost[this.battlefield.terrainCost(this.cursorCol, this.cursorRow)][0]);
                this.drawTopBar(this.backGraphics, gold[0]);
                ++this.attackFrame;
                if (this.attackFrame > 10000) {
                    this.attackFrame = 0;
                }
                if (this.attackFrame < 13) {
                    this.attackGauge += 6;
                } else if (this.attackFrame < 15) {
                    this.attackGauge -= 4;
                } else if (this.attackFrame < 19) {
                    this.attackGauge += 2;
                }
                this.backGraphics.setClip(0, 57, 240, 108);
                this.backGraphics.drawImage(uiImages[12], 0, 57, 20);
                this.backGraphics.setClip(4, 78, 232, 81);
                this.backGraphics.drawImage(uiImages[13], 4 - this.attackFrame / 2 % 2 * 40, 78, 20);
                this.backGraphics.drawImage(uiImages[13], 234 - this.attackFrame / 2 % 2 * 40, 78, 20);
                this.backGraphics.setClip(48, 114, 144, 15);
                this.backGraphics.drawImage(uiImages[14], 65, 99, 20);
                this.backGraphics.translate(0, -40);
                break;
            }
            case 116: {
                this.drawLoading(this.backGraphics, this.menuStep, 8);
                break;
            }
            // In-game menu: five rows, with 115 adding a saving notice and 88 showing the same
            // menu while its countdown runs. Exactly one of the five scratch flags becomes 1 for
            // row y, which picks the highlighted strip (19 pixels down) and shifts that row's
            // label 7 pixels right.
            case 115: 
            case 88: 
            case 104: {
                this.backGraphics.translate(0, 40);
                this.battlefield.draw(this.backGraphics, frameCounter, this.startImages);
                this.drawHud(this.backGraphics, this.battlefield.terrainCost(this.cursorCol, this.cursorRow), Unit.terrainCost[this.battlefield.terrainCost(this.cursorCol, this.cursorRow)][0]);
                this.drawTopBar(this.backGraphics, gold[0]);
                this.bobOffset = 0;
                this.shakeOffset = 0;
                this.slideDirection = 0;
                this.slideX = 0;
                this.slideOffset = 0;
                switch (this.y) {
                    case 0: {
                        this.slideOffset = 1;
                        break;
                    }
                    case 1: {
                        this.slideX = 1;
                        break;
                    }
                    case 2: {
                        this.slideDirection = 1;
                        break;
                    }
                    case 3: {
                        this.shakeOffset = 1;
                        break;
                    }
                    case 4: {
                        this.bobOffset = 1;
                        break;
                    }
                }
                this.backGraphics.setClip(0, 149, 93, 19);
                this.backGraphics.drawImage(uiImages[1], 0, 92 + this.slideOffset * 19, 20);
                this.backGraphics.setClip(0, 167, 93, 19);
                this.backGraphics.drawImage(uiImages[1], 0, 110 + this.slideX * 19, 20);
                this.backGraphics.setClip(0, 185, 93, 19);
                this.backGraphics.drawImage(uiImages[1], 0, 128 + this.slideDirection * 19, 20);
                this.backGraphics.setClip(0, 203, 93, 19);
                this.backGraphics.drawImage(uiImages[1], 0, 146 + this.shakeOffset * 19, 20);
                this.backGraphics.setClip(0, 221, 93, 19);
                this.backGraphics.drawImage(uiImages[1], 0, 164 + this.bobOffset * 19, 20);
                this.backGraphics.setClip(5 + this.slideOffset * 7, 153, 56, 11);
                this.backGraphics.drawImage(uiImages[21], 5 + this.slideOffset * 7, 153, 20);
                this.backGraphics.setClip(5 + this.slideX * 7, 171, 56, 11);
                this.backGraphics.drawImage(uiImages[21], 5 + this.slideX * 7, 160, 20);
                this.backGraphics.setClip(5 + this.slideDirection * 7, 189, 56, 11);
                this.backGraphics.drawImage(uiImages[21], 5 + this.slideDirection * 7, 167, 20);
                this.backGraphics.setClip(5 + this.shakeOffset * 7, 207, 56, 11);
                this.backGraphics.drawImage(uiImages[21], 5 + this.shakeOffset * 7, 174, 20);
                this.backGraphics.setClip(5 + this.bobOffset * 7, 225, 56, 11);
                this.backGraphics.drawImage(uiImages[21], 5 + this.bobOffset * 7, 181, 20);
                // State 115 is painted in the frame the menu switches to it, so the notice is on
                // screen before run saves in the next frame.
                if (115 == screenState) {
                    this.backGraphics.setClip(0, 0, 240, 320);
                    this.backGraphics.setColor(0xFF0000);
                    this.backGraphics.drawString("saving......", 120, 160, 17);
                }
                this.backGraphics.translate(0, -40);
                break;
            }
            case 11: {
                this.backGraphics.setColor(0xFFFFFF);
                this.backGraphics.fillRect(0, 0, 240, 320);
                this.backGraphics.drawImage(this.logoImage, 120, 160, 3);
                break;
            }
            // Progress over the 26 UI images state 13 loads, one per frame, counted by timer.
            case 13: {
                this.drawLoading(this.backGraphics, timer, 26);
                break;
            }
            // Main menu. The overlay image slides from x = 240 off the left edge at 10 pixels a
            // frame. bobOffset sways three decorations between -8 and 8, shakeOffset eases the
            // arrows back after a move, and slideOffset / 2 picks the frame of the rolling label
            // drum.
            case 30: {
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, 240, 320);
                this.backGraphics.setClip(this.slideX, 0, 240 - this.slideX, 320);
                this.backGraphics.drawImage(this.startImages[1], 0, 0, 20);
                this.backGraphics.setClip(5 + this.bobOffset / 2, 76, 42, 20);
                this.backGraphics.drawImage(this.startImages[2], 5 + this.bobOffset / 2, 76, 20);
                this.backGraphics.setClip(172 + this.bobOffset / 2, 86, 42, 20);
                this.backGraphics.drawImage(this.startImages[2], 172 + this.bobOffset / 2, 86, 20);
                this.backGraphics.setClip(92 + this.bobOffset / 2, 176, 42, 20);
                this.backGraphics.drawImage(this.startImages[2], 92 + this.bobOffset / 2 - 42, 176, 20);
                this.backGraphics.setClip(82, 216, 77, 21);
                this.backGraphics.drawImage(this.startImages[4], 82, 216 - this.slideOffset / 2 * 21, 20);
                this.backGraphics.setClip(115, 203 - this.shakeOffset, 11, 9);
                this.backGraphics.drawImage(this.startImages[3], 115, 203 - this.shakeOffset, 20);
                this.backGraphics.setClip(115, 241 + this.shakeOffset, 11, 9);
                this.backGraphics.drawImage(this.startImages[3], 105, 241 + this.shakeOffset, 20);
                // The text for item y appears only when the drum is at rest (slideOffset 0). Each
                // item has its own x and its own row of the 13-pixel label strip.
                if (this.slideOffset == 0) {
                    if (this.y < 1) {
                        this.backGraphics.setClip(96, 220, 49, 13);
                        this.backGraphics.drawImage(this.startImages[6], 96, 220 - this.y * 13, 20);
                    } else if (this.y == 1 || this.y == 3) {
                        this.backGraphics.setClip(109, 220, 49, 13);
                        this.backGraphics.drawImage(this.startImages[6], 109, 220 - (this.y + 1) * 13, 20);
                    } else if (this.y == 2) {
                        this.backGraphics.setClip(102, 220, 49, 13);
                        this.backGraphics.drawImage(this.startImages[6], 102, 220 - (this.y + 1) * 13, 20);
                    } else if (this.y == 4) {
                        this.backGraphics.setClip(106, 220, 49, 13);
                        this.backGraphics.drawImage(this.startImages[6], 106, 64, 20);
                    } else if (this.y == 5) {
                        this.backGraphics.setClip(109, 220, 49, 13);
                        this.backGraphics.drawImage(this.startImages[6], 109, 220 - this.y * 13, 20);
                    }
                }
                this.backGraphics.setClip(this.slideX, 0, 240 - this.slideX, 320);
                this.backGraphics.drawImage(this.startImages[0], this.slideX, 0, 20);
                this.backGraphics.drawImage(this.startImages[0], this.slideX, 208, 20);
                break;
            }
            // Options screen. From the main menu, two panels slide in as shakeOffset shrinks, and
            // y picks which shows the highlighted strip. Only a just-toggled option shows its
            // on/off word, chosen by the current flag.
            case 112: {
                if (returnState == 30) {
                    this.backGraphics.setClip(0, 0, 240, 320);
                    this.backGraphics.drawImage(this.startImages[1], 0, 0, 20);
                    this.backGraphics.setClip(43 - this.shakeOffset, 216, 77, 21);
                    this.backGraphics.drawImage(this.startImages[5], 43 - this.shakeOffset, (1 - this.y) * 21 + 216 - 21, 20);
                    this.backGraphics.setClip(120 + this.shakeOffset, 216, 77, 21);
                    this.backGraphics.drawImage(this.startImages[5], 120 + this.shakeOffset, this.y * 21 + 216 - 63, 20);
                    if (this.soundOptionOn) {
                        this.backGraphics.setClip(45 - this.shakeOffset + 27, 221, 27, 13);
                        this.backGraphics.drawImage(this.startImages[6], 45 - this.shakeOffset + 27, 221 - (soundEnabled ? 2 : 1) * 13 - 78, 20);
                    } else {
                        this.backGraphics.setClip(45 - this.shakeOffset + 27, 221, 49, 13);
                        this.backGraphics.drawImage(this.startImages[6], 45 - this.shakeOffset + 27, 221 - 78, 20);
                    }
                    if (this.autoBattleOptionOn) {
                        this.backGraphics.setClip(130 + this.shakeOffset + 6, 221, 27, 13);
                        this.backGraphics.drawImage(this.startImages[6], 130 + this.shakeOffset + 6, 221 - (autoBattleEnabled ? 2 : 1) * 13 - 117, 20);
                    } else {
                        this.backGraphics.setClip(130 + this.shakeOffset + 6, 221, 49, 13);
                        this.backGraphics.drawImage(this.startImages[6], 130 + this.shakeOffset + 6, 221 - 117, 20);
                    }
                } else {
                    // The same two options drawn over the map. (y + 1) % 2 and y % 2 flag the
                    // sound row for y = 0 and the auto-battle row for y = 1.
                    GameCanvas mIDlet = this;
                    mIDlet.backGraphics.translate(0, 40);
                    mIDlet.battlefield.draw(mIDlet.backGraphics, GameCanvas.frameCounter, mIDlet.startImages);
                    mIDlet.drawHud(mIDlet.backGraphics, mIDlet.battlefield.terrainCost(mIDlet.cursorCol, mIDlet.cursorRow), Unit.terrainCost[mIDlet.battlefield.terrainCost(mIDlet.cursorCol, mIDlet.cursorRow)][0]);
                    mIDlet.drawTopBar(mIDlet.backGraphics, GameCanvas.gold[0]);
                    mIDlet.backGraphics.setClip(0, 203, 93, 19);
                    mIDlet.backGraphics.drawImage(uiImages[1], 0, (mIDlet.y + 1) % 2 * 19 + 203 - 57, 20);
                    mIDlet.backGraphics.setClip(0, 221, 93, 19);
                    mIDlet.backGraphics.drawImage(uiImages[1], 0, mIDlet.y % 2 * 19 + 221 - 57, 20);
                    mIDlet.backGraphics.setClip(5 + (mIDlet.y + 1) % 2 * 7, 207, 56, 11);
                    if (mIDlet.soundOptionOn) {
                        mIDlet.backGraphics.drawImage(uiImages[21], 5 + (mIDlet.y + 1) % 2 * 7, 152 - (soundEnabled ? 2 : 1) * 11, 20);
                    } else {
                        mIDlet.backGraphics.drawImage(uiImages[21], 5 + (mIDlet.y + 1) % 2 * 7, 152, 20);
                    }
                    mIDlet.backGraphics.setClip(5 + mIDlet.y % 2 * 7, 225, 56, 11);
                    if (mIDlet.autoBattleOptionOn) {
                        mIDlet.backGraphics.drawImage(uiImages[21], 5 + mIDlet.y % 2 * 7, 137 - (autoBattleEnabled ? 1 : 2) * 11, 20);
                    } else {
                        mIDlet.backGraphics.drawImage(uiImages[21], 5 + mIDlet.y % 2 * 7, 137, 20);
                    }
                    mIDlet.backGraphics.translate(0, -40);
                }
                break;
            }
            // Turn banner. The panel slides in from bobOffset = -176 at 8 pixels per frame, so it
            // settles at 0 after 22 frames. It shows turnCount + 1 and, when positive, the income
            // just paid.
            case 109: {
                if (this.bobOffset < 0) {
                    this.bobOffset += 8;
                }
                this.backGraphics.translate(0, 40);
                this.battlefield.draw(this.backGraphics, frameCounter, this.startImages);
                this.drawHud(this.backGraphics, this.battlefield.terrainCost(this.cursorCol, this.cursorRow), Unit.terrainCost[this.battlefield.terrainCost(this.cursorCol, this.cursorRow)][0]);
                this.drawTopBar(this.backGraphics, gold[0]);
                this.backGraphics.setClip(this.bobOffset, 57, 240, 108);
                this.backGraphics.drawImage(uiImages[12], this.bobOffset, 57, 20);
                this.backGraphics.setClip(this.bobOffset + 42, 102, 94, 22);
                this.backGraphics.drawImage(uiImages[22], this.bobOffset + 42, 102, 20);
                // For turns below 10, the first 23-pixel cell of the digit strip (the cell
                // drawNumber uses for 0) pads the number to two places, so turn 3 reads as two
                // digits.
                if (turnCount < 9) {
                    this.backGraphics.setClip(this.bobOffset + 140, 102, 23, 26);
                    this.backGraphics.drawImage(uiImages[23], this.bobOffset + 140, 102, 20);
                    this.backGraphics.setClip(this.bobOffset + 140 + 23, 102, 23, 26);
                }
                this.drawNumber(turnCount + 1, this.bobOffset + 140 + 46, 102, 0, uiImages[23], this.backGraphics);
                if (this.income > 0) {
                    this.backGraphics.setClip(100 + this.bobOffset + 32, 146, 10, 9);
                    this.backGraphics.drawImage(uiImages[5], 100 + this.bobOffset + 32, 146, 20);
                    this.backGraphics.setClip(112 + this.bobOffset + 32, 146, 7, 7);
                    this.backGraphics.drawImage(uiImages[24], 112 + this.bobOffset + 32, 146, 20);
                    this.drawNumber(this.income, 160 + this.bobOffset + 32, 146, 0, uiImages[6], this.backGraphics);
                }
                // A single white flash, in the frame when the countdown reaches 28.
                if (timer == 28) {
                    this.backGraphics.setClip(0, 0, 240, 240);
                    this.backGraphics.setColor(0xFFFFFF);
                    this.backGraphics.fillRect(0, 0, 240, 240);
                }
                this.backGraphics.translate(0, -40);
                break;
            }
            // Dialogue box over the map. Speakers above 3 get the right-hand box art, speakers
            // below 3 the left name plate, and speaker 3 gets the left box with the right plate.
            // The name sits at x = 160 for speakers above 3, otherwise at 4.
            case 114: {
                this.backGraphics.translate(0, 40);
                this.battlefield.draw(this.backGraphics, frameCounter, this.startImages);
                this.drawHud(this.backGraphics, this.battlefield.terrainCost(this.cursorCol, this.cursorRow), Unit.terrainCost[this.battlefield.terrainCost(this.cursorCol, this.cursorRow)][0]);
                this.drawTopBar(this.backGraphics, gold[0]);
                this.backGraphics.setClip(0, 0, 240, 320);
                this.backGraphics.drawImage(uiImages[15 + (this.dialogSpeaker > 3 ? 1 : 0)], 0, 161, 20);
                if (this.dialogSpeaker < 3) {
                    this.backGraphics.setClip(0, 156, 50, 21);
                    this.backGraphics.drawImage(uiImages[25], 0, 93, 20);
                    this.backGraphics.setClip(50, 156, 48, 21);
                    this.backGraphics.drawImage(uiImages[25], 21, 93, 20);
                } else {
                    this.backGraphics.setClip(142, 156, 50, 21);
                    this.backGraphics.drawImage(uiImages[25], 142, 135, 20);
                    this.backGraphics.setClip(192, 156, 48, 21);
                    this.backGraphics.drawImage(uiImages[25], 163, 135, 20);
                }
                this.backGraphics.setClip(0, 0, 240, 320);
                this.backGraphics.setColor(0xFFFFFF);
                this.backGraphics.drawString(this.speakerNames[this.dialogSpeaker], this.dialogSpeaker > 3 ? 160 : 4, 158, 20);
                this.backGraphics.setClip(0, 0, 240, 320);
                // At most two lines of the current speech, starting at dialogLineOffset; the last
                // page of an odd-length speech shows one.
                for (int i = 0; i < 2 && this.dialogLineOffset + i < this.textLines.length; ++i) {
                    this.backGraphics.drawString(this.textLines[this.dialogLineOffset + i], 7, 180 + i * 22 + 5, 20);
                }
                this.backGraphics.translate(0, -40);
                break;
            }
            case 38: {
                this.drawLoading(this.backGraphics, this.menuStep, 100);
                break;
            }
        }
        // Anchor 3 is HCENTER | VCENTER, so the 240x320 buffer is centred on (120, 160).
        g.drawImage(this.backBuffer, 120, 160, 3);
        // Map screens fall through into case 112 and get the black bars a second time. State 112
        // reached from the main menu (returnState 30) breaks before drawing any bars.
        switch (screenState) {
            case 0: 
            case 8: 
            case 88: 
            case 101: 
            case 102: 
            case 103: 
            case 104: 
            case 105: 
            case 106: 
            case 107: 
            case 109: 
            case 111: 
            case 114: 
            case 115: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 40);
                g.fillRect(0, 280, 240, 40);
            }
            case 112: {
                if (returnState == 30) break;
                g.setColor(0);
                g.fillRect(0, 0, 240, 40);
                g.fillRect(0, 280, 240, 40);
            }
        }
    }

    /**
     * Parses a .bsprite resource into the six sprite tables of one side (0 player, 1 enemy), in
     * order: header, modules, placements, frames, four bytes per frame, animation steps and
     * animations. Counts are little-endian shorts and most fields are signed bytes, so module
     * coordinates above 127 read as negative. A short file makes the readers return 0, which
     * leaves zero-length or zeroed tables.
     */
    private void loadSpriteData(String path, int side) {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
        System.out.println(new StringBuffer().append("version:").append(GameCanvas.readShortValue(in)).toString());
        System.out.println(new StringBuffer().append("moudles settings:").append(GameCanvas.readByteValue(in)).toString());
        System.out.println(new StringBuffer().append("frames settings:").append(GameCanvas.readByteValue(in)).toString());
        System.out.println(new StringBuffer().append("anims settings:").append(GameCanvas.readByteValue(in)).toString());
        // One more header byte is read and skipped to reach the module count.
        GameCanvas.readByteValue(in);
        short moduleCount = GameCanvas.readShortValue(in);
        System.out.println(new StringBuffer().append("number of modules:").append(moduleCount).toString());
        this.moduleData[side] = new int[moduleCount][5];
        for (int i = 0; i < moduleCount; ++i) {
            // Column 0 is always 0; playAnimation reads module columns 1 to 4.
            this.moduleData[side][i][0] = 0;
            this.moduleData[side][i][1] = GameCanvas.readByteValue(in);
            this.moduleData[side][i][2] = GameCanvas.readByteValue(in);
            this.moduleData[side][i][3] = GameCanvas.readByteValue(in);
            this.moduleData[side][i][4] = GameCanvas.readByteValue(in);
        }
        short frameCount = GameCanvas.readShortValue(in);
        this.frameData[side] = new int[frameCount][4];
        for (int i = 0; i < frameCount; ++i) {
            this.frameData[side][i][0] = GameCanvas.readByteValue(in);
            this.frameData[side][i][1] = GameCanvas.readShortValue(in);
            this.frameData[side][i][2] = GameCanvas.readShortValue(in);
            this.frameData[side][i][3] = GameCanvas.readByteValue(in);
        }
        short partCount = GameCanvas.readShortValue(in);
        this.partData[side] = new int[partCount][2];
        for (int i = 0; i < partCount; ++i) {
            for (int j = 0; j < 2; ++j) {
                this.partData[side][i][j] = GameCanvas.readShortValue(in);
            }
        }
        this.partOffsets[side] = new int[partCount][4];
        for (int i = 0; i < partCount; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.partOffsets[side][i][j] = GameCanvas.readByteValue(in);
            }
        }
        short animCount = GameCanvas.readShortValue(in);
        this.animData[side] = new int[animCount][5];
        for (int i = 0; i < animCount; ++i) {
            for (int j = 0; j < 5; ++j) {
                this.animData[side][i][j] = GameCanvas.readByteValue(in);
            }
        }
        short sequenceCount = GameCanvas.readShortValue(in);
        this.animFrames[side] = new int[sequenceCount][2];
        for (int i = 0; i < sequenceCount; ++i) {
            this.animFrames[side][i][0] = GameCanvas.readByteValue(in);
            this.animFrames[side][i][1] = GameCanvas.readShortValue(in);
        }
        try {
            in.close();
        }
        catch (IOException e) {
            // read already
        }
    }

    /**
     * Returns the next byte sign-extended (-128 to 127), or 0 if the stream fails or ends.
     */
    private static int readByteValue(DataInputStream dataIn) {
        int byteValue = 0;
        try {
            byteValue = dataIn.readByte();
        }
        catch (IOException e) {
            byteValue = 0;
        }
        return byteValue;
    }

    // little-endian 16-bit value
    private static short readShortValue(DataInputStream dataIn) {
        // Example: bytes 0x34 then 0x12 give 0x1234, which is 4660; values above 32767 wrap
        // negative in the short cast. If either byte is missing the result stays 0, because the
        // assignment is never reached.
        short shortValue = 0;
        try {
            int low = dataIn.readByte() & 0xFF;
            shortValue = (short)(((dataIn.readByte() & 0xFF) << 8) + low);
        }
        catch (IOException e) {
            // keep the value read so far
        }
        return shortValue;
    }

    /**
     * Draws the current step of animation type on side at (x, y) and advances one game frame. The
     * step gives a frame and an offset; each of the frame's placements draws one module. Once the
     * step has been shown for its duration, spriteIndex moves on. It returns true when spriteIndex
     * reaches the animation's step count, and the caller must then reset spriteIndex and
     * spriteFrames before drawing it again.
     */
    private boolean playAnimation(Graphics g, int type, int side, int x, int y) {
        int frame = this.animData[side][this.spriteIndex[side] + this.animFrames[side][type][1]][0];
        int frameX = x + this.animData[side][this.spriteIndex[side] + this.animFrames[side][type][1]][2];
        int frameY = y + this.animData[side][this.spriteIndex[side] + this.animFrames[side][type][1]][3];
        for (int i = 0; i < this.partData[side][frame][0]; ++i) {
            int part = i + this.partData[side][frame][1];
            int module = this.frameData[side][part][0];
            int drawX = frameX + this.frameData[side][part][1];
            int drawY = frameY + this.frameData[side][part][2];
            int srcX = this.moduleData[side][module][1];
            int srcY = this.moduleData[side][module][2];
            int width = this.moduleData[side][module][3];
            int height = this.moduleData[side][module][4];
            // Each module is drawn by clipping to its screen rectangle and offsetting the whole
            // sheet by (srcX, srcY), so only that source rectangle shows.
            g.setClip(drawX, drawY, width, height);
            g.drawImage(this.battleSprites[side], drawX - srcX, drawY - srcY, 20);
        }
        ++this.spriteFrames[side];
        // Example: a step with duration 2 is drawn on two calls. On the second call the counter
        // hits 2, the step advances and the counter resets.
        if (this.spriteFrames[side] >= this.animData[side][this.spriteIndex[side] + this.animFrames[side][type][1]][1]) {
            ++this.spriteIndex[side];
            this.spriteFrames[side] = 0;
        }
        return this.spriteIndex[side] >= this.animFrames[side][type][0];
    }

    /**
     * Draws one frame of the battle scene. hp1 is the enemy side's shown hp and hp2 the player
     * side's, both in tenths. ww selects whose attack is playing. It returns true when the
     * attacker's attack animation (type 2) has completed.
     */
    private boolean drawBattle(Graphics g, int animWait, int delta, int hp1, int hp2, boolean ww) {
        g.drawImage(this.backgroundImage, 0, 88, 20);
        g.drawImage(this.hudImages[1], 0, 31, 20);
        g.drawImage(this.hudImages[1], 0, 226, 20);
        g.setClip(62, 51, 133, 15);
        g.drawImage(this.hudImages[2], 62, 51, 20);
        g.setClip(114, 48, 75, 13);
        // Enemy name comes from row enemyUnitIndex - 7 of the name strip, because enemy indices
        // run 7 to 13.
        g.drawImage(this.hudImages[6], 189, 48 - (this.enemyUnitIndex - 7) * 13, 24);
        g.setClip(43, 248, 133, 15);
        g.drawImage(this.hudImages[2], 43, 233, 20);
        g.setClip(48, 245, 75, 13);
        g.drawImage(this.hudImages[5], 48, 245 - this.playerUnitIndex * 13, 20);
        this.drawDigits(g, hp1, 196, 49);
        // The enemy bar loses 9 pixels per lost tenth down to 4, then 13 per tenth below that. hp1
        // = 10 starts the clip at 88 (full), hp1 = 5 at 133, hp1 = 2 at 164.
        g.setClip(88 + (10 - hp1 < 7 ? (10 - hp1) * 9 : 63 + (3 - hp1) * 13), 65, 102, 13);
        g.drawImage(this.hudImages[3], 88, 65, 20);
        this.drawDigits(g, hp2, 9, 248);
        // The player bar's width grows the opposite way: 13 pixels for each of the first three
        // tenths, then 9 each. hp2 = 10 gives 102 and hp2 = 3 gives 39.
        g.setClip(47, 262, hp2 > 3 ? 39 + (hp2 - 3) * 9 : hp2 * 13, 13);
        g.drawImage(this.hudImages[3], 47, 249, 20);
        if (ww) {
            // While the player side attacks, the enemy side plays its hit animation (type 1) only
            // while the attacker's step is inside the unit's min-to-max window, otherwise idle
            // (type 0). Whenever its animation ends it restarts from step 0, and a defeated
            // defender (hp 0) is not drawn.
            if (hp1 > 0 && this.playAnimation(g, this.spriteIndex[0] >= this.unitMinRange[this.playerUnitIndex] && this.spriteIndex[0] <= this.unitMaxRange[this.playerUnitIndex] ? 1 : 0, 1, this.cardX[this.enemyUnitIndex] + 32, this.cardY[this.enemyUnitIndex] + 56)) {
                this.spriteFrames[1] = 0;
                this.spriteIndex[1] = 0;
            }
            return this.playAnimation(g, 2, 0, this.cardX[this.playerUnitIndex] + 32, this.cardY[this.playerUnitIndex] + 56);
        }
        // Mirror case for an enemy attack: the player side reacts, and the enemy side's type-2
        // animation decides when the phase ends.
        if (hp2 > 0 && this.playAnimation(g, this.spriteIndex[1] >= this.unitMinRange[this.enemyUnitIndex] && this.spriteIndex[1] <= this.unitMaxRange[this.enemyUnitIndex] ? 1 : 0, 0, this.cardX[this.playerUnitIndex] + 32, this.cardY[this.playerUnitIndex] + 56)) {
            this.spriteFrames[0] = 0;
            this.spriteIndex[0] = 0;
        }
        return this.playAnimation(g, 2, 1, this.cardX[this.enemyUnitIndex] + 32, this.cardY[this.enemyUnitIndex] + 56);
    }

    /**
     * Two digits from a strip of 20-pixel cells, tens then units, 18 pixels apart; 7 shows as 07.
     */
    private void drawDigits(Graphics g, int value, int x, int y) {
        g.setClip(x, y, 20, 26);
        g.drawImage(this.hudImages[0], x - 20 * (value / 10), y, 20);
        g.setClip(x + 18, y, 20, 26);
        g.drawImage(this.hudImages[0], x + 18 - 20 * (value % 10), y, 20);
    }

    // digit width, height and current digit are kept in the slide fields
    private void drawNumber(int value, int x, int y, int align, Image numImage, Graphics g) {
        // Digits are drawn right to left from the right edge x, one tenth of the strip width each.
        // With 8-pixel digits and x = 54, 305 puts 5 at 46, 0 at 38 and 3 at 30. A value of 0 or
        // less draws nothing.
        this.slideOffset = numImage.getWidth() / 10;
        this.slideX = numImage.getHeight();
        while (value > 0) {
            this.slideDirection = value % 10;
            value /= 10;
            x -= this.slideOffset;
            g.setClip(x, y, this.slideOffset, this.slideX);
            g.drawImage(numImage, x - this.slideDirection * this.slideOffset, y, 20);
        }
    }

    /**
     * Rebuilds the action menu for unit. Capture needs a unit type above 11 standing on a marker
     * of kind 1, 2, 4, 6 or 8. Attack needs at least one target from getEnemyTargets and is not
     * offered to type 6 after it has moved (path longer than one cell). Wait is always added. The
     * cursor goes back to row 0 and actionList is refilled from getAttackableTiles.
     */
    public final void prepareAction(Unit unit) {
        this.menuItemCount = 0;
        this.menuFlags = 0;
        Action mk = this.battlefield.findMarkerAt(unit.x, unit.y);
        if (unit.type > 11 && mk != null && (mk.kind == 1 || mk.kind == 8 || mk.kind == 2 || mk.kind == 6 || mk.kind == 4)) {
            this.menuFlags = (byte)(this.menuFlags + 2);
            ++this.menuItemCount;
        }
        // The target list is refreshed only when the attack row is possible, so a type-6 unit that
        // moved keeps the previous list.
        if (unit.type != 6 || unit.path.length <= 1) {
            this.selectableUnits = unit.getEnemyTargets(true);
            if (this.selectableUnits != null) {
                this.menuFlags = (byte)(this.menuFlags + 1);
                ++this.menuItemCount;
            }
        }
        this.menuFlags = (byte)(this.menuFlags + 4);
        ++this.menuItemCount;
        this.y = 0;
        this.actionList = null;
        this.actionList = unit.getAttackableTiles();
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Game loop. Each frame folds keys, runs the logic for screenState, paints synchronously, then
     * sleeps to hold at least 50 ms per frame. When running turns false it saves settings and
     * exits; any exception ends the loop after printing its trace.
     */
    public final void run() {
        try {
            while (this.running) {
                // While paused the thread yields in a tight loop without sleeping or repainting.
                if (this.paused) {
                    Thread.yield();
                    continue;
                }
                if (++frameCounter > 10000) {
                    frameCounter = 0;
                }
                // a key pressed and released within one frame still counts once; the key
                // callbacks wait while the keys are taken, so no press falls between read and reset
                synchronized (this) {
                    // Example: A pressed and released within one frame gives tapped = A. held
                    // gains A, loses it to the release, and regains it from tapped, so A counts
                    // this frame; releasedKeys keeps A so the next fold clears it if still
                    // unconsumed.
                    int tapped = this.pressedKeys & this.releasedKeys;
                    this.heldKeys |= this.pressedKeys;
                    this.heldKeys &= ~this.releasedKeys;
                    this.heldKeys |= tapped;
                    this.pressedKeys = 0;
                    this.releasedKeys = tapped;
                }
                switch (screenState) {
                    case 0: {
                        // Key masks combine the bits from mapKeyCode: 65 is up (raw -1 or '2'),
                        // 4098 down (-2 or '8'), 260 left (-3 or '4'), 1032 right (-4 or '6'),
                        // 328192 confirm (-5, -6 or '5'), 131072 back (-7) and 32768 '#'.
                        if (this.inputEnabled && this.consumeKey(65, true)) {
                            this.cursorRow = this.cursorRow < 1 ? 0 : this.cursorRow - 1;
                            // Cells are 24 pixels; the camera keeps the cursor about 92 pixels
                            // below the top edge and never above 0. Row 6 gives cameraY = 52.
                            this.battlefield.cameraY = Math.max(this.cursorRow * 24 - 92, 0);
                            this.battlefield.stepSelectedTo(this.cursorCol, this.cursorRow);
                            break;
                        }
                        if (this.inputEnabled && this.consumeKey(4098, true)) {
                            ++this.cursorRow;
                            this.cursorRow = Math.min(this.battlefield.mapHeight - 1, this.cursorRow);
                            // Camera capped so the 208-pixel view stops at the map's bottom edge;
                            // with 12 rows and the cursor on row 11, min(172, 80) gives 80.
                            this.battlefield.cameraY = Math.min(this.cursorRow * 24 - 92, this.battlefield.mapHeight * 24 - 208);
                            this.battlefield.stepSelectedTo(this.cursorCol, this.cursorRow);
                            break;
                        }
                        if (this.inputEnabled && this.consumeKey(260, true)) {
                            this.cursorCol = this.cursorCol < 1 ? 0 : this.cursorCol - 1;
                            this.battlefield.cameraX = Math.max(this.cursorCol * 24 - 76, 0);
                            this.battlefield.stepSelectedTo(this.cursorCol, this.cursorRow);
                            break;
                        }
                        if (this.inputEnabled && this.consumeKey(1032, true)) {
                            ++this.cursorCol;
                            this.cursorCol = Math.min(this.battlefield.mapWidth - 1, this.cursorCol);
                            // Camera capped at mapWidth * 24 - 176 so the view stops at the right
                            // edge; 20 columns give a cap of 304.
                            this.battlefield.cameraX = Math.min(this.cursorCol * 24 - 92, this.battlefield.mapWidth * 24 - 176);
                            this.battlefield.stepSelectedTo(this.cursorCol, this.cursorRow);
                            break;
                        }
                        // Confirm on the map, tried in order: with a selected unit of type above
                        // 6, commit its planned move; otherwise a unit under the cursor (selected
                        // only when its state is 5); otherwise a kind-7 marker (opens recruiting);
                        // otherwise an empty cell (opens the in-game menu).
                        if (this.consumeKey(328192, true)) {
                            this.battlefield.scrolling = false;
                            // With such a unit selected, confirm only ever acts on its move; the
                            // break below keeps it from reaching the cell lookups, even when the
                            // move is not committed.
                            if (this.inputEnabled && this.battlefield.selectedUnit != null && this.battlefield.selectedUnit.type > 6) {
                                BattleMap map = this.battlefield;
                                // confirm the move when the cursor sits on the end of the planned path
                                if (map.selectedUnit != null && map.selectedUnit.state != 4 && map.selectedUnit.x == this.moveFromCol && map.selectedUnit.y == this.moveFromRow
                                        && map.moveTrail[map.trailLength - 1][0] == this.cursorCol && map.moveTrail[map.trailLength - 1][1] == this.cursorRow) {
                                    // Another unit on the destination cuts the trail back to its
                                    // first cell instead of committing.
                                    Unit occupant = map.findUnitAt(this.cursorCol, this.cursorRow);
                                    if (occupant != null && occupant != map.selectedUnit) {
                                        map.trailLength = 1;
                                        break;
                                    }
                                    map.highlightCells = null;
                                    // The trail is copied into a fresh path array sized to its
                                    // length, so later trail edits do not reach the unit;
                                    // trailLength 0 then clears the drawn trail.
                                    int[][] path = new int[map.trailLength][3];
                                    System.arraycopy(map.moveTrail, 0, path, 0, path.length);
                                    map.selectedUnit.setPath(path);
                                    map.trailLength = 0;
                                }
                                break;
                            }
                            Unit tu = this.battlefield.findUnitAt(this.cursorCol, this.cursorRow);
                            if (this.inputEnabled && tu != null) {
                                // Only units in state 5 can be picked. Their cell is recorded as
                                // the move origin for the back key in the action menu.
                                if (tu.state == 5) {
                                    this.moveFromCol = this.cursorCol;
                                    this.moveFromRow = this.cursorRow;
                                    this.battlefield.selectUnit(tu);
                                }
                                break;
                            }
                            Action tm = this.battlefield.findMarkerAt(this.cursorCol, this.cursorRow);
                            if (this.inputEnabled && tm != null && tm.kind == 7) {
                                this.y = 0;
                                this.selectedItem = tm;
                                screenState = 103;
                            }
                            if (this.inputEnabled && tm == null && tu == null) {
                                this.y = 0;
                                screenState = 104;
                            }
                            break;
                        }
                        // Back clears the selection, except while the selected unit is in state 4.
                        if (this.inputEnabled && this.consumeKey(131072, true)) {
                            if (this.battlefield.selectedUnit != null && this.battlefield.selectedUnit.state == 4) break;
                            this.battlefield.selectUnit(null);
                            break;
                        }
                        Unit next;
                        // '#' jumps to the next ready unit. If the camera is not yet over it, map
                        // scrolling starts and the cursor stays put until a later press.
                        if (this.inputEnabled && this.consumeKey(32768, true) && (next = this.battlefield.nextReadyUnit(true)) != null) {
                            if (!this.battlefield.ensureVisible(next, true)) {
                                this.battlefield.scrolling = true;
                                break;
                            }
                            this.cursorCol = next.x;
                            this.cursorRow = next.y;
                        }
                        break;
                    }
                    case 1: {
                        // Waits for the animation to finish, but confirm skips ahead and resolves
                        // the fight at once.
                        if (!this.battleDone && !this.consumeKey(328192, true)) break;
                        this.battlefield.resolveAction(this.attackerUnit, this.defenderUnit, true);
                        break;
                    }
                    // Ending screen: confirm reloads the main-menu art and returns there with
                    // music stopped.
                    case 108: {
                        if (!this.consumeKey(328192, true)) break;
                        this.loadStartImages();
                        this.y = 0;
                        screenState = 30;
                        GameCanvas.stopSounds();
                        break;
                    }
                    // Retry banner: confirm reloads the current stage's map (loadStage also saves
                    // the stage index), then state 14 reloads the menu art and lands on the main
                    // menu.
                    case 107: {
                        if (!this.consumeKey(328192, true)) break;
                        this.loadStage();
                        screenState = 14;
                        this.menuStep = 0;
                        GameCanvas.stopSounds();
                        break;
                    }
                    // Payment screen: key '1' (bit 32) sends the message, '0' (bit 16) saves
                    // settings and exits. A send that fails leaves the screen waiting for another
                    // key.
                    case 25: {
                        if (this.consumeKey(32, true)) {
                            if (!this.sendSms("12345", "SMS_PAYLOAD_CODE")) break;
                            // Only stages 3 and 5 are named; any other stage index sets the
                            // stage-7 flag.
                            if (this.stageIndex == 3) {
                                stage3Unlocked = true;
                            } else if (this.stageIndex == 5) {
                                stage5Unlocked = true;
                            } else {
                                stage7Unlocked = true;
                            }
                            byte[] dat = new byte[]{(byte)(stage3Unlocked ? 1 : 0), (byte)(stage5Unlocked ? 1 : 0), (byte)(stage7Unlocked ? 1 : 0)};
                            GameCanvas.writeRecord("msg", 4, dat, 0, dat.length);
                            // The confirmation shows for at most 250 frames, about 12.5 s at the
                            // 50 ms frame floor.
                            timer = 250;
                            screenState = 26;
                            break;
                        }
                        if (!this.consumeKey(16, true)) break;
                        this.saveAndExit();
                        break;
                    }
                    // Back from help returns to the screen that opened it, with the cursor on row
                    // 3.
                    case 35: {
                        if (!this.consumeKey(131072, true)) break;
                        screenState = returnState;
                        this.y = 3;
                        break;
                    }
                    case 89: {
                        if (!this.consumeKey(328192, true)) break;
                        screenState = 0;
                        break;
                    }
                    // Confirm starts a battle between two fixed units, built with types 12 and 5,
                    // through the normal loader.
                    case 99: {
                        if (!this.consumeKey(328192, true)) break;
                        screenState = 116;
                        GameCanvas.instance.playerSideUnit = new Unit(12, 5, 0, 3, 5);
                        GameCanvas.instance.enemySideUnit = new Unit(5, 5, 0, 3, 5);
                        GameCanvas.instance.playerAttacks = true;
                        this.menuStep = 0;
                        break;
                    }
                    case 110: {
                        if (!this.consumeKey(328192, true)) break;
                        timer = 20;
                        screenState = 111;
                        break;
                    }
                    case 26: {
                        // Confirm leaves at once; the countdown only runs while confirm is not
                        // pressed, so it also leaves after 250 frames.
                        if (!this.consumeKey(328192, true) && --timer >= 0) break;
                        screenState = 110;
                        break;
                    }
                    case 105: {
                        if (!this.consumeKey(328192, true)) break;
                        screenState = 0;
                        break;
                    }
                    // Recruit screen: up and down stay within the stage's class count, and confirm
                    // recruits type 13 - y at the selected marker. y = 0 recruits type 13.
                    case 103: {
                        if (this.consumeKey(65, true)) {
                            if (this.y <= 0) break;
                            --this.y;
                            break;
                        }
                        if (this.consumeKey(4098, true)) {
                            if (this.y >= recruitClasses[this.stageIndex].length - 1) break;
                            ++this.y;
                            break;
                        }
                        if (this.consumeKey(328192, true)) {
                            this.battlefield.recruitUnit(this.selectedItem, 13 - this.y, 0);
                            screenState = 0;
                            break;
                        }
                        if (!this.consumeKey(131072, true)) break;
                        screenState = 0;
                        break;
                    }
                    case 111: {
                        // Starts the stage's dialogue at speech 0, wrapped to 228 pixels, and
                        // switches to the dialogue screen.
                        this.dialogIndex = 0;
                        this.dialogSpeaker = this.dialogSpeakers[this.stageIndex][this.dialogIndex];
                        this.textLines = GameCanvas.wrapText(this.dialogLines[this.stageIndex][this.dialogIndex], 228, this.smallFont);
                        this.dialogLineOffset = 0;
                        this.textScrollY = 204;
                        this.textScrollSpeed = 3;
                        this.textScrollEnd = this.textLines.length * 14 - 20;
                        screenState = 114;
                        break;
                    }
                    // Confirm shows the next two lines. Past the last line the next speech begins;
                    // after the last speech the turn banner slides in for up to 50 frames.
                    case 114: {
                        if (!this.consumeKey(328192, true)) break;
                        this.dialogLineOffset += 2;
                        if (this.dialogLineOffset >= this.textLines.length) {
                            ++this.dialogIndex;
                            if (this.dialogIndex >= this.dialogSpeakers[this.stageIndex].length) {
                                timer = 50;
                                this.bobOffset = -176;
                                screenState = 109;
                                break;
                            }
                            this.dialogSpeaker = this.dialogSpeakers[this.stageIndex][this.dialogIndex];
                            this.textLines = GameCanvas.wrapText(this.dialogLines[this.stageIndex][this.dialogIndex], 228, this.smallFont);
                            this.dialogLineOffset = 0;
                            this.textScrollY = 205;
                            this.textScrollSpeed = 3;
                            this.textScrollEnd = this.textLines.length * 14 - 20;
                        }
                        break;
                    }
                    // Confirm on the win banner advances to the next stage and shows its story,
                    // passing first through the unlock check in state 5. After stage 8, the last
                    // of nine, it shows the ending instead.
                    case 106: {
                        if (!this.consumeKey(328192, true)) break;
                        if (this.stageIndex < 8) {
                            ++this.stageIndex;
                            this.loadStage();
                            // Rewraps the story at 216 pixels, replacing the 160-pixel wrap
                            // loadStage just made.
                            this.textLines = GameCanvas.wrapText(this.stageStories[this.stageIndex], 216, this.smallFont);
                            screenState = 5;
                            GameCanvas.stopSounds();
                            break;
                        }
                        screenState = 108;
                        break;
                    }
                    // Help entry from the main menu: row 3 shows helpTexts[1] and row 4
                    // helpTexts[2]. textScrollEnd adds 20 pixels of slack to 18 pixels per line.
                    case 32: {
                        returnState = 30;
                        this.textScrollY = 70;
                        this.textScrollSpeed = 1;
                        this.textLines = GameCanvas.wrapText(this.helpTexts[this.y - 2][0], 226, this.smallFont);
                        this.textScrollEnd = this.textLines.length * 18 + 20;
                        screenState = 35;
                        break;
                    }
                    // Two-entry chooser; confirm on either entry goes to the text screen with its
                    // scroll reset, leaving textLines as it was.
                    case 39: {
                        if (this.consumeKey(65, true)) {
                            if (this.y > 0) {
                                --this.y;
                            }
                            break;
                        }
                        if (this.consumeKey(4098, true)) {
                            if (this.y < 1) {
                                ++this.y;
                            }
                            break;
                        }
                        if (this.consumeKey(328192, true)) {
                            if (this.y == 0) {
                                this.y = 0;
                                this.textScrollY = 70;
                                this.textScrollSpeed = 1;
                                this.textScrollEnd = this.helpTexts[this.y].length * 14 - 20;
                                screenState = 35;
                                break;
                            }
                            if (this.y != 1) break;
                            this.y = 1;
                            this.textScrollY = 70;
                            this.textScrollSpeed = 1;
                            this.textScrollEnd = this.helpTexts[this.y].length * 14 - 20;
                            screenState = 35;
                            break;
                        }
                        if (!this.consumeKey(131072, true)) break;
                        screenState = returnState;
                        break;
                    }
                    // After the second logo, frees it and loads the two progress bar images the
                    // loading screens need.
                    case 12: {
                        if (--timer > 0) break;
                        screenState = 13;
                        this.logoImage = null;
                        System.gc();
                        timer = 0;
                        this.loadingBarImages[0] = GameCanvas.loadImage("/logoin1.png");
                        this.loadingBarImages[1] = GameCanvas.loadImage("/logoin2.png");
                        break;
                    }
                    case 11: {
                        if (--timer > 0) break;
                        screenState = 12;
                        this.logoImage = null;
                        System.gc();
                        timer = 20;
                        this.logoImage = GameCanvas.loadImage("/NetEase_Logo_3.png");
                        break;
                    }
                    // Loads one UI image per frame, /commp/001.png to /commp/026.png: timer 0 to 8
                    // use the "00" prefix and 9 to 25 the "0" prefix. After all 26 it opens the
                    // main menu with music 0.
                    case 13: {
                        if (timer < 9) {
                            uiImages[timer] = GameCanvas.loadImage(new StringBuffer().append("/commp/00").append(timer + 1).append(".png").toString());
                            ++timer;
                            break;
                        }
                        if (timer < 26) {
                            uiImages[timer] = GameCanvas.loadImage(new StringBuffer().append("/commp/0").append(timer + 1).append(".png").toString());
                            ++timer;
                            break;
                        }
                        timer = 0;
                        screenState = 30;
                        this.playSound(0);
                        break;
                    }
                    // Continue: restores the settings saveGame wrote to record 2 (exactly four
                    // bytes) and starts loading with fromContinue set, so state 38 restores the
                    // map save afterwards.
                    case 31: {
                        byte[] record = GameCanvas.readRecord("dgt", 2);
                        if (record != null && record.length == 4) {
                            soundEnabled = record[0] == 1;
                            musicEnabled = record[1] == 1;
                            autoBattleEnabled = record[2] == 1;
                            this.stageIndex = record[3];
                        }
                        this.menuStep = 0;
                        screenState = 38;
                        this.y = 0;
                        this.fromContinue = true;
                        break;
                    }
                    // Main menu logic: waits for timer, then animates. The overlay slides left,
                    // the label drum rolls, the arrows ease back and the decorations sway between
                    // -8 and 8.
                    case 30: {
                        if (--timer > 0) break;
                        if (this.slideX > -240) {
                            this.slideX -= 10;
                        }
                        // The drum runs one way per move. Up starts at 7 with step -1 and reaches
                        // 0 in 7 frames; down starts at 2 with step +1, passes 7 and resets to 0
                        // after 6 frames.
                        if (this.slideOffset > 0) {
                            this.slideOffset += this.slideDirection;
                            if (this.slideOffset > 7) {
                                this.slideOffset = 0;
                            }
                        }
                        if (this.shakeOffset > 0) {
                            --this.shakeOffset;
                        }
                        this.bobOffset += this.bobDirection;
                        if (this.bobOffset >= 8) {
                            this.bobDirection = -1;
                        }
                        if (this.bobOffset <= -8) {
                            this.bobDirection = 1;
                        }
                        if (this.consumeKey(65, true)) {
                            if (this.y > 0) {
                                --this.y;
                                this.slideOffset = 7;
                                this.slideDirection = -1;
                                this.shakeOffset = 3;
                            }
                            break;
                        }
                        if (this.consumeKey(4098, true)) {
                            if (this.y < 5) {
                                ++this.y;
                                this.slideOffset = 2;
                                this.slideDirection = 1;
                                this.shakeOffset = 3;
                            }
                            break;
                        }
                        if (!this.consumeKey(328192, true)) break;
                        // Rows: 0 new game from stage 0, 1 continue, 2 options, 3 and 4 help, 5
                        // save settings and exit.
                        if (this.y == 0) {
                            this.stageIndex = 0;
                            this.menuStep = 0;
                            this.fromContinue = false;
                            screenState = 38;
                            break;
                        }
                        if (this.y == 1) {
                            this.y = 0;
                            screenState = 31;
                            break;
                        }
                        if (this.y == 2) {
                            returnState = 30;
                            this.y = 0;
                            this.shakeOffset = 20;
                            screenState = 112;
                            break;
                        }
                        if (this.y == 3) {
                            returnState = 30;
                            screenState = 32;
                            break;
                        }
                        if (this.y == 4) {
                            returnState = 30;
                            screenState = 32;
                            break;
                        }
                        if (this.y != 5) break;
                        this.saveAndExit();
                        break;
                    }
                    // Short countdown on the map before the action menu (102) opens.
                    case 101: {
                        if (--timer > 0) break;
                        screenState = 102;
                        break;
                    }
                    // Target chooser: up and down cycle through selectableUnits with wraparound,
                    // storing the target's cell in moveFromCol and moveFromRow. With 3 targets and
                    // y = 0, up gives (0 + 2) % 3 = 2.
                    case 8: {
                        if (this.consumeKey(65, true)) {
                            this.y = (this.y + this.selectableUnits.size() - 1) % this.selectableUnits.size();
                            Unit tu = (Unit)this.selectableUnits.elementAt(this.y);
                            this.moveFromCol = tu.x;
                            this.moveFromRow = tu.y;
                            break;
                        }
                        if (this.consumeKey(4098, true)) {
                            this.y = (this.y + 1) % this.selectableUnits.size();
                            Unit tu = (Unit)this.selectableUnits.elementAt(this.y);
                            this.moveFromCol = tu.x;
                            this.moveFromRow = tu.y;
                            break;
                        }
                        if (this.consumeKey(328192, true)) {
                            // With autoBattleEnabled the fight is shown in the animated battle
                            // scene; otherwise it is resolved on the map at once.
                            if (!GameCanvas.autoBattleEnabled) {
                                this.battlefield.resolveAction(this.battlefield.selectedUnit, (Unit)this.selectableUnits.elementAt(this.y), false);
                                break;
                            }
                            screenState = 116;
                            GameCanvas.instance.playerSideUnit = this.battlefield.selectedUnit;
                            GameCanvas.instance.enemySideUnit = (Unit)this.selectableUnits.elementAt(this.y);
                            GameCanvas.instance.playerAttacks = true;
                            this.menuStep = 0;
                        }
                        break;
                    }
                    // Action menu: rows wrap modulo menuItemCount. Confirm runs the row's action;
                    // back returns the unit to its move origin and drops the selection.
                    case 102: {
                        if (this.consumeKey(65, true)) {
                            this.y = (this.y + this.menuItemCount - 1) % this.menuItemCount;
                            break;
                        }
                        if (this.consumeKey(4098, true)) {
                            this.y = (this.y + 1) % this.menuItemCount;
                            break;
                        }
                        if (this.consumeKey(328192, true)) {
                            if ((this.menuFlags & 1) != 0 && this.y == 0) {
                                // One target attacks straight away; several open the target
                                // chooser starting at the first.
                                if (this.selectableUnits.size() == 1) {
                                    if (!GameCanvas.autoBattleEnabled) {
                                        this.battlefield.resolveAction(this.battlefield.selectedUnit, (Unit)this.selectableUnits.elementAt(0), false);
                                        break;
                                    }
                                    screenState = 116;
                                    GameCanvas.instance.playerSideUnit = this.battlefield.selectedUnit;
                                    GameCanvas.instance.enemySideUnit = (Unit)this.selectableUnits.elementAt(0);
                                    GameCanvas.instance.playerAttacks = true;
                                    this.menuStep = 0;
                                    break;
                                }
                                if (this.selectableUnits.size() > 1) {
                                    this.y = 0;
                                    Unit tu = (Unit)this.selectableUnits.elementAt(this.y);
                                    this.moveFromCol = tu.x;
                                    this.moveFromRow = tu.y;
                                    screenState = 8;
                                }
                                break;
                            }
                            // The capture row is row 1 when an attack row precedes it, otherwise
                            // row 0.
                            if ((this.menuFlags & 2) != 0 && ((this.menuFlags & 1) != 0 && this.y == 1 || (this.menuFlags & 1) == 0 && this.y == 0)) {
                                this.battlefield.captureMarker();
                                // captureMarker may end the stage by switching to a banner (106 or
                                // 107), so the map state is set only if it did not.
                                if (screenState != 106 && screenState != 107) {
                                    screenState = 0;
                                }
                                this.battlefield.selectedUnit = null;
                                break;
                            }
                            // Wait is always the last row; it marks the unit done (state 3) and
                            // forgets the move origin.
                            if ((this.menuFlags & 4) != 0 && this.menuItemCount - this.y == 1) {
                                this.moveFromCol = -1;
                                this.battlefield.selectedUnit.state = 3;
                                screenState = 0;
                                this.battlefield.selectedUnit = null;
                            }
                            break;
                        }
                        if (this.consumeKey(131072, true)) {
                            BattleMap map = this.battlefield;
                            if (map.selectedUnit != null) {
                                // Undoes the move by putting the unit back on its recorded origin
                                // cell and the cursor with it.
                                map.selectedUnit.x = GameCanvas.instance.moveFromCol;
                                map.selectedUnit.y = GameCanvas.instance.moveFromRow;
                                GameCanvas.instance.cursorCol = GameCanvas.instance.moveFromCol;
                                GameCanvas.instance.cursorRow = GameCanvas.instance.moveFromRow;
                                GameCanvas.instance.moveFromCol = -1;
                            }
                            screenState = 0;
                            this.battlefield.selectedUnit = null;
                        }
                        break;
                    }
                    // Battle loader, one step per frame so each load shows on screen. Steps: reset
                    // the done flag, backdrop, HUD images (image 4 skipped), roles, hp and damage,
                    // sprite sheets, sprite tables, hp baselines, then the battle screen at step
                    // 8.
                    case 116: {
                        switch (this.menuStep) {
                            case 0: {
                                this.battleDone = false;
                                break;
                            }
                            case 1: {
                                this.backgroundImage = GameCanvas.loadImage("/8.png");
                                break;
                            }
                            case 2: {
                                this.hudImages = new Image[7];
                                for (int i = 0; i < 7; ++i) {
                                    if (i == 4) continue;
                                    this.hudImages[i] = GameCanvas.loadImage(new StringBuffer().append("/").append(i).append(".png").toString());
                                }
                                break;
                            }
                            case 3: {
                                if (this.playerAttacks) {
                                    this.attackerUnit = this.playerSideUnit;
                                    this.defenderUnit = this.enemySideUnit;
                                    this.enemySideUnit.canAttack(this.playerSideUnit);
                                    break;
                                }
                                this.attackerUnit = this.enemySideUnit;
                                this.defenderUnit = this.playerSideUnit;
                                this.playerSideUnit.canAttack(this.enemySideUnit);
                                break;
                            }
                            case 4: {
                                // Attacker types up to 6 are enemy-side units, so the enemy opens
                                // in phase 1. Both formulas give 13 - type: type 13 gets index 0,
                                // type 0 gets index 13.
                                if (this.attackerUnit.type <= 6) {
                                    this.playerFirst = false;
                                    this.battlePhase = 1;
                                    this.playerUnitIndex = 13 - this.defenderUnit.type;
                                    this.enemyUnitIndex = 6 - this.attackerUnit.type + 7;
                                    // hp is shown in tenths plus one, so 47 hp shows as 5.
                                    // Predictions are rounded up to tenths by (d + 9) / 10, so 41
                                    // becomes 5.
                                    this.enemyHp = this.attackerUnit.hp / 10 + 1;
                                    this.playerHp = this.defenderUnit.hp / 10 + 1;
                                    this.playerDamage = Unit.predictDamage(this.attackerUnit, this.defenderUnit, this.attackerUnit.hp, this.defenderUnit.hp, true);
                                    // The second prediction takes the first result in the
                                    // defender-hp argument; the first result is what the
                                    // defender's shown hp becomes after the opening blow.
                                    this.enemyDamage = Unit.predictDamage(this.attackerUnit, this.defenderUnit, this.attackerUnit.hp, this.playerDamage, false);
                                    this.playerDamage = (this.playerDamage + 9) / 10;
                                    this.enemyDamage = (this.enemyDamage + 9) / 10;
                                    break;
                                }
                                this.playerFirst = true;
                                this.battlePhase = 0;
                                this.playerUnitIndex = 13 - this.attackerUnit.type;
                                this.enemyUnitIndex = 6 - this.defenderUnit.type + 7;
                                this.enemyHp = this.defenderUnit.hp / 10 + 1;
                                this.playerHp = this.attackerUnit.hp / 10 + 1;
                                this.enemyDamage = Unit.predictDamage(this.attackerUnit, this.defenderUnit, this.attackerUnit.hp, this.defenderUnit.hp, true);
                                this.playerDamage = Unit.predictDamage(this.attackerUnit, this.defenderUnit, this.attackerUnit.hp, this.enemyDamage, false);
                                this.playerDamage = (this.playerDamage + 9) / 10;
                                this.enemyDamage = (this.enemyDamage + 9) / 10;
                                break;
                            }
                            case 5: {
                                GameCanvas mIDlet = this;
                                mIDlet.battleSprites = new Image[2];
                                mIDlet.battleSprites[0] = GameCanvas.loadImage(mIDlet.unitImagePaths[mIDlet.playerUnitIndex]);
                                mIDlet.battleSprites[1] = GameCanvas.loadImage(mIDlet.unitImagePaths[mIDlet.enemyUnitIndex]);
                                break;
                            }
                            case 6: {
                                GameCanvas mIDlet = this;
                                mIDlet.spriteFrames = new int[2];
                                mIDlet.spriteIndex = new int[2];
                                mIDlet.moduleData = new int[2][][];
                                mIDlet.frameData = new int[2][][];
                                mIDlet.partData = new int[2][][];
                                mIDlet.partOffsets = new int[2][][];
                                mIDlet.animData = new int[2][][];
                                mIDlet.animFrames = new int[2][][];
                                mIDlet.loadSpriteData(mIDlet.spriteDataPaths[mIDlet.playerUnitIndex], 0);
                                mIDlet.loadSpriteData(mIDlet.spriteDataPaths[mIDlet.enemyUnitIndex], 1);
                                break;
                            }
                            case 7: {
                                // Baselines for the shown hp, taken from the player-side and
                                // enemy-side units whichever one attacks.
                                this.attackerHp = this.playerSideUnit.hp;
                                this.attackerMaxHp = this.attackerHp;
                                this.defenderHp = this.enemySideUnit.hp;
                                this.defenderMaxHp = this.defenderHp;
                                break;
                            }
                            case 8: {
                                // The screen changes here, yet menuStep is still incremented
                                // below; nothing in state 1 reads it.
                                screenState = 1;
                            }
                        }
                        ++this.menuStep;
                        break;
                    }
                    // Drops and reloads the seven main-menu images one per frame. At step 8 it
                    // opens the main menu with a 5-frame delay and the drum at rest.
                    case 14: {
                        switch (this.menuStep) {
                            case 0: {
                                this.startImages = null;
                                System.gc();
                                this.startImages = new Image[7];
                                break;
                            }
                            case 1: {
                                this.startImages[0] = GameCanvas.loadImage("/startp/001.png");
                                break;
                            }
                            case 2: {
                                this.startImages[1] = GameCanvas.loadImage("/startp/002.png");
                                break;
                            }
                            case 3: {
                                this.startImages[2] = GameCanvas.loadImage("/startp/003.png");
                                break;
                            }
                            case 4: {
                                this.startImages[3] = GameCanvas.loadImage("/startp/004.png");
                                break;
                            }
                            case 5: {
                                this.startImages[4] = GameCanvas.loadImage("/startp/005.png");
                                break;
                            }
                            case 6: {
                                this.startImages[5] = GameCanvas.loadImage("/startp/006.png");
                                break;
                            }
                            case 7: {
                                this.startImages[6] = GameCanvas.loadImage("/startp/007.png");
                                break;
                            }
                            case 8: {
                                this.y = 0;
                                timer = 5;
                                this.slideOffset = 0;
                                screenState = 30;
                            }
                        }
                        ++this.menuStep;
                        break;
                    }
                    // Calls loadResources every frame until menuStep reaches 100. Continue then
                    // restores the save and goes to the map; a new game resets gold and turns and
                    // shows the story scroll (110).
                    case 38: {
                        this.loadResources(this.stageIndex);
                        if (this.menuStep != 100) break;
                        this.menuStep = 0;
                        if (this.fromContinue) {
                            this.loadSave();
                            this.inputEnabled = true;
                            screenState = 0;
                            break;
                        }
                        GameCanvas.resetCounters();
                        this.textLines = GameCanvas.wrapText(this.stageStories[this.stageIndex], 216, this.smallFont);
                        this.textScrollY = 70;
                        this.textScrollSpeed = 1;
                        // Story scroll uses 18 pixels per line here with 20 pixels less travel.
                        this.textScrollEnd = this.textLines.length * 18 - 20;
                        GameCanvas.wrapText(this.stageTitles[this.stageIndex], 160, this.smallFont);
                        screenState = 110;
                        break;
                    }
                    // Saves, then returns to the in-game menu.
                    case 115: {
                        this.saveGame();
                        screenState = 104;
                        break;
                    }
                    case 88: {
                        if (--timer > 0) break;
                        screenState = 104;
                        break;
                    }
                    // In-game menu rows: 0 end turn, 1 objectives (story scroll 89), 2 options, 3
                    // save, 4 quit to the main menu. Rows 0, 1 and 3 act only during the player's
                    // turn.
                    case 104: {
                        if (this.consumeKey(65, true)) {
                            // Adding 4 is subtracting 1 modulo 5, so up from row 0 wraps to row 4.
                            this.y = (this.y + 4) % 5;
                            break;
                        }
                        if (this.consumeKey(4098, true)) {
                            this.y = (this.y + 1) % 5;
                            break;
                        }
                        if (this.consumeKey(328192, true)) {
                            if (this.y == 0 && BattleMap.playerTurn) {
                                this.battlefield.setPlayerTurn(false);
                                screenState = 0;
                                this.playSound(1);
                                break;
                            }
                            if (this.y == 1 && BattleMap.playerTurn) {
                                this.textLines = GameCanvas.wrapText(this.stageStories[this.stageIndex], 216, this.smallFont);
                                this.textScrollY = 70;
                                this.textScrollSpeed = 1;
                                this.textScrollEnd = this.textLines.length * 14 - 20;
                                GameCanvas.wrapText(this.stageTitles[this.stageIndex], 160, this.smallFont);
                                screenState = 89;
                                break;
                            }
                            if (this.y == 2) {
                                this.y = 0;
                                returnState = 104;
                                screenState = 112;
                                break;
                            }
                            if (this.y == 3 && BattleMap.playerTurn) {
                                screenState = 115;
                                break;
                            }
                            if (this.y != 4) break;
                            this.menuStep = 0;
                            screenState = 14;
                            GameCanvas.stopSounds();
                            break;
                        }
                        if (!this.consumeKey(131072, true)) break;
                        screenState = 0;
                        break;
                    }
                    // Options logic: the panels slide in 6 pixels per frame until shakeOffset hits
                    // 0. Left or up picks sound and right or down picks auto battle. Confirm
                    // toggles the chosen option.
                    case 112: {
                        if (this.shakeOffset > 0) {
                            this.shakeOffset -= 6;
                        }
                        if (this.shakeOffset < 0) {
                            this.shakeOffset = 0;
                        }
                        if (this.consumeKey(260, true) || this.consumeKey(65, true)) {
                            if (this.y > 0) {
                                --this.y;
                                this.soundOptionOn = false;
                                this.autoBattleOptionOn = false;
                            }
                            break;
                        }
                        if (this.consumeKey(1032, true) || this.consumeKey(4098, true)) {
                            if (this.y < 1) {
                                ++this.y;
                                this.soundOptionOn = false;
                                this.autoBattleOptionOn = false;
                            }
                            break;
                        }
                        if (this.consumeKey(328192, true)) {
                            if (this.y == 0) {
                                this.soundOptionOn = true;
                                this.autoBattleOptionOn = false;
                                // Turning sound off stops the music; turning it on restarts track
                                // 0 on the player's turn or 1 otherwise.
                                soundEnabled = !soundEnabled;
                                if (!soundEnabled) {
                                    GameCanvas.stopSounds();
                                    break;
                                }
                                this.playSound(BattleMap.playerTurn ? 0 : 1);
                                break;
                            }
                            if (this.y != 1) break;
                            this.soundOptionOn = false;
                            this.autoBattleOptionOn = true;
                            autoBattleEnabled = !autoBattleEnabled;
                            break;
                        }
                        // Back returns to returnState; when that is the main menu, the cursor
                        // lands on the options row (2).
                        if (!this.consumeKey(131072, true) || (screenState = returnState) != 30) break;
                        this.y = 2;
                        break;
                    }
                    // Unlock gate: stages 3, 5 and 7 go to the payment screen until their flag is
                    // set. Every other stage goes straight to the story scroll.
                    case 5: {
                        switch (this.stageIndex) {
                            case 3: {
                                if (!stage3Unlocked) {
                                    screenState = 25;
                                    break;
                                }
                                screenState = 110;
                                break;
                            }
                            case 5: {
                                if (!stage5Unlocked) {
                                    screenState = 25;
                                    break;
                                }
                                screenState = 110;
                                break;
                            }
                            case 7: {
                                if (!stage7Unlocked) {
                                    screenState = 25;
                                    break;
                                }
                                screenState = 110;
                                break;
                            }
                            default: {
                                screenState = 110;
                            }
                        }
                        break;
                    }
                    case 109: {
                        // The banner stays until the countdown runs out or confirm is pressed;
                        // then the player's turn starts with music 0.
                        if (--timer > 0 && !this.consumeKey(328192, true)) break;
                        this.battlefield.setPlayerTurn(true);
                        screenState = 0;
                        this.playSound(0);
                        break;
                    }
                }
                // serviceRepaints blocks until paint has run, so each frame's drawing finishes
                // before the frame time is measured.
                this.repaint();
                this.serviceRepaints();
                this.frameDelta = System.currentTimeMillis() - this.lastFrameTime;
                // Frame floor of 50 ms (20 frames a second), or 1000 ms in state 99. A frame that
                // took 30 ms sleeps 20 ms more.
                int minMs = screenState == 99 ? 1000 : 50;
                if (this.frameDelta < minMs) {
                    Thread.sleep(minMs - this.frameDelta);
                }
                this.lastFrameTime = System.currentTimeMillis();
                // Under 10 KB free, forces a garbage collection and a short pause before the next
                // frame.
                if (Runtime.getRuntime().freeMemory() < 10240L) {
                    try {
                        System.gc();
                        Thread.sleep(10L);
                    }
                    catch (Exception e) {
                        // ignore
                    }
                }
            }
            this.saveAndExit();
        }
        catch (Exception e) {
            // the game loop ends on any error, and says which
            e.printStackTrace();
        }
    }

    /**
     * Writes the four settings bytes, including the stage index, to record 3 and asks the MIDlet
     * to shut down.
     */
    private void saveAndExit() {
        byte[] dat = new byte[]{(byte)(soundEnabled ? 1 : 0), (byte)(musicEnabled ? 1 : 0), (byte)(autoBattleEnabled ? 1 : 0), (byte)this.stageIndex};
        GameCanvas.writeRecord("dgt", 3, dat, 0, dat.length);
        CMidlet.instance.destroyApp(false);
    }

    /**
     * Returns null when the resource cannot be read, so callers get a null slot instead of an
     * exception.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * The key callbacks are synchronized on the canvas like run's fold, so a bit set here is never
     * lost between that fold's read and reset.
     */
    public final synchronized void keyPressed(int code) {
        this.pressedKeys |= GameCanvas.mapKeyCode(code);
    }

    /**
     * Repeats count as fresh presses, so holding a direction key keeps moving the cursor.
     */
    public final synchronized void keyRepeated(int code) {
        this.pressedKeys |= GameCanvas.mapKeyCode(code);
    }

    public final synchronized void keyReleased(int code) {
        this.releasedKeys |= GameCanvas.mapKeyCode(code);
    }

    // returns whether any of the given key bits is held and clears them
    private boolean consumeKey(int key, boolean repeat) {
        boolean pressed = false;
        // key may combine several bits; any one being held counts, and all of them are cleared, so
        // 65 consumes both up bits at once.
        if ((this.heldKeys & key) != 0) {
            pressed = true;
            this.heldKeys &= ~key;
        }
        return pressed;
    }

    /**
     * Turns a raw key code into a single-bit mask: codes -1 to -7 map to 1, 2, 4, 8, 0x40000,
     * 0x10000 and 0x20000. Digits '0' to '9' map to 16 and to 32 through 8192, '*' to 16384 and
     * '#' to 32768. Any other code maps to 0 and is ignored.
     */
    private static int mapKeyCode(int keyCode) {
        int mapped = 0;
        switch (keyCode) {
            case -1: {
                mapped = 1;
                break;
            }
            case -2: {
                mapped = 2;
                break;
            }
            case -3: {
                mapped = 4;
                break;
            }
            case -4: {
                mapped = 8;
                break;
            }
            case -5: {
                mapped = 0x40000;
                break;
            }
            case -6: {
                mapped = 0x10000;
                break;
            }
            case -7: {
                mapped = 0x20000;
                break;
            }
            case 49: {
                mapped = 32;
                break;
            }
            case 50: {
                mapped = 64;
                break;
            }
            case 51: {
                mapped = 128;
                break;
            }
            case 52: {
                mapped = 256;
                break;
            }
            case 53: {
                mapped = 512;
                break;
            }
            case 54: {
                mapped = 1024;
                break;
            }
            case 55: {
                mapped = 2048;
                break;
            }
            case 56: {
                mapped = 4096;
                break;
            }
            case 57: {
                mapped = 8192;
                break;
            }
            case 48: {
                mapped = 16;
                break;
            }
            case 42: {
                mapped = 16384;
                break;
            }
            case 35: {
                mapped = 32768;
            }
        }
        return mapped;
    }

    // loads one chunk of stage resources per call; menuStep reaches 100 when done
    private void loadResources(int stage) throws IOException {
        if (this.menuStep < 5) {
            resourceStream = this.getClass().getResourceAsStream("/data.txt");
            this.dataReader = new DataInputStream(resourceStream);
            // Each table in /data.txt is a row count, a column count and then the values row by
            // row, all parsed by readNumber.
            int damageRows = this.readNumber();
            int damageCols = this.readNumber();
            Unit.damageTable = new int[damageRows][damageCols];
            for (int r = 0; r < damageRows; ++r) {
                for (int c = 0; c < damageCols; ++c) {
                    Unit.damageTable[r][c] = this.readNumber();
                }
            }
            int statRows = this.readNumber();
            int statCols = this.readNumber();
            Unit.unitStats = new short[statRows][statCols];
            for (int r = 0; r < statRows; ++r) {
                for (int c = 0; c < statCols; ++c) {
                    Unit.unitStats[r][c] = (short)this.readNumber();
                }
            }
            int terrainRows = this.readNumber();
            int terrainCols = this.readNumber();
            Unit.terrainCost = new int[terrainRows][terrainCols];
            for (int r = 0; r < terrainRows; ++r) {
                for (int c = 0; c < terrainCols; ++c) {
                    Unit.terrainCost[r][c] = this.readNumber();
                }
            }
            this.cursorRow = 5;
            this.cursorCol = 5;
            // The main-menu images are dropped and /xxx/0.png to /xxx/6.png are loaded in their
            // place for the map.
            for (int i = 0; i < 7; ++i) {
                this.startImages[i] = null;
            }
            this.startImages = null;
            System.gc();
            this.startImages = new Image[7];
            for (int i = 0; i < 7; ++i) {
                this.startImages[i] = GameCanvas.loadImage(new StringBuffer().append("/xxx/").append(i).append(".png").toString());
            }
            BattleMap.spriteSheets = new Image[10];
            this.menuStep = 5;
        } else if (this.menuStep < 10) {
            GameCanvas.menuImages[0] = GameCanvas.loadImage("/menu/0.png");
            this.menuStep = 10;
        } else if (this.menuStep < 20) {
            ++this.menuStep;
            // The step is raised before use, so menuStep 10 loads /mapImage/0.png and 19 loads
            // /mapImage/9.png. Image.createImage is used directly, so a missing file throws out of
            // run and ends the game loop.
            BattleMap.spriteSheets[this.menuStep - 11] = Image.createImage(new StringBuffer().append("/mapImage/").append(this.menuStep - 11).append(".png").toString());
        } else if (this.menuStep < 40) {
            for (int i = 0; i < 6; ++i) {
                Unit.sprites[i] = GameCanvas.loadImage(new StringBuffer().append("/nnn/").append(i).append(".png").toString());
            }
            for (int i = 0; i < 15; ++i) {
                GameCanvas.cardImages[i] = GameCanvas.loadImage(new StringBuffer().append("/rrr/").append(i).append(".png").toString());
            }
            System.gc();
            this.menuStep = 40;
        } else if (this.menuStep < 48) {
            // The /data.txt stream is closed before the same static field is reused for the
            // stage's map file.
            resourceStream.close();
            resourceStream = this.getClass().getResourceAsStream(new StringBuffer().append("/map/").append(stage).append(".map").toString());
            this.dataReader = new DataInputStream(resourceStream);
            this.battlefield.loadMap(this.dataReader, stage);
            this.menuStep = 48;
            for (int i = 6; i < 12; ++i) {
                Unit.sprites[i] = GameCanvas.loadImage(new StringBuffer().append("/nnn/").append(i).append(".png").toString());
            }
        } else if (this.menuStep < 64) {
            for (int i = 12; i < 18; ++i) {
                Unit.sprites[i] = GameCanvas.loadImage(new StringBuffer().append("/nnn/").append(i).append(".png").toString());
            }
            this.menuStep = 64;
        } else if (this.menuStep < 78) {
            for (int i = 18; i < 24; ++i) {
                Unit.sprites[i] = GameCanvas.loadImage(new StringBuffer().append("/nnn/").append(i).append(".png").toString());
            }
            this.menuStep = 78;
        } else if (this.menuStep < 99) {
            for (int i = 24; i < 35; ++i) {
                Unit.sprites[i] = GameCanvas.loadImage(new StringBuffer().append("/nnn/").append(i).append(".png").toString());
            }
            this.menuStep = 99;
        } else if (this.menuStep < 100) {
            for (int i = 35; i < 42; ++i) {
                Unit.sprites[i] = GameCanvas.loadImage(new StringBuffer().append("/nnn/").append(i).append(".png").toString());
            }
            GameCanvas.resourceStream.close();
            GameCanvas.resourceStream = null;
            this.dataReader = null;
            System.gc();
            this.menuStep = 100;
        }
        // The camera is recomputed from the cursor on every call, using the same offsets as cursor
        // movement.
        this.battlefield.cameraY = Math.max(this.cursorRow * 24 - 92, 0);
        this.battlefield.cameraX = Math.max(this.cursorCol * 24 - 76, 0);
    }

    /**
     * Frees the current map and loads stage stageIndex, falling back to stage 0 outside 0 to 8. It
     * then prepares the story text, resets gold and turns, and saves the stage index in settings
     * record 3, so Continue resumes from this stage.
     */
    private void loadStage() throws IOException {
        this.battlefield.layerTypes = null;
        this.battlefield.layers = null;
        this.battlefield.units = null;
        this.battlefield.markers = null;
        System.gc();
        if (this.stageIndex < 0 || this.stageIndex > 8) {
            this.stageIndex = 0;
        }
        resourceStream = this.getClass().getResourceAsStream(new StringBuffer().append("/map/").append(this.stageIndex).append(".map").toString());
        this.dataReader = new DataInputStream(resourceStream);
        this.battlefield.loadMap(this.dataReader, this.stageIndex);
        resourceStream.close();
        this.textLines = GameCanvas.wrapText(this.stageStories[this.stageIndex], 160, this.smallFont);
        this.textScrollY = 70;
        this.textScrollSpeed = 1;
        this.textScrollEnd = this.textLines.length * 14 - 20;
        GameCanvas.wrapText(this.stageTitles[this.stageIndex], 160, this.smallFont);
        GameCanvas.resetCounters();
        byte[] dat = new byte[]{(byte)(soundEnabled ? 1 : 0), (byte)(musicEnabled ? 1 : 0), (byte)(autoBattleEnabled ? 1 : 0), (byte)this.stageIndex};
        GameCanvas.writeRecord("dgt", 3, dat, 0, dat.length);
    }

    /**
     * Draws a 16-cell bar and a percentage for value out of total. Example: 4 of 8 is 50 %, and 50
     * / 6 fills 8 cells; 100 % fills all 16.
     */
    private void drawLoading(Graphics g, int value, int total) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.loadingBarImages[0], 120, 160, 3);
        for (int i = 0; i < 16; ++i) {
            g.setClip(72 + i * 6, 186, 6, 6);
            // Empty cells show the image shifted 6 pixels left inside each cell's clip; filled
            // cells below use the unshifted image.
            g.drawImage(this.loadingBarImages[1], 66 + i * 6, 186, 20);
        }
        for (int i = 0; i < value * 100 / total / 6; ++i) {
            g.setClip(72 + i * 6, 186, 6, 6);
            g.drawImage(this.loadingBarImages[1], 72 + i * 6, 186, 20);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(3, 53, 254);
        g.drawString(new StringBuffer(String.valueOf(value * 100 / total)).append("%").toString(), 120, 196, 17);
    }

    /**
     * Map HUD: terrain name row terrainType in the 12-pixel label strip, plus the move cost as
     * yellow text.
     */
    private void drawHud(Graphics g, int terrainType, int moveCost) {
        g.setClip(145, 221, 87, 19);
        g.drawImage(uiImages[1], 145, 126, 20);
        g.setClip(220, 221, 20, 19);
        g.drawImage(uiImages[1], 159, 126, 20);
        g.setFont(this.smallFont);
        g.setClip(167, 225, 38, 12);
        g.drawImage(uiImages[7], 167, 225 - terrainType * 12, 20);
        g.setClip(209, 227, 15, 8);
        g.drawImage(uiImages[18], 209, 227, 20);
        g.setColor(255, 255, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(new StringBuffer().append(moveCost).toString(), 227, 222, 20);
    }

    /**
     * Gold panel in the top-left corner with the amount right-aligned at x = 54.
     */
    private void drawTopBar(Graphics g, int p) {
        g.setClip(0, 0, 93, 19);
        g.drawImage(uiImages[1], 0, -76, 20);
        g.drawImage(uiImages[5], 6, 5, 20);
        this.drawNumber(p, 54, 5, 0, uiImages[6], g);
    }

    /**
     * The player (side 0) can spend all of its gold. The enemy's budget is cached in gold[2] and
     * computed only while that slot is -1: 80 % of its gold on turns 4 to 7, 100 % on turns 8 to
     * 11, and 50 % otherwise. At turn 5 with 3000 gold that is 2400.
     */
    public static int spendableGold(byte side) {
        if (side == 0) {
            return gold[side];
        }
        if (GameCanvas.gold[2] == -1) {
            if (GameCanvas.turnCount >= 4 && GameCanvas.turnCount < 12) {
                if (GameCanvas.turnCount < 8) {
                    GameCanvas.gold[2] = 80 * GameCanvas.gold[side] / 100;
                } else {
                    GameCanvas.gold[2] = 100 * GameCanvas.gold[side] / 100;
                }
            } else {
                GameCanvas.gold[2] = 50 * GameCanvas.gold[side] / 100;
            }
        }
        return GameCanvas.gold[2];
    }

    /**
     * Pays side 500 gold per marker it owns, skipping the first turn: kinds 0, 3 and 7 count for
     * side 0, and kinds 1, 4 and 8 for any other side. Three owned markers pay 1500, which is also
     * kept in income for the banner.
     */
    public final void addIncome(byte side) {
        if (GameCanvas.turnCount == 0) {
            return;
        }
        int count = 0;
        for (Enumeration elements = this.battlefield.markers.elements(); elements.hasMoreElements();) {
            Action marker = (Action)elements.nextElement();
            if (side == 0) {
                if (marker.kind != 0 && marker.kind != 3 && marker.kind != 7) continue;
                ++count;
                continue;
            }
            if (marker.kind != 1 && marker.kind != 4 && marker.kind != 8) continue;
            ++count;
        }
        this.income = count * 500;
        GameCanvas.gold[side] += this.income;
    }

    /**
     * Unit detail panel for type x (0 to 13). Types above 6 use one name strip and the rest
     * another. The card and its three labels come from row 13 - x of the card tables, and
     * cardImages[14 - x] is the picture.
     */
    private void drawUnitInfo(int x) {
        // bobOffset cycles 0 to 7, stepping an 8-frame animation strip of 54-pixel cells.
        ++this.bobOffset;
        this.bobOffset %= 8;
        this.backGraphics.setClip(0, 19, 240, 202);
        this.backGraphics.drawImage(uiImages[0], 0, 19, 20);
        if (x > 6) {
            this.backGraphics.setClip(97, 22, 47, 13);
            this.backGraphics.drawImage(uiImages[2], 97, 22 - (6 - x % 7) * 13, 20);
            this.backGraphics.setClip(9, 74, 54, 51);
            this.backGraphics.drawImage(uiImages[20], 9 - this.bobOffset * 54, 74, 20);
            this.backGraphics.setClip(0, 0, 240, 320);
            this.backGraphics.drawImage(cardImages[14 - x], GameCanvas.cardPositions[13 - x][0], GameCanvas.cardPositions[13 - x][1] + 14, 20);
        } else {
            this.backGraphics.setClip(90, 22, 61, 13);
            this.backGraphics.drawImage(uiImages[19], 90, 22 - (6 - x % 7) * 13, 20);
            this.backGraphics.setClip(9, 74, 54, 51);
            this.backGraphics.drawImage(uiImages[20], 9 - this.bobOffset * 54, 74, 20);
            this.backGraphics.setClip(0, 0, 240, 320);
            this.backGraphics.drawImage(cardImages[14 - x], GameCanvas.cardPositions[13 - x][0], GameCanvas.cardPositions[13 - x][1] + 14, 20);
        }
        this.backGraphics.setClip(4, 157, 40, 21);
        this.backGraphics.drawImage(uiImages[25], 4, 157 - 63, 20);
        this.backGraphics.setClip(44, 157, 47, 21);
        this.backGraphics.drawImage(uiImages[25], 44 - 30, 157 - 63, 20);
        this.backGraphics.setClip(4, 177, 40, 21);
        this.backGraphics.drawImage(uiImages[25], 4, 177 - 63, 20);
        this.backGraphics.setClip(44, 177, 47, 21);
        this.backGraphics.drawImage(uiImages[25], 44 - 30, 177 - 63, 20);
        this.backGraphics.setClip(4, 197, 40, 21);
        this.backGraphics.drawImage(uiImages[25], 4, 197 - 63, 20);
        this.backGraphics.setClip(44, 197, 47, 21);
        this.backGraphics.drawImage(uiImages[25], 44 - 30, 197 - 63, 20);
        this.backGraphics.setClip(9, 162, 25, 13);
        this.backGraphics.drawImage(uiImages[9], 9, 162, 20);
        this.backGraphics.setClip(9, 182, 25, 13);
        this.backGraphics.drawImage(uiImages[9], 9, 182 - 13, 20);
        this.backGraphics.setClip(9, 202, 25, 13);
        this.backGraphics.drawImage(uiImages[9], 9, 202 - 26, 20);
        this.backGraphics.setColor(0xFFFFFF);
        this.backGraphics.setClip(0, 0, 240, 320);
        this.backGraphics.drawString(cardNames[13 - x][0], 34, 158, 20);
        this.backGraphics.drawString(cardNames[13 - x][1], 34, 178, 20);
        this.backGraphics.drawString(cardNames[13 - x][2], 34, 198, 20);
        ++this.textScrollEnd;
        if (this.textScrollEnd > this.textLines.length * 15 + 40) {
            this.textScrollEnd = 0;
        }
        this.backGraphics.setClip(84, 50, 150, 168);
        // Description text is drawn one character at a time on a fixed 19-pixel grid, suited to
        // full-width glyphs.
        for (int line = 0; line < this.textLines.length; ++line) {
            for (int col = 0; col < this.textLines[line].length(); ++col) {
                this.backGraphics.drawChar(this.textLines[line].charAt(col), 92 + col * 19, 54 + line * 19 + 9, 20);
            }
        }
    }

    /**
     * Breaks text into lines at each '\n' and wherever the running width exceeds maxWidth. Each
     * character adds its font width plus 1, and the character that overflows starts the next line.
     * With maxWidth 10 and 4-pixel characters, "abc" gives "ab" (5 + 5 = 10) and "c". A '\n' is
     * dropped from the line it ends. An empty string yields one empty line, and a final '\n' adds
     * none.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        String[] result = null;
        Vector strs = new Vector();
        int lineCount = 0;
        int len = text.length();
        int width = 0;
        int i = 0;
        while (true) {
            int start = i;
            boolean lineFeed = false;
            width = 0;
            while (i < len) {
                char c = text.charAt(i);
                if (c == '\n') {
                    lineFeed = true;
                    ++i;
                    break;
                }
                width += font.stringWidth(new StringBuffer().append(text.charAt(i)).toString()) + 1;
                if (width > maxWidth) break;
                ++i;
            }
            ++lineCount;
            if (lineFeed) {
                strs.addElement(text.substring(start, i - 1));
            } else {
                strs.addElement(text.substring(start, i));
            }
            if (i >= len) break;
        }
        result = new String[lineCount];
        strs.copyInto(result);
        return result;
    }

    /**
     * Story screen: chapter title, then the wrapped story at 21 pixels per line, all climbing
     * textScrollSpeed per frame inside a fixed window. Once the block has moved textScrollEnd
     * pixels above the top it restarts at 80.
     */
    private void drawScroll(int action, Graphics g) {
        g.setFont(this.smallFont);
        g.drawImage(uiImages[11], 0, 0, 20);
        g.setClip(7, 3, 85, 13);
        g.drawImage(uiImages[4], 7, -36, 20);
        g.setClip(7, 200, 85, 13);
        g.drawImage(uiImages[4], 7, 148, 20);
        g.setClip(7, 259, 85, 13);
        g.drawImage(uiImages[4], 7, 194, 20);
        g.setClip(12, 222, 167, 21);
        g.drawImage(uiImages[10], 12, 222, 20);
        g.setClip(12, 281, 167, 21);
        g.drawImage(uiImages[10], 12, 260, 20);
        g.setColor(0xFFFFFF);
        this.textScrollY -= this.textScrollSpeed;
        if (this.textScrollY < -this.textScrollEnd) {
            this.textScrollY = 80;
        }
        g.setClip(12, 21, 216, 170);
        g.drawString(this.chapterNames[action], 12 + 3, this.textScrollY, 20);
        for (int line = 0; line < this.textLines.length; ++line) {
            g.drawString(this.textLines[line], 12 + 3, this.textScrollY + (line + 1) * 21, 20);
        }
    }

    /**
     * Stops every player that is started and ignores any error, leaving currentSound unchanged.
     */
    private static void stopSounds() {
        try {
            for (int i = 0; i < GameCanvas.soundSlots; ++i) {
                if (GameCanvas.players[i] == null || GameCanvas.players[i].getState() != Player.STARTED) continue;
                GameCanvas.players[i].stop();
            }
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Does nothing while sound is off. Otherwise it stops all players, closes and discards the
     * current track's player, then builds, prefetches and loops /sound/<id>.mid forever from time
     * 0. For example, playSound(0) while track 1 plays closes player 1 and starts a fresh player
     * 0.
     */
    private void playSound(int id) {
        if (!soundEnabled) {
            return;
        }
        GameCanvas.stopSounds();
        if (GameCanvas.currentSound >= 0) {
            if (GameCanvas.players[GameCanvas.currentSound] != null) {
                GameCanvas.players[GameCanvas.currentSound].close();
            }
            GameCanvas.players[GameCanvas.currentSound] = null;
            GameCanvas.currentSound = -1;
        }
        try {
            if (GameCanvas.players[id] == null) {
                GameCanvas.players[id] = this.createPlayer(new StringBuffer().append("/sound/").append(id).append(".mid").toString(), "audio/midi");
            }
            GameCanvas.players[id].realize();
            GameCanvas.players[id].prefetch();
            GameCanvas.currentSound = id;
            if (GameCanvas.players[id] != null) {
                GameCanvas.players[id].setMediaTime(0L);
                GameCanvas.players[id].setLoopCount(-1);
                GameCanvas.players[id].start();
            }
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns null if the resource cannot be read or decoded. playSound then fails at realize, and
     * its catch silently leaves no track playing.
     */
    private Player createPlayer(String url, String type) {
        InputStream is = this.getClass().getResourceAsStream(url);
        try {
            return Manager.createPlayer(is, type);
        }
        catch (IOException x) {
            // fall through
        }
        catch (MediaException mex) {
            // fall through
        }
        return null;
    }

    // record 1 of "dgt": markers, units, commander level and gold
    private void loadSave() {
        try {
            byte[] bs = GameCanvas.readRecord("dgt", 1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bs));
            byte markerCount = dis.readByte();
            this.battlefield.markers.removeAllElements();
            for (int i = 0; i < markerCount; ++i) {
                Action marker = new Action(dis.readByte(), dis.readByte(), dis.readByte());
                this.battlefield.layers[1][marker.y][marker.x] = (byte)marker.kind;
                this.battlefield.markers.addElement(marker);
            }
            byte unitCount = dis.readByte();
            this.battlefield.units.removeAllElements();
            for (int i = 0; i < unitCount; ++i) {
                // Arguments are evaluated left to right, so the four bytes fill the type, state, x
                // and y parameters in saved order, with 0 passed as the third argument.
                this.battlefield.units.addElement(new Unit(dis.readByte(), dis.readByte(), 0, dis.readByte(), dis.readByte()));
                ((Unit)this.battlefield.units.elementAt(i)).hp = dis.readByte();
            }
            turnCount = dis.readByte();
            gold[0] = dis.readInt();
            gold[1] = dis.readInt();
        }
        catch (Exception e) {
            // keep the current state
        }
    }

    /**
     * Writes the map state to record 1 in the layout loadSave reads, and the four settings bytes
     * to record 2 for Continue. On success it starts the 20-frame notice state 88; any exception
     * leaves both records as they were or half-written, depending on where it occurred.
     */
    private void saveGame() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(this.battlefield.markers.size());
            for (int i = 0; i < this.battlefield.markers.size(); ++i) {
                dos.writeByte(((Action)this.battlefield.markers.elementAt(i)).kind);
                dos.writeByte(((Action)this.battlefield.markers.elementAt(i)).x);
                dos.writeByte(((Action)this.battlefield.markers.elementAt(i)).y);
            }
            dos.writeByte(this.battlefield.units.size());
            for (int i = 0; i < this.battlefield.units.size(); ++i) {
                dos.writeByte(((Unit)this.battlefield.units.elementAt(i)).type);
                dos.writeByte(((Unit)this.battlefield.units.elementAt(i)).state);
                dos.writeByte(((Unit)this.battlefield.units.elementAt(i)).x);
                dos.writeByte(((Unit)this.battlefield.units.elementAt(i)).y);
                dos.writeByte(((Unit)this.battlefield.units.elementAt(i)).hp);
            }
            dos.writeByte(GameCanvas.turnCount);
            dos.writeInt(GameCanvas.gold[0]);
            dos.writeInt(GameCanvas.gold[1]);
            byte[] dat = baos.toByteArray();
            GameCanvas.writeRecord("dgt", 1, dat, 0, dat.length);
            dat = new byte[]{(byte)(soundEnabled ? 1 : 0), (byte)(musicEnabled ? 1 : 0), (byte)(autoBattleEnabled ? 1 : 0), (byte)this.stageIndex};
            GameCanvas.writeRecord("dgt", 2, dat, 0, dat.length);
            timer = 20;
            screenState = 88;
        }
        catch (Exception e) {
            // saving failed
        }
    }

    /**
     * Stores len bytes of dat as record id of the store, creating the store if needed. Record ids
     * are handed out 1, 2, 3 and so on, so empty records are added until id exists: for an empty
     * store and id 3, records 1 to 3 are added before record 3 is set. Ids below 1 are ignored, as
     * are all errors.
     */
    private static void writeRecord(String storeName, int id, byte[] dat, int pos, int len) {
        if (id <= 0) {
            return;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() < id) {
                while (rs.addRecord(null, 0, 0) < id) {
                }
            }
            rs.setRecord(id, dat, 0, len);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns record id of the store, or null if id is below 1, the store does not exist, or
     * reading fails. The store list is checked first so that reading never creates an empty store.
     */
    private static byte[] readRecord(String storeName, int id) {
        if (id <= 0) {
            return null;
        }
        String[] storeNames = RecordStore.listRecordStores();
        boolean exists = false;
        if (storeNames != null) {
            for (int i = 0; i < storeNames.length; ++i) {
                if (storeNames[i].compareTo(storeName) != 0) continue;
                exists = true;
                break;
            }
        }
        if (!exists) {
            return null;
        }
        byte[] byd = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            byd = rs.getRecord(id);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            // return what was read
        }
        return byd;
    }

    private boolean sendSms(String phoneNumber, String content) {
        MessageConnection conn = null;
        boolean ret = true;
        try {
            String s = new StringBuffer().append("sms://").append(phoneNumber).toString();
            conn = (MessageConnection)Connector.open(s);
            if (conn.newMessage("text") == null) {
                return this.sendSms(phoneNumber, content);
            }
            TextMessage txt = (TextMessage)conn.newMessage("text");
            txt.setAddress(s);
            txt.setPayloadText(new StringBuffer().append(content).toString());
            conn.send(txt);
        }
        catch (IOException e) {
            return this.sendSms(phoneNumber, content);
        }
        catch (Throwable t) {
            ret = false;
        }
        if (conn != null) {
            try {
                conn.close();
                return ret;
            }
            catch (Exception ex) {
                return false;
            }
        }
        return false;
    }
}
