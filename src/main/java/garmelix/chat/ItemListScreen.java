/*
 * Base for list screens that show menu items in a column of slots, with key and touch selection,
 * an edit mode that adjusts the selected item's amount, and order and save commands. Items come
 * from getItems by group number; the selection is kept as currentGroup, selectedIndex and a
 * per-group scroll top in topIndexes. Painting and touch always work on group 0, and when nothing
 * is selected the paint methods pick its first item. Key handling moves the selection and then
 * refills textPanel for the new item. Screen type -5 uses a separate layout: 36 px rows in a
 * right-hand column with placeholder icons for ten fixed slots.
 */
package garmelix.chat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.TileMap;
import garmelix.net.Log;
import garmelix.net.packets.PacketWriter;
import garmelix.forms.GameCanvas;
import garmelix.forms.ResourceManager;
import garmelix.game.model.GameState;
import garmelix.menu.MenuItem;
import garmelix.ui.forms.menu.Event;

public abstract class ItemListScreen extends BaseScreen
{
    /**
     * First visible index for each of the two groups; moveSelection shifts it to keep
     * selectedIndex within visibleRows of it.
     */
    byte[] topIndexes;
    /**
     * Per-group values passed to drawItems as draw flags and to fillPanel; bit 1 is added for the
     * selected row.
     */
    protected short[] cursorPositions;
    /**
     * -1 means no selection; the paint methods then pick index 0 of group 0 if it has items.
     */
    protected byte selectedIndex;
    /**
     * -1 until a group is chosen, and getSelectedItem returns null while it is negative. It
     * indexes the two-element arrays, so it must be 0 or 1 wherever they are read with it.
     */
    protected byte currentGroup;
    /**
     * Rows per page; it bounds drawing, scrolling and touch hit-testing.
     */
    protected byte visibleRows;
    protected boolean editing;
    /**
     * When set, the next needsReload call returns true once and clears it.
     */
    public static boolean swallowNext=false;

    /**
     * Returns true only for -5, -2, -1, 4, 8, 32 and 64; every other value, including the listed
     * false cases, returns false.
     */
    public static final boolean isSoftKey(short key)
    {
        switch (key)
        {
            case -5:
            case -2:
            case -1:
            case 4:
            case 8:
            case 32:
            case 64:
                return true;
            case -4:
            case -3:
            case 0:
            case 1:
            case 2:
            case 16:
            case 128:
            default:
                return false;
        }
    }

    /**
     * Both groups start scrolled to the top with no selection. Every type except -7 and -11 clears
     * GameCanvas.secondaryItems, which is what getItems returns for group 1.
     */
    ItemListScreen(short type)
    {
        topIndexes = new byte[] {0,0};
        cursorPositions = new short[] {0,0};

        selectedIndex = -1;
        currentGroup = -1;
        editing = false;
        screenType = type;

        if (screenType != -7 && screenType != -11)
        {
            GameCanvas.secondaryItems = null;
        }
    }

