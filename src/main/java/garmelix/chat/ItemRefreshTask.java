/*
 * Forwards execute to the controller's refreshItems; cancel does nothing.
 */
package garmelix.chat;

import garmelix.tasks.Task;

final class ItemRefreshTask extends Task
{
    private final ListController controller;
    ItemRefreshTask(ListController controller)
    {
        this.controller = controller;
    }
    public final void cancel()
    {
    }
    public final void execute()
    {
        controller.refreshItems();
    }
}
