/*
 * Holds a mutable row and column pair. setGridCoords turns a pixel offset into the staggered grid
 * cell that contains it, using blocks 40 pixels wide and 20 high, and returns this point so calls
 * can be chained.
 */
package unnamed;

public final class GridPoint
{
    public int row, col;
    
    public GridPoint(int row, int col)
    {
        this.row = row;
        this.col = col;
    }
    
    /**
     * Sets this point to the grid cell that contains the given pixel offsets.
     * @param ofsx      the horizontal offset
     * @param ofsy      the vertical offset
     * @return          this point
     */
    public final GridPoint setGridCoords(int ofsx, int ofsy)
    {
        // Negative x is handled by mirroring it, computing the cell, then negating the column.
        // Example: (2, 2) gives cellX 2, y 2 and snap 8 (flipped), and x 2 gives dx 1. Since 8 >
        // 1, the row drops to -1 and the column to -1.
        boolean neg = false;
        if (ofsx < 0)
        {
            ofsx = -ofsx;
            neg = true;
        }
        
        int cellX = ofsx % 40;
        int y = ofsy % 20;
        
        int gridX = ofsx / 40;
        gridX = (neg) ? gridX + 1 : gridX;
        gridX *= 2;
        int gridY = ofsy / 20;
    
        int snap = y;
        
        boolean flip = false;
        if (snap >= 10)
        {
            snap -= 10;
            snap++;
        }
        else
        {
            snap =  10 - snap;
            flip = true;
        }
        
        int x = cellX;
        
        // The right half of the block is mirrored, so both halves compare against the same slope.
        if (x >= 20)
        {
            x = 39 - x;
        }
        
        // Snap delta
        int dx = (x % 2 == 0) ? x : x + 1;
        dx /= 2;
        
        if (snap > dx)
        {
            if (flip)
            {
                gridY--;
            }
            if (cellX > 20)
            {
                gridX++;
            }
            else
            {
                gridX--;
            }
        }
    
        if (neg)
        {
            gridX = -gridX;
        }
        
        this.row = gridY;
        this.col = gridX;
        
        return this;
    }
}
