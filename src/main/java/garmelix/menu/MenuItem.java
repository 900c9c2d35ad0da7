/*
 * Keeps a list item's id, name and two counts; adjust is the only bounded way to change the order
 * count, and draw and fillPanel render the item from those same fields. The static painters take
 * the cell origin and place their text or marks at fixed offsets inside it, so the same offsets
 * apply to every subclass.
 */
package garmelix.menu;

import javax.microedition.lcdui.Graphics;

import garmelix.chat.BaseScreen;
import garmelix.chat.HelpScreen;
import garmelix.forms.Renderers;
import garmelix.forms.TextPanel;
import garmelix.text.Strings;

/**
 * An item of a list screen: drawn in a 41x42 cell, described in the info panel, with an order
 * count that edit mode changes and a saved count it can be restored to. The static painters draw
 * the decorations of a cell.
 */
public class MenuItem
{
    private final int id;
    public String name;
    private int orderCount;
    private int savedCount;

    public MenuItem(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public final int getId()
    {
        return id;
    }

    public final int getOrderCount()
    {
        return orderCount;
    }

    public final void setOrderCount(int count)
    {
        orderCount = count;
    }

    public final int getSavedCount()
    {
        return savedCount;
    }

    public final void setSavedCount(int count)
    {
        savedCount = count;
    }

    /**
     * A list screen keeps its selection by index, so an item holds none of its own.
     */
    public final void setSelected(boolean selected)
    {
    }

    /**
     * Changes the order count by delta, never below 0, and with limit never above the saved count.
     */
    public final void adjust(short delta, boolean limit, boolean clamp)
    {
        // The upper limit is applied before the lower clamp: with saved 5 and order 4, delta 3
        // gives 7 and then 5; with order 2, delta -10 gives -8 and then 0. With both flags and a
        // negative saved count the clamp, running last, leaves 0.
        orderCount += delta;
        if (limit && orderCount > savedCount)
        {
            orderCount = savedCount;
        }
        if (clamp && orderCount < 0)
        {
            orderCount = 0;
        }
    }

    /**
     * Flag bit 1 draws the highlighted frame.
     */
    public void draw(Graphics g, short x, short y, short flags)
    {
        if ((flags & 1) != 0)
        {
            HelpScreen.drawHighlight(g, x, y);
        }
        else
        {
            HelpScreen.drawCursor(g, x, y);
        }
        // Only the first three characters of the name are drawn, so "Sword" shows as "Swo",
        // centred at offset 20, 17 of the cell.
        Renderers.font.drawString(g, name.length() > 3 ? name.substring(0, 3) : name, x + 20, y + 17, Graphics.HCENTER | Graphics.VCENTER);
        // A zero or negative order count draws no quantity.
        if (orderCount > 0)
        {
            drawQuantity(g, x, y, String.valueOf(orderCount));
        }
    }

    public void fillPanel(TextPanel panel, short cursor)
    {
        panel.addText(name, Renderers.bodyFont, (byte) cursor, false, -1);
        // String 252 receives the saved count first and the order count second.
        panel.addText(Strings.get(252, new String[] { String.valueOf(savedCount), String.valueOf(orderCount) }), Renderers.valueFont, (byte) cursor, false, -1);
    }

    public static void drawQuantity(Graphics g, short x, short y, String text)
    {
        Renderers.FONT_4.drawString(g, text, x + 39, y + 40, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void drawLevel(Graphics g, short x, short y, String text)
    {
        Renderers.FONT_6.drawString(g, text, x + 2, y + 40, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void drawStars(Graphics g, short x, short y, byte count)
    {
        g.setColor(0xFFE040);
        for (byte i = 0; i < count; i++)
        {
            // Each star is a 4 by 4 square 6 pixels after the previous one: three stars start at
            // x+2, x+8 and x+14.
            g.fillRect(x + 2 + i * 6, y + 2, 4, 4);
        }
    }

    public static void drawPrice(Graphics g, short x, short y, String text)
    {
        Renderers.FONT_7.drawString(g, text, x + 20, y + 40, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static void drawRank(Graphics g, short x, short y, String text)
    {
        Renderers.FONT_5.drawString(g, text, x + 39, y + 2, Graphics.TOP | Graphics.RIGHT);
    }

    public static void drawSelection(Graphics g, short x, short y)
    {
        g.setColor(BaseScreen.stateSelected);
        // drawRect covers one pixel more than its size, so the outline spans 41 by 35 pixels from
        // the origin.
        g.drawRect(x, y, 40, 34);
    }
}
