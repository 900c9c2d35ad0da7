/*
 * Animates a unit's attack over successive draw calls. The constructor rewinds the unit's attack
 * frame to 0 and each draw advances it. After the last frame the damage is applied, and a unit
 * left with no health is removed from the battle. Setting unitIndex to -1 lets isFinished defer to
 * the base effect.
 */
package garmelix.forms;

import javax.microedition.lcdui.Graphics;

import garmelix.game.units.Icons;
import garmelix.net.Log;

public final class UnitAttackEffect extends Effect
{
    private byte unitIndex;
    private int damage;
    private final Battle battle;

    public UnitAttackEffect(Battle battle, byte unitIndex, int damage)
    {
        super(battle);
        this.battle = battle;
        this.unitIndex = unitIndex;
        // Negative damage is clamped to 0, so applyDamage never receives a negative amount.
        if (damage < 0)
        {
            damage = 0;
        }
        this.damage = damage;
        if (!Battle.isUnitValid(battle, unitIndex))
        {
            return;
        }
        // The attack starts at frame 0 of the unit.
        if (battle.getUnit(unitIndex) != null)
        {
            battle.getUnit(unitIndex).setAttackFrame((byte) 0);
        }
    }

    final void draw(Graphics g)
    {
        if (!Battle.isUnitValid(this.battle, this.unitIndex))
        {
            return;
        }
        Icons unit = this.battle.getUnit(this.unitIndex);
        if (unit != null)
        {
            // Frame 0 is seen on the first draw after the constructor's rewind; an exception from
            // setDamage is logged and the animation goes on.
            if (unit.getAttackFrame() == 0)
            {
                try
                {
                    unit.setDamage(this.damage);
                }
                catch (Exception ex)
                {
                    Log.log("unitAttackAnimate: " + ex);
                }
            }
            unit.setAttackFrame((byte) (unit.getAttackFrame() + 1));
            // Passes on the sixteenth draw call: the frame becomes 1 on the first call and 16 on
            // the sixteenth.
            if (unit.getAttackFrame() > 15)
            {
                unit.setAttackFrame((byte) -1);
                unit.applyDamage(this.damage);
                if (unit.getHealth() <= 0)
                {
                    Battle.setUnit(this.battle, this.unitIndex, null);
                    Battle.removeUnit(this.battle, this.unitIndex);
                }
                this.unitIndex = -1;
                return;
            }
        }
        else
        {
            this.unitIndex = -1;
        }
    }

    final boolean isFinished()
    {
        if (this.unitIndex < 0)
        {
            return super.isFinished();
        }
        return false;
    }

    final void cleanup()
    {
    }
}
