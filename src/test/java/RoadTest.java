/*
 * Finishes two levels to reach level 2, a road level, and checks the size of the generated track.
 * It then steers left into a wall until the energy drops, and checks that the first hit costs 25.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoadTest
{
    @Test
    public void roadLevelGeneratesTheTrackAndWallsCostEnergy() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        d.newGame();
        d.finishLevel();
        PlayScene s = d.finishLevel();
        assertEquals(2, s.level);
        assertEquals(1, GameDriver.intField(s, "trackMode"));
        assertEquals(950, s.lineA1.length);
        assertEquals(30000 - 2000, s.trackLength);

        d.game.canvas.keyPressed(GameDriver.LEFT);
        long end = System.currentTimeMillis() + 10000;
        while(d.game.energy == 100 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        d.game.canvas.keyReleased(GameDriver.LEFT);
        assertEquals(75, d.game.energy);
    }
}
