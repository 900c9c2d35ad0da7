/*
 * Fills a 128-entry table in which every code equals its own index, so codes[i] is i.
 */
package garmelix.net.packets;

/**
 * Message codes by table index. The wire code of each request is its index.
 */
public final class Codes
{
    public static final short[] codes = new short[128];

    static
    {
        for (short i = 0; i < codes.length; i++)
        {
            codes[i] = i;
        }
    }
}
