package garmelix;

/**
 * Cell shape of a piece: offsets holds offsetCount (x, y) pairs added to the piece's position.
 */
final public class TileType
{
    public byte id;
    public byte width;
    public byte height;
    public byte value;
    public byte offsetCount;
    public byte[][] offsets;
}
