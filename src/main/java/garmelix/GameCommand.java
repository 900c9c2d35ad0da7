package garmelix;

import garmelix.ui.Task;

/**
 * Pressing this command sets the app running; entering it does nothing.
 */
final class GameCommand extends Task
{
    GameCommand(final GameCanvas gameCanvas) {
    }

    @Override
    public final void onEnter() { }

    @Override
    public final void onPress() {
        Main2.app.setRunning(true);
    }
}
