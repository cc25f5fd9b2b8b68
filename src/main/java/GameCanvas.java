/*
 * Runs the game as a full-screen canvas. Its own thread calls Interceptor.runFrame with the last
 * Graphics that paint received, then repaints synchronously so Interceptor.render draws the
 * result, pacing frames to at least 60 ms each. Key presses become small action codes passed with
 * the key code to Interceptor.keyDown. Hiding the canvas stops music and asks the game to pause.
 * Screen size, frame counter and the Graphics are static so other classes can draw and clip with
 * them.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
    GameCanvas(Interceptor gm)
    {
        thread = null;
        lastTime = 0L;
        paused = true;
        keyMap = new int[] {
            51, 49, 52, 52, 55, 56, 56, 57, 54, 54
        };
        game = gm;
        // Statics default to zero, so Sprite and resetClip read a zero screen size until a canvas
        // has been built.
        screenWidth = getWidth();
        screenHeight = getHeight();
        String system = System.getProperty("microedition.platform");
        // The flag set here turns on the keyMap remapping of digit keys in keyPressed.
        if(system.indexOf("3650") > 0)
            isNokiaS60 = true;
        isNokiaS60 = isNokiaS60 || system.indexOf("3600") > 0;
        startThread();
    }

    synchronized void startThread()
    {
        // Replacing thread makes any earlier run loop exit at its next identity check, so only the
        // newest thread keeps stepping frames.
        thread = new Thread(this);
        thread.start();
        running = true;
    }
    synchronized void stopThread()
    {
        // Clearing thread ends the loop at the top of the next frame, or right after the current
        // runFrame returns.
        thread = null;
        running = false;
    }
    public void run()
    {
        Thread currentThread = Thread.currentThread();
        try
        {
            do
            {
                if(currentThread != thread)
                    break;
                long frameStart = System.currentTimeMillis();
                // graphics is set only by paint, so game logic is skipped until the repaint below
                // has run paint once.
                if(graphics != null)
                    game.runFrame(graphics);
                if(thread == null)
                    break;
                repaint();
                // serviceRepaints blocks until paint has finished, so render always draws the
                // state runFrame just left.
                serviceRepaints();
                long frameEnd = System.currentTimeMillis();
                // fps holds the number of frames counted in the previous one-second window, the
                // frame that closes it included.
                if(frameEnd - lastFpsTime >= 1000L)
                {
                    lastFpsTime = frameEnd;
                    fps = framesThisSecond + 1;
                    framesThisSecond = 0;
                } else
                {
                    framesThisSecond++;
                }
                frameCount++;
                long delta = frameEnd - frameStart;
                // A frame shorter than 60 ms waits out the rest; for example, a 20 ms frame waits
                // 40 ms. A longer frame only yields.
                if(delta < 60L)
                {
                    synchronized(this)
                    {
                        // Nothing in this class calls notify, so this acts as a timed sleep.
                        wait(60L - delta);
                    }
                } else
                {
                    Thread.yield();
                }
            } while(true);
        }
        catch(InterruptedException interruptedexception) { }
    }
    protected void showNotify()
    {
        Interceptor.hidden = false;
    }
    public void repaintNow()
    {
        repaint();
        serviceRepaints();
    }
    protected void hideNotify()
    {
        // Whether MIDI was playing is recorded so the next key press can flag a resume. Input axes
        // are zeroed so no held direction survives while hidden.
        if(SoundManager.midiPlaying)
        {
            SoundManager.stopMidi();
            Interceptor.wasPaused = true;
        } else
        {
            Interceptor.wasPaused = false;
        }
        Interceptor.hidden = true;
        PlayScene.inputX = 0;
        PlayScene.inputY = 0;
        game.pauseApp();
    }
    public void paint(Graphics g)
    {
        graphics = g;
        game.render(g);
    }
    public void keyPressed(int keyCode)
    {
        int key = 0;
        System.out.println((new StringBuffer()).append("keypressed = ").append(keyCode).toString());
        // After a hide that stopped music, every key press marks a pending resume and stamps its
        // time.
        if(Interceptor.wasPaused)
        {
            Interceptor.resumeKeyPending = true;
            Interceptor.resumeTime = System.currentTimeMillis();
        }
        // Digit codes 48 to 57 are replaced by keyMap[keyCode - 48]; for example, 50 becomes
        // keyMap[2], which is 52. The replaced code is what the switch and keyDown see.
        if(isNokiaS60 && keyCode >= 48 && keyCode <= 57)
        {
            keyCode = keyMap[keyCode - 48];
        }
        switch(keyCode)
        {
        case -5: // Center
            key = 8;
            break;

        case -4: // Right
            key = 5;
            break;

        case -3: // Left
            key = 2;
            break;

        case -2: // Down
            key = 6;
            break;

        case -1: // Up
            key = 1;
            break;

        default:
            key = 0;
            break;
        }
        game.keyDown(keyCode, key);
    }
    public void keyReleased(int keyCode)
    {
        // Releases use the platform's getGameAction, not the switch in keyPressed, so keyUp
        // receives the platform's action constants.
        int gameKey = getGameAction(keyCode);
        game.keyUp(keyCode, gameKey);
    }
    static void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        // clipRect intersects with the clip just set, leaving exactly the given rectangle.
        g.clipRect(x, y, w, h);
    }
    public static void resetClip(Graphics g)
    {
        setClipRect(g, 0, 0, screenWidth, screenHeight);
    }
    Interceptor game;
    private volatile Thread thread = null;
    boolean running;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    int framesThisSecond;
    long lastFpsTime;
    int fps;
    long lastTime = 0L;
    public static Graphics graphics = null;
    public static boolean isNokiaS60 = false;
    boolean paused;
    int keyMap[];
}
