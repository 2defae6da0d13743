/*
 * Drives the game as a player would, through Host: each test starts the MIDlet headless, presses
 * keys on the canvas, and reads or writes game fields by reflection to set up a case and check the
 * result. The field host holds the running game. Each test sets it, and end stops it afterwards.
 * Tests that need exact timing call playing(), which freezes the frame loop and clears all
 * targets; the test then draws frames itself with host.frame at clock values it picks, so a shot
 * or attack happens only when the test arranges it. As the tests read it, state 0 is the splash, 2
 * the menu, 3 play, 4 pause, 5 results and 6 name entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

/**
 * What a player does, each driven by keys through the game as MicroEmulator starts it.
 */
public class GameTest {

  /**
   * Arrow, select and soft keys use Host's negative key codes, while digit keys are passed as
   * chars such as '5', which widen to their character codes.
   */
  static final int SELECT = Host.SELECT, UP = Host.UP, DOWN = Host.DOWN, RIGHT = Host.RIGHT;
  static final int SOFT1 = Host.SOFT1, SOFT2 = Host.SOFT2;

  /**
   * Set by menu() or directly by a test, and replaced by restart(), so end always stops the latest
   * instance.
   */
  Host host;

  @After
  public void end() throws Exception {
    // A test that fails before Host.start returns leaves host null.
    if (host != null) {
      host.stop();
    }
  }

  /** Started, with the splash skipped by a key: the main menu. */
  Host menu() throws Exception {
    host = Host.start();
    // SOFT2 skips the splash instead of waiting for it to time out.
    host.press(SOFT2);
    assertEquals(2, state());
    return host;
  }

  int state() throws Exception {
    return host.num("GameScreen", "state");
  }

  Object menuPage(int page) throws Exception {
    // Pages as these tests use them: 0 is the main menu, 2 help, 3 high scores, 4 about.
    return ((Object[]) host.get("GameScreen", "menus"))[page];
  }

  Object monster(String group, int index) throws Exception {
    return ((Object[]) host.get("GameScreen", group))[index];
  }

  int table(int index) throws Exception {
    return ((int[]) host.get("HudPanel", "scoreTable"))[index];
  }

  int count(int index) throws Exception {
    return ((int[]) host.get("GameScreen", "counts"))[index];
  }

  /** A level running in the mode, its clock stopped and its targets out of play. */
  void playing(int level, int mode) throws Exception {
    menu();
    host.newGame(level, mode);
    // After freeze, nothing moves unless host.frame draws a frame, so the clock values the test
    // passes decide every timer.
    host.freeze();
    clearTargets();
  }

  /** Puts every target out of play until the clock passes far ahead. */
  void clearTargets() throws Exception {
    for (String group : new String[] {"rightMonsters", "leftMonsters", "bosses", "farMonsters"}) {
      for (Object m : (Object[]) host.get("GameScreen", group)) {
        // State 0 takes the target out of play, and a nextSpawn of Long.MAX_VALUE keeps it from
        // returning at any clock the test reaches.
        host.set(m, "state", 0);
        host.set(m, "nextSpawn", Long.MAX_VALUE);
      }
    }
  }

  /** A walker risen and ready to shoot on screen, at the next frame. */
  Object armedWalker() throws Exception {
    Object walker = monster("rightMonsters", 0);
    // State 2 with stateUntil five seconds ahead keeps the walker standing, and nextShot and
    // nextUpdate of 0 make its shot due on the very next frame.
    host.set(walker, "state", 2);
    host.set(walker, "stateUntil", host.now() + 5000);
    host.set(walker, "nextShot", 0L);
    host.set(walker, "nextUpdate", 0L);
    host.set(walker, "onScreen", true);
    return walker;
  }

  /** Puts a group's first target at (x, y), fires with the key, checks its new state; the score it gave. */
  int shoot(String group, int x, int y, int key, int state) throws Exception {
    Object target = monster(group, 0);
    // State 1 makes the target hittable. It is reset to 0 after the check so it can't take a later
    // shot meant for another group.
    host.set(target, "state", 1);
    host.set(target, "x", x);
    host.set(target, "y", y);
    int before = host.num("HudPanel", "score");
    host.press(key);
    assertEquals(state, host.num(target, "state"));
    host.set(target, "state", 0);
    return host.num("HudPanel", "score") - before;
  }

