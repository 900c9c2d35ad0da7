/*
 * Tests TileMap directly on a fresh all-1 grid. The saved grid, the pieces and the player's x are
 * restored afterwards, so other tests in the same JVM see the map as it was. place mirrors the
 * client's handling of a server piece: add, relocate, then mark the cells. The tests cover slot
 * reuse and growth, moving off occupied or blocked cells, and a type that is not loaded staying
 * put.
 */
package garmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import garmelix.forms.Piece;
import garmelix.game.model.GameState;

/**
 * The map: the rules of TileMap (piece slots, collision and relocation, cell bits).
 */
public class TileMapTest
{
    private byte[] grid = new byte[2500];
    private byte[] saved;
    private byte playerX;

    @Before
    public void start() throws Exception
    {
        Phone.start();
        TileMap.removeAll();
        // The grid is saved only if one exists; otherwise saved stays null, and restore passes
        // that null to setGrid.
        if (TileMap.hasGrid())
        {
            saved = new byte[2500];
            for (int i = 0; i < 2500; i++)
            {
                saved[i] = TileMap.getCellByIndex(i);
            }
        }
        java.util.Arrays.fill(grid, (byte) 1);
        TileMap.setGrid(grid);
        playerX = GameState.data.x;
        // Putting the player in column 0 keeps it away from the cells these tests use.
        GameState.data.x = 0;
    }

    @After
    public void restore()
    {
        TileMap.removeAll();
        TileMap.clearGrid();
        TileMap.setGrid(saved);
        GameState.data.x = playerX;
    }

    /** Places a piece as the client does when the server sends one. */
    private static Piece place(int id, int type, int x, int y)
    {
        Piece piece = new Piece(id, (byte) type, (byte) x, (byte) y, true);
        TileMap.addPiece(piece);
        // Relocation must see the cells earlier pieces marked, and this piece is marked only at
        // its final place.
        TileMap.relocatePiece(piece, true);
        TileMap.markPieceCells(piece);
        return piece;
    }

    @Test
    public void slotsAreReusedSharedByIdAndTypeAndGrowByTen()
    {
        Piece first = new Piece(1, (byte) 1, (byte) 5, (byte) 5, true);
        // Same id and type reuse slot 0 and keep the first piece object, ignoring the new
        // position.
        assertEquals(0, TileMap.addPiece(first));
        assertEquals(0, TileMap.addPiece(new Piece(1, (byte) 1, (byte) 9, (byte) 9, true)));
        assertSame(first, TileMap.getPiece(0));
        // Same id with a different type takes a new slot.
        assertEquals(1, TileMap.addPiece(new Piece(1, (byte) 2, (byte) 5, (byte) 5, true)));
        TileMap.removePiece(1, (byte) 1);
        assertNull(TileMap.getPiece(0));
        // The slot freed by removal is taken first.
        assertEquals(0, TileMap.addPiece(new Piece(2, (byte) 1, (byte) 5, (byte) 5, true)));
        int count = TileMap.getPieceCount();
        // Fills every remaining slot, so the next add must grow the table, by ten.
        for (int i = 2; i < count; i++)
        {
            TileMap.addPiece(new Piece(10 + i, (byte) 1, (byte) 5, (byte) 5, true));
        }
        assertEquals(count, TileMap.addPiece(new Piece(99, (byte) 1, (byte) 5, (byte) 5, true)));
        assertEquals(count + 10, TileMap.getPieceCount());
    }

    @Test
    public void pieceOnAnOccupiedCellMovesOffItAndOffBlockedCells()
    {
        Piece big = place(1, 3, 20, 20);
        assertEquals(20, big.getX());
        Piece small = place(2, 1, 21, 21);
        // Type 3 is 2x2 at 20,20 and covers 21,21, so the small piece moves to a neighbouring cell
        // outside that square.
        assertTrue(small.getX() > 21 || small.getY() > 21);
        assertTrue(Math.abs(small.getX() - 21) <= 1 && Math.abs(small.getY() - 21) <= 1);
        // Piece 3 holds 30,30, so piece 4 sent there must move.
        place(3, 1, 30, 30);
        for (int y = 29; y <= 31; y++)
        {
            for (int x = 29; x <= 31; x++)
            {
                // each of the group bits 0x78 blocks
                grid[y * 50 + x] |= 0x08 << ((x + y) % 4);
            }
        }
        // 31,31 is reset to 1, leaving it the only free neighbour of 30,30.
        grid[31 * 50 + 31] = 1;
        Piece moved = place(4, 1, 30, 30);
        assertEquals(31, moved.getX());
        assertEquals(31, moved.getY());
    }

    @Test
    public void pieceOfATypeNotLoadedStaysWhereItIsSent()
    {
        place(1, 1, 20, 20);
        // Type 9 is not loaded, and the piece keeps the cell it was sent to.
        Piece piece = place(2, 9, 22, 22);
        assertEquals(22, piece.getX());
        assertEquals(22, piece.getY());
    }
}
