import java.io.IOException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose key handling is dispatched on the current value of state. Image arrays are loaded
 * and dropped as screens change.
 */
public final class GameCanvas
extends Canvas {
    private byte phase;
    private int timer;
    private boolean allowSkip;
    private boolean paused;
    private boolean canContinue;
    private boolean blocked;
    private String companyText;
    private MenuItem frontSprite;
    private boolean actionPending;
    private boolean busy;
    /**
     * Packs four values into one int, one per byte, highest first. With 1, 2, 3 and 4 it gives
     * 0x01020304 = 16909060. A value above 255 or below zero spills into the neighbouring byte.
     */
    private static int packedKey = (tintRed << 24) + (tintGreen << 16) + (cellSize << 8) + jumpLimit;
    private int counter;
    private Player player;
    private Image[] heroFrames;
    /**
     * Holds the state to return to from states 90, 99 and 105.
     */
    private int holdTicks;
    private boolean musicOn;
    /**
     * Stays -10 until a screen is set. State 90 treats a saved value of -10 as a first visit.
     */
    private int state = -10;
    private boolean inputLocked = false;
    private Image[] introImages;
    private Image[] cgImages2;
    private Image[] cgImagesExtra;
    private int bonus;
    private static int fadeAccum = 0;
    private int lifeCount;
    private Image[] boardImages;
    private int blinkTick;
    private boolean gameOver;
    /**
     * Kept within 0 to maxItems - 1. Captions exist only for 0 to 5.
     */
    private int menuIndex = 0;
    /**
     * Six entries, matching menu cases 0 to 5 and captions m0 to m5.
     */
    private int maxItems = 6;
    private int lastItem = 0;
    private boolean frozen = false;
    private boolean exitRequested = false;
    /**
     * Order matches the lastItem cases 0, 1 and 2 in the pause menu.
     */
    private String[] menuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
    private final int[] highScores = new int[8];
    private static int gameMode;
    private int maxLevel = 1;
    private int level = 1;
    private static Image[] backgroundImages;
    private static Image[] digits;
    private Image[] bulletImages2;
    private Image backImage;
    private int health = 50;
    private int lives = 3;
    private int bombCount2 = 0;
    private int moveTarget = 0;
    private int difficulty = 0;
    private int ammo = 0;
    private int angleMin = -180;
    private int facing2 = 1;
    private int mapOffset;
    private Image backgroundImage;
    private Image overlayImage;
    private int controlFlags = 0;
    private int angle = 0;
    private int angleStep = 0;
    private Image[][] tileImages;
    protected static int screenWidth = 320;
    private static boolean debugMode = false;

    /**
     * Ignores all keys once gameOver is set. Otherwise it updates the key mask, then acts
     * according to state unless inputLocked is set.
     */
    protected final void keyPressed(int n) {
        if (this.gameOver) {
            return;
        }
        // The mask is updated before inputLocked and the state are checked. Held keys still
        // register while input is locked; only the state handling below is skipped.
        this.setKeyMask(this.mapKeyToAction(n), true);
        int n2 = this.mapKeyToAction(n);
        GameCanvas gameCanvas = this;
        if (!this.inputLocked) {
            switch (gameCanvas.state) {
                case 0: {
                    switch (n2) {
                        case 1: 
                        case 64: {
                            switch (gameCanvas.menuIndex) {
                                case 0: {
                                    backgroundImages = null;
                                    gameCanvas.bulletImages2 = null;
                                    gameCanvas.tileImages = null;
                                    gameCanvas.backImage = null;
                                    gameCanvas.backgroundImage = null;
                                    gameCanvas.overlayImage = null;
                                    if (gameCanvas.musicOn) {
                                        gameCanvas.playMusic("/xuanren.mid", 0);
                                    }
                                    gameCanvas.bonus = 0;
                                    GameCanvas.releaseImages(gameCanvas.introImages);
                                    // load the intro CG frames
                                    gameCanvas.cgImages2 = new Image[2];
                                    gameCanvas.cgImagesExtra = new Image[8];
                                    // The offsets 29 and 31 give cg_29 to cg_30 in cgImages2 and
                                    // cg_31 to cg_38 in cgImagesExtra.
                                    for (int i = 0; i < gameCanvas.cgImages2.length; ++i) {
                                        gameCanvas.cgImages2[i] = GameCanvas.loadImage("/cg_" + (i + 29) + ".png");
                                    }
                                    for (int i = 0; i < gameCanvas.cgImagesExtra.length; ++i) {
                                        gameCanvas.cgImagesExtra[i] = GameCanvas.loadImage("/cg_" + (i + 31) + ".png");
                                    }
                                    gameCanvas.state = 98;
                                    break;
                                }
                                case 1: {
                                    // Entry 1 does nothing until frontSprite.count reaches
                                    // frontSprite.limit, but the caption reload below still runs.
                                    if (gameCanvas.frontSprite.count < gameCanvas.frontSprite.limit) break;
                                    gameCanvas.loadGameImages();
                                    gameCanvas.loadImages();
                                    gameCanvas.setState(6);
                                    break;
                                }
                                case 2: {
                                    gameCanvas.setState(2);
                                    break;
                                }
                                case 3: {
                                    gameCanvas.setState(3);
                                    break;
                                }
                                case 4: {
                                    gameCanvas.loadMusicImages();
                                    break;
                                }
                                case 5: {
                                    // When blocked, entry 5 switches to state 110 instead of
                                    // setting debugMode.
                                    if (!gameCanvas.blocked) {
                                        debugMode = true;
                                        break;
                                    }
                                    gameCanvas.state = 110;
                                }
                            }
                            break;
                        }
                        case 16: {
                            if (gameCanvas.menuIndex > 0) {
                                --gameCanvas.menuIndex;
                            }
                            gameCanvas.repaintNow();
                            break;
                        }
                        case 32: {
                            if (gameCanvas.menuIndex < gameCanvas.maxItems - 1) {
                                ++gameCanvas.menuIndex;
                            }
                            gameCanvas.repaintNow();
                            break;
                        }
                    }
                    // caption image of the highlighted menu entry
                    try {
                        // Runs for every key in the menu, including keys that changed nothing, and
                        // reloads the caption into digits[3] for menuIndex 0 to 5. On an
                        // IOException the previous caption stays in place.
                        switch (gameCanvas.menuIndex) {
                            case 0: {
                                digits[3] = Image.createImage("/m0.png");
                                break;
                            }
                            case 1: {
                                digits[3] = Image.createImage("/m1.png");
                                break;
                            }
                            case 2: {
                                digits[3] = Image.createImage("/m2.png");
                                break;
                            }
                            case 3: {
                                digits[3] = Image.createImage("/m3.png");
                                break;
                            }
                            case 4: {
                                digits[3] = Image.createImage("/m4.png");
                                break;
                            }
                            case 5: {
                                digits[3] = Image.createImage("/m5.png");
                            }
                        }
                    }
                    catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    return;
                }
                case 1: {
                    if (gameCanvas.frozen) {
                        switch (n2) {
                            case 1: 
                            case 64: {
                                // lastItem 0 resumes play, 1 calls loadMusicImages, and 2 sets
                                // exitRequested.
                                switch (gameCanvas.lastItem) {
                                    case 0: {
                                        gameCanvas.frozen = false;
                                        break;
                                    }
                                    case 1: {
                                        gameCanvas.loadMusicImages();
                                        break;
                                    }
                                    case 2: {
                                        gameCanvas.exitRequested = true;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                gameCanvas.frozen = false;
                                break;
                            }
                            case 16: {
                                // lastItem stays within 0 to menuItems.length - 1. At either end
                                // the key is ignored.
                                if (gameCanvas.lastItem <= 0) {
                                    return;
                                }
                                --gameCanvas.lastItem;
                                break;
                            }
                            case 32: {
                                if (gameCanvas.lastItem >= gameCanvas.menuItems.length - 1) {
                                    return;
                                }
                                ++gameCanvas.lastItem;
                            }
                        }
                        return;
                    }
                    // Key 1 opens the pause menu with the first entry selected.
                    if (n2 == 1) {
                        gameCanvas.lastItem = 0;
                        gameCanvas.frozen = true;
                        return;
                    }
                    if (n2 == 2) {
                        // The back key leads to state 99 only when canContinue is false.
                        if (!gameCanvas.canContinue) {
                            gameMode = 0;
                            // holdTicks keeps the state to return to, here 1.
                            gameCanvas.holdTicks = gameCanvas.state;
                            gameCanvas.state = 99;
                            return;
                        }
                        return;
                    }
                    // Only difficulty 0 and 2 react to movement keys; any other value ignores
                    // them.
                    switch (gameCanvas.difficulty) {
                        case 0: {
                            // Only bits 12 to 15 of mapOffset are tested, for 0 and 4096 (0x1000).
                            // Any other value in those bits ignores these keys.
                            if ((gameCanvas.mapOffset & 0xf000) == 0) {
                                switch (n2) {
                                    case 4: {
                                        gameCanvas.facing2 = -1;
                                        break;
                                    }
                                    case 8: {
                                        gameCanvas.facing2 = 1;
                                        break;
                                    }
                                    case 16: {
                                        gameCanvas.setSubBits(1);
                                        break;
                                    }
                                    case 32: {
                                        gameCanvas.setActionBits(4096);
                                        gameCanvas.setSubBits(0);
                                        break;
                                    }
                                    case 128: {
                                        gameCanvas.setActionBits(8192);
                                        // angleMin starts at -180, the same value assigned
                                        // directly to angle in the difficulty 2 branch.
                                        gameCanvas.moveTarget = gameCanvas.angleMin;
                                    }
                                }
                            } else if ((gameCanvas.mapOffset & 0xf000) == 4096) {
                                switch (n2) {
                                    case 4: {
                                        gameCanvas.facing2 = -1;
                                        gameCanvas.setActionBits(0);
                                        break;
                                    }
                                    case 8: {
                                        gameCanvas.facing2 = 1;
                                        gameCanvas.setActionBits(0);
                                        break;
                                    }
                                    case 16: {
                                        gameCanvas.setActionBits(0);
                                        break;
                                    }
                                    case 128: {
                                        gameCanvas.moveTarget = gameCanvas.angleMin;
                                        gameCanvas.setActionBits(8192);
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Only the low four bits of controlFlags are tested, for 0 and 1.
                            // Other values ignore these keys.
                            if ((gameCanvas.controlFlags & 0xf) == 0) {
                                switch (n2) {
                                    case 32: {
                                        gameCanvas.setAnimPart(1);
                                        break;
                                    }
                                    case 128: {
                                        gameCanvas.setAnimPart(2);
                                        gameCanvas.angle = -180;
                                    }
                                }
                            } else if ((gameCanvas.controlFlags & 0xf) == 1) {
                                switch (n2) {
                                    case 16: {
                                        gameCanvas.setAnimPart(0);
                                        gameCanvas.angleStep = 0;
                                        break;
                                    }
                                    case 128: {
                                        gameCanvas.setAnimPart(2);
                                        gameCanvas.angle = -180;
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                case 2: {
                    switch (n2) {
                        case 2: {
                            backgroundImages = null;
                            gameCanvas.bulletImages2 = null;
                            gameCanvas.tileImages = null;
                            gameCanvas.backImage = null;
                            gameCanvas.backgroundImage = null;
                            gameCanvas.overlayImage = null;
                            gameCanvas.setState(0);
                            break;
                        }
                    }
                    // scrollByKey still receives the back key after setState(0) has run.
                    gameCanvas.scrollByKey(n2);
                    return;
                }
                case 3: {
                    switch (n2) {
                        case 2: {
                            backgroundImages = null;
                            gameCanvas.bulletImages2 = null;
                            gameCanvas.tileImages = null;
                            gameCanvas.backImage = null;
                            gameCanvas.backgroundImage = null;
                            gameCanvas.overlayImage = null;
                            gameCanvas.setState(0);
                            break;
                        }
                    }
                    gameCanvas.scrollByKey(n2);
                    return;
                }
                // Any key leaves this state for the menu.
                case 4: {
                    backgroundImages = null;
                    gameCanvas.bulletImages2 = null;
                    gameCanvas.tileImages = null;
                    gameCanvas.backImage = null;
                    gameCanvas.backgroundImage = null;
                    gameCanvas.overlayImage = null;
                    gameCanvas.setState(0);
                    return;
                }
                case 5: {
                    switch (n2) {
                        case 2: {
                            backgroundImages = null;
                            gameCanvas.bulletImages2 = null;
                            gameCanvas.tileImages = null;
                            gameCanvas.backImage = null;
                            gameCanvas.backgroundImage = null;
                            gameCanvas.overlayImage = null;
                            gameCanvas.setState(0);
                        }
                    }
                    return;
                }
                case 6: {
                    switch (n2) {
                        case 1: 
                        case 64: {
                            // These stage values replace the field defaults of 50 health and 3
                            // lives.
                            gameCanvas.health = 10;
                            gameCanvas.ammo = 10;
                            gameCanvas.lives = 1;
                            gameCanvas.bombCount2 = 0;
                            gameCanvas.frozen = false;
                            gameCanvas.exitRequested = false;
                            gameCanvas.startStage(gameCanvas.level);
                            gameCanvas.state = 1;
                            break;
                        }
                        case 16: {
                            if (gameCanvas.level > 1) {
                                --gameCanvas.level;
                            }
                            gameCanvas.repaintNow();
                            break;
                        }
                        case 32: {
                            // level stays within 1 to maxLevel.
                            if (gameCanvas.level < gameCanvas.maxLevel) {
                                ++gameCanvas.level;
                            }
                            gameCanvas.repaintNow();
                            break;
                        }
                        case 2: {
                            backgroundImages = null;
                            gameCanvas.bulletImages2 = null;
                            gameCanvas.tileImages = null;
                            gameCanvas.backImage = null;
                            gameCanvas.backgroundImage = null;
                            gameCanvas.overlayImage = null;
                            gameCanvas.setState(0);
                        }
                    }
                    return;
                }
                case 90: {
                    // -10 is the initial value of state, so this branch handles a visit with no
                    // earlier screen. Either choice loads the CG images, drops heroFrames and
                    // moves to state -1. From any other state, 1 toggles music and 2 returns to
                    // the state saved in holdTicks.
                    if (gameCanvas.holdTicks == -10 || gameCanvas.holdTicks == 91) {
                        switch (n2) {
                            case 1: {
                                gameCanvas.musicOn = true;
                                gameCanvas.playMusic("/CG_game.mid", -1);
                                gameCanvas.loadCgImages();
                                gameCanvas.state = -1;
                                gameCanvas.heroFrames = null;
                                break;
                            }
                            case 2: {
                                gameCanvas.musicOn = false;
                                gameCanvas.stopMusic();
                                gameCanvas.loadCgImages();
                                gameCanvas.state = -1;
                                gameCanvas.heroFrames = null;
                            }
                        }
                        return;
                    }
                    switch (n2) {
                        case 1: {
                            gameCanvas.musicOn = !gameCanvas.musicOn;
                            if (gameCanvas.musicOn) {
                                gameCanvas.playMusic("/CG_game.mid", -1);
                                break;
                            }
                            gameCanvas.stopMusic();
                            break;
                        }
                        case 2: {
                            gameCanvas.heroFrames = null;
                            gameCanvas.state = gameCanvas.holdTicks;
                        }
                    }
                    return;
                }
                case 98: {
                    // Keys are ignored until bonus reaches 11, and bonus is reset to 0 when this
                    // state is entered from the menu. After that, the game images load if
                    // allowSkip is set or frontSprite has reached its limit; otherwise resetAssets
                    // runs. The CG arrays are dropped on both paths.
                    if (gameCanvas.bonus < 11) break;
                    if (gameCanvas.allowSkip || gameCanvas.frontSprite.count >= gameCanvas.frontSprite.limit) {
                        if (gameCanvas.musicOn) {
                            gameCanvas.playMusic("/CG_game.mid", -1);
                        }
                        gameCanvas.cgImages2 = null;
                        gameCanvas.cgImagesExtra = null;
                        gameCanvas.loadGameImages();
                        gameCanvas.loadImages();
                    } else {
                        gameCanvas.cgImages2 = null;
                        gameCanvas.cgImagesExtra = null;
                        gameCanvas.resetAssets();
                    }
                    return;
                }
                case 99: {
                    switch (n2) {
                        case 2: {
                            gameCanvas.state = 1;
                            return;
                        }
                        case 1: {
                            // An odd blinkTick opens state 102 only while busy is false; an even
                            // one always opens 103. holdTicks records 99 so that state 105 can
                            // tell which screen it came from.
                            if (gameCanvas.blinkTick % 2 == 1 && !gameCanvas.busy) {
                                gameMode = 0;
                                gameCanvas.holdTicks = gameCanvas.state;
                                gameCanvas.state = 102;
                            }
                            if (gameCanvas.blinkTick % 2 == 0) {
                                gameMode = 0;
                                gameCanvas.holdTicks = gameCanvas.state;
                                gameCanvas.state = 103;
                            }
                            return;
                        }
                        case 16: {
                            // Moving back from 0 wraps to 9, but moving forward has no upper
                            // limit. Only the parity of blinkTick matters on confirm.
                            if (gameCanvas.blinkTick > 0) {
                                --gameCanvas.blinkTick;
                                return;
                            }
                            gameCanvas.blinkTick = 9;
                            return;
                        }
                        case 32: {
                            ++gameCanvas.blinkTick;
                            return;
                        }
                    }
                    return;
                }
                case 100: {
                    gameCanvas.scrollByKey(n2);
                    // scrollByKey runs for every key. Other keys are ignored until lifeCount
                    // reaches screenWidth / 3, which is 106 with the default width of 320 (integer
                    // division).
                    if (gameCanvas.lifeCount < screenWidth / 3) break;
                    switch (n2) {
                        case 2: {
                            backgroundImages = null;
                            gameCanvas.bulletImages2 = null;
                            gameCanvas.tileImages = null;
                            gameCanvas.backImage = null;
                            gameCanvas.backgroundImage = null;
                            gameCanvas.overlayImage = null;
                            gameCanvas.boardImages = null;
                            gameCanvas.loadGameImages();
                            gameCanvas.setState(0);
                            break;
                        }
                        case 1: {
                            gameCanvas.actionPending = true;
                        }
                    }
                    return;
                }
                case 101: {
                    gameCanvas.scrollByKey(n2);
                    switch (n2) {
                        case 2: {
                            if (backgroundImages != null) {
                                // Nulls each element before dropping the static array. Any other
                                // reference to the same array also loses its images.
                                for (int i = 0; i < backgroundImages.length; ++i) {
                                    GameCanvas.backgroundImages[i] = null;
                                }
                            }
                            GameCanvas.backgroundImages = null;
                            gameCanvas.bulletImages2 = null;
                            gameCanvas.tileImages = null;
                            gameCanvas.backImage = null;
                            gameCanvas.backgroundImage = null;
                            gameCanvas.overlayImage = null;
                            gameCanvas.loadGameImages();
                            gameCanvas.setState(0);
                            break;
                        }
                        case 1: {
                            gameCanvas.actionPending = true;
                        }
                    }
                    return;
                }
                case 102: {
                    gameCanvas.scrollByKey(n2);
                    switch (n2) {
                        case 2: {
                            gameCanvas.state = 99;
                            break;
                        }
                        case 1: {
                            gameCanvas.actionPending = true;
                        }
                    }
                    return;
                }
                case 103: {
                    gameCanvas.scrollByKey(n2);
                    switch (n2) {
                        case 2: {
                            gameCanvas.state = 99;
                            break;
                        }
                        case 1: {
                            gameCanvas.actionPending = true;
                        }
                    }
                    return;
                }
                case 105: {
                    switch (n2) {
                        case 1: {
                            gameCanvas.state = gameCanvas.holdTicks;
                            break;
                        }
                        case 2: {
                            // Coming from 102 or 103, the back key returns straight to play in
                            // state 1. From any other state it frees the stage images, reloads the
                            // game images and goes to the menu.
                            if (gameCanvas.holdTicks == 103 || gameCanvas.holdTicks == 102) {
                                gameCanvas.state = 1;
                                return;
                            }
                            backgroundImages = null;
                            gameCanvas.bulletImages2 = null;
                            gameCanvas.tileImages = null;
                            gameCanvas.backImage = null;
                            gameCanvas.backgroundImage = null;
                            gameCanvas.overlayImage = null;
                            gameCanvas.boardImages = null;
                            gameCanvas.loadGameImages();
                            gameCanvas.setState(0);
                        }
                    }
                    return;
                }
                case 110: {
                    switch (n2) {
                        case 1: {
                            // Hands companyText to the platform through the MIDlet instance. A
                            // ConnectionNotFoundException is ignored, and debugMode is set either
                            // way.
                            try {
                                ((MIDlet)Metalslug.instance).platformRequest(gameCanvas.companyText);
                            }
                            catch (ConnectionNotFoundException connectionNotFoundException) {
                            }
                            debugMode = true;
                            return;
                        }
                        case 2: {
                            debugMode = true;
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    protected final void keyRepeated(int n) {
        // Repeats only set the mask. Unlike keyPressed, this runs even when gameOver is set.
        this.setKeyMask(this.mapKeyToAction(n), true);
    }

    protected final void keyReleased(int n) {
        // Cleared before the gameOver check, so a pending confirm never outlives the key press,
        // even after the game has ended.
        this.actionPending = false;
        if (this.gameOver) {
            return;
        }
        // Raw codes -5 and 103 return before the mask is cleared. Their bit, set by keyPressed or
        // keyRepeated, stays set after release.
        if (n == -5 || n == 103) {
            return;
        }
        this.setKeyMask(this.mapKeyToAction(n), false);
    }

}
