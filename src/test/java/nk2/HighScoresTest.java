/*
 * Earns 250 points from two containers on map 0, quits from the pause menu and enters a name for
 * sixth place. Up and down step the letter under the cursor through A to Z and a space, with
 * wrap-around, while left and right move the cursor. The right soft key saves the name, and the
 * table is read back through the record-store methods. A new game afterwards starts its score at
 * 0.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void aScoreThatBeatsOneIsNamedAndStandsAtItsRank() throws Exception {
        newGame();
        swing();
        walkTo(140);
        swing();
        walkTo(175);
        waitFor(() -> intField("score") == 250, 3000);

        pressUntil(RIGHT_SOFT, () -> state() == 105);
        press(key(Canvas.LEFT));
        assertEquals("Quit", ((String[]) field("menuItems"))[intField("menuIndex")]);
        press(key(Canvas.FIRE));
        waitFor(() -> state() == 11, 5000);
        pressUntil(key(Canvas.FIRE), () -> state() == 112);
        // In name entry, state 112, the playerX field holds the rank the new score takes.
        assertEquals("250 beats only the sixth score, 100", 5, intField("playerX"));

        press(key(Canvas.UP));
        press(key(Canvas.UP));
        assertEquals("up wraps A to space, then Z", "ZAAAAA", name());
        press(key(Canvas.DOWN));
        press(key(Canvas.DOWN));
        assertEquals("down wraps Z to space, then A", "AAAAAA", name());
        press(key(Canvas.UP));
        press(key(Canvas.UP));
        press(key(Canvas.RIGHT));
        press(key(Canvas.DOWN));
        press(key(Canvas.RIGHT));
        press(key(Canvas.RIGHT));
        press(key(Canvas.LEFT));
        press(key(Canvas.DOWN));
        // Trace: two ups turn position 0 into Z; right then down makes position 1 B; two rights
        // and a left reach position 2, and down makes it B.
        assertEquals("ZBBAAA", name());

        pressUntil(RIGHT_SOFT, () -> state() == 111);
        String[] names = new String[6];
        String[] scores = new String[6];
        waitFor(() -> !(Boolean) field("needsRepaint"), 3000);
        call("openStore");
        for (int i = 0; i < 6; i++) {
            names[i] = (String) call("readScoreName", i);
            scores[i] = (String) call("readScore", i);
        }
        call("closeStore");
        assertEquals("ZBBAAA", names[5]);
        assertEquals("250", scores[5]);
        assertEquals("Kenji", names[0]);
        assertEquals("2000", scores[0]);
        assertEquals("Hana", names[4]);

        // Fire leaves the table for the menu, and fire again picks the selected New game.
        pressUntil(key(Canvas.FIRE), () -> state() == 105);
        pressUntil(key(Canvas.FIRE), () -> state() != 105);
        waitFor(() -> state() == 1, 10000);
        assertEquals("a new game starts from 0", 0, intField("score"));
    }

    private static String name() {
        return field("nameBuffer").toString();
    }
}
