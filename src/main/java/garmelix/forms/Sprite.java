/*
 * Defines the base for positioned drawable items. Subclasses supply the drawing and the size,
 * while the shared fields hold the position, a state id with a tick timer, and a kind byte. The
 * defaults report no font match, no text and priority 0.
 */
package garmelix.forms;

import javax.microedition.lcdui.Graphics;

import garmelix.chat.BaseScreen;
import garmelix.text.Font;

public abstract class Sprite {
    public short x;
    public short y;
    public int state;
    public int stateTimer;
    public byte kind;

    public abstract void render(Graphics graphics, short xOffset, short yOffset, byte anchor);

    public abstract short getWidth();

    public abstract short getHeight();

    public final void setState(int stateId, int ticks) {
        state = stateId;
        stateTimer = ticks;
    }

    /**
     * Resets the state to the shared TextPanel.backgroundColor value and stops the timer.
     */
    public final void clearState() {
        state = TextPanel.backgroundColor;
        stateTimer = 0;
    }

    public final void highlight() {
        setState(BaseScreen.STATE_HIGHLIGHT, 2);
    }

    public boolean matchesFont(Font font) {
        return false;
    }

    public String getText() {
        return null;
    }

    public int getPriority() {
        return 0;
    }
}
