package garmelix.forms;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.TileMap;
import garmelix.chat.BaseScreen;
import garmelix.game.units.Icons;
import garmelix.text.Strings;
import garmelix.ui.forms.menu.Event;
import garmelix.ui.forms.menu.Menu;

/**
 * The screen of one battle: its units in 42 px cells, five a row, and the effects running on them.
 * A removed unit leaves its slot empty, so the others keep their indexes.
 */
public final class Battle extends BaseScreen
{
    private final Icons[] units;
    final Vector effects = new Vector();

    public Battle(Icons[] units)
    {
        this.units = units;
        title = Strings.get(253);
        menu = new Menu(new byte[] { 1 }, new byte[] { 55 }, null);
    }

    public final Icons getUnit(byte index)
    {
        return isUnitValid(this, index) ? units[index] : null;
    }

    public static boolean isUnitValid(Battle battle, byte index)
    {
        return battle != null && index >= 0 && index < battle.units.length;
    }

    public static void setUnit(Battle battle, byte index, Icons unit)
    {
        if (isUnitValid(battle, index))
        {
            battle.units[index] = unit;
        }
    }

    public static void removeUnit(Battle battle, byte index)
    {
        setUnit(battle, index, null);
    }

    private static short cellX(byte index)
    {
        return (short) (10 + (index % 5) * 44);
    }

    private static short cellY(byte index)
    {
        return (short) (TileMap.getImage(headerImage).getHeight() + 20 + (index / 5) * 60);
    }

    public final boolean handleCommand(Event event)
    {
        if (event.getCode() == 1)
        {
            GameCanvas.showDialog("", Strings.get(254), "", new StartTask(this));
            return true;
        }
        return super.handleCommand(event);
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        for (byte i = 0; i < units.length; i++)
        {
            Icons unit = units[i];
            if (unit != null)
            {
                g.setColor(0x404060);
                g.fillRect(cellX(i), cellY(i), 42, 42);
                Renderers.font.drawString(g, unit.name, cellX(i) + 21, cellY(i) + 2, Graphics.TOP | Graphics.HCENTER);
                Renderers.FONT_7.drawString(g, String.valueOf(unit.getHealth()), cellX(i) + 21, cellY(i) + 40, Graphics.BOTTOM | Graphics.HCENTER);
                if (unit.getAttackFrame() >= 0)
                {
                    // The damage rises over the cell while the attack runs.
                    Renderers.FONT_2.drawString(g, "-" + unit.getDamage(), cellX(i) + 21, cellY(i) + 20 - unit.getAttackFrame(), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        for (int i = 0; i < effects.size(); i++)
        {
            Effect effect = (Effect) effects.elementAt(i);
            effect.draw(g);
            if (effect.isFinished())
            {
                effect.cleanup();
                effects.removeElementAt(i--);
            }
        }
        menu.paint(g);
    }
}
