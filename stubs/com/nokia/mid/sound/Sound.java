package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's sound output: it plays nothing, and keeps the data, the type, the
 * loop count and whether it is playing.
 */
public class Sound {

  byte[] data;
  int type;
  int loop;
  boolean playing;

  public Sound(byte[] data, int type) {
    this.data = data;
    this.type = type;
  }

  /**
   * Only records; Nokia's Sound starts playback here.
   */
  public void play(int loop) {
    this.loop = loop;
    playing = true;
  }

  public void stop() {
    playing = false;
  }
}
