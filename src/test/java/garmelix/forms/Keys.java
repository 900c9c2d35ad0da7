/*
 * Simulates one complete key press or tap by sending the down event and then the up event to the
 * shared canvas, always in that order.
 */
package garmelix.forms;

/**
 * Test helper: key presses and taps on the canvas, as the phone hands them to it.
 */
public final class Keys
{
    public static void press(int key)
    {
        GameCanvas.canvas.keyPressed(key);
        GameCanvas.canvas.keyReleased(key);
    }

    public static void tap(int x, int y)
    {
        GameCanvas.canvas.pointerPressed(x, y);
        GameCanvas.canvas.pointerReleased(x, y);
    }
}
