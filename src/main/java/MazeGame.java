/**
 * Controller for Maze.
 */
public final class MazeGame extends GameLoop {

    /** Frames per second. */
    public static int framesPerSecond = 15;

    /** Time the player needs to cross one cell at startup (ms). */
    public static int playerStartRate = 1000;

    public static int comboTimeout = 30000;

    /** Player speed growth per {@link #speedUpInterval} (percent). */
    public static int speedGrowthPercent = 9;

    /** Fastest player rate after ramping (ms per cell). */
    public static int maxSpeedLimit = 400;

    /** Period between player speed ramps (ms). */
    public static int speedUpInterval = 100;

    /** Interval between interactive bonus actor spawns (ms). */
    public static int pelletSpawnInterval = 10_000;

    /** Maximum age of a bonus actor before it despawns (ms). */
    public static int staleTimeout = 5000;

    public static int initialBombRate = 40;

    /** Interval between wave emissions at the start (ms). */
    public static int initialWaveInterval = 3000;

    /** Period between cooldown reductions (ms). */
    public static int rampInterval = 20_000;

    /** Percentage applied to the cooldown at each ramp step. */
    public static int rampPercent = 90;

    /** Floor for the cooldown after ramping (ms). */
    public static int minRampInterval = 500;

    /** Range of the split roll for the wave emitter. */
    public static int laneRollRange = 1000;

    /** Initial split probability for the wave emitter (0-1000). */
    public static int initialLaneOneChance = 200;

    /** Period between split probability ramps (ms). */
    public static int laneOneRampInterval = 30_000;

    /** Percentage applied to the split probability at each ramp (percent). */
    public static int laneOneGrowthPercent = 110;

    /** Minimum margin kept between the split probability and {@link #laneRollRange}. */
    public static int laneOneMargin = 50;

    /** Initial actor rate per lane when a level starts (ms per cell). */
    public static int[] startSpeeds = {2000, 1500};

    /** Escalation period per slot (ms). */
    public static int[] slotIntervals = {30_000, 30_000};

    /** Rate growth percent applied every slot interval. */
    public static int[] slotGrowthPercent = {10, 12};

    /** Fastest rate per slot (ms per cell). */
    public static int[] slotMaxSpeeds = {300, 200};

    /** Score awarded per item collected in slot 0 and slot 1. */
    public static int[] slotScoreWeights = {20, 30};

    /** Number of lives the player starts with. */
    public static int startLives = 3;

    /** Invincibility period after a collision (ms). */
    public static int playerStunTime = 0;

    /** Score added per second of survival. */
    public static int scorePerSecond = 1;

    /** Board width in cells. */
    public static int gridWidth = 5;

    /** Board height in cells. */
    public static int gridHeight = 6;

    /** Proximity tolerance as a percentage of a cell. */
    public static int tolerancePercent = 75;

    /** Length of the {@code PH_READY} pause (ms). */
    public static int readyTime = 1000;

    /** Intro card duration (ms). */
    public static int introTime = 3000;

    /** Death card duration (ms); {@code 0} skips to {@code PH_READY}. */
    public static int deathTime = 3000;

    /** Actor stun duration after hitting the player (ms). */
    public static int stunDuration = 500;

    /** Timer set after losing a life (ms). */
    public static int lifeLostDelay = 500;

    /** Actor pool size (live actors cap). */
    public static int maxActors = 10;

    public static int animationDivisor = 2;

    /** Number of turns a wave actor may take after a collision. */
    public static int enemyRetries = 2;

    /** Grace period after spawn before collisions matter (ms). */
    public static int collisionGrace = 500;

    /** Initial wave size at level start, in thousandths of an actor. */
    public static int waveStartSize = 1500;

    /** Period between wave size increments (ms). */
    public static int waveGrowInterval = 20_000;

    /** Wave size added per interval, in thousandths of an actor. */
    public static int waveGrowStep = 500;

    /** Cap for the wave size, in thousandths of an actor. */
    public static int waveMaxSize = 4000;

    /** Maximum charges a player can hold at once. */
    public static int maxCharges = 1;

    /** Pause applied on a wave actor turn (ms). */
    public static int turnPause = 100;

    /** Chance (percent) that a wave actor spawns in the player's row or column. */
    public static int alignChancePercent = 40;

    public static int blinkTime = 3000;

    /** Cap on the total collected count. */
    public static int catchCap = 999;

    /** Maximum play time (seconds). */
    public static int maxTimeSeconds = 5999;

    /** Highest level shown. */
    public static int levelCap = 99;

