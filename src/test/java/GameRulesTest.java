/*
 * Runs the game's rules against the real game inside an emulator that GameJobsTest.menu leaves at
 * its main menu, started with Emulator.NO_SERVER, reaching its fields and methods by name through
 * e. The setup puts the test's own Vector in as the game's placed list and fixes the random
 * source, so every spawn can be counted and every roll is known. The tests read objects as int
 * arrays: x and y in [2] and [3] kept times 8, speed in [5], stage in [7] and a score bonus in
 * [10]. Each test stops the emulator afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of Game that the jobs rest on, run inside the started MIDlet at its main menu. */
public class GameRulesTest
{
    /**
     * The running game, whose fields and methods the tests reach by name.
     */
    Emulator e;
    /**
     * Installed as the game's placed list, so each object the game spawns shows up here, and spawn
     * can tell from the size whether one was added.
     */
    Vector placed;

    @Before
    public void menu() throws Exception
    {
        e = GameJobsTest.menu(Emulator.NO_SERVER, true);
        placed = new Vector();
        e.set("placed", placed);
        // Every test starts from a fixed value of 0 unless it sets its own.
        random(0);
    }

    @After
    public void stop() throws Exception
    {
        e.stop();
    }

    void random(int value) throws Exception
    {
        e.set("random", new GameJobsTest.FixedRandom(value));
    }

    /**
     * Builds a spawn row with the kind in [1], the placement in [3], x and y in [4] and [5] and
     * zero spans. It returns the new object, looked up by its kind, or null when the placed list
     * did not grow, as when no slot is free.
     */
    int[] spawn(int kind, int placement, int x, int y) throws Exception
    {
        int size = placed.size();
        e.call("spawnObject", new int[] { 0, kind, 0, placement, x, y, 0, 0 });
        return placed.size() > size ? (int[]) e.call("findObject", kind, -1) : null;
    }

    int[][] spawnTable() throws Exception
    {
        return (int[][]) e.get("spawnTable");
    }

    boolean act(int[] data, int action) throws Exception
    {
        return (Boolean) e.call("handleAction", data, action);
    }

    int score() throws Exception
    {
        return (Integer) e.get("score");
    }

    @Test
    public void chanceRowsPickTheFirstRowAtOrAboveTheRoll() throws Exception
    {
        // 13 << 5 is 416, which the assertions treat as a roll of 13; the first chance row at or
        // above it has threshold 22 and spawns kind 3 with 1 in [4].
        random(13 << 5);
        e.call("spawnDue");
        assertEquals(1, placed.size());
        int[] data = (int[]) placed.elementAt(0);
        assertEquals(3, data[0]);
        assertEquals("the row with threshold 22 moves left", 1, data[4]);

        placed.removeAllElements();
        // A roll of 98 is above every threshold, so spawnDue places nothing rather than falling
        // back to some row.
        random(98 << 5);
        e.call("spawnDue");
        assertEquals("no row reaches 98", 0, placed.size());

        random(13 << 5);
        // With 79 objects already listed, the same roll of 13 that spawned one above adds nothing.
        for (int i = 0; i < 79; i++)
            placed.addElement(data);
        e.call("spawnDue");
        assertEquals(79, placed.size());
    }

    @Test
    public void timedRowsFireAtTheirSecondOnly() throws Exception
    {
        // Timed rows must match secondsLeft exactly: 44 fires none, while 45 fires two rows, a
        // kind 59 at x 308 and a kind 61 at x 300.
        e.set("secondsLeft", 44);
        e.call("spawnTimed");
        assertEquals(0, placed.size());
        e.set("secondsLeft", 45);
        e.call("spawnTimed");
        assertEquals(2, placed.size());
        assertEquals(308 << 3, ((int[]) e.call("findObject", 59, -1))[2]);
        assertEquals(300 << 3, ((int[]) e.call("findObject", 61, -1))[2]);
    }

