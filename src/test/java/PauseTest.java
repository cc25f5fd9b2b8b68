/*
 * Pauses with the right soft key and checks that the background stops scrolling. It visits Options
 * and comes back to the pause menu (9), then resumes and checks that scrolling starts again.
 * Finally, hiding the canvas opens the pause menu as well, and FIRE resumes play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void softKeyAndHidingPauseAndResumeContinues() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        PlayScene s = d.newGame();
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(9, d.screen());
        int offset = GameDriver.intField(s, "bgOffsetY");
        Thread.sleep(300);
        assertEquals(offset, GameDriver.intField(s, "bgOffsetY"));

        // Options from the pause menu, and back
        d.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(2, d.screen());
        d.keys(GameDriver.SOFT_RIGHT);
        assertEquals(9, d.screen());
        d.keys(GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
        d.resumed();
        Thread.sleep(200);
        assertTrue(offset != GameDriver.intField(s, "bgOffsetY"));

        d.game.canvas.hideNotify();
        assertEquals(9, d.screen());
        d.keys(GameDriver.FIRE);
        d.resumed();
    }
}
