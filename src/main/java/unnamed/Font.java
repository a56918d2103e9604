/*
 * Draws bitmap text from nine fonts, each a strip image plus a table of its characters and their
 * cumulative x offsets in the strip, read from font.bin by loadFonts, which must run first.
 * Drawing and measuring find a character by linear search and take its width as the gap between
 * neighbouring offsets, so stringWidth matches how far drawText moves.
 */
package unnamed;

import com.ralsano.midlet.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font {
	
	private static final Image[] fontImages = new Image[9];
    
	/**
	 * One entry more than the font has characters: entry k is where character k starts and k+1
	 * where it ends, so offsets 0,5,11 give widths 5 and 6.
	 */
	private static final short[][] charOffsets = new short[9] [];
    
	private static final char[][] charTable = new char[9][];
    
    private static Rect clipRect = new Rect(0,0,0,0);
    private static Graphics g;
    private static int x;
    private static int y;
    private static int font;
    
	
	public static final void loadFonts() {
	
		ByteArrayOutputStream bytestream = null;
		InputStream is = null;
		
		try {
		    bytestream = new ByteArrayOutputStream();
		    
		    for(int i = 0; i < 9; i++) {
		    	fontImages[i] = Image.createImage("/font/" + "font_"+i+".png");
		    }
		    
		    
		    //1 open fontbin
		    is = GameMIDlet.instance.getClass().getResourceAsStream("/font/" + "font.bin");
		  
		    //2 lines alternate between character table and offsets
		    int chr;
		    int cnt = 0;
		    
		    // Two lines per font, characters then offsets, each ended by byte 10; a last line with
		    // no newline is never stored. The character line sizes the offset array, so it has to
		    // come first.
		    while((chr = is.read()) != -1) {
				if(chr == 10){
				    //line complete
				    String str = bytestream.toString();
				    
				    if(cnt % 2 ==0) {
				    	charTable[cnt / 2] = str.toCharArray();
				    } else {
				    	charOffsets[cnt / 2] = parseWidths(str, charTable[cnt / 2].length);;
				    }
				   cnt++;

				    bytestream.reset();
				} else {
				    //read byte till next line
					bytestream.write(chr);
				}
		    }//end of while
		    
		} catch(Exception e) {
		    
		    // Any failure, including more than nine pairs of lines, is only printed; tables not
		    // yet filled stay null.
		    e.printStackTrace();
		} finally {
		    try {
		    	if(bytestream != null)bytestream.close();
		    	if(is != null)is.close();
		    } catch (Exception ex) {}
		}
	}
	
	
	private static short[] parseWidths(String str, int length) {
		
		short[] a = new short[length + 1];
	
		int start = 0;
		int end = 0;
		int idx = 0;
		for(int index = 0; index < str.length(); index++) {
		    
		    if((end = str.indexOf(",", start)) == -1) {
				// The last field stops one character short of the line's end, so "0,5,11;" yields
				// 0, 5 and 11.
				a[index] = (short)Integer.parseInt(str.substring(start, str.length() - 1));
				 
				break;
		    } else {
				a[index] = (short)Integer.parseInt(str.substring(start, end));
				
				start = end + 1;
				end = 0;
		    }
		}
		
		return a;
    }
	
	
	
	public static final void drawText(Graphics g, String s, int x, int y, int f) {
		
		Font.g = g;
		Font.x = x;
		Font.y = y;
		Font.font = f;
		int i = 0, j, l, chr;
		boolean bool;
		int charIndex;
		
		if(s != null){ 
		
		    int len = s.length();
		    
			while(len > i) {
			    chr = s.charAt(i);
			    charIndex = 0;
			    bool = true;
			    while(chr != charTable[f][charIndex]) {
					charIndex++;
					if(charIndex >= charTable[f].length) {
					    bool = false;
					    break;
					}
			    }
			    
			    if(bool == true) {
					j = 0;
					l = charOffsets[f][charIndex + 1] - charOffsets[f][charIndex];
					
					
					// save current clip
					int ox = Font.g.getClipX();
					int oy = Font.g.getClipY();
					int ow = Font.g.getClipWidth();
					int oh = Font.g.getClipHeight();
					
					
					//draw letter-by-letter through a clip window
					clipRect.x = ox; //backup ox
					clipRect.y = oy; //backup oy
					clipRect.width = ow; //backup ow
					clipRect.height = oh; //backup oh
					
					// Clip to a column one glyph wide at the pen, keeping the old vertical clip,
					// then draw the whole strip shifted left by the glyph's offset so only that
					// glyph shows; the caller's clip is then put back.
					Font.g.setClip(Font.x, oy, l, oh);	
					Font.g.drawImage(fontImages[Font.font], (Font.x - charOffsets[f][charIndex]), Font.y, 0);
					Font.g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
					
					
					Font.x += l;
			    } else {
					Font.x += 5; // default advance for unknown char
			    }
			    
			    i++;
			}
		    }
    }
	
	
    /**
     * Unknown characters count 5, the same advance drawText uses; null measures 0.
     */
    public final static int stringWidth(String s, byte f) {
    	
		int l = 0, i = 0, chr;
		boolean bool;
		if(s == null){
		    return 0;
		}
		
		int len = s.length();
		
		while(len > i) {
		    bool = true;
		    int j = 0;
		    chr = s.charAt(i);
		    while(chr != charTable[f][j]) {
				j++;
				if(j >= charTable[f].length) {
					l += 5;
				    bool = false;
				    break;
				}
		    }
		    if(bool == true) {
		    	l += charOffsets[f][j + 1] - charOffsets[f][j];
		    }
		    
		    i++;
		}
	
		return l;
    }
	
	
	

    public final static int charWidth(char ch, byte f) {
	
		int l = 0;
		int i = 0;
		boolean bool = false;
	
		// Unlike stringWidth, a character missing from the font measures 0. This check covers a
		// match at index 0, where the loop never runs.
		if(ch == charTable[f][i]) {
			bool = true;
		}
	
		while(ch != charTable[f][i]) {
		    i++;
		    bool = true;
		    
		    if(i >= charTable[f].length) {
				bool = false;
				break;
		    }
		}
	
		if(bool == true) {
			l = charOffsets[f][i + 1] - charOffsets[f][i];
		}
		return l;
    }
	
    public static final int getFontHeight(int f) {
		return fontImages[f].getHeight();
    }
	
}
