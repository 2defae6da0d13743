/*
 * Base canvas for a Nokia full-screen game that runs the frame loop, maps key codes, plays two
 * preloaded sounds and builds sprite frame images from a palette-indexed sheet stream. startThread
 * launches run(), which keeps repainting so paint hands each frame to the subclass's drawScene
 * until stopThread clears gameThread. loadSounds must run before playSound. readSheet fills the
 * shared palette and pixels arrays again on every call, and findSheet looks sheets up in the
 * parallel sheetIds and sheets arrays.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvasBase extends FullCanvas implements Runnable {
  public GameCanvasBase(boolean flag) {
  }

  /**
   * Set to the time read at the start of each loop pass, once that pass has repainted.
   */
  static public long lastFrameTime;
  static FrameSet[] sheets;
  static short[] sheetIds;
  /**
   * Scratch buffers that readSheet reallocates and overwrites for each sheet; they hold the most
   * recent sheet's data.
   */
  static short[] palette;
  static short[] pixels;

  /**
   * Builds sounds[0] from the inline byte table and sounds[1] from the /shot.wav resource, which
   * is read into an 8072-byte buffer with a single read call.
   */
  static void loadSounds() throws Exception {
    sounds = new Sound[2];
    byte[] data;
    data = new byte[] {
        2, 74, 58, 64, 4, 1, 45, 24, 97, -124, 24, 97, -124, 40, 90, 37, 24, 65, -123, 24, 66, -124, -30,
        69, -124, 24, 69, -124, 40, -125, -111, 73, 22, 16, 97, 70, 16, 97, 54, 16, 97, -122, 16, -95, -120,
        -104, -119, 104, -108, -119, 56, -111, 105, 8, 20, 97, 10, 22, -119, -122, -112, 65, 8, 24, 105, 8, 24,
        97, 10, 24, -118, -120, -80, -125, 18, 97, -124, 40, 90, 37, 26, 66, 5, 26, 78, 36, 90, 66, 5, 26, 66,
        4, -38, 66, 6, 24, 66, -122, 34, 98, 37, -94, 82, 36, -30, 69, -124, 24, 81, -124, 40, 78, 36, 90, 65,
        4, 32, 81, -92, 32, 82, 36, 32, 82, 40, 54, -46, 16, 73, 70, -112, -127, 102, -112, -127, 104, -112,
        -127, 104, -96, -37, 72, 65, 37, -102, 66, 5, -102, 66, 5, -104, 66, -123, -94, 110, 38, 98, 98, 37,
        -94, 81, -92, 32, 81, -124, 40, 90, 38, 26, 65, 4, 32, 97, -92, 32, 97, -124, 40, 98, 42, 34, -62, 12,
        73, -122, 16, -95, 104, -108, 105, 8, 20, 105, 56, -111, 105, 8, 20, 105, 8, 19, 105, 8, 24, 97, 10, 24,
        -119, -120, -106, -119, 72, -109, -119, 22, 16, 97, 70, 16, -95, 56, -111, 104, 0
    };
    sounds[0] = new Sound(data, 1);
    data = new byte[8072];
    InputStream shot = "".getClass().getResourceAsStream("/shot.wav");
    shot.read(data);
    shot.close();
    sounds[1] = new Sound(data, 5);
  }

  private static final int KEY_PAD_UP = -1;
  private static final int KEY_PAD_DOWN = -2;
  private static final int KEY_PAD_LEFT = -3;
  private static final int KEY_PAD_RIGHT = -4;
  private static final int KEY_PAD_SELECT = -5;
  protected static final int KEY_PAD_SOFT_KEY_1 = -6;
  private static final int KEY_PAD_SOFT_KEY_2 = -7;
  protected static final int KEY_PAD_DELETE = -8;
  protected static final int SOFT_KEY_1 = 1;
  protected static final int SOFT_KEY_2 = 2;
  protected static final int UP = 3;
  protected static final int DOWN = 4;
  protected static final int LEFT = 5;
  protected static final int RIGHT = 6;
  protected static final int FIRE = 7;

  static Sound currentSound;
  static Sound[] sounds;

  /**
   * The loop continues only while this thread is still gameThread, so stopThread (or a fresh
   * startThread) makes the old loop exit after its current pass. Exceptions thrown during a frame
   * are swallowed, so the loop keeps running.
   */
  public void run() {
    for (Thread currentThread = Thread.currentThread();
         currentThread == gameThread; ) {
      long currentTime = System.currentTimeMillis();

      try {
        Thread.sleep(1L);
        Thread.yield();
        // serviceRepaints blocks until paint, and so drawScene, has finished, which gives one
        // complete frame per pass.
        repaint();
        serviceRepaints();
      } catch (Exception e) { }

      lastFrameTime = currentTime;
    }
  }

  abstract void drawScene(Graphics g);

  public void paint(Graphics g) {
    drawScene(g);
  }

  /**
   * Replacing gameThread makes any earlier loop stop at its next check.
   */
  public synchronized void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  public synchronized void stopThread() {
    gameThread = null;
  }

  /**
   * Any playing sound is stopped first, so at most one is tracked in currentSound. An id other
   * than 0 or 1 only stops the current sound.
   */
  static void playSound(int id) {
    if (currentSound != null) {
      currentSound.stop();
      currentSound = null;
    }

    if (id == 0) {
      currentSound = sounds[0];
      currentSound.play(0);
    }

    if (id == 1) {
      currentSound = sounds[1];
      currentSound.play(1);
    }
  }

  /**
   * Reads four bytes as a big-endian int. Masking with 0xff stops sign extension, e.g. byte -1
   * becomes 255, so bytes 1, 2, 3, 255 give 0x010203FF.
   */
  static int readInt(byte[] b, int offset) {
    int prm0_ = b [offset++]&0xff;
    int prm1_ = b [offset++]&0xff;
    int prm2_ = b [offset++]&0xff;
    int prm3_ = b [offset++]&0xff;
    return  prm0_<<24 | prm1_<<16 | prm2_<<8 | prm3_;
  }

  static void stopSound(int id) {
    if (currentSound != null)
      currentSound.stop();
  }

  /**
   * Writes v big-endian, the inverse of readInt: 0x01020304 becomes 1, 2, 3, 4. It returns offset
   * + 4 so calls can be chained.
   */
  static int writeInt(byte[] b, int v, int offset) {
    b [offset++] = (byte)(v >> 24);
    b [offset++] = (byte)(v >> 16);
    b [offset++] = (byte)(v >> 8);
    b [offset++] = (byte)v;

    return offset;
  }

  /**
   * Stream layout: sheet width, height, frame width and frame height as shorts, then a palette
   * count and that many shorts, then one unsigned-byte palette index per pixel. Each frame is
   * copied out of the shared pixel array as 4444 ARGB.
   */
  static FrameSet readSheet(short id, DataInputStream in) throws Exception {
    FrameSet sheet = new FrameSet();
    // Ids above 0x400 also get mirrored frames.
    boolean flip = id > 0x400;
    sheet.width = in.readShort();
    sheet.height = in.readShort();
    int frameWidth = in.readShort();
    int frameHeight = in.readShort();
    short palettesize = in.readShort();
    palette = new short[palettesize];

    for (int i = 0; i < palette.length; i++) {
      palette[i] = in.readShort();
    }

    pixels = new short[sheet.width * sheet.height];

    for (int lpIndex = 0; lpIndex < pixels.length; lpIndex++) {
      pixels[lpIndex] = palette[in.readUnsignedByte()];
    }

    // Frames lie side by side along the width, and integer division drops any leftover columns.
    // For example, width 64 and frameWidth 16 give 4 frames, or 8 slots when flipped, with the
    // mirror of frame f at f + 4.
    int framesTotal = sheet.width / frameWidth;
    // Flipped sheets keep mirrored copies of the frames in the second half.
    sheet.frames = new Image[flip ? framesTotal << 1 : framesTotal];
    DirectGraphics dg;

    for (int f = 0; f < framesTotal; f++) {
      sheet.frames[f] = DirectUtils.createImage(frameWidth, frameHeight, 0xff00);
      dg = DirectUtils.getDirectGraphics(sheet.frames[f].getGraphics());
      // The offset f * frameWidth with scan length sheet.width picks frame f's column strip out of
      // the full sheet.
      dg.drawPixels(pixels, true, f * frameWidth, sheet.width, 0, 0, frameWidth,
                    frameHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    if (flip) {
      for (int f = 0; f < framesTotal; f++) {
        sheet.frames[f + framesTotal] = DirectUtils.createImage(frameWidth,
            frameHeight, 0xff00);
        dg = DirectUtils.getDirectGraphics(sheet.
                                           frames[f + framesTotal].getGraphics());
        dg.drawPixels(pixels, true, f * frameWidth, sheet.width, 0, 0, frameWidth,
                      frameHeight, DirectGraphics.FLIP_HORIZONTAL,
                      DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
    }

    return sheet;
  }

  /**
   * Arrow, select and soft keys map to the small game constants 1 to 7. Digits, '*' and '#' are
   * returned as their character codes, which cannot clash with those constants. Any other code
   * gives 0.
   */
  static int mapKey(int keyCode) {
    int mapkey = 0;
    switch (keyCode) {
      case KEY_PAD_LEFT:
        mapkey = LEFT;
        break;

      case KEY_PAD_RIGHT:
        mapkey = RIGHT;
        break;

      case KEY_PAD_UP:
        mapkey = UP;
        break;

      case KEY_PAD_DOWN:
        mapkey = DOWN;
        break;

      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
      case '*':
      case '#':
        return keyCode;

      // Both the delete key and the right soft key act as SOFT_KEY_2.
      case KEY_PAD_DELETE:
      case KEY_PAD_SOFT_KEY_2:
        mapkey = SOFT_KEY_2;
        break;

      case KEY_PAD_SOFT_KEY_1:
        mapkey = SOFT_KEY_1;
        break;

      case KEY_PAD_SELECT:
        mapkey = FIRE;
        break;
    }

    return mapkey;
  }

  public Thread gameThread;
  static int counter;

  /**
   * Linear search of sheetIds; the matching index is used in the parallel sheets array.
   */
  static FrameSet findSheet(short id) throws Exception {
    int j = 0;

    while (j < sheetIds.length && id != sheetIds[j])
      j++;

    return sheets[j];
  }
}
