/*
 * Splits text into lines that fit a pixel width and returns them as a Vector of Strings. Line
 * length is first estimated from the width of 'a' in the font. Each line is then cut at the last
 * space in range, at a '|', which always forces a break, or mid-word when there is no break.
 */
package unnamed;

import java.util.Vector;

public final class WordWrap {

   private static char marker = 'a';
   
   /**
    * Returns the first '|' at or after beginIndex within subSize characters, or -1 if there is
    * none; the c argument is not read.
    */
   private static int indexOfBar(char[] chars, char c,int beginIndex, int subSize){
	   for (int i=beginIndex; i<chars.length; i++) 
		{
			if(i < beginIndex+subSize)
			{
				if (chars[i] == '|') 
				{
					return i;
				}
			}
		}
	   return -1;//if char '|' not found
   }

   public static Vector wrapText(String input, byte fontID, int boxSize) {
      // Characters that are turned into spaces while scanning
      String symbol = "\t\r";

      String line = null;
      int numCharsPerLine = -1;

      Vector vector = new Vector();

      char[] chars = input.toCharArray();

      int avgCharWidth = Font.charWidth(marker, fontID);
      int width = boxSize;
      
      // Each line gets at least one character, so even a tiny box makes progress: a 6-pixel 'a'
      // and boxSize 60 give 10 characters per line.
      numCharsPerLine = Math.max(1 , width / avgCharWidth);
      int start = 0;
      int len = chars.length;

      // The first scan begins at the estimated line end; later scans begin at start, the first
      // character after the previous break. Empty input gives an empty Vector.
      for (int i = Math.max(Math.min(len - 1, numCharsPerLine + start), 0); i < len; i = start) {
         if (i > len) {
            i = len;
         }
         int lineBreakPos = -1;
         line = "";
         int lineEnd = i;

         int j;
         char ch;
         // Scan to valid line end
         for (j = i; j < len; ++j) {
            int e = j - start;
            // The scan stops once the characters since start would pass the width, unless the
            // whole text measures narrower than the box.
            if (!((e * avgCharWidth < width) || (Font.stringWidth(new String(chars), fontID) < width))) {
               break;
            }
            ch = chars[j];
            if (symbol.indexOf((int) ch) > -1) {
               // Tabs and carriage returns become spaces in the working copy so they can serve as
               // break points.
               chars[j] = ' ';
               ch = ' ';
            }
            if (ch == ' ' || ch == '|') {
               lineBreakPos = j;
               if (ch == '|') {
                  break;
               }
            }
            lineEnd++;
         }
         // Break at the end of the text or at a space or bar where the scan stopped
         if (j == len || chars[j] == ' ' || chars[j] == '|') {
            lineBreakPos = j;
         }
         if (lineBreakPos != -1) {
            // A '|' earlier in the line wins over a later space, so forced breaks are never
            // skipped.
            int indexOfBar = indexOfBar(chars, '|', start, lineBreakPos - start);
            if (indexOfBar > -1 && indexOfBar < lineBreakPos) {
               lineBreakPos = indexOfBar;
            }
            line = new String(chars, start, lineBreakPos - start);
            start = lineBreakPos + 1;
         }
         else {
            // Didn't find valid end so scan backwards for a break
            for (j = i; lineBreakPos == -1 && j >= start; --j) {
               ch = chars[j];
               if (ch == ' ' || ch == '|' || ch == '\t') {
                  lineBreakPos = j;
                  int indexOfBar = indexOfBar(chars, '|', start, lineBreakPos - start);
                  if (indexOfBar > -1 && indexOfBar < lineBreakPos) {
                     lineBreakPos = indexOfBar;
                  }
                  line = new String(chars, start, lineBreakPos - start);
                  start = lineBreakPos + 1;
               }
            }
            if (lineBreakPos == -1) {
               // No choice but to cut in middle
               if (lineEnd <= 0) {
                  lineEnd = 1;
               }
               line = new String(chars, start, lineEnd - start);
               start = lineEnd;
            }
         }
         vector.addElement(line);
      }
      return vector;
   }
}
