/*
 * Walks map 0 through its door and switch cases. A locked door first refuses the player; a sword
 * swing then frees a key, which opens the locked pair and is spent. After that come an open pair
 * of doors, a switch that starts lift 0 and a switch that clears the portal block. Using a door or
 * switch leaves play state 1, so the test waits for state 1 to return before each check.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorsAndSwitchesTest {

    @Test
    public void doorsTeleportALockedDoorNeedsAKeyAndSwitchesStartALiftAndOpenAPortal() throws Exception {
        newGame();
        walkTo(290);
        use();
        // State 25 is the locked message, and the player stays where it stood, within 4 pixels.
        assertEquals("locked without a key", 25, state());
        waitFor(() -> state() == 1, 5000);
        assertEquals(290, x(), 4);

        walkTo(225);
        swing();
        walkTo(180);
        waitFor(() -> intField("keyCount") == 1, 3000);

        walkTo(290);
        use();
        waitFor(() -> state() == 1, 8000);
        // Positions are columns of 16 pixels: 25 * 16 = 400, and 22 * 16 = 352 for the open pair.
        assertEquals("through the locked pair to column 25", 400, x());
        assertEquals(0, intField("keyCount"));
        // Only the low seven bits of the door tile's flag are checked.
        assertEquals("the lock marker is cleared", 0, flagAt(7, 20) & 0x7f);

        walkTo(260);
        use();
        waitFor(() -> state() == 1, 8000);
        assertEquals("through the open pair to column 22", 352, x());

        // Lift 0's position is read before the switch, so any change afterwards shows the lift
        // moved.
        int liftY = ((int[]) field("liftY"))[0];
        assertTrue(((boolean[]) field("liftStopped"))[0]);
        walkTo(460);
        use();
        waitFor(() -> state() == 10, 5000);
        waitFor(() -> state() == 1, 8000);
        assertFalse("the switch starts lift 0", ((boolean[]) field("liftStopped"))[0]);
        assertTrue(((int[]) field("liftY"))[0] != liftY);
        assertEquals(460, x(), 4);

        assertEquals(3, flagAt(6, 43));
        walkTo(620);
        use();
        waitFor(() -> state() == 10, 5000);
        assertEquals("the portal block is opened", 0, flagAt(6, 43));
        waitFor(() -> state() == 1, 8000);
        walkTo(700);
    }
}
