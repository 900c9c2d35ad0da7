package garmelix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import garmelix.net.Log;
import garmelix.forms.Piece;
import garmelix.game.model.GameState;

/**
 * Static registry of pieces plus the 50x50 cell grid they are stamped onto; all state is shared.
 */
final public class TileMap
{
    private static Piece[] pieces;
    // 50 x 50 cells, row-major
    private static byte[] grid;
    private static byte defaultTile;
    public static byte gridSpacing;
    private static byte lowBitsMask;
    private static byte groupMask;
    private static byte flagBit;
    private static byte valueMask;
    private static Image[] images;
    private static String[] imageNames;
    private static TileType[] tileTypes;
    public static int threshold;

    static
    {
        pieces = null;
        grid = null;
        defaultTile = 0;
        gridSpacing = 5;
        // Cell byte layout: bits 0-2 type, bits 3-6 group, bit 7 flag. Example: 0x8B gives type 3,
        // group 1, flag set.
        lowBitsMask = 7;    // 00000111
        groupMask = 120;    // 01111000
        // Negative as a byte, so masking and comparing against it relies on sign extension on both
        // sides.
        flagBit = (byte) 128; // 10000000
        // Masking with this clears only the flag bit and keeps type and group.
        valueMask = 127;    // 01111111
        threshold = 10000;
    }

    public static int getPieceCount()
    {
        if (TileMap.pieces == null)
            return 0;
        return TileMap.pieces.length;
    }

    public static Piece getPiece(int index)
    {
        if (index < 0)
            return null;
        if (TileMap.pieces != null && TileMap.pieces.length > index)
            return TileMap.pieces[index];
        return null;
    }

    /**
     * Matches only the piece anchored at the cell, not the other cells its tile type covers.
     */
    public static Piece getPieceAt(byte x, byte y)
    {
        int activeIndex;
        if ((activeIndex = findActiveIndex(x, y)) >= 0)
            return TileMap.pieces[activeIndex];
        return null;
    }

    /**
     * Only active pieces match; returns the first in slot order.
     */
    public static Piece findPiece(byte x, byte y, boolean b3)
    {
        int index = -1;
        if (TileMap.pieces != null)
        {
            for (int i = 0; i < TileMap.pieces.length; ++i)
            {
                if (TileMap.pieces[i] != null && TileMap.pieces[i].getX() == x && TileMap.pieces[i].getY() == y && TileMap.pieces[i].isActive())
                {
                    index = i;
                    break;
                }
            }
        }
        if (index < 0)
            return null;
        return TileMap.pieces[index];
    }

    public static int indexOf(final Piece piece)
    {
        if (piece == null)
            return -1;
        return findIndex(piece.getId(), piece.getTileType());
    }