    /** Time during which the clock stands still after {@code PH_READY} (ms). */
    public static int clockHoldTime = 3000;

    public static int countdownStart = 3;

    /** Tick ceiling enforcing the no-overflow invariant (ms). */
    public static int maxTicks = 5999000;

    /**
     * Phase codes stored in phase. onGameTick advances the timed phases each frame, onGameInput
     * reads input for the current phase, and setPhase does the entry work. INTRO goes to PLAY when
     * its card ends. PLAY goes to READY when a charge is fired, to MENU on the right soft key, and
     * to DEATH when lives or the clock run out. DEATH leads to END, and MENU returns to PLAY.
     */
    private static final int PH_INTRO = 0;
    private static final int PH_PLAY = 1;
    private static final int PH_READY = 2;
    private static final int PH_MENU = 3;
    private static final int PH_DEATH = 4;
    private static final int PH_END = 5;

    /**
     * Assigned only through setPhase, so the entry work for each phase always runs.
     */
    public int phase = PH_INTRO;
    /**
     * Frames counted by onGameTick since setPhase last reset it. INTRO and DEATH end once it
     * reaches phaseLength, which is the card duration converted to frames by scale.
     */
    public int phaseTick = 0;
    public int phaseLength = 0;
    /**
     * The same object as screen, held with its HudScreen type so the particle, footer and text
     * calls need no cast.
     */
    private HudScreen host;
    /** Derived from {@link #catchCap}. */
    public int catchDigits = 1;

    // Player timeline.
    public int ticks;

    /**
     * Clock value at the last once-per-second pass in updateWaves; every ramp check is nested
     * inside that pass.
     */
    public int lastRampTick = 0;
    /**
     * Set to startLives by onChoose. loseLife removes one per hit and moves to PH_DEATH when it
     * reaches exactly zero.
     */
    public int livesLeft;
    /**
     * Frame counter with two uses. In PH_READY it counts up toward cooldownTarget. On leaving
     * READY it is loaded with scale(clockHoldTime), and updatePlay counts it down while holding
     * ticks still: 3000*15/1000 = 45 frozen frames with the defaults.
     */
    public int cooldownTicks = 0;
    /**
     * Frame count PH_READY must exceed before play resumes; setPhase sets it to scale(readyTime),
     * which is 15 frames by default.
     */
    public int cooldownTarget = 1;
    /**
     * Milliseconds added to ticks per running frame. Integer division gives 1000/15 = 66, so 15
     * frames advance the clock by 990 ms. onChoose recomputes it so that a changed framesPerSecond
     * takes effect.
     */
    private int tickDelay = 1000 / framesPerSecond;
    /**
     * Per-lane counts of wave actors frozen by a fired charge, indexed by Actor.lane. Their sum is
     * kept below catchCap, and they feed getSecondaryScore.
     */
    public int[] catchCounts = new int[2];

    // Actors.
    public Actor player;
    /**
     * Stack of idle actors whose live part is indexes 0 to poolCount-1. spawnWave pops from the top
     * and nulls the slot; recycleActor pushes actors back.
     */
    public Actor[] actorPool;
    /**
     * A single collectible reused for every spawn. placeRandomly activates it, and updatePlay
     * deactivates it when it is picked up or when it is older than staleTimeout.
     */
    public Actor bonusActor;

    // Active-actor list maintained separately from the pool.
    // Pool capacity never exceeds maxActors.
    public int poolCount = 0;
    /**
     * Live wave actors packed at the front in spawn order. removeActor shifts later entries down
     * to keep them contiguous, so every loop stops at activeCount.
     */
    public Actor[] activeActors;
    public int activeCount = 0;

    // Slot ramp state.
    public int lastSpeedTick = 0;
    /**
     * Clock value at each lane's last speed ramp. A lane grows again once more than its
     * slotIntervals entry has passed.
     */
    public int[] slotLastTick = new int[2];
    /**
     * Current speed per lane in coordinate units per frame. spawnWave copies it into each actor at
     * spawn, so a ramp only affects later spawns.
     */
    public int[] slotSpeeds = new int[2];

    // Enemy state.
    public int lastWaveTick = 0;

    // Charges held by the player; capped by {@link #maxCharges} and spent on fire.
    public int charges = 0;
    /**
     * Loaded with scale(lifeLostDelay) frames when a life is lost but not the last one, and
     * counted down once per PLAY frame.
     */
    public int stunTimer = 0;
    /**
     * Milliseconds between waves. It starts at initialWaveInterval and drops to rampPercent of
     * itself every rampInterval (3000, 2700, 2430 and so on), never below minRampInterval.
     */
    public int waveInterval = 0;
    /**
     * Chance, out of laneRollRange, that a spawned actor goes into lane 1. It grows every
     * laneOneRampInterval (200, 220, 242 and so on) and is held at laneRollRange - laneOneMargin =
     * 950 at most.
     */
    public int laneOneChance = 0;
    public int lastLaneOneTick = 0;

