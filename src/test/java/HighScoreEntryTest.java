/*
 * Scores 60000, loses every plane, declines to continue and enters three letters on the name
 * screen (10). It then reads the saved record as 34 ints and checks that the score, its level and
 * its letters went into table slot 2.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreEntryTest
{
    @Test
    public void rankingScoreIsEnteredAsThreeLettersAndSaved() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        d.newGame();
        d.game.score = 60000;
        d.loseAllPlanes();
        // Continue? No: the score ranks, so the name entry opens.
        d.keys(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(10, d.screen());
        // The keys pick and confirm letters, and after the third letter the game moves on to
        // screen 11.
        d.keys(GameDriver.RIGHT, GameDriver.FIRE, GameDriver.SOFT_RIGHT, GameDriver.RIGHT, GameDriver.RIGHT,
            GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE, GameDriver.LEFT, GameDriver.FIRE);
        assertEquals(11, d.screen());
        int score = d.game.score;
        assertTrue(score >= 60000);

        RecordStore rs = RecordStore.openRecordStore("interceptor", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        int[] saved = new int[34];
        for(int i = 0; i < 34; i++)
            saved[i] = in.readInt();
        // high scores start at int 9, levels at 14, letters at 19
        assertEquals(100000, saved[9]);
        // The new score takes slot 2, so the default 50000 moves down to slot 3.
        assertEquals(score, saved[9 + 2]);
        assertEquals(50000, saved[9 + 3]);
        assertEquals(1, saved[14 + 2]);
        // Each slot has three letter ints, so the letters of slot 2 start at 19 + 6.
        assertEquals(3, saved[19 + 6]);
        assertEquals(1, saved[19 + 6 + 1]);
        assertEquals(37, saved[19 + 6 + 2]);
    }
}
