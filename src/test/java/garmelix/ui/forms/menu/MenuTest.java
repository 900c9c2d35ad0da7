/*
 * Exercises the popup menu in two ways: end to end through Phone, which presses soft keys on the
 * home screen and waits for the screen a choice opens, and directly on Menu objects built from
 * lists of byte codes. choose opens one list with a soft key and moves with handleKey. It then
 * fires through the third soft-key flag and returns the chosen event's code. Each test starts from
 * the home screen.
 */
package garmelix.ui.forms.menu;

import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import garmelix.Phone;
import garmelix.TileMap;
import garmelix.chat.CountryPickerScreen;
import garmelix.chat.HelpScreen;
import garmelix.forms.GameCanvas;
import garmelix.forms.Keys;

/**
 * The popup menu, on the root screen through the canvas, and the rules of Menu: lists,
 * the single-entry shortcut, skipping entries that can't be chosen, and taps.
 */
public class MenuTest
{
    @Before
    public void start() throws Exception
    {
        Phone.start();
        Phone.home();
    }

    /** Opens a list with its soft key, presses the keys, fires and gives the code chosen. */
    private static int choose(Menu menu, boolean rightList, int... keys)
    {
        // Exactly one of the first two flags is set, which opens the left or the right list.
        menu.handleSoftKeys(!rightList, rightList, false);
        for (int key : keys)
        {
            menu.handleKey(key);
        }
        return menu.handleSoftKeys(false, false, true).getCode();
    }

    @Test
    public void softKeyOpensTheRootMenuAndMoveAndFireReachTheScreen() throws Exception
    {
        Phone.softLeft();
        assertTrue(Phone.screen().menu.hasSelection());
        // One UP from where the list opened by softLeft starts reaches the entry that opens
        // HelpScreen with type -5.
        Phone.press(UP);
        Phone.fire();
        assertEquals(-5, Phone.waitForScreen(HelpScreen.class).screenType);
        Phone.home();
        // the right list holds help alone: the right soft key runs it at once
        Phone.softRight();
        assertEquals(-11, Phone.waitForScreen(HelpScreen.class).screenType);
    }

    @Test
    public void tapOnADrawnRowChoosesItAndATapAboveTheRowsCloses() throws Exception
    {
        // rows are drawn upwards from the top of the bar, one item high each, left of the centre
        Image item = TileMap.getImage(TileMap.loadImage("popupMenuItem.png"));
        int h = item.getHeight();
        // top is the y of the bar's upper edge: canvas height less the height of menu.png.
        int top = GameCanvas.canvas.getHeight() - TileMap.getImage(TileMap.loadImage("menu.png")).getHeight();
        int x = GameCanvas.canvas.getWidth() / 2 - item.getWidth() / 2;
        Phone.softLeft();
        // Row k spans top - k*h to top - (k-1)*h; with h = 20 and top = 300 this taps y = 250, the
        // middle of the third row.
        Keys.tap(x, top - 3 * h + h / 2);
        Phone.waitForScreen(CountryPickerScreen.class);
        Phone.home();
        Phone.softLeft();
        // This tap falls above the rows the list draws and closes the menu with nothing chosen.
        Keys.tap(x, top - 5 * h);
        assertFalse(Phone.screen().menu.hasSelection());
    }

    @Test
    public void listsAndTheSingleEntryShortcut()
    {
        Menu menu = new Menu(new byte[] { 97, 51, 85 }, new byte[] { 95, 55 }, null);
        // the right soft key opens the right list on its first entry, and closes it again
        assertNull(menu.handleSoftKeys(false, true, false));
        assertTrue(menu.hasSelection());
        menu.handleSoftKeys(false, true, false);
        assertFalse(menu.hasSelection());
        // 51 is never stored
        assertEquals(85, choose(menu, false, UP));
        assertFalse(menu.hasSelection());
        // With 85 hidden, 97 is the left list's only entry, so its soft key returns it at once
        // without opening the list.
        menu.setToggle((byte) 85, true);
        assertEquals(97, menu.handleSoftKeys(true, false, false).getCode());
        assertFalse(menu.hasSelection());
        menu.setToggle((byte) 55, true);
        assertEquals(95, menu.handleSoftKeys(false, true, false).getCode());
        menu.setToggle((byte) 85, false);
        assertEquals(85, choose(menu, false, UP));
    }

    @Test
    public void upAndDownSkipDisabledAndHiddenEntries()
    {
        Menu menu = new Menu(new byte[] { 97, 85, 102, 98 }, null, null);
        Event off = new Event((byte) 96, Menu.mapCodeToIcon((byte) 96));
        off.setEnabled(false);
        menu.addItem(true, off);
        menu.addEntry(true, (byte) 58, Menu.mapCodeToIcon((byte) 58));
        menu.disableCode((byte) 85);
        menu.setToggle((byte) 102, true);
        // Together the next three results mean the list opens on 97, UP walks 97, 98, 58 and stays
        // on 58, and DOWN walks back.
        assertEquals(98, choose(menu, false, UP));
        assertEquals(58, choose(menu, false, UP, UP, UP));
        assertEquals(97, choose(menu, false, UP, UP, DOWN, DOWN));
        menu.enableCode((byte) 85);
        assertEquals(85, choose(menu, false, UP));
    }

    @Test
    public void theKeyTowardsTheCentreOpensOnlyTheSubmenuOfTheSelectedEntry()
    {
        // Code 49 is in both lists, and the one submenu holds 97 and 85.
        Menu menu = new Menu(new byte[] { 49, 98 }, new byte[] { 55, 49, 95 }, new byte[][] { { 97, 85 } });
        // entries ahead of and after the right list's submenu entry keep the focus on the list
        assertEquals(55, choose(menu, true, LEFT));
        assertEquals(95, choose(menu, true, UP, UP, LEFT));
        // the left list's submenu entry opens its own submenu towards the right
        assertEquals(85, choose(menu, false, RIGHT, UP));
    }
}
