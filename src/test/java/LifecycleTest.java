/*
 * Checks sound, pause and resume, and destroy on the MIDlet running in the emulator. The three
 * jobs run in name order and each continues from the state the previous one left. job13 answers
 * the sound question and moves between menus and a level. job15 starts in the in-game menu that
 * job13 ends on. job15z tears the MIDlet down last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Sound, pause and resume, and the ends of the MIDlet, on App running in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // One FIRE passes the first page, so job13 starts on the sound question and answers it
        // with row 0, which leaves sound off.
        GameDriver.start();
        GameDriver.keys(GameDriver.FIRE);
    }

    /**
     * Reads SoundPlayer's private static players array through reflection. Slot 2 is the one the
     * jobs treat as the music player: it is null while sound is off.
     */
    private static Player music() throws Exception {
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(null))[2];
    }

    @Test
    public void job13_musicAndEffectsPlayOnlyWhileSoundIsOn() throws Exception {
        GameDriver.choose(0);
        assertFalse(SoundPlayer.enabled);
        assertNull(music());
        GameDriver.pick(1);
        GameDriver.pick(2);
        assertTrue(SoundPlayer.enabled);
        assertTrue("menu music loops", SoundPlayer.looping);
        assertEquals(Player.STARTED, music().getState());
        GameDriver.newGame();
        assertNotNull(music());
        assertFalse("level music", SoundPlayer.looping);
        // Row 2 of in-game page 22 turns sound off and then on again, as on the options page.
        GameDriver.menu(22);
        GameDriver.pick(2);
        assertFalse(SoundPlayer.enabled);
        assertNull(music());
        GameDriver.pick(2);
    }

    @Test
    public void job15_pauseStopsTheLoopAndResumeOffersToContinue() throws Exception {
        // Two SOFT_RIGHT presses close the in-game menu left by job13 and return to the view.
        GameDriver.keys(GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT);
        assertEquals(3, MainCanvas.screenState);
        MIDletBridge.getMIDletAccess(GameDriver.app).pauseApp();
        // The first sleep lets a tick already in progress finish, so the tick counter must then
        // stay unchanged over the next 500 ms while paused.
        GameDriver.sleep(200);
        int tick = MainCanvas.tickCounter;
        GameDriver.sleep(500);
        assertEquals(tick, MainCanvas.tickCounter);
        assertNull(music());
        MIDletBridge.getMIDletAccess(GameDriver.app).startApp();
        // Resuming opens page 18; its row 0 continues at the same spot, tile x 1.
        GameDriver.await(() -> PageNavigator.currentPage == 18, 5000);
        GameDriver.choose(0);
        assertEquals(3, MainCanvas.screenState);
        assertEquals(1, GameDriver.tileX());
    }

    /**
     * The z in the name sorts this job after job15, because destroying the MIDlet ends the shared
     * game. At most one more tick may run after destroyApp, the frame buffer is released, and the
     * options store remains.
     */
    @Test
    public void job15z_destroyReleasesAndKeepsTheOptions() throws Exception {
        MIDletBridge.getMIDletAccess(GameDriver.app).destroyApp(true);
        int tick = MainCanvas.tickCounter;
        GameDriver.sleep(500);
        assertTrue(MainCanvas.tickCounter <= tick + 1);
        assertNull(MapRenderer.frameBuffer);
        assertTrue(StringUtil.hasStore("SDCONFIG"));
    }
}
