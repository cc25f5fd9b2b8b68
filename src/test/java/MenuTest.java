/*
 * Opens the submenu and backs out to the main menu, where the cursor stays on the item that opened
 * it. It then checks that Exit asks first on screen 13, that No keeps the MIDlet running, and that
 * Yes replaces the current MIDlet and clears the started flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    @Test
    public void subMenuOpensAndBackReturnsThenExitYesEndsTheMidlet() throws Exception
    {
        final GameDriver d = GameDriver.inLanguage(0);
        d.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(1, d.screen());
        d.keys(GameDriver.SOFT_RIGHT);
        assertEquals(0, d.screen());
        assertEquals(3, GameDriver.intField(d.menu(), "selectedIndex"));

        // Exit asks first, and No goes back.
        d.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(13, d.screen());
        d.keys(GameDriver.FIRE);
        assertEquals(0, d.screen());
        assertSame(d.game, MIDletBridge.getCurrentMIDlet());

        d.keys(GameDriver.FIRE, GameDriver.UP, GameDriver.FIRE);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() { return MIDletBridge.getCurrentMIDlet() != d.game; }
        }, 5000);
        assertFalse(Interceptor.started);
    }
}
