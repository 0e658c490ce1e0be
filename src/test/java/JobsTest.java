/*
 * Plays the game through simulated key presses and checks the static game state after each job,
 * such as the page number, screen state, player tile and session values. All jobs share the one
 * running game started in startGame, and JUnit runs them in name order, so job01 sees the first
 * pages of a fresh start. Later jobs first call newGame or toMainMenu to reach a known state. The
 * helpers read the rows of the current menu page and find the living goblin in the sprite pool.
 * killGoblin combines the two kinds of step, walking and fighting, that job05 and job10 both need.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the game, played through keys on App running in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Runs once for the whole class, so whatever a job leaves behind (toggled options, the chosen
     * language, the current page) is what the next job starts from.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start(true);
    }

    /**
     * Reads the label of row i on the page PageNavigator currently shows; pageShows keeps i below
     * PageNavigator.rowCount.
     */
    private static String line(int i) {
        return PageNavigator.rows[i].labelText.toString();
    }

    /**
     * Scans the rows of the current page for a substring through indexOf; with zero rows it
     * returns false.
     */
    private static boolean pageShows(String text) {
        for (int i = 0; i < PageNavigator.rowCount; i++) {
            if (line(i).indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first unit in the pool with a type of category 2 and bit 0x100000 set, or null.
     * killGoblin uses the result without a check, so the goblin must still be on the level.
     */
    private static Unit goblin() {
        for (int i = 0; i < GameWorld.spriteCount; i++) {
            Unit u = GameWorld.spritePool[i];
            if (u.unitType != null && u.unitType.category == 2 && (u.flags & 0x100000) != 0) {
                return u;
            }
        }
        return null;
    }

    /** Goes through the door of level 1 and hunts its goblin down. */
    private static Unit killGoblin() {
        GameDriver.walk(1, 2);
        GameDriver.walk(5, 2);
        Unit goblin = goblin();
        // Takes at most 40 rounds and stops as soon as the goblin's category changes from 2; job05
        // expects it to become 9, the corpse.
        for (int i = 0; i < 40 && goblin.unitType.category == 2; i++) {
            // tileIndex packs a tile as y * 32 + x, so a goblin at tileIndex 105 sits on tile (9,
            // 3), because 105 % 32 = 9 and 105 / 32 = 3.
            int dx = goblin.tileIndex % 32 - GameDriver.tileX();
            int dy = goblin.tileIndex / 32 - GameDriver.tileY();
            // The x difference is tested first, so the player lines up along x before y. With the
            // goblin at (9, 3) and the player at (5, 2), dx = 4 gives facing 0. Facing 64 is the
            // direction in which UP lowers tileY, as job04 shows.
            GameDriver.face(dx > 0 ? 0 : dx < 0 ? 128 : dy < 0 ? 64 : 192);
            // Fires only once the goblin is the pending target in front of the player; otherwise
            // it steps forward to close the distance.
            GameDriver.keys(GameSession.pendingTarget == goblin ? GameDriver.FIRE : GameDriver.UP);
            GameDriver.idle();
        }
        return goblin;
    }

    /**
     * Needs to run first: the fresh start shows page 60, then page 17. Accepting both with FIRE
     * reaches the main menu with sound on and the English label in row 0.
     */
    @Test
    public void job01_startShowsLanguageSoundQuestionAndMainMenu() {
        assertTrue(StringUtil.hasStore("SDCONFIG"));
        assertEquals(60, PageNavigator.currentPage);
        GameDriver.keys(GameDriver.FIRE);
        assertEquals(17, PageNavigator.currentPage);
        GameDriver.keys(GameDriver.FIRE);
        assertEquals(1, PageNavigator.currentPage);
        assertTrue(SoundPlayer.enabled);
        assertEquals("New game", line(0));
    }

    @Test
    public void job02_mainMenuPages() {
        // Page 12 holds the options. Its first row toggles vibration, which is left flipped, and
        // its second row turns sound off and then back on. Page 2 leads on to page 7 and, through
        // its fifth row, to screen state 17. Other main-menu rows open the page showing the
        // version text, page 61 and page 8. Choosing row 0 on page 8 returns to the main menu.
        GameDriver.toMainMenu();
        GameDriver.pick(1);
        assertEquals(12, PageNavigator.currentPage);
        boolean vibration = MainCanvas.vibration;
        GameDriver.pick(1);
        assertEquals(!vibration, MainCanvas.vibration);
        GameDriver.pick(2);
        assertEquals(false, SoundPlayer.enabled);
        GameDriver.pick(2);
        GameDriver.pick(3);
        assertEquals(58, PageNavigator.currentPage);
        GameDriver.toMainMenu();
        GameDriver.pick(2);
        assertEquals(2, PageNavigator.currentPage);
        GameDriver.pick(1);
        assertEquals(7, PageNavigator.currentPage);
        GameDriver.keys(GameDriver.FIRE);
        GameDriver.pick(5);
        assertEquals(17, MainCanvas.screenState);
        GameDriver.keys(GameDriver.FIRE);
        assertEquals(2, PageNavigator.currentPage);
        GameDriver.toMainMenu();
        GameDriver.pick(3);
        assertTrue(pageShows("v1.0.0"));
        GameDriver.keys(GameDriver.FIRE);
        GameDriver.pick(4);
        assertEquals(61, PageNavigator.currentPage);
        GameDriver.toMainMenu();
        GameDriver.pick(5);
        assertEquals(8, PageNavigator.currentPage);
        GameDriver.choose(0);
        assertEquals(1, PageNavigator.currentPage);
    }

    @Test
    public void job03_newGameLoadsLevelOneIntoThe3dView() throws Exception {
        // Screen state 3 is the in-game view, and a new game starts on tile (1, 2) of level 1.
        GameDriver.newGame();
        assertEquals(1, MainCanvas.levelNumber);
        assertEquals(3, MainCanvas.screenState);
        assertEquals(1, GameDriver.tileX());
        assertEquals(2, GameDriver.tileY());
        // Reads one frame pixel where a wall should be drawn; 0xff000000 is opaque black in ARGB,
        // so any other value means something was rendered there.
        int wall = GameDriver.frame().getRGB(88, 130);
        assertNotEquals(0xff000000, wall);
    }

    @Test
    public void job04_exploreStepsTurnsBlocksDoorsTriggersAndMap() {
        GameDriver.newGame();
        // LEFT only turns the player to facing 64 without moving; the following UP steps from y 2
        // to y 1, and a second UP does not move past the wall.
        GameDriver.keys(GameDriver.LEFT);
        GameDriver.idle();
        assertEquals(64, MainCanvas.facing);
        GameDriver.keys(GameDriver.UP);
        GameDriver.idle();
        assertEquals(1, GameDriver.tileY());
        GameDriver.keys(GameDriver.UP);
        GameDriver.idle();
        assertEquals("a wall blocks", 1, GameDriver.tileY());
        GameDriver.walk(1, 2);
        GameDriver.walk(4, 2);
        // Standing on (4, 2) makes the door ahead the pending target. It blocks UP until FIRE
        // opens it, which sets bit 0x400000 in the map vertex flags of the door's object.
        Unit door = GameSession.pendingTarget;
        assertEquals(5, door.unitType.category);
        GameDriver.keys(GameDriver.UP);
        GameDriver.idle();
        assertEquals("a closed door blocks", 4, GameDriver.tileX());
        GameDriver.keys(GameDriver.FIRE);
        GameDriver.idle();
        assertTrue((MapRenderer.vertexFlags[door.getObjectIndex()] & 0x400000) != 0);
        GameDriver.walk(3, 2);
        // Tile (3, 3) holds a trigger; its message may still be queued on MainCanvas rather than
        // shown, so either count is accepted.
        GameDriver.walk(3, 3);
        assertTrue(MessageOverlay.messageCount > 0 || MainCanvas.queuedMessages > 0);
        // The 0 key switches to screen state 5, and FIRE returns to the view.
        GameDriver.keys(Canvas.KEY_NUM0);
        assertEquals(5, MainCanvas.screenState);
        GameDriver.keys(GameDriver.FIRE);
        assertEquals(3, MainCanvas.screenState);
    }

    @Test
    public void job05_fightKillsTheGoblinAndChangesWeapon() {
        GameDriver.newGame();
        Unit goblin = killGoblin();
        assertEquals("the corpse stays", 9, goblin.unitType.category);
        assertTrue(GameSession.experience > 0);
        // After the fight, GameWorld.mode is back to 0 and the view is showing. Key 3 then
        // switches the weapon.
        assertEquals(0, GameWorld.mode);
        assertEquals(3, MainCanvas.screenState);
        int weapon = GameSession.currentStats.weapon;
        GameDriver.keys(Canvas.KEY_NUM3);
        assertNotEquals(weapon, GameSession.currentStats.weapon);
    }

    @Test
    public void job06_itemsArePickedUpUsedAndBought() {
        GameDriver.newGame();
        // Tile (2, 3) gives one charge of ability 0, and tile (2, 4) gives 20 bonus points.
        GameDriver.walk(2, 3);
        assertEquals(1, GameSession.abilityCharges[0]);
        GameDriver.walk(2, 4);
        assertEquals(20, GameSession.bonusPoints);
        GameDriver.menu(41);
        GameDriver.pick(2);
        assertEquals(45, PageNavigator.currentPage);
        // Buying on page 45 costs 10 of the 20 points and sets unlock bit 4, the same bit grant(1,
        // 2, 1) sets in RulesTest.
        GameDriver.choose(1);
        assertEquals(10, GameSession.bonusPoints);
        assertTrue((GameSession.unlockedFlags & 4) != 0);
        GameDriver.keys(GameDriver.SOFT_RIGHT);
        GameDriver.choose(52);
        // HP is lowered to 50 so the potion has room to heal: 50 + 40 = 90. The potion also uses
        // up the one charge.
        GameSession.currentStats.setHp(50);
        GameDriver.pick(2);
        assertEquals(54, PageNavigator.currentPage);
        GameDriver.choose(1);
        assertEquals(0, GameSession.abilityCharges[0]);
        assertEquals("a heal potion gives 40 HP", 90, GameSession.currentStats.hp);
    }

    @Test
    public void job07_inGameMenuPages() {
        GameDriver.newGame();
        GameDriver.menu(21);
        assertEquals(21, PageNavigator.currentPage);
        // SOFT_RIGHT leaves the current page, and choose then opens the next page; two SOFT_RIGHT
        // presses from page 30 close the menu back to screen state 3.
        GameDriver.keys(GameDriver.SOFT_RIGHT);
        GameDriver.choose(22);
        assertEquals(22, PageNavigator.currentPage);
        GameDriver.keys(GameDriver.SOFT_RIGHT);
        GameDriver.choose(23);
        assertEquals(23, PageNavigator.currentPage);
        GameDriver.keys(GameDriver.SOFT_RIGHT);
        GameDriver.choose(30);
        assertEquals(30, PageNavigator.currentPage);
        GameDriver.keys(GameDriver.SOFT_RIGHT);
        GameDriver.keys(GameDriver.SOFT_RIGHT);
        assertEquals(3, MainCanvas.screenState);
        GameDriver.walk(3, 2);
        // The player first walks to (3, 2), so a tileX of 1 after the restart shows the level
        // start was restored and not the position before it.
        GameDriver.menu(35);
        GameDriver.choose(1);
        GameDriver.idle();
        assertEquals("restart puts the player back at the level start", 1, GameDriver.tileX());
    }

    @Test
    public void job08_saveLoadContinueAndOptionsKept() {
        GameDriver.newGame();
        GameDriver.walk(2, 2);
        // Saves at (2, 2) through the soft-left menu, moves away to (3, 3), then loads through
        // page 32. Ending back at (2, 2) shows the load took effect.
        GameDriver.keys(GameDriver.SOFT_LEFT);
        GameDriver.pick(3);
        GameDriver.idle();
        GameDriver.walk(3, 3);
        GameDriver.keys(GameDriver.SOFT_LEFT);
        GameDriver.pick(4);
        assertEquals(32, PageNavigator.currentPage);
        GameDriver.choose(1);
        GameDriver.idle();
        assertEquals(2, GameDriver.tileX());
        assertEquals(2, GameDriver.tileY());
        GameDriver.toMainMenu();
        // FIRE on the main menu now opens page 11; its first row continues the saved game, which
        // can take a while to load.
        GameDriver.keys(GameDriver.FIRE);
        assertEquals(11, PageNavigator.currentPage);
        GameDriver.pick(0);
        GameDriver.await(() -> MainCanvas.screenState == 3, 20000);
        GameDriver.idle();
        assertEquals(2, GameDriver.tileX());
        GameDriver.toMainMenu();
        GameDriver.pick(1);
        boolean vibration = MainCanvas.vibration;
        GameDriver.pick(1);
        GameDriver.keys(GameDriver.SOFT_RIGHT);
        // Puts the old value back in memory only. The following loadConfig then has to read the
        // toggled value from the SDCONFIG store, which proves that leaving the options page wrote
        // the option there.
        MainCanvas.vibration = vibration;
        GameWorld.loadConfig();
        assertEquals("SDCONFIG keeps the option for the next start", !vibration, MainCanvas.vibration);
    }

    @Test
    public void job09_deathOffersLoadRestartAndQuit() {
        GameDriver.newGame();
        GameDriver.walk(2, 2);
        // 1000 damage is far above the 100 HP of a fresh player, which leads to screen state 13
        // and then page 34 with three rows below the first.
        GameSession.takeDamage(1000, null);
        GameDriver.await(() -> MainCanvas.screenState == 13, 5000);
        GameDriver.await(() -> PageNavigator.currentPage == 34, 10000);
        assertEquals(3, PageNavigator.rowCount - 1);
        GameDriver.choose(1);
        GameDriver.await(() -> MainCanvas.screenState == 3, 20000);
        GameDriver.idle();
        // Choosing row 1 puts the player back on tile x 1 with the full 100 HP, even though the
        // death happened at x 2.
        assertEquals(100, GameSession.currentStats.hp);
        assertEquals(1, GameDriver.tileX());
    }

    @Test
    public void job10_levelExitSavesACheckpointShowsTheSummaryAndLoadsTheNextLevel() {
        GameDriver.newGame();
        killGoblin();
        // The exit lies past the goblin, so killGoblin runs first. Stepping onto (11, 2) shows the
        // summary on page 13, which needs the SDBPLAYER checkpoint store to exist.
        GameDriver.walk(10, 2);
        GameDriver.walk(11, 2);
        GameDriver.await(() -> PageNavigator.currentPage == 13, 10000);
        assertTrue(StringUtil.hasStore("SDBPLAYER"));
        GameDriver.keys(GameDriver.FIRE);
        GameDriver.await(() -> MainCanvas.screenState == 3, 20000);
        GameDriver.idle();
        assertEquals(2, MainCanvas.levelNumber);
    }

    @Test
    public void job11_lastLevelEndsTheGameWithStatsRatingAndCredits() {
        GameDriver.newGame();
        GameDriver.keys(GameDriver.SOFT_LEFT);
        // The digit code 3666 on the soft-left menu opens a page from which page 37 lists levels.
        // Its last row loads level 9, whose exit is at (5, 2).
        GameDriver.digits("3666");
        GameDriver.pick(2);
        assertEquals(37, PageNavigator.currentPage);
        GameDriver.pick(PageNavigator.rowCount - 1);
        GameDriver.await(() -> MainCanvas.screenState == 3, 20000);
        GameDriver.idle();
        assertEquals(9, MainCanvas.levelNumber);
        GameDriver.walk(5, 2);
        GameDriver.await(() -> PageNavigator.currentPage == 13, 10000);
        // Each FIRE advances one step, from page 13 to pages 15 and 16, then to screen state 17,
        // and finally to the main menu with levelNumber reset to 0.
        assertTrue(MainCanvas.gameFinished);
        GameDriver.keys(GameDriver.FIRE);
        assertEquals(15, PageNavigator.currentPage);
        GameDriver.keys(GameDriver.FIRE);
        assertEquals(16, PageNavigator.currentPage);
        GameDriver.keys(GameDriver.FIRE);
        assertEquals(17, MainCanvas.screenState);
        GameDriver.keys(GameDriver.FIRE);
        assertEquals(1, PageNavigator.currentPage);
        assertEquals(0, MainCanvas.levelNumber);
    }

    @Test
    public void job12_scriptsShowSignsChestsMessagesAndTheCutscene() {
        GameDriver.newGame();
        GameDriver.walk(3, 2);
        // At (3, 2), facing 64 puts the sign in front; FIRE on it shows a message directly.
        GameDriver.face(64);
        GameDriver.keys(GameDriver.FIRE);
        assertTrue(MessageOverlay.messageCount > 0);
        GameDriver.walk(4, 2);
        GameDriver.face(64);
        GameDriver.keys(GameDriver.FIRE);
        // The chest at (4, 2) queues its message on MainCanvas and gives 15 bonus points once the
        // game has idled.
        assertTrue(MainCanvas.queuedMessages > 0);
        GameDriver.idle();
        assertEquals(15, GameSession.bonusPoints);
        GameDriver.face(0);
        GameDriver.keys(GameDriver.FIRE);
        GameDriver.idle();
        // Facing 0 and pressing FIRE, then stepping UP, starts the cutscene in screen state 20.
        // The job waits for its upper text and for the return to screen state 3 with the player on
        // x 5.
        GameDriver.keys(GameDriver.UP);
        GameDriver.await(() -> MainCanvas.screenState == 20, 5000);
        GameDriver.await(() -> MessageOverlay.upperText.length() > 0, 5000);
        GameDriver.await(() -> MainCanvas.screenState == 3, 20000);
        assertEquals(5, GameDriver.tileX());
    }

    @Test
    public void job14_anotherLanguageReloadsTheTexts() {
        GameDriver.toMainMenu();
        GameDriver.pick(1);
        GameDriver.pick(3);
        // Row 2 of the language page loads the Spanish texts and row 1 loads English; the job
        // switches back so English stays as job01 found it.
        GameDriver.choose(2);
        GameDriver.toMainMenu();
        assertEquals("Nueva partida", line(0));
        GameDriver.pick(1);
        GameDriver.pick(3);
        GameDriver.choose(1);
        GameDriver.toMainMenu();
        assertEquals("New game", line(0));
    }

    @Test
    public void job16_digitCodesOnMenuPages() {
        GameDriver.toMainMenu();
        GameDriver.digits("4332");
        // The code 4332 sets unlockedFlags to exactly 1921 | 12 | 64 = 1997 and raises
        // resourceLevels[2] above 0.
        assertEquals(1921 | 12 | 64, GameSession.unlockedFlags);
        assertTrue(GameSession.resourceLevels[2] > 0);
        boolean skip = GameWorld.skipAnim;
        // 6969 toggles skipAnim, so it is entered a second time to restore the original value;
        // 3366 toggles showDebug and leaves it flipped.
        GameDriver.digits("6969");
        assertEquals(!skip, GameWorld.skipAnim);
        GameDriver.digits("6969");
        boolean debug = MainCanvas.showDebug;
        GameDriver.digits("3366");
        assertEquals(!debug, MainCanvas.showDebug);
        GameDriver.digits("3666");
        assertEquals(36, PageNavigator.currentPage);
        GameDriver.pick(1);
        assertEquals(38, PageNavigator.currentPage);
        assertNotNull(PageNavigator.rows[0].valueText);
        GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.keys(GameDriver.SOFT_LEFT);
        // Inside a game, the code 43629 on the soft-left menu refills HP to maxHp.
        GameDriver.digits("43629");
        assertEquals(GameSession.currentStats.maxHp, GameSession.currentStats.hp);
    }
}
