/*
 * Adds the controller's selected item to its pending list and refreshes the controller view. It
 * reads and writes ListController fields directly, so those fields must hold the selection to add
 * when execute runs.
 */
package garmelix.chat;

import java.util.Vector;

import garmelix.menu.MenuItem;
import garmelix.tasks.Task;

final class ItemAddTask extends Task
{
    private final ListController controller;
    ItemAddTask(ListController controller)
    {
        this.controller = controller;
    }
    public final void cancel()
    {
    }
    public final void execute()
    {
        if (controller.pendingItems == null)
        {
            controller.pendingItems = new Vector();
        }
        MenuItem item = controller.createItem(controller.selectedSlot, controller.selectedItemId);
        controller.pendingItems.addElement(item);
        item.setSelected(false);
        // When no items remain in the slot, the slot's saved selection is reset to -1; slot is
        // copied before refresh so the reset hits the slot chosen at the start.
        if (controller.countItems(controller.selectedSlot, false) == 0)
        {
            byte slot = controller.selectedSlot;
            controller.refresh(true);
            controller.slotSelections[slot] = -1;
            return;
        }
        else
        {
            // Otherwise the refresh flag says whether the added item is the slot's saved
            // selection.
            controller.refresh(controller.selectedItemId == controller.slotSelections[controller.selectedSlot]);
            return;
        }
    }
}
