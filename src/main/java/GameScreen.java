/*
 * Runs a handheld game's whole front end on one canvas: a menu system driven by the screens table,
 * and a side-scrolling shooting scene whose logic sits in Game. The thread started by the
 * constructor calls repaint and serviceRepaints about every 50 ms. paint ignores calls from any
 * other thread, folds the key events recorded by keyPressed and keyReleased into action and
 * actionTicks, and runs the current state's one-time setup when stateTicks is 0. It then calls
 * drawState, which interprets the state's element rows through drawMenu. setState only records the
 * new state and resets stateTicks to -1, so each state's setup runs on the following frame.
 * Images, strings, fonts and sounds come from packs named "/s" plus a group number and are kept in
 * a static cache per group, while options and the player name persist in single-record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends Canvas
implements Runnable, ResourceIndex
{
    public static final int MAX_TICKS            = 401;
    public static final int BUFFER_LIMIT         = 50;
    public static final int DEFAULT_LEVEL        = 3;
    private static final int ZERO_X              = 0;
    private static final int ZERO_Y              = 0;
    /**
     * SCREEN_WIDTH and SCREEN_HEIGHT bound all clipping, crosshair clamping and layer scroll
     * ranges; these fixed sizes, not getWidth or getHeight, decide the drawing area.
     */
    private static final int SCREEN_WIDTH        = 132;
    private static final int SCREEN_HEIGHT       = 176;

    public static final int BACK_CODE            = 27;
    /**
     * Each step is in eighths of a pixel, the unit of layerOffsets, so one frame of holding left
     * or right moves layer 0 by 77/8, about 9.6 pixels, while the last layer's step of 0 keeps it
     * fixed.
     */
    public static final int[] LAYER_STEPS       = { 77, 63, 54, 46, 0 }; // scrolling speed per depth
    /**
     * Widths in pixels of each scroll layer. layerOffsets[j] may range from 0 to (LAYER_WIDTHS[j]
     * - SCREEN_WIDTH) << 3, so layer 0 spans 0 to 4992, and a layer as wide as the screen cannot
     * scroll. Sprites on a layer are dropped once they pass its right edge.
     */
    public static final int[] LAYER_WIDTHS      = { 756, 661, 594, 540, 132 };
    public static final int HOLD_TICKS           = 59;
    public static final int REPEAT_TICKS         = 20;
    public static final int FRAME_LIMIT          = 79;
    public static final int SPRITE_GAP           = 8;

    public static final int BG_LAYER = 2;
    public static final int FG_LAYER = 6;
    public static final int UI_LAYER = 5;

    public static final int MENU_SPAWN_TICKS     = 200;
    public static final int MENU_ITEMS           = 7;                // number of entries drawn in a menu
    private static final int HINT_TICKS          = 20;               // number of ticks to show a hint
    private static final int SOUND_ON            = 2;
    private static final int MODE_SINGLE         = 1;
    private static final int MODE_MULTI          = 2;
    private static final int MODE_TRIPLE         = 3;
    private static final int INDEX_ZERO          = 0;
    private static final int INDEX_NONE          = 0;
    private static final int INDEX_FIRST         = 0;
    private static final int INDEX_SECOND        = 1;
    private static final int SMALL_FONT_HEIGHT   = 10;
    private static final int LARGE_FONT_HEIGHT   = 14;
    private static final int FIELD_ZERO          = 0;
    private static final int FIELD_FOUR          = 4;
    private static final int ALT_WIDTH           = 132;
    private static final int ALT_HEIGHT          = 176;
    private static final int PAD_A               = 4;
    private static final int PAD_B               = 4;
    private static final int PAD_C               = 2;
    private static final int PAD_D               = 4;
    private static final int FLAG_SHIFT          = 2;
    private static final int ROW_COUNT           = 3;
    private static final int COL_COUNT           = 7;
    private static final int SPEED_STEP = 1;
    private static final int MENU_OFFSET_X       = -10;       // initial offset of menu items
    private static final int SCROLL_END          = 100;
    private static final int SCROLL_ACCEL        = 4;
    private static final int LEFT_EDGE           = 0;
    private static final int RIGHT_EDGE          = 160;
    private static final int CURSOR_STEP = 1;
    private static final int BLINK_PERIOD = 3;
    private static final int CLOSE_TIME          = 57;
    private static final int TITLE_Y = 12;
    private static final int STAGE_ZERO          = 0;
    private static final int STAGE_ONE           = 1;
    private static final int STAGE_TWO           = 2;
    private static final int ROUTE_ZERO          = 0;
    private static final int ROUTE_BASE          = 0;
    private static final int SLOT_ZERO           = 0;
    private static final int SLOT_ONE            = 1;
    private static final int TIMEOUT_A           = 10;
    private static final int TIMEOUT_B           = 10;
    public  static final int DRAW_OFFSET         = -20;
    public  static final int DIALOG_TICKS        = 60;
    public  static final int VOL_LOW             = 2;
    public static final int VOL_MID = 3;
    public static final int VOL_HIGH            = 3;
    public  static final int BAR_STEPS           = 8;
    public  static final int BAR_SIZE            = 8;
    public  static final int BAR_GAP             = 2;
    private static final int SPRITE_A            = 5;
    private static final int SPRITE_B            = 5;
    private static final int MAX_BYTE            = 127;
    private static final int CHAR_SHIFT          = 5;
    private static final int LINE_HEIGHT         = 12;
    private static final int LINE_SPACING        = 21;
    private static final int BAR_OFFSET          = -6;
    /**
     * SHOTS_X and SHOTS_Y place the rightmost remaining-round icon; further icons step 6 pixels to
     * the left.
     */
    private static final int SHOTS_X             = 118;
    private static final int SHOTS_Y = 153;

    // x and y offsets of the hit animation
    private static final int[][] hitOffsets = { { 0, 5, 10, 15, 20, 25, 30 }, { 0, -10, -18, -22, -20, -19, -15 } };

    private static final boolean ENABLE_A = false;
    private static final boolean ENABLE_B = false;

    private static final int STYLE_ONE = 1;
    private static final int STYLE_TWO = 2;
    /**
     * COLOR_DARK draws the outer outline of input fields and frames; COLOR_MID draws their inner
     * outline and the input caret.
     */
    private static final int COLOR_DARK = 0x33FF00;
    private static final int COLOR_MID = 0x336600;
    private static final int COLOR_LIGHT = 0xCC33FF;

    public final static boolean TRACE_ENABLED  = false;
    public final static boolean AUTO_REPEAT    = true;
    public final static boolean LOG_ENABLED    = false;
    public final static boolean EXTRA_A        = false;
    public final static boolean EXTRA_B        = true;
    public final static boolean EXTRA_C        = false;

    /**
     * Defaults for the three option bytes kept in vars[22] to vars[24]. vars[22] nonzero lets
     * playSound start players and vars[23] nonzero lets vibrate run, so without a saved record
     * sound starts off and vibration on.
     */
    public static final int[] defaultOptions   = { 0, 1, 0 };
    /**
     * Set for the rest of the run when loadSounds fails. Together with vibrateFailed it decides
     * which option entries STATE_3 and STATE_8 hide by rewriting screens.
     */
    private static boolean soundFailed         = false;
    /**
     * Set when the display rejects a vibration request with IllegalStateException.
     */
    private static boolean vibrateFailed       = false;

    public static final int EMPTY_KIND = 0;
    public static final int NO_TARGET = -1;
    public static final int NO_VALUE = -1;
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    public static final int STATE_7 = 7;
    public static final int STATE_8 = 8;
    public static final int STATE_9 = 9;
    public static final int STATE_10 = 10;
    public static final int STATE_11 = 11;
    public static final int STATE_12 = 12;
    public static final int STATE_13 = 13;
    public static final int STATE_14 = 14;
    public static final int STATE_15 = 15;
    public static final int STATE_16 = 16;
    public static final int STATE_17 = 17;
    public static final int STATE_18 = 18;
    public static final int STATE_19 = 19;
    public static final int STATE_20 = 20;
    public static final int STATE_21 = 21;
    public static final int STATE_22 = 22;
    public static final int STATE_23 = 23;

    /* element definition per state: element type, flags, then type-specific parameters */
    public final int[][][] screens = {

            { { 0x0000, 0x0000, 0x0001 }, { 0x0001, 0x0004, 0x0000, 0x0000 }, { 0x000e, 0x0000, 0x0001 },
                    { 0x000d, 0x0000, 0x0028, 0x0001 } },

            { { 0x0000, 0x0000, 0x0002 }, { 0x000e, 0x0020, 0x0010 }, { 0x000d, 0x0020, 0x0002, 0x0010 } },

            { { 0x000a, 0x0000, 0x0000, 0x0064, 0x0000, 0x004c }, { 0x0003, 0x4000, 0x0028, 0x0003, 0x0000, 0x0002 },
                    { 0x0003, 0x4000, 0x0027, 0x0003, 0x0000, 0x0002 } },

            { { 0x0000, 0x0000, 0x0002 }, { 0x000a, 0x0000, 0x0000, 0x0064, 0x0000, 0x004c },
                    { 0x0003, 0x4000, 0x0000, 0x0004, 0x0000, 0x0004 }, { 0x0003, 0x4000, 0x0002, 0x0005, 0x0000, 0x0004 },
                    { 0x0003, 0x4000, 0x0003, 0x000f, 0x0000, 0x0004 }, { 0x0003, 0x4000, 0x0004, 0x0007, 0x0000, 0x0004 },
                    { 0x0003, 0x4000, 0x0005, 0x0008, 0x0000, 0x0004 }, { 0x0003, 0x4000, 0x0001, 0x0009, 0x0000, 0x0004 } },

            { { 0x000c, 0x0000, 0x0016 }, { 0x0002, 0x0040, 0x0014 } },

            { { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x0040, 0x0002 }, { 0x0001, 0x0000, 0x0002, 0x0007 },
                    { 0x0002, 0x8009, 0x0000 }, { 0x0002, 0x2002, 0x0032, 0x0000, 0x0000 }, { 0x0002, 0x8009, 0x0001 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0001 }, { 0x0002, 0x8009, 0x0002 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0002 }, { 0x0002, 0x8009, 0x0003 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0003 }, { 0x0002, 0x8009, 0x0004 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0004 }, { 0x0002, 0x8009, 0x0005 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0005 }, { 0x0002, 0x8009, 0x0006 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0006 }, { 0x0002, 0x8009, 0x0007 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0007 }, { 0x0002, 0x8009, 0x0008 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0008 }, { 0x0002, 0x8009, 0x0009 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0009 }, { 0x0007, 0x0030, 0x000c, 0x0010 },
                    { 0x0008, 0x0080, 0x000b, 0x0003, 0x000a } },

            	{ { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x0040, 0x0003 }, { 0x0001, 0x0000, 0x0002, 0x0007 },
                    { 0x0002, 0x8009, 0x0000 }, { 0x0002, 0x2002, 0x0032, 0x0000, 0x0000 }, { 0x0002, 0x8009, 0x0001 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0001 }, { 0x0002, 0x8009, 0x0002 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0002 }, { 0x0002, 0x8009, 0x0003 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0003 }, { 0x0002, 0x8009, 0x0004 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0004 }, { 0x0002, 0x8009, 0x0005 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0005 }, { 0x0002, 0x8009, 0x0006 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0006 }, { 0x0002, 0x8009, 0x0007 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0007 }, { 0x0002, 0x8009, 0x0008 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0008 }, { 0x0002, 0x8009, 0x0009 },
                    { 0x0002, 0x2002, 0x0032, 0x0000, 0x0009 }, { 0x0007, 0x0000, 0x000b, 0x0012 } },

            { { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x0041, 0x0004 }, { 0x0001, 0x0000, 0x0002, 0x0007 },
                    { 0x0002, 0x0801, 0x0015, 0x0007 }, { 0x0007, 0x0000, 0x000b, 0x0003 } },

            { { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x0041, 0x0005 }, { 0x0001, 0x0000, 0x0002, 0x0007 },
                    { 0x0005, 0x4001, 0x0006, 0x0016, 0x0000, 0x0003, }, { 0x0005, 0x4001, 0x0007, 0x0017, 0x0000,
                            0x0003 }, { 0x0008, 0x0000, 0x000c, 0x0003, } },

            { { 0x000c, 0x0000, 0x0016 }, { 0x0002, 0x0040, 0x0024 }, { 0x000e, 0x0000, 0x000a }, { 0x000d, 0x0000, 0x0028, 0x000a } },

            {},

            { { 0x0000, 0x0000, 0x0003 } },

            { { 0x000c, 0x0000, 0x0016 }, { 0x0002, 0x0040, 0x002c }, { 0x000d, 0x0000, 0x0014, 0x000d } },

            { { 0x0000, 0x0000, 0x0002 }, { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x2014, 0x000c, 0x0007, 0x001c },
                    { 0x0007, 0x0020, 0x000b, 0x0010 } },

            { { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x42040, 0x0019, 0x0000, 0x001c }, { 0x0001, 0x0000, 0x0002, 0x0007 },
                    { 0x0002, 0x0000, 0x001a }, { 0x0010, 0x0000, 0x0003 }, { 0x0006, 0x17000000, 0x0308, 0x0030 },
                    { 0x0008, 0x0000, 0x0033, 0x000e }, { 0x0007, 0x0000, 0x000b, 0x0005 } },

            { { 0x000c, 0x0000, 0x0016 }, { 0x0002, 0x0040, 0x001b }, { 0x0008, 0x0000, 0x0012, 0x0010 } },

            { { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x0040, 0x0011 }, { 0x0001, 0x0000, 0x0002, 0x0007 },
                    { 0x0002, 0x2010, 0x000c, 0x0000, 0x001c }, { 0x0007, 0x0000, 0x000f, 0x000f }, { 0x0008, 0x0000, 0x0012, 0x0003 } },

            { { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x0040, 0x0011 }, { 0x0001, 0x0000, 0x0002, 0x0007 },
                    { 0x0002, 0x2010, 0x000c, 0x0000, 0x001c }, { 0x0007, 0x0000, 0x000b, 0x0006 } },

            { { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x0040, 0x002d }, { 0x0001, 0x0000, 0x0002, 0x0007 },
                    { 0x0002, 0x8000, 0x0000 }, { 0x0007, 0x0000, 0x000b, 0x0003 } },

            { { 0x000c, 0x0000, 0x0016 }, { 0x0002, 0x0040, 0x0014 } },

            { { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x8001, 0x000a }, { 0x0001, 0x0000, 0x0002, 0x0007 },
                    { 0x0002, 0x8800, 0x0000, 0x0007 }, { 0x0007, 0x0020, 0x000b, 0x0012 }, { 0x0008, 0x0000, 0x0010, 0x0009 } },

            { { 0x000b, 0x0000, 0x0002, 0x0037, 0x0080, 0x0069 },      { 0x000a, 0x0000, 0x0006, 0x003b, 0x0078, 0x0075 }, },

            { { 0x000a, 0x0000, 0x0006, 0x0066, 0x0078, 0x004a } },

            { { 0x000c, 0x0000, 0x0015 }, { 0x0002, 0x8800, 0x0000, 0x0007 }, { 0x0007, 0x0000, 0x000b, 0x0003 } }

    };

    public static final int CHANNEL_COUNT_UNUSED = 2;
    /**
     * Width and height per image index, read as imageSizes[i][0] and imageSizes[i][1]. drawFrame
     * uses the height as the cell height of a vertical strip of frames, and drawSprites uses both
     * for culling and label placement.
     */
    public static int[][] imageSizes;
    public static final int CHANNEL_0 = 0;
    public static final int CHANNEL_1 = 1;
    public static final int CHANNEL_2 = 2;
    public static final int CHANNEL_3 = 3;
    public static final int CHANNEL_4 = 4;
    public static final int CHANNEL_5 = 5;
    public static final int CHANNEL_6 = 6;
    public static final int CHANNEL_7 = 7;
    public static final int CHANNEL_8 = 8;
    public static final int CHANNEL_9 = 9;
    public static final int CHANNEL_10 = 10;
    public static final int CHANNEL_11 = 11;

    /**
     * Animation stages, indexed by entity kind and stage. drawSprites reads [0] as steps per
     * cycle, [1] as scroll layer (negative for screen-fixed), [3] as image index, [7] as the next
     * stage or -1 to remove, [10] as the effect group passed to Game.handleAction or negative for
     * none, and [11 + step] as the strip frame for each step.
     */
    public int[][][] frameData;
    /**
     * -1 while idle. STATE_11 sets it to 0 on a hit, and drawScreen then steps it through the 7
     * hitOffsets entries, one per frame.
     */
    private int hitFrame;
    /**
     * Scroll position of each layer in eighths of a pixel; a sprite on layer j is drawn at (x -
     * layerOffsets[j]) >> 3.
     */
    public int[] layerOffsets;
    /**
     * crosshairX and crosshairY are screen pixels. Game.onPointer receives them on fire, and the
     * crosshair image is centered on them.
     */
    public int crosshairX;
    public int crosshairY;
    /**
     * Left and right moves first bring crosshairX back to crosshairCenter before scrolling, and
     * push it toward crosshairMin or crosshairMax only when the layers cannot scroll further.
     */
    public int crosshairMin;
    public int crosshairCenter;
    public int crosshairMax;
    /**
     * -1 while no hint is timed. drawScreen increments it before testing, so a hint shown with the
     * timer at -1 reaches 0 on its first frame, which triggers one vibration, and is cleared on
     * the frame it reaches HINT_TICKS.
     */
    private int hintTimer = -1;

    public String hintText;
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Toggled by holding 0 for 80 frames in STATE_7; when set, paint overlays the last frame
     * interval in milliseconds and the current key code.
     */
    private boolean showDebug;
    private static final int MENU_0 = 0;
    private static final int MENU_1 = 1;
    private static final int MENU_2 = 2;
    private static final int MENU_3 = 3;
    private Game game;

    /**
     * The loop in run keeps going while this is non-null. STATE_10 clears it to stop the loop, and
     * paint compares it with the current thread to ignore paints from other threads.
     */
    public Thread gameThread;

    public int state;
    public int prevState; // current and previous states

    public int stateTicks;
    public int prevTicks; // frame counters for current and previous state

    /**
     * Also written into cacheStamps whenever a resource group is fetched.
     */
    public static int repaintCount = -1; // total repaint counter

    /**
     * Start time of the previous paint, used only to compute the interval shown by the debug
     * overlay.
     */
    public long lastFrameTime;

    /**
     * Any text left here at the end of paint switches to STATE_20, which shows and clears it.
     * Resource and image errors append to it, while readRecord and writeRecord replace it.
     */
    public static String errorLog = "";
    /**
     * Collects sound errors. Every setState clears it, and it only reaches the screen when paint
     * appends it to a non-empty errorLog.
     */
    public static String pendingLog = "";

    public static final int VAR_0 = 0;
    public static final int VAR_1 = 1;
    public static final int VAR_2 = 2;
    public static final int VAR_3 = 3;
    public static final int VAR_4 = 4;
    public static final int VAR_5 = 5;
    public static final int VAR_6 = 6;
    public static final int VAR_7 = 7;
    public static final int CLEAR_KEY = 35;
    public static final int MENU_COUNT = 5;
    public static final int MENU_DEPTH = 3;
    private static final boolean RESOURCES_READY = true;

    /**
     * keyAction and keyCode describe the key held now; releasedAction and releasedKeyCode describe
     * the key let go since the last frame. The key callbacks write them and paint reads them once
     * per frame.
     */
    private int keyAction;
    private int releasedAction;
    private int keyCode;
    private int releasedKeyCode;

    public int action; // current action
    /**
     * -1 while no key counts. It becomes 0 on the first frame a key is seen and grows by one per
     * frame held, so handlers test actionTicks == 0 or <= 0 to react once per press, and compare
     * action alone to react every frame.
     */
    public long actionTicks;
    /**
     * Copied from releasedAction each frame, before the release is cleared.
     */
    public int prevAction;
    /**
     * Key code for this frame: the held key's code, the released key's code for a press and
     * release that fell between two frames, or Integer.MIN_VALUE once a release has been consumed.
     */
    public int prevKeyCode;

    private static final int ELEMENT_BACKGROUND = 0;
    private static final int ELEMENT_PICTURE = 1;
    private static final int ELEMENT_TEXT = 2;
    private static final int ELEMENT_ITEM = 3;
    private static final int ELEMENT_PLAIN_ITEM = 4;
    private static final int ELEMENT_SWITCH = 5;
    private static final int ELEMENT_INPUT = 6;
    private static final int ELEMENT_RIGHT_BUTTON = 7;
    private static final int ELEMENT_LEFT_BUTTON = 8;
    private static final int ELEMENT_ARROWS = 9;
    private static final int ELEMENT_AREA = 10;
    private static final int ELEMENT_FRAME = 11;
    private static final int ELEMENT_SCREEN = 12;
    private static final int ELEMENT_TIMER = 13;
    private static final int ELEMENT_ANY_KEY = 14;
    private static final int ELEMENT_HIDDEN = 15;
    private static final int ELEMENT_SPACE = 16;

    /* flags */
    private static final int BIT_1 = 1 << 0;
    private static final int BIT_2 = 1 << 1;
    private static final int BIT_4 = 1 << 2;
    private static final int BIT_8 = 1 << 3;
    private static final int BIT_16 = 1 << 4;
    private static final int BIT_32 = 1 << 5;
    private static final int BIT_64 = 1 << 6;
    private static final int BIT_128 = 1 << 7;
    private static final int BIT_256 = 1 << 8;
    private static final int BIT_512 = 1 << 9;
    private static final int BIT_1024 = 1 << 10;
    private static final int BIT_2048 = 1 << 11;
    private static final int BIT_4096 = 1 << 12;
    private static final int BIT_8192 = 1 << 13;
    private static final int BIT_16384 = 1 << 14;
    private static final int BIT_32768 = 1 << 15;
    private static final int BIT_65536 = 1 << 16;
    private static final int BIT_131072 = 1 << 17;
    private static final int BIT_262144 = 1 << 18;

    /**
     * BIT_NEG_16M masks the top byte of an input element's flags; digit-only input requires that
     * byte to equal BIT_16M alone.
     */
    private static final int BIT_NEG_16M = 0xff << 24;
    private static final int BIT_16M = 0x01 << 24;
    private static final int BIT_32M = 0x02 << 24;
    private static final int BIT_64M = 0x04 << 24;
    private static final int BIT_128M = 0x08 << 24;
    private static final int BIT_256M = 0x10 << 24;

    public static final int LIMIT_A = 128;
    public static final int CHAR_NINE = 0x39;
    public static final int LIMIT_B = 128;
    public static final int CODE_105 = 0x69;
    public static final int LIMIT_C = 128;
    public static final int CODE_18 = 0x12;

    public static final int ACTION_NONE = 0;
    public static final int ACTION_KEY = 1;
    public static final int ACTION_UP = 2;
    public static final int ACTION_RIGHT = 3;
    public static final int ACTION_DOWN = 4;
    public static final int ACTION_LEFT = 5;
    public static final int ACTION_FIRE = 6;
    public static final int ACTION_BACK = 7;
    public static final int ACT_8 = 8;
    public static final int ACT_9 = 9;
    public static final int ACT_10 = 10;
    public static final int ACT_11 = 11;
    public static final int ACT_12 = 12;
    public static final int ACT_13 = 13;
    public static final int ACT_14 = 14;
    public static final int ACT_15 = 15;
    public static final int ACT_16 = 16;
    public static final int ACT_17 = 17;
    public static final int ACT_18 = 18;
    public static final int ACT_19 = 19;
    public static final int ACT_20 = 20;
    public static final int ACT_21A = 21;
    public static final int ACT_21B = 21;
    public static final int ACT_22 = 22;
    public static final int ACT_23 = 23;
    public static final int ACT_24 = 24;
    public static final int ACT_25 = 25;
    public static final int ACT_26 = 26;
    public static final int ACT_27 = 27;
    public static final int ACT_28 = 28;
    public static final int ACT_29 = 29;
    public static final int ACT_30 = 30;
    public static final int ACT_31 = 31;
    private static final int PAD_THREE = 3;

    public static final int ITEM_0 = 0;
    public static final int ITEM_1 = 1;
    public static final int ITEM_2 = 2;
    public static final int ITEM_3 = 3;
    public static final int ITEM_4 = 4;
    public static final int ITEM_5 = 5;
    public static final int ITEM_6 = 6;
    public static final int ITEM_7 = 7;
    public static final int ITEM_8 = 8;
    public static final int ITEM_9 = 9;
    public static final int ITEM_10 = 10;
    public static final int ITEM_11 = 11;

    /**
     * Any spacing below -100 makes layoutText use the font's own spacing, so this value means the
     * font default wherever text is drawn.
     */
    private static final int DEFAULT_SPACING = -127;
    // letters cycled through by the number keys
    private static final String[] keyLetters = { "0 ", "1 .,_-*$!", "2abc", "3def", "4ghi", "5jkl", "6mno", "7pqrs",
        "8tuv", "9wxyz" };
    private static final int LINE_LIMIT = 20;

    /**
     * Set by a background element: 1 fills the screen white, 2 draws the menu backdrop from group
     * 1 (plus animated sprites on the main menu), and 3 draws the game scene in STATE_11.
     */
    private int drawMode;
    /**
     * Element index within screens[state] of the highlighted entry, one per state and kept across
     * visits; 0 makes drawMenu pick the first selectable entry.
     */
    private int[] selectedIndex;
    public int[] vars; // general variables
    private int pageIndex; // current page index in a drawing state
    private int cursorY; // vertical position in a drawing state
    private int offsetX;
    private int offsetY; // translated position of a drawing state
    private int areaWidth;
    private int areaHeight; // active size of a drawing state
    /**
     * Type of the last item element drawn this pass, -1 before any. The first item or switch draws
     * the confirm label only while it is still negative, and the value left after the loop decides
     * whether up and down move the selection.
     */
    private int lastCmd;
    /**
     * Lines per page and page count of the paged text element drawn this frame; the right and left
     * buttons step pageIndex through them.
     */
    private int pageSize;
    private int pageCount;
    /**
     * Maps a final text string to its wrapped lines. drawState replaces it on each state's first
     * frame, so it only holds strings of the current state.
     */
    private Hashtable textCache;
    /**
     * Texts filled at run time (highscore names, a server message, the error log, device info),
     * which elements flagged with BIT_32768 show instead of a string-table entry.
     */
    public String[] texts;
    /**
     * Counts 0 to 19 and wraps; blinking text is blanked while it is 10 or more, that is, for half
     * of every 20 frames.
     */
    private int blinkCounter;
    private String inputText;
    private boolean inputActive;
    private boolean upperCase;
    /**
     * Insertion point in inputText. While a cycled letter is pending it points at that letter, and
     * commitInput moves it past.
     */
    private int inputCaret;
    private int charWidth;
    private int charIndex; // position in the letters of the cycling key
    private int lastDigit; // keycode of the cycling key
    /**
     * Frames left before a pending character is committed; values below 0 mean nothing is pending,
     * which also lets the caret blink.
     */
    private int caretTimer;
    /**
     * Minimum length taken from the input element; while inputText is shorter, the right button is
     * neither drawn nor accepted.
     */
    private int inputMaxLen;
    /**
     * Horizontal shift added to every item's x; STATE_3 sets it to MENU_OFFSET_X and STATE_8 to 0.
     */
    private int itemOffsetX;

    /**
     * Only index 0 is written, with the default letter spacing of font 0.
     */
    private static int[] localeIndex;

    private static final int ENTRY_IMAGE = 0;
    private static final int ENTRY_STRING = 1;
    private static final int ENTRY_BYTES = 2;
    private static final int ENTRY_FONT = 3;
    private static final int PARAM_4 = 4;

    private static final int LAYOUT_0 = 0;
    private static final int LAYOUT_1 = 1;
    private static final int LAYOUT_2 = 2;
    private static final int LAYOUT_3 = 3;

    public static final int TRACK_0 = 0;
    public static final int TRACK_1 = 1;
    public static final int TRACK_2 = 2;
    public static final int TRACK_3 = 3;
    /**
     * One prefetched Player per entry of sound group 5, at the entry's index; entries the pack
     * lacks stay null.
     */
    public Player[] players;
    public Player currentPlayer;

    /**
     * Built on first use from the platform's supported content types and kept for the rest of the
     * run.
     */
    private static String[] mimeTypes = null;

    public static final int CHANNEL_A = 0;
    public static final int CHANNEL_B = 1;
    public static final int CHANNEL_C = 2;
    public static final int CHANNEL_D = 3;
    public static final int FONT_TABLES_SIZE = 772;
    private static final long LOAD_TIMEOUT = 15000L;

    /* resource caching system */

    private static Object[] resourceCache = new Object[10];
    /**
     * Points at the cached string array of the chosen language; getString indexes it directly.
     */
    private static Object[] stringTable;
    /**
     * Records repaintCount at the last getResourceGroup call for each group.
     */
    private static int[] cacheStamps = new int[10];

    private static Runtime runtime = Runtime.getRuntime();

    /**
     * False when the device locale is empty or cannot be read. STATE_1 then sends the player to
     * the language menu, STATE_2, instead of the main menu.
     */
    private static boolean localeOk;

    /**
     * Order matters here. initLocale loads the fonts that textWidth needs. setState(0) leaves
     * stateTicks at -1, so the first paint runs state 0's setup at tick 0. The thread starts last,
     * after every field that paint reads is set.
     */
    public GameScreen(Game game)
    {
        this.setFullScreenMode(true);
        this.game = game;
        initLocale(0);
        // Width of "W" with no letter spacing, used as the per-character width when sizing input
        // fields.
        charWidth = textWidth("W", 0, 0);
        // General slots shared by code and the screen table. For example, vars[16] holds a next
        // state, vars[12] a string index, vars[28] a number put into text, and vars[22] to
        // vars[24] the options.
        vars = new int[31];

        texts = new String[11];

        // One selection per screen, so each menu remembers its highlighted entry.
        selectedIndex = new int[screens.length];
        drawMode = 0;
        action = 0;
        prevAction = 0;
        actionTicks = -1;
        prevKeyCode = -1;
        setState(0);
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void drawPlaceholder(Graphics g, int state)
    {
    }

    /**
     * Per-frame step: updates counters and input, runs the current state's setup or logic, draws
     * through drawState, and switches to the error screen if anything wrote to errorLog during the
     * frame.
     */
    public void paint(Graphics g)
    {
        try
        {
        	// Only paints requested from the run loop count, so stateTicks and the input fields
        	// advance once per tick; a paint on another thread returns without drawing.
        	if (Thread.currentThread() != gameThread)
        	{
        		return;
        	}

           long curTime = System.currentTimeMillis();
           long delay  = curTime - lastFrameTime;
           lastFrameTime = curTime;

            // setState leaves stateTicks at -1, so the first frame of a state sees 0 here, which
            // every one-time setup below tests.
            stateTicks++;
            prevKeyCode = keyCode;
            // The held key becomes this frame's action; actionTicks only counts while a key is
            // down.
            action = keyAction;
            if (keyAction != ACTION_NONE)
            {
                actionTicks++;
            }

            prevAction = releasedAction;

            // A pending release either ends a press already seen (actionTicks >= 0), clearing all
            // input, or, when press and release both came between two frames, is replayed as a
            // one-frame press with actionTicks 0. In that case releasedAction stays set and is
            // cleared on the next frame by the first branch.
            if (releasedAction != ACTION_NONE)
            {
                if (actionTicks >= 0)
                {
                    releasedAction = ACTION_NONE;
                    releasedKeyCode = Integer.MIN_VALUE;
                    action = ACTION_NONE;
                    prevKeyCode = Integer.MIN_VALUE;
                    actionTicks = -1;
                }
                else
                {
                    action = releasedAction;
                    prevKeyCode = releasedKeyCode;
                    actionTicks = 0;
                }
            }

            // Each case does its setup at a given tick and then draws; a case that calls setState
            // and breaks skips drawing for that frame.
            switch (state)
            {
                case STATE_0:
                    if (stateTicks == 0)
                    {
                        // The splash group is loaded on the first frame; STATE_1 unloads it again.
                        loadResources(0);
                    }

                    drawState(g);
                    break;
                case STATE_1:
                {
                    // Loading is split over two frames: tick 0 swaps group 0 for group 1 and draws
                    // with it, and the heavier loads run at tick 1.
                    if (stateTicks == 0)
                    {
                        unloadResources(0);
                        loadResources(1);
                    }
                    else if (stateTicks == 1)
                    {
                        // Options are read before loadSounds, so a sound failure can still force
                        // vars[22] to 0 afterwards.
                        loadOptions();

                        loadSounds();
                        loadResources(3);

                        Game.loadResources();
                        Game.loadHighscores();

                        // The next state for screen 1's BIT_32 elements, which read their target
                        // from vars[16].
                        vars[16] = localeOk ? STATE_3 : STATE_2;
                    }

                    drawState(g);
                }
                break;
                case STATE_2:
                {
                    if (stateTicks == 0)
                    {
                        loadResources(2);
                    }

                    drawState(g);
                }
                break;
                case STATE_3:
                {
                    if (stateTicks == 0)
                    {
                        // Entering the main menu drops the scene group 4, restores the menu
                        // groups, sets every layer offset to 0 and resets the game through
                        // Game.resetGame.
                        unloadResources(4);
                        drawPlaceholder(g, 2);
                        loadResources(1);
                        loadResources(2);

                        layerOffsets = new int[5];
                        Game.resetGame();
                        itemOffsetX = MENU_OFFSET_X;

                        /* apply the choices of the menu just left */
                        if (prevState == STATE_2)
                        {
                            // selectedIndex[2] is an element index in screen 2, whose selectable
                            // entries are elements 1 and 2, so subtracting 1 yields language index
                            // 0 or 1.
                            initLocale(selectedIndex[2] - 1);
                        }
                        else
                        {
                            if (prevState == STATE_8)
                            {
                                // Leaving the options menu stores the switches in the options
                                // record.
                                saveOptions();
                            }
                        }

                        /* hide the options entry when neither sound nor vibration works */
                        if (soundFailed && vibrateFailed)
                        {
                            // This rewrites the shared screens array, so the entry stays hidden
                            // for as long as this screen object exists.
                            screens[3][6][0] = ELEMENT_HIDDEN;
                        }

                        // Cleared so flags from a finished game do not carry into the next
                        // highscore screens.
                        Game.newHighscore = false;
                        Game.topScore = false;
                    }

                    drawState(g);
                }
                break;
                case STATE_4:
                    // Setup runs at tick 1 rather than 0, so one frame of screen 4 is drawn before
                    // the menu groups are unloaded.
                    if (stateTicks == 1)
                    {
                        unloadResources(1);
                        unloadResources(2);

                        drawPlaceholder(g, 3);
                        loadResources(4);
                        drawPlaceholder(g, 1);

                        // The crosshair starts at the screen center (66, 88). crosshairCenter is that
                        // center and crosshairMax the last column.
                        hitFrame = -1;
                        crosshairX =66;
                        crosshairY = 88;
                        crosshairMin = ZERO_X;
                        crosshairCenter = crosshairX;
                        crosshairMax = SCREEN_WIDTH - 1;
                        // Each layer starts at half its range, (width - 132) << 2, so the view
                        // opens centered; layer 0 starts at 2496 of 4992.
                        for (int i = 0; i < LAYER_WIDTHS.length; i++) {
                        	layerOffsets[i] = (LAYER_WIDTHS[i]-SCREEN_WIDTH) << 2;
                        }
                        hintTimer = -1;
                        hintText = null;

                        Game.spawnFirst();

                        // Switches straight to the game state. The drawState below already draws
                        // screen 11 in this frame, while stateTicks stays at -1 until the next
                        // paint.
                        setState(STATE_11);
                    }

                    drawState(g);

                    break;
                case STATE_5:
                case STATE_6:
                {
                    if (stateTicks == 0)
                    {
                        if (prevState == STATE_14)
                        {
                            // Coming back from name entry, the typed name becomes the current
                            // player and fills the reached highscore slot; then the table is
                            // saved, followed by the name itself.
                            Game.playerName = inputText;
                            Game.highscoreNames[Game.highscoreRank] = inputText;

                            Game.saveHighscores();
                            try
                            {
                                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                                DataOutputStream outputStream = new DataOutputStream(byteStream);

                                // The record holds only this one UTF string; STATE_14 reads it
                                // back with readUTF to prefill the next entry.
                                outputStream.writeUTF(Game.playerName);

                                /* save custom player name */
                                byte[] nameDataRecord = byteStream.toByteArray();

                                outputStream.close();
                                byteStream.close();

                                writeRecord(Game.INPUT_FIELDS_RECORD, nameDataRecord);
                            }
                            catch (IOException e)
                            {
                            }
                        }

                        // vars[16] picks the state the table's buttons lead to, vars[12] a text
                        // index and vars[10] a flag, all depending on Game.topScore.
                        vars[16] = Game.topScore ? STATE_15 : STATE_3;
                        vars[12] = Game.topScore ? 17 : 12;
                        vars[10] = Game.topScore ? 1 : 0;

                        // STATE_5 shows the local table and STATE_6 the remote one; the remote
                        // rank comes from Game.serverStatus, taken as 1-based.
                        String[] strings = state == STATE_5 ? Game.highscoreNames : Game.remoteNames;
                        int[] values = state == STATE_5 ? Game.highscoreScores : Game.remoteScores;
                        int entryIndex = state == STATE_5 ? Game.highscoreRank : Game.serverStatus - 1;

                        // Screens 5 and 6 hold one row per entry from element 3 on: a name element
                        // at 3 + 2i reading texts[i], and a score element at 4 + 2i that puts
                        // vars[i] in place of '#'. Rows 0 to 6 are filled, only the new entry's
                        // two elements blink, and rows 7 to 9 are hidden in the shared table.
                        for (int i = 0; i < MENU_ITEMS + 3; i++)
                        {
                            if (i < MENU_ITEMS)
                            {
                                texts[i] = strings[i];
                                vars[i] = values[i];
                                if (Game.newHighscore && entryIndex == i)
                                {
                                    screens[state][3 + (i << 1)][1] |= BIT_262144;
                                    screens[state][3 + (i << 1) + 1][1] |= BIT_262144;
                                }
                                else
                                {
                                    screens[state][3 + (i << 1)][1] &= ~BIT_262144;
                                    screens[state][3 + (i << 1) + 1][1] &= ~BIT_262144;
                                }
                            }
                            else
                            {
                                screens[state][3 + (i << 1)][0] = ELEMENT_HIDDEN;
                                screens[state][3 + (i << 1) + 1][0] = ELEMENT_HIDDEN;
                            }
                        }
                    }

                    drawState(g);
                }
                break;
                case STATE_7:
                {
                    // Holding a key for exactly 80 frames, about four seconds at the run loop's
                    // pace, triggers a hidden function: 0 toggles the debug overlay, and 9 opens
                    // the device info state without drawing this frame.
                    if (actionTicks == 80)
                    {
                        if (prevKeyCode == KEY_NUM0)
                        {
                            showDebug = !showDebug;
                        }
                        else if (prevKeyCode == KEY_NUM9)
                        {
                            setState(STATE_23);
                            break;
                        }
                    }
                    drawState(g);
                }
                break;
                case STATE_8:
                {
                    if (stateTicks == 0)
                    {
                        // The sound and vibration switches are elements 3 and 4 of screen 8. A
                        // failed feature's switch is hidden and the selection reset, so drawMenu
                        // picks the first remaining entry.
                        if (soundFailed)
                        {
                            screens[STATE_8][3][0] = ELEMENT_HIDDEN;
                            selectedIndex[8] = INDEX_ZERO;
                        }

                        if (vibrateFailed)
                        {
                            screens[STATE_8][4][0] = ELEMENT_HIDDEN;
                            selectedIndex[8] = INDEX_ZERO;
                        }

                        itemOffsetX = INDEX_ZERO;
                    }

                    drawState(g);
                }
                break;
                case STATE_10:
                {
                    // Clearing gameThread ends the run loop after this paint, and the return skips
                    // the error check at the end of paint.
                    gameThread = null;
                    System.gc();
                    game.notifyDestroyed();
                    return;
                }
                case STATE_11:
                {
                	Game.frameCounter++;

                	// A left step moves all layers together or none: if any layer would fall below
                	// 0, none scrolls and the crosshair walks left instead. While the crosshair is
                	// right of center it first returns toward center in 8-pixel steps, e.g. from
                	// 90 to 82, 74 and 66, and only then do the layers scroll.
                	if (action == ACTION_LEFT)
                    {
                		boolean ok = true;
                		int[] testCoords = new int[5];
                		for (int j=0; j < 5; j++) {
                			testCoords[j] = layerOffsets[j] - LAYER_STEPS[j];
                			if (testCoords[j] < 0) {
                				ok = false;
                				break;
                			}
                		}

                		if (ok)
                		{
                			if (crosshairX > crosshairCenter) { crosshairX =  Math.max(crosshairCenter, crosshairX - 8);  }
                			else {
                				for (int j=0; j<5;j++) { layerOffsets[j] = testCoords[j]; }
                			}
                		}
                		else
                		{
                			// At the left end of the scene the crosshair moves instead, down to
                			// crosshairMin.
                			if (crosshairX > crosshairMin) crosshairX = Math.max(crosshairMin, crosshairX - 8);
                		}
                    }

                    // Mirror of the left move, using each layer's upper bound (LAYER_WIDTHS[j] -
                    // SCREEN_WIDTH) << 3; << binds looser than -, so the subtraction happens
                    // first.
                    if (action == ACTION_RIGHT)
                    {
                    	boolean ok = true;
                		int[] testCoords = new int[5];
                		for (int j=0; j < 5; j++) {
                			testCoords[j] = layerOffsets[j] + LAYER_STEPS[j];
                			if (testCoords[j] > LAYER_WIDTHS[j]-SCREEN_WIDTH << 3) {
                				ok = false;
                				break;
                			}
                		}

                		if (ok)
                		{
                			if (crosshairX < crosshairCenter) {
                				crosshairX =  Math.min(crosshairCenter, crosshairX + 8);
                			}
                			else {
                				for (int j=0; j<5;j++) { layerOffsets[j] = testCoords[j]; }
                			}
                		}
                		else
                		{
                			if (crosshairX < crosshairMax) {
                				crosshairX =  Math.min(crosshairMax, crosshairX + 8);
                			}
                		}
                    }

                    // Vertical moves need no scrolling and are clamped to screen rows 0 to
                    // SCREEN_HEIGHT - 1.
                    if (action == ACTION_UP)
                    {
                    	crosshairY = Math.max(0, crosshairY - 8);
                    }

                    if (action == ACTION_DOWN)
                    {
                        crosshairY = Math.min(SCREEN_HEIGHT-1, crosshairY + 8);
                    }

                    // Fire, the penalty keys and pause act only on the first frame of a press,
                    // while the moves above repeat every frame the key is held.
                    if (actionTicks == 0)
                    {
                    	if (action == ACTION_FIRE) {
                    		// A hit plays sound 0 and restarts the hit animation. On a miss,
                    		// playSound is given -1, which its index check turns into silence.
                    		if (Game.onPointer(crosshairX, crosshairY))
                    		{
                    			playSound(0);
                    			hitFrame=0;
                    		}
                    		else playSound(-1);
                    	}

                    	// The back key or the 1 and 3 keys cost the player through Game.penalize.
                    	if (action == ACTION_BACK || prevKeyCode == KEY_NUM1 ||  prevKeyCode == KEY_NUM3)
                        {
                    		playSound(-1);
                    		Game.penalize();
                        }

                    	if (prevKeyCode == KEY_POUND || prevKeyCode == KEY_STAR)
                        {
                            // STATE_19 returns to the main menu one frame later; the break skips
                            // Game.tick and drawing for this frame.
                            setState(STATE_19);
                            break;
                        }
                    }

                    Game.tick();

                    // The state is read after Game.tick. A frame that ends in STATE_12 draws
                    // nothing here.
                    if (state != STATE_12)
                    {
                    	drawState(g);
                    }
                }
                break;

                case STATE_13:
                {
                    if (stateTicks == 0)
                    {
                        // Game over swaps the scene group for the menu groups and lets Game update
                        // the tables. It then sets the score shown through vars[28], the message
                        // index in vars[12] and the next state in vars[16].
                        unloadResources(4);
                        loadResources(1);
                        loadResources(2);

                        Game.updateHighscores();
                        vars[28] = Game.score;
                        // With a new highscore the message is 24 when it is also the top score and
                        // 23 otherwise; without one it is 22. Only a new highscore leads to name
                        // entry.
                        vars[12] = Game.newHighscore ? Game.topScore ? 24 : 23 : 22;
                        vars[16] = Game.newHighscore ? STATE_14 : STATE_5;
                    }

                    drawState(g);
                }
                break;
                case STATE_14:
                {
                    if (stateTicks == 0)
                    {
                        byte[] nameDataRecord;
                        try
                        {
                            // With no record, readRecord returns null and the stream reads fail,
                            // so any problem falls back to an empty name.
                            nameDataRecord = readRecord(Game.INPUT_FIELDS_RECORD);
                            ByteArrayInputStream inputStream = new ByteArrayInputStream(nameDataRecord);
                            DataInputStream dataStream = new DataInputStream(inputStream);
                            Game.playerName = dataStream.readUTF();
                            dataStream.close();
                            inputStream.close();
                        }
                        catch (Exception exception)
                        {
                            Game.playerName = "";
                        }

                        inputText = Game.playerName;
                        // Shown 1-based, so rank 0 displays as 1.
                        vars[28] = Game.highscoreRank + SLOT_ONE;
                    }

                    drawState(g);
                }
                break;
                case STATE_15:
                {
                	if (stateTicks == 0)
                    {
                    	// The upload starts once; each later frame draws and then lets Game check
                    	// for the server's reply.
                    	Game.submitHighscore(prevState == STATE_5);
                    }
                	drawState(g);
                	Game.parseServerReply();
                }
                break;
                case STATE_16:
                {
                    if (stateTicks == 0)
                    {
                        vars[28] = Game.serverStatus;
                        // serverStatus 0 and -6 each get their own text index; any other value uses
                        // 34.
                        vars[12] = Game.serverStatus == 0 ? 29 : Game.serverStatus == -6 ? 35 : 34;
                    }
                    drawState(g);
                }
                break;
                case STATE_17:
                {
                    if (stateTicks == 0)
                    {
                        // A positive status selects string 30; zero or a negative status selects
                        // 33.
                        vars[28] = Game.serverStatus;
                        vars[12] = Game.serverStatus > 0 ? 30 : 33;
                    }
                    drawState(g);
                }
                break;

               case STATE_18:
                {
                	// The message is padded so the wrapper yields a blank line before and after
                	// it: "\nHi\n\n" wraps to " ", "Hi" and " ". The break skips drawing on this
                	// first frame.
                	if (stateTicks == 0) { texts[0] = '\n'+Game.message+'\n'+'\n'; break; }
                	drawState(g);
                } break;

                case STATE_19:
                {
                    // Frame 0 draws screen 19, and frame 1 returns to the main menu without
                    // drawing.
                    if (stateTicks == 1)
                    {
                        setState(STATE_3);
                        break;
                    }

                    drawState(g);
                }
                break;
                case STATE_20:
                {
                    if (stateTicks == 0)
                    {
                        // The log moves into texts[0] and is cleared, so the check at the end of
                        // paint does not reenter this state. The failed state and its tick count
                        // go into texts[10] after string 32.
                        texts[0] = errorLog;
                        errorLog = "";
                        vars[18] = prevState;
                        texts[10] = getString(32) + prevState +" lp="+prevTicks;
                    }
                    drawState(g);
                }
                break;

                case STATE_23:
                {
                    if (stateTicks == 0)
                    {
                        // Fills texts[0] with the device information that screen 23 shows.
                        buildDeviceInfo();
                    }

                    drawState(g);
                }
                break;

                default:
                {
                    drawState(g);
                }
                break;
            }

            long drawTime = System.currentTimeMillis()-curTime;

            // Menu areas may have translated the graphics, so the overlay is drawn in untranslated
            // full-screen coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (showDebug) {
            	// Shows the frame interval and, when a key is active, its code in font 0, centered
            	// at the top.
            	drawText(g, ""+delay+"ms"+(prevKeyCode==Integer.MIN_VALUE ? "" : ", "+prevKeyCode), 0, 0, 0, 66, 0, 1, null);
            }
        }
        catch (Exception exception)
        {
            // Exceptions from any state are collected rather than thrown, and lead to the error
            // screen below.
            errorLog += exception.toString();
        }

        if (errorLog.length() > 0)
        {
            // Sound errors gathered during this state are attached to the first real error.
            errorLog += '\n' + pendingLog;
            pendingLog = "";
            setState(STATE_20);
        }
    }

    /**
     * Copies the saved option bytes into vars[22] onward, or the defaults when the store has no
     * record yet. readRecord creates the store on first use, so the first run takes the default
     * branch. A record shorter than three bytes throws midway and keeps the values copied before
     * it.
     */
    public void loadOptions()
    {
        byte[] nameDataRecord = null;

        try
        {
            nameDataRecord = readRecord(Game.OPTIONS_RECORD);

            if (nameDataRecord != null)
            {
                for (int i = 0; i < defaultOptions.length; i++)
                {
                    vars[22 + i] = nameDataRecord[i];
                }
            }
            else
            {
                for (int i = 0; i < defaultOptions.length; i++)
                {
                    vars[22 + i] = defaultOptions[i];
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stores vars[22] to vars[24] as one byte each in the options record, the format loadOptions
     * reads back.
     */
    public void saveOptions()
    {
        byte[] optionValues = new byte[defaultOptions.length];
        for (int i = 0; i < optionValues.length; i++)
        {
            optionValues[i] = (byte)vars[22 + i];
        }

        writeRecord(Game.OPTIONS_RECORD, optionValues);
    }

    /**
     * Draws the game scene: sprites, the timer text at the top left, the score right-aligned at x
     * 127, a rising hint, the remaining rounds, the hit animation and, in STATE_11, the crosshair.
     */
    public void drawScreen(Graphics g)
    {
    	drawSprites(g);

        drawText(g, Game.timeText, 1, 0, 1, 5, 5, 4, null);
        drawText(g, "" + Game.score, 1, 0, 1, 127, 5, 8, null);

        if (hintText != null)
        {
            // The hint is centered and drawn at 60 - (hintTimer >> 1), so it starts at 61 and
            // rises one pixel every two frames, last drawn at 51.
            drawText(g, hintText, 0, 0, DEFAULT_SPACING, SCREEN_WIDTH >> 1, 60 - (hintTimer >> 1),
                1, null);

            hintTimer++;

            if (hintTimer >= HINT_TICKS)
            {
                hintTimer = -1;
                hintText = null;
            }
            else if (hintTimer == 0)
            {
                vibrate();
            }
        }
        // Image 75 of group 4 is the round icon. Icons are drawn right to left, so with 3 rounds
        // left they land at x 106, 112 and 118.
        int frameIndex = 75;
        for (int i = Game.shotsLeft - 1; i >= 0; i--)
        	drawFrame(4, frameIndex, g, SHOTS_X - i * 6, SHOTS_Y, 0, false);

        if (hitFrame >= 0)
        {
        	// The hit animation plays in the slot just left of the remaining rounds, offset by
        	// hitOffsets. hitFrame also picks the image frame, and the animation stops after
        	// the 7 table entries.
        	drawFrame(4, frameIndex, g, SHOTS_X + hitOffsets[0][hitFrame] - Game.shotsLeft * 6, SHOTS_Y + hitOffsets[1][hitFrame], hitFrame, false);

        	// One animation step per frame. For example, with 2 rounds left, step 3 was drawn at x
        	// 118 + 15 - 12 = 121 and y 153 - 22 = 131.
        	hitFrame++;
        	if (hitFrame >= hitOffsets[0].length) { hitFrame=-1; }
        }
	    // The crosshair image is centered on crosshairX, crosshairY.
	    if (state == STATE_11) drawFrame(4, 76, g, crosshairX - (imageSizes[76][0] >> 1), crosshairY - (imageSizes[76][1] >> 1), 0, false);

        // drawFrame leaves the clip on the last cell drawn, so the full-screen clip is restored
        // here.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

	/**
	 * Draws, moves and animates every entity in Game.placed in one pass. Each entity is an int
	 * array: [0] kind, [2] and [3] position in eighths of a pixel on its layer, [4] nonzero to
	 * face left, [5] and [6] speeds, [7] stage into frameData, [8] step within the stage, [9]
	 * cycles left, [10] a number label and [11] the label's countdown.
	 */
	private void drawSprites(Graphics g)
    {
        for (int i = 0; i < Game.placed.size(); i++)
        {
            int[] entity = (int[])Game.placed.elementAt(i);

            int index = entity[0];
            int frame = entity[7];
            int[] currentFrame = frameData[index][frame];
            int layer = currentFrame[1];
            int channel = entity[8];

            // A negative step hides the entity and also freezes its movement and animation, since
            // everything below is skipped.
            if (channel >= 0)
            {
                int on = currentFrame[3];
                // Image indexes below groupSizes[3] come from group 3; higher ones come from group
                // 4 at the same index.
                int imageIndex = on < ResourceIndex.groupSizes[3] ? 3 : 4;
                int imageFrame = currentFrame[11 + channel];

                // Subtraction binds tighter than >>, so the layer offset is removed before
                // converting to pixels: x 3000 on layer 0 with offset 2496 gives 504 >> 3 = 63. A
                // negative layer ignores scrolling.
                int x = 0 + (entity[2] - (layer >= 0 ? layerOffsets[layer] : 0) >> 3);
                int y = 0 + (entity[3] >> 3);

                int visibleWidth = imageSizes[on][0];
                int visibleHeight = imageSizes[on][1];

                boolean direction = entity[4] != 0;

                drawFrame(imageIndex, on, g, x, y, imageFrame, direction);

                // The label is centered 20 pixels above the sprite and rises one pixel per frame
                // as entity[11] counts down to -1.
                if (entity[11] >= 0) {
                        drawText(g, ""+entity[10], 1, 0, 0, x + (visibleWidth >> 1), y - 20 + (entity[11]--), 1, null);
                }

                // Only layered entities move. Facing left subtracts the x speed, so one speed
                // value serves both directions.
                if (layer >= 0)
                {
                    if (direction)
                    {
                        entity[2] -= entity[5];
                    }
                    else
                    {
                        entity[2] += entity[5];
                    }

                    entity[3] += entity[6];

                    // Entities leaving their layer are removed: fully left of 0, right of the
                    // layer width, fully above the top, or below 1408, which equals SCREEN_HEIGHT
                    // << 3.
                    if (entity[2] < -(visibleWidth << 3) || entity[2] > LAYER_WIDTHS[layer] << 3
                        || entity[3] < -(visibleHeight << 3) || entity[3] > 1408)
                    {
                        // Decrementing i keeps the loop from skipping the entity that moves into
                        // this slot.
                        Game.removeObject(i--);
                    }
                }

                // One animation step per frame. After currentFrame[0] steps the cycle wraps, and
                // one of entity[9]'s remaining cycles is used up.
                entity[8]++;

                if (entity[8] >= currentFrame[0])
                {
                    entity[8] = 0;

                    // A negative cycle count loops forever, and so does a count starting at 0
                    // after one cycle, since it goes to -1 without passing 0. When the count
                    // reaches 0, Game.handleAction may decline to advance; otherwise the entity
                    // moves to stage currentFrame[7], or is removed when that is -1.
                    if (entity[9] >= 0)
                    {
                        entity[9]--;

                        if (entity[9] == 0)
                        {
                            boolean next = true;
                            int effectGroup = currentFrame[10];

                            if (effectGroup >= 0)
                            {
                                next = Game.handleAction(entity, effectGroup);
                            }

                            if (next)
                            {
                                int nextFrame = currentFrame[7];

                                if (nextFrame == -1)
                                {
                                    Game.removeObject(i--);
                                }
                                else
                                {
                                    Game.setStage(entity, nextFrame, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws behind the screen elements according to drawMode; modes other than 1, 2 and 3 draw
     * nothing.
     */
    private void drawBackground(Graphics g)
    {
        if (drawMode == 1)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        else if (drawMode == 2)
        {
            // Group 1 image 0 fills the backdrop; image 1 is overlaid at (8, 2) only while group 9
            // is cached.
            drawImage(1, 0, g, 0, 0);
            if (resourceCache[9] != null)
            {
                drawImage(1, 1, g, 8, 2);
            }

            // On the main menu, sprites from Game.spawnTable[1] are spawned every 200 frames after
            // the first and animated behind the entries.
            if (state == STATE_3 && stateTicks >= 1)
            {
                // The first spawn comes at frame 200, then one every 200 frames.
                if (stateTicks % MENU_SPAWN_TICKS == 0)
                {
                    Game.spawnObject(Game.spawnTable[1]);
                }
                drawSprites(g);
            }
        }
        else if (drawMode == 3)
        {
            // The scene is only drawn in the game state; drawScreen covers both the sprites and
            // the HUD.
            if (state == STATE_11)
            {
                drawScreen(g);
                drawPlaceholder(g, 4);
            }
        }
    }

    /**
     * Draws one cached image with its top-left corner at (x, y), anchor 20 being Graphics.TOP |
     * Graphics.LEFT. A missing image draws nothing, but getImage records it in errorLog, which
     * leads to the error screen.
     */
    public static void drawImage(int group, int frame, Graphics g,
        int x, int y)
    {
        Image image = getImage(group, frame);
        if (image != null)
        {
            g.drawImage(image, x, y, 20);
        }
    }

    /**
     * Draws cell index of a vertical strip image whose cells are imageSizes[frame][1] tall. The
     * clip is set to one cell and the strip shifted up by index * height, so index 2 of 10-pixel
     * cells shows rows 20 to 29. Cells wholly off screen or with a negative index are skipped, and
     * mirroring uses drawRegion with transform 2, Sprite.TRANS_MIRROR. The clip is left on the
     * cell for the caller to reset.
     */
    public void drawFrame(int group, int frame, Graphics g,
        int x, int y, int index, boolean mirrorFrame)
    {
        Image image = getImage(group, frame);
        int width = imageSizes[frame][0];
        int height = imageSizes[frame][1];
        if (image != null && index >= 0 && (x + width > 0 && (x < SCREEN_WIDTH && (y + height > 0 && y < SCREEN_HEIGHT))))
        {
        	g.setClip(x, y, width, height);
            if (mirrorFrame)
            {
                g.drawRegion(image, 0, index * height, width, height,
                    2, x, y, 20);
            }
            else
            {
                g.drawImage(image, x, y
                    - index * height, 20);
            }
        }
    }

    /**
     * The frame loop requests a paint, waits for it with serviceRepaints, then yields until at
     * least 50 ms have passed since the previous wait ended. Frames therefore take 50 ms unless
     * painting itself is slower. Throwables from painting are dropped, and the loop ends when
     * gameThread becomes null.
     */
    public void run()
    {
        long nextTick = System.currentTimeMillis();
        while (gameThread != null)
        {
            repaintCount++;

            try
            {
                repaint();
                serviceRepaints();
            }
            catch (Throwable t)
            {
            }

            do
            {
                Thread.yield();
            }

            while (System.currentTimeMillis() < nextTick + 50L);

            nextTick = System.currentTimeMillis();
        }
    }

    /**
     * Only records the switch; callers return or break right after. The new state's setup runs
     * next frame, when stateTicks reaches 0, and prevTicks keeps how long the old state ran.
     */
    public void setState(int state)
    {
        prevState = this.state;
        this.state = state;
        prevTicks = stateTicks;
        stateTicks = -1;
        pendingLog = "";
    }

    /**
     * Maps the pressed key to one action. A later press replaces an earlier one, and the raw code
     * stays in keyCode for digit tests.
     */
    protected void keyPressed(int key)
    {
        int eventKey = 0;
        try{
        	// getGameAction can throw for key codes without a game action. Such keys keep ACTION_KEY.
        	eventKey = this.getGameAction(key);
        } catch (Exception ex) {}

        this.keyCode = key;
        this.keyAction = ACTION_KEY;
        // -1 and -4 are the soft key codes
        if (key == -1) {
        	// Soft key -1 means back and -4 means fire, with fire checked before the directions.
        	// Keys with no mapped action keep ACTION_KEY, which any-key elements and the key-code
        	// checks still see.
        	keyAction = ACTION_BACK;
        } else if (key == -4 || eventKey== Canvas.FIRE ) {
        	this.keyAction = ACTION_FIRE;
        } else if (eventKey==Canvas.LEFT ) {
        	this.keyAction = ACTION_LEFT;
        } else if (eventKey==Canvas.RIGHT ) {
        	this.keyAction = ACTION_RIGHT;
        } else if (eventKey==Canvas.UP ) {
        	this.keyAction = ACTION_UP;
        } else if (eventKey==Canvas.DOWN ) {
        	this.keyAction = ACTION_DOWN;
        }
    }

    /**
     * Moves the press into the released slots for paint to settle. A second release before the
     * next frame overwrites releasedAction with ACTION_NONE.
     */
    protected void keyReleased(int keyRel)
    {
        this.releasedAction = this.keyAction;
        this.keyAction = ACTION_NONE;
        this.releasedKeyCode = this.keyCode;
        this.keyCode = Integer.MIN_VALUE;
    }

    /**
     * Resets the per-frame layout state, then draws the background unless the screen's first
     * element is a background element that drawMenu handles itself, and then walks the elements.
     * An empty screen row, such as screen 10, draws only the background.
     */
    public void drawState(Graphics g)
    {
        cursorY = 0;
        areaWidth = SCREEN_WIDTH;
        areaHeight = SCREEN_HEIGHT;
        lastCmd = -1;
        pageSize = 0;
        pageCount = 1;
        inputActive = false;

        if (stateTicks == 0)
        {
            // A new state starts with an empty text cache, page -1 (no paging yet) and a fresh
            // blink phase.
            textCache = new Hashtable();
            pageIndex = -1;
            blinkCounter = 0;
        }

        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        offsetX = 0;
        offsetY = 0;

        int[][] screen = screens[state];
        if (screen.length == 0 || screen[0][0] != ELEMENT_BACKGROUND)
        {
            drawBackground(g);
        }

        if (screen.length > 0)  drawMenu(g, state);
    }

    /**
     * Interprets one screen's elements in order, stacking them down the area through cursorY. Menu
     * items keep their selection in selectedIndex[menuIndex], and ELEMENT_SCREEN recurses with
     * another screen's index. State changes from buttons, timers and any-key elements happen at
     * once and return, while an item's fire is applied after the whole screen is drawn.
     */
    private void drawMenu(Graphics g, int menuIndex)
    {
        int[][] screen = screens[menuIndex];

        int nextState = -1;
        int menuRows = 0;

        int selectedIndex = this.selectedIndex[menuIndex];
        int entryIndex = -1;

        int[] selectionMapping = new int[screen.length];
        int selectableCount = 0;
        // Selectable entries are scroll items (BIT_16384) that are not hidden and whose BIT_128 or
        // BIT_256 condition variable, if any, is nonzero. menuRows becomes the window height given
        // in component[5] of the last one.
        for (int i = 0; i < screen.length; i++)
        {
            int[] component = screen[i];
            if ((component[1] & BIT_16384) != 0)
            {
                if ((component[1] & (BIT_128 + BIT_256)) == 0 || vars[component[4]] != 0)
                {
                    if (component[0] != ELEMENT_HIDDEN)
                    {
                        selectionMapping[selectableCount++] = i;
                        menuRows = component[5];
                    }
                }
            }
        }

        // The selection moves to the first selectable entry when none is set, when it sits on a
        // plain item, or when isSelectable reports its entry switched off; with no selectable
        // entries that is element 0.
        if (selectedIndex == 0 || screen[selectedIndex][0] == ELEMENT_PLAIN_ITEM || isSelectable(screen[selectedIndex]))
        {
            selectedIndex = this.selectedIndex[menuIndex] = selectionMapping[0];
        }

        // Finds the selection's position among the selectable entries; entryIndex is the value
        // that up and down change.
        do
        {
            entryIndex++;
        }
        while (selectionMapping[entryIndex] != selectedIndex && entryIndex < screen.length);
        int lastEntry = selectableCount - 1;

        // window of scrollable entries around the selection
        int firstEntry = Math.max(entryIndex - (menuRows - 1 >> 1), 0);
        int lastEntryIndex = firstEntry + menuRows - 1;

        // The window holds menuRows entries centered on the selection and is pulled back at the
        // end. With 4 rows, 6 entries and the selection at 5, it first spans 4 to 7, overshoots
        // the last entry by 2, and becomes 2 to 5.
        int remainingSlots = lastEntryIndex - lastEntry;
        if (remainingSlots > 0)
        {
            firstEntry = Math.max(firstEntry - remainingSlots, 0);
            lastEntryIndex -= remainingSlots;
        }

        for (int element = 0; element < screen.length; element++)
        {
            int[] component = screen[element];

            int componentType = component[0];
            int componentFlags = component[1];

            switch (componentType)
            {
                case ELEMENT_BACKGROUND:
                {
                    // Later elements draw on top of the background chosen here.
                    drawMode = component[2];

                    drawBackground(g);
                }
                break;
                case ELEMENT_PICTURE:
                {
                    /* display a picture */
                    boolean isCentered = (componentFlags & BIT_4096) != 0;
                    // BIT_16 reads the image index (or, in cell mode, the cell) from vars;
                    // BIT_131072 reads the group from vars; BIT_256 draws only while
                    // vars[component[4]] is nonzero.
                    boolean isIndexFrame = (componentFlags & BIT_16) != 0;
                    boolean isIndexResource = (componentFlags & BIT_131072) != 0;
                    boolean isFrameDrawing = (componentFlags & BIT_256) == 0 || vars[component[4]] != 0;
                    if (isFrameDrawing)
                    {
                        int resourceGroup = component[2];
                        int resourceIndex = component[3];
                        if (isIndexFrame && !isCentered)
                        {
                            resourceIndex = vars[resourceIndex];
                        }

                        if (isIndexResource)
                        {
                            resourceGroup = vars[resourceGroup];
                        }

                        // sheetWidth keeps the full sheet width while width and height may
                        // shrink to one cell.
                        int width = getImageWidth(resourceGroup, resourceIndex);
                        // In cell mode (BIT_4096) width and height come from component[4] and [5],
                        // and the cell number from component[6].
                        int height = getImageHeight(resourceGroup, resourceIndex);
                        int sheetWidth = width;
                        if (isCentered)
                        {
                            width = component[4];
                            height = component[5];
                        }

                        // Centered by default, with BIT_1 aligning left and BIT_2 right. The shift
                        // halves the whole difference because - binds tighter than >>.
                        int posX = areaWidth - width >> 1;
                        int offset = 0;
                        if ((componentFlags & BIT_1) != 0)
                        {
                            posX = 0;
                        }
                        else if ((componentFlags & BIT_2) != 0)
                        {
                            posX = areaWidth - width;
                        }

                        // BIT_4 moves cursorY to center the picture vertically in the area;
                        // BIT_65536 instead draws it at the area's bottom without moving the
                        // cursor.
                        if ((componentFlags & BIT_4) != 0)
                        {
                            cursorY = areaHeight - height >> 1;
                        }
                        else if ((componentFlags & BIT_65536) != 0)
                        {
                            offset = areaHeight - cursorY - height;
                        }

                        if (isCentered)
                        {
                            int itemIndex = component[6];
                            if (isIndexFrame)
                            {
                                itemIndex = vars[itemIndex];
                            }

                            // Cells are numbered row by row across the sheet. With a 60-pixel
                            // sheet, 20-by-15 cells and cell 4, the offset is x 80 % 60 = 20 and y
                            // (80 / 60) * 15 = 15, and the sheet is drawn shifted by that inside a
                            // cell-sized clip.
                            int spriteTileX = itemIndex * width % sheetWidth;
                            int spriteTileY = itemIndex * width / sheetWidth;
                            spriteTileY *= height;
                            g.setClip(posX, cursorY, width, height);
                            drawImage(resourceGroup, resourceIndex, g, posX - spriteTileX, cursorY - spriteTileY);
                            g.setClip(-offsetX, -offsetY, SCREEN_WIDTH, SCREEN_HEIGHT);
                        }
                        else
                        {
                            drawImage(resourceGroup, resourceIndex, g, posX, cursorY + offset);
                        }

                        // BIT_8 overlays the picture without advancing the cursor; otherwise the
                        // next element starts 2 pixels below it.
                        if ((componentFlags & BIT_8) == 0)
                        {
                            cursorY += height + 2;
                        }
                    }
                }
                break;
                case ELEMENT_TEXT:
                {
                    /* display text */
                    int stringIndex = component[2];
                    String string = null;
                    boolean isIndexText = (componentFlags & BIT_16) != 0;
                    if (isIndexText)
                    {
                        stringIndex = vars[stringIndex];
                    }

                    // BIT_32768 takes the text from texts; otherwise it comes from the language's
                    // string table.
                    string = (componentFlags & BIT_32768) != 0 ? texts[stringIndex] : getString(stringIndex);

                    int fontGroup = 0;
                    int fontIndex = 0 ;
                    // BIT_64 selects font 1 with 14-pixel lines instead of font 0 with 10.
                    if ((componentFlags & BIT_64) != 0)
                    {
                        fontGroup = SLOT_ONE;
                    }

                    // BIT_8192 replaces the first '#' with vars[component[4]]; with a value of
                    // 120, "Score #" becomes "Score 120". Any later '#' stays as it is.
                    if ((componentFlags & BIT_8192) != 0)
                    {
                        int constValueIndex = component[4];
                        int numberMatch = vars[constValueIndex];

                        int constMatch = string.indexOf('#');

                        if (constMatch >= 0)
                        {
                            string = string.substring(0, constMatch) + String.valueOf(numberMatch)
                                   + string.substring(constMatch + SLOT_ONE);
                        }
                    }

                    // BIT_2048 pages the text, with component[3] lines per page.
                    boolean fixedHeightFlag = (componentFlags & BIT_2048) != 0;

                    int blockWidth = areaWidth;
                    int blockHeight = 0;

                    int charHeight = fontGroup == 0 ? SMALL_FONT_HEIGHT : LARGE_FONT_HEIGHT;

                    // blinking text is blanked for half of the blink period
                    if ((componentFlags & BIT_262144) != 0)
                    {
                        // Blanked during the second half of each blink period.
                        if (blinkCounter >= 10)
                        {
                            string = " ";
                        }
                    }
                    int[] widthTable = null;
                    String cacheKey = string;
                    // The key is the final string after number substitution and blinking, so each
                    // shown value and the blank phase get their own entry.
                    Vector lines = (Vector)textCache.get(cacheKey);
                    if (lines == null)
                    {
                        lines = new Vector();

                        // Splits the string into lines that fit blockWidth: a line ends at the
                        // first newline, otherwise after the last space or dash that fits,
                        // otherwise at the first character that does not fit.
                        do
                        {
                            String newString = null;
                            int skipCount = 0;
                            int cutIndex;

                            if (string.charAt(INDEX_ZERO) != '\n')
                            {
                                widthTable = layoutText(string, fontGroup, DEFAULT_SPACING,
                                    blockWidth);

                                int len = string.length();
                                int lastCharIndex = widthTable[len + 1];
                                int newLineIndex = string.indexOf('\n');

                                // layoutText stores in widthTable[len + 1] the index of the first
                                // character that overflowed, or len when all fit.
                                if (lastCharIndex < len)
                                {
                                    cutIndex = -1;
                                    if (newLineIndex < 0 || newLineIndex >= lastCharIndex)
                                    {
                                        // break after the last space or dash that fits
                                        for (int i = lastCharIndex; i > 0; i--)
                                        {
                                            // Scans back from the overflow point. A space is
                                            // dropped from both lines, while a dash stays at the
                                            // end of the first. For "ab cd" overflowing at 'd',
                                            // the space at 2 gives cut 2 and skip 1, so the lines
                                            // are "ab" and "cd"; for "ab-cd" the cut is 3 and the
                                            // first line is "ab-".
                                            char nextChar = string.charAt(i);
                                            if (nextChar == ' ' || nextChar == '-')
                                            {
                                                skipCount = nextChar == ' ' ? 1 : 0;
                                                cutIndex = i - skipCount + 1;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        cutIndex = newLineIndex;
                                        skipCount = 1;
                                    }

                                    // Without a break point, the word is split at the overflow.
                                    if (cutIndex == -1)
                                    {
                                        cutIndex = lastCharIndex;
                                    }
                                }
                                else
                                {
                                    cutIndex = len;
                                    if (newLineIndex >= 0)
                                    {
                                        cutIndex = newLineIndex;
                                        skipCount = 1;
                                    }
                                }

                                newString = string.substring(0, cutIndex);
                            }
                            else
                            {
                                // A leading newline becomes a one-space line, so blank lines
                                // survive wrapping.
                                newString = " ";
                                cutIndex = 1;
                            }
                            // '~' is turned into a space only after the line breaks are chosen, so
                            // it keeps words together.
                            newString = newString.replace('~', ' ');

                            // In paged mode, an empty line is dropped when it would open a page.
                            if (!fixedHeightFlag || (newString.length() > 0 || lines.size() % component[3] != 0))
                            {
                                lines.addElement(newString);
                                blockHeight += charHeight + SLOT_ONE;
                            }

                            string = string.substring(cutIndex + skipCount);

                        }
                        while (string.length() > 0);

                        textCache.put(cacheKey, lines);
                    }

                    int anchorBits = 1;
                    // The default anchor is centered at half the area width plus one; BIT_1
                    // anchors left at 0 and BIT_2 right at the area's last column.
                    int anchorX = (areaWidth >> 1) + 1;
                    if ((componentFlags & BIT_1) != 0)
                    {
                        anchorBits = 4;
                        anchorX = 0;
                    }
                    else if ((componentFlags & BIT_2) != 0)
                    {
                        anchorBits = 8;
                        anchorX = areaWidth - SLOT_ONE;
                    }

                    int n = 0;
                    int k0 = lines.size();

                    if (fixedHeightFlag)
                    {
                        if (pageIndex < INDEX_ZERO)
                        {
                            pageIndex = INDEX_ZERO;
                        }

                        pageSize = component[3];

                        n = pageIndex * pageSize;
                        k0 = Math.min(n + pageSize, lines.size());

                        pageCount = (lines.size() + (pageSize - SLOT_ONE)) / pageSize;
                    }

                    int r = 0;
                    // BIT_4 centers the lines inside component[3] line slots by adding half the
                    // unused height before and after. For example, 3 lines in 7 slots of the
                    // 10-pixel font give (4 * 11) >> 1 = 22 pixels on each side.
                    if ((componentFlags & BIT_4) != 0 && !fixedHeightFlag)
                    {
                        r = (component[3] - lines.size()) * (charHeight + SLOT_ONE) >> 1;
                        cursorY += r;
                    }

                    for (int k = n; k < k0; k++)
                    {
                        drawText(g, (String)lines.elementAt(k), fontGroup, fontIndex, DEFAULT_SPACING, anchorX, cursorY, anchorBits,
                            null);

                        // BIT_8 overlays; otherwise each line advances by the font height plus 1.
                        if ((componentFlags & BIT_8) == 0)
                        {
                            cursorY += (charHeight + SLOT_ONE);
                        }
                    }

                    cursorY += r;
                }
                break;
                case ELEMENT_ITEM:
                case ELEMENT_PLAIN_ITEM:
                case ELEMENT_SWITCH:
                {
                    // BIT_128 and BIT_256 both hide the item while vars[component[4]] is 0. Scroll
                    // items outside the window are skipped as well and take no space.
                    boolean isHidden = (componentFlags & BIT_128) != 0 && vars[component[4]] == 0;
                    boolean isScrollItem = (componentFlags & BIT_16384) != 0;
                    boolean isMenuCompatible = (componentFlags & BIT_256) == 0 || vars[component[4]] != 0;

                    if (!isMenuCompatible || isHidden || isScrollItem && (element < selectionMapping[firstEntry]
                            || element > selectionMapping[lastEntryIndex]))
                    {
                        break;
                    }

                    // The group 2 image that sizes the item: 0 for items, 1 for plain items and 5,
                    // the check box, for switches.
                    int iconIndex = 0;
                    if (componentType == ELEMENT_PLAIN_ITEM)
                    {
                        iconIndex = SLOT_ONE;
                    }
                    else if (componentType == ELEMENT_SWITCH)
                    {
                        iconIndex = 5;
                    }

                    if (element == selectedIndex)
                    {
                        if (componentType != ELEMENT_SWITCH)
                        {
                            // Fire on the press's first frame picks the target, read through vars
                            // when BIT_32 is set; it is applied after the screen is drawn.
                            if (action == ACTION_FIRE && actionTicks <= 0)
                            {
                                nextState = component[3];

                                if ((componentFlags & BIT_32) != 0)
                                {
                                    nextState = vars[nextState];
                                }
                            }
                        }

                        if (isScrollItem)
                        {
                            // The arrows show whether entries exist above or below the selected
                            // one.
                            drawArrows(g, element > selectionMapping[0],
                                element < selectionMapping[selectableCount - 1]);
                        }
                    }

                    // BIT_1 puts the item at the left edge; otherwise it is centered on the icon
                    // width. itemOffsetX shifts every item.
                    int px = (componentFlags & BIT_1) != 0 ? 0 : areaWidth - getImageWidth(2, iconIndex) >> 1;

                    px += itemOffsetX;

                    if (componentType == ELEMENT_SWITCH)
                    {
                        drawImage(2, iconIndex, g, px, cursorY);
                    }

                    boolean isSelection = element == selectedIndex;

                    int stringIndex = component[2];
                    if ((componentFlags & BIT_16) != 0)
                    {
                        stringIndex = vars[stringIndex];
                    }

                    String string = (componentFlags & BIT_32768) != 0 ? texts[stringIndex]
                        : getString(stringIndex);

                    int[] widthTable = layoutText(string, isSelection ? 0 : 0, DEFAULT_SPACING, Integer.MAX_VALUE);
                    int w = widthTable[string.length()];

                    // switches keep their text right of the check box
                    int textX = componentType == ELEMENT_SWITCH ? px + (6 + getImageWidth(2, 5))
                            : px + (getImageWidth(2, iconIndex) - w >> 1);

                    // Centers a 10-pixel text line on the icon: an icon 14 pixels high gives 2 + 2
                    // = 4.
                    int py = getImageHeight(2, iconIndex);

	                py= 2 + (py-10>>1);

                    // The selected item is drawn with font version 1, the second glyph set in the
                    // font sheet.
                    drawText(g, string, isSelection ? 0 : 0, isSelection ? 1 : 0, DEFAULT_SPACING, textX - 1,
                        cursorY + py, 4, widthTable);

                    if (componentType == ELEMENT_SWITCH)
                    {
                        int varIndex = component[3];

                        // Fire flips the switch's variable between 0 and 1 on the first frame of
                        // the press, and image 6 marks it as set.
                        if (action == ACTION_FIRE && actionTicks <= 0 && element == selectedIndex)
                        {
                            vars[varIndex] = 1 - vars[varIndex];
                        }

                        boolean filterState = vars[varIndex] != 0;
                        if (filterState)
                        {
                            drawImage(2, 6, g, px + 0, cursorY );
                        }
                    }

                    if (componentType == ELEMENT_ITEM || componentType == ELEMENT_SWITCH)
                    {
                        // Only the first item or switch of the pass draws the confirm label,
                        // string 14 for switches and 13 otherwise. It is right-aligned at x 130
                        // minus the area offset and nudged a pixel while fire is held.
                        if (lastCmd < INDEX_ZERO)
                        {
                            int x = 75 - offsetX;
                            int y = areaHeight - 0 - LINE_HEIGHT;

                            if (action == ACTION_FIRE)
                            {
                                x += 1;
                                y += 1;
                            }

                            drawText(g , getString(componentType == ELEMENT_SWITCH ? 14 : 13), 0, 0, DEFAULT_SPACING, x+55, y + 0, 8, null);
                        }
                    }

                    // Every visible item takes 12 pixels.
                    cursorY += LINE_HEIGHT;

                    lastCmd = componentType;
                }
                break;

                case ELEMENT_INPUT:
                {
                    /* text input field */
                    int charCount = component[2] & 255;
                    // component[2] packs the maximum length in its low byte and the minimum in the
                    // next: 0x0308 allows 8 characters and requires 3.
                    int minChars = component[2] >>> 8 & 255;

                    // charWidth is the width of "W", so the box fits charCount of the widest
                    // letters plus margins.
                    int fieldWidth = charCount * charWidth + 5;
                    int fieldHeight = 15;
                    int ofsX = (areaWidth - fieldWidth) >> 1;

                    inputActive = true;

                    // The option bits sit in the flags' top byte. Digit-only input needs that byte
                    // to equal exactly 0x01, while the other tests read single bits. With flags
                    // 0x17000000, digit input is off; wrapping to the digit (BIT_16M), full key-1
                    // punctuation (BIT_64M) and starting in upper case (BIT_256M) are on; # case
                    // switching (BIT_128M) is off.
                    boolean digitInput = (componentFlags & BIT_NEG_16M) == BIT_16M;
                    boolean isCyclic = (componentFlags & BIT_16M) != 0;
                    boolean toggleFlag = (componentFlags & BIT_64M) != 0;
                    boolean showHelp = (componentFlags & BIT_256M) != 0;
                    boolean cycleLetters = (componentFlags & BIT_128M) != 0;

                    // On the state's first frame the caret goes to the end of the prefilled text
                    // and nothing is pending.
                    if (stateTicks == 0)
                    {
                        inputCaret = inputText.length();
                        lastDigit = -1;
                        caretTimer = -1;
                        upperCase = showHelp && inputCaret == 0;
                        inputMaxLen = minChars;
                    }

                    // Three outlines: the field edge in COLOR_DARK, with COLOR_MID lines one pixel
                    // outside and one pixel inside it.
                    g.setColor(COLOR_DARK);
                    g.drawRect(ofsX, cursorY, fieldWidth, fieldHeight);

                    g.setColor(COLOR_MID);
                    g.drawRect(ofsX - 1, cursorY - 1, fieldWidth + 2, fieldHeight + 2);
                    g.drawRect(ofsX + 1, cursorY + 1, fieldWidth - 2,
                        fieldHeight - 2);

                    if (actionTicks == 0)
                    {
                        if (prevKeyCode >= KEY_NUM0 && prevKeyCode <= KEY_NUM9)
                        {
                            // KEY_NUM0 to KEY_NUM9 equal the character codes '0' to '9', so the
                            // key code is inserted as the character. caretTimer 1 commits it on
                            // this frame's countdown.
                            if (digitInput)
                            {
                                if (inputText.length() < charCount)
                                {
                                    inputText = inputText.substring(0, inputCaret)
                                    + new String(new char[] { (char)prevKeyCode })  + inputText.substring(inputCaret);
                                    caretTimer = SLOT_ONE;
                                }
                            }
                            else
                            {
                                // Each keyLetters string starts with its digit, so letter input
                                // begins at index 1; upper case converts the whole string.
                                String keyString = keyLetters[prevKeyCode - KEY_NUM0];

                                if (upperCase)
                                {
                                    keyString = keyString.toUpperCase();
                                }

                                if (prevKeyCode == lastDigit)
                                {
                                    // same key again: cycle the letter under the caret
                                    lastDigit = prevKeyCode;
                                    // Another press of the pending key cycles the letter under the
                                    // caret. On key 2 this gives 'a', 'b', 'c', then '2' when
                                    // wrapping is set (BIT_16M) or 'a' otherwise. Key 1 wraps
                                    // after index 1, a space, unless BIT_64M is set.
                                    charIndex += (SLOT_ONE);

                                    if (charIndex == keyString.length() || (prevKeyCode == KEY_NUM1
                                        && (!toggleFlag && charIndex > SLOT_ONE)))
                                    {
                                        charIndex = isCyclic ? 0 : (SLOT_ONE);
                                    }

                                    char[] inputChars = inputText.toCharArray();
                                    inputChars[inputCaret] = keyString.charAt(charIndex);
                                    inputText = new String(inputChars);

                                    // 20 frames, about one second, before the letter is committed.
                                    caretTimer = 20;
                                }
                                else
                                {
                                    // A different key commits any pending letter and, if there is
                                    // room, inserts its own first letter at the caret.
                                    commitInput();

                                    lastDigit = -1;
                                    if (inputText.length() < charCount)
                                    {
                                        charIndex = (SLOT_ONE);
                                        inputText = inputText.substring(0, inputCaret)
                                            + keyString.substring((SLOT_ONE), (SLOT_ONE) + (SLOT_ONE))
                                            + inputText.substring(inputCaret);

                                        caretTimer = 20;
                                        lastDigit = prevKeyCode;
                                    }
                                }
                            }

                            // The digit is consumed so later elements in this pass do not react to
                            // it.
                            action = ACTION_NONE;
                            prevKeyCode = Integer.MIN_VALUE;
                        }
                        else if (prevKeyCode == KEY_POUND && showHelp && cycleLetters)
                        {
                            upperCase = !upperCase;
                        }

                        // Moving the caret first commits a pending letter so that it is kept.
                        if (action == ACTION_LEFT || action == ACTION_RIGHT)
                        {
                            commitInput();
                        }

                        if ((action == ACTION_LEFT) && inputCaret > INDEX_ZERO)
                        {
                            inputCaret--;
                        }
                        else if (action == ACTION_RIGHT && inputCaret < charCount && inputCaret < inputText.length())
                        {
                            inputCaret++;
                        }
                    }

                    // The pending letter is committed when the countdown reaches 0; after that the
                    // timer keeps falling below -1 until another letter is typed.
                    caretTimer--;
                    if (caretTimer == INDEX_ZERO)
                    {
                        commitInput();
                    }

                    drawText(g, inputText, 0, 0, 0, ofsX + 3, cursorY + 4, 4, null);

                    // With nothing pending, the caret shows on frames whose stateTicks & 3 is 2 or
                    // 3, at the width of the text before it.
                    if (caretTimer < 0 && (stateTicks & 3) >= 2)
                    {
                        g.setColor(COLOR_MID);

                        int caretX = (inputCaret > 0 ? textWidth(inputText.substring(0, inputCaret), 0, 0) : 0) + (ofsX + 2);
                        g.drawLine(caretX, cursorY + 3, caretX, cursorY + fieldHeight - 3);
                    }

                    if (upperCase)
                    {
                        // The up arrow marks upper-case mode.
                        drawArrows(g, true, false);
                    }

                    cursorY += fieldHeight + 0;
                }
                break;
                case ELEMENT_RIGHT_BUTTON:
                {
                    // BIT_128 with vars[component[4]] at 0 removes the button entirely, both its
                    // label and its press.
                    if ((componentFlags & BIT_128) != 0 && vars[component[4]] == 0)
                    {
                        break;
                    }

                    // Without paged text pageIndex stays -1, which counts as the last page. An
                    // input field shorter than inputMaxLen blocks the button.
                    boolean isLastPage = pageIndex < 0 || pageIndex == pageCount - 1;
                    boolean isInputIncomplete = inputActive && inputText.length() < inputMaxLen;

                    if ((componentFlags & BIT_256) == 0 || vars[component[4]] != 0)
                    {
                        if ((componentFlags & BIT_512) == 0 || vars[component[5]] != 0)
                        {
                            if (!isInputIncomplete)
                            {
                                // The label is right-aligned at x 130 minus the area offset, one
                                // pixel lower and further right while fire is held.
                                int x = 75 - offsetX;
                                int y = areaHeight - 0 - LINE_HEIGHT;

                                if (action == ACTION_FIRE)
                                {
                                    x += 1;
                                    y += 1;
                                }

                                int stringIndex = component[2];
                                boolean isIndexText = (componentFlags & BIT_16) != 0;
                                if (isIndexText)
                                {
                                    stringIndex = vars[stringIndex];
                                }

                                if (!isLastPage)
                                {
                                    // Before the last page the label becomes string 9, and fire
                                    // turns the page instead of leaving.
                                    stringIndex = 9;
                                }

                                drawText(g, getString(stringIndex), 0, 0,
                                    DEFAULT_SPACING, x + 55, y + 0, 8, null);
                            }
                        }
                    }

                    // The press is handled even when BIT_256 or BIT_512 hide the label.
                    if (action == ACTION_FIRE && actionTicks <= 0 && !isInputIncomplete)
                    {
                        if (isLastPage)
                        {
                            int nextStateIndex = component[3];
                            boolean isIndexState = (componentFlags & BIT_32) != 0;

                            if (isIndexState)
                            {
                                nextStateIndex = vars[nextStateIndex];
                            }

                            setState(nextStateIndex);
                            return;
                        }
                        else
                        {
                            pageIndex++;
                        }
                    }
                }
                break;
                case ELEMENT_LEFT_BUTTON:
                {
                    if ((componentFlags & BIT_128) != 0 && vars[component[4]] == 0)
                    {
                        break;
                    }

                    // The label shows when its conditions hold, when a previous page exists, or
                    // when the input has a character before the caret to delete. String 19 is used
                    // for deleting and 10 for paging back.
                    boolean isFirstPage = pageIndex <= 0 || pageCount == SLOT_ONE;
                    boolean isRemoval = inputActive && inputText.length() > 0 && inputCaret > 0;
                    if (((componentFlags & BIT_256) == 0 || vars[component[4]] != 0)
                        && ((componentFlags & BIT_512) == 0 || vars[component[5]] != 0)
                        || !isFirstPage || isRemoval)
                    {
                        int x = 0 - offsetX;
                        int y = areaHeight - 0 - LINE_HEIGHT;

                        if (action == ACTION_BACK)
                        {
                            x += 1;
                            y += 1;
                        }

                        int stringIndex = component[2];
                        boolean isIndexText = (componentFlags & BIT_16) != 0;
                        if (isIndexText)
                        {
                            stringIndex = vars[stringIndex];
                        }

                        if (isRemoval)
                        {
                            stringIndex = 19;
                        }
                        else if (!isFirstPage)
                        {
                            stringIndex = 10;
                        }

                        drawText(g, getString(stringIndex), 0, 0, DEFAULT_SPACING, x + 2, y + 0, 4, null);
                    }

                    // Back, on the first frame of the press, deletes the character before the
                    // caret if there is one, otherwise goes back a page if there is one, and
                    // otherwise leaves to the target state.
                    if (action == ACTION_BACK && actionTicks <= 0)
                    {
                        if (isFirstPage && !isRemoval)
                        {
                            int nextStateIndex = component[3];
                            boolean isIndexState = (componentFlags & BIT_32) != 0;

                            if (isIndexState)
                            {
                                nextStateIndex = vars[nextStateIndex];
                            }

                            setState(nextStateIndex);
                            return;
                        }
                        else if (isRemoval)
                        {
                            // A pending letter is committed first, so the letter just typed is the
                            // one deleted: "ab" with 'b' pending at caret 1 becomes "a" with the
                            // caret at 1.
                            if (caretTimer > 0)
                            {
                                commitInput();
                            }

                            inputText = inputText.substring(0, inputCaret - 1) + inputText.substring(inputCaret);
                            inputCaret--;
                        }
                        else
                        {
                            pageIndex--;
                        }
                    }
                }
                break;
                case ELEMENT_ARROWS:
                {
                    // Arrow flags are literal values or, with BIT_256, read from the vars they
                    // index.
                    boolean upArrow = component[2] != 0;
                    boolean downArrow = component[3] != 0;
                    if ((componentFlags & BIT_256) != 0)
                    {
                        upArrow = vars[component[2]] != 0;
                        downArrow = vars[component[3]] != 0;
                    }

                    drawArrows(g, upArrow, downArrow);
                }
                break;
                case ELEMENT_AREA:
                {
                    // Moves the drawing origin by the given amount, relative to any earlier area,
                    // and narrows the area used for centering and alignment. BIT_1024 reads all
                    // four values from vars, and a width or height of 0 keeps the current one.
                    int translateX = component[2];
                    int translateY = component[3];
                    int width = component[4];
                    int height = component[5];

                    if ((componentFlags & BIT_1024) != 0)
                    {
                        translateX = vars[translateX];
                        translateY = vars[translateY];
                        width = vars[width];
                        height = vars[height];
                    }

                    if (translateX != 0 || translateY != 0)
                    {
                        g.translate(translateX, translateY);
                        // offsetX and offsetY remember the total translation, so later clip resets
                        // can cover the whole screen.
                        offsetX = g.getTranslateX();
                        offsetY = g.getTranslateY();
                    }

                    if (width > INDEX_ZERO)
                    {
                        areaWidth = width;
                    }

                    if (height > INDEX_ZERO)
                    {
                        areaHeight = height;
                    }

                    g.setClip(-g.getTranslateX(), -g.getTranslateY(), SCREEN_WIDTH, SCREEN_HEIGHT);
                }
                break;
                case ELEMENT_FRAME:
                {
                    int x = component[2];
                    int y = component[3];
                    int width = component[4];
                    int height = component[5];

                    // A double rounded outline: an inner COLOR_MID line inset by one pixel inside
                    // an outer COLOR_DARK line.
                    g.setColor(COLOR_MID);
                    g.drawRoundRect(x + SLOT_ONE, y + SLOT_ONE, width - 3, height - 3, 6, 6);

                    g.setColor(COLOR_DARK);
                    g.drawRoundRect(x, y, width - SLOT_ONE,
                        height - SLOT_ONE, 8, 8);
                }
                break;
                case ELEMENT_SCREEN:
                {
                    // Embeds another screen's elements at the current cursor and area. It is
                    // skipped while the variable named for BIT_256 (component[3]) or BIT_512
                    // (component[4]) is 0, and BIT_16 reads the screen index from vars.
                    if (((componentFlags & BIT_256) != 0 && vars[component[3]] == 0)
                        || ((componentFlags & BIT_512) != 0 && vars[component[4]] == 0))
                    {
                        break;
                    }

                    int stateTarget = component[2];
                    boolean isIndexState = (componentFlags & BIT_16) != 0;
                    if (isIndexState)
                    {
                        stateTarget = vars[stateTarget];
                    }

                    drawMenu(g, stateTarget);
                }
                break;
                case ELEMENT_TIMER:
                {
                    // Leaves after component[2] frames; at the run loop's 50 ms pace, 40 frames
                    // take about two seconds.
                    if (stateTicks >= component[2])
                    {
                        int nextStateIndex = component[3];
                        boolean isIndexState = (componentFlags & BIT_32) != 0;
                        if (isIndexState)
                        {
                            nextStateIndex = vars[nextStateIndex];
                        }
                        setState(nextStateIndex);
                        return;
                    }
                }
                break;
                case ELEMENT_ANY_KEY:
                {
                    // Any key, including one tapped between two frames, leaves on the first frame
                    // of its press.
                    if (action != ACTION_NONE && actionTicks <= 0)
                    {
                        int nextStateIndex = component[2];
                        boolean isIndexState = (componentFlags & BIT_32) != 0;
                        if (isIndexState)
                        {
                            nextStateIndex = vars[nextStateIndex];
                        }

                        setState(nextStateIndex);
                        return;
                    }
                }
                break;
                case ELEMENT_SPACE:
                {
                    // Adds a fixed vertical gap.
                    cursorY += component[2];
                }
                break;
			default:
				break;
            }
        }

        // Nested screens advance the counter too, so the phase moves once per drawMenu call.
        blinkCounter++;
        if (blinkCounter >= 20)
        {
            blinkCounter = 0;
        }

        // An item's fire takes effect only after the whole screen has drawn.
        if (nextState >= 0)
        {
            setState(nextState);
            return;
        }

        // Up and down move the selection only when the last element drawn was an item, once per
        // press, and stop at the first and last entries without wrapping.
        switch (lastCmd)
        {
            case ELEMENT_ITEM:
            case ELEMENT_PLAIN_ITEM:
            case ELEMENT_SWITCH:
            {
                if (actionTicks <= 0)
                {
                    if (action == ACTION_UP && entryIndex > INDEX_ZERO)
                    {
                        this.selectedIndex[menuIndex] = selectionMapping[--entryIndex];
                        return;
                    }
                    else if (action == ACTION_DOWN && entryIndex < lastEntry)
                    {
                        this.selectedIndex[menuIndex] = selectionMapping[++entryIndex];
                        return;
                    }
                }
            }
            break;
        }
    }

    /**
     * True when the component has a BIT_128 or BIT_256 condition (0x180), its variable is 0 and it
     * is not hidden, that is, when the entry is currently switched off; drawMenu then moves the
     * selection elsewhere.
     */
    private boolean isSelectable(int[] component) {

		return (component[1] & 0x180) != 0 && vars[component[4]] == 0
				&& component[0] != ELEMENT_HIDDEN;
	}

    /**
     * Measures a string in a font. Entry i is the x offset of character i, entry length is the
     * total width without the trailing spacing, and entry length + 1 is the index of the first
     * character whose right edge passes maxWidth, or the length if none does. With widths of 5 and
     * spacing 1, "abc" gives offsets 0, 6 and 12 and width 17. Character codes must be below 256
     * to index the width table.
     */
    private int[] layoutText(String string, int fontGroup, int letterSpacing, int maxWidth)
    {
        int[] widthTable = new int[string.length() + 2];
        widthTable[widthTable.length - 1] = string.length();
        Object[] fontDefinition = getSpriteData(fontGroup);

        // Any spacing below -100 means the font's default from its dimension bytes; callers pass
        // DEFAULT_SPACING for it.
        if (letterSpacing < -100)
        {
            // Byte 1 of the font's dimension bytes is its default spacing.
            letterSpacing = ((byte[])fontDefinition[1])[1];
        }

        int currentWidth = 0;
        byte[] charWidthTable = (byte[])fontDefinition[2];
        for (int i = 0; i < string.length(); i++)
        {
            byte nextWidth = charWidthTable[string.charAt(i)];

            widthTable[i] = currentWidth;
            currentWidth += nextWidth + letterSpacing;

            if (currentWidth > maxWidth)
            {
                widthTable[widthTable.length - 1] = i;
                break;
            }
        }

        // When the scan stops early, the width covers the characters up to and including the
        // overflowing one.
        widthTable[widthTable.length - 2] = currentWidth - letterSpacing;
        return widthTable;
    }

    /**
     * Total width with no limit, read from entry length of the layout table.
     */
    private int textWidth(String string, int fontGroup, int letterSpacing)
    {
        return layoutText(string, fontGroup, letterSpacing, Integer.MAX_VALUE)[string.length()];
    }

    /**
     * Draws a string glyph by glyph from the font sheet: each character is clipped to its width
     * and the glyph height, and the sheet is drawn so that glyph's x and y position lands there.
     * Anchor 1 centers on x, 8 right-aligns and any other value left-aligns. A width table from
     * the caller saves a second layout pass.
     */
    private void drawText(Graphics g, String string, int fontGroup, int fontVersion, int letterSpacing,
        int componentTranslationX, int componentTranslationY, int bitmaskModifiers, int[] widthTable)
    {
        if (string == null || string.length() == 0)
        {
            return;
        }

        if (widthTable == null)
        {
            widthTable = layoutText(string, fontGroup, letterSpacing, Integer.MAX_VALUE);
        }

        Object[] fontDefinition = getSpriteData(fontGroup);
        byte[] charWidthTable = (byte[])fontDefinition[2];
        int[] horizontalMap = (int[])fontDefinition[3];
        int[] verticalMap = (int[])fontDefinition[4];

        byte[] dimensions = (byte[])fontDefinition[1];
        Image fontImage = (Image)fontDefinition[INDEX_ZERO];

        // fontVersion selects a copy of the glyph set placed dims[0] * dims[3] pixels further down
        // the sheet.
        int versionOffset = fontVersion * (dimensions[INDEX_ZERO] * dimensions[3]);
        int widthPart = widthTable[string.length()];

        int glyphHeight = dimensions[INDEX_ZERO];

        int drawingStartX = 0;
        switch (bitmaskModifiers)
        {
            case 1:
                // Centered: with a width of 40 and x 66, drawing starts at 46.
                drawingStartX = componentTranslationX - (widthPart >> SLOT_ONE);
            break;
            case 8:
                drawingStartX = componentTranslationX - widthPart;
            break;
            default:
                drawingStartX = componentTranslationX;
            break;
        }

        for (int i = 0; i < string.length(); i++)
        {
            char currentChar = string.charAt(i);
            byte imageWidth = charWidthTable[currentChar];
            int glyphX = horizontalMap[currentChar];
            int glyphY = verticalMap[currentChar];
            glyphY += versionOffset;

            int drawingOffsetX = drawingStartX + widthTable[i];
            int drawingOffsetY = componentTranslationY;

            g.setClip(drawingOffsetX, drawingOffsetY, imageWidth, glyphHeight);
            g.drawImage(fontImage, drawingOffsetX - glyphX, drawingOffsetY - glyphY, 20);
        }
        // Restores the full-screen clip in the current translation.
        g.setClip(-offsetX, -offsetY, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws group 2 images 3 and 4 centered near the bottom of the area: with 5-pixel arrows in a
     * 176-pixel area, the up arrow sits at 164 and the down arrow at 170.
     */
    private void drawArrows(Graphics g, boolean showUp, boolean showDown)
    {
        int groupIndex = 2;

        int upArrowIndex = 3;
        int downArrowIndex = 4;

        int arrowWidth = getImageWidth(groupIndex, upArrowIndex);
        int arrowHeight = getImageHeight(groupIndex, upArrowIndex);

        int posX = (areaWidth - arrowWidth) >> 1;
        int posY = areaHeight - ((arrowHeight + 1) << 1);

        if (showUp)
        {
            drawImage(groupIndex, upArrowIndex, g, posX, posY);
        }

        if (showDown)
        {
            drawImage(groupIndex, downArrowIndex, g, posX, posY + arrowHeight + 1);
        }
    }

    /**
     * Ends a pending letter: the caret moves past it, and the next press of the same key starts a
     * new letter. With nothing pending it does nothing.
     */
    private void commitInput()
    {
        if (caretTimer >= INDEX_ZERO)
        {
            inputCaret++;
            caretTimer = -1;
            lastDigit = -1;
        }
    }

    /**
     * Builds the text for the device information screen: one line per supported media type, then
     * whether the canvas is double buffered, and its width and height. If the type query throws,
     * the list is left empty.
     */
    public void buildDeviceInfo()
    {
        String info = "";

        try
        {
            String[] contentTypes = Manager.getSupportedContentTypes(null);
            for (int i = INDEX_ZERO, length = contentTypes.length; i < length; i++)
            {
                info += contentTypes[i] + '\n';
            }
        }
        catch (Exception errorInfo)
        {
        }

        String mediaTypes = info;

        info = mediaTypes + "db: " + this.isDoubleBuffered() + '\n' + "w: " + this.getWidth() + '\n' + "h: "
            + this.getHeight();

        texts[0] = info;
    }

    /**
     * Maps the type character stored in a sound entry to a content type: 'I' takes a type
     * containing "wav", 'T' "mid", 'M' "smaf" and '!' "amr". Each slot keeps the last matching
     * type the platform lists; a type the platform lacks stays null, and any other character gives
     * index -1, whose lookup throws.
     */
    private String getMimeType(int mediaType)
    {
        int indexType = -1;

        if (mediaType == 'I')
        {
            indexType = 0;
        }

        if (mediaType == 'T')
        {
            indexType = 1;
        }

        if (mediaType == 'M')
        {
            indexType = 2;
        }

        if (mediaType == '!')
        {
            indexType = 3;
        }

        if (mimeTypes == null)
        {
            String[] contentTypes = Manager.getSupportedContentTypes(null);

            mimeTypes = new String[4];

            for (int i = 0; i < contentTypes.length; i++)
            {
                String currentType = contentTypes[i];

                if (currentType.indexOf("amr") >= 0)
                {
                    mimeTypes[3] = currentType;
                }

                if (currentType.indexOf("wav") >= 0)
                {
                    mimeTypes[0] = currentType;
                }

                if (currentType.indexOf("mid") >= 0)
                {
                    mimeTypes[1] = currentType;
                }

                if (currentType.indexOf("smaf") >= 0)
                {
                    mimeTypes[2] = currentType;
                }
            }
        }

        return mimeTypes[indexType];
    }

    /**
     * Creates and prefetches one player per entry of group 5, then drops the raw pack from the
     * cache. Any exception stops loading, records the error in pendingLog, turns the sound option
     * off and marks sound as failed, which hides the sound switch.
     */
    public void loadSounds()
    {
        try
        {
            loadResources(5);

            int sounds = ResourceIndex.groupSizes[5];
            players = new Player[sounds];

            for (int i = INDEX_ZERO; i < sounds; i++)
            {
                byte[] samplePack = getResourceBytes(5, i);

                if (samplePack != null)
                {
                    // Byte 1 of each entry names its format for getMimeType; the whole entry is
                    // handed to the player.
                    String contentType = getMimeType(samplePack[1]);

                    System.out.println(contentType);

                    Player player = Manager
                        .createPlayer(new ByteArrayInputStream(samplePack), contentType);
                    player.prefetch();

                    players[i] = player;
                }
            }

            // Only the cache reference is dropped; the streams handed to the players still refer
            // to their byte arrays.
            unloadResources(5);
        }
        catch (Exception e)
        {
            pendingLog += "is: " + e.toString() + "\n";

            vars[22] = 0;

            soundFailed = true;
        }
    }

    /**
     * Plays a prefetched sound if the sound option is on and the index is not negative. A sound
     * still playing is not interrupted, so the new one is dropped.
     */
    public void playSound(int index)
    {
        if (vars[22] != 0 && index >= 0)
        {
            try
            {
            	if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) return;
            	currentPlayer = players[index];
                currentPlayer.start();
            }
            catch (Exception e)
            {
                pendingLog += "ps: " + e.toString() + "\n";
            }
        }
    }

    /**
     * Vibrates for one second if the option is on; an IllegalStateException switches the option
     * off and marks vibration as failed for the options screen.
     */
    public void vibrate()
    {
        if (vars[23] == 0)
        {
            return;
        }

        try
        {
            Display.getDisplay(game).vibrate(1000);
        }
        catch (IllegalStateException e)
        {
            vars[23] = 0;
            vibrateFailed = true;
        }
    }

    /**
     * Reads pack "/s" + resourceGroup unless that group is already cached. The pack starts with a
     * fixed int, which must match or nothing is loaded, followed by a short entry count. Each
     * entry names its own group and index, so one pack can fill several cache slots, then gives a
     * type byte and its payload. Group numbers must be below 10, the cache size, and errors go to
     * errorLog with the group, index, size and free memory.
     */
    public static void loadResources(int resourceGroup)
    {
        int size = 0;
        int resourceIndex = 0;
        int itemIndex = 0;

        if (resourceCache[resourceGroup] != null)
        {
            return;
        }

        DataInputStream inputStream = null;
        try
        {
            System.gc();

            Object resourceStream = "";

            inputStream = new DataInputStream(resourceStream.getClass()
                .getResourceAsStream("/s" + resourceGroup));

            if (inputStream.readInt() == 305419896)
            {
                int elements = inputStream.readShort();
                for (int i = INDEX_ZERO; i < elements; i++)
                {
                    resourceIndex = inputStream.readShort();
                    itemIndex = inputStream.readShort();
                    int type = inputStream.readByte();

                    Object resourceData = null;

                    switch (type)
                    {
                        // image or raw bytes
                        case ENTRY_IMAGE:
                        // Image and byte entries have a 3-byte length, an unsigned byte over an
                        // unsigned short: bytes 1, 0 and 16 give 65552. read may return fewer
                        // bytes than asked, hence the loop.
                        case ENTRY_BYTES:
                        {
                            size = inputStream.readUnsignedByte() << 16 | inputStream.readUnsignedShort();

                            byte[] dataArray = new byte[size];

                            int off = 0;
                            while (off < size)
                            {
                                off += inputStream.read(dataArray, off, size - off);
                            }

                            if (type == ENTRY_IMAGE)
                            {
                                resourceData = Image.createImage(dataArray, 0, size);
                            }
                            else
                            {
                                resourceData = dataArray;
                            }
                        } break;

                        case ENTRY_STRING:

                            resourceData = inputStream.readUTF();
                            break;

                        // font: image followed by glyph widths, positions and dimensions
                        case ENTRY_FONT:
                        {
                            // A font's length covers the image and FONT_TABLES_SIZE bytes of
                            // tables: 256 widths, 256 x and y byte pairs and 4 dimension bytes, so
                            // 256 + 512 + 4 = 772.
                            size = inputStream.readUnsignedByte() << 16 | inputStream.readUnsignedShort();

                            int imageSize = size - FONT_TABLES_SIZE;

                            byte[] dataArray = new byte[imageSize];

                            int off = 0;
                            while (off < imageSize)
                            {
                                off += inputStream.read(dataArray, off, imageSize - off);
                            }

                            Image spritePack = Image.createImage(dataArray, 0, imageSize);

                            byte[] charWidth = new byte[256];
                            int[] xOffset = new int[256];
                            int[] yOffset = new int[256];
                            byte[] spritePackSize = new byte[4];

                            inputStream.readFully(charWidth);
                            for (int j = INDEX_ZERO; j < 256; j++)
                            {
                                xOffset[j] = inputStream.readUnsignedByte();
                                yOffset[j] = inputStream.readUnsignedByte();
                            }
                            inputStream.readFully(spritePackSize);

                            // The font layout that layoutText and drawText read: image, dimension
                            // bytes, widths, x positions, y positions.
                            resourceData = new Object[] { spritePack, spritePackSize, charWidth, xOffset, yOffset };
                        }
                        break;

                        default:
                            break;
                    }

                    // add loaded resource to collection
                    if (resourceCache[resourceIndex] == null)
                    {
                        // The slot array is sized from groupSizes of the entry's group, so entry
                        // indexes must stay below it.
                        resourceCache[resourceIndex] = new Object[ResourceIndex.groupSizes[resourceIndex]];
                    }

                    ((Object[])resourceCache[resourceIndex])[itemIndex] = resourceData;
                }
            }
        }
        catch (Throwable e)
        {
            errorLog += e.toString() + " - rl=" + size + ", l=" + resourceIndex + ", i=" + itemIndex + ", fm="
                + runtime.freeMemory() + '\n';
        }
        finally
        {
            try
            {
                // A missing pack leaves a stream over nothing, whose close fails.
                inputStream.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    public static Object[] getResourceGroup(int group)
    {
        Object[] tempArray = (Object[]) resourceCache[group];
        // load resource if it is not cached
        if (tempArray == null)
        {
            // A pack that does not contain this group still leaves the result null.
            loadResources(group);
            tempArray = (Object[]) resourceCache[group];
        }

        cacheStamps[group] = repaintCount;
        return tempArray;
    }

    public static void unloadResources(int group)
    {
        // The next loadResources or getResourceGroup reads the group's pack again.
        resourceCache[group] = null;
    }

    /**
     * Returns the cached image or null. A missing group or entry adds a "gi:" line to errorLog,
     * ending in ", l" or ", i" respectively, which sends paint to the error screen.
     */
    private static Image getImage(int g, int i)
    {
        Object[] tempArray = getResourceGroup(g);
        if (tempArray != null && tempArray[i] != null)
        {
            return (Image)tempArray[i];
        }
        else
        {
            errorLog += "gi: l=" + g + ", i=" + i + ((tempArray == null) ? ", l\n" : ", i\n");
            return null;
        }
    }

    /**
     * Returns 0 when the image is missing, so layouts still compute.
     */
    public static int getImageWidth(int group, int index)
    {
        Image image = getImage(group, index);
        if (image != null)
        {
            return image.getWidth();
        }
        return 0;
    }

    public static int getImageHeight(int group, int index)
    {
        Image image = getImage(group, index);
        if (image != null)
        {
            return image.getHeight();
        }
        return 0;
    }

    /**
     * Chooses the language, starting from defaultLanguageIndex. The two-letter prefix of the
     * microedition.locale property replaces it when it matches one of languageCodes, the last
     * match winning. An empty prefix or any exception, such as a missing property, clears localeOk
     * and keeps the passed index. Then the language pack and font pack 7 are loaded, and the
     * string table and font 0's spacing are set.
     */
    public static void initLocale(int defaultLanguageIndex)
    {
        int stringGroup = ResourceIndex.stringGroups[defaultLanguageIndex];
        int mappingGroup = ResourceIndex.stringPacks[defaultLanguageIndex];
        localeOk = true;

        try
        {
            String deviceLanguage = System.getProperty("microedition.locale").substring(0, 2);

            if (deviceLanguage.equals(""))
            {
                localeOk = false;
            }

            for (int i = 0; i < ResourceIndex.languageCodes.length; i++)
            {
                if (deviceLanguage.equals(ResourceIndex.languageCodes[i]))
                {
                    stringGroup = ResourceIndex.stringGroups[i];
                    mappingGroup = ResourceIndex.stringPacks[i];
                }
            }
        }
        catch (Exception e)
        {
            // go for default language
            localeOk = false;
        }

        // The mapping group's pack fills the string group's cache slot, which is read right after.
        loadResources(mappingGroup);

        stringTable = (Object[])resourceCache[stringGroup];

        loadResources(7);

        localeIndex = new int[2];
        localeIndex[INDEX_ZERO] = ((byte[])getSpriteData(INDEX_ZERO)[1])[1];
    }

    /**
     * Strings are fetched by index; an index outside the table throws.
     */
    public static String getString(int index)
    {
        return (String)stringTable[index];
    }

    public static byte[] getResourceBytes(int group, int index)
    {
        return (byte[])getResourceGroup(group)[index];
    }

    public static Object[] getSpriteData(int index)
    {
        return (Object[])getResourceGroup(7)[index];
    }

    /**
     * Returns the first record of the store, creating the store if needed, or null when the store
     * is empty or cannot be read. Failures replace errorLog rather than append to it.
     */
    public static byte[] readRecord(String storeName)
    {
        RecordStore store = null;
        byte[] dataStore = null;

        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            if (store.getNumRecords() >= SLOT_ONE)
            {
                dataStore = e.nextRecord();
            }
            e.destroy();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            errorLog = e.toString();
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e1)
            {
                errorLog = e1.toString();
            }
        }

        return dataStore;
    }

    /**
     * Keeps the store to one record: it adds the record when the store is empty and otherwise
     * overwrites the first record the enumeration returns.
     */
    public static void writeRecord(String storeName, byte[] dataStore)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0)
            {
                store.getNextRecordID();
                store.addRecord(dataStore, INDEX_ZERO, dataStore.length);
            }
            else
            {
                RecordEnumeration e = store.enumerateRecords(null, null, false);
                int id = e.nextRecordId();
                e.destroy();
                store.setRecord(id, dataStore, INDEX_ZERO, dataStore.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            errorLog = e.toString();
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e1)
            {
                errorLog = e1.toString();
            }
        }
    }

    /**
     * A store that does not exist is ignored; other record store errors reach the caller.
     */
    public static void deleteRecordStore(String storeName) throws Exception
    {
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (RecordStoreNotFoundException e)
        {
        }
    }

    /**
     * Opens without creating; any RecordStoreException, not only a missing store, counts as
     * absent.
     */
    public static boolean recordStoreExists(String name)
    {
        boolean exists = true;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            exists = false;
        }

        return exists;
    }

}
