/*
 * Builds AnimatedSprites on sheets from TargetRulesTest.sheet and checks sprite overlap,
 * Hitbox.contains and Game.overlaps, sweeps against a TileMap, and a Swarm loaded from bytes the
 * test writes. A sprite collides with its frame-sized box until setOffset replaces it with
 * another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Collision between sprites and against a tile map, the box rules under them, and the swarms.
 */
public class SpriteTest {

  static AnimatedSprite sprite(int x, int y, int w, int h) {
    AnimatedSprite sprite = new AnimatedSprite(TargetRulesTest.sheet(2, w, h), w, h);
    sprite.setPosition(x, y);
    return sprite;
  }

  @Test
  public void spritesCollideWhenTheirBoxesOverlapButNotWhenTheyTouch() {
    AnimatedSprite a = sprite(0, 0, 10, 10);
    // Boxes 0..10 and 5..15 overlap; at x 10 the second box only touches the first one's right
    // edge, which is no collision, and a hidden sprite does not collide.
    assertTrue(a.collidesWith(sprite(5, 5, 10, 10), false));
    assertFalse(a.collidesWith(sprite(10, 0, 10, 10), false));
    AnimatedSprite hidden = sprite(5, 5, 10, 10);
    hidden.setVisible(false);
    assertFalse(a.collidesWith(hidden, false));
    AnimatedSprite offset = sprite(5, 5, 10, 10);
    // setOffset moves the box to 6,0 at size 4, so x 11..15 misses 0..10; -2 gives 3..7, which
    // overlaps.
    offset.setOffset(6, 0, 4, 4);
    assertFalse(a.collidesWith(offset, false));
    offset.setOffset(-2, 0, 4, 4);
    assertTrue(a.collidesWith(offset, false));
  }

  @Test
  public void boxRulesHitboxEdgesInsideOverlapEdgesOutside() {
    Hitbox box = TargetRulesTest.box(10, 10, 5, 5);
    // contains counts both edges, x and x + w, so 10..15 is inside; overlaps does not count them,
    // so rectangles that meet at y 10 do not overlap.
    assertTrue(box.contains(10, 15));
    assertTrue(box.contains(15, 10));
    assertFalse(box.contains(16, 12));
    assertFalse(box.contains(12, 9));
    assertTrue(Game.overlaps(0, 0, 10, 10, 9, 9, 20, 20));
    assertFalse(Game.overlaps(0, 0, 10, 10, 0, 10, 10, 20));
  }

  @Test
  public void sweepFindsTheBottomRightTileUnderTheBox() {
    TileMap map = new TileMap(4, 3, TargetRulesTest.sheet(3, 16, 16), 16, 16);
    // setTile takes column, row and tile; with 16-pixel tiles the map is 64 by 48.
    map.setTile(1, 0, 1);
    map.setTile(2, 1, 3);
    // The 20 by 20 box at 20,10 covers columns 1-2 and rows 0-1; both set tiles lie under it, and
    // the bottom-right one, 2,1, is reported.
    AnimatedSprite box = sprite(20, 10, 20, 20);
    assertTrue(box.sweepAgainst(map, false));
    assertEquals(2, box.getHitCol());
    assertEquals(1, box.getHitRow());
    box.setPosition(20, 0);
    // A 10 by 10 box at 20,0 covers only tile 1,0.
    box.setOffset(0, 0, 10, 10);
    assertTrue(box.sweepAgainst(map, false));
    assertEquals(1, box.getHitCol());
    assertEquals(0, box.getHitRow());
    // At 0,30 the box covers column 0 and rows 1-2, which are all empty.
    box.setPosition(0, 30);
    assertFalse(box.sweepAgainst(map, false));
    map.setTile(3, 2, 2);
    box.setPosition(60, 40);
    assertTrue(box.sweepAgainst(map, false));
    assertEquals(3, box.getHitCol());
    assertEquals(2, box.getHitRow());
    // At x 64 the box lies past the map's right edge.
    box.setPosition(64, 0);
    assertFalse(box.sweepAgainst(map, false));
    // Positions are taken relative to the map: 52,26 minus 32,16 is 20,10, so tile 1,0.
    map.setPosition(32, 16);
    box.setPosition(52, 26);
    assertTrue(box.sweepAgainst(map, false));
    assertEquals(1, box.getHitCol());
    assertEquals(0, box.getHitRow());
  }

  @Test
  public void swarmLoadsPlacesAroundThePointMovesByDeltasAndHidesAfterItsLastFrame() throws Exception {
    GameCanvasBase.sheetIds = new short[] {40};
    GameCanvasBase.sheets = new FrameSet[] {TargetRulesTest.sheet(3, 8, 8)};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The asserts fit reading this as three steps for two sprites on sheet 40, followed by a dx,dy
    // byte pair for each sprite in each step.
    out.writeByte(3);
    out.writeByte(2);
    out.writeShort(40);
    out.writeShort(40);
    out.write(new byte[] {-4, 0, 4, -2, 1, 1, -1, 1, 2, 2, -2, 2});
    Swarm swarm = new Swarm();
    swarm.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(8, swarm.sprites[0].getWidth2());
    // After one update sprite 0 is at 100 - 4 (half its 8-pixel width) - 4 (first dx) + 10; the
    // update argument is added to x without accumulating.
    swarm.place(100, 50);
    assertTrue(swarm.animating);
    assertTrue(swarm.sprites[1].isVisible());
    swarm.update(10);
    assertEquals(100 - 4 - 4 + 10, swarm.sprites[0].getX());
    assertEquals(50 - 2 - 4, swarm.sprites[1].getY());
    // Each update applies the next step's deltas: 92 + 1 = 93.
    swarm.update(10);
    assertEquals(93 + 10, swarm.sprites[0].getX());
    assertEquals(100 + 4 - 4 - 1 + 10, swarm.sprites[1].getX());
    assertEquals(2, swarm.sprites[0].frameIndex);
    // After the third step the swarm stops animating and hides its sprites, and a further update
    // moves nothing.
    swarm.update(10);
    assertEquals(95 + 10, swarm.sprites[0].getX());
    assertFalse(swarm.animating);
    assertFalse(swarm.sprites[0].isVisible());
    swarm.update(10);
    assertEquals(105, swarm.sprites[0].getX());
  }
}
