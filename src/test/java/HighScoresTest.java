/*
 * Opens the high score screen (6) from the main menu, paints it off-screen and checks that the
 * accent colour appears on two rows just under the headings.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HighScoresTest
{
    @Test
    public void highScoresScreenPaintsTheTable() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        d.keys(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(6, d.screen());
        Image shot = d.paintMenu();
        // the double rule under the headings, then five rows
        int accent = GameDriver.intField(d.menu(), "accentColor");
        assertEquals(accent, GameDriver.pixel(shot, 40, 98 + 4));
        assertEquals(accent, GameDriver.pixel(shot, 40, 98 + 6));
    }
}
