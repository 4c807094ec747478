/*
 * Draws every menu state of the game on a 240×260 canvas and holds the per-state display data that
 * GameLoop fills in. GameLoop sets controller.state, fills text or table fields through setText,
 * setFooter or direct writes, then calls onEnter. render picks a drawing branch from that state,
 * and preloadImages loads the images that branch needs. While loading is set and the state is not
 * 11, each frame shows only the animated intro. Scroll positions, selection and slider nudge are
 * public fields that GameLoop reads and changes between frames.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends GameCanvas {
    /**
     * Read on every frame for its state, which chooses both the drawing branch in render and the
     * images loaded in preloadImages.
     */
    public GameLoop controller;

    /**
     * Starts with loading set, so render shows the intro until onEnter clears it for state 1.
     */
    public MenuScreen(GameLoop gameLoop) {
        this.controller = gameLoop;
        this.loading = true;
    }

    /**
     * Counts rendered frames and drives the blinking, typing and arrow-swing animations, so they
     * advance per redraw rather than per game tick.
     */
    private int frameCounter = 0;
    public static final Font titleFont = smallFont;
    /**
     * Wrapped body text of the list states; drawList shows the slice that starts at scrollOffset.
     */
    private String[] lines = new String[0];
    /**
     * Wrapped lines that drawTextBlock draws centred from y 210 downward in states 9 and 10.
     */
    private String[] footerLines = new String[0];
    private String title = "";
    private boolean showScrollbar = true;
    public int scrollOffset = 0;
    /**
     * Row pitch for all text lists, the font height plus 3 pixels of spacing; dividing the
     * available heights by it gives row counts.
     */
    public int lineHeight = fontHeight(titleFont) + 3;
    /**
     * Each id is both an index into GameData.lines for the item's label and the code GameLoop
     * switches on when the item is chosen.
     */
    public int[] menuIds = new int[0];
    /**
     * Width in pixels of the widest menu label, set by measureMenuWidth.
     */
    public int menuWidth;
    /**
     * Highlighted entry of menuIds; GameLoop wraps it, so once items exist it stays within 0 to
     * menuIds.length - 1.
     */
    public int selectedIndex = 0;
    public int loadTotal = 0;
    /**
     * Number of slots loadImages has finished, counting up from 1 to the list length, so it can
     * serve as progress.
     */
    public int loadedCount = 0;

    /**
     * Five rows of the score table, with labels in the left column and values at x 120, filled by
     * GameLoop for state 12.
     */
    public String[] tableLabels = new String[5];
    public String[] tableValues = new String[5];
    /**
     * Pixel offset from x 120 where the suffix after each value is drawn; GameLoop sets it to the
     * widest value plus 10.
     */
    public int valueColumnX = 0;
    /**
     * First visible table row, kept between 0 and getMaxRowScroll.
     */
    public int tableScroll = 0;
    /**
     * Short nudge of a slider arrow after a change: a positive value moves the right arrow down
     * and a negative value moves the left one, and drawSlider steps it back toward 0.
     */
    public int sliderOffset = 0;
    public String footerText = "";
    public int columnOffset = 0;

    /**
     * Increments the frame count before anything else, so the animations advance even during the
     * intro. An exception in any branch abandons the rest of that frame but still reaches
     * resetClip, so the next frame starts from a reset clip.
     */
    public final void render(Graphics g) {
            try {
                frameCounter++;
                // The intro replaces all other drawing while loading is set, except in state 11.
                if (this.loading && this.controller.state != 11) {
                    drawIntro(g, 0, 0);
                    return;
                } else {
                    g.setFont(smallFont);
                    resetClip(g);
                    g.setColor(0);
                    // Clears the full 240×260 screen so every branch draws onto black.
                    g.fillRect(0, 0, 240, 260);

                    switch (this.controller.state) {
                        case 1:
                            drawGoodbye(g);
                            break;
                        case 2:
                            drawMenu(g);
                            drawSoftKey(g, false, 6);
                            break;
                        case 4:
                            drawPressAnyKey(g);
                            break;
                        case 5:
                            drawList(g, -1);
                            drawSoftKey(g, true, 8);
                            break;
                        case 6:
                        case 7:
                            drawList(g, 17);
                            drawImage(g, images[33], 120, 260, 33);
                            drawSoftKey(g, true, 13);
                            break;
                        case 8:
                            drawHeaderList(g, 17);
                            drawSoftKey(g, true, 13);
                            break;
                        case 9:
                            drawTextBlock(g, 19);
                            drawSoftKey(g, true, 8);
                            drawSoftKey(g, false, 6);
                            break;
                        case 10:
                            drawTextBlock(g, 19);
                            drawSlider(g);
                            drawSoftKey(g, true, 13);
                            break;
                        case 11:
                            drawExtra(g);
                            break;
                        case 12:
                            drawTable(g);
                            break;
                    }
                }
            } catch (Exception e) {
                // ignore
            }

            resetClip(g);
        }

        /**
         * The filled part is 120 * mode / 5 pixels wide, so modes 0 to 5 map to 0 to 120 pixels;
         * mode 3 gives 72. The bar is at least 4 pixels high even if image 20 is shorter.
         */
        private void drawSlider(Graphics g) {
            int barHeight = getImageHeight(images[20]);
            if (barHeight < 4) {
                barHeight = 4;
            }

            g.setColor(16777215);
            fillRect(g, 60, 213, 120 * GameData.mode / 5, barHeight);
            drawRect(g, 60, 213, 120, barHeight);
            drawImage(g, images[20], 58, 213 + (this.sliderOffset < 0 ? -this.sliderOffset : 0), 24);
            drawImage(g, images[26], 182, 213 + (this.sliderOffset > 0 ? this.sliderOffset : 0), 20);
            // Decays the nudge by one pixel per frame: an offset of 2 set by GameLoop is drawn as
            // 2, then 1, then 0.
            if (this.sliderOffset > 0) {
                --this.sliderOffset;
            } else if (this.sliderOffset < 0) {
                ++this.sliderOffset;
            }

        }

        /**
         * Shows only the highlighted label at y 210, with an arrow image on each side. The arrows
         * sit columnOffset from the centre, which is half the widest label plus 10; a widest label
         * of 80 pixels puts them at x 70 and 170 before the swing. The swing adds GameData.sin of
         * frameCounter * 40, times 10 and shifted right by 11 bits, moving both arrows out and in
         * together.
         */
        private void drawMenu(Graphics g) {
            drawImage(g, images[19], 0, 0, 20);
            int textHeight = fontHeight(titleFont);
            g.setColor(16777215);
            // An empty menu or an out-of-range selection leaves only the background.
            if (this.selectedIndex >= 0 && this.selectedIndex < this.menuIds.length) {
                drawText(g, GameData.lines[this.menuIds[this.selectedIndex]], 120, 210, 33);
                this.columnOffset = this.menuWidth / 2 + 10;
                int offset = GameData.sin(this.frameCounter * 40) * 10 >> 11;
                drawImage(g, images[20], 120 - this.columnOffset - offset, 210 - textHeight / 2, 10);
                drawImage(g, images[26], 120 + this.columnOffset + offset, 210 - textHeight / 2, 6);
            }
        }

        /**
         * Draws a soft-key label image at the bottom-right corner when isRight is set and at the
         * bottom-left otherwise, one pixel in from the edge.
         */
        public static void drawSoftKey(Graphics g, boolean isRight, int imageIndex) {
        if (isRight) {
            drawImage(g, images[imageIndex], 239, 259, 40);
            return;
        }
        drawImage(g, images[imageIndex], 1, 259, 36);
    }

    /**
     * Draws the background image, or black when imageIndex is negative, then the title centred at
     * the top, then as many wrapped lines as fit from y 36. With an available height of 204 and a
     * lineHeight of 15, it shows rows scrollOffset through scrollOffset + 12, cut short at the end
     * of the text.
     */
    public final void drawList(Graphics g, int imageIndex) {
        if (imageIndex >= 0) {
            drawImage(g, images[imageIndex], 0, 0, 20);
        } else {
            g.setColor(0);
            fillRect(g, 0, 0, 240, 260);
        }

        g.setFont(mediumFont);
        g.setColor(16777215);
        drawText(g, this.title, 120, 2, 17);
        g.setFont(smallFont);
        g.setColor(16777215);
        int y = 36;
        int availableHeight = this.getAvailableHeight();
        int end = Math.min(this.lines.length, this.scrollOffset + availableHeight / this.lineHeight);

        for (int line = this.scrollOffset; line < end; ++line) {
            drawText(g, this.lines[line], 2, y, 20);
            y += this.lineHeight;
        }

        // The bar appears only when the text is longer than the space, that is when getMaxScroll
        // is above 0, and it gets maxScroll + 1 positions.
        if (this.showScrollbar) {
            int maxScroll = this.getMaxScroll();
            if (maxScroll > 0) {
                drawScrollBox(g, 231, 36, 7, availableHeight, maxScroll + 1, this.scrollOffset, 16777215, 11184895);
            }
        }

    }

    /**
     * Draws only the frame for state 8: the background, the centred title and image 25 at the
     * bottom; it draws no body lines.
     */
    public final void drawHeaderList(Graphics g, int imageIndex) {
        if (imageIndex >= 0) {
            drawImage(g, images[imageIndex], 0, 0, 20);
        } else {
            g.setColor(0);
            fillRect(g, 0, 0, 240, 260);
        }

        g.setFont(mediumFont);
        g.setColor(16777215);
        drawText(g, this.title, 120, 2, 17);
        drawImage(g, images[25], 120, 259, 33);
    }

    // Vertical scroll bar with arrow-shaped caps above and below the track.
    private static void drawScrollBox(Graphics g, int x, int y, int width, int height, int total, int current, int bgColor, int borderColor) {
        // Needs at least two positions, which also keeps total - 1 from being zero in the thumb
        // position below.
        if (total >= 2) {
            g.setColor(bgColor);
            fillRect(g, x, y, width, height);
            // Each cap is a stack of lines that shorten by two pixels per row moving away from the
            // track. With width 7 they are 7, 5, 3 and 1 pixels long (insets 0 to 3), starting 3
            // rows above and 2 rows below the track, which forms pointed ends.
            width--;
            int yTop = y - 3;
            int yBottom = y + height + 2;
            int step = width;

            while (step >= 0) {
                int inset = width - step >> 1;
                drawLine(g, x + inset, yTop, x + width - inset, yTop);
                drawLine(g, x + inset, yBottom, x + width - inset, yBottom);
                --yTop;
                ++yBottom;
                step -= 2;
            }

            width++;
            g.setColor(borderColor);
            // The thumb moves inside a one-pixel margin at top and bottom; its height is height /
            // total but never below 15.
            y += 1;
            height -= 2;
            int scrollHeight = height / total;
            if (scrollHeight < 15) {
                scrollHeight = 15;
            }

            int availableSpace = height - scrollHeight;
            // Places the thumb proportionally. With height 204 the inner track is 202, and total 5
            // gives a 40-pixel thumb; current 2 puts its top at 162 * 2 / 4 + 37 = 118 when y is
            // 36. When current equals total - 1, the thumb sits flush with the bottom.
            int scrollOffset = availableSpace * current / (total - 1) + y;
            fillRect(g, x + 1, scrollOffset, width - 2, scrollHeight);
        }

    }

    private void drawPressAnyKey(Graphics g) {
        drawImage(g, images[19], 0, 0, 20);
        g.setColor(16777215);
        g.setFont(mediumFont);
        if ((this.frameCounter >> 1 & 1) == 0) {
            drawText(g, GameData.lines[0], 120, 210, 33);
        }

    }

    private static void drawGoodbye(Graphics graphics) {
        drawImage(graphics, images[0], 0, 0, 20);
    }

    /**
     * Loads the image in that slot only while it is still null, so repeated calls cost nothing
     * once it is loaded. Both Exception and Error from loadImage are swallowed, so a failed load
     * never stops the caller, and a slot still null is tried again on the next call.
     */
    public static void loadImageIfMissing(int keyIndex) {
        if (images[keyIndex] == null) {
            try {
                loadImage(keyIndex);
            } catch (Exception e) {
                // ignore
            } catch (Error e) {
                // ignore
            }

        }
    }

    /**
     * Keeps only the listed images across unloadAllImages by saving their references first and
     * putting them back afterwards, then loads any listed slot that is still empty. loadedCount is
     * updated after each slot.
     */
    public final void loadImages(int[] keyIndices) {
        Image[] saved = new Image[keyIndices.length];
        for (int i = 0; i < keyIndices.length; ++i) {
            saved[i] = images[keyIndices[i]];
        }

        unloadAllImages();
        for (int i = 0; i < keyIndices.length; ++i) {
            images[keyIndices[i]] = saved[i];
        }

        for (int i = 0; i < keyIndices.length; ++i) {
            loadImageIfMissing(keyIndices[i]);
            this.loadedCount = i + 1;
        }

    }

    /**
     * Preloads the images used by the render branch for the current state, so drawing finds them
     * ready; state 11 runs onTick instead. onEnter calls this for state 1.
     */
    public final void preloadImages() {
        switch (this.controller.state) {
            case 1:
                MenuScreen.loadImageIfMissing(0);
                break;
            case 2:
                loadImageIfMissing(19);
                loadImageIfMissing(20);
                loadImageIfMissing(26);
                loadImageIfMissing(6);
                loadImageIfMissing(8);
                break;
            case 4:
                loadImageIfMissing(19);
                break;
            case 5:
                loadImageIfMissing(8);
                break;
            case 6:
            case 7:
                loadImageIfMissing(17);
                loadImageIfMissing(13);
                loadImageIfMissing(33);
                break;
            case 8:
                loadImageIfMissing(17);
                loadImageIfMissing(13);
                loadImageIfMissing(25);
                break;
            case 9:
                loadImageIfMissing(19);
                loadImageIfMissing(6);
                loadImageIfMissing(8);
                break;
            case 10:
                loadImageIfMissing(19);
                loadImageIfMissing(13);
                loadImageIfMissing(20);
                loadImageIfMissing(26);
                break;
            case 11:
                onTick();
                break;
            case 12:
                loadImageIfMissing(17);
                loadImageIfMissing(13);
                loadImageIfMissing(31);
        }

    }

    /**
     * GameLoop calls this right after switching state. For state 1 it loads the background and
     * clears loading, which lets render leave the intro and lets GameLoop.tick stop returning
     * early. Every other state is handed to startLoading.
     */
    public final void onEnter() {
        if (this.controller.state != 1) {
            super.startLoading();
        } else {
            preloadImages();
            this.loading = false;
        }

    }

    /**
     * Wraps the text to 227 pixels, which leaves room for the scroll bar at x 231. It resets
     * scrollOffset to 0 so new text always starts at the top.
     */
    public final void setText(String text, String title, boolean showScrollbar) {
        this.lines = wrapText(text, 227, titleFont);
        this.lines = StringUtils.wrapText(this, titleFont, text, 227);
        this.title = title;
        this.showScrollbar = showScrollbar;
        this.scrollOffset = 0;
    }

    /**
     * Replaces the footer that drawTextBlock shows; no scroll state is involved because
     * drawTextBlock draws every line.
     */
    public final void setFooter(String footer) {
        this.footerLines = wrapText(footer, 227, titleFont);
    }

    /**
     * Draws the background, or black when imageIndex is negative, then every footer line centred
     * from y 210 downward, one lineHeight apart.
     */
    public final void drawTextBlock(Graphics graphics, int imageIndex) {
        if (imageIndex < 0) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 240, 260);
        } else {
            drawImage(graphics, images[imageIndex], 0, 0, 20);
        }

        graphics.setColor(16777215);
        int y = 210;

        for (int i = 0; i < this.footerLines.length; ++i) {
            drawText(graphics, this.footerLines[i], 120, y, 33);
            y += this.lineHeight;
        }

    }

    /**
     * Gives the text-area height for the current state: 204 by default. In states 6 and 7 it loses
     * the height of image 33 plus 5 and gains 18, so a 30-pixel image gives 187; state 8 adds a
     * further 84.
     */
    public final int getAvailableHeight() {
        switch (this.controller.state) {
            case 6:
            case 7:
                return 204 - getImageHeight(images[33]) - 5 + 18;
            case 8:
                return 204 - getImageHeight(images[25]) - 5 + 18 + 84;
            default:
                return 204;
        }
    }

    /**
     * Returns how many rows the view can scroll, never below 0. In state 8 the content counts as 4
     * rows of 21 pixels; otherwise it is lines.length minus the rows that fit, so 20 lines with 13
     * visible give 7.
     */
    public final int getMaxScroll() {
        int remaining = 0;
        if (this.controller.state == 8) {
            remaining = 4 - this.getAvailableHeight() / 21;
        } else {
            remaining = this.lines.length - this.getAvailableHeight() / this.lineHeight;
        }

        if (remaining < 0) {
            remaining = 0;
        }

        return remaining;
    }

    /**
     * Applies the same rule to the five-row table: 5 values minus the rows that fit in
     * getPanelHeight, clamped at 0.
     */
    public final int getMaxRowScroll() {
        int remaining = this.tableValues.length - this.getPanelHeight() / this.lineHeight;
        if (remaining < 0) {
            remaining = 0;
        }

        return remaining;
    }

    // Splits text at newlines and wraps it at the last space that fits the width.
    public static String[] wrapText(String text, int width, Font font) {
        // Widths below 1 are treated as 1.
        if (width < 1) {
            width = 1;
        }

        Vector<String> lines = new Vector<>();
        char[] chars = text.toCharArray();
        int index = 0;
        int start = 0;

        // index walks the characters while start marks the beginning of the current line; the
        // width test measures the characters from start up to, but not including, index.
        while (index < chars.length) {
            // A newline ends the line at once. Consecutive newlines produce empty strings, but a
            // trailing newline adds no final empty line.
            if (chars[index] == '\n') {
                if (start < index) {
                    lines.addElement(new String(chars, start, index - start));
                } else {
                    lines.addElement("");
                }

                ++index;
                start = index;
            } else if (font.charsWidth(chars, start, index - start) > width) {
                int skip = 0;
                int pos = index;

                while (true) {
                    if (--index <= start) {
                        index = pos - 1;
                        break;
                    }
                    if (chars[index] == ' ') {
                        skip = 1;
                        break;
                    }
                }

                if (start < index) {
                    lines.addElement(new String(chars, start, index - start));
                } else {
                    // Reached when even a single character is too wide; that character goes on its
                    // own line so the loop always advances.
                    index = pos;
                    lines.addElement(new String(chars, pos, 1));
                    ++index;
                }

                // start moves past any skipped space, and index begins one character past start
                // for the next measurement.
                index += skip;
                start = index;
                ++index;
            } else {
                ++index;
            }
        }

        // Emits the remaining text; empty input gives an empty array.
        if (start != index && start < chars.length) {
            lines.addElement(new String(chars, start, index - start));
        }

        String[] result = new String[lines.size()];

        for (int i = 0; i < result.length; ++i) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }

    /**
     * Must run again whenever menuIds changes, because drawMenu places its arrows from
     * menuWidth.
     */
    public final void measureMenuWidth() {
        this.menuWidth = 0;

        for (int i = 0; i < this.menuIds.length; ++i) {
            String item = GameData.lines[this.menuIds[i]];
            this.menuWidth = Math.max(this.menuWidth, stringWidth(item, titleFont));
        }

    }

    /**
     * Draws the prefix at the centre and types out the suffix after it, showing frameCounter %
     * (length + 1) characters, which cycles from none to all. Math.abs keeps the count
     * non-negative if frameCounter wraps. When total is above 0, a 120-pixel bar filled to 120 *
     * progress / total is drawn one row lower; render passes 0, so no bar appears there.
     */
    public final void drawIntro(Graphics graphics, int total, int progress) {
        graphics.setFont(titleFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 260);
        String prefix = GameData.lines[12];
        String suffix = GameData.lines[13];
        int prefixWidth = stringWidth(prefix, titleFont);
        graphics.setColor(16777215);
        int centerY = 130;
        drawText(graphics, prefix, 120, 130, 33);
        drawText(graphics, suffix.substring(0, Math.abs(this.frameCounter % (suffix.length() + 1))), 120 + prefixWidth / 2, 130, 36);
        if (total > 0) {
            centerY += this.lineHeight;
            int barHeight = this.lineHeight;
            drawRect(graphics, 60, centerY, 120, barHeight);
            fillRect(graphics, 60, centerY, 120 * progress / total, barHeight);
        }

    }

    /**
     * Height for the table rows: 224 minus image 31, minus 1.1 line heights for the footer row,
     * minus 18. With a 20-pixel image and a lineHeight of 15 that is 224 - 20 - 16 - 18 = 170.
     */
    public final int getPanelHeight() {
        return 224 - getImageHeight(images[31]) - this.lineHeight * 11 / 10 - 18;
    }

    public final void drawTable(Graphics g) {
        drawImage(g, images[17], 0, 0, 20);
        g.setColor(16777215);
        g.setFont(mediumFont);
        drawText(g, GameData.lines[23], 120, 2, 17);
        g.setFont(smallFont);
        int y = 36;
        int panelHeight = this.getPanelHeight();
        int visibleRows = panelHeight / this.lineHeight;
        int first = this.tableScroll;
        int end = Math.min(first + visibleRows, 5);
        int rowHeight = this.lineHeight;
        // When all five rows fit with room to spare they are spread evenly, so a panelHeight of
        // 170 puts rows 34 pixels apart instead of 15.
        if (first == 0 && end == 5 && panelHeight > this.lineHeight * 5) {
            rowHeight = panelHeight / 5;
        }

        String suffix = GameData.lines[25];

        for (int row = first; row < end; ++row) {
            drawText(g, this.tableLabels[row], 10, y, 20);
            drawText(g, this.tableValues[row], 120, y, 20);
            drawText(g, suffix, 120 + this.valueColumnX, y, 20);
            y += rowHeight;
        }

        int footerY = 242 - getImageHeight(images[31]) - this.lineHeight * 11 / 10;
        drawText(g, GameData.lines[18], 10, footerY, 20);
        int labelEnd = 10 + stringWidth(GameData.lines[18], smallFont);
        // Centres footerText in the space to the right of the label, between labelEnd and the
        // screen edge at 240.
        drawOutlinedText(g, this.footerText, (240 + labelEnd) / 2, footerY, 17, 4473992, 11184895);
        g.setColor(16777215);
        drawImage(g, images[31], 120, 242, 33);
        drawSoftKey(g, true, 13);
        int maxScroll = this.getMaxRowScroll();
        if (maxScroll > 0) {
            drawScrollBox(g, 231, 36, 7, panelHeight, maxScroll + 1, this.tableScroll, 16777215, 11184895);
        }

    }

    /**
     * Does nothing here; it is the update step preloadImages runs in state 11, for a subclass to
     * override.
     */
    public void onTick() {
    }

    /**
     * Does nothing here; render calls it for state 11.
     */
    public void drawExtra(Graphics graphics) {
    }
}
