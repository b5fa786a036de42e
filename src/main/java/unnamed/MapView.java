/*
 * Draws the board with a 256x248 off-screen buffer that scrolls in steps. setLevel loads the tile
 * strips, places the buffer origin just above and left of the viewport, and redraws it fully. draw
 * copies the buffer to the screen and, when the viewport nears a buffer edge, shiftBuffer slides
 * the contents by 40 or 20 pixels and draws only the uncovered tiles. paint separately draws a
 * small framed panel of tiles, then the two characters. A tile value picks strip image tile / 17
 * and column tile % 17 of 38 pixels; for example, tile 40 is strip 2 at x offset 228.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapView
{
    /**
     * board.view points back to this view once setLevel has run.
     */
    private Board board;
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * posPoint and the GridPoint fields are scratch objects reused by each call to avoid
     * allocating.
     */
    private Point posPoint = new Point(0, 0);
    private Point isoPoint = new Point(0, 0);

    private GridPoint gridA = new GridPoint(0, 0);
    private GridPoint gridB = new GridPoint(0, 0);
    private GridPoint gridC = new GridPoint(0, 0);
    private GridPoint gridD = new GridPoint(0, 0);

    private Image[] tileImages;
    /**
     * Pixel position of the buffer's top-left corner in world coordinates; draw and drawTile both
     * subtract it.
     */
    private int tilesOffX, tilesOffY;
    /**
     * Grid coordinates of the buffer's top-left cell, kept in step with tilesOffX and tilesOffY by
     * shiftBuffer.
     */
    private int mapStartX, mapStartY;
    /**
     * Starts at -1 so the first setLevel always loads tiles.
     */
    private int tileSet = -1;
    public Image background = null;
    private Image scraps;

    // =========================================================================
    //	Constructors
    // =========================================================================

    /**
     * Constructs a map view with an empty tile buffer.
     */
    public MapView()
    {
        this.tileImages = new Image[7];

        this.buffer = Image.createImage(256, 248);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    // =========================================================================
    //	Public Methods
    // =========================================================================

    /**
     * Sets the board this view shows.
     * @param board         the board
     * @param worldClip     the world clip
     */
    public final void setLevel(Board board, Viewport worldClip)
    {
        // Strips are only reloaded when the tile set changes. The old references are cleared
        // before gc, so they can be freed before the new images load.
        if (board != null && this.tileSet != board.tileSet)
        {
            for (int k = 0; k < 7; k++)
            {
                this.tileImages[k] = null;
            }
            System.gc();
            for (int k = 0; k < 7; k++)
            {
                this.tileImages[k] = GameAssets
                        .loadImage(new StringBuffer().append("s").append(board.tileSet).toString(),
                                new StringBuffer().append("r").append(k).toString());
            }
            this.tileSet = board.tileSet;
            System.gc();
        }

        this.board = board;

        // The buffer origin sits 20 pixels left of and 10 pixels above the viewport, leaving the
        // margins that draw checks.
        this.tilesOffX = worldClip.getOffset().x - 20;
        this.tilesOffY = worldClip.getOffset().y - 10;

        // Clears the buffer with the graphics' current color before the full redraw.
        this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());

        this.shiftBuffer(true, 0);

        board.view = this;
    }

    /**
     * Draws the map to the specified graphics.
     * @param g         the graphics to paint to
     * @param characters    the array of creatures to draw
     * @param worldClip     the clipping window (in world coordinates)
     */
    public final void paint(Graphics g, Creature[] characters, Viewport worldClip)
    {
        final int margin = 25;

        // The panel origin is the viewport offset moved 15 pixels right and 25 pixels up.
        int clipOffX = worldClip.getOffset().x + 15;
        int clipOffY = worldClip.getOffset().y - margin;

        if (background == null)
            background = GameAssets.loadImage("i", "m");

        g.drawImage(background, 0, 77 + 6, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xc95f00);
        g.fillRect(0, 6, 71, 77);

        g.setColor(0xffcc00);
        g.drawLine(0, 77 + 6, 0, 6);
        g.setColor(0x7d371b);
        g.drawLine(1, 77 + 6, 1, 6);
        g.drawLine(1, 6, 70, 6);

        g.setColor(0x33160a);
        g.drawLine(71, 6, 71, 77 + 6);

        // The clip is set to the panel interior, 68x76 at (2, 8), and each tile below narrows it
        // and then resets it.
        g.setClip(2, 6 + 2, 68, 76);

        gridB.setGridCoords(clipOffX, clipOffY);
        int startX = gridB.col;
        int startY = gridB.row;
        // Covers a 6 by 7 cell range, starting one cell before the computed start in each
        // direction.
        int endX = startX + 6 - 1;
        int endY = startY + 7 - 1;

        for (int y = startX - 1; y < endX; y++)
        {
            for (int x = startY - 1; x < endY; x++)
            {
                // The inner variable is passed as the row and the outer one as the column.
                isoPoint.setIso(x, y);
                board.grid.isoToCell(x, y, gridD);

                if (board.inBounds(gridD.row, gridD.col))
                {
                    // Tiles starting left of or above the panel are clipped from 2. Tiles starting
                    // past the right or bottom edge are skipped.
                    int ofsx = (isoPoint.x - clipOffX < 2) ? 2 : isoPoint.x - clipOffX;

                    if (ofsx > 70)
                    {
                        continue;
                    }

                    int ofsy = (isoPoint.y - clipOffY < 2) ? 2 : isoPoint.y - clipOffY;

                    if (ofsy > 76 + 2)
                    {
                        continue;
                    }

                    int clipWidth = 38;
                    int clipHeight2 = 20;
                    // Cuts the 38x20 tile clip so it does not spill past the panel's right or
                    // bottom edge.
                    if (clipWidth + ofsx > 70)
                    {
                        clipWidth = 68 - ofsx + 2;
                    }
                    if (clipHeight2 + ofsy > 76 + 2)
                    {
                        clipHeight2 = 76 + 2 - ofsy;
                    }

                    g.setClip(ofsx, ofsy + 6, clipWidth, clipHeight2);

                    int tile = board.getCell(gridD.row, gridD.col);
                    // The whole strip is drawn shifted left by the tile's column, so the clip
                    // shows only that one tile.
                    g.drawImage(tileImages[tile / 17], isoPoint.x - clipOffX - (tile % 17) * 38, isoPoint.y
                            - clipOffY + 6, Graphics.TOP | Graphics.LEFT);
                    g.setClip(2, 6 + 2, 68, 76);
                }
            }
        }

        // The character with the larger y is painted last, so it appears in front.
        if (characters[0].pos.y > characters[1].pos.y)
        {
            characters[1].paint(g, worldClip, -15, -25);
            characters[0].paint(g, worldClip, -15, -25);
        }
        else
        {
            characters[0].paint(g, worldClip, -15, -25);
            characters[1].paint(g, worldClip, -15, -25);
        }
    }

    /**
     * Draws the map buffer.
     * @param g         the graphics
     * @param worldClip     the world clipping window
     */
    public final void draw(Graphics g, Viewport worldClip)
    {
        g.setClip(0, 6, worldClip.size.x, worldClip.size.y);
        // The buffer is placed at its world origin minus the viewport offset, 6 pixels down, under
        // a clip the size of the viewport.
        g.drawImage(buffer, tilesOffX - worldClip.getOffset().x, tilesOffY - worldClip.getOffset().y + 6, Graphics.TOP | Graphics.LEFT);

        // Each check shifts at most once per call: right (2) when 20 or fewer pixels remain past
        // the viewport's right edge, left (1) within 20 pixels of the buffer's left edge, up (3)
        // within 10 pixels of the top, and down (4) near the bottom.
        if (tilesOffX + 260 - (worldClip.getOffset().x + 176) <= 20)
            shiftBuffer(false, 2);
        if (worldClip.getOffset().x - tilesOffX <= 20)
            shiftBuffer(false, 1);
        if (worldClip.getOffset().y - tilesOffY <= 10)
            shiftBuffer(false, 3);
        if (tilesOffY + 250 - (worldClip.getOffset().y + 208) <= 10)
            shiftBuffer(false, 4);
    }

    /**
     * Incrementally updates the buffer view.
     * @param reset     if true, the buffer is redrawn from scratch
     * @param dir       the view direction
     */
    private void shiftBuffer(boolean reset, int dir)
    {
        // A reset redraws a 12 by 12 block from the origin. Each direction case moves two grid
        // columns (40 pixels) or one row (20 pixels), matching Point.setIso's 20 pixels per column
        // and per row.
        if (reset)
        {
            posPoint.set(tilesOffX, tilesOffY);

            gridA.setGridCoords(tilesOffX, tilesOffY);

            mapStartX = gridA.col;
            mapStartY = gridA.row;

            drawTiles(mapStartY, mapStartY + 6 + 6, mapStartX, mapStartX + 6 + 6);
        }
        else
        {
            int bw = buffer.getWidth();
            int bh = buffer.getHeight();

            switch (dir)
            {
                case 2:
                    mapStartX += 2;
                    // The buffer cannot be drawn onto itself, so the part that stays is copied to
                    // a new image first. The strip it leaves uncovered is redrawn in the loop that
                    // follows.
                    scraps = Image.createImage(buffer, 40, 0, bw - 40, bh, Sprite.TRANS_NONE);
                    bufferGraphics.drawImage(scraps, 0, 0, Graphics.TOP | Graphics.LEFT);
                    tilesOffX += 40;

                    drawTiles(mapStartY, mapStartY + 14, mapStartX + 9, mapStartX + 13);
                    break;

                case 1:
                    mapStartX -= 2;
                    scraps = Image.createImage(buffer, 0, 0, bw - 40, bh, Sprite.TRANS_NONE);
                    bufferGraphics.drawImage(scraps, 40, 0, Graphics.TOP | Graphics.LEFT);
                    tilesOffX -= 40;

                    drawTiles(mapStartY, mapStartY + 14, mapStartX - 1, mapStartX + 4);
                    break;

                case 4:
                    mapStartY += 1;
                    scraps = Image.createImage(buffer, 0, 20, bw, bh - 20, Sprite.TRANS_NONE);
                    bufferGraphics.drawImage(scraps, 0, 0, Graphics.TOP | Graphics.LEFT);
                    tilesOffY += 20;

                    drawTiles(mapStartY + 6 + 3, mapStartY + 14, mapStartX, mapStartX + 6 + 6);
                    break;

                case 3:
                    mapStartY -= 1;
                    scraps = Image.createImage(buffer, 0, 0, bw, bh - 20, Sprite.TRANS_NONE);
                    bufferGraphics.drawImage(scraps, 0, 20, Graphics.TOP | Graphics.LEFT);
                    tilesOffY -= 20;

                    drawTiles(mapStartY, mapStartY + 3, mapStartX, mapStartX + 6 + 6);
                    break;

                default:
                    break;
            }
        }
        // Drops the copy so its memory can be reclaimed.
        scraps = null;
    }

    /**
     * Draws tile images to the buffer at the specified grid range.
     * @param startX    the map starting row
     * @param endX      the map ending row
     * @param startY    the map starting column
     * @param endY      the map ending column
     */
    private void drawTiles(int startX, int endX, int startY, int endY)
    {
        // The first range is passed as isoToCell's first argument and the second range as its
        // second; both ends are exclusive.
        IsoTransform gt = this.board.grid;

        for (int y = startY; y < endY; y++)
        {
            for (int x = startX; x < endX; x++)
            {
                gt.isoToCell(x, y, gridC);
                drawTile(gridC.row, gridC.col);
            }
        }
    }

    /**
     * Draws a tile image to the buffer.
     *
     * @param row 		The row (x) index of the tile.
     * @param col 		The column (y) index of the tile.
     */
    public final void drawTile(int row, int col)
    {
        // Places the tile relative to the buffer origin and skips cells outside the board. The
        // caller's clip is saved and restored, so the narrow per-tile clip does not affect later
        // drawing.
        Point p = board.toScreen(row, col);
        if (board.inBounds(row, col))
        {
            int tile = board.getCell(row, col);

            int clipX = bufferGraphics.getClipX();
            int clipY = bufferGraphics.getClipY();
            int clipW = bufferGraphics.getClipWidth();
            int clipH = bufferGraphics.getClipHeight();

            bufferGraphics.setClip(p.x - tilesOffX, p.y - tilesOffY, 38, 20);
            bufferGraphics.drawImage(tileImages[tile / 17], -((tile % 17) * 38) + p.x - tilesOffX, p.y
                    - tilesOffY, Graphics.TOP | Graphics.LEFT);

            bufferGraphics.setClip(clipX, clipY, clipW, clipH);
        }
    }
}
