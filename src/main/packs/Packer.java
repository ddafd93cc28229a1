/*
 * Builds the ten pack files s0 to s9 from the text sources in the folder given first and writes
 * them into the folder given second. main reads the frame sizes, spawn records and object frames,
 * works out how many cells each picture strip holds, then fills one Pack per file with flat PNG
 * pictures, raw byte blocks, a silent WAVE, two drawn fonts and two string tables. Each Pack
 * collects its entries in memory, checks every item number against GROUP_SIZES and counts them.
 * write must come last, since it puts that count in the header ahead of the entries. main sets
 * source, output and sizes first, and the helpers read them.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the resource packs s0 ... s9 that GameScreen.loadResources reads, from the plain text
 * sources beside this file. Pictures are flat placeholders, fonts are drawn from a JDK font.
 * Run by the build: java Packer.java SOURCE_FOLDER OUTPUT_FOLDER
 */
public class Packer
{
    /**
     * Number of items allowed in each group, indexed by group number: entry rejects any item at or
     * past it, and strings needs exactly this many lines, 52 for groups 8 and 9.
     */
    private static final int[] GROUP_SIZES = { 1, 2, 8, 2, 77, 1, 3, 2, 52, 52 };

    /**
     * Folder that readNumbers and strings read from.
     */
    private static File source;
    private static File output;
    /**
     * One width and height pair per frame number, from sizes.txt; stripCounts takes its array
     * length from here, so this must be set first.
     */
    private static int[][] sizes;

    public static void main(String[] args) throws Exception
    {
        source = new File(args[0]);
        output = new File(args[1]);
        output.mkdirs();

        // sizes lines must hold exactly two numbers and spawn lines eight; -1 turns the count
        // check off for objects.txt, whose lines grow with their step count.
        sizes = toArray(readNumbers("sizes.txt", 2));
        List<int[]> spawn = readNumbers("spawn.txt", 8);
        List<int[]> frames = readNumbers("objects.txt", -1);
        int[] strips = stripCounts(frames);

        Pack s0 = new Pack();
        s0.image(0, 0, 100, 60, 0xE08020);
        s0.write(0);

        Pack s1 = new Pack();
        s1.image(1, 0, 132, 176, 0x303058);
        s1.image(1, 1, 116, 40, 0x50508C);
        s1.write(1);

        Pack s2 = new Pack();
        s2.image(2, 0, 100, 12, 0x404070);
        s2.image(2, 1, 100, 12, 0x404070);
        s2.image(2, 2, 100, 12, 0x404070);
        s2.image(2, 3, 7, 4, 0xE0E0E0);
        s2.image(2, 4, 7, 4, 0xE0E0E0);
        s2.image(2, 5, 10, 10, 0xA0A0A0);
        s2.image(2, 6, 10, 10, 0x40E040);
        s2.image(2, 7, 100, 3, 0x8080C0);
        s2.write(2);

        Pack s3 = new Pack();
        Pack s4 = new Pack();
        // Frame numbers below GROUP_SIZES[3], that is 0 and 1, go to group 3 in s3 and the rest to
        // group 4 in s4, keeping n as the item number. Each picture is a vertical strip of
        // strips[n] cells, so a 20 px high frame with 3 cells gives a 60 px image.
        for (int n = 0; n < sizes.length; n++)
        {
            // Frame numbers 0 and 1 get fixed colours; the others step the hue by 0.137 so
            // neighbours differ, and the mask drops the alpha byte that HSBtoRGB sets.
            int color = n == 0 ? 0x204858 : n == 1 ? 0x305A30 : Color.HSBtoRGB(n * 0.137f, 0.7f, 0.95f) & 0xFFFFFF;
            (n < GROUP_SIZES[3] ? s3 : s4).image(n < GROUP_SIZES[3] ? 3 : 4, n, sizes[n][0], sizes[n][1] * strips[n], color);
        }
        s3.write(3);
        s4.write(4);

        Pack s5 = new Pack();
        s5.bytes(5, 0, silentWave());
        s5.write(5);

        Pack s6 = new Pack();
        // Items 0 and 1 hold the sizes and spawn records as 16-bit words, item 2 the object
        // frames.
        s6.bytes(6, 0, words(sizes));
        s6.bytes(6, 1, words(toArray(spawn)));
        s6.bytes(6, 2, objects(frames));
        s6.write(6);

        Pack s7 = new Pack();
        // The plain font gets 10 px rows and two copies (white and highlight); the bold one gets
        // 14 px rows and a single white copy.
        s7.font(7, 0, new Font("Dialog", Font.PLAIN, 10), 10, 2);
        s7.font(7, 1, new Font("Dialog", Font.BOLD, 12), 14, 1);
        s7.write(7);

        Pack s8 = new Pack();
        s8.strings(8, "strings_de.txt");
        s8.write(8);

        Pack s9 = new Pack();
        s9.strings(9, "strings_en.txt");
        s9.write(9);
    }

