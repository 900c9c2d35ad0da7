/*
 * Draws a small preview badge: a frame chosen by the sprite's kind, then one sample decoration
 * picked by the decoration code and filled with constant sample values. Rendering narrows the
 * horizontal clip to the 41-pixel badge width and restores the saved clip x and width afterwards,
 * so the decorations stay inside the badge column while the vertical clip is left as it was.
 */
package garmelix.chat;

import javax.microedition.lcdui.Graphics;

import garmelix.forms.Sprite;
import garmelix.menu.MenuItem;

/**
 * 41×42 px preview showing one decoration chosen by the decoration field, drawn with fixed sample values.
 */
public final class CountBadge extends Sprite
{

    /**
     * Code of the sample decoration render draws: 1 to 5 use MenuItem helpers, while 6 and 7 use
     * BaseScreen.drawMarker with opposite flag pairs.
     */
    private short decoration;

    public CountBadge(short decoration, short x, short y)
    {
        this.decoration = decoration;
        this.x = x;
        this.y = y;
    }

    public final void render(Graphics graphics, short xOffset, short yOffset, byte anchor)
    {
        // Only the horizontal clip is saved, because only x and width are changed below.
        short clipWidth = (short) graphics.getClipWidth();
        short clipX = (short) graphics.getClipX();

        // Clip starts at the badge's screen x and spans 41 px, the value getWidth reports.
        // Example: x 100 with xOffset 20 clips columns 80 to 120.
        graphics.setClip((short) (this.x - xOffset), graphics.getClipY(), 41, graphics.getClipHeight());

        // Kind 1 gets the highlight frame; every other kind gets the cursor frame.
        if (this.kind == 1)
        {
            HelpScreen.drawHighlight(graphics, (short) (this.x - xOffset), (short) (this.y - yOffset));
        }
        else
        {
            HelpScreen.drawCursor(graphics, (short) (this.x - xOffset), (short) (this.y - yOffset));
        }

        // Values of decoration outside 1 to 7 draw the frame alone.
        switch (decoration)
        {
            case 1:
                MenuItem.drawQuantity(graphics, (short) (this.x - xOffset), (short) (this.y - yOffset), "7");
                break;

            case 2:
                MenuItem.drawLevel(graphics, (short) (this.x - xOffset), (short) (this.y - yOffset), "12");
                break;

            case 3:
                MenuItem.drawStars(graphics, (short) (this.x - xOffset), (short) (this.y - yOffset), (byte) 2);
                break;

            case 4:
                MenuItem.drawPrice(graphics, (short) (this.x - xOffset), (short) (this.y - yOffset), "142");
                break;

            case 5:
                MenuItem.drawRank(graphics, (short) (this.x - xOffset), (short) (this.y - yOffset), "3");
                break;

            case 6:
                BaseScreen.drawMarker(graphics, (short) (this.x - xOffset), (short) (this.y - yOffset), false, true);
                break;

            case 7:
                BaseScreen.drawMarker(graphics, (short) (this.x - xOffset), (short) (this.y - yOffset), true, false);
                break;
        }

        // Restores the saved x and width while keeping the current y and height, so the caller's
        // clip is unchanged.
        graphics.setClip(clipX, graphics.getClipY(), clipWidth, graphics.getClipHeight());
    }

    public final short getHeight()
    {
        return 42;
    }

    public final short getWidth()
    {
        return 41;
    }

}
