/*
 * Signed fixed-point arithmetic on ints with 12 fraction bits, so 1.0 is 4096. Values are made
 * with toFixed, combined with multiply and divide, and turned back with toInt, which rounds half
 * away from zero.
 */
package unnamed;

public abstract class FixedPoint {

   private static int fractionBits = 12;
   private static int scale = 4;
   private static int one = 4096;
   private static int mask = 0xfff;
   private static int precision = 10000;
   private static int offset = 0;
   private static int constant = 12868;
   private static int[] coefficients = {one,11134,30266,82270, 223636};


   public static int getScale(int n) {
      return scale;
   }

   public static int toFixed(int x) {
      return x << fractionBits;
   }

   public static int toInt(int x) {
      // Rounding adds half (2048) to the magnitude before shifting: 6144 (1.5) gives 2, and -6144
      // gives -2.
      return x < 0 ? -(addRounding(-x, 0) >> fractionBits) : addRounding(x, 0) >> fractionBits;
   }

   public static int subtract(int x, int y) {
      return x - y;
   }

   public static int multiply(int x, int y) {
      // optimized for the case where at least one of the operands is an integer
      if((x & mask) == 0) {
         // x is an integer
         return (x >> fractionBits) * y;
      }

      if((y & mask) == 0) {
         // y is an integer
         return x * (y >> fractionBits);
      }

      boolean positive = !((x < 0 && y > 0) || (x > 0 && y < 0));
      x = x < 0 ? -x : x;
      y = y < 0 ? -y : y;

      int shift = fractionBits;
      int mask1 = mask;
      // Both operands are halved, dropping low bits, until the larger is below 2^(31-shift). Shift
      // drops to match so the partial products stay in range, and the result is shifted back up
      // afterwards.
      while(max(x, y) >= (1 << (31 - shift))) {
         x >>= 1;
         y >>= 1;
         mask1 >>= 1;
         shift--;
      }
      int res = ((x >> shift) * (y >> shift) << shift) +
         ((x & mask1) * (y & mask1) >> shift) +
         ((x & ~mask1) * (y & mask1) >> shift) +
         ((x & mask1) * (y & ~mask1) >> shift);
      res <<= (fractionBits - shift);

      // A negative magnitude here means the product overflowed, and it is reported as
      // ArithmeticException.
      if(res < 0) {
         throw new ArithmeticException("Overflow");
      }

      return positive ? res : -res;
   }

   public static int divide(int x, int y) {
      // optimized for the case where the denominator is an integer
      if(y == one) {
         return x;
      }

      // Dividing by a whole number is plain integer division: divide(6144, toFixed(3)) is 2048,
      // that is 0.5.
      if((y & mask) == 0) {
         // y is an integer
         return x / (y >> fractionBits);
      }

      boolean positive = !((x < 0 && y > 0) || (x > 0 && y < 0));
      x = (x < 0) ? -x : x;
      y = (y < 0) ? -y : y;

       int shift = fractionBits;
      while(max(x, y) >= (1 << (31 - shift))) {
         x >>= 1;
         y >>= 1;
         shift--;
      }
      // The numerator is shifted up before dividing so the quotient keeps shift fraction bits.
      int res = ((x << shift) / y) << (fractionBits - shift);
      return positive ? res : -res;
   }
   private static int max(int x, int y) {
      return x >= y ? x : y;
   }
   
   private static int addRounding(int x, int r) {
      int fiveVal = 5 << fractionBits;
      int tenVal = 10 << fractionBits;
      int divisor = divide(fiveVal, tenVal);
      return x + (x < 0 ? -divisor : divisor);
   }   
}
