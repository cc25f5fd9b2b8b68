/*
 * Switches both toggles on the options screen (2), then checks the static settings and the saved
 * record. It resets the statics and loads the record again to see them restored. The record holds
 * the magic int first, then the sound flag, then the autofire flag.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void togglesAreSavedAndReadBack() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(0);
        assertEquals(0, Interceptor.soundOff);
        assertEquals(1, Interceptor.autofireOff);
        d.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(2, d.screen());
        d.keys(GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE);
        // Waits until the menu takes input again, so the second toggle has been applied before the
        // checks.
        d.screen();
        assertEquals(1, Interceptor.soundOff);
        assertEquals(0, Interceptor.autofireOff);

        RecordStore rs = RecordStore.openRecordStore("interceptor", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(0xbabecafe, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(0, in.readInt());

        // A new start reads the record back into the settings.
        Interceptor.soundOff = 0;
        Interceptor.autofireOff = 1;
        d.game.loadGame();
        assertEquals(1, Interceptor.soundOff);
        assertEquals(0, Interceptor.autofireOff);
    }
}
