import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources, in the layout their readers read. Art is
 * a blank placeholder: every sheet is one plain colour. Run by hand from the repository root:
 * java data/MakeData.java
 */
public class MakeData {

  /**
   * The path is relative to the working directory, so the files reach the resources folder only
   * when this is run from the repository root.
   */
  static final File OUT = new File("src/main/resources");

  // gr.pak sheet ids
  static final int CROSSHAIR = 1, ROUNDS = 2, HIT_LEFT = 3, HIT_RIGHT = 4, DIGITS = 5;
  static final int WALKER = 10, WALKER_FLASH = 11, RUNNER = 0x401, RUNNER_FLASH = 13;
  static final int FLIER = 14, BALLOON = 15, BOSS = 16, TANK = 17, BULLET = 18;
  static final int BASE_TILES = 20, TOP_TILES = 21, SIDE_TILES = 22, SKY = 30;
  static final int COIN = 40, SMOKE = 41, POPUP = 42, BLAST = 43, DROP = 44;
  static final int LEVEL_ICONS = 100, ARROWS = 101;

  // obj.pak entry ids
  static final int HUD = 1, WALKERS = 2, RUNNERS = 3, BOSSES = 4, FLIERS = 5, TABLES = 1000;

  public static void main(String[] args) throws IOException {
    // FileOutputStream fails if the folder is missing, so it is created first.
    OUT.mkdirs();
    writeGraphics();
    writeObjects();
    writeLevels();
    writeMenus();
    writeGameText();
    writeSwarms();
    splash("sp0.png", 0x203060);
    splash("sp1.png", 0x102030);
    wav("shot.wav", 4000);
  }

  interface Body {
    void write(DataOutputStream out) throws IOException;
  }