  @Test
  public void startShowsSplashThenMenu() throws Exception {
    host = Host.start();
    assertEquals(0, state());
    // attach already waited for loadProgress to reach 100, so the splash is checked with loading
    // done.
    assertEquals(100, host.num("GameScreen", "loadProgress"));
    host.waitFor("the splash gives way to the menu", () -> state() == 2);
    assertEquals(6, host.num(menuPage(0), "count"));
    assertEquals(0, host.num("GameScreen", "menuIndex"));
  }

  @Test
  public void optionsPageStoresTheOptionsAndTheMusicFollowsSound() throws Exception {
    menu();
    Object music = ((Object[]) host.get("GameCanvasBase", "sounds"))[0];
    assertTrue((Boolean) host.get(music, "playing"));
    host.press(DOWN, SELECT);
    assertEquals(1, host.num("GameScreen", "menuIndex"));
    host.press(SELECT, DOWN, SELECT, DOWN, SELECT, SOFT2);
    assertEquals(0, host.num("GameScreen", "menuIndex"));
    assertFalse((Boolean) host.get("GameScreen", "sfxOn"));
    assertFalse((Boolean) host.get("GameScreen", "musicOn"));
    assertFalse((Boolean) host.get("GameScreen", "vibrateOn"));
    assertFalse((Boolean) host.get(music, "playing"));
    host.press(SELECT, UP, UP, SELECT, SOFT2);
    assertTrue((Boolean) host.get("GameScreen", "sfxOn"));
    assertFalse((Boolean) host.get("GameScreen", "musicOn"));
    assertTrue((Boolean) host.get(music, "playing"));
  }

  @Test
  public void helpAndAboutPagesOpenAndScroll() throws Exception {
    menu();
    host.press(DOWN, DOWN, SELECT);
    assertEquals(2, host.num("GameScreen", "menuIndex"));
    Object help = menuPage(2);
    host.waitFor("the help page is drawn", () -> host.num(help, "visibleCount") > 0);
    assertTrue(host.num(help, "visibleCount") < host.num(help, "count"));
    host.press(DOWN, DOWN);
    assertEquals(2, host.num(help, "scrollOffset"));
    host.press(UP);
    assertEquals(1, host.num(help, "scrollOffset"));
    host.press(SOFT2, DOWN, DOWN, SELECT);
    assertEquals(4, host.num("GameScreen", "menuIndex"));
    host.press(SOFT2);
    assertEquals(0, host.num("GameScreen", "menuIndex"));
  }

  @Test
  public void highScoresListDefaultRecordsWithAPositiveScore() throws Exception {
    menu();
    host.press(DOWN, DOWN, DOWN, SELECT);
    assertEquals(3, host.num("GameScreen", "menuIndex"));
    String[] names = (String[]) host.get("GameScreen", "recordNames");
    int[] scores = (int[]) host.get("GameScreen", "recordScores");
    assertArrayEquals(new String[] {"Ace", "Bea", "Cid", "Dot"}, names);
    Object page = menuPage(3);
    String[] items = (String[]) host.get(page, "items");
    int listed = 0;
    for (int i = 0; i < 4; i++) {
      assertTrue(i == 0 || scores[i] <= scores[i - 1]);
      if (scores[i] > 0) {
        assertEquals(names[i] + " - " + scores[i], items[listed++]);
      }
    }
    assertEquals(listed, host.num(page, "count"));
  }

  @Test
  public void newGameLoadsTheChosenLevelInTheChosenMode() throws Exception {
    menu();
    host.newGame(1, 1);
    assertEquals(1, host.num("GameScreen", "levelEntry"));
    assertEquals(1, host.num("GameScreen", "gameMode"));
    assertEquals(host.num("GameScreen", "healthInit"), host.num("HudPanel", "health"));
    assertSame(host.call("GameCanvasBase", "findSheet", (short) 31), host.get("GameScreen", "levelFrames"));
    Object base = host.get("GameScreen", "background");
    assertEquals(host.num("GameScreen", "baseStartY"), host.num(base, "y"));
    assertEquals(0, host.num(base, "x"));
    Object flier = ((Object[]) host.get("GameScreen", "farMonsters"))[0];
    assertEquals(40, host.num(flier, "frameDelay"));
  }

