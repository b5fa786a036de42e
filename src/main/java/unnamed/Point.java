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
     * @param x         the grid row
     * @param y         the grid column
     * @return          this point
     */
    public final Point setIso(int x, int y)
    {
        this.x = y * 20;
        this.y = x * 20 + (y % 2) * 10;
        
        return this;
    }
}
