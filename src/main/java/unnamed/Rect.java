/*
 * Mutable integer rectangle with public position and size, printable through toString.
 */
package unnamed;

public final class Rect 
{
	public int x,y, width, height;
	
	public Rect(int tx, int ty, int tw, int th){
		x = tx;
		y = ty;
		width = tw;
		height = th;
	}
	
	public final String toString(){
		return "x = " + x + " y = " +y + " width = " + width + " height = "+ height;
	}
}
