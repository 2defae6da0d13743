/*
 * Holds a sheet's frames and size; dispose drops every frame and the array.
 */
import javax.microedition.lcdui.Image;

class FrameSet {
  Image[] frames;
  int width;
  int height;

  void dispose() {
    for(int i = 0; i < frames.length; ++i)
      frames[i] = null;
    frames = null;
  }
}
