/*
 * Sets up monsters and a boss with hand-made hit areas and frame tables, calls their hit methods
 * (onShot, onStomp, onBomb, onHit) and per-frame updates (updateWalker, updateRunner, tick), and
 * checks state, score, health and GameScreen.counts. Score and damage are read from
 * HudPanel.scoreTable, filled here so each expected value comes from a known slot, scaled by
 * stage. setUp resets every static field the code reads, because monsters, HudPanel and GameScreen
 * share them. The sheet, box, monster and boss helpers are also used by the other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The hit and state rules of the four kinds of target, and how the stage changes them.
 */
public class TargetRulesTest {

  static final long NOW = 100000;
  /**
   * Slot i holds 8 × (i + 1): table[4] is 40 and table[12] is 104.
   */
  int[] table = new int[25];

  /**
   * The images stay null; only the frame count and the strip width, frames × width, are set.
   */
  static FrameSet sheet(int frames, int width, int height) {
    FrameSet sheet = new FrameSet();
    sheet.frames = new Image[frames];
    sheet.width = frames * width;
    sheet.height = height;
    return sheet;
  }

  static Hitbox box(int x, int y, int w, int h) {
    return new Hitbox((short) x, (short) y, (short) w, (short) h);
  }

  /**
   * Gives every target six frame sequences, a two-frame effect sprite, and a reload base and
   * range.
   */
  static Monster target(Monster m, Hitbox... areas) {
    m.hitAreas = areas;
    m.hitAreaCount = (byte) areas.length;
    m.frames = new int[][] {{0, 1}, {1}, {0}, {1}, {0}, {1}};
    m.effectFrames = new int[][] {{0, 1}, {1}};
    m.effect = new AnimatedSprite(sheet(2, 8, 8), 8, 8);
    m.reloadBase = 450;
    m.reloadRange = 100;
    return m;
  }

  static Monster monster(Hitbox... areas) {
    return target(new Monster(sheet(2, 16, 16), (short) 16, (short) 16), areas);
  }

  @Before
  public void setUp() {
    for (int i = 0; i < 25; i++) {
      table[i] = 8 * (i + 1);
    }
    HudPanel.scoreTable = table;
    HudPanel.score = 0;
    HudPanel.health = 1000;
    GameScreen.counts = new int[16];
    GameScreen.gameMode = 0;
    GameScreen.stage = 0;
    GameScreen.bgScroll = GameScreen.sideScroll = GameScreen.scrollX = 0;
    GameScreen.levelWidth = 512;
    GameScreen.baseStartY = 176;
    GameScreen.topY = 96;
    GameCanvasBase.lastFrameTime = NOW;
    GameScreen.enemySwarm = new Swarm();
    GameScreen.shotSwarm = new Swarm();
    GameScreen.pickupSwarm = new Swarm();
    GameScreen.itemSwarm = new Swarm();
    GameScreen.bombSwarm = new Swarm();
    GameScreen.hud = new HudPanel(sheet(1, 9, 9), (short) 9, (short) 9);
    HudPanel.leftSprite = HudPanel.rightSprite = new AnimatedSprite(sheet(1, 5, 20), 5, 20);
    HudPanel.leftUntil = HudPanel.rightUntil = 0;
  }

  @Test
  public void walkerTakesAHitThenAFinishingHitHalvedFromStageFive() {
    // The 15-square box at 100,50 spans x 100..115, so x 120 misses.
    Monster walker = monster(box(0, 0, 15, 15));
    walker.x = 100;
    walker.y = 50;
    assertFalse(walker.onShot(120, 55));
    // The first hit scores table[4] (40) and moves the walker to state 4; a second hit scores
    // table[5], ends it in state 6 and starts enemySwarm.
    assertTrue(walker.onShot(105, 55));
    assertEquals(table[4], HudPanel.score);
    assertEquals(4, walker.state);
    assertEquals(1, GameScreen.counts[2]);
    assertTrue(walker.onShot(105, 55));
    assertEquals(table[4] + table[5], HudPanel.score);
    assertEquals(6, walker.state);
    assertEquals(1, GameScreen.counts[6]);
    assertTrue(GameScreen.enemySwarm.animating);
    // In state 0 the walker is not hit.
    walker.state = 0;
    assertFalse(walker.onShot(105, 55));
    walker.state = 1;
    // From stage 5 the first-hit score is halved: 40 >> 1 adds 20.
    GameScreen.stage = 5;
    walker.onShot(105, 55);
    assertEquals(table[4] + table[5] + (table[4] >> 1), HudPanel.score);
  }

