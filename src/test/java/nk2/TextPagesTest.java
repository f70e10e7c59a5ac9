/*
 * Opens Help from the menu and pages through it with down and up. On these screens transitionTimer
 * holds the page number, so paging is traced through it. About is then opened and closed the same
 * way.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextPagesTest {

    @Test
    public void helpAndAboutArePagedAndTheSoftKeyGoesBack() throws Exception {
        startAtMenu();
        for (int i = 0; i < 3; i++) {
            press(key(Canvas.RIGHT));
        }
        press(key(Canvas.FIRE));
        waitFor(() -> state() == 117, 3000);
        assertEquals("help", 16, intField("textIndex"));
        assertEquals(0, intField("transitionTimer"));
        int page;
        // Each down adds one page until the last page, where the number stops rising. The loop
        // then ends with page holding the last index.
        do {
            page = intField("transitionTimer");
            press(key(Canvas.DOWN));
        } while (intField("transitionTimer") == page + 1);
        assertEquals("the last page stops paging", page, intField("transitionTimer"));
        assertEquals(0, intField("nextTextPage"));
        press(key(Canvas.UP));
        assertEquals(page - 1, intField("transitionTimer"));
        // From the page before the last, page more presses of up are made. Any that would go below
        // page 0 leave it at 0.
        for (int i = 0; i < page; i++) {
            press(key(Canvas.UP));
        }
        assertEquals(0, intField("transitionTimer"));

        pressUntil(RIGHT_SOFT, () -> state() == 105);
        // The menu comes back with Help still selected at 3, so one step right opens About.
        press(key(Canvas.RIGHT));
        press(key(Canvas.FIRE));
        waitFor(() -> state() == 117, 3000);
        assertEquals("about", 11, intField("textIndex"));
        pressUntil(RIGHT_SOFT, () -> state() == 105);
    }
}
