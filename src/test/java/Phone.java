/*
 * Test helper: starts MicroEmulator headless in this JVM with GameMidlet, as the phone runs it,
 * and gives the tests the game's screen and controller. One MIDlet runs per JVM, so the tests of
 * a class share it; surefire gives each test class a JVM of its own.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Common;
import org.microemu.app.Headless;

public abstract class Phone {
    public static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected static HudScreen screen;
    protected static MazeGame game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Thread phone = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "260", "GameMidlet"}));
        phone.setDaemon(true);
        phone.start();
        waitFor(() -> GameMidlet.midlet != null && Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof HudScreen);
        screen = (HudScreen) Display.getDisplay(GameMidlet.midlet).getCurrent();
        game = (MazeGame) screen.controller;
        waitFor(() -> game.state == 4 && !screen.loading);
    }

    /** Polls the condition for up to 15 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** A tap once the screen takes keys: press and release, then waits until the game has taken it. */
    public static void press(int code) throws Exception {
        waitFor(() -> !screen.loading);
        screen.keyPressed(code);
        screen.keyReleased(code);
        waitFor(() -> !screen.keyEvent);
    }

    /** Goes to state and waits until its screen has loaded. */
    public static void enter(int state) throws Exception {
        game.showScreen();
        game.requestState(state);
        waitFor(() -> game.state == state);
        settle();
    }

    /** Opens the menu item at index from the menu with key and waits for state's screen. */
    public static void open(int index, int key, int state) throws Exception {
        enter(2);
        screen.selectedIndex = index;
        press(key);
        waitFor(() -> game.state == state);
        settle();
    }

    /** Waits out a screen load that the current tick may have started. */
    public static void settle() throws Exception {
        Thread.sleep(70);
        waitFor(() -> !screen.loading);
    }

    /** MicroEmulator's launcher MIDlet; a new one starts when the game's MIDlet ends. */
    public static Object launcher() throws Exception {
        Field launcher = Common.class.getDeclaredField("launcher");
        launcher.setAccessible(true);
        return launcher.get(null);
    }

    public static Image paint() {
        Image image = Image.createImage(240, 260);
        screen.paint(image.getGraphics());
        return image;
    }

    /** True when the box holds a near-white pixel: the game's white text, drawn smoothed. */
    public static boolean hasText(Image image, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                int rgb = pixel(image, x, y);
                if ((rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) > 200 && (rgb & 255) > 200) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
