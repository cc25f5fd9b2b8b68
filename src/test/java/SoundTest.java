/*
 * Uses the sound objects' playing flag to check that a hit plays sound 3 while sound is on. After
 * sound is switched off in the pause menu's Options, neither a menu key nor a hit starts it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest
{
    static boolean playing(GameDriver d, int sound) throws Exception
    {
        // Reads the private sounds array of the game's sound player and returns the playing flag
        // of the chosen entry.
        return ((Boolean) GameDriver.field(((Object[]) GameDriver.field(d.game.sounds, "sounds"))[sound], "playing")).booleanValue();
    }

    @Test
    public void hitsAndMenuClicksPlayOnlyWhileSoundIsOn() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        PlayScene s = d.newGame();
        s.damagePlayer(25);
        assertTrue(playing(d, 3));

        // sound off from the pause menu's Options
        d.press(GameDriver.SOFT_RIGHT);
        d.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE);
        d.screen();
        assertEquals(1, Interceptor.soundOff);
        // Stops the hit sound still flagged from before, so the next check sees only new plays.
        d.game.sounds.stopAllSounds();
        d.keys(GameDriver.DOWN);
        assertFalse(playing(d, 3));
        d.keys(GameDriver.SOFT_RIGHT, GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
        d.resumed();
        s.damagePlayer(25);
        assertFalse(playing(d, 3));
    }
}
