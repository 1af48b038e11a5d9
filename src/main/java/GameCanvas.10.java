import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    // 1 on a Nokia 3650, which needs its own key layout
    private int nokiaPlatform = "nokia3650".equals(System.getProperty("microedition.platform").toLowerCase()) ? 1 : 0;
    private byte lastBytesWritten;
    private boolean active;
    private String message;
    private String wasFinishedMessage;
    private String aboutText;
    private int price;
    private int total;
    private MenuItem frontSprite;
    private MenuItem backSprite;
    private MenuItem bonusMenu;
    private MenuItem orderFour;
    private boolean unfinishedGame;
    private static int overlayGreen = 24;
    private static int overlayBlue = 100;
    // ARGB colour of the translucent overlay
    private static int currentStyle = (overlayAlpha << 24) + (overlayRed << 16) + (overlayGreen << 8) + overlayBlue;
    /**
     * Face 64 is FACE_PROPORTIONAL, style 0 is STYLE_PLAIN and size 8 is SIZE_SMALL. smallFont
     * below uses face 0, FACE_SYSTEM, at the same style and size.
     */
    private static Font SENT_ITEMS = Font.getFont(64, 0, 8);
    private Image getFrameCount;
    private Image getOriginX;
    private int isSpawnAllowed;
    private Image[] frontFrames;
    private boolean mainColor;
    private int phase = -10;
    private boolean expired = false;
    private Image[] titleImages;
    private int titleTopX;
    private int titleBottomX;
    /**
     * Static fields are set before instance fields, so score is already 320 here. That gives 320 -
     * 320 / 4 = 240.
     */
    private int threeQuarterWidth = score - score / 4;
    private int hasBackPage;
    private int isMsgPending;
    private Image[] loadingImages;
    private int[] hasCurrentPkg = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    private int labelScroll;
    private final int[] slotValues = new int[8];
    private static String[] aboutLines;
    private static String[] noticeLines;
    private static String[] helpLines;
    private static int noticeScrollY;
    private int level = 1;
    private static Image[] digits;
    private int[][] cellValues;
    private int UINT = 50;
    private static Graphics screenGraphics;
    private static Font smallFont = Font.getFont(0, 0, 8);
    protected static int score = 320;
    protected static int baseWidth = 240;
    private static int isDebugEnabled = 0;
    private static int[] inputLockTimer = new int[9];

    protected final void paint(Graphics g) {
        // This runs before the expired check, so UINT drops to 10 even on frames that draw
        // nothing.
        if (unfinishedGame) {
            UINT = 10;
        }
        if (expired) {
            return;
        }

        // The graphics context is kept in a static field so the helper drawing methods can paint
        // onto the same frame.
        screenGraphics = g;
        // score and baseWidth act as the screen width and height throughout paint. The clip is
        // reset first because earlier frames may have left it narrowed.
        g.setClip(0, 0, score, baseWidth);
        g.setFont(smallFont);
        g.setColor(0);
        g.fillRect(0, 0, score, baseWidth);
        if (!expired) {
            switch (phase) {
                case -1:
                    drawSplash();
                    break;

                case 0:
                    // Dropping these references lets those images be collected once nothing else
                    // holds them.
                    digits[2] = null;
                    digits[4] = null;
                    screenGraphics.setClip(0, 0, score, baseWidth);
                    screenGraphics.drawImage(titleImages[0], 0, 0, 0);
                    // The shift binds after the subtraction, so this is (baseWidth - height) / 2,
                    // which centres the image vertically. A 40-pixel-high image lands at y = (240
                    // - 40) >> 1 = 100.
                    screenGraphics.drawImage(titleImages[1], score >> 1, baseWidth - titleImages[1].getHeight() >> 1, 17);
                    screenGraphics.drawImage(titleImages[2], titleTopX, (baseWidth >> 1) - titleImages[2].getHeight() - 10, 0);
                    screenGraphics.drawImage(titleImages[3], titleBottomX, (baseWidth >> 1) + 10, 0);
                    // Anchor 17 is HCENTER | TOP. Elsewhere, 36 is LEFT | BOTTOM and 40 is RIGHT |
                    // BOTTOM, which place the soft key labels in the bottom corners.
                    screenGraphics.drawImage(digits[3], score >> 1, baseWidth - 40, 17);
                    break;

                case 1:
                    drawScene();
                    releaseImages(titleImages);
                    break;

                case 2:
                    screenGraphics.setClip(0, 0, score, baseWidth);
                    helpLines = wrapText(helpText, score - 20, smallFont, '\n');
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, score, baseWidth);
                    screenGraphics.setColor(-1);
                    tintBlue(screenGraphics, score, baseWidth, helpLines);
                    screenGraphics.drawString("\u8FD4\u56DE", score, baseWidth, 40);
                    releaseImages(titleImages);
                    break;

                case 3:
                    screenGraphics.setClip(0, 0, score, baseWidth);
                    aboutLines = wrapText(aboutText, score - 20, smallFont, '\n');
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, score, baseWidth);
                    screenGraphics.setColor(-1);
                    tintBlue(screenGraphics, score, baseWidth, aboutLines);
                    screenGraphics.drawString("\u8FD4\u56DE", score, baseWidth, 40);
                    releaseImages(titleImages);
                    break;

                case 4:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, score, baseWidth);
                    screenGraphics.setColor(255, 0, 0);
                    screenGraphics.drawString("\u60A8\u5DF2\u6B7B\u4EA1~~~~", score >> 1, baseWidth >> 1, 17);
                    releaseImages(titleImages);
                    break;

                case 5:
                    drawRecords();
                    releaseImages(titleImages);
                    break;

                case 6:
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, score, baseWidth);
                    screenGraphics.fillRect(0, 0, score, baseWidth);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawImage(digits[5], 61, 79, 0);
                    screenGraphics.setColor(0xbdbdbd);
                    // Rows are 21 pixels apart, so level 1 frames the row at y = 78 and level 3
                    // the row at y = 120.
                    screenGraphics.drawRect(59, 78 + (level - 1) * 21, 59, 21);
                    fillShortArray(59, 95, (short) 20480);
                    releaseImages(titleImages);
                    break;

                case 7:
                    screenGraphics.setClip(0, 0, score, baseWidth);
                    screenGraphics.setColor(0xbbbbbb);
                    screenGraphics.fillRect(0, baseWidth - 50, 0, 10);
                    releaseImages(titleImages);
                    break;

                case 90:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, score, baseWidth);
                    if (mainColor) {
                        screenGraphics.drawImage(frontFrames[1], score >> 1, baseWidth >> 1, 17);
                    } else {
                        screenGraphics.drawImage(frontFrames[0], score >> 1, baseWidth >> 1, 17);
                    }
                    screenGraphics.setColor(-1);
                    screenGraphics.drawString("\u662F\u5426\u5F00\u542F\u97F3\u4E50", score >> 1, (baseWidth >> 1) + 25, 17);
                    screenGraphics.drawImage(frontFrames[2], 0, baseWidth, 36);
                    screenGraphics.drawImage(frontFrames[3], score, baseWidth, 40);
                    break;

                case 91:
                    // The first image shows while isSpawnAllowed is below 20. The break keeps the
                    // second image from also being drawn.
                    if (isSpawnAllowed < 20) {
                        screenGraphics.setColor(-1);
                        screenGraphics.fillRect(0, 0, score, baseWidth);
                        screenGraphics.drawImage(getFrameCount, score >> 1, baseWidth - getFrameCount.getHeight() >> 1, 17);
                        break;
                    }
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(0, 0, score, baseWidth);
                    screenGraphics.drawImage(getOriginX, score >> 1, baseWidth - getOriginX.getHeight() >> 1, 17);
                    break;

                case 98:
                    drawGameScreen();
                    break;

                case 99:
                    drawScene();
                    screenGraphics.setClip(0, 0, score, baseWidth);
                    Painter.fillOverlay(screenGraphics, currentStyle, 0, 0, score, baseWidth);
                    screenGraphics.setColor(-1);
                    // The parity of labelScroll picks which of the two options is drawn in the
                    // highlight colour: even highlights the upper one, odd the lower one. A
                    // negative odd labelScroll gives -1 here and highlights neither.
                    if (labelScroll % 2 == 0) {
                        screenGraphics.setColor(0xedde35);
                        screenGraphics.drawString("\u300C\u8D2D\u4E70\u624B\u96F7\u300D", score >> 1, baseWidth >> 2, 17);
                        screenGraphics.setColor(-1);
                        screenGraphics.drawString("\u300C\u8D2D\u4E70\u65E0\u654C\u300D", score >> 1, baseWidth >> 1, 17);
                    }
                    if (labelScroll % 2 == 1) {
                        screenGraphics.setColor(-1);
                        screenGraphics.drawString("\u300C\u8D2D\u4E70\u624B\u96F7\u300D", score >> 1, baseWidth >> 2, 17);
                        screenGraphics.setColor(0xedde35);
                        screenGraphics.drawString("\u300C\u8D2D\u4E70\u65E0\u654C\u300D", score >> 1, baseWidth >> 1, 17);
                    }
                    screenGraphics.setColor(-1);
                    screenGraphics.drawString("\u786E\u5B9A", 0, baseWidth, 36);
                    screenGraphics.drawString("\u8FD4\u56DE", score, baseWidth, 40);
                    break;

                case 100:
                    screenGraphics.drawImage(loadingImages[0], 0, 0, 0);
                    // loadingImages[1] is treated as a strip of four equal frames. The clip is one
                    // frame wide, and the image is shifted left by isMsgPending % 4 frame widths
                    // so only that frame shows. For a 160-pixel strip with isMsgPending = 6, frame
                    // 2 is shown and the image starts at hasBackPage - 80.
                    screenGraphics.setClip(hasBackPage, baseWidth - 70, loadingImages[1].getWidth() / 4, loadingImages[1].getHeight());
                    screenGraphics.drawImage(loadingImages[1], hasBackPage - loadingImages[1].getWidth() / 4 * (isMsgPending % 4), baseWidth - 70, 0);
                    screenGraphics.setClip(0, 0, score, baseWidth);
                    // Each copy's x is the same base offset multiplied by hasCurrentPkg[j]. With
                    // the values 1 to 24, this draws 24 copies at growing multiples of that
                    // offset.
                    for (int j = 0; j < hasCurrentPkg.length; j++)
                        screenGraphics.drawImage(loadingImages[2], (hasBackPage - loadingImages[1].getWidth() / 4 * (isMsgPending % 4) + loadingImages[1].getWidth()) * hasCurrentPkg[j], baseWidth - 65, 0);

                    // The text is rebuilt on every frame from total, price, lastBytesWritten and
                    // frontSprite.sent. The displayed counts therefore always match the current
                    // state, and the next message is shown as sent + 1.
                    frontSprite.lines = wrapText("\u60A8\u73B0\u5728\u4F7F\u7528\u7684\u662F\u793A\u4F8B\u516C\u53F8\u63D0\u4F9B\u7684\u5168\u80FD\u52A9\u7406\u4E1A\u52A1\u3002\u70B9\u51FB\u201C\u786E\u8BA4\u201D\uFF0C\u77ED\u4FE1\u70B9\u64AD\u83B7\u5F97\u6FC0\u6D3B\u6B63\u7248\u6E38\u620F\u3002\u5171\u8BA1" + total + "\u5143\uFF0C" + price + "\u5143/\u6761\uFF0C\u5171\u9700\u53D1\u9001" + lastBytesWritten + "\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\u3002" +
                            "\u60A8\u5DF2\u53D1\u9001" + frontSprite.sent + "\u6761\uFF0C\u73B0\u53D1\u9001\u7B2C" + (frontSprite.sent + 1) + "\u6761\u3002" +
                            "\u5BA2\u670D\u7535\u8BDD4000123456\u3002\u4FE1\u606F\u8D39\u7531\u79FB\u52A8\u8FD0\u8425\u5546\u4EE3\u6536\u3002", score, SENT_ITEMS, 'n');
                    // The scrolling page only appears once hasBackPage reaches score / 3, which is
                    // 106 at a width of 320.
                    if (hasBackPage >= score / 3)
                        drawScrollPage(screenGraphics, 0, 0, score, baseWidth, null, score, baseWidth, frontSprite.lines, frontSprite.sent, frontSprite.total);
                    break;

                case 101:
                    drawScene();
                    drawScrollPage(screenGraphics, 0, 0, score, baseWidth, null, score, baseWidth, backSprite.lines, backSprite.sent, backSprite.total);
                    break;

                case 102:
                    drawScene();
                    drawScrollPage(screenGraphics, 0, 0, score, baseWidth, null, score, baseWidth, orderFour.lines, orderFour.sent, orderFour.total);
                    break;

                case 103:
                    drawScene();
                    drawScrollPage(screenGraphics, 0, 0, score, baseWidth, null, score, baseWidth, bonusMenu.lines, bonusMenu.sent, bonusMenu.total);
                    break;

                case 105:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, score, baseWidth);
                    screenGraphics.setColor(-1);
                    screenGraphics.drawString("\u53D1\u9001\u5931\u8D25", score >> 1, baseWidth >> 1, 17);
                    screenGraphics.drawString("\u91CD\u8BD5", 0, baseWidth, 36);
                    screenGraphics.drawString("\u8FD4\u56DE", score, baseWidth, 40);
                    break;

                case 110:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, score, baseWidth);
                    screenGraphics.setColor(-1);
                    noticeLines = wrapText(wasFinishedMessage, score, SENT_ITEMS, '\n');
                    // keep the scrolling text above the soft key labels
                    screenGraphics.setClip(0, 0, score, baseWidth - smallFont.getHeight() - 5);
                    for (int l = 0; l < noticeLines.length; l++) {
                        screenGraphics.drawString(noticeLines[l], score >> 1, (baseWidth >> 1) + noticeScrollY + l * smallFont.getHeight(), 17);
                    }

                    // The full clip is restored so the soft key labels near the bottom are not cut
                    // off by the text clip.
                    screenGraphics.setClip(0, 0, score, baseWidth);
                    screenGraphics.drawString("\u8BBF\u95EE", 0, baseWidth - 10, 36);
                    screenGraphics.drawString("\u9000\u51FA", score, baseWidth - 10, 40);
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
     * isDebugEnabled holds the bits of all keys currently down, one bit per action from
     * mapKeyToAction. A key of 0 changes nothing. A value with several bits set updates the mask
     * but matches no case below, so no timer changes.
     */
    private static void setKeyMask(int key, boolean pressed) {
        if (pressed) {
            isDebugEnabled |= key;
        } else {
            isDebugEnabled &= ~key;
        }
        // The timer index is the bit position of the key: 1 uses slot 0 and 256 uses slot 8. A
        // press sets the slot to 3 and a release clears it. The mask and the timers are static, so
        // every canvas shares them.
        switch (key) {
            case 1:
                inputLockTimer[0] = pressed ? 3 : 0;
                break;

            case 2:
                inputLockTimer[1] = pressed ? 3 : 0;
                break;

            case 4:
                inputLockTimer[2] = pressed ? 3 : 0;
                break;

            case 8:
                inputLockTimer[3] = pressed ? 3 : 0;
                break;

            case 16:
                inputLockTimer[4] = pressed ? 3 : 0;
                break;

            case 32:
                inputLockTimer[5] = pressed ? 3 : 0;
                break;

            case 64:
                inputLockTimer[6] = pressed ? 3 : 0;
                break;

            case 128:
                inputLockTimer[7] = pressed ? 3 : 0;
                break;

            case 256:
                inputLockTimer[8] = pressed ? 3 : 0;
                break;
        }
    }

}