    // Bonus state.
    public int waveSize = 0;
    /**
     * Paces the waveSize steps; the next two fields pace bonusActor spawns and waveInterval
     * cuts in the same way.
     */
    public int lastWaveGrowTick = 0;
    public int lastPelletTick = 0;
    public int lastIntervalRampTick = 0;

    /**
     * Overwritten by onChoose with GameData.digitCount(levelCap).
     */
    public byte levelDigits = 2;
    /**
     * Goes up each time lane 0 speeds up, capped at levelCap; onChoose resets it.
     */
    public int level = 0;
    /**
     * Intro card text, wrapped to width 240 by setPhase on entering PH_INTRO.
     */
    public String[] introLines = new String[0];

    /**
     * The screen is built before the game exists, so it gets null and is wired back to this
     * controller afterward. Every actor is allocated here once, with the pool full and the active
     * list empty. Later runs only move these objects between the two arrays.
     */
    public MazeGame() {
        super(new HudScreen(null));
        host = (HudScreen) screen;
        host.controller = this;
        host.game = this;
        player = new Actor();
        bonusActor = new Actor();
        actorPool = new Actor[maxActors];
        for (int a = 0; a < actorPool.length; ++a) {
            actorPool[a] = new Actor();
        }
        poolCount = maxActors;
        activeActors = new Actor[maxActors];
        activeCount = 0;
    }

    /**
     * Runs one frame of the timed phases and does nothing while host.loading is set. Input is
     * handled separately by onGameInput.
     */
    @Override
    public final void onGameTick() {
        if (host.loading) {
            return;
        }
        ++phaseTick;
        switch (phase) {
            case PH_INTRO:
                if (phaseTick >= phaseLength) {
                    setPhase(PH_PLAY);
                }
                break;
            case PH_PLAY:
                updatePlay();
                break;
            case PH_READY:
                ++cooldownTicks;
                if (cooldownTicks > cooldownTarget) {
                    // Loading cooldownTicks with the freeze length makes updatePlay hold the clock
                    // for that many PLAY frames after the pause.
                    cooldownTarget = scale(clockHoldTime);
                    cooldownTicks = scale(clockHoldTime);
                    host.resetParticles();
                    setPhase(PH_PLAY);
                }
                break;
            case PH_DEATH:
                if (phaseTick >= phaseLength) {
                    setPhase(PH_END);
                }
                break;
            default:
                break;
        }
    }

    /** Runs one frame of the PLAY phase. */
    private void updatePlay() {
        // While the post-READY countdown runs, the clock stands still, so score, wave timing and
        // all ramps pause; movement still goes on.
        if (cooldownTicks > 0) {
            --cooldownTicks;
        } else {
            ticks += tickDelay;
        }
        // Reaching maxTicks (99:59 with the defaults) ends the run through PH_DEATH. Clamping
        // first keeps the clock text and the score at the cap.
        if (ticks > maxTicks) {
            ticks = maxTicks;
            setPhase(PH_DEATH);
            return;
        }
        if (stunTimer > 0) {
            --stunTimer;
        }

        // Counts down the player's freeze and turn pause before the move.
        updateDirection(player);
        if (player.direction != -1) {
            // Snapshot the pre-move position so a blocked step can be undone.
            int prevX = player.x;
            int prevY = player.y;
            // step(true) keeps the player on the board. If the new spot is within tolerance of any
            // unfrozen wave actor, the whole step is undone, so the player cannot walk into one.
            // Frozen actors are skipped.
            player.step(true);
            for (int a = 0; a < activeCount; ++a) {
                if (activeActors[a].frozen) {
                    continue;
                }
                if (player.isNear(activeActors[a].x, activeActors[a].y)) {
                    player.x = prevX;
                    player.y = prevY;
                    break;
                }
            }
        }

        // Wave actors move after the player, so the hit test below sees this frame's positions of
        // both.
        moveActors();

        // A hit needs an unfrozen wave actor heading at the player within tolerance, and only the
        // first such actor counts per frame. Freezing that actor means moveActors removes it
        // after scale(stunDuration) frames (7 by default), so it cannot hit twice. The player
        // stays frozen for scale(playerStunTime) frames; with the default 0, updateDirection thaws
        // it at the start of the next frame.
        if (!player.frozen) {
            for (int h = 0; h < activeCount; ++h) {
                if (activeActors[h].frozen || !activeActors[h].isAheadOf(player)) {
                    continue;
                }
                player.frozen = true;
                player.frozenTicks = scale(playerStunTime);
                // loseLife may switch to PH_DEATH, but the rest of this frame still runs.
                loseLife();
                activeActors[h].frozen = true;
                activeActors[h].frozenTicks = scale(stunDuration);
                activeActors[h].visible = true;
                break;
            }
        }

        // Pickup and expiry are checked in the same frame. A pickup adds one charge, capped at
        // maxCharges.
        if (bonusActor.active) {
            if (player.isNear(bonusActor.x, bonusActor.y)) {
                ++charges;
                if (charges > maxCharges) {
                    charges = maxCharges;
                }
                bonusActor.active = false;
            }
            if (ticks - bonusActor.spawnTick > staleTimeout) {
                bonusActor.active = false;
            }
        }
        // Spawning and ramps run last, using the clock value advanced at the top of this frame.
        updateWaves();
    }

