import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Tile 1 blocks both sideways and from below, tile 2 is only a floor (stood on, walked through),
 * and 0 is empty. Platform tests use strict inequalities, so touching an edge never counts.
 */
public final class GameCanvas extends Canvas
{
    private byte phase;
    private int timer;
    private boolean paused;
    private boolean canRespawn;
    private boolean active;

    private String inputKey;
    private String openLabel;
    private String companyText;
    private String aboutText;
    private String titleText;
    private String statusText;

    private int level;

    private static int colorGreen = 24;
    private static int colorBlue = 100;
    // Packed 0xAARRGGBB colour
    private static int color = (colorAlpha << 24) + (colorRed << 16) + (colorGreen << 8) + colorBlue;

    private int selection;
    private Image banner;
    private int baseX;
    private int baseY;

    private int state = -10;

    private int panelWidth = 240;
    private int panelHeight = 58;
    /**
     * 182 with the 58-pixel panel; it uses the literal 240, not screenHeight.
     */
    private int panelTop = 240 - panelHeight;
    private int margin = 20;
    private int meterMax = 100;
    private int meterValue = 100;
    private int meterTarget = 100;

    private int cursorX;
    private int cursorY;
    private int cursorStep;

    /**
     * Static fields are set before instance ones, so this is 160 with the 320-pixel screen.
     */
    private int screenCenterX = screenWidth / 2;

    private static int gameMode;

    private static Image[] images;

    // Map size in 8-pixel tiles
    private static int mapWidth;
    private static int mapHeight;

    // Each entry: [1] x, [2] y, [3] width, [4] height
    private Vector platforms = new Vector();

    /**
     * playerY lies 11 pixels above the feet; every floor test adds 11 to it.
     */
    private int playerX;
    private int playerY;

    // Last position where both feet stood on solid ground
    private int safeX;
    private int safeY;

    private int health = 50;
    private int lives = 3;
    private int fallSpeed = 0;
    private int respawnTicks = 0;
    private int cooldown = 0;
    private boolean dead = false;
    /**
     * Speeds are in tenths of a pixel per update: 60 walks 6 pixels, gravity 50 adds 5 pixels of
     * fall per update, and falls top out near 20 pixels.
     */
    private int walkSpeed = 60;
    private int gravity = 50;
    private int maxFallSpeed = 200;
    /**
     * Only ever set to -1 or 1 here; it serves as a sign multiplier and as the step of the pixel
     * scans.
     */
    private int direction = 1;
    private int ammo;
    private int action;
    private int halfWidth;
    private int bodyHeight;

    private int animState = 0;
    private int animFrame = 0;

    private int holdTicks = 0;
    private int spriteFlags = 0;
    private int bossState = 0;
    private int bossFrame = 0;
    private int bossFallSpeed = 0;
    private int flashTicks = 0;

    // Each entry: [0] x, [1] y, [2] aim direction, [3] reload timer, [4] shots left, [5] 0 fires upward, otherwise downward
    private Vector turrets = new Vector();

    protected static int screenWidth = 320;
    protected static int screenHeight = 240;

    private int viewportX = 0;
    private int viewportY = 0;

    // Key bits: 4 left, 8 right, 0x10 up, 0x20 down, 0x40 fire, 0x100 jump
    private final void updateOnGround(int keys)
    {
        // Leaving the ground switches to air state 8192 and skips input for this update.
        if (!landed())
        {
            setAirState(8192);
            return;
        }
        if ((keys & 4) != 0)
        {
            direction = -1;
            setMovement(16);
            walk();
        }
        else if ((keys & 8) != 0)
        {
            direction = 1;
            setMovement(16);
            walk();
        }
        else
        {
            setMovement(0);
        }
        if ((keys & 0x10) != 0)
        {
            setAim(1);
        }
        else
        {
            setAim(0);
        }
        // Only bits 0xf00 pick the action. The 0x100 key wins over fire and needs cooldown at or
        // below zero.
        switch (action & 0xf00)
        {
            case 0:
                if ((keys & 0x100) != 0 && cooldown <= 0)
                {
                    setAction(768);
                    return;
                }
                if ((keys & 0x40) != 0)
                {
                    if (isCharged())
                    {
                        setAction(512);
                        return;
                    }
                    setAction(256);
                    return;
                }
                break;
            case 256:
                if ((keys & 0x100) != 0 && cooldown <= 0)
                {
                    setAction(768);
                    return;
                }
                if ((keys & 0x40) == 0)
                {
                    setAction(0);
                    return;
                }
                if (isCharged())
                {
                    setAction(512);
                    return;
                }
                break;
            // A finished 512 or 768 restarts from the keys: no fire gives 0, charged fire repeats
            // 512, otherwise 256.
            case 512:
                if (isActionDone())
                {
                    if ((keys & 0x40) == 0)
                    {
                        setAction(0);
                        return;
                    }
                    if (isCharged())
                    {
                        setAction(512);
                        return;
                    }
                    setAction(256);
                    return;
                }
                break;
            case 768:
                if (isActionDone())
                {
                    if ((keys & 0x40) == 0)
                    {
                        setAction(0);
                        return;
                    }
                    if (isCharged())
                    {
                        setAction(512);
                        return;
                    }
                    setAction(256);
                    return;
                }
                break;
            // No key leaves 1024; it ends only through finishSpecial once done.
            case 1024:
                if (isActionDone())
                {
                    finishSpecial();
                }
                break;
            default:
                break;
        }
    }

