/*
 * Draws a horizontal image strip as a one-shot animation, one 25-pixel-wide frame per draw call.
 * It reports finished once every frame has been shown, and then defers to the base effect's check.
 */
package garmelix.forms;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Plays a one-shot horizontal sprite-strip animation at a fixed screen position.
public final class StripAnimation extends Effect
{
    private Image image;
    private short frameWidth;
    private short frameCount;
    private short currentFrame = 0;
    private short posX;
    private short posY;

    public StripAnimation(Battle battle, Image image, short strip, short x, short y)
    {
        super(battle);
        this.image = image;
        this.frameWidth = 25;
        // Integer division drops a partial trailing frame, so a 110-pixel-wide strip gives 4
        // frames.
        this.frameCount = (short) (this.image.getWidth() / this.frameWidth);
        this.posX = x;
        this.posY = y;
    }

    final void draw(Graphics g)
    {
        if (this.currentFrame < this.frameCount)
        {
            int sourceX = this.frameWidth * this.currentFrame;
            int sourceY = 0;
            int width = this.frameWidth;
            int height = this.image.getHeight();
            // Centers the 25-pixel frame in a 42-pixel slot, (42 - 25) / 2 = 8 pixels right of
            // posX.
            int drawX = this.posX + (42 - this.frameWidth) / 2;
            int drawY = this.posY;
            GameCanvas.drawRegion(g, this.image, sourceX, sourceY, width, height, 0, drawX, drawY, 0);
        }
        this.currentFrame++;
    }

    final boolean isFinished()
    {
        // A missing image, or a frame counter past the last frame, hands the decision to the base
        // effect.
        if (this.image != null && this.currentFrame < this.frameCount)
        {
            return false;
        }
        return super.isFinished();
    }

    final void cleanup()
    {
    }
}