  /**
   * DataOutputStream writes big-endian, so every short and int in the pak and bin files is
   * big-endian.
   */
  static byte[] bytes(Body body) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    body.write(new DataOutputStream(buffer));
    return buffer.toByteArray();
  }

  static void save(String name, byte[] data) throws IOException {
    try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
      out.write(data);
    }
  }

  /** One sheet of gr.pak: frames side by side, one plain 4444 ARGB colour. */
  static byte[] sheet(int frames, int frameWidth, int frameHeight, int argb4444) throws IOException {
    return bytes(out -> {
      // The sheet's full width comes first: DIGITS writes 11 * 7 = 77, then 10 high, then the 7 by
      // 10 frame size.
      out.writeShort(frames * frameWidth);
      out.writeShort(frameHeight);
      out.writeShort(frameWidth);
      out.writeShort(frameHeight);
      out.writeShort(1);
      out.writeShort(argb4444);
      // One byte per pixel, all zero, with no length prefix: DIGITS gives 11 * 7 * 10 = 770 bytes,
      // so the reader must work the size out from the header.
      out.write(new byte[frames * frameWidth * frameHeight]);
    });
  }

  static void writeGraphics() throws IOException {
    List<Integer> ids = new ArrayList<>();
    List<byte[]> sheets = new ArrayList<>();
    Object[][] table = {
      {CROSSHAIR, 1, 9, 9, 0xffff}, {ROUNDS, 1, 6, 12, 0xffd4}, {HIT_LEFT, 1, 5, 20, 0xff44},
      {HIT_RIGHT, 1, 5, 20, 0xff44}, {DIGITS, 11, 7, 10, 0xfeee},
      {WALKER, 1, 20, 28, 0xff82}, {WALKER_FLASH, 2, 8, 8, 0xfffa}, {RUNNER, 6, 16, 24, 0xfc22},
      {RUNNER_FLASH, 2, 6, 6, 0xfffa}, {FLIER, 4, 16, 16, 0xffe2}, {BALLOON, 2, 16, 12, 0xfe8c},
      {BOSS, 1, 96, 24, 0xf849}, {TANK, 3, 16, 12, 0xf555}, {BULLET, 2, 8, 8, 0xfccc},
      {BASE_TILES, 2, 16, 16, 0xf666}, {TOP_TILES, 2, 16, 16, 0xf853}, {SIDE_TILES, 2, 16, 16, 0xf363},
      {SKY, 1, 176, 208, 0xf8bf}, {SKY + 1, 1, 176, 208, 0xffa8}, {SKY + 2, 1, 176, 208, 0xf224},
      {SKY + 3, 1, 176, 208, 0xfadd},
      {COIN, 4, 8, 8, 0xffd0}, {SMOKE, 4, 12, 12, 0xf999}, {POPUP, 4, 8, 8, 0xfff0},
      {BLAST, 4, 16, 16, 0xff80}, {DROP, 4, 8, 8, 0xf0f8},
      {LEVEL_ICONS, 4, 80, 60, 0xf48a}, {ARROWS, 2, 8, 10, 0xfff0},
    };
    for (Object[] row : table) {
      ids.add((Integer) row[0]);
      // The mask keeps each colour within the 16 bits a short stores.
      sheets.add(sheet((Integer) row[1], (Integer) row[2], (Integer) row[3], (Integer) row[4] & 0xffff));
    }
    save("gr.pak", bytes(out -> {
      out.writeInt(sheets.size());
      // The first sheet starts after a 4-byte count and 12 bytes per entry; the 28 sheets here
      // give 4 + 28 * 12 = 340, and every offset counts from the start of the file.
      int offset = 4 + sheets.size() * 12;
      for (int i = 0; i < sheets.size(); i++) {
        // Entries in gr.pak hold id, offset, length, while pack() writes id, size, offset; the two
        // layouts are read differently, so these loops are not interchangeable.
        out.writeInt(ids.get(i));
        out.writeInt(offset);
        out.writeInt(sheets.get(i).length);
        offset += sheets.get(i).length;
      }
      for (byte[] sheet : sheets) {
        out.write(sheet);
      }
    }));
  }

  /** A pack as Game.loadResource reads it: int n; n x (id, size, offset from file start); data. */
  static byte[] pack(int[] ids, byte[][] entries) throws IOException {
    return bytes(out -> {
      out.writeInt(ids.length);
      // Same arithmetic as gr.pak: obj.pak's 6 entries put the first entry at 4 + 6 * 12 = 76, and
      // lev.pak's 4 levels put it at 52.
      int offset = 4 + ids.length * 12;
      for (int i = 0; i < ids.length; i++) {
        out.writeInt(ids[i]);
        out.writeInt(entries[i].length);
        out.writeInt(offset);
        offset += entries[i].length;
      }
      for (byte[] entry : entries) {
        out.write(entry);
      }
    });
  }

  /**
   * No count is written here, unlike ints, utfs and areas, so the reader has to know how many
   * values follow.
   */
  static void shorts(DataOutputStream out, int... values) throws IOException {
    for (int value : values) {
      out.writeShort(value);
    }
  }

  static void ints(DataOutputStream out, int... values) throws IOException {
    // The count is a short, so a list holds at most 32767 values.
    out.writeShort(values.length);
    for (int value : values) {
      out.writeInt(value);
    }
  }

  static void utfs(DataOutputStream out, String... values) throws IOException {
    out.writeShort(values.length);
    for (String value : values) {
      // writeUTF writes a 2-byte length and then modified UTF-8, and it throws if a string needs
      // more than 65535 bytes.
      out.writeUTF(value);
    }
  }

  /** Hit areas: short count, then x, y, width, height each. */
  static void areas(DataOutputStream out, int[]... boxes) throws IOException {
    out.writeShort(boxes.length);
    for (int[] box : boxes) {
      // Each box goes out as however many values it holds; anything other than four shifts every
      // field after it.
      shorts(out, box);
    }
  }

  static void writeObjects() throws IOException {
    byte[] tables = bytes(out -> {
      out.writeShort(0);
      shorts(out,
          2, 1, 3, 1,          // walker attack: score on / off screen, health on / off screen
          10, 5,               // walker hit, walker finished
          2, 1, 3, 1,          // runner attack: score on / off, health on / off
          20, 10,              // runner hit, runner finished
          30, 15, 5,           // flier hit, flier finished, balloon hit
          2, 1, 2, 1,          // boss tanks' attack: score visible / hidden, health visible / hidden
          25, 20, 40, 0, 100,  // bullet part, tank damaged, tank destroyed, unused, boss destroyed
          200);                // score per stage
      out.writeInt(100);       // survival health
      out.writeInt(60000);     // time attack limit, ms
    });
    byte[] hud = bytes(out -> {
      // The sizes after each sheet id repeat the frame sizes in writeGraphics (9 by 9, 6 by 12),
      // so change both together.
      shorts(out, CROSSHAIR, 9, 9, ROUNDS, 6, 12, 6, 6);
      out.writeBoolean(true);
      shorts(out, HIT_LEFT, HIT_RIGHT, DIGITS, 7, 10);
    });
    byte[] walkers = bytes(out -> {
      shorts(out, WALKER, 20, 28, WALKER_FLASH, 8, 8, 6, 4, 4);
      ints(out, 0, 1, 0, 1);
      // An area's width and height are the frame size minus one: 20 by 28 gives 19, 27.
      areas(out, new int[] {0, 0, 19, 27});
      out.writeShort(60);
    });
    byte[] runners = bytes(out -> {
      shorts(out, RUNNER, 16, 24, RUNNER_FLASH, 6, 6, 12, 6, 3, 140, 12);
      out.writeShort(6);
      ints(out, 0, 1);   // walk
      ints(out, 2);      // stop
      ints(out, 3);      // attack
      ints(out, 4, 5);   // dying
      ints(out, 5);      // dead
      ints(out, 2, 2);   // turn
      ints(out, 0, 1);   // attack flash
      areas(out, new int[] {2, 0, 11, 23}, new int[] {0, 12, 15, 11});
      shorts(out, 50, 4);
    });
    byte[] fliers = bytes(out -> {
      // 0, -12 puts the balloon 12 above the flier, which is the balloon's height and matches the
      // second hit area's y.
      shorts(out, FLIER, 16, 16, BALLOON, 16, 12, 0, -12, 4);
      // The count of animation lists that follow; it has to equal the number written, four here
      // and two at the balloon's count.
      out.writeShort(4);
      ints(out, 0, 1);   // falling
      ints(out, 1, 2);   // balloon hit
      ints(out, 2, 3);   // dying
      ints(out, 3);      // finished
      out.writeShort(2);
      ints(out, 0, 1);   // balloon
      ints(out, 1);      // burst balloon
      areas(out, new int[] {0, 0, 15, 15}, new int[] {0, -12, 15, 11});
      out.writeShort(40);
    });
    byte[] bosses = bytes(out -> {
      shorts(out, BOSS, 96, 24, TANK, 16, 12, BULLET, 8, 8);
      // The hit areas below repeat these positions: tanks at y 24 and x 8, 40, 72, bullet parts at
      // y 8 and x 16, 44, 72. Move them together.
      shorts(out, 24, 8, 40, 72);   // tanks: shared y, then each x
      shorts(out, 8, 16, 44, 72);   // bullet parts: shared y, then each x
      ints(out, 0);      // tank idle
      ints(out, 1, 0);   // tank firing
      ints(out, 2);      // tank damaged
      ints(out, 0, 1);   // bullet parts
      ints(out, 1);      // bullet part shot
      // The last area, 0, 0, 95, 23, covers the whole 96 by 24 boss sheet.
      areas(out, new int[] {16, 8, 7, 7}, new int[] {44, 8, 7, 7}, new int[] {72, 8, 7, 7},
          new int[] {8, 24, 15, 11}, new int[] {40, 24, 15, 11}, new int[] {72, 24, 15, 11},
          new int[] {0, 0, 95, 23});
      shorts(out, 60, 4);   // step delay, speed
    });
    save("obj.pak", pack(new int[] {TABLES, HUD, WALKERS, RUNNERS, BOSSES, FLIERS},
        new byte[][] {tables, hud, walkers, runners, bosses, fliers}));
  }

  /** One tile layer: sheet, columns, rows, tile size, tiles, fill colour, start y, unused. */
  static void layer(DataOutputStream out, int sheet, int columns, int rows, byte[] tiles, int fill,
      int startY) throws IOException {
    // The tile size is always 16 by 16, and the tile bytes that follow carry no length, so they
    // must number exactly columns * rows.
    shorts(out, sheet, columns, rows, 16, 16);
    out.write(tiles);
    out.writeInt(fill);
    shorts(out, startY, 0);
  }

  /** Tiles row by row; pattern(col, row) gives 0 for an empty cell, v for frame v - 1. */
  interface Pattern {
    int at(int col, int row);
  }

  static byte[] tiles(int columns, int rows, Pattern pattern) {
    byte[] tiles = new byte[columns * rows];
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        // The cast keeps only the low byte; the patterns here give 0 to 2, which fit the two-frame
        // tile sheets.
        tiles[row * columns + col] = (byte) pattern.at(col, row);
      }
    }
    return tiles;
  }

  static void writeLevels() throws IOException {
    int[] baseFill = {0x505050, 0x604830, 0x303040, 0x506050};
    int[] topFill = {0x806040, 0x907050, 0x404060, 0x608060};
    byte[][] levels = new byte[4][];
    for (int level = 0; level < 4; level++) {
      final int l = level;
      levels[level] = bytes(out -> {
        shorts(out, 512, 208, 0, 0);
        out.writeByte(0);
        // base: a 2-row strip at the bottom, 176..208
        layer(out, BASE_TILES, 32, 2, tiles(32, 2, (c, r) -> r == 0 ? 1 + (c + l) % 2 : 1), baseFill[l], 176);
        shorts(out, HUD, WALKERS);
        // top: the runners' ground, 96..176
        layer(out, TOP_TILES, 24, 5, tiles(24, 5, (c, r) -> r == 0 && (c + l) % 3 == 0 ? 2 : r == 4 ? 1 : 0),
            topFill[l], 96);
        shorts(out, RUNNERS, BOSSES);
        // side: far hills with gaps, 48..96, behind the top layer
        layer(out, SIDE_TILES, 16, 3, tiles(16, 3, (c, r) -> (c + l) % 4 == 0 && r == 0 ? 0 : (c + r) % 5 == 0 ? 0 : 1 + r % 2),
            0, 48);
        out.writeShort(FLIERS);
        // The sky sheets are SKY to SKY + 3, one per level, so there can be no more than four
        // levels.
        out.writeShort(SKY + l);
      });
    }
    // Pack ids 0 to 3 are the level numbers.
    save("lev.pak", pack(new int[] {0, 1, 2, 3}, levels));
  }

  static void page(DataOutputStream out, int mode, int flags, String... lines) throws IOException {
    utfs(out, lines);
    out.writeInt(mode);
    out.writeInt(flags);
  }

  static void writeMenus() throws IOException {
    save("mn.bin", bytes(out -> {
      // background, text, highlight, gradient end, border, help box width and height
      for (int value : new int[] {0x202060, 0xc0c0ff, 0xffff00, 0x6060c0, 0xffffff, 168, 168}) {
        out.writeInt(value);
      }
      // font: face system, style plain, size small
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(8);
      // These are the default record names the tests expect.
      utfs(out, "Ace", "Bea", "Cid", "Dot");
      page(out, 0, 26, "New game", "Options", "Help", "High scores", "About", "Exit");
      page(out, 1, 26, "Sound", "Music", "Vibration");
      // The help page has 18 lines, more than fit, so it scrolls.
      page(out, 2, 25, "Aim with the arrows", "or 2 4 6 8; 1 3 7 9", "aim diagonally. Quick", "repeats aim faster.",
          "Fire with 5 or select.", "Six rounds in the gun:", "reload with * or the", "right soft key.",
          "0 changes the view.", "The left soft key", "pauses.", "Walkers rise from the", "ground, runners cross",
          "the field, fliers fall", "from the sky and the", "airship crosses above.", "Their shots cost time",
          "or health.");
      // A page may have no lines; it writes only a zero count, the mode and the flags.
      page(out, 2, 26);
      page(out, 2, 26, "Shooting gallery", "for 176x208 phones.", "", "Version 1.0");
      utfs(out, "Time attack", "Survival");
      out.writeInt(5);
      out.writeInt(26);
      shorts(out, 45, 100, ARROWS, 8, 10);
      page(out, 4, 0, "Select level", "Level 1", "Level 2", "Level 3", "Level 4");
      out.writeUTF("Enter your name");
      out.writeUTF("");
      out.writeUTF("");
    }));
  }

  static void writeGameText() throws IOException {
    save("gm.bin", bytes(out -> {
      for (int value : new int[] {0x202060, 0xc0c0ff, 0xffff00, 0x6060c0, 0xffffff}) {
        out.writeInt(value);
      }
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(8);
      utfs(out, "Paused", "Continue", "Main menu", "Exit");
      utfs(out, "Score: ", "Time: ", "Walkers hit: ", "Fliers hit: ", "Runners hit: ", "Tanks hit: ",
          "Walkers down: ", "Fliers down: ", "Runners down: ", "Tanks down: ", "Balloons: ", "Airships: ",
          "Shots: ", "Shots taken: ", "Cost: ", "Accuracy: ", "Results", "- Round -", "- Hits -", "- Kills -",
          "- Shooting -");
      // Writes only a zero count.
      utfs(out);
    }));
  }

  /** A swarm: frame count, sprite count, a sheet per sprite, then dx, dy per sprite per frame. */
  static void swarm(DataOutputStream out, int sheet, int[][] firstFrame, int dx, int dy) throws IOException {
    // There are always four frames. Frame 0 holds each sprite's starting offset, and later frames
    // hold a step that flips dx for odd sprites: the coins step (2, -3), (-2, -3), (2, -3).
    int frames = 4, count = firstFrame.length;
    out.writeByte(frames);
    out.writeByte(count);
    for (int i = 0; i < count; i++) {
      out.writeShort(sheet);
    }
    for (int frame = 0; frame < frames; frame++) {
      for (int i = 0; i < count; i++) {
        // writeByte keeps the low 8 bits, so offsets and steps must stay within -128..127.
        out.writeByte(frame == 0 ? firstFrame[i][0] : dx * (i % 2 == 0 ? 1 : -1));
        out.writeByte(frame == 0 ? firstFrame[i][1] : dy);
      }
    }
  }

  static void writeSwarms() throws IOException {
    save("wp.bin", bytes(out -> {
      swarm(out, COIN, new int[][] {{-4, 0}, {4, 0}, {0, -4}}, 2, -3);           // coins from fliers
      swarm(out, SMOKE, new int[][] {{0, 0}, {-6, 2}}, 1, -4);                   // smoke from runners
      swarm(out, POPUP, new int[][] {{0, 0}}, 0, -5);                            // popups from walkers
      swarm(out, BLAST, new int[][] {{-12, 0}, {12, 0}, {0, 6}}, 3, 2);          // the airship's blast
      swarm(out, DROP, new int[][] {{0, 0}}, 0, 6);                              // drops from tanks
    }));
  }

  static void splash(String name, int rgb) throws IOException {
    // 176 by 208, the same size as the level art and the test images; TYPE_INT_RGB has no alpha.
    BufferedImage image = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 208; y++) {
      for (int x = 0; x < 176; x++) {
        image.setRGB(x, y, rgb);
      }
    }
    ImageIO.write(image, "png", new File(OUT, name));
  }

  /** A silent 8 kHz 8-bit mono WAV. */
  static void wav(String name, int samples) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    buffer.write("RIFF".getBytes());
    // The RIFF size counts everything after this field: 4 for "WAVE", 24 for the fmt chunk, 8 for
    // the data header, then the samples; 4000 samples give 4036.
    little(buffer, 36 + samples, 4);
    buffer.write("WAVEfmt ".getBytes());
    little(buffer, 16, 4);
    // PCM format 1, one channel, 8000 samples a second, 8000 bytes a second (8000 * 1 channel * 1
    // byte), 1-byte blocks, 8 bits.
    little(buffer, 1, 2);
    little(buffer, 1, 2);
    little(buffer, 8000, 4);
    little(buffer, 8000, 4);
    little(buffer, 1, 2);
    little(buffer, 8, 2);
    buffer.write("data".getBytes());
    little(buffer, samples, 4);
    for (int i = 0; i < samples; i++) {
      // 8-bit PCM samples are unsigned, so 128 is the midpoint and the clip is silent; 4000
      // samples at 8 kHz last half a second.
      buffer.write(128);
    }
    save(name, buffer.toByteArray());
  }

  static void little(ByteArrayOutputStream out, int value, int count) {
    for (int i = 0; i < count; i++) {
      // write keeps only the low 8 bits of its int, so each shift emits the next byte, low byte
      // first, as WAV needs; the pak files are big-endian instead.
      out.write(value >> (8 * i));
    }
  }
}
