/*
 * Runs a tile-based side-scrolling platform game. run() calls updateGame for input, physics,
 * objects and enemies, then repaints and waits for paint to finish, so the two never overlap,
 * about every 50 ms. loadLevel reads a map resource into tileIds and tileFlags: the low seven bits
 * of each flag are a marker code read by tileAt, and the top bit mirrors the tile. Two passes over
 * the markers first count and then fill parallel arrays for lifts, falling platforms, boxes,
 * doors, portals, objects and enemies. gameState and nextGameState chain transitions, many of them
 * advanced inside paint, while key handlers only store keyAction and keyHeld for updateGame and
 * updateMenu to consume.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import nk2.nk2Main;

/**
 * The main canvas runs the whole game on one thread: map loading, physics, enemies, menus, text
 * pages and record-store saving. States below 20 are gameplay states and get updateGame each
 * frame. States from STATE_MENU up are drawn by drawScreen.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    // game states from this value on are menu screens
    public static final byte STATE_MENU = 101;
    public static final byte STATE_SPLASH = 103;
    public static final byte STATE_INTRO = 104;
    public static final byte STATE_MAIN_MENU = 105;
    public static final byte STATE_MENU_CURTAIN = 107;
    public static final byte STATE_EXIT = 108;
    public static final byte STATE_IMAGE_SCREEN = 109;
    public static final byte STATE_CHECK_HIGHSCORE = 110;
    public static final byte STATE_HIGHSCORES = 111;
    public static final byte STATE_ENTER_NAME = 112;
    public static final byte STATE_LOGO_FADE_IN = 113;
    public static final byte STATE_LOGO_FADE_OUT = 114;
    /**
     * setState enters this state first. drawScreen lowers transitionTimer from 255 by 20 per frame
     * as a white-to-black fade. STATE_LOGO_FADE_IN then raises it back and holds for one second,
     * and STATE_LOGO_FADE_OUT lowers it again before STATE_MAIN_MENU.
     */
    public static final byte STATE_FLASH = 115;
    public static final byte STATE_TEXT = 117;

    // physics (20.12 fixed point)
    private static final int TERMINAL_VELOCITY = toFixed(1, 16, 0);
    /**
     * The body is 30 pixels tall, 30 << 12 = 122880 in 20.12 form. Subtracting it from a surface's
     * fixed Y puts the feet on that surface.
     */
    private static final int PLAYER_HEIGHT = toFixed(1, 30, 0);

    public static final int FIXED_1 = toFixed(1, 1, 0);
    public static final int FIXED_2 = toFixed(1, 2, 0);
    public static final int FIXED_4 = toFixed(1, 4, 0);
    public static final int FIXED_10 = toFixed(1, 10, 0);
    public static final int FIXED_20 = toFixed(1, 20, 0);
    public static final int FIXED_30 = toFixed(1, 30, 0);
    public static final int FIXED_40 = toFixed(1, 40, 0);
    /**
     * With a fraction of 7200 ten-thousandths, toFixed gives 7200 * 4095 / 10000 = 2948, about
     * 0.72 pixel per frame per frame. The same step also decays knockback and slows popping items,
     * and TERMINAL_VELOCITY caps falls at 16 pixels per frame.
     */
    public static final int GRAVITY = toFixed(1, 0, 7200);

    // level map
    private byte mapWidth;
    /**
     * mapWidth and mapHeight count 16-pixel tiles, so the pixel sizes below are 16 times larger.
     * mapHeight is one less than the file's second byte because a header row is stored apart from
     * the map.
     */
    private byte mapHeight;
    private int mapPixelWidth;
    private int mapPixelHeight;
    /**
     * One entry per map cell at index row * mapWidth + col, holding an index into tileImages (the
     * file's value minus one).
     */
    private byte[] tileIds;
    /**
     * Per cell, the low seven bits are a marker code read through tileAt, and a set top bit draws
     * the tile mirrored. Codes 1 to 3 block movement, 2 can be broken, and other codes place
     * lifts, doors, switches, enemies and objects. Clearing a code with &= 0x80 keeps only the
     * mirror bit.
     */
    private byte[] tileFlags;

    // level progression
    private byte levelNumber;
    /**
     * Set-up number taken from the map header (first header flag minus 30). It picks the icon
     * sheet, the row of LEVEL_ENEMY_TYPES and whether stars are drawn. levelNumber picks the map
     * file and is the value that gets saved.
     */
    private byte levelIndex;
    /**
     * Row of ICON_FRAMES used for door images. It equals levelIndex, except that level index 3
     * uses 1.
     */
    private byte iconSet;

    /**
     * Slots 0 to 3 hold the 2x2 block written by swapBlockImages, and slot 4 holds the tile a used
     * switch becomes. Slots 5 to 8 hold the tiles the last swap replaced. Each entry is a tile
     * index whose top bit means mirrored.
     */
    private byte[] swapTiles;
    /**
     * Consecutive frames the player has moved while pressing against a box; once past 10, the box
     * starts sliding 2 pixels per frame.
     */
    private byte pushFrames;
    private boolean starsEnabled;
    /**
     * Set when a switch is used; 3000 ms later updateGame returns the player from the switch's
     * target view to savedX and savedY.
     */
    private long checkTime;
    /**
     * Position held while the camera shows what a switch changed; savedY is in 20.12 form like
     * playerY.
     */
    private int savedX;
    private int savedY;
    /**
     * 1 when the last switch used targeted a portal, otherwise 0. With 1, the opening curtain
     * swaps the portal block and state 10 draws the replaced tiles sliding away.
     */
    private byte doorMode;
    /**
     * Switch id whose portal position is swapped when the curtain opens.
     */
    private byte portalIndex;
    private Image[] tileImages;
    /**
     * 144 x 112 pixels, nine by seven tiles: one tile more each way than the 128 x 96 play area,
     * so the view can sit up to 15 pixels into the first tile. drawViewport fills it whole, and
     * scrollView shifts it and draws only the uncovered column or row.
     */
    private Image tileBuffer;
    private Image liftImage;
    private Graphics tileGraphics;
    private DirectGraphics tileDirectGraphics;
    /**
     * False while the player is hidden by a hit blink, a switch view or death. Enemy attacks that
     * aim at the player check it.
     */
    private boolean playerVisible;
    private boolean invulnerable;
    private boolean blockBroken;
    /**
     * Once true, holding jump adds no more upward speed until the player lands.
     */
    private boolean jumpEnded;

    private int playerX;
    private int playerY;
    private int respawnX;
    private int respawnY;
    /**
     * Index of the lift being ridden, or -1; while set, updateGame carries the player with that
     * lift.
     */
    private int standingLift;
    /**
     * Tile at the buffer's top-left. cameraOffsetX and cameraOffsetY are the 0 to 15 pixel offsets
     * into it, so the view's left edge is cameraTileX * 16 + cameraOffsetX.
     */
    private int cameraTileX;
    private int cameraTileY;
    private byte cameraOffsetX;
    private byte cameraOffsetY;
    /**
     * Extra camera shift in pixels for the look-ahead keys, moved 8 per frame up to 32. slideY
     * only goes downward; slideX goes either way.
     */
    private int slideY;
    private int slideX;
    private byte lives;
    /**
     * 0 to 100, drawn as a 51-pixel bar; paint handles death once it reaches 0.
     */
    private byte health;
    /**
     * 1 to 5. The sword removes weaponLevel + 1 enemy health, and pickups of type 3 raise the
     * level.
     */
    private byte weaponLevel;
    private int score;
    private byte keyCount;
    /**
     * Horizontal push in 20.12 form. It is added to playerX each frame and moved toward zero by
     * GRAVITY, and hitting a wall or box sets it to 0.
     */
    private int knockbackSpeed;
    private int velocityY;
    private int facingFlip; // 0 = right, FLIP_HORIZONTAL = left
    /**
     * The player animation loops from baseFrame to animLastFrame, one step each time animCounter
     * reaches 4 in paint.
     */
    private byte playerFrame;
    private byte baseFrame;
    private byte animLastFrame;
    /**
     * Loop that takes over when an attack or a jump ends. Key presses and releases update it even
     * mid-action, so the right walk or idle loop resumes.
     */
    private byte nextBaseFrame;
    private byte nextAnimLast;
    /**
     * 0 standing or walking, 1 in the air, 2 attacking (blocks turning and walking), 3 ducking
     * (halves the body for enemy contact). Paint also handles 4 by switching to frame 27.
     */
    private byte actionState;

    /**
     * Positive: damage just taken, drawn as an orange part of the health bar for 250 ms. -1: the
     * death burn has finished, and 2000 ms after hurtTime the player respawns or the game ends.
     * Otherwise 0.
     */
    private byte healthChange;
    private long hurtTime;
    /**
     * Start of the blink after a hit or respawn; paint ends it 1500 ms later. Falling off the map
     * sets it 2000 ms ahead, so that blink lasts longer.
     */
    private long invulnerableStart;
    /**
     * Position at the start of updateGame, in whole pixels on both axes. Its difference from the
     * new position gives the movement direction for wall checks and the scroll amount.
     */
    private int prevPlayerX;
    private int prevPlayerY;
    private Image[] playerImages;

    // parallax stars
    private int[] starSize;
    /**
     * starX, starY, starSize and starAge hold 80 parallax stars, allocated only on levels whose
     * levelIndex is 0.
     */
    private int[] starX;
    private int[] starY;
    private int[] starAge;

    // lifts
    private int[] liftX;
    /**
     * Lift positions in pixels, each lift 32 x 16. liftVelX and liftVelY are 0 or plus/minus 2
     * pixels per frame and change when a lift reaches a direction tile.
     */
    private int[] liftY;
    private int[] liftVelX;
    private int[] liftVelY;
    /**
     * A lift marked stopped stays put until a switch toggles it.
     */
    private boolean[] liftStopped;

    // falling platforms and boxes
    private int[] fallX;
    private int[] fallY;
    /**
     * Shake offset of a falling platform, flipped between 1 and -1 while its timer runs and 0 once
     * it drops.
     */
    private int[] fallShake;
    /**
     * 0 until the player first stands on the platform, then that landing time. -1 after it has
     * dropped below the map, which removes it from drawing and collision.
     */
    private long[] fallTime;
    private Image platformImage;
    private int[] boxX;
    private int[] boxY;
    private Image boxImage;
    /**
     * Two entries per door id: slots 2*id and 2*id + 1 hold the map indices of the door pair. The
     * highest id has its single door in both slots and marks the exit.
     */
    private int[] doorTiles;
    private int doorSource;
    private int doorTarget;
    /**
     * Map index of each portal by its two-digit id, filled in from -1 during the second pass.
     */
    private int[] portalPositions;
    /**
     * Number of live entries in the object arrays; entries past it are stale. removeObject moves
     * the last entry into a freed slot, so order is not kept.
     */
    private int objectCount;
    private byte[] objectType;
    private byte[] objectFrame;
    private int[] objectX;
    private int[] objectY;
    /**
     * Meaning depends on the type: upward speed in 20.12 form for popping items, pixels per frame
     * for shots, the right bound for sliding hazards and the lower stop for crushers. For burn
     * effects it is an enemy index to reveal, 99 for a respawn or -2 for death. When drawing, a
     * negative value draws unmirrored.
     */
    private int[] objectParam;
    /**
     * Spawn time for effects and dropped items, used by the blink and the 8-second expiry. It also
     * holds the left bound for sliding hazards and the resting top for crushers.
     */
    private long[] objectTime;

    // enemies
    private byte[] enemyType;
    /**
     * Row index into enemyImages for this enemy's type, found by enemyTypeIndex in the level's
     * LEVEL_ENEMY_TYPES row.
     */
    private byte[] enemySet;
    private byte[] enemyHealth;
    /**
     * Object type released when the enemy is killed, or -1 for none. It is cleared after the first
     * drop, so a respawned enemy drops nothing.
     */
    private byte[] enemyDrop;
    private int[] enemyX;
    private int[] enemyY;
    /**
     * Horizontal step per frame; a negative value also draws the enemy unmirrored. hurtPlayer
     * receives it as the knockback direction and halves it by shifting.
     */
    private int[] enemyDir;
    /**
     * Vertical speed for walkers and fliers. Type 4 uses it as a fired-this-volley flag, and the
     * boss group follows enemyVelY[6].
     */
    private int[] enemyVelY;
    /**
     * Time of the enemy's last action or death. A negative value is the negated time of a sword
     * hit, and updateGame skips the enemy until 500 ms have passed.
     */
    private long[] enemyTime;
    /**
     * Current image index. Negative values are not drawn: -1 a hidden ambusher, -11 reappearing,
     * -12 dead and waiting to respawn.
     */
    private byte[] enemyFrame;
    /**
     * Shared horizontal step of the boss and its guards, reversed at x 100 and 220.
     */
    private byte bossDir;
    /**
     * Lowest Y of the boss group's vertical swing: the bottom of the row under the marker.
     */
    private int bossFloorY;
    /**
     * One image array per entry of the level's LEVEL_ENEMY_TYPES row, indexed by enemySet.
     */
    private Image[][] enemyImages;
    private Image[] objectImages;
    private Image[] explosionImages;
    private Image[] burnImages;
    private Image[] fireImages;

    private byte viewTilesWide;
    private byte viewTilesTall;
    private Image[] digitImages;
    private Sound[] sounds;
    private byte soundId;
    /**
     * Status bars are redrawn only when this is set; anything that changes health, score, keys or
     * lives sets it.
     */
    private boolean statusDirty;
    private boolean soundOn;
    private boolean musicOn;
    /**
     * Text line spacing from the text resource, or the font height when the resource gives 0.
     */
    public byte lineHeight;

    /**
     * Multi-purpose counter read by whichever state is active: curtain bar height, door slide in
     * pixels, fade gray level 0 to 255, or the current text page. Inside setState it briefly holds
     * the menu item count.
     */
    private int transitionTimer;
    /**
     * Incremented once per run loop; modulo tests on it time blinking and platform shaking.
     */
    private int frameCounter;
    private long stateTime;
    /**
     * Either a Canvas game action or a raw key code (digit codes and -6/-7). keyPressed sets it,
     * and updateGame and updateMenu read it.
     */
    private int keyAction;
    private int prevKeyAction;
    private long keyTime;
    /**
     * True from a press until its release, except for keys that act once. keyPressed ignores new
     * presses while it is set, so only one key acts at a time.
     */
    private boolean keyHeld;

    public nk2Main host = null;
    private boolean running;
    private Thread gameThread;
    /**
     * run() calls updateGame only while this is below 20. Play values used: 1 playing, 10 showing
     * a switch target, 11 game over, 13 door closing, 21 opening curtain, 22 and 27 closing
     * curtains, 23 and 24 loading, 25 locked door, 26 level done. Values from STATE_MENU up are
     * screens.
     */
    private byte gameState;
    /**
     * State to enter when a curtain, message or text page finishes.
     */
    private byte nextGameState;

    private Random random;
    /**
     * Paints since the last animation step; animations step when it reaches 4, so roughly every
     * four frames.
     */
    private byte animCounter;
    private byte menuIndex;
    /**
     * Index into texts of the page STATE_TEXT shows.
     */
    private byte textIndex;
    /**
     * Last page reachable in the current text, as returned by drawWrappedText; 0 means the shown
     * page is the last.
     */
    private byte nextTextPage;
    /**
     * Start offset in the text of each of 30 pages. -1 means the page has not been reached, and a
     * negative start means the page begins in gray. Entries are filled as pages are first shown.
     */
    private int[] wrapStarts;
    /**
     * Labels shown by the menu; menuActions holds the action code activateMenuItem runs for each.
     * setState rebuilds both.
     */
    private String[] menuItems;
    private byte[] menuActions;
    private StringBuffer nameBuffer;

    // UI
    private boolean needsRepaint;
    /**
     * True while the game sits under the pause menu. setState then builds the pause menu, and
     * paint draws the frozen game under it.
     */
    private boolean paused;
    private Image titleImage;
    private Image logoImage;
    private String[] texts;
    private int animIndex;
    /**
     * Rises by 2 each paint and sets the phase of the boss group's sine bob.
     */
    private int scrollPhase;
    private int startDelay;
    private int startValue;
    /**
     * Non-null only between openStore and closeStore; every record helper needs the store open.
     */
    private RecordStore recordStore = null;

    // record store ids
    public static final byte RECORD_LEVEL = 1;
    /**
     * Record ids: 1 the saved level (99 when none), 2 the sound flag, 3 the music flag. For rank r
     * the score is in record 4 + 2r and the name in 5 + 2r, so rank 5 uses records 14 and 15.
     */
    public static final byte RECORD_SOUND = 2;
    public static final byte RECORD_MUSIC = 3;
    public static final byte RECORD_FIRST_SCORE = 4;
    /**
     * Six score entries, with names six characters long.
     */
    public static final byte SCORE_COUNT = 6;
    public static final byte NAME_LENGTH = 6;

    /**
     * First quarter of a sine wave at 128 steps per turn, scaled to 4096. Entry 8 is a sixteenth
     * of a turn (22.5 degrees), and sin 22.5 degrees times 4096 is about 1567. sinFixed mirrors it
     * for the other quarters.
     */
    private static final int[] SIN_TABLE = {
        0, 201, 401, 600, 799, 995, 1189, 1379, 1567, 1751,
        1930, 2105, 2275, 2439, 2598, 2750, 2896, 3034, 3165, 3289,
        3405, 3512, 3611, 3702, 3783, 3856, 3919, 3972, 4016, 4051,
        4075, 4090
    };

    // enemies per level
    private static final byte[][] LEVEL_ENEMY_TYPES = {
        {0, 1, 3, 6},
        {0, 1, 4, 7},
        {2, 1, 5, 8, 11},
        {9, 10}
    };

    /**
     * Sprite sizes in pixels by enemy type 0 to 11; a level may use only the types in its
     * LEVEL_ENEMY_TYPES row. They crop the sprite sheets and set hit boxes.
     */
    private static final byte[] ENEMY_WIDTHS = {
        14, 16, 16, 40, 22, 30, 32, 36, 30, 50, 32, 28
    };

    private static final byte[] ENEMY_HEIGHTS = {
        16, 12, 9, 21, 25, 30, 32, 32, 30, 50, 32, 12
    };

    /**
     * Last frame of each type's normal loop. Frames above it play an attack or shot, which ends by
     * wrapping past the image count.
     */
    private static final byte[] ENEMY_LAST_FRAME = {
        2, 1, 1, 2, 3, 2, 2, 0, 2, 0, 0, 0
    };

    /**
     * Frame of types 5, 6 and 8 at which their melee hit is tested.
     */
    private static final byte[] ENEMY_ATTACK_FRAME = {
        1, 2, 2, 2, 2, 3, 4, 0, 4, 0, 0, 0
    };

    /**
     * Health given at placement and restored at death, so a respawned enemy is whole again.
     */
    private static final byte[] ENEMY_MAX_HEALTH = {
        1, 5, 5, 1, 5, 5, 5, 5, 5, 50, 5, 0
    };

    /**
     * Score gained per kill, by enemy type.
     */
    private static final int[] ENEMY_SCORE = {
        200, 200, 200, 300, 500, 500, 500, 500, 500, 1000, 1000, 0
    };

    /**
     * Object sizes by type 0 to 15, used for culling, centre tests and placement.
     */
    private static final byte[] OBJECT_WIDTHS = {
        16, 16, 16, 16, 16, 12, 16, 18, 8, 8, 7, 16, 30, 30, 12, 12
    };

    private static final byte[] OBJECT_HEIGHTS = {
        16, 24, 16, 16, 16, 13, 16, 5, 8, 8, 8, 16, 20, 30, 31, 31
    };

    /**
     * First door tile index per iconSet. The door draws that tile and the next index below it,
     * each mirrored for the right half.
     */
    private static final byte[] ICON_FRAMES = {40, 38, 33};

    /**
     * x, y, width and height of each of the four burn frames cropped from 30 x 30 cells. paint
     * adds x and y back, so a cropped frame sits where the full cell would.
     */
    private static final byte[] EXPLOSION_OFFSETS = {
        2, 5, 27, 25,
        4, 0, 25, 30,
        12, 0, 16, 30,
        15, 0, 13, 24
    };

    /**
     * Four values per player frame for twelve frames, cropping the 30 x 30 cells of the 3 by 4
     * player sheet. The first two values are the offset used when drawing unmirrored.
     */
    private static final byte[] PLAYER_FRAME_OFFSETS = {
        6, 4, 21, 26, 6, 5, 20, 25, 6, 8, 20, 22,
        1, 0, 26, 30, 0, 5, 28, 25, 0, 6, 29, 24,
        0, 5, 30, 25, 0, 6, 30, 24,
        0, 0, 1, 1, 0, 5, 28, 25, 9, 6, 22, 24, 0, 12, 29, 13
    };

    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_GRAY = 11184810;
    public static final int COLOR_TEAL = 6671822;
    public static final int COLOR_DARK_RED = 9895936;

    /**
     * Reads the sound and music settings, loads the texts and tone sequences, enters the white
     * flash and starts the game thread.
     */
    public GameCanvas(nk2Main host) {
        this.host = host;

        wrapStarts = null;
        animIndex = 0;
        scrollPhase = 0;
        startDelay = 10;
        startValue = 0;

        openStore();
        // openStore seeds the sound and music records on first run, so the reads find records.
        soundOn = readFlag(RECORD_SOUND);
        musicOn = readFlag(RECORD_MUSIC);
        closeStore();

        random = new Random();
        viewTilesWide = 8;
        viewTilesTall = 8;
        // Sets light 0 to level 100.
        DeviceControl.setLights(0, 100);
        // Texts must be loaded before setState, which copies menu labels out of them.
        loadTexts();
        sounds = new Sound[6];

        // Each tone sequence is built through hexToBytes. An exception leaves that slot and the
        // later ones null, and playSound and stopSound swallow the errors this causes.
        try {
            sounds[0] = new Sound(hexToBytes("024a3a4004007b1c831020c370491810813810820c40dc124604e0460418420831020c37049181081381081681381181381181061081181061481681081881081181481681881681061081181061481681081881081b8188168188168000"), 1);
            sounds[1] = new Sound(hexToBytes("024a3a4004004b1c4d85986186d86185984d84184584d8836c20c491613620c3083124d85986186d86185984d84184584d8458836c30c20c30c000"), 1);
            sounds[2] = new Sound(hexToBytes("024a3a4004003b1c831020c21031020c2102d03103102d031020c210491810811820dc0d40840b40840c40830840c40000"), 1);
            sounds[3] = new Sound(hexToBytes("024a3a400400271c4e04e04204e04a04204a042046046042046083103503102d031000"), 1);
            sounds[4] = new Sound(hexToBytes("024a3a4004000f1c82742d4354491a0000"), 1);
            sounds[5] = new Sound(hexToBytes("024a3a4004000b1c83542d427400"), 1);
        } catch (Exception e) {
        }

        // Nine slots: 0 to 4 come from the map header, and 5 to 8 record what swapBlockImages
        // replaced.
        swapTiles = new byte[9];
        lives = 3;
        needsRepaint = true;
        paused = false;
        // STATE_FLASH fades from white before the logo. The thread must start only after the
        // texts, sounds and menu are set up, since paint reads them.
        setState(STATE_FLASH);
        startThread();
    }

    /**
     * Loads the map selected by levelNumber, its images and all per-level arrays, places the
     * player and sets gameState to 1. paint calls it in states 23 and 24, so an early return
     * leaves the state unchanged and paint calls it again next frame.
     */
    private void loadLevel() {
        // Menu images and the previous enemy images are released and gc requested before the new
        // level's images are made, to keep peak memory low.
        clearMenuData();

        byte[] tileRow = null;
        byte[] flagRow = null;
        tileImages = null;
        liftImage = null;

        if (enemyImages != null) {
            for (int i = 0; i < enemyImages.length; i++) {
                for (int j = 0; j < enemyImages[i].length; j++) {
                    enemyImages[i][j] = null;
                }
                enemyImages[i] = null;
            }
        }
        System.gc();
        // Continue reads this saved level number back. Once written, the initial 99 is gone and
        // setState adds the Continue item.
        openStore();
        writeByteSetting(RECORD_LEVEL, levelNumber);
        closeStore();

        try {
            byte[] buffer = new byte[1];
            // For levelNumber 3 the resource is /nk2/res/map3.nok. The file holds the width, the
            // height plus one, a header row of tile values, the map's tile values, a header row of
            // flag values and the map's flag values.
            InputStream in = buffer.getClass().getResourceAsStream("/nk2/res/map" + levelNumber + ".nok");
            if (in == null) {
                return;
            }

            // Repeats until read delivers the byte; a return of 0 just retries.
            for (int n = 0; n < 1; n = in.read(buffer, 0, 1)) {
            }
            mapWidth = buffer[0];

            for (int n = 0; n < 1; n = in.read(buffer, 0, 1)) {
            }
            // The stored height counts the header row, which is kept apart in tileRow and flagRow.
            mapHeight = (byte) (buffer[0] - 1);

            mapPixelWidth = mapWidth * 16;
            mapPixelHeight = mapHeight * 16;

            tileIds = null;
            tileFlags = null;
            System.gc();

            tileRow = new byte[mapWidth];
            flagRow = new byte[mapWidth];
            tileIds = new byte[mapWidth * mapHeight];

            // Header tiles 0 and 1 build the lift and platform images, and header tiles 2 to 6
            // become swapTiles 0 to 4. Each stream loop advances by what read returns until its
            // array is full.
            for (int n = 0; n < mapWidth; n += in.read(tileRow, n, mapWidth - n)) {
            }
            for (int n = 0; n < mapWidth * mapHeight; n += in.read(tileIds, n, mapWidth * mapHeight - n)) {
            }
            // Map tile values are one-based in the file. Header values are not adjusted, so their
            // uses subtract one.
            for (int n = 0; n < mapWidth * mapHeight; n++) {
                tileIds[n]--;
            }

            tileFlags = new byte[mapWidth * mapHeight];

            // Flags are read the same way: header row first, then one flag per map cell.
            for (int n = 0; n < mapWidth; n += in.read(flagRow, n, mapWidth - n)) {
            }
            for (int n = 0; n < mapWidth * mapHeight; n += in.read(tileFlags, n, mapWidth * mapHeight - n)) {
            }

            in.close();

            buffer = null;
            in = null;
            System.gc();
        } catch (Exception e) {
        }

        try {
            // The first header flag minus 30 is the level index, so a value of 32 gives 2. If
            // reading failed before flagRow was filled, the exception skips the rest of this
            // block.
            levelIndex = (byte) ((flagRow[0] & 0x7f) - 30);

            // Level index 3 shares icon sheet 1 but keeps its own enemy row.
            if (levelIndex == 3) {
                tileImages = loadTiles("/nk2/res/icons1.png", (byte) 16, (byte) 16);
                iconSet = 1;
            } else {
                tileImages = loadTiles("/nk2/res/icons" + levelIndex + ".png", (byte) 16, (byte) 16);
                iconSet = levelIndex;
            }

            System.gc();
            explosionImages = loadTiles("/nk2/res/explo1.png", (byte) 20, (byte) 20);
            System.gc();
            // One row of four 30 x 30 burn cells, each cropped by EXPLOSION_OFFSETS.
            burnImages = loadTilesWithOffsets("/nk2/res/explo2.png", 1, 4, (byte) 30, (byte) 30, EXPLOSION_OFFSETS);
            System.gc();
            // Fire frames are cut at the size of object type 14.
            fireImages = loadTiles("/nk2/res/burn.png", OBJECT_WIDTHS[14], OBJECT_HEIGHTS[14]);
            System.gc();

            // Lift and falling-platform images are built the same way. Header tiles 0 and 1 sit
            // side by side in a 32 x 16 image, each mirrored where its header flag has the top bit
            // set.
            liftImage = Image.createImage(32, 16);
            Graphics liftGraphics = liftImage.getGraphics();
            DirectGraphics liftDirect = DirectUtils.getDirectGraphics(liftGraphics);
            for (int i = 0; i < 2; i++) {
                if (flagRow[i] >= 0) {
                    liftGraphics.drawImage(tileImages[tileRow[i] - 1], i * 16, 0, 0);
                } else {
                    liftDirect.drawImage(tileImages[tileRow[i] - 1], i * 16, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
                }
            }

            platformImage = Image.createImage(32, 16);
            Graphics platformGraphics = platformImage.getGraphics();
            DirectGraphics platformDirect = DirectUtils.getDirectGraphics(platformGraphics);
            for (int i = 0; i < 2; i++) {
                if (flagRow[i] >= 0) {
                    platformGraphics.drawImage(tileImages[tileRow[i] - 1], i * 16, 0, 0);
                } else {
                    platformDirect.drawImage(tileImages[tileRow[i] - 1], i * 16, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
                }
            }

            // Example: a header tile value of 5 with flag 0 gives swapTiles entry 4; with the
            // flag's top bit set it gives 4 | 0x80.
            for (int i = 0; i < 5; i++) {
                swapTiles[i] = (byte) (tileRow[i + 2] - 1);
                if (flagRow[i + 2] < 0) {
                    swapTiles[i] |= 0x80;
                }
            }

            // One sheet per enemy type the level allows; for example, /nk2/res/e4.png is cut into
            // 22 x 25 frames for type 4.
            int setCount = LEVEL_ENEMY_TYPES[levelIndex].length;
            enemyImages = new Image[setCount][];
            for (int i = 0; i < setCount; i++) {
                byte type = LEVEL_ENEMY_TYPES[levelIndex][i];
                enemyImages[i] = loadTiles("/nk2/res/e" + type + ".png", ENEMY_WIDTHS[type], ENEMY_HEIGHTS[type]);
                System.gc();
            }

            // Twelve player frames from 3 rows by 4 columns of 30 x 30 cells, each cropped by its
            // PLAYER_FRAME_OFFSETS entry.
            playerImages = loadTilesWithOffsets("/nk2/res/player.png", 3, 4, (byte) 30, (byte) 30, PLAYER_FRAME_OFFSETS);
            System.gc();
            // 5 x 5 digit glyphs, which drawNumber indexes by digit value.
            digitImages = loadTiles("/nk2/res/font.png", (byte) 5, (byte) 5);
            System.gc();

            boxImage = Image.createImage("/nk2/res/box.png");
        } catch (Exception e) {
        }

        tileRow = null;
        flagRow = null;
        System.gc();

        try {
            // Twelve object frames from one row of 18 x 16 cells; the inline table gives x, y,
            // width and height for each.
            objectImages = loadTilesWithOffsets("/nk2/res/o.png", 1, 12, (byte) 18, (byte) 16, new byte[]{
                0, 0, 16, 16, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 16, 16,
                0, 0, 16, 16, 0, 0, 12, 13, 0, 0, 16, 16, 0, 0, 18, 5,
                0, 0, 8, 8, 0, 0, 8, 8, 0, 0, 7, 8, 0, 0, 16, 16
            });

            // The scrolling tile buffer. Its Graphics and DirectGraphics are kept for the whole
            // level so scrollView and drawViewport can draw into it.
            tileBuffer = Image.createImage(144, 112);
            tileGraphics = tileBuffer.getGraphics();
            tileDirectGraphics = DirectUtils.getDirectGraphics(tileGraphics);
        } catch (Exception e) {
            System.out.println("error loading objects: " + e);
        }

        // first pass: count the map elements
        int liftCount = 0;
        int fallCount = 0;
        // doorCount starts at 1 so the exit id, whose one door is written into both slots of its
        // pair, has room for the second slot. Example: two paired doors and an exit give 3 + 1 = 4
        // slots, ids 0 and 1.
        int doorCount = 1;
        int enemyCount = 0;
        int boxCount = 0;
        int portalCount = 0;
        objectCount = 0;

        int rowStart = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Counting uses the same marker codes as the placing pass below, and the arrays
                // are sized from these counts, so the two passes must agree.
                switch (tileFlags[rowStart + col] & 0x7f) {
                    case 3:
                        portalCount++;
                        break;
                    case 7:
                        liftCount++;
                        break;
                    // A switch's right neighbour names what it controls. A 7 or 13 there is
                    // counted when the scan reaches it, so the switch subtracts one to cancel it;
                    // the second pass skips such cells the same way.
                    case 12:
                        switch (tileAt(rowStart + col + 1)) {
                            case 7:
                                liftCount--;
                                continue;
                            case 13:
                                doorCount--;
                                continue;
                            default:
                                continue;
                        }
                    case 13:
                        doorCount++;
                        break;
                    case 17:
                    case 18:
                    case 26:
                    case 27:
                    case 28:
                        objectCount++;
                        break;
                    case 20:
                        boxCount++;
                        break;
                    case 21:
                        fallCount++;
                        break;
                    case 24:
                        enemyCount++;
                        break;
                    // The boss marker places seven enemies: six guards and the boss.
                    case 25:
                        enemyCount += 7;
                        break;
                    default:
                        break;
                }
            }
            rowStart += mapWidth;
        }

        // Each per-level array gets exactly the counted size.
        liftX = new int[liftCount];
        liftY = new int[liftCount];
        liftVelX = new int[liftCount];
        liftVelY = new int[liftCount];
        liftStopped = new boolean[liftCount];

        fallX = new int[fallCount];
        fallY = new int[fallCount];
        fallShake = new int[fallCount];
        fallTime = new long[fallCount];

        int fallIndex = 0;
        // Unused door slots stay -1; the second pass uses -1 to tell whether an id's even slot is
        // already taken.
        doorTiles = new int[doorCount];
        for (int i = 0; i < doorCount; i++) {
            doorTiles[i] = -1;
        }

        boxX = new int[boxCount];
        boxY = new int[boxCount];
        int boxIndex = 0;
        // Portal slots start at -1 and are filled by id.
        portalPositions = new int[portalCount];
        for (int i = 0; i < portalCount; i++) {
            portalPositions[i] = -1;
        }

        // Ten spare slots hold objects created during play: explosions, burns, drops and shots.
        // spawnObject does nothing once all slots are used.
        objectType = new byte[objectCount + 10];
        objectFrame = new byte[objectCount + 10];
        objectX = new int[objectCount + 10];
        objectY = new int[objectCount + 10];
        objectParam = new int[objectCount + 10];
        objectTime = new long[objectCount + 10];
        // objectCount now serves as the fill position for placed objects.
        objectCount = 0;

        enemyType = new byte[enemyCount];
        enemySet = new byte[enemyCount];
        enemyHealth = new byte[enemyCount];
        enemyFrame = new byte[enemyCount];
        enemyDrop = new byte[enemyCount];
        enemyX = new int[enemyCount];
        enemyY = new int[enemyCount];
        enemyDir = new int[enemyCount];
        enemyVelY = new int[enemyCount];
        enemyTime = new long[enemyCount];

        // second pass: place the map elements
        int enemyIndex = 0;
        // Second pass over the same cells, placing each element. Ids and parameters come from
        // digit markers in neighbouring cells; each digit is read as its code minus 30.
        rowStart = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                switch (tileAt(rowStart + col)) {
                    case 3: {
                        // Example: a 31 to the left and a 32 below that cell give portal id 12.
                        int id = (tileAt(rowStart + col - 1) - 30) * 10 + (tileAt(rowStart + col - 1 + mapWidth) - 30);
                        portalPositions[id] = rowStart + col;
                        break;
                    }
                    case 5:
                        // The player starts at the marker's column with feet on the bottom of its
                        // row. For row 5 the top is 6 * 16 - 30 = 66 pixels, stored in 20.12 form.
                        playerX = col * 16;
                        playerY = toFixed(1, (row + 1) * 16 - 30, 0);
                        break;
                    case 7: {
                        // A lift marker right of a switch is that switch's reference, not a lift.
                        if (tileAt(rowStart + col - 1) == 12) {
                            break;
                        }
                        // The lift id comes from the two digit markers above the lift marker, so
                        // ids follow the map rather than scan order.
                        int id = objectIdAt(rowStart + col);
                        liftX[id] = col * 16;
                        liftY[id] = row * 16;
                        liftVelY[id] = 0;
                        liftVelX[id] = 0;
                        // A 6 two cells right in the row above marks a lift that starts stopped.
                        // updateGame moves only lifts that are not stopped.
                        if (tileAt(rowStart + col + 2 - mapWidth) == 6) {
                            liftStopped[id] = true;
                            break;
                        }
                        liftStopped[id] = false;
                        break;
                    }
                    case 13: {
                        if (tileAt(rowStart + col - 1) == 12) {
                            break;
                        }
                        // The first door found for an id takes the even slot, and its partner
                        // takes the odd one.
                        int slot = objectIdAt(rowStart + col) << 1;
                        if (doorTiles[slot] != -1) {
                            slot++;
                        }
                        doorTiles[slot] = rowStart + col;
                        // The last id is the exit: its single door fills both slots. With
                        // doorCount 4, id 1 lands in slot 2 and also fills slot 3.
                        if (slot >= doorCount - 2) {
                            doorTiles[slot + 1] = rowStart + col;
                        }
                        break;
                    }
                    case 17:
                        objectType[objectCount] = 0;
                        // A container's objectFrame stores the item type it releases: the marker
                        // above minus 14 plus 3, so 14 gives type 3. Opening it with the sword
                        // copies this value into objectType.
                        objectFrame[objectCount] = (byte) (tileAt(rowStart + col - mapWidth) - 14 + 3);
                        objectX[objectCount] = col * 16;
                        objectY[objectCount] = (row + 1) * 16 - OBJECT_HEIGHTS[0];
                        objectParam[objectCount] = 0;
                        objectCount++;
                        break;
                    case 18:
                        objectType[objectCount] = 1;
                        objectFrame[objectCount] = (byte) (tileAt(rowStart + col - mapWidth) - 14 + 3);
                        objectX[objectCount] = col * 16;
                        objectY[objectCount] = (row + 1) * 16 - OBJECT_HEIGHTS[1];
                        objectParam[objectCount] = 0;
                        objectCount++;
                        break;
                    case 20:
                        boxX[boxIndex] = col * 16;
                        // Boxes are 24 pixels tall, with their bottom on the bottom of the marker
                        // row.
                        boxY[boxIndex] = (row + 1) * 16 - 24;
                        boxIndex++;
                        break;
                    case 21:
                        fallX[fallIndex] = col * 16;
                        // A falling platform sits one row above its marker.
                        fallY[fallIndex] = (row - 1) * 16;
                        fallShake[fallIndex] = 1;
                        fallTime[fallIndex] = 0L;
                        fallIndex++;
                        break;
                    case 24: {
                        // The enemy type comes from two digit markers one row down, one and two
                        // columns right: 30 and 34 give type 4.
                        int type = (tileAt(rowStart + mapWidth + col + 1) - 30) * 10 + tileAt(rowStart + mapWidth + col + 2) - 30;
                        enemyType[enemyIndex] = (byte) type;
                        enemySet[enemyIndex] = enemyTypeIndex(type, levelIndex);
                        // The marker to the right sets the dropped item, converted the same way as
                        // container contents.
                        byte drop = tileAt(rowStart + col + 1);
                        if (drop == 0) {
                            enemyDrop[enemyIndex] = -1;
                        } else {
                            enemyDrop[enemyIndex] = (byte) (drop - 14 + 3);
                        }
                        enemyHealth[enemyIndex] = ENEMY_MAX_HEALTH[type];
                        enemyFrame[enemyIndex] = 0;
                        enemyX[enemyIndex] = col * 16;
                        // Enemies stand with their bottom on the bottom edge of the row below the
                        // marker.
                        enemyY[enemyIndex] = (row + 2) * 16 - ENEMY_HEIGHTS[type];
                        enemyVelY[enemyIndex] = 0;
                        enemyDir[enemyIndex] = 0;
                        switch (type) {
                            case 3:
                                if (tileAt(rowStart + mapWidth + col) == 10) {
                                    // Type 3 flies across the whole map. A 10 below the marker
                                    // starts it off the right edge moving left; otherwise it
                                    // starts off the left edge moving right.
                                    enemyX[enemyIndex] = mapPixelWidth;
                                    enemyDir[enemyIndex] = -2;
                                    break;
                                }
                                enemyX[enemyIndex] = -ENEMY_WIDTHS[type];
                                enemyDir[enemyIndex] = 2;
                                break;
                            case 7:
                                // Type 7 starts hidden; updateGame reveals it when the player
                                // comes near.
                                enemyFrame[enemyIndex] = -1;
                                break;
                            default:
                                break;
                        }
                        enemyIndex++;
                        break;
                    }
                    case 25: {
                        // boss with six guards
                        for (int n = 5; n >= 0; n--) {
                            // Guard n stands at the boss X plus 43 + 25n and 10 pixels lower than
                            // the boss top. updateGame moves the group by enemyVelY[6] and sends
                            // guard damage to the last enemy, so this layout expects the guards at
                            // indices 0 to 5 and the boss at 6.
                            enemyType[enemyIndex] = 10;
                            enemySet[enemyIndex] = enemyTypeIndex(10, levelIndex);
                            enemyDrop[enemyIndex] = -1;
                            enemyHealth[enemyIndex] = ENEMY_MAX_HEALTH[10];
                            enemyFrame[enemyIndex] = 0;
                            enemyX[enemyIndex] = col * 16 - 96 + 43 + n * 25;
                            enemyY[enemyIndex] = (row + 2) * 16 - ENEMY_HEIGHTS[9] + 10;
                            enemyVelY[enemyIndex] = -1;
                            enemyDir[enemyIndex] = -1;
                            enemyIndex++;
                        }
                        // The boss is placed after its guards and starts drifting right (bossDir
                        // 1) and upward (enemyVelY -1).
                        enemyType[enemyIndex] = 9;
                        enemySet[enemyIndex] = enemyTypeIndex(9, levelIndex);
                        byte drop = tileAt(rowStart + col + 1);
                        if (drop == 0) {
                            enemyDrop[enemyIndex] = -1;
                        } else {
                            enemyDrop[enemyIndex] = (byte) (drop - 14 + 3);
                        }
                        enemyHealth[enemyIndex] = ENEMY_MAX_HEALTH[9];
                        enemyFrame[enemyIndex] = 0;
                        enemyX[enemyIndex] = col * 16 - 96;
                        enemyY[enemyIndex] = (row + 2) * 16 - ENEMY_HEIGHTS[9];
                        enemyVelY[enemyIndex] = -1;
                        enemyDir[enemyIndex] = -1;
                        bossDir = 1;
                        bossFloorY = (row + 2) * 16;
                        break;
                    }
                    case 26: {
                        // A sliding hazard (type 10) runs right between the nearest 11 marker to
                        // its left and the nearest 10 marker to its right. objectTime holds the
                        // left bound in pixels and objectParam the right bound.
                        objectType[objectCount] = 10;
                        objectX[objectCount] = col * 16;
                        objectY[objectCount] = (row + 1) * 16 - OBJECT_HEIGHTS[10];
                        // The scan moves left until it meets an 11 marker, so the map must place
                        // one in that row.
                        int left;
                        for (left = -1; tileAt(rowStart + col + left) != 11; left--) {
                        }
                        objectTime[objectCount] = (col + left) * 16;
                        int right;
                        for (right = 1; tileAt(rowStart + col + right) != 10; right++) {
                        }
                        objectParam[objectCount] = (col + right) * 16;
                        objectCount++;
                        break;
                    }
                    case 27: {
                        // A crusher (type 11) rests at objectTime and drops to objectParam, found
                        // by scanning down to the first code-1 tile below it.
                        objectType[objectCount] = 11;
                        objectX[objectCount] = col * 16;
                        objectY[objectCount] = (row + 1) * 16 - OBJECT_HEIGHTS[11];
                        objectTime[objectCount] = objectY[objectCount];
                        int down;
                        for (down = 1; tileAt(rowStart + col + down * mapWidth) != 1; down++) {
                        }
                        objectParam[objectCount] = (row + down) * 16 - OBJECT_HEIGHTS[11];
                        objectFrame[objectCount] = 0;
                        objectCount++;
                        break;
                    }
                    case 28: {
                        // Fire hazards are type 14 plus the digit above, so 30 gives 14 and 31
                        // gives 15; they slide between markers like type 10.
                        objectType[objectCount] = (byte) (14 + tileAt(rowStart + col - mapWidth) - 30);
                        objectX[objectCount] = col * 16;
                        objectY[objectCount] = (row + 1) * 16 - OBJECT_HEIGHTS[14];
                        int left;
                        for (left = -1; tileAt(rowStart + col + left) != 11; left--) {
                        }
                        objectTime[objectCount] = (col + left) * 16;
                        int right;
                        for (right = 1; tileAt(rowStart + col + right) != 10; right++) {
                        }
                        objectParam[objectCount] = (col + right) * 16;
                        objectFrame[objectCount] = 0;
                        objectCount++;
                        break;
                    }
                    default:
                        break;
                }
            }
            rowStart += mapWidth;
        }

        // Per-level player state is reset here; setPlayerPosition also restores health and draws
        // the view.
        standingLift = -1;
        keyCount = 0;
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        setPlayerPosition(playerX, playerY);

        // Stars get an X anywhere in 0 to 255 (twice the screen width), a Y in the play-area rows
        // 16 to 111, and a size of 1 or 2.
        if (levelIndex == 0) {
            starSize = new int[80];
            starY = new int[80];
            starX = new int[80];
            starAge = new int[80];
            for (int i = 0; i < 80; i++) {
                starX[i] = Math.abs(random.nextInt() % 256);
                starY[i] = 16 + Math.abs(random.nextInt() % 96);
                starAge[i] = 0;
                starSize[i] = Math.abs(random.nextInt() % 2) + 1;
            }
            starsEnabled = true;
        } else {
            starsEnabled = false;
        }
        // State 1 is normal play; paint and updateGame take over from here.
        gameState = 1;
    }

    /**
     * Places the camera from the player's position and redraws all 9 x 7 tiles into tileBuffer.
     * scrollView is the cheaper per-frame update.
     */
    private void drawViewport() {
        int viewY = fromFixed(playerY);

        // Horizontally the player sits 48 pixels from the view's left edge, except near the map
        // edges where the camera is pinned. Example: playerX 100 gives tile 3 and offset 4, so the
        // view's left edge is at 52.
        if (playerX <= 48) {
            cameraTileX = 0;
            cameraOffsetX = 0;
        } else if (playerX >= mapPixelWidth - 80) {
            cameraTileX = mapWidth - viewTilesWide - 1;
            cameraOffsetX = 15;
        } else {
            cameraTileX = playerX / 16 - 3;
            cameraOffsetX = (byte) (playerX % 16);
        }

        // Vertically the body's top sits 32 pixels below the view's top. Example: viewY 100 gives
        // tile 4 and offset 4, so the view starts at 68.
        if (viewY <= 32) {
            cameraTileY = 0;
            cameraOffsetY = 0;
        } else if (viewY >= mapPixelHeight - 64) {
            cameraTileY = mapHeight - 6 - 1;
            cameraOffsetY = 15;
        } else {
            cameraTileY = viewY / 16 - 2;
            cameraOffsetY = (byte) (viewY % 16);
        }

        try {
            int index = cameraTileY * mapWidth + cameraTileX;
            int y = 0;
            for (int row = 0; row < 7; row++) {
                // Rows and columns past the map are skipped; an exception leaves the buffer partly
                // drawn.
                if (cameraTileY + row < mapHeight) {
                    int x = 0;
                    for (int col = 0; col < 9; col++) {
                        if (cameraTileX + col < mapWidth) {
                            // A negative flag byte has the top bit set and draws the tile
                            // mirrored.
                            if (tileFlags[index + col] >= 0) {
                                tileGraphics.drawImage(tileImages[tileIds[index + col]], x, y, 0);
                            } else {
                                tileDirectGraphics.drawImage(tileImages[tileIds[index + col]], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            x += 16;
                        }
                    }
                    index += mapWidth;
                    y += 16;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shifts the tile buffer by the player's movement. When an offset leaves 0 to 15, the buffer
     * is copied 16 pixels onto itself and the uncovered column or row is drawn fresh. The camera
     * is then recomputed from the player position, as drawViewport does.
     */
    private void scrollView(int dx, int dy) {
        int shiftX = 0;
        int shiftY = 0;
        int newCol = 0;
        int newRow = 0;
        int viewY = fromFixed(playerY);
        // One call handles at most one tile step per axis, so dx and dy are expected to stay below
        // 16.
        cameraOffsetX += dx;
        cameraOffsetY += dy;

        // A negative offset means the view moved left, so content shifts right and column 0 is
        // new; an offset of 16 or more makes column 8 new.
        if (cameraOffsetX < 0) {
            shiftX = 16;
            newCol = 0;
        } else if (cameraOffsetX >= 16) {
            shiftX = -16;
            newCol = 8;
        }
        if (cameraOffsetY < 0) {
            shiftY = 16;
            newRow = 0;
        } else if (cameraOffsetY >= 16) {
            shiftY = -16;
            newRow = 6;
        }

        // When the camera is pinned at an edge and was already there, no shift is needed.
        if (playerX <= 48) {
            if (cameraTileX == 0) {
                shiftX = 0;
            }
            cameraTileX = 0;
            cameraOffsetX = 0;
        } else if (playerX >= mapPixelWidth - 80) {
            if (cameraTileX == mapWidth - viewTilesWide - 1) {
                shiftX = 0;
            }
            cameraTileX = mapWidth - viewTilesWide - 1;
            cameraOffsetX = 15;
        } else {
            cameraTileX = playerX / 16 - 3;
            cameraOffsetX = (byte) (playerX % 16);
        }
        if (viewY <= 32) {
            if (cameraTileY == 0) {
                shiftY = 0;
            }
            cameraTileY = 0;
            cameraOffsetY = 0;
        } else if (viewY >= mapPixelHeight - 64) {
            if (cameraTileY == mapHeight - 6 - 1) {
                shiftY = 0;
            }
            cameraTileY = mapHeight - 6 - 1;
            cameraOffsetY = 15;
        } else {
            cameraTileY = viewY / 16 - 2;
            cameraOffsetY = (byte) (viewY % 16);
        }

        // Movement within a tile changes only the offsets, which paint applies.
        if (shiftX == 0 && shiftY == 0) {
            return;
        }

        // copy mode chosen so the buffer is not overwritten while copying onto itself
        int mode = 0;
        // Mode 1 shifts right in 16-pixel column strips starting at the right end, and mode 2
        // shifts down in row strips starting at the bottom, so each strip is read before it is
        // overwritten. Other cases use one copy.
        if (shiftX > 0) {
            if (shiftY >= 0) {
                mode = 1;
            }
        } else if (shiftY > 0) {
            mode = 2;
        }

        switch (mode) {
            case 0:
                tileGraphics.setClip(0, 0, 144, 112);
                tileGraphics.drawImage(tileBuffer, shiftX, shiftY, 0);
                break;
            case 1:
                for (int x = 128; x >= 0; x -= 16) {
                    tileGraphics.setClip(x, 0, 16, 112);
                    tileGraphics.drawImage(tileBuffer, 16, shiftY, 0);
                }
                break;
            case 2:
                for (int y = 96; y >= 0; y -= 16) {
                    tileGraphics.setClip(0, y, 144, 16);
                    tileGraphics.drawImage(tileBuffer, shiftX, 16, 0);
                }
                break;
            default:
                break;
        }

        // New tiles are drawn after the clip covers the whole buffer again.
        tileGraphics.setClip(0, 0, 144, 112);
        try {
            // Draws the new column top to bottom, 7 tiles.
            if (shiftX != 0) {
                int index = cameraTileY * mapWidth + cameraTileX + newCol;
                int x = newCol * 16;
                int n = 0;
                int y = 0;
                while (n < 7) {
                    if (tileFlags[index] >= 0) {
                        tileGraphics.drawImage(tileImages[tileIds[index]], x, y, 0);
                    } else {
                        tileDirectGraphics.drawImage(tileImages[tileIds[index]], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    n++;
                    index += mapWidth;
                    y += 16;
                }
            }

            // Draws the new row left to right, 9 tiles; a diagonal move draws both.
            if (shiftY != 0) {
                int index = (cameraTileY + newRow) * mapWidth + cameraTileX;
                int y = newRow * 16;
                int n = 0;
                int x = 0;
                while (n < 9) {
                    if (tileFlags[index] >= 0) {
                        tileGraphics.drawImage(tileImages[tileIds[index]], x, y, 0);
                    } else {
                        tileDirectGraphics.drawImage(tileImages[tileIds[index]], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    n++;
                    index++;
                    x += 16;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts the player at x, y (y in 20.12 form) with full health, the idle animation, and no
     * motion or blink, then redraws the view. Used at level start, at respawn and after falling
     * off the map.
     */
    private void setPlayerPosition(int x, int y) {
        playerX = x;
        playerY = y;

        baseFrame = 0;
        playerFrame = 0;
        animLastFrame = 1;
        keyHeld = false;
        actionState = 0;
        healthChange = 0;
        health = 100;
        facingFlip = 0;
        velocityY = 0;
        knockbackSpeed = 0;
        slideX = 0;
        slideY = 0;
        playerVisible = true;
        jumpEnded = false;
        blockBroken = false;
        invulnerable = false;
        statusDirty = true;
        // Called last so the camera uses the new position.
        drawViewport();
    }

    /**
     * Draws one frame and advances everything timed by paint. Layers go in order: status bars,
     * tileBuffer, lifts, falling platforms, boxes, objects behind the player, enemies, player,
     * objects in front, stars, the active transition's overlay, and the menu over a paused game.
     * Each layer has its own try, so one failing layer does not stop the rest.
     */
    public void paint(Graphics g) {
        // The screen is 128 x 128: a 16-pixel status bar, a 96-pixel play area from y 16 and a
        // bottom bar from y 112.
        g.setClip(0, 0, 128, 128);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        try {
            // Menu screens are drawn alone, except for the curtain. When paused, they fall
            // through so the game is drawn under the translucent overlay at the end.
            if (gameState >= STATE_MENU) {
                // updateMenu consumes the pending key before drawing. Resetting animCounter on
                // every menu frame keeps it under 4, which freezes all paint-driven animation
                // under the pause menu.
                updateMenu();
                animCounter = 0;
                if (!needsRepaint) {
                    return;
                }
                if (!paused) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    drawScreen(g, dg);
                    if (gameState != STATE_MENU_CURTAIN) {
                        return;
                    }
                }
                // Set so the status bars are drawn again over the paused game.
                statusDirty = true;
            }
        } catch (Exception e) {
            System.out.println("extends 1");
        }

        try {
            // The message states below draw only their text or box and return, without drawing the
            // game.
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

            switch (gameState) {
                // Game over: keyPressed handles the next press by moving on to the high score
                // check.
                case 11:
                    g.setColor(COLOR_WHITE);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(texts[8], 64, 64, 17);
                    drawArrow(g, 59, 119, true);
                    return;
                case 22:
                case 27:
                // 22 and 27 close toward the play area (limit 53 covers the 48-pixel half-height
                // of the 96-pixel view). The menu curtain closes over the whole 128-pixel screen
                // (limit 69 covers 64). The bars grow by 5 per frame.
                case STATE_MENU_CURTAIN: {
                    // closing curtain
                    g.setColor(0);
                    int limit;
                    if (gameState == 22 || gameState == 27) {
                        limit = 53;
                        g.fillRect(0, 16, 128, transitionTimer);
                        g.fillRect(0, 112 - transitionTimer, 128, transitionTimer);
                    } else {
                        limit = 69;
                        g.fillRect(0, 0, 128, transitionTimer);
                        g.fillRect(0, 128 - transitionTimer, 128, transitionTimer);
                    }

                    // Example: starting from 0, the play-area curtain passes its limit of 53 on
                    // the eleventh frame, at 55.
                    transitionTimer += 5;
                    if (transitionTimer > limit) {
                        // States other than the level loads resolve by lives: with none left the
                        // game is over, otherwise the opening curtain (21) reveals the game and
                        // then enters nextGameState.
                        if (nextGameState != 24 && nextGameState != 23) {
                            if (lives == 0) {
                                playSound((byte) 3, 1);
                                gameState = 11;
                            } else {
                                gameState = 21;
                            }
                        } else {
                            if (nextGameState == 24) {
                                levelNumber++;
                                // After the level numbered 8, levelNumber reaches 9 and the game
                                // ends with text page 10, followed by the high score check.
                                if (levelNumber == 9) {
                                    freeLevelImages();
                                    nextGameState = STATE_CHECK_HIGHSCORE;
                                    paused = false;
                                    textIndex = 10;
                                    setState(STATE_TEXT);
                                    menuIndex = 0;
                                    transitionTimer = 0;
                                    return;
                                }
                            }

                            // For a level load the screen shows the level message with levelNumber
                            // + 1. The load runs on the next paint, which draws nothing itself.
                            g.setColor(0);
                            g.fillRect(0, 0, 128, 128);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            g.setColor(COLOR_WHITE);
                            g.drawString(texts[21] + (levelNumber + 1) + texts[22], 64, 64, 17);
                            g.drawString(texts[17], 123, 123, 40);
                            gameState = nextGameState;
                        }
                    }
                    return;
                }
                // 23 loads directly; 24, reached after a finished level, frees that level first.
                case 23:
                    loadLevel();
                    return;
                case 24:
                    freeLevelImages();
                    loadLevel();
                    return;
                case 25:
                    // door is locked message
                    g.setColor(0);
                    // The box is the text width plus 5 pixels on each side, outlined in white.
                    g.fillRect(64 - font.stringWidth(texts[20]) / 2 - 5, 59, font.stringWidth(texts[20]) + 10, lineHeight + 10);
                    g.setColor(COLOR_WHITE);
                    g.drawRect(64 - font.stringWidth(texts[20]) / 2 - 5, 59, font.stringWidth(texts[20]) + 10, lineHeight + 10);
                    g.setFont(font);
                    g.drawString(texts[20], 64, 64, 17);
                    // After 3000 ms play resumes in the state useDoor stored.
                    if (System.currentTimeMillis() - stateTime > 3000L) {
                        gameState = nextGameState;
                    }
                    return;
                case 26:
                    // level finished message
                    g.setColor(0);
                    g.fillRect(64 - font.stringWidth(texts[24]) / 2 - 5, 64 - lineHeight - 7, font.stringWidth(texts[24]) + 10, 2 * lineHeight + 15);
                    g.setColor(COLOR_WHITE);
                    g.drawRect(64 - font.stringWidth(texts[24]) / 2 - 5, 64 - lineHeight - 7, font.stringWidth(texts[24]) + 10, 2 * lineHeight + 15);
                    g.setFont(font);
                    g.drawString(texts[23], 64, 64 - lineHeight - 2, 17);
                    g.drawString(texts[24], 64, 66, 17);
                    // After 3000 ms the play-area curtain closes, then loads the next level (24).
                    if (System.currentTimeMillis() - stateTime > 3000L) {
                        gameState = 22;
                        nextGameState = 24;
                    }
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("extends 2");
        }

        // Before the first level has loaded there is nothing more to draw.
        if (playerImages == null) {
            return;
        }

        try {
            // The bars are drawn only when marked dirty, because the play-area drawing below stays
            // clipped to y 16 to 111.
            if (statusDirty) {
                statusDirty = false;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 16);
                g.fillRect(0, 112, 128, 16);

                // A 14 x 14 window of the first player frame serves as the life icon.
                g.setClip(2, 1, 14, 14);
                g.drawImage(playerImages[0], -1, -1, 0);
                g.setClip(0, 0, 128, 128);

                // Key icon (object image 5) beside the key count.
                g.drawImage(objectImages[5], 3, 114, 0);

                // health bar
                g.setColor(0, 81, 2);
                g.fillRect(18, 2, 51, 4);
                g.setColor(0, 196, 5);
                // Example: health 60 and a fresh hit of 20 give 30 green pixels followed by 10
                // orange ones, out of 51.
                g.fillRect(18, 2, 51 * health / 100, 4);
                g.setColor(255, 76, 0);
                // While healthChange is -1 this width rounds to 0, so only a positive value shows.
                g.fillRect(18 + 51 * health / 100, 2, 51 * healthChange / 100, 4);

                // weapon bar
                g.setColor(152, 149, 108);
                g.fillRect(18, 7, 51, 2);
                g.setColor(255, 247, 35);
                // Weapon level 1 shows an empty bar and level 5 a full one; level 3 fills 51 * 2 /
                // 4 = 25 pixels.
                g.fillRect(18, 7, 51 * (weaponLevel - 1) / 4, 2);

                drawArrow(g, 114, 119, true);

                g.setColor(255, 255, 255);
                // A small x made of two lines precedes the lives count, and again the key count
                // below.
                g.drawLine(18, 12, 20, 14);
                g.drawLine(18, 14, 20, 12);
                drawNumber(g, 21, 10, lives, 0);

                g.setColor(255, 255, 255);
                g.drawLine(12, 122, 14, 124);
                g.drawLine(12, 124, 14, 122);
                drawNumber(g, 15, 120, keyCount, 0);

                // A non-zero last argument right-aligns, so the score ends at x 125.
                drawNumber(g, 125, 10, score, 8);

                // Death is noticed only once the red damage flash has ended (healthChange back to
                // 0), and only once: noticing it hides the player, and a paused or resumed frame
                // redraws this bar before the burn ends. The burn effect with param -2 later sets
                // healthChange to -1, which starts the 2-second respawn or game-over timer below.
                if (health <= 0 && healthChange == 0 && playerVisible) {
                    playerVisible = false;
                    statusDirty = false;
                    transitionTimer = 0;
                    lives--;
                    spawnObject((byte) 13, (byte) 0, playerX, fromFixed(playerY), -2);
                    return;
                }
            }

            // The orange damage flash lasts 250 ms.
            if (healthChange > 0 && System.currentTimeMillis() - hurtTime > 250L) {
                healthChange = 0;
                statusDirty = true;
            }
            // -1 is set when the death burn ends. Two seconds later either the game-over curtain
            // starts, or the player returns to the last safe spot with a burn whose param 99
            // starts the blink. setPlayerPosition clears healthChange, so this runs once.
            if (healthChange < 0 && System.currentTimeMillis() - hurtTime > 2000L) {
                if (lives == 0) {
                    gameState = 27;
                    nextGameState = 11;
                } else {
                    // respawnX and respawnY were last set on a landing on fixed ground.
                    setPlayerPosition(respawnX, respawnY);
                    spawnObject((byte) 13, (byte) 0, playerX, fromFixed(playerY), 99);
                }
            }
        } catch (Exception e) {
            System.out.println("status bar paint error " + e);
        }

        try {
            g.setClip(0, 16, 128, 96);
            // The buffer is drawn shifted up and left by the camera offsets, so partial edge tiles
            // show.
            g.drawImage(tileBuffer, -cameraOffsetX, 16 - cameraOffsetY, 0);
        } catch (Exception e) {
            System.out.println("tileBuffer paint error");
        }

        // View origin in world pixels. viewY subtracts the 16-pixel status bar, so world minus
        // view gives screen coordinates directly: camera tile row 4 with offset 4 gives viewY 52,
        // and world Y 68 lands at screen 16.
        int viewX = cameraTileX * 16 + cameraOffsetX;
        int viewY = cameraTileY * 16 + cameraOffsetY - 16;
        int playerScreenX = playerX - viewX;
        int playerScreenY = fromFixed(playerY) - viewY;
        // Counts paints toward the next animation step; updateGame's sword test also reads it.
        animCounter++;

        try {
            g.setClip(0, 16, 128, 96);
            int count = liftX.length;
            for (int i = 0; i < count; i++) {
                int x = liftX[i] - viewX;
                int y = liftY[i] - viewY;
                // A lift is drawn only when some of its 32 x 16 area lies in the play area.
                if (x + 32 > 0 && x < 128 && y + 16 > 16 && y < 112) {
                    g.drawImage(liftImage, x, y, 0);
                }
            }
        } catch (Exception e) {
            System.out.println("lift paint error");
        }

        try {
            for (int i = fallX.length - 1; i >= 0; i--) {
                // Platforms with fallTime -1 have left the map.
                if (fallTime[i] >= 0L) {
                    int x = fallX[i] - viewX;
                    int y = fallY[i] - viewY;
                    if (x + 32 > 0 && x < 128 && y + 16 > 16 && y < 112) {
                        // While the timer runs, the shake offset flips sign every third frame;
                        // once the platform drops, the offset is 0.
                        if (fallTime[i] > 0L && frameCounter % 3 == 0) {
                            fallShake[i] = -fallShake[i];
                        }
                        g.drawImage(platformImage, x, y + fallShake[i], 0);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("falling platforms paint error");
        }

        try {
            int count = boxX.length;
            for (int i = 0; i < count; i++) {
                int x = boxX[i] - viewX;
                int y = boxY[i] - viewY;
                // Boxes are 24 x 24.
                if (x + 24 > 0 && x < 128 && y + 24 > 16 && y < 112) {
                    g.drawImage(boxImage, x, y, 0);
                }
            }
        } catch (Exception e) {
            System.out.println("box paint error");
        }

        try {
            // objects drawn behind the player
            for (int i = 0; i < objectCount; i++) {
                // Containers (types 0 and 1) are drawn behind the player; all other types are
                // drawn by the loop after the player.
                byte type = objectType[i];
                if (type <= 1 && (type < 3 || type > 5 || System.currentTimeMillis() - objectTime[i] <= 5000L || frameCounter % 6 >= 3)) {
                    int x = objectX[i] - viewX;
                    int y = objectY[i] - viewY;
                    switch (type) {
                        default:
                            if (x + OBJECT_WIDTHS[type] > 0 && x < 128 && y + OBJECT_HEIGHTS[type] > 16 && y < 112) {
                                // A negative objectParam draws unmirrored; any other value draws
                                // mirrored.
                                if (objectParam[i] < 0) {
                                    g.drawImage(objectImages[type], x, y, 0);
                                    break;
                                }
                                dg.drawImage(objectImages[type], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("objects paint error " + e + " nbObjects = " + objectCount);
        }

        int[] wave = {0, -1, -2, -3, -4, -5, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1};
        int enemyIndex = 0;
        int enemyCount = enemyX.length;
        try {
            g.setClip(0, 16, 128, 96);
            for (enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
                byte frame = enemyFrame[enemyIndex];
                if (frame >= 0) {
                    int x = enemyX[enemyIndex] - viewX;
                    int y = enemyY[enemyIndex] - viewY;
                    // The boss and guards bob on a sine, each index a quarter turn apart.
                    // fromFixed floors, so the range is -4 to +3 pixels: 4 * 4090 / 4096 gives 3.
                    if (enemyType[enemyIndex] >= 9) {
                        y += fromFixed(fixedMul(FIXED_4, sinFixed(((enemyCount - enemyIndex) * 32 + scrollPhase) % 128)));
                    }
                    byte set = enemySet[enemyIndex];
                    byte type = enemyType[enemyIndex];
                    byte width = ENEMY_WIDTHS[type];
                    byte height = ENEMY_HEIGHTS[type];
                    // Culling uses the type's size; a negative enemyDir draws unmirrored.
                    if (x + width > 0 && x < 128 && y + height > 16 && y < 112) {
                        if (enemyDir[enemyIndex] < 0) {
                            g.drawImage(enemyImages[set][frame], x, y, 0);
                        } else {
                            dg.drawImage(enemyImages[set][frame], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        // Type 8 at frame 4 also draws the first image of enemy set 4 on the side
                        // it faces. Only the third LEVEL_ENEMY_TYPES row has a fifth type (11),
                        // and it is also the only row with type 8.
                        if (type == 8 && frame == 4) {
                            if (enemyDir[enemyIndex] < 0) {
                                g.drawImage(enemyImages[4][0], x - 12, y + 7, 0);
                            } else {
                                dg.drawImage(enemyImages[4][0], x + 14, y + 7, 0, DirectGraphics.FLIP_HORIZONTAL);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("draw enemy sprite exception " + e + " frame = " + enemyFrame[enemyIndex]);
        }

        try {
            // advance enemy animations
            if (animCounter >= 4) {
                // Hidden and dead enemies (negative frames) do not animate.
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyFrame[i] >= 0) {
                        // An enemy at the end of its normal loop restarts at 0; one in an attack
                        // sequence runs on until its frame passes the sheet's last image.
                        if (enemyFrame[i] == ENEMY_LAST_FRAME[enemyType[i]]) {
                            enemyFrame[i] = 0;
                        } else {
                            enemyFrame[i]++;
                            if (enemyFrame[i] >= enemyImages[enemySet[i]].length) {
                                enemyFrame[i] = 0;
                                switch (enemyType[i]) {
                                    // Type 4 then holds its last image and fires one shot (object
                                    // type 8) at 4 pixels per frame in its facing direction.
                                    // enemyVelY marks the volley as fired until updateGame aims
                                    // again.
                                    case 4:
                                        enemyFrame[i] = (byte) (enemyImages[enemySet[i]].length - 1);
                                        if (enemyVelY[i] == 0) {
                                            enemyVelY[i] = 1;
                                            if (enemyDir[i] < 0) {
                                                spawnObject((byte) 8, (byte) 0, enemyX[i] + 2, enemyY[i] + 13, -4);
                                                break;
                                            }
                                            spawnObject((byte) 8, (byte) 0, enemyX[i] + 18, enemyY[i] + 13, 4);
                                        }
                                        break;
                                    // Type 7 fires an object of type 7 each time its sequence
                                    // completes.
                                    case 7:
                                        if (enemyDir[i] < 0) {
                                            spawnObject((byte) 7, (byte) 0, enemyX[i] + 2, enemyY[i] + 13, -4);
                                            break;
                                        }
                                        spawnObject((byte) 7, (byte) 0, enemyX[i] + 18, enemyY[i] + 13, 4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("extends 6");
        }

        try {
            // player, blinking while invulnerable
            if (playerVisible || invulnerable && frameCounter % 6 < 3) {
                // The hit blink ends 1500 ms after it started; this check runs only on frames
                // where the player is drawn.
                if (invulnerable && System.currentTimeMillis() - invulnerableStart > 1500L) {
                    playerVisible = true;
                    invulnerable = false;
                }

                byte frame = playerFrame;
                // Frame 8, the start of the attack, uses the standing image.
                if (frame == 8) {
                    frame = 0;
                }
                int offset = frame * 4;

                if (facingFlip == 0) {
                    g.drawImage(playerImages[frame], playerScreenX + PLAYER_FRAME_OFFSETS[offset], playerScreenY + PLAYER_FRAME_OFFSETS[offset + 1], 0);
                    // Frame 10 also draws image 11, placed with frame 11's offsets.
                    if (frame == 10) {
                        g.drawImage(playerImages[frame + 1], playerScreenX + PLAYER_FRAME_OFFSETS[offset + 3] + PLAYER_FRAME_OFFSETS[offset + 4], playerScreenY + PLAYER_FRAME_OFFSETS[offset + 4 + 1], 0);
                    }
                } else {
                    // Mirrored frames are placed from the 30-pixel cell's right side.
                    dg.drawImage(playerImages[frame], playerScreenX + 30 - PLAYER_FRAME_OFFSETS[offset + 3], playerScreenY + PLAYER_FRAME_OFFSETS[offset + 1], 0, DirectGraphics.FLIP_HORIZONTAL);
                    if (frame == 10) {
                        dg.drawImage(playerImages[frame + 1], playerScreenX - 30 + PLAYER_FRAME_OFFSETS[offset + 4 + 1], playerScreenY + PLAYER_FRAME_OFFSETS[offset + 4 + 1], 0, DirectGraphics.FLIP_HORIZONTAL);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("extends 7");
        }

        try {
            // objects drawn in front of the player
            for (int i = 0; i < objectCount; i++) {
                byte type = objectType[i];
                // Items 3 to 5 blink once they are more than 5 seconds old: they show only on the
                // second half of each 6-frame cycle.
                if (type > 1 && (type < 3 || type > 5 || System.currentTimeMillis() - objectTime[i] <= 5000L || frameCounter % 6 >= 3)) {
                    int x = objectX[i] - viewX;
                    int y = objectY[i] - viewY;

                    switch (type) {
                        // Type 6 uses a fixed 16 x 16 cull box and flips objectFrame between 0 and
                        // 1 every animation step.
                        case 6:
                            if (x + 16 > 0 && x < 128 && y + 16 > 16 && y < 112) {
                                if (objectFrame[i] == 0) {
                                    g.drawImage(objectImages[type], x, y, 0);
                                } else {
                                    // Type 6 alternates between plain and rotated to spin.
                                    dg.drawImage(objectImages[type], x, y, 0, DirectGraphics.ROTATE_90);
                                }
                                if (animCounter >= 4) {
                                    objectFrame[i] = (byte) ((objectFrame[i] + 1) % 2);
                                }
                            }
                            continue;
                        // Types 8 and 9 animate by swapping type with each other at every step;
                        // they share the same 8 x 8 size and the same damage.
                        case 8:
                        case 9:
                            if (animCounter >= 4) {
                                if (type == 8) {
                                    objectType[i] = 9;
                                    type = 9;
                                    break;
                                }
                                objectType[i] = 8;
                                type = 8;
                            }
                            break;
                        // Small hit explosion: three 20 x 20 frames, then removed. After
                        // removeObject the slot holds the former last object, so i-- visits it.
                        case 12:
                            if (x + 20 > 0 && x < 128 && y + 20 > 16 && y < 112) {
                                g.drawImage(explosionImages[objectFrame[i]], x, y, 0);
                            }
                            if (animCounter >= 4) {
                                objectFrame[i]++;
                                if (objectFrame[i] == 3) {
                                    removeObject(i);
                                    i--;
                                }
                            }
                            continue;
                        // Burn effect of four frames. At frame 2 its param acts once: an enemy
                        // index makes that enemy visible, 99 starts the respawn blink, and -2
                        // hides the dead player. Non-negative params then become -1. At frame 4 a
                        // -2 burn starts the death timer.
                        case 13:
                            if (x + 30 > 0 && x < 128 && y + 30 > 16 && y < 112) {
                                g.drawImage(burnImages[objectFrame[i]], x + EXPLOSION_OFFSETS[objectFrame[i] * 4], y + EXPLOSION_OFFSETS[objectFrame[i] * 4 + 1], 0);
                            }
                            if (animCounter >= 4) {
                                objectFrame[i]++;
                                if (objectFrame[i] == 2) {
                                    if (objectParam[i] >= 0) {
                                        if (objectParam[i] == 99) {
                                            playerVisible = false;
                                            invulnerable = true;
                                            invulnerableStart = System.currentTimeMillis();
                                        } else {
                                            enemyFrame[objectParam[i]] = 0;
                                        }
                                        objectParam[i] = -1;
                                    } else if (objectParam[i] == -2) {
                                        playerVisible = false;
                                        invulnerable = false;
                                    }
                                }
                                // Removal at frame 4 uses the same i-- revisit as the explosion.
                                if (objectFrame[i] == 4) {
                                    if (objectParam[i] == -2) {
                                        statusDirty = true;
                                        healthChange = -1;
                                        hurtTime = System.currentTimeMillis();
                                    }
                                    removeObject(i);
                                    i--;
                                }
                            }
                            continue;
                        // Fire hazards cycle through all fire frames and are never removed here.
                        case 14:
                        case 15:
                            if (x + 12 > 0 && x < 128 && y + 31 > 16 && y < 112) {
                                g.drawImage(fireImages[objectFrame[i]], x, y, 0);
                                if (animCounter >= 4) {
                                    objectFrame[i] = (byte) ((objectFrame[i] + 1) % fireImages.length);
                                }
                            }
                            continue;
                        default:
                            break;
                    }

                    // Any other type draws its object image at its table size.
                    if (x + OBJECT_WIDTHS[type] > 0 && x < 128 && y + OBJECT_HEIGHTS[type] > 16 && y < 112) {
                        if (objectParam[i] < 0) {
                            g.drawImage(objectImages[type], x, y, 0);
                        } else {
                            dg.drawImage(objectImages[type], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("objects paint error " + e + " nbObjects = " + objectCount);
        }

        try {
            // advance player animation
            if (animCounter >= 4) {
                // Resetting the shared counter here ties all paint-driven animation to the same
                // step.
                animCounter = 0;
                // At the end of a loop the animation returns to its base frame; after an attack
                // (state 2) it switches to the loop in nextBaseFrame and nextAnimLast.
                if (playerFrame == animLastFrame) {
                    playerFrame = baseFrame;
                    switch (actionState) {
                        case 2:
                            playerFrame = baseFrame = nextBaseFrame;
                            animLastFrame = nextAnimLast;
                            actionState = 0;
                            break;
                        case 4:
                            baseFrame = 27;
                            playerFrame = 27;
                            animLastFrame = 27;
                            actionState = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    playerFrame++;
                }
            }
        } catch (Exception e) {
            System.out.println("extends 3");
        }

        try {
            // Stars are drawn after the sprites, so they appear in front of them.
            if (starsEnabled && gameState < STATE_MENU) {
                g.setClip(0, 16, 128, 96);
                g.setColor(233, 233, 233);

                // stars follow the scrolling
                if (gameState == 1) {
                    // The shift is the player's movement since the start of the update, dropped
                    // where the camera was pinned at an edge, following scrollView's edge limits.
                    int shiftX = prevPlayerX - playerX;
                    int shiftY = prevPlayerY - fromFixed(playerY);
                    if (prevPlayerX <= 48 || prevPlayerX >= mapPixelWidth - 80) {
                        shiftX = 0;
                    }
                    if (prevPlayerY <= 32 || prevPlayerY >= mapPixelHeight - 64) {
                        shiftY = 0;
                    }
                    if (shiftX != 0 || shiftY != 0) {
                        for (int i = 0; i < 80; i++) {
                            starX[i] += shiftX;
                            starY[i] += shiftY;
                        }
                    }
                }

                for (int i = 0; i < 80; i++) {
                    int age = starAge[i];
                    // Each star drifts down-left by half its age and sways up to 4 pixels on a
                    // sine of its age. Age grows by the star's size, so 2-pixel stars move twice
                    // as fast as 1-pixel ones.
                    int drift = age >> 1;
                    int x = starX[i] - drift + fromFixed(fixedMul(FIXED_4, sinFixed(age % 128)));
                    int y = starY[i] + drift;
                    int size = starSize[i];
                    g.fillRect(x, y, size, size);
                    starAge[i] += size;
                    // Stars wrap across a 256-pixel-wide field. One falling below the play area
                    // respawns at the top with a new size, and one leaving the top moves to the
                    // bottom.
                    if (x < -5) {
                        starX[i] = 256 + drift;
                    } else if (x > 261) {
                        starX[i] = drift;
                    }
                    if (y > 112) {
                        starX[i] = Math.abs(random.nextInt() % 256);
                        starY[i] = 16;
                        starAge[i] = 0;
                        starSize[i] = Math.abs(random.nextInt() % 2) + 1;
                    }
                    if (y < 16) {
                        starY[i] = 112 + drift;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("extends 4");
        }

        try {
            g.setClip(0, 16, 128, 96);
            switch (gameState) {
                // After a portal switch, the 2x2 block just replaced at the portal slides up out
                // of a 32 x 32 window at the portal, 2 pixels per frame.
                case 10:
                    switch (doorMode) {
                        case 1: {
                            int x = playerX + 21 - viewX;
                            int y = fromFixed(playerY) - viewY + 16;
                            g.setClip(x, y, 32, 32);
                            // drawIconGrid also redraws the whole tile buffer each frame.
                            drawIconGrid(g, dg, x, y - transitionTimer, 6);
                            transitionTimer += 2;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 13: {
                    // door closing behind the player
                    int x = doorSource % mapWidth * 16 - viewX;
                    int y = (doorSource / mapWidth - 1) * 16 - viewY;
                    // The door's tiles move up by transitionTimer inside an 18 x 26 window, while
                    // a black area of the same height grows from the window's bottom.
                    g.setClip(x + 7, y + 6, 18, 26);
                    g.drawImage(tileImages[ICON_FRAMES[iconSet]], x, y - transitionTimer, 0);
                    dg.drawImage(tileImages[ICON_FRAMES[iconSet]], x + 16, y - transitionTimer, 0, DirectGraphics.FLIP_HORIZONTAL);
                    g.drawImage(tileImages[ICON_FRAMES[iconSet] + 1], x, y + 16 - transitionTimer, 0);
                    dg.drawImage(tileImages[ICON_FRAMES[iconSet] + 1], x + 16, y + 16 - transitionTimer, 0, DirectGraphics.FLIP_HORIZONTAL);
                    g.setColor(0);
                    g.fillRect(x + 7, y + 32 - transitionTimer, 18, transitionTimer);
                    // When the count reaches 26, the exit door ends the level (state 26). Any
                    // other door moves the player to its partner and starts the closing curtain
                    // back into play.
                    if (transitionTimer == 26) {
                        if (doorTarget == -1) {
                            gameState = 26;
                            stateTime = System.currentTimeMillis();
                            playSound((byte) 2, 1);
                        } else {
                            nextGameState = 1;
                            playerX = doorTarget % mapWidth * 16;
                            playerY = toFixed(1, (doorTarget / mapWidth + 1) * 16 - 30, 0);
                            drawViewport();
                            gameState = 22;
                        }
                        transitionTimer = 0;
                    } else {
                        transitionTimer += 2;
                    }
                    // The player is drawn again on top, still inside the door window.
                    int offset = playerFrame * 4;
                    if (facingFlip == 0) {
                        g.drawImage(playerImages[playerFrame], playerScreenX + PLAYER_FRAME_OFFSETS[offset], playerScreenY + PLAYER_FRAME_OFFSETS[offset + 1], 0);
                        break;
                    }
                    dg.drawImage(playerImages[playerFrame], playerScreenX + 30 - PLAYER_FRAME_OFFSETS[offset + 3], playerScreenY + PLAYER_FRAME_OFFSETS[offset + 1], 0, DirectGraphics.FLIP_HORIZONTAL);
                    break;
                }
                case 21:
                    // opening curtain
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 16, 128, transitionTimer);
                    g.fillRect(0, 112 - transitionTimer, 128, transitionTimer);
                    // The play-area bars shrink 5 pixels per frame.
                    transitionTimer -= 5;
                    if (transitionTimer <= 0) {
                        transitionTimer = 0;
                        gameState = nextGameState;
                        // After a portal switch, the portal's block is swapped only once the
                        // curtain has opened, so the change happens on screen.
                        if (nextGameState == 10 && doorMode == 1) {
                            swapBlockImages(portalPositions[portalIndex]);
                            drawViewport();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("extends 5");
        }

        // Advanced on every paint that reaches this point, paused frames included.
        scrollPhase += 2;
        animIndex++;
        if (animIndex >= wave.length) {
            animIndex = 0;
        }

        try {
            // A menu state reaches this point only when paused, so the menu is drawn over the
            // darkened game.
            if (gameState >= STATE_MENU) {
                g.setClip(0, 0, 128, 128);
                // Translucent black darkens the paused game under the pause menu.
                fillPanel(dg, 0, 0, 128, 128, 0xC0000000, false);
                drawScreen(g, dg);
            }
        } catch (Exception e) {
            System.out.println("error redraw menu over screen " + e);
        }
    }

    /**
     * Runs one play step: input, lifts, falling platforms, player physics and collisions, objects,
     * enemies, the sword and the camera. The listed states freeze play while paint animates them.
     */
    private void updateGame() {
        switch (gameState) {
            case 11:
            case 13:
            case 21:
            case 22:
                return;
            default: {
                // Whole-pixel start positions, used later in this step for wall direction and
                // scrolling.
                prevPlayerX = playerX;
                prevPlayerY = fromFixed(playerY);

                try {
                    // keyAction holds either a game action or a raw key code (KEY_NUM1..KEY_NUM9
                    // are the digit keys). Both forms are handled.
                    if (keyHeld && health > 0) {
                        switch (keyAction) {
                            case UP:
                            case KEY_NUM2:
                                jump();
                                break;
                            case LEFT:
                            case KEY_NUM4:
                                // While attacking the player can neither turn nor walk. A press
                                // toward the other side only turns; walking at 4 pixels per frame
                                // follows on later frames.
                                if (actionState != 2) {
                                    if (facingFlip == 0) {
                                        facingFlip = DirectGraphics.FLIP_HORIZONTAL;
                                        break;
                                    }
                                    playerX -= 4;
                                }
                                break;
                            case RIGHT:
                            case KEY_NUM6:
                                if (actionState != 2) {
                                    if (facingFlip == DirectGraphics.FLIP_HORIZONTAL) {
                                        facingFlip = 0;
                                        break;
                                    }
                                    playerX += 4;
                                }
                                break;
                            case DOWN:
                            case KEY_NUM8:
                                // duck
                                if (actionState == 0) {
                                    baseFrame = 2;
                                    playerFrame = 2;
                                    animLastFrame = 2;
                                    actionState = 3;
                                }
                                break;
                            // keyHeld is cleared so each press attacks once; the loop 8 to 10 then
                            // returns to idle through nextBaseFrame.
                            case FIRE:
                                // attack
                                if (actionState == 0 || actionState == 1) {
                                    baseFrame = 8;
                                    playerFrame = 8;
                                    animLastFrame = 10;
                                    actionState = 2;
                                    nextBaseFrame = 0;
                                    nextAnimLast = 1;
                                }
                                keyHeld = false;
                                break;
                            // Keys 1 and 3 jump diagonally, turning at once without a turn-only
                            // frame.
                            case KEY_NUM1:
                                if (actionState != 2) {
                                    if (facingFlip == 0) {
                                        facingFlip = DirectGraphics.FLIP_HORIZONTAL;
                                    }
                                    playerX -= 4;
                                }
                                jump();
                                break;
                            case KEY_NUM3:
                                if (actionState != 2) {
                                    if (facingFlip == DirectGraphics.FLIP_HORIZONTAL) {
                                        facingFlip = 0;
                                    }
                                    playerX += 4;
                                }
                                jump();
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("update - keyboard exception");
                }

                try {
                    // move lifts, turning on direction tiles
                    for (int i = liftX.length - 1; i >= 0; i--) {
                        // Stopped lifts keep their position and velocity.
                        if (!liftStopped[i]) {
                            liftX[i] += liftVelX[i];
                            liftY[i] += liftVelY[i];
                            // Lifts move 2 pixels per frame, so they reach whole tiles exactly.
                            // Only then is the direction tile under the lift's right-hand column,
                            // (liftX + 16) / 16, read.
                            if (liftX[i] % 16 == 0 && liftY[i] % 16 == 0) {
                                int col = (liftX[i] + 16) / 16;
                                switch (tileAt(liftY[i] / 16 * mapWidth + col)) {
                                    case 8:
                                        liftVelX[i] = 0;
                                        liftVelY[i] = -2;
                                        break;
                                    case 9:
                                        liftVelX[i] = 0;
                                        liftVelY[i] = 2;
                                        break;
                                    case 10:
                                        liftVelX[i] = -2;
                                        liftVelY[i] = 0;
                                        break;
                                    case 11:
                                        liftVelX[i] = 2;
                                        liftVelY[i] = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("update - move lift exception");
                }

                // falling platforms
                for (int i = fallX.length - 1; i >= 0; i--) {
                    // 800 ms after the player first stands on it, the platform's two cells lose
                    // their marker codes and stop holding the player. It then falls 9 pixels per
                    // frame until it is below the map.
                    if (fallTime[i] > 0L && System.currentTimeMillis() - fallTime[i] > 800L) {
                        if (fallShake[i] != 0) {
                            tileFlags[fallY[i] / 16 * mapWidth + fallX[i] / 16] &= 0x80;
                            tileFlags[fallY[i] / 16 * mapWidth + fallX[i] / 16 + 1] &= 0x80;
                            fallShake[i] = 0;
                        }
                        fallY[i] += 9;
                        if (fallY[i] >= mapPixelHeight) {
                            fallTime[i] = -1L;
                        }
                    }
                }

                // While a switch target is shown, lifts and platforms keep moving but nothing else
                // runs. After 3 seconds the saved position comes back behind a closing curtain.
                if (gameState == 10) {
                    if (System.currentTimeMillis() - checkTime > 3000L) {
                        playerX = savedX;
                        playerY = savedY;
                        playerVisible = true;
                        drawViewport();
                        transitionTimer = 0;
                        gameState = 22;
                        nextGameState = 1;
                    }
                    return;
                }

                // A rider follows the lift's horizontal motion and stands on its top.
                if (standingLift != -1 && !liftStopped[standingLift]) {
                    playerX += liftVelX[standingLift];
                    playerY = toFixed(1, liftY[standingLift], 0) - PLAYER_HEIGHT;
                }

                try {
                    // Knockback decays toward zero by GRAVITY per frame.
                    playerX += fromFixed(knockbackSpeed);
                    if (knockbackSpeed > 0) {
                        knockbackSpeed -= GRAVITY;
                    } else if (knockbackSpeed < 0) {
                        knockbackSpeed += GRAVITY;
                    }
                    // The speed is clamped by undoing the last gravity step once it passes 16
                    // pixels per frame; from rest this takes about 22 frames.
                    velocityY += GRAVITY;
                    if (velocityY > TERMINAL_VELOCITY) {
                        velocityY -= GRAVITY;
                    }
                    playerY += velocityY;

                    // Ground and ceiling are probed at the body's horizontal middle; feetY is 30
                    // pixels below the top.
                    int centerX = playerX + 15;
                    int col = centerX / 16;
                    int feetY = fromFixed(playerY) + 30;
                    int row = feetY / 16;

                    // Feet three rows past the map's bottom count as a fall. A life is lost, the
                    // player goes back to the last safe spot behind a curtain, and the blink lasts
                    // 3.5 seconds because its start is set 2 seconds ahead.
                    if (row - 2 - 1 >= mapHeight) {
                        // fell out of the map
                        lives--;
                        if (lives == 0) {
                            gameState = 27;
                            nextGameState = 11;
                        } else {
                            gameState = 22;
                            nextGameState = 1;
                        }
                        setPlayerPosition(respawnX, respawnY);
                        playerVisible = false;
                        invulnerable = true;
                        invulnerableStart = System.currentTimeMillis() + 2000L;
                        return;
                    }
                    // Keeps the ground probe inside the map while the player is within three rows
                    // below it.
                    if (row >= mapHeight) {
                        row = mapHeight - 1;
                    }

                    // Moving down or standing: ground, platforms, boxes and lifts under the feet
                    // are checked.
                    if (velocityY > 0) {
                        byte tile = tileAt(row * mapWidth + col);
                        // Marker codes 1 to 3 are solid.
                        if (tile > 0 && tile < 4) {
                            standingLift = -1;
                            // ducking while landing breaks a breakable block
                            if (velocityY > GRAVITY && keyAction == DOWN && keyHeld && (tile == 2 || tileAt(row * mapWidth + col - 1) == 2) && !blockBroken) {
                                // Breaking needs a fall faster than one gravity step, DOWN held
                                // and a code-2 tile under the feet or to the left. blockBroken
                                // blocks a second break until landing clears it. The step ends
                                // early, so the player drops through the opened block.
                                blockBroken = true;
                                int blockIndex;
                                if (tile == 2) {
                                    blockIndex = row * mapWidth + col;
                                } else {
                                    blockIndex = row * mapWidth + col - 1;
                                }
                                swapBlockImages(blockIndex);
                                spawnObject((byte) 12, (byte) 0, col * 16 + 6, row * 16 - 2, -1);
                                return;
                            }
                            // The feet snap to the tile top: row 6 gives 96 - 30 = 66 pixels for
                            // the top.
                            velocityY = 0;
                            playerY = toFixed(1, row * 16, 0) - PLAYER_HEIGHT;
                            jumpEnded = false;
                            // A falling platform under the feet overrides the landing height and
                            // starts its 800 ms timer on the first touch.
                            int i = fallX.length - 1;
                            while (i >= 0) {
                                if (fallTime[i] < 0L || centerX < fallX[i] || centerX > fallX[i] + 32 || feetY < fallY[i]
                                        || feetY >= fallY[i] + 16) {
                                    i--;
                                    continue;
                                }
                                velocityY = 0;
                                playerY = toFixed(1, fallY[i], 0) - PLAYER_HEIGHT;
                                if (fallTime[i] == 0L) {
                                    fallTime[i] = System.currentTimeMillis();
                                }
                                break;
                            }
                            // Only landings on fixed ground update the respawn point.
                            if (i < 0) {
                                respawnX = playerX;
                                respawnY = playerY;
                            }
                        } else {
                            // No solid tile below: a box, then a lift, may still hold the player.
                            boolean falling = true;
                            for (int i = boxX.length - 1; i >= 0; i--) {
                                if (centerX >= boxX[i] && centerX <= boxX[i] + 24 && feetY >= boxY[i] && feetY < boxY[i] + 24) {
                                    falling = false;
                                    velocityY = 0;
                                    playerY = toFixed(1, boxY[i], 0) - PLAYER_HEIGHT;
                                    break;
                                }
                            }
                            // Lifts are tested only if no box stopped the fall.
                            if (velocityY != 0) {
                                standingLift = -1;
                                for (int i = liftX.length - 1; i >= 0; i--) {
                                    if (centerX >= liftX[i] && centerX <= liftX[i] + 32 && feetY >= liftY[i] && feetY < liftY[i] + 16
                                            && (velocityY >= 0 || feetY <= liftY[i] + 8)) {
                                        falling = false;
                                        // Landing on a lift cancels a held jump key, so it does
                                        // not jump again at once.
                                        if (keyAction == UP) {
                                            keyHeld = false;
                                        }
                                        jumpEnded = false;
                                        standingLift = i;
                                        velocityY = 0;
                                        playerY = toFixed(1, liftY[i], 0) - PLAYER_HEIGHT;
                                        break;
                                    }
                                }
                            }
                            // With nothing underneath, the jump frame shows unless the player is
                            // already airborne or attacking.
                            if (falling) {
                                jumpEnded = false;
                                if (actionState != 1 && actionState != 2) {
                                    baseFrame = 3;
                                    playerFrame = 3;
                                    animLastFrame = 3;
                                    actionState = 1;
                                }
                            }
                        }
                        // Touching down ends a jump: the walk or idle loop stored in nextBaseFrame
                        // resumes.
                        if (velocityY == 0) {
                            if (actionState == 1) {
                                playerFrame = baseFrame = nextBaseFrame;
                                animLastFrame = nextAnimLast;
                                actionState = 0;
                                blockBroken = false;
                            }
                            // Diagonal-jump keys are released on landing, so each press jumps
                            // once.
                            if (keyAction == KEY_NUM1 || keyAction == KEY_NUM3) {
                                keyHeld = false;
                            }
                        }
                    } else {
                        // head hits the ceiling
                        byte tile = tileAt(fromFixed(playerY) / 16 * mapWidth + col);
                        // Hitting a ceiling tile undoes this step's rise and ends the jump boost.
                        if (tile > 0 && tile < 4) {
                            playerY -= velocityY;
                            velocityY = 0;
                            jumpEnded = true;
                        }
                    }

                    // Walls are probed in the front column at two heights: the head's row and the
                    // row below it.
                    int headY = fromFixed(playerY);
                    int checkRow = headY / 16;
                    // Keeps both probe rows inside the map.
                    if (checkRow + 2 >= mapHeight) {
                        checkRow = mapHeight - 1 - 2;
                    }
                    // The front edge is 25 pixels into the 30-pixel cell when moving or facing
                    // right and 5 when left.
                    int frontX;
                    if (playerX > prevPlayerX) {
                        frontX = playerX + 25;
                    } else if (playerX < prevPlayerX) {
                        frontX = playerX + 5;
                    } else if (facingFlip == 0) {
                        frontX = playerX + 25;
                    } else {
                        frontX = playerX + 5;
                    }
                    int frontCol = frontX / 16;
                    boolean free = true;
                    // The map edges stop the player and any knockback.
                    if (playerX < 0) {
                        free = false;
                        knockbackSpeed = 0;
                        playerX = 0;
                    } else if (playerX + 30 < mapPixelWidth) {
                        // Example: moving right at playerX 100 probes column 125 / 16 = 7; a wall
                        // there puts playerX at 7 * 16 - 25 = 87.
                        int n = 2;
                        while (n > 0) {
                            byte tile = tileAt(checkRow * mapWidth + frontCol);
                            if (tile > 0 && tile < 4) {
                                free = false;
                                knockbackSpeed = 0;
                                if (playerX > prevPlayerX) {
                                    playerX = frontCol * 16 - 25;
                                    break;
                                }
                                if (playerX < prevPlayerX) {
                                    playerX = (frontCol + 1) * 16 - 5;
                                    break;
                                }
                                if (facingFlip == 0) {
                                    playerX = frontCol * 16 - 25;
                                    break;
                                }
                                playerX = (frontCol + 1) * 16 - 5;
                                break;
                            }
                            n--;
                            checkRow++;
                        }
                    } else {
                        // At the right edge the 30-pixel cell may not pass mapPixelWidth.
                        free = false;
                        knockbackSpeed = 0;
                        playerX = mapPixelWidth - 30;
                    }

                    if (free) {
                        // boxes block the player and are pushed after a while
                        headY += 15;
                        // Boxes are tested at mid-body height (headY + 15).
                        int i = boxX.length - 1;
                        while (i >= 0) {
                            if (frontX < boxX[i] || frontX > boxX[i] + 24 || headY < boxY[i] || headY >= boxY[i] + 24) {
                                i--;
                                continue;
                            }
                            // pushFrames counts only frames with movement, so standing against a
                            // box resets it.
                            if (playerX == prevPlayerX) {
                                pushFrames = 0;
                            } else {
                                pushFrames++;
                            }
                            // After 10 frames of pushing, the box moves 2 pixels unless a code-6
                            // tile lies just beyond it in its bottom row.
                            if (pushFrames > 10) {
                                if (facingFlip == 0) {
                                    if (tileAt(((boxY[i] + 24) / 16 - 1) * mapWidth + (boxX[i] + 24 + 2) / 16) != 6) {
                                        boxX[i] += 2;
                                    }
                                } else if (tileAt(((boxY[i] + 24) / 16 - 1) * mapWidth + (boxX[i] - 2) / 16) != 6) {
                                    boxX[i] -= 2;
                                }
                            }
                            knockbackSpeed = 0;
                            free = false;
                            // The player is placed flush against the box side being pushed.
                            if (playerX > prevPlayerX) {
                                playerX = boxX[i] - 25;
                            } else if (playerX < prevPlayerX) {
                                playerX = boxX[i] + 24 - 5;
                            } else if (facingFlip == 0) {
                                playerX = boxX[i] - 25;
                            } else {
                                playerX = boxX[i] + 24 - 5;
                            }
                            break;
                        }
                        if (free) {
                            pushFrames = 0;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("update - player collision exception " + e);
                }

                // objects, checked against the player's right and bottom edges
                int playerRight = playerX + 30;
                // playerBottom is the feet line used by the crusher test.
                int playerBottom = fromFixed(playerY) + 30;
                // Objects are walked backwards because removeObject fills the slot with the last
                // object, which this loop has already updated.
                for (int i = objectCount - 1; i >= 0; i--) {
                    // Types 0, 1, 12 and 13 (containers and effects) skip movement and touch.
                    byte type = objectType[i];
                    switch (type) {
                        case 0:
                        case 1:
                        case 12:
                        case 13:
                            continue;
                        // Power-ups 3 and 4 vanish after 8 seconds; otherwise they fall through
                        // into the gravity code of type 5.
                        case 3:
                        case 4:
                            if (System.currentTimeMillis() - objectTime[i] > 8000L) {
                                removeObject(i);
                                continue;
                            }
                        case 5:
                            if (objectParam[i] != 0) {
                                objectParam[i] += GRAVITY;
                                objectY[i] += fromFixed(objectParam[i]);
                                int row = (objectY[i] + OBJECT_HEIGHTS[type]) / 16;
                                int col = (objectX[i] + (OBJECT_WIDTHS[type] >> 1)) / 16;
                                if (objectParam[i] > 0 && tileAt(row * mapWidth + col) == 1) {
                                    objectParam[i] = 0;
                                    objectY[i] = row * 16 - OBJECT_HEIGHTS[type];
                                }
                            }
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            objectX[i] += objectParam[i];
                            if (tileAt((objectY[i] + OBJECT_HEIGHTS[type] / 2) / 16 * mapWidth + (objectX[i] + OBJECT_WIDTHS[type] / 2) / 16) == 1) {
                                spawnObject((byte) 12, (byte) 0, objectX[i] + (OBJECT_WIDTHS[type] - 20) / 2, objectY[i] + (OBJECT_HEIGHTS[type] - 20) / 2, 0);
                                objectX[i] = -100;
                            }
                            if (objectX[i] <= playerX + 128 && objectX[i] >= playerX - 128) {
                                break;
                            }
                            removeObject(i);
                            continue;
                        case 10:
                        case 15:
                            if (objectX[i] >= objectParam[i]) {
                                objectX[i] = (int) objectTime[i];
                                break;
                            }
                            objectX[i]++;
                            break;
                        case 11:
                            if (Math.abs(playerX + 15 - objectX[i] - OBJECT_WIDTHS[11]) < 35 && playerBottom <= objectParam[i] + 16
                                    && playerBottom - 30 > objectTime[i]) {
                                if (objectFrame[i] == 0) {
                                    objectFrame[i] = 1;
                                }
                            } else if (objectFrame[i] == 2) {
                                objectFrame[i] = 3;
                            }
                            if (objectFrame[i] == 1) {
                                objectY[i] += 3;
                                if (objectY[i] > objectParam[i]) {
                                    objectFrame[i] = 2;
                                    objectY[i] = objectParam[i];
                                }
                                break;
                            }
                            if (objectFrame[i] == 3) {
                                objectY[i] -= 2;
                                if (objectY[i] <= objectTime[i]) {
                                    objectFrame[i] = 0;
                                    objectY[i] = (int) objectTime[i];
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    int centerX = objectX[i] + (OBJECT_WIDTHS[type] >> 1);
                    int centerY = objectY[i] + (OBJECT_HEIGHTS[type] >> 1);
                    if (centerX > playerX && centerX < playerRight && centerY > fromFixed(playerY) && centerY < fromFixed(playerY) + 30) {
                        boolean remove = true;
                        switch (objectType[i]) {
                            case 3:
                                if (weaponLevel < 5) {
                                    weaponLevel++;
                                }
                                score += 100;
                                statusDirty = true;
                                playSound((byte) 4, 1);
                                break;
                            case 4:
                                health += 20;
                                if (health > 100) {
                                    health = 100;
                                }
                                score += 150;
                                statusDirty = true;
                                playSound((byte) 4, 1);
                                break;
                            case 5:
                                keyCount++;
                                score += 200;
                                statusDirty = true;
                                playSound((byte) 4, 1);
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                hurtPlayer(10, objectParam[i] / 2);
                                break;
                            case 10:
                            case 11:
                            case 14:
                            case 15:
                                hurtPlayer(10, 2);
                                remove = false;
                                break;
                            default:
                                break;
                        }
                        if (remove) {
                            removeObject(i);
                        }
                    }
                }

                // enemies
                int playerMidY = fromFixed(playerY) + 15;
                for (int i = enemyX.length - 1; i >= 0; i--) {
                    if (enemyTime[i] >= 0L || System.currentTimeMillis() + enemyTime[i] >= 500L) {
                        byte type = enemyType[i];
                        int y = enemyY[i];
                        if (enemyFrame[i] < -10) {
                            // respawn a killed enemy after a while
                            if (enemyFrame[i] == -12 && type < 6 && gameState == 1 && System.currentTimeMillis() - enemyTime[i] > 5000L) {
                                enemyFrame[i] = -11;
                                spawnObject((byte) 13, (byte) 0, enemyX[i] + (ENEMY_WIDTHS[type] - 30) / 2, y + ENEMY_HEIGHTS[type] - 30, i);
                            }
                        } else {
                            switch (type) {
                                case 0:
                                case 1:
                                case 2:
                                case 3: {
                                    int x = enemyX[i] += enemyDir[i];
                                    int ey = enemyY[i] += enemyVelY[i];
                                    turnAtTile(i, x, ey);
                                    int centerX = x + (ENEMY_WIDTHS[type] >> 1);
                                    int centerY = ey + (ENEMY_HEIGHTS[type] >> 1);
                                    int top = fromFixed(playerY);
                                    int height;
                                    if (actionState == 3) {
                                        height = 15;
                                        top += height;
                                    } else {
                                        height = 30;
                                    }
                                    if (centerX > playerX && centerX < playerX + 30 && centerY > top && centerY < top + height) {
                                        hurtPlayer(20, enemyDir[i]);
                                    }
                                    continue;
                                }
                                case 4: {
                                    int distance = enemyX[i] + (ENEMY_WIDTHS[type] >> 1) - (playerX + 15);
                                    if (Math.abs(enemyY[i] + (ENEMY_HEIGHTS[type] >> 1) - playerMidY) < 3 * ENEMY_HEIGHTS[type]
                                            && Math.abs(distance) < 70) {
                                        if (Math.abs(distance) > 40 && playerVisible) {
                                            if (System.currentTimeMillis() - enemyTime[i] > 2500L) {
                                                enemyVelY[i] = 0;
                                                if (distance < 0) {
                                                    enemyDir[i] = 1;
                                                } else {
                                                    enemyDir[i] = -1;
                                                }
                                                enemyFrame[i] = 5;
                                                enemyTime[i] = System.currentTimeMillis();
                                            }
                                            continue;
                                        }
                                        turnAtTile(i, enemyX[i] += enemyDir[i], enemyY[i]);
                                        if (enemyFrame[i] > ENEMY_LAST_FRAME[type]) {
                                            enemyFrame[i] = 0;
                                        }
                                        continue;
                                    }
                                    if (System.currentTimeMillis() - enemyTime[i] > 1400L) {
                                        if (enemyDir[i] < 0) {
                                            enemyDir[i] = 1;
                                        } else {
                                            enemyDir[i] = -1;
                                        }
                                        enemyTime[i] = System.currentTimeMillis();
                                    }
                                    enemyFrame[i] = 4;
                                    continue;
                                }
                                case 5:
                                case 6:
                                case 8: {
                                    if (enemyFrame[i] > ENEMY_LAST_FRAME[type]) {
                                        if (enemyFrame[i] == ENEMY_ATTACK_FRAME[type]) {
                                            int hitX;
                                            if (enemyDir[i] < 0) {
                                                hitX = enemyX[i] + 5;
                                            } else {
                                                hitX = enemyX[i] + ENEMY_WIDTHS[type] - 5;
                                            }
                                            if (hitX > playerX && hitX < playerX + 30 && playerMidY > y && playerMidY < y + ENEMY_HEIGHTS[type]) {
                                                hurtPlayer(20, enemyDir[i]);
                                            }
                                        }
                                        continue;
                                    }
                                    int distance;
                                    if (enemyX[i] > playerX) {
                                        distance = enemyX[i] + (ENEMY_WIDTHS[type] >> 1) - (playerX + 30) + 5;
                                    } else {
                                        distance = enemyX[i] + (ENEMY_WIDTHS[type] >> 1) - playerX - 5;
                                    }
                                    if (Math.abs(distance) < 15 && playerMidY > y && playerMidY < y + ENEMY_HEIGHTS[type] && playerVisible
                                            && Math.abs(distance) > 8) {
                                        if (enemyFrame[i] <= ENEMY_LAST_FRAME[type]) {
                                            if (enemyDir[i] > 0 && distance < 0 || enemyDir[i] < 0 && distance > 0) {
                                                // facing the player: start the attack
                                                enemyFrame[i] = (byte) (ENEMY_LAST_FRAME[type] + 1);
                                                continue;
                                            }
                                            enemyDir[i] = -enemyDir[i];
                                        }
                                        continue;
                                    }
                                    turnAtTile(i, enemyX[i] += enemyDir[i], enemyY[i] += enemyVelY[i]);
                                    continue;
                                }
                                case 7: {
                                    int distance = enemyX[i] + (ENEMY_WIDTHS[type] >> 1) - (playerX + 15);
                                    if (Math.abs(enemyY[i] + (ENEMY_HEIGHTS[type] >> 1) - playerMidY) < 2 * ENEMY_HEIGHTS[type]
                                            && Math.abs(distance) < 70) {
                                        if (enemyFrame[i] == -1) {
                                            enemyFrame[i] = -11;
                                            enemyTime[i] = 0L;
                                            spawnObject((byte) 13, (byte) 0, enemyX[i] + (ENEMY_WIDTHS[type] - 30) / 2, enemyY[i] + ENEMY_HEIGHTS[type] - 30, i);
                                            continue;
                                        }
                                        if (System.currentTimeMillis() - enemyTime[i] > 2500L) {
                                            if (distance < 0) {
                                                enemyDir[i] = 1;
                                            } else {
                                                enemyDir[i] = -1;
                                            }
                                            enemyFrame[i] = 1;
                                            enemyTime[i] = System.currentTimeMillis();
                                        }
                                        continue;
                                    }
                                    if (enemyFrame[i] == 0) {
                                        enemyFrame[i] = -1;
                                        spawnObject((byte) 13, (byte) 0, enemyX[i] + (ENEMY_WIDTHS[type] - 30) / 2, enemyY[i] + ENEMY_HEIGHTS[type] - 30, -1);
                                    }
                                    continue;
                                }
                                case 9:
                                    // boss
                                    if (System.currentTimeMillis() - enemyTime[i] > 3000L) {
                                        spawnObject((byte) 6, (byte) 0, enemyX[i] + 1, enemyY[i] + 39, -4);
                                        enemyTime[i] = System.currentTimeMillis();
                                    }
                                    if (enemyX[i] <= 100) {
                                        bossDir = (byte) -bossDir;
                                    } else if (enemyX[i] >= 220) {
                                        bossDir = (byte) -bossDir;
                                    }
                                    if (enemyY[6] <= 90) {
                                        enemyVelY[6] = -enemyVelY[6];
                                        break;
                                    }
                                    if (enemyY[6] >= bossFloorY) {
                                        enemyVelY[6] = -enemyVelY[6];
                                    }
                                    break;
                                case 10:
                                    break;
                                default:
                                    continue;
                            }
                            // boss and guards move together
                            enemyY[i] += enemyVelY[6];
                            enemyX[i] += bossDir;
                            int centerX = enemyX[i] + (ENEMY_WIDTHS[type] >> 1);
                            int centerY = enemyY[i] + (ENEMY_HEIGHTS[type] >> 1);
                            int top = fromFixed(playerY);
                            int height;
                            if (actionState == 3) {
                                height = 15;
                                top += height;
                            } else {
                                height = 30;
                            }
                            if (centerX > playerX && centerX < playerX + 30 && centerY > top && centerY < top + height) {
                                hurtPlayer(20, -3);
                            }
                        }
                    }
                }

                // sword hit
                if (playerFrame == 10 && animCounter == 1) {
                    int hitY = fromFixed(playerY) + 19;
                    int hitX;
                    if (facingFlip == 0) {
                        hitX = playerX + 15;
                    } else {
                        hitX = playerX - 30;
                    }
                    for (int i = 0; i < objectCount; i++) {
                        if (objectType[i] <= 1) {
                            byte type = objectType[i];
                            int centerX = objectX[i] + (OBJECT_WIDTHS[type] >> 1);
                            int top = objectY[i];
                            if (centerX > hitX && centerX < hitX + 45 && hitY > top - 4 && hitY < top + OBJECT_HEIGHTS[type]) {
                                playSound((byte) 4, 1);
                                switch (objectType[i]) {
                                    case 0:
                                    case 1:
                                        // opened container releases its item
                                        objectType[i] = objectFrame[i];
                                        objectParam[i] = -25000;
                                        objectTime[i] = System.currentTimeMillis();
                                        spawnObject((byte) 12, (byte) 0, objectX[i] + (OBJECT_WIDTHS[type] - 20) / 2, top + (OBJECT_HEIGHTS[type] - 20) / 2, 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    for (int i = enemyX.length - 1; i >= 0; i--) {
                        if (enemyFrame[i] >= 0) {
                            byte type = enemyType[i];
                            int centerX = enemyX[i] + (ENEMY_WIDTHS[type] >> 1);
                            int top = enemyY[i];
                            if (centerX > hitX && centerX < hitX + 45 && hitY > top - 7 && hitY < top + ENEMY_HEIGHTS[type] + 7) {
                                playSound((byte) 4, 1);
                                enemyHealth[i] -= weaponLevel + 1;
                                if (enemyHealth[i] <= 0) {
                                    score += ENEMY_SCORE[type];
                                    statusDirty = true;
                                    enemyHealth[i] = ENEMY_MAX_HEALTH[type];
                                    enemyFrame[i] = -12;
                                    enemyTime[i] = System.currentTimeMillis();
                                    spawnObject((byte) 13, (byte) 0, enemyX[i] + (ENEMY_WIDTHS[type] - 30) / 2, top + ENEMY_HEIGHTS[type] - 30, -1);
                                    if (enemyDrop[i] > 0) {
                                        objectType[objectCount] = enemyDrop[i];
                                        objectX[objectCount] = centerX - (OBJECT_WIDTHS[enemyDrop[i]] >> 1);
                                        objectY[objectCount] = top + (ENEMY_HEIGHTS[type] >> 1);
                                        objectParam[objectCount] = -25000;
                                        objectTime[objectCount] = System.currentTimeMillis();
                                        enemyDrop[i] = -1;
                                        objectCount++;
                                    }
                                    if (type == 9) {
                                        for (int n = 0; n < 6; n++) {
                                            enemyFrame[n] = -12;
                                            spawnObject((byte) 13, (byte) 0, enemyX[n] + (ENEMY_WIDTHS[10] - 30) / 2, enemyY[n] + ENEMY_HEIGHTS[10] - 30, -1);
                                        }
                                    }
                                } else {
                                    if (type == 10) {
                                        // guards pass the damage on to the boss
                                        enemyHealth[i] += weaponLevel + 1;
                                        enemyHealth[enemyHealth.length - 1] -= weaponLevel + 1;
                                    }
                                    spawnObject((byte) 12, (byte) 0, enemyX[i] + (ENEMY_WIDTHS[type] - 20) / 2, top + (ENEMY_HEIGHTS[type] - 20) / 2, 0);
                                    if (type < 9) {
                                        enemyTime[i] = -System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    }
                    int col;
                    if (facingFlip == 0) {
                        col = (playerX + 15) / 16;
                    } else {
                        col = (playerX - 30) / 16;
                    }
                    int row = (fromFixed(playerY) + 30) / 16 - 1;
                    int start = (row - 1) * mapWidth + col;
                    for (int index = start; index < start + 3; index++) {
                        if (tileAt(index) == 2) {
                            swapBlockImages(index);
                            spawnObject((byte) 12, (byte) 0, index % mapWidth * 16 + 6, row * 16 - 2, -1);
                            break;
                        }
                    }
                }

                // camera look-ahead while a key is held
                if (keyHeld && keyAction == DOWN && System.currentTimeMillis() - keyTime > 500L && velocityY == 0) {
                    int oldY = playerY;
                    int dy = fromFixed(playerY) - prevPlayerY;
                    if (slideY < 32) {
                        slideY += 8;
                        playerY += toFixed(1, slideY, 0);
                        scrollView(playerX - prevPlayerX, 8 + dy);
                    } else {
                        playerY += toFixed(1, slideY, 0);
                        scrollView(playerX - prevPlayerX, dy);
                    }
                    playerY = oldY;
                } else if (keyHeld && keyAction == KEY_NUM9 && System.currentTimeMillis() - keyTime > 500L && velocityY == 0) {
                    int oldX = playerX;
                    int dx = playerX - prevPlayerX;
                    if (slideX < 32) {
                        slideX += 8;
                        playerX += slideX;
                        scrollView(8 + dx, fromFixed(playerY) - prevPlayerY);
                    } else {
                        playerX += slideX;
                        scrollView(dx, fromFixed(playerY) - prevPlayerY);
                    }
                    playerX = oldX;
                } else if (keyHeld && keyAction == KEY_NUM7 && System.currentTimeMillis() - keyTime > 500L && velocityY == 0) {
                    int oldX = playerX;
                    int dx = playerX - prevPlayerX;
                    if (slideX > -32) {
                        slideX -= 8;
                        playerX += slideX;
                        scrollView(-8 + dx, fromFixed(playerY) - prevPlayerY);
                    } else {
                        playerX += slideX;
                        scrollView(dx, fromFixed(playerY) - prevPlayerY);
                    }
                    playerX = oldX;
                } else if (slideY == 0 && slideX == 0) {
                    scrollView(playerX - prevPlayerX, fromFixed(playerY) - prevPlayerY);
                } else {
                    int dx = playerX - prevPlayerX;
                    int dy = fromFixed(playerY) - prevPlayerY;
                    if (slideY != 0) {
                        dy -= 8;
                        slideY -= 8;
                    }
                    if (slideX > 0) {
                        dx -= 8;
                        slideX -= 8;
                    }
                    if (slideX < 0) {
                        dx += 8;
                        slideX += 8;
                    }
                    int oldY = playerY;
                    int oldX = playerX;
                    playerY += toFixed(1, slideY, 0);
                    playerX += slideX;
                    scrollView(dx, dy);
                    playerY = oldY;
                    playerX = oldX;
                }
            }
        }
    }

    public void jump() {
        if (actionState != 1) {
            velocityY = -9200;
            standingLift = -1;
            baseFrame = 3;
            playerFrame = 3;
            animLastFrame = 3;
            actionState = 1;
        } else if (velocityY > -27600 && velocityY <= 0 && !jumpEnded) {
            velocityY -= 9200;
        } else {
            jumpEnded = true;
        }
    }

    public void turnAtTile(int index, int x, int y) {
        int col;
        if (enemyDir[index] > 0) {
            col = (x - 1 + ENEMY_WIDTHS[enemyType[index]]) / 16;
        } else {
            col = (x + 1) / 16;
        }
        switch (tileAt((y + ENEMY_HEIGHTS[enemyType[index]] - 1) / 16 * mapWidth + col)) {
            case 1:
                enemyDir[index] = -enemyDir[index];
                break;
            case 8:
                enemyDir[index] = 0;
                enemyVelY[index] = -2;
                break;
            case 9:
                enemyDir[index] = 0;
                enemyVelY[index] = 2;
                break;
            case 10:
                enemyDir[index] = -2;
                enemyVelY[index] = 0;
                break;
            case 11:
                enemyDir[index] = 2;
                enemyVelY[index] = 0;
                break;
            default:
                break;
        }
    }

    private void useDoor() {
        if (velocityY != 0) {
            return;
        }
        int col = (playerX + 15) / 16;
        int row = (fromFixed(playerY) + 15) / 16 + 1;
        if (col <= 1) {
            col = 2;
        }
        doorMode = 0;
        for (int r = row; r >= row - 1; r--) {
            int rowStart = r * mapWidth;
            for (int c = col - 1; c < col + 1; c++) {
                byte tile = tileAt(rowStart + c);
                if (tile == 13) {
                    int index = rowStart + c;
                    int slot = objectIdAt(index) << 1;
                    if (doorTiles[slot] == index) {
                        doorTarget = doorTiles[slot + 1];
                        doorSource = doorTiles[slot];
                    } else {
                        doorTarget = doorTiles[slot];
                        doorSource = doorTiles[slot + 1];
                    }
                    if (tileAt(index + 1) == 6) {
                        // locked door needs a key
                        if (keyCount == 0) {
                            nextGameState = gameState;
                            gameState = 25;
                            stateTime = System.currentTimeMillis();
                            return;
                        }
                        keyCount--;
                        tileFlags[index + 1] &= 0x80;
                        tileFlags[doorTarget + 1] &= 0x80;
                    }
                    if (slot >= doorTiles.length - 2) {
                        doorTarget = -1;
                    }
                    playSound((byte) 4, 1);
                    gameState = 13;
                    transitionTimer = 0;
                    return;
                }
                if (tile == 12) {
                    // switch
                    rowStart += c;
                    int id = objectIdAt(rowStart);
                    savedX = playerX;
                    savedY = playerY;
                    switch (tileAt(rowStart + 1)) {
                        case 7:
                            liftStopped[id] = !liftStopped[id];
                            playerX = liftX[id] + 16 - 21;
                            playerY = toFixed(1, liftY[id] + 8 - 16, 0);
                            break;
                        case 23:
                            doorMode = 1;
                            portalIndex = (byte) id;
                            playerX = portalPositions[id] % mapWidth * 16 - 21;
                            playerY = toFixed(1, portalPositions[id] / mapWidth * 16 - 16, 0);
                            tileFlags[rowStart] &= 0x80;
                            break;
                        default:
                            break;
                    }
                    if (playerX < 0) {
                        playerX = 0;
                    }
                    if (playerY < 0) {
                        playerY = 0;
                    }
                    checkTime = System.currentTimeMillis();
                    playerVisible = false;
                    invulnerable = false;
                    if (swapTiles[4] >= 0) {
                        tileIds[rowStart] = swapTiles[4];
                        tileFlags[rowStart] = 0;
                    } else {
                        tileIds[rowStart] = (byte) (swapTiles[4] & 0x7f);
                        tileFlags[rowStart] = -128;
                    }
                    drawViewport();
                    gameState = 22;
                    nextGameState = 10;
                    transitionTimer = 0;
                    playSound((byte) 4, 1);
                }
            }
        }
    }

    private void hurtPlayer(int damage, int direction) {
        if (health > 0 && !invulnerable) {
            knockbackSpeed = (direction >> 1) * GRAVITY * 7;
            healthChange = (byte) damage;
            health -= damage;
            hurtTime = System.currentTimeMillis();
            statusDirty = true;
            playSound((byte) 5, 1);
            if (health <= 0) {
                healthChange += health;
                health = 0;
            } else {
                playerVisible = false;
                invulnerable = true;
                invulnerableStart = System.currentTimeMillis();
            }
        }
    }

    // replaces a 2x2 block with the stored tiles and keeps the old ones in swapTiles[5..8]
    private void swapBlockImages(int index) {
        byte[] offsets = {0, 1, mapWidth, (byte) (mapWidth + 1)};
        for (int i = 0; i < 4; i++) {
            swapTiles[5 + i] = tileIds[index + offsets[i]];
            if (tileFlags[index + offsets[i]] < 0) {
                swapTiles[5 + i] |= 0x80;
            }
            if (swapTiles[i] >= 0) {
                tileIds[index + offsets[i]] = swapTiles[i];
                tileFlags[index + offsets[i]] = 0;
            } else {
                tileIds[index + offsets[i]] = (byte) (swapTiles[i] & 0x7f);
                tileFlags[index + offsets[i]] = -128;
            }
        }
        offsets = null;
        System.gc();
        drawViewport();
    }

    private void drawIconGrid(Graphics g, DirectGraphics dg, int x, int y, int size) {
        for (int i = 0; i < 4; i++) {
            int tileX = x + i % 2 * 16;
            int tileY = y + i / 2 * 16;
            if (swapTiles[5 + i] >= 0) {
                g.drawImage(tileImages[swapTiles[5 + i]], tileX, tileY, 0);
            } else {
                dg.drawImage(tileImages[swapTiles[5 + i] & 0x7f], tileX, tileY, 0, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        drawViewport();
    }

    private void removeObject(int index) {
        objectCount--;
        objectType[index] = objectType[objectCount];
        objectX[index] = objectX[objectCount];
        objectY[index] = objectY[objectCount];
        objectParam[index] = objectParam[objectCount];
        objectFrame[index] = objectFrame[objectCount];
        objectTime[index] = objectTime[objectCount];
    }

    private void spawnObject(byte type, byte frame, int x, int y, int param) {
        if (objectCount == objectType.length) {
            return;
        }
        objectType[objectCount] = type;
        objectX[objectCount] = x;
        objectY[objectCount] = y;
        objectParam[objectCount] = param;
        objectFrame[objectCount] = frame;
        objectTime[objectCount] = System.currentTimeMillis();
        objectCount++;
    }

    private void drawNumber(Graphics g, int x, int y, int value, int rightAlign) {
        String digits = String.valueOf(value);
        int length = digits.length();
        if (rightAlign != 0) {
            x -= length * 5;
        }
        for (int i = 0; i < length; i++) {
            g.drawImage(digitImages[digits.charAt(i) - '0'], x + i * 5, y, 0);
        }
    }

    // two-digit id stored in the flags of the two tiles above
    private int objectIdAt(int index) {
        int above = index - mapWidth;
        return (tileAt(above) - 30) * 10 + tileAt(above + 1) - 30;
    }

    private byte tileAt(int index) {
        return (byte) (tileFlags[index] & 0x7f);
    }

    private static final byte enemyTypeIndex(int type, int level) {
        byte index;
        for (index = 0; index < LEVEL_ENEMY_TYPES[level].length && LEVEL_ENEMY_TYPES[level][index] != type; index++) {
        }
        if (index == LEVEL_ENEMY_TYPES[level].length) {
            System.out.println("The enemy with type " + type + " can't be in level " + level);
        }
        return index;
    }

    private void releaseSounds() {
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                    sounds[i].release();
                    sounds[i] = null;
                }
            }
        }
        swapTiles = null;
        tileImages = null;
        tileFlags = null;
        tileIds = null;
        playerImages = null;
        System.gc();
    }

    private void freeLevelImages() {
        tileIds = null;
        tileFlags = null;
        starSize = null;
        starX = null;
        starY = null;
        starAge = null;
        liftX = null;
        liftY = null;
        liftVelX = null;
        liftVelY = null;
        liftStopped = null;
        fallX = null;
        fallY = null;
        fallShake = null;
        fallTime = null;
        boxX = null;
        boxY = null;
        doorTiles = null;
        portalPositions = null;
        objectType = null;
        objectFrame = null;
        objectX = null;
        objectY = null;
        objectParam = null;
        objectTime = null;
        enemyType = null;
        enemySet = null;
        enemyHealth = null;
        enemyDrop = null;
        enemyX = null;
        enemyY = null;
        enemyDir = null;
        enemyVelY = null;
        enemyTime = null;
        enemyFrame = null;
        System.gc();
        tileDirectGraphics = null;
        tileGraphics = null;
        tileBuffer = null;
        for (int i = 0; i < playerImages.length; i++) {
            playerImages[i] = null;
        }
        playerImages = null;
        for (int i = 0; i < objectImages.length; i++) {
            objectImages[i] = null;
        }
        objectImages = null;
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = null;
        }
        digitImages = null;
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }
        tileImages = null;
        liftImage = null;
        platformImage = null;
        boxImage = null;
        for (int i = 0; i < explosionImages.length; i++) {
            explosionImages[i] = null;
        }
        explosionImages = null;
        for (int i = 0; i < burnImages.length; i++) {
            burnImages[i] = null;
        }
        burnImages = null;
        for (int i = 0; i < fireImages.length; i++) {
            fireImages[i] = null;
        }
        fireImages = null;
        for (int i = 0; i < enemyImages.length; i++) {
            if (enemyImages[i] != null) {
                for (int j = 0; j < enemyImages[i].length; j++) {
                    enemyImages[i][j] = null;
                }
                enemyImages[i] = null;
            }
        }
        enemyImages = null;
        System.gc();
    }

    public void keyPressed(int keyCode) {
        if (gameState == 11) {
            paused = false;
            setState(STATE_CHECK_HIGHSCORE);
            menuIndex = 0;
            freeLevelImages();
            return;
        }

        int gameAction = getGameAction(keyCode);
        if (keyHeld) {
            return;
        }
        prevKeyAction = keyAction;
        keyAction = 0;
        keyTime = System.currentTimeMillis();

        if (keyCode == -7 && gameState == 1) {
            // right soft key pauses the game
            nextGameState = gameState;
            paused = true;
            setState(STATE_MAIN_MENU);
            return;
        }

        if (gameState == 1 || gameState >= STATE_MENU) {
            keyHeld = true;
            keyAction = keyCode;
            switch (keyCode) {
                case -7:
                    keyAction = -7;
                    keyHeld = true;
                    break;
                case -6:
                    keyAction = -6;
                    keyHeld = true;
                    break;
                // The * key uses doors and switches and does not repeat.
                case KEY_STAR:
                    if (gameState < STATE_MENU) {
                        useDoor();
                    }
                    keyHeld = false;
                    break;
                case KEY_NUM1:
                case KEY_NUM3:
                    if (velocityY != 0) {
                        jumpEnded = true;
                    }
                    break;
                case KEY_NUM2:
                    if (velocityY != 0) {
                        jumpEnded = true;
                        keyHeld = false;
                        break;
                    }
                    keyAction = UP;
                    keyHeld = true;
                    break;
                case KEY_NUM7:
                    break;
                default:
                    switch (gameAction) {
                        case UP:
                            if (velocityY != 0) {
                                jumpEnded = true;
                                keyHeld = false;
                                break;
                            }
                            keyAction = UP;
                            keyHeld = true;
                            break;
                        case LEFT:
                            if (gameState < STATE_MENU) {
                                if (actionState == 0) {
                                    baseFrame = 4;
                                    playerFrame = 4;
                                    animLastFrame = 7;
                                }
                                nextBaseFrame = 4;
                                nextAnimLast = 7;
                            }
                            keyAction = LEFT;
                            keyHeld = true;
                            break;
                        case RIGHT:
                            if (gameState < STATE_MENU) {
                                if (actionState == 0) {
                                    baseFrame = 4;
                                    playerFrame = 4;
                                    animLastFrame = 7;
                                }
                                nextBaseFrame = 4;
                                nextAnimLast = 7;
                            }
                            keyAction = RIGHT;
                            keyHeld = true;
                            break;
                        case DOWN:
                            keyAction = DOWN;
                            keyHeld = true;
                            break;
                        case FIRE:
                            keyAction = FIRE;
                            keyHeld = true;
                            break;
                        case GAME_A:
                            keyAction = UP;
                            keyHeld = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    public void keyReleased(int keyCode) {
        keyHeld = false;
        switch (keyAction) {
            case LEFT:
            case RIGHT:
            case KEY_NUM4:
            case KEY_NUM6:
                if (actionState == 0) {
                    baseFrame = 0;
                    playerFrame = 0;
                    animLastFrame = 1;
                }
                nextBaseFrame = 0;
                nextAnimLast = 1;
                break;
            case DOWN:
                if (actionState == 3) {
                    baseFrame = 0;
                    playerFrame = 0;
                    animLastFrame = 1;
                    actionState = 0;
                }
                break;
            case KEY_NUM1:
            case KEY_NUM3:
                if (velocityY < 0) {
                    velocityY = 0;
                }
                break;
            default:
                break;
        }
    }

    public void playSound(byte id, int loops) {
        if (id <= 3) {
            if (!soundOn) {
                return;
            }
        } else if (!musicOn) {
            return;
        }
        stopSound();
        try {
            sounds[id].play(loops);
        } catch (Exception e) {
        }
        soundId = id;
    }

    public void stopSound() {
        try {
            sounds[soundId].stop();
        } catch (Exception e) {
        }
    }

    private static byte[] hexToBytes(String hex) throws Exception {
        if (hex.length() % 2 != 0) {
            throw new Exception("E");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String pair = hex.substring(i * 2, i * 2 + 2);
            if (pair.charAt(0) == '-') {
                throw new Exception("E");
            }
            int value;
            try {
                value = Integer.parseInt(pair, 16);
            } catch (NumberFormatException e) {
                throw new Exception("E" + pair);
            }
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    public void loadTexts() {
        try {
            InputStream in = getClass().getResourceAsStream("/nk2/res/t.txt");
            readLine(in);
            int count = Integer.parseInt(readLine(in));
            lineHeight = Byte.parseByte(readLine(in));
            if (lineHeight == 0) {
                lineHeight = (byte) Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
            }
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                texts[i] = readLine(in);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("1 " + e);
        }
    }

    public String readLine(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read()) != -1 && read != '\n') {
                if (read != '\r') {
                    out.write(read);
                }
            }
            out.close();
            byte[] bytes = out.toByteArray();
            String line;
            if (bytes.length > 0) {
                line = decodeUtf(bytes);
            } else if (read != -1) {
                line = "";
            } else {
                line = null;
            }
            bytes = null;
            return line;
        } catch (Exception e) {
            System.out.println("2 " + e);
            return "x";
        }
    }

    public static String decodeUtf(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            int length = bytes.length;
            byte[] data = new byte[length + 2];
            data[0] = (byte) (length >>> 8);
            data[1] = (byte) length;
            System.arraycopy(bytes, 0, data, 2, length);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            return new DataInputStream(stream).readUTF();
        } catch (Exception e) {
            System.out.println("Bad UTF8 string " + e);
            return null;
        }
    }

    public void showNotify() {
    }

    public void hideNotify() {
        if (gameState == 1) {
            nextGameState = gameState;
            paused = true;
            setState(STATE_MAIN_MENU);
        }
    }

    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void run() {
        running = true;
        int frameDelay = 50;
        frameCounter = 0;

        while (running) {
            long frameStart = System.currentTimeMillis();
            try {
                if (gameState < 20) {
                    updateGame();
                }
            } catch (Exception e) {
                System.out.println("update exception");
            }

            try {
                repaint();
                serviceRepaints();
            } catch (Exception e) {
                System.out.println("paint exception " + e);
            }

            long elapsed = System.currentTimeMillis() - frameStart;
            frameCounter++;
            if (elapsed < frameDelay && running) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {
                    System.out.println("ex");
                }
            }
        }
        // Reached after STATE_EXIT clears running. Sounds and level data are freed before the
        // MIDlet is asked to quit.
        gameThread = null;
        releaseSounds();
        clearMenuData();
        System.gc();
        host.quitGame();
    }

    public void updateMenu() {
        if (keyHeld) {
            keyHeld = false;
            switch (gameState) {
                case STATE_MAIN_MENU:
                    switch (keyAction) {
                        case -7:
                        case -6:
                        case FIRE:
                            needsRepaint = true;
                            activateMenuItem();
                            break;
                        case LEFT:
                            if (menuIndex == 0) {
                                menuIndex = (byte) (menuItems.length - 1);
                            } else {
                                menuIndex--;
                            }
                            needsRepaint = true;
                            break;
                        case RIGHT:
                            if (menuIndex == menuItems.length - 1) {
                                menuIndex = 0;
                            } else {
                                menuIndex++;
                            }
                            needsRepaint = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_IMAGE_SCREEN:
                    titleImage = null;
                    System.gc();
                    needsRepaint = true;
                    gameState = STATE_MAIN_MENU;
                    break;
                case STATE_HIGHSCORES:
                    needsRepaint = true;
                    gameState = STATE_MAIN_MENU;
                    break;
                case STATE_ENTER_NAME:
                    // editing the high score name
                    needsRepaint = true;
                    switch (keyAction) {
                        case -7:
                            openStore();
                            insertScore(nameBuffer.toString(), score);
                            closeStore();
                            nameBuffer = null;
                            System.gc();
                            menuIndex = 0;
                            gameState = STATE_HIGHSCORES;
                            return;
                        case UP:
                            if (nameBuffer.charAt(menuIndex) == 'A') {
                                nameBuffer.setCharAt(menuIndex, ' ');
                                break;
                            }
                            if (nameBuffer.charAt(menuIndex) == ' ') {
                                nameBuffer.setCharAt(menuIndex, 'Z');
                                break;
                            }
                            nameBuffer.setCharAt(menuIndex, (char) (nameBuffer.charAt(menuIndex) - 1));
                            break;
                        case LEFT:
                            if (menuIndex > 0) {
                                menuIndex--;
                            }
                            break;
                        case RIGHT:
                            if (menuIndex != 5) {
                                menuIndex++;
                            }
                            break;
                        case DOWN:
                            if (nameBuffer.charAt(menuIndex) == 'Z') {
                                nameBuffer.setCharAt(menuIndex, ' ');
                                break;
                            }
                            if (nameBuffer.charAt(menuIndex) == ' ') {
                                nameBuffer.setCharAt(menuIndex, 'A');
                                break;
                            }
                            nameBuffer.setCharAt(menuIndex, (char) (nameBuffer.charAt(menuIndex) + 1));
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_TEXT:
                    // text pages
                    switch (keyAction) {
                        case -7:
                            wrapStarts = null;
                            System.gc();
                            gameState = nextGameState;
                            break;
                        case UP:
                            if (transitionTimer > 0) {
                                transitionTimer--;
                            }
                            break;
                        case DOWN:
                            if (transitionTimer < nextTextPage) {
                                transitionTimer++;
                            }
                            break;
                        default:
                            break;
                    }
                    needsRepaint = true;
                    break;
                default:
                    break;
            }
        }
        if (gameState == STATE_MENU_CURTAIN) {
            needsRepaint = true;
        }
    }

    public void drawScreen(Graphics g, DirectGraphics dg) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        if (!needsRepaint) {
            return;
        }
        g.setClip(0, 0, 128, 128);

        background: {
            titleLayout: {
                switch (gameState) {
                    case STATE_MAIN_MENU:
                        if (titleImage == null && !paused) {
                            try {
                                titleImage = Image.createImage("/nk2/res/title.png");
                                logoImage = Image.createImage("/nk2/res/i.png");
                            } catch (Exception e) {
                            }
                            playSound((byte) 0, 1);
                        }
                        break titleLayout;
                    case STATE_MENU_CURTAIN:
                        break titleLayout;
                    case STATE_LOGO_FADE_IN:
                        if (titleImage == null) {
                            try {
                                titleImage = Image.createImage("/nk2/res/iecom.png");
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case STATE_LOGO_FADE_OUT:
                        break;
                    case STATE_FLASH:
                        g.setColor(transitionTimer, transitionTimer, transitionTimer);
                        g.fillRect(0, 0, 128, 128);
                        transitionTimer -= 20;
                        if (transitionTimer <= 0) {
                            transitionTimer = 0;
                            gameState = STATE_LOGO_FADE_IN;
                        }
                        break background;
                    default:
                        break background;
                }
                // logo screen
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(transitionTimer, transitionTimer, transitionTimer);
                g.fillRect(24, 58, 80, 13);
                g.drawImage(titleImage, 64, 64, 3);
                break background;
            }
            if (titleImage != null) {
                g.drawImage(titleImage, 64, 39, 3);
            }
            if (logoImage != null) {
                g.drawImage(logoImage, 64, 123, 33);
            }
        }

        switch (gameState) {
            case STATE_CHECK_HIGHSCORE:
                // the rank is kept in playerX for the name entry screen
                openStore();
                playerX = findScoreRank(score);
                closeStore();
                if (playerX != -1) {
                    gameState = STATE_ENTER_NAME;
                    nameBuffer = new StringBuffer("AAAAAA");
                    menuIndex = 0;
                    playSound((byte) 1, 1);
                    break;
                }
                gameState = STATE_HIGHSCORES;
                break;
            case STATE_LOGO_FADE_IN:
                if (transitionTimer == 255) {
                    if (System.currentTimeMillis() - stateTime > 1000L) {
                        gameState = STATE_LOGO_FADE_OUT;
                    }
                } else {
                    transitionTimer += 20;
                    if (transitionTimer >= 255) {
                        stateTime = System.currentTimeMillis();
                        transitionTimer = 255;
                    }
                }
                return;
            case STATE_LOGO_FADE_OUT:
                transitionTimer -= 20;
                if (transitionTimer <= 0) {
                    titleImage = null;
                    System.gc();
                    gameState = STATE_MAIN_MENU;
                }
                return;
            default:
                break;
        }

        g.setFont(font);
        switch (gameState) {
            case STATE_MAIN_MENU:
            case STATE_MENU_CURTAIN:
                g.setColor(COLOR_DARK_RED);
                g.fillRect(0, 79, 128, lineHeight + 8);
                g.setColor(255, 255, 255);
                if (frameCounter % 10 < 5) {
                    drawOutlinedText(g, font, "<", 5, 84, 20);
                    drawOutlinedText(g, font, ">", 123, 84, 24);
                }
                if (menuActions[menuIndex] == 2) {
                    if (soundOn) {
                        drawOutlinedText(g, font, menuItems[menuIndex] + texts[12], 64, 84, 17);
                        break;
                    }
                    drawOutlinedText(g, font, menuItems[menuIndex] + texts[13], 64, 84, 17);
                    break;
                }
                if (menuActions[menuIndex] == 3) {
                    if (musicOn) {
                        drawOutlinedText(g, font, menuItems[menuIndex] + texts[12], 64, 84, 17);
                        break;
                    }
                    drawOutlinedText(g, font, menuItems[menuIndex] + texts[13], 64, 84, 17);
                    break;
                }
                drawOutlinedText(g, font, menuItems[menuIndex], 64, 84, 17);
                break;
            case STATE_EXIT:
                running = false;
                break;
            case STATE_HIGHSCORES: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(COLOR_DARK_RED);
                g.fillRect(0, 14, 128, lineHeight + 6);
                drawOutlinedText(g, font, texts[9], 64, 17, 17);
                drawArrow(g, 59, 119, true);
                openStore();
                int top = 14 + lineHeight + 6 + 13;
                for (int i = 0; i < SCORE_COUNT; i++) {
                    g.setColor(COLOR_GRAY);
                    g.drawString(String.valueOf(i + 1), 2, top + i * (lineHeight + 1), 0);
                    g.drawString(readScore(i), 123, top + i * (lineHeight + 1), 24);
                    g.setColor(COLOR_WHITE);
                    g.drawString(readScoreName(i), 20, top + i * (lineHeight + 1), 0);
                }
                closeStore();
                needsRepaint = false;
                break;
            }
            case STATE_ENTER_NAME: {
                g.setColor(255, 255, 255);
                g.setFont(font);
                g.drawString(texts[25] + score, 64, 10, 17);
                g.drawString(texts[26] + (playerX + 1), 64, 10 + 2 * lineHeight, 17);
                g.drawString(texts[27], 64, 10 + 5 * lineHeight, 17);
                int charWidth = font.charWidth('A');
                int totalWidth = charWidth * NAME_LENGTH * 2;
                for (int i = 0; i < NAME_LENGTH; i++) {
                    if (i == menuIndex) {
                        g.setColor(200, 0, 10);
                        if (nameBuffer.charAt(i) == ' ') {
                            g.drawLine((128 - totalWidth) / 2 + i * charWidth * 2, 64 + 2 * lineHeight,
                                    (128 - totalWidth) / 2 + i * charWidth * 2 + charWidth, 64 + 2 * lineHeight);
                        }
                    } else {
                        g.setColor(255, 255, 255);
                    }
                    g.drawString(String.valueOf(nameBuffer.charAt(i)), (128 - totalWidth) / 2 + i * charWidth * 2, 64 + lineHeight, 20);
                }
                g.setColor(255, 255, 255);
                g.drawString("Ok", 125, 128 - lineHeight - 2, 24);
                needsRepaint = false;
                break;
            }
            case STATE_TEXT:
                if (wrapStarts == null) {
                    wrapStarts = new int[30];
                    for (int i = 0; i < 30; i++) {
                        wrapStarts[i] = -1;
                    }
                }
                if (transitionTimer > 29) {
                    transitionTimer = 0;
                }
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // The returned next page becomes the page limit. A last page returns 0, which
                // stops further paging.
                nextTextPage = (byte) drawWrappedText(g, texts[textIndex], 5, 8, 118, 128 - lineHeight - 8, transitionTimer, 17);
                g.setColor(COLOR_WHITE);
                if (transitionTimer != 0) {
                    drawArrow(g, 59, 2, false);
                }
                if (transitionTimer < nextTextPage) {
                    drawArrow(g, 59, 119, true);
                }
                g.drawString(texts[7], 125, 128 - lineHeight - 2, 24);
                needsRepaint = false;
                return;
            default:
                break;
        }
    }

    private void activateMenuItem() {
        System.gc();
        needsRepaint = true;
        transitionTimer = 0;

        switch (menuActions[menuIndex]) {
            case 0:
                // new game
                levelNumber = 0;
                score = 0;
                lives = 3;
                weaponLevel = 1;
                gameState = STATE_MENU_CURTAIN;
                nextGameState = 23;
                transitionTimer = 0;
                break;
            case 1:
                // continue from the saved level
                openStore();
                levelNumber = readByteSetting(RECORD_LEVEL);
                closeStore();
                score = 0;
                lives = 3;
                weaponLevel = 1;
                gameState = STATE_MENU_CURTAIN;
                nextGameState = 23;
                transitionTimer = 0;
                break;
            case 2:
                soundOn = !soundOn;
                if (soundOn) {
                    if (paused) {
                        break;
                    }
                    playSound((byte) 0, 1);
                    break;
                }
                stopSound();
                break;
            case 3:
                musicOn = !musicOn;
                break;
            case 4:
                gameState = STATE_TEXT;
                nextGameState = STATE_MAIN_MENU;
                textIndex = 16;
                break;
            case 5:
                gameState = STATE_TEXT;
                nextGameState = STATE_MAIN_MENU;
                textIndex = 11;
                break;
            case 6:
                gameState = STATE_HIGHSCORES;
                break;
            case 7:
                openStore();
                writeFlag(RECORD_SOUND, soundOn);
                writeFlag(RECORD_MUSIC, musicOn);
                closeStore();
                gameState = STATE_EXIT;
                break;
            case 8: {
                // resume: shift enemy timers by the pause duration
                int count = enemyX.length;
                for (int i = 0; i < count; i++) {
                    enemyTime[i] += System.currentTimeMillis() - stateTime;
                }
                clearMenuData();
                statusDirty = true;
                gameState = 1;
                break;
            }
            case 9:
                clearMenuData();
                lives = 0;
                transitionTimer = 0;
                gameState = STATE_MENU_CURTAIN;
                break;
            default:
                break;
        }
    }

    private void setState(byte state) {
        gameState = state;
        logoImage = null;
        titleImage = null;
        System.gc();

        if (!paused) {
            transitionTimer = 8;
            openStore();
            // 99 means there is no saved level to continue
            if (readByteSetting(RECORD_LEVEL) == 99) {
                transitionTimer = 7;
            }
            closeStore();

            menuItems = new String[transitionTimer];
            menuActions = new byte[transitionTimer];
            menuItems[0] = texts[0];
            menuActions[0] = 0;

            int textId;
            int slot;
            if (transitionTimer == 8) {
                menuItems[1] = texts[1];
                menuActions[1] = 1;
                textId = 2;
                slot = 2;
            } else {
                slot = 1;
                textId = 2;
            }
            while (slot < transitionTimer) {
                menuItems[slot] = texts[textId];
                menuActions[slot] = (byte) textId;
                slot++;
                textId++;
            }
        } else {
            // pause menu
            menuItems = new String[6];
            menuActions = new byte[6];
            menuItems[0] = texts[14];
            menuActions[0] = 8;
            menuItems[1] = texts[2];
            menuActions[1] = 2;
            menuItems[2] = texts[3];
            menuActions[2] = 3;
            menuItems[3] = texts[6];
            menuActions[3] = 6;
            menuItems[4] = texts[4];
            menuActions[4] = 4;
            menuItems[5] = texts[15];
            menuActions[5] = 9;
        }

        stateTime = System.currentTimeMillis();
        menuIndex = 0;
        transitionTimer = 255;
        needsRepaint = true;
    }

    private void drawArrow(Graphics g, int x, int y, boolean down) {
        g.setColor(255, 255, 255);
        if (down) {
            g.drawLine(x, y, x + 5, y + 5);
            g.drawLine(x + 10, y, x + 5 + 1, y + 5 - 1);
            for (int i = 0; i < 4; i++) {
                g.drawLine(x + 2 + i, y + i, x + 10 - 2 - i, y + i);
            }
            return;
        }
        y += 5;
        g.drawLine(x, y, x + 5, y - 5);
        g.drawLine(x + 10, y, x + 5 + 1, y - 5 + 1);
        for (int i = 0; i < 4; i++) {
            g.drawLine(x + 2 + i, y - i, x + 10 - 2 - i, y - i);
        }
    }

    private void clearMenuData() {
        nameBuffer = null;
        logoImage = null;
        titleImage = null;
        menuItems = null;
        menuActions = null;
        System.gc();
    }

    public static void fillPanel(DirectGraphics dg, int x, int y, int width, int height, int argb, boolean outline) {
        int[] xs = {x, x + width, x + width, x};
        int[] ys = {y, y, y + height, y + height};
        dg.fillPolygon(xs, 0, ys, 0, 4, argb);
        if (outline) {
            dg.drawPolygon(xs, 0, ys, 0, 4, 0xFF000000);
        }
    }

    public static void drawOutlinedText(Graphics g, Font font, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0, 0, 0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(255, 255, 255);
        g.drawString(text, x, y, anchor);
    }

    // draws one page of text; returns the next page number, or 0 on the last page
    public int drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int page, int anchor) {
        int lineStart = 0;
        int lineY = 5;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int lineStep = lineHeight + 5;
        int breakNow = 0;
        int skipMarker = 0;
        int fullStep = 1;
        int drawX = x;
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            drawX = 64;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            drawX += width;
        }
        g.setFont(font);
        try {
            int pos = wrapStarts[page];
            int color;
            if (pos == -1) {
                pos = 0;
                color = COLOR_GRAY;
            } else if (pos < 0) {
                // A negative start resumes a page in gray.
                pos = -pos;
                color = COLOR_GRAY;
            } else {
                color = COLOR_WHITE;
            }
            g.setColor(color);
            int breakPos = pos;
            lineStart = pos;
            for (; pos < text.length(); pos++) {
                char ch = text.charAt(pos);
                if (ch == '#') {
                    // #C1/#C2 change the colour, #h and #n break the line
                    pos++;
                    switch (text.charAt(pos)) {
                        case 'C':
                            pos++;
                            if (text.charAt(pos) == '2') {
                                color = COLOR_GRAY;
                            } else {
                                color = COLOR_WHITE;
                            }
                            g.setColor(color);
                            pos++;
                            lineStart += 3;
                            break;
                        case 'h':
                            breakPos = pos - 1;
                            skipMarker = 1;
                            breakNow = 1;
                            fullStep = 0;
                            break;
                        case 'n':
                            breakPos = pos - 1;
                            skipMarker = 1;
                            breakNow = 1;
                            fullStep = 1;
                            break;
                        default:
                            break;
                    }
                } else {
                    if (ch == ' ') {
                        breakPos = pos;
                    }
                    if (font.substringWidth(text, lineStart, pos - lineStart) > width - 20) {
                        fullStep = 0;
                        breakNow = 1;
                    }
                }
                if (breakNow != 0) {
                    int currentY = lineY;
                    if (fullStep != 0) {
                        lineY += lineStep;
                    } else {
                        lineY += lineStep - 4;
                    }
                    if (currentY + lineStep - 5 >= height) {
                        // negative start marks a page that begins in gray
                        if (color == COLOR_GRAY) {
                            lineStart = -lineStart;
                        }
                        wrapStarts[page + 1] = lineStart;
                        return page + 1;
                    }
                    g.drawString(text.substring(lineStart, breakPos), drawX, y + currentY, anchor);
                    lineStart = breakPos + 1;
                    if (skipMarker != 0) {
                        lineStart++;
                    }
                    breakPos = pos + 1;
                    skipMarker = 0;
                    breakNow = 0;
                }
            }
        } catch (Exception e) {
        }
        if (lineStart != text.length()) {
            g.drawString(text.substring(lineStart, text.length()), drawX, y + lineY, anchor);
        }
        return 0;
    }

    public static int toFixed(int scale, int whole, int fraction) {
        return ((whole << 12) + fraction * 4095 / 10000) * scale;
    }

    public static int fromFixed(long value) {
        return (int) (value >> 12);
    }

    public static int fixedMul(int a, int b) {
        return a * b >> 12;
    }

    // sine over 128 steps per turn, in 20.12 fixed point
    public static final int sinFixed(int angle) {
        if (angle < 32) {
            return SIN_TABLE[angle];
        }
        if (angle < 64) {
            return SIN_TABLE[63 - angle];
        }
        if (angle < 96) {
            return -SIN_TABLE[angle - 64];
        }
        return -SIN_TABLE[127 - angle];
    }

    public void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("Ninjna Kid 2", true);
            if (recordStore.getNumRecords() == 0) {
                addRecord("99");
                addRecord("1");
                addRecord("1");
                addRecord("2000");
                addRecord("Kenji");
                addRecord("1800");
                addRecord("Mika");
                addRecord("1600");
                addRecord("Taro");
                addRecord("1400");
                addRecord("Yuki");
                addRecord("1200");
                addRecord("Hana");
                addRecord("100");
                addRecord("Sora");
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private void addRecord(String value) {
        byte[] bytes = value.getBytes();
        try {
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        bytes = null;
        System.gc();
    }

    public void writeRecord(int id, String value) {
        byte[] bytes = value.getBytes();
        try {
            recordStore.setRecord(id, bytes, 0, bytes.length);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        bytes = null;
        System.gc();
    }

    public String readRecord(int id) {
        byte[] buffer = new byte[30];
        int length = 0;
        try {
            length = recordStore.getRecord(id, buffer, 0);
        } catch (Exception e) {
            System.err.println("read record " + id + " " + e);
        }
        return new String(buffer, 0, length);
    }

    public void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        recordStore = null;
        System.gc();
    }

    public byte readByteSetting(byte id) {
        return Integer.valueOf(readRecord(id)).byteValue();
    }

    public void writeByteSetting(byte id, byte value) {
        writeRecord(id, String.valueOf(value));
    }

    public boolean readFlag(byte id) {
        if (Integer.valueOf(readRecord(id)).intValue() == 1) {
            return true;
        }
        return false;
    }

    public void writeFlag(byte id, boolean value) {
        if (value) {
            writeRecord(id, "1");
        } else {
            writeRecord(id, "0");
        }
    }

    public int findScoreRank(int value) {
        for (int i = 0; i < SCORE_COUNT; i++) {
            if (value > Integer.valueOf(readScore(i)).intValue()) {
                return i;
            }
        }
        return -1;
    }

    public void insertScore(String name, int value) {
        int rank = findScoreRank(value);
        if (rank == -1) {
            return;
        }
        for (int i = 5; i > rank; i--) {
            writeScore(i, Integer.valueOf(readScore(i - 1)).intValue());
            writeScoreName(i, readScoreName(i - 1));
        }
        writeScore(rank, value);
        writeScoreName(rank, name);
    }

    public String readScore(int rank) {
        return readRecord(RECORD_FIRST_SCORE + rank * 2);
    }

    public String readScoreName(int rank) {
        return readRecord(RECORD_FIRST_SCORE + 1 + rank * 2);
    }

    public void writeScore(int rank, int value) {
        writeRecord(RECORD_FIRST_SCORE + rank * 2, String.valueOf(value));
    }

    public void writeScoreName(int rank, String name) {
        writeRecord(RECORD_FIRST_SCORE + 1 + rank * 2, name);
    }

    public Image[] loadTiles(String path, byte tileWidth, byte tileHeight) {
        Image image;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Cannot open file: " + path);
            return null;
        }
        int cols = image.getWidth() / tileWidth;
        int rows = image.getHeight() / tileHeight;
        int index = 0;
        Image[] images = new Image[cols * rows];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                images[index] = DirectUtils.createImage(tileWidth, tileHeight, 0);
                DirectUtils.getDirectGraphics(images[index].getGraphics()).drawImage(image, -(col * tileWidth), -(row * tileHeight), 20, 0);
                index++;
            }
        }
        image = null;
        System.gc();
        return images;
    }

    // frames holds x, y, width, height per cell
    public Image[] loadTilesWithOffsets(String path, int rows, int cols, byte cellWidth, byte cellHeight, byte[] frames) {
        Image image;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Cannot open file: " + path);
            return null;
        }
        Image[] images = new Image[cols * rows];
        int frameOffset = 0;
        int index = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                images[index] = DirectUtils.createImage(frames[frameOffset + 2], frames[frameOffset + 3], 0);
                DirectUtils.getDirectGraphics(images[index].getGraphics())
                        .drawImage(image, -(col * cellWidth) - frames[frameOffset], -(row * cellHeight) - frames[frameOffset + 1], 20, 0);
                index++;
                frameOffset += 4;
            }
        }
        image = null;
        System.gc();
        return images;
    }
}
