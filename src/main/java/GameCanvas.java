/*
 * Base for a game drawn on a fixed 240 by 260 area inside a full-screen MIDP canvas. Key events
 * are mapped to the class's own key numbers and turned into Pressed, Triggered and keyEvent flags
 * that subclass code reads, and all key events are dropped while loading is true. startLoading
 * runs the subclass's preloadImages once on a new thread. paint translates the Graphics so that
 * render draws in game-area coordinates, then blacks out any border. A static part loads one image
 * bundle and decodes each image on demand, and small helpers wrap Graphics calls, with the text
 * helpers adding textYOffset.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable
{
	static {
		//a large font is requested but not kept
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	public static Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * True from startLoading until preloadImages returns. The key handlers ignore all input during
	 * that time.
	 */
	public boolean loading = false;

	/**
	 * These are placeholders until the constructor reads the real canvas size.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 260;

	/**
	 * Slot i stays null until loadImage decodes it from imageData.
	 */
	public static Image[] images = null;
	/**
	 * For each image, [0] holds the id read from the bundle and [1] holds the end offset of its
	 * bytes within imageData, summed over all images so far.
	 */
	private static int[][] imageRanges = null;
	private static byte[] imageData = null;

	/**
	 * Shared by every readResourceBytes call, which resets it first.
	 */
	public static ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	private static boolean filesLoaded = false;
	private static boolean fileListLoaded = false;

	/**
	 * Each Pressed flag reflects only the most recent key event, so at most one direction is true
	 * at a time.
	 */
	public boolean upPressed;
	public boolean downPressed;
	public boolean leftPressed;
	public boolean rightPressed;
	public boolean firePressed;

	public boolean upTriggered; //set on press, cleared on release
	public boolean downTriggered; //set on press, cleared on release
	public boolean leftTriggered; //set on press, cleared on release
	public boolean rightTriggered; //set on press, cleared on release

	public boolean leftSoftPressed;
	public boolean rightSoftPressed;

	public boolean keyEvent = false;
	public int gameKey;

	public static final int UNKNOWN = -1;

	public static final int KEY_0 = 0;
	public static final int KEY_1 = 1;
	public static final int KEY_2 = 2;
	public static final int KEY_3 = 3;
	public static final int KEY_4 = 4;
	/**
	 * Always compare against these names rather than raw numbers. mapKeyCode and the flag tests
	 * both use the names, so the swap stays consistent.
	 */
	public static final int KEY_5 = 6; //keys 5 and 6 have swapped codes
	public static final int KEY_6 = 5;
	public static final int KEY_7 = 7;
	public static final int KEY_8 = 8;
	public static final int KEY_9 = 9;

	public static final int GAME_KEY_A = 10;
	public static final int GAME_KEY_B = 11;
	public static final int GAME_KEY_C = 12;
	public static final int GAME_KEY_D = 13;

	public static final int UP_ARROW = 14;
	public static final int DOWN_ARROW = 15;
	public static final int LEFT_ARROW = 16;
	public static final int RIGHT_ARROW = 17;
	public static final int FIRE = 18;

	public static final int STAR = 19;
	public static final int HASH = 20;

	public static final int LEFT_SOFT = 21;
	public static final int RIGHT_SOFT = 22;
	public static final int SELECT = 23;

	public static int textYOffset = 0;

	public GameCanvas() {
		initScreen();
	}

	private void initScreen() {

		// Full-screen mode is set before the size is read, so the size covers the whole display.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public static boolean isFullyLoaded() {
		return filesLoaded;
	}

	/**
	 * Soft keys and select arrive as raw negative codes and are matched first. Number, star and
	 * pound keys use the Canvas constants. Every other code goes through getGameAction, and a code
	 * it does not match, or one that makes it throw, becomes UNKNOWN.
	 */
	private int mapKeyCode(int code) {
		switch (code) {
			case -7: return RIGHT_SOFT;
			case -6: return LEFT_SOFT;
			case -5: return SELECT;

			// Numerical keys
			case KEY_POUND: return HASH;
			case KEY_STAR: return STAR;
			case KEY_NUM0: return KEY_0;
			case KEY_NUM1: return KEY_1;
			case KEY_NUM2: return KEY_2;
			case KEY_NUM3: return KEY_3;
			case KEY_NUM4: return KEY_4;
			case KEY_NUM5: return KEY_5;
			case KEY_NUM6: return KEY_6;
			case KEY_NUM7: return KEY_7;
			case KEY_NUM8: return KEY_8;
			case KEY_NUM9: return KEY_9;

			default:
				try {
					switch (getGameAction(code)) {
						case Canvas.UP:
							return GameCanvas.UP_ARROW;
						case Canvas.LEFT:
							return GameCanvas.LEFT_ARROW;
						case Canvas.RIGHT:
							return GameCanvas.RIGHT_ARROW;
						case Canvas.DOWN:
							return GameCanvas.DOWN_ARROW;
						case Canvas.FIRE:
							return GameCanvas.FIRE;
						case Canvas.GAME_A:
							return GameCanvas.GAME_KEY_A;
						case Canvas.GAME_B:
							return GameCanvas.GAME_KEY_B;
						case Canvas.GAME_C:
							return GameCanvas.GAME_KEY_C;
						case Canvas.GAME_D:
							return GameCanvas.GAME_KEY_D;
						default:
							return UNKNOWN;
					}
				}
				catch (Exception e) {
					return UNKNOWN;
				}
		}
	}

	public final void keyPressed(int code) {
		if (loading) {
			return;
		}
		// Every flag is recomputed from this one key, so pressing a second key clears the Pressed
		// flags of the first.
		gameKey = mapKeyCode(code);
		upPressed = (gameKey == KEY_2 || gameKey == UP_ARROW);
		downPressed = (gameKey == KEY_8 || gameKey == DOWN_ARROW);
		leftPressed = (gameKey == KEY_4 || gameKey == LEFT_ARROW);
		rightPressed = (gameKey == KEY_6 || gameKey == RIGHT_ARROW);
		firePressed = (gameKey == KEY_5 || gameKey == FIRE || gameKey == SELECT);
		leftSoftPressed = (gameKey == LEFT_SOFT);
		rightSoftPressed = (gameKey == RIGHT_SOFT);

		// A Triggered flag stays set after the Pressed flags change, until a release of the same
		// direction clears it.
		if (upPressed) {
			upTriggered = true;
		}
		else if (downPressed) {
			downTriggered = true;
		}
		else if (leftPressed) {
			leftTriggered = true;
		}
		else if (rightPressed) {
			rightTriggered = true;
		}

		// Marks a press for consumeKeyEvent. Releases never set this flag.
		keyEvent = true;
	}

	public final void keyReleased(int code) {
		if (loading)
			return;
		// Recomputes the flags from the released key and clears the Triggered flag of that
		// direction only.
		gameKey = mapKeyCode(code);
		upPressed = (gameKey == KEY_2 || gameKey == UP_ARROW);
		downPressed = (gameKey == KEY_8 || gameKey == DOWN_ARROW);
		leftPressed = (gameKey == KEY_4 || gameKey == LEFT_ARROW);
		rightPressed = (gameKey == KEY_6 || gameKey == RIGHT_ARROW);
		firePressed = (gameKey == KEY_5 || gameKey == FIRE || gameKey == SELECT);
		leftSoftPressed = (gameKey == LEFT_SOFT);
		rightSoftPressed = (gameKey == RIGHT_SOFT);

		if (upPressed) {
			upTriggered = false;
		}
		else if (downPressed) {
			downTriggered = false;
		}
		else if (leftPressed) {
			leftTriggered = false;
		}
		else if (rightPressed) {
			rightTriggered = false;
		}
	}

	public final void keyRepeated(int code) {
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}

	public final void startLoading() {
		// loading is set before the thread starts, so no key event slips in between. Each call
		// runs preloadImages once, and this method does not check loading first.
		loading = true;
		new Thread(this).start();
	}

	public final void run() {
		// If preloadImages throws, loading is never reset and key events stay ignored.
		preloadImages();
		loading = false;
	}

	public abstract void preloadImages();

	public abstract void render(Graphics g);

	public final void requestRedraw() {
		repaint();
	}

	public final void paint(Graphics g) {

		//center the 240x260 game area and black out the borders around it
		int screenCenterX = (screenWidth - 240) >> 1;
		int screenCenterY = (screenHeight - 260) >> 1;
		g.setFont(smallFont);
		g.translate(screenCenterX, screenCenterY);
		render(g);
		g.translate(-screenCenterX, -screenCenterY);
		g.setColor(0x0);
		// render may have changed the clip, so the clip is widened to the whole screen before the
		// bands are drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (screenCenterY > 0) {
			fillRect(g, 0, 0, screenWidth, screenCenterY);
			fillRect(g, 0, screenCenterY + 260, screenWidth, screenCenterY);
		}
		if (screenCenterX > 0) {
			fillRect(g, 0, screenCenterY, screenCenterX, 260);
			fillRect(g, screenCenterX + 240, screenCenterY, screenCenterX, 260);
		}
	}

	public static void loadImageFile(String filepath) {
		// The file list is marked as set, and loadImageBundle clears the mark again if the bundle
		// fails to load. The first six characters of the path are dropped.
		fileListLoaded = true;
		loadImageBundle(filepath.substring(6));
	}

	//bundle layout: image count, then an id and a data size per image, then all image data
	public static void loadImageBundle(String resource) {
		InputStream in = null;
		try {
			int i;
			int dataSize = 0;

			in = new Object().getClass().getResourceAsStream(resource);
			images = new Image[i = readInt24(in)];
			imageRanges = new int[i][2];
			for (i = 0; i < images.length; i++) {
				imageRanges[i][0] = readInt24(in);
				// Sizes accumulate into end offsets: sizes 100 and 50 give ends 100 and 150, so
				// image 1 covers bytes 100..149.
				imageRanges[i][1] = (dataSize += readInt24(in));
			}

			imageData = new byte[dataSize];
			int total;
			int read;
			// read may return fewer bytes than requested, so the loop repeats until the whole blob
			// is read or the stream ends.
			for (total = 0; total < dataSize && (read = in.read(imageData, total, dataSize - total)) > 0; total += read) {
			}
			if (total < dataSize) {
				throw new IOException();
			}

			// Clears every slot so that each image is decoded on its first loadImage call.
			for (i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
		catch (Exception e) {
			fileListLoaded = false;
		}
		finally {
			try {
				in.close();
			}
			catch (Exception e) {
			}
		}
	}

	public static void loadImage(int index) throws Exception, Error {
		if (!fileListLoaded) {
			throw new Exception("Please set Image file list first.");
		}

		// Decodes only when the slot is empty, so repeated calls reuse the same Image until
		// unloadImage clears it.
		if (images[index] == null) {
			images[index] = Image.createImage(imageData, getImageDataStart(index), getImageDataLength(index));
		}
	}

	public static void unloadImage(int index) {
		images[index] = null;
	}

	public static void unloadAllImages() {
		for (int i = 0; i < images.length; i++) {
			unloadImage(i);
		}
	}

	private static int getImageDataStart(int index) {
		// The first image starts at 0, and every other image starts where the previous one ends.
		return index > 0 ? imageRanges[index - 1][1] : 0;
	}

	private static int getImageDataLength(int index) {
		return index > 0 ? imageRanges[index][1] - imageRanges[index - 1][1] : imageRanges[index][1];
	}

	public static int readInt24(InputStream in) {
		int total = 0;
		try {
			// Reads three bytes, least significant first. If the stream ends early, the -1 from
			// read makes the result negative. A null stream throws here, so the result stays 0.
			total = in.read() | in.read() << 8 | in.read() << 16;
		}
		catch (Exception e) {
		}
		return total;
	}

	public static byte[] readResourceBytes(String path) throws IOException {
		// Copies the whole resource, one byte at a time, into the shared buffer. A missing
		// resource gives an empty array.
		InputStream is = new Object().getClass().getResourceAsStream(path);
		byteBuffer.reset();
		if (is != null) {
			int b;
			while ((b = is.read()) != -1) {
				byteBuffer.write(b);
			}
			is.close();
		}

		return byteBuffer.toByteArray();
	}

	public final boolean consumeKeyEvent() {
		// Returns true once per press and clears the flag, so each press is reported to only one
		// caller.
		if (keyEvent) {
			keyEvent = false;
			return true;
		}
		return false;
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public static void drawRect(Graphics g, int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchors) {
		// textYOffset shifts text anchored at its top or baseline. Bottom-anchored text is drawn
		// exactly where asked.
		if ((anchors & Graphics.BOTTOM) != 0) {
			g.drawString(text, x, y, anchors);
		}
		else {
			g.drawString(text, x, y + textYOffset, anchors);
		}
	}

	public static void drawColoredText(Graphics g, String text, int x, int y, int anchors, int color) {
		g.setColor(color);

		if ((anchors & Graphics.BOTTOM) != 0) {
			g.drawString(text, x, y, anchors);
		}
		else {
			g.drawString(text, x, y + textYOffset, anchors);
		}
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchors, int outlineColor, int textColor) {
		// Draws the text at the eight neighbouring positions in outlineColor, which drawText
		// keeps, then once on top in textColor.
		g.setColor(outlineColor);
		drawText(g, text, x - 1, y, anchors);
		drawText(g, text, x - 1, y - 1, anchors);
		drawText(g, text, x - 1, y + 1, anchors);
		drawText(g, text, x + 1, y, anchors);
		drawText(g, text, x + 1, y + 1, anchors);
		drawText(g, text, x + 1, y - 1, anchors);
		drawText(g, text, x, y - 1, anchors);
		drawText(g, text, x, y + 1, anchors);
		drawColoredText(g, text, x, y, anchors, textColor);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchors) {
		g.drawImage(img, x, y, anchors);
	}

	public static void drawImageRegion(Graphics g, Image img, int drawX, int drawY, int x_src, int y_src, int width, int height) {
		// Shows the width by height part of img that starts at (x_src, y_src). It clips to the
		// target box and shifts the whole image, and 20 is TOP | LEFT. The clip stays set
		// afterwards, so callers restore it, for example with resetClip.
		g.setClip(drawX, drawY, width, height);
		g.drawImage(img, drawX - x_src, drawY - y_src, 20);
	}

	public static int getImageWidth(Image img) {
		return img.getWidth();
	}

	public static int getImageHeight(Image img) {
		return img.getHeight();
	}

	public static void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public static void resetClip(Graphics g) {
		// Resets the clip to the 240 by 260 game area in the coordinates render uses, not to the
		// full screen.
		g.setClip(0, 0, 240, 260);
	}

	public static int stringWidth(String str, Font font) {
		return font.stringWidth(str);
	}

	public static int charWidth(char ch, Font font) {
		return font.charWidth(ch);
	}

	public static int fontHeight(Font font) {
		return font.getHeight();
	}

	public boolean hidden = false;
	public final void hideNotify() {
		super.hideNotify();
		// hidden tracks whether the platform has hidden the canvas, and showNotify clears it.
		if (!hidden) {
			hidden = true;
		}
	}

	public final void showNotify() {
		super.showNotify();

		if (hidden) {
			hidden = false;
		}
	}
}
