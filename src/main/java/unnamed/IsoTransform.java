package unnamed;

public final class IsoTransform {
  
	public int x;
	public int y;
	public int originY;
	public int originX;
  
	public IsoTransform(int widthCols, int widthRows) { 
		setSize(widthCols, widthRows); 
	}
  
	private void setSize(int iw, int ih) { 
		this.x = iw; 
		this.y = ih; 
		this.originX = (iw / 2) - 1;
		this.originY = (ih / 2) + 1;
	}
  
	public final GridPoint toScreen(int r, int c, GridPoint out) {
		int h = 0;
		if (r >= 0) {
			h = ((originX - (originY - 1 - r)) + ((c + 1) / 2));
		} else {
			h = ((originX - (originY - 1 - r)) + (c / 2));
		}
		int w = c - (h - originX);
		out.row = h;
		out.col = w;
		return out;
	}
  
	public final GridPoint toGrid(int px, int py, GridPoint out) {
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
