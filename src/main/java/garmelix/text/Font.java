/*
 * Wraps the small plain system font in one fixed colour. It measures text, and it draws text after
 * setting font and colour on the Graphics. The line height is read once at construction and is
 * public, so callers can lay out rows with it.
 */
package garmelix.text;

import javax.microedition.lcdui.Graphics;

/**
 * The phone's font in one colour.
 */
public final class Font
{
    private final javax.microedition.lcdui.Font font;
    private final int color;
    public final int lineHeight;

    public Font(int color)
    {
        this.font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
        this.color = color;
        this.lineHeight = font.getHeight();
    }

    public final int measure(String text)
    {
        // A null string measures as zero width instead of reaching the phone's font.
        return text == null ? 0 : font.stringWidth(text);
    }

    /**
     * Takes VCENTER as well, which the phone's drawString refuses: the text is then centred on y.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        if (g == null || text == null)
        {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            // Moves y up half a line and swaps VCENTER for TOP; with lineHeight 15 and y 100 the
            // text's top edge lands at 93.
            y -= lineHeight / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // Font and colour are set on every call, since a Graphics keeps whatever was set on it
        // last.
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
