/*
 * Plays real stages in the emulated MIDlet and checks what they lead to: stage loading, shooting
 * and drops, the tank and plane stages, the mission ending and its save, hit boxes and the revive
 * offer. Most tests start from Game.play. Some then hold keys through the emulator. Others first
 * use holdLoop to keep the loop out of play, then call the canvas's private methods by reflection
 * to run one step on a shot or enemy they built themselves. Fields are read and written by name,
 * so renaming a GameCanvas field breaks these tests only at run time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class PlayTest {
    /**
     * Raw key codes, not among Game's MIDP codes, passed straight to the emulator.
     */
    static final int GRENADE = 109, JUMP = 114;

    /**
     * Size of the canvas's Vector field with this name, such as shots, enemies, items or crates.
     */
    private static int count(String vector) throws Exception {
        return ((Vector)Game.get(vector)).size();
    }

    /**
     * Invokes a private GameCanvas method on the current canvas by reflection. The parameter types
     * are built as one int per argument, so only a method taking exactly that many ints matches;
     * otherwise getDeclaredMethod throws NoSuchMethodException.
     */
    private static void call(String method, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; ++i) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = GameCanvas.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(Game.canvas, values);
    }

    /** Walks right, firing, until the stage id is the one wanted. */
    private static void advanceTo(final int stage) throws Exception {
        // RIGHT and FIRE are held together so the player shoots while walking. Only RIGHT is let
        // go in the finally, so FIRE is still down on return for the caller to release.
        Game.down(Game.RIGHT);
        Game.down(Game.FIRE);
        try {
            Game.waitFor("stage " + stage, () -> Game.getInt("currentStageId") == stage, 60000);
        } finally {
            Game.up(Game.RIGHT);
        }
    }

    /**
     * Keeps the game loop out of play and clears the shots, enemies and invincibility, so that the
     * test runs its own shot or enemy itself.
     */
    private static void holdLoop() throws Exception {
        // While inputLocked is set, Game.waitState also treats the game as busy. The wait for the
        // tick count to move lets at least one tick pass under the lock before the lists are
        // cleared.
        Game.set("inputLocked", true);
        final int tick = Game.getInt("tickCount");
        Game.waitFor("a tick", () -> Game.getInt("tickCount") != tick, 1000);
        ((Vector)Game.get("shots")).removeAllElements();
        ((Vector)Game.get("enemies")).removeAllElements();
        // With no invulnerability left, a hit the test sets up changes health at once.
        Game.set("invulnerableTime", 0);
    }

    /** The player's box: half width and height above playerY. */
    private static int[] heroFrame() throws Exception {
        // The tests below use this as top = playerY - frame[1] and right edge = playerX +
        // frame[0].
        return ((int[][][])Game.get("animFrames"))[Game.getInt("animId")][Game.getInt("animFrame")];
    }

    /** A drop put where the vehicle is: moving and firing, it must collect it. */
    private static void vehicleMovesFiresAndCollects() throws Exception {
        // The wait compares against the vehicle's own start, so a move of even one pixel to the
        // right passes.
        final int x = Game.getInt("playerX");
        Game.down(Game.RIGHT);
        Game.waitFor("the vehicle to move", () -> Game.getInt("playerX") > x, 3000);
        Game.up(Game.RIGHT);
        Game.down(Game.FIRE);
        Game.waitFor("a shot", () -> {
            Vector shots = (Vector)Game.get("shots");
            // Only a shot whose first slot is 2 counts, so a shot of another kind, such as the
            // kind 1 the grenade test waits for, does not end the wait.
            return shots.size() > 0 && ((int[])shots.elementAt(0))[0] == 2;
        }, 3000);
        int score = Game.getInt("playerScore");
        // The drop is placed on the vehicle itself with 50 as its last argument, and the score
        // must rise by exactly that: a score of 120 before must read 170 once the drop is
        // collected.
        call("addItem", Game.getInt("playerX"), Game.getInt("playerY"), 0, 50);
        Game.waitFor("the drop collected", () -> count("items") == 0, 3000);
        assertEquals(score + 50, Game.getInt("playerScore"));
    }

    @Test
    public void aNewGameReachesStageOne() throws Exception {
        Game.play();
        assertEquals(1, Game.getInt("currentStageId"));
        assertEquals(1, Game.getInt("missionNumber"));
        // vehicleMode is 0 here, against 2 on the tank stage and 1 on the plane stage below.
        assertEquals(0, Game.getInt("vehicleMode"));
    }

    @Test
    public void walkingToTheEndOfAStageLoadsTheNext() throws Exception {
        Game.play();
        // invincibility, as if bought, lasts until the next stage
        Game.set("menuConfirmed", true);
        advanceTo(2);
        // Once the next stage loads, the player is back near the left edge, and by then the
        // invincibility flag must be cleared.
        Game.waitFor("the player at the left edge", () -> Game.getInt("playerX") < 100, 1000);
        assertEquals(false, Game.get("menuConfirmed"));
    }

    @Test
    public void theSoldierShootsThrowsBreaksTheCrateAndFreesThePrisoner() throws Exception {
        Game.play();
        int grenades = Game.getInt("grenadeCount");
        // held until the throw, so it is thrown once
        Game.down(GRENADE);
        Game.waitFor("a throw", () -> Game.getInt("grenadeCount") < grenades, 3000);
        Game.up(GRENADE);
        Game.waitFor("a grenade", () -> {
            Vector shots = (Vector)Game.get("shots");
            return shots.size() > 0 && ((int[])shots.elementAt(0))[0] == 1;
        }, 3000);
        // Exactly one grenade is gone, so holding the key threw only once.
        assertEquals(grenades - 1, Game.getInt("grenadeCount"));

        Game.down(Game.RIGHT);
        Game.down(Game.FIRE);
        Game.waitFor("a shot", () -> count("shots") > 0, 3000);
        // the prisoner's drop is the heavy gun, the crate's five grenades
        Game.waitFor("the heavy gun", () -> Game.getInt("gunType") == 1, 20000);
        Game.waitFor("the crate broken", () -> count("crates") == 0, 20000);
        // One grenade was thrown and the crate gives five, so the count ends four above the start:
        // from 3 it reads 2 after the throw and 7 after the crate.
        Game.waitFor("its grenades", () -> Game.getInt("grenadeCount") == grenades + 4, 5000);
        Game.waitFor("the enemy's score", () -> Game.getInt("playerScore") > 0, 30000);
        // FIRE is left held; the next test's Game.fresh clears keyBits.
        Game.up(Game.RIGHT);
    }

    @Test
    public void theTankStagePlays() throws Exception {
        Game.play();
        advanceTo(4);
        Game.waitFor("the tank", () -> Game.getInt("vehicleMode") == 2, 1000);
        // FIRE, held since advanceTo, is released so that the helper's own FIRE press is a new
        // one.
        Game.up(Game.FIRE);
        vehicleMovesFiresAndCollects();
    }

    @Test
    public void thePlaneStagePlaysFromLevelSelect() throws Exception {
        Game.toMenu();
        // fresh deleted mission_mark, so this adds record 1 with value 2. It must be written
        // before the level select is opened.
        RecordStore marks = RecordStore.openRecordStore("mission_mark", true);
        marks.addRecord(new byte[] {2}, 0, 1);
        marks.closeRecordStore();
        // With the activation item fully sent, choose(1) opens the level select (state 6). Unpaid,
        // the game stays in the menu, as the purchase tests show.
        MenuItem activation = (MenuItem)Game.get("frontSprite");
        activation.sent = activation.total;
        Game.choose(1);
        Game.waitState(6, 5000);
        // One DOWN picks the second mission, which must start on stage 5 in vehicle mode 1.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitState(1, 5000);
        assertEquals(5, Game.getInt("currentStageId"));
        assertEquals(1, Game.getInt("vehicleMode"));
        vehicleMovesFiresAndCollects();
    }

    @Test
    public void finishingMissionOnePlaysTheEndingSavesAndStartsMissionTwo() throws Exception {
        Game.play();
        // the ending runs inside one tick, so it is watched from the game's own thread: each of its
        // frames walks the score popups, and this list notes the hero's animation as it does
        final Field animation = Game.field("animId");
        final boolean[] ending = {false};
        Game.set("scorePopups", new Vector() {
            public synchronized int size() {
                try {
                    // The |= keeps the flag true once any call has seen animation 43, whatever
                    // later calls see.
                    ending[0] |= animation.getInt(Game.canvas) == 43;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return super.size();
            }
        });
        // After stage 15 is reached, the mission must turn to 2 without further keys, allowing up
        // to a minute.
        advanceTo(15);
        Game.waitFor("mission 2", () -> Game.getInt("missionNumber") == 2, 60000);
        assertTrue(ending[0]);
        Game.waitFor("stage 5", () -> Game.getInt("currentStageId") == 5, 1000);
        Game.waitFor("mission 2 saved", () -> {
            RecordStore marks = RecordStore.openRecordStore("mission_mark", true);
            // Record 1 of mission_mark must hold 2, the mission just reached.
            boolean saved = marks.getNumRecords() > 0 && marks.getRecord(1)[0] == 2;
            marks.closeRecordStore();
            return saved;
        }, 3000);

        // LEFT_SOFT opens the pause menu. Two DOWNs and FIRE pick its third entry, which must lead
        // to the main menu.
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitState(0, 5000);
        Game.choose(1);
        Game.waitState(6, 5000);
        Game.press(Game.DOWN);
        // In the level select the cursor can now reach mission 2, which is read back from the
        // saved mark.
        assertEquals(2, Game.getInt("selectedMission"));
    }

    @Test
    public void aShotFiredDownMissesThePlayerBelowIt() throws Exception {
        Game.play();
        holdLoop();
        int[] shot = ((int[][])Game.get("shotTypes"))[3];
        int top = Game.getInt("playerY") - heroFrame()[1];
        // a ceiling turret's shot, its box (a frame turned upright) ending 30 px over the player
        call("addShot", 3, Game.getInt("playerX"), top - 30 - shot[11] + shot[7], 0, 1000, 2, 0, 0);
        int health = Game.getInt("health");
        // moveShots runs once, called directly while holdLoop keeps the loop out of play. Health
        // must not change, because the shot's box ends above the player's top.
        call("moveShots");
        assertEquals(health, Game.getInt("health"));
    }

    @Test
    public void aPatrollingEnemysBlastHitsThePlayerBehindIt() throws Exception {
        Game.play();
        holdLoop();
        int[] kind = ((int[][])Game.get("enemyTypes"))[0];
        // This writes into the enemyTypes array the canvas holds, so the change lasts as long as
        // this canvas does.
        kind[4] = 3;
        int[] frame = ((int[][][][])Game.get("enemyFrames"))[0][1][0];
        // Fifteen slots, all zero except those set below.
        int[] enemy = new int[15];
        // facing right, blasting, its mirrored blast box over the player's right edge
        enemy[2] = Game.getInt("playerX") + heroFrame()[0] + frame[2];
        enemy[3] = Game.getInt("playerY");
        enemy[5] = 1;
        enemy[6] = 1;
        enemy[8] = 100;
        enemy[9] = 50;
        enemy[10] = 40;
        enemy[13] = 14;
        ((Vector)Game.get("enemies")).addElement(enemy);
        int health = Game.getInt("health");
        // One direct updateEntities call. The expected loss is kind[2] of this enemy type.
        call("updateEntities");
        assertEquals(health - kind[2], Game.getInt("health"));
    }

    @Test
    public void losingTheLastLifeOpensTheReviveOffer() throws Exception {
        Game.play();
        // Ten damage at once must take the last life and open state 101.
        call("takeDamage", 10);
        Game.waitState(101, 5000);
        assertEquals(0, Game.getInt("lives"));
    }
}
