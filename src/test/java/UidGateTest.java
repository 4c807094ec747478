/*
 * Without a uid, a key on the start screen leads to state 5: a notice on black with image 8 at the
 * bottom right. LEFT keeps it there, and the right soft key ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UidGateTest extends Phone {

    @Test
    public void withoutUidAKeyShowsTheNoticeAndTheRightSoftKeyEndsTheMidlet() throws Exception {
        assertFalse(GameData.hasUid());
        press(FIRE);
        waitFor(() -> game.state == 5);
        settle();
        javax.microedition.lcdui.Image shown = paint();
        assertEquals(0, pixel(shown, 120, 150));
        assertEquals(pixel(GameCanvas.images[8], 0, 0), pixel(shown, 236, 256));
        press(LEFT);
        assertEquals(5, game.state);
        Object launcher = launcher();
        press(RIGHT_SOFT);
        waitFor(() -> launcher() != launcher);
    }
}