    private final void updateInAir(int keys)
    {
        // On landing, air and movement states reset and the ground logic runs in the same update,
        // so this update's keys still act.
        if (landed())
        {
            setAirState(0);
            setMovement(0);
            updateOnGround(keys);
            return;
        }
        if ((keys & 4) != 0)
        {
            direction = -1;
            // hitWall may snap playerX against an obstacle; the step is skipped whenever it
            // reports a hit.
            if (!hitWall())
            {
                playerX -= walkSpeed / 10;
            }
        }
        else if ((keys & 8) != 0)
        {
            direction = 1;
            if (!hitWall())
            {
                playerX += walkSpeed / 10;
            }
        }
        // Position moves by the speed from before gravity. The cap is tested before adding, so
        // speed can pass maxFallSpeed for one update (175 becomes 225) and is cut back to 200 on
        // the next.
        playerY += fallSpeed / 10;
        fallSpeed = fallSpeed < maxFallSpeed ? fallSpeed + gravity : maxFallSpeed;
        // Under 10 tenths either way counts as the top of the arc.
        if (Math.abs(fallSpeed) < 10)
        {
            setMovement(48);
        }
        else if (fallSpeed > 0)
        {
            setMovement(64);
        }
        else if (fallSpeed < 0)
        {
            setMovement(32);
        }
        if ((keys & 0x10) != 0)
        {
            setAim(1);
        }
        else if ((keys & 0x20) != 0)
        {
            setAim(2);
        }
        else
        {
            setAim(0);
        }
        switch (action & 0xf00)
        {
            case 0:
                if ((keys & 0x100) != 0 && cooldown <= 0)
                {
                    setAction(768);
                    return;
                }
                if ((keys & 0x40) != 0)
                {
                    if (isCharged())
                    {
                        setAction(512);
                        return;
                    }
                    setAction(256);
                    return;
                }
                break;
            case 256:
                if ((keys & 0x100) != 0 && cooldown <= 0)
                {
                    setAction(768);
                    return;
                }
                if ((keys & 0x40) == 0)
                {
                    setAction(0);
                    return;
                }
                if (isCharged())
                {
                    setAction(512);
                    return;
                }
                break;
            case 512:
                // In the air a finished 512 drops to 256 or 0 and never chains into another 512 as
                // it does on the ground.
                if (isActionDone())
                {
                    if ((keys & 0x40) != 0)
                    {
                        setAction(256);
                        return;
                    }
                    setAction(0);
                    return;
                }
                break;
            case 768:
                // In the air a finished 768 always returns to 0, whatever fire is doing.
                if (isActionDone())
                {
                    setAction(0);
                    return;
                }
                break;
            case 1024:
                if (isActionDone())
                {
                    finishSpecial();
                }
                break;
            default:
                break;
        }
    }

