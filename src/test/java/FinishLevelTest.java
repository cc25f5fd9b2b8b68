import static org.junit.Assert.*;

import org.junit.Test;

public class FinishLevelTest
{
    @Test
    public void finishedLevelPromotesAwardsAMedalAndLeadsToTheNextLevel() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        Interceptor.bonusPoints = 99990;
        PlayScene s = d.newGame();
        Thread.sleep(1500);
        GameDriver.skipWaves(s);
        final PlayScene ending = d.scene(8);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() { return ending.newRank != -1; }
        }, 5000);
        assertEquals(0, s.startRank);
        assertEquals(1, s.newRank);
        d.press(GameDriver.FIRE);
        d.scene(9);
        assertEquals(2, GameDriver.intField(s, "medalIndex"));
        assertEquals(1, Interceptor.killCounts[2]);
        d.press(GameDriver.FIRE);
        PlayScene next = d.scene(4);
        assertNotSame(s, next);
        assertEquals(1, next.level);
        assertEquals(1, d.game.level);
    }
}
