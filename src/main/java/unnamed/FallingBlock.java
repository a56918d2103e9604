/*
 * Holds the active piece of one player: its type, rotation, board position and the movement
 * requests set by input. update consumes those requests, handling at most one move per whole unit
 * of accumulated time, while rotation and hard drop are handled on every call. tryFall moves the
 * piece down one row or ends it, and the return value tells whether it is still active. Pieces of
 * types 7, 8 and 9 get special falling, cell-clearing and sprite handling. paint draws through the
 * owner's blockTypes, the touch handlers send key codes to the owner's canvas, and every movement
 * check goes through the owner's board.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Currently falling piece (a playing piece)
 */
public final class FallingBlock {
	
	// Maximum dimension of the block
	public static final int SIZE = 5;

	// Owner of a falling piece
	private Game playerData;

	/**
	 * Nine block images filled by loadImages; paint uses slot 3 for piece cells that are not
	 * highlighted.
	 */
	public Image[] images;

	//Current falling piece image
	private Image currentImage;

	// Animations
	private Animator idleSprite;
	/**
	 * Played on the cells of a type 9 piece.
	 */
	private Animator effectSprite;
	/**
	 * Played on the cells of a type 8 piece during phase 1.
	 */
	private Animator breakSprite;

	/**
	 * type 7, 8 and 9 get special handling in update, tryFall and paint, and every other type
	 * falls and locks normally; rotation cycles 0 to 3 through (rotation + 1) % 4.
	 */
	int type, rotation;

	// Current piece X and Y position
	int x, y;

	// Current mode of the piece
	int mode;

	// Is this block highlighted now?
	boolean highlighted = false;

	/**
	 * Only used by type 8: 0 while falling, 1 while cells are cleared and breakSprite plays, 2
	 * once breakSprite has looped, after which tryFall returns false.
	 */
	private int phase = 0;

	// Row used to decide when the guide piece is fixed
	int landingY;
	
	// Drop timing (fixed point)
	private int timeAccum;
	/**
	 * Set to 60/1000, so each elapsed millisecond adds 0.06 to timeAccum; a 50 ms update adds
	 * about 3.0.
	 */
	private int dropInterval;

	// Requests made by the player
	boolean rotateRequested;
	/**
	 * Each flag is cleared by update once handled; a pending slideRequested also stops type 7 and
	 * type 8 from falling in tryFall.
	 */
	boolean moveLeftRequested;
	boolean moveRightRequested;
	boolean slideRequested;
	boolean softDropRequested;
	boolean hardDropRequested;
	long timestamp;
	/**
	 * -1 marks no active touch; setPosition and onReleased reset these.
	 */
	private int touchX = -1, touchY = -1;
	/**
	 * dragX/dragY is the anchor of the last emitted step, and dragDx/dragDy count the whole
	 * 17-pixel cells moved since then.
	 */
	private int dragX, dragY, dragDx, dragDy;
	private long lastTouchTime;
	
	/**
	 * Images and sprites are not loaded here; loadSprites must run before setPosition, paint,
	 * update or dispose, because those use the sprites.
	 */
	public FallingBlock(Game parent){
		timestamp = 0;
		playerData = parent;
		dropInterval = FixedPoint.divide(60, 1000);
	}
	/**
	 * Load the piece animations and the block images
	 */
	public final void loadSprites() {
		Image mus;

		// Get the bomb sprite and load it
		mus = ImageLoader.loadImage(ImageLoader.bombPieceSprite, 2);

		// Make sprite from it
		FrameSet set = new FrameSet(1);

		// The sheet is split into 2 equal-width frames laid side by side.
		int w = mus.getWidth() / 2;
		int h = mus.getHeight();

		int delays[] = { 100, 100 }; // Frame delays
		int width[] = { w, w }; // Frame widths
		int heights[] = { h, h }; // Frame heights
		// Frame indexes into the sheet, played in this order.
		int offx[] = { 0, 1 }; // Frame sequence

		set.addSequence(mus, delays, width, heights, offx);

		// Create the bomb animation
		idleSprite = new Animator(set, 0, 0);

		// Get the blast sprite and load it
		mus = ImageLoader.loadImage(ImageLoader.bombBlastSprite, 2);

		// The blast sheet holds 10 equal-width frames.
		w = mus.getWidth() / 10;
		h = mus.getHeight();

		int delays1[] = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 }; // Frame delays
		int width1[] = { w, w, w, w, w, w, w, w, w, w }; // Frame widths
		int heights1[] = { h, h, h, h, h, h, h, h, h, h }; // Frame heights
		int offx1[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }; // Frame sequence