  @Test
  public void playAimsFiresScoresReloadsAndTakesHits() throws Exception {
    playing(0, 0);
    Object hud = host.get("GameScreen", "hud");
    int delay = host.num(hud, "frameDelay");
    long t = host.now() + delay;
    int step = host.num(hud, "speedX");
    int x = host.num(hud, "x");
    host.key("keyPressed", RIGHT);
    // The second frame falls one millisecond short of a full delay after the first, so holding
    // RIGHT moves the aim only one step.
    host.frame(t);
    host.frame(t + delay - 1);
    host.key("keyReleased", RIGHT);
    assertEquals(x + step, host.num(hud, "x"));
    // Two quick taps and a held press give tapCount 3 and four steps in all from the starting x.
    host.press(RIGHT, RIGHT);
    host.key("keyPressed", RIGHT);
    host.frame(t + delay);
    host.key("keyReleased", RIGHT);
    assertEquals(3, host.num("GameScreen", "tapCount"));
    assertEquals(x + 4 * step, host.num(hud, "x"));
    int width = host.num("GameScreen", "levelWidth");
    // Starting two short of the level width, one held '6' leaves the aim on the last column, width
    // - 1.
    host.set(hud, "x", width - 2);
    host.key("keyPressed", '6');
    host.frame(t + 2 * delay);
    host.key("keyReleased", '6');
    assertEquals(width - 1, host.num(hud, "x"));

    // a hit on each kind of target, by its rules
    host.set(hud, "x", 200);
    host.set(hud, "y", 60);
    // Runners and the airship are placed in the top layer's scrolled coordinates and fliers in the
    // side layer's, so the scroll is subtracted to put each under the crosshair at (200, 60).
    int top = host.num("GameScreen", "bgScroll");
    int side = host.num("GameScreen", "sideScroll");
    assertEquals(table(4), shoot("rightMonsters", 195, 50, '5', 4));
    assertEquals(table(10), shoot("leftMonsters", 195 - top, 50, SELECT, 4));
    assertEquals(table(19), shoot("bosses", 200 - top - 50, 48, '5', 2));
    // A flier hit is expected to score twice its table entry.
    assertEquals(table(12) << 1, shoot("farMonsters", 195 - side, 55, '5', 4));
    int score = host.num("HudPanel", "score");
    // Four shots from six rounds leave two. The fifth hits nothing but still uses a round and
    // counts as a shot.
    assertEquals(2, host.num("HudPanel", "rounds"));
    host.press('5');
    assertEquals(1, host.num("HudPanel", "rounds"));
    // Counts 12 and 15 are expected to hold five shots and four hits.
    assertEquals(5, count(12));
    assertEquals(4, count(15));
    assertEquals(1, count(2));
    assertEquals(1, count(3));
    assertEquals(1, count(4));

    // reload, and the view mode
    host.press('*');
    // '*' refills the gun to six rounds.
    assertEquals(6, host.num("HudPanel", "rounds"));
    host.press('0');
    assertEquals(1, host.num("HudPanel", "viewMode"));
    // From view 1, two more presses return to 0, so '0' steps through three views.
    host.press('0', '0');
    assertEquals(0, host.num("HudPanel", "viewMode"));

    // an attack on screen costs time attack's score half the walker's cost at stage 0
    armedWalker();
    // The walker's attack is due on this frame; in time attack at stage 0 it costs half of
    // table(0).
    host.frame(t + 2 * delay + 10);
    assertEquals(score - (table(0) >> 1), host.num("HudPanel", "score"));
    assertEquals(1, count(13));
  }

  @Test
  public void pauseKeepsTheTimeAndGoesBackToTheMenu() throws Exception {
    menu();
    host.newGame(0, 0);
    host.freeze();
    long end = ((Number) host.get("GameScreen", "levelEnd")).longValue();
    host.press(SOFT1);
    assertEquals(4, state());
    // Moving the clock five seconds on while paused must push levelEnd back by the same amount on
    // resume, so paused time doesn't use up the round.
    host.set("GameCanvasBase", "lastFrameTime", host.now() + 5000);
    host.press(SELECT);
    assertEquals(3, state());
    assertEquals(end + 5000, ((Number) host.get("GameScreen", "levelEnd")).longValue());
    host.press(SOFT1, DOWN, SELECT);
    // Going back to the menu loads in the background, so the test waits for loadProgress as well
    // as the state.
    host.waitFor("the menu is back", () -> state() == 2 && host.num("GameScreen", "loadProgress") == 100);
    assertNull(host.get("GameScreen", "hud"));
    assertEquals(6, host.num(menuPage(0), "count"));
  }

