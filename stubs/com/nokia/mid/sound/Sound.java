// Stand-in for the handset's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
// It drives no sound chip: it keeps the data, the type and whether it is playing, and is silent.
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;
    private int type;
    private boolean playing;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void play(int loops)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
