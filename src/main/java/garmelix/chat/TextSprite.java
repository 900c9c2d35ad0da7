/*
 * Loads an image from a path the first time it is rendered, optionally crops it, and draws it with
 * an optional coloured border. The border colour is kept in state and its thickness in stateTimer.
 * The constructor sets state to TextPanel.backgroundColor, so no border is drawn until state
 * changes. The size methods report the loaded image's size, or the crop size before loading.
 */
package garmelix.chat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.TileMap;
import garmelix.net.Log;
import garmelix.forms.Sprite;
import garmelix.forms.TextPanel;

public final class TextSprite extends Sprite
{

    private String path;
    private Image image;
    /**
     * Crop values are signed bytes, so offsets and sizes are limited to 0 to 127.
     */
    private byte cropX;
    private byte cropY;
    private byte cropWidth;
    private byte cropHeight;

    public final short getHeight()
    {
        // Before the first render the crop height stands in for the size, and it is 0 when no crop
        // was given.
        return image != null ? (short) image.getHeight() : cropHeight;
    }

    public final short getWidth()
    {
        return image != null ? (short) image.getWidth() : cropWidth;
    }

    public TextSprite(String path, short x, short y, byte cropX, byte cropY, byte cropWidth, byte cropHeight, byte anchor)
    {
        this.path = path;
        this.x = x;
        this.y = y;
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        // kind keeps the default anchor, used when render receives anchor 0.
        kind = anchor;
        state = TextPanel.backgroundColor;
        stateTimer = 0;
    }

    public final void render(Graphics graphics, short xOffset, short yOffset, byte anchor)
    {
        if (graphics == null || path == null)
        {
            return;
        }

        // Loads only once. On failure, path is set to empty so later renders skip loading.
        if (image == null && !path.equals(""))
        {
            try
            {
                image = TileMap.getImage(TileMap.loadImage(path));

                // All four crop values at 0 mean the whole image is used.
                if (cropX != 0 || cropY != 0 || cropWidth != 0 || cropHeight != 0)
                {
                    // A crop at 0,0 that covers the full image is skipped, so no copy is made.
                    if (cropX != 0 || cropY != 0 || cropWidth != image.getWidth() || cropHeight != image.getHeight())
                    {
                        image = Image.createImage(image, cropX, cropY, cropWidth, cropHeight, 0);
                    }
                }
            }
            catch (Exception e)
            {
            Log.log(new StringBuffer().append("drawTTS").append(e.toString()).toString());
                image = null;
                path = "";
            }
        }

        if (image == null)
        {
            return;
        }

        // Anchor 0 falls back to the anchor given at construction.
        if (anchor == 0)
        {
            graphics.drawImage(image, x - xOffset, y - yOffset, kind);
        }
        else
        {
            graphics.drawImage(image, x - xOffset, y - yOffset, anchor);
        }

        if (state != TextPanel.backgroundColor)
        {
            int previousColor = graphics.getColor();

            graphics.setColor(state);

            // Draws one rectangle per pixel of thickness, stepping outward. Example: stateTimer 3
            // draws rectangles 1, 2 and 3 px outside the image, a 3 px border.
            for (byte border = 1; border <= stateTimer; ++border)
            {
                graphics.drawRect((x - xOffset) - border, (y - yOffset) - border, image.getWidth() + (border * 2), image.getHeight() + (border * 2));
            }

            graphics.setColor(previousColor);
        }
    }
}
