/*
 * Keeps a menu entry's flags, label id and code in one int. Accessors unpack and repack the
 * fields, and the label text comes from Strings through the icon field. Both constructors set the
 * selectable flag; setEnabled clears or restores it. The command fields are plain public data used
 * by hasInputs and isDirect.
 */
package garmelix.ui.forms.menu;

import garmelix.text.Strings;

/**
 * One menu entry, packed in one int: the top byte holds flags, the next two bytes the icon (the
 * string id of the label) and the low byte the code. Flag 0x40 marks an entry that can be chosen.
 * Entries sent by the server also carry the command they run.
 */
public final class Event
{
    private static final int SELECTABLE = 0x40000000;

    public int packedId;
    private boolean checked = true;

    public short screenId;
    public short action;
    public String message;
    public String[] inputLabels;
    public short[] inputWidths;
    public int[] inputModes;

    public Event(int packedId)
    {
        this.packedId = packedId | SELECTABLE;
    }

    public Event(byte code, short icon)
    {
        this(pack(icon, code));
    }

    public static int pack(short icon, byte code)
    {
        // The icon is masked to 16 bits before the shift, so icon 300 and code 5 pack to 0x012C05.
        return ((icon & 0xFFFF) << 8) | (code & 0xFF);
    }

    public static short iconOf(int packedId)
    {
        // The shift and cast keep bits 8 to 23 and drop the flag byte, so 0x40012C05 gives 300.
        return (short) (packedId >> 8);
    }

    public final byte getCode()
    {
        return (byte) packedId;
    }

    public final void setIcon(short icon)
    {
        // The mask keeps the flag byte and the code and clears the middle sixteen bits for the new
        // icon.
        packedId = (packedId & 0xFF0000FF) | ((icon & 0xFFFF) << 8);
    }

    public final String getLabel()
    {
        return Strings.get(iconOf(packedId));
    }

    public final boolean isChecked()
    {
        return checked;
    }

    public final void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public final void setEnabled(boolean enabled)
    {
        if (enabled)
        {
            packedId |= SELECTABLE;
        }
        else
        {
            packedId &= ~SELECTABLE;
        }
    }

    public final boolean hasInputs()
    {
        return inputLabels != null && inputLabels.length > 0;
    }

    /**
     * A command with a message is sent from its dialog, not from its input form.
     */
    public final boolean isDirect()
    {
        return message != null;
    }

    /**
     * Two entries with the same code and icon are the same entry, whatever their flags.
     */
    public boolean equals(Object other)
    {
        return other instanceof Event && ((((Event) other).packedId ^ packedId) & 0xFFFFFF) == 0;
    }
}