    // Walks one step, climbing up or down single-tile steps
    private final void walk()
    {
        // col is the pixel column at the front edge; row is the tile row just under the feet, the
        // one a landed player stands on.
        int col = (playerX + direction * halfWidth) >> 3;
        int row = (playerY + 11) >> 3;
        // A solid tile at foot height ahead with free space above it is a one-tile step, so climb
        // 8 pixels. Otherwise, if the ground ahead is empty but the tile below it is solid, step
        // down 8.
        if (tileAt(col, row - 1) != 1 && tileAt(col, row - 1) != 2 || tileAt(col, row - 2) != 0)
        {
            if (tileAt(col, row) == 0 && (tileAt(col, row + 1) == 1 || tileAt(col, row + 1) == 2))
            {
                playerY += 8;
            }
        }
        else
        {
            playerY -= 8;
        }
        // The wall test runs after the height change, so a climbed step is not taken for a wall.
        if (!hitWall())
        {
            playerX += direction * walkSpeed / 10;
        }
    }

    // Checks the path ahead for walls and platforms; snaps the player against them
    private final boolean hitWall()
    {
        // Scans every pixel column between the front edge and where it would be after one step, 6
        // pixels at walkSpeed 60. The != test relies on direction being -1 or 1.
        int reach = playerX + direction * (halfWidth + walkSpeed / 10);
        // Probes three heights: 2 pixels below the head, 2 pixels above the feet, and playerY.
        int top = playerY - bodyHeight + 2;
        int bottom = playerY + 11 - 2;
        for (int x = playerX + direction * halfWidth; x != reach; x += direction)
        {
            if (tileAt(x >> 3, top >> 3) == 1 || tileAt(x >> 3, bottom >> 3) == 1 || tileAt(x >> 3, playerY >> 3) == 1)
            {
                // Puts the front edge on the first blocked column.
                playerX = x - direction * halfWidth;
                return true;
            }
            for (int index = platforms.size() - 1; index >= 0; index--)
            {
                int[] platform = (int[]) platforms.elementAt(index);
                int left = platform[1];
                int right = left + platform[3];
                int platformTop = platform[2];
                int platformBottom = platformTop + platform[4];
                if (x > left && x < right
                    && (top > platformTop && top < platformBottom
                        || bottom > platformTop && bottom < platformBottom
                        || playerY > platformTop && playerY < platformBottom))
                {
                    playerX = x - direction * halfWidth;
                    return true;
                }
            }
        }
        // The left edge of the viewport also blocks
        if (direction == -1 && playerX - halfWidth + direction * walkSpeed / 10 < viewportX)
        {
            return true;
        }
        return false;
    }

    private final boolean landed()
    {
        // Rising never lands.
        if (fallSpeed < 0)
        {
            return false;
        }
        boolean leftHit = false;
        boolean rightHit = false;
        // Sweeps every pixel row the feet cross this update, so fast falls cannot skip thin
        // floors; at fallSpeed 200 that is 21 rows. Feet sit 2 pixels in from each side.
        int from = playerY + 11;
        int to = playerY + 11 + fallSpeed / 10;
        int leftFoot = playerX - halfWidth + 2;
        int rightFoot = playerX + halfWidth - 2;
        for (int y = from; y <= to; y++)
        {
            int tile = tileAt(leftFoot >> 3, y >> 3);
            leftHit |= tile == 1 || tile == 2;
            int otherTile = tileAt(rightFoot >> 3, y >> 3);
            rightHit |= otherTile == 1 || otherTile == 2;
            if (leftHit && rightHit)
            {
                // Recorded before the snap below, so the safe point is where this update began,
                // and only when both feet found solid tiles during the sweep.
                safeX = playerX;
                safeY = playerY;
            }
            if (leftHit || rightHit)
            {
                // Puts the feet on top of the tile row that was hit.
                playerY = (y >> 3 << 3) - 11;
                return true;
            }
            for (int index = platforms.size() - 1; index >= 0; index--)
            {
                int[] platform = (int[]) platforms.elementAt(index);
                int left = platform[1];
                int right = left + platform[3];
                int top = platform[2];
                int bottom = top + platform[4];
                // Tiles are checked before platforms on each row. With the strict test a platform
                // with top 100 is first met at row 101, so the feet rest one pixel inside it.
                if (y > top && y < bottom
                    && (leftFoot > left && leftFoot < right
                        || rightFoot > left && rightFoot < right
                        || playerX > left && playerX < right))
                {
                    playerY = y - 11;
                    return true;
                }
            }
        }
        return false;
    }

    private final void setAnimState(int animState)
    {
        // The frame restarts only on a real change, so calling this every update keeps the
        // animation running.
        if (animState != this.animState)
        {
            this.animState = animState;
            animFrame = 0;
        }
    }

