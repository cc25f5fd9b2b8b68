/*
 * Runs small scripts through ScriptInterpreter, calling next() over and over and comparing the
 * values it returns.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptInterpreterTest
{
    private static int[] run(ScriptInterpreter s, int calls)
    {
        int[] out = new int[calls];
        for(int i = 0; i < calls; i++)
            out[i] = s.next();
        return out;
    }

    @Test
    public void delayEventAndLoop()
    {
        ScriptInterpreter s = new ScriptInterpreter();
        // delay 1 (a step every second call), 5, event, 6, loop { 7, 8 }
        s.load(new int[] {32768, 1, 5, 32773, 6, 32770, 7, 8, 32771});
        // load already makes 5 the current value, and the event op has not run yet, so the flag is
        // still clear.
        assertEquals(5, s.getValue());
        assertFalse(s.pendingEvent);
        // The loop op sends the reader back to the first value after the loop start, so 7 and 8
        // repeat.
        assertArrayEquals(new int[] {5, 5, 5, 6, 6, 6, 6, 7, 7, 8, 8, 7, 7, 8}, run(s, 14));
        assertTrue(s.pendingEvent);
        assertFalse(s.isFinished());
    }

    @Test
    public void waitHoldsAndHaltStops()
    {
        ScriptInterpreter s = new ScriptInterpreter();
        s.load(new int[] {32768, 0, 3, 32772, 4, 32769});
        // After wait the value 4 repeats, and halt marks the script as finished; reset goes back
        // to the first value.
        assertArrayEquals(new int[] {3, 4, 4, 4}, run(s, 4));
        assertTrue(s.isFinished());
        s.reset();
        assertFalse(s.isFinished());
        assertEquals(3, s.getValue());
    }
}
