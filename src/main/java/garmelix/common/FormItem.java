package garmelix.common;

/**
 * A field of a server-defined form: 1 a range (minValue, maxValue), 2 a multiple choice (choices,
 * selected), 3 free text (text). The code goes with its value to the server.
 */
public final class FormItem
{
    public byte type;
    public short code;
    public String title;
    public int minValue;
    public int maxValue;
    public String[] choices;
    public boolean[] selected;
    public String text;
}
