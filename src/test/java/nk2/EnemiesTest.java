/*
 * On map 2, checks which side each of the two flyers starts from and that both move inward. It
 * then enters the first pen, lets the walker there hurt the player and swings the sword until it
 * dies. The enemy arrays are fetched once and read through those references, so each later read
 * sees the game's current values.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemiesTest {

    @Test
    public void flyersEnterFromBothSidesAndAWalkerHurtsThePlayerUntilTheSwordKillsIt() throws Exception {
        newGame();
        takeExit(50);
        takeExit(30);
        assertEquals(2, intField("levelNumber"));
        int[] enemyX = (int[]) field("enemyX");
        int[] enemyDir = (int[]) field("enemyDir");
        byte[] enemyFrame = (byte[]) field("enemyFrame");
        // A direction of 2 steps right and -2 steps left, as the position checks after the sleep
        // confirm.
        assertEquals("type 3 without a 10 below starts off the left edge", 2, enemyDir[0]);
        assertEquals("type 3 with a 10 below starts off the right edge", -2, enemyDir[1]);
        int fromLeft = enemyX[0];
        int fromRight = enemyX[1];
        Thread.sleep(500);
        assertTrue("moves right into the map", enemyX[0] > fromLeft && enemyX[0] > -40);
        // 48 * 16 = 768 is taken as the map's right edge in pixels.
        assertTrue("moves left into the map", enemyX[1] < fromRight && enemyX[1] < 48 * 16);

        walkUntilStopped(Canvas.RIGHT);
        // 19 * 16 = 304, less 25 gives 279, the x at which the player stands against the wall at
        // column 19.
        assertEquals("at the wall of the first pen", 19 * 16 - 25, x());
        jumpRightTo(307);
        waitFor(() -> intField("velocityY") == 0 && y() == 98, 3000);
        walkTo(330);
        int health = intField("health");
        waitFor(() -> intField("health") < health, 10000);

        int score = intField("score");
        // Frame -12 is the killed walker. Up to 40 swings, 300 ms apart, give the fight time, and
        // the kill is worth 200 points.
        for (int i = 0; i < 40 && enemyFrame[2] != -12; i++) {
            press(key(Canvas.FIRE));
            Thread.sleep(300);
        }
        assertEquals("killed", -12, enemyFrame[2]);
        assertEquals(score + 200, intField("score"));
    }
}