    /** Emits waves and applies the once-per-second difficulty ramps. */
    private void updateWaves() {
        // A wave goes out once more than waveInterval ms have passed since the last one.
        if (ticks - lastWaveTick > waveInterval) {
            lastWaveTick = ticks;
            spawnWave();
        }
        // Every ramp sits inside this pass, which runs once more than 1000 ms have passed, about
        // every 16 frames at 66 ms each. A shorter interval, such as speedUpInterval at 100,
        // therefore fires on every pass.
        if (ticks - lastRampTick > 1000) {
            lastRampTick = ticks;
            if (ticks - lastIntervalRampTick > rampInterval) {
                lastIntervalRampTick = ticks;
                waveInterval = waveInterval * rampPercent / 100;
                if (waveInterval < minRampInterval) {
                    waveInterval = minRampInterval;
                }
            }
            if (ticks - lastSpeedTick > speedUpInterval) {
                // Example: 68*109/100 = 74 units per frame, capped at the speed for maxSpeedLimit,
                // which is 1024*1000/400/15 = 170 with 1024-unit cells.
                player.speed = player.speed * (speedGrowthPercent + 100) / 100;
                if (player.speed > Actor.speedForRate(maxSpeedLimit)) {
                    player.speed = Actor.speedForRate(maxSpeedLimit);
                }
                lastSpeedTick = ticks;
            }
            for (int slot = 0; slot < slotLastTick.length; ++slot) {
                if (ticks - slotLastTick[slot] > slotIntervals[slot]) {
                    slotLastTick[slot] = ticks;
                    // Example: lane 0 grows from 34 to 34*110/100 = 37, up to the speed for its
                    // slotMaxSpeeds entry, which is 227 for lane 0 and 341 for lane 1.
                    slotSpeeds[slot] = slotSpeeds[slot] * (slotGrowthPercent[slot] + 100) / 100;
                    if (slotSpeeds[slot] > Actor.speedForRate(slotMaxSpeeds[slot])) {
                        slotSpeeds[slot] = Actor.speedForRate(slotMaxSpeeds[slot]);
                    }
                    if (slot == 0) {
                        ++level;
                        if (level > levelCap) {
                            level = levelCap;
                        }
                    }
                }
            }
            if (ticks - lastLaneOneTick > laneOneRampInterval) {
                lastLaneOneTick = ticks;
                laneOneChance = laneOneChance * laneOneGrowthPercent / 100;
                // Keeps the lane 1 roll from ever becoming certain.
                if (laneRollRange - laneOneChance < laneOneMargin) {
                    laneOneChance = laneRollRange - laneOneMargin;
                }
            }
            if (ticks - lastWaveGrowTick > waveGrowInterval) {
                lastWaveGrowTick = ticks;
                // The wave grows by half an actor every waveGrowInterval, and spawnWave takes the
                // whole part: 1500 gives 1 actor, 2000 gives 2, and the 4000 cap gives 4.
                waveSize += waveGrowStep;
                if (waveSize > waveMaxSize) {
                    waveSize = waveMaxSize;
                }
            }
            // Respawns the collectible every pelletSpawnInterval even if the previous one is still
            // up. spawnTick is set first, so staleTimeout counts from this placement.
            if (ticks - lastPelletTick > pelletSpawnInterval) {
                lastPelletTick = ticks;
                bonusActor.spawnTick = ticks;
                placeRandomly(bonusActor);
            }
        }
    }

