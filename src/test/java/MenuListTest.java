/*
 * Builds ItemLists filled with "item 0" to "item n-1", feeds them key codes through handleKey and
 * checks selected and scrollOffset for each list mode. The name-entry test sets
 * GameCanvasBase.lastFrameTime before each burst of keys because the multi-tap timing reads it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The menus' navigation and scrolling in each list mode, and the name entry's multi-tap typing.
 */
public class MenuListTest {

  static ItemList list(int mode, int count, int visible) {
    ItemList list = new ItemList(mode, count, "", 0, null, 0, 0, 0, 0);
    for (int i = 0; i < count; i++) {
      list.addItem("item " + i);
    }
    list.visibleCount = visible;
    return list;
  }

  static void keys(ItemList list, int... keys) {
    for (int key : keys) {
      list.handleKey(key);
    }
  }

  @Test
  public void singleListWrapsAndScrollsTheSelectionIntoView() {
    // Keys 4 and KEY_NUM8 both step down; reaching item 3 with three rows shown scrolls to 3 - 3 +
    // 1 = 1. Past the last item the selection wraps to 0, and key 3 wraps up to 5 with offset 3.
    ItemList list = list(0, 6, 3);
    keys(list, 4, Canvas.KEY_NUM8, 4);
    assertEquals(3, list.selected);
    assertEquals(1, list.scrollOffset);
    keys(list, 4, 4, 4);
    assertEquals(0, list.selected);
    assertEquals(0, list.scrollOffset);
    keys(list, 3);
    assertEquals(5, list.selected);
    assertEquals(3, list.scrollOffset);
    // Moving above the first shown row sets the offset to the selection, 2.
    keys(list, Canvas.KEY_NUM2, 3, 3);
    assertEquals(2, list.selected);
    assertEquals(2, list.scrollOffset);
  }

  @Test
  public void textViewerStopsAtBothEnds() {
    // The viewer does not wrap: key 3 at the top keeps offset 0, and moving down stops at 3, six
    // items less three shown.
    ItemList list = list(2, 6, 3);
    keys(list, 3);
    assertEquals(0, list.scrollOffset);
    keys(list, 4, 4, 4, 4, 4);
    assertEquals(3, list.selected);
    assertEquals(3, list.scrollOffset);
  }

  @Test
  public void menuMovesInATwoByTwoGridWithoutWrapping() {
    ItemList list = list(4, 4, 0);
    // Each pair is a key and the index it should give in a two-column grid: 6 right, 4 down, 5
    // left, 3 up, with the edges holding.
    int[][] steps = {{6, 1}, {6, 1}, {4, 3}, {5, 2}, {3, 0}, {3, 0}, {5, 0}, {4, 2}, {4, 2}};
    for (int[] step : steps) {
      list.handleKey(step[0]);
      assertEquals(step[1], list.selected);
    }
  }

  @Test
  public void comboBoxCyclesBothWays() {
    ItemList list = list(5, 2, 0);
    // Key 5 and key 6 or KEY_NUM6 step through the two items, wrapping at both ends.
    keys(list, 5);
    assertEquals(1, list.selected);
    keys(list, Canvas.KEY_NUM6);
    assertEquals(0, list.selected);
    keys(list, 6);
    assertEquals(1, list.selected);
  }

  /** Types keys at the given time; returns the text. */
  static String type(ItemList name, long time, int... keys) {
    GameCanvasBase.lastFrameTime = time;
    keys(name, keys);
    return name.items[0];
  }

  @Test
  public void multiTapCyclesWithinASecondChangesCaseAndKeepsFifteenCharacters() {
    ItemList name = list(3, 1, 1);
    name.keyLabels = new String[] {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    name.items[0] = "";
    // Taps within the same second cycle a, b, c, 2, and a tap 500 ms later wraps back to a.
    assertEquals("2", type(name, 10000, '2', '2', '2', '2'));
    assertEquals("a", type(name, 10500, '2'));
    // A tap a full 1000 ms later starts a new character.
    assertEquals("aa", type(name, 11500, '2'));
    // # within a second changes the case of the last letter and of the letters after it; after a
    // second it only switches the case for new letters. Key 2 deletes the last character.
    assertEquals("aA", type(name, 11600, '#'));
    assertEquals("aAD", type(name, 11700, '3'));
    assertEquals("aADd", type(name, 12800, '#', '3'));
    assertEquals("aAD", type(name, 12900, 2));
    // At fifteen characters a new key adds nothing, yet a tap within the second still cycles the
    // last character, turning o into x.
    name.items[0] = "abcdefghijklmno";
    assertEquals("abcdefghijklmno", type(name, 20000, '9'));
    assertEquals("abcdefghijklmnx", type(name, 20100, '9'));
    name.items[0] = "";
    assertEquals("", type(name, 30000, 2));
  }
}
