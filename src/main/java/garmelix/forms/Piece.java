/*
 * Holds one map piece as the server describes it: an id, a tile type, an anchor cell and an active
 * flag, all fixed at construction except the cell, which setPosition overwrites.
 */
package garmelix.forms;

/**
 * A piece on the tile map: its id, its tile type and the cell its tile type is anchored at.
 */
public final class Piece
{
    private final int id;
    private final byte tileType;
    /**
     * x and y are the only mutable fields; setPosition is their sole writer, and it ignores its
     * animate argument.
     */
    private byte x;
    private byte y;
    private final boolean active;

    public Piece(int id, byte tileType, byte x, byte y, boolean active)
    {
        this.id = id;
        this.tileType = tileType;
        this.x = x;
        this.y = y;
        this.active = active;
    }

    public final int getId()
    {
        return id;
    }

    public final byte getTileType()
    {
        return tileType;
    }

    public final byte getX()
    {
        return x;
    }

    public final byte getY()
    {
        return y;
    }

    public final boolean isActive()
    {
        return active;
    }

    /**
     * The player is never a piece of the map; its position is in the player data.
     */
    public final boolean isPlayer()
    {
        return false;
    }

    /**
     * The map shows a piece where it stands, so a move is never animated.
     */
    public final void setPosition(byte x, byte y, boolean animate)
    {
        this.x = x;
        this.y = y;
    }
}
