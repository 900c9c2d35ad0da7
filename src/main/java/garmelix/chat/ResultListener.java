package garmelix.chat;

import garmelix.tasks.Task;

/**
 * The answer to an option screen's command dialog: yes sends the pending command, no drops it.
 */
final class ResultListener extends Task
{
    private final OptionScreen screen;

    ResultListener(OptionScreen screen)
    {
        this.screen = screen;
    }

    public final void cancel()
    {
        screen.reset();
    }

    public final void execute()
    {
        screen.submit();
    }
}