    /**
     * Matches only active pieces; findIndexAny ignores the active state.
     */
    public static int findIndex(final int id, final byte tileType)
    {
        if (TileMap.pieces == null)
            return -1;
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            if (TileMap.pieces[i] != null && TileMap.pieces[i].getId() == id && TileMap.pieces[i].getTileType() == tileType && TileMap.pieces[i].isActive())
                return i;
        }
        return -1;
    }

    public static int findIndexAny(final int id, final byte tileType)
    {
        if (TileMap.pieces == null)
            return -1;
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            if (TileMap.pieces[i] != null && TileMap.pieces[i].getId() == id && TileMap.pieces[i].getTileType() == tileType)
                return i;
        }
        return -1;
    }

    public static int findActiveIndex(final byte x, final byte y)
    {
        if (TileMap.pieces == null || TileMap.pieces.length == 0)
            return -1;
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            Piece piece;
            if ((piece = TileMap.pieces[i]) != null && piece.getX() == x && piece.getY() == y && piece.isActive())
                return i;
        }
        return -1;
    }

    /**
     * A piece with the same id and tile type already present is kept, and its index is returned,
     * whether or not it is active. Otherwise the first empty slot is reused, or the array grows by
     * 10.
     */
    public static int addPiece(final Piece piece)
    {
        if (piece == null)
            return -1;
        if (TileMap.pieces == null)
            TileMap.pieces = new Piece[10];
        int free = -1;
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            if (TileMap.pieces[i] != null && TileMap.pieces[i].getId() == piece.getId() && TileMap.pieces[i].getTileType() == piece.getTileType())
                return i;
            if (TileMap.pieces[i] == null && free < 0)
                free = i;
        }
        if (free < 0)
        {
            final Piece[] pieces = new Piece[TileMap.pieces.length + 10];
            System.arraycopy(TileMap.pieces, 0, pieces, 0, TileMap.pieces.length);
            free = TileMap.pieces.length;
            TileMap.pieces = pieces;
        }
        TileMap.pieces[free] = piece;
        return free;
    }

    /**
     * Clears the piece's flag bits in the grid before dropping it, so its cells stop reading as
     * occupied.
     */
    private static void removePieceAt(final int index)
    {
        if (TileMap.pieces == null || TileMap.pieces.length == 0)
            return;
        if (index >= 0 && index < TileMap.pieces.length && TileMap.pieces[index] != null)
        {
            clearPieceCells(TileMap.pieces[index]);
            TileMap.pieces[index] = null;
        }
    }

    public static void removePiece(final int id, final byte tileType)
    {
        if (TileMap.pieces == null)
            return;
        int index = -1;
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            if (TileMap.pieces[i] != null && TileMap.pieces[i].getId() == id && TileMap.pieces[i].getTileType() == tileType)
            {
                index = i;
                break;
            }
        }
        removePieceAt(index);
    }

    /**
     * Empties every slot and clears each piece's cells; the array keeps its length.
     */
    public static final void removeAll()
    {
        if (TileMap.pieces == null || TileMap.pieces.length == 0)
            return;
        for (short slot = 0; slot < TileMap.pieces.length; ++slot)
        {
            final Piece piece;
            if ((piece = TileMap.pieces[slot]) != null)
            {
                int index = -1;
                for (int i = 0; i < TileMap.pieces.length; ++i)
                {
                    if (TileMap.pieces[i] == piece)
                    {
                        index = i;
                        break;
                    }
                }
                removePieceAt(index);
            }
        }
    }

    // Returns an active piece whose cells would overlap those of the given piece placed at (x, y).
    private static Piece findCollidingPiece(final Piece piece, final byte x, final byte y)
    {
        if (piece == null)
            return null;
        if (TileMap.pieces == null)
            return null;
        final TileType tileType = findTileType(piece.getTileType());
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            TileType otherType;
            if (TileMap.pieces[i] != null && TileMap.pieces[i] != piece && TileMap.pieces[i].isActive() && (otherType = findTileType(TileMap.pieces[i].getTileType())) != null)
            {
                byte ownOffset = 0;
                int overlaps;
                while (true)
                {
                    overlaps = 0;
                    if (tileType == null || ownOffset >= tileType.offsetCount)
                        break;
                    for (byte otherOffset = 0; otherOffset < otherType.offsetCount; ++otherOffset)
                    {
                        if (x + tileType.offsets[ownOffset][0] == TileMap.pieces[i].getX() + otherType.offsets[otherOffset][0] && y + tileType.offsets[ownOffset][1] == TileMap.pieces[i].getY() + otherType.offsets[otherOffset][1])
                        {
                            overlaps = 1;
                            break;
                        }
                    }
                    if (overlaps != 0)
                        break;
                    ++ownOffset;
                }
                if (overlaps != 0)
                    return TileMap.pieces[i];
            }
        }
        return null;
    }

    /**
     * With no grid every spot counts as blocked. Off-map cells read as 0, which has no type, so
     * any offset leaving the map also blocks.
     */
    private static boolean isBlockedAt(final Piece piece, final byte x, final byte y)
    {
        if (piece == null)
            return false;
        if (!hasGrid())
            return true;
        final TileType tileType = findTileType(piece.getTileType());
        for (byte i = 0; tileType != null && i < tileType.offsetCount; ++i)
        {
            final byte cell;
            if (getGroup(cell = getCell((byte) (x + tileType.offsets[i][0]), (byte) (y + tileType.offsets[i][1]))) > 0 || hasNoType(cell))
                return true;
        }
        return false;
    }

    /**
     * The player piece never collides with itself; only the player's single cell is tested.
     */
    private static boolean overlapsPlayer(final Piece piece, final byte x, final byte y)
    {
        if (piece == null)
            return false;
        if (GameState.data == null || piece.isPlayer())
            return false;
        final TileType tileType = findTileType(piece.getTileType());
        for (byte i = 0; tileType != null && i < tileType.offsetCount; ++i)
        {
            if (x + tileType.offsets[i][0] == GameState.data.getX() && y + tileType.offsets[i][1] == GameState.data.getY())
                return true;
        }
        return false;
    }

    /**
     * Only a buffer of exactly 2500 bytes (50x50) is accepted; the array is kept, not copied.
     */
    public static synchronized boolean setGrid(final byte[] grid)
    {
        if (grid != null && grid.length == 2500)
        {
            TileMap.grid = grid;
            return true;
        }
        return false;
    }

    public static boolean hasGrid()
    {
        if (TileMap.grid != null)
            return true;
        return false;
    }

    public static synchronized void clearGrid()
    {
        TileMap.grid = null;
    }

    public static boolean inBounds(final short x, final short y)
    {
        return x >= 0 && x < 50 && y >= 0 && y < 50;
    }

    /**
     * Row-major: (x, y) is at y*50+x, e.g. (3, 2) is index 103. Off-map or no grid reads as 0.
     */
    public static byte getCell(final short x, final short y)
    {
        if (!hasGrid() || !inBounds(x, y))
            return 0;
        return TileMap.grid[y * 50 + x];
    }

    public static byte getCellByIndex(final int index)
    {
        if (TileMap.grid == null || index < 0 || index >= TileMap.grid.length)
            return 0;
        return TileMap.grid[index];
    }

    /**
     * Writes outside the map or with no grid are ignored.
     */
    private static void setCell(final byte x, final byte y, final byte value)
    {
        if (!hasGrid() || !inBounds(x, y))
            return;
        TileMap.grid[y * 50 + x] = value;
    }

    public static void clearFlag(final byte x, final byte y)
    {
        if (!hasGrid() || !inBounds(x, y))
            return;
        setCell(x, y, (byte) (getCell(x, y) & TileMap.valueMask));
    }

    public static void clearPieceCells(final Piece piece)
    {
        if (piece == null)
            return;
        final TileType tileType = findTileType(piece.getTileType());
        if (tileType != null && tileType.offsetCount > 0)
        {
            for (byte i = 0; i < tileType.offsetCount; ++i)
            {
                // The byte cast wraps coordinates; out-of-range results are ignored by clearFlag.
                clearFlag((byte) (piece.getX() + tileType.offsets[i][0]), (byte) (piece.getY() + tileType.offsets[i][1]));
            }
        }
    }

    public static void markPieceCells(final Piece piece)
    {
        if (piece == null)
            return;
        final TileType tileType = findTileType(piece.getTileType());
        if (tileType != null && tileType.offsetCount > 0)
        {
            for (byte i = 0; i < tileType.offsetCount; ++i)
            {
                final byte x = (byte) (piece.getX() + tileType.offsets[i][0]);
                final byte y = (byte) (piece.getY() + tileType.offsets[i][1]);
                if (hasGrid() && inBounds(x, y))
                    setCell(x, y, (byte) (getCell(x, y) | TileMap.flagBit));
            }
        }
    }

    public static byte getType(final byte cell)
    {
        return (byte)(cell & TileMap.lowBitsMask);
    }

    public static byte getGroup(final byte cell)
    {
        // Result is always 0..15, since the mask drops the sign bit before the shift.
        return (byte)((cell & TileMap.groupMask) >> 3);
    }

    public static boolean hasNoType(final byte cell)
    {
        if (getType(cell) == 0)
            return true;
        return false;
    }

    /**
     * Walkable needs group 0, flag clear and a nonzero type. Example: 0x03 is walkable, 0x0B
     * (group 1) and 0x83 (flagged) are not.
     */
    public static boolean isWalkable(final byte cell)
    {
        final byte type = getType(cell);
        return getGroup(cell) == 0 && (cell & TileMap.flagBit) != TileMap.flagBit && type != 0;
    }

    private static boolean isWalkableAt(final byte x, final byte y)
    {
        if (!hasGrid() || !inBounds(x, y))
            return false;
        return isWalkable(getCell(x, y));
    }

    /**
     * Returns a cached index when the name was loaded before. New images take the first empty
     * slot, growing both arrays by 5 when full. Returns -1 and leaves the slot empty on a read
     * failure.
     */
    public static short loadImage(final String name)
    {
        if (name == null)
            return -1;
        // Lookup and slot assignment happen under one lock so two callers cannot claim the same
        // slot.
        synchronized (Main2.midlet)
        {
            if (TileMap.images == null)
            {
                TileMap.images = new Image[5];
                TileMap.imageNames = new String[5];
            }
            for (short i = 0; i < TileMap.imageNames.length; ++i)
            {
                if (TileMap.imageNames[i] != null && TileMap.imageNames[i].equals(name))
                    return i;
            }
            short slot = -1;
            for (short i = 0; i < TileMap.images.length; ++i)
            {
                if (TileMap.images[i] == null)
                {
                    slot = i;
                    break;
                }
            }
            if (slot < 0)
            {
                slot = (short)TileMap.images.length;
                final Image[] images = new Image[TileMap.images.length + 5];
                System.arraycopy(TileMap.images, 0, images, 0, TileMap.images.length);
                TileMap.images = images;
                final String[] imageNames = new String[TileMap.imageNames.length + 5];
                System.arraycopy(TileMap.imageNames, 0, imageNames, 0, TileMap.imageNames.length);
                TileMap.imageNames = imageNames;
            }
            try
            {
                final StringBuffer sb;
                (sb = new StringBuffer("/garmelix/res/")).append(name);
                TileMap.images[slot] = Image.createImage(sb.toString());
                TileMap.imageNames[slot] = name;
                return slot;
            }
            catch (IOException ex)
            {
                Log.log(new StringBuffer().append("loadImage[").append(name).append("][").append(slot).append("][").append(TileMap.images.length).append("]: ").append(ex.getMessage()).toString());
                return -1;
            }
        }
    }

    // Reads a resource to its end, however little available() reports, and closes it.
    public static byte[] readAll(final InputStream inputStream) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c; (c = inputStream.read()) >= 0; )
            bytes.write(c);
        inputStream.close();
        return bytes.toByteArray();
    }

    // Resource layout: count, then per type id, width, height, value, offsetCount and offsetCount (x, y) pairs.
    public static void loadTileTypes()
    {
        final InputStream inputStream;
        if ((inputStream = Main2.midlet.getClass().getResourceAsStream("/garmelix/res/imageSize")) == null)
            return;
        try
        {
            final byte[] array = readAll(inputStream);
            if (array.length == 0)
                return;
            final byte count;
            // The count is a signed byte, so at most 127 types can be read.
            TileMap.tileTypes = new TileType[count = array[0]];
            int pos = 1;
            for (byte i = 0; i < count; ++i)
            {
                final TileType tileType;
                (tileType = new TileType()).id = array[pos++];
                tileType.width = array[pos++];
                tileType.height = array[pos++];
                tileType.value = array[pos++];
                tileType.offsetCount = array[pos++];
                if (tileType.offsetCount > 0)
                {
                    tileType.offsets = new byte[tileType.offsetCount][2];
                    byte pair = 0;
                    for (byte j = 0; j < tileType.offsetCount << 1; j += 2)
                    {
                        tileType.offsets[pair][0] = array[pos + j];
                        tileType.offsets[pair][1] = array[pos + j + 1];
                        ++pair;
                    }
                    // Skips past the pairs just read so the next type's header starts at the right
                    // byte.
                    pos += tileType.offsetCount << 1;
                }
                TileMap.tileTypes[i] = tileType;
            }
            return;
        }
        catch (Exception ex)
        {
            Log.log(ex.getMessage());
            return;
        }
    }

    /**
     * Returns null when nothing is loaded or the id is unknown.
     */
    public static TileType findTileType(final byte id)
    {
        if (TileMap.tileTypes == null || TileMap.tileTypes.length == 0)
            return null;
        for (byte i = 0; i < TileMap.tileTypes.length; ++i)
        {
            if (TileMap.tileTypes[i] != null && TileMap.tileTypes[i].id == id)
                return TileMap.tileTypes[i];
        }
        return null;
    }

    public static Image getImage(final short index)
    {
        try
        {
            if (TileMap.images == null)
                return null;
            if (index < 0 || index >= TileMap.images.length)
                return null;
            return TileMap.images[index];
        }
        catch (Exception ex)
        {
            Log.log(new StringBuffer().append("getImage[").append(index).append("] ").append(ex).toString());
            return null;
        }
    }

    // Searches outward in growing squares (up to radius 20) for a free spot for the piece.
    public static void relocatePiece(final Piece piece, final boolean requireWalkable)
    {
        if (piece == null)
            return;
        final byte x = piece.getX();
        final byte y = piece.getY();
        byte radius = 1;
        // When the flag is set, the anchor cell must also be walkable.
        while (findCollidingPiece(piece, x, y) != null || isBlockedAt(piece, x, y) || overlapsPlayer(piece, x, y) || (requireWalkable && !isWalkableAt(x, y)))
        {
            for (byte x2 = (byte)(x - radius); x2 <= x + radius; ++x2)
            {
                if (x2 >= 0 && x2 < 50)
                {
                    for (byte y2 = (byte)(y - radius); y2 <= y + radius; ++y2)
                    {
                        if (y2 >= 0 && y2 < 50 && findCollidingPiece(piece, x2, y2) == null && !isBlockedAt(piece, x2, y2) && !overlapsPlayer(piece, x2, y2) && (!requireWalkable || isWalkableAt(x2, y2)))
                        {
                            piece.setPosition(x2, y2, false);
                            return;
                        }
                    }
                }
            }
            ++radius;
            // After radius 20 the search gives up and the piece keeps its position.
            if (radius > 20)
                break;
        }
    }
}
