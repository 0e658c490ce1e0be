/*
 * Runs the game on its own thread, aiming at a 40 ms frame: each pass drains keys queued by the UI
 * thread, advances the current screen state, re-renders the 3-D view when needed and repaints.
 * Saving, loading and level loading are deferred: a request only sets a field, and the next
 * update() carries it out, one level-load stage per frame, while paint() shows a progress bar. In
 * the play states the loop updates the world, eases the camera toward the player's position and
 * facing, then hands over to GameWorld.resolveTurn and BattleState.update. Dialogs form an
 * eight-slot queue whose head takes the keys and is drawn over the view. Drawing goes through
 * static helpers that map the game's own anchor bits to Graphics anchors and draw a fixed-width
 * bitmap font.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas: the frame loop and its clock, the state machine, the 2-D drawing API with the game's
 * anchor bits and bitmap font, the player and camera, dialogs, and the deferred loading and saving.
 */
public final class MainCanvas extends Canvas implements Runnable {

    // ---------------------------------------------------------------- life cycle
    public static MainCanvas instance;
    /**
     * Guards paused, which the loop thread reads each frame; while it is set the loop only shifts
     * GameSession timers by the time that passed, then sleeps 100 ms.
     */
    public static final Object pauseLock = new Object();
    public static boolean paused;
    public static int tickCounter;
    private static Thread thread;
    private static boolean running;
    /**
     * Key codes pushed by keyPressed on the UI thread and drained in order by processKeys on the
     * loop thread; both sides lock this array. It holds 16 codes, and any further press is dropped
     * until the queue drains.
     */
    private static final int[] keyQueue = new int[16];
    private static int keyCount;

    // ---------------------------------------------------------------- states
    public static int screenState;
    public static int savedState;
    public static boolean restoreState;
    public static int savedRow;
    public static int savedColumn;
    public static int savedMode;
    public static int savedFlag;
    public static boolean gameFinished;
    public static boolean flushPending;
    public static int transitionTimer;
    public static int sessionFlag;
    public static int saveState;
    public static int resetCounter;
    public static int frameSkip;
    /**
     * App.frameTime when the state was last set. Timeouts in update() measure from it, and key
     * handlers subtract from it to end a wait early: the splash waits 1500 ms, and a key subtracts
     * 1500 so it ends on the next frame.
     */
    private static int stateTime;
    private static int creditsPage;
    /**
     * 0 when idle; 1 clears the old level and starts loading, 2 streams MapRenderer stages, 3
     * builds the world. While it is nonzero, keys are ignored and paint shows the loading bar.
     */
    private static int loadStage;
    private static int loadTicks;
    private static String loadCaption = "";
    /**
     * pendingSave and pendingLoad are requests carried out by the next update(); while either is
     * nonzero, keys are ignored and paint shows the loading screen.
     */
    private static int pendingSave;
    private static int pendingLoad;
    private static boolean menuMusic;
    private static boolean started;

    // ---------------------------------------------------------------- geometry
    public static Graphics graphics;
    public static final int[] screenSize = new int[4];
    public static final int[] viewOffset = new int[4];
    public static final int[] lastRect = new int[4];
    public static final int[] currentRect = new int[4];
    public static final int[] clipRect = new int[4];
    public static final int[] viewBounds = new int[4];
    public static final int[] viewExtents = new int[4];
    public static final int[] layoutValues = new int[4];
    public static int panelX;
    public static int wrapWidth;
    public static int charsPerLine;
    public static int cameraX;
    public static int cameraY;
    public static final int[] cursorBob = {0, 1, 2, 1};
    public static final int[] rowOffsets = new int[200];
    public static Image menuImage;
    public static Image menuOverlayImage;
    private static Image font;
    private static int[] tintRow;
    private static int fontId;
    /**
     * Glyphs are 8x12 cells in the font image, 16 to a row, and each character advances 10 px,
     * leaving a 2 px gap.
     */
    private static final int GLYPH_W = 8;
    private static final int GLYPH_H = 12;
    private static final int ADVANCE = 10;

    // ---------------------------------------------------------------- text
    public static final StringBuffer textBuffer = new StringBuffer(64);
    public static final StringBuffer wrapBuffer = new StringBuffer(1024);
    public static final StringBuffer[] textBuffers = {new StringBuffer(128), new StringBuffer(128)};
    public static int textIndex;
    public static String softKeyRight = "...";
    public static String softKeyLeft = "--";
    public static int softKeyCenter;
    public static String tagText = "";
    public static LabelRecord lastScreen;

    // ---------------------------------------------------------------- player and camera
    public static int levelNumber;
    /**
     * Player position in world units, 64 per tile (>> 6 gives the tile); the playable map is
     * 0..2047, or 32 tiles. viewX, viewY and viewAngle trail these and are what gets rendered.
     */
    public static int cursorX;
    public static int cursorY;
    public static int lastX;
    public static int lastY;
    public static int viewX;
    public static int viewY;
    /**
     * Angle 0..255. playKey turns it only in steps of 64, and updateDirection maps it to a
     * one-tile forward vector.
     */
    public static int facing;
    public static int viewAngle;
    public static int cursorSize = 36;
    /**
     * Recomputed every frame from the elapsed time, so camera speed follows real time: a 40 ms
     * frame gives 1 + 2560 / 250 = 11, and the 200 ms cap gives 52.
     */
    public static int moveStep = 1;
    public static int forwardX;
    public static int forwardY;
    public static int rightX;
    public static int rightY;
    public static int moveX;
    public static int moveY;
    public static int stepX;
    public static int stepY;
    public static int stepActive;
    public static int pushDirX;
    public static int pushDirY;
    public static int pushDistance;
    /**
     * Until this frameTime, updateWorld jitters sideOffset and heightOffset by up to twice
     * shakeAmplitude.
     */
    public static int shakeEndTime;
    public static int sideOffset;
    public static int heightOffset;
    private static int shakeAmplitude;
    public static boolean scrolling;
    public static boolean skipRedraw;
    public static boolean needsRedraw;
    public static boolean musicDirty;

    // ---------------------------------------------------------------- options
    public static boolean secondSlot;
    public static int tileSize = 2;
    public static boolean vibration = true;
    public static boolean showGrid;
    public static boolean showLabels;
    public static boolean showDebug;

    // ---------------------------------------------------------------- dialogs
    public static int queuedMessages;
    /**
     * Parallel arrays of queued dialogs; index 0 is the one shown and the one that takes keys. The
     * StringBuffers are reused rather than reallocated.
     */
    private static final StringBuffer[] dialogText = new StringBuffer[8];
    private static final ScriptContext[] dialogOwner = new ScriptContext[8];
    private static final int[] dialogKind = new int[8];
    private static int dialogShownAt;
    private static int dialogLine;
    private static int promptLength;
    /**
     * WAIT resumes the owner script when the dialog closes, PROMPT collects four digit keys, and
     * TIMED lets the dialog close by itself 3000 ms after it is shown.
     */
    private static final int KIND_WAIT = 1;
    private static final int KIND_PROMPT = 2;
    private static final int KIND_TIMED = 4;

