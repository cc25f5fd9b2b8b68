/*
 * Starts level 0, which is not a road level (trackMode 0), and waits for the first wave to appear.
 * It then fires the cannon until a spark kill adds at least 100 points, and launches one missile
 * with the left soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FreeFlightTest
{
    @Test
    public void wavesComeFromTheLevelFileAndCannonAndMissileFire() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        final PlayScene s = d.newGame();
        assertEquals(0, GameDriver.intField(s, "trackMode"));
        // the first wave of level file "0": helicopters ahead of the plane
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() { return !s.enemies[0].isDone(); }
        }, 5000);
        assertEquals(9, s.enemies[0].kind);
        final int score = d.game.score;
        d.press(GameDriver.FIRE);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() { return s.sparkKillCount > 0; }
        }, 5000);
        assertTrue(d.game.score >= score + 100);

        d.press(GameDriver.SOFT_LEFT);
        // The missile costs one rocket, leaving 7, and it takes the first slot of rocketActive.
        assertEquals(7, d.game.rockets);
        assertTrue(((boolean[]) GameDriver.field(s, "rocketActive"))[0]);
    }
}
