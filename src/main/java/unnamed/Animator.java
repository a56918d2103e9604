/*
 * Plays one sequence of a FrameSet at a time, tracking the current step, the tile for that step, a
 * loop count and the time of the last step. Callers pick a sequence with setAnimation, call
 * advance each tick, and paint or measure the current tile; release clears the FrameSet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animator {

   private FrameSet sprites;
   private int loops;
   private int frameStep;
   private int tileId;
   private long lastTime;
   private int animIndex;
   
   public Animator(FrameSet sprites, int numTileColumns, int numTileRows) {
      this.sprites = sprites;
      setAnimation(0, true);
      frameStep = 0;
      tileId = sprites.getSequenceIndex(0, frameStep);
   }
   
   /**
    * Does nothing if the same sequence is already playing and forceReset is false, so calling this
    * every frame does not restart the animation.
    */
   public final void setAnimation(int index, boolean forceReset) {
      if (animIndex != index || forceReset) {
         animIndex = index;
         frameStep = 0;
         tileId = sprites.getSequenceIndex(animIndex, frameStep);
         loops = 0;
         lastTime = System.currentTimeMillis();
      }
   }
   
   public final void setImage(Image image, int imagesPerRow) {
      sprites.setImage(image, imagesPerRow);
   }
   
   public final void reset() {
      frameStep = 0;
      tileId = sprites.getSequenceIndex(animIndex, frameStep);
      loops = 0;
      lastTime = System.currentTimeMillis();
   }
   
   public final int getTileId() {
      return tileId;
   }
   
   public final void paint(Graphics graphics, int screenX, int screenY) {
       sprites.drawFrame(graphics, animIndex, tileId, screenX, screenY);
   }
   
   public final void advance() {
      if (sprites.getFrameCount(animIndex) > 1 && sprites.getTotalWidth(animIndex) > 0) {
         long currentTime = System.currentTimeMillis();
         // A step happens once more milliseconds have passed than the value getSrcX returns for
         // the current tile; past the last step the sequence wraps to 0 and loops goes up by one.
         if (currentTime - lastTime > sprites.getSrcX(animIndex, tileId)) {
            ++frameStep;
            lastTime = System.currentTimeMillis();
            if (frameStep >= sprites.getFrameCount(animIndex)) {
               frameStep = 0;
               ++loops;
            }
            tileId = sprites.getSequenceIndex(animIndex, frameStep);
         }
      }
   }
   
   public final int getWidth() {
      return sprites.getWidth(animIndex, tileId);
   }
   
   public final int getHeight() {
      return sprites.getHeight(animIndex, tileId);
   }
   
   public final int getLoops() {
      return loops;
   }   
   
   public final void release() {
      sprites.clear();
   }
}
