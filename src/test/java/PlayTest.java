/*
 * Plays runs of the maze game on the emulated phone: a full run to saved results, pausing by soft
 * key and by the platform, and frame-by-frame checks of waves, speed ramps, hits, the pellet and
 * the freeze charge. The stepped tests first call playStepped, which pauses the game loop. After
 * that, ticks, phases and actor fields change only when the test calls onGameTick itself. Each
 * frame adds 66 to ticks. Phase 0 carries the intro lines and phase 1 is play. The right soft key
 * gives phase 3, a spent charge gives phase 2, a lost run gives 4 and then 5 with results.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest extends Phone {

    /** Starts a run from the menu's Play item and waits until its screen has loaded. */
    private static void play() throws Exception {
        open(1, FIRE, 11);
    }

    /**
     * Starts a run that skips the intro card, then pauses the game loop so that the test steps
     * the frames itself; the first frame, which sends the first wave, has run.
     */
    private static void playStepped() throws Exception {
        // An introTime of 0 skips the intro card; it goes back to 3000 afterwards because statics
        // are shared by the tests running in this JVM.
        MazeGame.introTime = 0;
        play();
        MazeGame.introTime = 3000;
        game.pause();
        // This gives the loop time to stop; if no frame ran before the pause, one is stepped here
        // so that the first wave is out.
        Thread.sleep(150);
        if (game.ticks == 0) {
            step(1);
        }
        assertEquals(1, game.phase);
        // With plenty of lives, a stray hit cannot end the run.
        game.livesLeft = 1000;
        // Every enemy but the first stands frozen out of the way.
        for (int i = 1; i < game.activeCount; i++) {
            game.activeActors[i].frozen = true;
            game.activeActors[i].frozenTicks = 10000;
        }
    }

    private static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            game.onGameTick();
        }
    }

    @Test
    public void aRunGoesFromTheIntroThroughPlayToTheSavedResults() throws Exception {
        // With a 4-second cap the run ends with ticks at 4000, unless the lives run out first.
        MazeGame.maxTimeSeconds = 4;
        play();
        MazeGame.maxTimeSeconds = 5999;
        assertEquals(0, game.phase);
        assertEquals(StringUtils.wrapText(screen, MenuScreen.titleFont, GameData.lines[26], 240).length, game.introLines.length);
        waitFor(() -> game.phase == 1);
        waitFor(() -> game.activeCount > 0);
        int x = game.player.x;
        // Holding RIGHT must raise the player's x before the key is released.
        screen.keyPressed(RIGHT);
        waitFor(() -> game.player.x > x);
        screen.keyReleased(RIGHT);
        waitFor(() -> game.phase == 4);
        assertTrue(game.ticks == 4000 || game.livesLeft == 0);
        waitFor(() -> game.phase == 5);
        settle();
        // One point per whole second, plus 20 per lane-0 catch and 30 per lane-1 catch; for
        // example, 4000 ticks and no catches give 4.
        int score = game.ticks / 1000 + game.catchCounts[0] * 20 + game.catchCounts[1] * 30;
        assertEquals(String.format("%02d:%02d", game.ticks / 60000, game.ticks / 1000 % 60), screen.resultLines[1]);
        assertEquals(Integer.toString(score), screen.resultLines[5]);
        assertEquals(score, GameData.scores[0]);
        assertEquals(Integer.toString(score), screen.resultLines[7]);
        assertEquals(GameData.formatScoreCode(score), screen.footer);
        assertEquals(pixel(GameCanvas.images[17], 0, 0), pixel(paint(), 230, 150));
        // Record 1 of GameScores is 80 bytes long and starts with the best score as a big-endian
        // int.
        RecordStore store = RecordStore.openRecordStore("GameScores", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(80, record.length);
        assertEquals(score, new DataInputStream(new ByteArrayInputStream(record)).readInt());
        press(RIGHT_SOFT);
        waitFor(() -> game.state == 2);
    }

    @Test
    public void theRightSoftKeyPausesPlayAndResumesItWithTheMainImages() throws Exception {
        play();
        waitFor(() -> game.phase == 1);
        press(RIGHT_SOFT);
        waitFor(() -> game.phase == 3);
        settle();
        // While paused, images 19, 6 and 8 are loaded and image 16 is released; resuming swaps
        // this, loading 16 and releasing 6.
        assertNotNull(GameCanvas.images[19]);
        assertNotNull(GameCanvas.images[6]);
        assertNotNull(GameCanvas.images[8]);
        assertNull(GameCanvas.images[16]);
        int ticks = game.ticks;
        javax.microedition.lcdui.Image shown = paint();
        assertEquals(pixel(GameCanvas.images[19], 0, 0), pixel(shown, 120, 100));
        assertTrue(hasText(shown, 60, 195, 180, 210));
        // Ticks must not advance during 300 ms of pause.
        Thread.sleep(300);
        assertEquals(ticks, game.ticks);
        press(RIGHT_SOFT);
        waitFor(() -> game.phase == 1);
        settle();
        assertNotNull(GameCanvas.images[16]);
        assertNull(GameCanvas.images[6]);
        waitFor(() -> game.ticks > ticks);
        press(RIGHT_SOFT);
        waitFor(() -> game.phase == 3);
        settle();
        // From the pause, the left soft key leaves to the menu.
        press(LEFT_SOFT);
        waitFor(() -> game.state == 2);
    }

    @Test
    public void platformPauseStopsTheTicksAndStartAppResumesTheSameGame() throws Exception {
        play();
        waitFor(() -> game.phase == 1);
        GameMidlet midlet = (GameMidlet) GameMidlet.midlet;
        // After pauseApp and a short grace period, ticks stay still; startApp keeps the same
        // screen and controller, and the ticks start again.
        midlet.pauseApp();
        Thread.sleep(200);
        int ticks = game.ticks;
        Thread.sleep(700);
        assertEquals(ticks, game.ticks);
        midlet.startApp();
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertSame(game, screen.controller);
        waitFor(() -> game.ticks > ticks);
    }

    @Test
    public void wavesComeEveryIntervalAndTheRampsSpeedThemUp() throws Exception {
        playStepped();
        // The first wave goes out on the first frame, at tick 66, with one enemy.
        assertEquals(66, game.lastWaveTick);
        assertEquals(1, game.activeCount);
        int enemySpeed = Actor.speedForRate(MazeGame.startSpeeds[0]);
        while (game.lastWaveTick == 66) {
            step(1);
        }
        // The next wave goes out on the first frame more than 3000 ms after the first one.
        assertEquals(66 * 47, game.lastWaveTick);
        while (game.ticks < 22000) {
            step(1);
        }
        // By tick 22000 the wave interval is 2700, the wave size is 2000 and the player moves at
        // maxSpeedLimit's speed, while slot 0 still has its start speed.
        assertEquals(2700, game.waveInterval);
        assertEquals(2000, game.waveSize);
        assertEquals(Actor.speedForRate(MazeGame.maxSpeedLimit), game.player.speed);
        assertEquals(enemySpeed, game.slotSpeeds[0]);
        while (game.ticks < 32000) {
            step(1);
        }
        // By tick 32000 slot 0 is 10% faster, level 1 has been reached and the lane-one chance is
        // 220.
        assertEquals(enemySpeed * 110 / 100, game.slotSpeeds[0]);
        assertEquals(1, game.level);
        assertEquals(220, game.laneOneChance);
    }

    @Test
    public void onlyAnUnfrozenEnemyHeadingAtThePlayerHitsAndTheLastLifeEndsTheRun() throws Exception {
        playStepped();
        Actor enemy = game.activeActors[0];
        Actor player = game.player;
        int lives = game.livesLeft;
        // An enemy 600 below the player does not hit while its direction is 2, nor with direction
        // 0 while it is frozen; unfrozen with direction 0, it takes a life.
        enemy.x = player.x;
        enemy.y = player.y + 600;
        enemy.direction = 2;
        step(1);
        assertEquals(lives, game.livesLeft);
        enemy.y = player.y + 600;
        enemy.direction = 0;
        enemy.frozen = true;
        enemy.frozenTicks = 100;
        step(1);
        assertEquals(lives, game.livesLeft);
        enemy.frozen = false;
        step(1);
        assertEquals(lives - 1, game.livesLeft);
        // The hit freezes the enemy, so the next three frames take no further life.
        assertTrue(enemy.frozen);
        step(3);
        assertEquals(lives - 1, game.livesLeft);
        enemy.frozen = false;
        enemy.y = player.y + 600;
        // With one life left, the hit moves the run to phase 4, and 45 frames later (3000 ms at 15
        // frames per second) to phase 5.
        game.livesLeft = 1;
        step(1);
        assertEquals(4, game.phase);
        step(3000 * 15 / 1000);
        assertEquals(5, game.phase);
    }

    @Test
    public void thePelletGivesOneChargeUpToTheCapAndExpires() throws Exception {
        playStepped();
        // The one live enemy is frozen as well, so that only the pellet acts.
        game.activeActors[0].frozen = true;
        game.activeActors[0].frozenTicks = 10000;
        Actor pellet = game.bonusActor;
        // Touching the pellet removes it and leaves charges at maxCharges, both times, so a second
        // pickup does not go past the cap.
        for (int expected = 1; expected <= 2; expected++) {
            pellet.active = true;
            pellet.x = game.player.x;
            pellet.y = game.player.y;
            pellet.spawnTick = game.ticks;
            step(1);
            assertFalse(pellet.active);
            assertEquals(MazeGame.maxCharges, game.charges);
        }
        pellet.active = true;
        // A pellet 3000 away stays active until its spawnTick is staleTimeout old; then it goes
        // and charges stay at 1.
        pellet.x = game.player.x + 3000;
        pellet.spawnTick = game.ticks;
        step(1);
        assertTrue(pellet.active);
        pellet.spawnTick = game.ticks - MazeGame.staleTimeout;
        step(1);
        assertFalse(pellet.active);
        assertEquals(1, game.charges);
    }

    @Test
    public void fireSpendsTheChargeToFreezeAndScoreEveryEnemyThenHoldsTheClock() throws Exception {
        playStepped();
        // With no charge, fire leaves the phase at 1.
        game.charges = 0;
        screen.keyPressed(FIRE);
        game.onGameInput();
        assertEquals(1, game.phase);
        game.activeActors[0].frozen = false;
        // Steps until three enemies are out, unfreezes them all, and counts them per lane as the
        // catches to expect.
        while (game.activeCount < 3) {
            step(1);
        }
        for (int i = 0; i < game.activeCount; i++) {
            game.activeActors[i].frozen = false;
        }
        int[] caught = new int[2];
        for (int i = 0; i < game.activeCount; i++) {
            caught[game.activeActors[i].lane]++;
        }
        game.catchCounts[0] = 0;
        game.catchCounts[1] = 0;
        // With one charge, fire enters phase 2, spends the charge, adds each enemy to its lane's
        // catch count and freezes them all.
        game.charges = 1;
        screen.keyPressed(FIRE);
        game.onGameInput();
        screen.keyReleased(FIRE);
        assertEquals(2, game.phase);
        assertEquals(0, game.charges);
        assertArrayEquals(caught, game.catchCounts);
        for (int i = 0; i < game.activeCount; i++) {
            assertTrue(game.activeActors[i].frozen);
        }
        int ticks = game.ticks;
        // After 16 frames (1000 ms at 15 per second, plus one) the phase is back to 1, but for the
        // next 45 frames ticks do not move; only the frame after that adds 66.
        step(1000 * 15 / 1000 + 1);
        assertEquals(1, game.phase);
        step(3000 * 15 / 1000);
        assertEquals(ticks, game.ticks);
        step(1);
        assertEquals(ticks + 66, game.ticks);
    }
}
