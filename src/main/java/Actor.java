/** Shared actor used for the player, enemies, and collectible pellets. */
public final class Actor {

    /**
     * Board geometry shared by every actor. onChoose sets cellSize to 1024 and derives maxX, maxY
     * and tolerance, so these initial values apply only before the first run.
     */
    public static int cellSize = 1000;
    public static int maxX = 10_000;
    public static int maxY = 12_000;
    public static int tolerance = 1000;

    /**
     * 0 or 1 for wave actors, set by spawnWave; it indexes the per-lane speed, score and count
     * arrays.
     */
    public byte lane;
    public int x;
    public int y;
    /**
     * Heading: 0 up (y falls), 1 right, 2 down (y grows), 3 left, -1 standing still.
     */
    public byte direction;
    public byte queuedDirection;
    /**
     * Coordinate units moved per frame, normally taken from speedForRate.
     */
    public int speed;

    public int pauseTicks = 0;
    public boolean active = false;
    public boolean frozen = false;
    public boolean visible = true;
    public int frozenTicks = 0;
    public byte lastDirection;
    /**
     * Turns left; turn spends one, and only actors with some left start a collision turn.
     */
    public int retries = 0;
    public int spawnTick;

    /**
     * Moves without clamping, so wave actors can leave the board and be removed by isOutOfBounds.
     */
    public final void move() {
        step(false);
    }

    public final void step(boolean clampToBounds) {
        switch (direction) {
            case 0:
                y -= speed;
                break;
            case 1:
                x += speed;
                break;
            case 2:
                y += speed;
                break;
            case 3:
                x -= speed;
                break;
            default:
                break;
        }
        // Clamping holds x within 0 to maxX and y within 0 to maxY.
        if (clampToBounds) {
            if (x < 0) {
                x = 0;
            } else if (x > maxX) {
                x = maxX;
            }
            if (y < 0) {
                y = 0;
            } else if (y > maxY) {
                y = maxY;
            }
        }
    }

    /**
     * Only the edge the actor heads toward counts, with tolerance of slack. An actor at y -512
     * moving down is not out; moving up, it is out once y falls below -tolerance.
     */
    public final boolean isOutOfBounds() {
        switch (direction) {
            case -1:
                return false;
            case 0:
                return y < -tolerance;
            case 1:
                return x > maxX + tolerance;
            case 2:
                return y > maxY + tolerance;
            case 3:
                return x < -tolerance;
            default:
                return false;
        }
    }

    /**
     * True when other lies strictly in front along this heading and within tolerance on both axes;
     * a still actor is never ahead.
     */
    public final boolean isAheadOf(Actor other) {
        boolean atAxis = false;
        switch (direction) {
            case -1:
                return false;
            case 0:
                atAxis = other.y < y;
                break;
            case 1:
                atAxis = other.x > x;
                break;
            case 2:
                atAxis = other.y > y;
                break;
            case 3:
                atAxis = other.x < x;
                break;
            default:
                break;
        }
        return atAxis && isNear(other.x, other.y);
    }

    /** @return True if the given world position lies within the approach tolerance window. */
    public final boolean isNear(int wx, int wy) {
        int dx = Math.abs(wx - x);
        int dy = Math.abs(wy - y);
        // A square window with a strict bound: a gap equal to tolerance is not near.
        return dx < tolerance && dy < tolerance;
    }

    /** Sets the approach tolerance window for {@link #isNear} proximity tests. */
    public static void setTolerance(int t) {
        tolerance = t;
    }

    /** Positions the actor centered on the given cell coordinates. */
    public final void setCell(int col, int row) {
        // Centres within the cell: column 2 gives 2*1024 + 512 = 2560.
        x = col * cellSize + (cellSize >> 1);
        y = row * cellSize + (cellSize >> 1);
    }

    /** Sets the speed from a rate given in milliseconds per cell. */
    public final void setSpeedFromRate(int rate) {
        speed = speedForRate(rate);
    }

    /** Converts a rate given in milliseconds per cell to coordinate units per frame. */
    public static int speedForRate(int rate) {
        // Example: 1024*1000/1000/15 = 68 units per frame; a smaller rate gives a higher speed.
        return cellSize * 1000 / rate / MazeGame.framesPerSecond;
    }

    /** Converts a world-space coordinate to its 0-based cell index. */
    public static int toCell(int worldPos) {
        // Integer division truncates toward zero, so -512 maps to cell 0.
        return worldPos / cellSize;
    }

    /**
     * Turns clockwise after spending a retry; a still actor turns right, the same as one heading
     * up.
     */
    public final void turn() {
        --retries;
        switch (direction) {
            case -1:
            case 0:
                direction = 1;
                return;
            case 1:
                direction = 2;
                return;
            case 2:
                direction = 3;
                return;
            case 3:
                direction = 0;
                break;
            default:
                break;
        }
    }

}
