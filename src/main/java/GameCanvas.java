import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas {
    /**
     * This is 1 only when the platform property equals "nokia3650" ignoring case, and 0 otherwise.
     */
    private int nokiaPlatform = "nokia3650".equals(System.getProperty("microedition.platform").toLowerCase())? 1 : 0;
    private byte phase;
    private int timer;
    private boolean allowSkip;
    private boolean paused;
    private boolean canContinue;
    private boolean blocked;
    private String inputKey;
    private String inputKeyAlt;
    private String openLabel;
    private String lostLabel;
    private String hint;
    private String caption;
    private String companyText;
    private String footer;
    private String aboutText;
    private int baseWidth;
    private int score;
    private MenuItem frontSprite;
    private MenuItem backSprite;
    private MenuItem bonusMenu;
    private MenuItem orderFour;
    private boolean menuVisible;
    private boolean menuConfirmed;
    /**
     * Each channel must stay within 0..255 or it spills into the next byte of overlayColor. The
     * values 117, 24, 24 and 100 pack to 0x75181864. Static initializers run in textual order, so
     * overlayColor must stay below these four.
     */
    private static int overlayAlpha = 117;
    private static int overlayRed = 24;
    private static int overlayGreen = 24;
    private static int overlayBlue = 100;
    // ARGB colour of the translucent page overlay
    private static int overlayColor = (overlayAlpha << 24) + (overlayRed << 16) + (overlayGreen << 8) + overlayBlue;
    public static int sharedState = 0;
    /**
     * Proportional face, plain style, small size.
     */
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int pageRepaintCount;
    private Image netSplashImage;
    private Image logoSplashImage;
    private int splashTicks;
    private Player player;
    private Image[] soundImages;
    private int prevState;
    private boolean musicOn;
    private int state = -10;
    private boolean inputLocked = false;
    private Image[] openingImages;
    private Image[] stripImages;
    private Image[] characterImages;
    private Image[] flashCenterImages;
    private Image[] flashSideImages;
    private Image[] logoImages;
    private int introPhase;
    private int openingTicks;
    private int openingY = -20;
    private int flickerTick;
    private int openingRight = screenWidth;
    private int openingBottom = screenHeight;
    private int slideX = -50;
    private int slideBottom = 250;
    private int introStep;
    private int barHeight = 58;
    /**
     * Instance fields initialize in textual order, so barHeight must stay declared above this
     * line. Here lowerBarTop is 240 - 58 = 182.
     */
    private int lowerBarTop = screenHeight - barHeight;
    private int stripInset = 20;
    private int flashRed = 100;
    private int flashGreen = 100;
    private int flashBlue = 100;
    private int upperSlideX;
    private int lowerSlideX;
    private int upperSlideStep;
    private int lowerSlideStep;
    private Image[] newGameBackImages;
    private Image[] newGamePanelImages;
    private int newGameStep;
    // x positions of the four screen quarters
    private int columnX0 = 0;
    /**
     * screenWidth is static, so it already holds 320 when these instance initializers run. That
     * gives 80, 160 and 240, even though screenWidth is declared further down.
     */
    private int columnX1 = screenWidth / 4;
    private int columnX2 = screenWidth / 2;
    private int columnX3 = screenWidth - screenWidth / 4;
    private static int newGameFadeTick = 0;
    private static int newGameFadeAlpha = 0;
    private int cursorX;
    private int cursorY;
    private Image[] activationImages;
    private int[] activationTrailSteps = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    private int selectedLevel;
    private boolean levelUnlocked;
    private int selectTick;
    private MessageConnection smsConnection = null;
    private String smsText = "";
    private int mainMenuIndex = 0;
    private int mainMenuCount = 6;
    private int pauseMenuIndex = 0;
    private boolean pauseMenuOpen = false;
    private boolean returnToMenu = false;
    private String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
    /**
     * Sized to match the 8 entries copied in setState case 5.
     */
    private final int[] highScores = new int[8];
    private String[] creditLines = {"\u5408\u91d1\u5f39\u5934", "\u7248\u672c\uff1a1.1.9", "", "\u7248\u6743\u6240\u5c5e",
            "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u53d1\u884c\u5355\u4f4d",
            "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u7f51\u7ad9\u5730\u5740",
            "www.publisher.example", "\u90ae\u7bb1\u5730\u5740", "service@publisher.example", "\u5ba2\u670d\u7535\u8bdd",
            "000-00000000", "", "\u5f00\u53d1\u516c\u53f8",
            "\u6837\u672c\u5de5\u4f5c\u5ba4", "\u7f51\u7ad9\u5730\u5740",
            "www.developer.example", "\u90ae\u7bb1\u5730\u5740", "service@developer.example"};
    private int aboutScrollLine = 0;
    private static String[] aboutLines;
    private final String[] nokiaHelpLines = {"\u3000\u3000\u3000\u3000\u6e38\u620f\u63cf\u8ff0",
            "\u3000\u3000\u8fd9\u662f\u5bb6\u55bb\u6237\u6653\u7684\u8857\u673a\u6e38",
            "\u620f\u300a\u5408\u91d1\u5f39\u5934\u300b\u7684\u624b\u673a\u7248\uff0c",
            "\u5927\u5bb6\u53ef\u4ee5\u5728\u624b\u673a\u4e0a\u91cd\u6e29\u4e00\u4e0b",
            "\u5f53\u65f6\u7684\u8bb0\u5fc6\u4e86\u3002", "\u3000\u3000\u3000\u3000\u6e38\u620f\u89c4\u5219",
            "\u3000\u3000\u5728\u6f2b\u5929\u7684\u70ae\u706b\u4e2d\uff0c\u7a81\u7834",
            "\u91cd\u91cd\u963b\u6320\u5b8c\u6210\u4efb\u52a1\uff0c\u51fb\u8d25\u6700", "\u7ec8\u654c\u4eba\u3002",
            "\u3000\u3000\u3000\u6218\u58eb\u64cd\u4f5c\u6307\u5357",
            "\u4e3e\u67aa\uff0f\u8d77\u8eab\uff1a\u3000\u3000\u3000\u30001/\u4e0a",
            "\u5411\u5de6\u79fb\u52a8\uff1a\u3000\u3000\u3000\u3000\u30002/\u5de6",
            "\u5411\u53f3\u79fb\u52a8\uff1a\u3000\u3000\u3000\u3000\u3000*/\u53f3",
            "\u4e0b\u8e72\uff1a\u3000\u3000\u3000\u3000\u3000\u3000\u30003/\u4e0b",
            "\u5f00\u67aa\uff1a\u3000\u3000\u3000\u3000\u3000#/\u5bfc\u822a\u952e",
            "\u6295\u63b7\u624b\u96f7\uff1a\u3000\u3000\u3000\u3000\u30000",
            "\u8df3\u8dc3\uff1a\u3000\u3000\u3000\u3000\u3000\u3000\u30009",
            "\u3000\u3000\u3000\u98de\u673a\u64cd\u4f5c\u6307\u5357",
            "\u5411\u4e0a\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u4e0a\uff1a1/\u4e0a",
            "\u5411\u5de6\u79fb\u52a8\uff1a\u3000\u3000\u3000\u3000\u30002/\u5de6",
            "\u5411\u53f3\u79fb\u52a8\uff1a\u3000\u3000\u3000\u3000\u3000*/\u53f3",
            "\u5411\u4e0b\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u4e0b\uff1a3/\u4e0b",
            "\u5f00\u67aa\uff1a\u3000\u3000\u3000\u3000\u3000#/\u5bfc\u822a\u952e",
            "\u3000\u3000\u3000\u5766\u514b\u64cd\u4f5c\u6307\u5357",
            "\u67aa\u53e3\u5411\u4e0a\uff1a\u3000\u3000\u3000\u3000\u30001/\u4e0a",
            "\u5411\u5de6\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u5de6\uff1a2/\u5de6",
            "\u5411\u53f3\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u53f3\uff1a*/\u53f3",
            "\u4e0b\u8e72\uff0f\u67aa\u53e3\u5411\u4e0b\uff1a\u3000\u30003/\u4e0b",
            "\u5f00\u67aa\uff1a\u3000\u3000\u3000\u3000\u3000#/\u5bfc\u822a\u952e",
            "\u8df3\u8dc3\uff1a\u3000\u3000\u3000\u3000\u3000\u3000\u30009"};
    private final String[] keypadHelpLines = {"\u3000\u3000\u3000\u3000\u6e38\u620f\u63cf\u8ff0",
            "\u3000\u3000\u8fd9\u662f\u5bb6\u55bb\u6237\u6653\u7684\u8857\u673a\u6e38",
            "\u620f\u300a\u5408\u91d1\u5f39\u5934\u300b\u7684\u624b\u673a\u7248\uff0c",
            "\u5927\u5bb6\u53ef\u4ee5\u5728\u624b\u673a\u4e0a\u91cd\u6e29\u4e00\u4e0b",
            "\u5f53\u65f6\u7684\u8bb0\u5fc6\u4e86\u3002", "\u3000\u3000\u3000\u3000\u6e38\u620f\u89c4\u5219",
            "\u3000\u3000\u5728\u6f2b\u5929\u7684\u70ae\u706b\u4e2d\uff0c\u7a81\u7834",
            "\u91cd\u91cd\u963b\u6320\u5b8c\u6210\u4efb\u52a1\uff0c\u51fb\u8d25\u6700", "\u7ec8\u654c\u4eba\u3002",
            "\u3000\u3000\u3000\u6218\u58eb\u64cd\u4f5c\u6307\u5357",
            "\u5411\u4e0a\u5f00\u67aa\uff0f\u8d77\u8eab\uff1a\u3000\u30002/\u4e0a",
            "\u5411\u5de6\u79fb\u52a8\uff1a\u3000\u3000\u3000\u3000\u30004/\u5de6",
            "\u5411\u53f3\u79fb\u52a8\uff1a\u3000\u3000\u3000\u3000\u30006/\u53f3",
            "\u4e0b\u8e72\u5f00\u67aa\uff1a\u3000\u3000\u3000\u3000\u30008/\u4e0b",
            "\u5f00\u67aa\uff1a\u3000\u3000\u3000\u3000\u30009/\u5bfc\u822a\u952e",
            "\u6295\u63b7\u624b\u96f7\uff1a\u3000\u3000\u3000\u3000\u30000",
            "\u8df3\u8dc3\uff1a\u3000\u3000\u3000\u3000\u3000\u3000\u3000*/#",
            "\u3000\u3000\u3000\u98de\u673a\u64cd\u4f5c\u6307\u5357",
            "\u5411\u4e0a\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u4e0a\uff1a2/\u4e0a",
            "\u5411\u5de6\u79fb\u52a8\uff1a\u3000\u3000\u3000\u3000\u30004/\u5de6",
            "\u5411\u53f3\u79fb\u52a8\uff1a\u3000\u3000\u3000\u3000\u30006/\u53f3",
            "\u5411\u4e0b\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u4e0b\uff1a8/\u4e0b",
            "\u5f00\u67aa\uff1a\u3000\u3000\u3000\u3000\u30009/\u5bfc\u822a\u952e",
            "\u3000\u3000\u3000\u5766\u514b\u64cd\u4f5c\u6307\u5357",
            "\u67aa\u53e3\u5411\u4e0a\uff1a\u3000\u3000\u3000\u3000\u30002/\u4e0a",
            "\u5411\u5de6\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u5de6\uff1a4/\u5de6",
            "\u5411\u53f3\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u53f3\uff1a6/\u53f3",
            "\u4e0b\u8e72\uff0f\u67aa\u53e3\u5411\u4e0b\uff1a\u3000\u30008/\u4e0b",
            "\u5f00\u67aa\uff1a\u3000\u3000\u3000\u3000\u30009/\u5bfc\u822a\u952e",
            "\u8df3\u8dc3\uff1a\u3000\u3000\u3000\u3000\u3000\u3000\u3000*/#"};
    private int helpScrollLine;
    private String helpText = "\u6e38\u620f\u63cf\u8ff0\n\u8fd9\u662f\u5bb6\u55bb\u6237\u6653\u7684\u8857\u673a\u6e38\n\u620f\u300a\u5408\u91d1\u5f39\u5934\u300b\u7684\u624b\u673a\u7248\uff0c\n\u5927\u5bb6\u53ef\u4ee5\u5728\u624b\u673a\u4e0a\u91cd\u6e29\u4e00\u4e0b\n\u5f53\u65f6\u7684\u8bb0\u5fc6\u4e86\u3002\n\u6e38\u620f\u89c4\u5219\n\u5728\u6f2b\u5929\u7684\u70ae\u706b\u4e2d\uff0c\u7a81\u7834\n\u91cd\u91cd\u963b\u6320\u5b8c\u6210\u4efb\u52a1\uff0c\u51fb\u8d25\u6700\n\u7ec8\u654c\u4eba\u3002\n\u6218\u58eb\u64cd\u4f5c\u6307\u5357\n\u5411\u4e0a\u5f00\u67aa\uff0f\u8d77\u8eab\uff1a2/\u4e0a\n\u5411\u5de6\u79fb\u52a8\uff1a4/\u5de6\n\u5411\u53f3\u79fb\u52a8\uff1a6/\u53f3\n\u4e0b\u8e72\u5f00\u67aa\uff1a8/\u4e0b\n\u6295\u63b7\u624b\u96f7\uff1a0\n\u8df3\u8dc3\uff1a1/3\n\u98de\u673a\u64cd\u4f5c\u6307\u5357\n\u5411\u4e0a\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u4e0a\uff1a2/\u4e0a\n\u5411\u5de6\u79fb\u52a8\uff1a4/\u5de6\n\u5411\u53f3\u79fb\u52a8\uff1a6/\u53f3\n\u5411\u4e0b\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u4e0b\uff1a8/\u4e0b\n\u5766\u514b\u64cd\u4f5c\u6307\u5357\n\u67aa\u53e3\u5411\u4e0a\uff1a2/\u4e0a\n\u5411\u5de6\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u5de6\uff1a4/\u5de6\n\u5411\u53f3\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u53f3\uff1a6/\u53f3\n\u4e0b\u8e72\uff0f\u67aa\u53e3\u5411\u4e0b\uff1a8/\u4e0b\n\u8df3\u8dc3\uff1a1/3";
    private static String[] footerLines;
    private static String[] helpLines;
    private static int textScrollY;
    private static int textLineCount;
    private int unlockedMissions = 1;
    private int selectedMission = 1;
    private static Image[] stageImages;
    private static Image[] gameImages;
    private static int currentStageId = 1;
    private static int mapColumns;
    private static int mapRows;
    private static int nextStageId;
    private int[][] scenery;
    private int backSceneryCount;
    private byte[] mapData;
    private int bgTileWidth;
    private int bgTileHeight;
    private int bgTileImage = -1;
    private int nearLayerWidth;
    private int nearLayerSpeed;
    private int nearLayerImage = -1;
    private int nearLayerOffset;
    private int farLayerWidth;
    private int farLayerSpeed;
    private int farLayerImage = -1;
    private int farLayerOffset;
    private Vector items = new Vector<>();
    private Vector prisoners = new Vector<>();
    private Vector crates = new Vector<>();
    private Vector effects = new Vector<>();
    private int[][] effectTypes;
    private Image[] effectTypeImages;
    private Image heroImage;
    private int playerX;
    private int playerY;
    private int safeX;
    private int safeY;
    private int health = 50;
    private int meleeDamage = 10;
    private int lives = 3;
    private int playerScore = 0;
    private int verticalSpeed = 0;
    private int vehicleMode = 0;
    private int gunType = 0;
    private int gunAmmo = 0;
    private int fireDelay = 0;
    private int grenadeCount = 0;
    private int throwCooldown = 0;
    private int throwDelay = 5;
    private boolean gameOver = false;
    private int walkSpeed = 60;
    private int gravity = 50;
    private int jumpVelocity = -180;
    private int maxFallSpeed = 200;
    private int facing = 1;
    private int invulnerableTime;
    private int heroState;
    private int animId;
    private int animFrame;
    private int bodyHalfWidth;
    private int bodyHeight;
    private int[][][] animFrames;
    private Image planeImage;
    private int planeAim = 0;
    private boolean planeFiring = false;
    private int planeFirePhase = 0;
    private int planeBurstTicks = 0;
    private int planeAnim = 0;
    private int planeFrame = 0;
    private int planeHurtTimer = 0;
    private int planeDeathTimer = 0;
    private byte[][][] planeFrames;
    private Image tankImage;
    private byte[][][] tankFrames;
    private int tankFlags = 0;
    private int tankAnim = 0;
    private int tankFrame = 0;
    private int tankFallSpeed = 0;
    private int tankWalkSpeed = 0;
    private int tankHurtTimer = 0;
    private int tankDeathTimer = 0;
    private int tankAim = 0;
    private boolean tankFiring = false;
    private int tankFirePhase = 0;
    private int tankBurstTicks = 0;
    private Vector turrets = new Vector<>();
    private Image[][] shotImages;
    private int[][] shotTypes;
    private Vector shots = new Vector<>();
    private Vector enemies = new Vector<>();
    private int[][] enemyTypes;
    private int[][][][] enemyFrames;
    private int timeLeft = 0;
    private int timeTick = 0;
    private int stageEndTimer = 0;
    private int bannerTimer;
    private int missionNumber = 0;
    private boolean fadeActive;
    private short[] fadeRow;
    private int tileCount = 0;
    private Vector scorePopups = new Vector<>();
    private static Graphics screenGraphics;
    /**
     * System face, plain style, small size.
     */
    private static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static int screenWidth = 320;
    protected static int screenHeight = 240;
    private int viewX = 0;
    private int viewY = 0;
    private static int tickMillis = 100;
    private static int tickCount = 0;
    private static boolean running = false;
    private static boolean quitRequested = false;
    private static int keyBits = 0;
    private static int[] keyTimers = new int[9];
    private GameMidlet midlet;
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

    public GameCanvas() {
        this.setFullScreenMode(true);
        ResourceLoader loader = new ResourceLoader("/qy", "n73");
        this.baseWidth = loader.readBaseWidth();
        this.score = loader.readScore();
        // readBaseWidth must not return 0 or this division throws. The quotient is cut to a byte,
        // so only results within -128..127 survive unchanged. For example, score 250 with
        // baseWidth 100 gives phase 2.
        this.phase = (byte)(this.score / this.baseWidth);
        this.timer = loader.readTimer();
        this.allowSkip = loader.readAllowSkip();
        this.canContinue = loader.readCanContinue();
        this.paused = loader.readPaused();
        this.blocked = loader.readBlocked();
        this.inputKey = loader.readInputKey();
        this.inputKeyAlt = loader.readInputKeyAlt();
        this.openLabel = loader.readLabel(0);
        this.lostLabel = loader.readLabel(1);
        this.hint = loader.readLabel(2);
        this.caption = loader.readLabel(3);
        this.companyText = loader.readCompanyText();
        this.footer = loader.readFooter();
        this.aboutText = loader.readAboutText();
        // This overrides the quotient above. It must stay before frontSprite is built, because
        // that sprite takes phase.
        if(this.canContinue) {
            this.phase = 0;
        }

        // Labels wrap to screenWidth - 20, i.e. 300 px, in the small font.
        this.frontSprite = new MenuItem("open", this.phase, (byte)100,
                wrapText(this.openLabel, screenWidth - 20, smallFont, 'n'));
        this.frontSprite.layout();
        this.backSprite = new MenuItem("lost", (byte)1, (byte)101,
                wrapText(this.lostLabel, screenWidth - 20, smallFont, 'n'));
        this.backSprite.layout();
        this.bonusMenu = new MenuItem("shoulei", (byte)1, (byte)103,
                wrapText(this.caption, screenWidth - 20, smallFont, 'n'));
        this.bonusMenu.layout();
        this.orderFour = new MenuItem("wudi", (byte)1, (byte)102,
                wrapText(this.hint, screenWidth - 20, smallFont, 'n'));
        this.orderFour.layout();
        // Timer 1 loads only net.png, and timer 2 loads net.png and logo.png. Any other positive
        // value loads neither but still enters state 91. Zero or below goes to the sound-setting
        // screen instead.
        if(this.timer > 0) {
            if(this.timer == 1) {
                this.netSplashImage = loadImage("/net.png");
            }

            if(this.timer == 2) {
                this.netSplashImage = loadImage("/net.png");
                this.logoSplashImage = loadImage("/logo.png");
            }

            this.state = 91;
        } else {
            this.openSoundSettings();
        }
    }

    /**
     * Draws one page of text over the translucent overlay, with a page counter and two soft-key
     * labels in the bottom 30 px.
     */
    private void drawScrollPage(Graphics g, int x, int y, int fillWidth, int fillHeight, Image slotImage, int w, int h,
                                String[] lines, int page, int pageCount) {
        // Advances by one on every repaint of the page.
        ++this.pageRepaintCount;
        g.setClip(0, 0, w, h);
        DrawUtils.paintFrame(g, overlayColor, 0, 0, fillWidth, fillHeight);

        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        for(int i = 0; i < lines.length; ++i) {
            // Lines are centred on w/2. textScrollY shifts the whole
            // block down by that many pixels, and each line steps by the small font's height.
            g.drawString(lines[i], w >> 1, 10 + textScrollY + i * smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }

        g.setClip(0, 0, w, h);
        // The separator 30 px above the bottom marks off the soft-key row.
        g.drawLine(0, h - 30, w, h - 30);
        // Anchor 0 is TOP|LEFT. This places the three labels at the
        // centre, left and right edges, 25 px above the bottom.
        g.drawString("" + page + "/" + pageCount, w >> 1, h - 25, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u786e\u5b9a", 5, h - 25, 0);
        g.drawString("\u8fd4\u56de", w - 5, h - 25, Graphics.RIGHT | Graphics.TOP);
    }

    // Loads the sound-setting images and switches to state 90, remembering the current state.
    private void openSoundSettings() {
        // Loads four frames, music_0.png to music_3.png.
        this.soundImages = new Image[4];

        for(int i = 0; i < this.soundImages.length; ++i) {
            this.soundImages[i] = loadImage("/music_" + i + ".png");
        }

        // When called from the constructor, this records the initial state -10.
        this.prevState = this.state;
        this.state = 90;
    }

    /**
     * Plays a MIDI resource from the jar, replacing any current player. Errors are printed rather
     * than thrown.
     */
    private void playMusic(String name, int loop) {
        // Closing the previous player first keeps at most one Player open.
        if(this.player != null) {
            this.player.close();
            this.player = null;
        }

        try {
            try {
                // If creation fails, player stays null. The calls below then throw, and the outer
                // catch ends the method with no music playing.
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(name), "audio/midi");
            } catch (Exception e) {
                System.out.println("music is err");
            }

            // A value of 0 leaves the player's default loop count. The -1 passed from setState
            // loops indefinitely.
            if(loop != 0) {
                this.player.setLoopCount(loop);
            }

            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing and then nulling the player means a second call does nothing.
     */
    private void stopMusic() {
        if(this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    /**
     * Switches screens. When leaving state 1 it first releases the game data, then it prepares the
     * target state. Input stays locked for the duration.
     */
    private void setState(int nextState) {
        this.inputLocked = true;
        switch(this.state) {
        case 1:
            // leaving the game: release the stage data
            this.mapData = null;
            this.scenery = null;
            this.scorePopups.removeAllElements();
            this.crates.removeAllElements();
            this.effects.removeAllElements();
            this.items.removeAllElements();
            this.enemies.removeAllElements();
            this.shots.removeAllElements();
            this.prisoners.removeAllElements();
        // The fall-through from case 1 is needed: leaving the game releases the stage data and
        // then still runs the normal switch. Any other old state comes straight here.
        default:
            // state is assigned before the branches below run, so any code they call already sees
            // nextState.
            this.state = nextState;
            switch(nextState) {
            case 0:
                this.mainMenuIndex = 0;
                textScrollY = 0;
                if(this.musicOn) {
                    this.playMusic("/CG_game.mid", -1);
                }

                this.loadLogoImages();

                try {
                    // This replaces slot 3 after loadLogoImages, which must leave gameImages
                    // with at least four slots. On IOException the slot keeps what loadLogoImages
                    // put there.
                    gameImages[3] = Image.createImage("/m0.png");
                } catch (IOException e) {
                    ;
                }
                break;
            case 1:
                this.playerScore = 0;
                // These are the starting values for a new game, set before startStage(1) runs.
                this.health = 10;
                this.lives = 1;
                this.grenadeCount = 10;
                this.pauseMenuOpen = false;
                this.returnToMenu = false;
                this.startStage(1);
                break;
            case 2:
                this.helpScrollLine = 0;
                break;
            case 3:
                this.aboutScrollLine = 0;
                break;
            case 5:
                // loadScores must return at least 8 entries or arraycopy throws. Any extra entries
                // are ignored.
                System.arraycopy(this.loadScores(), 0, this.highScores, 0, 8);
                break;
            case 6:
                this.unlockedMissions = loadMission();
            }
        }

        // This line is reached only on a normal return, so an exception in a branch above leaves
        // inputLocked true.
        this.inputLocked = false;
    }

    /**
     * Loads cg_0.png through cg_4.png into a fresh array.
     */
    private void loadOpeningImages() {
        this.openingImages = new Image[5];

        for(int i = 0; i < this.openingImages.length; ++i) {
            this.openingImages[i] = loadImage("/cg_" + i + ".png");
        }
    }

    /**
     * Fills stripImages from /cg_5.png to /cg_12.png. Index i maps to file number i + 5.
     */
    private void loadStripImages() {
        this.stripImages = new Image[8];
        for (int i = 0; i < this.stripImages.length; ++i) {
            this.stripImages[i] = loadImage("/cg_" + (i + 5) + ".png");
        }
    }

    /**
     * Fills characterImages from /cg_13.png to /cg_18.png. Any entry can be null when its file
     * fails to load.
     */
    private void loadCharacterImages() {
        this.characterImages = new Image[6];
        for (int i = 0; i < this.characterImages.length; ++i) {
            this.characterImages[i] = loadImage("/cg_" + (i + 13) + ".png");
        }
    }

    /**
     * Loads /cg_23.png and /cg_24.png. drawIntro uses them as the right-hand images in intro phase
     * 4.
     */
    private void loadFlashSideImages() {
        this.flashSideImages = new Image[2];
        for (int i = 0; i < this.flashSideImages.length; ++i) {
            this.flashSideImages[i] = loadImage("/cg_" + (i + 23) + ".png");
        }
    }

    /**
     * Loads /cg_25.png to /cg_28.png. Entry 0 is drawn full-screen, entries 2 and 3 are the
     * sliding pieces of phase 6.
     */
    private void loadLogoImages() {
        this.logoImages = new Image[4];
        for (int i = 0; i < this.logoImages.length; ++i) {
            this.logoImages[i] = loadImage("/cg_" + (i + 25) + ".png");
        }
    }

    /**
     * Clears each entry but keeps the array and its length. A null array is ignored.
     */
    private static void releaseImages(final Image[] images) {
        if (images != null) {
            for (int i = 0; i < images.length; ++i) {
                images[i] = null;
            }
        }
    }

    /**
     * An IOException gives a null entry instead of an exception, so loading continues past a
     * missing file.
     */
    private static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Draws one frame of the intro, chosen by introPhase. In drawImage, anchor 0 means top-left.
     */
    private void drawIntro() {
        this.screenGraphics.setColor(0);
        switch (this.introPhase) {
            case 0: {
                this.screenGraphics.drawImage(this.openingImages[0], this.openingRight, this.openingBottom, Graphics.RIGHT | Graphics.BOTTOM);
                this.screenGraphics.drawImage(this.openingImages[1], GameCanvas.screenWidth - this.openingImages[1].getWidth(), this.openingY, 0);
                // flickerTick % 3 cycles through three overlay frames. Each frame has its own small x
                // and y nudge so the frames line up.
                switch (this.flickerTick % 3) {
                    case 0: {
                        this.screenGraphics.drawImage(this.openingImages[2], GameCanvas.screenWidth - this.openingImages[2].getWidth() + 4, this.openingY + this.openingImages[1].getHeight() - 1, 0);
                        break;
                    }
                    case 1: {
                        this.screenGraphics.drawImage(this.openingImages[3], GameCanvas.screenWidth - this.openingImages[3].getWidth() + 3, this.openingY + this.openingImages[1].getHeight() - 1, 0);
                        break;
                    }
                    case 2: {
                        this.screenGraphics.drawImage(this.openingImages[4], GameCanvas.screenWidth - this.openingImages[4].getWidth() + 3, this.openingY + this.openingImages[1].getHeight() - 3, 0);
                        break;
                    }
                }
                break;
            }
            case 1: {
                // One tile more than screenWidth / width covers the remainder. For example, 320 /
                // 48 = 6, plus 1 gives 7 tiles spanning 336 px.
                for (int i = 0; i < GameCanvas.screenWidth / this.stripImages[0].getWidth() + 1; ++i) {
                    this.screenGraphics.drawImage(this.stripImages[0], i * this.stripImages[0].getWidth(), (this.screenHeight - this.stripImages[0].getHeight()) / 2, 0);
                }
                this.screenGraphics.drawImage(this.stripImages[1], this.slideX, this.slideBottom, Graphics.LEFT | Graphics.BOTTOM);
                this.screenGraphics.setColor(0);
                // Black bars at the top and bottom. Each is barHeight (58) tall, and the lower one
                // starts at 240 - 58 = 182.
                this.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, this.barHeight);
                this.screenGraphics.fillRect(0, this.lowerBarTop, GameCanvas.screenWidth, this.barHeight);
                break;
            }
            case 2: {
                // Odd and even introStep values alternate the background. introStep % 4 then
                // cycles the four overlays below.
                if (this.introStep % 2 == 1) {
                    this.screenGraphics.drawImage(this.stripImages[3], 0, (this.screenHeight - this.stripImages[3].getHeight()) / 2, 0);
                }
                else {
                    this.screenGraphics.drawImage(this.stripImages[2], 0, (this.screenHeight - this.stripImages[2].getHeight()) / 2, 0);
                }
                switch (this.introStep % 4) {
                    case 0: {
                        this.screenGraphics.drawImage(this.stripImages[4], this.stripInset, this.barHeight + this.stripInset, 0);
                        break;
                    }
                    case 1: {
                        this.screenGraphics.drawImage(this.stripImages[5], this.stripInset, this.barHeight + this.stripInset, 0);
                        break;
                    }
                    case 2: {
                        this.screenGraphics.drawImage(this.stripImages[6], this.stripInset, this.barHeight + this.stripInset, 0);
                        break;
                    }
                    case 3: {
                        this.screenGraphics.drawImage(this.stripImages[7], this.stripInset, this.barHeight + this.stripInset, 0);
                        break;
                    }
                }
                break;
            }
            case 3: {
                // The binary minus binds tighter than >>, so `screenHeight - h >> 1` is
                // (screenHeight - h) / 2, which centres vertically. The base image is only drawn
                // for the first six cursor steps.
                if (this.introStep < 6) {
                    this.screenGraphics.drawImage(this.characterImages[0], 0, this.screenHeight - this.characterImages[0].getHeight() >> 1, 0);
                }
                // introStep values come in pairs, so each image stays on screen for two
                // consecutive steps.
                switch (this.introStep) {
                    case 0:
                    case 1: {
                        break;
                    }
                    case 2:
                    case 3: {
                        this.screenGraphics.drawImage(this.characterImages[1], (GameCanvas.screenWidth >> 1) + 22, this.lowerBarTop - this.characterImages[1].getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 4:
                    case 5: {
                        this.screenGraphics.drawImage(this.characterImages[2], (GameCanvas.screenWidth >> 1) + 22, this.lowerBarTop - this.characterImages[2].getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 6:
                    case 7: {
                        this.screenGraphics.drawImage(this.characterImages[3], 0, this.screenHeight - this.characterImages[3].getHeight() >> 1, 0);
                        break;
                    }
                    case 8:
                    case 9: {
                        this.screenGraphics.drawImage(this.characterImages[4], 0, this.screenHeight - this.characterImages[4].getHeight() >> 1, 0);
                        break;
                    }
                    case 10:
                    case 11: {
                        this.screenGraphics.drawImage(this.characterImages[5], 0, this.screenHeight - this.characterImages[5].getHeight() >> 1, 0);
                        break;
                    }
                }
                break;
            }
            case 4: {
                this.screenGraphics.setColor(this.flashRed, this.flashGreen, this.flashBlue);
                this.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, this.screenHeight);
                switch (this.introStep) {
                    case 0: {
                        this.screenGraphics.drawImage(this.flashSideImages[0], GameCanvas.screenWidth - this.flashSideImages[0].getWidth(), this.openingY, 0);
                        this.screenGraphics.drawImage(this.flashCenterImages[0], GameCanvas.screenWidth >> 1, 80, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 1: {
                        this.screenGraphics.drawImage(this.flashSideImages[0], GameCanvas.screenWidth - this.flashSideImages[0].getWidth(), this.screenHeight - this.flashSideImages[0].getHeight() >> 1, 0);
                        this.screenGraphics.drawImage(this.flashCenterImages[1], GameCanvas.screenWidth >> 1, 80, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 2: {
                        this.screenGraphics.drawImage(this.flashSideImages[1], GameCanvas.screenWidth - this.flashSideImages[1].getWidth(), this.screenHeight - this.flashSideImages[1].getHeight() >> 1, 0);
                        this.screenGraphics.drawImage(this.flashCenterImages[2], GameCanvas.screenWidth >> 1, this.screenHeight - this.flashCenterImages[2].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 3: {
                        this.screenGraphics.drawImage(this.flashSideImages[1], GameCanvas.screenWidth - this.flashSideImages[1].getWidth(), this.screenHeight - this.flashSideImages[1].getHeight() >> 1, 0);
                        this.screenGraphics.drawImage(this.flashCenterImages[3], GameCanvas.screenWidth >> 1, this.screenHeight - this.flashCenterImages[3].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 4: {
                        // Step 4 covers the whole frame in white, hiding everything drawn above
                        // it.
                        this.screenGraphics.setColor(16777215);
                        this.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, this.screenHeight);
                        break;
                    }
                }
                break;
            }
            case 5: {
                this.screenGraphics.drawImage(this.logoImages[0], 0, 0, 0);
                switch (this.introStep) {
                    case 0: {
                        this.screenGraphics.drawImage(this.flashCenterImages[3], GameCanvas.screenWidth >> 1, this.screenHeight - this.flashCenterImages[3].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 1: {
                        this.screenGraphics.drawImage(this.flashCenterImages[2], GameCanvas.screenWidth >> 1, this.screenHeight - this.flashCenterImages[2].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 2: {
                        this.screenGraphics.drawImage(this.flashCenterImages[1], GameCanvas.screenWidth >> 1, this.screenHeight - this.flashCenterImages[1].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 3: {
                        this.screenGraphics.drawImage(this.logoImages[1], GameCanvas.screenWidth >> 1, this.screenHeight - this.logoImages[1].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                        this.screenGraphics.drawImage(this.flashCenterImages[0], GameCanvas.screenWidth >> 1, this.screenHeight - this.flashCenterImages[0].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 4: {
                        this.screenGraphics.drawImage(this.logoImages[1], GameCanvas.screenWidth >> 1, this.screenHeight - this.logoImages[1].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                }
                break;
            }
            case 6: {
                this.screenGraphics.drawImage(this.logoImages[0], 0, 0, 0);
                this.screenGraphics.drawImage(this.logoImages[1], GameCanvas.screenWidth >> 1, this.screenHeight - this.logoImages[1].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                // The two slides sit 10 px above and 10 px below the vertical centre. Only their x
                // positions come from the fields.
                this.screenGraphics.drawImage(this.logoImages[2], this.upperSlideX, (this.screenHeight >> 1) - this.logoImages[2].getHeight() - 10, 0);
                this.screenGraphics.drawImage(this.logoImages[3], this.lowerSlideX, (this.screenHeight >> 1) + 10, 0);
                break;
            }
        }
    }

    /**
     * The new-game animation chosen by newGameStep. Consecutive pairs of newGameStep values show the same
     * arrangement.
     */
    private void drawNewGameSequence() {
        this.screenGraphics.drawImage(this.newGameBackImages[0], 0, 0, 0);
        switch (this.newGameStep) {
            case 0: {
                this.screenGraphics.drawImage(this.newGamePanelImages[0], 0, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[2], this.columnX1, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[4], this.columnX2, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[6], this.columnX3, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                // black overlay whose opacity drops step by step
                final int[] fadePixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                // newGameFadeTick of 0 marks the start of a fade, which resets the overlay to fully
                // opaque.
                if (GameCanvas.newGameFadeTick == 0) {
                    GameCanvas.newGameFadeAlpha = 255;
                }
                for (int i = 0; i < fadePixels.length; ++i) {
                    fadePixels[i] = GameCanvas.newGameFadeAlpha << 24;
                }
                this.screenGraphics.drawRGB(fadePixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                boolean fadeDone = false;
                // Frames are drawn with alphas 255, 192, 129, 66 and 3. On the fifth frame
                // newGameFadeTick reaches 1245 and wraps to 0, and newGameStep moves on. A new pixel buffer
                // is allocated for every frame.
                GameCanvas.newGameFadeTick += 249;
                if (GameCanvas.newGameFadeTick >= 1000) {
                    GameCanvas.newGameFadeTick = 0;
                    fadeDone = true;
                }
                else {
                    GameCanvas.newGameFadeAlpha -= 63;
                }
                if (fadeDone) {
                    ++this.newGameStep;
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                this.screenGraphics.drawImage(this.newGamePanelImages[0], 0, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[2], this.columnX1, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[4], this.columnX2, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[6], this.columnX3, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGameBackImages[1], 0, this.screenHeight - this.newGameBackImages[1].getHeight(), 0);
                break;
            }
            case 3:
            case 4: {
                this.screenGraphics.drawImage(this.newGamePanelImages[1], 0, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[2], this.columnX1, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[4], this.columnX2, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[6], this.columnX3, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                break;
            }
            case 5:
            case 6: {
                this.screenGraphics.drawImage(this.newGamePanelImages[0], 0, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[3], this.columnX1, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[4], this.columnX2, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[6], this.columnX3, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGameBackImages[1], 0, this.screenHeight - this.newGameBackImages[1].getHeight(), 0);
                break;
            }
            case 7:
            case 8: {
                this.screenGraphics.drawImage(this.newGamePanelImages[0], 0, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[2], this.columnX1, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[5], this.columnX2, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[6], this.columnX3, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                break;
            }
            case 9:
            case 10: {
                this.screenGraphics.drawImage(this.newGamePanelImages[0], 0, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[2], this.columnX1, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[4], this.columnX2, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[7], this.columnX3, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGameBackImages[1], 0, this.screenHeight - this.newGameBackImages[1].getHeight(), 0);
                break;
            }
            case 11: {
                this.screenGraphics.drawImage(this.newGamePanelImages[1], 0, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[2], this.columnX1, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[4], this.columnX2, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                this.screenGraphics.drawImage(this.newGamePanelImages[6], this.columnX3, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
                break;
            }
        }
        // From newGameStep 11 onward this block draws on every frame. The lower strip shows only on odd
        // values, so it blinks as newGameStep advances.
        if (this.newGameStep >= 11) {
            this.screenGraphics.drawImage(this.newGamePanelImages[1], 0, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
            this.screenGraphics.drawImage(this.newGamePanelImages[2], this.columnX1, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
            this.screenGraphics.drawImage(this.newGamePanelImages[4], this.columnX2, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
            this.screenGraphics.drawImage(this.newGamePanelImages[6], this.columnX3, (this.screenHeight >> 1) - this.newGamePanelImages[0].getHeight(), 0);
            if (this.newGameStep % 2 == 1) {
                this.screenGraphics.drawImage(this.newGameBackImages[1], 0, this.screenHeight - this.newGameBackImages[1].getHeight(), 0);
            }
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameCanvas.screenWidth >> 1, this.screenHeight - 40, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Drops the title and level image references, then loads /cg_39.png to /cg_41.png. It switches
     * state to 100.
     */
    private void resetAssets() {
        this.newGameBackImages = null;
        this.newGamePanelImages = null;
        GameCanvas.stageImages = null;
        this.effectTypeImages = null;
        this.shotImages = null;
        this.heroImage = null;
        this.planeImage = null;
        this.tankImage = null;
        this.cursorX = 0;
        this.cursorY = 0;
        GameCanvas.textScrollY = 0;
        this.activationImages = new Image[3];
        for (int i = 0; i < this.activationImages.length; ++i) {
            this.activationImages[i] = loadImage("/cg_" + (i + 39) + ".png");
        }
        this.state = 100;
    }

    /**
     * Keeps the current state in prevState before entering state 105.
     */
    private void pushTimer() {
        this.prevState = this.state;
        this.state = 105;
    }

    /**
     * Returns true at the first '@'. An empty string returns false.
     */
    private boolean hasAtSign(final String s) {
        final char[] array = new char[s.length()];
        for (int i = 0; i < s.length(); ++i) {
            array[i] = s.charAt(i);
            if (array[i] == '@') {
                return true;
            }
        }
        return false;
    }

    // Builds the SMS, records its size and sends it
    private boolean sendSms(final String s, final String s2) {
        // levelUnlocked stays true only while this method runs. Every exit path sets it back to false.
        this.levelUnlocked = true;
        this.smsConnection = null;
        boolean b = true;
        try {
            final String string = "sms://" + s;
            this.smsConnection = (MessageConnection)Connector.open(string);
            final TextMessage textMessage = (TextMessage)this.smsConnection.newMessage("text");
            textMessage.setAddress(string);
            textMessage.setPayloadText(s2);
            // Segment count times 1024. For example, 2 segments gives selectTick 2048, and 0 stays 0.
            this.selectTick = this.smsConnection.numberOfSegments(textMessage);
            if (this.selectTick > 0) {
                this.selectTick <<= 10;
            }
            this.smsText = this.smsConnection.toString();
            this.smsConnection.send(textMessage);
        }
        catch (Throwable t) {
            b = false;
        }
        // The result is true only if opening, measuring, sending and closing all succeed. If the
        // open failed, smsConnection is still null and the result is false.
        if (this.smsConnection != null) {
            try {
                this.smsConnection.close();
            }
            catch (Exception ex) {
                this.levelUnlocked = false;
                return false;
            }
            this.levelUnlocked = false;
            return b;
        }
        this.levelUnlocked = false;
        return false;
    }

    /**
     * The rows start at y 64 and are 14 px apart, so row 8 lands at 162. That keeps all eight
     * scores, one per highScores entry, between the lines at 57 and 180.
     */
    private final void drawScoreboard() {
        this.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, this.screenHeight);
        this.screenGraphics.drawImage(GameCanvas.gameImages[0], 0, 0, 0);
        this.fillShortArray(0, GameCanvas.screenWidth, (short)24576);
        this.screenGraphics.setColor(15826176);
        this.screenGraphics.drawString("\u6e38\u620f\u79ef\u5206\u699c", 88, 9, Graphics.HCENTER | Graphics.TOP);
        this.screenGraphics.setColor(16777215);
        this.screenGraphics.drawString("\u6392\u540d\uff1a", 6, 39, 0);
        this.screenGraphics.drawString("\u5206\u6570", 133, 39, 0);
        this.screenGraphics.setColor(16776192);
        this.screenGraphics.drawLine(0, 57, GameCanvas.screenWidth, 57);
        this.screenGraphics.drawLine(0, 180, GameCanvas.screenWidth, 180);
        for (int i = 0; i < 8; ++i) {
            // The full-screen clip is reset before every row, not just once before the loop.
            this.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, this.screenHeight);
            this.screenGraphics.setColor(15826176);
            this.screenGraphics.drawString(i + 1 + ".", 6, 64 + i * 14, 0);
            this.drawNumber(this.highScores[i], 156, 66 + i * 14, 1, 1);
        }
    }

    /**
     * The clip leaves out a bottom strip one font height plus 5 px tall, so scrolled lines stop
     * above it. The full width x height clip is restored afterwards.
     */
    private static void drawTextLines(final Graphics graphics, final int width, final int height, final String[] lines) {
        graphics.setClip(0, 0, width, height - GameCanvas.plainFont.getHeight() - 5);
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 0, 5 + GameCanvas.textScrollY + i * GameCanvas.plainFont.getHeight(), 0);
        }
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Splits text into lines no wider than maxWidth pixels, and also breaks at every separator. A
     * separator is consumed, but the character that would overflow the width starts the next line.
     * Every line except an empty one holds at least one character, even if that character alone is
     * wider than maxWidth. A leading or doubled separator gives an empty line. A trailing separator adds
     * no empty line. An empty text returns an empty array and sets textLineCount to 0.
     */
    private static String[] wrapText(final String text, final int maxWidth, final Font font, final char separator) {
        GameCanvas.textLineCount = 0;
        final Vector<String> lines = new Vector<String>();
        int start = 0;
        final int length = text.length();
        while (start < length) {
            // textLineCount counts the lines produced, and scrollByKey uses it to bound scrolling.
            ++GameCanvas.textLineCount;
            if (text.charAt(start) == separator) {
                lines.addElement("");
                ++start;
                continue;
            }
            boolean split = false;
            int count = 1;
            while (start + count < length) {
                if (text.charAt(start + count) == separator) {
                    lines.addElement(text.substring(start, start + count));
                    start += count + 1;
                    split = true;
                    break;
                }
                if (font.charsWidth(text.toCharArray(), start, count + 1) > maxWidth) {
                    lines.addElement(text.substring(start, start + count));
                    start += count;
                    split = true;
                    break;
                }
                ++count;
            }
            if (!split) {
                lines.addElement(text.substring(start));
                break;
            }
        }
        final String[] array = new String[lines.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = lines.elementAt(i);
        }
        return array;
    }

    private static boolean isSameValue(final int value, final int expected) {
        if (value == expected) {
            return true;
        }
        return false;
    }

    /**
     * textScrollY never goes above 0. Key codes 1 and 16 move it up by one line, 6 and 32 move it
     * down. It stops once the text has moved textLineCount * h - screenHeight / 2 px, which leaves the
     * last line about mid-screen.
     */
    private void scrollByKey(final int key) {
        if ((isSameValue(key, 1) || isSameValue(key, 16)) && GameCanvas.textScrollY < 0) {
            GameCanvas.textScrollY += smallFont.getHeight();
        }
        if ((isSameValue(key, 6) || isSameValue(key, 32)) && GameCanvas.textScrollY > -(GameCanvas.textLineCount * smallFont.getHeight() - GameCanvas.screenHeight / 2)) {
            GameCanvas.textScrollY -= smallFont.getHeight();
        }
    }

    /**
     * game.bin starts with a little-endian 16-bit count; for example, bytes 12, 0 give 12 images.
     * The count * 2 bytes that follow are skipped, and /F0.png onward are loaded.
     */
    private final void loadGameImages() {
        final InputStream stream = this.getInputStream("/game.bin");
        try {
            GameCanvas.gameImages = new Image[stream.read() + (stream.read() << 8)];
            this.skipBytes(stream, GameCanvas.gameImages.length << 1);
            for (int i = 0; i < GameCanvas.gameImages.length; ++i) {
                GameCanvas.gameImages[i] = Image.createImage("/F" + i + ".png");
            }
            // The count must be at least 10 for these indices. An exception at any point is
            // printed, and gameImages keeps whatever was loaded before it.
            GameCanvas.gameImages[0] = null;
            GameCanvas.gameImages[1] = null;
            GameCanvas.gameImages[3] = Image.createImage("/m0.png");
            GameCanvas.gameImages[9] = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // two 4-bit tiles are packed into each byte of the map
    private final int tileAt(final int col, final int row) {
        // Coordinates are in tiles. Anything outside the map returns -1.
        if (col >= 0 && col < GameCanvas.mapColumns && row >= 0 && row < GameCanvas.mapRows) {
            // Row-major index. For example, with mapColumns 10, tile (3, 2) is index 23. That index
            // is odd, so the value is byte 11 shifted right by 4, while even index 22 reads the
            // low 4 bits of the same byte.
            final int index = col + row * GameCanvas.mapColumns;
            if ((index & 0x1) == 0x1) {
                return this.mapData[index >> 1] >> 4;
            }
            return this.mapData[index >> 1] & 0xF;
        }
        else {
            return -1;
        }
    }

    /**
     * Appends a 4-int record to items. Entries 0 and 1 are read as pixel x and y by
     * dropItems.
     */
    private final void addItem(final int x, final int y, final int type, final int value) {
        final int[] item = new int[4];
        item[0] = x;
        item[1] = y;
        item[2] = type;
        item[3] = value;
        this.items.addElement(item);
    }

    /**
     * Pixel coordinates >> 3 give 8 px tiles. Over any tile other than 1 or 2 the entry moves down
     * 4 px per call. Otherwise y is snapped down to its tile edge; for example, 21 becomes 16.
     */
    private final void dropItems() {
        for (int i = this.items.size() - 1; i >= 0; --i) {
            final int[] item = (int[])this.items.elementAt(i);
            final int tileAt;
            if ((tileAt = this.tileAt(item[0] >> 3, item[1] >> 3)) != 1 && tileAt != 2) {
                item[1] += 4;
            }
            else {
                item[1] = (item[1] >> 3 << 3);
            }
        }
    }

    /**
     * Only acts from state 0. It moves entry 5 to 1 and sets entry 7 to 1. The array must hold at
     * least 8 ints.
     */
    private static void freePrisoner(final int[] prisoner) {
        if (prisoner[5] == 0) {
            prisoner[5] = 1;
            prisoner[7] = 1;
        }
    }

    /**
     * Loops from the end so that removeElementAt(i) does not skip the next entry. Each record
     * needs at least 10 ints, and entry 5 is its state.
     */
    private final void updatePrisoners() {
        for (int i = this.prisoners.size() - 1; i >= 0; --i) {
            final int[] prisoner = (int[])this.prisoners.elementAt(i);
            switch (prisoner[5]) {
                default: {
                    continue;
                }
                case 0: {
                    final int tileAt;
                    // Probes the tile 14 px below y to decide whether to fall. Entry 6 records the
                    // side the player is on: -1 when x is to the right of playerX, otherwise 1.
                    if ((tileAt = this.tileAt(prisoner[1] >> 3, prisoner[2] + 14 >> 3)) != 1 && tileAt != 2) {
                        prisoner[2] += 4;
                    }
                    prisoner[6] = ((prisoner[1] > this.playerX) ? -1 : 1);
                    continue;
                }
                case 1: {
                    if (prisoner[7] < 2) {
                        // The counter is compared before it is incremented, so a block is added on
                        // every fourth tick. Starting from entry 7 = 1, one block is added, entry
                        // 7 reaches 2, and the next tick moves the state on to 2.
                        if (prisoner[9]++ > 2) {
                            ++prisoner[7];
                            prisoner[9] = 0;
                            this.addItem(prisoner[1], prisoner[2], prisoner[3], prisoner[4]);
                        }
                        continue;
                    }
                    ++prisoner[5];
                    continue;
                }
                case 2: {
                    // Removed once the pre-increment counter exceeds 20. From 0 that happens on
                    // the 22nd tick in this state.
                    if (prisoner[8]++ > 20) {
                        this.prisoners.removeElementAt(i);
                        continue;
                    }
                    continue;
                }
            }
        }
    }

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
    private final void settleCrates() {
        for (int j = crates.size() - 1; j >= 0; j--) {
            boolean onFloor = false;
            // Object arrays hold x in [1], y in [2], width in [3] and height in [4]. y grows downwards.
            int[] p = (int[]) crates.elementAt(j);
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
            for (int k = crates.size() - 1; k >= 0; k--) {
                if (j == k) {
                    continue;
                }

                int[] o = (int[]) crates.elementAt(k);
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
    private final void damageCrate(int[] p, int damage) {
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
            addItem(ctrX, ctrY, p[6], p[7]);
        }

        crates.removeElement(p);
    }

    /**
      * Loads the effect table from /movi.bin: a count, then per effect the
      * image index, frame count, anchor x and anchor y.
      */
    private final void loadEffectTypes() {
        InputStream is = getInputStream("/movi.bin");
        try {
            // Each value is one byte from read(), so counts and anchors range from 0 to 255. Any
            // exception, including the end of the stream, stops loading with the table filled only as
            // far as it got.
            int count = is.read();
            effectTypes = new int[count][5];
            effectTypeImages = new Image[effectTypes.length];
            for (int i = 0; i < effectTypes.length; i++) {
                effectTypeImages[i] = stageImages[is.read()];
                effectTypes[i][0] = is.read();
                effectTypes[i][1] = is.read();
                effectTypes[i][2] = is.read();
                // Frames sit side by side in one strip, all as tall as the image. A 96 px image with 4
                // frames gives 24 px frames. A frame count of 0 throws and ends loading.
                effectTypes[i][3] = effectTypeImages[i].getWidth() / effectTypes[i][0];
                effectTypes[i][4] = effectTypeImages[i].getHeight();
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

        e[3] = effectTypes[typeIdx][1];          // width left of the anchor
        e[4] = effectTypes[typeIdx][2];            // height above the anchor
        // For example, frame width 24 and anchor x 10 give 10 px left and 14 px right of the anchor.
        e[5] = (effectTypes[typeIdx][3] - effectTypes[typeIdx][1]);   // width right of the anchor
        e[6] = (effectTypes[typeIdx][4] - effectTypes[typeIdx][2]);  // height below the anchor
        e[7] = effectTypeImages[typeIdx].getWidth();
        e[8] = effectTypeImages[typeIdx].getHeight();
        e[10] = effectTypes[typeIdx][0];
        e[9] = effectTypes[typeIdx][3];          // frame width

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
    private final void updateEffects() {
        // Walks backwards so that removeElementAt does not skip the next effect.
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] effect = (int[]) effects.elementAt(i);
            // When e[16] is not -1 the effect is mirrored, and its left and right extents swap.
            int left = effect[1] - (effect[16] == -1 ? effect[3] : effect[5]);
            int top = effect[2] - effect[4];
            int right = effect[1] + (effect[16] == -1 ? effect[5] : effect[3]);
            int bottom = effect[2] + effect[6];
            switch (effect[17]) {
                case 2:
                    if (!isOnScreen(left, top, right, bottom)) {
                        effects.removeElementAt(i);
                    }
                    break;
                case 0:
                    if (effect[11] == effect[10] - 1) {
                        effects.removeElementAt(i);
                    }
                    break;
            }

            // Speeds are kept in hundredths of a pixel and the remainder is dropped each update, so a
            // speed between -99 and 99 does not move the effect.
            effect[1] += effect[12] / 100;
            effect[2] += effect[13] / 100;
            effect[12] += effect[14];
            effect[13] += effect[15];
            // The removal check above runs first, so a mode 0 effect is dropped on the update where it
            // shows its last frame. Other modes wrap to frame 0 and are never removed here.
            effect[11] = effect[11] < effect[10] - 1 ? effect[11] + 1 : 0;
        }
    }

    private final void takeDamage(int amount) {
        if (invulnerableTime <= 0) {
            // Zero or negative damage is ignored and does not start invincibility.
            if (amount <= 0) {
                return;
            }

            health -= amount;
            invulnerableTime = 10;                   // invincibility frames

            if (health <= 0) {
                setPoseBits(1024);                   // death animation
                // Lives drop when the hit lands. respawnHero runs later, once the death animation reaches its
                // last frame.
                lives--;
            }
        }
    }

    private final boolean overlapsPlayer(int left, int up, int right, int down) {
        int frm[] = animFrames[animId][animFrame];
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
        heroState = (heroState & ~0xf000) | actionBits;
    }

    private final void setPoseBits(int poseBits) {
        heroState = (heroState & ~0xf00) | poseBits;
    }

    private final void setFacingBits(int facingBits) {
        heroState = (heroState & ~0xf0) | facingBits;
    }

    private final void setSubBits(int subBits) {
        heroState = (heroState & ~0xf) | subBits;
    }

    private final void setAnimation(int animIndex) {
        if (animId == animIndex) {
            return;
        }
        animId = animIndex;
        animFrame = 0;
        bodyHalfWidth = animFrames[animId][animFrame][0];
        bodyHeight = animFrames[animId][animFrame][1];
    }

    private final void advanceFrame() {
        // attack animations stop on their last frame, the others loop
        if ((heroState & 0xf00) == 512 || (heroState & 0xf00) == 768) {
            if (animFrame < animFrames[animId].length - 1) {
                animFrame++;
            }
        } else {
            animFrame = animFrame < animFrames[animId].length - 1 ? animFrame + 1 : 0;
        }

    }

    private final boolean isLastFrame() {
        // With a one-frame animation this is always true.
        if (animFrame == animFrames[animId].length - 1) {
            return true;
        }
        return false;
    }

    private final void centerCameraOnPlayer(int aimDir, int springH) {

        playerX = 10;
        playerY = 100;
        // Puts the player two thirds across the screen when facing left and one third across when
        // facing right. With a 320 px screen the offset is 213 px.
        viewX = facing == -1 ? playerX - (screenWidth << 1) / 3 : playerX + (screenWidth << 1) / 3 - screenWidth;
        viewY = playerY - screenHeight / 2;

        if (viewX + screenWidth > mapColumns << 3) {
            viewX = (mapColumns << 3) - screenWidth;
        } else if (viewX < 0) {
            viewX = 0;
        }
        if (viewY + screenHeight > mapRows << 3) {
            viewY = (mapRows << 3) - screenHeight;
        } else if (viewY < 0) {
            viewY = 0;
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
            int[] info = getEnemyType(enemy);
            if (enemy[7] > 0 || info[10] == 1) {
                continue;
            }

            int[] frm = getEnemyFrame(enemy);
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

        for (int j = prisoners.size() - 1; j >= 0; j--) {
            int[] prisoner = (int[]) prisoners.elementAt(j);
            // Prisoners are treated as 24 by 28 px boxes centred on prisoner[1], prisoner[2], and only those with
            // prisoner[5] equal to 0 stand in the way.
            if (prisoner[1] - 12 >= e || prisoner[1] + 12 <= w) {
                continue;
            }

            if (prisoner[2] - 14 >= s || prisoner[2] + 14 <= n) {
                continue;
            }

            if (prisoner[5] != 0) {
                continue;
            }

            grab = true;
            break;

        }

        return grab;
    }

    private final void respawnHero() {
        // Out of lives: without a continue, the mode and state are reset. Otherwise only gameOver is
        // set and the player is not moved.
        if (lives <= 0) {
            if (!canContinue) {
                textScrollY = 0;
                state = 101;
                return;
            }
            gameOver = true;
            return;
        }

        resetTimeLeft();
        invulnerableTime = 20;
        health = 10;
        grenadeCount = 10;

        setPoseBits(0);
        gameOver = false;
        verticalSpeed = 0;

        if (safeX < viewX) {
            // spawn point has scrolled away: drop in above the first solid tile on screen
            for (int x = (viewX >> 3) + 1; x < (((viewX + screenWidth)) >> 3) - 3; x++) {
                for (int y = (viewY >> 3); y < (((viewY + screenHeight)) >> 3); y++) {
                    if (tileAt(x, y) > 0) {
                        playerX = x << 3;
                        playerY = (y << 3) - 100;
                        return;
                    }
                }
            }

        } else {
            playerX = safeX;
            playerY = safeY - 100;
        }

    }

    private final void addScore(int points) {

        // Grants only one life per call, even if the points cross several 10000 marks. 9500 plus 21000
        // gives one life, not three.
        if ((playerScore / 10000) < ((playerScore + points) / 10000)) // extra life every 10000 points
        {
            lives++;
        }

        playerScore += points;
    }

    private final void collectItems() {

        for (int p = items.size() - 1; p >= 0; p--) {
            int[] item = (int[]) items.elementAt(p);

            // The item box spans 9 px either side of item[0] and from 16 px above item[1] down to
            // item[1]. The player box spans bodyHeight above playerY to 11 px below it.
            if (item[0] + 9 <= playerX - bodyHalfWidth || item[1] <= playerY - bodyHeight) {
                continue;
            }

            if (playerX + bodyHalfWidth <= item[0] - 9 || playerY + 11 <= item[1] - 16) {
                continue;
            }

            switch (item[2]) {

                case 6:
                    grenadeCount += item[3];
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
                    scorePopups.addElement(popup);
                    break;

                case 8:
                    if (gunType == 1) {
                        gunAmmo += item[3];
                    } else {
                        gunAmmo = item[3];
                        gunType = 1;
                    }
                    break;

                case 7:
                    // Picking up the weapon already held adds to its ammo. Picking up the other one replaces
                    // the ammo count.
                    if (gunType == 0) {
                        gunAmmo += item[3];
                    } else {
                        gunAmmo = item[3];
                        gunType = 0;
                    }
                    break;

            }

            // Every overlapped item is removed, including types the switch does not handle.
            items.removeElementAt(p);
        }
    }

    /**
     * Collects the item drops that the plane's box touches, with the box of its current frame.
     */
    private final void collectPlanePickups() {
        bodyHalfWidth = planeFrames[planeAnim][planeFrame][0];
        bodyHeight = planeFrames[planeAnim][planeFrame][1];
        collectItems();
    }

    /**
     * Collects the item drops that the tank's box touches, with the box of its current frame.
     */
    private final void collectTankPickups() {
        bodyHalfWidth = tankFrames[tankAnim][tankFrame][0];
        bodyHeight = tankFrames[tankAnim][tankFrame][1];
        collectItems();
    }

    /**
      * Moves the camera towards the player and keeps it inside the map.
      */
    private final void updateCamera() {

        if (currentStageId == 15 || currentStageId == 10 || currentStageId == 16) // look ahead in the facing direction
        {
            int desired = facing == -1 ? playerX - (screenWidth << 1) / 3 : playerX + (screenWidth << 1) / 3 - screenWidth;
            int delta = desired - viewX;

            if (delta > 100 || delta < -100) {
                // More than 100 px off, the camera jumps to end exactly 100 px from its target, so a delta
                // of 250 moves it 150. Smaller gaps shrink by a third each update.
                viewX += delta > 0 ? delta - 100 : delta + 100;
            } else {
                viewX += delta / 3;
            }
        } else {
            int tgt = playerX - screenWidth / 3;

            // Here the camera only scrolls right, keeping the player a third of the way across. It never
            // follows the player back left.
            if (tgt > viewX) {
                viewX = tgt;
            }
        }

        int tgt = (playerY - screenHeight / 2);
        // Closes a third of the gap per update. Integer division leaves a gap of 1 or 2 px that is
        // never closed.
        viewY += (tgt - viewY) / 3;

        if (viewX < 0) {
            viewX = 0;
        } else if (viewX + screenWidth > mapColumns << 3) {
            viewX = (mapColumns << 3) - screenWidth;
        }

        if (viewY < 0) {
            viewY = 0;
        } else if (viewY + screenHeight > mapRows << 3) {
            viewY = (mapRows << 3) - screenHeight;
        }
    }

    /**
      * Per-frame player update: input handling by movement state, animation
      * choice from the state bits, and the attack of the current action.
      */
    private final void updateGame() {
        int keys = keyBits;

        if (stageEndTimer > 0) {
            // Input is also ignored during the death pose below.
            keys = 0;                // freeze input

        }

        if ((heroState & 0xf00) == 1024) {
            keys = 0;

        }

        if (throwCooldown > 0) {
            throwCooldown--;

        }

        if (fireDelay > 0) {
            fireDelay--;

        }

        // An empty special weapon falls back to weapon 0.
        if (gunType != 0 && gunAmmo <= 0) {
            gunType = 0;

        }

        if (playerY > mapRows << 3) {
            // fell below the map
            lives--;
            respawnHero();
        } else {
            // Runs before the frame size is refreshed, so pickups use the bodyHalfWidth and bodyHeight
            // from the last update.
            collectItems();

            bodyHalfWidth = animFrames[animId][animFrame][0];
            bodyHeight = animFrames[animId][animFrame][1];

            switch (heroState & 0xf000) {

                case 0:
                    updateOnGround(keys);
                    break;

                // 4096 and 8192 are 0x1000 and 0x2000, the movement values the animation switch below
                // tests.
                case 4096:
                    if (!landed()) {
                        setActionBits(8192);
                        updateInAir(keys);
                    } else {
                        switch (heroState & 0xf00) {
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

                                    respawnHero();
                                }
                                break;

                        }
                    }
                    break;
                case 8192:
                    updateInAir(keys);
                    break;
            }// END switch (heroState & 0xf000)
            bodyHalfWidth = animFrames[animId][animFrame][0];
            bodyHeight = animFrames[animId][animFrame][1];

            // choose the animation from the state bits
            switch (heroState & 0xf000) {
                case 0:
                    switch (heroState & 0xf0) {
                        case 0:
                            switch (heroState & 0xf00) {
                                case 0:
                                    switch (heroState & 0xf) {
                                        case 0:
                                            setAnimation(0);
                                            break;
                                        case 1:
                                            setAnimation(6);
                                            break;
                                    }
                                    break;
                                case 0x100:
                                    switch (heroState & 0xf) {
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
                            switch (heroState & 0xf00) {
                                case 0:
                                    switch (heroState & 0xf) {
                                        case 0:
                                            setAnimation(1);
                                            break;
                                        case 1:
                                            setAnimation(11);
                                            break;
                                    }
                                    break;
                                case 0x100:
                                    switch (heroState & 0xf) {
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
                    switch (heroState & 0xf00) {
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
                    switch (heroState & 0xf0) {
                        case 32:
                            switch (heroState & 0xf00) {
                                case 0:
                                    switch (heroState & 0xf) {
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
                                    switch (heroState & 0xf) {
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
                            switch (heroState & 0xf00) {
                                case 0:
                                    switch (heroState & 0xf) {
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
                                    switch (heroState & 0xf) {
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
                            switch (heroState & 0xf00) {
                                case 0:
                                    switch (heroState & 0xf) {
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
                                    switch (heroState & 0xf) {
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
            switch (heroState & 0xf00) {
                case 0x100:              // shooting

                    if (fireDelay <= 0) {
                        int wpn = 0;
                        switch (gunType) {
                            case 0:
                                wpn = 0;
                                // Weapon 0 has no cooldown and fires on every update in the shooting pose. Weapon
                                // 1 waits 6 updates between shots.
                                fireDelay = 0;
                                break;

                            case 1:
                                wpn = 3;
                                fireDelay = 6;
                                break;

                        }
                        int[] frameData = animFrames[animId][animFrame];
                        // The muzzle offset from the frame data is mirrored by facing.
                        int bx = playerX + facing * frameData[2];
                        int by = playerY - frameData[3];

                        // Aim sub-bits: 0 fires along the facing direction, 1 upwards and 2 downwards, since y
                        // grows downwards.
                        switch (heroState & 0xf) {
                            case 0:
                                addShot(wpn, bx, by, facing * 2000, 0, facing, 1, 0);
                                break;
                            case 1:
                                addShot(wpn, bx, by, 0, -2000, 2, 1, 0);
                                break;
                            case 2:
                                addShot(wpn, bx, by, 0, 2000, 3, 1, 0);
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
                            int[] info = getEnemyType(enemy);
                            if (enemy[7] > 0 || info[10] == 1) {
                                continue;
                            }

                            int[] frm = getEnemyFrame(enemy);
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

                            damageEntity(enemy, meleeDamage);
                            // Awards 100 points per enemy hit, whether or not the hit finishes it.
                            addScore(100);

                        }

                        // Unlike in hasObstacleAhead, prisoners here are hit regardless of prisoner[5].
                        for (int i = prisoners.size() - 1; i >= 0; i--) {
                            int[] prisoner = (int[]) prisoners.elementAt(i);
                            if (prisoner[1] - 12 >= right)
                            {
                                continue;
                            }
                            if (prisoner[1] + 12 <= left) {
                                continue;
                            }
                            if (prisoner[2] - 14 >= down) {
                                continue;
                            }
                            if (prisoner[2] + 14 <= up) {
                                continue;
                            }

                            freePrisoner(prisoner);

                        }

                        // Walks backwards because damageCrate may remove the object.
                        for (int i = crates.size() - 1; i >= 0; i--) {
                            int[] crate = (int[]) crates.elementAt(i);
                            if (crate[1] >= right || crate[2] >= down || crate[1] + crate[3] <= left || crate[2] + crate[4] <= up) {
                                continue;
                            }

                            damageCrate(crate, meleeDamage);
                        }
                    }
                    break;

                case 0x300:          // throwing
                    // Checked on frame 1 only, so at most one throw per throw animation. throwCooldown then
                    // blocks the next throw pose for throwDelay updates.
                    if (animFrame == 1 && grenadeCount > 0 && throwCooldown <= 0) {
                        int bx = playerX + facing * 10;
                        int by = playerY - 5;
                        addShot(1, bx, by, facing * 400, -700, facing, 1, 0);
                        throwCooldown = throwDelay;
                        grenadeCount--;
                    }
                    break;

            }

        }

        // Runs on every path, including right after a respawn.
        advanceFrame();
        updateCamera();
    }

    // Key bits: 4 left, 8 right, 0x10 up, 0x20 down, 0x40 fire, 0x100 jump
    private final void updateOnGround(int keys)
    {
        // Leaving the ground switches to air state 8192 and skips input for this update.
        if (!landed())
        {
            setActionBits(8192);
            return;
        }
        if ((keys & 4) != 0)
        {
            facing = -1;
            setFacingBits(16);
            walk();
        }
        else if ((keys & 8) != 0)
        {
            facing = 1;
            setFacingBits(16);
            walk();
        }
        else
        {
            setFacingBits(0);
        }
        if ((keys & 0x10) != 0)
        {
            setSubBits(1);
        }
        else
        {
            setSubBits(0);
        }
        // Only bits 0xf00 pick the action. The 0x100 key wins over fire and needs throwCooldown at or
        // below zero.
        switch (heroState & 0xf00)
        {
            case 0:
                if ((keys & 0x100) != 0 && throwCooldown <= 0)
                {
                    setPoseBits(768);
                    return;
                }
                if ((keys & 0x40) != 0)
                {
                    if (hasObstacleAhead())
                    {
                        setPoseBits(512);
                        return;
                    }
                    setPoseBits(256);
                    return;
                }
                break;
            case 256:
                if ((keys & 0x100) != 0 && throwCooldown <= 0)
                {
                    setPoseBits(768);
                    return;
                }
                if ((keys & 0x40) == 0)
                {
                    setPoseBits(0);
                    return;
                }
                if (hasObstacleAhead())
                {
                    setPoseBits(512);
                    return;
                }
                break;
            // A finished 512 or 768 restarts from the keys: no fire gives 0, charged fire repeats
            // 512, otherwise 256.
            case 512:
                if (isLastFrame())
                {
                    if ((keys & 0x40) == 0)
                    {
                        setPoseBits(0);
                        return;
                    }
                    if (hasObstacleAhead())
                    {
                        setPoseBits(512);
                        return;
                    }
                    setPoseBits(256);
                    return;
                }
                break;
            case 768:
                if (isLastFrame())
                {
                    if ((keys & 0x40) == 0)
                    {
                        setPoseBits(0);
                        return;
                    }
                    if (hasObstacleAhead())
                    {
                        setPoseBits(512);
                        return;
                    }
                    setPoseBits(256);
                    return;
                }
                break;
            // No key leaves 1024; it ends only through respawnHero once done.
            case 1024:
                if (isLastFrame())
                {
                    respawnHero();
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
            setActionBits(0);
            setFacingBits(0);
            updateOnGround(keys);
            return;
        }
        if ((keys & 4) != 0)
        {
            facing = -1;
            // hitWall may snap playerX against an obstacle; the step is skipped whenever it
            // reports a hit.
            if (!hitWall())
            {
                playerX -= walkSpeed / 10;
            }
        }
        else if ((keys & 8) != 0)
        {
            facing = 1;
            if (!hitWall())
            {
                playerX += walkSpeed / 10;
            }
        }
        // Position moves by the speed from before gravity. The cap is tested before adding, so
        // speed can pass maxFallSpeed for one update (175 becomes 225) and is cut back to 200 on
        // the next.
        playerY += verticalSpeed / 10;
        verticalSpeed = verticalSpeed < maxFallSpeed ? verticalSpeed + gravity : maxFallSpeed;
        // Under 10 tenths either way counts as the top of the arc.
        if (Math.abs(verticalSpeed) < 10)
        {
            setFacingBits(48);
        }
        else if (verticalSpeed > 0)
        {
            setFacingBits(64);
        }
        else if (verticalSpeed < 0)
        {
            setFacingBits(32);
        }
        if ((keys & 0x10) != 0)
        {
            setSubBits(1);
        }
        else if ((keys & 0x20) != 0)
        {
            setSubBits(2);
        }
        else
        {
            setSubBits(0);
        }
        switch (heroState & 0xf00)
        {
            case 0:
                if ((keys & 0x100) != 0 && throwCooldown <= 0)
                {
                    setPoseBits(768);
                    return;
                }
                if ((keys & 0x40) != 0)
                {
                    if (hasObstacleAhead())
                    {
                        setPoseBits(512);
                        return;
                    }
                    setPoseBits(256);
                    return;
                }
                break;
            case 256:
                if ((keys & 0x100) != 0 && throwCooldown <= 0)
                {
                    setPoseBits(768);
                    return;
                }
                if ((keys & 0x40) == 0)
                {
                    setPoseBits(0);
                    return;
                }
                if (hasObstacleAhead())
                {
                    setPoseBits(512);
                    return;
                }
                break;
            case 512:
                // In the air a finished 512 drops to 256 or 0 and never chains into another 512 as
                // it does on the ground.
                if (isLastFrame())
                {
                    if ((keys & 0x40) != 0)
                    {
                        setPoseBits(256);
                        return;
                    }
                    setPoseBits(0);
                    return;
                }
                break;
            case 768:
                // In the air a finished 768 always returns to 0, whatever fire is doing.
                if (isLastFrame())
                {
                    setPoseBits(0);
                    return;
                }
                break;
            case 1024:
                if (isLastFrame())
                {
                    respawnHero();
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
        int col = (playerX + facing * bodyHalfWidth) >> 3;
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
            playerX += facing * walkSpeed / 10;
        }
    }

    // Checks the path ahead for walls and platforms; snaps the player against them
    private final boolean hitWall()
    {
        // Scans every pixel column between the front edge and where it would be after one step, 6
        // pixels at walkSpeed 60. The != test relies on facing being -1 or 1.
        int reach = playerX + facing * (bodyHalfWidth + walkSpeed / 10);
        // Probes three heights: 2 pixels below the head, 2 pixels above the feet, and playerY.
        int top = playerY - bodyHeight + 2;
        int bottom = playerY + 11 - 2;
        for (int x = playerX + facing * bodyHalfWidth; x != reach; x += facing)
        {
            if (tileAt(x >> 3, top >> 3) == 1 || tileAt(x >> 3, bottom >> 3) == 1 || tileAt(x >> 3, playerY >> 3) == 1)
            {
                // Puts the front edge on the first blocked column.
                playerX = x - facing * bodyHalfWidth;
                return true;
            }
            for (int index = crates.size() - 1; index >= 0; index--)
            {
                int[] platform = (int[]) crates.elementAt(index);
                int left = platform[1];
                int right = left + platform[3];
                int platformTop = platform[2];
                int platformBottom = platformTop + platform[4];
                if (x > left && x < right
                    && (top > platformTop && top < platformBottom
                        || bottom > platformTop && bottom < platformBottom
                        || playerY > platformTop && playerY < platformBottom))
                {
                    playerX = x - facing * bodyHalfWidth;
                    return true;
                }
            }
        }
        // The left edge of the viewport also blocks
        if (facing == -1 && playerX - bodyHalfWidth + facing * walkSpeed / 10 < viewX)
        {
            return true;
        }
        return false;
    }

    private final boolean landed()
    {
        // Rising never lands.
        if (verticalSpeed < 0)
        {
            return false;
        }
        boolean leftHit = false;
        boolean rightHit = false;
        // Sweeps every pixel row the feet cross this update, so fast falls cannot skip thin
        // floors; at verticalSpeed 200 that is 21 rows. Feet sit 2 pixels in from each side.
        int from = playerY + 11;
        int to = playerY + 11 + verticalSpeed / 10;
        int leftFoot = playerX - bodyHalfWidth + 2;
        int rightFoot = playerX + bodyHalfWidth - 2;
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
            for (int index = crates.size() - 1; index >= 0; index--)
            {
                int[] platform = (int[]) crates.elementAt(index);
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

    private final void setPlaneAnim(int animState)
    {
        // The frame restarts only on a real change, so calling this every update keeps the
        // animation running.
        if (animState != this.planeAnim)
        {
            this.planeAnim = animState;
            planeFrame = 0;
        }
    }

    private final void respawnPlane()
    {
        // lives is not lowered here. With none left, either mode and state become 0 and 101 or,
        // when canContinue is set, the player is only marked dead.
        if (lives <= 0)
        {
            if (!canContinue)
            {
                textScrollY = 0;
                state = 101;
                return;
            }
            gameOver = true;
            return;
        }
        resetTimeLeft();
        health = 10;
        invulnerableTime = 20;
        gameOver = false;
        grenadeCount = 10;
        // Reappears 20 pixels inside the left edge of the view, near the top of the map.
        playerX = viewX + 20;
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
        // Nonzero planeDeathTimer pauses the scroll entirely, the push on the player included.
        if (planeDeathTimer > 0)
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
        viewX += 2;
        // Eases vertically by a third of the gap to centring the player; a 30-pixel gap closes by
        // 10. Integer division leaves gaps under 3 pixels unchanged.
        viewY += (playerY - screenHeight / 2 - viewY) / 3;
        // Keeps the view between 0 and the map size in pixels minus the screen size.
        if (viewX < 0)
        {
            viewX = 0;
        }
        else if (viewX + screenWidth > mapColumns << 3)
        {
            viewX = (mapColumns << 3) - screenWidth;
        }
        if (viewY < 0)
        {
            viewY = 0;
            return;
        }
        if (viewY + screenHeight > mapRows << 3)
        {
            viewY = (mapRows << 3) - screenHeight;
        }
    }

    private final void setTankAnim(int bossState)
    {
        // Only a real change restarts tankFrame, but the sprite flags are set on every call.
        if (bossState != this.tankAnim)
        {
            this.tankAnim = bossState;
            tankFrame = 0;
        }
        // The low nibble becomes 0, 2 or 1 by state while the high nibble is kept; other states
        // leave the flags alone.
        switch (bossState)
        {
            case 0:
            case 1:
            case 2:
            case 7:
                tankFlags = tankFlags & 0xf0;
                return;
            case 3:
            case 4:
            case 5:
            case 8:
                tankFlags = 2 | tankFlags & 0xf0;
                return;
            case 6:
                tankFlags = 1 | tankFlags & 0xf0;
                break;
            default:
                break;
        }
    }

    private final void setTankPose(int value)
    {
        // value is not masked, so it must fit the low nibble or it spills into the high one.
        tankFlags = tankFlags & 0xf0 | value;
    }

    private final void setTankHurt(int value)
    {
        // value needs a zero low nibble, since it is not masked either.
        tankFlags = tankFlags & 0xf | value;
    }

    private final void respawnTank()
    {
        if (lives <= 0)
        {
            if (!canContinue)
            {
                textScrollY = 0;
                state = 101;
                return;
            }
            gameOver = true;
            return;
        }
        // Unlike respawnPlane, playerX stays put and only the height resets, to 100.
        resetTimeLeft();
        health = 10;
        invulnerableTime = 20;
        gameOver = false;
        if (gameOver)
        {
            tankDeathTimer = 10;
        }
        grenadeCount = 10;
        playerY = 100;
    }

    private final boolean tankLanded()
    {
        // Same sweep as landed, but with a 5-pixel half width and tankFallSpeed, and it never
        // updates the safe point.
        if (tankFallSpeed < 0)
        {
            return false;
        }
        boolean leftHit = false;
        boolean rightHit = false;
        int from = playerY + 11;
        int to = playerY + 11 + tankFallSpeed / 10;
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
            for (int index = crates.size() - 1; index >= 0; index--)
            {
                int[] platform = (int[]) crates.elementAt(index);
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

    private final void stepTank(int dir)
    {
        // front is the leading edge of a 5-pixel half width; the scan covers the 6 pixels of one
        // step.
        int front = playerX + dir * 5;
        int reach = playerX + dir * 11;
        int top = playerY - 9 + 3;
        int bottom = playerY + 11 - 3;
        // A left step that would pass the viewport edge is dropped without moving.
        if (dir == -1 && playerX - 5 - 6 < viewX)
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
            for (int index = crates.size() - 1; index >= 0; index--)
            {
                int[] platform = (int[]) crates.elementAt(index);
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
                setClipRect(x, y - 1, 11, 4);
                drawImageScrolled(gameImages[16], x, y - 12, 0);
                // extended adds a second hitbox one segment further out; pose picks between two
                // shapes for it.
                if (extended)
                {
                    x += 10;
                    if (pose == 0)
                    {
                        setClipRect(x - 4, y - 5, 15, 11);
                        drawImageScrolled(gameImages[16], x - 27, y - 5, 0);
                        return;
                    }
                    setClipRect(x - 8, y - 2, 16, 6);
                    drawImageScrolled(gameImages[16], x - 8, y - 17, 0);
                    return;
                }
                break;
            case 1:
                setClipRect(x - 1, y - 7, 9, 9);
                drawImageScrolled(gameImages[16], x - 1, y - 7, 0);
                if (extended)
                {
                    x += 7;
                    y -= 7;
                    if (pose == 0)
                    {
                        setClipRect(x - 2, y - 8, 11, 12);
                        drawImageScrolled(gameImages[16], x - 15, y - 8, 0);
                        return;
                    }
                    setClipRect(x - 5, y - 4, 12, 11);
                    drawImageScrolled(gameImages[16], x - 5, y - 25, 0);
                    return;
                }
                break;
            case 2:
                setClipRect(x - 1, y - 10, 4, 11);
                drawImageScrolled(gameImages[16], x - 10, y - 10, 0);
                if (extended)
                {
                    y -= 10;
                    if (pose == 0)
                    {
                        setClipRect(x - 4, y - 10, 11, 14);
                        drawImageScrolled(gameImages[16], x - 20, y - 25, 0);
                        return;
                    }
                    setClipRect(x - 2, y - 7, 11, 4);
                    drawImageScrolled(gameImages[16], x - 31, y - 21, 0);
                    return;
                }
                break;
            case 3:
                setClipRect(x - 7, y - 7, 9, 9);
                drawImageScrolled(gameImages[16], x - 7, y - 37, 5);
                if (extended)
                {
                    x -= 7;
                    y -= 7;
                    if (pose == 0)
                    {
                        setClipRect(x - 8, y - 8, 12, 11);
                        drawImageScrolled(gameImages[16], x - 8, y - 23, 5);
                        return;
                    }
                    setClipRect(x - 4, y - 6, 11, 12);
                    drawImageScrolled(gameImages[16], x - 25, y - 33, 5);
                    return;
                }
                break;
            case 4:
                setClipRect(x - 10, y - 2, 11, 4);
                drawImageScrolled(gameImages[16], x - 10, y - 28, 5);
                if (extended)
                {
                    x -= 10;
                    if (pose == 0)
                    {
                        setClipRect(x - 10, y - 5, 14, 11);
                        drawImageScrolled(gameImages[16], x - 25, y - 18, 5);
                        return;
                    }
                    setClipRect(x - 7, y - 2, 16, 6);
                    drawImageScrolled(gameImages[16], x - 21, y - 7, 5);
                    return;
                }
                break;
            case 5:
                setClipRect(x - 7, y - 1, 9, 9);
                drawImageScrolled(gameImages[16], x - 37, y - 24, 3);
                if (extended)
                {
                    x -= 7;
                    y += 7;
                    if (pose == 0)
                    {
                        setClipRect(x - 8, y - 3, 11, 12);
                        drawImageScrolled(gameImages[16], x - 23, y - 23, 3);
                        return;
                    }
                    setClipRect(x - 6, y - 6, 12, 11);
                    drawImageScrolled(gameImages[16], x - 33, y - 6, 3);
                    return;
                }
                break;
            case 6:
                setClipRect(x - 2, y, 4, 11);
                drawImageScrolled(gameImages[16], x - 28, y - 21, 3);
                if (extended)
                {
                    y += 10;
                    if (pose == 0)
                    {
                        setClipRect(x - 6, y - 4, 11, 14);
                        drawImageScrolled(gameImages[16], x - 18, y - 6, 3);
                        return;
                    }
                    setClipRect(x - 3, y - 8, 6, 16);
                    drawImageScrolled(gameImages[16], x - 7, y - 10, 3);
                    return;
                }
                break;
            case 7:
                setClipRect(x - 1, y - 1, 9, 9);
                drawImageScrolled(gameImages[16], x - 24, y - 1, 6);
                if (extended)
                {
                    x += 7;
                    y += 7;
                    if (pose == 0)
                    {
                        setClipRect(x - 3, y - 2, 12, 11);
                        drawImageScrolled(gameImages[16], x - 23, y - 15, 6);
                        return;
                    }
                    setClipRect(x - 6, y - 5, 11, 12);
                    drawImageScrolled(gameImages[16], x - 6, y - 5, 6);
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
                            addShot(3, turret[0], turret[1] + 8, -1000, 0, -1, 0, 0);
                            break;
                        case 1:
                            addShot(3, turret[0] + 2, turret[1] + 3, -600, -600, 4, 0, 0);
                            break;
                        case 3:
                            addShot(3, turret[0] + 10, turret[1], 0, -1000, 2, 0, 0);
                            break;
                        case 5:
                            addShot(3, turret[0] + 19, turret[1] + 3, 600, -600, 6, 0, 0);
                            break;
                        case 6:
                            addShot(3, turret[0] + 20, turret[1] + 8, 1000, 0, 1, 0, 0);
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
                            addShot(3, turret[0], turret[1] + 10, -1000, 0, -1, 0, 0);
                            break;
                        case 1:
                            addShot(3, turret[0] + 2, turret[1] + 16, -600, 600, 4, 0, 0);
                            break;
                        case 3:
                            addShot(3, turret[0] + 10, turret[1] + 18, 0, 1000, 2, 0, 0);
                            break;
                        case 5:
                            addShot(3, turret[0] + 19, turret[1] + 16, 600, 600, 6, 0, 0);
                            break;
                        case 6:
                            addShot(3, turret[0] + 20, turret[1] + 10, 1000, 0, 1, 0, 0);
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

    // Shot types and their sprites
    private final void loadShotSprites() {
        InputStream stream = getInputStream("/shot.bin");
        try {
            // per shot type:
            // [0], [1] - image indices of flight and impact animations
            // [2], [3] - frame counts of flight and impact animations
            // [4] - 1 if gravity applies
            // [6] - damage
            // [7], [8] - anchor offset x, y
            // [11], [12] - flight frame size; [13], [14] - flight image size
            // [15], [16] - impact frame size; [17], [18] - impact image size
            int i, len;
            // A count of -1 at end of stream makes the array size negative. The catch below then
            // ends loading, with nothing filled in.
            len = stream.read();
            shotTypes = new int[len][19];
            shotImages = new Image[shotTypes.length][2];
            for (i = 0; i < shotTypes.length; i++) {
                shotTypes[i][0] = stream.read();
                shotTypes[i][1] = stream.read();
                shotTypes[i][2] = stream.read();
                shotTypes[i][3] = stream.read();
                // These fields are read as signed bytes, so stored values 128-255 become negative.
                shotTypes[i][4] = (byte) stream.read();
                shotTypes[i][5] = (byte) stream.read();
                shotTypes[i][6] = (byte) stream.read();
                shotTypes[i][7] = stream.read();
                shotTypes[i][8] = stream.read();
                shotTypes[i][9] = stream.read();
                shotTypes[i][10] = stream.read();
                // stageImages must already be loaded, because each shot type only indexes
                // into it.
                shotImages[i][0] = stageImages[shotTypes[i][0]];
                shotImages[i][1] = stageImages[shotTypes[i][1]];
                shotTypes[i][13] = shotImages[i][0].getWidth();
                shotTypes[i][14] = shotImages[i][0].getHeight();
                // Frame width is image width divided by frame count. For example a 48 px strip
                // with 4 frames gives 12. A frame count of 0 throws, and the catch leaves the
                // remaining types unset.
                shotTypes[i][11] = shotImages[i][0].getWidth() / shotTypes[i][2];
                shotTypes[i][12] = shotImages[i][0].getHeight();
                shotTypes[i][17] = shotImages[i][1].getWidth();
                shotTypes[i][18] = shotImages[i][1].getHeight();
                shotTypes[i][15] = shotImages[i][1].getWidth() / shotTypes[i][3];
                shotTypes[i][16] = shotImages[i][1].getHeight();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shots

    private final void addShot(int type, int x, int y, int vx, int vy, int dir, int timer, int strength) {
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
        shots.addElement(obj);
    }

    private final void moveShots() {
        // Walks backwards because shots are removed from the vector inside the loop.
        for (int idx = shots.size() - 1; idx >= 0; idx--) {
            int offset = 0;
            int[] obj = (int[]) shots.elementAt(idx);
            int[] cell = shotTypes[obj[0]];
            // obj[5]==1 is the impact phase. obj[4] counts impact frames up to cell[3]-1, and then
            // the shot is removed.
            if (obj[5] == 1) {
                if (obj[4] < cell[3] - 1) {
                    obj[4]++;
                    continue;
                } else {
                    shots.removeElementAt(idx);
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
                    y2a = y1a + w;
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
                shots.removeElementAt(idx);
                continue;
            }
            boolean stop = false;

            // obj[8]==1 shots hit enemies, prisoners, crates and turrets. The
            // loops do not break, so one shot can damage every target it overlaps in the same
            // tick.
            if (obj[8] == 1) {
                for (int j = enemies.size() - 1; j >= 0; j--) {
                    int[] enemy = (int[]) enemies.elementAt(j);
                    if (enemy[7] == 1 || !isOnScreen(enemy[2] - getEnemyFrame(enemy)[0], enemy[3] - getEnemyFrame(enemy)[1],
                            enemy[2] + getEnemyFrame(enemy)[0], enemy[3] + 11) || x1a >= enemy[2] + getEnemyFrame(enemy)[0] || y1a >= enemy[3] + 11 || x2a <= enemy[2] - getEnemyFrame(enemy)[0] || y2a <= enemy[3] - getEnemyFrame(enemy)[1]) {
                        continue;
                    }
                    damageEntity(enemy, cell[6]);
                    addScore(10);
                    stop = true;
                }
                for (int k = prisoners.size() - 1; k >= 0; k--) {
                    int[] prisoner = (int[]) prisoners.elementAt(k);
                    if (prisoner[5] != 0 || x1a >= prisoner[1] + 12 || y1a >= prisoner[2] + 14 || x2a <= prisoner[1] - 12 || y2a <= prisoner[2] - 14) {
                        continue;
                    }
                    freePrisoner(prisoner);
                    stop = true;
                }
                for (int idx1 = crates.size() - 1; idx1 >= 0; idx1--) {
                    int effX1 = ((int[]) crates.elementAt(idx1))[1];
                    int effY1 = ((int[]) crates.elementAt(idx1))[2];
                    int effX2 = effX1 + ((int[]) crates.elementAt(idx1))[3];
                    int effY2 = effY1 + ((int[]) crates.elementAt(idx1))[4];
                    if (x1a >= effX2 || y1a >= effY2 || x2a <= effX1 || y2a <= effY1) {
                        continue;
                    }
                    damageCrate((int[]) crates.elementAt(idx1), cell[6]);
                    stop = true;
                }
                for (int idx1 = turrets.size() - 1; idx1 >= 0; idx1--) {
                    int[] turret = (int[]) turrets.elementAt(idx1);
                    // Enemies use a fixed 21x19 box from their top-left corner. enemy[6] is hit
                    // points, and the enemy is removed with an effect at its centre once they
                    // reach 0 or less.
                    if ((turret[5] == 0 ? turret[0] <= x2a && turret[1] <= y2a && turret[0] + 21 >= x1a &&
                            turret[1] + 19 >= y1a : turret[0] <= x2a && turret[1] <= y2a && turret[0] + 21 >= x1a &&
                            turret[1] + 19 >= y1a)) {
                        int damage = cell[6];
                        turret[6] -= damage;
                        if (turret[6] <= 0) {
                            addEffect(4, turret[0] + 10, turret[1] + 9, 0, 0, 0, 0, -1, 0);
                            turrets.removeElement(turret);
                        }
                        stop = true;
                    }
                }
            } else {
                switch (vehicleMode) {
                    case 0:
                        stop = overlapsPlayer(x1a, y1a, x2a, y2a);
                        if (stop) takeDamage(cell[6]);
                        break;
                    case 1:
                        // A hit ends the shot even when damage is 0 or the player is still
                        // invulnerable. Health is lost only when planeHurtTimer has run out, and that
                        // timer is then set to 10 ticks.
                        stop = planeDeathTimer <= 0 && x1a <= playerX + planeFrames[planeAnim][planeFrame][0] &&
                                x2a >= playerX - planeFrames[planeAnim][planeFrame][0] &&
                                y1a <= playerY + 11 &&
                                y2a >= playerY - planeFrames[planeAnim][planeFrame][1];
                        if (stop) {
                            int damage = cell[6];
                            if (planeHurtTimer <= 0 && damage > 0) {
                                health -= damage;
                                planeHurtTimer = 10;
                                setPlaneAnim(5);
                                if (health <= 0) {
                                    planeDeathTimer = 20;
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
                        stop = tankDeathTimer <= 0 && x1a <= playerX + tankFrames[tankAnim][tankFrame][0] &&
                                x2a >= playerX - tankFrames[tankAnim][tankFrame][0] &&
                                y1a <= playerY + 11 &&
                                y2a >= playerY - tankFrames[tankAnim][tankFrame][1];
                        if (stop) {
                            int damage = cell[6];
                            if (tankHurtTimer <= 0 && damage > 0) {
                                health -= damage;
                                tankHurtTimer = 10;
                                setTankHurt(16);
                                if (health <= 0) {
                                    tankDeathTimer = 20;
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

    // Enemy kinds and their sprites

    private void loadOgreSprites() {
        InputStream stream = getInputStream("/ogre.bin");
        try {

            int i, j, k, l;

            int numOgres = stream.read();
            enemyTypes = new int[numOgres][16];
            enemyFrames = new int[numOgres][6][][];
            int horzcols;
            for (i = 0; i < numOgres; i++) {

                // Sixteen signed bytes per ogre type, read later through getEnemyType.
                for (j = 0; j < 16; j++) {
                    enemyTypes[i][j] = (byte) stream.read();
                }

                for (j = 0; j < 6; j++) {

                    horzcols = stream.read();
                    
                    // Each frame holds 38 ints: 6 header values, then 4 blocks of 8 (6 bytes plus
                    // 2 shorts). Block 3 occupies 30..37.
                    enemyFrames[i][j] = new int[horzcols][38];

                    for (k = 0; k < horzcols; k++) {

                        for (l = 0; l < 6; l++) {
                            enemyFrames[i][j][k][l] = (byte) stream.read();
                        }

                        for (int i2 = 0; i2 < 4; i2++) {
                            for (l = 0; l < 6; l++) {
                                enemyFrames[i][j][k][6 + (i2 << 3) + l] = (byte) stream.read();
                            }
                            enemyFrames[i][j][k][6 + (i2 << 3) + 6] = readShort(stream);
                            enemyFrames[i][j][k][6 + (i2 << 3) + 7] = readShort(stream);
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
    private final int[] getEnemyFrame(int[] obj) {
        int id = obj[0];
        int state = obj[6];
        int frame = obj[4];
        return enemyFrames[id][state][frame];
    }

    private final int[] getEnemyType(int[] obj) {
        int id = obj[0];
        return enemyTypes[id];
    }

    /**
     * Always returns true. advanceEntityFrameLooped returns true only when the animation wraps back to
     * frame 0.
     */
    private final boolean advanceEntityFrame(int[] obj) {
        int id = obj[0];
        int state = obj[6];
        if (obj[4] < enemyFrames[id][state].length - 1) {
            obj[4]++;
        } else {
            obj[4] = 0;
        }

        return true;
    }

    private final boolean advanceEntityFrameLooped(int[] obj) {
        int id = obj[0];
        int state = obj[6];
        if (obj[4] < enemyFrames[id][state].length - 1) {
            obj[4]++;

            return false;
        }

        obj[4] = 0;

        return true;
    }

    private final void moveOnGround(int[] entity) {

        int[] frame = getEnemyFrame(entity);
        int footX = entity[2] + entity[5] * frame[0];

        // footRow is the tile row holding the feet. Tiles are 8 px, so every lookup shifts by 3.
        int footRow = (entity[3] + 11) >> 3;
        // Climbs one tile when the tile in front at foot level is type 1 or 2 and the one above it
        // is free. Otherwise it drops one tile when the ground ahead falls away by a single row.
        if ((tileAt((footX) >> 3, footRow - 1) == 1 || tileAt((footX) >> 3, footRow - 1) == 2) &&
                tileAt((footX) >> 3, footRow - 2) == 0) {

            entity[3] -= 8;
        } else if ((tileAt((footX) >> 3, footRow + 1) == 1 || tileAt((footX) >> 3, footRow + 1) == 2) &&
                tileAt((footX) >> 3, footRow + 0) == 0) {

            entity[3] += 8;
        }
        frame = getEnemyFrame(entity);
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
            // Crates also block. This applies only when the leading x lies strictly
            // inside the box and one of the head, feet or origin heights falls inside it.
            for (int idx = crates.size() - 1; idx >= 0; idx--) {
                int x3 = ((int[]) crates.elementAt(idx))[1];
                int y3a = ((int[]) crates.elementAt(idx))[2];
                int x4 = x3 + ((int[]) crates.elementAt(idx))[3];
                int y4 = y3a + ((int[]) crates.elementAt(idx))[4];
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
            // Moves enemyTypes[type][5] pixels in the facing direction entity[5].
            entity[2] += entity[5] * enemyTypes[entity[0]][5];
        }
    }

    private final boolean canMoveTo(int[] obj) {

        int[] frame = getEnemyFrame(obj);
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
        for (int idx = crates.size() - 1; idx >= 0; idx--) {
            int ex1 = ((int[]) crates.elementAt(idx))[1];
            int ey1 = ((int[]) crates.elementAt(idx))[2];
            int ex2 = ex1 + ((int[]) crates.elementAt(idx))[3];
            int ey2 = ey1 + ((int[]) crates.elementAt(idx))[4];
            if (playerY > ey1 && playerY < ey2) {
                onGround |= (x2 > ex1 && x2 < ex2) || (x3 > ex1 && x3 < ex2) || (x1 > ex1 && x1 < ex2);
                if (onGround) {
                    // Landing on a crate puts the origin 10 px above its top, one pixel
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
        int[] info = getEnemyType(obj);
        int[] frame = getEnemyFrame(obj);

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
                takeDamage(enemyTypes[obj[0]][2]);
            }
        } else {
            // Speeds are whole pixels scaled by 100. A target-side value of 0 means the shot hits
            // the player, not enemies.
            addShot(info[13], obj[2] + obj[5] * frame[2], obj[3] - frame[3], obj[5] * info[11] * 100, info[12] * 100, obj[5], 0, 0);
        }
        // The cooldown restarts whether or not the attack connected.
        obj[9] = info[6];
    }

    // Changes an enemy's state, restarting its animation
    private static void setEntityState(int[] obj, int newState) {

        // The frame is reset only on a real change, so repeating the same state keeps the
        // animation running.
        if (obj[6] != newState) {
            obj[6] = newState;
            obj[4] = 0;
        }
    }

    private void updateEntities() {
        // While stageEndTimer is positive, every entity is frozen for the frame.
        if (stageEndTimer > 0) return;

        // Iterate backwards because entities are removed with removeElementAt(i) inside the loop;
        // the elements not yet visited sit at lower indices and keep their positions.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            int[] e = (int[]) enemies.elementAt(i);
            int[] info = getEnemyType(e);
            int[] frame = getEnemyFrame(e);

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
                                setEntityState(e, 4);
                            } else {
                                e[5] = playerX < ex ? 1 : -1;
                                advanceEntityFrame(e);
                            }
                            break;
                        case 4: // face the player, then walk
                            e[5] = playerX > ex ? 1 : -1;
                            if (advanceEntityFrameLooped(e)) {
                                setEntityState(e, 1);
                                e[12] = 1;
                            }
                            break;
                        case 1: // walk
                            if (!isOnScreen(left, top, right, bottom)) {
                                enemies.removeElementAt(i);
                                break;
                            }
                            e[5] = playerX > ex ? -1 : 1;
                            moveOnGround(e);
                            advanceEntityFrame(e);
                            break;
                        case 3: // hurt
                            if (advanceEntityFrameLooped(e)) setEntityState(e, 0);
                            break;
                        case 5: // dying: remove once the animation ends
                            if (advanceEntityFrameLooped(e)) enemies.removeElementAt(i);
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
                            setEntityState(e, 1);
                            e[5] = playerX > ex ? 1 : -1;
                            break;
                        case 1: // walk → attack if close, else move
                            if (overlapsPlayer(ex - info[8], ey - info[9], ex + info[8], ey + info[9])) {
                                if (e[9] <= 0) {
                                    e[5] = playerX > ex ? 1 : -1;
                                    setEntityState(e, 2);
                                } else {
                                    // Stepping only when at least info[5] away keeps the entity
                                    // from moving past the player.
                                    if (distX >= info[5]) {
                                        e[5] = playerX > ex ? 1 : -1;
                                        moveOnGround(e);
                                    }
                                    advanceEntityFrame(e);
                                }
                            } else {
                                if (distX >= info[5]) {
                                    e[5] = playerX > ex ? 1 : -1;
                                    moveOnGround(e);
                                }
                                advanceEntityFrame(e);
                            }
                            break;
                        case 2: // attack
                            updateAttack(e);
                            if (advanceEntityFrameLooped(e)) {
                                setEntityState(e, 1);
                                // After each attack the cooldown is set to info[6] frames.
                                e[9] = info[6];
                            }
                            break;
                        case 3: // hurt → walk
                            updateAttack(e);
                            if (advanceEntityFrameLooped(e)) setEntityState(e, 1);
                            break;
                        case 5: // dying: remove once the animation ends
                            if (advanceEntityFrameLooped(e)) enemies.removeElementAt(i);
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
                                setEntityState(e, 1);
                            }
                            break;
                        case 1: // run
                            // Type 2 attacks only within 35 px horizontally and only once its
                            // cooldown has run out.
                            if (distX < 35 && e[9] <= 0) {
                                setEntityState(e, 2);
                            } else {
                                if (distX >= info[5]) {
                                    e[5] = playerX > ex ? 1 : -1;
                                    e[2] += e[5] * info[5];
                                }
                                advanceEntityFrame(e);
                            }
                            break;
                        case 2: // attack
                            // The hit is applied only while e[4] equals info[7], not on every
                            // frame of the attack.
                            if (e[4] == info[7]) updateAttack(e);
                            if (advanceEntityFrameLooped(e)) {
                                // Returning to idle means the entity runs again only while it is
                                // on screen.
                                setEntityState(e, 0);
                                e[9] = info[6];
                            }
                            break;
                        case 3: // hurt
                            updateAttack(e);
                            if (distX >= info[5]) {
                                e[5] = playerX > ex ? 1 : -1;
                                e[2] += e[5] * info[5];
                            }
                            if (advanceEntityFrameLooped(e)) setEntityState(e, 1);
                            break;
                        case 5: // dying: remove once the animation ends
                            if (advanceEntityFrameLooped(e)) enemies.removeElementAt(i);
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
                                setEntityState(e, 1);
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
                                // frame[2..3] offset the hitbox centres from the entity position,
                                // x to each side, and frame[4..5] are their half width and height.
                                int hbCenterY = e[3] + frame[3];
                                int hbHalfW = frame[4];
                                int hbHalfH = frame[5];

                                int hb1x = e[2] + frame[2];
                                if (overlapsPlayer(hb1x - hbHalfW, hbCenterY - hbHalfH,
                                        hb1x + hbHalfW, hbCenterY + hbHalfH)) {
                                    // Damage is applied on every frame of the blast window in
                                    // which a hitbox overlaps the player, not once per blast.
                                    takeDamage(enemyTypes[e[0]][2]);
                                }
                                int hb2x = e[2] - frame[2];
                                if (overlapsPlayer(hb2x - hbHalfW, hbCenterY - hbHalfH,
                                        hb2x + hbHalfW, hbCenterY + hbHalfH)) {
                                    takeDamage(enemyTypes[e[0]][2]);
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
                                addShot(bulletType, ex + 62, bulletY, -700, 700, dir, 0, 0);
                                addShot(bulletType, ex - 62, bulletY, 700, 700, dir, 0, 0);
                                e[13] = 14;
                            } else {
                                e[13]--;
                            }

                            advanceEntityFrame(e);
                            break;
                        }
                        case 5: // dying: remove once the animation ends
                            if (advanceEntityFrameLooped(e)) enemies.removeElementAt(i);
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
        int[] info = getEnemyType(entity);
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
                            facing * SCATTER_VX_RIGHT, SCATTER_VY_RIGHT,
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
            setEntityState(entity, 5);
        } else {
            // Type 3 is excluded so its patrol and blast cycle is not interrupted.
            if (info[4] != 3) {
                setEntityState(entity, 3);
            }
        }
    }

    private void resetTimeLeft() {
        timeLeft = 99;
        timeTick = 0;
    }

    /**
     * Draws one frame in layers: background, back scenery, turrets, crates, enemies, player,
     * prisoners, items, effects, shots, scorePopups, front scenery, status bar, pause menu and
     * banner. Each layer covers the ones before it, so moving a loop changes what overlaps what.
     */
    private final void paintScene() {
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (bgTileImage >= 0) {
            // Starts one partial tile before the edge so scrolling leaves no gap: viewX = 50
            // with bgTileWidth = 32 gives x = -18, 14, 46 and so on. bgTileWidth and bgTileHeight must
            // be non-zero whenever bgTileImage is 0 or more, or the remainder throws
            // ArithmeticException.
            for (int y = -this.viewY % bgTileHeight; y < GameCanvas.screenHeight; y += bgTileHeight) {
                for (int x = -this.viewX % bgTileWidth; x < GameCanvas.screenWidth; x += bgTileWidth) {
                    screenGraphics.drawImage(stageImages[bgTileImage], x, y, 0);
                }
            }
        } else {
            if (farLayerImage >= 0) {
                screenGraphics.setColor(103, 186, 254);
                screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                // The count uses integer division and the loop bound is inclusive, so one extra
                // copy covers the remainder: a 64-pixel image on 320 pixels draws six copies.
                for (int i = 0; i <= GameCanvas.screenWidth / stageImages[farLayerImage].getWidth(); ++i) {
                    screenGraphics.drawImage(stageImages[33], i * stageImages[farLayerImage].getWidth(), 100, 0);
                }
            }

            if (nearLayerImage >= 0) {
                for (int i = 0; i <= GameCanvas.screenWidth / stageImages[nearLayerImage].getWidth(); ++i) {
                    screenGraphics.drawImage(stageImages[nearLayerImage], i * stageImages[nearLayerImage].getWidth(), GameCanvas.screenHeight - stageImages[nearLayerImage].getHeight(), 0);
                }
            }
        }

        // Modes 15 and 16 use a fixed 176-pixel-wide layout centred on the screen
        if (currentStageId == 15 || currentStageId == 16) {
            // Shifts everything after this so a 176-pixel layout sits centred, e.g. (320 - 176) >>
            // 1 = 72. Later setClip calls are relative to this shift.
            screenGraphics.translate(GameCanvas.screenWidth - 176 >> 1, 0);
        }

        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Sprites behind the actors
        for (int i = 0; i < backSceneryCount; ++i) {
            int[] sprite = scenery[i];
            if (currentStageId != 15 && currentStageId != 16) {
                if (isOnScreen(sprite[0], sprite[1], sprite[2], sprite[3])) {
                    screenGraphics.drawRegion(stageImages[sprite[5]], 0, 0, stageImages[sprite[5]].getWidth(), stageImages[sprite[5]].getHeight(), sprite[4], sprite[0] - this.viewX, sprite[1] + 32, 0);
                }
            } else if (isOnScreen(sprite[0], sprite[1], sprite[2], sprite[3])) {
                screenGraphics.drawRegion(stageImages[sprite[5]], 0, 0, stageImages[sprite[5]].getWidth(), stageImages[sprite[5]].getHeight(), sprite[4], sprite[0], sprite[1] + 32, 0);
            }
        }

        for (int i = turrets.size() - 1; i >= 0; --i) {
            int[] turret = (int[]) turrets.elementAt(i);
            // The stored entry is rewritten, so 16384 is turned into 1 once and stays 1
            // afterwards.
            if (turret[5] == 16384) {
                turret[5] = 1;
            }

            if (isOnScreen(turret[0], turret[1], turret[0] + 21, turret[1] + 19)) {
                // Each enemy shows one 21 by 19 cell of gameImages[17]. Shifting the image left by 21,
                // 42 or 63 selects the second, third or fourth cell. Types 4 to 6 also OR bit 2
                // into the value passed on, and other types draw nothing.
                setClipRect(turret[0], turret[1], 21, 19);
                switch (turret[2]) {
                case 0:
                    drawImageScrolled(gameImages[17], turret[0] - 21, turret[1], turret[5]);
                    break;
                case 1:
                    drawImageScrolled(gameImages[17], turret[0], turret[1], turret[5]);
                    break;
                case 2:
                    drawImageScrolled(gameImages[17], turret[0] - 63, turret[1], turret[5]);
                    break;
                case 3:
                    drawImageScrolled(gameImages[17], turret[0] - 42, turret[1], turret[5]);
                    break;
                case 4:
                    drawImageScrolled(gameImages[17], turret[0], turret[1], turret[5] | 2);
                    break;
                case 5:
                    drawImageScrolled(gameImages[17], turret[0] - 63, turret[1], turret[5] | 2);
                    break;
                case 6:
                    drawImageScrolled(gameImages[17], turret[0] - 42, turret[1], turret[5] | 2);
                    break;
                default:
                    break;
                }
            }
        }

        // The enemy loop leaves the clip narrowed to the last enemy drawn, so it is reset before
        // effects.
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for (int i = crates.size() - 1; i >= 0; --i) {
            int[] crate = (int[]) crates.elementAt(i);
            int x = crate[1];
            int y = crate[2];
            if (isOnScreen(x, y, x + crate[3], y + crate[4])) {
                drawImageScrolled(stageImages[crate[0]], crate[1], crate[2], 0);
            }
        }

        for (int i = enemies.size() - 1; i >= 0; --i) {
            int[] enemy = (int[]) enemies.elementAt(i);
            int imageIndex = enemy[1];
            int x = enemy[2];
            int y = enemy[3];
            int direction = enemy[5];
            // Each of the four parts takes eight ints from index 6: a flag, the left, up, right
            // and down extents, a vertical draw offset, then the left and right draw offsets. Part
            // 2, for example, reads indices 22 to 29. Direction -1 uses the left-side values.
            int[] frame = getEnemyFrame(enemy);

            for (int part = 0; part < 4; ++part) {
                int clipX = x - (direction == -1 ? frame[6 + part * 8 + 1] : frame[6 + part * 8 + 3]);
                int clipY = y - frame[6 + part * 8 + 2];
                int clipW = frame[6 + part * 8 + 1] + frame[6 + part * 8 + 3];
                int clipH = frame[6 + part * 8 + 2] + frame[6 + part * 8 + 4];
                int drawX = x - (enemy[5] == -1 ? frame[6 + part * 8 + 6] : frame[6 + part * 8 + 7]);
                int drawY = y - frame[6 + part * 8 + 5];
                // A non-zero flag inverts the direction for that part only. Transform is 0 when
                // direction times this sign is -1 and 2 otherwise, so direction 1 with a non-zero
                // flag gives 0.
                int partSign = frame[6 + part * 8] == 0 ? 1 : -1;
                int transform = enemy[5] * partSign == -1 ? 0 : 2;
                if (isOnScreen(clipX, clipY, clipX + clipW, clipY + clipH)) {
                    setClipRect(clipX, clipY, clipW, clipH);
                    drawImageScrolled(stageImages[imageIndex], drawX, drawY, transform);
                }
            }
        }

        switch (vehicleMode) {
        case 0: {
            int[] frame = animFrames[animId][animFrame];
            // invulnerableTime counts down once per paint, so the blink rate follows the paint rate. The
            // player is drawn on even values and skipped on odd ones, which means always drawn
            // once it reaches 0.
            if (invulnerableTime > 0) {
                --invulnerableTime;
            }

            // Blinks while invulnerableTime counts down
            if ((invulnerableTime & 1) != 1) {
                int transform = facing == -1 ? 0 : 2;

                for (int part = 0; part < 2; ++part) {
                    // Player frames use seven ints per part from index 6, with no flag entry, so
                    // part 1 reads indices 13 to 19.
                    int clipX = playerX - (facing == -1 ? frame[6 + part * 7] : frame[6 + part * 7 + 2]);
                    int clipY = playerY - frame[6 + part * 7 + 1];
                    int clipW = frame[6 + part * 7] + frame[6 + part * 7 + 2];
                    int clipH = frame[6 + part * 7 + 1] + frame[6 + part * 7 + 3];
                    int drawX = playerX - (facing == -1 ? frame[6 + part * 7 + 4] : frame[6 + part * 7 + 6]);
                    int drawY = playerY - frame[6 + part * 7 + 5];
                    setClipRect(clipX, clipY, clipW, clipH);
                    drawImageScrolled(heroImage, drawX, drawY, transform);
                }
            }
            break;
        }
        case 1: {
            // An exception while drawing the attack frames is printed and only the player is
            // skipped; the rest of the scene still draws. While planeDeathTimer is above 0 the player is
            // not drawn. These frames use the same offsets for either facing.
            try {
                if (planeDeathTimer > 0) {
                    break;
                }

                byte[] frame = planeFrames[planeAnim][planeFrame];
                for (int part = 0; part < 4; ++part) {
                    int clipX = playerX - frame[6 + part * 7];
                    int clipY = playerY - frame[6 + part * 7 + 1];
                    int clipW = frame[6 + part * 7] + frame[6 + part * 7 + 2];
                    int clipH = frame[6 + part * 7 + 1] + frame[6 + part * 7 + 3];
                    int drawX = playerX - frame[6 + part * 7 + 4];
                    int drawY = playerY - frame[6 + part * 7 + 5];
                    setClipRect(clipX, clipY, clipW, clipH);
                    drawImageScrolled(planeImage, drawX, drawY, 0);
                }
                addAttack(playerX - frame[2], playerY - frame[3], planeAim, planeFiring, planeFirePhase);
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        case 2: {
            // Hidden while tankDeathTimer is above 0.
            if (tankDeathTimer <= 0) {
                byte[] frame = tankFrames[tankAnim][tankFrame];
                for (int part = 0; part < 4; ++part) {
                    int clipX = playerX - frame[6 + part * 7];
                    int clipY = playerY - frame[6 + part * 7 + 1];
                    int clipW = frame[6 + part * 7] + frame[6 + part * 7 + 2];
                    int clipH = frame[6 + part * 7 + 1] + frame[6 + part * 7 + 3];
                    int drawX = playerX - frame[6 + part * 7 + 4];
                    int drawY = playerY - frame[6 + part * 7 + 5];
                    setClipRect(clipX, clipY, clipW, clipH);
                    drawImageScrolled(tankImage, drawX, drawY, 0);
                }
                addAttack(playerX - frame[2], playerY - frame[3], tankAim, tankFiring, tankFirePhase);
            }
            break;
        }
        default:
            break;
        }

        for (int i = prisoners.size() - 1; i >= 0; --i) {
            int[] prisoner = (int[]) prisoners.elementAt(i);
            // A prisoner is hidden only when prisoner[5] is 2 and bit 2 of prisoner[8] is also set.
            // Other prisoner[6] values draw nothing.
            if (prisoner[5] != 2 || (prisoner[8] & 2) != 2) {
                setClipRect(prisoner[1] - 12, prisoner[2] - 14, 25, 28);
                switch (prisoner[6]) {
                case -1:
                    drawImageScrolled(stageImages[prisoner[0]], prisoner[1] - 12 - prisoner[7] * 25, prisoner[2] - 14, 0);
                    break;
                case 1:
                    // Facing 1 counts 25-pixel cells from the right end of a 75-pixel strip, so
                    // prisoner[7] = 0 puts the strip's right end inside the clip.
                    drawImageScrolled(stageImages[prisoner[0]], prisoner[1] + 12 + prisoner[7] * 25 - 75, prisoner[2] - 14, 2);
                    break;
                default:
                    break;
                }
            }
        }

        for (int i = items.size() - 1; i >= 0; --i) {
            int[] item = (int[]) items.elementAt(i);
            setClipRect(item[0] - 9, item[1] - 16, 18, item[1]);
            // item[2] selects an 18-pixel-wide cell of gameImages[15].
            drawImageScrolled(gameImages[15], item[0] - item[2] * 18 - 9, item[1] - 16, 0);
        }

        for (int i = effects.size() - 1; i >= 0; --i) {
            int[] effect = (int[]) effects.elementAt(i);
            // effect[16] is the facing. With -1, indices 3 and 5 are the left and right extents;
            // otherwise they swap. The source cell is effect[11], each effect[9] pixels wide.
            int left = effect[1] - (effect[16] == -1 ? effect[3] : effect[5]);
            int top = effect[2] - effect[4];
            int right = effect[1] + (effect[16] == -1 ? effect[5] : effect[3]);
            int bottom = effect[2] + effect[6];
            int drawX = effect[16] == -1 ? left - effect[11] * effect[9] : right + effect[11] * effect[9] - effect[7];
            if (isOnScreen(left, top, right, bottom)) {
                setClipRect(left, top, effect[9], effect[8]);
                // This draws straight to screenGraphics, so the camera shift and the 32-pixel
                // vertical offset are applied here by hand.
                screenGraphics.drawImage(effectTypeImages[effect[0]], drawX - this.viewX, top + 32, effect[16] == -1 ? 0 : 8192);
            }
        }

        for (int i = shots.size() - 1; i >= 0; --i) {
            int[] shot = (int[]) shots.elementAt(i);
            int[] cell = shotTypes[shot[0]];
            int frameSet = shot[5];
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
            switch (shot[3]) {
            case -1:
            case 4:
            case 5:
            case 6:
            case 7: {
                int clipX = shot[1] - offsetX;
                int clipY = shot[2] - offsetY;
                setClipRect(clipX, clipY, frameW, frameH);
                drawImageScrolled(shotImages[shot[0]][frameSet], clipX - shot[4] * frameW, clipY, 0);
                break;
            }
            case 1: {
                int clipX = shot[1] + offsetX - frameW;
                int clipY = shot[2] - offsetY;
                setClipRect(clipX, clipY, frameW, frameH);
                drawImageScrolled(shotImages[shot[0]][frameSet], clipX + shot[4] * frameW + frameW - lastW, clipY, 2);
                break;
            }
            case 2: {
                int clipX = shot[1] + offsetY - frameH;
                int clipY = shot[2] - offsetX;
                setClipRect(clipX, clipY, frameH, frameW);
                drawImageScrolled(shotImages[shot[0]][frameSet], clipX, clipY - shot[4] * frameW, 4);
                break;
            }
            case 3: {
                int clipX = shot[1] - offsetY;
                int clipY = shot[2] + offsetX - frameH;
                setClipRect(clipX, clipY, frameH, frameW);
                drawImageScrolled(shotImages[shot[0]][frameSet], clipX, clipY + shot[4] * frameW + frameW - lastW, 7);
                break;
            }
            default:
                break;
            }
        }

        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for (int i = scorePopups.size() - 1; i >= 0; --i) {
            int[] popup = (int[]) scorePopups.elementAt(i);
            // Popups go through toScreenX for x but add the 32-pixel offset to y directly.
            drawNumber(popup[2], toScreenX(popup[0]), popup[1] + 32, 2, 0);
        }

        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Sprites in front of the actors
        for (int i = backSceneryCount; i < scenery.length; ++i) {
            int[] sprite = scenery[i];
            if (isOnScreen(sprite[0], sprite[1], sprite[2], sprite[3])) {
                screenGraphics.drawRegion(stageImages[sprite[5]], 0, 0, stageImages[sprite[5]].getWidth(), stageImages[sprite[5]].getHeight(), sprite[4], sprite[0] - this.viewX, sprite[1] + 32, 0);
            }
        }

        // Status bar
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        screenGraphics.drawImage(gameImages[11], 9, 14, 0);
        screenGraphics.drawImage(gameImages[12], 9, 23, 0);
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
        screenGraphics.drawImage(gameImages[13], 111, 9, 0);
        if (gunType == 0) {
            screenGraphics.drawImage(gameImages[14], 125, 18, Graphics.HCENTER | Graphics.TOP);
        } else {
            drawNumber(gunAmmo, 125, 18, 2, 0);
        }

        drawNumber(grenadeCount, 153, 18, 2, 0);
        drawNumber(lives, 26, 28, 0, 0);
        drawNumber(playerScore, 60, 5, 1, 1);
        // Blinks once ten or less remain
        if (timeLeft <= 10 && (tickCount & 2) != 0 || timeLeft > 10) {
            drawNumber(timeLeft, 75, 6, 0, 2);
        }

        // Pause menu
        if (pauseMenuOpen) {
            screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int left = GameCanvas.screenWidth >> 2;
            int right = GameCanvas.screenWidth - left;
            // The box runs from y 60 to three font heights below it. This matches the rows drawn
            // with anchor 17 (top, horizontal centre) at 60 plus one font height per item.
            int bottom = smallFont.getHeight() * pauseMenuItems.length + 60;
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

            for (int item = 0; item < pauseMenuItems.length; ++item) {
                // pauseMenuIndex must be 0 to 2 for any row to be highlighted.
                if (pauseMenuIndex == item) {
                    screenGraphics.setColor(16154399);
                    screenGraphics.drawString(pauseMenuItems[item], GameCanvas.screenWidth >> 1, 60 + smallFont.getHeight() * item, Graphics.HCENTER | Graphics.TOP);
                } else {
                    // setColor uses only the low 24 bits, so -1 gives white.
                    screenGraphics.setColor(-1);
                    screenGraphics.drawString(pauseMenuItems[item], GameCanvas.screenWidth >> 1, 60 + smallFont.getHeight() * item, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        if (currentStageId == 15 || currentStageId == 16) {
            // Undoes the shift from the top of the method. Both checks must stay identical, or the
            // offset carries into the banner and into the next frame, since Graphics translations
            // add up.
            screenGraphics.translate(-(GameCanvas.screenWidth - 176 >> 1), 0);
        }

        if (fadeActive) {
            screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // The banner is 100 pixels wide and centred. On a 320-pixel screen bannerX is (320 - 100)
        // >> 1 = 110, because the shift binds looser than the subtraction.
        int bannerX = GameCanvas.screenWidth - 100 >> 1;
        if (bannerTimer > 0) {
            screenGraphics.setClip(bannerX, 30, 100, 24);
            screenGraphics.drawImage(gameImages[10], bannerX, 30, 0);
        } else if (stageEndTimer > 0) {
            screenGraphics.setClip(bannerX, 30, 44, 24);
            screenGraphics.drawImage(gameImages[10], bannerX, 30, 0);
            screenGraphics.setClip(bannerX + 91, 30, 9, 24);
            screenGraphics.drawImage(gameImages[10], bannerX, 30, 0);
            screenGraphics.setClip(bannerX + 44, 30, 47, 24);
            // While only stageEndTimer runs, image columns 0-43 and 91-99 stay in place. The 47-pixel
            // gap between them shows columns 101-147 of gameImages[10], so that image must be at least
            // 148 pixels wide.
            screenGraphics.drawImage(gameImages[10], bannerX + 44 - 101, 30, 0);
        }
    }

    /**
     * Stages 1 to 3 reset the player and boss state and load level 1, 5 or 11. Any other value
     * returns false and changes nothing. lives, grenadeCount and playerScore are not reset here, so they
     * carry over.
     */
    private final boolean startStage(int stage) {
        switch (stage) {
        case 1:
        case 2:
        case 3:
            missionNumber = stage;
            // Starts the banner, which is shown while bannerTimer is above 0.
            bannerTimer = 10;
            stageEndTimer = 0;
            resetTimeLeft();
            health = 10;
            gameOver = false;
            heroState = 0;
            animId = 0;
            animFrame = 0;
            gunType = 0;
            gunAmmo = 0;
            fireDelay = 0;
            throwCooldown = 0;
            playerX = 0;
            playerY = 0;
            verticalSpeed = 0;
            facing = 1;
            invulnerableTime = 0;
            heroState = 0;
            animId = 0;
            animFrame = 0;
            bodyHalfWidth = 0;
            bodyHeight = 0;
            tankFlags = 0;
            tankAnim = 0;
            tankFrame = 0;
            tankFallSpeed = 0;
            tankWalkSpeed = 0;
            tankHurtTimer = 0;
            tankDeathTimer = 0;
            tankAim = 0;
            tankFiring = false;
            tankFirePhase = 0;
            tankBurstTicks = 0;
            planeAim = 0;
            planeFiring = false;
            planeFirePhase = 0;
            planeBurstTicks = 0;
            planeAnim = 0;
            planeFrame = 0;
            planeHurtTimer = 0;
            planeDeathTimer = 0;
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

    /**
     * Returns false until the current mission's end condition holds. Once it does, this blocks the
     * caller and plays the whole ending, with each frame drawn synchronously through repaintNow.
     */
    private final boolean checkStageEnd() {
        switch (missionNumber) {
        case 1:
            if (!(currentStageId == 15 && crates.size() == 0)) {
                return false;
            }
            break;
        case 2:
            if (!(currentStageId == 10 && crates.size() == 0 && enemies.size() == 0)) {
                return false;
            }
            break;
        case 3:
            if (!(currentStageId == 16 && enemies.size() == 0)) {
                return false;
            }
            break;
        default:
            return false;
        }
        stageEndTimer = 1;
        enemies.removeAllElements();
        shots.removeAllElements();
        // The world keeps running until landed reports true, so the ending animation always
        // starts from the ground.
        while (!landed()) {
            settleCrates();
            updateEntities();
            updateGame();
            updatePrisoners();
            dropItems();
            moveShots();
            updateScorePopups();
            updateEffects();
            repaintNow();
        }
        setAnimation(43);
        // stageEndTimer was set to 1 above, so this loop draws 29 frames of animation 43.
        while (stageEndTimer < 30) {
            stageEndTimer++;
            advanceFrame();
            settleCrates();
            updatePrisoners();
            dropItems();
            updateScorePopups();
            updateEffects();
            repaintNow();
        }
        // The fade back in runs only when another stage follows. Mission 3 saves the score and
        // requests exit instead.
        fadeTransition(0, 1);
        stageEndTimer = 0;
        switch (missionNumber) {
        case 1:
            startStage(2);
            saveMission(2);
            fadeTransition(0, -1);
            break;
        case 2:
            startStage(3);
            saveMission(3);
            fadeTransition(0, -1);
            break;
        case 3:
            saveScores(playerScore);
            returnToMenu = true;
            break;
        }
        return true;
    }

    /**
     * Each stage load clears every entity list first, so nothing from the previous stage survives.
     * Any exception ends the load early, leaving only what was read before it.
     */
    private final void loadStage(int stageId) {
        currentStageId = stageId;
        resetTimeLeft();
        InputStream stream = getInputStream("/plat.bin");
        try {
            byte bgTile;
            resetTimeLeft();
            mapData = null;
            scenery = null;
            scorePopups.removeAllElements();
            crates.removeAllElements();
            effects.removeAllElements();
            items.removeAllElements();
            enemies.removeAllElements();
            shots.removeAllElements();
            prisoners.removeAllElements();
            turrets.removeAllElements();
            // The file opens with a table of 16-bit little-endian offsets, two bytes per stage.
            // For stage 3, six bytes are skipped, bytes 6 and 7 are read, and that many bytes are
            // then skipped from just after them.
            skipBytes(stream, stageId << 1);
            skipBytes(stream, stream.read() + (stream.read() << 8));
            boolean[] seen = new boolean[stageImages.length];
            for (int j = stream.read() - 1; j >= 0; j--) {
                seen[stream.read()] = true;
            }
            mapColumns = stream.read();
            mapRows = stream.read();
            // Bytes read and discarded here still have to be read to keep the stream aligned with
            // the record layout.
            stream.read();
            nextStageId = stream.read();
            stream.read();
            stream.read();
            // These are cast to signed bytes, so values 128 to 255 become negative and fall into
            // the else branches, which disable that layer with -1.
            bgTile = (byte) stream.read();
            byte nearLayer = (byte) stream.read();
            byte farLayer = (byte) stream.read();
            readShort(stream);
            readShort(stream);
            byte nearSpeed = (byte) stream.read();
            byte farSpeed = (byte) stream.read();
            if (bgTile >= 0 && bgTile < stageImages.length) {
                this.bgTileImage = bgTile;
                this.bgTileWidth = stageImages[bgTile].getWidth();
                this.bgTileHeight = stageImages[bgTile].getHeight();
            } else {
                this.bgTileImage = -1;
            }
            if (nearLayer >= 0 && nearLayer < stageImages.length) {
                this.nearLayerImage = nearLayer;
                this.nearLayerWidth = stageImages[nearLayer].getWidth();
                this.nearLayerOffset = 0;
                this.nearLayerSpeed = nearSpeed;
            } else {
                this.nearLayerImage = -1;
            }
            if (farLayer >= 0 && farLayer < stageImages.length) {
                this.farLayerImage = farLayer;
                this.farLayerWidth = stageImages[farLayer].getWidth();
                this.farLayerOffset = 0;
                this.farLayerSpeed = farSpeed;
            } else {
                this.farLayerImage = -1;
            }
            // Two map cells are packed per byte. A 40 by 30 map needs 600 bytes, and an odd cell
            // count rounds down.
            mapData = new byte[mapRows * mapColumns >> 1];
            stream.read(this.mapData);
            this.backSceneryCount = readShort(stream);
            final int spriteCount = readShort(stream);
            // Each sprite row holds left, top, right, bottom, transform and image index, in that
            // order.
            this.scenery = new int[spriteCount][6];
            for (int j = 0; j < spriteCount; j++) {
                // Positions are signed bytes in 8-pixel units, so a byte of 0xFE gives -16.
                this.scenery[j][0] = (byte) stream.read() << 3;
                this.scenery[j][1] = (byte) stream.read() << 3;
                int transform;
                // File codes are remapped to drawRegion transform values. Any unknown code means
                // no transform.
                switch (stream.read()) {
                case 2: {
                    transform = 1;
                    break;
                }
                case 1: {
                    transform = 2;
                    break;
                }
                case 3: {
                    transform = 5;
                    break;
                }
                case 4: {
                    transform = 3;
                    break;
                }
                case 5: {
                    transform = 6;
                    break;
                }
                default: {
                    transform = 0;
                    break;
                }
                }
                this.scenery[j][4] = transform;
                this.scenery[j][5] = stream.read();
                // Quarter turns (drawRegion's 5 and 6) swap width and height.
                if (this.scenery[j][4] == 5 || this.scenery[j][4] == 6) {
                    this.scenery[j][2] = this.scenery[j][0] + stageImages[this.scenery[j][5]].getHeight();
                    this.scenery[j][3] = this.scenery[j][1] + stageImages[this.scenery[j][5]].getWidth();
                } else {
                    this.scenery[j][2] = this.scenery[j][0] + stageImages[this.scenery[j][5]].getWidth();
                    this.scenery[j][3] = this.scenery[j][1] + stageImages[this.scenery[j][5]].getHeight();
                }
            }

            // This is a count byte followed by one triple per effect: image index, then signed x
            // and y in 8-pixel units.
            for (int j = stream.read() - 1; j >= 0; j--) {
                this.addEffect(stream.read(), (byte) stream.read() << 3, (byte) stream.read() << 3, 0, 0, 0, 0, -1, 1);
            }

            int rows = stream.read();
            for (int j = 0; j < rows; j++) {
                int[] entry = new int[9];
                entry[0] = stream.read();
                entry[1] = (byte) stream.read() << 3;
                entry[2] = (byte) stream.read() << 3;
                entry[8] = stream.read();
                entry[6] = (byte) stream.read();
                entry[7] = stream.read();
                entry[5] = (byte) stream.read();
                // The width and height come from the image itself, so entry[0] must be a valid
                // index into stageImages.
                entry[3] = stageImages[entry[0]].getWidth();
                entry[4] = stageImages[entry[0]].getHeight();
                crates.addElement(entry);
            }

            for (int j = stream.read() - 1; j >= 0; j--) {
                int[] entry = new int[10];
                entry[0] = stream.read();
                entry[1] = (byte) stream.read() << 3;
                entry[2] = (byte) stream.read() << 3;
                entry[3] = stream.read();
                entry[4] = stream.read();
                entry[5] = 0;
                entry[6] = -1;
                entry[7] = 0;
                entry[8] = 0;
                entry[9] = 0;
                prisoners.addElement(entry);
            }

            int enemyCount = stream.read();
            for (int j = 0; j < enemyCount; j++) {
                int[] entry = new int[7];
                // Enemy coordinates are unsigned bytes times 8, so they range from 0 to 2040.
                entry[0] = stream.read() << 3;
                entry[1] = stream.read() << 3;
                entry[2] = 0;
                entry[3] = 0;
                entry[4] = 0;
                // A nonzero flag byte is stored as 16384, and zero is stored as 0.
                entry[5] = stream.read() != 0 ? 16384 : 0;
                entry[6] = 3;
                turrets.addElement(entry);
            }

            for (int j = stream.read() - 1; j >= 0; j--) {
                int kind = stream.read();
                int posX = readShort(stream);
                int posY = readShort(stream);
                int[] entry = new int[15];
                entry[0] = kind;
                // enemyTypes must already have a row for every kind in the file, or the lookup
                // throws and the rest of the stage is not loaded.
                entry[1] = enemyTypes[entry[0]][0];
                entry[2] = posX;
                entry[3] = posY;
                entry[4] = 0;
                entry[5] = 1;
                entry[6] = 0;
                entry[7] = 0;
                entry[8] = enemyTypes[entry[0]][1];
                entry[9] = 0;
                entry[12] = 0;
                entry[13] = 0;
                entry[14] = 0;
                this.enemies.addElement(entry);
            }
            viewX = 0;
            stream.close();
            // Difficulty is fixed by stage id: stages 4 and 17 get 2, stages 5 and 6 get 1, and
            // every other stage gets 0.
            switch (currentStageId) {
            case 4:
            case 17:
                this.vehicleMode = 2;
                break;
            case 5:
            case 6:
                this.vehicleMode = 1;
                break;
            default:
                this.vehicleMode = 0;
                break;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
    }

    /**
     * Expects number >= 0, because each character indexes the 0 to 9 strip. Align 0 is left, 1
     * ends at x, and 2 centres on x. The clip is left set on return.
     */
    private static void drawNumber(final int number, final int x, int y, final int align, int style) {
        int digitWidth, digitHeight, imageIndex;
        switch (style) {
        case 0: {
            digitWidth = 5;
            digitHeight = 6;
            imageIndex = 6;
            break;
        }
        case 1: {
            digitWidth = 8;
            digitHeight = 8;
            imageIndex = 7;
            break;
        }
        case 2: {
            digitWidth = 13;
            digitHeight = 17;
            imageIndex = 8;
            break;
        }
        default: {
            return;
        }
        }
        final String value = String.valueOf(number);
        final int length = value.length();
        int startX = 0;
        switch (align) {
        case 0: {
            startX = x;
            break;
        }
        case 1: {
            startX = x - length * digitWidth;
            break;
        }
        case 2: {
            // The shift binds after the subtraction. For 123 in style 1 centred on x=100, the
            // result is (200 - 24) >> 1 = 88.
            startX = (x << 1) - length * digitWidth >> 1;
            break;
        }
        }
        for (int i = 0; i < length; ++i) {
            final int digitX = startX + i * digitWidth;
            screenGraphics.setClip(digitX, y, digitWidth, digitHeight);
            // the digit strip holds 0-9 side by side; shift it so the wanted digit lands in the clip
            screenGraphics.drawImage(gameImages[imageIndex], digitX - (value.charAt(i) - '0') * digitWidth, y, 0);
        }
    }

    private void fadeTransition(final int mode, final int step) {
        fadeRow = new short[screenWidth];
        fadeActive = true;
        // A positive step climbs levels 0 to 15 and a negative step descends 15 to 0. Either way
        // there are 16 synchronous repaints.
        int i = (step > 0) ? 0 : 15;
        while (i <= 15 && i >= 0) {
            // The level goes into the top four bits of each short, so level 3 becomes 0x3000.
            final short level = (short) (i << 12);
            for (int j = 0; j < screenWidth; ++j) {
                fadeRow[j] = level;
            }
            repaintNow();
            i += step;
        }
        fadeActive = false;
        fadeRow = null;
        System.gc();
    }

    private final void loadImages() {
        InputStream faceStream = getInputStream("/face.bin");
        final InputStream heroStream = getInputStream("/hero.bin");
        try {
            final byte[] bytes = new byte[readShort(heroStream)];
            heroStream.read(bytes, 6, bytes.length - 6);
            System.arraycopy("GIF89a".getBytes(), 0, bytes, 0, 6);
            this.heroImage = Image.createImage("/hero_face.png");
            this.animFrames = new int[heroStream.read()][][];
            for (int i = 0; i < this.animFrames.length; i++) {
                final int frameCount = heroStream.read();
                // Each frame row holds 20 ints: 6 signed bytes, then two groups of 7 in which the
                // first 4 are signed and the last 3 unsigned.
                this.animFrames[i] = new int[frameCount][20];
                for (int i1 = 0; i1 < frameCount; i1++) {
                    for (int i2 = 0; i2 < 6; i2++) {
                        this.animFrames[i][i1][i2] = (byte) heroStream.read();
                    }
                    for (int i2 = 0; i2 < 2; i2++) {
                        for (int i3 = 0; i3 < 7; i3++) {
                            this.animFrames[i][i1][6 + i2 * 7 + i3] = ((i3 < 4) ? ((byte) heroStream.read())
                                    : heroStream.read());
                        }
                    }
                }
            }
            heroStream.close();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        final InputStream planeStream = getInputStream("/plan.bin");
        try {
            final byte[] bytes2 = new byte[readShort(planeStream)];
            planeStream.read(bytes2, 6, bytes2.length - 6);
            System.arraycopy("GIF89a".getBytes(), 0, bytes2, 0, 6);
            this.planeImage = Image.createImage("/plan_face.png");
            this.planeFrames = new byte[planeStream.read()][][];
            for (int j = 0; j < this.planeFrames.length; ++j) {
                // Rows are fixed at 34 bytes and read straight from the stream.
                this.planeFrames[j] = new byte[planeStream.read()][34];
                for (int j2 = 0; j2 < this.planeFrames[j].length; ++j2) {
                    planeStream.read(this.planeFrames[j][j2]);
                }
            }
            planeStream.close();
        } catch (final Exception ex2) {
            ex2.printStackTrace();
        }

        final InputStream tankStream = getInputStream("/tank.bin");
        try {
            final byte[] bytes3 = new byte[readShort(tankStream)];
            tankStream.read(bytes3, 6, bytes3.length - 6);
            System.arraycopy("GIF89a".getBytes(), 0, bytes3, 0, 6);
            this.tankImage = Image.createImage("/tank_face.png");
            this.tankFrames = new byte[tankStream.read()][][];
            for (int k = 0; k < this.tankFrames.length; ++k) {
                this.tankFrames[k] = new byte[tankStream.read()][34];
                for (int row = 0; row < this.tankFrames[k].length; ++row) {
                    tankStream.read(this.tankFrames[k][row]);
                }
            }
            tankStream.close();
        } catch (final Exception ex3) {
            ex3.printStackTrace();
        }

        try {
            // face.bin starts with a 16-bit little-endian image count, followed by two bytes per
            // image that are skipped.
            stageImages = new Image[faceStream.read() + (faceStream.read() << 8)];
            skipBytes(faceStream, stageImages.length << 1);
            faceStream.close();
            for (int index = 0; index < stageImages.length; ++index) {
                stageImages[index] = Image.createImage("/0" + index + ".png");
            }
            // Slots 39, 53 and 54 share image 33, so at least 55 images are required. A short
            // array throws here and the init calls below, including setState(1), are skipped.
            stageImages[39] = stageImages[33];
            stageImages[53] = stageImages[33];
            stageImages[54] = stageImages[33];
            loadShotSprites();
            loadOgreSprites();
            loadEffectTypes();
            setState(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new score is merged into the stored top 8 and sorted in descending order. The lowest of
     * the 9 is dropped.
     */
    private final void saveScores(final int newScore) {
        final int[] stored = loadScores();
        final int[] scores = new int[9];
        System.arraycopy(stored, 0, scores, 0, 8);
        scores[8] = newScore;
        for (int i = 0; i < 8; ++i) {
            for (int j = i + 1; j < 9; ++j) {
                if (scores[i] < scores[j]) {
                    final int swap = scores[i];
                    scores[i] = scores[j];
                    scores[j] = swap;
                }
            }
        }
        try {
            final RecordStore store = RecordStore.openRecordStore("highmark", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int k = 0; k < 8; ++k) {
                dataOutputStream.writeInt(scores[k]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Record 1 is the only record. It is created on the first save and overwritten after
            // that.
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            } else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            store.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns eight zeros when no record exists or reading fails. The record is expected to hold 8
     * ints, which is 32 bytes.
     */
    private static int[] loadScores() {
        final int[] scores = new int[8];
        try {
            final RecordStore store = RecordStore.openRecordStore("highmark", true);
            if (store.getNumRecords() > 0) {
                final byte[] record = store.getRecord(1);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                for (int i = 0; i < 8; ++i) {
                    scores[i] = dataInputStream.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scores;
    }

    private final void saveMission(final int mission) {
        // The stored mission only ever rises. An equal value is simply written again.
        if (loadMission() > mission) {
            return;
        }
        try {
            final RecordStore store = RecordStore.openRecordStore("mission_mark", true);
            final byte[] data = new byte[1];
            data[0] = (byte) mission;
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static int loadMission() {
        byte mission = 1;
        try {
            final RecordStore store = RecordStore.openRecordStore("mission_mark", true);
            if (store.getNumRecords() > 0) {
                final byte[] record = store.getRecord(1);
                if (record.length == 1) {
                    mission = record[0];
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Values of 1 or less, missing records and records of any other length all give mission 1.
        if (mission > 1) {
            return mission;
        }
        return 1;
    }

    private final int toScreenX(final int x) {
        // Stages 15 and 16 do not scroll horizontally.
        if (currentStageId == 15 || currentStageId == 16) {
            return x;
        }
        return x - viewX;
    }

    private final boolean isOnScreen(final int left, final int top, final int right, final int bottom) {
        // The top test is against a fixed -100, not the camera, so objects far above the view
        // still count as visible.
        return right > viewX && left < viewX + screenWidth && bottom > -100 && top < viewY + screenHeight;
    }

    private final void setClipRect(final int x, final int y, final int width, final int height) {
        // World y is drawn 32 pixels lower on screen. drawImageScrolled uses the same offset.
        screenGraphics.setClip(toScreenX(x), y + 32, width, height);
    }

    private final void drawImageScrolled(final Image image, final int x, final int y,
            final int transform) {
        screenGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, toScreenX(x), y + 32, 0);
    }

    private static void fillShortArray(final int from, final int to, final short value) {
        final short[] row = new short[to - from + 1];
        for (int i = to - from; i >= 0; i--) {
            row[i] = value;
        }
    }

    private final void updateScorePopups() {
        // The loop runs backwards so that removing an element does not skip the next one. [1]
        // moves up each tick, [3] counts age, and the popup goes once [3] exceeds [4].
        for (int i = this.scorePopups.size() - 1; i >= 0; i--) {
            final int[] popup = (int[]) this.scorePopups.elementAt(i);
            popup[1]--;
            popup[3]++;
            if (popup[3] > popup[4]) {
                this.scorePopups.removeElementAt(i);
            }
        }
    }

    private void repaintNow() {
        // serviceRepaints blocks until paint has finished, so the loops that call this draw every
        // frame before moving on.
        repaint();
        serviceRepaints();
    }

    public final void reset() {
    }

    public static void requestQuit() {
        quitRequested = true;
    }

    protected final void hideNotify() {
    }

    /**
     * Fixed-step main loop. It keeps going while running is set and no exit was requested, and it
     * returns quitRequested. Between ticks the loop spins without sleeping; only state 98 sleeps,
     * and it does so inside its own tick.
     */
    public final boolean runGameLoop() {
        long lastSecond = 0L;
        long lastTick = 0L;
        running = true;
        while (running && !quitRequested) {
            if (quitRequested) {
                return true;
            }
            long currentTimeMillis;
            // The assignment inside the test reads the clock once per pass. A tick runs only after
            // tickMillis (100 ms) has passed since the last one, giving about 10 ticks per second.
            // lastTick takes the current time rather than lastTick + tickMillis, so a late tick
            // never triggers catch-up ticks. For example, a tick at 1000 and the next pass at 1130
            // give one tick, and the next one is due at 1230.
            if ((currentTimeMillis = System.currentTimeMillis()) >= tickMillis + lastTick) {
                lastTick = currentTimeMillis;
                // tickCount wraps from 9999 to 0. Since 9999 is odd and 0 is even, the tickCount &
                // 1 fire parity still alternates across the wrap. tickCount >> 1 & 3 cycles 0 to
                // 3, changing every two ticks.
                tickCount = tickCount < 9999 ? tickCount + 1 : 0;
                // While inputLocked is set, ticks are still counted but no state logic or painting runs.
                if (!inputLocked) {
                    switch (state) {
                        case -1:
                            // opening animation
                            switch (introPhase) {
                                case 0:
                                    openingTicks++;
                                    // The view grows by 1 px in each dimension per tick from
                                    // 320×240 until either dimension reaches the opening image
                                    // size. It then swaps to the title and fade images and moves
                                    // to phase 4.
                                    if (openingBottom - openingImages[0].getHeight() < 0 && openingRight - openingImages[0].getWidth() < 0) {
                                        openingY++;
                                        openingRight++;
                                        openingBottom++;
                                    } else {
                                        // Each image set is released before the next one is
                                        // loaded, so only one set is held at a time.
                                        releaseImages(openingImages);
                                        flashCenterImages = new Image[4];
                                        for (int i = 0; i < flashCenterImages.length; i++) {
                                            flashCenterImages[i] = loadImage(new StringBuffer().append("/cg_").append(i + 19)
                                                    .append(".png").toString());
                                        }
                                        loadFlashSideImages();
                                        introPhase = 4;
                                        introStep = 0;
                                    }
                                    if (flickerTick < 10) {
                                        flickerTick++;
                                    } else {
                                        flickerTick = 0;
                                    }
                                    if (openingTicks == 15) {
                                        releaseImages(openingImages);
                                        loadStripImages();
                                        introPhase = 1;
                                    }
                                    if (openingTicks == 30) {
                                        releaseImages(openingImages);
                                        loadStripImages();
                                        introPhase = 2;
                                    }
                                    if (openingTicks == 45) {
                                        releaseImages(openingImages);
                                        loadCharacterImages();
                                        introPhase = 3;
                                        introStep = 0;
                                    }
                                    break;
                                case 1:
                                    if (introStep == 0) {
                                        // The panel slides right 5 px per tick from -50 to 0 and
                                        // up 10 px per tick to lowerBarTop. It then jumps 20 px
                                        // left and 15 px down, and two ticks later returns to
                                        // phase 0.
                                        if (slideX < 0) {
                                            slideX += 5;
                                        }
                                        if (slideBottom > lowerBarTop) {
                                            slideBottom -= 10;
                                            break;
                                        }
                                        introStep = 1;
                                        slideX -= 20;
                                        slideBottom += 15;
                                        break;
                                    }
                                    introStep++;
                                    if (introStep == 3) {
                                        releaseImages(stripImages);
                                        loadOpeningImages();
                                        introPhase = 0;
                                    }
                                    break;
                                case 2:
                                    introStep++;
                                    if (introStep == 20) {
                                        releaseImages(stripImages);
                                        loadOpeningImages();
                                        introPhase = 0;
                                    }
                                    break;
                                case 3:
                                    introStep++;
                                    if (introStep == 12) {
                                        releaseImages(characterImages);
                                        loadOpeningImages();
                                        introPhase = 0;
                                    }
                                    break;
                                case 4:
                                    if (introStep == 4) {
                                        releaseImages(flashSideImages);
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
                                        releaseImages(flashCenterImages);
                                        upperSlideX = -logoImages[2].getWidth();
                                        lowerSlideX = screenWidth;
                                        upperSlideStep = screenWidth / 6;
                                        // The logo slides from the right edge to its centred x in
                                        // 6 steps. For example, a 120-px logo on a 320-px screen
                                        // has a centred x of 100, so it moves 220 px at 36 px per
                                        // step. The title moves 320 / 6 = 53 px per step.
                                        lowerSlideStep = (screenWidth - (screenWidth - logoImages[3].getWidth() >> 1)) / 6;
                                        introPhase = 6;
                                        introStep = 0;
                                    }
                                    break;
                                case 6:
                                    introStep++;
                                    // Five sliding steps leave rounding error, so on the sixth
                                    // tick both images are snapped to their exact centre.
                                    if (introStep < 6) {
                                        upperSlideX += upperSlideStep;
                                        lowerSlideX -= lowerSlideStep;
                                        break;
                                    }
                                    // Shift binds looser than minus, so this is (screenWidth -
                                    // width) / 2, the centred x.
                                    upperSlideX = screenWidth - logoImages[2].getWidth() >> 1;
                                    lowerSlideX = screenWidth - logoImages[3].getWidth() >> 1;
                                    // Game image references are dropped before the menu so they
                                    // can be reclaimed.
                                    stageImages = null;
                                    effectTypeImages = null;
                                    shotImages = null;
                                    heroImage = null;
                                    planeImage = null;
                                    tankImage = null;
                                    loadGameImages();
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
                            repaintNow();
                            break;
                        case 1:
                            // On game over the score and progress are saved, with progress capped
                            // at 3 (missionNumber 2 saves 3, and 3 also saves 3). Without the full
                            // version the game goes to the revive offer (state 101) with its
                            // choice reset; with it, it goes to state 4.
                            if (gameOver) {
                                saveScores(playerScore);
                                saveMission(missionNumber < 3 ? missionNumber + 1 : 3);
                                if (!canContinue) {
                                    textScrollY = 0;
                                    state = 101;
                                    break;
                                }
                                state = 4;
                                break;
                            }
                            // The level timer counts down one per tick unless the clock is
                            // stopped.
                            if (!checkStageEnd()) {
                                bannerTimer--;
                            }
                            if (!pauseMenuOpen) {
                                // end of the map reached: load the next stage
                                if (playerX - bodyHalfWidth > (mapColumns << 3) - 8 && nextStageId > 0) {
                                    loadStage(nextStageId);
                                    if (frontSprite.sent < frontSprite.total) {
                                        resetAssets();
                                    }
                                    if (menuConfirmed) {
                                        menuConfirmed = false;
                                    }
                                    // The player restarts near the left edge of the newly loaded
                                    // map.
                                    playerX = 9;
                                }
                                // When timeLeft has run out, a life is used and the active
                                // vehicle respawns. Otherwise timeLeft drops by one every 19
                                // ticks: timeTick is compared before it is incremented, so it
                                // must climb from 0 to 18 first. That is about 1.9 s per unit at
                                // 100 ms per tick.
                                if (timeLeft <= 0) {
                                    lives--;
                                    if (lives >= 0) {
                                        switch (vehicleMode) {
                                            case 0:
                                                respawnHero();
                                                break;
                                            case 1:
                                                respawnPlane();
                                                break;
                                            case 2:
                                                respawnTank();
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        lives--;
                                    }
                                } else if (timeTick++ > 17) {
                                    timeLeft--;
                                    timeTick = 0;
                                }
                                // background layer scrolling
                                if (farLayerImage >= 0) {
                                    if (farLayerSpeed != 0) {
                                        farLayerOffset += farLayerSpeed;
                                    } else {
                                        farLayerOffset = viewX >> 3;
                                    }
                                }
                                if (nearLayerImage >= 0) {
                                    if (nearLayerSpeed != 0) {
                                        nearLayerOffset += nearLayerSpeed;
                                    } else {
                                        nearLayerOffset = viewX >> 2;
                                    }
                                }
                                // Enemies, their shots and turrets move before the player. The
                                // player's hit check therefore sees this tick's enemy positions,
                                // and player shots, prisoners, scrolling and triggers follow after.
                                updateTurrets();
                                settleCrates();
                                updateEntities();
                                switch (vehicleMode) {
                                    case 0:
                                        updateGame();
                                        break;
                                    case 1:
                                        {
                                            int keys = keyBits;
                                            // Input is taken from a copy of keyBits, so locking
                                            // control blanks it for this tick only and leaves the
                                            // real key bits alone.
                                            if (stageEndTimer > 0) {
                                                keys = 0;
                                            }
                                            planeHurtTimer = planeHurtTimer > 0 ? planeHurtTimer - 1 : 0;
                                            scrollRight();
                                            // plane left behind by the scrolling screen
                                            if (playerX + 15 < viewX) {
                                                resetTimeLeft();
                                                health = 10;
                                                lives--;
                                                gameOver = lives <= 0;
                                                invulnerableTime = 20;
                                                grenadeCount = 10;
                                                playerX = viewX + 20;
                                                playerY = 20;
                                            }
                                            // The death countdown respawns the plane when it
                                            // reaches 1. If no lives are left it is set back to 10
                                            // instead, and the next tick leaves through the
                                            // gameOver branch at the top of state 1.
                                            if (planeDeathTimer > 0) {
                                                if (planeDeathTimer == 1) {
                                                    resetTimeLeft();
                                                    health = 10;
                                                    gameOver = lives <= 0;
                                                    if (gameOver) {
                                                        planeDeathTimer = 10;
                                                    }
                                                    grenadeCount = 10;
                                                    planeHurtTimer = 20;
                                                    playerY = 20;
                                                    playerX = viewX + 20;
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
                                                    if (viewX < playerX - 10) {
                                                        moveLeft();
                                                    }
                                                } else if ((keys & 8) != 0) {
                                                    if (viewX + screenWidth > playerX + 10) {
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
                                                    if (viewY + screenHeight > playerY + 10) {
                                                        moveDown();
                                                    }
                                                }
                                                // The fire key arms a 3-tick burst, but shots only
                                                // leave on odd ticks. A single press on an even tick
                                                // gives one bullet (the middle tick), and on an odd
                                                // tick it gives two. Holding fire keeps rearming the
                                                // burst, so it shoots every other tick.
                                                if ((keys & 0x40) != 0) {
                                                    planeBurstTicks = 3;
                                                }
                                                if (planeBurstTicks > 0) {
                                                    planeFiring = true;
                                                    planeBurstTicks--;
                                                    planeFirePhase = tickCount & 1;
                                                    if (planeFirePhase == 1) {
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
                                                                addShot(2, shotX + 10, shotY, 2000, 0, 1, 1, tickCount >> 1 & 3);
                                                                break;
                                                            case 1:
                                                                addShot(2, shotX + 7, shotY - 7, 1200, -1200, 6, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            case 7:
                                                                addShot(2, shotX + 7, shotY + 7, 1200, 1200, 7, 1,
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
                                            collectPlanePickups();
                                            break;
                                        }
                                    case 2:
                                        {
                                            int keys = keyBits;
                                            if (stageEndTimer > 0) {
                                                keys = 0;
                                            }
                                            // Besides stageEndTimer, a value of 0x400 in bits 8 to
                                            // 11 of tankFlags also clears this tick's input.
                                            if ((tankFlags & 0xf00) == 1024) {
                                                keys = 0;
                                            }
                                            if (throwCooldown > 0) {
                                                throwCooldown--;
                                            }
                                            if (fireDelay > 0) {
                                                fireDelay--;
                                            }
                                            if (gunType != 0 && gunAmmo <= 0) {
                                                gunType = 0;
                                            }
                                            if (tankHurtTimer > 0) {
                                                tankHurtTimer--;
                                            }
                                            // The soldier respawns at y 100 at its current x when
                                            // the countdown reaches 1. With no lives left, the
                                            // timer is reset to 10 and the gameOver branch takes
                                            // over on the next tick.
                                            if (tankDeathTimer > 0) {
                                                if (tankDeathTimer == 1) {
                                                    playerY = 100;
                                                    health = 10;
                                                    gameOver = lives <= 0;
                                                    if (gameOver) {
                                                        tankDeathTimer = 10;
                                                    }
                                                    grenadeCount = 10;
                                                    tankHurtTimer = 10;
                                                }
                                                tankDeathTimer--;
                                            } else {
                                                scrollRight();
                                                // low nibble: 0 standing/walking, 1 crouching, 2 in the air
                                                switch (tankFlags & 0xf) {
                                                    case 0:
                                                        {
                                                            if (!tankLanded()) {
                                                                setTankPose(2);
                                                                break;
                                                            }
                                                            if ((keys & 4) != 0) {
                                                                setTankPose(0);
                                                                stepTank(-1);
                                                                tankWalkSpeed = -7;
                                                                break;
                                                            }
                                                            if ((keys & 8) != 0) {
                                                                setTankPose(0);
                                                                stepTank(1);
                                                                tankWalkSpeed = 7;
                                                                break;
                                                            }
                                                            setTankPose(0);
                                                            tankWalkSpeed = 0;
                                                            break;
                                                        }
                                                    // Unlike state 0, a crouch with no direction held
                                                    // keeps its state and tankWalkSpeed.
                                                    case 1:
                                                        {
                                                            if (!tankLanded()) {
                                                                setTankPose(2);
                                                                break;
                                                            }
                                                            if ((keys & 4) != 0) {
                                                                setTankPose(0);
                                                                stepTank(-1);
                                                                tankWalkSpeed = -7;
                                                                break;
                                                            }
                                                            if ((keys & 8) != 0) {
                                                                setTankPose(0);
                                                                stepTank(1);
                                                                tankWalkSpeed = 7;
                                                            }
                                                            break;
                                                        }
                                                    case 2:
                                                        {
                                                            if (tankLanded()) {
                                                                setTankPose(0);
                                                                tankFallSpeed = 0;
                                                                tankWalkSpeed = 0;
                                                                break;
                                                            }
                                                            // Positive tankFallSpeed moves down, and gravity adds 50
                                                            // each tick. From rest, playerY moves 0, 5, 10, 15
                                                            // px on successive ticks. Integer division truncates
                                                            // toward zero, so -55 moves up by 5.
                                                            playerY += tankFallSpeed / 10;
                                                            tankFallSpeed += 50;
                                                            // Air control moves the soldier without changing
                                                            // tankWalkSpeed.
                                                            if ((keys & 4) != 0) {
                                                                stepTank(-1);
                                                                break;
                                                            }
                                                            if ((keys & 8) != 0) {
                                                                stepTank(1);
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                // The hurt bits in tankFlags are cleared once
                                                // tankHurtTimer has run down.
                                                if (tankHurtTimer <= 0) {
                                                    setTankHurt(0);
                                                }
                                                // Bits 4 to 7 of tankFlags choose the animation
                                                // set. With 0, animations 0 to 6 follow movement.
                                                // With 16, animation 7 is used on the ground or
                                                // crouching and 8 in the air. Any other value leaves
                                                // the current animation unchanged.
                                                switch (tankFlags & 0xf0) {
                                                    case 0:
                                                        switch (tankFlags & 0xf) {
                                                            case 0:
                                                                if (tankWalkSpeed > 0) {
                                                                    setTankAnim(1);
                                                                    break;
                                                                }
                                                                if (tankWalkSpeed < 0) {
                                                                    setTankAnim(2);
                                                                    break;
                                                                }
                                                                setTankAnim(0);
                                                                break;
                                                            case 1:
                                                                setTankAnim(6);
                                                                break;
                                                            case 2:
                                                                // Beyond ±10 the fall speed shows animation 5 when
                                                                // descending or 3 when rising; in between, animation
                                                                // 4 is shown.
                                                                if (tankFallSpeed > 10) {
                                                                    setTankAnim(5);
                                                                    break;
                                                                }
                                                                if (tankFallSpeed < -10) {
                                                                    setTankAnim(3);
                                                                    break;
                                                                }
                                                                setTankAnim(4);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case 16:
                                                        switch (tankFlags & 0xf) {
                                                            case 0:
                                                                setTankAnim(7);
                                                                break;
                                                            case 1:
                                                                setTankAnim(7);
                                                                break;
                                                            case 2:
                                                                setTankAnim(8);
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
                                                    switch (tankAim) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                            tankAim++;
                                                            break;
                                                        case 5:
                                                        case 6:
                                                        case 7:
                                                            tankAim--;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else if ((keys & 8) != 0) {
                                                    switch (tankAim) {
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                        case 4:
                                                            tankAim--;
                                                            break;
                                                        case 5:
                                                        case 6:
                                                            tankAim++;
                                                            break;
                                                        case 7:
                                                            tankAim = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else if ((keys & 0x10) != 0) {
                                                    switch (tankAim) {
                                                        case 0:
                                                        case 1:
                                                        case 6:
                                                            tankAim++;
                                                            break;
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                            tankAim--;
                                                            break;
                                                        case 7:
                                                            tankAim = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else if ((keys & 0x20) != 0) {
                                                    switch (tankAim) {
                                                        case 0:
                                                            tankAim = 7;
                                                            break;
                                                        case 1:
                                                        case 2:
                                                        case 7:
                                                            tankAim--;
                                                            break;
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                            tankAim++;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                if ((keys & 0x40) != 0) {
                                                    tankBurstTicks = 3;
                                                }
                                                if (tankBurstTicks > 0) {
                                                    tankBurstTicks--;
                                                    tankFiring = true;
                                                    tankFirePhase = tickCount & 1;
                                                    if (tankFirePhase == 1) {
                                                        byte[] frame = tankFrames[tankAnim][tankFrame];
                                                        int shotX = playerX - frame[2];
                                                        int shotY = playerY - frame[3];
                                                        switch (tankAim) {
                                                            case 0:
                                                                addShot(2, shotX + 10, shotY, 2000, 0, 1, 1, tickCount >> 1 & 3);
                                                                break;
                                                            case 1:
                                                                addShot(2, shotX + 7, shotY - 7, 1200, -1200, 6, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            case 2:
                                                                addShot(2, shotX, shotY - 10, 0, -2000, 2, 1, tickCount >> 1 & 3);
                                                                break;
                                                            case 3:
                                                                addShot(2, shotX - 7, shotY - 7, -1200, -1200, 6, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            case 4:
                                                                addShot(2, shotX - 10, shotY, -2000, 0, 1, 1, tickCount >> 1 & 3);
                                                                break;
                                                            case 5:
                                                                addShot(2, shotX - 7, shotY + 7, -1200, 1200, 7, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            case 6:
                                                                addShot(2, shotX, shotY + 10, 0, 2000, 3, 1, tickCount >> 1 & 3);
                                                                break;
                                                            case 7:
                                                                // Direction 7 passes 5 as its seventh argument,
                                                                // where the plane's down diagonal passes 7.
                                                                addShot(2, shotX + 7, shotY + 7, 1200, 1200, 5, 1,
                                                                        tickCount >> 1 & 3);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                } else {
                                                    tankFiring = false;
                                                }
                                                // The soldier's frame only advances while it is
                                                // alive.
                                                tankFrame = tankFrame < tankFrames[tankAnim].length - 1 ? tankFrame + 1 : 0;
                                            }
                                            collectTankPickups();
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                updatePrisoners();
                                dropItems();
                                moveShots();
                                updateScorePopups();
                                updateEffects();
                            }
                            repaintNow();
                            // Leaving for the menu drops the game's image references before
                            // switching state.
                            if (returnToMenu) {
                                stageImages = null;
                                effectTypeImages = null;
                                shotImages = null;
                                heroImage = null;
                                planeImage = null;
                                tankImage = null;
                                setState(0);
                            }
                            break;
                        case 2:
                            {
                                // The alternate help text is used when the platform flag is set.
                                // Scrolling stops so the last 12 lines stay on screen, and a text
                                // of 12 lines or fewer never scrolls down.
                                String[] lines = nokiaPlatform == 1 ? nokiaHelpLines : helpLines;
                                if ((keyBits & 0x10) != 0) {
                                    if (helpScrollLine > 0) {
                                        helpScrollLine--;
                                    }
                                } else if ((keyBits & 0x20) != 0 && helpScrollLine < lines.length - 12) {
                                    helpScrollLine++;
                                }
                                repaintNow();
                                break;
                            }
                        case 3:
                            if ((keyBits & 0x10) != 0) {
                                if (aboutScrollLine > 0) {
                                    aboutScrollLine--;
                                }
                            } else if ((keyBits & 0x20) != 0 && aboutScrollLine < aboutLines.length - 12) {
                                aboutScrollLine++;
                            }
                            repaintNow();
                            break;
                        case 4:
                            repaintNow();
                            break;
                        case 5:
                            repaintNow();
                            break;
                        case 6:
                            repaintNow();
                            break;
                        case 7:
                            // loadImages is called on every tick spent in state 7.
                            loadImages();
                            break;
                        case 90:
                            repaint();
                            serviceRepaints();
                            break;
                        case 91:
                            splashTicks++;
                            // The first two splash screens last 20 ticks (about 2 s) and later
                            // ones 40 ticks. Both images are dropped before the splash ends.
                            if (timer < 2 && splashTicks >= 20) {
                                netSplashImage = null;
                                logoSplashImage = null;
                                openSoundSettings();
                            } else if (splashTicks >= 40) {
                                netSplashImage = null;
                                logoSplashImage = null;
                                openSoundSettings();
                            }
                            repaint();
                            serviceRepaints();
                            break;
                        case 98:
                            // The loading counter only advances once something has started it
                            // above 0. The 300 ms sleep makes each loading tick take at least that
                            // long.
                            if (newGameStep > 0) {
                                newGameStep++;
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
                            // cursorY counts.
                            if (cursorX < screenWidth / 3) {
                                cursorX += 3;
                                cursorY++;
                            }
                            if (menuVisible) {
                                menuVisible = false;
                                // All sends for one request happen inside this single tick,
                                // starting from the purchases already done. A step counts only if
                                // sendSms returns true, selectTick is 1024 and hasAtSign
                                // accepts smsText. The && chain short-circuits in that order, so
                                // hasAtSign is never reached after a failed send. Status and
                                // reply are cleared after each success so the next step starts
                                // fresh.
                                for (int attempt = frontSprite.sent; attempt < frontSprite.total; attempt++) {
                                    if (sendSms(inputKeyAlt, inputKey) && selectTick == 1024 && hasAtSign(smsText)) {
                                        selectTick = 0;
                                        smsText = "";
                                        if (frontSprite.advance()) {
                                            activationImages = null;
                                            loadGameImages();
                                            loadImages();
                                        }
                                    } else {
                                        pushTimer();
                                    }
                                    // Once paused is false, no further message is sent in
                                    // this request, even if steps remain.
                                    if (!paused) {
                                        break;
                                    }
                                }
                            }
                            repaint();
                            break;
                        case 101:
                            if (menuVisible) {
                                menuVisible = false;
                                for (int attempt = backSprite.sent; attempt < backSprite.total; attempt++) {
                                    if (sendSms(inputKeyAlt, inputKey) && selectTick == 1024 && hasAtSign(smsText)) {
                                        selectTick = 0;
                                        smsText = "";
                                        // A finished revive resets its item so it can be bought
                                        // again. It then grants exactly one life, respawns
                                        // whichever vehicle is active and returns to play.
                                        if (backSprite.advance()) {
                                            backSprite.reset();
                                            gameOver = false;
                                            lives = 1;
                                            switch (vehicleMode) {
                                                case 0:
                                                    respawnHero();
                                                    break;
                                                case 1:
                                                    respawnPlane();
                                                    break;
                                                case 2:
                                                    respawnTank();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            state = 1;
                                        }
                                    } else {
                                        pushTimer();
                                    }
                                    if (!paused) {
                                        break;
                                    }
                                }
                            }
                            repaint();
                            break;
                        case 102:
                            if (menuVisible) {
                                for (int attempt = orderFour.sent; attempt < orderFour.total; attempt++) {
                                    if (sendSms(inputKeyAlt, inputKey) && selectTick == 1024 && hasAtSign(smsText)) {
                                        selectTick = 0;
                                        smsText = "";
                                        if (orderFour.advance()) {
                                            orderFour.reset();
                                            menuConfirmed = true;
                                            state = 1;
                                        }
                                    } else {
                                        pushTimer();
                                    }
                                    if (!paused) {
                                        break;
                                    }
                                }
                            }
                            repaint();
                            break;
                        case 103:
                            if (menuVisible) {
                                for (int attempt = bonusMenu.sent; attempt < bonusMenu.total; attempt++) {
                                    if (sendSms(inputKeyAlt, inputKey) && selectTick == 1024 && hasAtSign(smsText)) {
                                        selectTick = 0;
                                        smsText = "";
                                        if (bonusMenu.advance()) {
                                            bonusMenu.reset();
                                            grenadeCount += 10;
                                            state = 1;
                                        }
                                    } else {
                                        pushTimer();
                                    }
                                    if (!paused) {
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
        return quitRequested;
    }

    protected final void paint(Graphics g) {
        // This runs before the inputLocked check, so health drops to 10 even on frames that draw
        // nothing.
        if (menuConfirmed) {
            health = 10;
        }
        if (inputLocked) {
            return;
        }

        // The graphics context is kept in a static field so the helper drawing methods can paint
        // onto the same frame.
        screenGraphics = g;
        // screenWidth and screenHeight act as the screen width and height throughout paint. The clip is
        // reset first because earlier frames may have left it narrowed.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(plainFont);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!inputLocked) {
            switch (state) {
                case -1:
                    drawIntro();
                    break;

                case 0:
                    // Dropping these references lets those images be collected once nothing else
                    // holds them.
                    gameImages[2] = null;
                    gameImages[4] = null;
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawImage(logoImages[0], 0, 0, 0);
                    // The shift binds after the subtraction, so this is (screenHeight - height) / 2,
                    // which centres the image vertically. A 40-pixel-high image lands at y = (240
                    // - 40) >> 1 = 100.
                    screenGraphics.drawImage(logoImages[1], screenWidth >> 1, screenHeight - logoImages[1].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                    screenGraphics.drawImage(logoImages[2], upperSlideX, (screenHeight >> 1) - logoImages[2].getHeight() - 10, 0);
                    screenGraphics.drawImage(logoImages[3], lowerSlideX, (screenHeight >> 1) + 10, 0);
                    // Elsewhere, LEFT | BOTTOM and RIGHT | BOTTOM place the soft key labels in the
                    // bottom corners.
                    screenGraphics.drawImage(gameImages[3], screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.TOP);
                    break;

                case 1:
                    paintScene();
                    releaseImages(logoImages);
                    break;

                case 2:
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    helpLines = wrapText(helpText, screenWidth - 20, plainFont, '\n');
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(-1);
                    drawTextLines(screenGraphics, screenWidth, screenHeight, helpLines);
                    screenGraphics.drawString("\u8FD4\u56DE", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    releaseImages(logoImages);
                    break;

                case 3:
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    aboutLines = wrapText(aboutText, screenWidth - 20, plainFont, '\n');
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(-1);
                    drawTextLines(screenGraphics, screenWidth, screenHeight, aboutLines);
                    screenGraphics.drawString("\u8FD4\u56DE", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    releaseImages(logoImages);
                    break;

                case 4:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(255, 0, 0);
                    screenGraphics.drawString("\u60A8\u5DF2\u6B7B\u4EA1~~~~", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    releaseImages(logoImages);
                    break;

                case 5:
                    drawScoreboard();
                    releaseImages(logoImages);
                    break;

                case 6:
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawImage(gameImages[5], 61, 79, 0);
                    screenGraphics.setColor(0xbdbdbd);
                    // Rows are 21 pixels apart, so selectedMission 1 frames the row at y = 78 and selectedMission 3
                    // the row at y = 120.
                    screenGraphics.drawRect(59, 78 + (selectedMission - 1) * 21, 59, 21);
                    fillShortArray(59, 95, (short) 20480);
                    releaseImages(logoImages);
                    break;

                case 7:
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0xbbbbbb);
                    screenGraphics.fillRect(0, screenHeight - 50, 0, 10);
                    releaseImages(logoImages);
                    break;

                case 90:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (musicOn) {
                        screenGraphics.drawImage(soundImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        screenGraphics.drawImage(soundImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    screenGraphics.setColor(-1);
                    screenGraphics.drawString("\u662F\u5426\u5F00\u542F\u97F3\u4E50", screenWidth >> 1, (screenHeight >> 1) + 25, Graphics.HCENTER | Graphics.TOP);
                    screenGraphics.drawImage(soundImages[2], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                    screenGraphics.drawImage(soundImages[3], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    break;

                case 91:
                    // The first image shows while splashTicks is below 20. The break keeps the
                    // second image from also being drawn.
                    if (splashTicks < 20) {
                        screenGraphics.setColor(-1);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        screenGraphics.drawImage(netSplashImage, screenWidth >> 1, screenHeight - netSplashImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawImage(logoSplashImage, screenWidth >> 1, screenHeight - logoSplashImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                    break;

                case 98:
                    drawNewGameSequence();
                    break;

                case 99:
                    paintScene();
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    DrawUtils.paintFrame(screenGraphics, overlayColor, 0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(-1);
                    // The parity of selectedLevel picks which of the two options is drawn in the
                    // highlight colour: even highlights the upper one, odd the lower one. A
                    // negative odd selectedLevel gives -1 here and highlights neither.
                    if (selectedLevel % 2 == 0) {
                        screenGraphics.setColor(0xedde35);
                        screenGraphics.drawString("\u300C\u8D2D\u4E70\u624B\u96F7\u300D", screenWidth >> 1, screenHeight >> 2, Graphics.HCENTER | Graphics.TOP);
                        screenGraphics.setColor(-1);
                        screenGraphics.drawString("\u300C\u8D2D\u4E70\u65E0\u654C\u300D", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (selectedLevel % 2 == 1) {
                        screenGraphics.setColor(-1);
                        screenGraphics.drawString("\u300C\u8D2D\u4E70\u624B\u96F7\u300D", screenWidth >> 1, screenHeight >> 2, Graphics.HCENTER | Graphics.TOP);
                        screenGraphics.setColor(0xedde35);
                        screenGraphics.drawString("\u300C\u8D2D\u4E70\u65E0\u654C\u300D", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    screenGraphics.setColor(-1);
                    screenGraphics.drawString("\u786E\u5B9A", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                    screenGraphics.drawString("\u8FD4\u56DE", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    break;

                case 100:
                    screenGraphics.drawImage(activationImages[0], 0, 0, 0);
                    // activationImages[1] is treated as a strip of four equal frames. The clip is one
                    // frame wide, and the image is shifted left by cursorY % 4 frame widths
                    // so only that frame shows. For a 160-pixel strip with cursorY = 6, frame
                    // 2 is shown and the image starts at cursorX - 80.
                    screenGraphics.setClip(cursorX, screenHeight - 70, activationImages[1].getWidth() / 4, activationImages[1].getHeight());
                    screenGraphics.drawImage(activationImages[1], cursorX - activationImages[1].getWidth() / 4 * (cursorY % 4), screenHeight - 70, 0);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    // Each copy's x is the same base offset multiplied by activationTrailSteps[j]. With
                    // the values 1 to 24, this draws 24 copies at growing multiples of that
                    // offset.
                    for (int j = 0; j < activationTrailSteps.length; j++)
                        screenGraphics.drawImage(activationImages[2], (cursorX - activationImages[1].getWidth() / 4 * (cursorY % 4) + activationImages[1].getWidth()) * activationTrailSteps[j], screenHeight - 65, 0);

                    // The text is rebuilt on every frame from score, baseWidth, phase and
                    // frontSprite.sent. The displayed counts therefore always match the current
                    // state, and the next message is shown as sent + 1.
                    frontSprite.lines = wrapText("\u60A8\u73B0\u5728\u4F7F\u7528\u7684\u662F\u793A\u4F8B\u516C\u53F8\u63D0\u4F9B\u7684\u5168\u80FD\u52A9\u7406\u4E1A\u52A1\u3002\u70B9\u51FB\u201C\u786E\u8BA4\u201D\uFF0C\u77ED\u4FE1\u70B9\u64AD\u83B7\u5F97\u6FC0\u6D3B\u6B63\u7248\u6E38\u620F\u3002\u5171\u8BA1" + score + "\u5143\uFF0C" + baseWidth + "\u5143/\u6761\uFF0C\u5171\u9700\u53D1\u9001" + phase + "\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002" +
                            "\u60A8\u5DF2\u53D1\u9001" + frontSprite.sent + "\u6761\uFF0C\u73B0\u53D1\u9001\u7B2C" + (frontSprite.sent + 1) + "\u6761\u3002" +
                            "\u5BA2\u670D\u7535\u8BDD4000123456\u3002\u4FE1\u606F\u8D39\u7531\u79FB\u52A8\u8FD0\u8425\u5546\u4EE3\u6536\u3002", screenWidth, smallFont, 'n');
                    // The scrolling page only appears once cursorX reaches screenWidth / 3, which is
                    // 106 at a width of 320.
                    if (cursorX >= screenWidth / 3)
                        drawScrollPage(screenGraphics, 0, 0, screenWidth, screenHeight, null, screenWidth, screenHeight, frontSprite.lines, frontSprite.sent, frontSprite.total);
                    break;

                case 101:
                    paintScene();
                    drawScrollPage(screenGraphics, 0, 0, screenWidth, screenHeight, null, screenWidth, screenHeight, backSprite.lines, backSprite.sent, backSprite.total);
                    break;

                case 102:
                    paintScene();
                    drawScrollPage(screenGraphics, 0, 0, screenWidth, screenHeight, null, screenWidth, screenHeight, orderFour.lines, orderFour.sent, orderFour.total);
                    break;

                case 103:
                    paintScene();
                    drawScrollPage(screenGraphics, 0, 0, screenWidth, screenHeight, null, screenWidth, screenHeight, bonusMenu.lines, bonusMenu.sent, bonusMenu.total);
                    break;

                case 105:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(-1);
                    screenGraphics.drawString("\u53D1\u9001\u5931\u8D25", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    screenGraphics.drawString("\u91CD\u8BD5", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                    screenGraphics.drawString("\u8FD4\u56DE", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    break;

                case 110:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(-1);
                    footerLines = wrapText(footer, screenWidth, smallFont, '\n');
                    // keep the scrolling text above the soft key labels
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight - plainFont.getHeight() - 5);
                    for (int l = 0; l < footerLines.length; l++) {
                        screenGraphics.drawString(footerLines[l], screenWidth >> 1, (screenHeight >> 1) + textScrollY + l * plainFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
                    }

                    // The full clip is restored so the soft key labels near the bottom are not cut
                    // off by the text clip.
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawString("\u8BBF\u95EE", 0, screenHeight - 10, Graphics.LEFT | Graphics.BOTTOM);
                    screenGraphics.drawString("\u9000\u51FA", screenWidth, screenHeight - 10, Graphics.RIGHT | Graphics.BOTTOM);
                    break;

                default:
                    break;
            }
            // The clip is widened back to the whole canvas so the next paint does not start from a
            // narrowed clip.
            screenGraphics.setClip(0, 0, getWidth(), getHeight());
        }
    }

    private InputStream getInputStream(String path) {
        // This method never returns null; it repeats the lookup until a stream is obtained.
        InputStream in = getClass().getResourceAsStream(path);
        while (in == null) {
            in = getClass().getResourceAsStream(path);
        }
        return in;
    }

    private static void skipBytes(InputStream in, int i)
        throws IOException {
        // skip() may skip fewer bytes than asked, so the loop subtracts what was actually skipped
        // until the whole count is consumed.
        while (i != 0)
            i -= in.skip(i);
    }

    // little-endian signed 16-bit value
    private static int readShort(InputStream in)
        throws IOException {
        // The first byte read is the low byte. The cast to short sign-extends the result: bytes
        // 0x34, 0x12 give 4660, and bytes 0xFF, 0xFF give -1.
        return (short) (in.read() + (in.read() << 8));
    }

    /**
     * Each action is a single bit from 1 to 256, matching the cases in setKeyMask. Any key not
     * listed returns 0, which counts as no action.
     */
    private int mapKeyToAction(int key) {
        switch (key) {
            case -7:
                return 2;

            case -6:
                return 1;

            case -5:
                return 0x40;

            case -4:
                return 8;

            case -3:
                return 4;

            case -2:
                return 0x20;

            case -1:
                return 0x10;
        }
        if (nokiaPlatform == 1)
            switch (key) {
                case 103: // 'g'
                    return 0x40;

                case 109: // 'm'
                    return 256;

                case 110: // 'n'
                    return 0x80;

                case 114: // 'r'
                    return 0x10;

                case 116: // 't'
                    return 4;

                case 117: // 'u'
                    return 8;

                case 121: // 'y'
                    return 0x20;
            }
        else
            switch (key) {
                case 98: // 'b'
                    return 0x20;

                case 102: // 'f'
                    return 4;

                case 103: // 'g'
                    return 0x40;

                case 104: // 'h'
                    return 8;

                case 106: // 'j'
                    return 0x80;

                case 109: // 'm'
                    return 256;

                case 114: // 'r'
                    return 0x80;

                case 116: // 't'
                    return 0x10;

                case 117: // 'u'
                    return 0x80;

                case 121: // 'y'
                    return 0x80;
            }
        return 0;
    }

    /**
     * keyBits holds the bits of all keys currently down, one bit per action from
     * mapKeyToAction. A key of 0 changes nothing. A value with several bits set updates the mask
     * but matches no case below, so no timer changes.
     */
    private static void setKeyMask(int key, boolean pressed) {
        if (pressed) {
            keyBits |= key;
        } else {
            keyBits &= ~key;
        }
        // The timer index is the bit position of the key: 1 uses slot 0 and 256 uses slot 8. A
        // press sets the slot to 3 and a release clears it. The mask and the timers are static, so
        // every canvas shares them.
        switch (key) {
            case 1:
                keyTimers[0] = pressed ? 3 : 0;
                break;

            case 2:
                keyTimers[1] = pressed ? 3 : 0;
                break;

            case 4:
                keyTimers[2] = pressed ? 3 : 0;
                break;

            case 8:
                keyTimers[3] = pressed ? 3 : 0;
                break;

            case 16:
                keyTimers[4] = pressed ? 3 : 0;
                break;

            case 32:
                keyTimers[5] = pressed ? 3 : 0;
                break;

            case 64:
                keyTimers[6] = pressed ? 3 : 0;
                break;

            case 128:
                keyTimers[7] = pressed ? 3 : 0;
                break;

            case 256:
                keyTimers[8] = pressed ? 3 : 0;
                break;
        }
    }

    /**
     * Ignores all keys once levelUnlocked is set. Otherwise it updates the key mask, then acts
     * according to state unless inputLocked is set.
     */
    protected final void keyPressed(int keyCode) {
        if (this.levelUnlocked) {
            return;
        }
        // The mask is updated before inputLocked and the state are checked. Held keys still
        // register while input is locked; only the state handling below is skipped.
        this.setKeyMask(this.mapKeyToAction(keyCode), true);
        int action = this.mapKeyToAction(keyCode);
        GameCanvas gameCanvas = this;
        if (!this.inputLocked) {
            switch (gameCanvas.state) {
                case 0: {
                    switch (action) {
                        case 1: 
                        case 64: {
                            switch (gameCanvas.mainMenuIndex) {
                                case 0: {
                                    stageImages = null;
                                    gameCanvas.effectTypeImages = null;
                                    gameCanvas.shotImages = null;
                                    gameCanvas.heroImage = null;
                                    gameCanvas.planeImage = null;
                                    gameCanvas.tankImage = null;
                                    if (gameCanvas.musicOn) {
                                        gameCanvas.playMusic("/xuanren.mid", 0);
                                    }
                                    gameCanvas.newGameStep = 0;
                                    GameCanvas.releaseImages(gameCanvas.logoImages);
                                    // load the intro CG frames
                                    gameCanvas.newGameBackImages = new Image[2];
                                    gameCanvas.newGamePanelImages = new Image[8];
                                    // The offsets 29 and 31 give cg_29 to cg_30 in newGameBackImages and
                                    // cg_31 to cg_38 in newGamePanelImages.
                                    for (int i = 0; i < gameCanvas.newGameBackImages.length; ++i) {
                                        gameCanvas.newGameBackImages[i] = GameCanvas.loadImage("/cg_" + (i + 29) + ".png");
                                    }
                                    for (int i = 0; i < gameCanvas.newGamePanelImages.length; ++i) {
                                        gameCanvas.newGamePanelImages[i] = GameCanvas.loadImage("/cg_" + (i + 31) + ".png");
                                    }
                                    gameCanvas.state = 98;
                                    break;
                                }
                                case 1: {
                                    // Entry 1 does nothing until frontSprite.sent reaches
                                    // frontSprite.total, but the caption reload below still runs.
                                    if (gameCanvas.frontSprite.sent < gameCanvas.frontSprite.total) break;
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
                                    gameCanvas.openSoundSettings();
                                    break;
                                }
                                case 5: {
                                    // When blocked, entry 5 switches to state 110 instead of
                                    // setting quitRequested.
                                    if (!gameCanvas.blocked) {
                                        quitRequested = true;
                                        break;
                                    }
                                    gameCanvas.state = 110;
                                }
                            }
                            break;
                        }
                        case 16: {
                            if (gameCanvas.mainMenuIndex > 0) {
                                --gameCanvas.mainMenuIndex;
                            }
                            gameCanvas.repaintNow();
                            break;
                        }
                        case 32: {
                            if (gameCanvas.mainMenuIndex < gameCanvas.mainMenuCount - 1) {
                                ++gameCanvas.mainMenuIndex;
                            }
                            gameCanvas.repaintNow();
                            break;
                        }
                    }
                    // caption image of the highlighted menu entry
                    try {
                        // Runs for every key in the menu, including keys that changed nothing, and
                        // reloads the caption into gameImages[3] for mainMenuIndex 0 to 5. On an
                        // IOException the previous caption stays in place.
                        switch (gameCanvas.mainMenuIndex) {
                            case 0: {
                                gameImages[3] = Image.createImage("/m0.png");
                                break;
                            }
                            case 1: {
                                gameImages[3] = Image.createImage("/m1.png");
                                break;
                            }
                            case 2: {
                                gameImages[3] = Image.createImage("/m2.png");
                                break;
                            }
                            case 3: {
                                gameImages[3] = Image.createImage("/m3.png");
                                break;
                            }
                            case 4: {
                                gameImages[3] = Image.createImage("/m4.png");
                                break;
                            }
                            case 5: {
                                gameImages[3] = Image.createImage("/m5.png");
                            }
                        }
                    }
                    catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    return;
                }
                case 1: {
                    if (gameCanvas.pauseMenuOpen) {
                        switch (action) {
                            case 1: 
                            case 64: {
                                // pauseMenuIndex 0 resumes play, 1 calls openSoundSettings, and 2 sets
                                // returnToMenu.
                                switch (gameCanvas.pauseMenuIndex) {
                                    case 0: {
                                        gameCanvas.pauseMenuOpen = false;
                                        break;
                                    }
                                    case 1: {
                                        gameCanvas.openSoundSettings();
                                        break;
                                    }
                                    case 2: {
                                        gameCanvas.returnToMenu = true;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                gameCanvas.pauseMenuOpen = false;
                                break;
                            }
                            case 16: {
                                // pauseMenuIndex stays within 0 to pauseMenuItems.length - 1. At either end
                                // the key is ignored.
                                if (gameCanvas.pauseMenuIndex <= 0) {
                                    return;
                                }
                                --gameCanvas.pauseMenuIndex;
                                break;
                            }
                            case 32: {
                                if (gameCanvas.pauseMenuIndex >= gameCanvas.pauseMenuItems.length - 1) {
                                    return;
                                }
                                ++gameCanvas.pauseMenuIndex;
                            }
                        }
                        return;
                    }
                    // Key 1 opens the pause menu with the first entry selected.
                    if (action == 1) {
                        gameCanvas.pauseMenuIndex = 0;
                        gameCanvas.pauseMenuOpen = true;
                        return;
                    }
                    if (action == 2) {
                        // The back key leads to state 99 only when canContinue is false.
                        if (!gameCanvas.canContinue) {
                            textScrollY = 0;
                            // prevState keeps the state to return to, here 1.
                            gameCanvas.prevState = gameCanvas.state;
                            gameCanvas.state = 99;
                            return;
                        }
                        return;
                    }
                    // Only vehicleMode 0 and 2 react to movement keys; any other value ignores
                    // them.
                    switch (gameCanvas.vehicleMode) {
                        case 0: {
                            // Only bits 12 to 15 of heroState are tested, for 0 and 4096 (0x1000).
                            // Any other value in those bits ignores these keys.
                            if ((gameCanvas.heroState & 0xf000) == 0) {
                                switch (action) {
                                    case 4: {
                                        gameCanvas.facing = -1;
                                        break;
                                    }
                                    case 8: {
                                        gameCanvas.facing = 1;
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
                                        // jumpVelocity starts at -180, the same value assigned
                                        // directly to tankFallSpeed in the vehicleMode 2 branch.
                                        gameCanvas.verticalSpeed = gameCanvas.jumpVelocity;
                                    }
                                }
                            } else if ((gameCanvas.heroState & 0xf000) == 4096) {
                                switch (action) {
                                    case 4: {
                                        gameCanvas.facing = -1;
                                        gameCanvas.setActionBits(0);
                                        break;
                                    }
                                    case 8: {
                                        gameCanvas.facing = 1;
                                        gameCanvas.setActionBits(0);
                                        break;
                                    }
                                    case 16: {
                                        gameCanvas.setActionBits(0);
                                        break;
                                    }
                                    case 128: {
                                        gameCanvas.verticalSpeed = gameCanvas.jumpVelocity;
                                        gameCanvas.setActionBits(8192);
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Only the low four bits of tankFlags are tested, for 0 and 1.
                            // Other values ignore these keys.
                            if ((gameCanvas.tankFlags & 0xf) == 0) {
                                switch (action) {
                                    case 32: {
                                        gameCanvas.setTankPose(1);
                                        break;
                                    }
                                    case 128: {
                                        gameCanvas.setTankPose(2);
                                        gameCanvas.tankFallSpeed = -180;
                                    }
                                }
                            } else if ((gameCanvas.tankFlags & 0xf) == 1) {
                                switch (action) {
                                    case 16: {
                                        gameCanvas.setTankPose(0);
                                        gameCanvas.tankWalkSpeed = 0;
                                        break;
                                    }
                                    case 128: {
                                        gameCanvas.setTankPose(2);
                                        gameCanvas.tankFallSpeed = -180;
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
                    switch (action) {
                        case 2: {
                            stageImages = null;
                            gameCanvas.effectTypeImages = null;
                            gameCanvas.shotImages = null;
                            gameCanvas.heroImage = null;
                            gameCanvas.planeImage = null;
                            gameCanvas.tankImage = null;
                            gameCanvas.setState(0);
                            break;
                        }
                    }
                    // scrollByKey still receives the back key after setState(0) has run.
                    gameCanvas.scrollByKey(action);
                    return;
                }
                case 3: {
                    switch (action) {
                        case 2: {
                            stageImages = null;
                            gameCanvas.effectTypeImages = null;
                            gameCanvas.shotImages = null;
                            gameCanvas.heroImage = null;
                            gameCanvas.planeImage = null;
                            gameCanvas.tankImage = null;
                            gameCanvas.setState(0);
                            break;
                        }
                    }
                    gameCanvas.scrollByKey(action);
                    return;
                }
                // Any key leaves this state for the menu.
                case 4: {
                    stageImages = null;
                    gameCanvas.effectTypeImages = null;
                    gameCanvas.shotImages = null;
                    gameCanvas.heroImage = null;
                    gameCanvas.planeImage = null;
                    gameCanvas.tankImage = null;
                    gameCanvas.setState(0);
                    return;
                }
                case 5: {
                    switch (action) {
                        case 2: {
                            stageImages = null;
                            gameCanvas.effectTypeImages = null;
                            gameCanvas.shotImages = null;
                            gameCanvas.heroImage = null;
                            gameCanvas.planeImage = null;
                            gameCanvas.tankImage = null;
                            gameCanvas.setState(0);
                        }
                    }
                    return;
                }
                case 6: {
                    switch (action) {
                        case 1: 
                        case 64: {
                            // These stage values replace the field defaults of 50 health and 3
                            // lives.
                            gameCanvas.health = 10;
                            gameCanvas.grenadeCount = 10;
                            gameCanvas.lives = 1;
                            gameCanvas.playerScore = 0;
                            gameCanvas.pauseMenuOpen = false;
                            gameCanvas.returnToMenu = false;
                            gameCanvas.startStage(gameCanvas.selectedMission);
                            gameCanvas.state = 1;
                            break;
                        }
                        case 16: {
                            if (gameCanvas.selectedMission > 1) {
                                --gameCanvas.selectedMission;
                            }
                            gameCanvas.repaintNow();
                            break;
                        }
                        case 32: {
                            // selectedMission stays within 1 to unlockedMissions.
                            if (gameCanvas.selectedMission < gameCanvas.unlockedMissions) {
                                ++gameCanvas.selectedMission;
                            }
                            gameCanvas.repaintNow();
                            break;
                        }
                        case 2: {
                            stageImages = null;
                            gameCanvas.effectTypeImages = null;
                            gameCanvas.shotImages = null;
                            gameCanvas.heroImage = null;
                            gameCanvas.planeImage = null;
                            gameCanvas.tankImage = null;
                            gameCanvas.setState(0);
                        }
                    }
                    return;
                }
                case 90: {
                    // -10 is the initial value of state, so this branch handles a visit with no
                    // earlier screen. Either choice loads the CG images, drops soundImages and
                    // moves to state -1. From any other state, 1 toggles music and 2 returns to
                    // the state saved in prevState.
                    if (gameCanvas.prevState == -10 || gameCanvas.prevState == 91) {
                        switch (action) {
                            case 1: {
                                gameCanvas.musicOn = true;
                                gameCanvas.playMusic("/CG_game.mid", -1);
                                gameCanvas.loadOpeningImages();
                                gameCanvas.state = -1;
                                gameCanvas.soundImages = null;
                                break;
                            }
                            case 2: {
                                gameCanvas.musicOn = false;
                                gameCanvas.stopMusic();
                                gameCanvas.loadOpeningImages();
                                gameCanvas.state = -1;
                                gameCanvas.soundImages = null;
                            }
                        }
                        return;
                    }
                    switch (action) {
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
                            gameCanvas.soundImages = null;
                            gameCanvas.state = gameCanvas.prevState;
                        }
                    }
                    return;
                }
                case 98: {
                    // Keys are ignored until newGameStep reaches 11, and newGameStep is reset to 0 when this
                    // state is entered from the menu. After that, the game images load if
                    // allowSkip is set or frontSprite has reached its limit; otherwise resetAssets
                    // runs. The CG arrays are dropped on both paths.
                    if (gameCanvas.newGameStep < 11) break;
                    if (gameCanvas.allowSkip || gameCanvas.frontSprite.sent >= gameCanvas.frontSprite.total) {
                        if (gameCanvas.musicOn) {
                            gameCanvas.playMusic("/CG_game.mid", -1);
                        }
                        gameCanvas.newGameBackImages = null;
                        gameCanvas.newGamePanelImages = null;
                        gameCanvas.loadGameImages();
                        gameCanvas.loadImages();
                    } else {
                        gameCanvas.newGameBackImages = null;
                        gameCanvas.newGamePanelImages = null;
                        gameCanvas.resetAssets();
                    }
                    return;
                }
                case 99: {
                    switch (action) {
                        case 2: {
                            gameCanvas.state = 1;
                            return;
                        }
                        case 1: {
                            // An odd selectedLevel opens state 102 only while menuConfirmed is false; an even
                            // one always opens 103. prevState records 99 so that state 105 can
                            // tell which screen it came from.
                            if (gameCanvas.selectedLevel % 2 == 1 && !gameCanvas.menuConfirmed) {
                                textScrollY = 0;
                                gameCanvas.prevState = gameCanvas.state;
                                gameCanvas.state = 102;
                            }
                            if (gameCanvas.selectedLevel % 2 == 0) {
                                textScrollY = 0;
                                gameCanvas.prevState = gameCanvas.state;
                                gameCanvas.state = 103;
                            }
                            return;
                        }
                        case 16: {
                            // Moving back from 0 wraps to 9, but moving forward has no upper
                            // limit. Only the parity of selectedLevel matters on confirm.
                            if (gameCanvas.selectedLevel > 0) {
                                --gameCanvas.selectedLevel;
                                return;
                            }
                            gameCanvas.selectedLevel = 9;
                            return;
                        }
                        case 32: {
                            ++gameCanvas.selectedLevel;
                            return;
                        }
                    }
                    return;
                }
                case 100: {
                    gameCanvas.scrollByKey(action);
                    // scrollByKey runs for every key. Other keys are ignored until cursorX
                    // reaches screenWidth / 3, which is 106 with the default width of 320 (integer
                    // division).
                    if (gameCanvas.cursorX < screenWidth / 3) break;
                    switch (action) {
                        case 2: {
                            stageImages = null;
                            gameCanvas.effectTypeImages = null;
                            gameCanvas.shotImages = null;
                            gameCanvas.heroImage = null;
                            gameCanvas.planeImage = null;
                            gameCanvas.tankImage = null;
                            gameCanvas.activationImages = null;
                            gameCanvas.loadGameImages();
                            gameCanvas.setState(0);
                            break;
                        }
                        case 1: {
                            gameCanvas.menuVisible = true;
                        }
                    }
                    return;
                }
                case 101: {
                    gameCanvas.scrollByKey(action);
                    switch (action) {
                        case 2: {
                            if (stageImages != null) {
                                // Nulls each element before dropping the static array. Any other
                                // reference to the same array also loses its images.
                                for (int i = 0; i < stageImages.length; ++i) {
                                    GameCanvas.stageImages[i] = null;
                                }
                            }
                            GameCanvas.stageImages = null;
                            gameCanvas.effectTypeImages = null;
                            gameCanvas.shotImages = null;
                            gameCanvas.heroImage = null;
                            gameCanvas.planeImage = null;
                            gameCanvas.tankImage = null;
                            gameCanvas.loadGameImages();
                            gameCanvas.setState(0);
                            break;
                        }
                        case 1: {
                            gameCanvas.menuVisible = true;
                        }
                    }
                    return;
                }
                case 102: {
                    gameCanvas.scrollByKey(action);
                    switch (action) {
                        case 2: {
                            gameCanvas.state = 99;
                            break;
                        }
                        case 1: {
                            gameCanvas.menuVisible = true;
                        }
                    }
                    return;
                }
                case 103: {
                    gameCanvas.scrollByKey(action);
                    switch (action) {
                        case 2: {
                            gameCanvas.state = 99;
                            break;
                        }
                        case 1: {
                            gameCanvas.menuVisible = true;
                        }
                    }
                    return;
                }
                case 105: {
                    switch (action) {
                        case 1: {
                            gameCanvas.state = gameCanvas.prevState;
                            break;
                        }
                        case 2: {
                            // Coming from 102 or 103, the back key returns straight to play in
                            // state 1. From any other state it frees the stage images, reloads the
                            // game images and goes to the menu.
                            if (gameCanvas.prevState == 103 || gameCanvas.prevState == 102) {
                                gameCanvas.state = 1;
                                return;
                            }
                            stageImages = null;
                            gameCanvas.effectTypeImages = null;
                            gameCanvas.shotImages = null;
                            gameCanvas.heroImage = null;
                            gameCanvas.planeImage = null;
                            gameCanvas.tankImage = null;
                            gameCanvas.activationImages = null;
                            gameCanvas.loadGameImages();
                            gameCanvas.setState(0);
                        }
                    }
                    return;
                }
                case 110: {
                    switch (action) {
                        case 1: {
                            // Hands companyText to the platform through the MIDlet instance. A
                            // ConnectionNotFoundException is ignored, and quitRequested is set either
                            // way.
                            try {
                                GameMidlet.instance.platformRequest(gameCanvas.companyText);
                            }
                            catch (ConnectionNotFoundException connectionNotFoundException) {
                            }
                            quitRequested = true;
                            return;
                        }
                        case 2: {
                            quitRequested = true;
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Repeats only set the mask. Unlike keyPressed, this runs even when levelUnlocked is set.
        this.setKeyMask(this.mapKeyToAction(keyCode), true);
    }

    protected final void keyReleased(int keyCode) {
        // Cleared before the levelUnlocked check, so a pending confirm never outlives the key press,
        // even after the game has ended.
        this.menuVisible = false;
        if (this.levelUnlocked) {
            return;
        }
        // Raw codes -5 and 103 return before the mask is cleared. Their bit, set by keyPressed or
        // keyRepeated, stays set after release.
        if (keyCode == -5 || keyCode == 103) {
            return;
        }
        this.setKeyMask(this.mapKeyToAction(keyCode), false);
    }
}
