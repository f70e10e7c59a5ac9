/*
 * Takes map 0's exit and plays map 1. Each step waits on a live field before the next input, since
 * the game runs on its own thread.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Map 1, left to right: the breakable blocks, the box, the falling platform and the hazards. */
public class LevelRulesTest {

    @Test
    public void blocksBreakTheBoxStopsThePlatformFallsAndHazardsHurt() throws Exception {
        newGame();
        takeExit(50);
        assertEquals(1, intField("levelNumber"));

        walkUntilStopped(Canvas.RIGHT);
        // 9 * 16 = 144, less 25 gives 119, the player against the block in column 9.
        assertEquals("stopped by the block", 9 * 16 - 25, x());
        swing();
        assertEquals("the sword breaks the block", 0, flagAt(6, 9));
        assertEquals(0, flagAt(7, 10));

        walkTo(205);
        hold(key(Canvas.UP), 150);
        // After a short hop, down is held until the tile at row 8, column 13 clears, and the
        // player then drops to y 130.
        holdUntil(key(Canvas.DOWN), () -> flagAt(8, 13) == 0, 3000);
        waitFor(() -> y() == 130, 3000);
        // Key 51 is 3, the jump to the right. Holding it 700 ms carries the player out of the gap
        // onto the floor at y 98, past x 240.
        hold(51, 700);
        waitFor(() -> y() == 98 && x() > 240, 3000);

        walkUntilStopped(Canvas.RIGHT);
        // The pushed box stops at x 326, and the player stops 25 pixels to its left.
        assertEquals("the box stops at the 6", 326, ((int[]) field("boxX"))[0]);
        assertEquals(326 - 25, x());
        hold(51, 700);
        waitFor(() -> y() == 98, 3000);
        walkTo(420);
        // fallTime[0] turns positive once the platform starts to fall. Its tile at row 8, column
        // 26 then clears and the player drops out, losing a life.
        long[] fallTime = (long[]) field("fallTime");
        waitFor(() -> fallTime[0] > 0, 2000);
        waitFor(() -> flagAt(8, 26) == 0, 2000);
        waitFor(() -> intField("lives") == 2, 5000);
        waitFor(() -> state() == 1, 8000);

        hold(51, 1300);
        waitFor(() -> y() == 98, 3000);
        assertTrue(x() > 464);
        int health = intField("health");
        walkTo(540);
        // The hazard near x 540 takes exactly 10 health.
        waitFor(() -> intField("health") == health - 10, 5000);
        walkTo(455);
        press(key(Canvas.RIGHT));
        int score = intField("score");
        int before = intField("health");
        swing();
        walkTo(470);
        waitFor(() -> intField("score") == score + 150, 3000);
        // Trace: the container gives 150 points and a health item worth 20, capped at 100, so a
        // health of 90 becomes 100.
        assertEquals("the health item", Math.min(100, before + 20), intField("health"));

        // The first object of type 11 is found by scanning. The only check is that its y grows
        // once the player is near x 625.
        int crusher = objectOfType(11);
        int top = ((int[]) field("objectY"))[crusher];
        walkTo(625);
        waitFor(() -> ((int[]) field("objectY"))[crusher] > top, 3000);
    }
}
