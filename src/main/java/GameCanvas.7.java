import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {

    public static int drawState = 0x0;
    private static Font smallFont = Font.getFont(64, 0, 8);
    private Image banner;
    private int introStep;
    private Player player;
    private byte phase;
    private int timer;
    private boolean paused;
    private String aboutText;
    /**
     * Read once when the canvas is built; later changes to screenWidth do not move these.
     */
    private int centerX = GameCanvas.screenWidth / 2;
    private int buttonOffset = GameCanvas.screenWidth - GameCanvas.screenWidth / 4;
    private int[] levelIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    private int lastItem = 0;
    private boolean frozen = false;
    private String[] menuItems = {"返回游戏", "声音设置", "回主菜单"};
    private static Image[] backgroundImages;
    private static Image[] digits;
    private static int cameraMode = 0x1;
    private int[][] sprites;
    private int mapWidth2;
    private int leftWidth;
    private int dataOffset;
    private int bgTile = -1;
    private int focusSlot = -1;
    private int hoverIndex = -1;
    private Vector blocks = new Vector();
    private Vector pickups = new Vector();
    private Vector effectList = new Vector();
    private Vector bullets = new Vector();
    private Image[] bulletImages2;
    private Image backImage;
    private int playerX;
    private int playerY;
    private int health = 0x32;
    private int lives = 0x3;
    private int bombCount2 = 0;
    private int moveTarget = 0;
    private int difficulty = 0;
    private int facing = 0;
    private int coinCount = 0;
    private int fireCooldown = 0;
    private int ammo = 0;
    private int ammoReserve = 0;
    private boolean dead = false;
    private int facing2 = 1;
    private int airTime;
    private int mapOffset;
    private int animId;
    private int frameIndex;
    private int frameWidth;
    private int frameHeight;
    private int[][][] animFrames;
    private Image backgroundImage;
    private int attackPower = 0;
    private boolean firing = false;
    private int animFrame = 0;
    private int fadeSpeed = 0;
    private int frameRow = 0;
    private int frameCol = 0;
    private int hurtTimer = 0;
    private int cooldown = 0;
    private byte[][][] attackFrames;
    private Image overlayImage;
    private byte[][][] collisionMap;
    private int controlFlags = 0;
    private int animId2 = 0;
    private int animFrame2 = 0;
    private int angle = 0;
    private int angleStep = 0;
    private int frameLimit = 0;
    private int bossTimer = 0;
    private int aimDirection = 0;
    private boolean bossFlipped = false;
    private int bestScore = 0;
    private int bossCounter = 0;
    private Vector enemies = new Vector();
    private Image[][] tileImages;
    private int[][] gridCells;
    private Vector decorations = new Vector();
    private Vector bullets2 = new Vector();
    private int hurtTimer2 = 0;
    private int flashTimer = 0;
    private int fallDelay;
    private int difficulty2 = 0;
    private boolean clipEnabled;
    private Vector popups = new Vector();
    private static Graphics screenGraphics;
    protected static int screenWidth = 320;
    protected static int screenHeight = 240;
    private int cameraX2 = 0;
    private int cameraY2 = 0;
    private static int defaultTime = 0;

    /**
     * Draws one frame in layers: background, back sprites, enemies, effects, bullets2, player,
     * pickups, blocks, bullets, decorations, popups, front sprites, status bar, pause menu and
     * banner. Each layer covers the ones before it, so moving a loop changes what overlaps what.
     */
    private final void paintScene() {
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (bgTile >= 0) {
            // Starts one partial tile before the edge so scrolling leaves no gap: cameraX2 = 50
            // with leftWidth = 32 gives x = -18, 14, 46 and so on. leftWidth and dataOffset must
            // be non-zero whenever bgTile is 0 or more, or the remainder throws
            // ArithmeticException.
            for (int y = -cameraY2 % dataOffset; y < GameCanvas.screenHeight; y += dataOffset) {
                for (int x = -cameraX2 % leftWidth; x < GameCanvas.screenWidth; x += leftWidth) {
                    screenGraphics.drawImage(backgroundImages[bgTile], x, y, 0);
                }
            }
        } else {
            if (hoverIndex >= 0) {
                screenGraphics.setColor(103, 186, 254);
                screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                // The count uses integer division and the loop bound is inclusive, so one extra
                // copy covers the remainder: a 64-pixel image on 320 pixels draws six copies.
                for (int i = 0; i <= GameCanvas.screenWidth / backgroundImages[hoverIndex].getWidth(); ++i) {
                    screenGraphics.drawImage(backgroundImages[33], i * backgroundImages[hoverIndex].getWidth(), 100, 0);
                }
            }

            if (focusSlot >= 0) {
                for (int i = 0; i <= GameCanvas.screenWidth / backgroundImages[focusSlot].getWidth(); ++i) {
                    screenGraphics.drawImage(backgroundImages[focusSlot], i * backgroundImages[focusSlot].getWidth(), GameCanvas.screenHeight - backgroundImages[focusSlot].getHeight(), 0);
                }
            }
        }

        // Modes 15 and 16 use a fixed 176-pixel-wide layout centred on the screen
        if (cameraMode == 15 || cameraMode == 16) {
            // Shifts everything after this so a 176-pixel layout sits centred, e.g. (320 - 176) >>
            // 1 = 72. Later setClip calls are relative to this shift.
            screenGraphics.translate(GameCanvas.screenWidth - 176 >> 1, 0);
        }

        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Sprites behind the actors
        for (int i = 0; i < mapWidth2; ++i) {
            int[] sprite = sprites[i];
            if (cameraMode != 15 && cameraMode != 16) {
                if (isOnScreen(sprite[0], sprite[1], sprite[2], sprite[3])) {
                    screenGraphics.drawRegion(backgroundImages[sprite[5]], 0, 0, backgroundImages[sprite[5]].getWidth(), backgroundImages[sprite[5]].getHeight(), sprite[4], sprite[0] - cameraX2, sprite[1] + 32, 0);
                }
            } else if (isOnScreen(sprite[0], sprite[1], sprite[2], sprite[3])) {
                screenGraphics.drawRegion(backgroundImages[sprite[5]], 0, 0, backgroundImages[sprite[5]].getWidth(), backgroundImages[sprite[5]].getHeight(), sprite[4], sprite[0], sprite[1] + 32, 0);
            }
        }

        for (int i = enemies.size() - 1; i >= 0; --i) {
            int[] enemy = (int[]) enemies.elementAt(i);
            // The stored entry is rewritten, so 16384 is turned into 1 once and stays 1
            // afterwards.
            if (enemy[5] == 16384) {
                enemy[5] = 1;
            }

            if (isOnScreen(enemy[0], enemy[1], enemy[0] + 21, enemy[1] + 19)) {
                // Each enemy shows one 21 by 19 cell of digits[17]. Shifting the image left by 21,
                // 42 or 63 selects the second, third or fourth cell. Types 4 to 6 also OR bit 2
                // into the value passed on, and other types draw nothing.
                setClipRect(enemy[0], enemy[1], 21, 19);
                switch (enemy[2]) {
                case 0:
                    drawImageScrolled(digits[17], enemy[0] - 21, enemy[1], enemy[5]);
                    break;
                case 1:
                    drawImageScrolled(digits[17], enemy[0], enemy[1], enemy[5]);
                    break;
                case 2:
                    drawImageScrolled(digits[17], enemy[0] - 63, enemy[1], enemy[5]);
                    break;
                case 3:
                    drawImageScrolled(digits[17], enemy[0] - 42, enemy[1], enemy[5]);
                    break;
                case 4:
                    drawImageScrolled(digits[17], enemy[0], enemy[1], enemy[5] | 2);
                    break;
                case 5:
                    drawImageScrolled(digits[17], enemy[0] - 63, enemy[1], enemy[5] | 2);
                    break;
                case 6:
                    drawImageScrolled(digits[17], enemy[0] - 42, enemy[1], enemy[5] | 2);
                    break;
                default:
                    break;
                }
            }
        }

        // The enemy loop leaves the clip narrowed to the last enemy drawn, so it is reset before
        // effects.
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for (int i = effectList.size() - 1; i >= 0; --i) {
            int[] effect = (int[]) effectList.elementAt(i);
            int x = effect[1];
            int y = effect[2];
            if (isOnScreen(x, y, x + effect[3], y + effect[4])) {
                drawImageScrolled(backgroundImages[effect[0]], effect[1], effect[2], 0);
            }
        }

        for (int i = bullets2.size() - 1; i >= 0; --i) {
            int[] bullet = (int[]) bullets2.elementAt(i);
            int imageIndex = bullet[1];
            int x = bullet[2];
            int y = bullet[3];
            int direction = bullet[5];
            // Each of the four parts takes eight ints from index 6: a flag, the left, up, right
            // and down extents, a vertical draw offset, then the left and right draw offsets. Part
            // 2, for example, reads indices 22 to 29. Direction -1 uses the left-side values.
            int[] frame = getFrame(bullet);

            for (int part = 0; part < 4; ++part) {
                int clipX = x - (direction == -1 ? frame[6 + part * 8 + 1] : frame[6 + part * 8 + 3]);
                int clipY = y - frame[6 + part * 8 + 2];
                int clipW = frame[6 + part * 8 + 1] + frame[6 + part * 8 + 3];
                int clipH = frame[6 + part * 8 + 2] + frame[6 + part * 8 + 4];
                int drawX = x - (bullet[5] == -1 ? frame[6 + part * 8 + 6] : frame[6 + part * 8 + 7]);
                int drawY = y - frame[6 + part * 8 + 5];
                // A non-zero flag inverts the direction for that part only. Transform is 0 when
                // direction times this sign is -1 and 2 otherwise, so direction 1 with a non-zero
                // flag gives 0.
                int partSign = frame[6 + part * 8] == 0 ? 1 : -1;
                int transform = bullet[5] * partSign == -1 ? 0 : 2;
                if (isOnScreen(clipX, clipY, clipX + clipW, clipY + clipH)) {
                    setClipRect(clipX, clipY, clipW, clipH);
                    drawImageScrolled(backgroundImages[imageIndex], drawX, drawY, transform);
                }
            }
        }

        switch (difficulty) {
        case 0: {
            int[] frame = animFrames[animId][frameIndex];
            // airTime counts down once per paint, so the blink rate follows the paint rate. The
            // player is drawn on even values and skipped on odd ones, which means always drawn
            // once it reaches 0.
            if (airTime > 0) {
                --airTime;
            }

            // Blinks while airTime counts down
            if ((airTime & 1) != 1) {
                int transform = facing2 == -1 ? 0 : 2;

                for (int part = 0; part < 2; ++part) {
                    // Player frames use seven ints per part from index 6, with no flag entry, so
                    // part 1 reads indices 13 to 19.
                    int clipX = playerX - (facing2 == -1 ? frame[6 + part * 7] : frame[6 + part * 7 + 2]);
                    int clipY = playerY - frame[6 + part * 7 + 1];
                    int clipW = frame[6 + part * 7] + frame[6 + part * 7 + 2];
                    int clipH = frame[6 + part * 7 + 1] + frame[6 + part * 7 + 3];
                    int drawX = playerX - (facing2 == -1 ? frame[6 + part * 7 + 4] : frame[6 + part * 7 + 6]);
                    int drawY = playerY - frame[6 + part * 7 + 5];
                    setClipRect(clipX, clipY, clipW, clipH);
                    drawImageScrolled(backImage, drawX, drawY, transform);
                }
            }
            break;
        }
        case 1: {
            // An exception while drawing the attack frames is printed and only the player is
            // skipped; the rest of the scene still draws. While cooldown is above 0 the player is
            // not drawn. These frames use the same offsets for either facing.
            try {
                if (cooldown > 0) {
                    break;
                }

                byte[] frame = attackFrames[frameRow][frameCol];
                for (int part = 0; part < 4; ++part) {
                    int clipX = playerX - frame[6 + part * 7];
                    int clipY = playerY - frame[6 + part * 7 + 1];
                    int clipW = frame[6 + part * 7] + frame[6 + part * 7 + 2];
                    int clipH = frame[6 + part * 7 + 1] + frame[6 + part * 7 + 3];
                    int drawX = playerX - frame[6 + part * 7 + 4];
                    int drawY = playerY - frame[6 + part * 7 + 5];
                    setClipRect(clipX, clipY, clipW, clipH);
                    drawImageScrolled(backgroundImage, drawX, drawY, 0);
                }
                drawFrame(playerX - frame[2], playerY - frame[3], attackPower, firing, animFrame);
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        case 2: {
            // Hidden while bossTimer is above 0.
            if (bossTimer <= 0) {
                byte[] frame = collisionMap[animId2][animFrame2];
                for (int part = 0; part < 4; ++part) {
                    int clipX = playerX - frame[6 + part * 7];
                    int clipY = playerY - frame[6 + part * 7 + 1];
                    int clipW = frame[6 + part * 7] + frame[6 + part * 7 + 2];
                    int clipH = frame[6 + part * 7 + 1] + frame[6 + part * 7 + 3];
                    int drawX = playerX - frame[6 + part * 7 + 4];
                    int drawY = playerY - frame[6 + part * 7 + 5];
                    setClipRect(clipX, clipY, clipW, clipH);
                    drawImageScrolled(overlayImage, drawX, drawY, 0);
                }
                drawFrame(playerX - frame[2], playerY - frame[3], aimDirection, bossFlipped, bestScore);
            }
            break;
        }
        default:
            break;
        }

        for (int i = pickups.size() - 1; i >= 0; --i) {
            int[] pickup = (int[]) pickups.elementAt(i);
            // A pickup is hidden only when pickup[5] is 2 and bit 2 of pickup[8] is also set.
            // Other pickup[6] values draw nothing.
            if (pickup[5] != 2 || (pickup[8] & 2) != 2) {
                setClipRect(pickup[1] - 12, pickup[2] - 14, 25, 28);
                switch (pickup[6]) {
                case -1:
                    drawImageScrolled(backgroundImages[pickup[0]], pickup[1] - 12 - pickup[7] * 25, pickup[2] - 14, 0);
                    break;
                case 1:
                    // Facing 1 counts 25-pixel cells from the right end of a 75-pixel strip, so
                    // pickup[7] = 0 puts the strip's right end inside the clip.
                    drawImageScrolled(backgroundImages[pickup[0]], pickup[1] + 12 + pickup[7] * 25 - 75, pickup[2] - 14, 2);
                    break;
                default:
                    break;
                }
            }
        }

        for (int i = blocks.size() - 1; i >= 0; --i) {
            int[] block = (int[]) blocks.elementAt(i);
            setClipRect(block[0] - 9, block[1] - 16, 18, block[1]);
            // block[2] selects an 18-pixel-wide cell of digits[15].
            drawImageScrolled(digits[15], block[0] - block[2] * 18 - 9, block[1] - 16, 0);
        }

        for (int i = bullets.size() - 1; i >= 0; --i) {
            int[] bullet = (int[]) bullets.elementAt(i);
            // bullet[16] is the facing. With -1, indices 3 and 5 are the left and right extents;
            // otherwise they swap. The source cell is bullet[11], each bullet[9] pixels wide.
            int left = bullet[1] - (bullet[16] == -1 ? bullet[3] : bullet[5]);
            int top = bullet[2] - bullet[4];
            int right = bullet[1] + (bullet[16] == -1 ? bullet[5] : bullet[3]);
            int bottom = bullet[2] + bullet[6];
            int drawX = bullet[16] == -1 ? left - bullet[11] * bullet[9] : right + bullet[11] * bullet[9] - bullet[7];
            if (isOnScreen(left, top, right, bottom)) {
                setClipRect(left, top, bullet[9], bullet[8]);
                // This draws straight to screenGraphics, so the camera shift and the 32-pixel
                // vertical offset are applied here by hand.
                screenGraphics.drawImage(bulletImages2[bullet[0]], drawX - cameraX2, top + 32, bullet[16] == -1 ? 0 : 8192);
            }
        }

        for (int i = decorations.size() - 1; i >= 0; --i) {
            int[] decoration = (int[]) decorations.elementAt(i);
            int[] cell = gridCells[decoration[0]];
            int frameSet = decoration[5];
            // frameSet 0 reads cell indices 7, 8 and 11 to 13; any other value reads 9, 10 and 15
            // to 17.
            int frameW = frameSet == 0 ? cell[11] : cell[15];
            int frameH = frameSet == 0 ? cell[12] : cell[16];
            int lastW = frameSet == 0 ? cell[13] : cell[17];
            int offsetX = frameSet == 0 ? cell[7] : cell[9];
            int offsetY = frameSet == 0 ? cell[8] : cell[10];
            // Directions -1 and 4 to 7 draw unrotated. Direction 1 uses transform 2 with mirrored
            // offsets. Directions 2 and 3 swap width and height and use transforms 4 and 7. lastW
            // lines up a final cell narrower than frameW where cells are counted from the far end.
            switch (decoration[3]) {
            case -1:
            case 4:
            case 5:
            case 6:
            case 7: {
                int clipX = decoration[1] - offsetX;
                int clipY = decoration[2] - offsetY;
                setClipRect(clipX, clipY, frameW, frameH);
                drawImageScrolled(tileImages[decoration[0]][frameSet], clipX - decoration[4] * frameW, clipY, 0);
                break;
            }
            case 1: {
                int clipX = decoration[1] + offsetX - frameW;
                int clipY = decoration[2] - offsetY;
                setClipRect(clipX, clipY, frameW, frameH);
                drawImageScrolled(tileImages[decoration[0]][frameSet], clipX + decoration[4] * frameW + frameW - lastW, clipY, 2);
                break;
            }
            case 2: {
                int clipX = decoration[1] + offsetY - frameH;
                int clipY = decoration[2] - offsetX;
                setClipRect(clipX, clipY, frameH, frameW);
                drawImageScrolled(tileImages[decoration[0]][frameSet], clipX, clipY - decoration[4] * frameW, 4);
                break;
            }
            case 3: {
                int clipX = decoration[1] - offsetY;
                int clipY = decoration[2] + offsetX - frameH;
                setClipRect(clipX, clipY, frameH, frameW);
                drawImageScrolled(tileImages[decoration[0]][frameSet], clipX, clipY + decoration[4] * frameW + frameW - lastW, 7);
                break;
            }
            default:
                break;
            }
        }

        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for (int i = popups.size() - 1; i >= 0; --i) {
            int[] popup = (int[]) popups.elementAt(i);
            // Popups go through toScreenX for x but add the 32-pixel offset to y directly.
            drawNumber(popup[2], toScreenX(popup[0]), popup[1] + 32, 2, 0);
        }

        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Sprites in front of the actors
        for (int i = mapWidth2; i < sprites.length; ++i) {
            int[] sprite = sprites[i];
            if (isOnScreen(sprite[0], sprite[1], sprite[2], sprite[3])) {
                screenGraphics.drawRegion(backgroundImages[sprite[5]], 0, 0, backgroundImages[sprite[5]].getWidth(), backgroundImages[sprite[5]].getHeight(), sprite[4], sprite[0] - cameraX2, sprite[1] + 32, 0);
            }
        }

        // Status bar
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        screenGraphics.drawImage(digits[11], 9, 14, 0);
        screenGraphics.drawImage(digits[12], 9, 23, 0);
        screenGraphics.setColor(22932);
        // The bar is 48 pixels at health 10, the value startStage sets. Integer division makes
        // health 3 give 14 pixels, and the initial 50 would give 240.
        screenGraphics.fillRect(11, 16, health * 48 / 10, 4);
        screenGraphics.setColor(165, 170, 189);
        screenGraphics.drawLine(107, 8, 107, 24);
        screenGraphics.setColor(165, 170, 189);
        screenGraphics.drawLine(108, 7, 167, 7);
        screenGraphics.setColor(79, 83, 87);
        screenGraphics.drawLine(168, 7, 168, 24);
        screenGraphics.setColor(79, 83, 87);
        screenGraphics.drawLine(107, 25, 167, 25);
        screenGraphics.drawImage(digits[13], 111, 9, 0);
        if (facing == 0) {
            screenGraphics.drawImage(digits[14], 125, 18, 17);
        } else {
            drawNumber(coinCount, 125, 18, 2, 0);
        }

        drawNumber(ammo, 153, 18, 2, 0);
        drawNumber(lives, 26, 28, 0, 0);
        drawNumber(bombCount2, 60, 5, 1, 1);
        // Blinks once ten or less remain
        if (hurtTimer2 <= 10 && (defaultTime & 2) != 0 || hurtTimer2 > 10) {
            drawNumber(hurtTimer2, 75, 6, 0, 2);
        }

        // Pause menu
        if (frozen) {
            screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int left = GameCanvas.screenWidth >> 2;
            int right = GameCanvas.screenWidth - left;
            // The box runs from y 60 to three font heights below it. This matches the rows drawn
            // with anchor 17 (top, horizontal centre) at 60 plus one font height per item.
            int bottom = smallFont.getHeight() * menuItems.length + 60;
            int top = 60;
            fillShortArray(left, right, (short) -28144);
            screenGraphics.setColor(10772);
            // Three nested outlines with corners cut 3 pixels in, each one pixel further inside.
            screenGraphics.drawLine(left + 3, top, right - 3, top);
            screenGraphics.drawLine(right - 3, top, right, top + 3);
            screenGraphics.drawLine(right, top + 3, right, bottom - 3);
            screenGraphics.drawLine(right, bottom - 3, right - 3, bottom);
            screenGraphics.drawLine(left + 3, bottom, right - 3, bottom);
            screenGraphics.drawLine(left + 3, bottom, left, bottom - 3);
            screenGraphics.drawLine(left, top + 3, left, bottom - 3);
            screenGraphics.drawLine(left, top + 3, left + 3, top);
            screenGraphics.setColor(15500800);
            screenGraphics.drawLine(left + 3, top + 1, right - 3, top + 1);
            screenGraphics.drawLine(right - 3, top + 1, right - 1, top + 3);
            screenGraphics.drawLine(right - 1, top + 3, right - 1, bottom - 3);
            screenGraphics.drawLine(right - 1, bottom - 3, right - 3, bottom - 1);
            screenGraphics.drawLine(left + 3, bottom - 1, right - 3, bottom - 1);
            screenGraphics.drawLine(left + 3, bottom - 1, left + 1, bottom - 3);
            screenGraphics.drawLine(left + 1, top + 3, left + 1, bottom - 3);
            screenGraphics.drawLine(left + 1, top + 3, left + 3, top + 1);
            screenGraphics.setColor(10246663);
            screenGraphics.drawLine(left + 3, top + 2, right - 3, top + 2);
            screenGraphics.drawLine(left + 3, bottom - 2, right - 3, bottom - 2);
            screenGraphics.drawLine(left + 2, top + 3, left + 2, bottom - 3);
            screenGraphics.drawLine(right - 2, top + 3, right - 2, bottom - 3);

            for (int item = 0; item < menuItems.length; ++item) {
                // lastItem must be 0 to 2 for any row to be highlighted.
                if (lastItem == item) {
                    screenGraphics.setColor(16154399);
                    screenGraphics.drawString(menuItems[item], GameCanvas.screenWidth >> 1, 60 + smallFont.getHeight() * item, 17);
                } else {
                    // setColor uses only the low 24 bits, so -1 gives white.
                    screenGraphics.setColor(-1);
                    screenGraphics.drawString(menuItems[item], GameCanvas.screenWidth >> 1, 60 + smallFont.getHeight() * item, 17);
                }
            }
        }

        if (cameraMode == 15 || cameraMode == 16) {
            // Undoes the shift from the top of the method. Both checks must stay identical, or the
            // offset carries into the banner and into the next frame, since Graphics translations
            // add up.
            screenGraphics.translate(-(GameCanvas.screenWidth - 176 >> 1), 0);
        }

        if (clipEnabled) {
            screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // The banner is 100 pixels wide and centred. On a 320-pixel screen bannerX is (320 - 100)
        // >> 1 = 110, because the shift binds looser than the subtraction.
        int bannerX = GameCanvas.screenWidth - 100 >> 1;
        if (fallDelay > 0) {
            screenGraphics.setClip(bannerX, 30, 100, 24);
            screenGraphics.drawImage(digits[10], bannerX, 30, 0);
        } else if (flashTimer > 0) {
            screenGraphics.setClip(bannerX, 30, 44, 24);
            screenGraphics.drawImage(digits[10], bannerX, 30, 0);
            screenGraphics.setClip(bannerX + 91, 30, 9, 24);
            screenGraphics.drawImage(digits[10], bannerX, 30, 0);
            screenGraphics.setClip(bannerX + 44, 30, 47, 24);
            // While only flashTimer runs, image columns 0-43 and 91-99 stay in place. The 47-pixel
            // gap between them shows columns 101-147 of digits[10], so that image must be at least
            // 148 pixels wide.
            screenGraphics.drawImage(digits[10], bannerX + 44 - 101, 30, 0);
        }
    }

    /**
     * Stages 1 to 3 reset the player and boss state and load level 1, 5 or 11. Any other value
     * returns false and changes nothing. lives, ammo and bombCount2 are not reset here, so they
     * carry over.
     */
    private final boolean startStage(int stage) {
        switch (stage) {
        case 1:
        case 2:
        case 3:
            difficulty2 = stage;
            // Starts the banner, which is shown while fallDelay is above 0.
            fallDelay = 10;
            flashTimer = 0;
            resetTimers();
            health = 10;
            dead = false;
            mapOffset = 0;
            animId = 0;
            frameIndex = 0;
            facing = 0;
            coinCount = 0;
            fireCooldown = 0;
            ammoReserve = 0;
            playerX = 0;
            playerY = 0;
            moveTarget = 0;
            facing2 = 1;
            airTime = 0;
            mapOffset = 0;
            animId = 0;
            frameIndex = 0;
            frameWidth = 0;
            frameHeight = 0;
            controlFlags = 0;
            animId2 = 0;
            animFrame2 = 0;
            angle = 0;
            angleStep = 0;
            frameLimit = 0;
            bossTimer = 0;
            aimDirection = 0;
            bossFlipped = false;
            bestScore = 0;
            bossCounter = 0;
            attackPower = 0;
            firing = false;
            animFrame = 0;
            fadeSpeed = 0;
            frameRow = 0;
            frameCol = 0;
            hurtTimer = 0;
            cooldown = 0;
            switch (stage) {
            case 1:
                // The reset runs before loadStage, so anything loadStage assigns is kept.
                loadStage(1);
                centerCameraOnPlayer(10, 100);
                break;
            case 2:
                loadStage(5);
                centerCameraOnPlayer(10, 100);
                break;
            case 3:
                loadStage(11);
                centerCameraOnPlayer(10, 100);
                break;
            default:
                return false;
            }

            return true;
        default:
            return false;
        }
    }
}
