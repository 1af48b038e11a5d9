/*
 * Walks the menu screens in the emulated MIDlet: the sound prompt and opening, the six menu
 * entries, help, about, sound settings, the exit page and the in-game pause menu. Screens are told
 * apart by state number (90 sound prompt, 0 menu, 2 help, 3 about, 110 exit page). Scrolling is
 * read from the static textScrollY, which both the help and about tests check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ScreensTest {
    private static int captionColour() throws Exception {
        // The top-left pixel of gameImages[3] serves as a fingerprint of the caption shown for the
        // selected entry; six different values mean six different captions.
        Image caption = ((Image[])Game.get("gameImages"))[3];
        int[] pixel = new int[1];
        caption.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }

    private static int scroll() throws Exception {
        // A static field, so it is read with a null instance.
        return ((Number)Game.field("textScrollY").get(null)).intValue();
    }

    @Test
    public void soundOnPlaysTheMusicAndTheOpeningEndsInTheMenu() throws Exception {
        Game.fresh();
        Game.waitState(90, 10000);
        // LEFT_SOFT at the sound prompt turns sound on, and the opening then runs in state -1
        // before the menu appears.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the music", () -> Game.get("player") != null, 10000);
        assertTrue((Boolean)Game.get("musicOn"));
        assertEquals(-1, Game.state());
        Game.waitState(0, 30000);
        Game.waitFor("the title images", () -> ((Image[])Game.get("logoImages"))[0] != null, 3000);
    }

    @Test
    public void soundOffStopsTheMusic() throws Exception {
        Game.toMenu();
        assertFalse((Boolean)Game.get("musicOn"));
        // Choosing sound off in toMenu must leave no player.
        assertEquals(null, Game.get("player"));
    }

    @Test
    public void theMenuMovesOverItsSixEntriesShowingEachCaption() throws Exception {
        Game.toMenu();
        int first = captionColour();
        java.util.Set<Integer> captions = new java.util.HashSet<Integer>();
        captions.add(first);
        for (int i = 1; i < 6; ++i) {
            Game.press(Game.DOWN);
            assertEquals(i, Game.getInt("mainMenuIndex"));
            captions.add(captionColour());
        }
        assertEquals(6, captions.size());
        // DOWN at the last entry keeps the cursor there rather than wrapping to 0.
        Game.press(Game.DOWN);
        assertEquals(5, Game.getInt("mainMenuIndex"));
        for (int i = 0; i < 5; ++i) {
            Game.press(Game.UP);
        }
        assertEquals(0, Game.getInt("mainMenuIndex"));
        assertEquals(first, captionColour());
    }

    @Test
    public void helpScrollsWithinItsBoundsAndGoesBack() throws Exception {
        Game.toMenu();
        Game.choose(2);
        Game.waitState(2, 3000);
        // UP at the top keeps the scroll at 0, while DOWN makes it negative.
        Game.press(Game.UP);
        assertEquals(0, scroll());
        Game.press(Game.DOWN);
        assertTrue(scroll() < 0);
        // Forty presses are meant to reach the bottom bound, where one more DOWN changes nothing.
        for (int i = 0; i < 40; ++i) {
            Game.press(Game.DOWN);
        }
        int bottom = scroll();
        Game.press(Game.DOWN);
        assertEquals(bottom, scroll());
        // The title images are not held while help shows.
        assertEquals(null, ((Image[])Game.get("logoImages"))[0]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(0, 3000);
        // the menu loads its title images again
        Game.waitFor("the title images", () -> ((Image[])Game.get("logoImages"))[0] != null, 3000);
    }

    @Test
    public void aboutShowsTheSettingsTextScrollsAndGoesBack() throws Exception {
        Game.toMenu();
        Game.choose(3);
        Game.waitState(3, 3000);
        // The first line of aboutText, split at the breaks that the settings' \n became, must
        // equal the first laid-out line.
        final String first = ((String)Game.get("aboutText")).split("\n")[0];
        Game.waitFor("the About text", () -> {
            String[] lines = (String[])Game.field("aboutLines").get(null);
            return lines != null && first.equals(lines[0]);
        }, 3000);
        Game.press(Game.DOWN);
        assertTrue(scroll() < 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(0, 3000);
    }

    @Test
    public void soundSettingsToggleTheMusicAndReturn() throws Exception {
        Game.toMenu();
        Game.choose(4);
        Game.waitState(90, 3000);
        Game.press(Game.LEFT_SOFT);
        // Each LEFT_SOFT flips the flag and the player together.
        Game.waitFor("the music on", () -> (Boolean)Game.get("musicOn") && Game.get("player") != null, 10000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the music off", () -> !(Boolean)Game.get("musicOn") && Game.get("player") == null, 10000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(0, 3000);
    }

    @Test
    public void exitOpensThePublisherPageAndItsRightKeyEndsTheGame() throws Exception {
        Game.toMenu();
        Game.choose(5);
        Game.waitState(110, 3000);
        Game.press(Game.RIGHT_SOFT);
        // This loop was started by Game.start, so its true result only lands in loopResult; the
        // MIDlet's run, which calls notifyDestroyed on true, is not its caller here.
        Game.waitFor("the loop to end", () -> Game.loopResult != null, 3000);
        assertTrue(Game.loopResult);
    }

    @Test
    public void thePauseMenuResumesOpensSoundSettingsAndGoesToTheMenu() throws Exception {
        Game.play();
        Game.press(Game.LEFT_SOFT);
        // LEFT_SOFT in play opens the pause menu, and FIRE on its first entry closes it.
        assertTrue((Boolean)Game.get("pauseMenuOpen"));
        Game.press(Game.FIRE);
        assertFalse((Boolean)Game.get("pauseMenuOpen"));

        // The second entry opens sound settings, whose RIGHT_SOFT must return to play.
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitState(90, 3000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(1, 3000);

        // Then DOWN and FIRE must lead to the menu, after which mapData is null.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitState(0, 3000);
        assertEquals(null, Game.get("mapData"));
    }
}
