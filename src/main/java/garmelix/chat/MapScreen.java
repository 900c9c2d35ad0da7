package garmelix.chat;

import javax.microedition.lcdui.Graphics;

import garmelix.TileMap;
import garmelix.TileType;
import garmelix.forms.GameCanvas;
import garmelix.forms.Piece;
import garmelix.game.model.GameState;
import garmelix.text.Strings;
import garmelix.ui.forms.menu.Event;
import garmelix.ui.forms.menu.Menu;

/**
 * The root screen: the 50x50 map, TileMap.gridSpacing px a cell, with its pieces and the player,
 * and the menu that opens the other screens.
 */
public final class MapScreen extends BaseScreen
{
    public MapScreen()
    {
        screenType = -3;
        title = Strings.get(261);
        menu = new Menu(new byte[] { 97, 85, 102 }, new byte[] { 95 }, null);
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        int cell = TileMap.gridSpacing;
        int top = TileMap.getImage(headerImage).getHeight() + 2;
        // The map is wider than the screen, so it is shifted to keep the player in view.
        int left = Math.min(0, Math.max(GameCanvas.canvas.getWidth() - 50 * cell, GameCanvas.canvas.getWidth() / 2 - GameState.data.getX() * cell));
        if (TileMap.hasGrid())
        {
            for (short y = 0; y < 50; y++)
            {
                for (short x = 0; x < 50; x++)
                {
                    byte value = TileMap.getCell(x, y);
                    // Ground by its type, blocked cells darker, cells under a piece marked.
                    g.setColor(TileMap.hasNoType(value) ? 0x000000 : TileMap.isWalkable(value) ? 0x205020 : (value & 0x80) != 0 ? 0x505080 : 0x303030);
                    g.fillRect(left + x * cell, top + y * cell, cell - 1, cell - 1);
                }
            }
        }
        for (int i = 0; i < TileMap.getPieceCount(); i++)
        {
            Piece piece = TileMap.getPiece(i);
            TileType type = piece == null ? null : TileMap.findTileType(piece.getTileType());
            if (type != null)
            {
                g.setColor(piece.isActive() ? 0xFF9020 : 0x808080);
                for (byte o = 0; o < type.offsetCount; o++)
                {
                    g.fillRect(left + (piece.getX() + type.offsets[o][0]) * cell, top + (piece.getY() + type.offsets[o][1]) * cell, cell - 1, cell - 1);
                }
            }
        }
        g.setColor(0xFFFFFF);
        g.fillRect(left + GameState.data.getX() * cell - 1, top + GameState.data.getY() * cell - 1, cell + 1, cell + 1);
        menu.paint(g);
    }

    public final boolean handleCommand(Event event)
    {
        switch (event.getCode())
        {
            case 97:
                ChatScreen.getInstance();
                return true;
            case 85:
                GameCanvas.canvas.setScreen(new HelpScreen((short) -5), true);
                return true;
            case 102:
                GameCanvas.canvas.setScreen(new CountryPickerScreen(Strings.get(262)), true);
                return true;
        }
        return super.handleCommand(event);
    }
}
