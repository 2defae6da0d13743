/*
 * Drives HudPanel.update, fire and reload, plus GameScreen and GameCanvasBase helpers, against
 * shared static fields that setUp resets before each test. The panel takes its timing from
 * GameCanvasBase.lastFrameTime, so the tests advance that field by frameDelay through later()
 * before expecting another step. The end of a round shows as GameScreen.state going from 3 to 5
 * and as stats text written into statsMenu. The fire test borrows TargetRulesTest's setUp for the
 * score table, swarms and counters that hits use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The crosshair's rules (aim, fire, end of round), the records and the time format, and the keys.
 */
public class HudRulesTest {

  /**
   * Base frame time; levelEnd starts 1000 past it, so the round keeps running unless a test moves
   * it.
   */
  static final long NOW = 100000;
  HudPanel hud;

  @Before
  public void setUp() {
    hud = new HudPanel(TargetRulesTest.sheet(1, 9, 9), (short) 9, (short) 9);
    hud.speedX = 2;
    hud.vertStep = 3;
    // The code under test reads the panel, counters and level size from these statics, so every
    // test reassigns them instead of inheriting another test's values.
    GameScreen.hud = hud;
    GameScreen.counts = new int[16];
    GameScreen.levelWidth = 512;
    GameScreen.levelHeight = 208;
    GameScreen.topY = 96;
    GameScreen.sfxOn = false;
    GameScreen.gameMode = 0;
    GameScreen.state = 3;
    GameScreen.tapCount = 1;
    GameScreen.lastKey = 0;
    GameScreen.rightCount = GameScreen.leftCount = GameScreen.bossCount = GameScreen.farCount = 0;
    GameScreen.levelEnd = NOW + 1000;
    GameCanvasBase.lastFrameTime = NOW;
    HudPanel.flags = 0;
    HudPanel.rounds = HudPanel.maxRounds = 6;
    HudPanel.score = 0;
    HudPanel.scoreTable = new int[25];
    // Labels s0: to s20: let the round-end check find a counter's line: counter 15's label lands
    // in item 19.
    GameScreen.statLabels = new String[21];
    for (int i = 0; i < 21; i++) {
      GameScreen.statLabels[i] = "s" + i + ":";
    }
    GameScreen.statsMenu = new ItemList(2, 20, "", 25, null, 0, 0, 0, 0);
  }

  @Test
  public void aimStepsScaleOnTheTappedAxisAndStayInsideTheLevel() {
    // lastKey 1 with three taps scales only the x step: x goes from 100 to 106 (speedX 2 × 3),
    // while y moves one plain vertStep of 3.
    hud.x = 100;
    hud.y = 100;
    GameScreen.lastKey = 1;
    GameScreen.tapCount = 3;
    HudPanel.setFlag(2 | 8, 0);
    hud.update();
    assertEquals(106, hud.x);
    assertEquals(103, hud.y);
    // A second update without advancing the frame time moves nothing.
    hud.update();
    assertEquals(106, hud.x);
    // With lastKey 0 the taps scale y instead: x +2, y +9 (3 × 3).
    GameScreen.lastKey = 0;
    later();
    assertEquals(108, hud.x);
    assertEquals(112, hud.y);
    // Flags 1 and 4 move toward smaller x and y; the steps of 2 and 9 from 1 are clamped at 0.
    hud.x = 1;
    hud.y = 1;
    HudPanel.setFlag(1 | 4, 2 | 8);
    later();
    assertEquals(0, hud.x);
    assertEquals(0, hud.y);
    // Moving the other way, x stays at 511 and y 206 + 9 stops at 207, one below levelWidth 512
    // and levelHeight 208.
    hud.x = 511;
    hud.y = 206;
    HudPanel.setFlag(2 | 8, 1 | 4);
    later();
    assertEquals(511, hud.x);
    assertEquals(207, hud.y);
  }

  @Test
  public void roundEndsOnlyPastTheEndTimeOrWithNoHealthLeft() {
    // At exactly levelEnd the round goes on; it ends only once the frame time is past it.
    GameScreen.levelEnd = NOW;
    hud.update();
    assertEquals(3, GameScreen.state);
    GameScreen.levelEnd = NOW - 1;
    // counts[12] rises with every fire and counts[15] with every hit, so 8 and 6 give counter 15's
    // line as 6 × 100 / 8 = 75%.
    GameScreen.counts[12] = 8;
    GameScreen.counts[15] = 6;
    later();
    assertEquals(5, GameScreen.state);
    assertEquals("s15:75%", GameScreen.statsMenu.items[19]);
    GameScreen.state = 3;
    // In game mode 1 a passed end time does not end the round while health is left, and levelEnd
    // is not changed.
    GameScreen.gameMode = 1;
    HudPanel.health = 1;
    later();
    assertEquals(3, GameScreen.state);
    assertEquals(NOW - 1, GameScreen.levelEnd);
  }

