/*
 * Plays the first level to its end with career points set just under a new rank, then checks the
 * rank change, the medal and the move on to the next level. It then forces the last level to end
 * and checks that its medal leads to the name entry. The driver waits for each game state (8 rank,
 * 9 medal, 4 fly-in, 5 play) before it reads fields or presses keys, so the steps run in the order
 * the game shows its screens.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FinishLevelTest
{
    /** The medal screen, once it has awarded medal m. */
    static void awaitMedal(GameDriver d, final int m) throws Exception
    {
        // medalCounts is static and shared by the whole game, so the wait ends as soon as medal m
        // has been counted exactly once.
        d.scene(9);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() { return Interceptor.medalCounts[m] == 1; }
        }, 5000);
    }

    @Test
    public void finishedLevelPromotesAwardsAMedalAndLeadsToTheNextLevel() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        Interceptor.careerPoints = 99990;
        final PlayScene s = d.newGame();
        Thread.sleep(1500);
        GameDriver.skipWaves(s);
        d.scene(8);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() { return s.newRank != -1; }
        }, 5000);
        assertEquals(0, s.startRank);
        assertEquals(1, s.newRank);
        d.press(GameDriver.FIRE);
        awaitMedal(d, 2);
        assertEquals(2, GameDriver.intField(s, "medalIndex"));
        d.press(GameDriver.FIRE);
        PlayScene next = d.scene(4);
        assertNotSame(s, next);
        assertEquals(1, next.level);
        assertEquals(1, d.game.level);

        // finishing the last level ends the campaign: its medal, then the name entry
        d.game.level = 9;
        d.game.score = 60000;
        d.scene(5);
        GameDriver.skipWaves(next);
        awaitMedal(d, 4);
        d.press(GameDriver.FIRE);
        assertEquals(10, d.screen());
        assertEquals(9, d.game.level);
    }
}
