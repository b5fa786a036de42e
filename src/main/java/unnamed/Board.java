/*
 * Holds a race track as a row-major grid of 16-bit cells, answers terrain queries about it and
 * converts between grid cells and screen points through an IsoTransform. Each cell keeps its type
 * in the low byte and flag bits in the high byte. Point queries first map the screen point to a
 * cell with toCell and then test its bits with hasFlags. Collecting a pickup clears its cell
 * through clearCell, which appends the old value to an in-memory log, and undoChanges replays that
 * log to put every cleared cell back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Board {

   public int columns;
   public int tileSet;
   public GridPoint startLine;
   public GridPoint finishLine;
   private GridPoint secondStart;
   private GridPoint firstStart;
   public MapView view;
   public IsoTransform grid;
   /**
    * Cell (r, c) is at index r * columns + c, so the array needs at least rows * columns entries;
    * the passed array is used as is.
    */
   private short[] cells = null;
   /**
    * Undo log: each entry is row and column as ints plus the old cell as a short, ten bytes, and
    * logCount counts the entries.
    */
   private ByteArrayOutputStream byteBuf;
   private DataOutputStream dataOut;
   private int logCount;
   /**
    * Scratch objects reused on every conversion; toScreen also overwrites tmpPos, so a GridPoint
    * returned by toCell is stale after a later toScreen call.
    */
   private GridPoint tmpPos = new GridPoint(0, 0);
   private Point screenCell = new Point(0, 0);

   public Board(int gridRows, int columns, int tileSet, short[] cells, GridPoint startLine,
         GridPoint finishLine, GridPoint firstStart, GridPoint secondStart) {
      this.columns = columns;
      this.tileSet = tileSet;
      this.finishLine = finishLine;
      this.startLine = startLine;
      this.secondStart = secondStart;
      this.firstStart = firstStart;
      this.cells = cells;
      this.grid = new IsoTransform(gridRows, columns);
      this.byteBuf = new ByteArrayOutputStream();
      this.dataOut = new DataOutputStream(this.byteBuf);
   }

   public final int getCell(int r, int c) {
      // Masking with 255 drops the flag byte, so the result is the cell type in 0..255.
      return this.cells[r * this.columns + c] & 255;
   }

   // A pickup's cell is emptied; its energy is returned.
   public final byte takePickup(int r, int c) {
      int value = this.getCell(r, c);

      byte energy;
      // Only types 14 to 17 are pickups, worth 1, 2, 4 and 8; clearing with keepMask 0 zeroes the
      // whole cell, flags included, and logs it. Any other type returns 0 and leaves the cell
      // unchanged.
      switch (value) {
      case 14:
         this.clearCell(r, c, 0);
         energy = 1;
         break;
      case 15:
         this.clearCell(r, c, 0);
         energy = 2;
         break;
      case 16:
         this.clearCell(r, c, 0);
         energy = 4;
         break;
      case 17:
         this.clearCell(r, c, 0);
         energy = 8;
         break;
      default:
         energy = 0;
      }

      return energy;
   }

   public final boolean isOpenAt(Point pos) {
      GridPoint cell = this.toCell(pos);
      boolean wall = this.hasFlags(cell.row, cell.col, (short) 4096);
      boolean lowWall = this.hasFlags(cell.row, cell.col, (short) 8192);
      // Open only when neither the 4096 nor the 8192 bit is set; the 2048 bit does not block.
      return wall || lowWall ? false : true;
   }

   /**
    * Same test as isOpenAt on grid indices directly, with no conversion and no bounds check.
    */
   public final boolean isOpenCell(int row, int col) {
      boolean wall = this.hasFlags(row, col, (short) 4096);
      boolean lowWall = this.hasFlags(row, col, (short) 8192);
      return wall || lowWall ? false : true;
   }

   public final boolean hasWall(Point pos) {
      GridPoint g = this.toCell(pos);
      return this.hasFlags(g.row, g.col, (short) 4096);
   }

   public final boolean hasLowWall(Point pos) {
      GridPoint g = this.toCell(pos);
      return this.hasFlags(g.row, g.col, (short) 8192);
   }

   public final boolean hasSoftGround(Point pos) {
      GridPoint cell = this.toCell(pos);
      return this.hasFlags(cell.row, cell.col, (short) 2048);
   }

   /**
    * The returned Point is the shared screenCell, so getFlagPoint's shift and any later call
    * change what a caller holds.
    */
   public final Point toScreen(int r, int c) {
      this.grid.cellToIso(r, c, this.tmpPos);
      this.screenCell.setIso(this.tmpPos.row, this.tmpPos.col);
      return this.screenCell;
   }

   /**
    * The point is loaded into tmpPos and converted in place, so the result is tmpPos itself; no
    * bounds check is made here.
    */
   public final GridPoint toCell(Point pos) {
      this.tmpPos.setGridCoords(pos.x, pos.y);
      this.grid.isoToCell(this.tmpPos.row, this.tmpPos.col, this.tmpPos);
      return this.tmpPos;
   }

   /**
    * Returns a new GridPoint whose row and col fields hold the isometric position of start 0 or 1,
    * not grid indices; any other value gives null.
    */
   public final GridPoint getStartCell(int which) {
      GridPoint pos = null;

      switch (which) {
      case 0:
         pos = new GridPoint(this.firstStart.row, this.firstStart.col);
         this.grid.cellToIso(pos.row, pos.col, pos);
         break;
      case 1:
         pos = new GridPoint(this.secondStart.row, this.secondStart.col);
         this.grid.cellToIso(pos.row, pos.col, pos);
      }

      return pos;
   }

   public final Point getFlagPoint(boolean start) {
      Point focus = start ? this.toScreen(this.startLine.row, this.startLine.col)
            : this.toScreen(this.finishLine.row, this.finishLine.col);
      // Shifts the shared point 20 pixels in x and 72 pixels toward smaller y from the line cell's
      // position.
      focus.x += 20;
      focus.y -= 72;
      return focus;
   }

   public final boolean isPastFinish(Point pos) {
      GridPoint cell = this.toCell(pos);
      // Only the column is compared, so any row counts, and a point in the finish line's own
      // column already counts as past.
      return cell.col >= this.finishLine.col;
   }

   // Flags live in the upper byte of a cell, the cell type in the lower byte.
   public final boolean hasFlags(int row, int col, short mask) {
      // True only when every bit of mask is set; masking with 0xff00 first means a mask with a
      // low-byte bit can never match.
      return (this.cells[row * this.columns + col] & 0xff00 & mask) == mask;
   }

   // Logs the original cell value so undoChanges can restore it.
   private void clearCell(int row, int col, int keepMask) {
      try {
         this.dataOut.writeInt(row);
         this.dataOut.writeInt(col);
         // The full short is logged, flags included, so a later undo restores the cell exactly.
         this.dataOut.writeShort(this.cells[row * this.columns + col]);
         this.logCount++;
      } catch (IOException e) {
      }

      // Keeps only keepMask's bits in the low byte and drops every flag; with keepMask 0 the cell
      // becomes 0.
      this.cells[row * this.columns + col] &= keepMask & 255;
   }

   public final void undoChanges() {
      // Entries are replayed oldest first from a snapshot of the log, logCount bounding the reads;
      // the log is then emptied, so a second call changes nothing.
      DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(this.byteBuf.toByteArray()));

      try {
         while (this.logCount > 0) {
            int row = in.readInt();
            int col = in.readInt();
            this.cells[row * this.columns + col] = in.readShort();
            this.logCount--;
         }

         in.close();
      } catch (IOException e) {
      }

      this.byteBuf.reset();
   }

   public final boolean inBounds(int row, int col) {
      // Uses the IsoTransform's size, built from the same row and column counts as the constructor
      // received.
      return row >= 0 && row < this.grid.rows && col >= 0 && col < this.grid.columns;
   }

   public final void release() {
      try {
         this.dataOut.close();
         this.byteBuf.close();
      } catch (IOException e) {
      }

      // With the streams nulled, clearCell and undoChanges must not be called after release.
      this.dataOut = null;
      this.byteBuf = null;
      this.view = null;
      this.grid = null;
      System.gc();
   }
}
