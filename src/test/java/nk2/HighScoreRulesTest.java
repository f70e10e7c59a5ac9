/*
 * Calls the canvas's record-store methods by reflection against the starting table, which the
 * assertions show as 2000, 1800, 1600, 1400, 1200 and 100 in its six places. The store is closed
 * in finally, so a failed check still closes it.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The table's rules, through the canvas's own record-store methods while the menu is idle. */
public class HighScoreRulesTest {

    @Test
    public void rankNeedsAHigherScoreAndAnInsertShiftsTheLowerOnesDown() throws Exception {
        startAtMenu();
        Thread.sleep(300);
        call("openStore");
        try {
            // findScoreRank gives the place a score would take, 0 for the top, or -1. 2001 beats
            // 2000, 2000 only ties it and gets 1, and 101 beats only the 100 at 5.
            assertEquals(0, call("findScoreRank", 2001));
            assertEquals("a tie does not enter", 1, call("findScoreRank", 2000));
            assertEquals(-1, call("findScoreRank", 100));
            assertEquals(5, call("findScoreRank", 101));

            call("insertScore", "NEW", 1700);
            // 1700 goes in at 2, 1600 and everything below it move down one place, and the 100
            // falls off the end.
            String[] expected = {"2000", "1800", "1700", "1600", "1400", "1200"};
            for (int i = 0; i < 6; i++) {
                assertEquals(expected[i], call("readScore", i));
            }
            assertEquals("NEW", call("readScoreName", 2));
            assertEquals("Taro", call("readScoreName", 3));
            assertEquals("the sixth drops out", "Hana", call("readScoreName", 5));

            call("insertScore", "LOW", 50);
            assertEquals("a score that beats none is not inserted", "1200", call("readScore", 5));
        } finally {
            call("closeStore");
        }
    }
}
