package unnamed;

import javax.microedition.lcdui.Image;

public interface Layout {

	public static final Rect titleRect = new Rect(5, 13, 360, 640);
	public static final Rect menuRect = new Rect(0, 200, 360, 480);
	public static final Rect optionsRect = new Rect(0, 200, 360, 480);
	public static final Rect helpRect = new Rect(0, 60, 360, 540);
	public static final Rect scoreRect = new Rect(0, 120, 360, 520);
	public static final Rect gameRect = new Rect(0 + 16, 100, 360, 534);
	public static final Rect pauseRect = new Rect(0, 60, 360, 490);
	
	public static final Rect bannerRect = new Rect(0, 80, 360, 80);
	
	public static final int rightMargin = computeRightMargin();
	static int computeRightMargin() {
	
		
		Rect menuEarth = new Rect(0, 40, 360, 557);
		Rect gameRect = new Rect(0, 0, 360, 640);
		

	
		Image imEarth = ImageLoader.loadImage(ImageLoader.menuEarth, 1);
		int mEarthWidth = imEarth.getWidth();
	
		// Margin is the screen width of 360 minus the earth image width; the image is loaded while
		// the class initialises.
		return (360 - mEarthWidth);
	}
	
	
	
	/**
	 * Centre of a 360x640 screen, shifted by half the ship image; panel and button positions below
	 * are fixed offsets from it.
	 */
	public static final int centerX = 180 - (ImageLoader.loadImage(ImageLoader.menuShip, 1).getWidth() / 2);
	public static final int centerY = (320 - (ImageLoader.loadImage(ImageLoader.menuShip, 1).getHeight() / 2)) - 5;
	
	
	public static final int panelX = centerX + 43;
	public static final int panelY = centerY + 388 ;
	
	public static final int buttonX = panelX + 239;
	public static final int buttonY = panelY ;
	
	/**
	 * 250/1000 in fixed point, used by ScrollText as pixels per millisecond of scroll.
	 */
	public static final int shakeDelay  = FixedPoint.divide(250, 1000); //fixed-point
	
	/**
	 * Twelve entries, matching the twelve columns of each speedTable row.
	 */
	public static final int[] levelDelays = {10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65};
	
	public static final int speedTable[][] = { 
	     {500, 480, 460, 430, 400, 360, 320, 280, 230, 220, 210, 210}, 
	     {500, 480, 460, 430, 400, 380, 380, 380, 370, 370, 370, 370}
	};

	
	public static final Rect boardRect = new Rect(52, 135, 204, 328); 
	
	
	
	public static final int[] sizeTable = computeSizeTable();
	static int[] computeSizeTable() {
	
		int colors[] = {
			0x000000FF, 0xFF0000FF, 0x00FF00FF, 0x0000FFFF, 0x00FFFFFF, 0xFF00FFFF, 0xFFFF00FF,
			0xFFFFFFFF
	 	};
	
		int[] sizeTable = new int[2];
	
		// Both entries get the same 283 width; the colors array is not used.
		final int w283 = 283;
		
	    sizeTable[0] = w283;
	    sizeTable[1] = w283;
	    
	
		return sizeTable;
	}

	
	
	public static final int[] widthTable  = {290, 290};
	
	
	public static final int maxScroll = computeMaxScroll();
	static int computeMaxScroll() {

		int[] x = { 0, 0, 240, 240, 240 , };
		int[] y = { 0, 280, 0, 160, 320 , };
		int[] s = { 60, 100, 140, 180, 220 , };
		int[] r = { 150, 150, 150, 150, 150 , };

		// Ratio of 486 to 362 in fixed point; the local arrays above do not affect the result.
		int speed = FixedPoint.divide(FixedPoint.toFixed(486), FixedPoint.toFixed(362));
	     
		return speed;

	}

	
	public static final int[] heightTable = {64, 64};
	
	
	public static final int[] xPositions = {257, 310};
	
	/**
	 * 130/1000 in fixed point.
	 */
	public static final int timeout  = FixedPoint.divide(130, 1000); //fixed-point
	
	
	/**
	 * The four edge arrays are parallel, eight entries each, and are indexed together.
	 */
	public static final int[] leftEdges   = { 54, 26, 133, 18, 44, 147, 90, 150, };
	public static final int[] topEdges    = { 44, 83, 40, 215, 134, 516, 486, 570, };
	public static final int[] rightEdges  = { 75, 163, 159, 213, 244, 181, 79, 150, };
	public static final int[] bottomEdges = { 236, 179, 303, 316, 214, 246, 146, 197, };
	
	
}
