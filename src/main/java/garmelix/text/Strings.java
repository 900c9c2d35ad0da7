/*
 * Looks up display texts by integer id, loading the whole table on the first get and then filling
 * numbered placeholders. load reads the resource as UTF-8, splits it at newlines and keeps each
 * line with an '=' after at least one character. An exception stops the parse and is logged. The
 * lines read so far are still kept as the table, and any other id then shows as "#" and its
 * number.
 */
package garmelix.text;

import java.io.InputStream;
import java.util.Hashtable;

import garmelix.TileMap;
import garmelix.net.Log;

/**
 * The texts of the game by id, read once from the resource "strings": one "id=text" line each.
 * Placeholders {0}, {1}, ... are filled from the arguments.
 */
public final class Strings
{
    private static Hashtable texts;

    public static String get(int id)
    {
        return get(id, null);
    }

    public static String get(int id, String[] args)
    {
        if (texts == null)
        {
            load();
        }
        String text = (String) texts.get(Integer.valueOf(id));
        if (text == null)
        {
            // A missing id shows itself, so the gap can be found on screen.
            return "#" + id;
        }
        return formatText(text, args);
    }

    public static String formatText(String text, String[] args)
    {
        if (text == null || args == null)
        {
            return text;
        }
        for (int i = 0; i < args.length; i++)
        {
            String key = "{" + i + "}";
            int at;
            while ((at = text.indexOf(key)) >= 0)
            {
                // Every occurrence is replaced, so "{0} and {0}" with the single argument "A"
                // becomes "A and A"; keys past the last argument, such as {1} here, stay as
                // written.
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
            }
        }
        return text;
    }

    private static synchronized void load()
    {
        Hashtable table = new Hashtable();
        try
        {
            InputStream in = Strings.class.getResourceAsStream("/garmelix/res/strings");
            String all = new String(TileMap.readAll(in), "UTF-8");
            int start = 0;
            while (start < all.length())
            {
                int end = all.indexOf('\n', start);
                if (end < 0)
                {
                    end = all.length();
                }
                // trim drops a trailing \r from CRLF line ends as well as surrounding blanks.
                String line = all.substring(start, end).trim();
                int eq = line.indexOf('=');
                // eq > 0 skips lines without '=' and lines that start with it; an id that is not a
                // number throws and ends the whole parse.
                if (eq > 0)
                {
                    table.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1));
                }
                start = end + 1;
            }
        }
        catch (Exception e)
        {
            Log.log("strings: " + e);
        }
        // Assigned after a failure too, so load never runs a second time and a broken resource
        // leaves a partial or empty table.
        texts = table;
    }
}
