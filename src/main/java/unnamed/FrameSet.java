/*
 * Keeps a growable list of animation strips, each an image with per-frame source x, width and
 * height plus a playback sequence of frame indices, stored in parallel arrays indexed by strip
 * number. addSequence appends a strip and works out where each frame sits in its strip image, and
 * the getters read this back by strip and frame index. drawFrame clips to one frame and draws the
 * whole strip shifted so that frame lands on the target point. splitImage and loadImage are static
 * image helpers, and clear drops the stored references.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet
{

    /**
     * Number of strips added so far, which is also the index the next addSequence call writes to.
     */
    private int count;
    private Image images[];
    private int srcX[][] = new int[1][];
    private int widths[][] = new int[1][];
    private int heights[][] = new int[1][];
    /**
     * Per strip, the x of each frame inside the strip image, built in addSequence from the running
     * sum of frame widths.
     */
    private int offsetX[][] = new int[1][];
    /**
     * addSequence allocates these rows but sets no entries, so every value stays zero and frames
     * are read from the top of the strip.
     */
    private int offsetY[][] = new int[1][];
    private int sequences[][] = new int[1][];
    /**
     * Per strip, the sum of the srcX entries picked out by the sequence.
     */
    private int totalWidths[] = new int[1];

    public FrameSet(int i)
    {
        images = new Image[1];
    }

    /**
     * The arrays passed in are stored by reference, not copied, so later changes to them show
     * through. frameWidths and frameHeights must be at least as long as srcXs, and every sequence
     * entry must be a valid index into srcXs.
     */
    public final void addSequence(Image image, int srcXs[], int frameWidths[], int frameHeights[], int sequence[])
    {
        int i = count++;
        // Every array starts with room for one strip and grows by exactly one slot when a new
        // index reaches its length, so after the first strip capacity matches count.
        if(i >= images.length)
        {
            srcX = Utils.growIntMatrix(srcX, 1);
            widths = Utils.growIntMatrix(widths, 1);
            heights = Utils.growIntMatrix(heights, 1);
            images = Utils.growImageArray(images, 1);
            offsetX = Utils.growIntMatrix(offsetX, 1);
            offsetY = Utils.growIntMatrix(offsetY, 1);
            totalWidths = Utils.growIntArray(totalWidths, 1);
            sequences = Utils.growIntMatrix(sequences, 1);
        }
        offsetX[i] = new int[srcXs.length];
        offsetY[i] = new int[srcXs.length];
        int total = 0;
        // Example: srcXs {0,16,32} with sequence {0,2,2} gives a total of 0+32+32 = 64.
        for(int k = 0; k < sequence.length; k++)
            total += srcXs[sequence[k]];

        // frames lie side by side in the strip image
        int x = 0;
        for(int frame = 0; frame < srcXs.length; frame++)
        {
            // Example: frame widths {16,16,20} give offsets 0, 16 and 32.
            offsetX[i][frame] = x;
            x += frameWidths[frame];
        }

        totalWidths[i] = total;
        srcX[i] = srcXs;
        widths[i] = frameWidths;
        heights[i] = frameHeights;
        images[i] = image;
        sequences[i] = sequence;
    }

    public final void setImage(Image image, int i)
    {
        images[i] = image;
    }

    public final int getFrameCount(int i)
    {
        // Counts sequence steps, not distinct frames, so a frame repeated in the sequence is
        // counted each time.
        return sequences[i].length;
    }

    public final int getTotalWidth(int i)
    {
        return totalWidths[i];
    }

    public final int getSequenceIndex(int i, int j)
    {
        return sequences[i][j];
    }

    public final int getSrcX(int i, int j)
    {
        return srcX[i][j];
    }

    /**
     * i picks the strip and j is a frame index, not a sequence step. The caller's clip is saved
     * and restored around the draw. The strip is drawn shifted left by the frame's offset, so with
     * offset 16 and x 100 the image starts at 84 and only that frame's columns fall inside the
     * clip. A null image draws nothing.
     */
    public final void drawFrame(Graphics g, int i, int j, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, widths[i][j], heights[i][j]);
        if(images[i] != null)
            g.drawImage(images[i], x - offsetX[i][j], y - offsetY[i][j], Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getWidth(int i, int j)
    {
        return widths[i][j];
    }

    public final int getHeight(int i, int j)
    {
        return heights[i][j];
    }

    public static final Image loadImage(String s, int i, int j)
    {
        try
        {
            return Image.createImage(s);
        }
        catch(IOException ioexception)
        {
            // On a read failure the stack trace is printed and null is returned, so callers must
            // handle a null image.
            ioexception.printStackTrace();
        }
        return null;
    }

    /**
     * The cell layout is fixed: two rows of four 3 by 3 cells, taken left to right and then top to
     * bottom starting at y 6, so cell 5 is cut from (3,9). A cell that runs past the source edge
     * only logs a warning, and the part outside stays as the blank mutable image's initial white.
     */
    public static final Image[] splitImage(Image image, int x, int y, int width, int height, int columns, int rows)
    {
        Image cells[] = new Image[8];
        int next = 0;
        for(int row = 0; row < 2; row++)
        {
            for(int col = 0; col < 4; col++)
            {
                int index = next++;
                int cellHeight = 3;
                int cellWidth = 3;
                int cellY = 6 + row * 3;
                int cellX = 0 + col * 3;
                Image source = image;
                Image part = Image.createImage(cellWidth, cellHeight);
                if(cellX + cellWidth > source.getWidth() || cellY + cellHeight > source.getHeight())
                    System.out.println((new StringBuffer()).append("Warning: attempting extract using (").append(cellX).append(",").append(cellY).append(",").append(cellWidth).append(",").append(cellHeight).append(") when image is ").append("(").append(source.getWidth()).append(",").append(source.getHeight()).append(")").toString());
                // Drawing the source at the negated cell origin puts the cell's top-left pixel at
                // (0,0) of the small image.
                part.getGraphics().drawImage(source, -cellX, -cellY, Graphics.TOP | Graphics.LEFT);
                cells[index] = part;
            }

        }

        return cells;
    }

    /**
     * Empties the image slots and drops the per-frame arrays while leaving count unchanged; the
     * getters and drawFrame read those arrays, so the set cannot be drawn from afterwards.
     */
    public final void clear()
    {
        if(images != null)
        {
            for(int i = 0; i < images.length; i++)
                images[i] = null;

        }
        srcX = null;
        widths = null;
        heights = null;
        offsetX = null;
        offsetY = null;
        sequences = null;
        totalWidths = null;
    }
}
