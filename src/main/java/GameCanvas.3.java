import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
  private byte phase;
  private int timer;
  private boolean paused;
  private boolean canContinue;
  private String edgeText1;
  private String edgeText2;
  private String sideCaption;
  private String sideVersion;
  private String edgeLabel;
  private String edgeUrl;
  private String infoText;
  private GameMidlet midlet;
  private static int cellSize = 24;
  private static int jumpLimit = 100;
  public static int cursorPos = 0;
  /**
   * MIDP constants for a proportional face, plain style and small size.
   */
  private static Font font = Font.getFont(64, 0, 8);
  private int state = -10;
  private int act;
  private int gravity = -20;
  private int counter;
  private int viewWidth = 320;
  private int viewHeight = 240;
  private int jumpOffset = -50;
  private int maxX = 250;
  private int offsetY;
  /**
   * screenWidth is static, so it is already 320 when this instance field is set, and halfWidth
   * starts at 160 even though screenWidth is declared further down.
   */
  private int halfWidth = screenWidth / 2;
  private static int gameMode;
  private static Image[] images;
  private static int level = 1;
  private static int mapWidth;                 // in 8 px tiles
  private static int mapHeight;                // in 8 px tiles
  private int[][] tiles;

  private Vector items = new Vector();
  private Vector blocks = new Vector();
  private Vector projectiles = new Vector();
  private Vector effects = new Vector();

  // per effect: [frame count, anchor x, anchor y, frame width, frame height]
  private int[][] frameBounds;
  private Image[] effectImages;

  private int playerX;
  private int playerY;
  private int spawnX;
  private int spawnY;
  private int health = 50;
  private int attackPower = 10;
  private int lives = 3;
  private int score = 0;
  private int moveTarget = 0;
  private int weaponType = 0;
  private int weaponAmmo = 0;
  private int fireCooldown = 0;
  private int ammo = 0;
  private int throwCooldown = 0;
  private int throwDelay = 5;
  private boolean gameOver = false;
  private int facing = 1;                      // -1 = left, 1 = right
  private int invincibleTime;

  // bit fields: 0xf000 movement, 0xf00 action, 0xf0 weapon form, 0xf aim direction
  private int playerState;
  private int anim;
  private int animFrame;
  private int frameWidth;
  private int frameHeight;

  // animation frames: [anim][frame] = {half width, height, shot offset x, shot offset y, ...}
  private int[][][] animFrames;
  private Vector enemies = new Vector();
  private int flashTimer = 0;
  private Vector popups = new Vector();        // active score popups
  protected static int screenWidth = 320;
  protected static int screenHeight = 240;
  private int cameraX = 0;
  private int cameraY = 0;
  private static int keyState = 0;

  private static boolean isPointInRect(int[] rect, int px, int py) {
    // Edges are inclusive, so a point exactly on the top edge of another object counts as inside.
    if (px >= rect[1] && py >= rect[2] && px <= rect[1] + rect[3] && py <= rect[2] + rect[4]) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Lets each object fall until it rests on a solid tile or on another object.
   */
  private final void settleProjectiles() {
    for (int j = projectiles.size() - 1; j >= 0; j--) {
      boolean onFloor = false;
      // Object arrays hold x in [1], y in [2], width in [3] and height in [4]. y grows downwards.
      int[] p = (int[]) projectiles.elementAt(j);
      int lx = p[1] + 3;                       // probe points 4 px below the bottom edge
      int rx = p[1] + p[3] - 3;
      int by = p[2] + p[4] + 4;
      // Shifting by 3 turns pixels into 8 px tile indices.
      int lt = tileAt((lx) >> 3, (by) >> 3);
      int rt = tileAt((rx) >> 3, (by) >> 3);
      if (lt == 1 || rt == 1 || lt == 2 || rt == 2) {
        // rests on a solid tile (1 or 2)
        p[2] = (by >> 3 << 3) - p[4];
        continue;
      }

      // If several objects lie under p, the one with the lowest index is applied last and decides
      // the height.
      for (int k = projectiles.size() - 1; k >= 0; k--) {
        if (j == k) {
          continue;
        }

        int[] o = (int[]) projectiles.elementAt(k);
        if (isPointInRect(o, lx, by) || isPointInRect(o, rx, by) || isPointInRect(o, (lx + rx) >> 1, by)) {
          p[2] = o[2] - p[4];                  // p rests on top of o
          onFloor = true;
        }
      }

      if (!onFloor) {
        // With nothing below, the object falls by the same 4 px the probes look ahead, so an 8 px
        // tile cannot be passed between two calls.
        p[2] += 4;
      }
    }
  }

  /**
   * Applies damage; once the hit points run out, spawns the object's effect
   * and entry at its centre and removes it.
   */
  private final void tickProjectile(int[] p, int damage) {
    p[8] -= damage;
    // Addition binds tighter than the shift, so this is (2x + w) >> 1, the centre. For example, x
    // 40 and width 16 give 48.
    int ctrX = (p[1] << 1) + p[3] >> 1;
    int ctrY = (p[2] << 1) + p[4] >> 1;
    if (p[8] > 0) {
      return;
    }

    // A negative index means no effect; the same holds for the entry below.
    if (p[5] >= 0) {
      addEffect(p[5], ctrX, ctrY, 0, 0, 0, 0, -1, 0);
    }

    if (p[6] >= 0) {
      addEntry(ctrX, ctrY, p[6], p[7]);
    }

    projectiles.removeElement(p);
  }

  /**
   * Loads the effect table from /movi.bin: a count, then per effect the
   * image index, frame count, anchor x and anchor y.
   */
  private final void loadFrameTable() {
    InputStream is = openResource("/movi.bin");
    try {
      // Each value is one byte from read(), so counts and anchors range from 0 to 255. Any
      // exception, including the end of the stream, stops loading with the table filled only as
      // far as it got.
      int count = is.read();
      frameBounds = new int[count][5];
      effectImages = new Image[frameBounds.length];
      for (int i = 0; i < frameBounds.length; i++) {
        effectImages[i] = images[is.read()];
        frameBounds[i][0] = is.read();
        frameBounds[i][1] = is.read();
        frameBounds[i][2] = is.read();
        // Frames sit side by side in one strip, all as tall as the image. A 96 px image with 4
        // frames gives 24 px frames. A frame count of 0 throws and ends loading.
        frameBounds[i][3] = effectImages[i].getWidth() / frameBounds[i][0];
        frameBounds[i][4] = effectImages[i].getHeight();
      }
    } catch (Exception e) {
    }

  }

  /**
   * Adds an animated effect. Mode 0 removes it after one animation cycle,
   * mode 2 once it leaves the screen.
   */
  private final void addEffect(int typeIdx, int x, int y, int vx, int vy, int birth, int gravityY, int endCallback, int movLoopMode) {
    int e[] = new int[18];
    e[0] = typeIdx;
    e[1] = x;
    e[2] = y;

    e[3] = frameBounds[typeIdx][1];          // width left of the anchor
    e[4] = frameBounds[typeIdx][2];            // height above the anchor
    // For example, frame width 24 and anchor x 10 give 10 px left and 14 px right of the anchor.
    e[5] = (frameBounds[typeIdx][3] - frameBounds[typeIdx][1]);   // width right of the anchor
    e[6] = (frameBounds[typeIdx][4] - frameBounds[typeIdx][2]);  // height below the anchor
    e[7] = effectImages[typeIdx].getWidth();
    e[8] = effectImages[typeIdx].getHeight();
    e[10] = frameBounds[typeIdx][0];
    e[9] = frameBounds[typeIdx][3];          // frameWidth

    e[11] = 0;
    e[12] = vx;                            // x speed, x100
    e[13] = vy;                            // y speed, x100
    e[14] = 0;
    e[15] = gravityY;                       // y acceleration
    e[16] = -1;
    e[17] = movLoopMode;
    effects.addElement(e);
  }

  /**
   * Moves and animates the effects and removes those that have finished.
   */
  private final void updateEffects2() {
    // Walks backwards so that removeElementAt does not skip the next effect.
    for (int i = effects.size() - 1; i >= 0; i--) {
      int[] item = (int[]) effects.elementAt(i);
      // When e[16] is not -1 the effect is mirrored, and its left and right extents swap.
      int left = item[1] - (item[16] == -1 ? item[3] : item[5]);
      int top = item[2] - item[4];
      int right = item[1] + (item[16] == -1 ? item[5] : item[3]);
      int bottom = item[2] + item[6];
      switch (item[17]) {
        case 2:
          if (!isOnScreen(left, top, right, bottom)) {
            effects.removeElementAt(i);
          }
          break;
        case 0:
          if (item[11] == item[10] - 1) {
            effects.removeElementAt(i);
          }
          break;
      }

      // Speeds are kept in hundredths of a pixel and the remainder is dropped each update, so a
      // speed between -99 and 99 does not move the effect.
      item[1] += item[12] / 100;
      item[2] += item[13] / 100;
      item[12] += item[14];
      item[13] += item[15];
      // The removal check above runs first, so a mode 0 effect is dropped on the update where it
      // shows its last frame. Other modes wrap to frame 0 and are never removed here.
      item[11] = item[11] < item[10] - 1 ? item[11] + 1 : 0;
    }
  }

  private final void takeDamage(int amount) {
    if (invincibleTime <= 0) {
      // Zero or negative damage is ignored and does not start invincibility.
      if (amount <= 0) {
        return;
      }

      health -= amount;
      invincibleTime = 10;                   // invincibility frames

      if (health <= 0) {
        setPoseBits(1024);                   // death animation
        // Lives drop when the hit lands. respawn2 runs later, once the death animation reaches its
        // last frame.
        lives--;
      }
    }
  }

  private final boolean overlapsPlayer(int left, int up, int right, int down) {
    int frm[] = animFrames[anim][animFrame];
    // Edges that only touch still count as overlap. The player box runs from frm[1] above playerY
    // to 11 px below it.
    if (left > playerX + frm[0] || right < playerX - frm[0]) {
      return false;
    }

    if (up > playerY + 11 || down < playerY - frm[1]) {
      return false;
    }

    return true;
  }

  private final void setActionBits(int actionBits) {
    // Callers must pass values inside the cleared mask. Any other bits are OR-ed in and change the
    // neighbouring fields.
    playerState = (playerState & ~0xf000) | actionBits;
  }

  private final void setPoseBits(int poseBits) {
    playerState = (playerState & ~0xf00) | poseBits;
  }

  private final void setFacingBits(int facingBits) {
    playerState = (playerState & ~0xf0) | facingBits;
  }

  private final void setSubBits(int subBits) {
    playerState = (playerState & ~0xf) | subBits;
  }

  private final void setAnimation(int animIndex) {
    if (anim == animIndex) {
      return;
    }
    anim = animIndex;
    animFrame = 0;
    frameWidth = animFrames[anim][animFrame][0];
    frameHeight = animFrames[anim][animFrame][1];
  }

  private final void advanceFrame() {
    // attack animations stop on their last frame, the others loop
    if ((playerState & 0xf00) == 512 || (playerState & 0xf00) == 768) {
      if (animFrame < animFrames[anim].length - 1) {
        animFrame++;
      }
    } else {
      animFrame = animFrame < animFrames[anim].length - 1 ? animFrame + 1 : 0;
    }

  }
  private final boolean isLastFrame() {
    // With a one-frame animation this is always true.
    if (animFrame == animFrames[anim].length - 1) {
      return true;
    }
    return false;
  }

  private final void centerCameraOnPlayer(int aimDir, int springH) {

    playerX = 10;
    playerY = 100;
    // Puts the player two thirds across the screen when facing left and one third across when
    // facing right. With a 320 px screen the offset is 213 px.
    cameraX = facing == -1 ? playerX - (screenWidth << 1) / 3 : playerX + (screenWidth << 1) / 3 - screenWidth;
    cameraY = playerY - screenHeight / 2;

    if (cameraX + screenWidth > mapWidth << 3) {
      cameraX = (mapWidth << 3) - screenWidth;
    } else if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY + screenHeight > mapHeight << 3) {
      cameraY = (mapHeight << 3) - screenHeight;
    } else if (cameraY < 0) {
      cameraY = 0;
    }

  }

  private final boolean hasObstacleAhead() {
    int w = playerX - (facing == -1 ? 17 : 0);
    int e = playerX + (facing == -1 ? 0 : 17);
    int n = playerY - 11;
    int s = playerY + 11;

    boolean grab = false;

    for (int j = enemies.size() - 1; j >= 0; j--) {
      int[] enemy = (int[]) enemies.elementAt(j);
      int[] info = getSpriteInfo(enemy);
      if (enemy[7] > 0 || info[10] == 1) {
        continue;
      }

      int[] frm = getFrame(enemy);
      // Strict comparisons, so boxes that only touch do not count. The reach box extends 17 px in
      // the facing direction and 11 px above and below playerY.
      if (enemy[2] - frm[0] >= e || enemy[2] + frm[0] <= w) {
        continue;
      }

      if (enemy[3] - frm[1] >= s || enemy[3] + 11 <= n) {
        continue;
      }

      grab = true;
      break;

    }

    for (int j = blocks.size() - 1; j >= 0; j--) {
      int[] block = (int[]) blocks.elementAt(j);
      // Blocks are treated as 24 by 28 px boxes centred on block[1], block[2], and only those with
      // block[5] equal to 0 stand in the way.
      if (block[1] - 12 >= e || block[1] + 12 <= w) {
        continue;
      }

      if (block[2] - 14 >= s || block[2] + 14 <= n) {
        continue;
      }

      if (block[5] != 0) {
        continue;
      }

      grab = true;
      break;

    }

    return grab;
  }

  private final void respawn2() {
    // Out of lives: without a continue, the mode and state are reset. Otherwise only gameOver is
    // set and the player is not moved.
    if (lives <= 0) {
      if (!canContinue) {
        gameMode = 0;
        state = 101;
        return;
      }
      gameOver = true;
      return;
    }

    resetTimers();
    invincibleTime = 20;
    health = 10;
    ammo = 10;

    setPoseBits(0);
    gameOver = false;
    moveTarget = 0;

    if (spawnX < cameraX) {
      // spawn point has scrolled away: drop in above the first solid tile on screen
      for (int x = (cameraX >> 3) + 1; x < (((cameraX + screenWidth)) >> 3) - 3; x++) {
        for (int y = (cameraY >> 3); y < (((cameraY + screenHeight)) >> 3); y++) {
          if (tileAt(x, y) > 0) {
            playerX = x << 3;
            playerY = (y << 3) - 100;
            return;
          }
        }
      }

    } else {
      playerX = spawnX;
      playerY = spawnY - 100;
    }

  }

  private final void addScore(int points) {

    // Grants only one life per call, even if the points cross several 10000 marks. 9500 plus 21000
    // gives one life, not three.
    if ((score / 10000) < ((score + points) / 10000)) // extra life every 10000 points
    {
      lives++;
    }

    score += points;
  }

  private final void processEvents() {

    for (int p = items.size() - 1; p >= 0; p--) {
      int[] item = (int[]) items.elementAt(p);

      // The item box spans 9 px either side of item[0] and from 16 px above item[1] down to
      // item[1]. The player box spans frameHeight above playerY to 11 px below it.
      if (item[0] + 9 <= playerX - frameWidth || item[1] <= playerY - frameHeight) {
        continue;
      }

      if (playerX + frameWidth <= item[0] - 9 || playerY + 11 <= item[1] - 16) {
        continue;
      }

      switch (item[2]) {

        case 6:
          ammo += item[3];
          break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          addScore(item[3]);
          int[] popup = new int[5];
          popup[0] = playerX;
          popup[1] = playerY - 10;
          popup[2] = item[3];
          popup[3] = 0;
          popup[4] = 15;
          popups.addElement(popup);
          break;

        case 8:
          if (weaponType == 1) {
            weaponAmmo += item[3];
          } else {
            weaponAmmo = item[3];
            weaponType = 1;
          }
          break;

        case 7:
          // Picking up the weapon already held adds to its ammo. Picking up the other one replaces
          // the ammo count.
          if (weaponType == 0) {
            weaponAmmo += item[3];
          } else {
            weaponAmmo = item[3];
            weaponType = 0;
          }
          break;

      }

      // Every overlapped item is removed, including types the switch does not handle.
      items.removeElementAt(p);
    }
  }

  /**
   * Moves the camera towards the player and keeps it inside the map.
   */
  private final void updateCamera() {

    if (level == 15 || level == 10 || level == 16) // look ahead in the facing direction
    {
      int desired = facing == -1 ? playerX - (screenWidth << 1) / 3 : playerX + (screenWidth << 1) / 3 - screenWidth;
      int delta = desired - cameraX;

      if (delta > 100 || delta < -100) {
        // More than 100 px off, the camera jumps to end exactly 100 px from its target, so a delta
        // of 250 moves it 150. Smaller gaps shrink by a third each update.
        cameraX += delta > 0 ? delta - 100 : delta + 100;
      } else {
        cameraX += delta / 3;
      }
    } else {
      int tgt = playerX - screenWidth / 3;

      // Here the camera only scrolls right, keeping the player a third of the way across. It never
      // follows the player back left.
      if (tgt > cameraX) {
        cameraX = tgt;
      }
    }

    int tgt = (playerY - screenHeight / 2);
    // Closes a third of the gap per update. Integer division leaves a gap of 1 or 2 px that is
    // never closed.
    cameraY += (tgt - cameraY) / 3;

    if (cameraX < 0) {
      cameraX = 0;
    } else if (cameraX + screenWidth > mapWidth << 3) {
      cameraX = (mapWidth << 3) - screenWidth;
    }

    if (cameraY < 0) {
      cameraY = 0;
    } else if (cameraY + screenHeight > mapHeight << 3) {
      cameraY = (mapHeight << 3) - screenHeight;
    }
  }

  /**
   * Per-frame player update: input handling by movement state, animation
   * choice from the state bits, and the attack of the current action.
   */
  private final void updateGame() {
    int keys = keyState;

    if (flashTimer > 0) {
      // Input is also ignored during the death pose below.
      keys = 0;                // freeze input

    }

    if ((playerState & 0xf00) == 1024) {
      keys = 0;

    }

    if (throwCooldown > 0) {
      throwCooldown--;

    }

    if (fireCooldown > 0) {
      fireCooldown--;

    }

    // An empty special weapon falls back to weapon 0.
    if (weaponType != 0 && weaponAmmo <= 0) {
      weaponType = 0;

    }

    if (playerY > mapHeight << 3) {
      // fell below the map
      lives--;
      respawn2();
    } else {
      // Runs before the frame size is refreshed, so pickups use the frameWidth and frameHeight
      // from the last update.
      processEvents();

      frameWidth = animFrames[anim][animFrame][0];
      frameHeight = animFrames[anim][animFrame][1];

      switch (playerState & 0xf000) {

        case 0:
          updateMovementFromKeys(keys);
          break;

        // 4096 and 8192 are 0x1000 and 0x2000, the movement values the animation switch below
        // tests.
        case 4096:
          if (!landOnGround()) {
            setActionBits(8192);
            updateWalking(keys);
          } else {
            switch (playerState & 0xf00) {
              case 0:
                // The 0x100 key takes priority over 0x40. With 0x40 the pose is melee when
                // something is within reach and shooting otherwise.
                if ((keys & 0x100) != 0 && throwCooldown <= 0) {
                  setPoseBits(768);
                } else if ((keys & 0x40) != 0) {
                  if (hasObstacleAhead()) {
                    setPoseBits(512);
                  } else {
                    setPoseBits(256);
                  }
                }

                break;
              case 256:
                if ((keys & 0x100) != 0 && throwCooldown <= 0) {
                  setPoseBits(768);
                } else if ((keys & 0x40) != 0) {
                  if (hasObstacleAhead()) {
                    setPoseBits(512);
                  }
                } else {
                  setPoseBits(0);
                }
                break;
              case 512:
                if (isLastFrame()) {
                  if ((keys & 0x40) != 0) {
                    setPoseBits(256);
                  } else {
                    setPoseBits(0);
                  }
                }
                break;
              case 768:
                if (isLastFrame()) {
                  setPoseBits(0);
                }
                break;

              case 1024:
                if (isLastFrame()) {

                  respawn2();
                }
                break;

            }
          }
          break;
        case 8192:
          updateWalking(keys);
          break;
      }// END switch (playerState & 0xf000)
      frameWidth = animFrames[anim][animFrame][0];
      frameHeight = animFrames[anim][animFrame][1];

      // choose the animation from the state bits
      switch (playerState & 0xf000) {
        case 0:
          switch (playerState & 0xf0) {
            case 0:
              switch (playerState & 0xf00) {
                case 0:
                  switch (playerState & 0xf) {
                    case 0:
                      setAnimation(0);
                      break;
                    case 1:
                      setAnimation(6);
                      break;
                  }
                  break;
                case 0x100:
                  switch (playerState & 0xf) {
                    case 0:
                      setAnimation(4);
                      break;
                    case 1:
                      setAnimation(5);
                      break;
                  }
                  break;
                case 0x200:
                  setAnimation(2);
                  break;
                case 0x300:
                  setAnimation(3);
                  break;
                case 0x400:
                  setAnimation(41);
                  break;

              }
              break;

            case 0x10:
              switch (playerState & 0xf00) {
                case 0:
                  switch (playerState & 0xf) {
                    case 0:
                      setAnimation(1);
                      break;
                    case 1:
                      setAnimation(11);
                      break;
                  }
                  break;
                case 0x100:
                  switch (playerState & 0xf) {
                    case 0:
                      setAnimation(9);
                      break;
                    case 1:
                      setAnimation(10);
                      break;
                  }
                  break;
                case 0x200:
                  setAnimation(7);
                  break;
                case 0x300:
                  setAnimation(8);
                  break;
                case 0x400:
                  setAnimation(41);
                  break;

              }
              break;
          }
          break;

        case 0x1000:
          switch (playerState & 0xf00) {
            case 0:
              setAnimation(12);
              break;
            case 0x100:
              setAnimation(16);
              break;
            case 0x200:
              setAnimation(14);
              break;
            case 0x300:
              setAnimation(15);
              break;
            case 0x400:
              setAnimation(41);
              break;

          }
          break;

        case 0x2000:
          switch (playerState & 0xf0) {
            case 32:
              switch (playerState & 0xf00) {
                case 0:
                  switch (playerState & 0xf) {
                    case 0:
                      setAnimation(17);
                      break;
                    case 1:
                      setAnimation(23);
                      break;
                    case 2:
                      setAnimation(24);
                      break;
                  }
                  break;
                case 0x100:
                  switch (playerState & 0xf) {
                    case 0:
                      setAnimation(20);
                      break;
                    case 1:
                      setAnimation(21);
                      break;
                    case 2:
                      setAnimation(22);
                      break;
                  }
                  break;
                case 0x200:
                  setAnimation(18);
                  break;
                case 0x300:
                  setAnimation(19);
                  break;
                case 0x400:
                  setAnimation(41);
                  break;

              }
              break;

            case 48:
              switch (playerState & 0xf00) {
                case 0:
                  switch (playerState & 0xf) {
                    case 0:
                      setAnimation(25);
                      break;
                    case 1:
                      setAnimation(31);
                      break;
                    case 2:
                      setAnimation(32);
                      break;
                  }
                  break;
                case 0x100:
                  switch (playerState & 0xf) {
                    case 0:
                      setAnimation(28);
                      break;
                    case 1:
                      setAnimation(29);
                      break;
                    case 2:
                      setAnimation(30);
                      break;
                  }
                  break;
                case 0x200:
                  setAnimation(26);
                  break;
                case 0x300:
                  setAnimation(27);
                  break;
                case 0x400:
                  setAnimation(41);
                  break;

              }
              break;

            case 0x40:
              switch (playerState & 0xf00) {
                case 0:
                  switch (playerState & 0xf) {
                    case 0:
                      setAnimation(33);
                      break;
                    case 1:
                      setAnimation(39);
                      break;
                    case 2:
                      setAnimation(40);
                      break;

                  }
                  break;
                case 0x100:
                  switch (playerState & 0xf) {
                    case 0:
                      setAnimation(36);
                      break;
                    case 1:
                      setAnimation(37);
                      break;
                    case 2:
                      setAnimation(38);
                      break;
                  }
                  break;
                case 0x200:
                  setAnimation(34);
                  break;
                case 0x300:
                  setAnimation(35);
                  break;
                case 0x400:
                  setAnimation(41);
                  break;

              }
              break;

          }
          break;

      }

      // attack of the current action
      switch (playerState & 0xf00) {
        case 0x100:              // shooting

          if (fireCooldown <= 0) {
            int wpn = 0;
            switch (weaponType) {
              case 0:
                wpn = 0;
                // Weapon 0 has no cooldown and fires on every update in the shooting pose. Weapon
                // 1 waits 6 updates between shots.
                fireCooldown = 0;
                break;

              case 1:
                wpn = 3;
                fireCooldown = 6;
                break;

            }
            int[] frameData = animFrames[anim][animFrame];
            // The muzzle offset from the frame data is mirrored by facing.
            int bx = playerX + facing * frameData[2];
            int by = playerY - frameData[3];

            // Aim sub-bits: 0 fires along the facing direction, 1 upwards and 2 downwards, since y
            // grows downwards.
            switch (playerState & 0xf) {
              case 0:
                addMover(wpn, bx, by, facing * 2000, 0, facing, 1, 0);
                break;
              case 1:
                addMover(wpn, bx, by, 0, -2000, 2, 1, 0);
                break;
              case 2:
                addMover(wpn, bx, by, 0, 2000, 3, 1, 0);
                break;
            }
          }
          break;

        case 0x200:          // melee hit on frame 1
          // Attack animations stop on their last frame, so frame 1 lasts one update and each swing
          // hits once.
          if (animFrame == 1) {
            int left = playerX - (facing == -1 ? 17 : 0);
            int right = (playerX + (facing == -1 ? 0 : 17));
            int up = playerY - 11;
            int down = playerY + 11;

            for (int i = enemies.size() - 1; i >= 0; i--) {
              int[] enemy = (int[]) enemies.elementAt(i);
              int[] info = getSpriteInfo(enemy);
              if (enemy[7] > 0 || info[10] == 1) {
                continue;
              }

              int[] frm = getFrame(enemy);
              if (enemy[2] - frm[0] >= right)
              {
                continue;
              }
              if (enemy[2] + frm[0] <= left) {
                continue;
              }
              if (enemy[3] - frm[1] >= down) {
                continue;
              }
              if (enemy[3] + 11 <= up) {
                continue;
              }

              damageEntity(enemy, attackPower);
              // Awards 100 points per enemy hit, whether or not the hit finishes it.
              addScore(100);

            }

            // Unlike in hasObstacleAhead, blocks here are hit regardless of block[5].
            for (int i = blocks.size() - 1; i >= 0; i--) {
              int[] block = (int[]) blocks.elementAt(i);
              if (block[1] - 12 >= right)
              {
                continue;
              }
              if (block[1] + 12 <= left) {
                continue;
              }
              if (block[2] - 14 >= down) {
                continue;
              }
              if (block[2] + 14 <= up) {
                continue;
              }

              activateEntry(block);

            }

            // Walks backwards because tickProjectile may remove the object.
            for (int i = projectiles.size() - 1; i >= 0; i--) {
              int[] sprite = (int[]) projectiles.elementAt(i);
              if (sprite[1] >= right || sprite[2] >= down || sprite[1] + sprite[3] <= left || sprite[2] + sprite[4] <= up) {
                continue;
              }

              tickProjectile(sprite, attackPower);
            }
          }
          break;

        case 0x300:          // throwing
          // Checked on frame 1 only, so at most one throw per throw animation. throwCooldown then
          // blocks the next throw pose for throwDelay updates.
          if (animFrame == 1 && ammo > 0 && throwCooldown <= 0) {
            int bx = playerX + facing * 10;
            int by = playerY - 5;
            addMover(1, bx, by, facing * 400, -700, facing, 1, 0);
            throwCooldown = throwDelay;
            ammo--;
          }
          break;

      }

    }

    // Runs on every path, including right after a respawn.
    advanceFrame();
    updateCamera();
  }
}
