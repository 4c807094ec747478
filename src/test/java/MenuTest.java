/*
 * Drives the menu screens on the shared emulated phone: the start screen's loaded data, menu
 * wrap-around, help and controls scrolling, the sound slider, the high-score table and text
 * wrapping. Most tests reach their screen through open, which first enters menu state 2, so each
 * starts from the menu whatever the previous test left. Scroll checks use hold, which waits for a
 * target offset and then checks that the offset stayed there after the key was released.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends Phone {

    @Test
    public void startLoadsDataAndShowsThePromptOverImage19() throws Exception {
        // Entering state 4 checks its data: the first text line, a level cap of 99, sound data,
        // the first-run flag and an existing GameScores store, since openRecordStore with false
        // throws when the store is missing.
        enter(4);
        assertEquals("Press any key", GameData.lines[0]);
        assertEquals(99, MazeGame.levelCap);
        assertNotNull(SoundManager.soundData);
        assertTrue(GameData.firstRun);
        RecordStore.openRecordStore("GameScores", false).closeRecordStore();
        assertEquals(GameCanvas.images[19].getWidth(), 240);
        int background = pixel(GameCanvas.images[19], 0, 0);
        boolean text = false;
        // Four frames are painted: the corner must show image 19's background in every one, while
        // near-white text in the prompt box need only appear in one, so a blinking prompt still
        // passes.
        for (int frame = 0; frame < 4; frame++) {
            Image shown = paint();
            assertEquals(background, pixel(shown, 5, 5));
            text |= hasText(shown, 60, 190, 180, 212);
        }
        assertTrue(text);
    }

    /** Holds a key until the value reaches target, keeps it held for keepMs, then checks it stayed. */
    private static void hold(int key, Callable<Integer> value, int target, int keepMs) throws Exception {
        screen.keyPressed(key);
        waitFor(() -> value.call() == target);
        Thread.sleep(keepMs);
        screen.keyReleased(key);
        // Waiting after the release lets any further step caused by the held key show up in the
        // final check.
        Thread.sleep(100);
        assertEquals(target, (int) value.call());
    }

    @Test
    public void menuCyclesWithWrapAroundAndOpensTheChosenItem() throws Exception {
        enter(2);
        // Six entries, so LEFT from index 0 wraps to 5 and RIGHT from 5 wraps back to 0.
        assertArrayEquals(new int[] {3, 4, 5, 6, 23, 7}, screen.menuIds);
        screen.selectedIndex = 0;
        press(LEFT);
        waitFor(() -> screen.selectedIndex == 5);
        press(RIGHT);
        waitFor(() -> screen.selectedIndex == 0);
        press(RIGHT);
        waitFor(() -> screen.selectedIndex == 1);
        // On the menu, the right soft key changes neither the selection nor the state.
        press(RIGHT_SOFT);
        assertEquals(1, screen.selectedIndex);
        assertEquals(2, game.state);
        // Fire on item 0 gives state 7 and the left soft key on item 2 gives state 8, so both keys
        // open the selected item.
        open(0, FIRE, 7);
        open(2, LEFT_SOFT, 8);
    }

    @Test
    public void helpScrollsByLineAndPageWithinItsRangeAndGoesBack() throws Exception {
        open(0, FIRE, 7);
        Callable<Integer> scroll = () -> screen.scrollOffset;
        int max = screen.getMaxScroll();
        // A page is the number of whole lines that fit in the available height; requiring max over
        // 2 makes both single-line and page steps visible.
        int page = screen.getAvailableHeight() / screen.lineHeight;
        assertTrue(max > 2);
        // DOWN and UP move one line, RIGHT and LEFT move one page, and both are clamped to 0..max;
        // the 800 ms holds show that scrolling stops at each end.
        hold(DOWN, scroll, 1, 0);
        hold(RIGHT, scroll, Math.min(1 + page, max), 0);
        hold(RIGHT, scroll, max, 800);
        hold(UP, scroll, max - 1, 0);
        hold(LEFT, scroll, Math.max(0, max - 1 - page), 0);
        hold(LEFT, scroll, 0, 800);
        press(RIGHT_SOFT);
        waitFor(() -> game.state == 2);
    }

    @Test
    public void controlsShowsImage25AndScrollsWithinItsRange() throws Exception {
        open(2, FIRE, 8);
        assertEquals(pixel(GameCanvas.images[25], 0, 0), pixel(paint(), 120, 255));
        int max = screen.getMaxScroll();
        assertTrue(max > 0);
        hold(DOWN, () -> screen.scrollOffset, max, 800);
        press(RIGHT_SOFT);
        waitFor(() -> game.state == 2);
    }

    @Test
    public void soundSettingStepsModeWithinItsRangeAndPlaysSoundZeroAfterAPause() throws Exception {
        open(3, FIRE, 10);
        // Mode is set straight to 1, so one RIGHT step should give 2.
        GameData.mode = 1;
        long start = System.currentTimeMillis();
        press(RIGHT);
        // The preview sound only starts after at least 450 ms from the key.
        waitFor(() -> SoundManager.current != null && ((Player) SoundManager.current).getState() == Player.STARTED);
        assertTrue(System.currentTimeMillis() - start >= 450);
        assertEquals(2, GameData.mode);
        // The slider is filled 120 * mode / 5 = 48 pixels wide.
        Image shown = paint();
        // Pixel 107 lies inside the fill, which runs from x 60 for 48 pixels, while pixel 110 is
        // past it and shows image 19's background.
        assertEquals(0xffffff, pixel(shown, 60 + 47, 219));
        assertEquals(pixel(GameCanvas.images[19], 0, 0), pixel(shown, 60 + 50, 219));
        // Four more RIGHT presses from 2 would reach 6, but mode stops at 5; six LEFT presses from
        // 5 stop at 0.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(5, GameData.mode);
        for (int i = 0; i < 6; i++) {
            press(LEFT);
        }
        assertEquals(0, GameData.mode);
        // At mode 0 the current sound goes null and is still null 800 ms later.
        waitFor(() -> SoundManager.current == null);
        Thread.sleep(800);
        assertNull(SoundManager.current);
        press(RIGHT_SOFT);
        waitFor(() -> game.state == 2);
    }

    @Test
    public void highScoresListSavedScoresWithTheBestScoreCode() throws Exception {
        // Two scores are added first; the table lists them best first, pads the remaining rows
        // with 0, and the footer shows the code of the best score.
        GameData.addScore(500, 1, 1, 0);
        GameData.addScore(900, 1, 1, 0);
        open(4, FIRE, 12);
        assertArrayEquals(new String[] {"1st", "2nd", "3rd", "4th", "5th"}, screen.tableLabels);
        assertArrayEquals(new String[] {"900", "500", "0", "0", "0"}, screen.tableValues);
        assertEquals(GameData.formatScoreCode(900), screen.footerText);
        // For this five-row table, DOWN and RIGHT leave tableScroll at 0.
        press(DOWN);
        press(RIGHT);
        assertEquals(0, screen.tableScroll);
        press(RIGHT_SOFT);
        waitFor(() -> game.state == 2);
        // Once the store is closed, record 1 reads back as null through the helper.
        RecordStoreHelper.closeStore();
        assertNull(RecordStoreHelper.getRecord(1));
    }

    @Test
    public void textIsSplitAndWrappedAtMarkersNewlinesAndSpaces() {
        // split keeps the empty field between two adjacent separators; wrapText breaks both at the
        // two-character \n marker and at a real newline, and returns no lines for empty text.
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtils.split("a,,b", ","));
        assertArrayEquals(new String[] {"ab", "cd", "ef"}, StringUtils.wrapText(screen, MenuScreen.titleFont, "ab\\ncd\nef", 227));
        assertEquals(0, StringUtils.wrapText(screen, MenuScreen.titleFont, "", 227).length);
        // For real text at width 120, the lines must join back to the original, each trimmed line
        // must fit, and every line but the last must end with the space it broke after.
        String text = GameData.lines[26] + " " + GameData.lines[2];
        String[] lines = StringUtils.wrapText(screen, MenuScreen.titleFont, text, 120);
        assertTrue(lines.length > 2);
        assertEquals(text, String.join("", lines));
        for (String line : lines) {
            assertTrue(line, MenuScreen.titleFont.stringWidth(line.trim()) <= 120);
            assertTrue(line, line.endsWith(" ") || line == lines[lines.length - 1]);
        }
    }
}
