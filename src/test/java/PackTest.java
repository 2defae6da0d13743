/*
 * Writes a small pack into target/classes, then loads and reads it through Host, which calls
 * members of Game and GameCanvasBase by class and member name and reports a thrown exception as
 * InvocationTargetException. Entries are read by id through openEntry, or in order through
 * openResource, nextEntry and skipEntry on the shared Game.stream. The last test calls the
 * count-prefixed readers and the int helpers directly on byte arrays. end deletes the pack and
 * stops the host after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;

import org.junit.After;
import org.junit.Test;

/**
 * The resource packs, read whole or entry by entry, on a pack the test writes beside the game's
 * classes, and the count-prefixed readers.
 */
public class PackTest {

  static final File PACK = new File("target/classes/test.pak");
  Host host;

  @After
  public void end() throws Exception {
    PACK.delete();
    if (host != null) {
      host.stop();
    }
  }

  /** Entries 7 (three bytes), 8 (an int) and 9 (a string), the int given. */
  static void writePack(int value) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The pack starts with the entry count, then 12 bytes per entry: id, size and offset.
    out.writeInt(3);
    int[][] entries = {{7, 3}, {8, 4}, {9, 6}};
    // Data begins after the 4-byte count and three 12-byte headers, at 40, so the offsets are 40,
    // 43 and 47.
    int offset = 4 + 3 * 12;
    for (int[] entry : entries) {
      out.writeInt(entry[0]);
      out.writeInt(entry[1]);
      out.writeInt(offset);
      offset += entry[1];
    }
    out.write(new byte[] {1, 2, 3});
    out.writeInt(value);
    // writeUTF adds a 2-byte length to the 4 characters, which gives entry 9 its size of 6.
    out.writeUTF("nine");
    try (FileOutputStream file = new FileOutputStream(PACK)) {
      file.write(bytes.toByteArray());
    }
  }

  DataInputStream entry(int id) throws Exception {
    return (DataInputStream) host.call("Game", "openEntry", "test.pak", id);
  }

  /**
   * Passes only when the called method throws ArrayIndexOutOfBoundsException; a normal return
   * fails the test.
   */
  void assertFails(String cls, String method, Object... args) throws Exception {
    try {
      host.call(cls, method, args);
    } catch (InvocationTargetException e) {
      assertTrue(e.getCause().toString(), e.getCause() instanceof ArrayIndexOutOfBoundsException);
      return;
    }
    throw new AssertionError(method + " did not fail");
  }

  @Test
  public void packsAreReadByEntryAndInSequence() throws Exception {
    writePack(0x01020304);
    host = Host.start();
    // After loadResource, entries can be opened by id in any order.
    host.call("Game", "loadResource", "test.pak");
    assertEquals("nine", entry(9).readUTF());
    assertEquals(0x01020304, entry(8).readInt());
    assertEquals(1, entry(7).readByte());

    host.call("Game", "openResource", "test.pak");
    // openResource places Game.stream at the first entry, and nextId reports that entry's id.
    assertEquals(7, host.num("Game", "nextId"));
    DataInputStream in = (DataInputStream) host.get("Game", "stream");
    // Rebuilds entry 7's three bytes 1, 2, 3 as 0x010203.
    assertEquals(0x010203, in.readUnsignedShort() << 8 | in.readUnsignedByte());
    host.call("Game", "nextEntry");
    assertEquals(8, host.num("Game", "nextId"));
    // skipEntry passes over entry 8's four bytes and leaves the stream on entry 9's string.
    host.call("Game", "skipEntry");
    assertEquals(9, host.num("Game", "nextId"));
    assertEquals("nine", in.readUTF());
    assertEquals(6, host.call("Game", "lookupSize", "test.pak", 9));
    // Skipping past the last entry throws.
    assertFails("Game", "skipEntry");
    host.call("Game", "closeResource");
    assertNull(host.get("Game", "stream"));
  }

  @Test
  public void unknownIdsFailASecondLoadKeepsTheFirstAndMirroredSheetsDoubleTheirFrames() throws Exception {
    writePack(1);
    host = Host.start();
    host.call("Game", "loadResource", "test.pak");
    writePack(2);
    // Loading the same name again keeps the first contents: entry 8 still reads 1, not 2.
    host.call("Game", "loadResource", "test.pak");
    assertEquals(1, entry(8).readInt());
    assertFails("Game", "openEntry", "test.pak", 5);
    assertFails("Game", "lookupSize", "test.pak", 5);
    assertFails("GameCanvasBase", "findSheet", (short) 999);
    Object runner = host.call("GameCanvasBase", "findSheet", (short) 0x401);
    assertEquals(12, ((Object[]) host.get(runner, "frames")).length);
    Object walker = host.call("GameCanvasBase", "findSheet", (short) 10);
    assertEquals(1, ((Object[]) host.get(walker, "frames")).length);
  }

  static DataInputStream stream(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      bytes[i] = (byte) values[i];
    }
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }

  @Test
  public void countPrefixedReadersTreatAnEmptyCountTheirOwnWay() throws Exception {
    // Counts are two big-endian bytes. A zero count gives null from readIntArray and readByteGrid
    // but an empty array from readStringArray; a count of 1 followed by bytes 0, 0, 1, 2 reads
    // 258.
    assertNull(Game.readIntArray(stream(0, 0)));
    assertArrayEquals(new int[] {258}, Game.readIntArray(stream(0, 1, 0, 0, 1, 2)));
    assertEquals(0, Game.readStringArray(stream(0, 0)).length);
    assertNull(Game.readByteGrid(stream(0, 0)));
    // An inner count of zero leaves that grid slot null.
    byte[][][] grid = Game.readByteGrid(stream(0, 2, 0, 0, 0, 1, 5, 6));
    assertNull(grid[0]);
    assertArrayEquals(new byte[] {5, 6}, grid[1][0]);
    byte[] four = new byte[4];
    // writeInt returns the offset just past its four bytes, and readInt is big-endian and signed,
    // so FF FF FF FE reads -2.
    assertEquals(4, GameCanvasBase.writeInt(four, 511, 0));
    assertEquals(511, GameCanvasBase.readInt(four, 0));
    assertEquals(-2, GameCanvasBase.readInt(new byte[] {-1, -1, -1, -2}, 0));
  }
}
