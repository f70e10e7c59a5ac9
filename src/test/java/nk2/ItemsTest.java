/*
 * Swings at three containers on map 0 and walks over what drops out. The first is a weapon worth
 * 100 points that raises weaponLevel to 2, the second a health item worth 150 that cannot lift
 * health past 100, and the third a key worth 200.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemsTest {

    @Test
    public void containersStruckByTheSwordReleaseItemsThatArePickedUp() throws Exception {
        newGame();
        swing();
        walkTo(140);
        waitFor(() -> scoreIs(100), 3000);
        assertEquals("weapon", 2, intField("weaponLevel"));

        swing();
        walkTo(175);
        waitFor(() -> scoreIs(250), 3000);
        assertEquals("health stays at its cap", 100, intField("health"));

        swing();
        walkTo(230);
        waitFor(() -> scoreIs(450), 3000);
        assertEquals("key", 1, intField("keyCount"));
        assertEquals(2, intField("weaponLevel"));
    }

    private static boolean scoreIs(int score) {
        return intField("score") == score;
    }
}
