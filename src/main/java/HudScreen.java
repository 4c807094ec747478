/*
 * Draws the game's screens on top of MenuScreen. onTick loads the image set for the current game
 * phase and measures sprite frames from those images. drawExtra then dispatches on game.phase to
 * draw the board, the left HUD panel, prompts or menus. All game state is read from the shared
 * MazeGame, and pictures come from the inherited images array, indexed by fixed ids. World
 * coordinates map onto a 179 by 260 board to the right of a 61-pixel panel. A drawing failure
 * starts a background reload, and only the intro is drawn until it finishes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The three layout arrays list image ids passed to loadImages: a large set for the gameplay
 * phases, one set for phase 5 and one for phase 3. Drawing code reads images by these same ids, so
 * an id must appear in the loaded set before it is drawn without a null check.
 */
public final class HudScreen extends MenuScreen {

    /** Ресурсы основного экрана */
    public static final int[] layoutMain =
    {
        14, 15, 18, 1, 23, 24, 7, 28, 27, 29, 21, 32, 36, 37, 16, 5, 2, 3, 4, 30, 38
    };

    /** Ресурсы для фазы 5 */
    public static final int[] layoutResults =
    {
        17, 31, 13
    };

    /** Ресурсы для фазы 3 */
    public static final int[] layoutPause =
    {
        19, 6, 8
    };

    /** Смещения по X */
    public int[] offsetX;

    /** Смещения по Y */
    public int[] offsetY;

    /** Базовые смещения по X */
    public int[] baseX;

    /** Базовые смещения по Y */
    public int[] baseY;

    /** Заголовок 2 */
    public String resultTitle = "";

    /** Данные 2 */
    public String[] resultLines = new String[0];

    /** Ширина первой колонки */
    public int columnWidth = 0;

    /** Футер */
    public String footer = "";

    /** Игра */
    public MazeGame game;

    /** Размеры цифр */
    public int digitWidth;
    /**
     * digitWidth is one eleventh of image 24's width and digitHeight is its full height. onTick
     * sets both, and they stay zero until the main set is loaded.
     */
    public int digitHeight;

    /** Размеры кадра игрока */
    public int cellWidth;
    /**
     * Image 5 holds five stacked frames, so cellHeight is a fifth of its height. The rotated
     * images 2 to 4 swap width and height in drawPlayer.
     */
    public int cellHeight;

    /** Размеры кадра актёра */
    public int markerWidth;
    /**
     * Image 30 holds three stacked frames; the rotated images 27 to 29 reuse these sizes with the
     * axes swapped.
     */
    public int markerHeight;

    /** Размеры кадра актёра другого типа */
    public int iconWidth;
    /**
     * Image 38 holds three stacked frames, one per animation step.
     */
    public int iconHeight;

    /** Отступ от верха экрана */
    public int baseOffset = 43;

    /** Масштаб */
    public int scaleFactor = 0;

    /** Счётчик кадров 2 */
    public int playFrame = 0;

    /** Конструктор */
    public HudScreen(MazeGame game) {
        super(game);
        // All four arrays have four slots. initParticles and resetParticles index them in step, so
        // they must keep the same length.
        this.offsetX = new int[4];
        this.offsetY = new int[4];
        this.baseX = new int[4];
        this.baseY = new int[4];
        this.game = game;
    }

    /**
     * Only the main set fills the sprite-size fields. In phases 3 and 5 those fields keep whatever
     * values an earlier main load left.
     */
    public final void onTick() {
        // The product is formed before any division, so truncation happens late. For example,
        // tolerancePercent 100 with Actor.maxX 179 gives 100*1024*179/179/100/2 = 512.
        scaleFactor = MazeGame.tolerancePercent * 1024 * 179 / Actor.maxX / 100 / 2;

        if (game.phase == 5) {
            // loadTotal and loadedCount are set before loading because drawIntro shows them
            // while loading is true.
            loadTotal = layoutResults.length;
            loadedCount = 0;
            loadImages(layoutResults);
            return;
        }

        if (game.phase == 3) {
            loadTotal = layoutPause.length;
            loadedCount = 0;
            loadImages(layoutPause);
            return;
        }

        loadTotal = layoutMain.length;
        loadedCount = 0;
        loadImages(layoutMain);

        // Sizes are measured only after loadImages, since these entries of images must already be
        // filled.
        Image digitImage = images[24];
        digitWidth = getImageWidth(digitImage) / 11;
        digitHeight = getImageHeight(digitImage);

        Image tilesImage = images[5];
        cellWidth = getImageWidth(tilesImage);
        cellHeight = getImageHeight(tilesImage) / 5;

        Image markerImage = images[30];
        markerWidth = getImageWidth(markerImage);
        markerHeight = getImageHeight(markerImage) / 3;

        Image iconsImage = images[38];
        iconWidth = getImageWidth(iconsImage);
        iconHeight = getImageHeight(iconsImage) / 3;
    }

