/*
 * Boots the game, loads image 99 on a separate thread, and checks that the display then shows an
 * alert titled "Error 56!".
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** A missing resource shows the error alert with its code. */
public class ErrorAlertTest {

    @Test
    public void job17_missingImageShowsTheErrorAlertWithItsCode() throws Exception {
        GameDriver.start();
        Thread loader = new Thread(() -> App.loadImage(99));
        // As a daemon, the loader cannot keep the JVM alive if it never returns.
        loader.setDaemon(true);
        loader.start();
        Display display = Display.getDisplay(GameDriver.app);
        // Polls every 20 ms for up to 5 seconds, failing with the game state if no alert appears.
        GameDriver.await(() -> display.getCurrent() instanceof Alert, 5000);
        assertEquals("Error 56!", ((Alert) display.getCurrent()).getTitle());
    }
}