    /**
     * Draws visibleRows rows from slot topIndex downwards, 44 px apart, or 36 px apart for type
     * -5, each over the row background, then the scroll arrows. The row equal to selected is drawn
     * with bit 1 ORed into drawFlags.
     */
    private void drawItems(Graphics graphics, MenuItem[] items, short drawFlags, byte topIndex, short x, short top, short selected, boolean clockAllowed, boolean compact)
    {
        if (graphics == null)
        {
            return;
        }

        short rowY = top;
        byte slot = topIndex;

        for (byte row = 0; row < visibleRows; ++row)
        {
            byte iconIndex = -1;

            if (screenType != -5)
            {
                GameCanvas.drawRegion(graphics, TileMap.getImage(rowImage), 0, 0, TileMap.getImage(rowImage).getWidth(), TileMap.getImage(rowImage).getHeight(), 0, x, rowY, 0);
                // Rows past the end of items, or holding null, show only the background.
                if (items != null && items.length > topIndex && slot < items.length && items[slot] != null)
                    {
                        if (selected == slot)
                        {
                            items[slot].draw(graphics, x, rowY, (short) (drawFlags | 1));
                        }
                        else
                        {
                            items[slot].draw(graphics, x, rowY, drawFlags);
                        }
                    }
            }
            else
            {
                GameCanvas.drawRegion(graphics, TileMap.getImage(rowImage), 0, 0, TileMap.getImage(rowImage).getWidth(), TileMap.getImage(rowImage).getHeight(), 0, x, rowY, 0);

                // Each slot has its own placeholder icon, shown while the slot is empty
                switch (slot)
                {
                    case 0:
                        iconIndex = 5;
                        break;

                    case 7:
                        iconIndex = 1;
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        iconIndex = 4;
                        break;

                    case 8:
                        iconIndex = 0;
                        break;

                    case 5:
                        iconIndex = 2;
                        break;

                    case 6:
                        iconIndex = 3;
                        break;

                    case 9:
                        iconIndex = 6;
                        break;

                    default:
                        break;
                }


                // The placeholder appears only while the slot has no item. Icons are 39x33 cells
                // in one strip, so iconIndex 4 takes the cell starting at x 156.
                if (iconIndex >= 0 && iconIndex <= 6 && (items == null || items.length <= slot || items[slot] == null))
                {
                    GameCanvas.drawRegion(graphics, TileMap.getImage(slotIconsImage), 39 * iconIndex, 0, 39, 33, 0, x + 1, rowY, 0);
                }

                if (items != null && items.length > topIndex && slot < items.length && items[slot] != null)
                    {
                        if (selected == slot)
                        {
                            items[slot].draw(graphics, x, rowY, (short) (drawFlags | 1));
                        }
                        else
                        {
                            items[slot].draw(graphics, x, rowY, drawFlags);
                        }
                    }

                // In this layout the selection marker is drawn over the selected row's item.
                if (slot == selected)
                {
                    MenuItem.drawSelection(graphics, x, rowY);
                }
            }

            ++slot;


            if (screenType != -5)
            {
                rowY += 44;
            }
            else
            {
                rowY += 36;
            }
        }

        if (items != null)
        {
            // Up arrow when the list is scrolled past slot 0, centred at x+20 just above the list
            // (anchor 3 is HCENTER plus VCENTER).
            if (topIndex > 0)
            {
                GameCanvas.drawRegion(graphics, TileMap.getImage(arrowUpImage), 0, 0, TileMap.getImage(arrowUpImage).getWidth(), TileMap.getImage(arrowUpImage).getHeight(), 0, x + 20, top - 3, 3);
            }

            // Down arrow when more items follow the last visible row. Example: topIndex 2, 6 rows,
            // 10 items shows it, since 8 < 10. Type -5 compares against its ten fixed slots
            // instead.
            if (topIndex + visibleRows < items.length && screenType != -5)
            {
                GameCanvas.drawRegion(graphics, TileMap.getImage(arrowDownImage), 0, 0, TileMap.getImage(arrowDownImage).getWidth(), TileMap.getImage(arrowDownImage).getHeight(), 0, x + 20, top + 44 * visibleRows + 3, 3);
            }

            if (screenType == -5 && topIndex + visibleRows < 10)
            {
                GameCanvas.drawRegion(graphics, TileMap.getImage(arrowDownImage), 0, 0, TileMap.getImage(arrowDownImage).getWidth(), TileMap.getImage(arrowDownImage).getHeight(), 0, x + 20, top + 36 * visibleRows + 3, 3);
            }
        }
    }

    public void pointerPressed(int px, int py)
    {
    }

    /**
     * The key's game action is used in one of three ways. In edit mode it adjusts the selected
     * item by +1 or -1 (up, down) or +10 or -10 (right, left). For positive screen types left and
     * right move within a group and up and down switch group. For other types up and down scroll
     * the single column.
     */
    public void handleKeyAction(int keyCode)
    {
        // Captured before the move so a change of selection can be detected by identity
        // afterwards.
        MenuItem previous = getSelectedItem();
        int action = GameCanvas.canvas.getGameAction(keyCode);

        if (editing)
        {
            switch (action)
            {
                case Canvas.RIGHT:
                    moveSelectedItem((short) 10);
                    break;

                case Canvas.UP:
                    moveSelectedItem((short) 1);
                    break;

                case Canvas.DOWN:
                    moveSelectedItem((short) -1);
                    break;

                case Canvas.LEFT:
                    moveSelectedItem((short) -10);
                    break;

                case 0:
                case 3:
                case 4:
                default:
                    break;
            }
        }
        else if (screenType > 0)
        {
            switch (action)
            {
                case Canvas.LEFT:
                    moveSelection(false);
                    break;

                case Canvas.UP:
                    moveGroup(true);
                    break;

                case Canvas.RIGHT:
                    moveSelection(true);
                    break;

                case Canvas.DOWN:
                    moveGroup(false);
                    break;

                case 0:
                case 3:
                case 4:
                default:
                    break;
            }
        }
        else
        {
            switch (action)
            {
                case Canvas.LEFT:
                case 3:
                case 4:
                case Canvas.RIGHT:
                default:
                    break;

                case Canvas.UP:
                    moveSelection(false);
                    break;

                case Canvas.DOWN:
                    moveSelection(true);
            }
        }


        MenuItem current = getSelectedItem();


        // Type -5 skips the selection callback and panel refill.
        if (screenType != -5)
        {
            if (previous != current)
            {
                onSelectionChanged();
            }

            // The panel is also refilled for an unchanged item when it was emptied elsewhere.
            if ((previous != current || textPanel.isEmpty()) && current != null)
            {
                current.fillPanel(textPanel, cursorPositions[currentGroup]);

            }

        }
    }

