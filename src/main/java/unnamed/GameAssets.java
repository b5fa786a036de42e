/*
 * Loads images, text blobs, fonts and level boards from packed resources, and cuts sprite sheets
 * into frames. Named entries live in "/<name>.dat" containers: readDataEntry finds one entry's
 * bytes, loadImage decodes them, and sliceFrames cuts the result into equal frames laid side by
 * side from x = 0. loadImageCached adds the decoded image to a shared Hashtable, and later
 * loadImage calls for the same key return that same instance. Levels are read from "/m<track>"
 * into a Board. The value array, the text table and both fonts are created on first request and
 * reused after that.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameAssets
{
    /**
     * Returned by getSizes when its flag is true; slotPositions is returned when it is false.
     */
    public static final Point[] boxSizes        = new Point[] { new Point(50, 28), new Point(50, 28) };
    public static final Point[] slotPositions   = new Point[] { new Point(22, 118), new Point(22, 118) };

    /**
     * Full two-frame sheet widths for each of the six sets; loadWideSet halves them to get one
     * frame.
     */
    private static final int[] frameWidths        = new int[] { 140,138,140,140,158,142 };
    /**
     * Halved by loadLongSet to get one frame's width, so every set gives 138 pixels.
     */
    private static final int[] frameWidthsHalfSource = new int[] { 276,276,276,276,276,276 };
    private static final int[] frameHeights       = new int[] { 166,167,168,165,168,166 };
    /**
     * Frame height per set for loadSpecialFrames; tileHeights serves loadUseFrames, and
     * cellHeights with cellWidths serve loadKnockFrames.
     */
    public static final int[] stripHeights       = new int[] { 41,63,61,20,49,39 };
    public static final int[] tileHeights        = new int[] { 48,54,56,50,49,46 };
    public static final int[] cellHeights        = new int[] { 48,48,48,48,48,48 };
    public static final int[] cellWidths         = new int[] { 26, 26,26,26,26,26 };

    public static final Point[] overlayOffsets = new Point[] { new Point(32, -12), new Point(12, -22),
            new Point(10, -15), new Point(24, 28), new Point(26, -10), new Point(32, 0) };

    /**
     * Every buildSlots call writes into this one shared array and returns it, so any array handed
     * out earlier also sees the new points.
     */
    private static final Point[] slots = new Point[10];

    public static final int[] limitsA = new int[] { 300, 300 };
    public static final int[] limitsB = new int[] { 200, 200 };
    /**
     * Created lazily by getValues; callers get the same array each time, so their writes to it
     * persist.
     */
    private static int[] values = null;

    private static TextTable textTable;
    private static Font mainFont;
    private static Font smallFont;

    /**
     * Keyed by set and item joined with no separator. Only loadImageCached adds entries, but
     * loadImage reads them.
     */
    private static Hashtable imageCache = new Hashtable();

    public static int[] getValues()
    {
        // The first call fills ten entries with 100.
        if (values == null)
        {
            values = new int[10];
            for (int k = 0; k < values.length; k++)
            {
                values[k] = 100;
            }
        }
        return values;
    }

    public static Point[] getSizes(boolean pz)
    {
        if (pz)
        {
            return GameAssets.boxSizes;
        }
        else
        {
            return GameAssets.slotPositions;
        }
    }

    /**
     * Cuts one 20x20 frame, at cell index of the "i"/"o" strip, and puts that same Image reference
     * in all ten entries.
     */
    public static Image[] loadIconSet(int index)
    {
        Image[] spr = sliceFrames(loadImage("i", "o"), index, 1, 20, 20);

        Image[] icons = new Image[10];
        for (int k = 0; k < 10; k++)
        {
            icons[k] = spr[0];
        }

        return icons;
    }

    /**
     * Builds ten slot points at x = 48. With pz set, ofs is -1. For pz true and direction 2, the
     * start is 161 - 27 * (2 - 1) = 134, and the slots run 134, 126, 118, 110, then 102 for the
     * last six. With pz false, ofs is 0, so all ten share one y: 161 for direction 0, or 161 - 27
     * * direction otherwise.
     */
    public static Point[] buildSlots(int direction, boolean pz)
    {
        int nSlots = 10;

        int ofs = 0;
        if (pz)
        {
            ofs = -1;
        }

        int bIndex = direction;
        int yPos = 161;
        int f = 8;
        // When direction equals ofs, the start stays at 161.
        if (ofs != direction)
        {
            yPos = 161 - 27 * (bIndex + ofs);
        }
        for (int k = 0; k < nSlots; k++)
        {
            slots[k] = new Point(48, yPos);
            // Only the first four slots step y, so from slot 4 on every slot repeats the fifth y.
            if (k < 4)
            {
                yPos += f * ofs;
            }
        }
        return slots;
    }

    /**
     * Creates the game's HUD (heads-up-display) frame.
     * @return	the HUD image
     */
    public static Image createHud()
    {
        Image hudImage = Image.createImage(176, 208);
        Graphics g = hudImage.getGraphics();

        // Six 20x20 frames, so each slot index read below must be in 0..5.
        Image[] bubbles = GameAssets.sliceFrames(GameAssets.loadImage("i", "o"), 0, 6, 20, 20);

        int index = 0;
        int y = 161;

        Image bg = GameAssets.loadImageCached("i", "g", true);

        g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);

        int count = 5;
        // The first five slot indices are stacked from y = 161 upward. Each one that is drawn
        // moves the next up by 27 pixels, and entries of -1 leave no gap.
        for (int b = 0; b < count; b++)
        {
            g.setColor(0xff0000ff);
            index = GameState.slotIndices[b];
            if (index == -1)
            {
                continue;
            }
            else
            {
                g.fillRoundRect(116, y - 2, bubbles[index].getWidth() + 4, bubbles[index].getHeight() + 4, 5, 5);
                g.drawImage(bubbles[index], 118, y, Graphics.TOP | Graphics.LEFT);

                y -= 27;
            }
        }

        // The closing box goes one step above the last drawn bubble, with the same size as a
        // bubble box.
        g.fillRoundRect(116, y - 2, bubbles[0].getWidth() + 4, bubbles[0].getHeight() + 4, 5, 5);
        g.drawImage(GameAssets.loadImageCached("i", "c", true), 118, y, Graphics.TOP | Graphics.LEFT);

        return hudImage;
    }

    public static Image[] loadUseFrames(int setIndex)
    {
        Image f = loadImage("g" + setIndex, "gc");
        // The sheet holds four frames, each a quarter of its width.
        int w = f.getWidth() / 4;
        int h = GameAssets.tileHeights[setIndex];
        return sliceFrames(f, 0, 4, w, h);
    }

    public static Image[] loadKnockFrames(int setIndex)
    {
        Image sheet = loadImage("g" + setIndex, "gd");
        return sliceFrames(sheet, 0, 2, GameAssets.cellWidths[setIndex], GameAssets.cellHeights[setIndex]);
    }

    public static Image firstFrame(Image atlas)
    {
        return sliceFrames(atlas, 0, 1, 32, 50)[0];
    }

    /**
     * Eight 32x50 frames starting at cell 25, which is x = 800. The other sliceRowFrom methods
     * differ only in the start cell; for example, sliceRowFrom9 covers x = 288 to 543.
     */
    public static Image[] sliceRowFrom25(Image atlas)
    {
        return sliceFrames(atlas, 25, 8, 32, 50);
    }

    public static Image[] sliceRowFrom1(Image atlas)
    {
        return sliceFrames(atlas, 1, 8, 32, 50);
    }

    public static Image[] sliceRowFrom9(Image atlas)
    {
        return sliceFrames(atlas, 9, 8, 32, 50);
    }

    public static Image[] sliceRowFrom17(Image atlas)
    {
        return sliceFrames(atlas, 17, 8, 32, 50);
    }

    public static Image[] loadWideSet(int setIndex)
    {
        Image f = loadImage("g" + setIndex, "gw");
        // For set 4, this gives two 79x168 frames.
        return sliceFrames(f, 0, 2, GameAssets.frameWidths[setIndex] / 2, GameAssets.frameHeights[setIndex]);
    }

    public static Image[] loadLongSet(int setIndex)
    {
        Image f = loadImage("g" + setIndex, "gl");
        int w = GameAssets.frameWidthsHalfSource[setIndex] / 2;
        // Long frames use one fixed height for every set.
        int h = 91;
        return sliceFrames(f, 0, 2, w, h);
    }

    public static Image[] loadSpecialFrames(int setIndex)
    {
        Image f = loadImage("g" + setIndex, "gh");
        // 10 frames side by side, each a tenth of the image width
        return sliceFrames(f, 0, 10, f.getWidth() / 10, GameAssets.stripHeights[setIndex]);
    }

    /**
     * The cached "i"/"i" strip must be at least 20 * 11 = 220 pixels wide.
     */
    public static Image[] loadIcons()
    {
        Image icons = loadImageCached("i", "i", true);
        return sliceFrames(icons, 0, 20, 11, 11);
    }

    /**
     * Decodes an entry without caching it, unless loadImageCached has already stored that key. If
     * the entry is missing, readDataEntry returns null and data.length throws
     * NullPointerException.
     */
    public static Image loadImage(String set, String item)
    {
        Image image = null;

        if (imageCache.containsKey(set + item))
        {
            return (Image) imageCache.get(set + item);
        }
        else
        {
            byte[] data = readDataEntry(set, item);

            image = Image.createImage(data, 0, data.length);
        }

        return image;
    }

    public static Image loadImageCached(String set, String item, boolean cache)
    {
        Image img = loadImage(set, item);

        if (img != null)
        {
            if (cache)
            {
                if (!imageCache.containsKey(set + item))
                {
                    imageCache.put(set + item, img);
                }
            }
        }

        return img;
    }

    /**
     * Frame i is cut from x = (indexStart + i) * width, y = 0, in the given size. For example,
     * start 1, count 2 and width 20 take x = 20 and x = 40. Each region must lie within the atlas,
     * or Image.createImage throws.
     */
    public static Image[] sliceFrames(Image atlas, int indexStart, int count, int width, int height)
    {
        Image[] frames = new Image[count];

        // The loop counts up from 0, but only indices from indexStart on produce frames, so
        // frames[0] always holds the start cell.
        for (int k = 0; k < count + indexStart; k++)
        {
            if (k >= indexStart)
            {
                frames[k - indexStart] = Image.createImage(atlas, k * width, 0, width, height, Sprite.TRANS_NONE);
            }
        }
        return frames;
    }

    /**
     * Reads a level in this order: a tile-set byte, row and column shorts, four coordinate pairs
     * as shorts, then rows * columns cell shorts. It returns null if the resource is missing,
     * which shows as a NullPointerException on the first read, or if any read fails.
     */
    public static Board loadLevel(int track)
    {
        InputStream is = new GameAssets().getClass().getResourceAsStream("/m" + track);
        DataInputStream dis = new DataInputStream(is);
        Board result = null;
        try
        {
            byte tileSet = dis.readByte();

            short rows = dis.readShort();
            short columns = dis.readShort();

            GridPoint startLine = new GridPoint(dis.readShort(), dis.readShort());
            GridPoint finishLine = new GridPoint(dis.readShort(), dis.readShort());

            GridPoint firstStart = new GridPoint(dis.readShort(), dis.readShort());
            GridPoint secondStart = new GridPoint(dis.readShort(), dis.readShort());

            int size = rows * columns;

            short[] cells = new short[size];
            for (int k = 0; k < size; k++)
            {
                cells[k] = dis.readShort();
            }

            result = new Board(rows, columns, tileSet, cells, startLine, finishLine, firstStart, secondStart);

            is.close();
        }
        catch (NullPointerException e)
        {
        }
        catch (IOException e)
        {
        }

        return result;
    }

    /**
     * For example, character 3 reads entry "g3i" from "/t.dat".
     */
    public static byte[] loadCharacterText(int character)
    {
        return loadText("g" + character + "i");
    }

    public static byte[] loadText(String name)
    {
        return readDataEntry("t", name);
    }

    /**
     * The container holds an int entry count, an int buffer size, then a size and UTF name for
     * each entry, then all payloads in the same order. Each payload is read over offset 0 of one
     * shared buffer until the chosen entry has been read, and then only its bytes are copied out.
     * When names repeat, the last match wins. With no match, all payloads are read and null is
     * returned.
     */
    private static byte[] readDataEntry(String filename, String entryName)
    {
        InputStream is = new GameAssets().getClass().getResourceAsStream("/" + filename + ".dat");
        DataInputStream dis = new DataInputStream(is);
        byte[] payload = null;

        try
        {
            int entryCount = 0;
            int totalSize = 0;

            entryCount = dis.readInt();
            totalSize = dis.readInt();
            payload = new byte[totalSize];

            int selectedEntry = -1;

            int[] sizes = new int[entryCount];
            for (int k = 0; k < entryCount; k++)
            {
                sizes[k] = dis.readInt();

                if (dis.readUTF().equals(entryName))
                {
                    selectedEntry = k;
                }
            }
            // skip through the entries until the selected one has been read
            for (int k = 0; k < entryCount; k++)
            {
                // The buffer is totalSize bytes, so no entry read up to the chosen one may be
                // larger than that.
                dis.readFully(payload, 0, sizes[k]);

                if (k == selectedEntry)
                {
                    break;
                }
            }

            if (selectedEntry != -1)
            {
                byte[] result = new byte[sizes[selectedEntry]];

                System.arraycopy(payload, 0, result, 0, sizes[selectedEntry]);
                return result;
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                // If the resource is missing, is is null, and this close throws
                // NullPointerException out of the method.
                is.close();
            }
            catch (IOException e)
            {
            }
        }

        return null;
    }

    public static TextTable getTextTable()
    {
        if (GameAssets.textTable == null)
        {
            GameAssets.textTable = new TextTable();
        }
        return GameAssets.textTable;
    }

    public static Font getMainFont()
    {
        if (mainFont == null)
        {
            short[] widths = null;
            byte[] array = loadText("fr");
            ByteArrayInputStream bais = new ByteArrayInputStream(array);
            DataInputStream dis = new DataInputStream(bais);
            try
            {
                widths = new short[dis.readInt()];

                for (int k = 0; k < widths.length; k++)
                {
                    widths[k] = dis.readShort();
                }
                dis.close();
                bais.close();

            }
            catch (IOException e)
            {
            }

            mainFont = new Font(GameAssets.loadImage("p", "t1"), '\0', '\u00ff', widths, (byte) 12);
        }

        return GameAssets.mainFont;
    }

    public static Font getSmallFont()
    {
        if (GameAssets.smallFont == null)
        {
            // Eleven values, one per character from '0' to ':'.
            short[] widths = new short[] { 0x0, 0x8, 0xc, 0x13, 0x1a, 0x21, 0x29, 0x31, 0x39, 0x40, 0x48 };

            GameAssets.smallFont = new Font(GameAssets.loadImage("i", "t"), '0', ':', widths, (byte) 12);
        }

        return GameAssets.smallFont;
    }

    /**
     * Maps characters 0 to 5 to ids 16, 17, 18, 20, 21 and 22; for example, 3 gives 20. Any other
     * value gives -1.
     */
    public static int nameId(int character)
    {
        int id = -1;
        switch (character)
        {
            case 0:
                id = 16;
                break;
            case 1:
                id = 17;
                break;
            case 2:
                id = 18;
                break;
            case 3:
                id = 20;
                break;
            case 4:
                id = 21;
                break;
            case 5:
                id = 22;
                break;
            default:
                break;
        }

        return id;
    }
}