    @Test
    public void placementsZeroAndOneAddSpanAndLayerOffset() throws Exception
    {
        // Spans of 10 in [6] and [7] add 3 to x 100 and to y 20 under this roll, and positions are
        // kept times 8, so 103 is stored as 824.
        random(13 << 5);
        e.call("spawnObject", new int[] { 50, 3, 0, 0, 100, 20, 10, 10 });
        int[] data = (int[]) placed.elementAt(0);
        assertEquals(103 << 3, data[2]);
        assertEquals(23 << 3, data[3]);

        data = spawn(6, 0, 100, 20);
        assertEquals("a span of 0 adds nothing", 100 << 3, data[2]);

        ((int[]) e.get("layerOffsets"))[1] = 800;
        // Placement 1 adds the offset 800 written just above to x in the same eighths: 10 << 3 is
        // 80, and 80 plus 800 is 880, which is 110 << 3; y stays at 30.
        data = spawn(4, 1, 10, 30);
        assertEquals(110 << 3, data[2]);
        assertEquals(30 << 3, data[3]);
    }

    @Test
    public void placementTwoTakesFreeSlotsAndRemovalFreesThem() throws Exception
    {
        // This is the game's own array, so the slot flags in [3] are seen changing here: 1 marks a
        // free slot and 0 a taken one.
        int[][] table = spawnTable();
        for (int i = 0; i < 5; i++)
            assertTrue(spawn(58, 2, 0, 0) != null);
        // The five spawns take rows 2 to 6, and each object sits at its row's x and y from [4] and
        // [5].
        for (int row = 2; row < 7; row++)
        {
            assertEquals("slot " + row + " taken", 0, table[row][3]);
            int[] data = (int[]) e.call("findObject", 58, row);
            assertEquals(table[row][4] << 3, data[2]);
            assertEquals(table[row][5] << 3, data[3]);
        }
        assertNull("no free slot places nothing", spawn(58, 2, 0, 0));
        assertEquals(5, placed.size());

        // Removing the object from row 4 hands its slot back, and the next placement-two spawn
        // takes row 4 again because it is the only free row.
        e.call("removeObject", placed.indexOf(e.call("findObject", 58, 4)));
        assertEquals(1, table[4][3]);
        spawn(58, 2, 0, 0);
        assertEquals(0, table[4][3]);
    }

    @Test
    public void setStageRerollsTheSpeedOnlyWhenForcedOrWhenItChanges() throws Exception
    {
        random(5);
        int[] data = spawn(3, 0, 0, 0);
        assertEquals("16 + 5 % 8", 21, data[5]);
        // Setting the same stage 0 unforced keeps 21 despite the new roll, forcing it rerolls to
        // 16 + 3 = 19, and changing to stage 2 puts 2 in [7] and, for kind 3, speed 0, 24 in [6]
        // and -1 in [9].
        random(3);
        e.call("setStage", data, 0, false);
        assertEquals(21, data[5]);
        e.call("setStage", data, 0, true);
        assertEquals(19, data[5]);
        e.call("setStage", data, 2, false);
        assertEquals(0, data[5]);
        assertEquals(24, data[6]);
        assertEquals(2, data[7]);
        assertEquals(-1, data[9]);
    }

    @Test
    public void actionsZeroToTwoPullThePlugsAndTheBeamWithTheirHints() throws Exception
    {
        // All three actions are called on the left plug, yet action 1 moves the right plug and
        // action 2 the beam; action 0 scores 20 and action 2 adds 50, for 70.
        int[] left = spawn(34, 0, 250, 100), right = spawn(35, 0, 260, 100), beam = spawn(11, 0, 270, 60);
        assertTrue(act(left, 0));
        assertEquals(1, left[7]);
        assertEquals(20, score());
        assertEquals(e.text(41), e.get("hintText"));
        assertTrue(act(left, 1));
        assertEquals(1, right[7]);
        assertEquals(e.text(41), e.get("hintText"));
        assertTrue(act(left, 2));
        assertEquals(1, beam[7]);
        assertEquals(70, score());
        assertEquals(e.text(42), e.get("hintText"));
    }

