/*
 * Checks the score code and the score table without the phone. CodeCodec turns a uid and a score
 * into eight characters and parses them back. GameData.addScore inserts a row into parallel score,
 * level, time and uid arrays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScoreCodeTest {

    @Test
    public void theScoreCodeGroupsEightCharactersByFourAndParsesBackToUidAndScore() {
        String shown = GameData.formatScoreCode(4321);
        // The shown code is two groups of four capitals or digits, each followed by two spaces;
        // with the spaces removed it parses back with the score at index 1, and a seven-character
        // code parses to -1, -1.
        assertTrue(shown, shown.matches("[A-Z0-9]{4}  [A-Z0-9]{4}  "));
        assertEquals(4321, CodeCodec.parseCode(shown.replace(" ", ""))[1]);
        String code = CodeCodec.buildCode(123456, 654321);
        assertEquals(8, code.length());
        assertArrayEquals(new int[] {123456, 654321}, CodeCodec.parseCode(code));
        assertArrayEquals(new int[] {7, 0}, CodeCodec.parseCode(CodeCodec.buildCode(7, 0)));
        assertNotEquals(code, CodeCodec.buildCode(123457, 654321));
        assertArrayEquals(new int[] {-1, -1}, CodeCodec.parseCode(code.substring(1)));
    }

    @Test
    public void addScoreKeepsTheTableDescendingWithTiesBelowAndMovesEveryColumnTogether() {
        // addScore returns the row it took, or -1; a tie goes below equal scores, so the second
        // 300 lands at row 2, and a 100 is refused when the table is full and its lowest score is
        // 100.
        assertEquals(0, GameData.addScore(300, 3, 30, 3));
        assertEquals(0, GameData.addScore(500, 5, 50, 5));
        assertEquals(2, GameData.addScore(300, 4, 40, 4));
        assertEquals(3, GameData.addScore(200, 2, 20, 2));
        assertEquals(4, GameData.addScore(100, 1, 10, 1));
        assertEquals(-1, GameData.addScore(100, 9, 90, 9));
        assertEquals(1, GameData.addScore(400, 6, 60, 6));
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, GameData.scores);
        assertArrayEquals(new int[] {5, 6, 3, 4, 2}, GameData.levels);
        assertArrayEquals(new int[] {50, 60, 30, 40, 20}, GameData.times);
        assertArrayEquals(new int[] {5, 6, 3, 4, 2}, GameData.uids);
    }
}
