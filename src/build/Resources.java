/*
 * Generates the game's resource files from plain text sources. main builds one group at a time
 * into two parallel lists of names and payloads, archive writes each group as a .dat file, and the
 * lists are then cleared for the next group. Images are drawn with Java2D into ARGB images and
 * stored as PNG bytes through add, while level and tune write their own files straight to the
 * output folder. The static src and out folders must be set by main before any helper that reads
 * or writes a file runs. The main font atlas is drawn while t.dat is built, so its glyph offsets
 * go into t.dat and the atlas image itself into p.dat.
 */
import java.awt.BasicStroke;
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
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build step: makes the game's class-path resources (t.dat, p.dat, i.dat, g0..g5.dat,
 * s0..s5.dat, the levels m0..m5 and the tunes) from the plain sources in src/build/res.
 * Art and music are blank placeholders: flat fills, one colour per image or frame.
 * Usage: java Resources.java <source folder> <output folder>
 */
public class Resources {

    static File src;
    /**
     * Folder that receives every .dat, level and .mid file; main creates it if it is absent.
     */
    static File out;
    /**
     * Text names read from text/<name>.txt and stored in t.dat under the same names, in this
     * order, after str and fr.
     */
    static final String[] TEXTS = { "cr", "ab", "hlp", "trn", "stor", "fin", "g0i", "g1i", "g2i", "g3i", "g4i", "g5i" };
    /**
     * Per character k, the frame height of its four-frame gc strip in g<k>.dat.
     */
    static final int[] TILE_HEIGHTS = { 48, 54, 56, 50, 49, 46 };
    /**
     * Per character k, the frame height of its ten-frame gh strip in g<k>.dat.
     */
    static final int[] STRIP_HEIGHTS = { 41, 63, 61, 20, 49, 39 };

    /**
     * Expects the source and output folders as the two arguments; with fewer, the args access
     * throws before anything is written.
     */
    public static void main(String[] args) throws Exception {
        src = new File(args[0]);
        out = new File(args[1]);
        // The result of mkdirs is ignored: an existing folder is fine, and if creation fails the
        // error surfaces when a FileOutputStream cannot open.
        out.mkdirs();

        // t.dat: string table, main font offsets, texts
        List<String> names = new ArrayList<>();
        // data.get(i) is always the payload for names.get(i); archive relies on both lists keeping
        // the same length and order.
        List<byte[]> data = new ArrayList<>();
        names.add("str");
        data.add(stringTable());
        // fontAtlas appends the fr entry itself, so fr lands right after str, and it returns the
        // atlas so it can go into p.dat later.
        Font font = font(Font.PLAIN, 10);
        BufferedImage atlas = fontAtlas(font, names, data);
        for (String t : TEXTS) {
            names.add(t);
            // Decoding as ISO-8859-1 maps each byte to one char, so text() re-encodes it byte for
            // byte.
            data.add(text(new String(Files.readAllBytes(new File(src, "text/" + t + ".txt").toPath()), "ISO-8859-1")));
        }
        archive("t", names, data);

        // p.dat: logo, menu picture, flag, main font atlas
        names.clear();
        // Clearing before each group keeps entries from the previous archive out of the next file.
        data.clear();
        add(names, data, "a", logo());
        add(names, data, "e", fill(76, 214, 0xf4e3b0, null));
        add(names, data, "f", flag());
        add(names, data, "t1", atlas);
        archive("p", names, data);

        // i.dat: interface images
        names.clear();
        data.clear();
        add(names, data, "g", fill(176, 208, 0x8c4a2f, null));
        add(names, data, "c", frames(1, 12, 12, 0xd02020, false));
        add(names, data, "o", frames(6, 20, 20, 0x3070d0, true));
        add(names, data, "r", fill(176, 208, 0xfff6d8, null));
        add(names, data, "n", fill(6, 8, 0x404040, null));
        add(names, data, "i", frames(20, 11, 11, 0x20a040, true));
        add(names, data, "t", smallFont());
        add(names, data, "s", shadow());
        add(names, data, "m", fill(72, 8, 0x7d371b, null));
        add(names, data, "u", fill(176, 20, 0xe8d8a0, null));
        add(names, data, "d", fill(176, 30, 0xe8d8a0, null));
        add(names, data, "p", frames(2, 8, 8, 0xc02020, true));
        add(names, data, "b", gauge());
        archive("i", names, data);

        // g0..g5.dat: one sprite set per character
        for (int k = 0; k < 6; k++) {
            names.clear();
            data.clear();
            // Hues are spread evenly around the colour wheel (k=0 gives hue 0, k=3 gives 0.5); the
            // mask drops the alpha byte HSBtoRGB sets.
            int colour = Color.HSBtoRGB(k / 6f, 0.7f, 0.9f) & 0xffffff;
            add(names, data, "gr", creature(colour));
            add(names, data, "gd", frames(2, 26, 48, colour, true));
            // For example k=1 gives four 40x54 frames, a 160x54 strip.
            add(names, data, "gc", frames(4, 40, TILE_HEIGHTS[k], colour, true));
            add(names, data, "gh", frames(10, 40, STRIP_HEIGHTS[k], colour, true));
            archive("g" + k, names, data);
        }

        // levels and their tile sets
        for (int n = 0; n < 6; n++) {
            // level writes m<n> directly to out, outside any archive; the tile set it names comes
            // from the level text, not from n.
            level(n);
            names.clear();
            data.clear();
            // Seven images of 17 tiles each cover cell types 0..118.
            for (int r = 0; r < 7; r++) {
                add(names, data, "r" + r, tiles(n, r));
            }
            archive("s" + n, names, data);
        }

        // MIDI note numbers, 60 being middle C; tune gives each note two ticks.
        tune("m", new int[] { 60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65 });
        tune("v", new int[] { 60, 64, 67, 72 });
        tune("d", new int[] { 67, 63, 60, 55 });
    }