    /**
     * Tries up to ten random cells and keeps the first one not within tolerance of the player; if
     * all ten are near, the tenth stays. The actor always ends up active.
     */
    private void placeRandomly(Actor a) {
        for (int i = 0; i < 10; ++i) {
            a.setCell(GameData.nextRandom(gridWidth), GameData.nextRandom(gridHeight));
            if (!a.isNear(player.x, player.y)) {
                break;
            }
        }
        a.active = true;
    }

    /** Spawns a wave of actors entering from the board edges. */
    private void spawnWave() {
        // Spawns waveSize/1000 actors and stops early when the pool runs out. The entry edge
        // starts random and rotates for each actor in the wave.
        int waveCount = waveSize / 1000;
        int entry = GameData.nextRandom(4);
        int playerCol = Actor.toCell(player.x);
        int playerRow = Actor.toCell(player.y);
        for (int w = 0; w < waveCount; ++w) {
            if (poolCount == 0) {
                return;
            }
            // With alignChancePercent chance the actor lines up with the player's column or row;
            // otherwise that coordinate is random.
            boolean sameAxis = GameData.nextRandom(100) < alignChancePercent;
            --poolCount;
            Actor a = actorPool[poolCount];
            actorPool[poolCount] = null;
            activeActors[activeCount] = a;
            ++activeCount;
            // Lane 1 when the roll falls below laneOneChance. The lane picks the actor's speed, the
            // score weight and the count it adds to.
            int kind = (GameData.nextRandom(laneRollRange) < laneOneChance) ? 1 : 0;
            a.active = true;
            a.speed = slotSpeeds[kind];
            a.frozenTicks = 0;
            a.frozen = false;
            a.retries = enemyRetries;
            a.spawnTick = ticks;
            a.lane = (byte) kind;
            // Actors start beyond an edge and head inward: entry 0 from above moving down, 1 from
            // below moving up, 2 from the left moving right, 3 from the right moving left.
            // isOutOfBounds only tests the edge an actor heads toward, so these off-board starts
            // are not removed at once.
            switch (entry) {
                case 0:
                    a.direction = 2;
                    if (sameAxis) {
                        a.setCell(playerCol, -1);
                    } else {
                        a.setCell(GameData.nextRandom(gridWidth), -1);
                    }
                    break;
                case 1:
                    a.direction = 0;
                    if (sameAxis) {
                        a.setCell(playerCol, gridHeight + 2);
                    } else {
                        a.setCell(GameData.nextRandom(gridWidth), gridHeight + 2);
                    }
                    break;
                case 2:
                    a.direction = 1;
                    if (sameAxis) {
                        a.setCell(-1, playerRow);
                    } else {
                        a.setCell(-1, GameData.nextRandom(gridHeight + 1));
                    }
                    break;
                case 3:
                    a.direction = 3;
                    if (sameAxis) {
                        a.setCell(gridWidth + 1, playerRow);
                    } else {
                        a.setCell(gridWidth + 1, GameData.nextRandom(gridHeight + 1));
                    }
                    break;
                default:
                    break;
            }
            // The + binds tighter than &, so this is (entry + 1) & 3, which wraps 3 back to 0.
            entry = entry + 1 & 3;
            a.queuedDirection = a.direction;
        }
    }

    /** Applies the pending queued direction on the next pause tick boundary. */
    private void updateDirection(Actor a) {
        // The actor thaws once frozenTicks reaches zero or below, so a value of 0 thaws it on the
        // next call.
        if (a.frozen) {
            --a.frozenTicks;
            if (a.frozenTicks <= 0) {
                a.frozen = false;
            }
        }
        // Nothing more happens while no pause is pending or the actor stands still.
        if (a.pauseTicks <= 0 || a.direction == -1) {
            return;
        }
        --a.pauseTicks;
        if (a.pauseTicks <= 0) {
            // When the pause ends with queuedDirection opposite lastDirection (0 and 2, or 1 and
            // 3, differ by 2), it is replaced by the heading clockwise of lastDirection with a
            // half-length pause. With speedUpInterval 100 that pause is scale(50) = 0, so the
            // queue falls straight back to lastDirection.
            if (Math.abs(a.queuedDirection - a.lastDirection) == 2) {
                a.queuedDirection = (byte) ((a.lastDirection + 1) % 4);
                a.pauseTicks = scale(speedUpInterval / 2);
                if (a.pauseTicks <= 0) {
                    a.queuedDirection = a.lastDirection;
                    return;
                }
            } else {
                a.queuedDirection = a.lastDirection;
            }
        }
    }

