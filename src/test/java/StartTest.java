/*
 * Boots the game, expects state 91, waits up to 10000 for state 90, then expects prevState to read
 * 91.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsTheSplashThenTheSoundPrompt() throws Exception {
        Game.boot();
        assertEquals(91, Game.state());
        Game.waitState(90, 10000);
        assertEquals(91, Game.getInt("prevState"));
    }
}
