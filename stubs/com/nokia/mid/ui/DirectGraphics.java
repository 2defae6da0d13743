/*
 * Draws through MIDP's drawRegion and drawRGB; unlike Nokia's class, it applies only the
 * horizontal flip bit of a manipulation, and drawPixels accepts only the 4444 ARGB format.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone maker's DirectGraphics: draws mirrored images and 4444 ARGB pixels
 * through MIDP 2.0's drawRegion and drawRGB.
 */
public class DirectGraphics {

  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
    if (anchor == 0) {
      anchor = Graphics.TOP | Graphics.LEFT;
    }
    int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }

  /**
   * Each short holds 4 bits each of alpha, red, green and blue; only TYPE_USHORT_4444_ARGB is
   * drawn.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
      int width, int height, int manipulation, int format) {
    if (format != TYPE_USHORT_4444_ARGB) {
      throw new IllegalArgumentException("format " + format);
    }
    boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = pixels[offset + row * scanlength + col] & 0xffff;
        int a = (p >> 12) & 0xf, r = (p >> 8) & 0xf, gr = (p >> 4) & 0xf, b = p & 0xf;
        int c = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
        argb[row * width + (mirror ? width - 1 - col : col)] = transparency ? c : c | 0xff000000;
      }
    }
    g.drawRGB(argb, 0, width, x, y, width, height, transparency);
  }
}
