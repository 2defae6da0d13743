/**
 * Axis-aligned rectangle stored as shorts whose contains test is inclusive on all four edges, so a
 * point at x + width still counts.
 */
public class Hitbox {
  
  short x, y, width, height;
  
  public Hitbox(short x, short y, short w, short h) {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }
  
  boolean contains(int px, int py) {
    return px >= x && px <= x + width && py >= y && py <= y + height;
  }
  
}