    public final void drawExtra(Graphics g) {
        try {
            // While a reload runs, only the intro is drawn, because images may be half loaded.
            if (loading) {
                drawIntro(g, loadTotal, loadedCount);
                return;
            }
            resetClip(g);
            switch (game.phase) {
                case 0:
                    drawIntroCard(g);
                    break;
                case 1:
                    // playFrame advances only in phase 1. Phase 4 draws the same scene, but
                    // its animation and blinking stay frozen.
                    playFrame++;
                    drawScene(g);
                    break;
                case 2:
                    drawReady(g);
                    break;
                case 3:
                    drawPauseMenu(g);
                    break;
                case 4:
                    drawPauseCard(g);
                    break;
                case 5:
                    drawResults(g);
                    break;
            }
        } catch (Exception e) {

            // Any Exception or Error raised while drawing triggers a background reload instead of
            // propagating to the caller.
            reloadImages();

        } catch (Error e) {

            reloadImages();

        }
    }

    /***************************************************************************
     * Описание: Перезагрузка ресурсов в отдельном потоке после ошибки отрисовки.
     */
    private void reloadImages() {
        // loading is set before the thread starts so that drawExtra switches to the intro at once.
        // The thread clears it after onTick returns.
        loading = true;
        Thread t = new Thread() {

            public final void run() {
                onTick();
                loading = false;
            }
        };
        t.start();
    }

    private void drawResults(Graphics g) {

        drawImage(g, images[17], 0, 0, 20);

        g.setColor(16777215);
        
        // Заголовок
        g.setFont(mediumFont);
        drawText(g, resultTitle, 120, 2, 17);

        // Выводим значения меню
        g.setFont(smallFont);
        int yPos = 36;
        // Entries of resultLines are taken in pairs. Even entries are labels at x 10, and odd
        // entries are values at 10 + columnWidth, one lineHeight per pair.
        for (int i = 0; i < resultLines.length; i += 2) {
            drawText(g, resultLines[i], 10, yPos, 20);
            drawText(g, resultLines[i + 1], 10 + columnWidth, yPos, 20);
            yPos += lineHeight;
        }
        // Steps back one row so the footer lands in the value column of the last pair. For
        // example, four entries leave yPos at 36 + 2*lineHeight, and this moves it back to 36 +
        // lineHeight.
        yPos -= lineHeight;

        // Футер
        drawOutlinedText(g, footer, 10 + columnWidth, yPos, 20, 4473992, 11184895);
        drawImage(g, images[31], 120, 242, 33);
        drawSoftKey(g, true, 13);
    }

    private void drawPauseCard(Graphics g) {
        // The full game scene is drawn first and then covered by the tile fill. Image 35 is in no
        // layout array, so it is loaded on demand.
        drawScene(g);
        drawTiledBackground(g, 0, 0, 240, 260);
        if (null == images[35]) loadImageIfMissing(35);
        drawImage(g, images[35], 120, 130, 3);
    }

    private void drawScene(Graphics g) {

        // While cooldownTicks is positive, the board is replaced by the black area with image 34.
        // The order that follows paints the bonus actor, actors and player over the board, then
        // the panel frame and HUD last.
        if (game.cooldownTicks > 0) {
            drawFrozenBoard(g);
        } else {
            drawBackdrop(g);
        }
        drawOverlay(g);
        drawPellet(g);
        drawActors(g);
        drawPlayer(g);
        drawFrame(g);
        drawHud(g);
    }

    private void drawFrozenBoard(Graphics g) {
        g.setColor(0);
        // Only the board right of the 61-pixel panel is blacked out. The image is centred at x
        // 150, which is 61 + 179/2.
        fillRect(g, 61, 0, 179, 260);

        if (null == images[34]) loadImageIfMissing(34);
        drawImage(g, images[34], 150, 130, 3);
    }

