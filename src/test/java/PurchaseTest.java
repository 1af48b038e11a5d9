/*
 * Buys each SMS item through the emulated screens, with Connection's paid flag, set by the tests,
 * deciding whether a send succeeds and its sent count checked afterwards. Each purchase is tried
 * unpaid first, where confirming must reach state 105 with nothing sent. It is then tried paid,
 * where the item's effect must show: the game starting and staying unlocked after a restart, a
 * revived life, ten grenades or held health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class PurchaseTest {
    @After
    public void unpaid() {
        Connection.paid = false;
        Connection.sent = 0;
    }

    private static void confirmAndFail() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.waitState(105, 3000);
        // No message may be counted while unpaid.
        assertEquals(0, Connection.sent);
    }

    private static void loseTheLastLife() throws Exception {
        // respawnHero is called on the test thread with lives already 0, and state 101 must hold
        // as soon as it returns.
        Method fall = GameCanvas.class.getDeclaredMethod("respawnHero");
        fall.setAccessible(true);
        Game.set("lives", 0);
        fall.invoke(Game.canvas);
        assertEquals(101, Game.state());
    }

    /** From play through the shop (99) to the meleeDamage (103) or invincibility (102) page. */
    private static void shop(int page) throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(99, 3000);
        // An even selectedLevel leads to page 103 and an odd one to page 102, so one DOWN is
        // pressed only when the parity is wrong, e.g. when the index is 0 and 102 is wanted.
        if ((Game.getInt("selectedLevel") % 2 == 0) != (page == 103)) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.LEFT_SOFT);
        Game.waitState(page, 3000);
    }

    private static void activationPage() throws Exception {
        Game.toMenu();
        Game.newGame();
        Game.waitState(100, 5000);
        Game.waitFor("the charge bar", () -> Game.getInt("cursorX") >= 106, 5000);
    }

    @Test
    public void activationUnpaidFailsOffersRetryAndBackToTheMenu() throws Exception {
        activationPage();
        confirmAndFail();
        // LEFT_SOFT on the failure page retries and must return to the activation page.
        Game.press(Game.LEFT_SOFT);
        Game.waitState(100, 3000);
        confirmAndFail();
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(0, 3000);
        // Still unpaid, choosing the level-select entry keeps the game in the menu.
        Game.choose(1);
        assertEquals(0, Game.state());
    }

    @Test
    public void activationPaidStartsTheGameAndPersistsAcrossARestart() throws Exception {
        activationPage();
        Connection.paid = true;
        final MenuItem item = (MenuItem)Game.get("frontSprite");
        // One confirm per message, each waited for in item.sent before the next press.
        for (int i = 1; i <= item.total; ++i) {
            final int sent = i;
            Game.press(Game.LEFT_SOFT);
            Game.waitFor("message " + i, () -> item.sent == sent, 5000);
        }
        Game.waitState(1, 10000);
        assertEquals(item.total, Connection.sent);
        // Unlike fresh, stop and start keep the record stores, so the new canvas must read the
        // paid count back and open the level select.
        Game.stop();
        Game.start();
        Game.waitState(90, 10000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(0, 30000);
        Game.choose(1);
        Game.waitState(6, 5000);
    }

    @Test
    public void reviveUnpaidGoesToTheMenuAndPaidRestoresOneLife() throws Exception {
        Game.play();
        loseTheLastLife();
        confirmAndFail();
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(0, 5000);

        Game.play();
        loseTheLastLife();
        Connection.paid = true;
        Game.press(Game.LEFT_SOFT);
        Game.waitState(1, 3000);
        // Paid, one message revives with exactly one life.
        assertEquals(1, Game.getInt("lives"));
        assertEquals(1, Connection.sent);
    }

    @Test
    public void grenadesUnpaidReturnToPlayAndPaidAddTen() throws Exception {
        Game.play();
        shop(103);
        confirmAndFail();
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(1, 3000);

        int grenades = Game.getInt("grenadeCount");
        Connection.paid = true;
        shop(103);
        Game.press(Game.LEFT_SOFT);
        Game.waitState(1, 3000);
        assertEquals(grenades + 10, Game.getInt("grenadeCount"));
    }

    @Test
    public void invincibilityUnpaidReturnsToPlayAndPaidHoldsHealth() throws Exception {
        Game.play();
        shop(102);
        confirmAndFail();
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(1, 3000);

        Connection.paid = true;
        shop(102);
        Game.press(Game.LEFT_SOFT);
        Game.waitState(1, 3000);
        assertTrue((Boolean)Game.get("menuConfirmed"));
        Game.set("health", 3);
        Game.waitFor("health held", () -> Game.getInt("health") == 10, 3000);
        // bought once, it is not offered again until it runs out
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        // After one DOWN, an even index means the cursor is on the 103 entry, so a second DOWN
        // moves it to the 102 entry.
        if (Game.getInt("selectedLevel") % 2 == 0) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.LEFT_SOFT);
        assertEquals(99, Game.state());
    }
}