    /**
     * Switches to the previous or next group and keeps the row's offset from the top. Example: top
     * 2 and selected 5, with the new group's top 0, give index 3; if that group has only 3 items
     * the index is clamped to 2. Nothing changes when the target group is null or empty. It needs
     * currentGroup of 0 or more, because topIndexes is read first.
     */
    private void moveGroup(boolean up)
    {
        short previousTop = topIndexes[currentGroup];
        byte group;

        if (up)
        {
            group = (byte) (currentGroup - 1);
        }
        else
        {
            group = (byte) (currentGroup + 1);
        }

        MenuItem[] items;

        if ((items = getItems(group)) == null || items.length == 0)
        {
            return;
        }

        currentGroup = group;
        selectedIndex = (byte) (topIndexes[currentGroup] + (selectedIndex - previousTop));

        // An index already in range is kept; otherwise the code falls through and clamps it to the
        // last item.
        if (items == null || items.length > selectedIndex)
        {
            return;
        }

        selectedIndex = (byte) (items.length - 1);
    }

    /**
     * Steps one slot in the current group, ignoring steps past either end, and scrolls topIndexes
     * so the selection stays visible. Example: 4 rows with top 0, moving down to index 4 sets top
     * to 4 - 4 + 1 = 1.
     */
    protected void moveSelection(boolean down)
    {
        MenuItem[] items;

        if ((items = getItems(currentGroup)) == null)
        {
            return;
        }

        byte index;
        if (down)
        {
            index = (byte) (selectedIndex + 1);
        }
        else
        {
            index = (byte) (selectedIndex - 1);
        }

        if (!(index < 0) && !(index >= items.length))
        {
            selectedIndex = index;

            if (topIndexes[currentGroup] > selectedIndex)
            {
                topIndexes[currentGroup] = selectedIndex;
            }

            if (selectedIndex - topIndexes[currentGroup] >= visibleRows)
            {
                topIndexes[currentGroup] = (byte) ((selectedIndex - visibleRows) + 1);
            }
        }
    }

    /**
     * Only group 1 yields items here, from GameCanvas.secondaryItems; every other group, including
     * group 0 used by painting, gets null.
     */
    protected MenuItem[] getItems(byte group)
    {
        if (group < 0)
        {
            return null;
        }
        else if (group == 1)
        {
            return GameCanvas.secondaryItems;
        }
        else
        {
            return null;
        }
    }

    /**
     * Dispatches by command code: 55 leaves, 84 saves, 95 opens help, 78 sets each group-0 item's
     * order count back to its saved count, and 81 toggles edit mode. Other codes go to the
     * superclass. The handler's result is returned.
     */
    public boolean handleCommand(Event command)
    {
        switch (command.getCode())
        {
            case 55:
                return leave();

            case 84:
                return saveState();

            case 95:
                openHelp();
                return true;

            case 78:

                MenuItem[] items;

                // Command 78 reports false when group 0 is null or empty.
                if ((items = getItems((byte) 0)) != null && items.length != 0)
                {
                    for (byte index = 0; index < items.length; ++index)
                    {
                        if (items[index] != null)
                        {
                            items[index].setOrderCount(items[index].getSavedCount());
                        }
                    }

                    return true;
                }
                else
                {
                    return false;
                }

            default:
                return super.handleCommand(command);

            case 81:
                return toggleEditMode();
        }
    }

    /**
     * Appends an int pair of id and order count for each item whose count is positive. Example:
     * counts 0, 3, null, 2 write two pairs and return true. A write that throws is logged and the
     * loop continues. A null request or null or empty items returns false.
     */
    protected static boolean addItemsToOrder(PacketWriter request, MenuItem[] items)
    {
        if (request == null)
        {
            return false;
        }

        if (items == null || items.length == 0)
        {
            return false;
        }

        boolean added = false;

        for (short index = 0; index < items.length; ++index)
        {
            if (items[index] != null && items[index].getOrderCount() > 0)
            {
                try
                {
                    request.writeInt(items[index].getId());
                    request.writeInt(items[index].getOrderCount());
                    added = true;
                }
                catch (Exception e)
                {
                    Log.log(new StringBuffer().append("addToOrderRequest").append(e.toString()).toString());
                }
            }
        }

        return added;
    }