  @Test
  public void runnerIsHitOnItsBodyAndFinishedOnItsSecondArea() {
    Monster runner = monster(box(2, 0, 11, 15), box(0, 20, 15, 5));
    // onStomp subtracts bgScroll from x: 135 - 30 = 105 falls in the body area, x 102..113 and y
    // 50..65.
    GameScreen.bgScroll = 30;
    runner.x = 100;
    runner.y = 50;
    // Before the body is hit, the second area at y 70..75 does not count.
    assertFalse(runner.onStomp(135, 72));
    assertTrue(runner.onStomp(135, 55));
    assertEquals(table[10], HudPanel.score);
    assertEquals(4, runner.state);
    assertEquals(1, GameScreen.counts[4]);
    // In state 4 the body no longer counts, and the second area finishes the runner: table[11],
    // state 0, and itemSwarm starts.
    assertFalse(runner.onStomp(135, 55));
    assertTrue(runner.onStomp(135, 72));
    assertEquals(table[10] + table[11], HudPanel.score);
    assertEquals(0, runner.state);
    assertEquals(1, GameScreen.counts[8]);
    assertTrue(GameScreen.itemSwarm.animating);
  }

  @Test
  public void flierScoresByStageAndItsBalloonIsTestedFirst() throws Exception {
    Monster flier = monster(box(0, 0, 15, 15), box(0, -12, 15, 11));
    // onBomb subtracts sideScroll from x: 125 - 20 = 105.
    GameScreen.sideScroll = 20;
    flier.x = 100;
    flier.y = 50;
    // A body hit scores by stage: 208 at stage 0, 104 at stages 1 to 3, 52 at stage 4 and nothing
    // at stage 5.
    int[] expected = {table[12] << 1, table[12], table[12], table[12], table[12] >> 1, 0};
    for (int stage = 0; stage <= 5; stage++) {
      GameScreen.stage = stage;
      flier.state = 1;
      int before = HudPanel.score;
      assertTrue(flier.onBomb(125, 55));
      assertEquals(4, flier.state);
      assertEquals(expected[stage], HudPanel.score - before);
    }
    assertEquals(6, GameScreen.counts[3]);
    GameScreen.stage = 0;
    int before = HudPanel.score;
    // A second body hit in state 4 scores table[13], ends the flier in state 6 and starts
    // shotSwarm.
    assertTrue(flier.onBomb(125, 55));
    assertEquals(6, flier.state);
    assertEquals(table[13], HudPanel.score - before);
    assertEquals(1, GameScreen.counts[7]);
    assertTrue(GameScreen.shotSwarm.animating);
    flier.state = 1;
    before = HudPanel.score;
    // y 40 falls in the second area, 38..49 above the body: it scores table[14] at stage 0 and
    // nothing at stage 3, and the state stays 1.
    assertTrue(flier.onBomb(125, 40));
    assertEquals(table[14], HudPanel.score - before);
    assertEquals(1, flier.state);
    assertEquals(1, GameScreen.counts[10]);
    GameScreen.stage = 3;
    before = HudPanel.score;
    flier.onBomb(125, 40);
    assertEquals(before, HudPanel.score);
    // With only one area, onBomb does not hit even the body.
    Monster oneArea = monster(box(0, 0, 15, 15));
    oneArea.x = 100;
    oneArea.y = 50;
    assertFalse(oneArea.onBomb(125, 55));
  }

