package garmelix.chat;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.TileMap;
import garmelix.forms.GameCanvas;
import garmelix.game.model.GameState;
import garmelix.game.model.HelpEntry;
import garmelix.menu.MenuItem;
import garmelix.text.Strings;
import garmelix.ui.forms.menu.Event;
import garmelix.ui.forms.menu.Menu;

/**
 * The chooser for the free entries of one category. Choosing one (74) asks, and ItemAddTask then
 * wears it in the first free slot of the category and closes the chooser.
 */
public final class ListController extends ItemListScreen
{
    Vector pendingItems;
    /** The equipment slot the chosen entry goes to. */
    byte selectedSlot;
    int selectedItemId;
    /** The entry chosen for each of the ten slots, -1 for none. */
    int[] slotSelections = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    private final byte category;
    private MenuItem[] items;

    ListController(byte category)
    {
        super((short) -4);
        this.category = category;
        short top = (short) (TileMap.getImage(headerImage).getHeight() + 10);
        visibleRows = (byte) ((GameCanvas.canvas.getHeight() - top - 2 * Menu.bottomMargin) / 44);
        initArea((short) 64, top, (short) (GameCanvas.canvas.getWidth() - 80), (short) (visibleRows * 44), false);
        title = Strings.get(255);
        browseHint = Strings.get(256);
        editHint = Strings.get(257);
        subtitle = browseHint;
        menu = new Menu(new byte[] { 74, 81 }, new byte[] { 55, 84, 78, 98 }, null);
        menu.setToggle((byte) 84, true);
        refreshItems();
    }

    protected final MenuItem[] getItems(byte group)
    {
        return group == 0 ? items : super.getItems(group);
    }

    public final void paint(Graphics g)
    {
        paintMenu(g);
    }

    public final void refreshMenu()
    {
        super.refreshMenu();
        if (getSelectedItem() != null && !editing)
        {
            menu.setToggle((byte) 74, false);
        }
    }

    public final boolean handleCommand(Event event)
    {
        switch (event.getCode())
        {
            case 74:
                MenuItem item = getSelectedItem();
                if (item == null)
                {
                    return false;
                }
                selectedItemId = item.getId();
                selectedSlot = (byte) Math.max(0, GameState.data.freeSlot(category));
                slotSelections[selectedSlot] = selectedItemId;
                GameCanvas.showDialog(title, item.name, "", new ItemAddTask(this));
                return true;
            case 98:
                GameCanvas.showDialog("", Strings.get(258), "", new ItemRefreshTask(this));
                return true;
        }
        return super.handleCommand(event);
    }

    protected final boolean leave()
    {
        GameCanvas.canvas.goBack();
        return true;
    }

    final MenuItem createItem(byte slot, int id)
    {
        HelpEntry[] entries = GameState.data.getEntries(category);
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].getId() == id)
            {
                GameState.data.equip(entries[i]);
                return entries[i];
            }
        }
        return null;
    }

    /**
     * The entries of the slot's category that are free.
     */
    final int countItems(byte slot, boolean all)
    {
        return freeEntries(HelpScreen.categoryForSlot(slot)).length;
    }

    private static HelpEntry[] freeEntries(byte type)
    {
        HelpEntry[] entries = GameState.data.getEntries(type);
        Vector free = new Vector();
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].getLevel() <= 0)
            {
                free.addElement(entries[i]);
            }
        }
        HelpEntry[] result = new HelpEntry[free.size()];
        free.copyInto(result);
        return result;
    }

    /**
     * Lists the free entries of the category again; with close the chooser is left too.
     */
    final void refresh(boolean close)
    {
        refreshItems();
        if (close)
        {
            GameCanvas.canvas.goBack();
        }
    }

    final void refreshItems()
    {
        items = freeEntries(category);
        selectedIndex = -1;
        currentGroup = -1;
        topIndexes[0] = 0;
        textPanel.clear();
    }
}
