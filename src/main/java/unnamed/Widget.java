/*
 * Base for prompts that offer a left and a right choice on soft keys, with 0 meaning no choice.
 * onCommand turns a key press into chosen and falls back to anyChoice. A nonzero result calls
 * finish, which clears the choices and reports chosen to owner. draw renders a labelled rounded
 * button near the bottom for each choice that is set, using the main font and the text table.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Widget implements Commandable
{
    public int leftChoice = 0;
    public int rightChoice = 0;
    public int anyChoice = 0;
    
    public ChoiceListener owner;
    
    public int color = 0xedd360;
    
    public int chosen;
    
    public int id;
    
    public void onCommand(int keyCode, int gameAction, boolean pressed)
    {
        if (pressed)
        {
            switch (gameAction)
            {
            	case Canvas.LEFT:
                	this.chosen = this.leftChoice;
                	break;
                	
            	case Canvas.RIGHT:
                	this.chosen = this.rightChoice;
                	break;
                	
            	// FIRE picks the only choice that is set; if neither is set, chosen is left as it
            	// is.
            	case Canvas.FIRE:
            	    // picks whichever choice is set; nothing changes when both are set
                	if (this.leftChoice == 0)
                	{
                	    this.chosen = this.rightChoice;
                	}
                	else if (this.rightChoice == 0)
                	{
                    	this.chosen = this.leftChoice;
                	}
            	break;
            	
            	default:
                	switch (keyCode)
                	{
                    	// These key codes pick the left and right choices when the press is not
                    	// one of the game actions above.
                    	case -6:
                    	case Canvas.KEY_STAR:
                        	this.chosen = this.leftChoice;
                        	break;
                        
                    	case -7:
                        	this.chosen = this.rightChoice;
                        	break;
                        
                    	default:
                        	break;
                	}
                	break;	
            }
            
    		// Only activate resets chosen. A value left from an earlier press therefore finishes
    		// again unless activate is called before the widget is reused.
    		if (this.chosen == 0)
    		{
    			this.chosen = this.anyChoice;	
    		}
    		
    		if (this.chosen != 0)
    		{
    		    finish();
    		}
        }
    }
    
    public void activate()
    {
        this.chosen = 0;
    }
    
    public final void suspend()
    {    
        
    }
    
    public void finish()
    {
        // The choices are cleared before the owner is told, so any choices the owner sets in its
        // callback remain in place.
        this.leftChoice = 0;
        this.rightChoice = 0;
        this.anyChoice = 0;
        
        if (this.owner != null)
        {
            this.owner.onItemChosen(this, this.chosen);
        }
    }
    
    public void update(long now)
    {
        
    }
    
    public void draw(Graphics g)
    {
        Font font = GameAssets.getMainFont();
        TextTable tt = GameAssets.getTextTable();
    
        int edge = 6;
        int w = 0;

        if (this.leftChoice != 0)
        {
            // The left button sits at x = 6, 10 pixels wider than its label, with the text
            // starting at x = 12.
            w = font.textWidth(tt.getEntry(this.labelFor(this.leftChoice))) + 10;
            g.setColor(this.color);
            g.fillRoundRect(edge, 197, w, 16, 17, 17);

            g.setColor(0);
            g.drawRoundRect(edge, 197, w, 16, 17, 17);

            tt.draw(g, edge << 1, 199, this.labelFor(this.leftChoice));
        }

        if (this.rightChoice != 0)
        {
            w = font.textWidth(tt.getEntry(this.labelFor(this.rightChoice)));
            // Right-aligned: a label 40 pixels wide gives x = 124, and the box ends at 174.
            int x = 170 - (w + edge);
            w += 10;
            g.setColor(this.color);
            g.fillRoundRect(x, 197, w, 16, 17, 17);

            g.setColor(0);
            g.drawRoundRect(x, 197, w, 16, 17, 17);

            tt.draw(g, x + edge, 199, this.labelFor(this.rightChoice));
        }
    }

    /** The text id of a choice's label. **/
    public int labelFor(int choice)
    {
        int id = 0;
        // Choice 5 and any unlisted choice both map to text id 2.
        switch (choice)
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
