/*
 * Starts a new game and checks map 0's width and start position. It then checks that a short jump
 * rises and lands back on the floor at y 98, and that a walk right ends at the portal wall.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FirstLevelTest {

    @Test
    public void newGameLoadsMapZeroAndThePlayerWalksJumpsLandsAndMeetsAWall() throws Exception {
        newGame();
        assertEquals(0, intField("levelNumber"));
        assertEquals(60, intField("mapWidth"));
        // Column 6 at 16 pixels a tile gives x 96.
        assertEquals("player start marker at column 6 of row 7", 96, x());
        assertEquals(98, y());
        assertEquals(3, intField("lives"));

        hold(key(Canvas.UP), 200);
        waitFor(() -> y() < 80, 2000);
        waitFor(() -> y() == 98 && intField("velocityY") == 0, 3000);

        walkUntilStopped(Canvas.RIGHT);
        // 43 * 16 = 688, less 25 gives 663, the x at which the player stands against the wall.
        assertEquals("stopped by the portal wall at column 43", 43 * 16 - 25, x());
        assertEquals(98, y());
        assertTrue((Boolean) field("playerVisible"));
    }
}
