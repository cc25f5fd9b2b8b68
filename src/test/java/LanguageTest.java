/*
 * Picks the second entry on the language screen and checks that the French texts, including the
 * credits, have replaced the text table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest
{
    @Test
    public void choosingFrenchLoadsFrenchMenusAndTheCredits() throws Exception
    {
        GameDriver d = GameDriver.inLanguage(1);
        assertEquals(0, d.screen());
        assertEquals("Nouvelle partie", Interceptor.texts[2]);
        assertEquals("\u00C9NERGIE", Interceptor.texts[61]);
        assertTrue(Interceptor.texts[53].startsWith("INTERCEPTOR"));
    }
}
