package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Board {

   public int columns;
   public int rows;
   public GridPoint exitPos;
   public GridPoint homePos;
   private GridPoint startPos;
   private GridPoint goalPos;
   public MapView callback;
   public IsoTransform grid;
   private short[] cells = null;
   private ByteArrayOutputStream byteBuf;
   private DataOutputStream dataOut;
   private int logCount;
   private GridPoint tmpPos = new GridPoint(0, 0);
   private Point screenCell = new Point(0, 0);

   public Board(int tileSize, int columns, int rows, short[] cells, GridPoint exitPos,
         GridPoint homePos, GridPoint goalPos, GridPoint startPos) {
      this.columns = columns;
      this.rows = rows;
      this.homePos = homePos;
      this.exitPos = exitPos;
      this.startPos = startPos;
      this.goalPos = goalPos;
      this.cells = cells;
      this.grid = new IsoTransform(tileSize, columns);
      this.byteBuf = new ByteArrayOutputStream();
      this.dataOut = new DataOutputStream(this.byteBuf);
   }

   public final int getCell(int r, int c) {
      return this.cells[r * this.columns + c] & 255;
   }

   // Item cells are emptied and reported as a single-bit item mask.
   public final byte takeItem(int r, int c) {
      int value = this.getCell(r, c);

      byte mask;
      switch (value) {
      case 14:
         this.clearCell(r, c, 0);
         mask = 1;
         break;
      case 15:
         this.clearCell(r, c, 0);
         mask = 2;
         break;
      case 16:
         this.clearCell(r, c, 0);
         mask = 4;
         break;
      case 17:
         this.clearCell(r, c, 0);
         mask = 8;
         break;
      default:
         mask = 0;
      }

      return mask;
   }

   public final boolean isOpenAt(Point pos) {
      GridPoint cell = this.toGridPos(pos);
      boolean horz = this.hasFlags(cell.row, cell.col, (short) 4096);
      boolean vert = this.hasFlags(cell.row, cell.col, (short) 8192);
      return horz || vert ? false : true;
   }

   public final boolean isOpenCell(int row, int col) {
      boolean horz = this.hasFlags(row, col, (short) 4096);
      boolean vert = this.hasFlags(row, col, (short) 8192);
      return horz || vert ? false : true;
   }

   public final boolean hasHorizontalWall(Point pos) {
      GridPoint g = this.toGridPos(pos);
      return this.hasFlags(g.row, g.col, (short) 4096);
   }

   public final boolean hasVerticalWall(Point pos) {
      GridPoint g = this.toGridPos(pos);
      return this.hasFlags(g.row, g.col, (short) 8192);
   }

   public final boolean hasDoor(Point pos) {
      GridPoint cell = this.toGridPos(pos);
      return this.hasFlags(cell.row, cell.col, (short) 2048);
   }

   public final Point toScreen(int r, int c) {
      this.grid.toGrid(r, c, this.tmpPos);
      this.screenCell.setIso(this.tmpPos.row, this.tmpPos.col);
      return this.screenCell;
   }

   public final GridPoint toGridPos(Point pos) {
      this.tmpPos.setGridCoords(pos.x, pos.y);
      this.grid.toScreen(this.tmpPos.row, this.tmpPos.col, this.tmpPos);
      return this.tmpPos;
   }

   public final GridPoint getAnchor(int which) {
      GridPoint pos = null;

      switch (which) {
      case 0:
         pos = new GridPoint(this.goalPos.row, this.goalPos.col);
         this.grid.toGrid(pos.row, pos.col, pos);
         break;
      case 1:
         pos = new GridPoint(this.startPos.row, this.startPos.col);
         this.grid.toGrid(pos.row, pos.col, pos);
      }

      return pos;
   }

   public final Point getFocusPoint(boolean exit) {
      Point focus = exit ? this.toScreen(this.exitPos.row, this.exitPos.col)
            : this.toScreen(this.homePos.row, this.homePos.col);
      focus.x += 20;
      focus.y -= 72;
      return focus;
   }

   public final boolean isBelowHome(Point pos) {
      GridPoint cell = this.toGridPos(pos);
      return cell.col >= this.homePos.col;
   }

   // Flags live in the upper byte of a cell, the cell type in the lower byte.
   public final boolean hasFlags(int row, int col, short mask) {
      return (this.cells[row * this.columns + col] & 0xff00 & mask) == mask;
   }

   // Logs the original cell value so undoChanges can restore it.
   private void clearCell(int row, int col, int keepMask) {
      try {
         this.dataOut.writeInt(row);
         this.dataOut.writeInt(col);
         this.dataOut.writeShort(this.cells[row * this.columns + col]);
         this.logCount++;
      } catch (IOException e) {
      }

      this.cells[row * this.columns + col] &= keepMask & 255;
   }

   public final void undoChanges() {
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
      return row >= 0 && row < this.grid.x && col >= 0 && col < this.grid.y;
   }

   public final void release() {
      try {
         this.dataOut.close();
         this.byteBuf.close();
      } catch (IOException e) {
      }

      this.dataOut = null;
      this.byteBuf = null;
      this.callback = null;
      this.grid = null;
      System.gc();
   }
}
