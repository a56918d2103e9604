/*
 * Requests a canvas repaint about every 50 ms for as long as GameCanvas.loading stays true, and
 * then lets the thread end.
 */
package unnamed;

final class RepaintThread extends Thread
{

    private long frameTime;
    private long lastFrameStart;
    private final GameCanvas canvas;

    RepaintThread(GameCanvas gamecanvas)
    {
        canvas = gamecanvas;
    }

    public final void run()
    {
        System.currentTimeMillis();
        while(GameCanvas.loading)
        {
            System.currentTimeMillis();
            // This is the gap since the previous request, including the 50 ms sleep;
            // lastFrameStart starts at 0, so the first value is the whole clock reading.
            frameTime = System.currentTimeMillis() - lastFrameStart;
            canvas.repaint();
            lastFrameStart = System.currentTimeMillis();
            try
            {
                Thread.sleep(50L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        }

    }
}