    /**
     * Uses the DejaVu Sans Condensed file at this fixed path when it exists; otherwise the logical
     * sans-serif font, so glyph shapes and widths, and with them the atlas offsets, can differ
     * between machines.
     */
    static Font font(int style, int size) throws Exception {
        File file = new File("/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed" + (style == Font.BOLD ? "-Bold" : "") + ".ttf");
        if (file.exists()) {
            return Font.createFont(Font.TRUETYPE_FONT, file).deriveFont(style, (float) size);
        }
        return new Font(Font.SANS_SERIF, style, size);
    }

    static Graphics2D graphics(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        // With text antialiasing off, glyphs are drawn without blended edge pixels, so each pixel
        // is either the fill colour or untouched.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    /** The string table: int (unused), int offset bytes, int data length, n+1 offsets, the bytes. */
    static byte[] stringTable() throws IOException {
        List<String> lines = Files.readAllLines(new File(src, "strings.txt").toPath(), StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One more offset than lines, so line i spans offsets[i] to offsets[i+1]: the lines "ab"
        // and "c" give offsets 0, 2, 3.
        int[] offsets = new int[lines.size() + 1];
        for (int i = 0; i < lines.size(); i++) {
            offsets[i] = bytes.size();
            bytes.write(lines.get(i).getBytes("ISO-8859-1"));
        }
        offsets[lines.size()] = bytes.size();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(table);
        // The first int holds the line count.
        dos.writeInt(lines.size());
        // Size of the offset block in bytes, 4 per int: three offsets give 12.
        dos.writeInt(4 * offsets.length);
        dos.writeInt(bytes.size());
        for (int o : offsets) {
            dos.writeInt(o);
        }
        dos.write(bytes.toByteArray());
        return table.toByteArray();
    }

    /** A text for MessageList: one byte a char, byte 13 ends a line. */
    static byte[] text(String s) throws IOException {
        // Windows line ends collapse to \n first, then each \n becomes byte 13: "a\r\nb" becomes
        // the bytes a, 13, b.
        return s.replace("\r", "").replace('\n', '\r').getBytes("ISO-8859-1");
    }

    /** The main font: glyphs of chars 0..255 side by side, height 12; adds "fr", the glyph x offsets. */
    static BufferedImage fontAtlas(Font font, List<String> names, List<byte[]> data) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = graphics(probe).getFontMetrics(font);
        // Chars below 32 keep offset 0 and chars from 127 up get the full atlas width, so neither
        // occupies any pixels.
        short[] offsets = new short[256];
        int x = 0;
        for (int c = 0; c < 256; c++) {
            offsets[c] = (short) x;
            if (c >= 32 && c < 127) {
                // Space is a fixed 3 px; other glyphs take their advance width plus 1 px, which
                // the outline's extra pixel uses.
                x += c == ' ' ? 3 : fm.charWidth(c) + 1;
            }
        }
        // x is now the total width of all printable glyphs; a height of 12 fits a 10-point font
        // drawn at baselines 8 to 10.
        BufferedImage atlas = new BufferedImage(x, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(atlas);
        g.setFont(font);
        // white glyphs with a dark outline read on light and dark screens alike
        for (int c = 33; c < 127; c++) {
            String s = String.valueOf((char) c);
            g.setColor(new Color(0x202020));
            // d runs over a 3x3 grid, shifting x by 0..2 and the baseline from 8 to 10, so nine
            // dark copies surround the white copy drawn at the centre offset (+1, 9) with a
            // one-pixel outline.
            for (int d = 0; d < 9; d++) {
                g.drawString(s, offsets[c] + d % 3, 8 + d / 3);
            }
            g.setColor(Color.WHITE);
            g.drawString(s, offsets[c] + 1, 9);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // fr holds the int count 256 and then one big-endian short offset per char.
        dos.writeInt(offsets.length);
        for (short o : offsets) {
            dos.writeShort(o);
        }
        names.add("fr");
        data.add(bytes.toByteArray());
        return atlas;
    }

    /** The small digit font '0'..':' at the offsets GameAssets.getSmallFont gives. */
    static BufferedImage smallFont() throws Exception {
        // Fixed x positions of the eleven glyphs; the image is the last offset plus 4 pixels wide.
        int[] offsets = { 0x0, 0x8, 0xc, 0x13, 0x1a, 0x21, 0x29, 0x31, 0x39, 0x40, 0x48 };
        BufferedImage image = new BufferedImage(0x48 + 4, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setFont(font(Font.BOLD, 12));
        g.setColor(Color.BLACK);
        for (int i = 0; i < offsets.length; i++) {
            // i runs to 10, and '0' + 10 is ':'.
            g.drawString(String.valueOf((char) ('0' + i)), offsets[i], 11);
        }
        return image;
    }

    /**
     * Fills the whole image with rgb; a non-null label is centred horizontally with its baseline 6
     * px below the middle.
     */
    static BufferedImage fill(int w, int h, int rgb, String label) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        if (label != null) {
            g.setColor(Color.WHITE);
            g.setFont(font(Font.BOLD, 18));
            g.drawString(label, (w - g.getFontMetrics().stringWidth(label)) / 2, h / 2 + 6);
        }
        return image;
    }

    /** count frames of w x h in a row, each a shade of rgb; round ones if round. */
    static BufferedImage frames(int count, int w, int h, int rgb, boolean round) {
        BufferedImage image = new BufferedImage(w * count, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        // Splits rgb into hue, saturation and brightness so that only the hue changes from frame
        // to frame.
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
        for (int i = 0; i < count; i++) {
            // Each frame turns the hue by 0.05; getHSBColor uses only the fractional part, so a
            // base hue of 0.9 gives 1.05 at frame 3, read as 0.05.
            g.setColor(Color.getHSBColor(hsb[0] + i * 0.05f, hsb[1], hsb[2]));
            if (round) {
                // Round frames leave the corners of each cell transparent.
                g.fillOval(i * w, 0, w, h);
            } else {
                g.fillRect(i * w, 0, w, h);
            }
        }
        return image;
    }

    static BufferedImage logo() throws Exception {
        return fill(100, 214, 0x8c2f6e, "QUEEN");
    }

    static BufferedImage flag() {
        // Two brown poles at x 2 and 180 with two rows of alternating black and white squares
        // between them; the rest stays transparent.
        BufferedImage image = new BufferedImage(186, 141, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setColor(new Color(0x6b4a2a));
        g.fillRect(2, 0, 4, 141);
        g.fillRect(180, 0, 4, 141);
        // x/12 alternates parity along the row: x=6 gives 0 (white on top), x=18 gives 1 (black on
        // top).
        for (int x = 6; x < 180; x += 12) {
            g.setColor((x / 12) % 2 == 0 ? Color.WHITE : Color.BLACK);
            g.fillRect(x, 4, 12, 12);
            g.setColor((x / 12) % 2 == 0 ? Color.BLACK : Color.WHITE);
            g.fillRect(x, 16, 12, 12);
        }
        return image;
    }

    static BufferedImage shadow() {
        BufferedImage image = new BufferedImage(16, 6, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        // Alpha 110 of 255 leaves the ellipse translucent over whatever it is drawn on.
        g.setColor(new Color(0, 0, 0, 110));
        g.fillOval(0, 0, 16, 6);
        return image;
    }

    /** The energy gauge: empty half, then full half, 21x25 each. */
    static BufferedImage gauge() {
        BufferedImage image = new BufferedImage(42, 25, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setColor(new Color(0x404040));
        g.fillRect(0, 0, 21, 25);
        g.setColor(new Color(0x30c0ff));
        g.fillRect(21, 0, 21, 25);
        return image;
    }

    /** 33 frames of 32x50: a body and legs that move from frame to frame. */
    static BufferedImage creature(int rgb) {
        // 33 frames side by side make a 1056 x 50 strip.
        BufferedImage image = new BufferedImage(33 * 32, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setStroke(new BasicStroke(3));
        for (int i = 0; i < 33; i++) {
            int x = i * 32;
            // step cycles -3, -1, 1, 3 with i % 4, and the two legs use it with opposite signs:
            // frame 5 gives 1 * 2 - 3 = -1.
            int step = (i % 4) * 2 - 3;
            g.setColor(new Color(rgb).darker());
            g.drawLine(x + 13, 36, x + 13 + step, 47);
            g.drawLine(x + 19, 36, x + 19 - step, 47);
            g.setColor(new Color(rgb));
            g.fillOval(x + 6, 14, 20, 26);
            g.fillOval(x + 9, 2, 14, 14);
            g.setColor(Color.BLACK);
            // A small black square on the head serves as the eye.
            g.fillRect(x + 17, 7, 3, 3);
        }
        return image;
    }

    /** Image r of tile set n: 17 diamond tiles of 38x20; cell type t is tile t % 17 of image t / 17. */
    static BufferedImage tiles(int n, int r) {
        int[] palette = { 0x6fbf4a, 0x5a3a20, 0xc09060, 0x6b5a2a, 0x202020, 0xf0f0f0 };
        // The hue shift grows with n: set 0 adds nothing, set 5 adds 0.25, and only cell types
        // 0..3 receive it.
        float hue = n / 6f * 0.3f;
        BufferedImage image = new BufferedImage(17 * 38, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        for (int t = 0; t < 17; t++) {
            // Global cell type of tile t in image r: r=1, t=0 is type 17.
            int type = r * 17 + t;
            // Types 6 and up have no palette entry and fall back to the first green.
            int rgb = type < palette.length ? palette[type] : 0x6fbf4a;
            float[] hsb = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
            g.setColor(Color.getHSBColor(hsb[0] + (type < 4 ? hue : 0), hsb[1], hsb[2]));
            int x = t * 38;
            // A diamond touching the midpoints of the 38x20 cell's four sides.
            g.fillPolygon(new int[] { x, x + 19, x + 38, x + 19 }, new int[] { 10, 0, 10, 20 }, 4);
            // Types 14..17 are the energy cells level writes for '1' '2' '4' '8'; the label 1 <<
            // (type - 14) gives 1, 2, 4, 8.
            if (type >= 14 && type <= 17) {
                g.setColor(new Color(0x30c0ff));
                g.fillOval(x + 13, 4, 12, 12);
                g.setColor(Color.BLACK);
                g.drawString(String.valueOf(1 << (type - 14)), x + 16, 14);
            }
        }
        return image;
    }

    /**
     * Level n from m<n>.txt: first line the tile set, then one line per grid row.
     * '.' ground, '#' wall, 'x' low wall, '~' soft ground, '1' '2' '4' '8' energy,
     * 'a' 'b' the two start cells, 's' the start line, 'f' the finish line.
     * Written as: byte tile set, short rows, short columns, start line, finish line,
     * start cell 0, start cell 1 (short row, short column each), then the cells.
     */
    static void level(int n) throws IOException {
        List<String> lines = Files.readAllLines(new File(src, "m" + n + ".txt").toPath());
        // The first line is the tile set, so rows counts the remaining lines.
        int rows = lines.size() - 1;
        // The column count comes from the first grid row; a shorter later row makes charAt throw.
        int cols = lines.get(1).length();
        // Slots for the first 's', 'f', 'a' and 'b' found, in the order they are written.
        int[][] marks = new int[4][];
        short[] cells = new short[rows * cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                char ch = lines.get(r + 1).charAt(c);
                int cell = 0;
                switch (ch) {
                // High bits are flags and the low bits the tile type: '#' is 0x1001 and 'x' is
                // 0x2002. InfoPanel jumps at a cell with flag 8192 (0x2000) unless flag 4096
                // (0x1000) is also set.
                case '#': cell = 0x1000 | 1; break;
                case 'x': cell = 0x2000 | 2; break;
                case '~': cell = 0x0800 | 3; break;
                case '1': cell = 14; break;
                case '2': cell = 15; break;
                case '4': cell = 16; break;
                case '8': cell = 17; break;
                case 's': case 'f': cell = 5; break;
                default: break;
                }
                // indexOf maps s, f, a, b to 0..3 and any other char to -1; only the first hit is
                // kept, scanning top to bottom and left to right.
                int mark = "sfab".indexOf(ch);
                if (mark >= 0 && marks[mark] == null) {
                    marks[mark] = new int[] { r, c };
                }
                // Cells are stored row-major: cell (r, c) sits at r * cols + c.
                cells[r * cols + c] = (short) cell;
            }
        }
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, "m" + n)));
        // trim drops surrounding spaces before parsing; the value is written as a single byte.
        dos.writeByte(Integer.parseInt(lines.get(0).trim()));
        dos.writeShort(rows);
        dos.writeShort(cols);
        // Four marks of two shorts each: 16 bytes between the header and the cells.
        for (int[] mark : marks) {
            dos.writeShort(mark[0]);
            dos.writeShort(mark[1]);
        }
        for (short cell : cells) {
            dos.writeShort(cell);
        }
        dos.close();
    }

    static void tune(String name, int[] notes) throws Exception {
        // 4 ticks per quarter note, so each two-tick note is an eighth.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 60), i * 2));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
        }
        // Meta type 0x2f ends the track, two ticks after the last note-off.
        track.add(new MidiEvent(new MetaMessage(0x2f, new byte[0], 0), notes.length * 2 + 2));
        // File type 0 holds the single track.
        MidiSystem.write(sequence, 0, new File(out, name + ".mid"));
    }

    static void add(List<String> names, List<byte[]> data, String name, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        names.add(name);
        data.add(png.toByteArray());
    }

    /** A .dat archive: int count, int total size, per entry int size and UTF name, then the payloads. */
    static void archive(String name, List<String> names, List<byte[]> data) throws IOException {
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, name + ".dat")));
        int total = 0;
        // The header's second int is the sum of all payload lengths.
        for (byte[] d : data) {
            total += d.length;
        }
        dos.writeInt(names.size());
        dos.writeInt(total);
        for (int i = 0; i < names.size(); i++) {
            dos.writeInt(data.get(i).length);
            // writeUTF writes a 2-byte length and then the name's modified UTF-8 bytes.
            dos.writeUTF(names.get(i));
        }
        for (byte[] d : data) {
            dos.write(d);
        }
        dos.close();
    }
}
