/*
 * Static helpers: a shared Random for ranged integers, array copies one slot longer, and vibration
 * gated by GameCanvas.vibrationEnabled.
 */
package unnamed;

import com.ralsano.midlet.GameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Utils {

   private static final Random random = new Random();

   static {
      FrameSet.splitImage(FrameSet.loadImage(ImageLoader.getMenuPath(ImageLoader.menuStars, 1),0,0), 0, 6, 4, 2, 3, 3);
   }

   public static final int randomRange(int floor, int ceil) {
      // Both bounds are inclusive: randomRange(2, 5) takes a non-negative value modulo 4 and adds
      // 2, giving 2 to 5.
      return Math.abs(random.nextInt()) % ((ceil - floor) + 1) + floor;
   }

   public static final int[] growIntArray(int[] old, int additional) {
      // The copy is always exactly one longer and additional is not read. The new last slot is 0
      // here and null in the two variants below.
      int[] array = new int[old.length + 1];
      System.arraycopy(old, 0, array, 0, old.length);
      return array;
   }

   public static final Image[] growImageArray(Image[] old, int additional) {
      Image[] array = new Image[old.length + 1];
      System.arraycopy(old, 0, array, 0, old.length);
      return array;
   }

   public static final int[][] growIntMatrix(int[][] old, int additional) {
      int[][] array = new int[old.length + 1][];
      System.arraycopy(old, 0, array, 0, old.length);
      return array;
   }   
   /**
    * The length argument is not used; when vibrationEnabled is set the display vibrates for 100 ms.
    */
   public static void vibrate(int length){
	   try
	   {
		   if(GameCanvas.vibrationEnabled)
		   {
		   	   GameMIDlet.display.vibrate(100);
		   }
	   }catch(Exception ex)
	   {
		   ex.printStackTrace();
	   }
   }
}
