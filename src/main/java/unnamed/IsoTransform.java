/*
 * Converts between two integer grid coordinate systems around an origin derived from the grid
 * size; both methods fill and return the caller's GridPoint rather than allocating.
 */
package unnamed;

public final class IsoTransform {
  
	public int rows;
	public int columns;
	public int originY;
	public int originX;
  
	public IsoTransform(int rows, int columns) { 
		setSize(rows, columns); 
	}
  
	private void setSize(int rows, int columns) { 
		this.rows = rows; 
		this.columns = columns; 
		// For example rows 20 and columns 30 give originX 9 and originY 16.
		this.originX = (rows / 2) - 1;
		this.originY = (columns / 2) + 1;
	}
  
	public final GridPoint isoToCell(int r, int c, GridPoint out) {
		int h = 0;
		if (r >= 0) {
			// The halving of c rounds differently depending on the sign of r.
			h = ((originX - (originY - 1 - r)) + ((c + 1) / 2));
		} else {
			h = ((originX - (originY - 1 - r)) + (c / 2));
		}
		int w = c - (h - originX);
		out.row = h;
		out.col = w;
		return out;
	}
  
	public final GridPoint cellToIso(int px, int py, GridPoint out) {
		int r = 0;
		int c = 0;
		if ((py + px - originX) >= 0) {
			r = ((originY - 1 + px - originX) - ((py + 1 + px - originX) / 2));
			c = (py + px - originX); 
		}
		else {
			r = ((originY - 1 + px - originX) - ((py + px - originX) / 2));
			c = (py + px - originX); 
		}
		out.row = r; 
		out.col = c; 
		return out;
	}
	
}
