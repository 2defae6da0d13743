package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone maker's DirectUtils: hands out DirectGraphics and makes filled mutable
 * images, on top of MIDP 2.0.
 */
public class DirectUtils {

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }

  /**
   * A mutable image of that size filled with the colour's RGB part (MIDP mutable images are
   * opaque).
   */
  public static Image createImage(int width, int height, int argb) {
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    // Alpha is dropped; the real method keeps transparency.
    g.setColor(argb & 0xffffff);
    g.fillRect(0, 0, width, height);
    return image;
  }
}
