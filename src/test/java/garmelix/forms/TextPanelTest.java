/*
 * Checks TextPanel's layout through the TextLine elements it builds. text reads elements by index
 * until getElement gives null and puts a bar after each line's text so the breaks show. It also
 * asserts that every line is narrower than the panel, so each call checks the wrap as well. The
 * tests compare text, positions and fonts, then check which tagged line scrolling selects on
 * panels made with selection on.
 */
package garmelix.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import garmelix.Phone;
import garmelix.chat.TextLine;

/**
 * Help text: the rules of TextPanel (wrapping, font switches, \id tags, scrolling and selection).
 */
public class TextPanelTest
{
    @Before
    public void start() throws Exception
    {
        Phone.start();
    }

    private static TextLine line(TextPanel panel, int index)
    {
        return (TextLine) panel.getElement(index);
    }

    /** The lines of the panel, one after the other. */
    private static String text(TextPanel panel)
    {
        StringBuffer all = new StringBuffer();
        for (int i = 0; panel.getElement(i) != null; i++)
        {
            assertTrue(line(panel, i).getWidth() < panel.getWidth());
            all.append(line(panel, i).getText()).append('|');
        }
        return all.toString();
    }

    @Test(timeout = 5000)
    public void wrapsWordsAndCutsAWordLongerThanTheWidth()
    {
        TextPanel panel = new TextPanel((short) 0, (short) 0, (short) 60, (short) 100, false, false);
        panel.addText("aa bb cc dd ee ff gg hh", Renderers.FONT_1, false, 0);
        // Dropping the bars ignores where the breaks fell, yet a space lost or doubled at a break
        // would still fail the match.
        assertEquals("aa bb cc dd ee ff gg hh", text(panel).replace("|", ""));
        assertTrue(line(panel, 1).y > line(panel, 0).y);
        panel.clear();
        // A 62-character word with no blank must be cut over several lines of the 60-wide panel,
        // losing no character.
        panel.addText("abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz", Renderers.FONT_1, false, 0);
        assertEquals("abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz", text(panel).replace("|", ""));
    }

    @Test
    public void fontSwitchGoesOnTheSameLineAndNewLineGoesBelow()
    {
        TextPanel panel = new TextPanel((short) 0, (short) 0, (short) 200, (short) 100, false, false);
        // \f2 switches to FONT_2 on the same row, while \n starts a new row that keeps FONT_2.
        panel.addText("ab\f2cd\nef", Renderers.FONT_1, false, 0);
        assertEquals("ab|cd|ef|", text(panel));
        assertTrue(line(panel, 0).matchesFont(Renderers.FONT_1));
        assertTrue(line(panel, 1).matchesFont(Renderers.FONT_2));
        assertEquals(line(panel, 0).y, line(panel, 1).y);
        assertEquals(line(panel, 0).x + line(panel, 0).getWidth(), line(panel, 1).x);
        assertTrue(line(panel, 2).matchesFont(Renderers.FONT_2));
        assertTrue(line(panel, 2).y > line(panel, 1).y);
        panel.addText("\n", Renderers.FONT_1, false, 0);
        assertEquals("ab|cd|ef|", text(panel));
    }

    @Test
    public void tagsSelectAndScrollingMovesOnlyToAFullyVisibleTaggedLine()
    {
        TextPanel plain = new TextPanel((short) 0, (short) 0, (short) 200, (short) 100, false, false);
        plain.addText("\\id7 seven\nnext", Renderers.FONT_1, false, 0);
        assertEquals("seven|next|", text(plain));
        assertEquals(7, line(plain, 1).getPriority());
        // Built with six arguments, the panel selects nothing although it holds a tag.
        assertEquals(-1, plain.getSelectedId());
        int height = Renderers.FONT_1.lineHeight;
        // The seventh argument turns selection on, and the height fits exactly three FONT_1 lines,
        // fewer than the six added.
        TextPanel panel = new TextPanel((short) 0, (short) 0, (short) 200, (short) (3 * height), false, false, true);
        panel.addText("top\n\\id7 a\n\\id0 b\nc\nd\n\\id9 e", Renderers.FONT_1, false, 0);
        assertEquals(7, panel.getSelectedId());
        panel.scrollDown();
        assertEquals(7, panel.getSelectedId());
        for (int i = 0; i < 30; i++)
        {
            panel.scrollDown();
        }
        assertEquals(9, panel.getSelectedId());
        assertTrue(panel.isVisible(5));
        assertFalse(panel.isVisible(0));
        for (int i = 0; i < 30; i++)
        {
            panel.scrollUp();
        }
        assertEquals(7, panel.getSelectedId());
        assertTrue(panel.isVisible(0));
        TextPanel untagged = new TextPanel((short) 10, (short) 0, (short) 200, (short) (3 * height), false, false, true);
        untagged.addText("a\nb\nc\nd", Renderers.FONT_1, false, 0);
        assertEquals(10, line(untagged, 0).x);
        untagged.scrollDown();
        assertEquals(-1, untagged.getSelectedId());
        assertFalse(untagged.isVisible(0));
    }
}
