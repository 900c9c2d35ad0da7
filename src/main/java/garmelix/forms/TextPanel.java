/*
 * Keeps a list of sprites, such as wrapped text lines, inside a clipped rectangle and scrolls them
 * vertically. addText wraps text through wrapText and stacks the lines below the content or
 * inserts them at the top; addElement moves each item into absolute coordinates and grows the
 * content extents. paint clips, draws the overlapping items and, on auto-scrolling panels,
 * advances the scroll each call. scrollUp and scrollDown move both the highlight among
 * positive-priority items and the view. clear resets the shared scroll, totalHeight and selection
 * state.
 */
package garmelix.forms;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.chat.CountBadge;
import garmelix.chat.TextLine;
import garmelix.chat.TextSprite;
import garmelix.text.Font;
import garmelix.net.Log;

public final class TextPanel extends Sprite
{
    public static int backgroundColor = 0xFF000000;

    private short width;
    private short height;
    /**
     * When true, paint itself scrolls the content down, pauses at the end and jumps back to the
     * top.
     */
    private boolean autoScroll;
    private boolean looping;
    /**
     * Scroll offsets, subtracted from each item's absolute position when drawing and when testing
     * visibility.
     */
    private short scrollX;
    private short scrollY;
    private short tick = 0;
    private byte lineGap = 2;
    private Vector items;
    /**
     * Right and bottom extents of the content, measured from the panel's own x and y.
     */
    private int maxRight;
    private int maxBottom;
    private byte pauseTimer = 10;
    /**
     * Content height below the panel top, including the 5-pixel top margin and one trailing line
     * gap; isAtEnd compares it with height.
     */
    public int totalHeight;
    private boolean selectable = false;
    private int selectedIndex = -1;

    /**
     * Indexed by the single digit after a \f marker in wrapText; a digit of 8 or 9 is outside the
     * array and throws.
     */
    private static Font[] fonts =
    {
        Renderers.FONT_0, Renderers.FONT_1, Renderers.FONT_2, Renderers.FONT_3,
        Renderers.FONT_4, Renderers.FONT_5, Renderers.FONT_6, Renderers.FONT_7
    };

    /**
     * Whatever flags are passed, this builds a selectable panel that does not auto-scroll, so only
     * scrollUp and scrollDown scroll it.
     */
    public TextPanel(short x, short y, short width, short height, boolean autoScroll, boolean tag, boolean scrollable)
    {
        super.x = x;
        super.y = y;
        this.width = width;
        this.height = height;
        this.autoScroll = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.looping = false;
        this.selectable = true;
        this.items = new Vector();
        if (!this.selectable)
        {
            this.autoScroll = true;
        }
    }

    /**
     * Uses the given autoScroll; selectable stays false, so findSelectable returns -1 and no item
     * is ever highlighted.
     */
    public TextPanel(short x, short y, short width, short height, boolean autoScroll, boolean tag)
    {
        super.x = x;
        super.y = y;
        this.width = width;
        this.height = height;
        this.autoScroll = autoScroll;
        this.scrollX = 0;
        this.scrollY = 0;
        this.looping = false;
        this.items = new Vector();
    }