    private final void respawn()
    {
        // lives is not lowered here. With none left, either mode and state become 0 and 101 or,
        // when canRespawn is set, the player is only marked dead.
        if (lives <= 0)
        {
            if (!canRespawn)
            {
                gameMode = 0;
                state = 101;
                return;
            }
            dead = true;
            return;
        }
        resetPlayer();
        health = 10;
        ammo = 20;
        dead = false;
        respawnTicks = 10;
        // Reappears 20 pixels inside the left edge of the view, near the top of the map.
        playerX = viewportX + 20;
        playerY = 20;
    }

    private final void moveRight()
    {
        // Fixed 6-pixel moves that probe one column or row, from 3 above to 9 below playerY,
        // against tile 1 only.
        int top = (playerY - 3) >> 3;
        int bottom = (playerY + 9) >> 3;
        int col = (playerX + 15) >> 3;
        boolean blocked = false;
        for (int row = top; row <= bottom; row++)
        {
            if (tileAt(col, row) == 1)
            {
                blocked = true;
                break;
            }
        }
        if (blocked)
        {
            // Puts the probe point on the blocking tile's left edge.
            playerX = (col << 3) - 15;
            return;
        }
        playerX += 6;
    }

    private final void moveLeft()
    {
        int top = (playerY - 3) >> 3;
        int bottom = (playerY + 9) >> 3;
        int col = (playerX - 15) >> 3;
        boolean blocked = false;
        for (int row = top; row <= bottom; row++)
        {
            if (tileAt(col, row) == 1)
            {
                blocked = true;
                break;
            }
        }
        if (blocked)
        {
            // (col << 3) + 23 is the blocking tile's right edge plus 15, so the probe ends on that
            // edge; playerX 100 with tile column 10 blocked becomes 103.
            playerX = (col << 3) + 23;
            return;
        }
        playerX -= 6;
    }

    private final void moveUp()
    {
        int left = (playerX - 13) >> 3;
        int right = (playerX + 13) >> 3;
        int row = (playerY - 5) >> 3;
        boolean blocked = false;
        for (int col = left; col <= right; col++)
        {
            if (tileAt(col, row) == 1)
            {
                blocked = true;
                break;
            }
        }
        if (blocked)
        {
            // (row + 1) * 8 + 5 puts the probe, 5 pixels above playerY, on the blocking tile's
            // bottom edge.
            playerY = (row << 3) + 13;
            return;
        }
        playerY -= 6;
    }

    private final void moveDown()
    {
        int left = (playerX - 13) >> 3;
        int right = (playerX + 13) >> 3;
        int row = (playerY + 11) >> 3;
        boolean blocked = false;
        for (int col = left; col <= right; col++)
        {
            if (tileAt(col, row) == 1)
            {
                blocked = true;
                break;
            }
        }
        if (blocked)
        {
            // Puts the feet on top of the blocking row.
            playerY = (row << 3) - 11;
            return;
        }
        playerY += 6;
    }

    // Pushes the player and the viewport right, keeping the viewport inside the map
    private final void scrollRight()
    {
        // Nonzero holdTicks pauses the scroll entirely, the push on the player included.
        if (holdTicks > 0)
        {
            return;
        }
        int top = (playerY - 3) >> 3;
        int bottom = (playerY + 9) >> 3;
        // Probes 2 pixels further than moveRight but snaps the same way.
        int col = (playerX + 17) >> 3;
        boolean blocked = false;
        for (int row = top; row <= bottom; row++)
        {
            if (tileAt(col, row) == 1)
            {
                blocked = true;
                break;
            }
        }
        if (blocked)
        {
            playerX = (col << 3) - 15;
        }
        else
        {
            playerX += 2;
        }
        // The view moves 2 pixels each call whether or not the player was blocked.
        viewportX += 2;
        // Eases vertically by a third of the gap to centring the player; a 30-pixel gap closes by
        // 10. Integer division leaves gaps under 3 pixels unchanged.
        viewportY += (playerY - screenHeight / 2 - viewportY) / 3;
        // Keeps the view between 0 and the map size in pixels minus the screen size.
        if (viewportX < 0)
        {
            viewportX = 0;
        }
        else if (viewportX + screenWidth > mapWidth << 3)
        {
            viewportX = (mapWidth << 3) - screenWidth;
        }
        if (viewportY < 0)
        {
            viewportY = 0;
            return;
        }
        if (viewportY + screenHeight > mapHeight << 3)
        {
            viewportY = (mapHeight << 3) - screenHeight;
        }
    }

