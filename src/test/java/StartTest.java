/*
 * Starts the MIDlet without picking a language and checks the language screen (12) in state 6. It
 * also checks that every image and sound loaded, that the screen is 176 by 220, and the first
 * language name in the text table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startLoadsEverythingAndShowsTheLanguageScreen() throws Exception
    {
        GameDriver d = new GameDriver();
        assertEquals(12, d.screen());
        assertEquals(6, d.state());
        for(int i = 0; i < d.game.imagePaths.length; i++)
            assertNotNull(d.game.imagePaths[i], d.game.images[i]);
        Object[] sounds = (Object[]) GameDriver.field(d.game.sounds, "sounds");
        for(int i = 0; i < sounds.length; i++)
            assertNotNull(d.game.soundPaths[i], sounds[i]);
        assertEquals(176, GameCanvas.screenWidth);
        assertEquals(220, GameCanvas.screenHeight);
        assertEquals("Fran\u00E7ais", Interceptor.texts[2]);
    }
}
