/*
 * Runs the game's one canvas as a state machine held in the static field state: 0 cycles the
 * splash images, 1 draws a splash with a load progress bar, 2 shows the menu pages, 3 plays a
 * level, 4 shows the pause menu, 5 the end statistics and 6 the high-score name entry. keyPressed
 * and keyReleased pass keys to handleKey, and commands reach commandAction; both only change
 * static fields and state. drawScene paints the current state and, during play, also advances the
 * HUD, monsters, bosses and swarms once per call. loadGameData builds either the menu pages or a
 * whole level from bundled resources depending on loadingLevel, and releaseResources frees the
 * matching set. Settings and the four best scores pass through loadSettings and shutdownBase,
 * which read and write the same record layout.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvasBase implements CommandListener {
    /**
     * Direction of the last movement key: 0 up, 1 right, 2 down, 3 left. handleKey sets it to -1
     * at the start of every gameplay key event, and the corner keys leave it there.
     */
    static byte keyDir;
    static Monster monster;
    static int spareB;
    /**
     * Used only by view mode 2: scrollSpan is levelWidth + 1, and maxScroll is that span minus the
     * 176 pixel screen width plus one.
     */
    static int maxScroll;
    static int scrollSpan;
    /**
     * The player's x for the current frame, copied from hud.x before it is turned into scrollX.
     */
    static int playerX;
    static String footerText = null;
    static String creditsText = null;
    static String menuTitle;
    static short index;
    static AnimatedSprite heroSprite;
    static Image splashImage;
    /**
     * Shifts main menu entries by one: commandAction adds one to the main menu selection when this
     * is false, and loadGameData takes page titles one main menu item further on when it is true.
     */
    static boolean altLayout;
    /**
     * Scroll and parallax positions are recomputed only in gameplay frames where this is true;
     * startLevel sets it and drawScene clears it at the end of each gameplay frame.
     */
    static boolean needsRedraw;
    static boolean paused;
    static boolean pressed;
    /**
     * Chooses the branch of loadGameData and releaseResources: true makes loadGameData build a
     * level and releaseResources drop only the splash image; false builds the menu pages and frees
     * the level's objects.
     */
    static boolean loadingLevel = true;
    /**
     * Sound, music and vibration settings, read and written by loadSettings and shutdownBase and
     * mirrored in the checkboxes of menu page 1.
     */
    static boolean sfxOn;
    static boolean loaded;
    static boolean musicOn;
    static boolean vibrateOn;
    static Sprite playerSprite;
    static FrameSet levelFrames;
    static TileMap sideMap;
    static Image tileSheet;
    /**
     * Number of record names, taken from recordNames.length when the scores page is filled.
     */
    static byte recordCount;
    /**
     * How many quick presses of the same direction came in a row, from 1 to 3; startLevel resets
     * it to 1.
     */
    static byte tapCount;
    /**
     * Direction code, as in keyDir, of the press that began the current tap series.
     */
    static byte lastKey;
    /**
     * Which of the two splash images state 0 shows; drawScene moves it from 0 to 1 and then hands
     * over to the menus.
     */
    static byte splashIndex;
    /**
     * Seven menu pages chosen by menuIndex: 0 main, 1 settings checkboxes, 2 to 4 close on any
     * command (2 is sized from the help width and height, 3 lists the records), 5 picks the game
     * mode and 6 picks the level.
     */
    static ItemList[] menus;
    /**
     * One-line text input for the high-score name; its first item is the name that insertScore
     * stores.
     */
    static ItemList nameMenu;
    static ItemList pauseMenu;
    static ItemList statsMenu;
    /**
     * loadGameData always fills this with exactly one boss, whatever the level data names.
     */
    static Boss[] bosses;
    static DataInputStream reader;
    /**
     * Five sprite swarms read one after another from wp.bin; during play each is updated with its
     * own scroll offset.
     */
    static Swarm bombSwarm;
    static Swarm enemySwarm;
    static Swarm shotSwarm;
    static Swarm pickupSwarm;
    static Swarm itemSwarm;
    /**
     * Monsters driven by updateRunner, placed one above another at load time.
     */
    static Monster[] leftMonsters;
    static Sprite background;
    static TileMap baseMap;
    static short[] sizes = new short[]{100};
    static Graphics gfx;
    static long lastTime;
    /**
     * Frame time of the last direction press, used to decide whether the next press continues a
     * tap series.
     */
    static long lastTapTime = 0L;
    static long spareTime;
    /**
     * Set to the start time by startLevel; every resume adds the pause length here and to
     * levelEnd, so pauses never change levelEnd - pauseTotal, the time shown on the statistics
     * page.
     */
    static long pauseTotal;
    /**
     * Time at which the level's limit runs out: start time plus timeLimit, pushed later by each
     * pause.
     */
    static long levelEnd;
    /**
     * Frame time at which the pause menu opened; resuming adds the time since then to the totals.
     */
    static long pauseStart;
    /**
     * Start of the current splash image's display; 0 means the clock has not started yet.
     */
    static long splashTime;
    /**
     * Holds every in-level sprite and the side tile layer in the order loadGameData adds them;
     * drawScene sets its clip window at scrollX each frame.
     */
    static SpriteGroup group;
    static short[] sizeTable = new short[]{100};
    static Sprite topSprite;
    static TileMap topMap;
    /**
     * sideOffset is how much wider the level is than the side layer, plus one; sideRatio is that
     * over scrollRange in 16.16 fixed point, and sideScroll the resulting side layer x.
     */
    static int sideOffset;
    static int sideScroll;
    static int sideRatio;
    /**
     * Start y of the last tile layer read, which is the side layer; drawScene keeps the side map
     * at this y.
     */
    static int mapStartY;
    /**
     * Difficulty stage, score divided by scoreTable[24]; it only rises and sets how many monsters
     * of each kind are updated.
     */
    static int stage;
    static int spareR;
    static int spareS;
    static int baseStartY;
    /**
     * Selection from menu page 5; startLevel gives mode 1 a fresh health value.
     */
    static int gameMode;
    /**
     * The four best scores, highest first, with recordNames parallel to them; insertScore keeps
     * that order.
     */
    static int[] recordScores;
    /**
     * Read from the tables entry and added to the current frame time to get levelEnd.
     */
    static int timeLimit;
    static int levelX;
    static int healthInit;
    static int topWidth;
    /**
     * topRange is how much wider the level is than the top layer, plus one; topRatio is that over
     * scrollRange in 16.16 fixed point.
     */
    static int topRange;
    static int bgScroll;
    static int topRatio;
    static int topY;
    static int state;
    /**
     * Percentage from 0 to 100 drawn by the state 1 progress bar; the loaders raise it in steps as
     * they go.
     */
    static int loadProgress;
    /**
     * Largest scrollX: level width minus the 176 pixel screen width.
     */
    static int scrollRange;
    static int scrollX;
    static int spareQ;
    static int speedStep;
    /**
     * Bit set changed with setFlagBits and tested with hasFlag.
     */
    static int flags;
    /**
     * Sixteen per-level counters, cleared by startLevel and listed on the statistics page;
     * counts[15] against counts[12] gives its percentage line.
     */
    static int[] counts;
    static int menuIndex = 0;
    static int levelHeight;
    static int levelWidth;
    /**
     * Monsters driven by updateWalker; their count in use grows with the stage.
     */
    static Monster[] rightMonsters;
    /**
     * Monsters driven by updateFalling; their count in use grows with the stage.
     */
    static Monster[] farMonsters;
    /**
     * The player object: its x drives the view, and it receives fire and reload from the keys.
     */
    static HudPanel hud;
    static String[] mainLabels;
    static String[] recordNames;
    static String blank = "";
    static String[] statLabels;
    static String[] helpLines;
    /**
     * While the level file is read these hold obj.pak entry numbers; loading each entry replaces
     * the number with the count of copies to create, and bossCount becomes 1.
     */
    static short bossCount;
    static short leftCount;
    static short levelEntry;
    static short rightCount;
    static short farCount;
    static short hudCode;
    static Image[] splashImages;
    // Released by Game.shutdown; nothing loads them, so they stay null.
    static FrameSet[] animationSets;
    static Object sceneData;
    static FrameSet titleGraphics, hudGraphics, menuGraphics, fontGraphics, effectGraphics;
    static AnimatedSprite playerFrame;

    /**
     * Reads every sheet in gr.pak, then both splash images; the loop runs with i at 0 and at 1,
     * loading /sp0.png and /sp1.png. The game starts in state 0 with flag bit 4 set, and drawScene
     * then picks the image by splashIndex.
     */
    GameScreen() throws Exception {
        super(false);
        loadPak("gr.pak");
        splashImages = new Image[2];
        int i = -1;
        while (i++ < 1) {
            splashImages[i] = Image.createImage("/sp" + i + ".png");
        }
        splashImage = splashImages[1];
        setFlagBits(4, 0);
        splashIndex = 0;
        state = 0;
    }

    /**
     * Puts a score into the first slot it beats, shifting the rest down and dropping the last.
     * Example: scores 90, 70, 50, 20 and position 60 stop at slot 2, one entry moves from slot 2
     * to 3, giving 90, 70, 60, 50. A tie goes below the existing score, and a score that beats
     * none is not stored.
     */
    static void insertScore(String name, int position) {
        for (int i = 0; i < 4; ++i) {
            if (position <= recordScores[i]) continue;
            System.arraycopy(recordScores, i, recordScores, i + 1, 3 - i);
            System.arraycopy(recordNames, i, recordNames, i + 1, 3 - i);
            recordNames[i] = name;
            recordScores[i] = position;
            break;
        }
    }

    /**
     * Sound 0 is always stopped first and restarted only in the non-gameplay states, and only when
     * sfxOn is set, so during play it stays off.
     */
    static void updateView() {
        GameCanvasBase.stopSound(0);
        if ((state == 0 || state == 1 || state == 6 || state == 5 || state == 2 || state == 4) && sfxOn) {
            GameCanvasBase.playSound(0);
        }
    }

    /**
     * The main menu leads to level choice (page 6), then mode choice (page 5), whose confirmation
     * launches the game; the pause and name-entry screens answer here as well.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Any exception from a handler is caught and dropped, leaving whatever state changes were
        // made before it.
        try {
            switch (state) {
                case 2: {
                    switch (menuIndex) {
                        case 0: {
                            if (command.getCommandType() == Command.BACK) break;
                            // Without altLayout the first visible entry counts as case 1, so
                            // selection 0 opens the level choice and selection 5 reaches shutdown.
                            int n = menus[menuIndex].selected + (altLayout ? 0 : 1);
                            switch (n) {
                                case 0: {
                                    if (!Game.started) break;
                                    break;
                                }
                                case 1: {
                                    if (command.getCommandType() == Command.BACK) break;
                                    menuIndex = 6;
                                    break;
                                }
                                case 2: 
                                case 3: 
                                case 4: 
                                case 5: {
                                    // Main menu entries 2 to 5 open pages 1 to 4; entry 3, for
                                    // example, sets menuIndex 2.
                                    menuIndex = n - 2 + 1;
                                    break;
                                }
                                case 6: {
                                    Game.shutdown();
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (command.getCommandType() == Command.BACK) {
                                // Checkbox changes take effect only when the page is left with
                                // Back; the third box exists only on devices whose page has three
                                // entries.
                                sfxOn = menus[1].checked[0];
                                musicOn = menus[1].checked[1];
                                if (menus[1].checked.length == 3) {
                                    vibrateOn = menus[1].checked[2];
                                }
                                menuIndex = 0;
                                GameScreen.updateView();
                            }
                            break;
                        }
                        case 2: 
                        case 3: 
                        case 4: {
                            menuIndex = 0;
                            break;
                        }
                        case 5: {
                            // Without Game.started any command, not only Back, returns to the
                            // level choice.
                            if (command.getCommandType() == Command.BACK || !Game.started) {
                                menuIndex = 6;
                            } else {
                                gameMode = menus[5].selected;
                                GameCanvasBase.stopSound(0);
                                Game.launch(false);
                            }
                            break;
                        }
                        case 6: {
                            if (command.getCommandType() == Command.BACK) {
                                menuIndex = 0;
                            } else {
                                // The chosen level is kept for loadGameData, which opens this
                                // entry of lev.pak, and the flow moves on to the mode page.
                                levelEntry = (short)menus[6].selected;
                                menuIndex = 5;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    if (command.getCommandType() == Command.BACK) {
                        // Both totals move by the pause length, so the time limit is extended by
                        // exactly the time spent paused: paused from 10000 to 14000, each gains
                        // 4000.
                        pauseTotal += GameCanvasBase.lastFrameTime - pauseStart;
                        levelEnd += GameCanvasBase.lastFrameTime - pauseStart;
                        state = 3;
                        GameScreen.updateView();
                        break;
                    }
                    // The three items follow the order buildPauseMenu adds them: resume, launch
                    // again, shut down.
                    switch (pauseMenu.selected) {
                        case 0: {
                            pauseTotal += GameCanvasBase.lastFrameTime - pauseStart;
                            levelEnd += GameCanvasBase.lastFrameTime - pauseStart;
                            state = 3;
                            GameScreen.updateView();
                            break;
                        }
                        case 1: {
                            Game.launch(true);
                            break;
                        }
                        case 2: {
                            Game.shutdown();
                        }
                    }
                    break;
                }
                case 6: {
                    if (command.getCommandType() == Command.BACK) {
                        menuIndex = 0;
                    } else if (command.getCommandType() == Command.OK) {
                        // Only OK stores the entered name with the score. Back and
                        // OK both relaunch.
                        GameScreen.insertScore(nameMenu.items[0], HudPanel.score);
                        // menuIndex 3 is the records page.
                        menuIndex = 3;
                    }
                    Game.launch(true);
                }
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Rebuilds the pause menu from scratch each time play is paused, with the selection back on
     * the first entry; measure runs after all items are in place.
     */
    static void buildPauseMenu() {
        pauseMenu.selected = pauseMenu.count = 0;
        pauseMenu.addItem(mainLabels[1]);
        pauseMenu.addItem(mainLabels[2]);
        pauseMenu.addItem(mainLabels[3]);
        pauseMenu.measure();
    }

    /**
     * Labels 17 to 20 are headings between groups, and labels 0 to 14 each get the matching value
     * appended; count is reset first so a second call does not append twice.
     */
    static void buildStatsPanel() {
        statsMenu.count = 0;
        statsMenu.addItem(statLabels[17]);
        statsMenu.addItem(statLabels[0] + HudPanel.score);
        statsMenu.addItem(statLabels[1] + GameScreen.formatTime(levelEnd - pauseTotal));
        statsMenu.addItem(statLabels[18]);
        statsMenu.addItem(statLabels[2] + counts[2]);
        statsMenu.addItem(statLabels[3] + counts[3]);
        statsMenu.addItem(statLabels[4] + counts[4]);
        statsMenu.addItem(statLabels[5] + counts[5]);
        statsMenu.addItem(statLabels[19]);
        statsMenu.addItem(statLabels[6] + counts[6]);
        statsMenu.addItem(statLabels[7] + counts[7]);
        statsMenu.addItem(statLabels[8] + counts[8]);
        statsMenu.addItem(statLabels[9] + counts[9]);
        statsMenu.addItem(statLabels[10] + counts[10]);
        statsMenu.addItem(statLabels[11] + counts[11]);
        statsMenu.addItem(statLabels[20]);
        statsMenu.addItem(statLabels[12] + counts[12]);
        statsMenu.addItem(statLabels[13] + counts[13]);
        statsMenu.addItem(statLabels[14] + counts[14]);
        int n = counts[15];
        // The percentage line is skipped when counts[12] is 0, avoiding a division by zero; with
        // counts[15] 7 and counts[12] 20 it reads 35%.
        if (counts[12] != 0) {
            int n2 = n * 100 / counts[12];
            statsMenu.addItem(statLabels[15] + n2 + "%");
        }
    }

    /**
     * bl is true for a press and false for a release; the raw key is translated by
     * GameCanvasBase.mapKey first, and any exception is swallowed.
     */
    void handleKey(int n, boolean bl) {
        try {
            pressed = bl;
            n = GameCanvasBase.mapKey(n);
            switch (state) {
                // Any key, pressed or released, skips the splash and shows the menus with the
                // second splash image.
                case 0: {
                    state = 2;
                    splashIndex = 1;
                    splashImage = splashImages[splashIndex];
                    break;
                }
                case 2: {
                    // Releases are ignored, and keys that arrive before the menu pages exist are
                    // dropped.
                    if (!bl || menus == null || menus[menuIndex] == null) break;
                    menus[menuIndex].handleKey(n);
                    break;
                }
                case 3: {
                    // n2 collects movement bits, 1 left, 2 right, 4 up, 8 down; the corner keys
                    // combine two, so key 9 gives 8 + 2 = 10 for down and right.
                    int n2 = 0;
                    if (n == KEY_NUM0 && bl) {
                        // Key 0 cycles the view mode 0, 1, 2 on each press.
                        HudPanel.viewMode = (short)((HudPanel.viewMode + 1) % 3);
                    }
                    keyDir = -1;
                    switch (n) {
                        // A mapped key of -1 also counts as fire, and only presses fire.
                        case -1: 
                        case GameCanvasBase.FIRE: 
                        case KEY_NUM5: {
                            if (!bl) break;
                            hud.fire();
                            break;
                        }
                        case GameCanvasBase.RIGHT: 
                        case KEY_NUM6: {
                            n2 = 2;
                            keyDir = 1;
                            break;
                        }
                        case GameCanvasBase.DOWN: 
                        case KEY_NUM8: {
                            n2 = 8;
                            keyDir = 2;
                            break;
                        }
                        case GameCanvasBase.LEFT: 
                        case KEY_NUM4: {
                            n2 = 1;
                            keyDir = 3;
                            break;
                        }
                        case GameCanvasBase.UP: 
                        case KEY_NUM2: {
                            n2 = 4;
                            keyDir = 0;
                            break;
                        }
                        // Corner keys set movement bits but leave keyDir at -1, so they never
                        // count toward taps.
                        case KEY_NUM9: {
                            n2 = 10;
                            break;
                        }
                        case KEY_NUM3: {
                            n2 = 6;
                            break;
                        }
                        case KEY_NUM1: {
                            n2 = 5;
                            break;
                        }
                        case KEY_NUM7: {
                            n2 = 9;
                            break;
                        }
                        // The left soft key pauses; the pause start time is kept so resuming can
                        // push back the time limit.
                        case GameCanvasBase.SOFT_KEY_1: {
                            if (!bl) break;
                            pauseStart = GameCanvasBase.lastFrameTime;
                            GameScreen.buildPauseMenu();
                            state = 4;
                            GameScreen.updateView();
                            break;
                        }
                        case GameCanvasBase.SOFT_KEY_2: 
                        case KEY_STAR: {
                            if (!bl) break;
                            hud.reload();
                        }
                    }
                    // repeated presses of the same direction within 300 ms raise the tap count up to 3
                    if (bl && keyDir != -1) {
                        // Example: presses of right at 1000, 1200 and 1400 give tapCount 1, 2 and
                        // 3, a fourth at 1600 stays at 3, and a press 300 or more after the
                        // previous one, or in a new direction, starts again at 1.
                        if (lastKey == keyDir && lastTapTime + 300L > GameCanvasBase.lastFrameTime) {
                            if (tapCount < 3) {
                                ++tapCount;
                            }
                        } else {
                            tapCount = 1;
                            lastKey = keyDir;
                        }
                        lastTapTime = GameCanvasBase.lastFrameTime;
                    }
                    // A press sends its bits as setFlag's first argument; a release, or a press
                    // that moves nowhere, sends 0 first and the bits second.
                    if (bl && n2 != 0) {
                        HudPanel.setFlag(n2, 0);
                        break;
                    }
                    HudPanel.setFlag(0, n2);
                    break;
                }
                case 4: {
                    if (!bl) break;
                    pauseMenu.handleKey(n);
                    break;
                }
                case 5: {
                    if (!bl) break;
                    // The right soft key leaves the statistics: a score above the lowest record
                    // opens name entry, anything else relaunches. With the lowest record at 40, a
                    // score of 41 goes to name entry and 40 does not.
                    if (n == GameCanvasBase.SOFT_KEY_2) {
                        menuIndex = 0;
                        GameScreen.updateView();
                        if (HudPanel.score > recordScores[recordScores.length - 1]) {
                            state = 6;
                            break;
                        }
                        Game.launch(true);
                        break;
                    }
                    // Every other key goes to the statistics page itself.
                    statsMenu.handleKey(n);
                    break;
                }
                case 6: {
                    if (!bl) break;
                    // Select reaches the name menu as the left soft key, which stores the name.
                    if (n == GameCanvasBase.FIRE) {
                        n = GameCanvasBase.SOFT_KEY_1;
                    }
                    nameMenu.handleKey(n);
                }
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Paints one frame for the current state and, in state 3, also runs the game's per-frame
     * update. States 0 and 2 fall through to a shared clear, splash and menu paint; the others
     * return after their own painting.
     */
    void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        switch (state) {
            case 0: {
                splashImage = splashImages[splashIndex];
                // A zero splashTime marks the first splash frame, which only starts the clock.
                if (splashTime == 0L) {
                    splashTime = GameCanvasBase.lastFrameTime;
                    break;
                }
                // After more than 3000 ms the next image is chosen. This frame's image was taken
                // before the index moves, so splashIndex reaching 2 never indexes the two-entry
                // array before state 2 takes over.
                if (GameCanvasBase.lastFrameTime - splashTime > 3000L) {
                    splashTime = GameCanvasBase.lastFrameTime;
                    if (++splashIndex >= 2) {
                        state = 2;
                    }
                }
                break;
            }
            case 1: {
                if (splashImage != null) {
                    // The image is centred on the 176x208 screen.
                    graphics.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                }
                // An outline, then a fill scaled from loadProgress over 168 pixels: at 37 percent
                // the fill is 168 * 37 / 100 = 62 pixels wide.
                graphics.setColor(6316128);
                graphics.drawRect(2, 196, 171, 10);
                graphics.setColor(10526880);
                graphics.fillRect(4, 198, 168 * loadProgress / 100, 7);
                return;
            }
            case 2: {
                break;
            }
            case 4: {
                // States 4 to 6 paint only their menu, without clearing the screen first.
                pauseMenu.paint(graphics);
                return;
            }
            case 5: {
                // The statistics page is stretched over the whole 176 by 208 screen each frame.
                statsMenu.posX = 0;
                statsMenu.posY = 0;
                statsMenu.width = 176;
                statsMenu.height = 208;
                statsMenu.paint(graphics);
                return;
            }
            case 6: {
                nameMenu.paint(graphics);
                return;
            }
            case 3: {
                int n;
                // The HUD moves first, so the scroll worked out below follows the player's new x.
                hud.update();
                if (needsRedraw) {
                    // the scroll mode decides how the view follows the player
                    switch (HudPanel.viewMode) {
                        case 0: {
                            // Mode 0 centres the player: with hud.x 300 and scrollRange 224
                            // scrollX is 212, at hud.x 350 it would be 262 and is held at 224, and
                            // near the left edge it stops at 0.
                            playerX = hud.x - 88;
                            scrollX = playerX > 0 ? playerX : 0;
                            if (scrollX > scrollRange) {
                                scrollX = scrollRange;
                            }
                            break;
                        }
                        case 1: {
                            playerX = hud.x;
                            // Mode 1 scrolls only when the player leaves the band from 10 to 166
                            // pixels across the screen: with scrollX 0 and the player at 180,
                            // scrollX becomes 10 + 180 - 176 = 14, which puts the player at 166
                            // again.
                            if (playerX - scrollX > 166) {
                                scrollX = 10 + playerX - 176;
                                if (scrollX > scrollRange) {
                                    scrollX = scrollRange;
                                }
                                break;
                            }
                            if (playerX - scrollX >= 10) break;
                            scrollX = playerX - 10;
                            if (scrollX < 0) {
                                scrollX = 0;
                            }
                            break;
                        }
                        case 2: {
                            playerX = hud.x;
                            // Mode 2 scrolls in proportion to the player's place in the level: a
                            // 400 pixel level gives scrollSpan 401 and maxScroll 226, so a player
                            // at 200 gives 226 * 200 / 401 = 112.
                            scrollSpan = levelWidth + 1;
                            maxScroll = scrollSpan - 176 + 1;
                            scrollX = maxScroll * playerX / scrollSpan;
                            break;
                        }
                    }
                    // Parallax in 16.16 fixed point: with topRatio 29549 and scrollX 224, 224 *
                    // 29549 >> 16 = 100, so the top layer moves 100 pixels while the view moves
                    // 224.
                    bgScroll = scrollX * topRatio >> 16;
                    sideScroll = scrollX * sideRatio >> 16;
                    topSprite.setPosition(bgScroll, topY);
                    sideMap.setPosition(sideScroll, mapStartY);
                }
                // The stage only rises, once per scoreTable[24] units of score, so that table
                // entry must be nonzero.
                if (stage < (n = HudPanel.score / HudPanel.scoreTable[24])) {
                    stage = n;
                }
                // more objects become active as the stage rises
                int n4 = farCount * (stage + 1) >> 2;
                if (n4 < 1) {
                    n4 = 1;
                } else if (n4 > farCount) {
                    n4 = farCount;
                }
                index = 0;
                while (index < n4) {
                    farMonsters[index++].updateFalling();
                }
                int n5 = bossCount * (stage + 1) >> 2;
                if (n5 < 1) {
                    n5 = 1;
                } else if (n5 > bossCount) {
                    n5 = bossCount;
                }
                index = 0;
                while (index < n5) {
                    // bossCount is 1 after loading, so this updates the single boss.
                    bosses[index].tick();
                    ++index;
                }
                int n6 = leftCount * (stage + 1) >> 2;
                if (n6 < 1) {
                    n6 = 1;
                } else if (n6 > leftCount) {
                    n6 = leftCount;
                }
                index = 0;
                while (index < n6) {
                    leftMonsters[index++].updateRunner();
                }
                // Walkers grow by a fifth of rightCount per stage instead of a quarter: with
                // rightCount 5, stage 0 runs 1 and stage 4 runs all 5.
                int n7 = rightCount * (stage + 1) / 5;
                if (n7 < 1) {
                    n7 = 1;
                } else if (n7 > rightCount) {
                    n7 = rightCount;
                }
                index = 0;
                while (index < n7) {
                    rightMonsters[index++].updateWalker();
                }
                // Each swarm gets the scroll offset of the layer it moves with: none, the top
                // layer's or the side layer's.
                enemySwarm.update(0);
                bombSwarm.update(bgScroll);
                shotSwarm.update(sideScroll);
                itemSwarm.update(bgScroll);
                pickupSwarm.update(bgScroll);
                // The player sprite is drawn before the group and the HUD last, so the HUD sits
                // above the level.
                playerSprite.draw(graphics);
                // The group's clip window starts at scrollX and spans one screen.
                group.setClip(scrollX, 0, 176, 208);
                group.paintAt(graphics, 0, 0);
                hud.paint(graphics);
                needsRedraw = false;
                return;
            }
            default: {
                return;
            }
        }
        // Shared by states 0 and 2: clear to black, centre the splash image, and in state 2 paint
        // the open menu page over it.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (state == 2 && menus != null && menus[menuIndex] != null) {
            menus[menuIndex].paint(graphics);
        }
    }

    static void onResume() {
    }

    static void onPaintOverlay(Graphics graphics) {
    }

    static void onHide() {
    }

    /**
     * Reads the saved settings, then starts or stops the menu sound to match sfxOn.
     */
    static void loadSettingsAndMusic() throws Exception {
        GameScreen.loadSettings();
        GameScreen.updateView();
    }

    /**
     * True if any bit of n is set: with flags 4, hasFlag(4) and hasFlag(6) are true and hasFlag(2)
     * is false.
     */
    static boolean hasFlag(int n) {
        return (flags & n) != 0;
    }

    protected void keyPressed(int n) {
        handleKey(n, true);
    }

    protected void keyReleased(int n) {
        handleKey(n, false);
    }

    /**
     * The record holds the music, vibrate and sound flags, then four name and score pairs, the
     * same order shutdownBase writes.
     */
    static void loadSettings() {
        try {
            DataInputStream dataInputStream = Game.readRecord("divcfg");
            musicOn = dataInputStream.readBoolean();
            vibrateOn = dataInputStream.readBoolean();
            sfxOn = dataInputStream.readBoolean();
            recordNames = new String[4];
            recordScores = new int[4];
            for (int i = 0; i < 4; ++i) {
                recordNames[i] = dataInputStream.readUTF();
                recordScores[i] = dataInputStream.readInt();
            }
        }
        catch (Exception exception) {
            // On any failure, including a missing record or a read that stops partway, all
            // settings default to on and the records are dropped, so the menu load makes up a
            // fresh list.
            sfxOn = true;
            vibrateOn = true;
            musicOn = true;
            recordNames = null;
            recordScores = null;
        }
    }

    /**
     * Every reader consumes its stream field by field, so the order of the reads here is the file
     * format; moving any read shifts all later values.
     */
    static void loadGameData() throws Exception {
        if (loadingLevel) {
            DataInputStream in = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
            // gm.bin begins with five colours, then face, style and size for Font.getFont, then
            // three string arrays.
            int backColor = in.readInt();
            int textColor = in.readInt();
            int highlightColor = in.readInt();
            int gradientColor = in.readInt();
            int borderColor = in.readInt();
            Font font = Font.getFont(in.readInt(), in.readInt(), in.readInt());
            mainLabels = Game.readStringArray(in);
            statLabels = Game.readStringArray(in);
            counts = new int[16];
            helpLines = Game.readStringArray(in);
            // The pause menu's capacity is one less than the labels, since mainLabels[0] is its
            // title.
            pauseMenu = new ItemList(ItemList.MODE_SINGLE, mainLabels.length - 1, mainLabels[0], 26, font, backColor, borderColor, textColor, highlightColor);
            pauseMenu.gradientEnd = gradientColor;
            statsMenu = new ItemList(ItemList.MODE_TEXTVIEWER, statLabels.length - 1, statLabels[16], 25, font, backColor, borderColor, textColor, highlightColor);
            statsMenu.gradientEnd = gradientColor;
            pauseMenu.listener = Game.screen;
            statsMenu.listener = Game.screen;
            pauseMenu.showSoftkeys = false;
            nameMenu = new ItemList(ItemList.MODE_TEXTINPUT, 1, menuTitle, 26, font, backColor, borderColor, textColor, highlightColor);
            nameMenu.gradientEnd = gradientColor;
            nameMenu.addItem(mainLabels[1]);
            // Multi-tap letter groups for keys 0 to 9, in key order.
            nameMenu.keyLabels = new String[]{" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
            // The menu is measured while it holds a label, then emptied, so its size fits the
            // label while the name starts blank; its width is then fixed at 168.
            nameMenu.measure();
            nameMenu.items[0] = "";
            nameMenu.width = 168;
            nameMenu.listener = Game.screen;
            nameMenu.showSoftkeys = false;
            in.close();
            loadProgress = 5;
            group = new SpriteGroup();
            DataInputStream weapons = new DataInputStream(Game.instance.getClass().getResourceAsStream("/wp.bin"));
            // The five swarms share one stream, so they must be loaded in the order the file
            // stores them.
            shotSwarm = new Swarm();
            shotSwarm.load(weapons);
            itemSwarm = new Swarm();
            itemSwarm.load(weapons);
            enemySwarm = new Swarm();
            enemySwarm.load(weapons);
            bombSwarm = new Swarm();
            bombSwarm.load(weapons);
            pickupSwarm = new Swarm();
            pickupSwarm.load(weapons);
            weapons.close();
            loadProgress = 10;
            Game.loadResource("obj.pak");
            Game.loadResource("lev.pak");
            // The level entry begins with width, height, speedStep and levelX; one byte after them
            // is skipped.
            DataInputStream level = Game.openEntry("lev.pak", levelEntry);
            levelWidth = level.readShort();
            levelHeight = level.readShort();
            speedStep = level.readShort();
            levelX = level.readShort();
            level.readByte();
            // three tile layers: base, top and side
            index = 0;
            while (index < 3) {
                loadProgress = 15 + index * 5;
                short sheetId = level.readShort();
                TileMap tileMap = new TileMap(level.readShort(), level.readShort(), GameCanvasBase.findSheet(sheetId), level.readShort(), level.readShort());
                int columns = tileMap.getColumns();
                int offset = 0;
                int read;
                do {
                    // read may return fewer bytes than asked, so the loop keeps reading until the
                    // columns times rows grid is filled or the stream ends.
                    read = level.read(tileMap.tiles, offset, columns * tileMap.getRows() - offset);
                    offset += read;
                } while (read != -1 && offset < tileMap.tiles.length);
                // After the tiles come a fill colour, the layer's start y and one skipped short;
                // some layers then carry entry numbers.
                tileMap.fillColor = level.readInt();
                tileMap.onTick();
                mapStartY = level.readShort();
                tileMap.setPosition(0, mapStartY);
                level.readShort();
                switch (index++) {
                    case 0: {
                        baseMap = tileMap;
                        background = new Sprite(0, 0);
                        background.loadSheet(tileMap.buildImage());
                        background.setPosition(baseMap.getX(), baseMap.getY());
                        baseStartY = mapStartY;
                        // These two shorts are obj.pak entry numbers for the HUD and the walkers,
                        // not counts.
                        hudCode = level.readShort();
                        rightCount = level.readShort();
                        break;
                    }
                    case 1: {
                        topMap = tileMap;
                        topWidth = topMap.getPixelWidth();
                        topSprite = new Sprite(0, 0);
                        topSprite.loadSheet(tileMap.buildImage());
                        topY = mapStartY;
                        // Entry numbers for the runners and the boss.
                        leftCount = level.readShort();
                        bossCount = level.readShort();
                        break;
                    }
                    case 2: {
                        sideMap = tileMap;
                        // Entry number for the falling monsters; mapStartY is left at this side
                        // layer's start y.
                        farCount = level.readShort();
                    }
                }
            }
            // The player's sheet id ends the level entry.
            levelFrames = GameCanvasBase.findSheet(level.readShort());
            playerSprite = new Sprite(levelFrames.width, levelFrames.height);
            playerSprite.loadSheet(levelFrames);
            level.close();
            loadProgress = 30;
            // Each monster entry starts with a sheet id and two shorts for Monster, then the
            // effect sheet id and size, then the drawing offsets.
            DataInputStream left = Game.openEntry("obj.pak", leftCount);
            Monster monster = new Monster(GameCanvasBase.findSheet(left.readShort()), left.readShort(), left.readShort());
            short effectSheet = left.readShort();
            monster.effectWidth = left.readShort();
            monster.effectHeight = left.readShort();
            monster.effect = new AnimatedSprite(GameCanvasBase.findSheet(effectSheet), monster.effectWidth, monster.effectHeight);
            monster.effect.setVisible(false);
            monster.offsetX = left.readShort();
            monster.offsetY = left.readShort();
            // From here leftCount is the number of runners, replacing the entry number it held.
            leftCount = left.readShort();
            short startY = left.readShort();
            short spacing = left.readShort();
            short frameSetCount = left.readShort();
            if (frameSetCount != 0) {
                // Room for twice the frame sets read, because the second half is built below.
                monster.frames = new int[frameSetCount * 2][];
                for (int n = 0; n < frameSetCount; ++n) {
                    monster.frames[n] = Game.readIntArray(left);
                }
            }
            monster.effectFrames = new int[1][];
            monster.effectFrames[0] = Game.readIntArray(left);
            // the second half repeats each frame set one sheet row further on
            index = (short)(monster.sprite.data.width / monster.width);
            // index is borrowed to hold frames per row: a 192 pixel sheet with 32 pixel monsters
            // gives 6, so frame 2 becomes frame 8 in the second half.
            for (int n = 0; n < frameSetCount; ++n) {
                monster.frames[n + frameSetCount] = new int[monster.frames[n].length];
                for (int n2 = 0; n2 < monster.frames[n].length; ++n2) {
                    monster.frames[n + frameSetCount][n2] = monster.frames[n][n2] + index;
                }
            }
            // All monsters and the boss get the same reload values, 450 and 100, not values from
            // the data.
            monster.reloadBase = 450;
            monster.reloadRange = 100;
            monster.hitAreaCount = (byte)left.readShort();
            monster.hitAreas = new Hitbox[monster.hitAreaCount];
            for (int n = 0; n < monster.hitAreaCount; ++n) {
                monster.hitAreas[n] = new Hitbox(left.readShort(), left.readShort(), left.readShort(), left.readShort());
            }
            monster.frameDelay = left.readShort();
            monster.speed = left.readShort();
            monster.state = 0;
            if (leftCount > 0) {
                leftMonsters = new Monster[leftCount];
                leftMonsters[0] = monster;
                monster.y = startY;
                // Copies stack upward from startY: with startY 100 and spacing 30 the runners sit
                // at y 100, 70 and 40.
                for (short s = 1; s < leftCount; ++s) {
                    leftMonsters[s] = monster.copy();
                    leftMonsters[s].y = startY - spacing * s;
                }
            }
            left.close();
            loadProgress = 37;
            DataInputStream right = Game.openEntry("obj.pak", rightCount);
            Monster walker = new Monster(GameCanvasBase.findSheet(right.readShort()), right.readShort(), right.readShort());
            short walkerEffectSheet = right.readShort();
            walker.effectWidth = right.readShort();
            walker.effectHeight = right.readShort();
            walker.effect = new AnimatedSprite(GameCanvasBase.findSheet(walkerEffectSheet), walker.effectWidth, walker.effectHeight);
            walker.effect.setVisible(false);
            walker.offsetX = right.readShort();
            walker.offsetY = right.readShort();
            rightCount = right.readShort();
            // Walkers have a single frame set holding only frame 0.
            walker.frames = new int[1][];
            walker.frames[0] = new int[1];
            walker.frames[0][0] = 0;
            walker.effectFrames = new int[1][];
            walker.effectFrames[0] = Game.readIntArray(right);
            walker.reloadBase = 450;
            walker.reloadRange = 100;
            walker.hitAreaCount = (byte)right.readShort();
            walker.hitAreas = new Hitbox[walker.hitAreaCount];
            for (int n = 0; n < walker.hitAreaCount; ++n) {
                walker.hitAreas[n] = new Hitbox(right.readShort(), right.readShort(), right.readShort(), right.readShort());
            }
            walker.frameDelay = right.readShort();
            walker.state = 0;
            if (rightCount > 0) {
                rightMonsters = new Monster[rightCount];
                rightMonsters[0] = walker;
                // Each copy after the first gets a spawn time Monster.randomInt(2000) after the
                // current frame time, spreading their arrivals.
                for (short s = 1; s < rightCount; ++s) {
                    rightMonsters[s] = walker.copy();
                    rightMonsters[s].nextSpawn = GameCanvasBase.lastFrameTime + Monster.randomInt(2000);
                }
            }
            right.close();
            loadProgress = 44;
            DataInputStream far = Game.openEntry("obj.pak", farCount);
            Monster farMonster = new Monster(GameCanvasBase.findSheet(far.readShort()), far.readShort(), far.readShort());
            short farEffectSheet = far.readShort();
            farMonster.effectWidth = far.readShort();
            farMonster.effectHeight = far.readShort();
            farMonster.effect = new AnimatedSprite(GameCanvasBase.findSheet(farEffectSheet), farMonster.effectWidth, farMonster.effectHeight);
            farMonster.effect.setVisible(false);
            farMonster.offsetX = far.readShort();
            farMonster.offsetY = far.readShort();
            farCount = far.readShort();
            // Falling monsters read their frame sets and effect frames as counted lists, each
            // possibly empty.
            short frameCount = far.readShort();
            if (frameCount != 0) {
                farMonster.frames = new int[frameCount][];
                for (int n = 0; n < frameCount; ++n) {
                    farMonster.frames[n] = Game.readIntArray(far);
                }
            }
            short effectCount = far.readShort();
            if (effectCount != 0) {
                farMonster.effectFrames = new int[effectCount][];
                for (int n = 0; n < effectCount; ++n) {
                    farMonster.effectFrames[n] = Game.readIntArray(far);
                }
            }
            farMonster.frameDelay = 2000;
            farMonster.hitAreaCount = (byte)far.readShort();
            farMonster.hitAreas = new Hitbox[farMonster.hitAreaCount];
            for (int n = 0; n < farMonster.hitAreaCount; ++n) {
                farMonster.hitAreas[n] = new Hitbox(far.readShort(), far.readShort(), far.readShort(), far.readShort());
            }
            farMonster.frameDelay = far.readShort();
            farMonster.state = 0;
            if (farCount > 0) {
                farMonsters = new Monster[farCount];
                farMonsters[0] = farMonster;
                // Copies after the first get spread spawn times, as for the walkers.
                for (short s = 1; s < farCount; ++s) {
                    farMonsters[s] = farMonster.copy();
                    farMonsters[s].nextSpawn = GameCanvasBase.lastFrameTime + Monster.randomInt(2000);
                }
            }
            far.close();
            loadProgress = 51;
            // The boss entry lists its body, then a sheet and size for three tanks and another for
            // three bullets, all hidden at first.
            DataInputStream bossData = Game.openEntry("obj.pak", bossCount);
            Boss boss = new Boss(GameCanvasBase.findSheet(bossData.readShort()), bossData.readShort(), bossData.readShort());
            short tankSheet = bossData.readShort();
            boss.tankWidth = bossData.readShort();
            boss.tankHeight = bossData.readShort();
            boss.tanks = new AnimatedSprite[3];
            for (int n = 0; n < 3; ++n) {
                boss.tanks[n] = new AnimatedSprite(GameCanvasBase.findSheet(tankSheet), boss.tankWidth, boss.tankHeight);
                boss.tanks[n].setVisible(false);
            }
            loadProgress = 56;
            short bulletSheet = bossData.readShort();
            boss.shotWidth = bossData.readShort();
            boss.shotHeight = bossData.readShort();
            boss.bullets = new AnimatedSprite[3];
            for (int n = 0; n < 3; ++n) {
                boss.bullets[n] = new AnimatedSprite(GameCanvasBase.findSheet(bulletSheet), boss.shotWidth, boss.shotHeight);
                boss.bullets[n].setVisible(false);
            }
            // Three x offsets follow one shared y and are stored as pairs, so tankOffsets becomes
            // x0, y, x1, y, x2, y; shotOffsets uses the same layout, with n << 1 equal to 2n.
            short tankY = bossData.readShort();
            boss.tankOffsets = new int[6];
            for (int n = 0; n < 3; ++n) {
                boss.tankOffsets[n * 2] = bossData.readShort();
                boss.tankOffsets[n * 2 + 1] = tankY;
            }
            short shotY = bossData.readShort();
            boss.shotOffsets = new int[6];
            for (int n = 0; n < 3; ++n) {
                boss.shotOffsets[n << 1] = bossData.readShort();
                boss.shotOffsets[(n << 1) + 1] = shotY;
            }
            loadProgress = 62;
            // Three frame sets for the living boss and two for its dead state.
            boss.frameSets = new int[3][];
            boss.frameSets[0] = Game.readIntArray(bossData);
            boss.frameSets[1] = Game.readIntArray(bossData);
            boss.frameSets[2] = Game.readIntArray(bossData);
            boss.deadFrames = new int[2][];
            boss.deadFrames[0] = Game.readIntArray(bossData);
            boss.deadFrames[1] = Game.readIntArray(bossData);
            boss.hitAreaCount = (byte)bossData.readShort();
            boss.hitAreas = new Hitbox[boss.hitAreaCount];
            for (int n = 0; n < boss.hitAreaCount; ++n) {
                boss.hitAreas[n] = new Hitbox(bossData.readShort(), bossData.readShort(), bossData.readShort(), bossData.readShort());
            }
            boss.frameDelay = bossData.readShort();
            boss.state = 0;
            boss.reloadBase = 450;
            boss.reloadRange = 100;
            boss.speed = bossData.readShort();
            // Whatever the level named, exactly one boss is created.
            bossCount = 1;
            bosses = new Boss[1];
            bosses[0] = boss;
            bossData.close();
            loadProgress = 65;
            // The HUD entry gives the player sheet and size, a round icon, movement steps,
            // optional side sprites and a digit sheet; rounds start full at 6.
            DataInputStream hudData = Game.openEntry("obj.pak", hudCode);
            hud = new HudPanel(GameCanvasBase.findSheet(hudData.readShort()), hudData.readShort(), hudData.readShort());
            short roundSheet = hudData.readShort();
            HudPanel.roundWidth = hudData.readShort();
            HudPanel.roundHeight = hudData.readShort();
            HudPanel.roundIcon = new AnimatedSprite(GameCanvasBase.findSheet(roundSheet), HudPanel.roundWidth, HudPanel.roundHeight);
            HudPanel.maxRounds = 6;
            HudPanel.rounds = 6;
            hud.speedX = hudData.readShort();
            hud.vertStep = hudData.readShort();
            loadProgress = 73;
            // A boolean in the entry decides whether left and right side sprites exist; without
            // them both are null.
            if (hudData.readBoolean()) {
                FrameSet leftSheet = GameCanvasBase.findSheet(hudData.readShort());
                HudPanel.leftSprite = new AnimatedSprite(leftSheet, leftSheet.width, leftSheet.height);
                FrameSet rightSheet = GameCanvasBase.findSheet(hudData.readShort());
                HudPanel.rightSprite = new AnimatedSprite(rightSheet, rightSheet.width, rightSheet.height);
            } else {
                HudPanel.leftSprite = null;
                HudPanel.rightSprite = null;
            }
            short digitSheet = hudData.readShort();
            HudPanel.digitW = hudData.readShort();
            HudPanel.digitH = hudData.readShort();
            FrameSet digits = GameCanvasBase.findSheet(digitSheet);
            HudPanel.digitSprite = new AnimatedSprite(digits, HudPanel.digitW, HudPanel.digitH);
            hudData.close();
            loadProgress = 80;
            // layers are added front to back: the group paints index 0 last, on top
            group.add(background);
            index = 0;
            while (index < enemySwarm.count) {
                group.add(enemySwarm.sprites[index]);
                index = (short)(index + 1);
            }
            index = 0;
            // Each monster's effect is added just before its sprite.
            while (index < rightCount) {
                group.add(rightMonsters[index].effect);
                group.add(rightMonsters[index].sprite);
                index = (short)(index + 1);
            }
            index = 0;
            while (index < bombSwarm.count) {
                group.add(bombSwarm.sprites[index]);
                index = (short)(index + 1);
            }
            index = 0;
            while (index < leftCount) {
                group.add(leftMonsters[index].effect);
                group.add(leftMonsters[index].sprite);
                index = (short)(index + 1);
            }
            index = 0;
            while (index < itemSwarm.count) {
                group.add(itemSwarm.sprites[index]);
                index = (short)(index + 1);
            }
            index = 0;
            while (index < pickupSwarm.count) {
                group.add(pickupSwarm.sprites[index]);
                index = (short)(index + 1);
            }
            index = 0;
            // Each boss adds its three tanks, then its three bullets, then its body.
            while (index < bossCount) {
                for (int n = 0; n < 3; ++n) {
                    group.add(bosses[index].tanks[n]);
                }
                for (int n = 0; n < 3; ++n) {
                    group.add(bosses[index].bullets[n]);
                }
                group.add(bosses[index].sprite);
                index = (short)(index + 1);
            }
            group.add(topSprite);
            group.add(sideMap);
            index = 0;
            while (index < shotSwarm.count) {
                group.add(shotSwarm.sprites[index]);
                index = (short)(index + 1);
            }
            loadProgress = 85;
            index = 0;
            while (index < farCount) {
                // Far monsters are added last, so they paint below everything else in the group.
                group.add(farMonsters[index].sprite);
                group.add(farMonsters[index].effect);
                index = (short)(index + 1);
            }
            loadProgress = 93;
            // Entry 1000 of obj.pak holds the shared tables: one skipped short, 25 score values of
            // which scoreTable[24] is the score per stage, then the starting health and the time
            // limit.
            DataInputStream tables = Game.openEntry("obj.pak", 1000);
            tables.readShort();
            HudPanel.scoreTable = new int[25];
            index = 0;
            while (index < 25) {
                HudPanel.scoreTable[index] = tables.readShort();
                index = (short)(index + 1);
            }
            healthInit = tables.readInt();
            timeLimit = tables.readInt();
            tables.close();
            loadProgress = 95;
            loadProgress = 97;
            // The header's size is replaced by the base layer's pixel width and the fixed 208
            // pixel screen height.
            levelWidth = baseMap.getPixelWidth();
            levelHeight = 208;
            // scrollRange is divided into just below, so the base layer must not be exactly 176
            // pixels wide.
            scrollRange = levelWidth - 176;
            topRange = levelWidth - topMap.getPixelWidth() + 1;
            sideOffset = levelWidth - sideMap.getPixelWidth() + 1;
            // 16.16 fixed point parallax ratios
            topRatio = (topRange << 16) / scrollRange;
            sideRatio = (sideOffset << 16) / scrollRange;
            // A range below zero, from a layer wider than the level or a level narrower than the
            // screen, becomes half its size as a positive number: -26 becomes 13.
            if (scrollRange < 0) {
                scrollRange = -scrollRange / 2;
            }
            if (topRange < 0) {
                topRange = -topRange / 2;
            }
            if (sideOffset < 0) {
                sideOffset = -sideOffset / 2;
            }
            // After the three packs are warmed up, startLevel switches the game to state 3.
            Game.warmUp("txt.pak");
            Game.warmUp("lev.pak");
            Game.warmUp("obj.pak");
            GameScreen.startLevel();
        } else {
            loaded = false;
            if (splashImage == null) {
                splashImage = Image.createImage("/sp1.png");
            }
            DataInputStream in = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
            // mn.bin begins with five colours, the help page width and height, font values and the
            // default record names, then seven menu pages and three strings.
            int backColor = in.readInt();
            int textColor = in.readInt();
            int highlightColor = in.readInt();
            int gradientColor = in.readInt();
            int borderColor = in.readInt();
            int helpWidth = in.readInt();
            int helpHeight = in.readInt();
            Font font = Font.getFont(in.readInt(), in.readInt(), in.readInt());
            if (recordNames == null) {
                recordNames = Game.readStringArray(in);
                recordScores = new int[4];
                // Scores are built from the bottom up, each place adding Monster.randomInt(50) to
                // the one below, so with non-negative random values the list stays highest first
                // as insertScore expects.
                index = 3;
                while (index >= 0) {
                    if (index == 3) {
                        recordScores[index] = Monster.randomInt(100);
                    } else {
                        recordScores[index] = recordScores[index + 1] + Monster.randomInt(50);
                    }
                    --index;
                }
            } else {
                // Stored names are kept, and the defaults are read and thrown away so the stream
                // stays aligned with the pages that follow.
                Game.readStringArray(in);
            }
            loadProgress = 35;
            menus = new ItemList[7];
            for (int page = 0; page < 7; ++page) {
                // Each page is a string array, a mode int, the list size, a title, another int,
                // and for combobox pages a position and an item icon.
                String[] lines = Game.readStringArray(in);
                if (page == 6) {
                    index = 0;
                }
                // Pages 0 and 6 get an empty title; any other page p takes main menu item p, or p
                // + 1 with altLayout, so page 2 with altLayout gets item 3. Page 0 is built first,
                // so its items exist here.
                menus[page] = new ItemList(in.readInt(), page == 6 ? lines.length - 1 : lines.length, page != 0 && page != 6 ? menus[0].items[altLayout ? page + 1 : page] : "", in.readInt(), font, backColor, borderColor, textColor, highlightColor);
                if (menus[page].mode == ItemList.MODE_COMBOBOX) {
                    menus[page].posX = in.readShort();
                    menus[page].posY = in.readShort();
                    menus[page].itemIcon = new AnimatedSprite(GameCanvasBase.findSheet(in.readShort()), in.readShort(), in.readShort());
                }
                menus[page].gradientEnd = gradientColor;
                int line = 0;
                // Page 6 uses its first line as the title, which is why its capacity is one less
                // than its lines.
                if (page == 6) {
                    menus[6].title = lines[line++];
                }
                while (line < lines.length) {
                    menus[page].addItem(lines[line++]);
                }
                menus[page].measure();
                menus[page].listener = Game.screen;
                menus[page].showSoftkeys = false;
            }
            menuIndex = 0;
            // The level page's picture uses sheet 100, shown 80 by 60.
            menus[6].sprite = new AnimatedSprite(GameCanvasBase.findSheet((short)100), 80, 60);
            // menuTitle becomes the title of the name-entry menu when a level loads.
            menuTitle = in.readUTF();
            creditsText = in.readUTF();
            footerText = in.readUTF();
            in.close();
            loadProgress = 80;
            menus[2].width = helpWidth;
            menus[2].height = helpHeight;
            // The settings checkboxes start from the loaded flags; the third exists only when the
            // page has three entries.
            menus[1].checked[0] = sfxOn;
            menus[1].checked[1] = musicOn;
            if (menus[1].checked.length == 3) {
                menus[1].checked[2] = vibrateOn;
            }
            // Only scores above zero are listed, each as name - score.
            menus[3].allocate(4);
            recordCount = (byte)recordNames.length;
            for (int n = 0; n < recordCount; ++n) {
                if (recordScores[n] > 0) {
                    menus[3].addItem(recordNames[n] + " - " + recordScores[n]);
                }
            }
            menus[3].measure();
            loadProgress = 90;
            // A state of 0 is kept so the splash sequence can finish; any other state moves to the
            // menus.
            state = state != 0 ? 2 : state;
            menuIndex = 0;
        }
    }

    static void onInit() {
    }

    /**
     * Clears the bits in n2, then sets those in n: with flags 6, setFlagBits(1, 2) gives 6 & ~2 |
     * 1 = 5.
     */
    static void setFlagBits(int n, int n2) {
        flags = flags & ~n2 | n;
    }

    /**
     * A pack is an int count, then count entries of id, offset and length, then the sheets
     * themselves one after another in table order. The global sheetIds and sheets arrays are
     * replaced, with sheets[i] holding the sheet whose id is sheetIds[i].
     */
    static void loadPak(String string) throws Exception {
        int n;
        String string2 = "/" + string;
        DataInputStream dataInputStream = new DataInputStream(Game.instance.getClass().getResourceAsStream(string2));
        int n2 = dataInputStream.readInt();
        short[] sArray = new short[n2];
        int[] lengths = new int[n2];
        int[] offsets = new int[n2];
        for (n = 0; n < n2; ++n) {
            // Ids are stored as ints but kept as shorts.
            sArray[n] = (short)dataInputStream.readInt();
            offsets[n] = dataInputStream.readInt();
            lengths[n] = dataInputStream.readInt();
        }
        GameCanvasBase.sheetIds = new short[sArray.length];
        GameCanvasBase.sheets = new FrameSet[sArray.length];
        for (n = 0; n < n2; ++n) {
            GameCanvasBase.sheetIds[n] = sArray[n];
            GameCanvasBase.sheets[n] = GameCanvasBase.readSheet(sArray[n], dataInputStream);
        }
        dataInputStream.close();
    }

    /**
     * Writes the settings and the four records in the layout loadSettings reads. Any exception,
     * such as records that are still null, is swallowed; if it comes before Game.saveRecord,
     * nothing is saved.
     */
    static void shutdownBase() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(musicOn);
            dataOutputStream.writeBoolean(vibrateOn);
            dataOutputStream.writeBoolean(sfxOn);
            for (int i = 0; i < 4; ++i) {
                dataOutputStream.writeUTF(recordNames[i]);
                dataOutputStream.writeInt(recordScores[i]);
            }
            Game.saveRecord("divcfg", byteArrayOutputStream);
        }
        catch (Exception exception) {
        }
    }

    static void onShutdown() throws Exception {
    }

    /**
     * Resets per-level state and switches to play: counters, score and stage cleared, the player
     * placed at the level centre (200, 104 on a 400 pixel level), and the time limit counted from
     * the current frame time.
     */
    static void startLevel() {
        tapCount = 1;
        state = 3;
        for (int i = 0; i < 16; ++i) {
            counts[i] = 0;
        }
        HudPanel.score = 0;
        stage = 0;
        hud.x = levelWidth >> 1;
        hud.y = levelHeight >> 1;
        needsRedraw = true;
        switch (gameMode) {
            case 0: {
                levelEnd = GameCanvasBase.lastFrameTime + timeLimit;
                break;
            }
            case 1: {
                // Only mode 1 refills health from the value read with the tables.
                HudPanel.health = healthInit;
                break;
            }
            default: {
                break;
            }
        }
        pauseTotal = GameCanvasBase.lastFrameTime;
        levelEnd = GameCanvasBase.lastFrameTime + timeLimit;
    }

    /**
     * Turns milliseconds into mm:ss, or h:mm:ss from an hour up: 75000 gives 01:15, and 3725000
     * gives 62 minutes, shown as 1:02:05.
     */
    static String formatTime(long l) {
        String string = "";
        int n = (int)(l / 1000L);
        int n2 = n / 60;
        n %= 60;
        if (n2 < 60) {
            string = string + (n2 < 10 ? "0" : "") + n2 + ":" + (n < 10 ? "0" : "") + n;
        } else {
            int n3 = n2 / 60;
            n2 %= 60;
            string = string + n3 + ":" + (n2 < 10 ? "0" : "") + n2 + ":" + (n < 10 ? "0" : "") + n;
        }
        return string;
    }

    /**
     * With loadingLevel set only the splash image is dropped; otherwise the HUD, group, monsters,
     * bosses and swarms are released and nulled, and loadProgress is raised as each group goes.
     */
    static void releaseResources() throws Exception {
        if (loadingLevel) {
            splashImage = null;
        } else {
            try {
                int n;
                hud.release();
                hud = null;
                group.disposeAll();
                group = null;
                loadProgress = 10;
                if (farMonsters != null) {
                    for (n = 0; n < farMonsters.length; ++n) {
                        farMonsters[n].release();
                        farMonsters[n] = null;
                    }
                    farMonsters = null;
                }
                loadProgress = 20;
                if (bosses != null) {
                    for (n = 0; n < bosses.length; ++n) {
                        bosses[n].release();
                        bosses[n] = null;
                    }
                    bosses = null;
                }
                loadProgress = 30;
                if (rightMonsters != null) {
                    for (n = 0; n < rightMonsters.length; ++n) {
                        rightMonsters[n].release();
                        rightMonsters[n] = null;
                    }
                    rightMonsters = null;
                }
                loadProgress = 40;
                if (leftMonsters != null) {
                    for (n = 0; n < leftMonsters.length; ++n) {
                        leftMonsters[n].release();
                        leftMonsters[n] = null;
                    }
                    leftMonsters = null;
                }
                if (bombSwarm != null) {
                    bombSwarm.clear();
                    bombSwarm = null;
                }
                if (enemySwarm != null) {
                    enemySwarm.clear();
                    enemySwarm = null;
                }
                if (shotSwarm != null) {
                    shotSwarm.clear();
                    shotSwarm = null;
                }
                if (pickupSwarm != null) {
                    pickupSwarm.clear();
                    pickupSwarm = null;
                }
                if (itemSwarm != null) {
                    itemSwarm.clear();
                    itemSwarm = null;
                }
                loadProgress = 50;
            }
            catch (Exception exception) {
                // A failure is printed and stops the remaining releases, but the collection below
                // still runs.
                exception.printStackTrace();
            }
        }
        // Whichever branch ran, the collector is asked to run and the thread sleeps 200 ms;
        // loadProgress is left at 33 afterwards.
        System.gc();
        Thread.sleep(200L);
        loadProgress = 33;
    }

    static void onLoadTables(short[] sArray) {
    }
}
