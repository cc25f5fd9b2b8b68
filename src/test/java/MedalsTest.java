/*
 * Opens the medals screen (4), gives medal 1 directly in the shared counts and paints the screen.
 * It checks the rank image, the bracket corner of an empty slot, the medal image in slot 1 and the
 * first popup line.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MedalsTest
{
    @Test
    public void medalsScreenShowsTheRankAndTheSlots() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        d.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(4, d.screen());
        Interceptor.medalCounts[1] = 1;
        Image shot = d.paintMenu();
        assertEquals(GameDriver.pixel(d.game.images[3], 0, 0), GameDriver.pixel(shot, 88, 88));
        // slot 0 is empty: its bracket corner; slot 1 holds the medal
        assertEquals(0x147700, GameDriver.pixel(shot, 4, 152));
        assertEquals(GameDriver.pixel(d.game.images[2], 0, 0), GameDriver.pixel(shot, 39 + 5 + 2, 160));
        assertEquals(Interceptor.texts[19], ((String[]) GameDriver.field(d.menu(), "popupLines"))[0]);
    }
}
