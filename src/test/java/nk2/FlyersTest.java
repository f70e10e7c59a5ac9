/*
 * On map 2, waits for each flyer to reverse direction. It then checks the turn happened inside the
 * 48-tile map: the left flyer's x plus 40 is at most 768, and the right flyer's x is not below 0.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlyersTest {

    @Test
    public void map2sFlyersTurnBackAtTheMapEdges() throws Exception {
        newGame();
        takeExit(50);
        takeExit(30);
        int[] enemyX = (int[]) field("enemyX");
        int[] enemyDir = (int[]) field("enemyDir");
        waitFor(() -> enemyDir[0] < 0, 25000);
        assertTrue("the flyer from the left turns inside the right edge", enemyX[0] + 40 <= 48 * 16);
        waitFor(() -> enemyDir[1] > 0, 5000);
        assertTrue("the flyer from the right turns inside the left edge", enemyX[1] >= 0);
    }
}
