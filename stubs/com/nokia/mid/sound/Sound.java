/*
 * Stand-in for the Nokia UI API's Sound. This machine has no phone speaker, so the tune data is
 * kept as handed in and play, stop and release only change the state.
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * Loop count ignored, unlike Nokia's repeating Sound.
     */
    public void play(int loop) {
        if (data != null) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }

    public void release() {
        data = null;
        state = SOUND_UNINITIALIZED;
    }
}