		set = new FrameSet(1);
		set.addSequence(mus, delays1, width1, heights1, offx1);

		// Create the blast animation
		breakSprite = new Animator(set, 0, 0);

		// Get the burning sprite and load it
		mus = ImageLoader
				.loadImage(ImageLoader.burningBlockAnim, 2);

		set = new FrameSet(1);

		w = mus.getWidth() / 3;
		h = mus.getHeight();

		int delays2[] = { 100, 100, 100 }; // Frame delays

		int width2[] = { w, w, w }; // Frame widths

		int heights2[] = { h, h, h }; // Frame heights
		int offx2[] = { 0, 1, 2, 1 }; // Frame sequence

		set.addSequence(mus, delays2, width2, heights2, offx2);

		// Create the burning animation
		effectSprite = new Animator(set, 0, 0);

		// The array is allocated here so that loadImages can fill it; loadImages alone needs this
		// array to exist.
		images = new Image[9];

		loadImages();
	}

	/**
	 * Can refill the array after releaseImages, which keeps the array, but not after dispose,
	 * which sets it to null.
	 */
	public final void loadImages() {
		images[0] = ImageLoader
				.loadImage(ImageLoader.lightBlueBlock, 2);
		images[1] = ImageLoader.loadImage(ImageLoader.redBlock,
				2);
		images[2] = ImageLoader.loadImage(ImageLoader.violetBlock,
				2);
		images[3] = ImageLoader.loadImage(ImageLoader.stealBlock,
				2);
		images[4] = ImageLoader.loadImage(ImageLoader.darkBlueBlock,
				2);
		images[5] = ImageLoader.loadImage(ImageLoader.greenBlock,
				2);
		images[6] = ImageLoader.loadImage(ImageLoader.lightGreenBlock,
				2);
		images[7] = ImageLoader.loadImage(ImageLoader.orangeBlock,
				2);
		images[8] = ImageLoader.loadImage(ImageLoader.yellowBlock,
				2);
	}

	// Set type, rotation and board position of this falling piece
	public final void setPosition(int type, int rotation, int x, int y) {
		this.type = type;
		this.rotation = rotation;
		this.x = x;
		this.y = y;

		// For a type 7 piece in mode 0, landingY is searched from row 0 of column x, and a left
		// move is queued so the next timed update shifts it and recomputes landingY.
		if (this.type == 7 && mode == 0) {
			moveLeftRequested = true;
			landingY = playerData.board.findDropRow(this.x, 0);
		}
		// Restarts the type 8 sequence from the falling phase.
		phase = 0;

		idleSprite.reset();
		breakSprite.reset();
		effectSprite.reset();
		// Clear touch variables
		dragX = -1;
		dragY = -1;
		touchX = -1;
		touchY = -1;

	}

	/**
	 * In mode 0, (x, y) is one board cell and only the piece's part in that cell is drawn; in mode
	 * 1 the whole 5x5 piece is drawn with its origin at (x, y).
	 */
	public final void paint(Graphics g, int x, int y) {

		if (mode == 0) {

			// The cell must lie inside the piece's 5x5 box; pieceAt is indexed by row y - this.y
			// and then column x - this.x.
			if (x >= this.x && x < this.x + FallingBlock.SIZE && y >= this.y
					&& y < this.y + FallingBlock.SIZE) {
				// Check each type and paint the current image using the board
				// closest screen coordinates
				switch (this.type) {
				case 8:
					if (this.phase == 1) {

						if (this.playerData.blockTypes.pieceAt(this.type,
								this.rotation, y - this.y, x - this.x) == 2) {

							// Centres a larger sprite on a 17-pixel cell: a 27-pixel-wide frame
							// shifts left by (27 - 17) / 2 = 5.
							this.breakSprite
									.paint(
											g,
											Board.screenX(x) - (breakSprite.getWidth() - 17) / 2,
											Board.screenY(y)
													- (breakSprite.getHeight() - 17) / 2);
						}
					} else {

						if ((this.phase == 0)
								&& (this.playerData.blockTypes.pieceAt(this.type,
										this.rotation, y - this.y, x - this.x) == 2)) {

							this.idleSprite.paint(g, Board.screenX(x),
									Board.screenY(y));
						}
					}
					break;

				case 9:

					if (this.playerData.blockTypes.pieceAt(this.type,
							this.rotation, y - this.y, x - this.x) == 1) {

						this.effectSprite.paint(g, Board.screenX(x)
								- (effectSprite.getWidth() - 17) / 2,
								Board.screenY(y)
										- (effectSprite.getHeight() - 17) / 2);
					}

					if (this.playerData.blockTypes.pieceAt(this.type,
							this.rotation, y - this.y, x - this.x) == 2) {

						this.effectSprite.paint(g, Board.screenX(x)
								- (effectSprite.getWidth() - 17) / 2,
								Board.screenY(y)
										- (effectSprite.getHeight() - 17) / 2);

					}

					break;
				default:

					// Highlighted cells use the image for the type from BlockTypes.imageIndex, and
					// other occupied cells use images[3].
					if (this.playerData.blockTypes.pieceAt(this.type,
							this.rotation, y - this.y, x - this.x) != 0
							&& this.highlighted == true) {
						this.currentImage = this.images[BlockTypes.imageIndex(type)];
						g.drawImage(this.currentImage, Board.screenX(x), Board
								.screenY(y), 0);
					} else if (this.playerData.blockTypes.pieceAt(this.type,
							this.rotation, y - this.y, x - this.x) != 0) {
						g.drawImage(this.images[3], Board.screenX(x), Board
								.screenY(y), 0);
					}
					break;
				}
			}
		} else if (mode == 1) {
			if (x >= this.x && x < this.x + FallingBlock.SIZE && y >= this.y
					&& y < this.y + FallingBlock.SIZE) {
				// Check each type and paint the image to cover the correct area

				for (int xc = SIZE - 1; xc >= 0; xc--) {
					for (int yc = SIZE - 1; yc >= 0; yc--) {
						this.currentImage = this.images[BlockTypes.imageIndex(type)];
						switch (this.type) {
						case 8:
							if (this.phase == 1) {
								if (this.playerData.blockTypes.pieceAt(this.type,
										this.rotation, yc, xc) == 2) {
									breakSprite
											.paint(
													g,
													Board
															.screenX(x + xc)
															- (breakSprite
																	.getWidth() - 17) / 2,
													Board
															.screenY(y + yc)
															- (breakSprite
																	.getHeight() - 17) / 2);
								}
							} else {

								if ((this.phase == 0)
										&& (this.playerData.blockTypes.pieceAt(
												this.type, this.rotation, yc,
												xc) == 2)) {

									idleSprite.paint(g, Board.screenX(x + xc),
											Board.screenY(y + yc));
								}
							}
							break;
						case 9:
							if (this.playerData.blockTypes.pieceAt(this.type,
									this.rotation, yc, xc) == 2) {
								effectSprite.paint(g, Board.screenX(x + xc),
										Board.screenY(y + yc));
							}
							if (this.playerData.blockTypes.pieceAt(this.type,
									this.rotation, yc, xc) == 1) {
								effectSprite.paint(g, Board.screenX(x + xc),
										Board.screenY(y + yc));
							}

							break;
						default:
							if (this.playerData.blockTypes.pieceAt(this.type,
									this.rotation, yc, xc) != 0) {

								// Whole-piece drawing is shifted 6 pixels left of the board
								// position.
								g.drawImage(this.currentImage, Board
										.screenX(x + xc)
										- 6, Board.screenY(y + yc),
										0);
							}
							break;

						}
					}
				}
			}

		}
	}

	public final void update(long elapsed) {
		
		// Adds elapsed milliseconds times dropInterval, in fixed point.
		timeAccum += FixedPoint.multiply(dropInterval,
				FixedPoint.toFixed((int) elapsed));
		int dropAmount = FixedPoint.toInt(timeAccum);
		// Any whole amount, even 3, triggers only one handled request; the subtraction below keeps
		// the fraction, so 3.4 leaves 0.4.
		if (dropAmount > 0) {
			
			// Type 7 is moved using fitsInBounds, which only checks the edges, and moving sideways
			// recomputes landingY for the new column.
			if (type == 7){
				if(rotateRequested){
					if(playerData.board.canPlace(x,y,type, (rotation+1)%4)){
						rotation = (rotation+1)%4;
					}
					rotateRequested = false;
				}else if(ScoreStore.slot == 1 && slideRequested){
					if(playerData.board.canPlace(x,y-1,type, rotation)){
						y--;
					}
					slideRequested = false;
				}else if(softDropRequested){
					if(playerData.board.fitsInBounds(x,y + 2,type,rotation)){
						if(y < 23){
							// Keeps y + 3 below landingY so a soft drop never reaches the row
							// where tryFall places the piece; with landingY 10, y goes 6 to 7 but
							// not from 7 to 8.
							if(y + 2 + 1 < landingY){
								y++;
							}
						}						
					}
					softDropRequested = false;
					
				}else if(moveLeftRequested){
					if(playerData.board.fitsInBounds(x-1,y,type,rotation)){
						x--;
					}
					if(type == 7){
						landingY = playerData.board.findDropRow(x,y);
					}
					moveLeftRequested = false;
				}else if(moveRightRequested){
					if(playerData.board.fitsInBounds(x+1,y,type,rotation)){
						x++;
					}
					if(type == 7){
						landingY = playerData.board.findDropRow(x,y);
					}
					moveRightRequested = false;
				}else if(hardDropRequested){
					//This instant drops the piece
					while(playerData.board.canPlace(x, y + 1,type, rotation)){
						y++;
					}
					hardDropRequested = false;
				}
			} else {
				// Checks by hand the 5x5 box one row higher against the 12-column, 23-row board.
				if (slideRequested) {
					// Check whether the piece fits one row higher
					Board board = playerData.board;
					int top = y - 1;
					boolean canSlide = true;
					check: for (int col = x, pieceCol = 0; col < x + 5; col++, pieceCol++) {
						for (int row = top, pieceRow = 0; row < top + 5; row++, pieceRow++) {
							// A piece cell outside the board blocks the slide, including cells in
							// rows above 0.
							if ((col < 0 || col > 11 || row > 22 || row < 0)
									&& board.pieces.pieceAt(type, rotation, pieceRow, pieceCol) > 0) {
								canSlide = false;
								break check;
							}
							if (row >= 0 && board.pieces.pieceAt(type, rotation, pieceRow, pieceCol) > 0
									&& !board.isCellEmpty(col, row)) {
								canSlide = false;
								break check;
							}
							// Rows above -2 block even empty cells, so the slide is refused
							// whenever y - 1 < -2.
							if (row < -2) {
								canSlide = false;
								break check;
							}
						}
					}
					if (canSlide) {
						y--;
					}
					slideRequested = false;
					// When the player requests to soft drop
				} else if (softDropRequested) {
					if (playerData.board.canPlace(x, y + 1, type, rotation)) {
						y++;
					}
					softDropRequested = false;
				} else if (moveLeftRequested) {
					if (playerData.board.canPlace(x - 1, y, type, rotation)) {
						x--;
					}
					moveLeftRequested = false;
				} else if (moveRightRequested) {
					if (playerData.board.canPlace(x + 1, y, type, rotation)) {
						x++;
					}
					moveRightRequested = false;
				}
			}

			timeAccum -= FixedPoint.toFixed(dropAmount);
		}
		// Handled on every call, not only on timed ticks; when rotating in place fails, a piece
		// past the left edge (x < 0) or right edge (x > 6) is tried 2 columns inward, then pushed
		// back toward that edge as far as canPlace allows.
		if (rotateRequested) {
			// Try to rotate
			if (playerData.board.canPlace(x,y,type, (rotation+1)%4)) {
				rotation = (rotation + 1) % 4;
			}
			else if(x < 0 ){
				if(playerData.board.canPlace(x+2, y,type, (rotation+1)%4)){
					rotation = (rotation + 1) % 4;
					x=0;
					while(playerData.board.canPlace(x-1, y,type, rotation)){
						x--;
					}
				}
			}else if(x > 6){
				if(playerData.board.canPlace(x-2, y,type, (rotation+1)%4)){
					rotation = (rotation + 1) % 4;
					x= 6;
					while(playerData.board.canPlace(x+1, y,type, rotation)){
						x++;
					}
				}
			}
			// Clear variable
			rotateRequested = false;
		} else if (hardDropRequested) {
			// This instant drops the piece
			while (playerData.board.canPlace(x, y + 1, type, rotation)) {
				y++;
			}
			hardDropRequested = false;
		}
		
		//update sprites
		switch (type) {
		case 8:
			if (this.phase == 1) {

				// The blast plays once: after its first loop the phase becomes 2, so the next
				// tryFall ends the piece.
				this.breakSprite.advance();
				if (this.breakSprite.getLoops() > 0) {
					this.setPhase(2);
				}
			}
			else {

				this.idleSprite.advance();
			}
			break;
		case 9:
			
			this.effectSprite.advance();

		}

	}

	/**
	 * Try to move the block down or stop it
	 * 
	 * @return True if the piece is still active, false once it has stopped.
	 */
	public final boolean tryFall() {
		int i = 0;
		switch (type) {
		case 7:
			// Type 7 is placed as soon as y + 2 reaches landingY, which the side moves keep in
			// step with the column.
			if (y + 2 == landingY) {
				if (GameCanvas.soundEnabled) {
					SoundPlayer.stopSfx();
				}
				// place it
				playerData.board.place(x, y, type, rotation);
				return false;
			} else if (playerData.board.fitsInBounds(x, y + 1, type, rotation)
					&& !slideRequested) {
				y++;
				if (GameCanvas.soundEnabled && !SoundPlayer.isSfxPlaying()) {
					
					SoundPlayer.stopSfx();
					SoundPlayer.playSfx((byte) 2, 1);
				}
				return true;
			} else {
				if (GameCanvas.soundEnabled) {
					
					SoundPlayer.stopSfx();
				}
				return false;
			}
		case 8:
			// It falls only in phase 0 with no pending slide; otherwise phase 0 starts the blast.
			if (this.playerData.board.canPlace(x, y + 1, type, rotation) && phase == 0) {
				if(!slideRequested){
					this.y++;
					return true;
				}
			}
			if (phase == 2) {
				if (GameCanvas.soundEnabled) {
					SoundPlayer.stopSfx();
				}
				return false;
			} else if (phase != 1) {
				// Start the explosion
				this.setPhase(1);
				if (GameCanvas.soundEnabled) {
					SoundPlayer.stopSfx();
					SoundPlayer.playSfx((byte) 0, 1);
				}
				Utils.vibrate(100);

				// Clear the cells covered by the blast
				for (i = x; i < x + FallingBlock.SIZE; i++) {
					for (int j = y; j < y + FallingBlock.SIZE; j++) {
						if (playerData.board.pieces.pieceAt(type, rotation, j - y,i - x) < 0) {
							if (i >= 0 && i < 12
									&& j >= 0 && j < 23) {
								playerData.board.cells[i][j] = 0;
							}
						}
					}
				}
				// Stays active during the blast; update moves the phase to 2 once breakSprite has
				// looped.
				return true;
			} else {
				return true;
			}
		case 9:
			// Try to move the burning block down
			if (y + 2 == 23) {
				if (GameCanvas.soundEnabled) {
					SoundPlayer.stopSfx();
				}

				return false;
			} else if (playerData.board.fitsInBounds(x, y + 1, type, rotation)) {
				if (!playerData.board
						.canPlace(x, y + 1, type, rotation)
						&& GameCanvas.soundEnabled) {
					if (!SoundPlayer.isSfxPlaying()) {
						SoundPlayer.stopSfx();
						SoundPlayer.playSfx((byte) 1, 1);
					}
				}
				y++;

				// Burn away the cells under the piece
				Board map = playerData.board;
				for (i = x; i < x + FallingBlock.SIZE; i++) {
					for (int j = y; j < y + FallingBlock.SIZE; j++) {
						if (map.pieces.pieceAt(type, rotation, j - y, i - x) > 0) {
							if (i >= 0 && i < 12 && j >= 0
									&& j < 23) {
								map.cells[i][j] = 0;
							}
						}
					}
				}

				return true;
			} else {
				if (GameCanvas.soundEnabled) {

					SoundPlayer.stopSfx();
				}

				return false;
			}
		default:
			// Otherwise, just try normal falling
			if (playerData.board.canPlace(x, y + 1, type, rotation)) {
				y++;
				return true;
			}

			// If it cannot fall just place it on the board
			playerData.board.place(x, y, type, rotation);

			return false;
		}

	}

	private void setPhase(int phase) {
		this.phase = phase;
		System.currentTimeMillis();
	}

	/**
	 * Nulls each entry but keeps the array, so loadImages can fill it again.
	 */
	public final void releaseImages() {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
	}

	/*
	 * Dispose images and animations to save resources
	 */
	public final void dispose() {
		// Afterwards the sprites are null, so the piece can't be drawn or updated again until
		// loadSprites runs.
		releaseImages();
		
		if( this.images != null )
		{
			this.images = null;
		}
		
		this.effectSprite.release();
		effectSprite = null;
		this.idleSprite.release();
		idleSprite = null;
		this.breakSprite.release();
		breakSprite = null;

	}

	/**
	 * Only drags inside x 52 to 256 and y 120 to 511 count; a move of 20 pixels down gives 20 / 17
	 * = 1 cell, sends key -2 and moves the anchor. The vertical and the horizontal step can each
	 * fire in the same call.
	 */
	protected final void onDragged(int x, int y) {
		if (x > 52 && x < 256
				&& y > 120 && y < 511) {
			touchX = x;
			touchY = y;
			dragDx = (touchX - dragX)/17;
			dragDy = (touchY - dragY)/17;
			if(dragDy > 0){
				playerData.canvas.keyPressed(-2);
				dragX = x;
				dragY = y;
			}else if(dragDy < 0){
				playerData.canvas.keyPressed(-1);
				dragX = x;
				dragY = y;
			}
			if(dragDx > 0){
				//Move right
				playerData.canvas.keyPressed(-4);
				dragX = x;
				dragY = y;
			}else if(dragDx < 0){
				playerData.canvas.keyPressed(-3);
				dragX = x;
				dragY = y;
			}
		}
		
	}

	/**
	 * Records the anchor and press time for onDragged and onReleased, over a wider x range than
	 * they accept.
	 */
	protected final void onPressed(int x, int y) {
		if (x > 0 && x < 360 && y > 120
				&& y < 511) {
			dragX = x;
			dragY = y;
			lastTouchTime = System.currentTimeMillis();
		}

	}

	/**
	 * Always clears held keys and touch state; a release inside the play area within 250 ms of the
	 * press sends key -5.
	 */
	protected final void onReleased(int x, int y) {
		GameCanvas.clearKeys();
		if (x > 52 && x < 256
				&& y > 120 && y < 511) {
			// Check if time is quick
			if (System.currentTimeMillis() - lastTouchTime < 250) {
				
				playerData.canvas.keyPressed(-5);
				lastTouchTime = System.currentTimeMillis();
			}
		}
		touchX = -1;
		touchY = -1;
		dragX = -1;
		dragY = -1;
	}
}
