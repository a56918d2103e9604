/*
 * Shows wrapped text in a clipped viewport that scrolls vertically. A constructor wraps the text
 * once to the padded width; each frame handleInput picks a direction from held keys, update turns
 * elapsed time into whole pixels of scroll, and paint draws only the lines near the viewport plus
 * arrows below it for whichever way more text remains. Lines starting with '~' use the highlight
 * font.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText  {
	
    private String text;
    private int x;
    private int y;
    int viewWidth;
    int viewHeight;
    
    private String[] lines;
    private int lineCount;
    
    private byte fontId;
    byte highlightFontId;//font used for lines starting with '~'
    private int contentHeight;	
    

    //Scroll
    int scrollOffset;
    private int scrollSpeed;
    private int scrollAccum;
    /**
     * 1 scrolls toward later lines, -1 back, 0 stops; update zeroes it at either end.
     */
    private int scrollVelocity;
    
    private int textX = 0;
    private int lineSpacing = 6;
    
    private int[] padding = new int[4];
    
    public int align = 1;//0=left,1=center(default),2=right

    
    //Array Limiters
    private int firstVisibleLine;
    private int lastVisibleLine;
    
    
    //arrows
    private Image upArrow;
    private Image downArrow;
    
    
    //full-width text block; the width argument is not used
    public ScrollText(String text, byte fontId, int width) {
    	
	// With this constructor x, y and textX stay 0 and the view is as tall as the content, so
	// update always clamps the offset back to 0.
	this.scrollSpeed = Layout.scrollSpeed;
	this.padding[0] = this.padding[1] = this.padding[2] = this.padding[3] = 2;
	
	this.loadImages();
	
	this.viewWidth = 360;
	
	//Font Set
	this.text = text;
	this.fontId = fontId;		
	
	
	Vector	linesVector = WordWrap.wrapText(this.text, fontId, this.viewWidth - (this.padding[0] + this.padding[1]));
	
	this.lines = new String[linesVector.size()];
	linesVector.copyInto(lines);
	this.lineCount = this.lines.length;
	
	this.viewHeight = this.lines.length * (Font.getFontHeight(fontId) + this.lineSpacing) ;
	this.contentHeight =  viewHeight;
    }
    
    
    public ScrollText(String text, byte fontId, int x, int y, int viewWidth, int viewHeight) {
    	
	this.scrollSpeed = Layout.scrollSpeed;
	this.padding[0] = this.padding[1] = this.padding[2] = this.padding[3] = 2;
	this.loadImages();
	this.text = text;
		
	this.x = x;
	this.y = y;
	this.viewWidth = viewWidth;
	this.viewHeight = viewHeight;
	
	//Font Set
	this.fontId = fontId;		
	
	
	Vector	linesVector = WordWrap.wrapText(this.text, fontId, viewWidth - (this.padding[0] + this.padding[1]));
	
	this.lines = new String[linesVector.size()];
	linesVector.copyInto(lines);
	this.lineCount = this.lines.length;
	
	this.contentHeight = this.lines.length * (Font.getFontHeight(fontId) + this.lineSpacing) ;
	
	
	// Centre and right alignment start from textX, which setPosition does not move.
	textX = this.x ; 
	
    }
  
    
    private final void loadImages() {
	downArrow = ImageLoader.loadImage(ImageLoader.menuDownArrow, 1);
	upArrow = ImageLoader.loadImage(ImageLoader.menuUpArrow, 1);
    }
    
    
    public final void paint(Graphics g) {
    	
	int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
	int lineX;
	int textY;
	g.setClip(x, y, this.viewWidth, this.viewHeight);
	
	firstVisibleLine = this.scrollOffset / (Font.getFontHeight(this.fontId) + lineSpacing) - 1;
	lastVisibleLine = ((Math.abs(this.scrollOffset) + this.viewHeight)/ (Font.getFontHeight(fontId) + lineSpacing)) + 1;
	
	if(lastVisibleLine > this.lineCount) {
	    lastVisibleLine = lineCount;
	}
	
	if(firstVisibleLine < 0) {
	    firstVisibleLine = 0;
	}
	
	//Draw Each line
	for(int i = firstVisibleLine; i < lastVisibleLine; i++) {
	    
	    switch(align) {
	    
		case 0:
		    lineX = this.x;
		    break;

		case 1:
		    
	    	   // Centre within the padded width, measuring '~' lines in the highlight font they
	    	   // are drawn with.
	    	   if(this.lines[i].length() != 0 && this.lines[i].charAt(0) == 126 ){// '~'
			    lineX = this.textX + padding[0] + ((this.viewWidth - (padding[0] + padding[1]) - Font.stringWidth(this.lines[i], highlightFontId)) / 2);//align center
	    	   } else {
			    lineX = this.textX + padding[0] + ((this.viewWidth - (padding[0] + padding[1]) - Font.stringWidth(this.lines[i], this.fontId)) / 2);//align center
	    	   }
			break;
		    
		case 2:
		    lineX = this.textX + this.viewWidth - padding[1] - Font.stringWidth(this.lines[i], this.fontId);//align right
		    break;
		    
		default:
		    lineX = this.x;
		    break;
	    }
	    

	    textY = (this.y + (i * (Font.getFontHeight(this.fontId) + lineSpacing))) - this.scrollOffset ;
	    
	    //lines starting with '~' use the highlight font
	    if(this.lines[i].length() != 0 && this.lines[i].charAt(0) == 126 ){// '~'
		Font.drawText(g, this.lines[i], lineX, textY, highlightFontId);
	    } else {
		Font.drawText(g, this.lines[i], lineX, textY, this.fontId);	    
	    }
	    
	}
	
	// The caller's clip is restored before the arrows because they sit below the viewport, outside
	// the clip set above.
	g.setClip(clipX, clipY, clipWidth, clipHeight);
	
	//draw arrows
	if(this.scrollOffset > 0) g.drawImage(upArrow, this.x + ((this.viewWidth - upArrow.getWidth()) / 2), this.y + this.viewHeight + 10, 0);
	// The down arrow is centred and stacked using the up arrow's size, one row below it.
	if(this.scrollOffset < contentHeight - viewHeight) g.drawImage(downArrow, this.x + ((this.viewWidth - upArrow.getWidth()) / 2), this.y + this.viewHeight + upArrow.getHeight() + 11, 0);
    }
    
    
    public final void update(long dt) {
    	
	// Time adds speed times dt to a fixed-point carry and only whole pixels move, so slow speeds
	// still scroll: at 0.25 per unit and dt 6 the carry reaches 1.5, one pixel moves and 0.5
	// stays. The carry is drained even when no key is held.
	this.scrollAccum += FixedPoint.multiply(this.scrollSpeed, FixedPoint.toFixed((int)dt));
	int scrollAmount = FixedPoint.toInt(this.scrollAccum);
	if(scrollAmount > 0 && this.viewHeight <= contentHeight) {
	    this.scrollAccum = FixedPoint.subtract(scrollAccum, FixedPoint.toFixed(scrollAmount));
	    this.scrollOffset += (scrollAmount * this.scrollVelocity);
	    if(this.scrollOffset <= 0) {
		this.scrollVelocity = 0;
		this.scrollOffset = 0;
	    }
	    
	    if(this.scrollOffset >= contentHeight - this.viewHeight) {
		this.scrollVelocity = 0; 
		this.scrollOffset = contentHeight - this.viewHeight;
		
	    }
	}
	
    }
    
    public final void handleInput() {
    	
	// Keys 2 and 8192 take precedence over 1 and 128; call this before update each frame, since
	// update reads the velocity.
	if(GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(8192)) {
	    this.scrollVelocity = 1;
	} else if(GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(128)) {
	    this.scrollVelocity = -1;
	} else {
	    this.scrollVelocity = 0;
	}
    }
    
   
    
    public final void setPosition(int x, int y) {
	this.x = x;
	this.y = y;
    }
    
    /**
     * Clears each reference before unloading its image; paint must not run afterwards, as lines is
     * null.
     */
    public final void release() {
	//must be called manually to unload the arrow images
	downArrow = null;
	ImageLoader.unloadMenuImage(ImageLoader.menuDownArrow, 1);
	upArrow = null;
	ImageLoader.unloadMenuImage(ImageLoader.menuUpArrow, 1);
	this.lines = null;
    }
    
    
    
}
