/*
 * Plays all nine maps through their exit doors, then continues from the saved level and fights on
 * it. The three tests share one emulator and one game, so each starts where the previous one left
 * off.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game from the first level to the ending, then Continue; the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {

    @Test
    public void a_eachExitDoorLoadsTheNextMapAndTheLastLeadsToTheEndingAndTheHighScores() throws Exception {
        newGame();
        for (int level = 0; level < 9; level++) {
            assertEquals(level, intField("levelNumber"));
            assertTrue("map " + level + " is loaded", ((byte[]) field("tileFlags")).length > 0);
            // Maps 0 and 2 have their exit at x 50, and the others at x 30.
            takeExit(level == 0 || level == 2 ? 50 : 30);
        }
        // After map 8's exit, takeExit stops on state 117, showing the ending text. The soft key
        // then opens the high scores, and fire returns to the menu.
        assertEquals(117, state());
        assertEquals("the ending text", 10, intField("textIndex"));
        pressUntil(RIGHT_SOFT, () -> state() == 111);
        pressUntil(key(Canvas.FIRE), () -> state() == 105);
    }

    @Test
    public void b_continueResumesAtTheSavedLevel() throws Exception {
        String[] items = (String[]) field("menuItems");
        assertEquals("Continue", items[1]);
        press(key(Canvas.RIGHT));
        press(key(Canvas.FIRE));
        waitFor(() -> state() == 1, 10000);
        // Continue reloads map 8, the last map entered, 32 tiles wide.
        assertEquals(8, intField("levelNumber"));
        assertEquals(32, intField("mapWidth"));
    }

    @Test
    public void c_guardsPassTheSwordsDamageToTheBoss() throws Exception {
        // Map 8 has seven enemies: six guards with 5 health each at indices 0 to 5, and the boss
        // with 50 at index 6.
        byte[] health = (byte[]) field("enemyHealth");
        assertEquals(7, health.length);
        assertEquals(50, health[6]);
        walkTo(330);
        press(key(Canvas.RIGHT));
        // Up to 30 swings. The loop stops at the boss's first loss of health, and then each guard
        // is checked untouched.
        for (int i = 0; i < 30 && health[6] == 50; i++) {
            swing();
        }
        assertTrue("the boss lost health", health[6] < 50);
        for (int guard = 0; guard < 6; guard++) {
            assertEquals("guard " + guard + " keeps its health", 5, health[guard]);
        }
    }
}
