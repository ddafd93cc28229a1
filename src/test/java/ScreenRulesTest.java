/*
 * Checks the game's text layout, fonts, name entry field and stored options inside an emulator at
 * its main menu, driving it with key presses and frame steps and reading its fields by name. Text
 * is fed in through errorLog and read back as wrapped lines from textCache. Glyphs are cut out of
 * the font image and compared with the JDK's Unicode decompositions and its own drawing of a
 * letter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import javax.microedition.lcdui.Image;

/** GameScreen's rules for text, the name input field and the options, in the started MIDlet. */
public class ScreenRulesTest
{
    /**
     * The key codes of the digits 1 to 4 as MIDP's Canvas numbers them, KEY_NUM1 being 49.
     */
    static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52;

    Emulator e;

    @Before
    public void menu() throws Exception
    {
        e = GameJobsTest.menu(Emulator.NO_SERVER, true);
    }

    @After
    public void stop() throws Exception
    {
        e.stop();
    }

    @Test
    public void textWrapsAtSpacesCutsLongWordsAndPages() throws Exception
    {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < 30; i++)
            words.append("word").append(i).append(' ');
        // Thirty short words, a newline before mu, a 42-letter word that no line can hold and a~b
        // at the end give each wrapping rule a case.
        e.set("errorLog", words + "\nmu " + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx a~b");
        e.step(1);
        e.stepTo(20, 2);
        String text = ((String[]) e.get("texts"))[0];
        Vector lines = (Vector) ((Hashtable) e.get("textCache")).get(text);
        for (Object line : lines)
        {
            String s = (String) line;
            // Every line fits within 120 pixels in font 0.
            assertTrue(s, (Integer) e.call("textWidth", s, 0, -127) <= 120);
            assertTrue("a space at a break is dropped: " + s, !s.startsWith(" "));
        }
        // mu stands alone because the newline ends the line before it and the long word cannot
        // join it.
        int mu = lines.indexOf("mu");
        assertTrue("the newline and the long word both break", mu > 0);
        String cut = (String) lines.elementAt(mu + 1);
        // The long word is cut: one line holds only x's and the next still starts with x.
        assertTrue(cut.matches("x+") && ((String) lines.elementAt(mu + 2)).startsWith("x"));
        assertTrue("~ keeps words together", lines.contains("a b") || ((String) lines.lastElement()).endsWith("a b"));

        int pages = (Integer) e.get("pageCount");
        // A page holds seven lines and the count rounds up, so 15 lines give (15 + 6) / 7 = 3
        // pages.
        assertEquals((lines.size() + 6) / 7, pages);
        assertTrue(pages > 1);
        // SELECT turns a page forward and SOFT_LEFT turns one back, without leaving state 20.
        e.press(Emulator.SELECT);
        assertEquals(1, e.get("pageIndex"));
        e.press(Emulator.SOFT_LEFT);
        assertEquals(0, e.get("pageIndex"));
        assertEquals(20, e.state());
    }

    @Test
    public void fontsKeepAccentsAndDescenders() throws Exception
    {
        Object[] font = (Object[]) e.call("getSpriteData", 0);
        // Characters 192 to 221 are the accented Latin capitals, and each one whose NFD form
        // starts with another letter must differ from that letter in both copies. Ones with no
        // decomposition, such as Æ (198) and × (215), give a base equal to c and are skipped.
        for (char c = 192; c <= 221; c++)
        {
            char base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
            for (int copy = 0; base != c && copy < 2; copy++)
                assertFalse(c + " in copy " + copy, Arrays.equals(glyph(font, c, copy), glyph(font, base, copy)));
        }
        // Font 1 holds every pixel of g that its JDK font draws, the hook below the baseline too.
        BufferedImage drawn = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pen = drawn.createGraphics();
        pen.setFont(new Font("Dialog", Font.BOLD, 12));
        pen.drawString("g", 0, 10);
        // Only inked pixels are counted, so the glyph may sit anywhere in its cell.
        assertEquals(ink(drawn.getRGB(0, 0, 20, 20, null, 0, 20)), ink(glyph((Object[]) e.call("getSpriteData", 1), 'g', 0)));
    }

    /** The pixels of a glyph's cell, as drawText cuts it out of the font image. */
    static int[] glyph(Object[] font, char c, int copy)
    {
        // dimensions[0] is the cell height; font[2] holds each character's width, font[3] and
        // font[4] its cell's x and y, and each copy lies dimensions[0] times dimensions[3] rows
        // further down.
        byte[] dimensions = (byte[]) font[1];
        int width = ((byte[]) font[2])[c];
        int[] pixels = new int[width * dimensions[0]];
        ((Image) font[0]).getRGB(pixels, 0, width, ((int[]) font[3])[c],
            ((int[]) font[4])[c] + copy * dimensions[0] * dimensions[3], width, dimensions[0]);
        return pixels;
    }

