package garmelix.chat;

/**
 * What one point in a hero type adds: pairs of a bonus type id and the amount added to it.
 */
public final class BonusGroup
{
    public int[][] values;

    public BonusGroup(int[][] values)
    {
        this.values = values;
    }
}