    /** Takes one life from the player. */
    private void loseLife() {
        // The loss that brings livesLeft to zero ends the run through PH_DEATH; any other loss
        // starts stunTimer.
        --livesLeft;
        if (livesLeft == 0) {
            setPhase(PH_DEATH);
        } else {
            stunTimer = scale(lifeLostDelay);
        }
    }

    /** Removes finished wave actors and moves the rest, resolving collisions between them. */
    private void moveActors() {
        // Walks backward so the shifts done by removeActor only move entries already visited.
        // Frozen actors count down and are removed when done, so a frozen wave actor is always on
        // its way out.
        for (int i = activeCount; --i >= 0;) {
            Actor a = activeActors[i];
            if (a.isOutOfBounds()) {
                removeActor(i);
            } else if (a.frozen) {
                --a.frozenTicks;
                if (a.frozenTicks <= 0) {
                    removeActor(i);
                }
            }
        }

        for (int i = 0; i < activeCount; ++i) {
            Actor a = activeActors[i];
            if (a.frozen) {
                continue;
            }
            // Pre-move position snapshotted so an in-tick collision can roll back.
            int prevX = a.x;
            int prevY = a.y;
            if (a.pauseTicks > 0) {
                --a.pauseTicks;
            } else {
                a.move();
                // Only actors past collisionGrace since spawnTick and with turns left resolve
                // collisions. Each pair is checked from its lower index only, because j starts at
                // i + 1.
                if (ticks - a.spawnTick > collisionGrace && a.retries > 0) {
                    boolean collision = false;
                    Actor peer = null;
                    for (int j = i + 1; j < activeCount; ++j) {
                        Actor b = activeActors[j];
                        if (a.isNear(b.x, b.y)
                                && (a.direction == b.direction || a.isAheadOf(b))) {
                            collision = true;
                            peer = b;
                            break;
                        }
                    }
                    // The mover goes back to its pre-move spot, turns clockwise and steps at once
                    // in the new heading, while the peer only turns. Lane 0 actors also pause for
                    // scale(turnPause) frames (1 by default). Each turn spends one retry.
                    if (collision) {
                        a.x = prevX;
                        a.y = prevY;
                        a.turn();
                        if (a.lane == 0) {
                            a.pauseTicks = scale(turnPause);
                        }
                        a.move();
                        peer.turn();
                        if (peer.lane == 0) {
                            peer.pauseTicks = scale(turnPause);
                        }
                    }
                }
            }
        }
    }

    /** Removes the actor at index {@code i} and recycles it into the pool. */
    private void removeActor(int i) {
        // A negative index is ignored. The actor goes back to the pool, later entries shift down
        // one place to keep spawn order, and the freed last slot is nulled.
        if (i < 0) {
            return;
        }
        recycleActor(activeActors[i]);
        if (i != activeCount - 1) {
            System.arraycopy(activeActors, i + 1, activeActors, i, activeCount - 1 - i);
        }
        activeActors[activeCount - 1] = null;
        --activeCount;
    }

    /** Returns the actor to the pool, dropping it silently when the pool is full. */
    private void recycleActor(Actor a) {
        // Pushes onto the top of the pool stack while there is room.
        if (poolCount >= maxActors) {
            return;
        }
        actorPool[poolCount] = a;
        ++poolCount;
    }

