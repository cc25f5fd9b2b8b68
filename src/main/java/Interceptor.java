/*
 * Holds the game's global state and a state machine that GameCanvas steps once per frame. runFrame
 * loads the splash, then one image per frame, then sounds and the saved settings, then passes
 * through language choice, main menu and play. render draws whatever state runFrame last left. Key
 * events are passed to whichever of menu, play scene and popup exist. Settings, medal counts and a
 * five-entry high score table are static and are saved as one record-store record by saveGame and
 * loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Interceptor extends MIDlet
{
    GameCanvas canvas;
    /**
     * Static gate: runFrame and render do nothing until startApp sets it, and quit clears it
     * again.
     */
    public static boolean started = false;

    public Interceptor()
    {
        random = new Random();
        // Building the canvas starts its frame thread at once; that thread does nothing until
        // started is true.
        canvas = new GameCanvas(this);

        // Slots 1 to 5 list language names in the same order as textPaths. Loading a language file
        // later overwrites texts from slot 1.
        texts[0] = " ";
        texts[1] = "English";
        texts[2] = "Fran\u00E7ais";
        texts[3] = "Italiano";
        texts[4] = "Espa\u00F1ol";
        texts[5] = "Deutsch";
    }

    protected void startApp()
        throws MIDletStateChangeException
    {
        // The first startApp starts a new frame thread, which replaces the one the constructor
        // started. Later calls after a pause only show the canvas again.
        if(!started)
        {
            started = true;
            canvas.startThread();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
        // Only an existing play scene gets a pause popup; menus are left unchanged.
        if(gameScreen != null)
            gameScreen.showPausedPopup();
    }

    protected void destroyApp(boolean flag)
    {
        canvas.stopThread();
    }

    void quit()
    {
        // Clearing started first stops runFrame and render from doing work while the MIDlet is
        // torn down.
        started = false;
        destroyApp(false);
        notifyDestroyed();
    }

    public void showPopup()
    {
        popup = new MenuScreen(this, 9, true, false);
    }

    public void hidePopup()
    {
        popup = null;
    }

    public void keyDown(int keyCode, int gameAction)
    {
        // Each receiver that exists gets the same key, in the order menu, scene, popup, so more
        // than one may react to one press.
        if(menu != null)
            menu.handleKey(keyCode, gameAction);
        if(gameScreen != null)
            gameScreen.gamekeyPressed(keyCode, gameAction);
        if(popup != null)
            popup.handleKey(keyCode, gameAction);
    }

    public void keyUp(int keyCode, int gameAction)
    {
        if(menu != null)
            menu.handleKeyRelease(keyCode, gameAction);
        if(gameScreen != null)
            gameScreen.gamekeyReleased(keyCode, gameAction);
        if(popup != null)
            popup.handleKeyRelease(keyCode, gameAction);
    }

    void runFrame(Graphics g)
    {
        if(!started)
            return;
        switch(state)
        {
        case LOADING_IMAGES:
            try
            {
                // A missing splash leaves splashImage null, and render then draws nothing during
                // loading.
                splashImage = Image.createImage("/splash.png");
            }
            catch(Exception exception) { }
            images = new Image[imagePaths.length];
            state = LOADING_ARTWORK;
            break;

        case LOADING_ARTWORK:
            try
            {
                // Loads one image per frame and repaints after it so the progress bar moves. A
                // failed load leaves a null slot, and loading still advances.
                images[loadIndex] = Image.createImage(imagePaths[loadIndex]);
                canvas.repaintNow();
            }
            catch(IOException ioexception) { }
            loadIndex++;
            if(loadIndex == imagePaths.length)
            {
                splashImage = null;
                System.gc();
                // A level-0 scene exists as soon as the artwork is in, before any menu is shown.
                gameScreen = new PlayScene(this, 0);
                state = LOADING_SOUNDS;
            }
            break;

        case LOADING_SOUNDS:
            if(sounds == null)
                sounds = new SoundManager();
            sounds.loadAll(soundPaths);
            state = LOADING_TRANS;
            // Settings are restored in the same frame the sounds load, before the language menu
            // appears.
            loadGame();
            break;

        case MAINMENU:
            if(menu == null)
                menu = new MenuScreen(this, 0, false, false);
            int menuResult = menu.update(g);
            // Result 1 starts a new game, 2 quits, and 3 goes on playing for the cost of a life
            // and 1000 points, with score floored at 0. Any other value keeps the menu running.
            if(menuResult == 1)
            {
                menu = null;
                // The scene built at start-up took the menu's keys (Back pauses it), so a new game
                // gets a fresh one.
                gameScreen = null;
                resetGame();
                state = PLAYING;
            }
            if(menuResult == 2)
            {
                menu = null;
                // QUITTING renders nothing while the MIDlet shuts down.
                state = QUITTING;
                quit();
            }
            if(menuResult == 3)
            {
                menu = null;
                loseLife();
                state = PLAYING;
            }
            break;

        case PLAYING:
            if(gameScreen == null)
            {
                System.gc();
                gameScreen = new PlayScene(this, level);
            }
            int sceneResult = gameScreen.renderFrame(g);
            // Result 1 opens a menu: screen 5 while lives remain, otherwise screen 10 when
            // findRank places the score and screen 0 when it does not.
            if(sceneResult == 1)
            {
                gameScreen = null;
                System.gc();
                int screen = 0;
                if(lives > 0)
                    screen = 5;
                else
                if((rank = findRank()) == -1)
                    screen = 0;
                else
                    screen = 10;
                menu = new MenuScreen(this, screen, false, false);
                state = MAINMENU;
            }
            if(sceneResult == 3)
            {
                gameScreen = null;
                System.gc();
                // Finishing level 9 opens the menu, and the decrement followed by the increment
                // leaves level at 9. A lower level just advances, and the PLAYING case builds the
                // next scene on the following frame.
                if(level == 9)
                {
                    rank = findRank();
                    int screen = 0;
                    if(rank == -1)
                        screen = 0;
                    else
                        screen = 10;
                    level--;
                    menu = new MenuScreen(this, screen, false, false);
                    state = MAINMENU;
                }
                level++;
            }
            // Result 2 drops the scene and returns to the main menu without touching score or
            // lives.
            if(sceneResult == 2)
            {
                gameScreen = null;
                System.gc();
                menu = new MenuScreen(this, 0, false, false);
                state = MAINMENU;
            }
            if(popup != null)
            {
                // Popup results 4, 5 and 6 resume, quit the game or finish the current level.
                int popupResult = popup.update(g);
                if(popupResult == 4)
                    gameScreen.resume();
                if(popupResult == 5)
                    gameScreen.quitGame();
                if(popupResult == 6)
                    gameScreen.endWaves();
            }
            break;

        case LOADING_TRANS:
            if(menu == null)
                menu = new MenuScreen(this, 12, false, true);
            int choice = menu.update(g);
            // Choice 0 means nothing is picked yet. Any other choice n loads textPaths[n - 1] into
            // texts from slot 1 and the credits from slot 53, then opens the main menu.
            switch(choice)
            {
            case 0:
                return;
            case 1:
            default:
                menu = null;
                loadText(textPaths[choice - 1], 1);
                loadText("/txt/cred_utf.txt", 53);
                state = MAINMENU;
                break;
            }
            break;
        }
    }

    void render(Graphics g)
    {
        if(!started)
            return;
        switch(state)
        {
        case LOADING_ARTWORK:
        case LOADING_SOUNDS:
            if(splashImage == null)
                break;
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(splashImage, 0, 0, 0x14);
            // The bar is scaled so loadIndex 32, the last index still shown with the splash, fills
            // the screen. For a 176-px screen at loadIndex 16: 176 * 1600 / 32 / 100 = 88, which
            // is half the width.
            int width = GameCanvas.screenWidth * (loadIndex * 100) / (imagePaths.length - 1) / 100;
            // The green channel grows with the bar length and is masked into 0 to 255.
            g.setColor(220, width + 25 & 0xff, 0);
            g.fillRect(0, GameCanvas.screenHeight - 3, width, 3);
            break;

        case MAINMENU:
        case LOADING_TRANS:
            if(menu != null)
                menu.paintScreen(g);
            break;

        case PLAYING:
            if(gameScreen != null)
                gameScreen.paintWorld(g);
            if(popup != null)
                popup.paintScreen(g);
            break;

        case QUITTING:
        default:
            break;
        }
    }

    private void resetGame()
    {
        score = 0;
        level = 0;
        planes = 3;
        lives = 3;
    }

    private void loseLife()
    {
        planes = 3;
        score -= 1000;
        if(score < 0)
            score = 0;
        lives--;
    }

    public static int distanceSquared(int x1, int y1, int x2, int y2)
    {
        // Squared distance avoids a square root, so callers compare it against a squared radius;
        // for example, (0,0) to (3,4) gives 25. Coordinate differences above about 46340 overflow
        // int.
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    /**
     * Reads up to maxLines entries with readUTF, each a two-byte length followed by modified
     * UTF-8. Every non-empty entry not starting with // is stored into texts from index upward.
     * End of file is the normal way reading stops.
     */
    public void loadText(String filename, int index)
    {
        InputStream inputStream = null;
        // Slot 0 is emptied on every load, replacing the placeholder set in the constructor.
        texts[0] = "";
        try
        {
            inputStream = getClass().getResourceAsStream(filename);
            DataInputStream datainputstream = new DataInputStream(inputStream);
            // The loop counts entries read, not entries stored, so skipped lines also use up
            // maxLines.
            for(int i = 0; i < maxLines; i++)
            {
                String str = datainputstream.readUTF();
                if(str.length() > 0 && !str.startsWith("//"))
                    texts[index++] = str;
            }

            inputStream.close();
            inputStream = null;
        }
        catch(EOFException e1)
        {
            try
            {
                inputStream.close();
                inputStream = null;
            }
            catch(Exception exception) { }
            inputStream = null;
        }
        catch(Exception e2)
        {
            // Any other failure, including a missing resource or more entries than texts
            // holds, is printed and keeps the slots filled so far.
            e2.printStackTrace();
        }
        System.gc();
    }

    private void resetStats()
    {
        soundOff = 0;
        autofireOff = 1;
        careerPoints = 0;
    }

    public boolean saveGame()
    {
        boolean success = false;
        byte[] rawData = serialize();
        RecordStore rs = null;
        try
        {
            // A new store gives its first record ID 1, so the save always lives in record 1. Any
            // exception, including a null serialized array, closes the store and returns false.
            if((rs = RecordStore.openRecordStore("interceptor", true)).getNumRecords() == 0)
                rs.addRecord(rawData, 0, rawData.length);
            else
                rs.setRecord(1, rawData, 0, rawData.length);
            rs.closeRecordStore();
            success = true;
        }
        catch(Exception exception1)
        {
            System.out.println("saveRMS error");
            try
            {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(Exception exception2) { }
        }
        return success;
    }

    public void loadGame()
    {
        RecordStore rs = null;
        try
        {
            if((rs = RecordStore.openRecordStore("interceptor", true)) != null)
            {
                if(rs.getNumRecords() > 0)
                {
                    boolean s = deserialize(rs.getRecord(1));
                    rs.closeRecordStore();
                    if(!s)
                    {
                        resetStats();
                        saveGame();
                    }
                } else
                {
                    rs.closeRecordStore();
                    resetStats();
                    saveGame();
                }
            } else
            {
                resetStats();
                saveGame();
            }
        }
        catch(Exception exception1)
        {
            System.out.println("loadRMS error");
        }
    }

    private byte[] serialize()
    {
        byte[] rawData = null;
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(os);
            out.writeInt(SAVE_MAGIC);
            out.writeInt(soundOff);
            out.writeInt(autofireOff);
            out.writeInt(careerPoints);
            for(int i = 0; i < 5; i++)
                out.writeInt(medalCounts[i]);

            for(int i = 0; i < 5; i++)
                out.writeInt(highScores[i]);

            for(int i = 0; i < 5; i++)
                out.writeInt(highScoreLevels[i]);

            for(int i = 0; i < 5; i++)
            {
                out.writeInt(highScoreInitials[i][0]);
                out.writeInt(highScoreInitials[i][1]);
                out.writeInt(highScoreInitials[i][2]);
            }

            rawData = os.toByteArray();
            out.close();
            os = null;
            out = null;
        }
        catch(Exception e) { }
        return rawData;
    }

    private boolean deserialize(byte rawData[])
    {
        if(rawData == null)
            return false;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawData));
            if(in.readInt() != SAVE_MAGIC)
                return false;
            soundOff = in.readInt();
            autofireOff = in.readInt();
            careerPoints = in.readInt();
            for(int i = 0; i < 5; i++)
                medalCounts[i] = in.readInt();

            for(int i = 0; i < 5; i++)
                highScores[i] = in.readInt();

            for(int i = 0; i < 5; i++)
                highScoreLevels[i] = in.readInt();

            for(int i = 0; i < 5; i++)
            {
                highScoreInitials[i][0] = in.readInt();
                highScoreInitials[i][1] = in.readInt();
                highScoreInitials[i][2] = in.readInt();
            }

            in.close();
            in = null;
        }
        catch(Exception e) { }
        return true;
    }

    public void recordScore()
    {
        int p = findRank();
        if(p != -1)
            insertScore(p, score, level);
    }

    public int findRank()
    {
        for(int i = 0; i < 5; i++)
            if(score >= highScores[i])
                return i;

        return -1;
    }

    private void insertScore(int rank, int score, int level)
    {
        for(int i = 4; i > rank; i--)
            if(i > 0)
            {
                highScores[i] = highScores[i - 1];
                highScoreLevels[i] = highScoreLevels[i - 1];
                highScoreInitials[i][0] = highScoreInitials[i - 1][0];
                highScoreInitials[i][1] = highScoreInitials[i - 1][1];
                highScoreInitials[i][2] = highScoreInitials[i - 1][2];
            }

        highScores[rank] = score;
        highScoreLevels[rank] = level + 1;
        highScoreInitials[rank][0] = initials[0];
        highScoreInitials[rank][1] = initials[1];
        highScoreInitials[rank][2] = initials[2];
        saveGame();
    }

    /**
     * Values of state, stepped by runFrame from LOADING_IMAGES onward. QUITTING is entered only on
     * quit.
     */
    private static final int QUITTING = 0;
    private static final int LOADING_IMAGES = 1;
    private static final int LOADING_ARTWORK = 2;
    private static final int LOADING_SOUNDS = 3;
    private static final int MAINMENU = 4;
    private static final int PLAYING = 5;
    private static final int LOADING_TRANS = 6;
    Image splashImage;
    PlayScene gameScreen;
    MenuScreen menu;
    MenuScreen popup;
    String imagePaths[] = {
        "/frontend/interceptorlogo.png", "/frontend/menubg.png", "/frontend/medals.png", "/frontend/ranks.png", "/misc/bblogo.png", "/hud/energy.png", "/hud/energybar.png", "/hud/lives.png", "/hud/missiles.png", "/hud/score.png", 
        "/hud/timelineplane.png", "/hud/timelinedot.png", "/background/woodlandbg.png", "/background/city.png", "/background/desertbg.png", "/misc/explosion.png", "/en/frag.png", "/misc/pickup.png", "/planes/f16.png", "/misc/missileplayer.png", 
        "/misc/missileenemy.png", "/en/mig29_1L.png", "/en/mig29_1R.png", "/en/3tu22_M.png", "/en/4tu22.png", "/en/5tu22.png", "/en/2mig23_BL.png", "/en/2mig23_BR.png", "/en/2mig23_TL.png", "/en/2mig23_TR.png", 
        "/en/2mig23_T.png", "/en/heli_L.png", "/en/heli_R.png"
    };
    /**
     * One flag per entry of imagePaths at the same index; both hold 33 entries.
     */
    boolean imageFlags[] = {
        false, false, true, false, true, true, true, true, true, true, 
        true, true, false, false, false, true, false, true, true, true, 
        true, false, false, false, false, false, false, false, false, false, 
        false, false, false
    };
    String soundPaths[] = {
        "/audio/crash.wav", "/audio/explosion.wav", "/audio/missile.wav", "/audio/bullet.ott", "/audio/powerup.ott"
    };
    private String textPaths[] = {
        "/txt/english_utf.txt", "/txt/french_utf.txt", "/txt/italian_utf.txt", "/txt/spanish_utf.txt", "/txt/german_utf.txt"
    };
    /**
     * Size of texts and the cap on entries that one loadText call reads.
     */
    private static int maxLines = 100;
    public static String texts[] = new String[maxLines];
    public Random random;
    public int level;
    public int score;
    public int planes;
    public int rockets;
    public int energy;
    public int lives;
    /**
     * These three settings are what resetStats resets and what the save record stores.
     */
    public static int soundOff;
    public static int autofireOff;
    public static int careerPoints;
    public static int medalCounts[] = {
        0, 0, 0, 0, 0
    };
    public static int highScores[] = {
        100000, 75000, 50000, 25000, 10000
    };
    public static int highScoreLevels[] = {
        5, 4, 3, 2, 1
    };
    public int initials[] = {
        0, 0, 0
    };
    /**
     * Three ints per table entry, copied from initials when a score is inserted.
     */
    public static int highScoreInitials[][] = {
        {
            17, 0, 1
        }, {
            3, 14, 18
        }, {
            11, 4, 4
        }, {
            19, 14, 12
        }, {
            9, 0, 12
        }
    };
    /**
     * Set from findRank when a game or the last level ends, before the follow-up menu is built.
     */
    public int rank;
    // Marks a valid save record
    private static final int SAVE_MAGIC = 0xbabecafe;
    /**
     * Written by GameCanvas: wasPaused when hiding stopped music, and resumeKeyPending with
     * resumeTime on the next key press.
     */
    public static boolean wasPaused = false;
    public static boolean resumeKeyPending = false;
    public static long resumeTime;
    private int state = LOADING_IMAGES;
    public SoundManager sounds = null;
    private int loadIndex = 0;
    public Image images[];
    /**
     * True between GameCanvas.hideNotify and showNotify.
     */
    static boolean hidden = false;
}