  @Test
  public void roundEndsWhenTheTimeRunsOut() throws Exception {
    playing(0, 0);
    // Two misses give a result page of score 0, two shots and 0% accuracy.
    host.press('5', '5');
    host.frame(((Number) host.get("GameScreen", "levelEnd")).longValue() + 1);
    assertEquals(5, state());
    String[] items = (String[]) host.get(host.get("GameScreen", "statsMenu"), "items");
    assertEquals("Score: 0", items[1]);
    assertEquals("Shots: 2", items[16]);
    assertEquals("Accuracy: 0%", items[19]);
  }

  @Test
  public void roundEndsWhenTheHealthRunsOut() throws Exception {
    playing(0, 1);
    // Health equal to one on-screen walker attack in survival, half of table(2), drops to exactly
    // 0 on the next frame.
    int cost = table(2) >> 1;
    host.set("HudPanel", "health", cost);
    armedWalker();
    long t = host.now();
    host.frame(t + 10);
    assertEquals(0, host.num("HudPanel", "health"));
    // Play goes on for the frame of the hit, and the round ends on the next frame, one frame delay
    // later, which also becomes levelEnd.
    assertEquals(3, state());
    long next = t + 10 + host.num(host.get("GameScreen", "hud"), "frameDelay");
    host.frame(next);
    assertEquals(5, state());
    assertEquals(next, ((Number) host.get("GameScreen", "levelEnd")).longValue());
  }

  @Test
  public void nameEntryStoresTheNameAndScoreInTheRecords() throws Exception {
    playing(0, 0);
    // A score of 100000 is expected to beat the default records and lead to name entry.
    host.set("HudPanel", "score", 100000);
    long t = ((Number) host.get("GameScreen", "levelEnd")).longValue() + 1;
    host.frame(t);
    host.press(SOFT2);
    assertEquals(6, state());
    Object name = host.get("GameScreen", "nameMenu");
    // Two presses of '4' pick H on the keypad, and '#' is expected to leave the name at "H".
    host.press('4', '4', '#');
    assertEquals("H", ((String[]) host.get(name, "items"))[0]);
    // Moving the clock 1.5 seconds on makes the next '2' start a new letter instead of cycling the
    // last one.
    host.set("GameCanvasBase", "lastFrameTime", t + 1500);
    host.press('2', '2');
    assertEquals("HB", ((String[]) host.get(name, "items"))[0]);
    // SOFT2 drops the B, so '6' adds M and the record saved is "HM" with 100000 at the top.
    host.press(SOFT2);
    host.set("GameCanvasBase", "lastFrameTime", t + 3000);
    host.press('6', SELECT);
    host.waitFor("the menu is back", () -> state() == 2 && host.num("GameScreen", "loadProgress") == 100);
    assertEquals("HM", ((String[]) host.get("GameScreen", "recordNames"))[0]);
    assertEquals("HM - 100000", ((String[]) host.get(menuPage(3), "items"))[0]);
  }

  @Test
  public void exitSavesOptionsAndRecordsForTheNextStart() throws Exception {
    menu();
    // Opens Options, turns sound off with the first item, and goes back, leaving music on.
    host.press(DOWN, SELECT, SELECT, SOFT2);
    String[] names = (String[]) host.get("GameScreen", "recordNames");
    int[] scores = (int[]) host.get("GameScreen", "recordScores");
    // Four DOWNs from Options reach Exit, the sixth item.
    host.press(DOWN, DOWN, DOWN, DOWN, SELECT);
    assertFalse(host.running());
    // The restarted MIDlet keeps the same record stores, so the options and records read back must
    // match those saved on exit.
    host = host.restart();
    assertFalse((Boolean) host.get("GameScreen", "sfxOn"));
    assertTrue((Boolean) host.get("GameScreen", "musicOn"));
    assertArrayEquals(names, (String[]) host.get("GameScreen", "recordNames"));
    assertArrayEquals(scores, (int[]) host.get("GameScreen", "recordScores"));
  }

  @Test
  public void exitFromTheMainMenuAndFromThePauseMenuEndsTheMidlet() throws Exception {
    menu();
    // UP from the first item wraps round to Exit.
    host.press(UP, SELECT);
    assertFalse(host.running());
    menu();
    host.newGame(0, 0);
    // In the pause menu, Exit is the third item.
    host.press(SOFT1, DOWN, DOWN, SELECT);
    assertFalse(host.running());
  }
}
