import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void visitingThePublisherEndsTheGameAndDestroysTheMidlet() throws Exception {
        Game.boot();
        Game.waitState(90, 10000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitState(0, 30000);
        Game.choose(5);
        Game.waitState(110, 3000);
        // held, not released: the MIDlet may be gone before a release could be sent
        Game.down(Game.LEFT_SOFT);
        Game.waitFor("the MIDlet to be destroyed", () -> !(Game.current() instanceof GameCanvas), 5000);
        assertFalse(Game.current() instanceof GameCanvas);
    }
}