    /**
     * Resets everything for a new run and starts at PH_INTRO. The geometry must be set before
     * resetPlayer and the lane speeds, because setCell and speedForRate read Actor.cellSize.
     */
    @Override
    public final void onChoose() {
        if (animationDivisor <= 0) {
            animationDivisor = 1;
        }
        ticks = 0;
        level = 0;
        levelDigits = (byte) GameData.digitCount(levelCap);
        // 5999 * 1000 = 5,999,000 ms, which keeps the clock text within 99:59.
        maxTicks = maxTimeSeconds * 1000;
        lastRampTick = 0;
        livesLeft = startLives;
        catchDigits = GameData.digitCount(catchCap);
        tickDelay = 1000 / framesPerSecond;

        // 1024 actor coordinates per cell; the board height follows a 260/179 ratio.
        Actor.maxX = 1024 * gridWidth;
        // With the default width of 5 this gives maxX 5120, maxY 5120*260/179 = 7436, gridHeight
        // 1300/179 = 7 cells and tolerance 1024*75/100 = 768.
        Actor.maxY = Actor.maxX * 260 / 179;
        gridHeight = gridWidth * 260 / 179;
        Actor.cellSize = 1024;
        Actor.setTolerance(1024 * tolerancePercent / 100);

        resetPlayer();

        for (int i = 0; i < catchCounts.length; ++i) {
            catchCounts[i] = 0;
        }
        // Live actors go back onto the pool first, so all maxActors objects are in actorPool
        // before their flags are cleared.
        for (int i = activeCount; --i >= 0;) {
            recycleActor(activeActors[i]);
        }
        activeCount = 0;
        poolCount = maxActors;
        for (int i = 0; i < actorPool.length; ++i) {
            actorPool[i].active = false;
            actorPool[i].frozen = false;
        }
        lastIntervalRampTick = 0;
        bonusActor.active = false;
        stunTimer = 0;
        lastPelletTick = 0;
        lastLaneOneTick = 0;
        lastSpeedTick = 0;
        slotLastTick[0] = 0;
        slotLastTick[1] = 0;
        charges = 0;
        slotSpeeds[0] = Actor.speedForRate(startSpeeds[0]);
        slotSpeeds[1] = Actor.speedForRate(startSpeeds[1]);
        waveInterval = initialWaveInterval;
        // Setting the last wave one interval back makes the wave check pass on the first frame the
        // clock advances, so the first wave enters at once.
        lastWaveTick = -waveInterval;
        laneOneChance = initialLaneOneChance;
        // Level-start wave size, in thousandths of an actor.
        waveSize = waveStartSize;
        lastWaveGrowTick = 0;

        setPhase(PH_INTRO);
        requestState(11);
    }

    /**
     * Sets phase, then does that phase's entry work. INTRO and DEATH with durations of zero or
     * less chain straight on to PLAY and READY by recursion.
     */
    private void setPhase(int next) {
        phase = next;
        switch (phase) {
            case PH_INTRO:
                introLines = StringUtils.wrapText(host, MenuScreen.titleFont, GameData.lines[26], 240);
                if (introTime <= 0) {
                    setPhase(PH_PLAY);
                } else {
                    phaseLength = scale(introTime);
                    phaseTick = 0;
                }
                break;
            case PH_PLAY:
                break;
            case PH_READY:
                // READY counts cooldownTicks up from zero toward cooldownTarget.
                cooldownTicks = 0;
                cooldownTarget = scale(readyTime);
                host.initParticles();
                break;
            case PH_MENU:
                host.setFooter(GameData.lines[14]);
                screen.startLoading();
                break;
            case PH_DEATH:
                if (deathTime > 0) {
                    phaseLength = scale(deathTime);
                    phaseTick = 0;
                } else {
                    setPhase(PH_READY);
                }
                break;
            case PH_END:
                // The run is saved before the card is built, so the card's first GameData.scores
                // entry is read after this run has been added.
                saveRun();
                fillResults();
                screen.startLoading();
                break;
            default:
                break;
        }
    }

    /** Fills the end card with the results of the run. */
    private void fillResults() {
        host.footer = getCodeText();
        // Label and value pairs in display order; the last label has an empty value.
        String[] rows = new String[]{
            GameData.lines[15], getClockText(),
            GameData.lines[16], getCountText(),
            GameData.lines[17], getTotalText(),
            GameData.lines[19], getBestText(),
            GameData.lines[18], ""
        };
        host.resultTitle = GameData.lines[20];
        host.setText(GameData.lines[20], rows);
    }

    private static String getBestText() {
        return Integer.toString(GameData.scores[0]);
    }

    /** Formatted score code shown in the footer. */
    private String getCodeText() {
        return GameData.formatScoreCode(getScore());
    }

    private String getTotalText() {
        return Integer.toString(getScore());
    }

    /**
     * Example: ticks 65,000 gives 65 s, and with 3 lane 0 and 2 lane 1 catches it adds 3*20 + 2*30
     * = 120, for 185.
     */
    private int getScore() {
        int seconds = ticks / 1000;
        int base = seconds * scorePerSecond;
        int bonus = getSecondaryScore();
        return base + bonus;
    }

    private int getSecondaryScore() {
        int score = 0;
        score += catchCounts[0] * slotScoreWeights[0];
        score += catchCounts[1] * slotScoreWeights[1];
        return score;
    }

    private String getCountText() {
        return Integer.toString(catchCounts[0] + catchCounts[1]);
    }

