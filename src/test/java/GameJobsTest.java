/*
 * Runs each job of the game end to end. Every test starts the MIDlet through Emulator, paints its
 * frames from the test thread, presses keys, then reads or sets the game's fields by name to check
 * the result. The helpers build on one another: menu starts the game and waits for state 3, the
 * main menu; choose moves the selection and opens an item; play starts a round with fixed
 * randomness; timeUp ends it with a chosen score. Tests that check what survives a restart start
 * again with fresh false, which keeps the record stores. Each test ends with stop, except where
 * Exit has already cleared gameThread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Random;

import org.junit.Test;

/** Each job of the game, run as a player runs it: the MIDlet in the emulator, driven by keys. */
public class GameJobsTest
{
    /**
     * MIDP number-key codes equal the ASCII codes of '0', '2', '3', '4', '9' and '*'.
     */
    static final int KEY_0 = 48, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_9 = 57, KEY_STAR = 42;

    /** A random source that always gives the same number; new FixedRandom(roll << 5) rolls roll. */
    static class FixedRandom extends Random
    {
        final int value;

        FixedRandom(int value)
        {
            this.value = value;
        }

        /**
         * Only this method is fixed; nextInt(bound) and the other Random methods still use the
         * inherited generator.
         */
        public int nextInt()
        {
            return value;
        }
    }

    static Emulator menu(String url, boolean fresh) throws Exception
    {
        // English texts, then at most 200 painted frames to reach the main menu; fresh drops the
        // stored tables and settings first.
        Emulator e = Emulator.start("en", url, fresh, false);
        e.stepTo(3, 200);
        return e;
    }

    /** Main menu items from the top: 0 Play, 1 Highscores, 2 Online table, 3 Help, 4 Options, 5 Exit. */
    static void choose(Emulator e, int item) throws Exception
    {
        // Five UP presses cover the distance from the last of the six items to the first, and the
        // DOWN presses count from there.
        for (int i = 0; i < 5; i++)
            e.press(Emulator.UP);
        for (int i = 0; i < item; i++)
            e.press(Emulator.DOWN);
        e.press(Emulator.SELECT);
    }

    static void play(Emulator e) throws Exception
    {
        choose(e, 0);
        // Waits at most 10 frames for the round's state 11, then swaps in the fixed source (99 <<
        // 5 = 3168).
        e.stepTo(11, 10);
        e.set("random", new FixedRandom(99 << 5));
    }

    static void timeUp(Emulator e, int score) throws Exception
    {
        // With no seconds left and lastTimerCheck at 0, the next timer check ends the round; up to
        // 40 frames are allowed to reach state 13.
        e.set("score", score);
        e.set("secondsLeft", 0);
        e.set("lastTimerCheck", 0L);
        e.stepTo(13, 40);
    }

    static String serverUrl() throws Exception
    {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed again so that
        // HighscoreServer can bind to that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        HighscoreServer.main(new String[] { "" + port });
        return "http://127.0.0.1:" + port + "/mhi";
    }


    @Test
    public void startsWithItsOwnLoopToTheMainMenu() throws Exception
    {
        // ownLoop is true, so the game's thread paints the frames and the test only polls the
        // state every 50 ms, for up to 15 s.
        Emulator e = Emulator.start("en", Emulator.NO_SERVER, true, true);
        long end = System.currentTimeMillis() + 15000;
        while (e.state() != 3 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(3, e.state());
        assertEquals("Play", e.text(0));
        e.stop();
    }

    @Test
    public void withoutLocaleTheLanguageChoiceSwitchesTheTexts() throws Exception
    {
        // An empty language leaves no locale, so the game stops at the language choice in state 2;
        // the second entry gives the German texts.
        Emulator e = Emulator.start("");
        e.stepTo(2, 200);
        e.press(Emulator.DOWN);
        e.press(Emulator.SELECT);
        e.stepTo(3, 5);
        assertEquals("Spielen", e.text(0));
        e.stop();
    }

    @Test
    public void menuNavigationMovesTheSelectionAndOpensTheItem() throws Exception
    {
        Emulator e = menu(Emulator.NO_SERVER, true);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.UP);
        assertEquals(3, ((int[]) e.get("selectedIndex"))[3]);
        // The right soft key on the main menu opens state 5, the same screen that item 1 opens.
        e.press(Emulator.SOFT_RIGHT);
        e.stepTo(5, 5);
        e.press(Emulator.SELECT);
        e.stepTo(3, 5);
        e.stop();
    }