    private final void setBossState(int bossState)
    {
        // Only a real change restarts bossFrame, but the sprite flags are set on every call.
        if (bossState != this.bossState)
        {
            this.bossState = bossState;
            bossFrame = 0;
        }
        // The low nibble becomes 0, 2 or 1 by state while the high nibble is kept; other states
        // leave the flags alone.
        switch (bossState)
        {
            case 0:
            case 1:
            case 2:
            case 7:
                spriteFlags = spriteFlags & 0xf0;
                return;
            case 3:
            case 4:
            case 5:
            case 8:
                spriteFlags = 2 | spriteFlags & 0xf0;
                return;
            case 6:
                spriteFlags = 1 | spriteFlags & 0xf0;
                break;
            default:
                break;
        }
    }

    private final void setSpriteLow(int value)
    {
        // value is not masked, so it must fit the low nibble or it spills into the high one.
        spriteFlags = spriteFlags & 0xf0 | value;
    }

    private final void setSpriteHigh(int value)
    {
        // value needs a zero low nibble, since it is not masked either.
        spriteFlags = spriteFlags & 0xf | value;
    }

    private final void respawnInPlace()
    {
        if (lives <= 0)
        {
            if (!canRespawn)
            {
                gameMode = 0;
                state = 101;
                return;
            }
            dead = true;
            return;
        }
        // Unlike respawn, playerX stays put and only the height resets, to 100.
        resetPlayer();
        health = 10;
        ammo = 20;
        dead = false;
        if (dead)
        {
            flashTicks = 10;
        }
        respawnTicks = 10;
        playerY = 100;
    }

    private final boolean landedSmall()
    {
        // Same sweep as landed, but with a 5-pixel half width and bossFallSpeed, and it never
        // updates the safe point.
        if (bossFallSpeed < 0)
        {
            return false;
        }
        boolean leftHit = false;
        boolean rightHit = false;
        int from = playerY + 11;
        int to = playerY + 11 + bossFallSpeed / 10;
        int leftFoot = playerX - 5 + 2;
        int rightFoot = playerX + 5 - 2;
        for (int y = from; y <= to; y++)
        {
            int tile = tileAt(leftFoot >> 3, y >> 3);
            leftHit |= tile == 1 || tile == 2;
            int otherTile = tileAt(rightFoot >> 3, y >> 3);
            rightHit |= otherTile == 1 || otherTile == 2;
            if (leftHit || rightHit)
            {
                playerY = (y >> 3 << 3) - 11;
                return true;
            }
            for (int index = platforms.size() - 1; index >= 0; index--)
            {
                int[] platform = (int[]) platforms.elementAt(index);
                int left = platform[1];
                int right = left + platform[3];
                int top = platform[2];
                int bottom = top + platform[4];
                if (y > top && y < bottom
                    && (leftFoot > left && leftFoot < right
                        || rightFoot > left && rightFoot < right
                        || playerX > left && playerX < right))
                {
                    playerY = y - 11;
                    return true;
                }
            }
        }
        return false;
    }

    private final void stepSmall(int dir)
    {
        // front is the leading edge of a 5-pixel half width; the scan covers the 6 pixels of one
        // step.
        int front = playerX + dir * 5;
        int reach = playerX + dir * 11;
        int top = playerY - 9 + 3;
        int bottom = playerY + 11 - 3;
        // A left step that would pass the viewport edge is dropped without moving.
        if (dir == -1 && playerX - 5 - 6 < viewportX)
        {
            return;
        }
        boolean blocked = false;
        int x;
        for (x = front; x != reach; x += dir)
        {
            if (tileAt(x >> 3, top >> 3) == 1 || tileAt(x >> 3, bottom >> 3) == 1 || tileAt(x >> 3, playerY >> 3) == 1)
            {
                blocked = true;
                break;
            }
            for (int index = platforms.size() - 1; index >= 0; index--)
            {
                int[] platform = (int[]) platforms.elementAt(index);
                int left = platform[1];
                int platformTop = platform[2];
                int right = left + platform[3];
                int platformBottom = platformTop + platform[4];
                if (x > left && x < right
                    && (top > platformTop && top < platformBottom
                        || bottom > platformTop && bottom < platformBottom
                        || playerY > platformTop && playerY < platformBottom))
                {
                    blocked = true;
                    break;
                }
            }
            if (blocked)
            {
                break;
            }
        }
        if (blocked)
        {
            // Puts the front edge on the first blocked column.
            playerX = x - dir * 5;
            return;
        }
        playerX += dir * 60 / 10;
    }