  @Test
  public void flippingMirrorsTheHitAreasAndTheEffect() {
    // Each flip mirrors within the 16-pixel width. An area's x becomes 16 - 8 - x, so 4 stays 4
    // and 1 becomes 7; offsetX becomes 16 - effectWidth - offsetX, going from 2 to 8 and back.
    Monster runner = monster(box(4, 0, 8, 15));
    runner.effectWidth = 6;
    runner.offsetX = 2;
    runner.setFlipped(true);
    assertEquals(4, runner.hitAreas[0].x);
    runner.hitAreas[0].x = 1;
    runner.setFlipped(false);
    assertEquals(7, runner.hitAreas[0].x);
    assertEquals(2, runner.offsetX);
    // frameBase is 0 when unflipped and 6 when flipped, and copy keeps it.
    assertEquals(0, runner.frameBase);
    runner.setFlipped(true);
    assertEquals(6, runner.frameBase);
    assertEquals(16 - 6 - 2, runner.offsetX);
    Monster copy = runner.copy();
    assertEquals(6, copy.frameBase);
    assertEquals(8192, copy.sprite.layer);
    assertEquals(8192, copy.effect.layer);
  }

  /** A target ready to shoot at NOW, in view or not, in survival with 1000 health. */
  Monster armed(int x, int y, int stage, boolean onScreen) {
    Monster m = monster(box(0, 0, 15, 15));
    m.x = x;
    m.y = y;
    // State 2 with stateUntil still ahead, and gameMode 1, where attacks take health.
    m.state = 2;
    m.stateUntil = NOW + 1000;
    m.onScreen = onScreen;
    GameScreen.stage = stage;
    GameScreen.gameMode = 1;
    HudPanel.health = 1000;
    return m;
  }

  /** A risen walker's shot; returns the health it cost. */
  int walkerAttack(int stage, boolean onScreen) {
    Monster walker = armed(10, 150, stage, onScreen);
    walker.updateWalker();
    assertEquals(3, walker.state);
    return 1000 - HudPanel.health;
  }

  @Test
  public void walkerAttackCostsByStageAndOffScreenOnlyFromStageTwo() {
    // table[2] is 24: the walker's shot costs 12 at stage 0, 16 (24 × 2 / 3) at stage 1, 24 at
    // stage 3 and 36 at stage 4.
    assertEquals(table[2] >> 1, walkerAttack(0, true));
    assertEquals((table[2] << 1) / 3, walkerAttack(1, true));
    assertEquals(table[2], walkerAttack(3, true));
    assertEquals((table[2] * 3) >> 1, walkerAttack(4, true));
    // Off screen the walker's shot costs nothing at stage 1 and leaves leftUntil at 0; with hud.x
    // at 100, from stage 2 it costs table[3] and sets leftUntil 300 ms ahead.
    assertEquals(0, walkerAttack(1, false));
    assertEquals(0, HudPanel.leftUntil);
    GameScreen.hud.x = 100;
    assertEquals(table[3], walkerAttack(2, false));
    assertEquals(NOW + 300, HudPanel.leftUntil);
  }

  int runnerAttack(int stage, boolean onScreen) {
    Monster runner = armed(300, 140, stage, onScreen);
    runner.updateRunner();
    assertEquals(3, runner.state);
    return 1000 - HudPanel.health;
  }

  @Test
  public void runnerAttackCostsByStageAndHitsFromOffScreen() {
    // table[8] is 72: the runner's attack costs 36 at stage 1, 72 at stage 2 and 180 (72 × 5 >> 1)
    // at stage 5; off screen it costs table[9] even at stage 0 and sets rightUntil 300 ms ahead.
    assertEquals(table[8] >> 1, runnerAttack(1, true));
    assertEquals(table[8], runnerAttack(2, true));
    assertEquals((table[8] * 5) >> 1, runnerAttack(5, true));
    GameScreen.hud.x = 100;
    assertEquals(table[9], runnerAttack(0, false));
    assertEquals(NOW + 300, HudPanel.rightUntil);
  }

