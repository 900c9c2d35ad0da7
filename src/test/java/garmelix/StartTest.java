/*
 * Drives the start path end to end. The map must be up and tile type 3 loaded. Fake server packets
 * 1 to 4 then send the player, the grid, two pieces and a removal. The test checks that a piece
 * sent onto the player or onto another piece is moved off, that a placed piece marks its cell with
 * bit 0x80, and that removal frees that cell.
 */
package garmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import garmelix.chat.MapScreen;
import garmelix.forms.Piece;
import garmelix.game.model.GameState;

/**
 * Started as the README starts it, the start prompt connects, loads the tile types and
 * shows the map, which places the pieces the server sends.
 */
public class StartTest
{
    @Before
    public void start() throws Exception
    {
        Phone.start();
        // home puts the map on top whatever an earlier test left open.
        Phone.home();
    }

    @Test
    public void startPromptShowsTheMapAndTheServersPiecesAroundThePlayer() throws Exception
    {
        assertTrue(Phone.screen() instanceof MapScreen);
        assertNotNull(TileMap.findTileType((byte) 3));
        // The two 10 bytes are the player's cell, which the 2x2 piece must later avoid.
        Phone.send(1, Phone.bytes().u("Ann").s(263).u("Captain").s(1).s(9).i(50).u("S").b(10).b(10).b(0).b(0).b(0).get());
        // 2500 cells form the 50 by 50 grid, all set to 1, the value the freed cell is later
        // checked against as walkable.
        byte[] grid = new byte[2500];
        java.util.Arrays.fill(grid, (byte) 1);
        Phone.send(2, grid);
        // a 2x2 piece onto the player's cell, and a piece onto its cells
        Phone.send(3, Phone.bytes().i(1).b(3).b(10).b(10).b(1).get());
        Phone.send(3, Phone.bytes().i(2).b(1).b(11).b(11).b(1).get());
        // Waiting for the second piece covers the first as well, since packets are handled in the
        // order sent.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return TileMap.findIndex(2, (byte) 1) >= 0; } });
        assertEquals("Ann", GameState.data.getName());
        Piece big = TileMap.getPiece(TileMap.findIndex(1, (byte) 3));
        Piece small = TileMap.getPiece(TileMap.findIndex(2, (byte) 1));
        // The 2x2 piece covers x to x+1 and y to y+1, so that square must not contain 10,10.
        assertFalse("relocated off the player", big.getX() <= 10 && big.getX() + 1 >= 10 && big.getY() <= 10 && big.getY() + 1 >= 10);
        assertFalse("relocated off the other piece", small.getX() >= big.getX() && small.getX() <= big.getX() + 1 && small.getY() >= big.getY() && small.getY() <= big.getY() + 1);
        // Bit 0x80 of a cell marks it as taken by a piece.
        assertTrue((TileMap.getCell(small.getX(), small.getY()) & 0x80) != 0);
        Phone.send(4, Phone.bytes().i(2).b(1).get());
        // The cell is saved before removal, so it can be checked after the piece is gone from the
        // map.
        final byte x = small.getX(), y = small.getY();
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return TileMap.findIndex(2, (byte) 1) < 0; } });
        assertTrue(TileMap.isWalkable(TileMap.getCell(x, y)));
    }
}
