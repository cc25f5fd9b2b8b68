/*
 * Checks single rules of the game on one MIDlet started once for the class: rank thresholds, high
 * score insertion, replacing a bad record, text wrapping, offset drawing, angles and the sine
 * table. The tests share the game and its static tables.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on a game started in the emulator. */
public class RulesTest
{
    static GameDriver d;

    @BeforeClass
    public static void start() throws Exception
    {
        d = GameDriver.inLanguage(0);
    }

    @Test
    public void rankThresholdsArePassedStrictly()
    {
        // A score equal to a threshold stays at the lower rank, and one point more moves it up:
        // 100000 gives 0 and 100001 gives 1.
        assertEquals(0, MenuScreen.scoreToRank(100000));
        assertEquals(1, MenuScreen.scoreToRank(100001));
        assertEquals(3, MenuScreen.scoreToRank(250000));
        assertEquals(4, MenuScreen.scoreToRank(260000));
        assertEquals(8, MenuScreen.scoreToRank(1500001));
    }

    @Test
    public void tiedScoreRanksAboveAndTheTableShiftsDown() throws Exception
    {
        d.game.score = 75000;
        d.game.level = 6;
        // 75000 ties the score in slot 1, and the new entry goes above it, so findRank gives 1.
        assertEquals(1, d.game.findRank());
        d.game.recordScore();
        assertArrayEquals(new int[] {100000, 75000, 75000, 50000, 25000}, Interceptor.highScores);
        // The level is stored plus one, so level 6 becomes 7, and the lower entries move down one
        // place with their scores.
        assertArrayEquals(new int[] {5, 7, 4, 3, 2}, Interceptor.highScoreLevels);
        d.game.score = 9999;
        assertEquals(-1, d.game.findRank());
    }

    @Test
    public void recordWithoutTheMagicIsReplacedByDefaults() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("interceptor", true);
        // Eight bytes that do not begin with the magic int make loadGame reset the settings and
        // rewrite the record.
        rs.setRecord(1, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0, 8);
        rs.closeRecordStore();
        Interceptor.soundOff = 1;
        Interceptor.autofireOff = 0;
        d.game.loadGame();
        assertEquals(0, Interceptor.soundOff);
        assertEquals(1, Interceptor.autofireOff);
        rs = RecordStore.openRecordStore("interceptor", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        // The rewritten record is 34 ints, which is 136 bytes.
        assertEquals(136, saved.length);
        assertEquals(0xbabecafe, new DataInputStream(new ByteArrayInputStream(saved)).readInt());
    }

    @Test
    public void wrapBreaksAtDollarsAndKeepsLinesInsideTheWidth()
    {
        Interceptor.texts[14] = "one two $three four";
        String[] out = new String[10];
        // A dollar sign forces a line break and is dropped, and the space before it stays at the
        // end of the first line.
        assertEquals(2, MenuScreen.wrapText(14, 200, out, MenuScreen.smallFont));
        assertEquals("one two ", out[0]);
        assertEquals("three four", out[1]);

        Interceptor.texts[14] = "a b c d e f g h i j k l m n o p q r s t u v w x y z";
        int n = MenuScreen.wrapText(14, 40, out, MenuScreen.smallFont);
        assertTrue(n > 2);
        StringBuffer all = new StringBuffer();
        for(int i = 0; i < n; i++)
        {
            assertTrue(out[i], MenuScreen.smallFont.stringWidth(out[i]) <= 40);
            all.append(i > 0 ? " " : "").append(out[i]);
        }
        // Joining the lines with single spaces gives back the original text, so each break at a
        // space uses up exactly one space.
        assertEquals(Interceptor.texts[14], all.toString());
    }

    @Test
    public void drawOffsetHidesTheFramesLeftColumns()
    {
        Sprite bar = new Sprite(Image.createRGBImage(new int[] {0xff0000ff, 0xff00ff00, 0xffff0000, 0xffffff00}, 4, 1, false), 1);
        Image shot = Image.createImage(4, 1);
        // With an offset of 2, column 1 of the target keeps the white of a new image, and columns
        // 2 and 3 show the strip's own colours at those columns.
        bar.drawOffset(shot.getGraphics(), 2);
        assertEquals(0xffffff, GameDriver.pixel(shot, 1, 0));
        assertEquals(0xff0000, GameDriver.pixel(shot, 2, 0));
        assertEquals(0xffff00, GameDriver.pixel(shot, 3, 0));
    }

    @Test
    public void anglesPointFromTheFirstPointToTheSecond()
    {
        // Angles are in degrees, clockwise from straight up, with y growing downward: a point
        // above gives 0 and a point to the right gives 90.
        assertEquals(0, PlayScene.calculateAngle(50, 50, 50, 10));
        assertEquals(90, PlayScene.calculateAngle(50, 50, 90, 50));
        assertEquals(180, PlayScene.calculateAngle(50, 50, 50, 90));
        assertEquals(270, PlayScene.calculateAngle(50, 50, 10, 50));
        assertEquals(45, PlayScene.calculateAngle(50, 50, 90, 10));
    }

    @Test
    public void sineTableCoversFourQuadrantsAndTheCosineOverlap()
    {
        PlayScene s = new PlayScene(d.game, 0);
        s.buildSineTable();
        // Entries are scaled by 65536, so sin 90 is 65536. The table goes past 360 and repeats its
        // start there: index 405 equals index 45.
        assertEquals(0, s.table[0]);
        assertEquals(65536, s.table[90]);
        assertEquals(0, s.table[180]);
        assertEquals(-65536, s.table[270]);
        assertEquals(s.table[30], s.table[150]);
        assertEquals(s.table[45], s.table[405]);
    }
}
