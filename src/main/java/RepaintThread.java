/**
 * This thread is used to make sure that certain
 * canvas animations are smooth.
 */
final class RepaintThread extends Thread
{
    private final FileBrowserCanvas canvas;

    public RepaintThread(FileBrowserCanvas canvas) {
        this.canvas = canvas;
    }

    public void run()
    {
        // Only the canvas's animating state ends the loop; an interrupt is printed and the loop
        // continues.
        while(FileBrowserCanvas.isAnimating(canvas))
        {
            try
            {
                canvas.repaint();

                // Blocks until the pending paint completes, so frames do not pile up.
                canvas.serviceRepaints();

                Thread.sleep(3);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // Draws the resting state once animation stops.
        canvas.repaint();
    }
}
