package garmelix.chat;

import garmelix.forms.GameCanvas;
import garmelix.tasks.Task;

final class HelpCommandListener extends Task {
   private final HeroIncreaseScreen screen;

   HelpCommandListener( HeroIncreaseScreen screen) {
      this.screen = screen;
   }

   public final void cancel() {
   }

   public final void execute() {
	   this.screen.sendSelection();
       // The busy flag is cleared before navigating back, and the confirm state is set last.
       GameCanvas.busy = false;
       GameCanvas.canvas.goBack();
	   BaseScreen.currentState = BaseScreen.stateConfirm;
   }
}