    @Test
    public void actionsThreeAndFourChargeTheEnergyUntilItIsFull() throws Exception
    {
        // Actions 3 and 4 on the battery step the energy from stage 0 to 1 for 5 points and no
        // hint; from stage 3 the step to 4 brings 50 more, 55 in all, and hint 43.
        int[] energy = spawn(36, 0, 51, 18), battery = spawn(40, 0, 250, 40);
        assertTrue(act(battery, 3));
        assertTrue(act(battery, 4));
        assertEquals(1, energy[7]);
        assertEquals(5, score());
        assertNull(e.get("hintText"));
        e.call("setStage", energy, 3, false);
        act(battery, 4);
        assertEquals(4, energy[7]);
        assertEquals(55, score());
        assertEquals(e.text(43), e.get("hintText"));

        // Once the energy is at stage 4, action 3 returns false and the battery ends in stage 7.
        assertFalse("a full energy refuses", act(battery, 3));
        assertEquals(7, battery[7]);
    }

    @Test
    public void actionFiveScoresTheStageItself() throws Exception
    {
        // Action 5 scores from the star's own stage: stage 1 of kind 9 is worth 25.
        int[] star = spawn(9, 0, 100, 20);
        e.call("setStage", star, 1, false);
        act(star, 5);
        assertEquals(25, score());
    }

    @Test
    public void actionsSixAndSevenNeedThePlatformFiveSlotRowsAbove() throws Exception
    {
        // Without a platform both actions fail and put the rider in stage 16, so the stage is set
        // back to 1 before each later try.
        int[] rider = spawn(60, 2, 0, 0);
        assertFalse(act(rider, 7));
        assertEquals(16, rider[7]);
        e.call("setStage", rider, 1, false);
        assertFalse(act(rider, 6));
        assertEquals(16, rider[7]);

        // The platform's [12] comes out five less than the rider's, the distance actions 6 and 7
        // look for.
        int[] platform = spawn(58, 2, 0, 0);
        assertEquals(rider[12] - 5, platform[12]);
        e.call("setStage", rider, 1, false);
        // With the platform there, action 7 puts the rider in stage 1, and action 6 puts the
        // platform in stage 12 for 20 points.
        assertTrue(act(rider, 7));
        assertEquals(1, rider[7]);
        assertTrue(act(rider, 6));
        assertEquals(12, platform[7]);
        assertEquals(20, score());
    }

    @Test
    public void actionEightKnocksOnlyTheStepBesideTheWalker() throws Exception
    {
        // The walker at x 300 reaches the step at 308, 8 away, but not the one at 320, 20 away, so
        // only the near step goes to stage 2.
        int[] far = spawn(59, 0, 320, 140);
        int[] walker = spawn(61, 0, 300, 126);
        act(walker, 8);
        assertEquals(0, far[7]);
        int[] near = spawn(59, 0, 308, 140);
        act(walker, 8);
        assertEquals(2, near[7]);
        assertEquals(0, far[7]);
    }

    @Test
    public void aTapHitsTheGrownBoxPassesThroughAndNeedsAShot() throws Exception
    {
        // A tap at 47, 50 fires and costs one of the 10 shots but leaves the target at 50, 50 in
        // stage 0; a tap at 48, 48, with a bush of kind 8 spawned at 40, 40, still hits it,
        // putting it in stage 1 for 5 points.
        int[] target = spawn(3, 0, 50, 50);
        e.set("shotsLeft", 10);
        assertTrue((Boolean) e.call("onPointer", 47, 50));
        assertEquals(0, target[7]);
        assertEquals(9, e.get("shotsLeft"));

        spawn(8, 0, 40, 40);
        assertTrue((Boolean) e.call("onPointer", 48, 48));
        assertEquals("the bush lets the shot through", 1, target[7]);
        assertEquals(5, score());

        // With no shots left, a tap returns false and changes neither the target nor the count.
        e.call("setStage", target, 0, false);
        e.set("shotsLeft", 0);
        assertFalse((Boolean) e.call("onPointer", 55, 55));
        assertEquals(0, target[7]);
        assertEquals(0, e.get("shotsLeft"));
    }

