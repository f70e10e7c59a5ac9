/*
 * Checks the main menu's seven items on a first start. Left from New game wraps to Exit and right
 * steps forward. The soft keys turn Sound off and on, and High scores opens the table, which fire
 * closes.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void leftAndRightCycleTheItemsAndFireOrEitherSoftKeyPicksOne() throws Exception {
        startAtMenu();
        String[] items = (String[]) field("menuItems");
        assertEquals("no Continue before a level was entered", 7, items.length);
        assertEquals("New game", items[0]);

        press(key(Canvas.LEFT));
        // One step left from index 0 wraps to the last item, index 6.
        assertEquals("Exit", items[intField("menuIndex")]);
        press(key(Canvas.RIGHT));
        assertEquals(0, intField("menuIndex"));
        press(key(Canvas.RIGHT));
        assertEquals("Sound", items[intField("menuIndex")]);

        // With Sound selected, the left soft key turns it off and the right soft key turns it on.
        press(LEFT_SOFT);
        assertFalse((Boolean) field("soundOn"));
        press(RIGHT_SOFT);
        assertTrue((Boolean) field("soundOn"));

        for (int i = 0; i < 4; i++) {
            press(key(Canvas.RIGHT));
        }
        // Four steps right from Sound at 1 reach index 5.
        assertEquals("High scores", items[intField("menuIndex")]);
        press(key(Canvas.FIRE));
        waitFor(() -> state() == 111, 3000);
        press(key(Canvas.FIRE));
        waitFor(() -> state() == 105, 3000);
    }
}