    private int drawScoreRow(Graphics g, int x, int y) {
        // The combined catch count is clamped to MazeGame.catchCap. catchDigits is passed as
        // the minimum digit count. The return value is the y for the next row: below the digits
        // plus a 14-pixel gap.
        int t = game.catchCounts[0] + game.catchCounts[1];
        if (t > MazeGame.catchCap) t = MazeGame.catchCap;

        Image iconImage = images[36];
        drawImage(g, iconImage, x, y, 20);
        int numberY = y + getImageHeight(iconImage) + 3;
        drawNumber(g, t, x, numberY, game.catchDigits, 1, 20);
        return numberY + digitHeight + 14;
    }

    private void drawPellet(Graphics g) {
        Actor pellet = game.bonusActor;
        if (!pellet.active) return;

        // Под конец срока жизни спрайт мигает
        boolean shouldBlink = game.ticks - pellet.spawnTick >= MazeGame.staleTimeout - MazeGame.blinkTime;
        if (!shouldBlink || (playFrame & 1) == 0) {
            drawImage(g, images[18], toScreenX(pellet.x), toScreenY(pellet.y), 3);
        }
    }

    private void drawActors(Graphics g) {
        int i;
        // The two passes draw actors with a nonzero lane first and lane 0 last, so lane-0 sprites
        // end up on top. Adding i to the counter offsets each actor's animation phase.
        for (i = 0; i < game.activeCount; i++) {
            Actor actor = game.activeActors[i];
            if (actor.lane != 0) {

                drawActor(g, actor, playFrame + i);

            }
        }
        for (i = 0; i < game.activeCount; i++) {
            Actor actor = game.activeActors[i];
            if (actor.lane == 0) {

                drawActor(g, actor, playFrame + i);

            }
        }
    }

    private void drawActor(Graphics g, Actor actor, int frame) {
        // A visible, frozen actor is skipped on even frozenTicks, which makes it flicker.
        if (actor.visible && actor.frozen && (actor.frozenTicks & 1) == 0) {

            return;

        }
        // The frame is made non-negative, slowed by animationDivisor and wrapped to three frames.
        // For example, with animationDivisor 4, frame 13 gives 13/4 = 3, and 3 % 3 = 0.
        if (frame < 0) frame *= -1;
        frame /= MazeGame.animationDivisor;
        frame %= 3;

        int imageId = 30;
        int sourceX = 0;
        int sourceY = 0;
        int spriteWidth = 0;
        int spriteHeight = 0;

        if (actor.lane == 0) {

            // Directions 1 and 3 use images whose frames run horizontally, so width and height
            // swap and the frame steps by markerHeight along x. Directions 1 and 2 walk the frames
            // in reverse with 2 - frame. Any other direction leaves a zero-size region of image
            // 30.
            switch (actor.direction) {
                case 0:
                    sourceX = 0;
                    sourceY = frame * markerHeight;
                    spriteWidth = markerWidth;
                    spriteHeight = markerHeight;
                    imageId = 30;
                    break;
                case 1:
                    sourceX = (2 - frame) * markerHeight;
                    sourceY = 0;
                    spriteWidth = markerHeight;
                    spriteHeight = markerWidth;
                    imageId = 29;
                    break;
                case 2:
                    sourceX = 0;
                    sourceY = (2 - frame) * markerHeight;
                    spriteWidth = markerWidth;
                    spriteHeight = markerHeight;
                    imageId = 27;
                    break;
                case 3:
                    sourceX = frame * markerHeight;
                    sourceY = 0;
                    spriteWidth = markerHeight;
                    spriteHeight = markerWidth;
                    imageId = 28;
                    break;
            }
        } else {

            sourceX = 0;
            sourceY = frame * iconHeight;
            spriteWidth = iconWidth;
            spriteHeight = iconHeight;
            imageId = 38;

        }
        // The sprite is centred on the actor's mapped screen position by subtracting half its
        // drawn size.
        drawImageRegion(g, images[imageId], toScreenX(actor.x) - spriteWidth / 2, toScreenY(actor.y) - spriteHeight / 2, sourceX, sourceY,
            spriteWidth, spriteHeight);
        resetClip(g);
    }