    /** Numbers separated by blanks, one record a line; '#' starts a comment. */
    private static List<int[]> readNumbers(String name, int fields) throws IOException
    {
        List<int[]> records = new ArrayList<int[]>();
        for (String line : Files.readAllLines(new File(source, name).toPath(), StandardCharsets.UTF_8))
        {
            // Everything from the first '#' is cut before trimming, so a line holding only a
            // comment or blanks is skipped.
            int comment = line.indexOf('#');
            line = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (line.isEmpty())
                continue;
            // Splits on any run of whitespace; Integer.parseInt throws NumberFormatException on a
            // token that is not a number, which stops the build just as the count check does.
            String[] parts = line.split("\\s+");
            if (fields > 0 && parts.length != fields)
                throw new IOException(name + ": " + fields + " numbers expected: " + line);
            int[] record = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
                record[i] = Integer.parseInt(parts[i]);
            records.add(record);
        }
        return records;
    }

    private static int[][] toArray(List<int[]> list)
    {
        return list.toArray(new int[list.size()][]);
    }

    /** Frames per frame number: one more than the largest step index that uses it. */
    private static int[] stripCounts(List<int[]> frames)
    {
        int[] strips = new int[sizes.length];
        // Every frame number starts with one cell.
        java.util.Arrays.fill(strips, 1);
        // Frame number 75 starts at 7 cells; the loop below can only raise a count, never lower
        // it.
        strips[75] = 7;
        // Column 3 is the frame number and columns from 11 on are the steps. A line with frame
        // number 40 and steps 0 2 1 raises strips[40] to at least 3, and the largest value over
        // all lines with that frame number wins.
        for (int[] f : frames)
            for (int i = 11; i < f.length; i++)
                strips[f[3]] = Math.max(strips[f[3]], f[i] + 1);
        return strips;
    }