    @Test
    public void aRoundPansFiresScoresReloadsCountsAndPauses() throws Exception
    {
        Emulator e = menu(Emulator.NO_SERVER, true);
        play(e);
        int[] offsets = (int[]) e.get("layerOffsets");
        int start = offsets[0];
        e.press(Emulator.RIGHT);
        // One RIGHT press moves layer 0's offset by 77; LEFT undoes it.
        assertEquals(start + 77, offsets[0]);
        e.press(Emulator.LEFT);
        e.press(Emulator.UP);
        assertEquals(start, offsets[0]);
        assertEquals(80, e.get("crosshairY"));

        // a target of kind 3 (bonus 5) under the crosshair at 66, 80
        e.call("spawnObject", new int[] { 0, 3, 0, 0, (offsets[0] >> 3) + 60, 74, 0, 0 });
        // The hit costs a shot and adds the target's bonus; the second shot finds nothing, so only
        // shotsLeft drops.
        e.press(Emulator.SELECT);
        assertEquals(9, e.get("shotsLeft"));
        assertEquals(5, e.get("score"));
        e.press(Emulator.SELECT);
        assertEquals(8, e.get("shotsLeft"));
        assertEquals(5, e.get("score"));

        // The left soft key fills the shots back to 10, and the score reads 0 afterwards.
        e.press(Emulator.SOFT_LEFT);
        assertEquals(10, e.get("shotsLeft"));
        assertEquals(0, e.get("score"));

        // Clearing lastTimerCheck makes the next frame count one second, and the clock reads 1:29.
        e.set("lastTimerCheck", 0L);
        e.step(1);
        assertEquals("1:29", e.get("timeText"));

        // The star key leaves the round for the main menu.
        e.press(KEY_STAR);
        e.stepTo(3, 5);
        e.stop();
    }

    @Test
    public void timeUpShowsTheGameOverScreen() throws Exception
    {
        Emulator e = menu(Emulator.NO_SERVER, true);
        play(e);
        timeUp(e, 0);
        assertEquals(22, ((int[]) e.get("vars"))[12]);
        e.press(Emulator.SELECT);
        e.stepTo(5, 5);
        e.stop();
    }

    @Test
    public void aNewHighScoreIsNamedAndKeptAcrossARestart() throws Exception
    {
        Emulator e = menu(Emulator.NO_SERVER, true);
        play(e);
        timeUp(e, 260);
        assertEquals(23, ((int[]) e.get("vars"))[12]);
        e.press(Emulator.SELECT);
        e.stepTo(14, 5);
        assertEquals(3, ((int[]) e.get("vars"))[28]);

        // Key 2 pressed twice gives B, and key 3, a different key, starts a second letter, D.
        e.press(KEY_2);
        e.press(KEY_2);
        e.press(KEY_3);
        assertEquals("BD", e.get("inputText"));
        e.press(Emulator.SELECT);
        assertEquals("two letters are not enough", 14, e.state());
        // The left soft key deletes the G that key 4 just added.
        e.press(KEY_4);
        e.press(Emulator.SOFT_LEFT);
        assertEquals("BD", e.get("inputText"));
        e.press(KEY_4);
        e.press(Emulator.SELECT);
        e.stepTo(5, 5);
        // A 260 score lands in third place, at index 2 of texts and vars.
        assertEquals("BDG", ((String[]) e.get("texts"))[2]);
        assertEquals(260, ((int[]) e.get("vars"))[2]);
        e.stop();

        // Starting again with fresh false reads the stored table back.
        e = menu(Emulator.NO_SERVER, false);
        assertEquals("BDG", ((String[]) e.get("highscoreNames"))[2]);
        assertEquals(260, ((int[]) e.get("highscoreScores"))[2]);
        play(e);
        timeUp(e, 500);
        e.press(Emulator.SELECT);
        e.stepTo(14, 5);
        // One more frame runs before the name field is read, which the check of the last name
        // needs.
        e.step(1);
        assertEquals("the last name is offered again", "BDG", e.get("inputText"));
        e.stop();
    }

    @Test
    public void theLocalTableOpensFromTheMenu() throws Exception
    {
        Emulator e = menu(Emulator.NO_SERVER, true);
        choose(e, 1);
        e.stepTo(5, 5);
        assertEquals("Ace", ((String[]) e.get("texts"))[0]);
        assertEquals(300, ((int[]) e.get("vars"))[0]);
        e.press(Emulator.SELECT);
        e.stepTo(3, 5);
        e.stop();
    }

    @Test
    public void theOnlineTableOpensFromTheMenuAndATopScoreIsSubmitted() throws Exception
    {
        // A real HighscoreServer answers here, so the online table is fetched and the submission
        // is accepted.
        String url = serverUrl();
        Emulator e = menu(url, true);
        choose(e, 2);
        e.stepTo(6, 1000);
        assertEquals("the empty table", " ", ((String[]) e.get("texts"))[0]);
        e.press(Emulator.SELECT);
        e.stepTo(18, 5);
        e.press(Emulator.SELECT);
        e.stepTo(3, 5);

        play(e);
        timeUp(e, 400);
        assertEquals(24, ((int[]) e.get("vars"))[12]);
        e.press(Emulator.SELECT);
        e.stepTo(14, 5);
        // Keys 2, 3 and 4, one press each, give three letters: A, D and G.
        e.press(KEY_2);
        e.press(KEY_3);
        e.press(KEY_4);
        e.press(Emulator.SELECT);
        e.stepTo(5, 5);
        e.press(Emulator.SELECT);
        e.stepTo(17, 1000);
        assertEquals(1, e.get("serverStatus"));
        assertEquals(30, ((int[]) e.get("vars"))[12]);
        e.press(Emulator.SELECT);
        e.stepTo(6, 5);
        assertEquals("ADG", ((String[]) e.get("texts"))[0]);
        assertEquals(400, ((int[]) e.get("vars"))[0]);
        int[][] table = ((int[][][]) e.get("screens"))[6];
        // Bit 18 of row 3, column 1 in screen 6's table marks the new entry to blink.
        assertTrue("the new entry blinks", (table[3][1] & (1 << 18)) != 0);
        e.stop();
    }

