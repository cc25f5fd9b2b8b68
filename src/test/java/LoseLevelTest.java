/*
 * Loses every plane with a score of 1500 and accepts Continue on screen 5. It checks that level 0
 * starts again with one life fewer, three planes and 1000 points taken off the score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoseLevelTest
{
    @Test
    public void outOfPlanesAsksToContinueAndYesReplaysForALife() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        d.newGame();
        d.game.score = 1500;
        d.loseAllPlanes();
        assertEquals(5, d.screen());
        int score = d.game.score;
        assertEquals(3, d.game.lives);
        d.keys(GameDriver.FIRE);
        PlayScene again = d.scene(4);
        assertEquals(0, again.level);
        assertEquals(2, d.game.lives);
        assertEquals(3, d.game.planes);
        assertEquals(score - 1000, d.game.score);
    }
}
