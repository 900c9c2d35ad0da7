/*
 * Each instance carries one packet's code and a stream over its payload alone, and run, called on
 * the display thread, reads that payload in wire order and writes the result into GameState.data,
 * TileMap or the current screen, or opens a new screen. The current screen is cast to the type
 * each code expects, so a packet arriving while another screen shows throws, and run's catch logs
 * it like a read failure. pageIds is state that readPage sets and the page handlers read right
 * after, so readPage must run before pageIds is passed on.
 */
package garmelix.net;

import java.io.DataInputStream;
import java.io.IOException;

import garmelix.TileMap;
import garmelix.chat.BaseScreen;
import garmelix.chat.BonusGroup;
import garmelix.chat.ChatScreen;
import garmelix.chat.CountryPickerScreen;
import garmelix.chat.HeroIncreaseScreen;
import garmelix.chat.OptionScreen;
import garmelix.common.FormItem;
import garmelix.forms.Battle;
import garmelix.forms.GameCanvas;
import garmelix.forms.ParamForm;
import garmelix.forms.Piece;
import garmelix.forms.StripAnimation;
import garmelix.forms.UnitAttackEffect;
import garmelix.game.model.GameState;
import garmelix.game.model.HelpEntry;
import garmelix.game.units.Icons;
import garmelix.ui.forms.menu.Event;

/**
 * One packet from the server, handed to the screen or the model it is for. The codes and fields
 * are listed in the README.
 */
final class Packets implements Runnable
{
    private final short code;
    private final DataInputStream in;
    /** The ids of the last page read. */
    private int[] pageIds;

    Packets(short code, DataInputStream in)
    {
        this.code = code;
        this.in = in;
    }

    public final void run()
    {
        try
        {
            // The screen is fetched when the packet runs, not when it arrived, so it is whatever
            // screen is showing at that moment.
            handle(GameCanvas.canvas.getScreen());
        }
        catch (Exception e)
        {
            Log.log("packet " + code + ": " + e);
        }
        // Repaint happens whether handling succeeded or threw, so a partial update is still drawn.
        GameCanvas.canvas.repaint();
    }