    /**
     * Zeroes order counts in both groups, hides command 84 and leaves edit mode. It returns false
     * only if one of these steps throws. The result of leave is not used.
     */
    private boolean saveState()
    {
        try
        {
            clearOrderCounts(getItems((byte) 0));
            clearOrderCounts(getItems((byte) 1));

            // Toggle 84 is set true here; moveSelectedItem sets it back to false after each
            // adjustment.
            menu.setToggle((byte) 84, true);

            if (editing)
            {
                toggleEditMode();
            }

            // Type 16384 skips the leave call.
            if (screenType != 16384)
            {
                leave();
            }

            return true;
        }
        catch (Exception e)
        {
            Log.log(new StringBuffer().append("sendSaveRequest").append(e.toString()).toString());
            return false;
        }
    }

    /**
     * Sets every positive order count to 0; null or empty arrays and null entries are skipped.
     */
    private static void clearOrderCounts(MenuItem[] items)
    {
        if (items == null || items.length == 0)
        {
            return;
        }

        for (int index = 0; index < items.length; ++index)
        {
            if (items[index] != null && items[index].getOrderCount() > 0)
            {
                items[index].setOrderCount(0);
            }
        }
    }

    /**
     * setLeftChecked always runs; toggle 81 is set false only when the group and index resolve to
     * a non-null item.
     */
    public void refreshMenu()
    {
        menu.setLeftChecked(true, false);

        if (selectedIndex < 0 || currentGroup < 0)
        {
            return;
        }

        if (getSelectedItem() == null)
        {
            return;
        }
        else
        {
            menu.setToggle((byte) 81, false);
            return;
        }
    }

    protected abstract boolean leave();

    /**
     * Type -1 stays in edit mode. Order counts are cleared before and after releasing resources.
     * The busy flag is dropped only when the server connection is not active.
     */
    protected final boolean releaseResources(short type)
    {
        if (editing && screenType != -1)
        {
            toggleEditMode();
        }

        System.gc();

        if (GameCanvas.busy && !Log.connection.isActive())
        {
            GameCanvas.busy = false;
        }

        // Both clears read GameState.data, so it must be set before this runs.
        clearOrderCounts(GameState.data.getAllItems());
        ResourceManager.releaseAll();
        clearOrderCounts(GameState.data.getEntries((byte) -1));
        GameCanvas.canvas.freeMemory();
        GameCanvas.canvas.getCache().clear();

        return true;
    }

    /**
     * Returns null when no group is chosen, the group has no items, or selectedIndex is past the
     * end.
     */
    protected final MenuItem getSelectedItem()
    {
        if (currentGroup < 0)
        {
            return null;
        }

        MenuItem[] items;

        if ((items = getItems(currentGroup)) != null && items.length != 0)
        {
            if (items.length <= selectedIndex)
            {
                return null;
            }

            return items[selectedIndex];
        }
        else
        {
            return null;
        }
    }

    /**
     * Flips editing. Entering sets value 106 for command 81 and the edit subtitle; leaving sets 7
     * and the browse subtitle. Always returns true.
     */
    protected boolean toggleEditMode()
    {
        if (editing)
        {
            menu.setValue((short) 7, (byte) 81);
            subtitle = browseHint;
        }
        else
        {
            menu.setValue((short) 106, (byte) 81);
            subtitle = editHint;
        }

        editing = !editing;

        return true;
    }

    /**
     * Adjusts the selected item by delta, only in edit mode. Type 1, and type 4 in group 1, pass
     * false as adjust's first flag; all other cases pass true. Returns false when not editing or
     * when nothing is selected.
     */
    private boolean moveSelectedItem(short delta)
    {
        if (!editing)
        {
            return false;
        }

        MenuItem selected;

        if ((selected = getSelectedItem()) == null)
        {
            return false;
        }

        if (!(screenType == 1) && !(screenType == 4 && currentGroup == 1))
        {
            selected.adjust(delta, true, true);
        }
        else
        {
            selected.adjust(delta, false, true);
        }

        menu.setToggle((byte) 84, false);
        return true;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("screen type[").append(screenType).append("]\n");
        return buffer.toString();
    }