  /**
   * Moves the shared frame time on by one frameDelay, so the next update takes a step.
   */
  void later() {
    GameCanvasBase.lastFrameTime += hud.frameDelay;
    hud.update();
  }

  Monster at(Monster m, int x, int y) {
    m.x = x;
    m.y = y;
    m.state = 1;
    return m;
  }

  @Test
  public void fireUsesARoundAndStopsAtTheFirstTargetHit() throws Exception {
    // Its setUp installs the score table, the swarms and a fresh counts array used by the hit
    // code; it also replaces GameScreen.hud, while this test keeps firing through its own hud.
    TargetRulesTest rules = new TargetRulesTest();
    rules.setUp();
    GameScreen.sfxOn = false;
    hud.x = 105;
    hud.y = 55;
    // Both monsters cover the crosshair at 105,55, yet only walker in the right list is hit and
    // runner keeps state 1: the search stops at the first hit.
    Monster walker = at(TargetRulesTest.monster(TargetRulesTest.box(0, 0, 15, 15)), 100, 50);
    Monster runner = at(TargetRulesTest.monster(TargetRulesTest.box(0, 0, 15, 15)), 100, 50);
    GameScreen.rightMonsters = new Monster[] {walker};
    GameScreen.leftMonsters = new Monster[] {runner};
    GameScreen.rightCount = GameScreen.leftCount = 1;
    hud.fire();
    assertEquals(5, HudPanel.rounds);
    assertEquals(4, walker.state);
    assertEquals(1, runner.state);
    assertEquals(1, GameScreen.counts[15]);
    GameScreen.rightCount = GameScreen.leftCount = 0;
    Monster flier = at(TargetRulesTest.monster(TargetRulesTest.box(0, 0, 15, 15), TargetRulesTest.box(0, -12, 15, 11)),
        100, 96);
    GameScreen.farMonsters = new Monster[] {flier};
    GameScreen.farCount = 1;
    // At y 100, not above topY 96, the far flier is missed although its body box 96..111 holds the
    // point; at y 95, with the flier at 90, it is hit.
    hud.y = 100;
    hud.fire();
    assertEquals(1, flier.state);
    assertEquals(1, GameScreen.counts[15]);
    hud.y = 95;
    flier.y = 90;
    hud.fire();
    assertEquals(4, flier.state);
    assertEquals(2, GameScreen.counts[15]);
    // With no rounds left fire hits nothing, yet counts[12] still rises, to 4 for the four calls.
    HudPanel.rounds = 0;
    flier.state = 1;
    hud.fire();
    assertEquals(1, flier.state);
    assertEquals(4, GameScreen.counts[12]);
    assertEquals(2, GameScreen.counts[15]);
    // reload refills to maxRounds, 6 here.
    hud.reload();
    assertEquals(6, HudPanel.rounds);
  }

  @Test
  public void aHigherScoreTakesItsPlaceAndATieStaysBehind() {
    GameScreen.recordNames = new String[] {"a", "b", "c", "d"};
    GameScreen.recordScores = new int[] {90, 70, 50, 30};
    // 60 goes in above 50, shifting the rest down and dropping the last score, 30.
    GameScreen.insertScore("x", 60);
    assertArrayEquals(new int[] {90, 70, 60, 50}, GameScreen.recordScores);
    assertArrayEquals(new String[] {"a", "b", "x", "c"}, GameScreen.recordNames);
    // An equal 70 goes below the existing 70, and 10 is lower than every kept score, so nothing
    // changes.
    GameScreen.insertScore("y", 70);
    assertArrayEquals(new String[] {"a", "b", "y", "x"}, GameScreen.recordNames);
    GameScreen.insertScore("z", 10);
    assertArrayEquals(new int[] {90, 70, 70, 60}, GameScreen.recordScores);
  }

  @Test
  public void timeIsMinutesAndSecondsThenHoursPastAnHour() {
    // Milliseconds are truncated to whole seconds, so 999 is 00:00 and 125000 is 2 min 5 s; from
    // an hour on, unpadded hours come first: 3725000 is 1:02:05.
    assertEquals("00:00", GameScreen.formatTime(999));
    assertEquals("02:05", GameScreen.formatTime(125000));
    assertEquals("59:59", GameScreen.formatTime(3599000));
    assertEquals("1:02:05", GameScreen.formatTime(3725000));
  }

  @Test
  public void phoneKeysMapToTheGamesKeys() {
    // Codes -1 to -5 map to 3..7, -6 to 1, and -7 and -8 to 2; digits, * and # pass through, and
    // any other code gives 0.
    int[] phone = {-1, -2, -3, -4, -5, -6, -7, -8, '0', '9', '*', '#', 'a', -9};
    int[] game = {3, 4, 5, 6, 7, 1, 2, 2, '0', '9', '*', '#', 0, 0};
    for (int i = 0; i < phone.length; i++) {
      assertEquals(game[i], GameCanvasBase.mapKey(phone[i]));
    }
  }
}
