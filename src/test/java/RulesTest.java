/*
 * Exercises the game's rules by calling them directly while the shared game stays halted on a menu
 * page in level 1. A fresh player state before each test makes the numbers predictable. For
 * example, the damage test expects 100 HP, so 10 damage leaves 90. Helpers place combatants at
 * tile centers and read the top message through reflection. The zz test sorts last because it
 * reloads the map of every level and replaces the level 1 data the other tests use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the jobs rest on, called directly while the running game waits on its stats page (the world is then
 * neither updated nor drawn), in level 1 as a new game leaves it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @BeforeClass
    public static void startInLevelOne() throws Exception {
        GameDriver.start();
        // The two FIRE presses pass the language and sound pages. Opening page 21 afterwards keeps
        // the world from updating while the tests change it.
        GameDriver.keys(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.newGame();
        GameDriver.menu(21);
    }

    @Before
    public void freshPlayer() {
        // Resets the session and the battle flags, so no HP, experience or result bit from a
        // previous test leaks into the next.
        GameSession.resetState();
        BattleState.flags = 0;
    }

    /**
     * Converts a tile index to the world coordinate of its center at 64 units per tile; tile 9
     * gives 9 * 64 + 32 = 608.
     */
    private static int at(int tile) {
        return tile * 64 + 32;
    }

    private static Unit goblin() {
        // Finds the unit on tile (9, 3) using mask 1 << 2, the tile where killGoblin in JobsTest
        // also finds the goblin.
        return GameWorld.findUnitAt(at(9), at(3), 1 << 2);
    }

    private static BattleCreature creature(int weapon, int x, int y) {
        // Zeroes the armor so the defender does not soften the damage results the tests check.
        BattleCreature c = GameSession.currentStats.copy();
        c.setArmor(0);
        c.weapon = (byte) weapon;
        c.posX = at(x);
        c.posY = at(y);
        return c;
    }

    @Test
    public void collisionBlocksWallsMonstersAndClosedDoorsButNotPickups() {
        int player = 29877;
        // The same player mask gives different results by tile. Tile (0, 2) returns spritePool[0],
        // and the goblin (category 2) and the closed door (category 5) block. The potion on (2, 3)
        // is found only with mask -1, and the empty tile (2, 2) gives null.
        assertSame(GameWorld.spritePool[0], GameWorld.findUnitAt(at(0), at(2), player));
        assertEquals(2, GameWorld.findUnitAt(at(9), at(3), player).unitType.category);
        assertEquals(5, GameWorld.findUnitAt(at(5), at(2), player).unitType.category);
        assertNull("a potion lies on the floor", GameWorld.findUnitAt(at(2), at(3), player));
        assertNotNull(GameWorld.findUnitAt(at(2), at(3), -1));
        assertNull(GameWorld.findUnitAt(at(2), at(2), player));
        assertSame("the player is found by its own bit", GameWorld.spritePool[1],
                GameWorld.findUnitAt(MainCanvas.cursorX, MainCanvas.cursorY, 2));
    }

    @Test
    public void distancesCountTiles() {
        // tileDistance takes a squared distance in world units and returns whole tiles. 64 * 64
        // gives 1 and 192 * 192 gives 3, while the diagonal 2 * 64 * 64, about 90.5 units, still
        // gives 1.
        assertEquals(0, BattleState.tileDistance(0));
        assertEquals(1, BattleState.tileDistance(64 * 64));
        assertEquals(3, BattleState.tileDistance(3 * 64 * 3 * 64));
        assertEquals(1, BattleState.tileDistance(64 * 64 + 64 * 64));
    }

    @Test
    public void attackRollMissesOutOfRangeAndHitsAStrongAttackerInRange() {
        ByteRecord fists = BattleState.records[0];
        BattleCreature attacker = creature(0, 2, 2);
        // The target stands two tiles beyond the maximum range of weapon 0, which sets flag 0x400
        // and deals no damage.
        BattleCreature target = creature(0, 2 + fists.getMaxRange() + 2, 2);
        BattleCreature.resolveAttack(attacker, target);
        assertTrue("out of range", (BattleState.flags & 0x400) != 0);
        assertEquals(0, BattleState.lastDamage);

        BattleState.flags = 0;
        // Speed 99 makes the attacking creature strong enough to land the hit. Moving the target
        // to exactly the maximum range shows that the range limit includes its end, and a hit sets
        // bit 0 or 1.
        attacker.setSpeed(99);
        target.posX = at(2 + fists.getMaxRange());
        BattleCreature.resolveAttack(attacker, target);
        assertTrue("hit", (BattleState.flags & 3) != 0);
        assertTrue(BattleState.lastDamage > 0);
    }

    @Test
    public void damageOfANormalHitVariesBetweenTheWeaponsBounds() {
        BattleCreature attacker = creature(0, 2, 2);
        BattleCreature target = creature(0, 3, 2);
        Set<Integer> damages = new HashSet<Integer>();
        // 60 rolls between neighboring tiles must give more than one distinct damage value.
        for (int i = 0; i < 60; i++) {
            damages.add(BattleCreature.computeDamage(attacker, target));
        }
        assertTrue("damages " + damages, damages.size() > 1);
    }

    private static String topMessage() {
        try {
            java.lang.reflect.Field stack = MessageOverlay.class.getDeclaredField("messageStack");
            stack.setAccessible(true);
            return ((StringBuffer[]) stack.get(null))[0].toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void damageLowersHealthWarnsWhenLowAndHealingStopsAtTheMaximum() {
        GameSession.takeDamage(10, null);
        assertEquals(90, GameSession.currentStats.hp);
        assertEquals(StringResources.damaged().replace("%1", "10"), topMessage());
        // 90 - 65 = 25 HP is low enough for the warning, which replaces the damage message as the
        // top entry.
        GameSession.takeDamage(65, null);
        assertEquals(25, GameSession.currentStats.hp);
        assertEquals("the warning replaces the queue", StringResources.hpLow(), topMessage());
        // Healing 200 clamps at maxHp and returns true, while healing 1 at full HP returns false.
        assertTrue(GameSession.changeHp(200));
        assertEquals(GameSession.currentStats.maxHp, GameSession.currentStats.hp);
        assertTrue(!GameSession.changeHp(1));
    }

    @Test
    public void monsterDamageKillsAndLeavesACorpse() {
        Unit goblin = goblin();
        int hp = goblin.plan.stats.hp;
        // After 1 point of damage, the rest of the goblin's HP plus kill(true) turns it into
        // category 9 and awards experience.
        goblin.applyDamage(1);
        assertEquals(hp - 1, goblin.plan.stats.hp);
        goblin.applyDamage(goblin.plan.stats.hp);
        goblin.kill(true);
        assertEquals(9, goblin.unitType.category);
        assertTrue("experience for the kill", GameSession.experience > 0);
    }

    @Test
    public void levelUpAtTheThresholdRaisesTheStats() {
        int maxHp = GameSession.baseStats.maxHp;
        int attack = GameSession.baseStats.attack;
        // One point short of the threshold keeps level 1. The last point raises the level to 2,
        // adds 10 max HP and 1 attack, refills HP, and moves the threshold to thresholdFor(2).
        GameSession.addExperience(GameSession.nextLevelExperience - GameSession.experience - 1);
        assertEquals(1, GameSession.playerLevel);
        GameSession.addExperience(1);
        assertEquals(2, GameSession.playerLevel);
        assertEquals(maxHp + 10, GameSession.baseStats.maxHp);
        assertEquals(attack + 1, GameSession.baseStats.attack);
        assertEquals(GameSession.currentStats.maxHp, GameSession.currentStats.hp);
        assertEquals(GameSession.thresholdFor(2), GameSession.nextLevelExperience);
    }

    @Test
    public void sessionSaveAndLoadRoundTrip() throws Exception {
        GameSession.bonusPoints = 37;
        GameSession.unlockedFlags = 7;
        GameSession.currentStats.setHp(61);
        GameSession.resourceLevels[2] = 5;
        // A defense of 200 lies outside the signed byte range of -128 to 127, so getting it back
        // checks that the saved stats keep larger values.
        GameSession.baseStats.setDefense(200);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(GameSession.save(new DataOutputStream(bytes)));
        GameSession.resetState();
        assertTrue(GameSession.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertEquals(37, GameSession.bonusPoints);
        assertEquals(7, GameSession.unlockedFlags);
        assertEquals(61, GameSession.currentStats.hp);
        assertEquals(5, GameSession.resourceLevels[2]);
        assertEquals("stats above 127 stay", 200, GameSession.baseStats.defense);
    }

    @Test
    public void grantsAddGoldAndWeaponsThatCanBeSelected() {
        GameSession.bonusPoints = 0;
        // grant(4, 0, 12) adds 12 bonus points, and grant(1, 2, 1) sets unlock bit 1 << 2 = 4 for
        // weapon 2, which setWeapon then accepts.
        assertTrue(GameSession.grant(4, 0, 12));
        assertEquals(12, GameSession.bonusPoints);
        assertTrue(GameSession.grant(1, 2, 1));
        assertTrue((GameSession.unlockedFlags & 4) != 0);
        GameSession.setWeapon(2);
        assertEquals(2, GameSession.currentStats.weapon);
    }

    @Test
    public void textFormattingAndWrapping() {
        // %1 and %2 refer to arguments by position, not order of use, and %% gives one literal
        // percent sign.
        TextFormatter.setPattern("%2 and %1: 100%%");
        TextFormatter.addArg("one");
        TextFormatter.addIntArg(2);
        assertEquals("2 and one: 100%", TextFormatter.toFormattedString());
        StringBuffer out = new StringBuffer();
        // At width 8, words wrap at spaces and the existing '|' is kept as a break, giving three
        // lines. A first word longer than the width stays whole on its own line.
        StringUtil.wrapText(new StringBuffer("a door opens|far away"), 8, out);
        assertEquals("a door|opens|far away", out.toString());
        assertEquals(3, StringUtil.countLines(out));
        out.setLength(0);
        StringUtil.wrapText(new StringBuffer("unbelievable ends"), 8, out);
        assertTrue("a first word longer than the line: " + out, out.toString().endsWith("unbelievable|ends"));
        // overflow is a one-element out parameter. The call sets it when the text does not fit in
        // the given single line and clears it when the text fits, so the second call must reset
        // the true left by the first.
        boolean[] overflow = {false};
        out.setLength(0);
        StringUtil.wrapTextFrom(new StringBuffer("one two three"), 3, out, 1, '|', overflow);
        assertTrue("the text did not fit in one line", overflow[0]);
        out.setLength(0);
        StringUtil.wrapTextFrom(new StringBuffer("one"), 9, out, 1, '|', overflow);
        assertTrue("the text fit", !overflow[0]);
    }

    @Test
    public void pageTextsKeepTheirOwnFlagsAndShowTheirFirstLine() {
        TextWrapper page = new TextWrapper();
        page.setTexts(new StringBuffer("a"), new StringBuffer("x"), 0, 0, null);
        // The second setTexts replaces the texts of the first, and valueText keeps "two--one"
        // unchanged.
        page.setTexts(new StringBuffer("a"), new StringBuffer("two--one"), 2, 0, new StringBuffer("First line\nmore"));
        assertEquals("kept as given", "two--one", page.valueText.toString());
        StringBuffer out = new StringBuffer();
        // trimText replaces the contents of out with the first line of the text followed by the
        // \177 character. Text whose first line is ".." yields only \177.
        page.trimText(out);
        assertEquals("First line\177", out.toString());
        page.setTexts(null, null, 2, 0, new StringBuffer("..\nmore"));
        page.trimText(out);
        assertEquals("\177", out.toString());
    }

    /** A class loader whose resource streams deliver at most three bytes a read, as a device's may. */
    private static final class TrickleLoader extends ClassLoader {
        /**
         * The parent is App's own loader, so every lookup other than the throttled streams behaves
         * as usual.
         */
        TrickleLoader() {
            super(App.class.getClassLoader());
        }

        public InputStream getResourceAsStream(String name) {
            // Bulk reads are cut to at most 3 bytes. Code that assumes one read fills its buffer
            // would then get incomplete data.
            return new FilterInputStream(super.getResourceAsStream(name)) {
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 3));
                }
            };
        }

        Class<?> define(String name) throws IOException {
            // Copies the class bytes from App's loader and defines the class again here. Resource
            // lookups through that class then go to this loader and its throttled streams.
            InputStream in = App.class.getResourceAsStream("/" + name + ".class");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                bytes.write(b);
            }
            return defineClass(name, bytes.toByteArray(), 0, bytes.size());
        }
    }

    @Test
    public void tablesAreReadWholeFromStreamsThatDeliverAFewBytesAtATime() throws Exception {
        byte[] expected = DataReader.readByteArray(14);
        Class<?> app = App.appClass;
        try {
            // The comparison depends on DataReader reading resources through App.appClass, so
            // swapping it routes table 14 through the throttled stream. The finally block restores
            // the original class for the tests that follow.
            App.appClass = new TrickleLoader().define("FrameInfo");
            assertTrue(Arrays.equals(expected, DataReader.readByteArray(14)));
        } finally {
            App.appClass = app;
        }
    }

    @Test
    public void messagesQueueAndAFlaggedOneClearsTheQueue() {
        MessageOverlay.messageCount = 0;
        MessageOverlay.showText("first");
        MessageOverlay.showText("second");
        assertEquals(2, MessageOverlay.messageCount);
        // Flag 1 empties the queue before the new text is added, so the count drops from 2 to 1.
        MessageOverlay.showTextWithFlags("urgent", 1);
        assertEquals("flag 1 clears the queue", 1, MessageOverlay.messageCount);
    }

    @Test
    public void menuRowsWrapAndSkipTheTitle() {
        // SOFT_RIGHT on page 21 goes to page 20 with row 1 selected, because row 0 is a title. UP
        // from row 1 wraps to the last row and DOWN wraps back to row 1.
        GameDriver.keys(GameDriver.SOFT_RIGHT);
        assertEquals(20, PageNavigator.currentPage);
        assertEquals(1, PageNavigator.selectedIndex);
        GameDriver.keys(GameDriver.UP);
        assertEquals(PageNavigator.rowCount - 1, PageNavigator.selectedIndex);
        GameDriver.keys(GameDriver.DOWN);
        assertEquals(1, PageNavigator.selectedIndex);
        GameDriver.keys(GameDriver.RIGHT);
        assertTrue(PageNavigator.selectedIndex > 1);
        // Returns to page 21 so the world stays halted for the remaining tests.
        GameDriver.choose(21);
        assertEquals(21, PageNavigator.currentPage);
    }

    @Test
    public void zz_mapLoaderReadsEveryLevelOfTheGame() throws Exception {
        int[] levels = {1, 2, 3, 5, 6, 7, 8, 9};
        for (int i = 0; i < levels.length; i++) {
            // Clearing the cache and resetting the stage makes each load start from the beginning
            // instead of reusing the previous level. Loading counts the stages for which
            // loadNextStage returns 1, which must be exactly five.
            MapRenderer.clearCache();
            MapRenderer.loadStage = 0;
            assertTrue(MapRenderer.loadLevel(levels[i]));
            int stages = 0;
            while (MapRenderer.loadNextStage() == 1) {
                stages++;
            }
            assertEquals(5, stages);
            assertEquals(levels[i], MapRenderer.levelIndex);
            assertTrue(MapRenderer.vertexCount > 0 && MapRenderer.objectTotal > 0);
            assertTrue(GameWorld.levelNames[levels[i] - 1].length() > 0);
        }
    }
}