    private static void drawFrame(Graphics g) {
        // The clip is limited to the 61-pixel panel, so image 16 repaints only that strip, over
        // any sprite that reached into it.
        setClip(g, 0, 0, 61, 260);
        drawImage(g, images[16], 0, 0, 20);
        resetClip(g);
    }

    private void drawPlayer(Graphics g) {
        Actor actor = game.player;
        // Без направления используются кадры 3 и 4
        boolean dir = actor.direction == -1;
        int frame = dir ? 3 : 0;
        int frameCount = dir ? 2 : 3;
        // For example, with animationDivisor 4 and playFrame 10, a moving player gets frame
        // 0 + 2 % 3 = 2, and a stopped one gets 3 + 2 % 2 = 3.
        frame += playFrame / MazeGame.animationDivisor % frameCount;

        int sourceX = 0;
        int sourceY = 0;
        int spriteWidth = 0;
        int spriteHeight = 0;
        int imageId = 5;

        // The image is chosen by queuedDirection, not direction. Five frames means the reversed
        // cases use 4 - frame. Any other value draws a zero-size region.
        switch (actor.queuedDirection) {
            case 0:
                sourceX = 0;
                sourceY = frame * cellHeight;
                spriteWidth = cellWidth;
                spriteHeight = cellHeight;
                imageId = 5;
                break;
            case 1:
                sourceX = (4 - frame) * cellHeight;
                sourceY = 0;
                spriteWidth = cellHeight;
                spriteHeight = cellWidth;
                imageId = 4;
                break;
            case 2:
                sourceX = 0;
                sourceY = (4 - frame) * cellHeight;
                spriteWidth = cellWidth;
                spriteHeight = cellHeight;
                imageId = 2;
                break;
            case 3:
                sourceX = frame * cellHeight;
                sourceY = 0;
                spriteWidth = cellHeight;
                spriteHeight = cellWidth;
                imageId = 3;
                break;
        }
        // A frozen player is drawn only on even frozenTicks.
        if (!actor.frozen || (actor.frozenTicks & 1) == 0) {
            drawImageRegion(g, images[imageId], toScreenX(actor.x) - spriteWidth / 2, toScreenY(actor.y) - spriteHeight / 2, sourceX, sourceY,
                spriteWidth, spriteHeight);
        }
        resetClip(g);
    }

    private static int toScreenY(int y) {
        // Maps world y from 0..Actor.maxY onto 0..260 pixels, so y = maxY/2 gives 130.
        return y * 260 / Actor.maxY;
    }

    private static int toScreenX(int x) {
        // Maps world x onto the 179-pixel board after the panel: x = 0 gives 61, and x = maxX
        // gives 240.
        return 61 + x * 179 / Actor.maxX;
    }

    private void drawHud(Graphics g) {
        // Rows stack downward from baseOffset, and each row method returns the y where the next
        // row begins.
        int rowY = drawStatusRow(g, 3, baseOffset);
        rowY = drawBarRow(g, 0, 61, 3, rowY);
        rowY = drawIconRow(g, 0, 61, 3, rowY);
        rowY = drawScoreRow(g, 3, rowY);
        drawCounter(g, 3, rowY);
    }

    private void drawCounter(Graphics g, int x, int y) {
        // The shown number is level + 1, padded to at least levelDigits digits.
        int levelNumber = game.level + 1;
        drawImage(g, images[37], x, y, 20);
        int numberY = y + (3 + getImageHeight(images[37]));
        drawNumber(g, levelNumber, x, numberY, game.levelDigits, 1, 20);
    }

    private int drawIconRow(Graphics g, int x, int width, int padding, int y) {
        // The panel width minus padding on both sides is split into maxCharges slots, with one
        // image 1 centred in each slot per charge. For example, width 61 and padding 3 give 55;
        // with maxCharges 5 the slots are 11 wide and the first centre is at x 8.
        int availableWidth = width - (padding << 1);
        int slotWidth = availableWidth / MazeGame.maxCharges;
        int halfStep = slotWidth >> 1;
        int iconY = y;

        Image indicatorIcon = images[32];
        drawImage(g, indicatorIcon, x + padding, iconY, 20);
        int iconsY = iconY + (getImageHeight(indicatorIcon) + 3);

        int charges = game.charges;
        int drawX = x + padding + halfStep;
        for (int i = 0; i < charges; i++) {
            drawImage(g, images[1], drawX, iconsY, 17);
            drawX += slotWidth;
        }
        int resultY = iconsY + getImageHeight(images[1]);
        return resultY + 14;
    }