    @Test
    public void bonusesAndReloadingNeverTakeTheScoreBelowZero() throws Exception
    {
        // The bomb's bonus of -10 in [10] takes a score of 5 to 0, not -5.
        e.set("score", 5);
        int[] bomb = spawn(10, 0, 100, 40);
        e.call("applyScoreBonus", bomb);
        assertEquals(0, score());
        assertEquals(-10, bomb[10]);
        assertEquals(6, bomb[11]);

        // penalize refills the shots to 10 and takes 5 off the score without going below zero, so
        // 3 drops to 0 and 20 to 15.
        e.set("shotsLeft", 3);
        e.set("score", 3);
        e.call("penalize");
        assertEquals(10, e.get("shotsLeft"));
        assertEquals(0, score());
        e.set("score", 20);
        e.call("penalize");
        assertEquals(15, score());
    }

    @Test
    public void onlyAStrictBeatOfTheFirstSevenRanks() throws Exception
    {
        // The game changes these arrays in place: 250 ties Comet and goes in after it at rank 3
        // with a blank name, entries 3 to 5 move down one, the old seventh score of 100 falls out,
        // and entries 7 to 9 keep their places.
        String[] names = (String[]) e.get("highscoreNames");
        int[] scores = (int[]) e.get("highscoreScores");
        e.set("score", 250);
        e.call("updateHighscores");
        assertEquals("a tie ranks below", 3, e.get("highscoreRank"));
        assertArrayEquals(new String[] { "Ace", "Blaze", "Comet", " ", "Dash", "Echo", "Flash", "Hawk", "Ivy", "Jinx" }, names);
        assertArrayEquals(new int[] { 300, 275, 250, 250, 225, 200, 150, 50, 25, 10 }, scores);
        assertTrue((Boolean) e.get("newHighscore"));
        assertFalse((Boolean) e.get("topScore"));

        // 301 beats Ace's 300, so it takes rank 0 and counts as the top score.
        e.set("score", 301);
        e.call("updateHighscores");
        assertEquals(0, e.get("highscoreRank"));
        assertTrue((Boolean) e.get("topScore"));

        // The seventh score is now 200, so 60 is not ranked even though it beats the 50 at index
        // 7.
        e.set("score", 60);
        e.call("updateHighscores");
        assertEquals("entries past the seventh are not ranked", -1, e.get("highscoreRank"));
        assertFalse((Boolean) e.get("newHighscore"));
    }

    @Test
    public void theHighScoreRecordRoundTripsAndADamagedOneKeepsWhatWasRead() throws Exception
    {
        String[] names = (String[]) e.get("highscoreNames");
        int[] scores = (int[]) e.get("highscoreScores");
        // The token is saved with the table: after the fields are changed and the token is set to
        // 7, loading brings back Ace, the 100 at index 6 and the old token.
        long token = (Long) e.get("highscoreToken");
        e.call("saveHighscores");
        names[0] = "X";
        scores[6] = 1;
        e.set("highscoreToken", 7L);
        e.call("loadHighscores");
        assertEquals("Ace", names[0]);
        assertEquals(100, scores[6]);
        assertEquals(token, e.get("highscoreToken"));

        // The record ends after the second name, so loading takes Zed, 999 and Yan, and then
        // stops; Yan keeps the old second score of 275, and the third entry is untouched.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF("Zed");
        out.writeInt(999);
        out.writeUTF("Yan");
        e.call("writeRecord", "mhi_highscores", bytes.toByteArray());
        e.call("loadHighscores");
        assertEquals("Zed", names[0]);
        assertEquals(999, scores[0]);
        assertEquals("Yan", names[1]);
        assertEquals(275, scores[1]);
        assertEquals("Comet", names[2]);
    }

    Object reply(int state, String response) throws Exception
    {
        // The class is loaded through the game's class loader, so the instance is of the class the
        // game's connection field holds. Its fields are set as a finished request would leave
        // them, the game is put in state 15, and the helper returns the connection's state after
        // parsing.
        Object connection = e.game.getClassLoader().loadClass("HighscoreConnection").getDeclaredConstructor().newInstance();
        connection.getClass().getField("state").set(connection, state);
        connection.getClass().getField("response").set(connection, response == null ? null : response.getBytes());
        e.set("connection", connection);
        e.set("state", 15);
        e.call("parseServerReply");
        return connection.getClass().getField("state").get(connection);
    }

