import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas {
    private byte phase;
    private int stage;
    private boolean keyToStart;
    private boolean paused;
    private String inputKey;
    private String caption;
    private String companyText;
    private String footer;
    private String aboutText;
    private static int cellSize = 24;
    private static int jumpLimit = 100;
    // ARGB colour built from four 8-bit parts
    private static int globalAlpha = (GameCanvas.colorAlpha << 24) + (GameCanvas.colorRed << 16) + (GameCanvas.cellSize << 8) + GameCanvas.jumpLimit;
    private int listOffset;
    private int counter;
    private int holdTicks;
    private int state = -10;
    private Image[] openingImages;
    private Image[] bulletImages;
    private Image[] characterImages;
    private Image[] centerImages;
    private Image[] buttonImages;
    private Image[] introImages;
    private int introPhase;
    private int gravity = -20;
    private int timer;
    private int viewWidth = 320;
    private int groundY = 240;
    private int jumpOffset = -50;
    private int maxX = 250;
    private int cursorPos;
    private int barHeight = 58;
    private int bottomBarY = 240 - barHeight;
    private int margin = 20;
    private int bgRed = 100;
    private int bgGreen = 100;
    private int bgBlue = 100;
    private int upperSlideX;
    private int lowerSlideX;
    private Image[] cgImages2;
    private Image[] cgImages3;
    private int index2;
    private int quarterWidth = GameCanvas.screenWidth / 4;
    private int centerX = GameCanvas.screenWidth / 2;
    private int buttonOffset = GameCanvas.screenWidth - GameCanvas.screenWidth / 4;
    private static int fadeAlpha = 0;
    private static int fadeOpacity = 0;
    private int gameMode;
    private int orderId;
    private Image[] boardImages;
    private boolean gameOver;
    private int smsSize;
    private MessageConnection connection = null;
    private String inputText = "";
    private final int[] highScores = new int[8];
    private static int scrollOffset;
    private static int lineCount;
    private static Image[] backgroundImages;
    private static Image[] digits;
    private static int mapWidth;
    private static int mapHeight;
    private int[][] tileGrid;
    private byte[] mapData;
    private Vector blocks = new Vector();
    private Vector pickups = new Vector();
    private Image[] bulletImages2;
    private Image backImage;
    private int playerX;
    private Image backgroundImage;
    private Image overlayImage;
    private Image[][] tileImages;
    private static Graphics offBufferGraphics;
    private static Font defaultFont = Font.getFont(0, 0, 8);
    protected static int screenWidth = 320;
    protected static int screenHeight = 240;

    /**
     * Fills bulletImages from /cg_5.png to /cg_12.png. Index i maps to file number i + 5.
     */
    private void loadStripImages() {
        this.bulletImages = new Image[8];
        for (int i = 0; i < this.bulletImages.length; ++i) {
            this.bulletImages[i] = loadImage("/cg_" + (i + 5) + ".png");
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
     * Loads /cg_23.png and /cg_24.png. drawScene uses them as the right-hand images in intro phase
     * 4.
     */
    private void loadButtonImages() {
        this.buttonImages = new Image[2];
        for (int i = 0; i < this.buttonImages.length; ++i) {
            this.buttonImages[i] = loadImage("/cg_" + (i + 23) + ".png");
        }
    }

    /**
     * Loads /cg_25.png to /cg_28.png. Entry 0 is drawn full-screen, entries 2 and 3 are the
     * sliding pieces of phase 6.
     */
    private void loadPanelImages() {
        this.introImages = new Image[4];
        for (int i = 0; i < this.introImages.length; ++i) {
            this.introImages[i] = loadImage("/cg_" + (i + 25) + ".png");
        }
    }

    /**
     * Clears each entry but keeps the array and its length. A null array is ignored.
     */
    private static void releaseImages(final Image[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                array[i] = null;
            }
        }
    }

    /**
     * An IOException gives a null entry instead of an exception, so loading continues past a
     * missing file.
     */
    private static Image loadImage(final String s) {
        try {
            return Image.createImage(s);
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Draws one frame of the intro into the off-screen buffer, chosen by introPhase. In drawImage,
     * anchor 0 means top-left, 17 means HCENTER|TOP, 36 means LEFT|BOTTOM and 40 means
     * RIGHT|BOTTOM.
     */
    private void drawScene() {
        this.offBufferGraphics.setColor(0);
        switch (this.introPhase) {
            case 0: {
                this.offBufferGraphics.drawImage(this.openingImages[0], this.viewWidth, this.groundY, 40);
                this.offBufferGraphics.drawImage(this.openingImages[1], GameCanvas.screenWidth - this.openingImages[1].getWidth(), this.gravity, 0);
                // timer % 3 cycles through three overlay frames. Each frame has its own small x
                // and y nudge so the frames line up.
                switch (this.timer % 3) {
                    case 0: {
                        this.offBufferGraphics.drawImage(this.openingImages[2], GameCanvas.screenWidth - this.openingImages[2].getWidth() + 4, this.gravity + this.openingImages[1].getHeight() - 1, 0);
                        break;
                    }
                    case 1: {
                        this.offBufferGraphics.drawImage(this.openingImages[3], GameCanvas.screenWidth - this.openingImages[3].getWidth() + 3, this.gravity + this.openingImages[1].getHeight() - 1, 0);
                        break;
                    }
                    case 2: {
                        this.offBufferGraphics.drawImage(this.openingImages[4], GameCanvas.screenWidth - this.openingImages[4].getWidth() + 3, this.gravity + this.openingImages[1].getHeight() - 3, 0);
                        break;
                    }
                }
                break;
            }
            case 1: {
                // One tile more than screenWidth / width covers the remainder. For example, 320 /
                // 48 = 6, plus 1 gives 7 tiles spanning 336 px.
                for (int i = 0; i < GameCanvas.screenWidth / this.bulletImages[0].getWidth() + 1; ++i) {
                    this.offBufferGraphics.drawImage(this.bulletImages[0], i * this.bulletImages[0].getWidth(), (this.screenHeight - this.bulletImages[0].getHeight()) / 2, 0);
                }
                this.offBufferGraphics.drawImage(this.bulletImages[1], this.jumpOffset, this.maxX, 36);
                this.offBufferGraphics.setColor(0);
                // Black bars at the top and bottom. Each is barHeight (58) tall, and the lower one
                // starts at 240 - 58 = 182.
                this.offBufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, this.barHeight);
                this.offBufferGraphics.fillRect(0, this.bottomBarY, GameCanvas.screenWidth, this.barHeight);
                break;
            }
            case 2: {
                // Odd and even cursorPos values alternate the background. cursorPos % 4 then
                // cycles the four overlays below.
                if (this.cursorPos % 2 == 1) {
                    this.offBufferGraphics.drawImage(this.bulletImages[3], 0, (this.screenHeight - this.bulletImages[3].getHeight()) / 2, 0);
                }
                else {
                    this.offBufferGraphics.drawImage(this.bulletImages[2], 0, (this.screenHeight - this.bulletImages[2].getHeight()) / 2, 0);
                }
                switch (this.cursorPos % 4) {
                    case 0: {
                        this.offBufferGraphics.drawImage(this.bulletImages[4], this.margin, this.barHeight + this.margin, 0);
                        break;
                    }
                    case 1: {
                        this.offBufferGraphics.drawImage(this.bulletImages[5], this.margin, this.barHeight + this.margin, 0);
                        break;
                    }
                    case 2: {
                        this.offBufferGraphics.drawImage(this.bulletImages[6], this.margin, this.barHeight + this.margin, 0);
                        break;
                    }
                    case 3: {
                        this.offBufferGraphics.drawImage(this.bulletImages[7], this.margin, this.barHeight + this.margin, 0);
                        break;
                    }
                }
                break;
            }
            case 3: {
                // The binary minus binds tighter than >>, so `screenHeight - h >> 1` is
                // (screenHeight - h) / 2, which centres vertically. The base image is only drawn
                // for the first six cursor steps.
                if (this.cursorPos < 6) {
                    this.offBufferGraphics.drawImage(this.characterImages[0], 0, this.screenHeight - this.characterImages[0].getHeight() >> 1, 0);
                }
                // cursorPos values come in pairs, so each image stays on screen for two
                // consecutive steps.
                switch (this.cursorPos) {
                    case 0:
                    case 1: {
                        break;
                    }
                    case 2:
                    case 3: {
                        this.offBufferGraphics.drawImage(this.characterImages[1], (GameCanvas.screenWidth >> 1) + 22, this.bottomBarY - this.characterImages[1].getHeight() - 1, 17);
                        break;
                    }
                    case 4:
                    case 5: {
                        this.offBufferGraphics.drawImage(this.characterImages[2], (GameCanvas.screenWidth >> 1) + 22, this.bottomBarY - this.characterImages[2].getHeight() - 1, 17);
                        break;
                    }
                    case 6:
                    case 7: {
                        this.offBufferGraphics.drawImage(this.characterImages[3], 0, this.screenHeight - this.characterImages[3].getHeight() >> 1, 0);
                        break;
                    }
                    case 8:
                    case 9: {
                        this.offBufferGraphics.drawImage(this.characterImages[4], 0, this.screenHeight - this.characterImages[4].getHeight() >> 1, 0);
                        break;
                    }
                    case 10:
                    case 11: {
                        this.offBufferGraphics.drawImage(this.characterImages[5], 0, this.screenHeight - this.characterImages[5].getHeight() >> 1, 0);
                        break;
                    }
                }
                break;
            }
            case 4: {
                this.offBufferGraphics.setColor(this.bgRed, this.bgGreen, this.bgBlue);
                this.offBufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, this.screenHeight);
                switch (this.cursorPos) {
                    case 0: {
                        this.offBufferGraphics.drawImage(this.buttonImages[0], GameCanvas.screenWidth - this.buttonImages[0].getWidth(), this.gravity, 0);
                        this.offBufferGraphics.drawImage(this.centerImages[0], GameCanvas.screenWidth >> 1, 80, 17);
                        break;
                    }
                    case 1: {
                        this.offBufferGraphics.drawImage(this.buttonImages[0], GameCanvas.screenWidth - this.buttonImages[0].getWidth(), this.screenHeight - this.buttonImages[0].getHeight() >> 1, 0);
                        this.offBufferGraphics.drawImage(this.centerImages[1], GameCanvas.screenWidth >> 1, 80, 17);
                        break;
                    }
                    case 2: {
                        this.offBufferGraphics.drawImage(this.buttonImages[1], GameCanvas.screenWidth - this.buttonImages[1].getWidth(), this.screenHeight - this.buttonImages[1].getHeight() >> 1, 0);
                        this.offBufferGraphics.drawImage(this.centerImages[2], GameCanvas.screenWidth >> 1, this.screenHeight - this.centerImages[2].getHeight() >> 1, 17);
                        break;
                    }
                    case 3: {
                        this.offBufferGraphics.drawImage(this.buttonImages[1], GameCanvas.screenWidth - this.buttonImages[1].getWidth(), this.screenHeight - this.buttonImages[1].getHeight() >> 1, 0);
                        this.offBufferGraphics.drawImage(this.centerImages[3], GameCanvas.screenWidth >> 1, this.screenHeight - this.centerImages[3].getHeight() >> 1, 17);
                        break;
                    }
                    case 4: {
                        // Step 4 covers the whole frame in white, hiding everything drawn above
                        // it.
                        this.offBufferGraphics.setColor(16777215);
                        this.offBufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, this.screenHeight);
                        break;
                    }
                }
                break;
            }
            case 5: {
                this.offBufferGraphics.drawImage(this.introImages[0], 0, 0, 0);
                switch (this.cursorPos) {
                    case 0: {
                        this.offBufferGraphics.drawImage(this.centerImages[3], GameCanvas.screenWidth >> 1, this.screenHeight - this.centerImages[3].getHeight() >> 1, 17);
                        break;
                    }
                    case 1: {
                        this.offBufferGraphics.drawImage(this.centerImages[2], GameCanvas.screenWidth >> 1, this.screenHeight - this.centerImages[2].getHeight() >> 1, 17);
                        break;
                    }
                    case 2: {
                        this.offBufferGraphics.drawImage(this.centerImages[1], GameCanvas.screenWidth >> 1, this.screenHeight - this.centerImages[1].getHeight() >> 1, 17);
                        break;
                    }
                    case 3: {
                        this.offBufferGraphics.drawImage(this.introImages[1], GameCanvas.screenWidth >> 1, this.screenHeight - this.introImages[1].getHeight() >> 1, 17);
                        this.offBufferGraphics.drawImage(this.centerImages[0], GameCanvas.screenWidth >> 1, this.screenHeight - this.centerImages[0].getHeight() >> 1, 17);
                        break;
                    }
                    case 4: {
                        this.offBufferGraphics.drawImage(this.introImages[1], GameCanvas.screenWidth >> 1, this.screenHeight - this.introImages[1].getHeight() >> 1, 17);
                        break;
                    }
                }
                break;
            }
            case 6: {
                this.offBufferGraphics.drawImage(this.introImages[0], 0, 0, 0);
                this.offBufferGraphics.drawImage(this.introImages[1], GameCanvas.screenWidth >> 1, this.screenHeight - this.introImages[1].getHeight() >> 1, 17);
                // The two slides sit 10 px above and 10 px below the vertical centre. Only their x
                // positions come from the fields.
                this.offBufferGraphics.drawImage(this.introImages[2], this.upperSlideX, (this.screenHeight >> 1) - this.introImages[2].getHeight() - 10, 0);
                this.offBufferGraphics.drawImage(this.introImages[3], this.lowerSlideX, (this.screenHeight >> 1) + 10, 0);
                break;
            }
        }
    }

    /**
     * Title animation chosen by index2. Consecutive pairs of index2 values show the same
     * arrangement.
     */
    private void drawTitleSequence() {
        this.offBufferGraphics.drawImage(this.cgImages2[0], 0, 0, 0);
        switch (this.index2) {
            case 0: {
                this.offBufferGraphics.drawImage(this.cgImages3[0], 0, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[2], this.quarterWidth, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[4], this.centerX, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[6], this.buttonOffset, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                // black overlay whose opacity drops step by step
                final int[] fadePixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                // fadeAlpha of 0 marks the start of a fade, which resets the overlay to fully
                // opaque.
                if (GameCanvas.fadeAlpha == 0) {
                    GameCanvas.fadeOpacity = 255;
                }
                for (int i = 0; i < fadePixels.length; ++i) {
                    fadePixels[i] = GameCanvas.fadeOpacity << 24;
                }
                this.offBufferGraphics.drawRGB(fadePixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                boolean b = false;
                // Frames are drawn with alphas 255, 192, 129, 66 and 3. On the fifth frame
                // fadeAlpha reaches 1245 and wraps to 0, and index2 moves on. A new pixel buffer
                // is allocated for every frame.
                GameCanvas.fadeAlpha += 249;
                if (GameCanvas.fadeAlpha >= 1000) {
                    GameCanvas.fadeAlpha = 0;
                    b = true;
                }
                else {
                    GameCanvas.fadeOpacity -= 63;
                }
                if (b) {
                    ++this.index2;
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                this.offBufferGraphics.drawImage(this.cgImages3[0], 0, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[2], this.quarterWidth, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[4], this.centerX, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[6], this.buttonOffset, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages2[1], 0, this.screenHeight - this.cgImages2[1].getHeight(), 0);
                break;
            }
            case 3:
            case 4: {
                this.offBufferGraphics.drawImage(this.cgImages3[1], 0, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[2], this.quarterWidth, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[4], this.centerX, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[6], this.buttonOffset, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                break;
            }
            case 5:
            case 6: {
                this.offBufferGraphics.drawImage(this.cgImages3[0], 0, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[3], this.quarterWidth, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[4], this.centerX, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[6], this.buttonOffset, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages2[1], 0, this.screenHeight - this.cgImages2[1].getHeight(), 0);
                break;
            }
            case 7:
            case 8: {
                this.offBufferGraphics.drawImage(this.cgImages3[0], 0, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[2], this.quarterWidth, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[5], this.centerX, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[6], this.buttonOffset, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                break;
            }
            case 9:
            case 10: {
                this.offBufferGraphics.drawImage(this.cgImages3[0], 0, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[2], this.quarterWidth, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[4], this.centerX, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[7], this.buttonOffset, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages2[1], 0, this.screenHeight - this.cgImages2[1].getHeight(), 0);
                break;
            }
            case 11: {
                this.offBufferGraphics.drawImage(this.cgImages3[1], 0, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[2], this.quarterWidth, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[4], this.centerX, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                this.offBufferGraphics.drawImage(this.cgImages3[6], this.buttonOffset, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
                break;
            }
        }
        // From index2 11 onward this block draws on every frame. The lower strip shows only on odd
        // values, so it blinks as index2 advances.
        if (this.index2 >= 11) {
            this.offBufferGraphics.drawImage(this.cgImages3[1], 0, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
            this.offBufferGraphics.drawImage(this.cgImages3[2], this.quarterWidth, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
            this.offBufferGraphics.drawImage(this.cgImages3[4], this.centerX, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
            this.offBufferGraphics.drawImage(this.cgImages3[6], this.buttonOffset, (this.screenHeight >> 1) - this.cgImages3[0].getHeight(), 0);
            if (this.index2 % 2 == 1) {
                this.offBufferGraphics.drawImage(this.cgImages2[1], 0, this.screenHeight - this.cgImages2[1].getHeight(), 0);
            }
            this.offBufferGraphics.setColor(16777215);
            this.offBufferGraphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameCanvas.screenWidth >> 1, this.screenHeight - 40, 17);
        }
    }

    /**
     * Drops the title and level image references, then loads /cg_39.png to /cg_41.png. It switches
     * state to 100.
     */
    private void resetAssets() {
        this.cgImages2 = null;
        this.cgImages3 = null;
        GameCanvas.backgroundImages = null;
        this.bulletImages2 = null;
        this.tileImages = null;
        this.backImage = null;
        this.backgroundImage = null;
        this.overlayImage = null;
        this.gameMode = 0;
        this.orderId = 0;
        GameCanvas.scrollOffset = 0;
        this.boardImages = new Image[3];
        for (int i = 0; i < this.boardImages.length; ++i) {
            this.boardImages[i] = loadImage("/cg_" + (i + 39) + ".png");
        }
        this.state = 100;
    }

    /**
     * Keeps the current state in holdTicks before entering state 105.
     */
    private void pushTimer() {
        this.holdTicks = this.state;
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

    // Builds the SMS and records its size; the message is not sent here
    private boolean sendSms(final String s, final String s2) {
        // gameOver stays true only while this method runs. Every exit path sets it back to false.
        this.gameOver = true;
        this.connection = null;
        boolean b = true;
        try {
            final String string = "sms://" + s;
            this.connection = (MessageConnection)Connector.open(string);
            final TextMessage textMessage = (TextMessage)this.connection.newMessage("text");
            textMessage.setAddress(string);
            textMessage.setPayloadText(s2);
            // Segment count times 1024. For example, 2 segments gives smsSize 2048, and 0 stays 0.
            this.smsSize = this.connection.numberOfSegments(textMessage);
            if (this.smsSize > 0) {
                this.smsSize <<= 10;
            }
            this.inputText = this.connection.toString();
        }
        catch (Throwable t) {
            b = false;
        }
        // The result is true only if opening, measuring and closing all succeed. If the open
        // failed, connection is still null and the result is false.
        if (this.connection != null) {
            try {
                this.connection.close();
            }
            catch (Exception ex) {
                this.gameOver = false;
                return false;
            }
            this.gameOver = false;
            return b;
        }
        this.gameOver = false;
        return false;
    }

    /**
     * The rows start at y 64 and are 14 px apart, so row 8 lands at 162. That keeps all eight
     * scores, one per highScores entry, between the lines at 57 and 180.
     */
    private final void drawScoreboard() {
        this.offBufferGraphics.setClip(0, 0, GameCanvas.screenWidth, this.screenHeight);
        this.offBufferGraphics.drawImage(GameCanvas.digits[0], 0, 0, 0);
        this.fillShortArray(0, GameCanvas.screenWidth, (short)24576);
        this.offBufferGraphics.setColor(15826176);
        this.offBufferGraphics.drawString("\u6e38\u620f\u79ef\u5206\u699c", 88, 9, 17);
        this.offBufferGraphics.setColor(16777215);
        this.offBufferGraphics.drawString("\u6392\u540d\uff1a", 6, 39, 0);
        this.offBufferGraphics.drawString("\u5206\u6570", 133, 39, 0);
        this.offBufferGraphics.setColor(16776192);
        this.offBufferGraphics.drawLine(0, 57, GameCanvas.screenWidth, 57);
        this.offBufferGraphics.drawLine(0, 180, GameCanvas.screenWidth, 180);
        for (int i = 0; i < 8; ++i) {
            // The full-screen clip is reset before every row, not just once before the loop.
            this.offBufferGraphics.setClip(0, 0, GameCanvas.screenWidth, this.screenHeight);
            this.offBufferGraphics.setColor(15826176);
            this.offBufferGraphics.drawString(i + 1 + ".", 6, 64 + i * 14, 0);
            this.drawNumber(this.highScores[i], 156, 66 + i * 14, 1, 1);
        }
    }

    /**
     * The clip leaves out a bottom strip one font height plus 5 px tall, so scrolled lines stop
     * above it. The full n x n2 clip is restored afterwards.
     */
    private static void drawTextLines(final Graphics graphics, final int n, final int n2, final String[] array) {
        graphics.setClip(0, 0, n, n2 - GameCanvas.defaultFont.getHeight() - 5);
        for (int i = 0; i < array.length; ++i) {
            graphics.drawString(array[i], 0, 5 + GameCanvas.scrollOffset + i * GameCanvas.defaultFont.getHeight(), 0);
        }
        graphics.setClip(0, 0, n, n2);
    }

    /**
     * Splits s into lines no wider than n pixels, and also breaks at every separator c. A
     * separator is consumed, but the character that would overflow the width starts the next line.
     * Every line except an empty one holds at least one character, even if that character alone is
     * wider than n. A leading or doubled separator gives an empty line. A trailing separator adds
     * no empty line. An empty s returns an empty array and sets lineCount to 0.
     */
    private static String[] wrapText(final String s, final int n, final Font font, final char c) {
        GameCanvas.lineCount = 0;
        final Vector<String> vector = new Vector<String>();
        int n2 = 0;
        final int length = s.length();
        while (n2 < length) {
            // lineCount counts the lines produced, and scrollByKey uses it to bound scrolling.
            ++GameCanvas.lineCount;
            if (s.charAt(n2) == c) {
                vector.addElement("");
                ++n2;
                continue;
            }
            boolean b = false;
            int n3 = 1;
            while (n2 + n3 < length) {
                if (s.charAt(n2 + n3) == c) {
                    vector.addElement(s.substring(n2, n2 + n3));
                    n2 += n3 + 1;
                    b = true;
                    break;
                }
                if (font.charsWidth(s.toCharArray(), n2, n3 + 1) > n) {
                    vector.addElement(s.substring(n2, n2 + n3));
                    n2 += n3;
                    b = true;
                    break;
                }
                ++n3;
            }
            if (!b) {
                vector.addElement(s.substring(n2));
                break;
            }
        }
        final String[] array = new String[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = vector.elementAt(i);
        }
        return array;
    }

    private static boolean isSameValue(final int n, final int n2) {
        if (n == n2) {
            return true;
        }
        return false;
    }

    /**
     * scrollOffset never goes above 0. Key codes 1 and 16 move it up by one line, 6 and 32 move it
     * down. It stops once the text has moved lineCount * h - screenHeight / 2 px, which leaves the
     * last line about mid-screen.
     */
    private void scrollByKey(final int n) {
        if ((isSameValue(n, 1) || isSameValue(n, 16)) && GameCanvas.scrollOffset < 0) {
            GameCanvas.scrollOffset += Font.getFont(64, 0, 8).getHeight();
        }
        if ((isSameValue(n, 6) || isSameValue(n, 32)) && GameCanvas.scrollOffset > -(GameCanvas.lineCount * Font.getFont(64, 0, 8).getHeight() - GameCanvas.screenHeight / 2)) {
            GameCanvas.scrollOffset -= Font.getFont(64, 0, 8).getHeight();
        }
    }

    /**
     * game.bin starts with a little-endian 16-bit count; for example, bytes 12, 0 give 12 images.
     * The count * 2 bytes that follow are skipped, and /F0.png onward are loaded.
     */
    private final void loadGameImages() {
        final InputStream resource_stream = this.openResource("/game.bin");
        try {
            GameCanvas.digits = new Image[resource_stream.read() + (resource_stream.read() << 8)];
            this.skipBytes(resource_stream, GameCanvas.digits.length << 1);
            for (int i = 0; i < GameCanvas.digits.length; ++i) {
                GameCanvas.digits[i] = Image.createImage("/F" + i + ".png");
            }
            // The count must be at least 10 for these indices. An exception at any point is
            // printed, and digits keeps whatever was loaded before it.
            GameCanvas.digits[0] = null;
            GameCanvas.digits[1] = null;
            GameCanvas.digits[3] = Image.createImage("/m0.png");
            GameCanvas.digits[9] = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // two 4-bit tiles are packed into each byte of the map
    private final int tileAt(final int n, final int n2) {
        // Coordinates are in tiles. Anything outside the map returns -1.
        if (n >= 0 && n < GameCanvas.mapWidth && n2 >= 0 && n2 < GameCanvas.mapHeight) {
            // Row-major index. For example, with mapWidth 10, tile (3, 2) is index 23. That index
            // is odd, so the value is byte 11 shifted right by 4, while even index 22 reads the
            // low 4 bits of the same byte.
            final int n3 = n + n2 * GameCanvas.mapWidth;
            if ((n3 & 0x1) == 0x1) {
                return this.mapData[n3 >> 1] >> 4;
            }
            return this.mapData[n3 >> 1] & 0xF;
        }
        else {
            return -1;
        }
    }

    /**
     * Appends a 4-int record to blocks. Entries 0 and 1 are read as pixel x and y by
     * adjustEntries.
     */
    private final void addEntry(final int n, final int n2, final int n3, final int n4) {
        final int[] array = new int[4];
        array[0] = n;
        array[1] = n2;
        array[2] = n3;
        array[3] = n4;
        this.blocks.addElement(array);
    }

    /**
     * Pixel coordinates >> 3 give 8 px tiles. Over any tile other than 1 or 2 the entry moves down
     * 4 px per call. Otherwise y is snapped down to its tile edge; for example, 21 becomes 16.
     */
    private final void adjustEntries() {
        for (int i = this.blocks.size() - 1; i >= 0; --i) {
            final int[] array = (int[])this.blocks.elementAt(i);
            final int tileAt;
            if ((tileAt = this.tileAt(array[0] >> 3, array[1] >> 3)) != 1 && tileAt != 2) {
                final int n = 1;
                array[n] += 4;
            }
            else {
                array[1] = (array[1] >> 3 << 3);
            }
        }
    }

    /**
     * Only acts from state 0. It moves entry 5 to 1 and sets entry 7 to 1. The array must hold at
     * least 8 ints.
     */
    private static void activateEntry(final int[] array) {
        if (array[5] == 0) {
            array[5] = 1;
            array[7] = 1;
        }
    }

    /**
     * Loops from the end so that removeElementAt(i) does not skip the next entry. Each record
     * needs at least 10 ints, and entry 5 is its state.
     */
    private final void updateEntries() {
        for (int i = this.pickups.size() - 1; i >= 0; --i) {
            final int[] array = (int[])this.pickups.elementAt(i);
            switch (array[5]) {
                default: {
                    continue;
                }
                case 0: {
                    final int tileAt;
                    // Probes the tile 14 px below y to decide whether to fall. Entry 6 records the
                    // side the player is on: -1 when x is to the right of playerX, otherwise 1.
                    if ((tileAt = this.tileAt(array[1] >> 3, array[2] + 14 >> 3)) != 1 && tileAt != 2) {
                        final int n = 2;
                        array[n] += 4;
                    }
                    array[6] = ((array[1] > this.playerX) ? -1 : 1);
                    continue;
                }
                case 1: {
                    if (array[7] < 2) {
                        // The counter is compared before it is incremented, so a block is added on
                        // every fourth tick. Starting from entry 7 = 1, one block is added, entry
                        // 7 reaches 2, and the next tick moves the state on to 2.
                        if (array[9]++ > 2) {
                            final int n2 = 7;
                            ++array[n2];
                            array[9] = 0;
                            this.addEntry(array[1], array[2], array[3], array[4]);
                        }
                        continue;
                    }
                    final int n3 = 5;
                    ++array[n3];
                    continue;
                }
                case 2: {
                    // Removed once the pre-increment counter exceeds 20. From 0 that happens on
                    // the 22nd tick in this state.
                    if (array[8]++ > 20) {
                        this.pickups.removeElementAt(i);
                        continue;
                    }
                    continue;
                }
            }
        }
    }
}