    /**
     * Hit-tests a touch against the list column. Rows start 10 px below the header image and are
     * 44 px tall at x 16 to 56, or 36 px tall in the right-hand column for type -5. Example:
     * header 30 px and py 130 give row (130 - 40) / 44 = 2. Returns true only on a hit.
     */
    protected final boolean selectAtPoint(int px, int py)
    {
        byte row = -1;

        if (py < TileMap.getImage(headerImage).getHeight() + 10)
        {
            return false;
        }

        if (screenType != -5)
        {
            if (py >= TileMap.getImage(headerImage).getHeight() + 10 + visibleRows * 44)
            {
                return false;
            }

            if (px < 16 || px > 56)
            {
                return false;
            }

            row = (byte) ((py - (TileMap.getImage(headerImage).getHeight() + 10)) / 44);
        }

        if (screenType == -5)
        {
            if (py >= TileMap.getImage(headerImage).getHeight() + 10 + visibleRows * 36)
            {
                return false;
            }

            if (px < GameCanvas.canvas.getWidth() - 16 - 40 || px > GameCanvas.canvas.getWidth() - 16)
            {
                return false;
            }

            row = (byte) ((py - (TileMap.getImage(headerImage).getHeight() + 10)) / 36);
        }

        if (row >= 0)
        {
            // Always selects in group 0, since only group 0 is drawn.
            currentGroup = 0;
            selectedIndex = (byte) (topIndexes[0] + row);

            if (screenType != -5)
            {
                // The panel is cleared first, so a row without an item leaves it empty.
                textPanel.clear();
                MenuItem selected = getSelectedItem();
                if (selected != null)
                {
                    selected.fillPanel(textPanel, cursorPositions[currentGroup]);
                }
            }
        }

        if (row >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void pointerDragged(int px, int py)
    {
    }

    public void pointerReleased(int px, int py)
    {
    }

    /**
     * Paints the base screen and selects group 0's first item if nothing is selected. It then
     * draws the list at x 16 below the header, fills the panel if it is empty, and draws the panel
     * and menu on top.
     */
    protected final void paintMenu(Graphics graphics)
    {
        if (graphics == null){
            return;
        }

        super.paint(graphics);

        if (selectedIndex < 0)
        {
            // The selection is set only when group 0 has items, and refreshMenu runs only then.
            boolean selectedFirst = false;
            MenuItem[] firstGroup;

            if ((firstGroup = getItems((byte) 0)) != null && firstGroup.length > 0)
            {
                currentGroup = 0;
                selectedIndex = 0;
                selectedFirst = true;
            }

            if (selectedFirst)
            {
                refreshMenu();
            }
        }

        MenuItem[] items = getItems((byte) 0);
        short top = (short) (TileMap.getImage(headerImage).getHeight() + 10);
        drawItems(graphics, items, cursorPositions[0], topIndexes[0], (short) 16, top, selectedIndex, true, false);

        MenuItem selected;

        // The panel is filled only when empty, so text set by key or touch handling is kept.
        if (textPanel.isEmpty() && (selected = getSelectedItem()) != null)
        {
            selected.fillPanel(textPanel, cursorPositions[currentGroup]);
        }

        if (textPanel != null)
        {
            textPanel.paint(graphics, (byte) 0);
        }

        menu.paint(graphics);
    }

    /**
     * Works like paintMenu, but the column sits 56 px from the right edge, matching
     * selectAtPoint's type -5 range, so a 240 px wide canvas puts it at x 184. The panel is not
     * refilled here.
     */
    protected final void paintScrollable(Graphics graphics)
    {
        if (graphics == null)
        {
            return;
        }

        super.paint(graphics);

        if (selectedIndex < 0)
        {
            boolean selectedFirst = false;
            MenuItem[] firstGroup;

            if ((firstGroup = getItems((byte) 0)) != null && firstGroup.length > 0)
            {
                currentGroup = 0;
                selectedIndex = 0;
                selectedFirst = true;
            }

            if (selectedFirst)
            {
                refreshMenu();
            }
        }

        MenuItem[] items = getItems((byte) 0);
        short top = (short) (TileMap.getImage(headerImage).getHeight() + 10);
        short left = (short) ((GameCanvas.canvas.getWidth() - 16) - 40);

        drawItems(graphics, items, cursorPositions[0], topIndexes[0], left, top, selectedIndex, true, false);

        if (textPanel != null)
        {
            textPanel.paint(graphics, (byte) 0);
        }

        menu.paint(graphics);
    }

    /**
     * True when swallowNext was set (it is consumed), when items is null, or when any entry is
     * null or has saved count 0. An empty array returns false.
     */
    protected static boolean needsReload(MenuItem[] items)
    {
        if (swallowNext)
        {
            swallowNext = false;
            return true;
        }

        if (items == null)
        {
            return true;
        }

        for (short index = 0; index < items.length; ++index)
        {
            if (items[index] == null)
            {
                return true;
            }

            if (items[index].getSavedCount() == 0)
            {
                return true;
            }
        }

        return false;
    }
}
