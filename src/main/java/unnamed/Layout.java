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
	
	public static final int earthX = computeEarthX();
	static int computeEarthX() {
	
		Image imEarth = ImageLoader.loadImage(ImageLoader.menuEarth, 1);
		int mEarthWidth = imEarth.getWidth();
	
		// The earth is drawn against the right side: the screen width of 360 minus the image
		// width; the image is loaded while the class initialises.
		return (360 - mEarthWidth);
	}
	
	
	
	/**
	 * Centre of a 360x640 screen, shifted by half the ship image; the two fire positions below are
	 * fixed offsets from it.
	 */
	public static final int shipX = 180 - (ImageLoader.loadImage(ImageLoader.menuShip, 1).getWidth() / 2);
	public static final int shipY = (320 - (ImageLoader.loadImage(ImageLoader.menuShip, 1).getHeight() / 2)) - 5;
	
	
	public static final int leftFireX = shipX + 43;
	public static final int leftFireY = shipY + 388 ;
	
	public static final int rightFireX = leftFireX + 239;
	public static final int rightFireY = leftFireY ;
	
	/**
	 * 250/1000 in fixed point, used by ScrollText as pixels per millisecond of scroll.
	 */
	public static final int scrollSpeed  = FixedPoint.divide(250, 1000); //fixed-point
	
	/**
	 * Rows to clear on each level; twelve entries, matching the twelve columns of each speedTable
	 * row.
	 */
	public static final int[] linesPerLevel = {10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65};
	
	public static final int speedTable[][] = { 
	     {500, 480, 460, 430, 400, 360, 320, 280, 230, 220, 210, 210}, 
	     {500, 480, 460, 430, 400, 380, 380, 380, 370, 370, 370, 370}
	};

	
	public static final Rect boardRect = new Rect(52, 135, 204, 328); 
	
	
	
	public static final int[] characterX = computeCharacterX();
	static int[] computeCharacterX() {
	
		int[] characterX = new int[2];
	
		// Both modes draw the character at the same x.
	    characterX[0] = 283;
	    characterX[1] = 283;
	    
	
		return characterX;
	}

	
	
	public static final int[] characterY  = {290, 290};
	
	
	public static final int progressPerPixel = computeProgressPerPixel();
	static int computeProgressPerPixel() {

		// Ratio of 486 to 362 in fixed point: a full progress counter of 486 fills the 362 px bar.
		return FixedPoint.divide(FixedPoint.toFixed(486), FixedPoint.toFixed(362));

	}

	
	public static final int[] modeButtonX = {64, 64};
	
	
	public static final int[] modeButtonY = {257, 310};
	
	/**
	 * 130/1000 in fixed point.
	 */
	public static final int panelSlideSpeed  = FixedPoint.divide(130, 1000); //fixed-point
	
	
	/**
	 * Positions of the twinkling stars, eight each: x and y in the menus, x and y in play.
	 */
	public static final int[] menuStarX   = { 54, 26, 133, 18, 44, 147, 90, 150, };
	public static final int[] menuStarY    = { 44, 83, 40, 215, 134, 516, 486, 570, };
	public static final int[] gameStarX  = { 75, 163, 159, 213, 244, 181, 79, 150, };
	public static final int[] gameStarY = { 236, 179, 303, 316, 214, 246, 146, 197, };
	
	
}