    public MainCanvas(App app) {
        instance = this;
        setFullScreenMode(true);
        int w = getWidth();
        int h = getHeight();
        // Every layout rectangle starts as the whole screen.
        int[][] rects = {screenSize, lastRect, currentRect, clipRect, viewBounds, viewExtents, layoutValues};
        for (int i = 0; i < rects.length; i++) {
            rects[i][2] = w;
            rects[i][3] = h;
        }
        viewOffset[2] = w;
        viewOffset[3] = h;
        panelX = w / 2;
        cameraX = w / 2;
        cameraY = h / 2;
        // Characters that fit across the width at 10 px each: a 240 px screen gives (240 - 12) /
        // 10 = 22 for wrapping and (240 - 4) / 10 = 23 per line.
        wrapWidth = (w - 12) / ADVANCE;
        charsPerLine = (w - 4) / ADVANCE;
        // Starts as the identity mapping, so row i maps to i.
        for (int i = 0; i < rowOffsets.length; i++) {
            rowOffsets[i] = i;
        }
    }

    public final void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public static final boolean initialize() {
        StringResources.initialized = true;
        loadFont();
        App.loadSprites();
        ParticleSystem.sprite = App.loadImage(5);
        MessageOverlay.statusIcon = App.loadImage(15);
        return true;
    }

    private static void loadFont() {
        fontId = StringResources.getFontId();
        font = App.loadImage(fontId);
    }

    public static final void resume() {
        App.frameTime = App.elapsedTime = App.elapsedMillis();
        musicDirty = true;
        // Resuming during play with a level loaded remembers the play state in savedState and
        // opens a page instead of dropping straight back into play.
        if (levelNumber != 0 && (screenState == 3 || screenState == 4 || screenState == 5 || screenState == 20)) {
            savedState = screenState;
            PageNavigator.setPage(18);
        }
        markDirty();
    }

    public static final void resumeGame() {
        musicDirty = true;
        markDirty();
    }

    public static final void shutdown() {
        running = false;
        SoundPlayer.closeAll();
        MapRenderer.releaseBuffers();
    }

