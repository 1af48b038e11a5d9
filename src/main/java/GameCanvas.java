import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;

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
     * Each channel must stay within 0..255 or it spills into the next byte of packedKey. The
     * values 117, 24, 24 and 100 pack to 0x75181864. Static initializers run in textual order, so
     * packedKey must stay below these four.
     */
    private static int overlayAlpha = 117;
    private static int overlayRed = 24;
    private static int overlayGreen = 24;
    private static int overlayBlue = 100;
    // ARGB colour of the translucent page overlay
    private static int packedKey = (overlayAlpha << 24) + (overlayRed << 16) + (overlayGreen << 8) + overlayBlue;
    public static int sharedState = 0;
    /**
     * Proportional face, plain style, small size.
     */
    private static Font smallFont = Font.getFont(64, 0, 8);
    private int listOffset;
    private Image bannerImage;
    private Image banner;
    private int frameCount;
    private Player player;
    private Image[] heroFrames;
    private int prevState;
    private boolean musicOn;
    private int state = -10;
    private boolean inputLocked = false;
    private Image[] cgImages;
    private Image[] introImages;
    private Image[] menuImages;
    private Image[] iconImages;
    private Image[] effectImages;
    private Image[] digitImages;
    private int scrollX;
    private int scrollY;
    private int introOffset = -20;
    private int introTick;
    private int viewWidth = 320;
    private int viewHeight = 240;
    private int leftLimit = -50;
    private int rightLimit = 250;
    private int cameraX;
    private int barHeight = 58;
    /**
     * Instance fields initialize in textual order, so barHeight must stay declared above this
     * line. Here barTop is 240 - 58 = 182.
     */
    private int barTop = 240 - barHeight;
    private int marginX = 20;
    private int barWidth = 100;
    private int maxHealth = 100;
    private int maxEnergy = 100;
    private int hudX;
    private int hudY;
    private int hudValue;
    private int hudCount;
    private Image[] hudImages;
    private Image[] numberImages;
    private int menuCursor;
    // x positions of the four screen quarters
    private int columnX0 = 0;
    /**
     * screenWidth is static, so it already holds 320 when these instance initializers run. That
     * gives 80, 160 and 240, even though screenWidth is declared further down.
     */
    private int columnX1 = screenWidth / 4;
    private int columnX2 = screenWidth / 2;
    private int columnX3 = screenWidth - screenWidth / 4;
    private static int savedStage = 0;
    private static int savedScore = 0;
    private int cursorX;
    private int cursorY;
    private Image[] levelImages;
    private int[] levelNumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    private int selectedLevel;
    private boolean levelUnlocked;
    private int selectTick;
    private MessageConnection smsConnection = null;
    private String smsText = "";
    private int menuIndex = 0;
    private int menuCount = 6;
    private int menuScroll = 0;
    private boolean frozen = false;
    private boolean exitRequested = false;
    private String[] menuItems = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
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
    private int creditIndex = 0;
    private static String[] wrappedLines;
    private final String[] helpTextA = {"\u3000\u3000\u3000\u3000\u6e38\u620f\u63cf\u8ff0",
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
    private final String[] helpTextB = {"\u3000\u3000\u3000\u3000\u6e38\u620f\u63cf\u8ff0",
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
    private int helpIndex;
    private String helpText = "\u6e38\u620f\u63cf\u8ff0\n\u8fd9\u662f\u5bb6\u55bb\u6237\u6653\u7684\u8857\u673a\u6e38\n\u620f\u300a\u5408\u91d1\u5f39\u5934\u300b\u7684\u624b\u673a\u7248\uff0c\n\u5927\u5bb6\u53ef\u4ee5\u5728\u624b\u673a\u4e0a\u91cd\u6e29\u4e00\u4e0b\n\u5f53\u65f6\u7684\u8bb0\u5fc6\u4e86\u3002\n\u6e38\u620f\u89c4\u5219\n\u5728\u6f2b\u5929\u7684\u70ae\u706b\u4e2d\uff0c\u7a81\u7834\n\u91cd\u91cd\u963b\u6320\u5b8c\u6210\u4efb\u52a1\uff0c\u51fb\u8d25\u6700\n\u7ec8\u654c\u4eba\u3002\n\u6218\u58eb\u64cd\u4f5c\u6307\u5357\n\u5411\u4e0a\u5f00\u67aa\uff0f\u8d77\u8eab\uff1a2/\u4e0a\n\u5411\u5de6\u79fb\u52a8\uff1a4/\u5de6\n\u5411\u53f3\u79fb\u52a8\uff1a6/\u53f3\n\u4e0b\u8e72\u5f00\u67aa\uff1a8/\u4e0b\n\u6295\u63b7\u624b\u96f7\uff1a0\n\u8df3\u8dc3\uff1a1/3\n\u98de\u673a\u64cd\u4f5c\u6307\u5357\n\u5411\u4e0a\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u4e0a\uff1a2/\u4e0a\n\u5411\u5de6\u79fb\u52a8\uff1a4/\u5de6\n\u5411\u53f3\u79fb\u52a8\uff1a6/\u53f3\n\u5411\u4e0b\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u4e0b\uff1a8/\u4e0b\n\u5766\u514b\u64cd\u4f5c\u6307\u5357\n\u67aa\u53e3\u5411\u4e0a\uff1a2/\u4e0a\n\u5411\u5de6\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u5de6\uff1a4/\u5de6\n\u5411\u53f3\u79fb\u52a8\uff0f\u67aa\u53e3\u5411\u53f3\uff1a6/\u53f3\n\u4e0b\u8e72\uff0f\u67aa\u53e3\u5411\u4e0b\uff1a8/\u4e0b\n\u8df3\u8dc3\uff1a1/3";
    private static String[] pageLines;
    private static String[] tipLines;
    private static int gameMode;
    private static int scrollMax;
    private int maxLevel = 1;
    private int currentLevel = 1;
    private static Image[] buttonImages;
    private static Image[] panelImages;
    private static int volumeLevel = 1;
    private static int lastKey;
    private static int heldKeys;
    private static int pressedKeys;
    private int[][] sprites;
    private int spriteCount;
    private byte[] mapData;
    private int mapWidth;
    private int mapHeight;
    private int targetIndex = -1;
    private int targetX;
    private int targetY;
    private int bossIndex = -1;
    private int bossX;
    private int bossY;
    private int bossHealth;
    private int vehicleIndex = -1;
    private int vehicleType;
    private Vector blocks = new Vector<>();
    private Vector pickups = new Vector<>();
    private Vector effectList = new Vector<>();
    private Vector bullets = new Vector<>();
    private int[][] enemyData;
    private Image[] tileImages;
    private Image backgroundImage;
    private int playerX;
    private int playerY;
    private int playerSpeedX;
    private int playerSpeedY;
    private int health = 50;
    private int grenades = 10;
    private int lives = 3;
    private int bombCount2 = 0;
    private int playerAction = 0;
    private int playerFrame = 0;
    private int playerDir = 0;
    private int jumpSpeed = 0;
    private int fireDelay = 0;
    private int ammo = 0;
    private int weaponType = 0;
    private int moveSpeed = 5;
    private boolean jumping = false;
    private int spawnTimer = 60;
    private int spawnInterval = 50;
    private int cameraOffset = -180;
    private int stageLength = 200;
    private int stageIndex = 1;
    private int shakeX;
    private int shakeY;
    private int shakeTime;
    private int flashTime;
    private int deathTime;
    private int respawnTime;
    private int[][][] animFrames;
    private Image playerImage;
    private int invincibleTime = 0;
    private boolean invincible = false;
    private int vehicleX = 0;
    private int vehicleY = 0;
    private int vehicleHealth = 0;
    private int vehicleFrame = 0;
    private int vehicleDir = 0;
    private int vehicleTimer = 0;
    private byte[][][] frameRects;
    private Image vehicleImage;
    private byte[][][] vehicleRects;
    private int bossPhase = 0;
    private int bossTimer = 0;
    private int bossFrame = 0;
    private int bossAttack = 0;
    private int bossShot = 0;
    private int bossHit = 0;
    private int bossMoveX = 0;
    private int bossMoveY = 0;
    private boolean bossActive = false;
    private int missionTime = 0;
    private int killCount = 0;
    private Vector explosions = new Vector<>();
    private Image[][] enemyImages;
    private int[][] enemyRects;
    private Vector decorations = new Vector<>();
    private Vector bullets2 = new Vector<>();
    private int[][] triggerData;
    private int[][][][] partFrames;
    private int comboCount = 0;
    private int comboTimer = 0;
    private int bonusScore = 0;
    private int stageTime;
    private int stageNumber = 0;
    private boolean stageClear;
    private short[] tileMap;
    private int tileCount = 0;
    private Vector popups = new Vector<>();
    private static Graphics bufferGraphics;
    /**
     * System face, plain style, small size.
     */
    private static Font plainFont = Font.getFont(0, 0, 8);
    protected static int screenWidth = 320;
    protected static int screenHeight = 240;
    private int offsetX = 0;
    private int offsetY = 0;
    private static int progressMax = 100;
    private static int progress = 0;
    private static boolean loading = false;
    private static boolean loaded = false;
    private static int loadStep = 0;
    private static int[] keyMap = new int[9];

    public GameCanvas() {
        ((Canvas)this).setFullScreenMode(true);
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
                this.bannerImage = loadImage("/net.png");
            }

            if(this.timer == 2) {
                this.bannerImage = loadImage("/net.png");
                this.banner = loadImage("/logo.png");
            }

            this.state = 91;
        } else {
            this.loadMusicImages();
        }
    }

    /**
     * Draws one page of text over the translucent overlay, with a page counter and two soft-key
     * labels in the bottom 30 px.
     */
    private void drawScrollPage(Graphics g, int x, int y, int fillWidth, int fillHeight, Image slotImage, int w, int h,
                                String[] lines, int page, int pageCount) {
        // Advances by one on every repaint of the page.
        ++this.listOffset;
        g.setClip(0, 0, w, h);
        DrawUtils.paintFrame(g, packedKey, 0, 0, fillWidth, fillHeight);

        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        for(int i = 0; i < lines.length; ++i) {
            // Anchor 17 is HCENTER|TOP, so lines are centred on w/2. gameMode shifts the whole
            // block down by that many pixels, and each line steps by the small font's height.
            g.drawString(lines[i], w >> 1, 10 + gameMode + i * Font.getFont(64, 0, 8).getHeight(), 17);
        }

        g.setClip(0, 0, w, h);
        // The separator 30 px above the bottom marks off the soft-key row.
        g.drawLine(0, h - 30, w, h - 30);
        // Anchor 0 is TOP|LEFT and 24 below is TOP|RIGHT. This places the three labels at the
        // centre, left and right edges, 25 px above the bottom.
        g.drawString("" + page + "/" + pageCount, w >> 1, h - 25, 17);
        g.drawString("\u786e\u5b9a", 5, h - 25, 0);
        g.drawString("\u8fd4\u56de", w - 5, h - 25, 24);
    }

    // Loads the sound-setting images and switches to state 90, remembering the current state.
    private void loadMusicImages() {
        // Loads four frames, music_0.png to music_3.png.
        this.heroFrames = new Image[4];

        for(int i = 0; i < this.heroFrames.length; ++i) {
            this.heroFrames[i] = loadImage("/music_" + i + ".png");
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
                this.player = Manager.createPlayer(((Object)this).getClass().getResourceAsStream(name), "audio/midi");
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
            this.sprites = null;
            this.popups.removeAllElements();
            this.effectList.removeAllElements();
            this.bullets.removeAllElements();
            this.blocks.removeAllElements();
            this.bullets2.removeAllElements();
            this.decorations.removeAllElements();
            this.pickups.removeAllElements();
        // The fall-through from case 1 is needed: leaving the game releases the stage data and
        // then still runs the normal switch. Any other old state comes straight here.
        default:
            // state is assigned before the branches below run, so any code they call already sees
            // nextState.
            this.state = nextState;
            switch(nextState) {
            case 0:
                this.menuIndex = 0;
                gameMode = 0;
                if(this.musicOn) {
                    this.playMusic("/CG_game.mid", -1);
                }

                this.loadPanelImages();

                try {
                    // This replaces slot 3 after loadPanelImages, which must leave panelImages
                    // with at least four slots. On IOException the slot keeps what loadPanelImages
                    // put there.
                    panelImages[3] = Image.createImage("/m0.png");
                } catch (IOException e) {
                    ;
                }
                break;
            case 1:
                this.bombCount2 = 0;
                // These are the starting values for a new game, set before startStage(1) runs.
                this.health = 10;
                this.lives = 1;
                this.ammo = 10;
                this.frozen = false;
                this.exitRequested = false;
                this.startStage(1);
                break;
            case 2:
                this.helpIndex = 0;
                break;
            case 3:
                this.creditIndex = 0;
                break;
            case 5:
                // loadScores must return at least 8 entries or arraycopy throws. Any extra entries
                // are ignored.
                System.arraycopy(this.loadScores(), 0, this.highScores, 0, 8);
                break;
            case 6:
                this.maxLevel = loadMission();
            }
        }

        // This line is reached only on a normal return, so an exception in a branch above leaves
        // inputLocked true.
        this.inputLocked = false;
    }

    /**
     * Loads cg_0.png through cg_4.png into a fresh array.
     */
    private void loadCgImages() {
        this.cgImages = new Image[5];

        for(int i = 0; i < this.cgImages.length; ++i) {
            this.cgImages[i] = loadImage("/cg_" + i + ".png");
        }
    }
}