    private void handle(BaseScreen screen) throws IOException
    {
        GameState player = GameState.data;
        switch (code)
        {
            case 1:
                // The player fields are assigned in exactly the order the server writes them;
                // reordering these reads would shift every later field.
                player.name = in.readUTF();
                player.classNameId = in.readShort();
                player.className = in.readUTF();
                player.level = in.readShort();
                player.maxLevel = in.readShort();
                player.balance = in.readInt();
                player.smsSuffix = in.readUTF();
                player.x = in.readByte();
                player.y = in.readByte();
                player.statLines = readStrings();
                player.bonuses = readBonuses();
                player.penalties = readBonuses();
                break;
            case 2:
                // The grid is always exactly 2500 bytes; readFully throws if the payload is
                // shorter, and the handler stops there.
                byte[] grid = new byte[2500];
                in.readFully(grid);
                TileMap.setGrid(grid);
                break;
            case 3:
                // Java evaluates the arguments left to right, so the stream yields id, tile type,
                // x, y and the active byte in that order; any non-zero active byte counts as true.
                Piece piece = new Piece(in.readInt(), in.readByte(), in.readByte(), in.readByte(), in.readByte() != 0);
                // A piece sent again moves: its old cells are freed first.
                TileMap.removePiece(piece.getId(), piece.getTileType());
                TileMap.addPiece(piece);
                TileMap.relocatePiece(piece, true);
                TileMap.markPieceCells(piece);
                break;
            case 4:
                TileMap.removePiece(in.readInt(), in.readByte());
                break;
            case 5:
                TileMap.removeAll();
                break;
            case 6:
                // The list replaces player.entries as a whole, so slots and counts from an earlier
                // list are dropped.
                HelpEntry[] entries = new HelpEntry[in.readShort()];
                for (int i = 0; i < entries.length; i++)
                {
                    entries[i] = new HelpEntry(in.readInt(), in.readUTF(), in.readByte());
                    entries[i].unlocked = in.readByte() != 0;
                    // Each entry carries its own number of ranks, read as one byte before the rank
                    // shorts.
                    entries[i].ranks = new short[in.readByte()];
                    for (int r = 0; r < entries[i].ranks.length; r++)
                    {
                        entries[i].ranks[r] = in.readShort();
                    }
                    entries[i].setSavedCount(in.readShort());
                    // The slot byte is stored as sent, where -1 leaves the entry free.
                    entries[i].slot = in.readByte();
                }
                player.entries = entries;
                break;
            case 10:
                ChatScreen chat = (ChatScreen) screen;
                chat.ids = new int[in.readByte()];
                chat.items = new String[chat.ids.length];
                for (int i = 0; i < chat.ids.length; i++)
                {
                    chat.ids[i] = in.readInt();
                    chat.items[i] = in.readUTF();
                }
                // state is set only after ids and items are both filled, and the two arrays always
                // have the same length.
                chat.state = 1;
                break;
            case 11:
                ((ChatScreen) screen).showStatus(in.readInt(), in.readInt());
                break;
            case 12:
            {
                boolean first = in.readByte() != 0;
                boolean last = in.readByte() != 0;
                // The flags come before the page on the wire, so they must be read first.
                String[][] page = readPage();
                ((ChatScreen) screen).showRoomList(page[0], page[1], pageIds, first, last);
                break;
            }
            case 13:
            {
                boolean first = in.readByte() != 0;
                boolean last = in.readByte() != 0;
                boolean more = in.readByte() != 0;
                String[][] page = readPage();
                ((ChatScreen) screen).showRooms(page[0], page[1], pageIds, first, last, more);
                break;
            }
            case 14:
            {
                String[][] page = readPage();
                ((ChatScreen) screen).appendItems(page[0], page[1], pageIds);
                break;
            }
            case 15:
            {
                String[][] page = readPage();
                ((ChatScreen) screen).addMessages(page[0], page[1], pageIds);
                break;
            }
            case 20:
                // The point count is read first but used only after both stat lists and all bonus
                // groups have been read, since it is the constructor argument.
                byte points = in.readByte();
                player.heroTypes = readStats();
                player.bonusTypes = readStats();
                BonusGroup[] groups = new BonusGroup[in.readByte()];
                for (int i = 0; i < groups.length; i++)
                {
                    // Each group is a list of short pairs, stored as [v][0] and [v][1] in read
                    // order.
                    int[][] values = new int[in.readByte()][2];
                    for (int v = 0; v < values.length; v++)
                    {
                        values[v][0] = in.readShort();
                        values[v][1] = in.readShort();
                    }
                    groups[i] = new BonusGroup(values);
                }
                HeroIncreaseScreen hero = new HeroIncreaseScreen(points);
                // The groups are attached before setScreen, so the new screen has them when it is
                // shown.
                hero.bonuses = groups;
                GameCanvas.canvas.setScreen(hero, true);
                break;
            case 30:
            {
                String caption = in.readUTF();
                String title = in.readUTF();
                String[] items = new String[in.readByte()];
                int[] values = new int[items.length];
                for (int i = 0; i < items.length; i++)
                {
                    items[i] = in.readUTF();
                    values[i] = in.readInt();
                }
                openOptions(new OptionScreen(caption, title, items, values));
                break;
            }
            case 31:
                // Arguments are read left to right, and openOptions then reads the commands that
                // follow the three strings.
                openOptions(new OptionScreen(in.readUTF(), in.readUTF(), in.readUTF()));
                break;
            case 32:
                ((OptionScreen) screen).setMessage(in.readUTF());
                screen.refreshMenu();
                break;
            case 33:
                String formTitle = in.readUTF();
                short formCode = in.readShort();
                short formArg = in.readShort();
                FormItem[] fields = new FormItem[in.readByte()];
                for (int i = 0; i < fields.length; i++)
                {
                    FormItem field = fields[i] = new FormItem();
                    field.type = in.readByte();
                    field.code = in.readShort();
                    field.title = in.readUTF();
                    // Type 1 carries a minimum and maximum, type 2 a list of choices each with its
                    // selected flag, and any other type a single text.
                    if (field.type == 1)
                    {
                        field.minValue = in.readInt();
                        field.maxValue = in.readInt();
                    }
                    else if (field.type == 2)
                    {
                        field.choices = new String[in.readByte()];
                        field.selected = new boolean[field.choices.length];
                        for (int c = 0; c < field.choices.length; c++)
                        {
                            field.choices[c] = in.readUTF();
                            field.selected[c] = in.readByte() != 0;
                        }
                    }
                    else
                    {
                        field.text = in.readUTF();
                    }
                }
                // The form is only constructed here; nothing in this method keeps a reference to
                // it.
                new ParamForm(fields, formTitle, formCode, formArg);
                break;
            case 40:
                GameCanvas.canvas.setScreen(new CountryPickerScreen(in.readUTF()), true);
                break;
            case 50:
                Icons[] units = new Icons[in.readByte()];
                for (int i = 0; i < units.length; i++)
                {
                    units[i] = new Icons(in.readUTF(), in.readShort());
                }
                GameCanvas.canvas.setScreen(new Battle(units), true);
                break;
            case 51:
                new UnitAttackEffect((Battle) screen, in.readByte(), in.readInt());
                break;
            case 52:
                // The image name is read and loaded before the three shorts, because arguments are
                // evaluated left to right.
                new StripAnimation((Battle) screen, TileMap.getImage(TileMap.loadImage(in.readUTF())), in.readShort(), in.readShort(), in.readShort());
                break;
            case 53:
                GameCanvas.canvas.goBack();
                break;
            default:
                // Unread payload bytes do no harm: the stream covers this packet only, and the
                // connection has already consumed them.
                Log.log("packet " + code + " unknown");
        }
    }

