import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;

/**
 * Runs the game the way MicroEmulator's headless host does, inside the test JVM: the App MIDlet is started through the
 * emulator's bridge, keys go through the emulator's event queue to the canvas, and the painted frame can be read back.
 */
final class GameDriver {
    /**
     * Negative codes are passed straight to keyPressed; digits use Canvas.KEY_NUM0 and up instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static App app;
    private static NoUiDisplayComponent display;

    private GameDriver() {
    }

    /** Boots the emulator, starts App and waits for the first menu page. */
    static App start() throws Exception {
        return start(false);
    }

    /**
     * Boots the emulator and starts App, with the options store that an earlier start leaves if told so; waits for the
     * first menu page.
     */
    static App start(boolean earlierStart) throws Exception {
        final NoUiDisplayComponent dc = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources resolve from the test classpath.
            public InputStream getResourceAsStream(String name) { return GameDriver.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context) {
            {
                // the descriptor the start command passes with --propertiesjad
                jad = new JadProperties();
                // The path is relative to the working directory, so tests must run from the
                // project root.
                try (InputStream in = new FileInputStream("src/main/jad/Program.jad")) {
                    jad.read(in);
                }
            }
        };
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        // Record stores are kept in memory, so no store files carry over from other runs.
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory")), device, J2SEDevice.class);
        display = dc;
        // The MIDlet and the record store must be created with a thread context set; finally
        // clears it even if App's constructor throws.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            if (earlierStart) {
                // Creates an empty SDCONFIG store before App is constructed.
                RecordStore.openRecordStore("SDCONFIG", true).closeRecordStore();
            }
            app = new App();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        MIDletBridge.getMIDletAccess(app).startApp();
        // Screen state 2 with a page other than 0 marks the first menu page; booting may take up
        // to 30 s.
        await(() -> MainCanvas.screenState == 2 && PageNavigator.currentPage != 0, 30000);
        return app;
    }

    static void await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting: " + state());
            }
            // Polls every 20 ms; on timeout state() shows where the game stood.
            sleep(20);
        }
    }

    static String state() {
        return "state " + MainCanvas.screenState + " page " + PageNavigator.currentPage + " at " + tileX() + "," + tileY()
                + " facing " + MainCanvas.facing + " turn " + GameWorld.mode + " attack " + BattleState.phase
                + " dialogs " + MainCanvas.queuedMessages + " level " + MainCanvas.levelNumber + " ahead "
                + (GameSession.pendingTarget == null ? "-" : GameSession.pendingTarget.describeTarget());
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses the keys one after another, each handled by the game's loop before the next: the emulator's event queue
     * hands the key to the canvas first, then the loop runs.
     */
    static void keys(int... codes) {
        for (int code : codes) {
            AtomicBoolean delivered = new AtomicBoolean();
            DisplayAccess access = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
            access.keyPressed(code);
            // callSerially runs after events queued before it, so delivered being set means the
            // key reached the canvas.
            access.getDisplay().callSerially(() -> delivered.set(true));
            await(delivered::get, 5000);
            int tick = MainCanvas.tickCounter;
            // The counter must advance by at least 3 so the loop has handled the key before the
            // next one.
            await(() -> MainCanvas.tickCounter > tick + 2, 5000);
        }
    }

    static void digits(String s) {
        for (char c : s.toCharArray()) {
            // Only '0' to '9' map to number keys; other characters give unrelated codes.
            keys(Canvas.KEY_NUM0 + c - '0');
        }
    }

    /** Lets the loop run until the camera and any world turn have settled. */
    static void settle() {
        await(() -> !MainCanvas.scrolling && GameWorld.mode == 0 && BattleState.phase == 0, 10000);
        int tick = MainCanvas.tickCounter;
        await(() -> MainCanvas.tickCounter > tick + 2, 5000);
    }

    /** Chooses the item of the open menu page whose id (itemId) is the given one. */
    static void choose(int id) {
        // At most rowCount + 1 presses, so a missing id stops the search and FIRE then picks
        // whatever is selected.
        for (int i = 0; i < PageNavigator.rowCount + 1 && PageNavigator.rows[PageNavigator.selectedIndex].itemId != id; i++) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    /** Waits until no step, turn, world turn, attack, cutscene or loading runs, dismissing dialogs. */
    static void idle() {
        long end = System.currentTimeMillis() + 20000;
        // Dialogs queued while screen state is 2 are left alone.
        while (MainCanvas.scrolling || GameWorld.mode != 0 || BattleState.phase != 0 || MainCanvas.screenState == 20
                || MainCanvas.screenState == 9 || MainCanvas.queuedMessages > 0 && MainCanvas.screenState != 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting: " + state());
            }
            if (MainCanvas.queuedMessages > 0 && MainCanvas.screenState != 2) {
                keys(FIRE);
            } else {
                sleep(20);
            }
        }
        settle();
    }

    static void face(int angle) {
        // There is no bound: the angle must be one LEFT turns reach, or this never ends.
        while (MainCanvas.facing != angle) {
            keys(LEFT);
            idle();
        }
    }

    static int tileX() {
        // The cursor counts 64 units per tile: cursorX 200 >> 6 gives tile 3.
        return MainCanvas.cursorX >> 6;
    }

    static int tileY() {
        return MainCanvas.cursorY >> 6;
    }

    /** Walks straight (x first, then y) to the tile, opening doors on the way. */
    static void walk(int x, int y) {
        // At most 40 steps, and only while screen state is 3.
        for (int i = 0; i < 40 && MainCanvas.screenState == 3 && (tileX() != x || tileY() != y); i++) {
            int dx = x - tileX();
            int dy = y - tileY();
            // dx > 0 faces 0, dx < 0 faces 128, dy < 0 faces 64, dy > 0 faces 192.
            face(dx > 0 ? 0 : dx < 0 ? 128 : dy < 0 ? 64 : 192);
            int before = MainCanvas.cursorX + MainCanvas.cursorY;
            keys(UP);
            idle();
            // The cursor not moving with a category 5 target ahead means the way is blocked by it,
            // so FIRE acts on it.
            if (MainCanvas.cursorX + MainCanvas.cursorY == before && GameSession.pendingTarget != null
                    && GameSession.pendingTarget.unitType.category == 5) {
                keys(FIRE);
                idle();
            }
        }
    }

    /** Leaves any menu page or game for the main menu. */
    static void toMainMenu() {
        // At most 8 rounds; page 1 is the main menu.
        for (int i = 0; i < 8 && PageNavigator.currentPage != 1; i++) {
            if (MainCanvas.screenState == 3) {
                keys(SOFT_LEFT);
            }
            if (PageNavigator.currentPage == 20) {
                choose(26);
                choose(1);
            } else {
                keys(SOFT_RIGHT);
            }
        }
    }

    /** Starts a new game from wherever the game is and waits in level 1's first room. */
    static void newGame() {
        toMainMenu();
        keys(FIRE);
        // Pages 11 and 9 appear only in some states, so each is answered only if shown.
        if (PageNavigator.currentPage == 11) {
            pick(1);
        }
        if (PageNavigator.currentPage == 9) {
            choose(1);
        }
        await(() -> MainCanvas.screenState == 3, 20000);
        idle();
    }

    /** Opens the in-game menu's item with the given id. */
    static void menu(int id) {
        keys(SOFT_LEFT);
        choose(id);
    }

    /** Chooses the item at the given position of the open menu page. */
    static void pick(int index) {
        // At most rowCount + 1 presses, so an out-of-range index cannot loop forever.
        for (int i = 0; i < PageNavigator.rowCount + 1 && PageNavigator.selectedIndex != index; i++) {
            keys(PageNavigator.selectedIndex < index ? DOWN : UP);
        }
        keys(FIRE);
    }

    static BufferedImage frame() {
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    static void save(String name) throws Exception {
        // The target directory must exist.
        ImageIO.write(frame(), "png", new File("target", name + ".png"));
    }
}
