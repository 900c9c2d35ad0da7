package garmelix;

import garmelix.forms.GameCanvas;
import garmelix.tasks.Task;

/**
 * Executing this command sets the app running; cancelling it does nothing.
 */
final class GameCommand extends Task
{
    GameCommand(final GameCanvas gameCanvas) {
    }

    @Override
    public final void cancel() { }

    @Override
    public final void execute() {
        Main2.midlet.setRunning(true);
    }
}
