/*
 * Tracks one battle unit's name, health, attack frame and shown damage, and shares one cursor
 * image handle among all units.
 */
package garmelix.game.units;

import javax.microedition.lcdui.Image;

import garmelix.TileMap;

/**
 * A unit in a battle. While it is attacked its attack frame counts up from 0 and it shows the
 * damage; -1 means no attack is running.
 */
public final class Icons
{
    private static short cursorImage = -1;

    public final String name;
    private int health;
    /**
     * Starts at -1, so a new unit runs no attack until setAttackFrame is called.
     */
    private byte attackFrame = -1;
    private int damage;

    public Icons(String name, int health)
    {
        this.name = name;
        this.health = health;
    }

    public static Image getCursorImage()
    {
        // Loaded on the first call only; later calls reuse the stored handle.
        if (cursorImage < 0)
        {
            cursorImage = TileMap.loadImage("cursor.png");
        }
        return TileMap.getImage(cursorImage);
    }

    public final byte getAttackFrame()
    {
        return attackFrame;
    }

    public final void setAttackFrame(byte frame)
    {
        attackFrame = frame;
    }

    public final int getDamage()
    {
        return damage;
    }

    public final void setDamage(int damage)
    {
        this.damage = damage;
    }

    public final void applyDamage(int damage)
    {
        // Subtracts with no lower bound, so 30 damage on 20 health leaves -10.
        health -= damage;
    }

    public final int getHealth()
    {
        return health;
    }
}
