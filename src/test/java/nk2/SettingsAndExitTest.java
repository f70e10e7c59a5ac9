/*
 * Turns sound and music off from the menu and exits. It checks that the game thread has stopped
 * and that the MIDlet was replaced, with the old canvas field cleared. The second test starts the
 * MIDlet again in the same JVM and finds both settings still off, so they were stored and read
 * back. It then turns Sound on again.
 */
package nk2;

import static nk2.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Exit, then a second start of the MIDlet in the same emulator; the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsAndExitTest {

    @Test
    public void a_exitEndsTheGameThreadAndDestroysTheMIDlet() throws Exception {
        startAtMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        press(key(Canvas.RIGHT));
        // Fire toggles Sound at 1 and then Music at 2. pressUntil repeats the press until the
        // field reads off.
        pressUntil(key(Canvas.FIRE), () -> !(Boolean) field("soundOn"));
        press(key(Canvas.RIGHT));
        pressUntil(key(Canvas.FIRE), () -> !(Boolean) field("musicOn"));
        // Three steps left from Music at 2 pass Sound and New game and wrap to Exit, the last
        // item.
        for (int i = 0; i < 3; i++) {
            press(key(Canvas.LEFT));
        }
        assertEquals("Exit", ((String[]) field("menuItems"))[intField("menuIndex")]);
        press(key(Canvas.FIRE));
        waitFor(() -> field("gameThread") == null, 3000);
        assertFalse((Boolean) field("running"));
        // The bridge's current MIDlet changes once this one is destroyed, and the old object's
        // canvas field then reads null.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertNull(midlet.getClass().getField("canvas").get(midlet));
    }

    @Test
    public void b_soundAndMusicAreReadBackWhenTheGameStartsAgain() throws Exception {
        // restart creates the MIDlet again, so the settings are read from the new canvas before
        // the menu is reached.
        restart();
        assertFalse((Boolean) field("soundOn"));
        assertFalse((Boolean) field("musicOn"));
        startAtMenu();
        press(key(Canvas.RIGHT));
        pressUntil(key(Canvas.FIRE), () -> (Boolean) field("soundOn"));
        assertTrue((Boolean) field("soundOn"));
    }
}
