/*
 * Holds the game's shared static data and helpers. init loads the image file and the sound table,
 * then text.dat and config.dat, whose numbered lines overwrite MazeGame tuning fields in a fixed
 * order. A five-slot high-score table is kept in four parallel arrays (scores, levels, times,
 * uids) that share each index. addScore edits them in memory, and syncScores copies them to or
 * from a record store in a fixed 80-byte layout. The UID app property feeds hasUid and
 * formatScoreCode, and the rest are integer helpers for parsing, digit counts, table-based sine
 * and bounded random numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class GameData {
    /**
     * Lines of text.dat, split on newline by loadText; this stays empty until init runs.
     */
    public static String[] lines = new String[0];
    /**
     * High-score table kept in descending score order. The same index in levels, times and uids
     * belongs to the same entry, and every shift in addScore moves all four arrays together.
     */
    public static final int[] scores = new int[5];
    public static final int[] levels = new int[5];
    public static final int[] times = new int[5];
    public static final int[] uids = new int[5];
    
    private static String appUid = "";
    
    /**
     * Set by syncScores when it had to create the score store; nothing in this class clears it.
     */
    public static boolean firstRun = false;
    public static int mode = 1;
    /**
     * Seeded from the clock when the class loads, so the sequence differs between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());
    
    private static final int[] POWERS_OF_TEN = {10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
    
    // Sine of 0..90 degrees, scaled by 1024
    private static final short[] SINE_TABLE = {
        0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 
        282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 
        542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 
        760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 
        920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 
        1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024
    };

    /**
     * Order matters here. loadText reads the UID property from GameMidlet.midlet, so that field
     * must be set before init runs, and loadConfig runs only after text.dat has been read.
     */
    public static void init() {
        GameCanvas.loadImageFile("data://image.dat");
        
        SoundManager.loadSounds("/sound.dat");        
        loadText();
    }

    private static void loadText() {
        // getAppProperty returns null when the property is absent; it is replaced by an empty
        // string so the later trim calls have a value to work on.
        appUid = GameMidlet.midlet.getAppProperty("UID");
        if (appUid == null) {
            appUid = "";
        }
        
        byte[] textBytes = null;
        try {
            textBytes = GameCanvas.readResourceBytes("/text.dat");
        } catch (IOException e) {}
        
        String text = StringUtils.decodeUtf8(textBytes);
        lines = StringUtils.split(text, "\n");
        
        loadConfig();
    }

    private static void loadConfig() {
        byte[] configBytes = null;
        try {
            configBytes = GameCanvas.readResourceBytes("/config.dat");
        } catch (IOException e) {}
        
        String configText = StringUtils.decodeUtf8(configBytes);
        String[] entries = StringUtils.split(configText, "\n");
        
        // Keep only the value before the first comma on each line
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];
            // An entry such as "120,speed" keeps "120". Spaces or a trailing carriage return are
            // kept, so parseInt then rejects the text and the field keeps its built-in default.
            int commaIndex = entry.indexOf(",");
            if (commaIndex >= 0) {
                entry = entry.substring(0, commaIndex);
            }
            entries[i] = entry;
        }
        
        // Each line index maps to one MazeGame field, so reordering the config.dat lines changes
        // which field gets which value. The file needs at least 56 lines, or indexing past the
        // array end throws an ArrayIndexOutOfBoundsException that this method does not catch.
        MazeGame.framesPerSecond = parseIntOr(entries[0], MazeGame.framesPerSecond);
        MazeGame.playerStartRate = parseIntOr(entries[1], MazeGame.playerStartRate);
        MazeGame.comboTimeout = parseIntOr(entries[2], MazeGame.comboTimeout);
        MazeGame.speedGrowthPercent = parseIntOr(entries[3], MazeGame.speedGrowthPercent);
        MazeGame.maxSpeedLimit = parseIntOr(entries[4], MazeGame.maxSpeedLimit);
        MazeGame.speedUpInterval = parseIntOr(entries[5], MazeGame.speedUpInterval);
        MazeGame.pelletSpawnInterval = parseIntOr(entries[6], MazeGame.pelletSpawnInterval);
        MazeGame.staleTimeout = parseIntOr(entries[7], MazeGame.staleTimeout);
        MazeGame.initialBombRate = parseIntOr(entries[8], MazeGame.initialBombRate);
        MazeGame.initialWaveInterval = parseIntOr(entries[9], MazeGame.initialWaveInterval);
        MazeGame.rampInterval = parseIntOr(entries[10], MazeGame.rampInterval);
        MazeGame.rampPercent = parseIntOr(entries[11], MazeGame.rampPercent);
        MazeGame.minRampInterval = parseIntOr(entries[12], MazeGame.minRampInterval);
        MazeGame.laneRollRange = parseIntOr(entries[13], MazeGame.laneRollRange);
        MazeGame.initialLaneOneChance = parseIntOr(entries[14], MazeGame.initialLaneOneChance);
        MazeGame.laneOneRampInterval = parseIntOr(entries[15], MazeGame.laneOneRampInterval);
        MazeGame.laneOneGrowthPercent = parseIntOr(entries[16], MazeGame.laneOneGrowthPercent);
        MazeGame.laneOneMargin = parseIntOr(entries[17], MazeGame.laneOneMargin);
        MazeGame.startSpeeds[0] = parseIntOr(entries[18], MazeGame.startSpeeds[0]);
        MazeGame.slotIntervals[0] = parseIntOr(entries[19], MazeGame.slotIntervals[0]);
        MazeGame.slotGrowthPercent[0] = parseIntOr(entries[20], MazeGame.slotGrowthPercent[0]);
        MazeGame.slotMaxSpeeds[0] = parseIntOr(entries[21], MazeGame.slotMaxSpeeds[0]);
        MazeGame.startSpeeds[1] = parseIntOr(entries[22], MazeGame.startSpeeds[1]);
        MazeGame.slotIntervals[1] = parseIntOr(entries[23], MazeGame.slotIntervals[1]);
        MazeGame.slotGrowthPercent[1] = parseIntOr(entries[24], MazeGame.slotGrowthPercent[1]);
        MazeGame.slotMaxSpeeds[1] = parseIntOr(entries[25], MazeGame.slotMaxSpeeds[1]);
        MazeGame.startLives = parseIntOr(entries[26], MazeGame.startLives);
        MazeGame.playerStunTime = parseIntOr(entries[27], MazeGame.playerStunTime);
        MazeGame.scorePerSecond = parseIntOr(entries[28], MazeGame.scorePerSecond);
        MazeGame.slotScoreWeights[0] = parseIntOr(entries[29], MazeGame.slotScoreWeights[0]);
        MazeGame.slotScoreWeights[1] = parseIntOr(entries[30], MazeGame.slotScoreWeights[1]);
        MazeGame.gridWidth = parseIntOr(entries[31], MazeGame.gridWidth);
        MazeGame.gridHeight = parseIntOr(entries[32], MazeGame.gridHeight);
        MazeGame.tolerancePercent = parseIntOr(entries[33], MazeGame.tolerancePercent);
        MazeGame.readyTime = parseIntOr(entries[34], MazeGame.readyTime);
        MazeGame.maxActors = parseIntOr(entries[35], MazeGame.maxActors);
        MazeGame.introTime = parseIntOr(entries[36], MazeGame.introTime);
        MazeGame.deathTime = parseIntOr(entries[37], MazeGame.deathTime);
        MazeGame.stunDuration = parseIntOr(entries[38], MazeGame.stunDuration);
        MazeGame.lifeLostDelay = parseIntOr(entries[39], MazeGame.lifeLostDelay);
        MazeGame.animationDivisor = parseIntOr(entries[40], MazeGame.animationDivisor);
        MazeGame.enemyRetries = parseIntOr(entries[41], MazeGame.enemyRetries);
        MazeGame.collisionGrace = parseIntOr(entries[42], MazeGame.collisionGrace);
        MazeGame.waveStartSize = parseIntOr(entries[43], MazeGame.waveStartSize);
        MazeGame.waveGrowInterval = parseIntOr(entries[44], MazeGame.waveGrowInterval);
        MazeGame.waveGrowStep = parseIntOr(entries[45], MazeGame.waveGrowStep);
        MazeGame.waveMaxSize = parseIntOr(entries[46], MazeGame.waveMaxSize);
        MazeGame.maxCharges = parseIntOr(entries[47], MazeGame.maxCharges);
        MazeGame.turnPause = parseIntOr(entries[48], MazeGame.turnPause);
        MazeGame.alignChancePercent = parseIntOr(entries[49], MazeGame.alignChancePercent);
        MazeGame.blinkTime = parseIntOr(entries[50], MazeGame.blinkTime);
        MazeGame.catchCap = parseIntOr(entries[51], MazeGame.catchCap);
        MazeGame.maxTimeSeconds = parseIntOr(entries[52], MazeGame.maxTimeSeconds);
        MazeGame.levelCap = parseIntOr(entries[53], MazeGame.levelCap);
        MazeGame.clockHoldTime = parseIntOr(entries[54], MazeGame.clockHoldTime);
        MazeGame.countdownStart = parseIntOr(entries[55], MazeGame.countdownStart);
    }

    private static int parseIntOr(String text, int fallback) {
        return parseInt(text, fallback);
    }

    // Parses an optionally negative decimal integer; returns fallback on any other input
    private static int parseInt(String text, int fallback) {
        if (text == null || text.length() == 0) {
            return fallback;
        }
        
        int value = 0;
        boolean negative = false;
        
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Subtracting 48, the character code of '0', maps digit characters to 0..9; any other
            // character falls outside that range.
            int digit = ch - 48;
            
            if (digit >= 0 && digit <= 9) {
                // Digits accumulate in plain int arithmetic with no range check, so text beyond
                // the int range wraps around rather than returning fallback.
                value = value * 10 + digit;
            } else {
                // A minus sign is accepted only as the first character: "-12" gives -12, while
                // "1-2", "+5" or " 7" return fallback.
                if (i != 0 || ch != '-') {
                    return fallback;
                }
                negative = true;
            }
        }
        
        if (negative) {
            value *= -1;
        }
        
        return value;
    }

    /**
     * With no store yet, the current in-memory table is written as the first record and firstRun
     * is set, whatever save says; the table is zeros unless addScore already ran. Otherwise save
     * writes the table over record 1, and false reads record 1 back into the arrays. Both paths
     * rely on the record added at creation being record 1. Any exception is swallowed.
     */
    public static void syncScores(boolean save) {
        try {
            if (!RecordStoreHelper.recordStoreExists("GameScores")) {
                firstRun = true;
                RecordStoreHelper.createRecordStore("GameScores");
                RecordStoreHelper.openRecordStore("GameScores");
                byte[] data = serializeScores();
                RecordStoreHelper.addRecord(data, 0, data.length);
                RecordStoreHelper.closeStore();
            } else {
                RecordStoreHelper.openRecordStore("GameScores");
                if (save) {
                    byte[] data = serializeScores();
                    RecordStoreHelper.setRecord(1, data, 0, data.length);
                } else {
                    byte[] data = RecordStoreHelper.getRecord(1);
                    readScores(data);
                }
                RecordStoreHelper.closeStore();
            }
        } catch (Exception e) {}
    }

    /**
     * Reads the layout serializeScores writes: five ints each of scores, levels, times and uids.
     * If data holds fewer than 80 bytes, readInt throws EOFException and the catch stops reading,
     * so the slots not yet reached keep their previous values.
     */
    private static void readScores(byte[] data) {
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(input);
        
        try {
            for (int i = 0; i < scores.length; i++) {
                scores[i] = in.readInt();
            }
            for (int i = 0; i < levels.length; i++) {
                levels[i] = in.readInt();
            }
            for (int i = 0; i < times.length; i++) {
                times[i] = in.readInt();
            }
            for (int i = 0; i < uids.length; i++) {
                uids[i] = in.readInt();
            }
            in.close();
        } catch (IOException e) {}
    }

    // Inserts the entry into the high-score table; returns its rank or -1
    public static int addScore(int score, int level, int time, int uid) {
        int rank = -1;
        
        for (int i = 0; i < scores.length; i++) {
            // Strict greater-than puts a new score below any equal existing score. A score not
            // above the last entry leaves rank at -1 and changes nothing.
            if (score > scores[i]) {
                rank = i;
                break;
            }
        }
        
        if (rank >= 0) {
            // Example: with scores {900,700,500,300,100} and score 600, rank is 2. Each copy
            // shifts slots 2..3 to 3..4 and drops the old last entry, giving
            // {900,700,600,500,300}. The change is in memory only; syncScores(true) stores it.
            System.arraycopy(scores, rank, scores, rank + 1, scores.length - rank - 1);
            System.arraycopy(levels, rank, levels, rank + 1, levels.length - rank - 1);
            System.arraycopy(times, rank, times, rank + 1, times.length - rank - 1);
            System.arraycopy(uids, rank, uids, rank + 1, uids.length - rank - 1);
            scores[rank] = score;
            levels[rank] = level;
            times[rank] = time;
            uids[rank] = uid;
        }
        
        return rank;
    }

    /**
     * Writes 20 big-endian ints in the order readScores expects, 80 bytes in all, so the 100-byte
     * initial buffer never needs to grow. On an IOException an empty array is returned.
     */
    private static byte[] serializeScores() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(100);
            DataOutputStream out = new DataOutputStream(output);
            
            for (int i = 0; i < scores.length; i++) {
                out.writeInt(scores[i]);
            }
            for (int i = 0; i < levels.length; i++) {
                out.writeInt(levels[i]);
            }
            for (int i = 0; i < times.length; i++) {
                out.writeInt(times[i]);
            }
            for (int i = 0; i < uids.length; i++) {
                out.writeInt(uids[i]);
            }
            
            out.flush();
            return output.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Finds the first power of ten above value. For example, 0 gives 1, and 12345 stops at 100000,
     * giving 5. A negative value gets one more for its minus sign, so -5 gives 2.
     */
    public static final int digitCount(int value) {
        // Starts at the table length, 9, which is returned when value is not below any entry.
        int count = POWERS_OF_TEN.length;
        
        for (int i = 0; i < POWERS_OF_TEN.length; i++) {
            if (value < POWERS_OF_TEN[i]) {
                count = i + 1;
                break;
            }
        }
        
        if (value < 0) {
            count++;
        }
        
        return count;
    }

    /**
     * True only when the UID property, once trimmed, parses as a non-negative decimal number.
     * formatScoreCode uses this to choose between the parsed UID and -1.
     */
    public static boolean hasUid() {
        return appUid != null && isNumeric(appUid) ? true : false;
    }

    private static boolean isNumeric(String text) {
        String trimmed = text.trim();
        return parseInt(trimmed, -1) >= 0 ? true : false;
    }

    /**
     * Returns the sine scaled by 1024, in the range -1024..1024, by folding the angle into the
     * first quadrant. Java's % keeps the sign, so -30 stays -30 and is moved to 330, which reads
     * -SINE_TABLE[30]. Likewise 120 reads SINE_TABLE[60] and 200 reads -SINE_TABLE[20].
     */
    public static int sin(int degrees) {
        int angle = degrees % 360;
        
        if (angle < 0) {
            angle += 360;
        }
        
        return angle < 90 ? SINE_TABLE[angle] : 
               angle < 180 ? SINE_TABLE[180 - angle] : 
               angle < 270 ? -SINE_TABLE[angle - 180] : 
               -SINE_TABLE[360 - angle];
    }

    // Builds the score code and groups it in blocks of four characters
    public static String formatScoreCode(int score) {
        // The uid passed to CodeCodec.buildCode is -1 whenever hasUid is false.
        int uid = -1;
        if (hasUid()) {
            uid = parseUid();
        }
        
        String code = CodeCodec.buildCode(uid, score);
        // The code is parsed straight back, and the decoded uid and score are printed to standard
        // output.
        int[] decoded = CodeCodec.parseCode(code);
        System.out.println("uid: " + decoded[0]);
        System.out.println("score: " + decoded[1]);
        
        // Each full group of four characters gets two spaces after it, so the buffer needs two
        // extra slots per group. A 10-character code needs 14 slots and reads c0c1c2c3, two
        // spaces, c4c5c6c7, two spaces, c8c9; an 8-character code ends with two spaces.
        char[] chars = new char[code.length() + code.length() / 4 * 2];
        int length = 0;
        
        for (int i = 0; i < code.length(); i++) {
            chars[length++] = code.charAt(i);
            if ((i & 3) == 3) {
                chars[length++] = ' ';
                chars[length++] = ' ';
            }
        }
        
        return new String(chars, 0, length);
    }

    /**
     * Returns the trimmed UID as a number, or -1 when it is not a plain decimal. In this class it
     * is called only after hasUid has accepted the UID.
     */
    private static int parseUid() {
        if (appUid == null) {
            appUid = "";
        }
        
        String trimmed = appUid.trim();
        return parseInt(trimmed, -1);
    }

    /**
     * For a positive bound the remainder lies in -(bound-1)..bound-1, so its absolute value is in
     * 0..bound-1. A bound of 0 throws ArithmeticException.
     */
    public static int nextRandom(int bound) {
        return Math.abs(random.nextInt() % bound);
    }
}
