/*
 * On map 2, opens the pause menu from play and visits its Sound, High scores and Help entries,
 * coming back to the menu each time. It then resumes and checks that enemy timers moved forward by
 * the time spent paused. Finally it hides the canvas behind another screen, which pauses the game
 * by itself, and quits through game over to the high-score table.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void pauseMenuOverPlayResumesShiftingEnemyTimersAndQuitEndsTheGame() throws Exception {
        newGame();
        takeExit(50);
        takeExit(30);
        long[] enemyTime = (long[]) field("enemyTime");
        // The array is read through its reference, so the check after the resume sees the shifted
        // value.
        long before = enemyTime[2];

        pressUntil(RIGHT_SOFT, () -> state() == 105);
        assertTrue((Boolean) field("paused"));
        String[] items = (String[]) field("menuItems");
        assertEquals(6, items.length);
        assertEquals("Resume", items[0]);
        // The game stays paused for at least a second, so the timer must have moved by at least
        // 1000 ms after the resume.
        Thread.sleep(1000);

        press(key(Canvas.RIGHT));
        boolean sound = (Boolean) field("soundOn");
        press(key(Canvas.FIRE));
        assertNotEquals("Sound toggles from the pause menu", sound, field("soundOn"));
        press(key(Canvas.RIGHT));
        press(key(Canvas.RIGHT));
        // Resume is at 0, Sound at 1 and High scores at 3.
        assertEquals("High scores", items[intField("menuIndex")]);
        pressUntil(key(Canvas.FIRE), () -> state() == 111);
        pressUntil(key(Canvas.FIRE), () -> state() == 105);
        press(key(Canvas.RIGHT));
        assertEquals("Help", items[intField("menuIndex")]);
        // Help is at index 4, one step right of High scores.
        pressUntil(key(Canvas.FIRE), () -> state() == 117);
        pressUntil(RIGHT_SOFT, () -> state() == 105);
        assertTrue("back to the pause menu", (Boolean) field("paused"));

        // Four steps left from Help at 4 reach Resume at 0.
        for (int i = 0; i < 4; i++) {
            press(key(Canvas.LEFT));
        }
        assertEquals("Resume", items[intField("menuIndex")]);
        pressUntil(key(Canvas.FIRE), () -> state() == 1);
        assertTrue("enemy timers shifted by the pause", enemyTime[2] - before >= 1000);

        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Making a Form current takes the screen away from the canvas.
        display.setCurrent(new Form("call"));
        waitFor(() -> state() == 105, 3000);
        assertTrue("losing the screen pauses", (Boolean) field("paused"));
        display.setCurrent(canvas);

        // One step left from Resume at 0 wraps to Quit, the last item.
        press(key(Canvas.LEFT));
        assertEquals("Quit", ((String[]) field("menuItems"))[intField("menuIndex")]);
        pressUntil(key(Canvas.FIRE), () -> state() != 105);
        waitFor(() -> state() == 11, 5000);
        pressUntil(key(Canvas.FIRE), () -> state() == 111);
    }
}
