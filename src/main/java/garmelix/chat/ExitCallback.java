package garmelix.chat;

import garmelix.tasks.Task;

/**
 * The answer to the chat's dialog on 71: yes leaves the page one state back, as Back does; no stays.
 */
final class ExitCallback extends Task
{
    private final ChatScreen screen;

    ExitCallback(ChatScreen screen)
    {
        this.screen = screen;
    }

    public final void cancel()
    {
    }

    public final void execute()
    {
        screen.handleCommand(new garmelix.ui.forms.menu.Event((byte) 55, (short) 0));
    }
}
