/*
 * Goes through the help, ranks and about screens of the submenu, scrolls each one to its end and
 * back up one line, and checks that the about screen draws the logo. It then checks that a
 * six-line ranks text still paints in a menu built anew after quitting a game. The driver's keys
 * wait until each screen takes input, so the offsets checked include every press.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InfoScreensTest
{
    @Test
    public void helpRanksAndAboutOpenAndScroll() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        d.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        int[] screens = {7, 8, 3};
        for(int i = 0; i < 3; i++)
        {
            d.keys(GameDriver.FIRE);
            assertEquals(screens[i], d.screen());
            int length = GameDriver.intField(d.menu(), "scrollLength");
            assertTrue(length > 6);
            // Pressing DOWN length - 5 times leaves the offset at length - 6, the last offset that
            // still shows six lines. With a length of 10 that is five presses ending at offset 4,
            // so the last press hits the limit.
            for(int k = 0; k < length - 5; k++)
                d.keys(GameDriver.DOWN);
            assertEquals(length - 6, GameDriver.intField(d.menu(), "scrollOffset"));
            d.paintMenu();
            d.keys(GameDriver.UP);
            assertEquals(length - 7, GameDriver.intField(d.menu(), "scrollOffset"));
            d.keys(GameDriver.SOFT_RIGHT);
            assertEquals(1, d.screen());
            d.keys(GameDriver.DOWN);
        }
        // About, at the top: the logo line draws the logo.
        d.keys(GameDriver.FIRE);
        assertEquals(3, d.screen());
        Image shot = d.paintMenu();
        int logo = GameDriver.pixel(d.game.images[4], 0, 0);
        boolean found = false;
        for(int y = 86; y < 171 && !found; y++)
            found = GameDriver.pixel(shot, 30, y) == logo;
        assertTrue(found);

        // A ranks text of exactly six lines, in the menu built anew after Quit game: the bar paints.
        Interceptor.texts[51] = "one $two $three $four $five $six lines";
        d.keys(GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT, GameDriver.UP, GameDriver.UP, GameDriver.UP);
        d.newGame();
        d.press(GameDriver.SOFT_RIGHT);
        d.keys(GameDriver.DOWN, GameDriver.FIRE, GameDriver.UP, GameDriver.FIRE);
        d.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(8, d.screen());
        assertEquals(6, GameDriver.intField(d.menu(), "scrollLength"));
        d.paintMenu();
    }
}
