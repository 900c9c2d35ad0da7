/*
 * Drives the hero points screen through the Phone harness: open sends packet 20 and waits for the
 * screen, key presses edit it, painted captures the texts it draws, and assertSent reads the
 * packet 53 that Back produces. Every test begins with Phone.start and Phone.home, so each one
 * opens the screen over the map afresh. Texts are compared as whole painted lines, which keeps
 * "+5" from matching inside "+50".
 */
package garmelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import garmelix.Phone;
import garmelix.text.Strings;

/**
 * The server's packet 20 opens the hero points screen over the map; fire toggles editing,
 * up spends a point on the row's stat and adds its bonuses, down takes it back, and Back sends the
 * selection and returns.
 */
public class HeroTest
{
    @Before
    public void start() throws Exception
    {
        Phone.start();
        Phone.home();
    }

    /**
     * Opens the screen with the points. Row 0 is hero type 11, a point of which adds 5 to bonus
     * type 21 and 7 to 22; row 1 is type 12, a point of which adds 100 to 22.
     */
    private static void open(int points) throws Exception
    {
        // After the points and the row count come each row's type, name and a short, then the
        // bonus types, each with its name and a short. Last, for each row, come its bonus count
        // and its (type, amount) pairs: row 0 has two pairs and row 1 has one.
        Phone.send(20, Phone.bytes().b(points).b(2).s(11).u("Str").s(5).s(12).u("Dex").s(4)
                .b(2).s(21).u("Atk").s(1).s(22).u("Def").s(2)
                .b(2).b(2).s(21).s(5).s(22).s(7).b(1).s(22).s(100).get());
        // Packets are handled asynchronously, so keys pressed before the screen is current would
        // reach the map.
        Phone.waitForScreen(HeroIncreaseScreen.class);
    }

    /**
     * The texts painted, each between line breaks: the screen's, or the whole canvas's with its
     * dialog.
     */
    static String painted(boolean canvas)
    {
        // Starting with a line break brackets even the first string, so every text sits between
        // two breaks.
        final StringBuffer text = new StringBuffer("\n");
        Graphics2D awt = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
        awt.setClip(0, 0, 240, 320);
        // Only drawString is overridden: it records the string instead of drawing it, so shapes
        // and images still go to the 240x320 image.
        Graphics g = new J2SEDisplayGraphics(awt, null)
        {
            public void drawString(String s, int x, int y, int anchor)
            {
                text.append(s).append('\n');
            }
        };
        if (canvas)
        {
            // Painting through the display access includes the dialog the canvas draws over the
            // screen, which Phone.screen().paint leaves out.
            MIDletBridge.getMIDletAccess().getDisplayAccess().paint(g);
        }
        else
        {
            Phone.screen().paint(g);
        }
        return text.toString();
    }

    private static boolean shows(String text)
    {
        return painted(false).contains("\n" + text + "\n");
    }

    /** Reads the selection: each hero type with the points added to it; the map is back. */
    private static void assertSent(int addedTo11, int addedTo12) throws Exception
    {
        // The body is the row count, then for each row the hero type and the points added to it,
        // in row order.
        DataInputStream in = Phone.receive(53).data;
        assertEquals(2, in.readByte());
        assertEquals(11, in.readShort());
        assertEquals(addedTo11, in.readShort());
        assertEquals(12, in.readShort());
        assertEquals(addedTo12, in.readShort());
        assertTrue(Phone.screen() instanceof MapScreen);
    }

    @Test
    public void pointsSpentOnTwoRowsAreSentWhenBackIsConfirmed() throws Exception
    {
        open(4);
        Phone.fire();
        // Fire starts editing row 0, and the two UPs spend two of the four points on it.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.fire();
        // Fire ended editing, so DOWN moves to row 1, where the next UP spends a third point and
        // leaves one unspent.
        Phone.press(Canvas.DOWN);
        Phone.fire();
        Phone.press(Canvas.UP);
        // a point is left: Back asks first
        Phone.softRight();
        assertTrue(Phone.dialogShown());
        assertTrue(Phone.screen() instanceof HeroIncreaseScreen);
        Phone.softLeft();
        assertSent(2, 1);
    }

    @Test
    public void upWithNoPointsLeftOnlyShowsTheMessageAndBackThenSendsAtOnce() throws Exception
    {
        open(1);
        Phone.fire();
        Phone.press(Canvas.UP);
        // With the only point spent, the second UP must leave the screen unchanged and put string
        // 136 in a dialog over it; fire then closes the dialog without toggling editing.
        String before = painted(false);
        Phone.press(Canvas.UP);
        assertTrue(painted(true).contains("\n" + Strings.get(136) + "\n"));
        Phone.fire();
        assertEquals(before, painted(false));
        Phone.softRight();
        // No point is left, so Back sends without asking.
        assertFalse(Phone.dialogShown());
        assertSent(1, 0);
    }

    @Test
    public void downReturnsThePointWithItsBonusesButNoRowGoesBelowWhatWasGiven() throws Exception
    {
        open(2);
        Phone.fire();
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        // Two points on row 0 show its bonuses doubled: 2 × 5 = 10 and 2 × 7 = 14.
        assertTrue(shows("+10") && shows("+14"));
        Phone.press(Canvas.DOWN);
        assertTrue(shows("+5") && shows("+7") && !shows("+10") && !shows("+14"));
        Phone.press(Canvas.DOWN);
        assertFalse(shows("+5") || shows("+7"));
        // every point is back: down only tells so
        Phone.press(Canvas.DOWN);
        assertTrue(painted(true).contains("\n" + Strings.get(137) + "\n"));
        Phone.fire();
        // a point on row 1, then down on row 0, which was given none
        Phone.fire();
        Phone.press(Canvas.DOWN);
        Phone.fire();
        Phone.press(Canvas.UP);
        Phone.fire();
        Phone.press(Canvas.UP);
        Phone.fire();
        // Row 0 holds none of its own points, so DOWN leaves it at zero, and because row 1 still
        // holds a point no message appears.
        Phone.press(Canvas.DOWN);
        assertFalse(Phone.dialogShown());
        Phone.softRight();
        Phone.softLeft();
        assertSent(0, 1);
    }
}
