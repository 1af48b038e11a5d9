import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * The flag is 1 only when the lowercased platform property matches this one string; it selects
     * the alternate help text in state 2.
     */
    private int nokiaPlatform = "nokia3650".equals(System.getProperty("microedition.platform").toLowerCase()) ? 1 : 0;
    private byte loadState;
    private int splashIndex;
    private boolean started;
    private boolean sendAllowed;
    private boolean fullVersion;
    private String messageText;
    private String messageAddress;
    private String titleText;
    private String hintText;
    private String promptText;
    private String tipText;
    private int bonusValue;
    private int rankValue;
    private MenuItem unlockItem;
    private MenuItem reviveItem;
    private MenuItem bombItem;
    private MenuItem reloadItem;
    private boolean purchaseRequested;
    private boolean canReload;
    private static int maskColor = (maskAlpha << 24) + (maskRed << 16) + (maskGreen << 8) + maskBlue;
    private int optionIndex;
    private Image splashImage;
    private Image logoImage;
    private int splashTimer;
    private int menuIndex;
    /**
     * -10 matches no case in the loop's switch, so ticks do nothing until some other state is set.
     */
    private int state = -10;
    private boolean suspended = false;
    private Image[] openingImages;
    private Image[] flashImages;
    private Image[] shakeImages;
    private Image[] titleImages;
    private Image[] fadeImages;
    private Image[] logoImages;
    private int introPhase;
    private int introTick;
    private int introScroll = -20;
    private int introBlink;
    /**
     * The intro view starts at the 320×240 screen size and grows in phase 0.
     */
    private int introWidth = 320;
    private int introHeight = 240;
    private int slideX = -50;
    private int slideY = 250;
    private int introStep;
    private int slideTargetY = 240 - bottomMargin;
    private int introMargin = 20;
    private int flashRed = 100;
    private int flashGreen = 100;
    private int flashBlue = 100;
    private int titleX;
    private int logoX;
    private int titleSpeed;
    private int logoSpeed;
    private int loadingStep;
    /**
     * These are taken from screenWidth when the canvas is built, 80 and 160 at 320 px, and do not
     * follow later changes to it.
     */
    private int quarterWidth = screenWidth / 4;
    private int halfWidth = screenWidth / 2;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private int chargeBarWidth;
    private int chargeBarTicks;
    private Image[] chargeImages;
    private int sendStatus;
    private String replyText = "";
    private boolean gamePaused = false;
    private boolean returnToMenu = false;
    private String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
    private int aboutScroll = 0;
    private int helpScroll;
    private static int purchaseChoice;
    private static Image[] sharedImages;
    private static int mapColumns;
    private static int nextStage;
    private int nearLayerSpeed;
    private int nearLayer = -1;
    private int nearLayerOffset;
    private int farLayerSpeed;
    private int farLayer = -1;
    private int farLayerOffset;
    private Image[] levelImages;
    private Image playerImage;
    private int playerX;
    private int playerY;
    private int invincibleTime = 50;
    private int lives = 3;
    private int score = 0;
    private int vehicleType = 0;
    private int powerUpType = 0;
    private int powerUpTime = 0;
    private int flashTimer = 0;
    private int bombCount = 0;
    private int fireCooldown = 0;
    private boolean gameOver = false;
    private int blinkTimer;
    private int stageStartX;
    private Image hudImage;
    private int planeAim = 0;
    private boolean planeFiring = false;
    private int planeFireToggle = 0;
    private int planeBurst = 0;
    private int planeAnim = 0;
    private int planeFrame = 0;
    private int planeHurtTimer = 0;
    private int planeDeathTimer = 0;
    private byte[][][] planeFrames;
    private Image effectImage;
    private byte[][][] soldierFrames;
    private int soldierState = 0;
    private int soldierAnim = 0;
    private int soldierFrame = 0;
    private int fallSpeed = 0;
    private int walkSpeed = 0;
    private int hurtTimer = 0;
    private int soldierDeathTimer = 0;
    private int gunDirection = 0;
    private boolean soldierFiring = false;
    private int soldierFireToggle = 0;
    private int soldierBurst = 0;
    private Image[][] enemyImages;
    private int spawnDelay = 0;
    private int spawnTick = 0;
    private int controlLock = 0;
    private int timeLeft;
    private int stageLevel = 0;
    protected static int screenWidth = 320;
    protected static int screenHeight = 240;
    private int cameraX = 0;
    private int cameraY = 0;
    private static int frameDelay = 100;
    private static int tickCount = 0;
    private static boolean running = false;
    private static boolean exitRequested = false;
    // key bits: 4 left, 8 right, 0x10 up, 0x20 down, 0x40 fire
    private static int keyState = 0;

    /**
     * Fixed-step main loop. It keeps going while running is set and no exit was requested, and it
     * returns exitRequested. Between ticks the loop spins without sleeping; only state 98 sleeps,
     * and it does so inside its own tick.
     */
    public final boolean runGameLoop() {
        long lastSecond = 0L;
        long lastTick = 0L;
        running = true;
        while (running && !exitRequested) {
            if (exitRequested) {
                return true;
            }
            long currentTimeMillis;
            // The assignment inside the test reads the clock once per pass. A tick runs only after
            // frameDelay (100 ms) has passed since the last one, giving about 10 ticks per second.
            // lastTick takes the current time rather than lastTick + frameDelay, so a late tick
            // never triggers catch-up ticks. For example, a tick at 1000 and the next pass at 1130
            // give one tick, and the next one is due at 1230.
            if ((currentTimeMillis = System.currentTimeMillis()) >= frameDelay + lastTick) {
                lastTick = currentTimeMillis;
                // tickCount wraps from 9999 to 0. Since 9999 is odd and 0 is even, the tickCount &
                // 1 fire parity still alternates across the wrap. tickCount >> 1 & 3 cycles 0 to
                // 3, changing every two ticks.
                tickCount = tickCount < 9999 ? tickCount + 1 : 0;
                // While suspended, ticks are still counted but no state logic or painting runs.
                if (!suspended) {
                    switch (state) {
                        case -1:
                            // opening animation
                            switch (introPhase) {
                                case 0:
                                    introTick++;
                                    // The view grows by 1 px in each dimension per tick from
                                    // 320×240 until either dimension reaches the opening image
                                    // size. It then swaps to the title and fade images and moves
                                    // to phase 4.
                                    if (introHeight - openingImages[0].getHeight() < 0 && introWidth - openingImages[0].getWidth() < 0) {
                                        introScroll++;
                                        introWidth++;
                                        introHeight++;
                                    } else {
                                        // Each image set is released before the next one is
                                        // loaded, so only one set is held at a time.
                                        releaseImages(openingImages);
                                        titleImages = new Image[4];
                                        for (int i = 0; i < titleImages.length; i++) {
                                            titleImages[i] = loadImage(new StringBuffer().append("/cg_").append(i + 19)
                                                    .append(".png").toString());
                                        }
                                        loadFadeImages();
                                        introPhase = 4;
                                        introStep = 0;
                                    }
                                    if (introBlink < 10) {
                                        introBlink++;
                                    } else {
                                        introBlink = 0;
                                    }
                                    if (introTick == 15) {
                                        releaseImages(openingImages);
                                        loadFlashImages();
                                        introPhase = 1;
                                    }
                                    if (introTick == 30) {
                                        releaseImages(openingImages);
                                        loadFlashImages();
                                        introPhase = 2;
                                    }
                                    if (introTick == 45) {
                                        releaseImages(openingImages);
                                        loadShakeImages();
                                        introPhase = 3;
                                        introStep = 0;
                                    }
                                    break;
                                case 1:
                                    if (introStep == 0) {
                                        // The panel slides right 5 px per tick from -50 to 0 and
                                        // up 10 px per tick to slideTargetY. It then jumps 20 px
                                        // left and 15 px down, and two ticks later returns to
                                        // phase 0.
                                        if (slideX < 0) {
                                            slideX += 5;
                                        }
                                        if (slideY > slideTargetY) {
                                            slideY -= 10;
                                            break;
                                        }
                                        introStep = 1;
                                        slideX -= 20;
                                        slideY += 15;
                                        break;
                                    }
                                    introStep++;
                                    if (introStep == 3) {
                                        releaseImages(flashImages);
                                        loadOpeningImages();
                                        introPhase = 0;
                                    }
                                    break;
                                case 2:
                                    introStep++;
                                    if (introStep == 20) {
                                        releaseImages(flashImages);
                                        loadOpeningImages();
                                        introPhase = 0;
                                    }
                                    break;
                                case 3:
                                    introStep++;
                                    if (introStep == 12) {
                                        releaseImages(shakeImages);
                                        loadOpeningImages();
                                        introPhase = 0;
                                    }
                                    break;
                                case 4:
                                    if (introStep == 4) {
                                        releaseImages(fadeImages);
                                        loadLogoImages();
                                        introPhase = 5;
                                        introStep = 0;
                                        break;
                                    }
                                    // The flash brightens by 40 per channel each tick: 140, 180,
                                    // 220, then 260 clamped to 255. After four steps the logo
                                    // phase begins.
                                    flashRed += 40;
                                    flashGreen += 40;
                                    flashBlue += 40;
                                    if (flashRed > 255 || flashGreen > 255 || flashBlue > 255) {
                                        flashRed = 255;
                                        flashBlue = 255;
                                        flashGreen = 255;
                                    }
                                    introStep++;
                                    break;
                                case 5:
                                    introStep++;
                                    if (introStep > 4) {
                                        releaseImages(titleImages);
                                        titleX = -logoImages[2].getWidth();
                                        logoX = screenWidth;
                                        titleSpeed = screenWidth / 6;
                                        // The logo slides from the right edge to its centred x in
                                        // 6 steps. For example, a 120-px logo on a 320-px screen
                                        // has a centred x of 100, so it moves 220 px at 36 px per
                                        // step. The title moves 320 / 6 = 53 px per step.
                                        logoSpeed = (screenWidth - (screenWidth - logoImages[3].getWidth() >> 1)) / 6;
                                        introPhase = 6;
                                        introStep = 0;
                                    }
                                    break;
                                case 6:
                                    introStep++;
                                    // Five sliding steps leave rounding error, so on the sixth
                                    // tick both images are snapped to their exact centre.
                                    if (introStep < 6) {
                                        titleX += titleSpeed;
                                        logoX -= logoSpeed;
                                        break;
                                    }
                                    // Shift binds looser than minus, so this is (screenWidth -
                                    // width) / 2, the centred x.
                                    titleX = screenWidth - logoImages[2].getWidth() >> 1;
                                    logoX = screenWidth - logoImages[3].getWidth() >> 1;
                                    // Game image references are dropped before the menu so they
                                    // can be reclaimed.
                                    sharedImages = null;
                                    levelImages = null;
                                    enemyImages = null;
                                    playerImage = null;
                                    hudImage = null;
                                    effectImage = null;
                                    initMenu();
                                    setState(0);
                                    break;
                                default:
                                    break;
                            }
                            // Each intro tick is painted at once rather than waiting for the next
                            // repaint.
                            repaint();
                            serviceRepaints();
                            break;
                        case 0:
                            redraw();
                            break;
                        case 1:
                            // On game over the score and progress are saved, with progress capped
                            // at 3 (stageLevel 2 saves 3, and 3 also saves 3). Without the full
                            // version the game goes to the revive offer (state 101) with its
                            // choice reset; with it, it goes to state 4.
                            if (gameOver) {
                                saveScore(score);
                                saveProgress(stageLevel < 3 ? stageLevel + 1 : 3);
                                if (!fullVersion) {
                                    purchaseChoice = 0;
                                    state = 101;
                                    break;
                                }
                                state = 4;
                                break;
                            }
                            // The level timer counts down one per tick unless the clock is
                            // stopped.
                            if (!isClockStopped()) {
                                timeLeft--;
                            }
                            if (!gamePaused) {
                                // end of the map reached: load the next stage
                                if (playerX - stageStartX > (mapColumns << 3) - 8 && nextStage > 0) {
                                    loadStage(nextStage);
                                    if (unlockItem.done < unlockItem.required) {
                                        requestUnlock();
                                    }
                                    if (canReload) {
                                        canReload = false;
                                    }
                                    // The player restarts near the left edge of the newly loaded
                                    // map.
                                    playerX = 9;
                                }
                                // When spawnDelay has run out, a life is used and the active
                                // vehicle respawns. Otherwise spawnDelay drops by one every 19
                                // ticks: spawnTick is compared before it is incremented, so it
                                // must climb from 0 to 18 first. That is about 1.9 s per unit at
                                // 100 ms per tick.
                                if (spawnDelay <= 0) {
                                    lives--;
                                    if (lives >= 0) {
                                        switch (vehicleType) {
                                            case 0:
                                                respawnTank();
                                                break;
                                            case 1:
                                                respawnPlane();
                                                break;
                                            case 2:
                                                respawnSoldier();
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        lives--;
                                    }
                                } else if (spawnTick++ > 17) {
                                    spawnDelay--;
                                    spawnTick = 0;
                                }
                                // background layer scrolling
                                if (farLayer >= 0) {
                                    if (farLayerSpeed != 0) {
                                        farLayerOffset += farLayerSpeed;
                                    } else {
                                        farLayerOffset = cameraX >> 3;
                                    }
                                }
                                if (nearLayer >= 0) {
                                    if (nearLayerSpeed != 0) {
                                        nearLayerOffset += nearLayerSpeed;
                                    } else {
                                        nearLayerOffset = cameraX >> 2;
                                    }
                                }
                                // Enemies, their shots and explosions move before the player. The
                                // player's hit check therefore sees this tick's enemy positions,
                                // and player shots, pickups, scrolling and triggers follow after.
                                updateEnemies();
                                updateEnemyShots();
                                updateExplosions();
                                switch (vehicleType) {
                                    case 0:
                                        updateTank();
                                        break;
                                    case 1:
                                        {
                                            int keys = keyState;
                                            // Input is taken from a copy of keyState, so locking
                                            // control blanks it for this tick only and leaves the
                                            // real key bits alone.
                                            if (controlLock > 0) {
                                                keys = 0;
                                            }
                                            planeHurtTimer = planeHurtTimer > 0 ? planeHurtTimer - 1 : 0;
                                            updatePowerUp();
                                            // plane left behind by the scrolling screen
                                            if (playerX + 15 < cameraX) {
                                                explodePlayer();
                                                invincibleTime = 10;
                                                lives--;
                                                gameOver = lives <= 0;
                                                blinkTimer = 20;
                                                bombCount = 10;
                                                playerX = cameraX + 20;
                                                playerY = 20;
                                            }
                                            // The death countdown respawns the plane when it
                                            // reaches 1. If no lives are left it is set back to 10
                                            // instead, and the next tick leaves through the
                                            // gameOver branch at the top of state 1.
                                            if (planeDeathTimer > 0) {
                                                if (planeDeathTimer == 1) {
                                                    explodePlayer();
                                                    invincibleTime = 10;
                                                    gameOver = lives <= 0;
                                                    if (gameOver) {
                                                        planeDeathTimer = 10;
                                                    }
                                                    bombCount = 10;
                                                    planeHurtTimer = 20;
                                                    playerY = 20;
                                                    playerX = cameraX + 20;
                                                }
                                                planeDeathTimer--;
                                            } else {
                                                // Animation 7 is never replaced by the direction
                                                // keys; every other animation follows the held key.
                                                if (planeAnim != 7) {
                                                    if ((keys & 4) != 0) {
                                                        setPlaneAnim(2);
                                                    } else if ((keys & 8) != 0) {
                                                        setPlaneAnim(1);
                                                    } else if ((keys & 0x10) != 0) {
                                                        setPlaneAnim(4);
                                                    } else if ((keys & 0x20) != 0) {
                                                        setPlaneAnim(3);
                                                    } else {
                                                        setPlaneAnim(0);
                                                    }
                                                }
                                                // Only one direction moves per tick, checked in the
                                                // order left, right, up, down. Left and right stop
                                                // about 10 px from the camera edges. Up stops at
                                                // playerY -32, and down stops about 10 px above the
                                                // bottom of the view.
                                                if ((keys & 4) != 0) {
                                                    if (cameraX < playerX - 10) {
                                                        moveLeft();
                                                    }
                                                } else if ((keys & 8) != 0) {
                                                    if (cameraX + screenWidth > playerX + 10) {
                                                        moveRight();
                                                    }
                                                } else if ((keys & 0x10) != 0) {
                                                    // The plane aims at 0 (forward), 1 (up diagonal) or
                                                    // 7 (down diagonal). Up moves the aim one step
                                                    // toward 1, and down moves it one step toward 7.
                                                    switch (planeAim) {
                                                        case 0:
                                                            planeAim = 1;
                                                            break;
                                                        case 7:
                                                            planeAim = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (-32 < playerY) {
                                                        moveUp();
                                                    }
                                                } else if ((keys & 0x20) != 0) {
                                                    switch (planeAim) {
                                                        case 0:
                                                            planeAim = 7;
                                                            break;
                                                        case 1:
                                                            planeAim = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (cameraY + screenHeight > playerY + 10) {
                                                        moveDown();
                                                    }
                                                }
                                                // The fire key arms a 3-tick burst, but shots only
                                                // leave on odd ticks. A single press on an even tick
                                                // gives one bullet (the middle tick), and on an odd
                                                // tick it gives two. Holding fire keeps rearming the
                                                // burst, so it shoots every other tick.
                                                if ((keys & 0x40) != 0) {
                                                    planeBurst = 3;
                                                }
                                                if (planeBurst > 0) {
                                                    planeFiring = true;
                                                    planeBurst--;
                                                    planeFireToggle = tickCount & 1;
                                                    if (planeFireToggle == 1) {
                                                        // frame[2] and frame[3] are the current sprite
                                                        // frame's offsets. The shot starts at the player
                                                        // position minus them, then moves 10 px (7 px per
                                                        // axis on diagonals) in the aim direction. This
                                                        // reads planeFrame before it is advanced at the end
                                                        // of the tick.
                                                        byte[] frame = planeFrames[planeAnim][planeFrame];
                                                        int shotX = playerX - frame[2];
                                                        int shotY = playerY - frame[3];
                                                        switch (planeAim) {
                                                            case 0:
                                                                // The fourth and fifth arguments follow the aim's x
                                                                // and y signs. Diagonals use 1200 on each axis
                                                                // against 2000 for straight shots, about 1697
                                                                // overall, so diagonal bullets are a little slower.
                                                                addBullet(2, shotX + 10, shotY, 2000, 0, 1, 1, tickCount >> 1 & 3);
                                                                break;
                                                            case 1:
                                                                addBullet(2, shotX + 7, shotY - 7, 1200, -1200, 6, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            case 7:
                                                                addBullet(2, shotX + 7, shotY + 7, 1200, 1200, 7, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                } else {
                                                    planeFiring = false;
                                                }
                                            }
                                            // The frame wraps to 0 after the last frame of the
                                            // current animation and advances even during the death
                                            // countdown.
                                            planeFrame = planeFrame < planeFrames[planeAnim].length - 1 ? planeFrame + 1 : 0;
                                            checkPlaneHits();
                                            break;
                                        }
                                    case 2:
                                        {
                                            int keys = keyState;
                                            if (controlLock > 0) {
                                                keys = 0;
                                            }
                                            // Besides controlLock, a value of 0x400 in bits 8 to
                                            // 11 of soldierState also clears this tick's input.
                                            if ((soldierState & 0xf00) == 1024) {
                                                keys = 0;
                                            }
                                            if (fireCooldown > 0) {
                                                fireCooldown--;
                                            }
                                            if (flashTimer > 0) {
                                                flashTimer--;
                                            }
                                            if (powerUpType != 0 && powerUpTime <= 0) {
                                                powerUpType = 0;
                                            }
                                            if (hurtTimer > 0) {
                                                hurtTimer--;
                                            }
                                            // The soldier respawns at y 100 at its current x when
                                            // the countdown reaches 1. With no lives left, the
                                            // timer is reset to 10 and the gameOver branch takes
                                            // over on the next tick.
                                            if (soldierDeathTimer > 0) {
                                                if (soldierDeathTimer == 1) {
                                                    playerY = 100;
                                                    invincibleTime = 10;
                                                    gameOver = lives <= 0;
                                                    if (gameOver) {
                                                        soldierDeathTimer = 10;
                                                    }
                                                    bombCount = 10;
                                                    hurtTimer = 10;
                                                }
                                                soldierDeathTimer--;
                                            } else {
                                                updatePowerUp();
                                                // low nibble: 0 standing/walking, 1 crouching, 2 in the air
                                                switch (soldierState & 0xf) {
                                                    case 0:
                                                        {
                                                            if (!isOnGround()) {
                                                                setMoveState(2);
                                                                break;
                                                            }
                                                            if ((keys & 4) != 0) {
                                                                setMoveState(0);
                                                                walk(-1);
                                                                walkSpeed = -7;
                                                                break;
                                                            }
                                                            if ((keys & 8) != 0) {
                                                                setMoveState(0);
                                                                walk(1);
                                                                walkSpeed = 7;
                                                                break;
                                                            }
                                                            setMoveState(0);
                                                            walkSpeed = 0;
                                                            break;
                                                        }
                                                    // Unlike state 0, a crouch with no direction held
                                                    // keeps its state and walkSpeed.
                                                    case 1:
                                                        {
                                                            if (!isOnGround()) {
                                                                setMoveState(2);
                                                                break;
                                                            }
                                                            if ((keys & 4) != 0) {
                                                                setMoveState(0);
                                                                walk(-1);
                                                                walkSpeed = -7;
                                                                break;
                                                            }
                                                            if ((keys & 8) != 0) {
                                                                setMoveState(0);
                                                                walk(1);
                                                                walkSpeed = 7;
                                                            }
                                                            break;
                                                        }
                                                    case 2:
                                                        {
                                                            if (isOnGround()) {
                                                                setMoveState(0);
                                                                fallSpeed = 0;
                                                                walkSpeed = 0;
                                                                break;
                                                            }
                                                            // Positive fallSpeed moves down, and gravity adds 50
                                                            // each tick. From rest, playerY moves 0, 5, 10, 15
                                                            // px on successive ticks. Integer division truncates
                                                            // toward zero, so -55 moves up by 5.
                                                            playerY += fallSpeed / 10;
                                                            fallSpeed += 50;
                                                            // Air control moves the soldier without changing
                                                            // walkSpeed.
                                                            if ((keys & 4) != 0) {
                                                                walk(-1);
                                                                break;
                                                            }
                                                            if ((keys & 8) != 0) {
                                                                walk(1);
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                // The hurt bits in soldierState are cleared once
                                                // hurtTimer has run down.
                                                if (hurtTimer <= 0) {
                                                    setHurtState(0);
                                                }
                                                // Bits 4 to 7 of soldierState choose the animation
                                                // set. With 0, animations 0 to 6 follow movement.
                                                // With 16, animation 7 is used on the ground or
                                                // crouching and 8 in the air. Any other value leaves
                                                // the current animation unchanged.
                                                switch (soldierState & 0xf0) {
                                                    case 0:
                                                        switch (soldierState & 0xf) {
                                                            case 0:
                                                                if (walkSpeed > 0) {
                                                                    setSoldierAnim(1);
                                                                    break;
                                                                }
                                                                if (walkSpeed < 0) {
                                                                    setSoldierAnim(2);
                                                                    break;
                                                                }
                                                                setSoldierAnim(0);
                                                                break;
                                                            case 1:
                                                                setSoldierAnim(6);
                                                                break;
                                                            case 2:
                                                                // Beyond ±10 the fall speed shows animation 5 when
                                                                // descending or 3 when rising; in between, animation
                                                                // 4 is shown.
                                                                if (fallSpeed > 10) {
                                                                    setSoldierAnim(5);
                                                                    break;
                                                                }
                                                                if (fallSpeed < -10) {
                                                                    setSoldierAnim(3);
                                                                    break;
                                                                }
                                                                setSoldierAnim(4);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case 16:
                                                        switch (soldierState & 0xf) {
                                                            case 0:
                                                                setSoldierAnim(7);
                                                                break;
                                                            case 1:
                                                                setSoldierAnim(7);
                                                                break;
                                                            case 2:
                                                                setSoldierAnim(8);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // the gun turns one step per tick toward the pressed direction
                                                if ((keys & 4) != 0) {
                                                    switch (gunDirection) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                            gunDirection++;
                                                            break;
                                                        case 5:
                                                        case 6:
                                                        case 7:
                                                            gunDirection--;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else if ((keys & 8) != 0) {
                                                    switch (gunDirection) {
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                        case 4:
                                                            gunDirection--;
                                                            break;
                                                        case 5:
                                                        case 6:
                                                            gunDirection++;
                                                            break;
                                                        case 7:
                                                            gunDirection = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else if ((keys & 0x10) != 0) {
                                                    switch (gunDirection) {
                                                        case 0:
                                                        case 1:
                                                        case 6:
                                                            gunDirection++;
                                                            break;
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                            gunDirection--;
                                                            break;
                                                        case 7:
                                                            gunDirection = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else if ((keys & 0x20) != 0) {
                                                    switch (gunDirection) {
                                                        case 0:
                                                            gunDirection = 7;
                                                            break;
                                                        case 1:
                                                        case 2:
                                                        case 7:
                                                            gunDirection--;
                                                            break;
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                            gunDirection++;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                if ((keys & 0x40) != 0) {
                                                    soldierBurst = 3;
                                                }
                                                if (soldierBurst > 0) {
                                                    soldierBurst--;
                                                    soldierFiring = true;
                                                    soldierFireToggle = tickCount & 1;
                                                    if (soldierFireToggle == 1) {
                                                        byte[] frame = soldierFrames[soldierAnim][soldierFrame];
                                                        int shotX = playerX - frame[2];
                                                        int shotY = playerY - frame[3];
                                                        switch (gunDirection) {
                                                            case 0:
                                                                addBullet(2, shotX + 10, shotY, 2000, 0, 1, 1, tickCount >> 1 & 3);
                                                                break;
                                                            case 1:
                                                                addBullet(2, shotX + 7, shotY - 7, 1200, -1200, 6, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            case 2:
                                                                addBullet(2, shotX, shotY - 10, 0, -2000, 2, 1, tickCount >> 1 & 3);
                                                                break;
                                                            case 3:
                                                                addBullet(2, shotX - 7, shotY - 7, -1200, -1200, 6, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            case 4:
                                                                addBullet(2, shotX - 10, shotY, -2000, 0, 1, 1, tickCount >> 1 & 3);
                                                                break;
                                                            case 5:
                                                                addBullet(2, shotX - 7, shotY + 7, -1200, 1200, 7, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            case 6:
                                                                addBullet(2, shotX, shotY + 10, 0, 2000, 3, 1, tickCount >> 1 & 3);
                                                                break;
                                                            case 7:
                                                                // Direction 7 passes 5 as its seventh argument,
                                                                // where the plane's down diagonal passes 7.
                                                                addBullet(2, shotX + 7, shotY + 7, 1200, 1200, 5, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                } else {
                                                    soldierFiring = false;
                                                }
                                                // The soldier's frame only advances while it is
                                                // alive.
                                                soldierFrame = soldierFrame < soldierFrames[soldierAnim].length - 1 ? soldierFrame + 1 : 0;
                                            }
                                            checkSoldierHits();
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                updateShots();
                                updatePickups();
                                updateEffects();
                                updateScroll();
                                updateTriggers();
                            }
                            redraw();
                            // Leaving for the menu drops the game's image references before
                            // switching state.
                            if (returnToMenu) {
                                sharedImages = null;
                                levelImages = null;
                                enemyImages = null;
                                playerImage = null;
                                hudImage = null;
                                effectImage = null;
                                setState(0);
                            }
                            break;
                        case 2:
                            {
                                // The alternate help text is used when the platform flag is set.
                                // Scrolling stops so the last 12 lines stay on screen, and a text
                                // of 12 lines or fewer never scrolls down.
                                String[] lines = nokiaPlatform == 1 ? helpLinesNokia : helpLines;
                                if ((keyState & 0x10) != 0) {
                                    if (helpScroll > 0) {
                                        helpScroll--;
                                    }
                                } else if ((keyState & 0x20) != 0 && helpScroll < lines.length - 12) {
                                    helpScroll++;
                                }
                                redraw();
                                break;
                            }
                        case 3:
                            if ((keyState & 0x10) != 0) {
                                if (aboutScroll > 0) {
                                    aboutScroll--;
                                }
                            } else if ((keyState & 0x20) != 0 && aboutScroll < aboutLines.length - 12) {
                                aboutScroll++;
                            }
                            redraw();
                            break;
                        case 4:
                            redraw();
                            break;
                        case 5:
                            redraw();
                            break;
                        case 6:
                            redraw();
                            break;
                        case 7:
                            // startGame is called on every tick spent in state 7.
                            startGame();
                            break;
                        case 90:
                            repaint();
                            serviceRepaints();
                            break;
                        case 91:
                            splashTimer++;
                            // The first two splash screens last 20 ticks (about 2 s) and later
                            // ones 40 ticks. Both images are dropped before the splash ends.
                            if (splashIndex < 2 && splashTimer >= 20) {
                                splashImage = null;
                                logoImage = null;
                                endSplash();
                            } else if (splashTimer >= 40) {
                                splashImage = null;
                                logoImage = null;
                                endSplash();
                            }
                            repaint();
                            serviceRepaints();
                            break;
                        case 98:
                            // The loading counter only advances once something has started it
                            // above 0. The 300 ms sleep makes each loading tick take at least that
                            // long.
                            if (loadingStep > 0) {
                                loadingStep++;
                            }
                            try {
                                Thread.sleep(300L);
                            } catch (InterruptedException e) {}
                            repaint();
                            serviceRepaints();
                            break;
                        case 99:
                            repaint();
                            break;
                        case 100:
                            // The charge bar grows 3 px per tick until it reaches a third of the
                            // screen width: on 320 px it stops at 108 after 36 ticks, which
                            // chargeBarTicks counts.
                            if (chargeBarWidth < screenWidth / 3) {
                                chargeBarWidth += 3;
                                chargeBarTicks++;
                            }
                            if (purchaseRequested) {
                                purchaseRequested = false;
                                // All sends for one request happen inside this single tick,
                                // starting from the purchases already done. A step counts only if
                                // sendMessage returns true, sendStatus is 1024 and checkReply
                                // accepts replyText. The && chain short-circuits in that order, so
                                // checkReply is never reached after a failed send. Status and
                                // reply are cleared after each success so the next step starts
                                // fresh.
                                for (int attempt = unlockItem.done; attempt < unlockItem.required; attempt++) {
                                    if (sendMessage(messageAddress, messageText) && sendStatus == 1024 && checkReply(replyText)) {
                                        sendStatus = 0;
                                        replyText = "";
                                        if (unlockItem.advance()) {
                                            chargeImages = null;
                                            initMenu();
                                            startGame();
                                        }
                                    } else {
                                        onSendFailed();
                                    }
                                    // Once sendAllowed is false, no further message is sent in
                                    // this request, even if steps remain.
                                    if (!sendAllowed) {
                                        break;
                                    }
                                }
                            }
                            repaint();
                            break;
                        case 101:
                            if (purchaseRequested) {
                                purchaseRequested = false;
                                for (int attempt = reviveItem.done; attempt < reviveItem.required; attempt++) {
                                    if (sendMessage(messageAddress, messageText) && sendStatus == 1024 && checkReply(replyText)) {
                                        sendStatus = 0;
                                        replyText = "";
                                        // A finished revive resets its item so it can be bought
                                        // again. It then grants exactly one life, respawns
                                        // whichever vehicle is active and returns to play.
                                        if (reviveItem.advance()) {
                                            reviveItem.reset();
                                            gameOver = false;
                                            lives = 1;
                                            switch (vehicleType) {
                                                case 0:
                                                    respawnTank();
                                                    break;
                                                case 1:
                                                    respawnPlane();
                                                    break;
                                                case 2:
                                                    respawnSoldier();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            state = 1;
                                        }
                                    } else {
                                        onSendFailed();
                                    }
                                    if (!sendAllowed) {
                                        break;
                                    }
                                }
                            }
                            repaint();
                            break;
                        case 102:
                            if (purchaseRequested) {
                                for (int attempt = reloadItem.done; attempt < reloadItem.required; attempt++) {
                                    if (sendMessage(messageAddress, messageText) && sendStatus == 1024 && checkReply(replyText)) {
                                        sendStatus = 0;
                                        replyText = "";
                                        if (reloadItem.advance()) {
                                            reloadItem.reset();
                                            canReload = true;
                                            state = 1;
                                        }
                                    } else {
                                        onSendFailed();
                                    }
                                    if (!sendAllowed) {
                                        break;
                                    }
                                }
                            }
                            repaint();
                            break;
                        case 103:
                            if (purchaseRequested) {
                                for (int attempt = bombItem.done; attempt < bombItem.required; attempt++) {
                                    if (sendMessage(messageAddress, messageText) && sendStatus == 1024 && checkReply(replyText)) {
                                        sendStatus = 0;
                                        replyText = "";
                                        if (bombItem.advance()) {
                                            bombItem.reset();
                                            bombCount += 10;
                                            state = 1;
                                        }
                                    } else {
                                        onSendFailed();
                                    }
                                    if (!sendAllowed) {
                                        break;
                                    }
                                }
                            }
                            repaint();
                            break;
                        case 105:
                            repaint();
                            serviceRepaints();
                            break;
                        case 110:
                            repaint();
                            break;
                        default:
                            break;
                    }
                }
                if (lastSecond < currentTimeMillis / 1000L) {
                    lastSecond = currentTimeMillis / 1000L;
                }
            }
        }
        return exitRequested;
    }
}
