package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Widget implements Commandable
{
    public int scoreA = 0;
    public int scoreB = 0;
    public int combo = 0;
    
    public ChoiceListener owner;
    
    public int color = 0xedd360;
    
    public int pending;
    
    public int timer;
    
    public void onCommand(int ck, int aa, boolean down)
    {
        if (down)
        {
            switch (aa)
            {
            	case Canvas.LEFT:
                	this.pending = this.scoreA;
                	break;
                	
            	case Canvas.RIGHT:
                	this.pending = this.scoreB;
                	break;
                	
            	case Canvas.FIRE:
            	    // picks whichever choice is set; nothing changes when both are set
                	if (this.scoreA == 0)
                	{
                	    this.pending = this.scoreB;
                	}
                	else if (this.scoreB == 0)
                	{
                    	this.pending = this.scoreA;
                	}
            	break;
            	
            	default:
                	switch (ck)
                	{
                    	case -6:
                    	case Canvas.KEY_STAR:
                        	this.pending = this.scoreA;
                        	break;
                        
                    	case -7:
                        	this.pending = this.scoreB;
                        	break;
                        
                    	default:
                        	break;
                	}
                	break;	
            }
            
    		if (this.pending == 0)
    		{
    			this.pending = this.combo;	
    		}
    		
    		if (this.pending != 0)
    		{
    		    finish();
    		}
        }
    }
    
    public void activate()
    {
        this.pending = 0;
    }
    
    public final void wake()
    {    
        
    }
    
    public void finish()
    {
        this.scoreA = 0;
        this.scoreB = 0;
        this.combo = 0;
        
        if (this.owner != null)
        {
            this.owner.onItemChosen(this, this.pending);
        }
    }
    
    public void update(long dt)
    {
        
    }
    
    public void draw(Graphics g)
    {
        Font font = GameAssets.getMainFont();
        TextTable tt = GameAssets.getTextRenderer();
    
        int edge = 6;
        int w = 0;

        if (this.scoreA != 0)
        {
            w = font.textWidth(tt.getEntry(this.iconFor(this.scoreA))) + 10;
            g.setColor(this.color);
            g.fillRoundRect(edge, 197, w, 16, 17, 17);

            g.setColor(0);
            g.drawRoundRect(edge, 197, w, 16, 17, 17);

            tt.draw(g, edge << 1, 199, this.iconFor(this.scoreA));
        }

        if (this.scoreB != 0)
        {
            w = font.textWidth(tt.getEntry(this.iconFor(this.scoreB)));
            int x = 170 - (w + edge);
            w += 10;
            g.setColor(this.color);
            g.fillRoundRect(x, 197, w, 16, 17, 17);

            g.setColor(0);
            g.drawRoundRect(x, 197, w, 16, 17, 17);

            tt.draw(g, x + edge, 199, this.iconFor(this.scoreB));
        }
    }

    /** Returns the correct text entry index for an icon type code. **/
    public int iconFor(int iconType)
    {
        int id = 0;
        switch (iconType)
        {
            case 1:
                id = 1;
                break;
            case 2:
                id = 71;
                break;
            case 3:
                id = 59;
                break;
            case 4:
                id = 60;
                break;
            case 5:
                id = 2;
                break;
            case 6:
                id = 69;
                break;
            case 7:
                id = 70;
                break;
            default:
                id = 2;
                break;
        }
        return id;
    }
}
