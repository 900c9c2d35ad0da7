package garmelix.chat;

import javax.microedition.lcdui.Graphics;

import garmelix.forms.Sprite;
import garmelix.forms.TextPanel;
import garmelix.text.Font;

/**
 * One wrapped piece of text in a TextPanel, in one font. Its priority is the "\id" tag of its
 * text, so tagged lines can be selected.
 */
public final class TextLine extends Sprite
{
    public String text;
    public int id;
    private final Font font;
    private final int tag;

    public TextLine(String text, short x, short y, Font font, int tag)
    {
        this.text = text;
        this.x = x;
        this.y = y;
        this.font = font;
        this.tag = tag;
        state = TextPanel.backgroundColor;
    }

    public final void render(Graphics graphics, short xOffset, short yOffset, byte anchor)
    {
        if (state != TextPanel.backgroundColor)
        {
            // A highlighted line gets a frame in the state colour.
            graphics.setColor(state);
            graphics.drawRect(x - xOffset - 1, y - yOffset - 1, getWidth() + 2, getHeight() + 1);
        }
        font.drawString(graphics, text, x - xOffset, y - yOffset, Graphics.TOP | Graphics.LEFT);
    }

    public final short getWidth()
    {
        return (short) font.measure(text);
    }

    public final short getHeight()
    {
        return (short) font.lineHeight;
    }

    public final boolean matchesFont(Font font)
    {
        return this.font == font;
    }

    public final String getText()
    {
        return text;
    }

    public final int getPriority()
    {
        return tag;
    }
}