    private int drawBarRow(Graphics g, int x, int width, int padding, int y) {
        int availableWidth = width - (padding << 1);
        int maxValue = MazeGame.startLives;
        int step = availableWidth / maxValue;
        int halfStep = step >> 1;
        int barY = y;
        Image barImage = images[21];
        drawImage(g, barImage, x + padding, barY, 20);
        int heartsY = barY + (getImageHeight(barImage) + 3);

        int remainingLives = game.livesLeft;
        // While stunTimer is positive, even values count one extra life, so the most recently lost
        // heart alternates between full and empty.
        if (game.stunTimer > 0 && (game.stunTimer & 1) == 0) {
            remainingLives++;
        }
        {
            int drawX = x + padding + halfStep;
            for (int i = 0; i < maxValue; i++) {
                // Image 14 marks a remaining life and image 15 a lost one, across startLives
                // slots.
                int heartIndex = i < remainingLives ? 14 : 15;
                drawImage(g, images[heartIndex], drawX, heartsY, 17);
                drawX += step;
            }
        }
        int resultY = heartsY + getImageHeight(images[14]);
        return resultY + 14;
    }

    private int drawStatusRow(Graphics g, int x, int y) {
        int rowY = y;
        drawImage(g, images[7], x, rowY, 20);
        int minutes = game.getMinutes();
        int seconds = game.getSeconds();
        int digitY = rowY + (getImageHeight(images[7]) + 3);

        // Minutes take two digits with spacing 1, spanning 2*digitWidth + 1. That places the
        // separator in the third slot and the seconds from the fourth.
        drawNumber(g, minutes, x, digitY, 2, 1, 20);
        // Разделитель минут и секунд — одиннадцатый кадр цифр
        drawImageRegion(g, images[24], x + (digitWidth + 1) * 2, digitY, 10 * digitWidth, 0, digitWidth, digitHeight);
        drawNumber(g, seconds, x + (digitWidth + 1) * 3, digitY, 2, 1, 20);
        return digitY + (digitHeight + 14);
    }

    private static void drawOverlay(Graphics g) {
        resetClip(g);
    }

    private void drawReady(Graphics g) {
        int total = game.cooldownTarget;
        int remaining = game.cooldownTicks;
        // The remaining share of the cooldown is scaled to 0..14. Below 6 uses image 9, 6 to 8
        // alternates images 10 and 11 by the parity of remaining, and 9 or more uses 11. For
        // example, total 30 and remaining 16 give 16*15/30 = 8, which alternates.
        int scaledTime = remaining * 15 / total;
        if (scaledTime > 14) scaledTime = 14;
        int imageId = 0;
        if (scaledTime < 6) imageId = 9;
        else if (scaledTime < 9) imageId = 10 + (remaining & 1);
        else imageId = 11;

        if (null == images[imageId]) loadImageIfMissing(imageId);
        drawImage(g, images[imageId], 0, 0, 20);
    }

    private void drawIntroCard(Graphics g) {
        drawBackdrop(g);
        drawHud(g);

        drawTiledBackground(g, 0, 0, 240, 260);
        
        // The text block is centred around y 130. For example, lineHeight 16 gives hudHeight 24,
        // and three lines give baseY 130 + 36 = 166.
        int hudHeight = lineHeight * 3 / 2;
        int baseY = 130 + hudHeight * game.introLines.length / 2;
        int textBlockHeight = digitHeight * 3 / 2 + hudHeight * game.introLines.length;
        int startY = baseY - digitHeight;
        
        g.setColor(0);
        fillRect(g, 0, startY - textBlockHeight + digitHeight * 3 / 2, 240, textBlockHeight);
        // The countdown is drawn only on even phaseTick, so it blinks. It runs from countdownStart
        // down to 1. For example, with phaseLength 60 and countdownStart 3, phaseTick 20 gives
        // 40*3/60 + 1 = 3, and phaseTick 0 gives 4, which is clamped to 3.
        if ((game.phaseTick & 1) == 0) {
            int count = (game.phaseLength - game.phaseTick) * MazeGame.countdownStart / game.phaseLength + 1;
            if (count > MazeGame.countdownStart) count = MazeGame.countdownStart;
            drawNumber(g, count, 120, startY, 1, 0, 17);
        }
        int textY = startY - hudHeight;
        g.setColor(16768843);
        // Lines are drawn upward from the last entry, each hudHeight above the one before, so the
        // first entry ends up highest.
        for (int i = game.introLines.length; --i >= 0;) {
            drawText(g, game.introLines[i], 120, textY, 17);
            textY -= hudHeight;
        }
    }