    @Test
    public void aFailedConnectionOffersRetryAndCancel() throws Exception
    {
        // Port 9 on the local host gets no answer, so loading the online table fails into state
        // 16.
        Emulator e = menu(Emulator.NO_SERVER, true);
        choose(e, 2);
        e.stepTo(16, 1000);
        assertEquals(29, ((int[]) e.get("vars"))[12]);
        // A serverStatus left at 1 from an earlier reply must not change the failure screen after
        // a retry.
        e.set("serverStatus", 1);
        e.press(Emulator.SELECT);
        e.stepTo(16, 1000);
        assertEquals("an earlier reply's rank is no server error", 29, ((int[]) e.get("vars"))[12]);
        e.press(Emulator.SOFT_LEFT);
        e.stepTo(3, 5);
        e.stop();
    }

    @Test
    public void theVibrationSwitchIsKeptAcrossARestart() throws Exception
    {
        Emulator e = menu(Emulator.NO_SERVER, true);
        assertEquals(1, ((int[]) e.get("vars"))[23]);
        choose(e, 4);
        e.stepTo(8, 5);
        e.press(Emulator.SELECT);
        assertEquals(0, ((int[]) e.get("vars"))[23]);
        // The left soft key goes back to the menu, and one more menu frame runs before the loop
        // stops.
        e.press(Emulator.SOFT_LEFT);
        e.stepTo(3, 5);
        e.step(1);
        e.stop();

        e = menu(Emulator.NO_SERVER, false);
        assertEquals(0, ((int[]) e.get("vars"))[23]);
        e.stop();
    }

    @Test
    public void helpPagesThroughItsTextBackToTheMenu() throws Exception
    {
        Emulator e = menu(Emulator.NO_SERVER, true);
        choose(e, 3);
        e.stepTo(7, 5);
        // The extra frame runs before pageCount is read.
        e.step(1);
        int pages = (Integer) e.get("pageCount");
        assertTrue(pages > 1);
        for (int page = 1; page < pages; page++)
        {
            e.press(Emulator.SELECT);
            assertEquals(page, e.get("pageIndex"));
        }
        e.press(Emulator.SELECT);
        e.stepTo(3, 5);
        e.stop();
    }

    @Test
    public void holdingZeroOrNineOnHelpShowsTheOverlayOrTheDeviceInfo() throws Exception
    {
        Emulator e = menu(Emulator.NO_SERVER, true);
        choose(e, 3);
        e.stepTo(7, 5);
        // Holding 79 frames leaves the overlay off and 82 frames turns it on, so the long-press
        // count lies between the two.
        e.hold(KEY_0, 79);
        assertFalse((Boolean) e.get("showDebug"));
        e.hold(KEY_0, 82);
        assertTrue((Boolean) e.get("showDebug"));
        e.hold(KEY_9, 82);
        // The device info shows the emulated screen's 132 by 176 size.
        e.stepTo(23, 5);
        String info = ((String[]) e.get("texts"))[0];
        assertTrue(info, info.contains("w: 132") && info.contains("h: 176"));
        e.stop();
    }

    @Test
    public void aFailingFrameShowsTheErrorScreenWhoseOkRetriesAndBackExits() throws Exception
    {
        Emulator e = menu(Emulator.NO_SERVER, true);
        String[] names = (String[]) e.get("highscoreNames");
        // A null name makes the table's frame throw, which leads to the error screen in state 20
        // naming state 5.
        names[0] = null;
        choose(e, 1);
        e.stepTo(20, 5);
        assertTrue(((String[]) e.get("texts"))[10].startsWith("Error in state 5"));
        names[0] = "Ace";
        // OK retries the failed state, and with the name restored it keeps running.
        e.press(Emulator.SELECT);
        e.stepTo(5, 5);
        e.step(2);
        assertEquals(5, e.state());

        names[0] = null;
        // With the name cleared again and stateTicks set to -1, the next frames fail once more;
        // Back then leads to state 9, the screen that Exit opens.
        e.set("stateTicks", -1);
        e.stepTo(20, 5);
        e.press(Emulator.SOFT_LEFT);
        e.stepTo(9, 5);
        e.stop();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Emulator e = menu(Emulator.NO_SERVER, true);
        choose(e, 5);
        e.stepTo(9, 5);
        e.press(Emulator.SELECT);
        // Confirming in state 9 leads to state 10 and clears gameThread, so no stop call follows.
        assertEquals(10, e.state());
        assertNull(e.get("gameThread"));
    }
}