    private String getClockText() {
        char[] buf = new char[5];
        // Builds mm:ss by adding '0' to each digit. Example: 754,000 ms is 754 s, so 12 min 34 s
        // gives "12:34"; the /10 % 10 keeps minutes to two digits.
        int totalSeconds = ticks / 1000;
        int mins = totalSeconds / 60;
        int secs = totalSeconds % 60;
        buf[0] = (char) ('0' + mins / 10 % 10);
        buf[1] = (char) ('0' + mins % 10);
        buf[2] = ':';
        buf[3] = (char) ('0' + secs / 10 % 10);
        buf[4] = (char) ('0' + secs % 10);
        return new String(buf);
    }

    /** Records the finished run. */
    private void saveRun() {
        // Saves the run, then syncs the score table.
        GameData.addScore(getScore(), ticks, catchCounts[0], catchCounts[1]);
        GameData.syncScores(true);
    }

    private static int scale(int v) {
        // Converts milliseconds to frames, truncating: at 15 fps 1000 gives 15, 500 gives 7 and 50
        // gives 0. The turn-pause callers treat 0 as no pause.
        return v * framesPerSecond / 1000;
    }

    private void resetPlayer() {
        // Places the player at the centre cell, (2, 3) with defaults, standing still with the
        // start speed of 68 units per frame.
        player.setCell(gridWidth / 2, gridHeight / 2);
        player.direction = -1;
        player.queuedDirection = 0;
        player.active = true;
        player.frozen = false;
        player.setSpeedFromRate(playerStartRate);
    }

    @Override
    public final void onGameInput() {
        // Each key read is gated by host.consumeKeyEvent. In PLAY, the direction update runs on
        // every call whether or not an event was consumed.
        switch (phase) {
            case PH_INTRO:
                break;
            case PH_PLAY:
                boolean trigger = false;
                if (host.consumeKeyEvent()) {
                    if (host.leftSoftPressed || host.firePressed) {
                        trigger = true;
                    } else if (host.rightSoftPressed) {
                        setPhase(PH_MENU);
                        break;
                    }
                }
                updateDirectionInput(trigger);
                break;
            case PH_READY:
                break;
            case PH_MENU:
                if (host.consumeKeyEvent()) {
                    if (host.leftSoftPressed || screen.firePressed) {
                        super.requestState(2);
                    } else if (host.rightSoftPressed) {
                        MenuScreen.unloadAllImages();
                        setPhase(PH_PLAY);
                        screen.startLoading();
                    }
                }
                break;
            case PH_DEATH:
                break;
            case PH_END:
                if (host.consumeKeyEvent() && host.rightSoftPressed) {
                    super.requestState(2);
                }
                break;
            default:
                break;
        }
    }

    private void updateDirectionInput(boolean fire) {
        // Firing with a charge freezes and scores every live wave actor and pauses in PH_READY;
        // the direction update below still runs on this call.
        if (fire && charges > 0) {
            --charges;
            freezeActors();
            setPhase(PH_READY);
        }
        byte previous = player.direction;
        // Priority is up, down, left, right. No trigger gives -1, which stops the player.
        if (screen.upTriggered) {
            player.direction = 0;
        } else if (screen.downTriggered) {
            player.direction = 2;
        } else if (screen.leftTriggered) {
            player.direction = 3;
        } else if (screen.rightTriggered) {
            player.direction = 1;
        } else {
            player.direction = -1;
        }
        // A change to a new heading starts a turn pause of scale(speedUpInterval) frames, 1 by
        // default. If that is zero, the heading is queued at once; otherwise it becomes
        // lastDirection, which updateDirection falls back to when the pause ends.
        if (previous != player.direction && player.direction != -1) {
            player.pauseTicks = scale(speedUpInterval);
            if (player.pauseTicks <= 0) {
                player.queuedDirection = player.direction;
            } else {
                player.lastDirection = player.direction;
            }
        }
    }

    private void freezeActors() {
        for (int i = 0; i < activeCount; ++i) {
            Actor e = activeActors[i];
            if (!e.active || e.frozen) {
                continue;
            }
            // frozenTicks 0 makes moveActors remove the actor on its next pass.
            e.frozen = true;
            e.visible = true;
            e.frozenTicks = 0;
            // A catch counts only while the combined total is below catchCap and its lane has a
            // positive weight.
            if (catchCounts[0] + catchCounts[1] < catchCap && slotScoreWeights[e.lane] > 0) {
                ++catchCounts[e.lane];
            }
        }
    }

    /** @return Elapsed minutes. */
    public final int getMinutes() {
        // Example: 754,000 ms gives 12.
        return ticks / 1000 / 60;
    }

    /** @return Elapsed seconds remainder. */
    public final int getSeconds() {
        // Example: 754,000 ms gives 34.
        return ticks / 1000 % 60;
    }
}