    public final void paint(Graphics graphics, byte anchor)
    {
        if (graphics == null
                || this.items == null)
        {
            return;
        }
        // The caller's clip is saved and restored at the end, so the panel's narrower clip does
        // not affect later drawing.
        short clipX = (short) graphics.getClipX();
        short clipY = (short) graphics.getClipY();
        short clipW = (short) graphics.getClipWidth();
        short clipH = (short) graphics.getClipHeight();
        graphics.setClip(super.x - 5, super.y, this.width + 10, this.height);
        for (int i = 0; i < this.items.size(); i++)
        {
            Sprite item = (Sprite)this.items.elementAt(i);
            // Items hold absolute coordinates, so subtracting the scroll gives their screen
            // position; items within 5 pixels of the edges are drawn and then clipped.
            if (item.x - this.scrollX <= super.x + this.width + 5
                    && item.x - this.scrollX + item.getWidth() >= super.x - 5
                    && item.y - this.scrollY <= super.y + this.height + 5
                    && item.y - this.scrollY + item.getHeight() >= super.y - 5)
            {
                item.render(graphics, this.scrollX, this.scrollY, anchor);
            }
        }
        if (!this.autoScroll)
        {
            if (this.looping)
            {
                if (this.tick == 0)
                {
                    this.scrollX++;
                    if (this.scrollX + this.width + 10 >= this.maxRight)
                    {
                        if (this.tick < 10)
                        {
                            this.tick++;
                        }
                        else
                        {
                            this.scrollX = 0;
                            this.tick = 0;
                        }
                    }
                }
                else
                {
                    this.tick++;
                    if (this.tick > 1)
                    {
                        this.tick = 0;
                    }
                }
            }
        }
        else
        {
            // Example with height 40 and totalHeight 70: the panel waits 10 calls at the top,
            // scrolls 6 pixels per call to scrollY 30, holds for 10 calls, then resets on the
            // eleventh.
            if (isAtEnd())
            {
                if (this.tick < 10)
                {
                    this.tick++;
                }
                else
                {
                    this.scrollY = 0;
                    this.tick = 0;
                    this.pauseTimer = 10;
                }
            }
            else if (this.scrollY == 0 && this.pauseTimer > 0)
            {
                this.pauseTimer--;
            }
            else
            {
                scrollDown();
            }
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public final void scrollUp()
    {
        // The highlight moves to the previous positive-priority item only if that item is already
        // fully visible; otherwise this call only scrolls toward it.
        int nextIdx = findSelectable(this.selectedIndex, false);
        if (nextIdx >= 0 && isVisible(nextIdx))
        {
            Sprite prevItem = (Sprite)this.items.elementAt(this.selectedIndex);
            prevItem.clearState();
            Sprite newItem = (Sprite)this.items.elementAt(nextIdx);
            newItem.highlight();
            this.selectedIndex = nextIdx;
        }
        // Scrolling up stops once the first item is fully visible; each step is 6 pixels, and the
        // highlight move and the scroll can both happen in one call.
        if (isVisible(0))
        {
            return;
        }
        this.scrollY -= 6;
    }

    /**
     * Returns the nearest index past start in the given direction whose item has positive
     * priority, or -1. For example, priorities 0,3,0,5 with start 1 going forward check index 2
     * and then return 3.
     */
    private int findSelectable(int start, boolean forward)
    {
        if (!this.selectable)
        {
            return -1;
        }
        if (this.items == null
                || (start >= this.items.size() - 1 && forward)
                || (start <= 0 && !forward))
        {
            return -1;
        }

        int step = forward ? 1 : -1;
        for (int i = start + step; (i < this.items.size() && forward)
                || (i >= 0 && !forward); i += step)
        {
            Sprite item = (Sprite)this.items.elementAt(i);
            if (item.getPriority() > 0
                    && i != start)
            {
                return i;
            }
        }
        return -1;
    }

    public final void scrollDown()
    {
        // Mirrors scrollUp: the next positive-priority item is highlighted only if fully visible,
        // and the view moves down 6 pixels unless isAtEnd already holds.
        int nextIdx = findSelectable(this.selectedIndex, true);
        if (nextIdx >= 0 && isVisible(nextIdx))
        {
            Sprite prevItem = (Sprite)this.items.elementAt(this.selectedIndex);
            prevItem.clearState();
            Sprite newItem = (Sprite)this.items.elementAt(nextIdx);
            newItem.highlight();
            this.selectedIndex = nextIdx;
        }
        if (isAtEnd())
        {
            return;
        }
        this.scrollY += 6;
    }

    /**
     * Used when this panel is an item of another panel. y is shifted up by the parent's vertical
     * scroll for the paint, and both coordinates are restored even if paint throws, because the
     * exception is caught first.
     */
    public final void render(Graphics graphics, short xOffset, short yOffset, byte anchor)
    {
        short savedX = super.x;
        short savedY = super.y;
        super.y -= yOffset;
        try
        {
            if (anchor == 0)
            {
                paint(graphics, super.kind);
            }
            else
            {
                paint(graphics, anchor);
            }
        }
        catch (Exception ex)
        {
            Log.log("drawTS" + ex.toString());
        }
        super.x = savedX;
        super.y = savedY;
    }

    /**
     * True once the content left below scrollY fits in the panel; with totalHeight 70 and height
     * 40 this happens at scrollY 30.
     */
    private boolean isAtEnd()
    {
        if (this.totalHeight - this.scrollY > this.height)
        {
            return false;
        }
        return true;
    }

    public final short getHeight()
    {
        return this.height;
    }

    public final short getWidth()
    {
        return this.width;
    }

    // Splits the text at newline, font-switch ("\f" plus a digit) and "\id" markers, then wraps it to the width.
    private static Vector wrapText(String text, Font font, short startX, short width, byte lineGap)
    {
        Vector segments = new Vector();
        Vector result = new Vector();
        // Never reset; after the first pass each remaining piece of text starts with a marker, so
        // each segment carries the marker that opened it.
        String marker = "";
        while (text.length() > 0)
        {
            if (text.startsWith("\n"))
            {
                marker = "\n";
            }
            else if (text.startsWith("\f"))
            {
                marker = "\f";
            }
            else if (text.startsWith("\\id"))
            {
                marker = "\\id";
            }
            if (marker.length() > 0)
            {
                // Drops the marker (1 character for newline or \f, 3 for \id); the digit after \f
                // stays and is read in the second pass.
                text = text.substring(marker.equals("\f") || marker.equals("\n") ? 1 : marker.equals("\\id") ? 3 : 0);
            }
            // endIdx becomes the earliest marker still in the text, or -1 if none remains; for
            // "ab\fc\nd" it is 2.
            int endIdx = text.indexOf("\n");
            if (endIdx < 0
                    || (text.indexOf("\f") < endIdx
                    && text.indexOf("\f") >= 0))
            {
                endIdx = text.indexOf("\f");
            }
            if (endIdx < 0
                    || (text.indexOf("\\id") < endIdx
                    && text.indexOf("\\id") >= 0))
            {
                endIdx = text.indexOf("\\id");
            }
            if (endIdx < 0)
            {
                segments.addElement(marker + text);
                text = "";
            }
            else
            {
                segments.addElement(marker + text.substring(0, endIdx));
                text = text.substring(endIdx);
            }
        }
        // lineTag carries over until another \id marker changes it, and currentX resets only at a
        // newline, so text after a font switch continues the same row.
        int lineTag = 0;
        short currentX = startX;
        short currentY = 0;
        for (int i = 0; i < segments.size(); i++)
        {
            boolean newLine = false;
            String segment = segments.elementAt(i).toString();
            if (segment.startsWith("\n"))
            {
                segment = segment.substring(1);
                newLine = true;
                currentX = startX;
            }
            else if (segment.startsWith("\f"))
            {
                String fontIndex = segment.substring(1, 2);
                font = fonts[Integer.parseInt(fontIndex)];
                segment = segment.substring(2);
            }
            else if (segment.startsWith("\\id"))
            {
                try
                {
                    // Expects digits and then a space, as in \id12 hello, which gives tag 12 and
                    // the text hello. On failure the error is logged and the segment keeps its \id
                    // prefix.
                    lineTag = Integer.parseInt(segment.substring(3, segment.indexOf(" ")));
                    segment = segment.substring(segment.indexOf(" ") + 1);
                }
                catch (Exception ex)
                {
                    Log.log(ex.getMessage());
                }
            }
            if (currentX + font.measure(segment) >= width - 4)
            {
                String fitting = "";
                int measuredWidth = 0;
                boolean lineFull = false;
                // Wraps at word boundaries only when the first word with its trailing space still
                // fits; otherwise the character cut below is used.
                if (segment.indexOf(" ") >= 0 && currentX + font.measure(segment.substring(0, segment.indexOf(" ") + 1)) < width - 4)
                {
                    while (!lineFull
                            && segment.indexOf(" ") >= 0)
                    {
                        String word = segment.substring(0, segment.indexOf(" ") + 1);
                        if (currentX + measuredWidth + font.measure(word) > width - 4)
                        {
                            lineFull = true;
                        }
                        else
                        {
                            fitting = fitting + word;
                            segment = segment.substring(segment.indexOf(" ") + 1);
                            measuredWidth = font.measure(fitting);
                        }
                    }
                }
                else
                {
                    // Cuts once, before the first character that would reach the edge; at least one
                    // character is taken, so the wrapping always moves on.
                    for (int cursor = 1; cursor < segment.length(); cursor++)
                    {
                        if (currentX + font.measure(segment.substring(0, cursor + 1)) >= width - 4)
                        {
                            fitting = segment.substring(0, cursor);
                            segment = segment.substring(cursor);
                            break;
                        }
                    }
                }
                // The remainder is queued as a bare newline, which starts the next row, followed
                // by the remaining text, which the loop measures and wraps again.
                segments.insertElementAt("\n", i + 1);
                segments.insertElementAt(segment, i + 2);
                segment = fitting;
            }
            if (newLine)
            {
                currentY += font.lineHeight + lineGap;
            }
            if (segment.length() > 0)
            {
                result.addElement(new TextLine(segment, currentX, currentY, font, lineTag));
                currentX += font.measure(segment);
            }
        }
        return result;
    }

    /**
     * Returns the sum of the line heights, without gaps. The normal path places lines below the
     * current content; atTop inserts them at the top and pushes the existing items down.
     */
    public final short addText(String text, Font font, byte startX, boolean atTop, int id)
    {
        // Null or empty text, or a null font, adds nothing and returns 0.
        if (text == null
                || text.equals("")
                || font == null)
        {
            return 0;
        }
        short height = 0;
        Vector lines = wrapText(text, font, startX, this.width, this.lineGap);
        for (int i = 0; i < lines.size(); i++)
        {
            TextLine item = (TextLine)lines.elementAt(i);
            item.id = id;
            height += item.getHeight();
            if (!atTop)
            {
                // The first text in an empty panel starts 5 pixels below the top; later text
                // starts at totalHeight, under the previous content plus one gap.
                if (this.totalHeight == 0
                        || this.items.size() == 0)
                {
                    this.totalHeight = 5;
                }
                item.y += this.totalHeight;
                addElement(item);
            }
            else
            {
                // Top insertion adds the same 5-pixel margin, and putting line i at index i keeps
                // the new lines in order ahead of the old items.
                item.y += 5;
                int insertPos = i;
                if (item == null)
                {
                    // no-op
                }
                else
                {
                    if (this.items == null)
                    {
                        this.items = new Vector();
                    }
                    item.x += this.x;
                    item.y += this.y;
                    this.items.insertElementAt(item, insertPos);
                    // Each item after the new line moves down by that line's height plus lineGap,
                    // and maxBottom grows with it.
                    for (int j = insertPos + 1; j < this.items.size(); j++)
                    {
                        Sprite shifted = (Sprite)this.items.elementAt(j);
                        shifted.y += item.getHeight() + this.lineGap;
                        if (this.maxBottom < shifted.y + shifted.getHeight() - this.y)
                        {
                            this.maxBottom = shifted.y + shifted.getHeight() - this.y;
                        }
                    }
                    if (this.maxRight < item.x + item.getWidth() - this.x)
                    {
                        this.maxRight = item.x + item.getWidth() - this.x;
                    }
                    this.totalHeight += item.getHeight() + this.lineGap;
                }
            }
        }
        TextLine lastLine = lines.isEmpty() ? null : (TextLine)lines.lastElement();
        if (!atTop && lastLine != null)
        {
            // Example: with panel y 20 and an empty panel, two lines of height 10 with lineHeight
            // 10 and gap 2 land at absolute y 25 and 37, so totalHeight becomes 37 + 10 - 20 + 2 =
            // 29.
            this.totalHeight = lastLine.y + lastLine.getHeight() - this.y + this.lineGap;
        }
        return height;
    }

    public final short addText(String text, Font font, boolean atTop, int id)
    {
        return addText(text, font, (byte) 0, atTop, id);
    }

    public final void addImage(String path, short x, short y, byte cropX, byte cropY, byte cropWidth, byte cropHeight, byte anchor)
    {
        if (path == null
                || path.equals(""))
        {
            return;
        }
        // The sprite uses the path and position, with zero crop values and anchor 3, whatever crop
        // and anchor arguments are passed.
        TextSprite sprite = new TextSprite(path, x, y, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 3);
        addElement(sprite);
    }

    public final void addElement(Sprite item)
    {
        if (item == null)
        {
            return;
        }
        if (this.items == null)
        {
            this.items = new Vector();
        }
        // The item is moved into absolute coordinates in place, so an item added twice, or to two
        // panels, is shifted twice.
        item.x += super.x;
        item.y += super.y;
        this.items.addElement(item);
        // On a selectable panel, the first item with positive priority becomes the selection and
        // is highlighted.
        if (this.selectable
                && this.selectedIndex < 0
                && item.getPriority() > 0)
        {
            this.selectedIndex = this.items.size() - 1;
            item.highlight();
        }
        if (this.maxBottom < item.y + item.getHeight() - super.y)
        {
            this.maxBottom = item.y + item.getHeight() - super.y;
        }
        if (this.maxRight < item.x + item.getWidth() - super.x)
        {
            this.maxRight = item.x + item.getWidth() - super.x;
        }
    }

    /**
     * Returns the selected item's priority as its id, or -1 when nothing is selected.
     */
    public final int getSelectedId()
    {
        Sprite item = getElement(!this.selectable ? -1 : this.selectedIndex);
        if (item != null)
        {
            return item.getPriority();
        }
        return -1;
    }

    public final Sprite getElement(int index)
    {
        if (this.items == null)
        {
            return null;
        }
        if (index >= 0
                && index < this.items.size())
        {
            return (Sprite) this.items.elementAt(index);
        }
        return null;
    }

    public final boolean hasElement(byte index)
    {
        if (this.items == null)
        {
            return false;
        }
        if (index >= 0
                && index < this.items.size())
        {
            if (this.items.elementAt(index) != null)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void clear()
    {
        this.scrollY = 0;
        this.scrollX = 0;
        this.pauseTimer = 10;
        this.tick = 0;
        if (this.items != null)
        {
            this.items.removeAllElements();
        }
        this.maxRight = 0;
        this.maxBottom = 0;
        this.totalHeight = 0;
        this.selectedIndex = -1;
    }

    public final boolean isEmpty()
    {
        if (this.items == null
                || this.items.isEmpty())
        {
            return true;
        }
        return false;
    }

    public final void addMarker(short decoration, short x, short y, boolean red)
    {
        Sprite marker = new CountBadge(decoration, (short) 1, y);
        if (red)
        {
            marker.kind = 1;
        }
        addElement(marker);
    }

    /**
     * Searches forward from start, inclusive, for an item whose matchesFont accepts the font; the
     * base Sprite never matches.
     */
    public final int findNext(int start, Font font)
    {
        if (this.items == null)
        {
            return -1;
        }
        for (int i = start; i < this.items.size(); i++)
        {
            Sprite item = this.getElement(i);
            if (item != null
                    && item.matchesFont(font))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches backward from start, inclusive; a start past the end is tolerated because
     * getElement returns null there.
     */
    public final int findPrevious(int start, Font font)
    {
        if (this.items == null)
        {
            return -1;
        }
        for (int i = start; i >= 0; i--)
        {
            Sprite item = this.getElement(i);
            if (item != null
                    && item.matchesFont(font))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Horizontally an item may stick out by up to 5 pixels, but vertically it must fit, with 2
     * pixels spare at the top. For panel y 20 and scrollY 0, an item at y 21 fails.
     */
    public final boolean isVisible(int index)
    {
        Sprite item = getElement(index);
        if (item == null)
        {
            return false;
        }
        if (item.x - this.scrollX > this.x + this.width + 5)
        {
            return false;
        }
        if (item.x - this.scrollX + item.getWidth() < this.x - 5)
        {
            return false;
        }
        if (item.y - this.scrollY - 2 < this.y)
        {
            return false;
        }
        if (item.y - this.scrollY + item.getHeight() > this.y + this.height)
        {
            return false;
        }
        return true;
    }
}
