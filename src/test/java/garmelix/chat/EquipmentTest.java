/*
 * Drives the equipment slots, the chooser and the help pages through key presses, taps and direct
 * handleCommand calls. At the start of a case, server packet 6 replaces the player's entries.
 * entries waits until GameState holds a new array, so the client has parsed them before a screen
 * opens. Slots open with command 85 and fill from the right list's third entry. The chooser lists,
 * edits and saves counts, and help -11 places badges beside its text lines. Each test starts from
 * the map through home.
 */
package garmelix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import garmelix.Phone;
import garmelix.forms.Keys;
import garmelix.forms.Sprite;
import garmelix.game.model.GameState;
import garmelix.game.model.HelpEntry;
import garmelix.menu.MenuItem;
import garmelix.ui.forms.menu.Event;

/**
 * The equipment slots (HelpScreen -5), the chooser that fills them
 * (ListController, ItemAddTask, ItemRefreshTask, the lists of ItemListScreen) and the help texts
 * with their badge previews (loadHelp, CountBadge).
 */
public class EquipmentTest
{
    @Before
    public void start() throws Exception
    {
        Phone.start();
        Phone.home();
    }

    /**
     * Sends packet 6: six numbers an entry (id, category, unlocked 0/1, rank 1, count, slot).
     */
    private static void entries(int... f) throws Exception
    {
        // The entry count goes first, as a short.
        Phone.Bytes bytes = Phone.bytes().s(f.length / 6);
        for (int i = 0; i < f.length; i += 6)
        {
            // Per entry: id, name e<id>, category, unlocked, a fixed byte 2, short 0, rank, count
            // and slot; slot -1 is not worn.
            bytes.i(f[i]).u("e" + f[i]).b(f[i + 1]).b(f[i + 2]).b(2).s(0).s(f[i + 3]).s(f[i + 4]).b(f[i + 5]);
        }
        // Comparing the array reference detects the packet's arrival even when its entries equal
        // the old ones.
        final HelpEntry[] old = GameState.data.entries;
        Phone.send(6, bytes.get());
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return GameState.data.entries != old; } });
    }

    private static HelpScreen openSlots()
    {
        // Command 85 with icon 0 opens the slot screen directly, and it is on top when
        // handleCommand returns.
        Phone.screen().handleCommand(new Event((byte) 85, (short) 0));
        return (HelpScreen) Phone.screen();
    }

    /** Waits for the first paint, which selects the first row. */
    private static void painted(final ItemListScreen list) throws InterruptedException
    {
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return list.getSelectedItem() != null; } });
    }

    @Test
    public void chooserFillsTheSlotAndTakeOffEmptiesIt() throws Exception
    {
        entries(11, 3, 1, 1, 0, -1, 12, 3, 1, 1, 0, -1);
        Phone.softLeft();
        Phone.press(Canvas.UP);
        Phone.fire();
        HelpScreen slots = Phone.waitForScreen(HelpScreen.class);
        // -5 is the type of the slot screen.
        assertEquals(-5, slots.screenType);
        Phone.softLeft();
        ListController chooser = Phone.waitForScreen(ListController.class);
        // the server sends one more entry; 98 and its dialog list it
        entries(11, 3, 1, 1, 0, -1, 12, 3, 1, 1, 0, -1, 13, 3, 1, 1, 0, -1);
        Phone.softRight();
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.fire();
        assertTrue(Phone.dialogShown());
        Phone.fire();
        painted(chooser);
        // The third entry is listed once the dialog is confirmed.
        assertEquals(3, chooser.getItems((byte) 0).length);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        // Two DOWNs select entry 13; the left soft key and fire pick it, and its dialog is
        // confirmed.
        Phone.softLeft();
        Phone.fire();
        assertTrue(Phone.dialogShown());
        Phone.fire();
        assertSame(slots, Phone.screen());
        HelpEntry worn = (HelpEntry) slots.getSelectedItem();
        assertEquals(13, worn.getId());
        // Worn in slot 0, the first slot.
        assertEquals(0, worn.slot);
        Phone.softLeft();
        // The left soft key on a worn slot takes it off at once: slot returns to -1 and the row is
        // empty.
        assertEquals(-1, worn.slot);
        assertNull(slots.getSelectedItem());
    }

    /**
     * 48: per category only unlocked free entries, round robin, then a higher rank 1 replaces the
     * lowest one; worn entries stay.
     */
    @Test
    public void fillPicksTheTopFreeEntriesOfEachCategory() throws Exception
    {
        // 32 is locked and 51 is worn in slot 5, so 32 is never picked and 51 stays at index 5;
        // 31, 34, 53 and 62 are left out and the last three of ten slots stay empty.
        entries(31, 3, 1, 2, 0, -1, 32, 3, 0, 9, 0, -1, 33, 3, 1, 5, 0, -1, 34, 3, 1, 4, 0, -1,
                51, 1, 1, 9, 0, 5, 52, 1, 1, 1, 0, -1, 53, 1, 1, 2, 0, -1,
                61, 6, 1, 2, 0, -1, 62, 6, 1, 1, 0, -1, 63, 6, 1, 1, 0, -1, 64, 6, 1, 1, 0, -1, 65, 6, 1, 3, 0, -1);
        HelpScreen slots = openSlots();
        // the right list: Back, help, then fill
        Phone.softRight();
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.fire();
        MenuItem[] items = slots.getItems((byte) 0);
        int[] ids = new int[items.length];
        for (int i = 0; i < items.length; i++)
        {
            // Empty slots are null and recorded as id 0.
            ids[i] = items[i] == null ? 0 : items[i].getId();
        }
        assertArrayEquals(new int[] { 33, 61, 65, 63, 64, 51, 52, 0, 0, 0 }, ids);
    }

    @Test
    public void keysAndTapsMoveTheSlotInItsWindowAndAnEmptyCategoryShowsTheMessage() throws Exception
    {
        entries(61, 6, 1, 1, 0, 1);
        HelpScreen slots = openSlots();
        int top = 0;
        // DOWN stops at slot 9, and the top follows only when the selection passes the window's
        // last row; with 6 visible rows, selection 7 would give top 2.
        for (int i = 1; i <= 12; i++)
        {
            Phone.press(Canvas.DOWN);
            int selected = Math.min(i, 9);
            top = Math.max(top, selected - slots.visibleRows + 1);
            assertEquals(selected, slots.selectedIndex);
            assertEquals(top, slots.topIndexes[0]);
        }
        // UP from 8 down to -2 stops at 0, and the top drops only when the selection goes above
        // it.
        for (int i = 8; i >= -2; i--)
        {
            Phone.press(Canvas.UP);
            int selected = Math.max(i, 0);
            top = Math.min(top, selected);
            assertEquals(selected, slots.selectedIndex);
            assertEquals(top, slots.topIndexes[0]);
        }
        for (int i = 0; i < 9; i++)
        {
            Phone.press(Canvas.DOWN);
        }
        // rows are 36 px from 10 px below the 30 px header, in the 40 px column at the right
        Keys.tap(200, 40 + 36 + 10);
        // Rows start at y 40, so y 86 is 10 px into the second visible row, index top+1.
        assertEquals(slots.topIndexes[0] + 1, slots.selectedIndex);
        byte selected = slots.selectedIndex;
        // x 100 is left of the column, y 20 is in the header and 41 + 36 × visibleRows is one
        // pixel below the last row, so none of these taps changes the selection.
        Keys.tap(100, 86);
        Keys.tap(200, 20);
        Keys.tap(200, 41 + 36 * slots.visibleRows);
        assertEquals(selected, slots.selectedIndex);
        // slot 2 takes category 6, whose only entry is worn in slot 1
        while (slots.selectedIndex > 2)
        {
            Phone.press(Canvas.UP);
        }
        // A dialog appears over the same screen instead of the chooser; fire closes it so it does
        // not outlast the test.
        Phone.softLeft();
        assertTrue(Phone.dialogShown());
        assertSame(slots, Phone.screen());
        Phone.fire();
    }

    @Test
    public void chooserEditsCountsSavesAndRestores() throws Exception
    {
        int[] f = new int[42];
        for (int i = 0; i < 7; i++)
        {
            // Seven category-3 entries, unlocked, rank 0, count 20, none worn.
            System.arraycopy(new int[] { 71 + i, 3, 1, 0, 20, -1 }, 0, f, i * 6, 6);
        }
        entries(f);
        HelpScreen slots = openSlots();
        // Command 74 opens the chooser from the slot screen directly.
        slots.handleCommand(new Event((byte) 74, (short) 0));
        ListController chooser = (ListController) Phone.screen();
        painted(chooser);
        MenuItem[] items = chooser.getItems((byte) 0);
        for (int i = 0; i < 7; i++)
        {
            Phone.press(Canvas.DOWN);
        }
        // Seven DOWNs from 0 stop at 6, the last row, with the window at the bottom: top is 7 -
        // visibleRows.
        assertEquals(6, chooser.selectedIndex);
        assertEquals(7 - chooser.visibleRows, chooser.topIndexes[0]);
        for (int i = 0; i < 4; i++)
        {
            Phone.press(Canvas.UP);
        }
        // Four UPs reach 2 with the top unchanged, which holds only if at least five rows are
        // visible.
        assertEquals(2, chooser.selectedIndex);
        assertEquals(7 - chooser.visibleRows, chooser.topIndexes[0]);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        // Two more UPs reach 0, and the top follows to 0.
        assertEquals(0, chooser.topIndexes[0]);
        // no change yet, so 84 is hidden and the second right entry is 78: the saved counts
        Phone.softRight();
        Phone.press(Canvas.UP);
        Phone.fire();
        // Before any change, item 6 still shows its saved 20.
        assertEquals(20, items[6].getOrderCount());
        Phone.softLeft();
        Phone.press(Canvas.UP);
        Phone.fire();
        assertTrue(chooser.editing);
        int[] keys = { Canvas.RIGHT, Canvas.LEFT, Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.RIGHT };
        // Traced from 20: RIGHT stays at 20, LEFT takes 10 off to 10, DOWN takes 1 to 9, LEFT
        // stops at 0, UP adds 1 and RIGHT adds 10 to reach 11; row 0 stays selected throughout.
        int[] counts = { 20, 10, 9, 0, 1, 11 };
        for (int i = 0; i < keys.length; i++)
        {
            Phone.press(keys[i]);
            assertEquals(counts[i], items[0].getOrderCount());
            assertEquals(0, chooser.selectedIndex);
        }
        // after the change 84 follows Back: saving clears the counts and leaves
        Phone.softRight();
        Phone.press(Canvas.UP);
        Phone.fire();
        // Saving sets every order count back to 0 and ends editing.
        assertEquals(0, items[0].getOrderCount());
        assertEquals(0, items[6].getOrderCount());
        assertFalse(chooser.editing);
        assertSame(slots, Phone.screen());
    }

    @Test
    public void helpOfTheSlotsShowsBadgesAndScrolls() throws Exception
    {
        HelpScreen slots = openSlots();
        Phone.softRight();
        Phone.press(Canvas.UP);
        Phone.fire();
        HelpScreen help = (HelpScreen) Phone.screen();
        // -11 is the help page reached from the slots.
        assertEquals(-11, help.screenType);
        int badges = 0;
        for (int i = 0; help.textPanel.getElement(i) != null; i++)
        {
            // Counts the CountBadge elements among the help lines.
            badges += help.textPanel.getElement(i) instanceof CountBadge ? 1 : 0;
        }
        assertTrue(badges > 0);
        assertTrue(help.textPanel.isVisible(0));
        Phone.press(Canvas.DOWN);
        // One DOWN scrolls the first line out of view, and UP brings it back.
        assertFalse(help.textPanel.isVisible(0));
        Phone.press(Canvas.UP);
        assertTrue(help.textPanel.isVisible(0));
        Phone.softRight();
        // The right soft key returns to the same slot screen object.
        assertSame(slots, Phone.screen());
    }

    /** The test's own resource -99: two comment lines and an empty one, then "0 Top", "3 Stars", "0 After". */
    @Test
    public void loadHelpSkipsCommentsAndEmptyLinesAndReservesTheBadgesHeight() throws Exception
    {
        // loadHelp returns null for -98.
        assertNull(HelpScreen.loadHelp((short) -98));
        HelpScreen help = HelpScreen.loadHelp((short) -99);
        Sprite top = help.textPanel.getElement(0);
        Sprite stars = help.textPanel.getElement(1);
        Sprite badge = help.textPanel.getElement(2);
        Sprite after = help.textPanel.getElement(3);
        assertNull(help.textPanel.getElement(4));
        // The leading number is dropped and the space after it kept; a 3 adds a badge at its
        // line's y, and a 0 adds none.
        assertEquals(" Top", ((TextLine) top).text);
        assertEquals(" Stars", ((TextLine) stars).text);
        assertTrue(badge instanceof CountBadge);
        assertEquals(stars.y, badge.y);
        assertEquals(" After", ((TextLine) after).text);
        // The next line starts below the badge, so the badge's height is reserved.
        assertTrue(after.y >= badge.y + badge.getHeight());
    }
}
