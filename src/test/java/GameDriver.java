import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator in-process, as the host does, and drives it with key presses
 * on its canvas.
 */
final class GameDriver
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    final Interceptor game;

    GameDriver() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Interceptor"});
        waitFor(new Condition() {
            public boolean holds() { return MIDletBridge.getCurrentMIDlet() instanceof Interceptor; }
        }, 10000);
        game = (Interceptor) MIDletBridge.getCurrentMIDlet();
    }

    static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int intField(Object owner, String name) throws Exception
    {
        return ((Integer) field(owner, name)).intValue();
    }

    static void waitFor(Condition c, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while(!c.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    void press(int key) throws Exception
    {
        game.canvas.keyPressed(key);
        Thread.sleep(70);
        game.canvas.keyReleased(key);
        Thread.sleep(70);
    }

    int state() throws Exception
    {
        return intField(game, "state");
    }

    /** The screen of the open menu (the popup while one is open), once it takes input. */
    int screen() throws Exception
    {
        waitFor(new Condition() {
            public boolean holds() throws Exception
            {
                MenuScreen m = menu();
                return m != null && intField(m, "state") == 0;
            }
        }, 10000);
        return intField(menu(), "screenId");
    }

    MenuScreen menu()
    {
        return game.popup != null ? game.popup : game.menu;
    }

    /** Presses each key once the menu takes input. */
    void keys(int... keys) throws Exception
    {
        for(int i = 0; i < keys.length; i++)
        {
            screen();
            press(keys[i]);
        }
    }

    /** Paints the open menu as the canvas does and returns the picture. */
    Image paintMenu() throws Exception
    {
        screen();
        Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        menu().paintScreen(img.getGraphics());
        return img;
    }

    static int pixel(Image img, int x, int y)
    {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The level being played, once it is in the given state (4 fly-in, 5 play, 7 game over). */
    PlayScene scene(final int state) throws Exception
    {
        waitFor(new Condition() {
            public boolean holds() throws Exception
            {
                PlayScene s = game.gameScreen;
                return s != null && intField(s, "gameState") == state;
            }
        }, 20000);
        return game.gameScreen;
    }

    /** New game from the main menu, up to the first frame of play. */
    PlayScene newGame() throws Exception
    {
        keys(FIRE);
        return scene(5);
    }

    /** Waits until the pause menu has closed and the level runs again. */
    void resumed() throws Exception
    {
        waitFor(new Condition() {
            public boolean holds() throws Exception
            {
                return game.popup == null && !((Boolean) field(game.gameScreen, "paused")).booleanValue();
            }
        }, 5000);
    }

    /** Sends the level's wave reader to its end record, so the level ends once the sky is clear. */
    static void skipWaves(PlayScene s) throws Exception
    {
        byte[] file = (byte[]) field(s, "waveData");
        int end = 0;
        while(file[end * 6] != 1)
            end++;
        Field f = PlayScene.class.getDeclaredField("waveRecord");
        f.setAccessible(true);
        f.setInt(s, end);
    }

    /** Ends the level being played as a cleared sky does, skipping the rank and medal screens. */
    PlayScene finishLevel() throws Exception
    {
        PlayScene s = scene(5);
        skipWaves(s);
        while(game.gameScreen == s || game.gameScreen == null)
        {
            int state = intField(s, "gameState");
            if(state == 8 || state == 9)
                press(FIRE);
            Thread.sleep(50);
        }
        return scene(5);
    }

    /** Crashes the plane until no planes are left; the game then shows the Continue screen. */
    void loseAllPlanes() throws Exception
    {
        final PlayScene s = scene(5);
        while(game.planes > 0)
        {
            waitFor(new Condition() {
                public boolean holds() { return s.crashState == 0; }
            }, 10000);
            s.damagePlayer(100);
        }
        scene(7);
    }

    /** Starts the game and picks the language at that place on the language screen. */
    static GameDriver inLanguage(int index) throws Exception
    {
        final GameDriver d = new GameDriver();
        int[] downs = new int[index + 1];
        for(int i = 0; i < index; i++)
            downs[i] = DOWN;
        downs[index] = FIRE;
        d.keys(downs);
        waitFor(new Condition() {
            public boolean holds() throws Exception { return d.state() == 4 && d.game.menu != null; }
        }, 10000);
        return d;
    }
}
