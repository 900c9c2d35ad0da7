package garmelix.forms;

import javax.microedition.lcdui.Graphics;

/**
 * Something a battle plays over its units, one step each time it is drawn. Made, it joins the
 * battle's running effects; the battle drops it once it is finished.
 */
public abstract class Effect
{
    protected Effect(Battle battle)
    {
        battle.effects.addElement(this);
    }

    abstract void draw(Graphics g);

    boolean isFinished()
    {
        return true;
    }

    abstract void cleanup();
}
