/**
 * Steps an int program to produce a changing value: next counts calls and runs step once every
 * delay + 1 calls, and step runs opcodes 32768 to 32773 while any other entry becomes the new
 * value.
 */
public class ScriptInterpreter
{
    ScriptInterpreter()
    {
        stopped = true;
        finished = false;
        pendingEvent = false;
        stop();
    }
    public void load(int scriptArray[])
    {
        program = scriptArray;
        reset();
    }
    public void reset()
    {
        delay = 5;
        ticks = 0;
        pc = 0;
        loopStart = 0;
        finished = false;
        pendingEvent = false;
        start();
        // Running the first instruction at once gives value a meaning before the first next call.
        step();
    }
    public int next()
    {
        if(!stopped && program != null)
            if(++ticks > delay)
            {
                ticks = 0;
                step();
            }
        return value;
    }

    public int step()
    {
        if(finished)
            return value;
        switch(program[pc])
        {
		case DELAY:
			pc++;
			delay = program[pc++];
			// DELAY takes its operand as the new call count between steps, then runs the next
			// instruction in the same step.
			step();
            break;

        case HALT:
			finished = true;
            break;

        case LOOP:
			pc++;
			// loopStart points just past LOOP; CLOOP jumps there and runs that instruction at
			// once.
			loopStart = pc;
            break;

        case CLOOP:
			pc = loopStart;
            step();
            break;

        case WAIT:
			pc++;
            break;

        case EVENT:
			pc++;
			// Only reset clears the flag, so callers that consume the event clear pendingEvent
			// themselves.
			pendingEvent = true;
            break;

        default:
			value = program[pc++];
            break;
        }
        return value;
    }
    public void stop()
    {
        stopped = true;
    }
    public void start()
    {
        stopped = false;
    }
    public int getValue()
    {
        return value;
    }
    public boolean isFinished()
    {
        return finished;
    }
    private boolean stopped = true;
    private boolean finished;
    private int pc;
    private int loopStart;
    private int ticks;
    private int delay;
    private int value;
    private int program[];
    public boolean pendingEvent;
    private static final int DELAY = 32768;
    private static final int HALT = 32769;
    private static final int LOOP = 32770;
    private static final int CLOOP = 32771;
    private static final int WAIT = 32772;
    private static final int EVENT = 32773;
}