    static long ink(int[] pixels)
    {
        // A pixel counts as inked when its alpha byte is not zero.
        return Arrays.stream(pixels).filter(p -> p >>> 24 != 0).count();
    }

    void nameEntry() throws Exception
    {
        // A rank is set first, and then the game is put in state 14.
        e.set("highscoreRank", 2);
        e.call("setState", 14);
        e.stepTo(14, 1);
    }

    String input() throws Exception
    {
        return (String) e.get("inputText");
    }

    int caret() throws Exception
    {
        return (Integer) e.get("inputCaret");
    }

    @Test
    public void multiTapCyclesTheLettersOfAKeyAndWrapsToItsDigit() throws Exception
    {
        nameEntry();
        // Key 2 cycles through A, B and C and then its digit, so four presses leave 2 and a fifth
        // wraps to A; a different key confirms the pending letter, so key 1 starts a new one, a
        // space and then a dot.
        for (int i = 0; i < 4; i++)
            e.press(KEY_2);
        assertEquals("2", input());
        e.press(KEY_2);
        assertEquals("A", input());
        e.press(KEY_1);
        assertEquals("A ", input());
        e.press(KEY_1);
        assertEquals("A.", input());
        assertEquals("the letter is still pending", 1, caret());
        // Twenty idle steps confirm the pending letter and move the caret past it.
        e.step(20);
        assertEquals(2, caret());
    }

    @Test
    public void theCaretMovesConfirmsInsertsAndDeletes() throws Exception
    {
        nameEntry();
        // Key 3 after key 2 confirms the A, so D starts a new letter; LEFT and then key 4 insert G
        // between them.
        e.press(KEY_2);
        e.press(KEY_3);
        assertEquals("AD", input());
        e.press(Emulator.LEFT);
        assertEquals(1, caret());
        e.press(KEY_4);
        assertEquals("AGD", input());
        e.press(Emulator.RIGHT);
        e.press(Emulator.RIGHT);
        assertEquals(3, caret());
        // The caret stops at the end of the text.
        e.press(Emulator.RIGHT);
        assertEquals(3, caret());

        // SOFT_LEFT deletes the letter before the caret, but when a letter is pending it drops
        // that letter instead.
        e.press(Emulator.SOFT_LEFT);
        assertEquals("AG", input());
        e.press(KEY_2);
        e.press(Emulator.SOFT_LEFT);
        assertEquals("the pending letter goes", "AG", input());

        // Alternating two keys confirms each letter, so every press would add one, yet the text
        // stops at 8.
        for (int i = 0; i < 8; i++)
            e.press(i % 2 == 0 ? KEY_3 : KEY_4);
        assertEquals("eight letters at most", 8, input().length());
    }

    @Test
    public void backWithNothingToDeleteStartsTheEntryAgain() throws Exception
    {
        nameEntry();
        // With the text empty, SOFT_LEFT enters state 14 again, leaving 14 as the previous state.
        e.press(Emulator.SOFT_LEFT);
        assertEquals(14, e.state());
        assertEquals(14, e.get("prevState"));
    }

    @Test
    public void optionsAreSavedLoadedAndDefaulted() throws Exception
    {
        int[] vars = (int[]) e.get("vars");
        // The options are kept in vars[22] to vars[24] and stored in the record mhi_options.
        vars[22] = 1;
        vars[23] = 0;
        vars[24] = 1;
        e.call("saveOptions");
        vars[22] = vars[23] = vars[24] = 5;
        e.call("loadOptions");
        assertEquals(1, vars[22]);
        assertEquals(0, vars[23]);
        assertEquals(1, vars[24]);

        // A one-byte record sets only vars[22].
        e.call("writeRecord", "mhi_options", new byte[] { 0 });
        vars[23] = 5;
        e.call("loadOptions");
        assertEquals(0, vars[22]);
        assertEquals("a short record keeps the rest", 5, vars[23]);

        // With no record, loading sets the defaults 0, 1 and 0.
        e.call("deleteRecordStore", "mhi_options");
        e.call("loadOptions");
        assertEquals(0, vars[22]);
        assertEquals(1, vars[23]);
        assertEquals(0, vars[24]);
    }
}
