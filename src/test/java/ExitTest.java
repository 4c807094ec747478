/*
 * Exercises the exit path: the menu's last item opens state 9, the right soft key returns to the
 * menu, and the left soft key reopens state 9. Fire then goes to state 1, which shows image 0
 * before the MIDlet ends more than four seconds later.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends Phone {

    @Test
    public void exitAsksThenSaysGoodbyeAndEndsTheMidletAfter75Ticks() throws Exception {
        Object launcher = launcher();
        enter(2);
        screen.selectedIndex = 0;
        press(LEFT);
        press(FIRE);
        waitFor(() -> game.state == 9);
        press(RIGHT_SOFT);
        waitFor(() -> game.state == 2);
        settle();
        press(LEFT_SOFT);
        waitFor(() -> game.state == 9);
        settle();
        press(FIRE);
        waitFor(() -> game.state == 1);
        long start = System.currentTimeMillis();
        waitFor(() -> GameCanvas.images[0] != null && !screen.loading);
        assertEquals(pixel(GameCanvas.images[0], 0, 0), pixel(paint(), 120, 130));
        waitFor(() -> launcher() != launcher);
        assertTrue(System.currentTimeMillis() - start > 4000);
    }
}