    /**
     * The loop keeps going until shutdown() clears running; startup checks run on this thread
     * before the first frame.
     */
    public final void run() {
        App.instance.runStartupChecks();
        int last = App.elapsedMillis();
        while (running) {
            boolean idle;
            synchronized (pauseLock) {
                idle = paused;
            }
            int now = App.elapsedMillis();
            if (idle) {
                GameSession.shiftTimers(now - last);
                last = now;
                sleep(100);
                continue;
            }
            int delta = now - last;
            last = now;
            // A long stall, such as a slow load, counts as 200 ms, so moveStep stays bounded and
            // the camera does not jump.
            if (delta > 200) {
                delta = 200;
            }
            App.frameTime = App.elapsedTime = now;
            moveStep = 1 + delta * 64 / 250;
            tickCounter++;
            processKeys();
            update();
            // The 3-D view is re-rendered only with no level load in progress, a frame buffer
            // allocated and a level loaded. States 3 and 13 render only when needsRedraw is set,
            // while state 4 renders every frame.
            if (loadStage == 0 && MapRenderer.frameBuffer != null && levelNumber != 0
                    && (needsRedraw && (screenState == 3 || screenState == 13) || screenState == 4)) {
                needsRedraw = false;
                MapRenderer.render(viewX, viewY, cursorSize, viewAngle);
            }
            repaint();
            serviceRepaints();
            // Sleeps for whatever is left of the 40 ms frame; sleep() raises any shortfall to 1 ms
            // so the thread always yields.
            sleep(40 - (App.elapsedMillis() - now));
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms < 1 ? 1 : ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Counts a tick for the loading bar, but repaints at once only on the loop thread, because
     * serviceRepaints would block other threads; from them, only the tick is counted.
     */
    public static final void drawLoading() {
        loadTicks++;
        if (instance != null && Thread.currentThread() == thread) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    // ---------------------------------------------------------------- state machine

    public static final void setScreenState(int state) {
        // Leaving state 20 releases a script waiting on it.
        if (screenState == 20) {
            GameWorld.scriptWaiting = false;
        }
        screenState = state;
        stateTime = App.frameTime;
        // Once set, paint() draws the states instead of the loading screen.
        started = true;
        switch (state) {
        // Starts a new game and loads level 1; loadLevel sets state 9 directly, so this case does
        // not run twice.
        case 9:
            GameSession.newGame();
            GameWorld.newGame = false;
            GameWorld.selectedTile = 0;
            gameFinished = false;
            loadLevel(1, false);
            break;
        case 15:
            gameFinished = true;
            break;
        case 17:
            creditsPage = PageNavigator.currentPage;
            SoundPlayer.playTrack(10, 1);
            break;
        default:
            break;
        }
        markDirty();
    }

    /**
     * Sets state 0 directly rather than through setScreenState, so none of its per-state side
     * effects run; clearing menuMusic lets state 2 start the menu track again.
     */
    public static final void showSplash(boolean logo) {
        SoundPlayer.stopMusic();
        GameWorld.clearLevel();
        MapRenderer.clearCache();
        levelNumber = 0;
        loadStage = 0;
        queuedMessages = 0;
        menuMusic = false;
        screenState = 0;
        stateTime = App.frameTime;
        markDirty();
    }

    public static final void applyCheat(boolean fromTitle) {
        showDebug = !showDebug;
        if (!fromTitle) {
            markDirty();
        }
    }

    /**
     * Only arms the staged load; loadNext() does the work across the following frames.
     */
    public static final void loadLevel(int level, boolean afterSummary) {
        levelNumber = level;
        menuMusic = false;
        loadStage = 1;
        loadTicks = 0;
        screenState = 9;
        stateTime = App.frameTime;
    }

    /**
     * Flag bit 0x10 saves toward MenuBuilder.nextLevel with a zero position and then opens a page;
     * otherwise the current position and view are saved, and bit 4 then returns to the splash.
     */
    public static final void requestSave(int flags, String caption) {
        pendingSave = flags;
        loadCaption = caption;
    }

    public static final void requestLoad(int loadType, String caption) {
        pendingLoad = loadType;
        loadCaption = caption;
    }

    public static final void showMessage(String caption) {
        loadCaption = caption;
        drawLoading();
    }

    public static final int getSaveSlot() {
        return secondSlot ? 2 : 1;
    }

    public static final void prepareSave() {
        loadTicks = 0;
        drawLoading();
    }

    public static final void releaseMemory() {
        loadCaption = "";
        System.gc();
    }

    public static final void setTileSize(int size) {
        tileSize = size;
    }

    /**
     * Handles one task per frame, in order: a pending save, then a pending load, then a level-load
     * stage, and only then the screen state. Each earlier task returns before the state switch
     * runs.
     */
    private static void update() {
        if (pendingSave == 0 && pendingLoad == 0 && loadStage == 0) {
            loadCaption = "";
        }
        // Reloads the font image whenever StringResources reports a different font id.
        if (StringResources.getFontId() != fontId) {
            loadFont();
        }
        if (pendingSave != 0) {
            int flags = pendingSave;
            pendingSave = 0;
            if ((flags & 0x10) != 0) {
                GameWorld.saveGame(levelNumber, MenuBuilder.nextLevel, 0, 0, 0, 0, 0, flags);
                PageNavigator.setPage(13);
            } else {
                GameWorld.saveGame(levelNumber, levelNumber, cursorX, cursorY, facing, viewX, viewY, flags);
                if ((flags & 4) != 0) {
                    showSplash(false);
                    PageNavigator.setPage(1);
                }
            }
            loadCaption = "";
            return;
        }
        if (pendingLoad != 0) {
            int type = pendingLoad;
            pendingLoad = 0;
            // A caption stays up only while loadPlayer reports success; on failure it is cleared
            // so the loading screen gives way.
            if (!GameWorld.loadPlayer(type)) {
                loadCaption = "";
            }
            return;
        }
        if (loadStage != 0) {
            loadNext();
            return;
        }
        switch (screenState) {
        case 0:
            if (App.frameTime - stateTime > 1500) {
                PageNavigator.setPage(60);
            }
            break;
        case 2:
            // Starts the menu track once per visit to the page state while no level is loaded;
            // menuMusic is cleared again by showSplash and loadLevel.
            if (levelNumber == 0 && !menuMusic && SoundPlayer.enabled) {
                menuMusic = true;
                SoundPlayer.playTrack(10, 1);
            }
            if (PageNavigator.currentPage == 0) {
                gameFinished = true;
                PageNavigator.setPage(13);
            }
            break;
        case 3:
        case 4:
        case 5:
        case 20:
            updatePlay();
            break;
        case 13:
            updateWorld();
            // This state waits for every dialog to be closed and at least 2000 ms; a key press
            // subtracts 2000 from stateTime to skip the wait.
            if (queuedMessages == 0 && App.frameTime - stateTime > 2000) {
                PageNavigator.setPage(34);
            }
            break;
        case 15:
            PageNavigator.setPage(13);
            break;
        case 17:
            // Credits end by themselves after 20 seconds, or sooner on a key.
            if (App.frameTime - stateTime > 20000) {
                endCredits();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Stage 1 clears everything and opens the level, stage 2 calls MapRenderer.loadNextStage once
     * per frame until it returns 0 (below 0 shows an error), and stage 3 builds the world and
     * enters play.
     */
    private static void loadNext() {
        try {
            if (loadStage == 1) {
                GameWorld.clearLevel();
                MapRenderer.clearCache();
                SoundPlayer.stopMusic();
                MapRenderer.loadStage = 0;
                if (!MapRenderer.loadLevel(levelNumber)) {
                    App.showErrorCode(68);
                }
                loadStage = 2;
            } else if (loadStage == 2) {
                int result = MapRenderer.loadNextStage();
                if (result < 0) {
                    App.showErrorCode(63);
                } else if (result == 0) {
                    loadStage = 3;
                }
                drawLoading();
            } else {
                // Read before GameWorld.loadLevel, so a checkpoint is saved only when the level
                // was entered outside a new game; newGame is cleared afterwards.
                boolean entered = !GameWorld.newGame;
                GameWorld.loadLevel();
                if (GameWorld.saveSlot != 0) {
                    GameWorld.loadWorld();
                }
                GameWorld.placePlayer();
                GameSession.start();
                // The frame buffers and particles are set up only the first time, and are kept
                // across levels.
                if (MapRenderer.frameBuffer == null) {
                    MapRenderer.allocateBuffers();
                    ParticleSystem.reset();
                }
                if (entered) {
                    GameWorld.saveCheckpoint();
                }
                GameWorld.newGame = false;
                loadStage = 0;
                // The camera snaps to the player, so it does not ease in from the previous level's
                // position.
                viewX = cursorX;
                viewY = cursorY;
                viewAngle = facing;
                updateDirection();
                markRegion();
                setScreenState(3);
                drawMapCursor();
                musicDirty = true;
            }
        } catch (Exception e) {
            App.reportError(e, 57);
        }
    }

    /**
     * After the game is finished, the credits lead back to the splash; otherwise they return to
     * the page that was current when they opened.
     */
    private static void endCredits() {
        SoundPlayer.stopMusic();
        if (gameFinished) {
            gameFinished = false;
            showSplash(false);
            PageNavigator.setPage(1);
        } else {
            PageNavigator.setPage(creditsPage);
        }
    }

    private static void updateWorld() {
        GameWorld.updateMovers();
        GameWorld.updateEffects();
        GameWorld.updateProjectiles();
        GameWorld.updateAgents();
        MessageOverlay.updateHints();
        if (App.frameTime < shakeEndTime) {
            // For a non-negative draw with amplitude 2, the remainder is 0..4, minus 2 gives
            // -2..2, and doubled gives an offset of -4..4 px.
            sideOffset = (App.nextInt() % (2 * shakeAmplitude + 1) - shakeAmplitude) * 2;
            heightOffset = (App.nextInt() % (2 * shakeAmplitude + 1) - shakeAmplitude) * 2;
            needsRedraw = true;
        }
    }

    /**
     * Order matters: the world updates first; the track state then returns early; an open dialog
     * blocks turns and battle; state 5 pauses them; and resolveTurn waits until the camera stops
     * scrolling.
     */
    private static void updatePlay() {
        updateWorld();
        if (screenState == 20) {
            updateTrack();
            return;
        }
        if (musicDirty) {
            GameSession.updateMusic();
        }
        GameSession.updateAlert();
        if (pushDistance != 0) {
            push();
        }
        animateCamera();
        // While any dialog is queued, nothing below runs; a TIMED head closes itself after 3000
        // ms.
        if (queuedMessages > 0) {
            if ((dialogKind[0] & KIND_TIMED) != 0 && App.frameTime - dialogShownAt > 3000) {
                closeDialog();
            }
            return;
        }
        if (flushPending) {
            flushPending = false;
            setScreenState(2);
            return;
        }
        if (screenState == 5) {
            return;
        }
        if (GameWorld.mode != 0 && !scrolling) {
            GameWorld.resolveTurn();
        }
        BattleState.update();
    }

    /**
     * Advances a track by elapsed time, or runs it to its end at once when skipAnim is set;
     * without a track it returns to play.
     */
    private static void updateTrack() {
        if (GameWorld.activeTrack == null) {
            setScreenState(3);
            return;
        }
        if (GameWorld.skipAnim) {
            GameWorld.runTrack();
            return;
        }
        // Interpolation can end the track, so activeTrack and the state are checked again before
        // the frame is applied.
        GameWorld.activeTrack.interpolate(GameWorld.trackFrame, App.elapsedMillis() - GameWorld.trackStartTime);
        if (screenState == 20 && GameWorld.activeTrack != null) {
            GameWorld.activeTrack.applyFrame();
        }
    }

    /**
     * Moves the view by 2 * moveStep per axis and turns it by at most 8 + moveStep / 2. For
     * example, viewAngle 250 and facing 10 give diff (10 - 250) & 255 = 16; with moveStep 11 the
     * turn is capped at 13, giving (250 + 13) & 255 = 7; the next frame covers the last 3.
     */
    private static void animateCamera() {
        boolean moving = false;
        int step = moveStep * 2;
        if (viewX != cursorX) {
            viewX = approach(viewX, cursorX, step);
            moving = true;
        }
        if (viewY != cursorY) {
            viewY = approach(viewY, cursorY, step);
            moving = true;
        }
        if (viewAngle != facing) {
            // The difference is normalised to -127..128, so the view always turns the short way
            // round.
            int diff = (facing - viewAngle) & 255;
            if (diff > 128) {
                diff -= 256;
            }
            int maxTurn = 8 + moveStep / 2;
            viewAngle = (diff > 0 ? viewAngle + (diff < maxTurn ? diff : maxTurn) : viewAngle - (-diff < maxTurn ? -diff : maxTurn)) & 255;
            moving = true;
        }
        if (moving) {
            needsRedraw = true;
        } else if (scrolling) {
            scrolling = false;
            arrive();
        }
        if (!moving) {
            stepActive = 0;
        }
    }

    /**
     * Steps toward target without passing it; a value that would overshoot lands on target
     * exactly.
     */
    private static int approach(int value, int target, int step) {
        if (value < target) {
            return value + step > target ? target : value + step;
        }
        return value - step < target ? target : value - step;
    }

    // ---------------------------------------------------------------- player actions

    public static final void updateDirection() {
        switch (facing & 255) {
        case 0:
            forwardX = 64;
            forwardY = 0;
            break;
        case 64:
            forwardX = 0;
            forwardY = -64;
            break;
        case 128:
            forwardX = -64;
            forwardY = 0;
            break;
        default:
            forwardX = 0;
            forwardY = 64;
            break;
        }
        rightX = -forwardY;
        rightY = forwardX;
    }

    /**
     * Takes the lowest set bit of mask, scales it by the facing's factor and keeps it only if that
     * bit is in mask. Mask 15 facing +x gives 1 * 8 = 8; mask 6 facing -x gives 2 * 2 = 4, which
     * is in 6.
     */
    public static final int directionToFlag(int mask) {
        int bit;
        if (forwardX > 0) {
            bit = 8;
        } else if (forwardX < 0) {
            bit = 2;
        } else if (forwardY < 0) {
            bit = 4;
        } else {
            bit = 1;
        }
        return (mask & -mask) * bit & mask;
    }

    /**
     * A position is blocked outside the 2048-unit map or where GameWorld.findUnitAt finds a unit
     * for this mask.
     */
    private static boolean blocked(int x, int y) {
        return x < 0 || y < 0 || x >= 2048 || y >= 2048 || GameWorld.findUnitAt(x, y, 29877) != null;
    }

    /**
     * A blocked step only refreshes the target ahead. Otherwise it records the last position and
     * move sign, and moves both the cursor and the player's stats position, so BattleState and the
     * camera see the new tile.
     */
    private static void step(int dx, int dy) {
        int x = cursorX + dx;
        int y = cursorY + dy;
        if (blocked(x, y)) {
            drawMapCursor();
            return;
        }
        GameWorld.computeDirection(cursorX >> 6, cursorY >> 6, x >> 6, y >> 6);
        lastX = cursorX;
        lastY = cursorY;
        moveX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        moveY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        cursorX = x;
        cursorY = y;
        GameSession.syncLeader();
        GameSession.currentStats.posX = cursorX;
        GameSession.currentStats.posY = cursorY;
        // animateCamera now eases the view and calls arrive() when it catches up.
        scrolling = true;
    }

    /**
     * Runs the effects of reaching a tile: marks the nearby region, runs the cell script, executes
     * each unit on the tile, starts a turn if playing, and picks the new target ahead.
     */
    private static void arrive() {
        int tx = cursorX >> 6;
        int ty = cursorY >> 6;
        markRegion();
        GameWorld.runCellScript(tx, ty, 0xf000 | GameWorld.commandBuf[1], true);
        for (Unit unit = GameWorld.spriteAt(cursorX, cursorY), next; unit != null; unit = next) {
            // The next link is read before execute(), so the walk follows the list as it was
            // before the unit acted.
            next = unit.prevLink;
            if (unit.unitType != null) {
                unit.execute();
            }
        }
        if (levelNumber != 0 && screenState == 3 && loadStage == 0) {
            GameWorld.beginTurn();
        }
        drawMapCursor();
    }

    /**
     * Moves up to pushDistance tiles along the push direction, stopping before the first blocked
     * tile; the distance is consumed either way.
     */
    private static void push() {
        for (int i = 0; i < pushDistance; i++) {
            if (blocked(cursorX + pushDirX * 64, cursorY + pushDirY * 64)) {
                break;
            }
            cursorX += pushDirX * 64;
            cursorY += pushDirY * 64;
        }
        pushDistance = 0;
        GameSession.syncLeader();
        drawMapCursor();
    }

    /**
     * Marks the 5x5 tiles around the player, with the corner clamped to 0..27 so the box stays
     * inside the 32-tile map: tile 30 gives corner 27, covering 27..31.
     */
    private static void markRegion() {
        GameWorld.markRegion(StringUtil.clamp((cursorX >> 6) - 2, 0, 27), StringUtil.clamp((cursorY >> 6) - 2, 0, 27), 5, 5);
    }

    /**
     * Acts on the target found ahead. A category 2 unit with a plan gets GameSession.useOn; a
     * category 5 unit with flag 0x2000000 on the tile directly ahead is toggled as a door;
     * anything else runs the script of the cell ahead. A turn begins only when useOn or toggleDoor
     * returns true.
     */
    private static void use() {
        Unit target = GameSession.pendingTarget;
        int x = cursorX + forwardX;
        int y = cursorY + forwardY;
        if (target != null && target.unitType.category == 2 && target.plan != null) {
            if (GameSession.useOn(target, x, y)) {
                GameWorld.beginTurn();
            }
        } else if (target != null && target.unitType.category == 5 && (target.flags & 0x2000000) != 0
                && target.tileIndex == (y >> 6) * 32 + (x >> 6)) {
            // The tile index is row * 32 + column of the position one tile ahead, so only a door
            // adjacent in the facing direction is toggled.
            int line = target.getObjectIndex();
            if (GameWorld.toggleDoor((MapRenderer.vertexFlags[line] & 0x400000) == 0 ? 15 : 16, line, true)) {
                SoundPlayer.playSimple(8);
                GameWorld.beginTurn();
            }
        } else {
            GameWorld.runCellScript(x >> 6, y >> 6, 0xf000, true);
        }
        drawMapCursor();
    }

    /**
     * Scans up to 8 tiles ahead, stopping at the map edge. In each tile, category 1 units are
     * skipped, and a category 0 unit ends the scan with no target; otherwise the first unit found
     * is kept, but a category 2 unit replaces it. The result becomes GameSession.pendingTarget for
     * use().
     */
    public static final void drawMapCursor() {
        Unit found = null;
        int x = cursorX;
        int y = cursorY;
        for (int i = 0; i < 8 && found == null; i++) {
            x += forwardX;
            y += forwardY;
            if (x < 0 || y < 0 || x >= 2048 || y >= 2048) {
                break;
            }
            for (Unit unit = GameWorld.spriteAt(x, y); unit != null; unit = unit.prevLink) {
                if (unit.unitType == null || unit.unitType.category == 1) {
                    continue;
                }
                if (unit.unitType.category == 0) {
                    found = null;
                    i = 8;
                    break;
                }
                if (found == null || unit.unitType.category == 2) {
                    found = unit;
                }
            }
        }
        GameSession.pendingTarget = found;
        markDirty();
    }

    /**
     * The screen shake always applies; the device vibrates only when the option is on and vibraMs
     * is positive.
     */
    public static final void vibrateFor(int shakeMs, int amplitude, int vibraMs) {
        shakeEndTime = App.frameTime + shakeMs;
        shakeAmplitude = amplitude;
        if (vibration && vibraMs > 0) {
            App.display.vibrate(vibraMs);
        }
    }

    // ---------------------------------------------------------------- redraw hooks

    public static final void markDirty() {
        needsRedraw = true;
    }

    /**
     * Renders and presents at once, outside the loop's own render step.
     */
    public static final void renderWorld() {
        if (MapRenderer.frameBuffer != null && levelNumber != 0) {
            MapRenderer.render(viewX, viewY, cursorSize, viewAngle);
            flush();
        }
    }

    /**
     * Clears needsRedraw, then repaints at once but only on the loop thread, for the same reason
     * as drawLoading.
     */
    public static final void flush() {
        needsRedraw = false;
        if (instance != null && Thread.currentThread() == thread) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    public static final void showCurrentTitle() {
        if (screenState == 4) {
            setScreenState(3);
        }
        drawMapCursor();
    }

    public static final void resetView() {
        markDirty();
    }

    public static final void refresh() {
        markDirty();
    }

    public static final void clearCaches() {
        PageNavigator.helpImage = null;
        PageNavigator.backgroundImage = null;
        System.gc();
    }

    public static final void resetBrightness() {
        MapRenderer.paletteInverted = false;
        markDirty();
    }

    // ---------------------------------------------------------------- dialogs

    private static void queueDialog(ScriptContext owner, StringBuffer text, int kind) {
        // A full queue closes the head first, with its script effects, to free a slot.
        if (queuedMessages == dialogText.length) {
            closeDialog();
        }
        StringBuffer sb = dialogText[queuedMessages];
        if (sb == null) {
            sb = dialogText[queuedMessages] = new StringBuffer(128);
        }
        sb.setLength(0);
        if (text != null) {
            // Text is wrapped to wrapWidth into the reused buffer; a null text leaves an empty
            // dialog.
            StringUtil.wrapText(text, wrapWidth, sb);
        }
        dialogOwner[queuedMessages] = owner;
        dialogKind[queuedMessages] = kind;
        // Timing and paging restart only when this dialog becomes the head; later ones are reset
        // by closeDialog.
        if (queuedMessages == 0) {
            dialogShownAt = App.frameTime;
            dialogLine = 0;
            promptLength = 0;
        }
        queuedMessages++;
        markDirty();
    }

    public static final void showDialog(ScriptContext owner, StringBuffer text, int style, int option) {
        queueDialog(owner, text, 0);
    }

    public static final void showScriptMessage(ScriptContext owner, StringBuffer text, int style, int option, boolean wait) {
        queueDialog(owner, text, wait ? KIND_WAIT : 0);
    }

    public static final void showTextBuffer(StringBuffer text, int flags) {
        queueDialog(null, text, 0);
    }

    public static final void showNamePrompt(ScriptContext owner, StringBuffer prompt) {
        queueDialog(owner, prompt, KIND_PROMPT | KIND_WAIT);
    }

    public static final void showHintText(StringBuffer text) {
        queueDialog(null, text, KIND_TIMED);
    }

    /**
     * Clears TIMED on the newest dialog, so it stays until a key closes it.
     */
    public static final void waitForKey() {
        if (queuedMessages > 0) {
            dialogKind[queuedMessages - 1] &= ~KIND_TIMED;
        }
    }

    public static final void showLabel(LabelRecord label) {
        textBuffer.setLength(0);
        // The '|' separator becomes a line break when the dialog is drawn.
        textBuffer.append(label.getTitle()).append('|').append(label.getDescription());
        queueDialog(null, textBuffer, KIND_TIMED);
    }

    public static final void showTitle(String left, String right) {
        // the soft-key captions of text pages: the full-screen canvas has no label bar to show them in
    }

    /**
     * Restarts the head's 3000 ms timeout.
     */
    public static final void processMessageQueue(boolean show) {
        if (show && queuedMessages > 0) {
            dialogShownAt = App.frameTime;
            markDirty();
        }
    }

    /**
     * Makes every queued dialog close by itself 3000 ms after it reaches the head.
     */
    public static final void flushMessages() {
        for (int i = 0; i < queuedMessages; i++) {
            dialogKind[i] |= KIND_TIMED;
        }
    }

    /**
     * Rows of 15 px between the box top at 41 and a 40 px bottom margin: a 320 px screen gives
     * (320 - 81) / 15 = 15 lines per page.
     */
    private static int dialogLines() {
        return (screenSize[3] - 41 - 40) / 15;
    }

    /**
     * Removes the head and shifts the rest down, moving its buffer to the freed slot for reuse. A
     * WAIT dialog releases the script and movement, then steps its owner on success or pops it
     * otherwise; ok stays true for all but prompts.
     */
    private static void closeDialog() {
        ScriptContext owner = dialogOwner[0];
        int kind = dialogKind[0];
        boolean ok = true;
        if ((kind & KIND_PROMPT) != 0) {
            for (int i = 0; i < 4; i++) {
                // A prompt succeeds only if exactly four digits were entered and each matches
                // GameWorld.nameBuf.
                ok &= promptLength == 4 && textBuffer.length() > i && textBuffer.charAt(i) == GameWorld.nameBuf[i];
            }
        }
        StringBuffer first = dialogText[0];
        for (int i = 1; i < queuedMessages; i++) {
            dialogText[i - 1] = dialogText[i];
            dialogOwner[i - 1] = dialogOwner[i];
            dialogKind[i - 1] = dialogKind[i];
        }
        queuedMessages--;
        dialogText[queuedMessages] = first;
        dialogOwner[queuedMessages] = null;
        dialogShownAt = App.frameTime;
        dialogLine = 0;
        promptLength = 0;
        markDirty();
        if ((kind & KIND_WAIT) != 0) {
            GameWorld.scriptWaiting = false;
            GameSession.moveEnabled = true;
            if (owner != null) {
                if (ok) {
                    owner.step();
                } else {
                    owner.pop();
                }
            }
        }
    }

    /**
     * In a prompt, a digit key appends one character until four are entered; before that, only
     * FIRE and key codes -5 and -6 close it. In other dialogs DOWN turns to the next page while
     * lines remain; any other key closes the dialog.
     */
    private static void dialogKey(int key, int action) {
        if ((dialogKind[0] & KIND_PROMPT) != 0) {
            if (key >= KEY_NUM0 && key <= KEY_NUM9 && promptLength < 4) {
                if (promptLength == 0) {
                    textBuffer.setLength(0);
                }
                textBuffer.append((char) (key + 80));
                promptLength++;
                markDirty();
                return;
            }
            if (action != FIRE && key != -6 && key != -5 && promptLength < 4) {
                return;
            }
        } else if (action == DOWN && (dialogLine + 1) * dialogLines() < StringUtil.countLines(dialogText[0])) {
            dialogLine++;
            markDirty();
            return;
        }
        closeDialog();
    }

    // ---------------------------------------------------------------- keys

    protected final void keyPressed(int keyCode) {
        synchronized (keyQueue) {
            if (keyCount < keyQueue.length) {
                keyQueue[keyCount++] = keyCode;
            }
        }
    }

    /**
     * Only UP and DOWN repeat, so held keys scroll without repeating other actions.
     */
    protected final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP || action == DOWN) {
            keyPressed(keyCode);
        }
    }

    /**
     * Each key is taken off the front under the lock but handled outside it, so handlers never
     * hold up keyPressed. getGameAction throws IllegalArgumentException for a code with no action,
     * which leaves action 0.
     */
    private void processKeys() {
        while (true) {
            int key;
            synchronized (keyQueue) {
                if (keyCount == 0) {
                    return;
                }
                key = keyQueue[0];
                keyCount--;
                System.arraycopy(keyQueue, 1, keyQueue, 0, keyCount);
            }
            int action = 0;
            try {
                action = getGameAction(key);
            } catch (IllegalArgumentException e) {
            }
            // Digit keys get action 0, so a number key that the device also maps to a direction
            // acts only as a digit.
            handleKey(key, key >= KEY_NUM0 && key <= KEY_NUM9 ? 0 : action);
            markDirty();
        }
    }

    private static void handleKey(int key, int action) {
        // Keys are dropped while a save, load or level load is pending.
        if (loadStage != 0 || pendingLoad != 0 || pendingSave != 0) {
            return;
        }
        // A queued dialog takes the key in every state except 0, 2 and 17.
        if (queuedMessages > 0 && screenState != 2 && screenState != 0 && screenState != 17) {
            dialogKey(key, action);
            return;
        }
        switch (screenState) {
        case 0:
            stateTime -= 1500;
            break;
        case 2:
            if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                PageNavigator.handleKey(key - KEY_NUM0);
            } else if (action == UP) {
                PageNavigator.previous();
            } else if (action == DOWN) {
                PageNavigator.next();
            } else if (action == LEFT) {
                PageNavigator.skipBackward();
            } else if (action == RIGHT) {
                PageNavigator.skipForward();
            } else if (action == FIRE) {
                PageNavigator.followLink();
            } else if (key == -6) {
                PageNavigator.activate();
            } else if (key == -7 || key == -8) {
                PageNavigator.goBack();
            }
            break;
        case 3:
            playKey(key, action);
            break;
        case 5:
            setScreenState(3);
            break;
        case 13:
            stateTime -= 2000;
            break;
        case 17:
            endCredits();
            break;
        case 20:
            if (action == FIRE) {
                GameWorld.runTrack();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Key codes -6 and -7 open a page, and 0 opens the map at any time. Moves, turns and weapon
     * changes wait until no world turn runs, the camera has stopped, no step is active,
     * transitionTimer has passed and no battle action is shown.
     */
    private static void playKey(int key, int action) {
        if (key == -6 || key == -7) {
            PageNavigator.setPage(20);
            return;
        }
        if (key == KEY_NUM0) {
            setScreenState(5);
            return;
        }
        if (GameWorld.mode != 0 || scrolling || stepActive != 0 || App.frameTime < transitionTimer
                || BattleState.phase != 0) {
            return;
        }
        if (key == KEY_STAR || key == KEY_NUM1) {
            GameSession.previousWeapon();
        } else if (key == KEY_POUND || key == KEY_NUM3) {
            GameSession.nextWeapon();
        } else if (action == UP) {
            step(forwardX, forwardY);
        } else if (action == DOWN) {
            step(-forwardX, -forwardY);
        } else if (key == KEY_NUM7) {
            step(-rightX, -rightY);
        } else if (key == KEY_NUM9) {
            step(rightX, rightY);
        } else if (action == LEFT || action == RIGHT) {
            // LEFT adds 64 and RIGHT subtracts 64, wrapping within 0..255; scrolling makes
            // arrive() run once the view has turned.
            facing = (facing + (action == LEFT ? 64 : -64)) & 255;
            updateDirection();
            scrolling = true;
        } else if (action == FIRE) {
            use();
        }
    }

    // ---------------------------------------------------------------- painting

    protected final void paint(Graphics g) {
        graphics = g;
        resetClip();
        // The loading screen also covers any state but 3 while a caption is set, such as a message
        // from showMessage.
        if (!started || loadStage != 0 || pendingLoad != 0 || pendingSave != 0
                || loadCaption.length() > 0 && screenState != 3) {
            paintLoading();
            return;
        }
        switch (screenState) {
        case 0:
            paintTitle();
            break;
        case 2:
            PageNavigator.render();
            break;
        case 5:
            paintMap();
            break;
        case 17:
            paintCredits();
            break;
        case 3:
        case 4:
        case 13:
        case 20:
            paintView();
            if (screenState == 20) {
                MessageOverlay.drawTopAndBottomText();
            } else {
                MessageOverlay.drawMessageLayout(3);
            }
            ParticleSystem.render(true);
            paintDialog();
            if (showDebug) {
                paintDebug();
            }
            break;
        default:
            setDrawColor(0xff000000);
            fillRect(0, 0, screenSize[2], screenSize[3]);
            break;
        }
    }

    /**
     * Draws the frame buffer, then blends one colour over it: a flash takes precedence, otherwise
     * the lasting tint at half its alpha, (a >>> 25) << 24, so 0x80ff0000 blends at 0x40. One
     * reused row array is drawn once per line.
     */
    private static void paintView() {
        if (MapRenderer.frameBuffer == null) {
            return;
        }
        graphics.drawRGB(MapRenderer.frameBuffer, 0, MapRenderer.screenWidth, 0, 0,
                MapRenderer.screenWidth, MapRenderer.screenHeight, false);
        int tint = BattleState.flashColor != 0 ? BattleState.flashColor
                : BattleState.tintColor != 0 ? (BattleState.tintColor >>> 25) << 24 | BattleState.tintColor & 0xffffff : 0;
        if (tint != 0) {
            int w = MapRenderer.screenWidth;
            if (tintRow == null || tintRow.length != w) {
                tintRow = new int[w];
            }
            for (int i = 0; i < w; i++) {
                tintRow[i] = tint;
            }
            for (int y = 0; y < MapRenderer.screenHeight; y++) {
                graphics.drawRGB(tintRow, 0, w, 0, y, w, 1, true);
            }
        }
    }

    /**
     * Without a load stage the bar wraps, growing 8 px per tick modulo w - 20; during a level load
     * it fills in 12 ticks. On a 240 px screen, tick 6 gives 6 * 220 / 12 = 110 px.
     */
    private static void paintLoading() {
        int w = screenSize[2];
        int h = screenSize[3];
        setDrawColor(0xff000000);
        fillRect(0, 0, w, h);
        int bar = loadTicks * 8 % (w - 20);
        if (loadStage != 0) {
            bar = loadTicks * (w - 20) / 12;
            if (bar > w - 20) {
                bar = w - 20;
            }
        }
        setDrawColor(0xffaaaaaa);
        drawRect(10, h / 2 + 10, w - 21, 8);
        setDrawColor(0xffcc2222);
        fillRect(12, h / 2 + 12, bar - 3 > 0 ? bar - 3 : 0, 5);
        if (loadCaption.length() > 0) {
            drawText(loadCaption, w / 2, h / 2 - 8, 18);
        }
    }

    private static void paintTitle() {
        int w = screenSize[2];
        int h = screenSize[3];
        setDrawColor(0xff000000);
        fillRect(0, 0, w, h);
        drawImage(menuImage, w / 2, h / 3, 48);
        drawImage(menuOverlayImage, w / 2, h * 2 / 3, 48);
    }

    private static void paintCredits() {
        int w = screenSize[2];
        int h = screenSize[3];
        setDrawColor(0xff000000);
        fillRect(0, 0, w, h);
        wrapBuffer.setLength(0);
        textBuffer.setLength(0);
        textBuffer.append(StringResources.getMultilineString225());
        StringUtil.wrapText(textBuffer, wrapWidth, wrapBuffer);
        String text = wrapBuffer.toString();
        // The text scrolls up 1 px per 40 ms from the bottom edge, 15 px per line; lines end at
        // '|' or, where none is left, at '\n'.
        int y = h - (App.frameTime - stateTime) / 40;
        int start = 0;
        int end;
        do {
            end = text.indexOf('|', start);
            if (end < 0) {
                end = text.indexOf('\n', start);
            }
            String line = end < 0 ? text.substring(start) : text.substring(start, end);
            if (y > -15 && y < h) {
                drawText(line, w / 2, y, 17);
            }
            y += 15;
            start = end + 1;
        } while (end >= 0);
        // Once the last line has passed the top, stateTime is reset so the text starts over.
        if (y < 0) {
            stateTime = App.frameTime;
        }
    }

    private static void paintMap() {
        int w = screenSize[2];
        int h = screenSize[3];
        // Scale is 12 px per 64-unit tile, with the player at the screen centre; only lines whose
        // flags have bit 0x200000 are drawn.
        int ox = w / 2 - cursorX * 12 / 64;
        int oy = h / 2 - cursorY * 12 / 64;
        setDrawColor(0xff000000);
        fillRect(0, 0, w, h);
        for (int i = 0; i < MapRenderer.vertexCount; i++) {
            if ((MapRenderer.vertexFlags[i] & 0x200000) == 0) {
                continue;
            }
            int tex = MapRenderer.vertexData[MapRenderer.vertexTexOffset + i];
            setDrawColor(tex == 18 || tex == 19 ? 0xffcc8833 : 0xffdddddd);
            drawLine(ox + MapRenderer.vertexData[MapRenderer.vertexX0Offset + i] * 12 / 64,
                    oy + MapRenderer.vertexData[MapRenderer.vertexY0Offset + i] * 12 / 64,
                    ox + MapRenderer.vertexData[MapRenderer.vertexX1Offset + i] * 12 / 64,
                    oy + MapRenderer.vertexData[MapRenderer.vertexY1Offset + i] * 12 / 64);
        }
        setDrawColor(0xffff3333);
        fillRect(w / 2 - 2, h / 2 - 2, 5, 5);
        // The heading mark is one-eighth of the forward vector, 8 px.
        drawLine(w / 2, h / 2, w / 2 + forwardX / 8, h / 2 + forwardY / 8);
    }

    private static void paintDialog() {
        if (queuedMessages == 0) {
            return;
        }
        String text = dialogText[0].toString();
        int lines = dialogLines();
        // Shows page dialogLine of the head; the box grows with the lines shown, plus one row for
        // a prompt.
        int first = dialogLine * lines;
        int w = screenSize[2];
        int count = StringUtil.countLines(dialogText[0]) - first;
        if (count > lines) {
            count = lines;
        }
        boolean prompt = (dialogKind[0] & KIND_PROMPT) != 0;
        int boxH = 15 * (count + (prompt ? 1 : 0)) + 8;
        setDrawColor(0xff000000);
        fillRect(4, 41, w - 9, boxH);
        setDrawColor(0xffaaaaaa);
        drawRect(4, 41, w - 9, boxH);
        int y = 45;
        int start = 0;
        for (int line = 0; start <= text.length() && line < first + count; line++) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            if (line >= first) {
                drawText(text, w / 2, y, 17, start, end - start);
                y += 15;
            }
            start = end + 1;
        }
        if (prompt) {
            // Pads the digits entered so far with '-' up to four for display, then cuts the buffer
            // back to the real entry; with nothing entered, leftover text is cleared first.
            textBuffer.setLength(promptLength == 0 ? 0 : textBuffer.length());
            for (int i = promptLength; i < 4; i++) {
                textBuffer.append('-');
            }
            drawText(textBuffer, w / 2, y, 17);
            textBuffer.setLength(promptLength);
        }
    }

    private static void paintDebug() {
        wrapBuffer.setLength(0);
        wrapBuffer.append(MapRenderer.frameTime).append("ms ").append(MessageOverlay.drawTimeMs).append(' ')
                .append(cursorX >> 6).append(',').append(cursorY >> 6);
        drawText(wrapBuffer, 2, viewOffset[3] - 32, 0);
    }

    // ---------------------------------------------------------------- 2-D drawing with the game's anchors

    private static int anchor(int a) {
        // Horizontal bits 4, 8 and 16 give LEFT, RIGHT and HCENTER; vertical bits 1, 2 and 32 give
        // TOP, BOTTOM and VCENTER, with the earlier bit winning and TOP|LEFT by default. 48 gives
        // HCENTER|VCENTER, and 18 gives HCENTER|BOTTOM.
        int m = 0;
        m |= (a & 4) != 0 ? Graphics.LEFT : (a & 8) != 0 ? Graphics.RIGHT : (a & 16) != 0 ? Graphics.HCENTER : Graphics.LEFT;
        m |= (a & 1) != 0 ? Graphics.TOP : (a & 2) != 0 ? Graphics.BOTTOM : (a & 32) != 0 ? Graphics.VCENTER : Graphics.TOP;
        return m;
    }

    public static final void setDrawColor(int argb) {
        // Graphics.setColor takes RGB only, so the alpha byte is dropped.
        graphics.setColor(argb & 0xffffff);
    }

    public static final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void drawImage(Image image, int x, int y, int a) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor(a));
        }
    }

    public static final void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        drawRegionAnchored(image, sx, sy, w, h, transform, x, y, 0);
    }

    /**
     * The source rectangle is clipped to the image, and nothing is drawn if it ends up empty.
     */
    public static final void drawRegionAnchored(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int a) {
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        if (sx + w > image.getWidth()) {
            w = image.getWidth() - sx;
        }
        if (sy + h > image.getHeight()) {
            h = image.getHeight() - sy;
        }
        if (w > 0 && h > 0) {
            graphics.drawRegion(image, sx, sy, w, h, transform, x, y, anchor(a));
        }
    }

    /**
     * A square centred on x, y, at least 1 px wide.
     */
    public static final void drawSprite(int x, int y, int size) {
        graphics.fillRect(x - size / 2, y - size / 2, size < 1 ? 1 : size, size < 1 ? 1 : size);
    }

    /**
     * Only sets the clip to this rectangle and draws nothing; resetClip restores the full screen.
     */
    public static final void fillPanel(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static final void resetClip() {
        graphics.setClip(0, 0, screenSize[2], screenSize[3]);
    }

    public static final void drawPanel(int x, int y, int w, int h, boolean frame, boolean strip) {
        setDrawColor(0xff101820);
        fillRect(x, y, w, h);
        if (frame) {
            setDrawColor(0xff8899aa);
            drawRect(x, y, w - 1, h - 1);
        }
        if (strip) {
            drawLine(x, y + h - 19, x + w, y + h - 19);
        }
    }

    /**
     * The thumb spans first..last out of total, scaled to h: h 100, first 10, last 30 and total 50
     * give a thumb at 20 px, 40 px tall. total must not be 0.
     */
    public static final void drawScrollBar(int x, int y, int h, int first, int last, int total, int visible) {
        setDrawColor(0xff444444);
        fillRect(x - 4, y, 3, h);
        setDrawColor(0xffcccccc);
        fillRect(x - 4, y + h * first / total, 3, h * (last - first) / total);
    }

    /**
     * Icons are 10x13 cells stacked vertically, one row per stat.
     */
    public static final void drawStatIcon(int stat, int x, int y, int a) {
        drawRegionAnchored(MessageOverlay.typeIcons, 0, 13 * stat, 10, 13, 0, x, y, a);
    }

    public static final void drawText(String s, int x, int y, int a) {
        drawText(s, x, y, a, 0, s.length());
    }

    public static final void drawText(StringBuffer s, int x, int y, int a) {
        drawText(s.toString(), x, y, a, 0, s.length());
    }

    public static final void drawText(StringBuffer s, int x, int y, int a, int start, int length) {
        drawText(s.toString(), x, y, a, start, length);
    }

    /**
     * The range is clamped to the string. At the first newline the text splits, and the remainder
     * goes 15 px lower. Width is length * 10 - 10 + 8, so 5 characters take 48 px and a centred
     * line shifts left by 24. Characters up to space advance without drawing.
     */
    public static final void drawText(String s, int x, int y, int a, int start, int length) {
        if (start < 0) {
            start = 0;
        }
        if (start + length > s.length()) {
            length = s.length() - start;
        }
        int newline = s.indexOf('\n', start);
        if (newline >= 0 && newline < start + length) {
            drawText(s, x, y, a, start, newline - start);
            drawText(s, x, y + 15, a, newline + 1, start + length - newline - 1);
            return;
        }
        if (length <= 0 || font == null) {
            return;
        }
        int w = length * ADVANCE - ADVANCE + GLYPH_W;
        if ((a & 8) != 0) {
            x -= w;
        } else if ((a & 16) != 0) {
            x -= w / 2;
        }
        if ((a & 2) != 0) {
            y -= GLYPH_H;
        } else if ((a & 32) != 0) {
            y -= GLYPH_H / 2;
        }
        for (int i = start; i < start + length; i++) {
            int c = s.charAt(i) & 0xff;
            if (c > 32) {
                graphics.drawRegion(font, (c & 15) * GLYPH_W, (c >> 4) * GLYPH_H, GLYPH_W, GLYPH_H, 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += ADVANCE;
        }
    }
}
