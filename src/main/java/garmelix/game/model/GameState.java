/*
 * Keeps the player's data in one shared instance, data, whose fields the network code overwrites
 * as packets arrive and the screens read back. The equipment methods work only through each
 * entry's slot: fillEntries lays worn entries into a slot array, freeSlot uses that to find an
 * empty slot of a category, and the two equip methods change slot values directly.
 */
package garmelix.game.model;

import garmelix.chat.HelpScreen;
import garmelix.menu.MenuItem;

/**
 * The player, as the server sends it: who and where the player is, the stats, the bonuses and
 * penalties, the hero points' types and the equipment entries with the slots they are worn in.
 */
public final class GameState
{
    /** A stat the hero points raise, or a bonus type they add to. */
    public static final class Stat
    {
        public short id;
        public String name;
        public short count;
    }

    /** A bonus or a penalty of the player, with the percentage it changes its stat by. */
    public static final class Bonus
    {
        public short code;
        public String name;
        public short value;
        public short percent;
    }

    public static GameState data = new GameState();

    public String name = "";
    public int classNameId;
    public String className = "";
    public short level;
    public short maxLevel;
    public int balance;
    public String smsSuffix = "";
    public byte x;
    public byte y;
    public String[] statLines = new String[0];
    /**
     * Unlike the other arrays, bonuses and penalties start null and stay so until the player's
     * data has been read, which is why getBonus checks each list for null.
     */
    public Bonus[] bonuses;
    public Bonus[] penalties;
    public Stat[] heroTypes = new Stat[0];
    public Stat[] bonusTypes = new Stat[0];
    public HelpEntry[] entries = new HelpEntry[0];
    public boolean chatOpen;

    public final String getName()
    {
        return name;
    }

    public final String getClassName()
    {
        return className;
    }

    public final short getCurrent()
    {
        return level;
    }

    public final short getMax()
    {
        return maxLevel;
    }

    public final int getBalance()
    {
        return balance;
    }

    public final byte getX()
    {
        return x;
    }

    public final byte getY()
    {
        return y;
    }

    public final String[] getStatLines()
    {
        return statLines;
    }

    /**
     * The percentage of the player's bonus or penalty with this code, 0 when it has none.
     */
    public static int getBonus(short code)
    {
        // Bonuses are searched before penalties, and each list from its start, so the first match
        // wins: with bonus code 7 at 10 percent and penalty code 7 at -5, the result is 10.
        Bonus[][] lists = { data.bonuses, data.penalties };
        for (int l = 0; l < lists.length; l++)
        {
            for (int i = 0; lists[l] != null && i < lists[l].length; i++)
            {
                if (lists[l][i].code == code)
                {
                    return lists[l][i].percent;
                }
            }
        }
        return 0;
    }

    public final MenuItem[] getAllItems()
    {
        return entries;
    }

    public final HelpEntry[] getEntries(byte type)
    {
        // Two passes, one to count and one to copy, give an array of exactly the matching length
        // in the entries' own order; no match gives an empty array.
        int count = 0;
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].type == type)
            {
                count++;
            }
        }
        HelpEntry[] result = new HelpEntry[count];
        count = 0;
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].type == type)
            {
                result[count++] = entries[i];
            }
        }
        return result;
    }

    /**
     * Puts each worn entry into its slot of the ten.
     */
    public final void fillEntries(HelpEntry[] slots)
    {
        // slots must be long enough for every worn slot number, or the store throws; two entries
        // with the same slot leave the later one in place.
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].slot >= 0)
            {
                slots[entries[i].slot] = entries[i];
            }
        }
    }

    /**
     * Wears the entry in the first free slot of its category; false when it is worn already or no
     * such slot is free.
     */
    public final boolean equip(HelpEntry entry)
    {
        if (entry == null || entry.slot >= 0)
        {
            return false;
        }
        byte slot = freeSlot(entry.type);
        if (slot < 0)
        {
            return false;
        }
        entry.slot = slot;
        return true;
    }

    /**
     * The first empty slot of the category, -1 when all its slots are worn.
     */
    public final byte freeSlot(byte type)
    {
        // A fresh array is filled on every call, so the answer reflects the entries' current
        // slots.
        HelpEntry[] slots = new HelpEntry[10];
        fillEntries(slots);
        // Slots are tried from 0 upward; HelpScreen.categoryForSlot decides which category each
        // slot belongs to, so a type with no slot among the ten always gives -1.
        for (byte s = 0; s < slots.length; s++)
        {
            if (slots[s] == null && HelpScreen.categoryForSlot(s) == type)
            {
                return s;
            }
        }
        return -1;
    }

    /**
     * Takes off the worn entry and wears the other one, if any, in its slot.
     */
    public final boolean equip(HelpEntry worn, HelpEntry other)
    {
        if (worn == null || worn.slot < 0)
        {
            return false;
        }
        if (other != null)
        {
            // The other entry takes over the slot number before the worn one is cleared: worn in
            // slot 3 and other free gives other slot 3 and worn -1.
            other.slot = worn.slot;
        }
        worn.slot = -1;
        return true;
    }
}
