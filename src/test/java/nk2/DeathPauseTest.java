/*
 * Plays into the first pen of map 2 until the enemy there drains the player's health. It opens the
 * pause menu at that moment and checks two things: the death costs one life only, and the respawn
 * at full health waits until play resumes.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DeathPauseTest {

    @Test
    public void pausingAsThePlayerDiesCostsOneLifeAndTheRespawnFollowsTheResume() throws Exception {
        newGame();
        takeExit(50);
        takeExit(30);
        walkUntilStopped(Canvas.RIGHT);
        jumpRightTo(307);
        waitFor(() -> intField("velocityY") == 0 && y() == 98, 3000);
        walkTo(330);
        waitFor(() -> intField("health") <= 0, 30000);

        // The menu is opened just after health reaches zero. The sleep gives any death handling
        // time to run while paused, so a second lost life would show.
        pressUntil(RIGHT_SOFT, () -> state() == 105);
        Thread.sleep(1500);
        assertEquals("one death, one life", 2, intField("lives"));
        pressUntil(key(Canvas.FIRE), () -> state() == 1);
        waitFor(() -> intField("health") == 100, 8000);
        assertEquals(2, intField("lives"));
    }
}
