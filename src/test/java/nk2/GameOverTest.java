/*
 * Holds left from the start of map 0 until a life is lost, three times over. After the first two
 * deaths play resumes with the reduced count; the third death ends in state 11 with the game-over
 * text at index 8.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void fallingIntoThePitThreeTimesEndsInGameOver() throws Exception {
        newGame();
        for (int lives = 2; lives >= 1; lives--) {
            int left = lives;
            walkUntilLivesAre(left);
            waitFor(() -> state() == 1, 8000);
            assertEquals(left, intField("lives"));
        }
        walkUntilLivesAre(0);
        waitFor(() -> state() == 11, 8000);
        assertEquals("GAME OVER", ((String[]) field("texts"))[8]);
    }

    /**
     * The key stays held through death and respawn until the life count reaches the given value,
     * so the player keeps walking back into the pit.
     */
    private static void walkUntilLivesAre(int lives) throws Exception {
        holdUntil(key(Canvas.LEFT), () -> intField("lives") == lives, 10000);
    }
}
