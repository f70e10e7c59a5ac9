/*
 * Starts the emulator, waits for state 113 on the way to the menu, and checks that the menu opens
 * on New game.
 */
package nk2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void flashAndLogoLeadToTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor(() -> Emulator.state() == 113, 5000);
        Emulator.startAtMenu();
        String[] items = (String[]) Emulator.field("menuItems");
        assertEquals("New game", items[Emulator.intField("menuIndex")]);
    }
}
