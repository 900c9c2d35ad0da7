/*
 * Extends the list item with equipment data that the network code fills in after construction, and
 * holds one image handle shared by all entries.
 */
package garmelix.game.model;

import javax.microedition.lcdui.Image;

import garmelix.TileMap;
import garmelix.menu.MenuItem;

/**
 * An equipment entry of the player: its category, whether it is unlocked, its ranks, and the slot
 * it is worn in (-1 while it is free).
 */
public final class HelpEntry extends MenuItem
{
    private static short highlightImage = -1;

    public byte type;
    public boolean unlocked;
    public short[] ranks;
    public byte slot = -1;

    public HelpEntry(int id, String name, byte type)
    {
        super(id, name);
        this.type = type;
    }

    public static void loadAll()
    {
        // Guarded by the -1 start value, so repeated calls load the image only once;
        // getHighlightImage relies on this having run.
        if (highlightImage < 0)
        {
            highlightImage = TileMap.loadImage("highlight.png");
        }
    }

    public static Image getHighlightImage()
    {
        return TileMap.getImage(highlightImage);
    }

    public final boolean isUnlocked()
    {
        return unlocked;
    }

    /**
     * The slot it is worn in, counted from 1; 0 while it is free.
     */
    public final int getLevel()
    {
        // Slot 2 gives 3, and a free entry's -1 gives 0.
        return slot + 1;
    }

    public final short getRank(byte kind)
    {
        return ranks[kind];
    }
}