    private static byte[] words(int[][] records) throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        for (int[] record : records)
            for (int value : record)
            {
                // writeShort would keep only the low 16 bits, so a value such as 40000 is rejected
                // here instead of being wrapped; values are written big-endian, two bytes each,
                // record after record.
                if (value < Short.MIN_VALUE || value > Short.MAX_VALUE)
                    throw new IOException("word out of range: " + value);
                out.writeShort(value);
            }
        return bo.toByteArray();
    }

    /**
     * objects.txt lines: kind, then frame columns 1 to 10 (layer, passes, frame number, x speed,
     * y speed, x spread, next frame, hit frame, bonus, action), then the frame index of each
     * step. Column 0, the step count, is counted here. A kind's lines are its frames in order.
     */
    private static byte[] objects(List<int[]> frames) throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Kinds 0 to 73 are written in order, and each needs at least one line; lines with other
        // kind numbers are never written.
        for (int kind = 0; kind < 74; kind++)
        {
            List<int[]> own = new ArrayList<int[]>();
            for (int[] f : frames)
                if (f[0] == kind)
                    own.add(f);
            if (own.isEmpty())
                throw new IOException("kind " + kind + " has no frame");
            // The kind's frame count comes first, as one byte.
            bo.write(own.size());
            for (int[] f : own)
            {
                // A frame needs at least 12 numbers: the kind, ten columns and one step.
                if (f.length < 12)
                    throw new IOException("frame of kind " + kind + " has no step");
                // Works on a copy, because the shared record must keep its kind in column 0. If
                // the step count were written into the record itself, a later kind equal to that
                // count would pick the frame up a second time.
                int[] frame = f.clone();
                // Column 0 becomes the step count: a 14-number line (kind, ten columns, three
                // steps) gives 3.
                frame[0] = f.length - 11;
                for (int value : frame)
                {
                    // Each number becomes one signed byte; write keeps the low 8 bits, so -1 is
                    // stored as 0xFF, and the check rejects anything outside -128 to 127.
                    if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE)
                        throw new IOException("byte out of range in kind " + kind + ": " + value);
                    bo.write(value);
                }
            }
        }
        return bo.toByteArray();
    }

    /** A tenth of a second of silence: 8 kHz, 8-bit mono RIFF WAVE. */
    private static byte[] silentWave() throws IOException
    {
        // 800 samples at 8000 a second make 0.1 s.
        int samples = 800;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts every byte after its first 8: the 36 header bytes that follow plus
        // the samples, here 836.
        bo.write(le(36 + samples, 4));
        bo.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk of 16 bytes: format 1 (PCM), one channel, 8000 samples and 8000 bytes a second
        // because each sample is one byte, block align 1, 8 bits a sample.
        bo.write(le(16, 4));
        bo.write(le(1, 2));
        bo.write(le(1, 2));
        bo.write(le(8000, 4));
        bo.write(le(8000, 4));
        bo.write(le(1, 2));
        bo.write(le(8, 2));
        bo.write("data".getBytes(StandardCharsets.US_ASCII));
        bo.write(le(samples, 4));
        // Unsigned 8-bit PCM is centred on 128, so a constant 128 is silence.
        for (int i = 0; i < samples; i++)
            bo.write(128);
        return bo.toByteArray();
    }

    /**
     * Little-endian: low byte first, so le(8000, 4) gives 0x40 0x1F 0x00 0x00; the cast drops the
     * higher bits.
     */
    private static byte[] le(int value, int count)
    {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++)
            b[i] = (byte) (value >> (8 * i));
        return b;
    }

    private static byte[] png(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bo);
        return bo.toByteArray();
    }

    /** Entries of one pack file: short group, short item, byte type, then the data. */
    private static class Pack
    {
        /**
         * Entries go here in call order; count tallies them for the header that write puts before
         * them.
         */
        private final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bo);
        private int count;

        void image(int group, int item, int width, int height, int rgb) throws IOException
        {
            // A single flat colour fills the whole picture, which is stored as a PNG in a type 0
            // block.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, width, height);
            g.dispose();
            block(group, item, 0, png(image));
        }

        void bytes(int group, int item, byte[] data) throws IOException
        {
            // Type 2 blocks carry the bytes unchanged.
            block(group, item, 2, data);
        }

        void strings(int group, String name) throws IOException
        {
            List<String> lines = Files.readAllLines(new File(source, name).toPath(), StandardCharsets.UTF_8);
            // The file must hold exactly one line per item of the group, and line i becomes item
            // i.
            if (lines.size() != GROUP_SIZES[group])
                throw new IOException(name + ": " + GROUP_SIZES[group] + " lines expected");
            for (int i = 0; i < lines.size(); i++)
            {
                // A literal backslash followed by n in the source becomes a line break.
                String text = lines.get(i).replace("\\n", "\n");
                // The fonts lay out only codes 32 to 255, so a character above 255 would have no
                // glyph.
                for (char c : text.toCharArray())
                    if (c > 255)
                        throw new IOException(name + ": character above 255 in line " + (i + 1));
                // A type 1 entry has no block length; writeUTF puts its own two-byte length before
                // the modified UTF-8 bytes.
                entry(group, i, 1);
                out.writeUTF(text);
            }
        }

        /**
         * Glyphs 32-255 in rows of lineHeight px on a 256 px wide image, copies times, the second
         * copy in the selection colour, followed by 256 widths, 256 x,y pairs and 4 dimension
         * bytes: line height, letter spacing, unused, rows in one copy.
         */
        void font(int group, int item, Font font, int lineHeight, int copies) throws IOException
        {
            // A 1x1 image serves only to obtain FontMetrics.
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
            byte[] widths = new byte[256];
            int[] xs = new int[256];
            int[] ys = new int[256];
            int x = 0, row = 0;
            for (int c = 32; c < 256; c++)
            {
                // Skipped codes, such as the ISO controls 127 to 159, keep width 0 and position
                // 0,0; the drawing loop passes over width 0.
                if (!font.canDisplay((char) c) || Character.isISOControl((char) c))
                    continue;
                int width = metrics.charWidth((char) c);
                // A glyph that would cross 256 px starts a new row at x 0, so every row fits the
                // image width.
                if (x + width > 256)
                {
                    x = 0;
                    row++;
                }
                widths[c] = (byte) width;
                xs[c] = x;
                ys[c] = row * lineHeight;
                x += width;
            }
            int rows = row + 1;
            // The baseline leaves room below it for the descenders of g, j, p, q and y, as drawn.
            int baseline = Math.min(metrics.getAscent(), lineHeight - (int) font.createGlyphVector(
                metrics.getFontRenderContext(), "gjpqy").getPixelBounds(null, 0, 0).getMaxY());

            // Copies are stacked vertically, each rows*lineHeight px high; 7 rows of 10 px with 2
            // copies make a 140 px high image.
            BufferedImage image = new BufferedImage(256, rows * lineHeight * copies, BufferedImage.TYPE_INT_ARGB);
            for (int copy = 0; copy < copies; copy++)
                for (int c = 32; c < 256; c++)
                    if (widths[c] > 0)
                    {
                        // Each glyph is drawn alone with a cell of room above it, and one cell of
                        // its rows is copied, so none shows in its neighbours.
                        BufferedImage glyph = new BufferedImage(widths[c], 2 * lineHeight, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g = glyph.createGraphics();
                        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                        g.setFont(font);
                        // Copy 0 is white; every further copy uses the highlight colour.
                        g.setColor(new Color(copy == 0 ? 0xFFFFFF : 0xFFE040));
                        // Drawing at lineHeight + baseline puts the baseline inside the lower
                        // cell, leaving a full cell above it for accents.
                        g.drawString(String.valueOf((char) c), 0, lineHeight + baseline);
                        g.dispose();
                        // Codes 192 to 221 are the Latin-1 range that holds the accented capitals.
                        List<int[]> lines = glyphRows(glyph, lineHeight, baseline, c >= 192 && c <= 221);
                        for (int y = 0; y < lineHeight; y++)
                            image.setRGB(xs[c], copy * rows * lineHeight + ys[c] + y, widths[c], 1, lines.get(y), 0, widths[c]);
                    }

            // Block layout: the PNG, 256 width bytes, 256 x,y byte pairs, then the four dimension
            // bytes; write(int) keeps only the low 8 bits of each x and y.
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.write(png(image));
            block.write(widths);
            for (int c = 0; c < 256; c++)
            {
                block.write(xs[c]);
                block.write(ys[c]);
            }
            block.write(new byte[] { (byte) lineHeight, 0, 0, (byte) rows });
            block(group, item, 3, block.toByteArray());
        }

        /**
         * The rows of a glyph drawn with a cell of room above it, cut to one cell. A capital whose
         * accent reaches above the cell keeps it: rows of the letter below the accent that differ
         * least from the row above them are left out instead.
         */
        private List<int[]> glyphRows(BufferedImage glyph, int lineHeight, int baseline, boolean keepAccent)
        {
            // Starts with all 2*lineHeight rows of the glyph image.
            List<int[]> lines = new ArrayList<int[]>();
            for (int y = 0; y < glyph.getHeight(); y++)
                lines.add(glyph.getRGB(0, y, glyph.getWidth(), 1, null, 0, glyph.getWidth()));
            // Cuts rows from the top while more than a cell remains. For an accented capital it
            // stops at the first inked row, so the accent survives.
            while (lines.size() > lineHeight && (!keepAccent || isEmpty(lines.get(0))))
                lines.remove(0);
            // bottom is the baseline's index inside the last lineHeight rows: with 13 rows left,
            // lineHeight 10 and baseline 8, it is 11.
            int bottom = lines.size() - lineHeight + baseline;
            int top = bottom - 1;
            // top climbs from the row above bottom over inked rows and stops below the first empty
            // one, which is the gap under an accent, or at row 0.
            while (top > 0 && !isEmpty(lines.get(top - 1)))
                top--;
            // Each pass removes the row between top and bottom that differs least from the row
            // above it, then moves bottom up by one, because the rows below have shifted. It stops
            // once the cell height is reached or no row is left between top and bottom.
            for (; lines.size() > lineHeight && top + 1 < bottom; bottom--)
            {
                int best = top + 1;
                for (int y = top + 2; y < bottom; y++)
                    if (difference(lines.get(y), lines.get(y - 1)) < difference(lines.get(best), lines.get(best - 1)))
                        best = y;
                lines.remove(best);
            }
            // Any rows still extra come off the top, because the result is a view of the last
            // lineHeight rows.
            return lines.subList(lines.size() - lineHeight, lines.size());
        }

        private boolean isEmpty(int[] line)
        {
            // A row is empty when every pixel is 0, fully transparent in ARGB, as rows are where
            // nothing was drawn.
            return difference(line, new int[line.length]) == 0;
        }

        /**
         * Counts the pixel positions that differ; both rows come from the same glyph image, so
         * they have the same length.
         */
        private int difference(int[] line, int[] other)
        {
            int count = 0;
            for (int x = 0; x < line.length; x++)
                if (line[x] != other[x])
                    count++;
            return count;
        }

        private void block(int group, int item, int type, byte[] data) throws IOException
        {
            entry(group, item, type);
            // The length is written in 24 bits, high byte first and then the low 16 bits, so 70000
            // is written as byte 1 and short 4464.
            out.writeByte(data.length >> 16);
            out.writeShort(data.length & 0xFFFF);
            out.write(data);
        }

        private void entry(int group, int item, int type) throws IOException
        {
            // Enforces the GROUP_SIZES limit for every block and string entry.
            if (item >= GROUP_SIZES[group])
                throw new IOException("item " + item + " past group " + group);
            out.writeShort(group);
            out.writeShort(item);
            out.writeByte(type);
            count++;
        }

        void write(int number) throws IOException
        {
            // try-with-resources closes the file even when a write fails.
            try (DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(output, "s" + number))))
            {
                // A four-byte marker, then the entry count, then the entries in the order they
                // were added.
                file.writeInt(0x12345678);
                file.writeShort(count);
                file.write(bo.toByteArray());
            }
        }
    }
}
