import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

    // Spawn parameters of the effects left by a defeated enemy
    private static final int SCATTER_VX_RIGHT = 400;
    private static final int SCATTER_VY_RIGHT = -300;
    private static final int SCATTER_VX_LEFT = 400;
    private static final int SCATTER_VY_LEFT = -700;
    private static final int SCATTER_VX_DIVERGE = -500;
    private static final int SCATTER_VY_DIVERGE = -600;
    private static final int SCATTER_VX_BLAST = 700;
    private static final int SCATTER_VY_BLAST = -400;
    private static final int SCATTER_GRAVITY = 100;
    private static final int SCATTER_LIFE = 2;

    private byte phase;
    private boolean paused;
    private boolean canContinue;

    private String inputKeyAlt;
    private String aboutText;
    private MenuItem frontSprite;
    private MenuItem backSprite;
    private MenuItem bonusMenu;

    /**
     * The arguments are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
     */
    private static Font smallFont = Font.getFont(64, 0, 8);

    private Image bannerImage;

    // Screen layout
    private int quarterWidth = screenWidth / 4;
    private int halfWidth = screenWidth / 2;

    // Player state
    private int playerX;
    private int playerY;
    /**
     * This is either 1 or -1. It also sets the sign of the scatter velocity on a kill.
     */
    private int playerFacing = 1;

    // Entity lists
    private Vector bullets2 = new Vector();
    private int[][] attackTable;

    private int hurtTimer2 = 0;
    private int hurtTick = 0;
    private int flashTimer = 0;

    private void updateEntities() {
        // While flashTimer is positive, every entity is frozen for the frame.
        if (flashTimer > 0) return;

        // Iterate backwards because entities are removed with removeElementAt(i) inside the loop;
        // the elements not yet visited sit at lower indices and keep their positions.
        for (int i = bullets2.size() - 1; i >= 0; i--) {
            int[] e = (int[]) bullets2.elementAt(i);
            int[] info = getSpriteInfo(e);
            int[] frame = getFrame(e);

            int ex = e[2];
            int ey = e[3];
            int dir = e[5];
            int spriteW = frame[0];
            int spriteH = frame[1];
            // The box is frame[0] wide on each side and frame[1] tall above y. The bottom is
            // always 11 px below y, whatever the sprite.
            int left = ex - spriteW;
            int top = ey - spriteH;
            int right = ex + spriteW;
            int bottom = ey + 11;

            int type = info[4];
            int distX = Math.abs(playerX - ex);
            int distY = Math.abs(playerY - ey);

            // e[9] is the attack cooldown shared by all types. It runs down before the state
            // logic, so a value of 1 allows an attack this frame.
            if (e[9] > 0) e[9]--;

            switch (type) {
                // --- Type 0: falls unless supported, approaches the player ---
                case 0: {
                    if (!canMoveTo(e)) {
                        e[3] += 4;
                    }
                    // Off-screen entities still fall, but their state machine does not advance.
                    if (!isOnScreen(left, top, right, bottom)) break;

                    switch (e[6]) {
                        case 0: // idle: approach, or switch to state 4 when close
                            e[12] = 0;
                            // Type 0 switches to state 4 once the player is within 71 px
                            // horizontally and 46 px vertically.
                            if (distX < 71 && distY < 46) {
                                setState(e, 4);
                            } else {
                                e[5] = playerX < ex ? 1 : -1;
                                advanceFrame(e);
                            }
                            break;
                        case 4: // face the player, then walk
                            e[5] = playerX > ex ? 1 : -1;
                            if (advanceFrameLooped(e)) {
                                setState(e, 1);
                                e[12] = 1;
                            }
                            break;
                        case 1: // walk
                            if (!isOnScreen(left, top, right, bottom)) {
                                bullets2.removeElementAt(i);
                                break;
                            }
                            e[5] = playerX > ex ? -1 : 1;
                            moveOnGround(e);
                            advanceFrame(e);
                            break;
                        case 3: // hurt
                            if (advanceFrameLooped(e)) setState(e, 0);
                            break;
                        case 5: // dying: remove once the animation ends
                            if (advanceFrameLooped(e)) bullets2.removeElementAt(i);
                            break;
                    }
                    break;
                }

                // --- Type 1: walker with a close-range attack ---
                case 1: {
                    if (!canMoveTo(e)) {
                        e[3] += 4;
                    }
                    if (!isOnScreen(left, top, right, bottom)) break;

                    switch (e[6]) {
                        case 0: // idle → start walking
                            setState(e, 1);
                            e[5] = playerX > ex ? 1 : -1;
                            break;
                        case 1: // walk → attack if close, else move
                            if (overlapsPlayer(ex - info[8], ey - info[9], ex + info[8], ey + info[9])) {
                                if (e[9] <= 0) {
                                    e[5] = playerX > ex ? 1 : -1;
                                    setState(e, 2);
                                } else {
                                    // Stepping only when at least info[5] away keeps the entity
                                    // from moving past the player.
                                    if (distX >= info[5]) {
                                        e[5] = playerX > ex ? 1 : -1;
                                        moveOnGround(e);
                                    }
                                    advanceFrame(e);
                                }
                            } else {
                                if (distX >= info[5]) {
                                    e[5] = playerX > ex ? 1 : -1;
                                    moveOnGround(e);
                                }
                                advanceFrame(e);
                            }
                            break;
                        case 2: // attack
                            updateAttack(e);
                            if (advanceFrameLooped(e)) {
                                setState(e, 1);
                                // After each attack the cooldown is set to info[6] frames.
                                e[9] = info[6];
                            }
                            break;
                        case 3: // hurt → walk
                            updateAttack(e);
                            if (advanceFrameLooped(e)) setState(e, 1);
                            break;
                        case 5: // dying: remove once the animation ends
                            if (advanceFrameLooped(e)) bullets2.removeElementAt(i);
                            break;
                    }
                    break;
                }

                // --- Type 2: runs toward the player ---
                case 2: {
                    switch (e[6]) {
                        case 0: // idle → run once on screen
                            if (isOnScreen(left, top, right, bottom)) {
                                e[5] = playerX > ex ? 1 : -1;
                                setState(e, 1);
                            }
                            break;
                        case 1: // run
                            // Type 2 attacks only within 35 px horizontally and only once its
                            // cooldown has run out.
                            if (distX < 35 && e[9] <= 0) {
                                setState(e, 2);
                            } else {
                                if (distX >= info[5]) {
                                    e[5] = playerX > ex ? 1 : -1;
                                    e[2] += e[5] * info[5];
                                }
                                advanceFrame(e);
                            }
                            break;
                        case 2: // attack
                            // The hit is applied only while e[4] equals info[7], not on every
                            // frame of the attack.
                            if (e[4] == info[7]) updateAttack(e);
                            if (advanceFrameLooped(e)) {
                                // Returning to idle means the entity runs again only while it is
                                // on screen.
                                setState(e, 0);
                                e[9] = info[6];
                            }
                            break;
                        case 3: // hurt
                            updateAttack(e);
                            if (distX >= info[5]) {
                                e[5] = playerX > ex ? 1 : -1;
                                e[2] += e[5] * info[5];
                            }
                            if (advanceFrameLooped(e)) setState(e, 1);
                            break;
                        case 5: // dying: remove once the animation ends
                            if (advanceFrameLooped(e)) bullets2.removeElementAt(i);
                            break;
                    }
                    break;
                }

                // --- Type 3: patrols back and forth, firing and blasting ---
                case 3: {
                    switch (e[6]) {
                        case 0: // idle → patrol once on screen
                            if (isOnScreen(left, top, right, bottom)) {
                                e[5] = playerX > ex ? 1 : -1;
                                setState(e, 1);
                                // Patrol starts with a 50-frame wait before the first blast and an
                                // offset of zero.
                                e[9] = 50;
                                e[11] = 0;
                            }
                            break;
                        case 1: // move
                        case 3: // hurt
                        case 2: { // blast
                            // e[11] is the patrol offset from where patrolling began. Direction is
                            // checked before moving, so with info[5] = 3 the entity reaches 51
                            // after 17 steps and turns on the next frame.
                            if (e[11] < -50) e[5] = 1;
                            else if (e[11] > 50) e[5] = -1;

                            e[2] += e[5] * info[5];
                            e[11] += e[5] * info[5];

                            // e[9] also counts down at the top of the loop. About every 50 frames
                            // a 40-frame blast window opens and the countdown restarts.
                            if (e[9] <= 0) {
                                e[10] = 40;
                                e[9] = 50;
                            }

                            if (e[10] > 0) {
                                // frame[2..3] offset the hitbox centre from the entity position,
                                // and frame[4..5] are its half width and half height.
                                int hbCenterY = e[3] + frame[3];
                                int hbHalfW = frame[4];
                                int hbHalfH = frame[5];

                                int hb1x = e[2] + frame[2];
                                if (overlapsPlayer(hb1x - hbHalfW, hbCenterY - hbHalfH,
                                        hb1x + hbHalfW, hbCenterY + hbHalfH)) {
                                    // Damage is applied on every frame of the blast window in
                                    // which a hitbox overlaps the player, not once per blast.
                                    takeDamage(attackTable[e[0]][2]);
                                }
                                int hb2x = e[2] + frame[2];
                                if (overlapsPlayer(hb2x - hbHalfW, hbCenterY - hbHalfH,
                                        hb2x + hbHalfW, hbCenterY + hbHalfH)) {
                                    takeDamage(attackTable[e[0]][2]);
                                }

                                // The blast window alone sets state 2 or 1 here, so a type 3
                                // entity never stays in hurt state 3; damageEntity does not set it
                                // for this type either.
                                e[6] = 2;
                                e[10]--;
                            } else {
                                e[6] = 1;
                            }

                            // e[13] is the firing countdown. Reset to 14 and decremented once per
                            // frame, it fires one pair every 15 frames.
                            if (e[13] <= 0) {
                                int bulletY = ey - 49;
                                int bulletType = info[13];
                                // The pair spawns 62 px to each side and 49 px above the entity.
                                // Each mover gets the horizontal velocity mirrored from its
                                // partner.
                                addMover(bulletType, ex + 62, bulletY, -700, 700, dir, 0, 0);
                                addMover(bulletType, ex - 62, bulletY, 700, 700, dir, 0, 0);
                                e[13] = 14;
                            } else {
                                e[13]--;
                            }

                            advanceFrame(e);
                            break;
                        }
                        case 5: // dying: remove once the animation ends
                            if (advanceFrameLooped(e)) bullets2.removeElementAt(i);
                            break;
                    }
                    break;
                }
            }
        }
    }

    private void damageEntity(int[] entity, int dmg) {
        // entity[8] holds hit points. At zero or below, the entity dies.
        entity[8] -= dmg;
        int[] info = getSpriteInfo(entity);
        if (entity[8] <= 0) {
            int ex = entity[2];
            int ey = entity[3];
            addScore(info[3]);

            // A negative effect id in info[14] or info[15] disables that effect.
            if (info[14] >= 0) {
                addEffect(info[14], ex, ey, 0, 0,
                        0, 0, -1, 0);
            }

            if (info[15] >= 0) {
                // With info[10] == 0, a single piece flies along the player's facing. Otherwise
                // four pieces use fixed velocities, whatever the facing.
                if (info[10] == 0) {
                    addEffect(info[15], ex, ey,
                            playerFacing * SCATTER_VX_RIGHT, SCATTER_VY_RIGHT,
                            0, SCATTER_GRAVITY, -1, SCATTER_LIFE);
                } else {
                    addEffect(info[15], ex, ey,
                            SCATTER_VX_LEFT, SCATTER_VY_LEFT,
                            0, SCATTER_GRAVITY, -1, SCATTER_LIFE);
                    addEffect(info[15], ex, ey,
                            -200, -800,
                            0, SCATTER_GRAVITY, -1, SCATTER_LIFE);
                    addEffect(info[15], ex, ey,
                            SCATTER_VX_DIVERGE, SCATTER_VY_DIVERGE,
                            0, SCATTER_GRAVITY, -1, SCATTER_LIFE);
                    addEffect(info[15], ex, ey,
                            SCATTER_VX_BLAST, SCATTER_VY_BLAST,
                            0, SCATTER_GRAVITY, -1, SCATTER_LIFE);
                }
            }

            entity[7] = 1;
            setState(entity, 5);
        } else {
            // Type 3 is excluded so its patrol and blast cycle is not interrupted.
            if (info[4] != 3) {
                setState(entity, 3);
            }
        }
    }

    private void resetTimers() {
        hurtTimer2 = 99;
        hurtTick = 0;
    }
}