    /**
     * A count, then an id, a title and a text each; the ids are kept in pageIds.
     */
    private String[][] readPage() throws IOException
    {
        // Row 0 holds the titles and row 1 the texts, both of the length the count byte gives; a
        // count of 0 gives empty rows and an empty pageIds.
        String[][] page = new String[2][in.readByte()];
        // pageIds is replaced on every call, so it matches the page this call returns.
        pageIds = new int[page[0].length];
        for (int i = 0; i < pageIds.length; i++)
        {
            pageIds[i] = in.readInt();
            page[0][i] = in.readUTF();
            page[1][i] = in.readUTF();
        }
        return page;
    }

    private String[] readStrings() throws IOException
    {
        // Like the other list readers, a one-byte signed count precedes the items, so each list
        // holds at most 127.
        String[] strings = new String[in.readByte()];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    private GameState.Bonus[] readBonuses() throws IOException
    {
        GameState.Bonus[] bonuses = new GameState.Bonus[in.readByte()];
        for (int i = 0; i < bonuses.length; i++)
        {
            GameState.Bonus bonus = bonuses[i] = new GameState.Bonus();
            bonus.code = in.readShort();
            bonus.name = in.readUTF();
            bonus.value = in.readShort();
            bonus.percent = in.readShort();
        }
        return bonuses;
    }

    private GameState.Stat[] readStats() throws IOException
    {
        GameState.Stat[] stats = new GameState.Stat[in.readByte()];
        for (int i = 0; i < stats.length; i++)
        {
            GameState.Stat stat = stats[i] = new GameState.Stat();
            stat.id = in.readShort();
            stat.name = in.readUTF();
            stat.count = in.readShort();
        }
        return stats;
    }

    /**
     * Shows an option screen with the commands that follow it: a count, then per command its
     * packed id, its side (1 left), screen id, action, message ("" for none) and inputs (a count,
     * then label, width and mode each).
     */
    private void openOptions(OptionScreen options) throws IOException
    {
        // The count is read once, when the loop starts; each pass then reads one whole command.
        for (int n = in.readByte(); n > 0; n--)
        {
            Event command = new Event(in.readInt());
            boolean left = in.readByte() != 0;
            command.screenId = in.readShort();
            command.action = in.readShort();
            command.message = in.readUTF();
            // An empty message on the wire becomes null, so commands without a message can be told
            // apart by null.
            if (command.message.length() == 0)
            {
                command.message = null;
            }
            int inputs = in.readByte();
            // With no inputs the three input arrays are left as the Event constructor made them.
            if (inputs > 0)
            {
                command.inputLabels = new String[inputs];
                command.inputWidths = new short[inputs];
                command.inputModes = new int[inputs];
                for (int i = 0; i < inputs; i++)
                {
                    command.inputLabels[i] = in.readUTF();
                    command.inputWidths[i] = in.readShort();
                    command.inputModes[i] = in.readInt();
                }
            }
            options.menu.addItem(left, command);
        }
        // The screen is shown only after all commands are in its menu.
        GameCanvas.canvas.setScreen(options, true);
    }
}
