/*
 * Plays sound effects through the Nokia Sound API and one MIDI title track through MMAPI, choosing
 * formats from what Manager reports as supported. The constructor runs detectFormats first, which
 * sets the static flags checked by loadMidi, playMidi and stopMidi. loadAll must run before
 * playSound or stopAllSounds, which index the sounds array. playSound stops every effect first, so
 * only one plays at a time. All MIDI state is static and shared.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundManager
{
  public boolean soundOn = true;
  private static boolean midiSupported = false;
  private static boolean wavSupported = false;

  private static boolean playerReady = false;

  private Sound[] sounds;

  int currentSound = -1;
  static Player midiPlayer;
  public static boolean midiPlaying = false;

  private static int midiId = 0;
  private static int midiLoops = 0;

  SoundManager()
  {
    detectFormats();
    loadMidi();
  }

  public void loadAll(String[] paths)
  {
    this.sounds = new Sound[paths.length];
    loadSounds(paths);
  }

  /**
   * Loads from the last index down. Any exception, such as a missing resource, ends the loop and
   * leaves the lower entries null.
   */
  private void loadSounds(String[] paths)
  {
    int i = paths.length - 1;
    try
    {
      for (; i >= 0; i--) {
        String name = paths[i];
        // without wav support, fall back to the .ott tone file of the same name
        if (!wavSupported) {
          // This replaces the last three characters, so "/a/hit.wav" becomes "/a/hit.ott". It
          // assumes a three-letter extension.
          StringBuffer hold = new StringBuffer(name.substring(0, name.length() - 3));
          hold.append("ott");
          name = hold.toString();
        }
        InputStream input = getClass().getResourceAsStream(name);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while ((b = input.read()) != -1)
        {
          baos.write(b);
        }

        input.close();
        baos.close();

        if (name.indexOf(".wav") != -1)
        {
          // These are the Sound format constants for WAV data (5) and tone data (1).
          this.sounds[i] = new Sound(baos.toByteArray(), 5);

          this.sounds[i].init(baos.toByteArray(), 5);
        }
        else
        {
          this.sounds[i] = new Sound(baos.toByteArray(), 1);
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("Exception: " + e);
    }
  }

  void playSound(int sound)
  {
    // Exceptions from a null entry or a bad index are swallowed by the catch below.
    if (sound > this.sounds.length) return;
    if (!this.soundOn || Interceptor.soundOff > 0) return;
    try
    {
      stopAllSounds();
      this.sounds[sound].play(1);
    } catch (Exception e) {
    }
  }

  void stopSound(int sound) {
    try {
      if (this.sounds[sound] != null)
        this.sounds[sound].stop();
    } catch (Exception e) {
    }
  }

  void stopAllSounds() {
    for (int i = 0; i < this.sounds.length; i++)
      stopSound(i);
  }

  public void loadMidi()
  {
    if (!midiSupported) return;
    try
    {
      midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/audio/title.mid"), "audio/midi");
      midiPlayer.realize();
      midiPlayer.prefetch();
    }
    catch (IOException e) {
      System.out.println(e.getMessage());
    } catch (MediaException e) {
      System.out.println(e.getMessage());
    }
  }

  /**
   * The states 100, 200 and 300 are Player's UNREALIZED, REALIZED and PREFETCHED. The player is
   * advanced to PREFETCHED, then stopped and rewound so the track starts from the beginning.
   */
  public static void playMidi(int id, int loops)
  {
    if (!midiSupported) return;
    stopMidi();
    // Music starts only while Interceptor.soundOff is 0 or less. The player has already been
    // stopped either way.
    if (Interceptor.soundOff > 0) return;
    try
    {
      int state = midiPlayer.getState();
      if (state == 100) {
        midiPlayer.realize();
        midiPlayer.prefetch();
      }
      else if (state == 200) {
        midiPlayer.prefetch();
      }
      if (midiPlayer.getState() == 300)
      {
        midiPlayer.stop();
        midiPlayer.setMediaTime(0L);

        // A loops value of 0 becomes -1, which MMAPI treats as looping forever. midiId and
        // midiLoops are recorded only when start is reached.
        if (loops == 0) loops = -1;
        midiPlayer.setLoopCount(loops);
        midiPlayer.start();
        midiPlaying = true;
        midiId = id;
        midiLoops = loops;
      }
    } catch (Exception e) {
    }
  }

  public static void stopMidi() { if (!midiSupported) return;

    // midiPlaying is cleared even if stop throws.
    midiPlaying = false;
    try
    {
      midiPlayer.stop();
    } catch (Exception e) {
    }
  }

  private void detectFormats()
  {
    try
    {
      // A null protocol asks for every supported content type. A substring match sets each flag.
      String[] types = Manager.getSupportedContentTypes(null);
      for (int i = 0; i < types.length; i++)
      {
        if (types[i].indexOf("audio/midi") >= 0)
          midiSupported = true;
        if (types[i].indexOf("audio/x-wav") >= 0)
          wavSupported = true;
      }
    }
    catch (Exception exception)
    {
    }
  }
}