    // Places the attack hitboxes and draws the attack sprite for one of eight directions
    private void addAttack(int x, int y, int dir, boolean extended, int pose)
    {
        // Directions run counterclockwise from 0 right: 2 up, 4 left, 6 down, odd ones diagonal.
        // An extended segment sits 10 pixels along an axis, or 7 on each axis for a diagonal.
        // Unknown directions add nothing.
        switch (dir)
        {
            case 0:
                addHitbox(x, y - 1, 11, 4);
                drawImage(images[16], x, y - 12, 0);
                // extended adds a second hitbox one segment further out; pose picks between two
                // shapes for it.
                if (extended)
                {
                    x += 10;
                    if (pose == 0)
                    {
                        addHitbox(x - 4, y - 5, 15, 11);
                        drawImage(images[16], x - 27, y - 5, 0);
                        return;
                    }
                    addHitbox(x - 8, y - 2, 16, 6);
                    drawImage(images[16], x - 8, y - 17, 0);
                    return;
                }
                break;
            case 1:
                addHitbox(x - 1, y - 7, 9, 9);
                drawImage(images[16], x - 1, y - 7, 0);
                if (extended)
                {
                    x += 7;
                    y -= 7;
                    if (pose == 0)
                    {
                        addHitbox(x - 2, y - 8, 11, 12);
                        drawImage(images[16], x - 15, y - 8, 0);
                        return;
                    }
                    addHitbox(x - 5, y - 4, 12, 11);
                    drawImage(images[16], x - 5, y - 25, 0);
                    return;
                }
                break;
            case 2:
                addHitbox(x - 1, y - 10, 4, 11);
                drawImage(images[16], x - 10, y - 10, 0);
                if (extended)
                {
                    y -= 10;
                    if (pose == 0)
                    {
                        addHitbox(x - 4, y - 10, 11, 14);
                        drawImage(images[16], x - 20, y - 25, 0);
                        return;
                    }
                    addHitbox(x - 2, y - 7, 11, 4);
                    drawImage(images[16], x - 31, y - 21, 0);
                    return;
                }
                break;
            case 3:
                addHitbox(x - 7, y - 7, 9, 9);
                drawImage(images[16], x - 7, y - 37, 5);
                if (extended)
                {
                    x -= 7;
                    y -= 7;
                    if (pose == 0)
                    {
                        addHitbox(x - 8, y - 8, 12, 11);
                        drawImage(images[16], x - 8, y - 23, 5);
                        return;
                    }
                    addHitbox(x - 4, y - 6, 11, 12);
                    drawImage(images[16], x - 25, y - 33, 5);
                    return;
                }
                break;
            case 4:
                addHitbox(x - 10, y - 2, 11, 4);
                drawImage(images[16], x - 10, y - 28, 5);
                if (extended)
                {
                    x -= 10;
                    if (pose == 0)
                    {
                        addHitbox(x - 10, y - 5, 14, 11);
                        drawImage(images[16], x - 25, y - 18, 5);
                        return;
                    }
                    addHitbox(x - 7, y - 2, 16, 6);
                    drawImage(images[16], x - 21, y - 7, 5);
                    return;
                }
                break;
            case 5:
                addHitbox(x - 7, y - 1, 9, 9);
                drawImage(images[16], x - 37, y - 24, 3);
                if (extended)
                {
                    x -= 7;
                    y += 7;
                    if (pose == 0)
                    {
                        addHitbox(x - 8, y - 3, 11, 12);
                        drawImage(images[16], x - 23, y - 23, 3);
                        return;
                    }
                    addHitbox(x - 6, y - 6, 12, 11);
                    drawImage(images[16], x - 33, y - 6, 3);
                    return;
                }
                break;
            case 6:
                addHitbox(x - 2, y, 4, 11);
                drawImage(images[16], x - 28, y - 21, 3);
                if (extended)
                {
                    y += 10;
                    if (pose == 0)
                    {
                        addHitbox(x - 6, y - 4, 11, 14);
                        drawImage(images[16], x - 18, y - 6, 3);
                        return;
                    }
                    addHitbox(x - 3, y - 8, 6, 16);
                    drawImage(images[16], x - 7, y - 10, 3);
                    return;
                }
                break;
            case 7:
                addHitbox(x - 1, y - 1, 9, 9);
                drawImage(images[16], x - 24, y - 1, 6);
                if (extended)
                {
                    x += 7;
                    y += 7;
                    if (pose == 0)
                    {
                        addHitbox(x - 3, y - 2, 12, 11);
                        drawImage(images[16], x - 23, y - 15, 6);
                        return;
                    }
                    addHitbox(x - 6, y - 5, 11, 12);
                    drawImage(images[16], x - 6, y - 5, 6);
                }
                break;
            default:
                break;
        }
    }