  @Test
  public void attacksChargeTheScoreInTimeAttackDownToZero() {
    // In game mode 0 the first argument comes off the score, stopping at 0, and health is
    // untouched; counts[13] counts both calls and counts[14] reaches 8.
    HudPanel.score = 5;
    assertTrue(HudPanel.takeHit(8, 0));
    assertEquals(0, HudPanel.score);
    assertFalse(HudPanel.takeHit(0, 8));
    assertEquals(1000, HudPanel.health);
    assertEquals(2, GameScreen.counts[13]);
    assertEquals(8, GameScreen.counts[14]);
    // In mode 1 the second argument comes off health.
    GameScreen.gameMode = 1;
    assertTrue(HudPanel.takeHit(0, 8));
    assertEquals(992, HudPanel.health);
  }

  static Boss boss() {
    // The test names call areas 0-2 bullet parts and areas 3-5 tanks; area 6 is the 96 by 24 body
    // and area 7 a strip at y 40..50 below it.
    Boss boss = new Boss(sheet(1, 96, 24), (short) 96, (short) 24);
    target(boss, box(16, 8, 7, 7), box(44, 8, 7, 7), box(72, 8, 7, 7), box(8, 24, 15, 11), box(40, 24, 15, 11),
        box(72, 24, 15, 11), box(0, 0, 95, 23), box(0, 40, 95, 10));
    boss.tanks = new AnimatedSprite[3];
    boss.bullets = new AnimatedSprite[3];
    for (int i = 0; i < 3; i++) {
      boss.tanks[i] = new AnimatedSprite(sheet(3, 16, 12), 16, 12);
      boss.bullets[i] = new AnimatedSprite(sheet(2, 8, 8), 8, 8);
    }
    boss.tankWidth = 16;
    boss.tankHeight = 12;
    boss.shotWidth = boss.shotHeight = 8;
    boss.tankOffsets = new int[] {8, 24, 40, 24, 72, 24};
    boss.shotOffsets = new int[] {16, 8, 44, 8, 72, 8};
    boss.frameSets = new int[][] {{0}, {1, 0}, {2}};
    boss.deadFrames = new int[][] {{0, 1}, {1}};
    boss.speed = 4;
    boss.state = 1;
    return boss;
  }

  @Test
  public void bossBulletPartsScoreOnceAndAllThreeStopIt() {
    Boss boss = boss();
    boss.speedX = 4;
    // 20,10 falls in area 0: it scores table[19] (160) and moves the boss to state 2.
    assertTrue(boss.onHit(20, 10));
    assertEquals(table[19], HudPanel.score);
    assertEquals(2, boss.state);
    // Hitting the same part again scores nothing.
    assertTrue(boss.onHit(20, 10));
    assertEquals(table[19], HudPanel.score);
    // From stage 5 a part scores half; once all three parts are hit the boss reaches state 5 with
    // speedX 0, and in state 3 it is not hit.
    GameScreen.stage = 5;
    boss.onHit(48, 10);
    assertEquals(table[19] + table[19] / 2, HudPanel.score);
    boss.onHit(76, 10);
    assertEquals(5, boss.state);
    assertEquals(0, boss.speedX);
    boss.state = 3;
    assertFalse(boss.onHit(76, 10));
  }

  @Test
  public void bossTanksTakeTwoHitsAndDropSomething() {
    Boss boss = boss();
    GameScreen.bgScroll = 10;
    // 55 - bgScroll 10 = 45 lies in area 4 (x 40..55, y 24..35), the tank whose itemState is set
    // to 1.
    boss.itemState[1] = 1;
    assertTrue(boss.onHit(10 + 45, 30));
    assertEquals(5, boss.itemState[1]);
    assertEquals(table[20], HudPanel.score);
    assertEquals(1, GameScreen.counts[5]);
    // After the first hit (itemState 5, table[20]) a second hit clears itemState, scores
    // table[21], hides the tank and starts pickupSwarm; a third hit returns true but scores
    // nothing.
    assertTrue(boss.onHit(10 + 45, 30));
    assertEquals(0, boss.itemState[1]);
    assertEquals(table[20] + table[21], HudPanel.score);
    assertEquals(1, GameScreen.counts[9]);
    assertFalse(boss.tanks[1].isVisible());
    assertTrue(GameScreen.pickupSwarm.animating);
    assertTrue(boss.onHit(10 + 45, 30));
    assertEquals(table[20] + table[21], HudPanel.score);
  }

