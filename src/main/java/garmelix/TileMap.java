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

    public static Piece getPiece(int n)
    {
        if (n < 0)
            return null;
        if (TileMap.pieces != null && TileMap.pieces.length > n)
            return TileMap.pieces[n];
        return null;
    }

    /**
     * Matches only the piece anchored at the cell, not the other cells its tile type covers.
     */
    public static Piece getPieceAt(byte b, byte b2)
    {
        int activeIndex;
        if ((activeIndex = findActiveIndex(b, b2)) >= 0)
            return TileMap.pieces[activeIndex];
        return null;
    }

    /**
     * Only active pieces match; returns the first in slot order.
     */
    public static Piece findPiece(byte b, byte b2, boolean b3)
    {
        boolean b4 = true;
        int n = -1;
        b2 = b2;
        b = b;
        Label_0049:
        {
            if (TileMap.pieces != null)
            {
                for (int n2 = 0; n2 < TileMap.pieces.length; ++n2)
                {
                    if (TileMap.pieces[n2] != null && TileMap.pieces[n2].getX() == b && TileMap.pieces[n2].getY() == b2 && TileMap.pieces[n2].isActive() == b4)
                    {
                        n = n2;
                        break Label_0049;
                    }
                }
            }
        }
        final int n3 = n;
        if (n < 0)
            return null;
        return TileMap.pieces[n3];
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
    public static int findIndex(final int n, final byte b)
    {
        if (TileMap.pieces == null)
            return -1;
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            if (TileMap.pieces[i] != null && TileMap.pieces[i].getId() == n && TileMap.pieces[i].getTileType() == b && TileMap.pieces[i].isActive())
                return i;
        }
        return -1;
    }

    public static int findIndexAny(final int n, final byte b)
    {
        if (TileMap.pieces == null)
            return -1;
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            if (TileMap.pieces[i] != null && TileMap.pieces[i].getId() == n && TileMap.pieces[i].getTileType() == b)
                return i;
        }
        return -1;
    }

    public static int findActiveIndex(final byte b, final byte b2)
    {
        if (TileMap.pieces == null || TileMap.pieces.length == 0)
            return -1;
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            Piece piece;
            if ((piece = TileMap.pieces[i]) != null && piece.getX() == b && piece.getY() == b2 && piece.isActive())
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
        int n = -1;
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            if (TileMap.pieces[i] != null && TileMap.pieces[i].getId() == piece.getId() && TileMap.pieces[i].getTileType() == piece.getTileType())
                return i;
            if (TileMap.pieces[i] == null && n < 0)
                n = i;
        }
        if (n < 0)
        {
            final Piece[] pieces = new Piece[TileMap.pieces.length + 10];
            System.arraycopy(TileMap.pieces, 0, pieces, 0, TileMap.pieces.length);
            n = TileMap.pieces.length;
            TileMap.pieces = pieces;
        }
        TileMap.pieces[n] = piece;
        return n;
    }

    /**
     * Clears the piece's flag bits in the grid before dropping it, so its cells stop reading as
     * occupied.
     */
    private static void removePieceAt(final int n)
    {
        if (TileMap.pieces == null || TileMap.pieces.length == 0)
            return;
        if (n >= 0 && n < TileMap.pieces.length && TileMap.pieces[n] != null)
        {
            clearPieceCells(TileMap.pieces[n]);
            TileMap.pieces[n] = null;
        }
    }

    public static void removePiece(final int n, final byte b)
    {
        if (TileMap.pieces == null)
            return;
        int n2 = -1;
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            if (TileMap.pieces[i] != null && TileMap.pieces[i].getId() == n && TileMap.pieces[i].getTileType() == b)
            {
                n2 = i;
                break;
            }
        }
        removePieceAt(n2);
    }

    /**
     * Empties every slot and clears each piece's cells; the array keeps its length.
     */
    public static final void removeAll()
    {
        if (TileMap.pieces == null || TileMap.pieces.length == 0)
            return;
        for (short n = 0; n < TileMap.pieces.length; ++n)
        {
            final Piece piece;
            if ((piece = TileMap.pieces[n]) != null && TileMap.pieces != null && piece != null)
            {
                int n2 = -1;
                for (int i = 0; i < TileMap.pieces.length; ++i)
                {
                    if (TileMap.pieces[i] == piece)
                    {
                        n2 = i;
                        break;
                    }
                }
                removePieceAt(n2);
            }
        }
    }

    // Returns an active piece whose cells would overlap those of the given piece placed at (b, b2).
    private static Piece findCollidingPiece(final Piece piece, final byte b, final byte b2)
    {
        if (piece == null)
            return null;
        if (TileMap.pieces == null)
            return null;
        final TileType tileType = findTileType(piece.getTileType());
        for (int i = 0; i < TileMap.pieces.length; ++i)
        {
            TileType tileType2;
            if (TileMap.pieces[i] != null && TileMap.pieces[i] != piece && TileMap.pieces[i].isActive() && (tileType2 = findTileType(TileMap.pieces[i].getTileType())) != null)
            {
                final byte n = 0;
                byte b3 = n;
                int n3;
                while (true)
                {
                    n3 = n;
                    if (tileType == null || b3 >= tileType.offsetCount)
                        break;
                    for (byte b4 = 0; b4 < tileType2.offsetCount; ++b4)
                    {
                        if (b + tileType.offsets[b3][0] == TileMap.pieces[i].getX() + tileType2.offsets[b4][0] && b2 + tileType.offsets[b3][1] == TileMap.pieces[i].getY() + tileType2.offsets[b4][1])
                        {
                            n3 = 1;
                            break;
                        }
                    }
                    if (n3 != 0)
                        break;
                    ++b3;
                }
                if (n3 != 0)
                    return TileMap.pieces[i];
            }
        }
        return null;
    }

    /**
     * With no grid every spot counts as blocked. Off-map cells read as 0, which has no type, so
     * any offset leaving the map also blocks.
     */
    private static boolean isBlockedAt(final Piece piece, final byte b, final byte b2)
    {
        if (piece == null)
            return false;
        if (!hasGrid())
            return true;
        final TileType tileType = findTileType(piece.getTileType());
        for (byte b3 = 0; tileType != null && b3 < tileType.offsetCount; ++b3)
        {
            final byte cell;
            if (getGroup(cell = getCell((byte) (b + tileType.offsets[b3][0]), (byte) (b2 + tileType.offsets[b3][1]))) > 0 || hasNoType(cell))
                return true;
        }
        return false;
    }

    /**
     * The player piece never collides with itself; only the player's single cell is tested.
     */
    private static boolean overlapsPlayer(final Piece piece, final byte b, final byte b2)
    {
        if (piece == null)
            return false;
        if (GameState.data == null || piece.isPlayer())
            return false;
        final TileType tileType = findTileType(piece.getTileType());
        for (byte b3 = 0; tileType != null && b3 < tileType.offsetCount; ++b3)
        {
            if (b + tileType.offsets[b3][0] == GameState.data.getX() && b2 + tileType.offsets[b3][1] == GameState.data.getY())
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

    public static boolean inBounds(final short n, final short n2)
    {
        return n >= 0 && n < 50 && n2 >= 0 && n2 < 50;
    }

    /**
     * Row-major: (x, y) is at y*50+x, e.g. (3, 2) is index 103. Off-map or no grid reads as 0.
     */
    public static byte getCell(final short n, final short n2)
    {
        if (!hasGrid() || !inBounds(n, n2))
            return 0;
        return TileMap.grid[n2 * 50 + n];
    }

    public static byte getCellByIndex(final int n)
    {
        if (TileMap.grid == null || n < 0 || n >= TileMap.grid.length)
            return 0;
        return TileMap.grid[n];
    }

    /**
     * Writes outside the map or with no grid are ignored.
     */
    private static void setCell(final byte b, final byte b2, final byte b3)
    {
        if (!hasGrid() || !inBounds(b, b2))
            return;
        TileMap.grid[b2 * 50 + b] = b3;
    }

    public static void clearFlag(final byte b, final byte b2)
    {
        if (!hasGrid() || !inBounds(b, b2))
            return;
        setCell(b, b2, (byte) (getCell(b, b2) & TileMap.valueMask));
    }

    public static void clearPieceCells(final Piece piece)
    {
        if (piece == null)
            return;
        final TileType tileType = findTileType(piece.getTileType());
        if (tileType != null && tileType.offsetCount > 0)
        {
            for (byte b = 0; b < tileType.offsetCount; ++b)
            {
                // The byte cast wraps coordinates; out-of-range results are ignored by clearFlag.
                clearFlag((byte) (piece.getX() + tileType.offsets[b][0]), (byte) (piece.getY() + tileType.offsets[b][1]));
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
            for (byte b = 0; b < tileType.offsetCount; ++b)
            {
                final byte b2 = (byte) (piece.getX() + tileType.offsets[b][0]);
                final byte b3 = (byte) (piece.getY() + tileType.offsets[b][1]);
                final byte b4 = b2;
                final byte b5 = b3;
                if (hasGrid() && inBounds(b4, b5))
                    setCell(b4, b5, (byte) (getCell(b4, b5) | TileMap.flagBit));
            }
        }
    }

    public static byte getType(final byte b)
    {
        return (byte)(b & TileMap.lowBitsMask);
    }

    public static byte getGroup(final byte b)
    {
        // Result is always 0..15, since the mask drops the sign bit before the shift.
        return (byte)((b & TileMap.groupMask) >> 3);
    }

    public static boolean hasNoType(final byte b)
    {
        byte type;
        if ((type = getType(b)) == 0)
            return true;
        return false;
    }

    /**
     * Walkable needs group 0, flag clear and a nonzero type. Example: 0x03 is walkable, 0x0B
     * (group 1) and 0x83 (flagged) are not.
     */
    public static boolean isWalkable(final byte b)
    {
        byte group;
        final byte type = getType(b);
        return (group = getGroup(b)) == 0 && (b & TileMap.flagBit) != TileMap.flagBit && type != 0;
    }

    private static boolean isWalkableAt(final byte b, final byte b2)
    {
        if (!hasGrid() || !inBounds(b, b2))
            return false;
        return isWalkable(getCell(b, b2));
    }

    /**
     * Returns a cached index when the name was loaded before. New images take the first empty
     * slot, growing both arrays by 5 when full. Returns -1 and leaves the slot empty on a read
     * failure.
     */
    public static short loadImage(final String s)
    {
        if (s == null)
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
            for (short n = 0; n < TileMap.imageNames.length; ++n)
            {
                if (TileMap.imageNames[n] != null && TileMap.imageNames[n].equals(s))
                    return n;
            }
            short n2 = -1;
            for (short n3 = 0; n3 < TileMap.images.length; ++n3)
            {
                if (TileMap.images[n3] == null)
                {
                    n2 = n3;
                    break;
                }
            }
            if (n2 < 0)
            {
                n2 = (short)TileMap.images.length;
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
                (sb = new StringBuffer("/garmelix/res/")).append(s);
                TileMap.images[n2] = Image.createImage(sb.toString());
                TileMap.imageNames[n2] = s;
                return n2;
            }
            catch (IOException ex)
            {
                Log.log(new StringBuffer().append("loadImage[").append(s).append("][").append((int)n2).append("][").append(TileMap.images.length).append("]: ").append(ex.getMessage()).toString());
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
            final byte n;
            // The count is a signed byte, so at most 127 types can be read.
            TileMap.tileTypes = new TileType[n = array[0]];
            int n2 = 1;
            for (byte i = 0; i < n; ++i)
            {
                final TileType tileType;
                (tileType = new TileType()).id = array[n2++];
                tileType.width = array[n2++];
                tileType.height = array[n2++];
                tileType.value = array[n2++];
                tileType.offsetCount = array[n2++];
                if (tileType.offsetCount > 0)
                {
                    tileType.offsets = new byte[tileType.offsetCount][2];
                    byte b3 = 0;
                    for (byte b4 = 0; b4 < tileType.offsetCount << 1; b4 += 2)
                    {
                        tileType.offsets[b3][0] = array[n2 + b4];
                        tileType.offsets[b3][1] = array[n2 + b4 + 1];
                        ++b3;
                    }
                    // Skips past the pairs just read so the next type's header starts at the right
                    // byte.
                    n2 += tileType.offsetCount << 1;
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
    public static TileType findTileType(final byte b)
    {
        if (TileMap.tileTypes == null || TileMap.tileTypes.length == 0)
            return null;
        for (byte b2 = 0; b2 < TileMap.tileTypes.length; ++b2)
        {
            if (TileMap.tileTypes[b2] != null && TileMap.tileTypes[b2].id == b)
                return TileMap.tileTypes[b2];
        }
        return null;
    }

    public static Image getImage(final short n)
    {
        try
        {
            if (TileMap.images == null)
                return null;
            if (n < 0 || n >= TileMap.images.length)
                return null;
            return TileMap.images[n];
        }
        catch (Exception ex)
        {
            Log.log(new StringBuffer().append("getImage[").append((int)n).append("] ").append(ex).toString());
            return null;
        }
    }

    // Searches outward in growing squares (up to radius 20) for a free spot for the piece.
    public static void relocatePiece(final Piece piece, final boolean b)
    {
        if (piece == null)
            return;
        final byte x = piece.getX();
        final byte y = piece.getY();
        byte b2 = 1;
        // When the flag is set, the anchor cell must also be walkable.
        while (findCollidingPiece(piece, x, y) != null || isBlockedAt(piece, x, y) || overlapsPlayer(piece, x, y) || (b && !isWalkableAt(x, y)))
        {
            for (byte x2 = (byte)(x - b2); x2 <= x + b2; ++x2)
            {
                if (x2 >= 0 && x2 < 50)
                {
                    for (byte y2 = (byte)(y - b2); y2 <= y + b2; ++y2)
                    {
                        if (y2 >= 0 && y2 < 50 && findCollidingPiece(piece, x2, y2) == null && !isBlockedAt(piece, x2, y2) && !overlapsPlayer(piece, x2, y2) && (!b || isWalkableAt(x2, y2)))
                        {
                            piece.setPosition(x2, y2, false);
                            return;
                        }
                    }
                }
            }
            ++b2;
            // After radius 20 the search gives up and the piece keeps its position.
            if (b2 > 20)
                break;
        }
    }
}
