package garmelix.chat;

import garmelix.tasks.Task;
import garmelix.ui.forms.menu.Event;

/**
 * The answer to the payment screen's dialog on 63: yes opens the choice of country and price, as
 * 101 does; no stays.
 */
final class MobaBoxConfirmListener extends Task
{
    private final CountryPickerScreen screen;

    MobaBoxConfirmListener(CountryPickerScreen screen)
    {
        this.screen = screen;
    }

    public final void cancel()
    {
    }

    public final void execute()
    {
        screen.handleCommand(new Event((byte) 101, (short) 0));
    }
}
