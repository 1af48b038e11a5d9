import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    private Vector pickups = new Vector();
    private Vector effectList = new Vector();

    private byte[][][] collisionMap;
    private byte[][][] attackFrames;

    private Image[][] tileImages;
    private int[][] gridCells;
    private Vector decorations = new Vector();
    private Vector bullets2 = new Vector();
    private int[][] attackTable;
    private int[][][][] ogreFrames;

    private Vector enemies = new Vector();

    private int combo = 0;
    private int playerX, playerY;
    private int health = 50;
    private int lives = 3;
    private int score;
    private int difficulty = 0;
    private int frameRow = 0;
    private int frameCol = 0;
    private int hurtTimer = 0;
    private int respawnTimer = 0;
    private int animId2 = 0;
    private int animFrame2 = 0;
    private int bossHurtTimer = 0;
    private int bossTimer = 0;
    private int cameraY2 = 0;

    private MenuItem frontSprite;
    private MenuItem backSprite;

    private Image bannerImage;
    private int barHeight = 58;

    // qualified access avoids a forward reference to fields declared further down the class
    private static int packedKey = (GameCanvas.tintRed << 24) + (GameCanvas.tintGreen << 16) +
            (GameCanvas.cellSize << 8) + GameCanvas.jumpLimit;

    private static Font smallFont = Font.getFont(64, 0, 8);
    private static Image[] backgroundImages;
    private int[][] sprites;

    private String inputKey;

    private String inputKeyAlt;

    private String aboutText;
    private byte phase;
    private int timer;

    private boolean paused;

    private boolean canContinue;


    private MenuItem bonusMenu;

    private int moveSpeed;
    private int maxStep;

    ///////////////// спрайты снарядов
    private final void loadShotSprites() {
        InputStream stream = openResource("/shot.bin");
        try {
            //// per shot type:
            ///////////////// [0], [1] - image indices of flight and impact animations
            ///////////////// [2], [3] - frame counts of flight and impact animations
            ///////////////// [4] - 1 if gravity applies
            ///////////////// [6] - damage
            ///////////////// [7], [8] - anchor offset x, y
            ///////////////// [11], [12] - flight frame size; [13], [14] - flight image size
            ///////////////// [15], [16] - impact frame size; [17], [18] - impact image size
            int i, len;
            // A count of -1 at end of stream makes the array size negative. The catch below then
            // ends loading, with nothing filled in.
            len = stream.read();
            gridCells = new int[len][19];
            tileImages = new Image[gridCells.length][2];
            for (i = 0; i < gridCells.length; i++) {
                gridCells[i][0] = stream.read();
                gridCells[i][1] = stream.read();
                gridCells[i][2] = stream.read();
                gridCells[i][3] = stream.read();
                // These fields are read as signed bytes, so stored values 128-255 become negative.
                gridCells[i][4] = (byte) stream.read();
                gridCells[i][5] = (byte) stream.read();
                gridCells[i][6] = (byte) stream.read();
                gridCells[i][7] = stream.read();
                gridCells[i][8] = stream.read();
                gridCells[i][9] = stream.read();
                gridCells[i][10] = stream.read();
                // backgroundImages must already be loaded, because each shot type only indexes
                // into it.
                tileImages[i][0] = backgroundImages[gridCells[i][0]];
                tileImages[i][1] = backgroundImages[gridCells[i][1]];
                gridCells[i][13] = tileImages[i][0].getWidth();
                gridCells[i][14] = tileImages[i][0].getHeight();
                // Frame width is image width divided by frame count. For example a 48 px strip
                // with 4 frames gives 12. A frame count of 0 throws, and the catch leaves the
                // remaining types unset.
                gridCells[i][11] = tileImages[i][0].getWidth() / gridCells[i][2];
                gridCells[i][12] = tileImages[i][0].getHeight();
                gridCells[i][17] = tileImages[i][1].getWidth();
                gridCells[i][18] = tileImages[i][1].getHeight();
                gridCells[i][15] = tileImages[i][1].getWidth() / gridCells[i][3];
                gridCells[i][16] = tileImages[i][1].getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //// projectiles

    private final void addMover(int type, int x, int y, int vx, int vy, int dir, int timer, int strength) {
        int[] obj = new int[11];
        obj[0] = type;
        obj[1] = x;
        obj[2] = y;
        obj[3] = dir;
        obj[4] = strength;
        obj[5] = 0;
        obj[6] = vx;
        obj[7] = vy;
        obj[8] = timer;
        obj[9] = 100;
        obj[10] = 100;
        decorations.addElement(obj);
    }

    private final void moveMovers() {
        // Walks backwards because shots are removed from the vector inside the loop.
        for (int idx = decorations.size() - 1; idx >= 0; idx--) {
            int offset = 0;
            int[] obj = (int[]) decorations.elementAt(idx);
            int[] cell = gridCells[obj[0]];
            // obj[5]==1 is the impact phase. obj[4] counts impact frames up to cell[3]-1, and then
            // the shot is removed.
            if (obj[5] == 1) {
                if (obj[4] < cell[3] - 1) {
                    obj[4]++;
                    continue;
                } else {
                    decorations.removeElementAt(idx);
                }
                continue;
            }
            int x1a, y1a, x2a, y2a;
            int w = cell[11];
            int h = cell[12];
            int padX = cell[7];
            int padY = cell[8];
            // The box depends on obj[3]. Case 1 mirrors it to the left, and cases 2 and 3 swap
            // width and height for a vertical shot.
            switch (obj[3]) {
                case 1:
                    x1a = obj[1] + padX - w;
                    y1a = obj[2] - padY;
                    x2a = x1a + w;
                    y2a = y1a + h;
                    break;
                case 2:
                    x1a = obj[1] + padY - h;
                    y1a = obj[2] - padX;
                    x2a = x1a + h;
                    y2a = y1a + 100;
                    break;
                case 3:
                    x1a = obj[1] - padY;
                    y1a = obj[2] + padX - h;
                    x2a = x1a + h;
                    y2a = y1a + w;
                    break;
                case -1:
                case 4:
                case 5:
                case 6:
                case 7:
                    x1a = obj[1] - padX;
                    y1a = obj[2] - padY;
                    x2a = x1a + w;
                    y2a = y1a + h;
                    break;
                default:
                    x1a = 0;
                    y1a = 0;
                    x2a = 0;
                    y2a = 0;
                    break;
            }
            if (!isOnScreen(x1a, y1a, x2a, y2a)) {
                decorations.removeElementAt(idx);
                continue;
            }
            boolean stop = false;

            // obj[8]==1 shots hit bullets2 entries, pickups, effectList boxes and enemies. The
            // loops do not break, so one shot can damage every target it overlaps in the same
            // tick.
            if (obj[8] == 1) {
                for (int j = bullets2.size() - 1; j >= 0; j--) {
                    int[] bullet = (int[]) bullets2.elementAt(j);
                    if (bullet[7] == 1 || !isOnScreen(bullet[2] - getFrame(bullet)[0], bullet[3] - getFrame(bullet)[1],
                            bullet[2] + getFrame(bullet)[0], bullet[3] + 11) || x1a >= bullet[2] + getFrame(bullet)[0] || y1a >= bullet[3] + 11 || x2a <= bullet[2] - getFrame(bullet)[0] || y2a <= bullet[3] - getFrame(bullet)[1]) {
                        continue;
                    }
                    takeDamageFromBullet(bullet, cell[6]);
                    addScore(10);
                    stop = true;
                }
                for (int k = pickups.size() - 1; k >= 0; k--) {
                    int[] item = (int[]) pickups.elementAt(k);
                    if (item[5] != 0 || x1a >= item[1] + 12 || y1a >= item[2] + 14 || x2a <= item[1] - 12 || y2a <= item[2] - 14) {
                        continue;
                    }
                    activateEntry(item);
                    stop = true;
                }
                for (int idx1 = effectList.size() - 1; idx1 >= 0; idx1--) {
                    int effX1 = ((int[]) effectList.elementAt(idx1))[1];
                    int effY1 = ((int[]) effectList.elementAt(idx1))[2];
                    int effX2 = effX1 + ((int[]) effectList.elementAt(idx1))[3];
                    int effY2 = effY1 + ((int[]) effectList.elementAt(idx1))[4];
                    if (x1a >= effX2 || y1a >= effY2 || x2a <= effX1 || y2a <= effY1) {
                        continue;
                    }
                    tickProjectile((int[]) effectList.elementAt(idx1), cell[6]);
                    stop = true;
                }
                for (int idx1 = enemies.size() - 1; idx1 >= 0; idx1--) {
                    int[] enemy = (int[]) enemies.elementAt(idx1);
                    // Enemies use a fixed 21x19 box from their top-left corner. enemy[6] is hit
                    // points, and the enemy is removed with an effect at its centre once they
                    // reach 0 or less.
                    if ((enemy[5] == 0 ? enemy[0] <= x2a && enemy[1] <= y2a && enemy[0] + 21 >= x1a &&
                            enemy[1] + 19 >= y1a : enemy[0] <= x2a && enemy[1] <= y2a && enemy[0] + 21 >= x1a &&
                            enemy[1] + 19 >= y1a)) {
                        int dist1 = cell[6];
                        enemy[6] -= dist1;
                        if (enemy[6] <= 0) {
                            addEffect(4, enemy[0] + 10, enemy[1] + 9, 0, 0, 0, 0, -1, 0);
                            enemies.removeElement(enemy);
                        }
                        stop = true;
                    }
                }
            } else {
                switch (difficulty) {
                    case 0:
                        stop = overlapsPlayer(x1a, y1a, x2a, y2a);
                        if (stop) takeDamage(cell[6]);
                        break;
                    case 1:
                        // A hit ends the shot even when damage is 0 or the player is still
                        // invulnerable. Health is lost only when hurtTimer has run out, and that
                        // timer is then set to 10 ticks.
                        stop = respawnTimer <= 0 && x1a <= playerX + attackFrames[frameRow][frameCol][0] &&
                                x2a >= playerX - attackFrames[frameRow][frameCol][0] &&
                                y1a <= playerY + 11 &&
                                y2a >= playerY - attackFrames[frameRow][frameCol][1];
                        if (stop) {
                            int damage = cell[6];
                            if (hurtTimer <= 0 && damage > 0) {
                                health -= damage;
                                hurtTimer = 10;
                                setPlayerState(5);
                                if (health <= 0) {
                                    respawnTimer = 20;
                                    lives--;
                                    addEffect(2, playerX, playerY, 400, -700, 0, 100, -1, 2);
                                    addEffect(2, playerX, playerY, -200, -800, 0, 100, -1, 2);
                                    addEffect(2, playerX, playerY, -500, -600, 0, 100, -1, 2);
                                    addEffect(2, playerX, playerY, 700, -400, 0, 100, -1, 2);
                                }
                            }
                        }
                        break;
                    case 2:
                        stop = bossTimer <= 0 && x1a <= playerX + collisionMap[animId2][animFrame2][0] &&
                                x2a >= playerX - collisionMap[animId2][animFrame2][0] &&
                                y1a <= playerY + 11 &&
                                y2a >= playerY - collisionMap[animId2][animFrame2][1];
                        if (stop) {
                            int damage = cell[6];
                            if (bossHurtTimer <= 0 && damage > 0) {
                                health -= damage;
                                bossHurtTimer = 10;
                                setBossState(16);
                                if (health <= 0) {
                                    bossTimer = 20;
                                    lives--;
                                    addEffect(2, playerX, playerY, 400, -700, 0, 100, -1, 2);
                                    addEffect(2, playerX, playerY, -200, -800, 0, 100, -1, 2);
                                    addEffect(2, playerX, playerY, -500, -600, 0, 100, -1, 2);
                                    addEffect(2, playerX, playerY, 700, -400, 0, 100, -1, 2);
                                }
                            }
                        }
                        break;
                }
            }
            // A hit switches the shot to the impact phase and restarts its frame counter. It does
            // not move this tick.
            if (stop) {
                obj[5] = 1;
                obj[4] = 0;
                continue;
            }

            int x3 = obj[1];
            int y3 = obj[2];
            int x4 = obj[6] / 100;
            int y4 = obj[7] / 100;
            int sx = obj[6] > 0 ? 1 : (obj[6] < 0 ? -1 : 0);
            int sy = obj[7] > 0 ? 1 : (obj[7] < 0 ? -1 : 0);

            // walk the path pixel by pixel until a solid tile is hit
            if (sx != 0 && sy != 0) {
                if (Math.abs(y4) > Math.abs(x4)) {
                    for (int step = 0; step != y4; step += sy) {
                        offset = (step * x4) / y4;
                        if (tileAt((x3 + offset) >> 3, (y3 + step) >> 3) == 1) {
                            stop = true;
                            obj[1] = x3 + offset;
                            obj[2] = y3 + step;
                            break;
                        }
                    }
                } else {
                    for (int step = 0; step != x4; step += sx) {
                        offset = (step * y4) / x4;
                        if (tileAt((x3 + step) >> 3, (y3 + offset) >> 3) == 1) {
                            stop = true;
                            obj[1] = x3 + step;
                            obj[2] = y3 + offset;
                            break;
                        }
                    }
                }
            } else if (sx != 0) {
                for (int step = 0; step != x4; step += sx) {
                    if (tileAt((x3 + step) >> 3, (y3) >> 3) == 1) {
                        stop = true;
                        obj[1] = x3 + step;
                        obj[2] = y3;
                        break;
                    }
                }
            } else if (sy != 0) {
                for (int step = 0; step != y4; step += sy) {
                    if (tileAt((x3) >> 3, (y3 + step) >> 3) == 1) {
                        stop = true;
                        obj[1] = x3;
                        obj[2] = y3 + step;
                        break;
                    }
                }
            }
            if (stop) {
                obj[5] = 1;
                obj[4] = 0;
                continue;
            } else {
                // The sub-pixel remainder is dropped every tick. For example vx=250 moves 2 px,
                // and any speed under 100 in size never moves the shot on that axis.
                obj[1] += obj[6] / 100;
                obj[2] += obj[7] / 100;
            }
            // Gravity adds obj[10] (100, i.e. 1 px per tick) to the vertical speed after the move,
            // so it takes effect from the next tick.
            if (cell[4] == 1) {
                obj[7] += obj[10];
            }
            if (obj[4] < cell[2] - 1) {
                obj[4]++;
            } else {
                obj[4] = 0;
            }
        }
    }
    ///////////////// спрайты огра

    private void loadOgreSprites() {
        InputStream stream = openResource("/ogre.bin");
        try {

            int i, j, k, l;

            int numOgres = stream.read();
            attackTable = new int[numOgres][16];
            ogreFrames = new int[numOgres][6][][];
            int horzcols;
            for (i = 0; i < numOgres; i++) {

                // Sixteen signed bytes per ogre type, read later through getSpriteInfo.
                for (j = 0; j < 16; j++) {
                    attackTable[i][j] = (byte) stream.read();
                }

                for (j = 0; j < 6; j++) {

                    horzcols = stream.read();
                    
                    // Each frame holds 38 ints: 6 header values, then 4 blocks of 8 (6 bytes plus
                    // 2 shorts). Block 3 occupies 30..37.
                    ogreFrames[i][j] = new int[horzcols][38];

                    for (k = 0; k < horzcols; k++) {

                        for (l = 0; l < 6; l++) {
                            ogreFrames[i][j][k][l] = (byte) stream.read();
                        }

                        for (int i2 = 0; i2 < 4; i2++) {
                            for (l = 0; l < 6; l++) {
                                ogreFrames[i][j][k][6 + (i2 << 3) + l] = (byte) stream.read();
                            }
                            ogreFrames[i][j][k][6 + (i2 << 3) + 6] = readShort(stream);
                            ogreFrames[i][j][k][6 + (i2 << 3) + 7] = readShort(stream);
                        }

                    }

                }

            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Requests collection of the temporary read data after a large load.
        System.gc();

    }

    /**
     * Entity layout used here: 0 type, 4 frame, 6 state (0..5). frame[0] is half-width and
     * frame[1] is height above the origin. The feet sit 11 px below it.
     */
    private final int[] getFrame(int[] obj) {
        int id = obj[0];
        int state = obj[6];
        int frame = obj[4];
        return ogreFrames[id][state][frame];
    }

    private final int[] getSpriteInfo(int[] obj) {
        int id = obj[0];
        return attackTable[id];
    }

    /**
     * Always returns true. advanceFrameLooped returns true only when the animation wraps back to
     * frame 0.
     */
    private final boolean advanceFrame(int[] obj) {
        int id = obj[0];
        int state = obj[6];
        if (obj[4] < ogreFrames[id][state].length - 1) {
            obj[4]++;
        } else {
            obj[4] = 0;
        }

        return true;
    }

    private final boolean advanceFrameLooped(int[] obj) {
        int id = obj[0];
        int state = obj[6];
        if (obj[4] < ogreFrames[id][state].length - 1) {
            obj[4]++;

            return false;
        }

        obj[4] = 0;

        return true;
    }

    private final void moveOnGround(int[] entity) {

        int[] frame = getFrame(entity);
        int footX = entity[2] + entity[5] * frame[0];

        // n7 is the tile row holding the feet. Tiles are 8 px, so every lookup shifts by 3.
        int n7 = (entity[3] + 11) >> 3;
        // Climbs one tile when the tile in front at foot level is type 1 or 2 and the one above it
        // is free. Otherwise it drops one tile when the ground ahead falls away by a single row.
        if ((tileAt((footX) >> 3, n7 - 1) == 1 || tileAt((footX) >> 3, n7 - 1) == 2) &&
                tileAt((footX) >> 3, n7 - 2) == 0) {

            entity[3] -= 8;
        } else if ((tileAt((footX) >> 3, n7 + 1) == 1 || tileAt((footX) >> 3, n7 + 1) == 2) &&
                tileAt((footX) >> 3, n7 + 0) == 0) {

            entity[3] += 8;
        }
        frame = getFrame(entity);
        int x1 = entity[2] + entity[5] * frame[0];
        int y1 = entity[3] + 11;
        int y2 = entity[3] - frame[1];
        int y3 = entity[3];
        int mode = 0;
        int mode2 = mode;
        // Movement is blocked by a solid tile at body height, or by a tile type 0 or -1 under the
        // leading foot. Without that last check walkers would step off ledges.
        mode |= tileAt(x1 >> 3, (y1 - 11) >> 3) == 1 ? 1 : 0;
        mode |= tileAt(x1 >> 3, (y1 - 4) >> 3) == 1 ? 1 : 0;
        mode |= tileAt(x1 >> 3, (y1 + 3) >> 3) == 0 ? 1 : 0;
        mode |= tileAt(x1 >> 3, (y1 + 3) >> 3) == -1 ? 1 : 0;
        if (mode == 0) {
            // effectList boxes also block. This applies only when the leading x lies strictly
            // inside the box and one of the head, feet or origin heights falls inside it.
            for (int idx = effectList.size() - 1; idx >= 0; idx--) {
                int x3 = ((int[]) effectList.elementAt(idx))[1];
                int y3a = ((int[]) effectList.elementAt(idx))[2];
                int x4 = x3 + ((int[]) effectList.elementAt(idx))[3];
                int y4 = y3a + ((int[]) effectList.elementAt(idx))[4];
                if (x1 > x3 && x1 < x4) {
                    mode |= (y2 > y3a && y2 < y4) || (y1 > y3a && y1 < y4) || (y3 > y3a && y3 < y4) ? 1 : 0;
                    if (mode != 0) {
                        break;
                    }
                }
            }
            mode2 = mode;
        } else {
            mode2 = 1;
        }
        if (mode2 == 0) {
            // Moves attackTable[type][5] pixels in the facing direction entity[5].
            entity[2] += entity[5] * attackTable[entity[0]][5];
        }
    }

    private final boolean canMoveTo(int[] obj) {

        int[] frame = getFrame(obj);
        int playerY = obj[3] + 11;
        int x1 = obj[2];
        // Ground is probed at the centre and 3 px inside each edge, so a foot only just over a
        // ledge does not count.
        int x2 = x1 - (frame[0]) + 3;
        int x3 = x1 + (frame[0]) - 3;
        int tileType = tileAt(x1 >> 3, (playerY) >> 3);
        boolean onGround = false;
        onGround |= tileType == 1 || tileType == 2;
        tileType = tileAt(x2 >> 3, (playerY) >> 3);
        onGround |= tileType == 1 || tileType == 2;
        tileType = tileAt(x3 >> 3, (playerY) >> 3);
        onGround |= tileType == 1 || tileType == 2;
        if (onGround) {
            // Snaps onto the tile top. For example entity[3]=50 puts the feet at 61, the row
            // starts at 56, and y becomes 45.
            obj[3] = ((playerY >> 3) << 3) - 11;
            return true;
        }
        for (int idx = effectList.size() - 1; idx >= 0; idx--) {
            int ex1 = ((int[]) effectList.elementAt(idx))[1];
            int ey1 = ((int[]) effectList.elementAt(idx))[2];
            int ex2 = ex1 + ((int[]) effectList.elementAt(idx))[3];
            int ey2 = ey1 + ((int[]) effectList.elementAt(idx))[4];
            if (playerY > ey1 && playerY < ey2) {
                onGround |= (x2 > ex1 && x2 < ex2) || (x3 > ex1 && x3 < ex2) || (x1 > ex1 && x1 < ex2);
                if (onGround) {
                    // Landing on an effectList box puts the origin 10 px above its top, one pixel
                    // lower than on tiles.
                    obj[3] = ey1 - 10;
                    break;
                }
            }
        }
        return onGround;
    }

    private final void updateAttack(int[] obj) {
        // obj[9] is the attack cooldown. No attack happens while it is positive.
        if (obj[9] > 0) {
            return;
        }
        int[] info = getSpriteInfo(obj);
        int[] frame = getFrame(obj);

        // When info[10] is 0, the attack fires only on animation frame info[7].
        if (info[10] == 0 && obj[4] != info[7]) {
            return;
        }
        // A negative info[13] means melee, with a hitbox from frame[2..5] mirrored by facing. Any
        // other value is the shot type to spawn.
        if (info[13] < 0) {
            int ax = obj[2] + obj[5] * frame[2];
            int ay = obj[3] + frame[3];
            int hw = frame[4];
            int hh = frame[5];

            if (overlapsPlayer(ax - hw, ay - hh, ax + hw, ay + hh)) {
                takeDamage(attackTable[obj[0]][2]);
            }
        } else {
            // Speeds are whole pixels scaled by 100. A target-side value of 0 means the shot hits
            // the player, not enemies.
            addMover(info[13], obj[2] + obj[5] * frame[2], obj[3] - frame[3], obj[5] * info[11] * 100, info[12] * 100, obj[5], 0, 0);
        }
        // The cooldown restarts whether or not the attack connected.
        obj[9] = info[6];
    }

//////////////// смена состояния со сбросом кадра
    private static void setState(int[] obj, int newState) {

        // The frame is reset only on a real change, so repeating the same state keeps the
        // animation running.
        if (obj[6] != newState) {
            obj[6] = newState;
            obj[4] = 0;
        }
    }

  
  
}