  @Test
  public void bossFallsAfterThreeBodyHitsOrSevenMissesDoubledFromStageFour() {
    for (int stage : new int[] {0, 4}) {
      GameScreen.stage = stage;
      // factor doubles the hits needed from stage 4: 3 or 6 on the body at 2,2, and 7 or 14 on the
      // strip at 2,45.
      int factor = stage >= 4 ? 2 : 1;
      Boss boss = boss();
      for (int i = 1; i < 3 * factor; i++) {
        boss.onHit(2, 2);
      }
      assertEquals(1, boss.state);
      boss.onHit(2, 2);
      assertEquals(6, boss.state);
      boss = boss();
      for (int i = 1; i < 7 * factor; i++) {
        boss.onHit(2, 45);
      }
      assertEquals(1, boss.state);
      boss.onHit(2, 45);
      assertEquals(6, boss.state);
    }
    // Four falls, each scoring table[23] (192) with no stage scaling; the hits before a fall score
    // nothing.
    assertEquals(4, GameScreen.counts[11]);
    assertEquals(4 * table[23], HudPanel.score);
  }

  /** One tank ready to fire at NOW, in view or out of it; returns the health it cost. */
  int tankAttack(int stage, int bossX) {
    Boss boss = boss();
    boss.x = bossX;
    boss.speedX = 0;
    boss.itemState = new byte[] {1, 1, 1};
    // All three tanks are present, but only tank 0 is due, since its next action time of 0 has
    // passed.
    boss.nextActionTime = new long[] {0, Long.MAX_VALUE, Long.MAX_VALUE};
    GameScreen.stage = stage;
    GameScreen.gameMode = 1;
    HudPanel.health = 1000;
    boss.tick();
    // Firing moves tank 0 to itemState 3.
    assertEquals(3, boss.itemState[0]);
    return 1000 - HudPanel.health;
  }

  @Test
  public void bossTanksCostByStageAndHiddenOnesOnlyAfterStageZero() {
    // table[17] is 144: a tank shot costs 72 at stage 0, 144 at stage 3 and 288 (144 × 4 >> 1) at
    // stage 5; with the boss at x 400 it costs nothing at stage 0 and table[18] at stage 1.
    assertEquals(table[17] >> 1, tankAttack(0, 20));
    assertEquals(table[17], tankAttack(3, 20));
    assertEquals((table[17] * 4) >> 1, tankAttack(5, 20));
    assertEquals(0, tankAttack(0, 400));
    assertEquals(table[18], tankAttack(1, 400));
  }

  @Test
  public void bossStartsAtTheTopLayersRightEdgeAndStepsOncePerDelay() {
    Boss boss = boss();
    boss.state = 0;
    // From state 0 a tick moves the boss to x topWidth (384), copies speed 4 into speedX, clears
    // spent[0] and sets itemState[2] to 1.
    boss.spent[0] = 1;
    GameScreen.topWidth = 384;
    boss.tick();
    assertEquals(1, boss.state);
    assertEquals(384, boss.x);
    assertEquals(4, boss.speedX);
    assertEquals(0, boss.spent[0]);
    assertEquals(1, boss.itemState[2]);
    GameScreen.needsRedraw = false;
    // A tick at the same frame time leaves x unchanged; once frameDelay has passed, the boss steps
    // left by speedX, from 384 to 380.
    boss.tick();
    assertEquals(384, boss.x);
    GameCanvasBase.lastFrameTime = NOW + boss.frameDelay;
    boss.tick();
    assertEquals(380, boss.x);
  }
}