    /** Рисует число цифрами из графического шрифта */
    private void drawNumber(Graphics g, int value, int x, int y, int minDigits, int spacing, int anchor) {
        // At least minDigits digits are drawn. Once the value runs out, rest % 10 keeps yielding
        // zeros, which pads with leading zeros.
        int digits = Math.max(GameData.digitCount(value), minDigits);
        int totalWidth = digits * digitWidth + (digits - 1) * spacing;
        // The anchor bits follow Graphics: VCENTER and BOTTOM move y up, while HCENTER and RIGHT
        // move x left by the total width. For example, 3 digits with digitWidth 8 and spacing 1
        // are 26 wide, so HCENTER at 120 starts at 107.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= digitHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= digitHeight;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= totalWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= totalWidth;
        }
        // Цифры выводятся справа налево, начиная с младшей
        int drawX = x + (digits - 1) * (digitWidth + spacing);
        int rest = value;
        Image digitImage = images[24];
        for (int i = 0; i < digits; i++) {
            drawImageRegion(g, digitImage, drawX, y, rest % 10 * digitWidth, 0, digitWidth, digitHeight);
            rest /= 10;
            drawX -= digitWidth + spacing;
        }
        resetClip(g);
    }

    /** Заполняет область повторяющимся тайлом */
    private static void drawTiledBackground(Graphics g, int x, int y, int width, int height) {
        // Tiles of image 23 are laid from the top-left corner. The clip stops the last row and
        // column from spilling past the rectangle.
        setClip(g, x, y, width, height);
        Image tileImage = images[23];
        int tileWidth = getImageWidth(tileImage);
        int tileHeight = getImageHeight(tileImage);
        for (int dx = 0; dx < width; dx += tileWidth) {
            int drawX = dx + x;
            for (int dy = 0; dy < height; dy += tileHeight) {
                drawImage(g, tileImage, drawX, dy + y, 20);
            }
        }
        resetClip(g);
    }

    private static void drawBackdrop(Graphics g) {
        drawImage(g, images[16], 0, 0, 20);
    }

    private void drawPauseMenu(Graphics g) {
        super.drawTextBlock(g, 19);
        drawSoftKey(g, true, 8);
        drawSoftKey(g, false, 6);
    }

    public final void initParticles() {
        for (int i = 0; i < offsetX.length; i++) {
            offsetX[i] = randomOffsetX();
            offsetY[i] = randomOffsetY();
            // Decrementing i retries any slot that came out as (0,0), so each offset ends up as a
            // nonzero combination of screen-width and screen-height steps.
            if (offsetX[i] == 0 && offsetY[i] == 0) i--;
        }
        // The base positions are one screen below, right, above and left, in slot order.
        baseX[0] = 0;
        baseY[0] = 260;
        baseX[1] = 240;
        baseY[1] = 0;
        baseX[2] = 0;
        baseY[2] = -260;
        baseX[3] = -240;
        baseY[3] = 0;
    }

    private static int randomOffsetX() {
        return (GameData.nextRandom(3) - 1) * 240;
    }

    private static int randomOffsetY() {
        return (GameData.nextRandom(3) - 1) * 260;
    }

    /**
     * columnWidth becomes the widest even-index entry in smallFont plus a 4-pixel gap. drawResults
     * uses it to place the value column.
     */
    public final void setText(String title, String[] lines) {
        this.resultTitle = title;
        this.resultLines = lines;
        this.columnWidth = 0;
        for (int i = 0; i < this.resultLines.length; i += 2) {
            this.columnWidth = Math.max(this.columnWidth, stringWidth(this.resultLines[i], smallFont));
        }
        this.columnWidth += 4;
    }

    public final void resetParticles() {
        for (int i = 0; i < offsetX.length; i++) {
            // Copies the base positions back into the offsets. Until initParticles runs, the bases
            // are all zero.
            offsetX[i] = baseX[i];
            offsetY[i] = baseY[i];
        }
    }
}