    // Fires bursts of three shots, then turns each turret towards the player
    private final void updateTurrets()
    {
        // Walks backwards over turrets; no entry is removed here.
        for (int index = turrets.size() - 1; index >= 0; index--)
        {
            int[] turret = (int[]) turrets.elementAt(index);
            int centerX = turret[0] + 11;
            int centerY = turret[1] + 10;
            // Each cycle lasts 20 updates: the reload resets the shot count to 3, one shot leaves
            // per update, and the rest of the cycle only re-aims.
            turret[3]--;
            if (turret[3] <= 0)
            {
                turret[3] = 20;
                turret[4] = 3;
            }
            if (turret[4] > 0)
            {
                // turret[5] decides whether vertical and diagonal shots go up or down; horizontal
                // ones differ only in spawn height.
                if (turret[5] == 0)
                {
                    // Aim codes: 0 left, 1 left diagonal, 3 vertical, 5 right diagonal, 6 right.
                    // Straight shots move 1000 on one axis, diagonal ones 600 on each; other codes
                    // fire nothing.
                    switch (turret[2])
                    {
                        case 0:
                            spawnProjectile(3, turret[0], turret[1] + 8, -1000, 0, -1, 0, 0);
                            break;
                        case 1:
                            spawnProjectile(3, turret[0] + 2, turret[1] + 3, -600, -600, 4, 0, 0);
                            break;
                        case 3:
                            spawnProjectile(3, turret[0] + 10, turret[1], 0, -1000, 2, 0, 0);
                            break;
                        case 5:
                            spawnProjectile(3, turret[0] + 19, turret[1] + 3, 600, -600, 6, 0, 0);
                            break;
                        case 6:
                            spawnProjectile(3, turret[0] + 20, turret[1] + 8, 1000, 0, 1, 0, 0);
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    switch (turret[2])
                    {
                        case 0:
                            spawnProjectile(3, turret[0], turret[1] + 10, -1000, 0, -1, 0, 0);
                            break;
                        case 1:
                            spawnProjectile(3, turret[0] + 2, turret[1] + 16, -600, 600, 4, 0, 0);
                            break;
                        case 3:
                            spawnProjectile(3, turret[0] + 10, turret[1] + 18, 0, 1000, 2, 0, 0);
                            break;
                        case 5:
                            spawnProjectile(3, turret[0] + 19, turret[1] + 16, 600, 600, 6, 0, 0);
                            break;
                        case 6:
                            spawnProjectile(3, turret[0] + 20, turret[1] + 10, 1000, 0, 1, 0, 0);
                            break;
                        default:
                            break;
                    }
                }
                turret[4]--;
            }
            else
            {
                // Slope scaled by 1000; 414 and 2414 are tan(22.5) and tan(67.5)
                int slope;
                // playerX != centerX is tested first, so the division never sees zero. The
                // absolute dy makes the sign follow dx alone, so a negative slope means the player
                // is to the left. For example dx -100, dy 50 gives -500, aim 1; dx 100, dy 20
                // gives 200, aim 6.
                if (playerX != centerX && (slope = Math.abs(playerY - centerY) * 1000 / (playerX - centerX)) >= -2414)
                {
                    if (slope < -414)
                    {
                        turret[2] = 1;
                        continue;
                    }
                    if (slope < 0)
                    {
                        turret[2] = 0;
                        continue;
                    }
                    if (slope < 414)
                    {
                        turret[2] = 6;
                        continue;
                    }
                    if (slope < 2414)
                    {
                        turret[2] = 5;
                        continue;
                    }
                }
                // Steeper than 2414 either way, or directly above or below, aims vertically.
                turret[2] = 3;
            }
        }
    }
}
