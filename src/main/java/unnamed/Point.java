package unnamed;

public final class Point
{
    public int x;
    public int y;
    
    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
    
    public final void setDiff(Point a, Point b)
    {
        this.x = a.x - b.x;
        this.y = a.y - b.y;
    }
    
    public final void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Sets this point to the screen position of the given grid cell;
     * odd columns are shifted down by half a tile.
     * @param row       the grid row
     * @param col       the grid column
     * @return          this point
     */
    public final Point setIso(int row, int col)
    {
        // Odd columns sit 10 pixels lower. Row 2, column 3 gives (60, 50). For negative odd
        // columns col % 2 is -1, so row 2, column -1 gives (-20, 30).
        this.x = col * 20;
        this.y = row * 20 + (col % 2) * 10;
        
        return this;
    }
}