    @Test
    public void serverRepliesLeadToTheirScreens() throws Exception
    {
        String[] names = (String[]) e.get("remoteNames");
        int[] scores = (int[]) e.get("remoteScores");
        // A reply is a status, a count and then that many name and score pairs; status 2 leads to
        // state 17 and resets the connection to state 0.
        assertEquals(0, reply(2, "2;2;Ann;50;Bob;40"));
        assertEquals(17, e.state());
        assertEquals(2, e.get("serverStatus"));
        assertEquals("Bob", names[1]);
        assertEquals(40, scores[1]);

        // Status 0 also leads to 17, and a negative one such as -3 leads to 16, but -5 goes to 6
        // with its pairs read and the status stored as 0.
        reply(2, "0;0;");
        assertEquals(17, e.state());
        assertEquals(0, e.get("serverStatus"));
        reply(2, "-3;0;");
        assertEquals(16, e.state());
        assertEquals(-3, e.get("serverStatus"));
        reply(2, "-5;1;Cy;9;");
        assertEquals(6, e.state());
        assertEquals(0, e.get("serverStatus"));
        assertEquals("Cy", names[0]);

        // A count of 9 still fills only seven slots, so names[7] keeps its blank.
        reply(2, "1;9;a;1;b;2;c;3;d;4;e;5;f;6;g;7;h;8;i;9");
        assertEquals("g", names[6]);
        assertEquals("only seven pairs are read", " ", names[7]);

        // A count that is not a number gives status -6 and state 16, and the connection stays at
        // 2.
        assertEquals(2, reply(2, "1;x;"));
        assertEquals(16, e.state());
        assertEquals(-6, e.get("serverStatus"));

        // Connection state 1 leaves the game in 15, while state 3, which a request that could not
        // connect ends in, sends it to 16.
        reply(1, null);
        assertEquals("a running request changes nothing", 15, e.state());
        reply(3, null);
        assertEquals(16, e.state());
    }

    @Test
    public void aRequestThatCannotConnectEndsInStateThree() throws Exception
    {
        // The request finishes apart from the test, so the test polls while the state is still 1,
        // for up to 500 waits of 10 ms, or 5 seconds.
        e.call("submitHighscore", false);
        Object connection = e.get("connection");
        java.lang.reflect.Field state = connection.getClass().getField("state");
        for (int i = 0; i < 500 && (Integer) state.get(connection) == 1; i++)
            Thread.sleep(10);
        assertEquals(3, state.get(connection));
        assertNull(connection.getClass().getField("response").get(connection));
    }

    @Test
    public void loadResourcesDecodesTheGameDataAndDropsItsGroup() throws Exception
    {
        // There are 77 image sizes, the first being 132 by 176; row 2 of the spawn table is a free
        // kind-58 slot at 280, 100.
        int[][] sizes = (int[][]) e.get("imageSizes");
        assertEquals(77, sizes.length);
        assertArrayEquals(new int[] { 132, 176 }, sizes[0]);
        assertArrayEquals(new int[] { 11, 11 }, sizes[76]);
        int[][] table = spawnTable();
        assertArrayEquals(new int[] { -100, 58, 0, 1, 280, 100, 0, 0 }, table[2]);
        int[][][] frames = (int[][][]) e.get("frameData");
        // Each frame starts with a count and holds 11 entries plus that many more: frames[60][0]
        // has 2 there and 13 entries.
        assertEquals(74, frames.length);
        for (int[][] kind : frames)
            for (int[] frame : kind)
                assertEquals(11 + frame[0], frame.length);
        assertArrayEquals(new int[] { 2, 1, 40, 60, 0, 0, 0, 1, 2, 10, 7, 0, 1 }, frames[60][0]);
        // After loading, cache slot 6 is emptied, yet getResourceBytes(6, 0) still returns bytes.
        assertNull("the data group is dropped after reading", ((Object[]) e.get("resourceCache"))[6]);
        assertNotEquals(null, e.call("getResourceBytes", 6, 0));
    }
}
