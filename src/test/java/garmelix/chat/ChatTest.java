/*
 * Walks the chat screen through its states by pressing keys and answering with fake server
 * packets. 60 opens the chat and 10 lists rooms (state 1); 57 picks a room and 11 returns its
 * status (state 2). 58 or 61 ask for a page, which 13 or 12 delivers (states 3 and 4). 56 sends a
 * message, and 14 and 15 push further items. Helpers open a room, type into the message form and
 * read the client's packets. closeChat ensures no test leaves the chat open for the next. Private
 * fields are read by reflection.
 */
package garmelix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import garmelix.Main2;
import garmelix.Phone;
import garmelix.forms.GameCanvas;
import garmelix.game.model.GameState;
import garmelix.text.Strings;

/**
 * The chat, from the root menu's 97 to closing, with the server's rooms, status, pages and
 * messages, and the rules its states rest on.
 */
public class ChatTest
{
    private ChatScreen chat;

    @Before
    public void start() throws Exception
    {
        Phone.start();
        Phone.home();
    }

    /** Closes the chat a test left open (ChatScreen keeps it until then), reading its close request. */
    @After
    public void closeChat() throws Exception
    {
        // The canvas is made current first, since a test may leave a message form on the display.
        Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
        if (GameState.data.chatOpen)
        {
            // The close request is read here; left in the stream, this 60 would be taken as the
            // open request by the next test's openRoom.
            ChatScreen.closeChat();
            Phone.receive(60);
        }
    }

    @Test
    public void openChooseARoomGetAPageAndSendAMessage() throws Exception
    {
        openRoom();
        assertEquals("Port", chat.subtitle);
        // The status lines are string 80 with packet 11's first number, 3, and string 160 with its
        // second, 12.
        assertArrayEquals(new String[] { Strings.get(80) + "(3)", Strings.get(160) + "(12)" }, (String[]) field(chat, "infoLines"));
        Phone.fire();
        // The page request is code 58 with subcode 56 and a single 0 byte as payload.
        Phone.Packet list = Phone.receive(58);
        assertEquals(56, list.sub);
        assertEquals(1, list.length);
        assertEquals(0, list.data.readByte());
        // Packet 13: three leading bytes, then a page of two entries, ids 100 and 101.
        Phone.send(13, page(Phone.bytes().b(0).b(1).b(1), 100, 2));
        waitForState(3);
        assertEquals("Port", chat.getTitle());
        // select, refresh, next and more are shown: fire opens the list on select
        Phone.fire();
        Phone.fire();
        write("Hello");
        // Subcode 0, then a byte and an int, both 0 here, before the text.
        Phone.Packet message = Phone.receive(56);
        assertEquals(0, message.sub);
        assertEquals(0, message.data.readByte());
        assertEquals(0, message.data.readInt());
        assertEquals("Hello", message.data.readUTF());
        // After sending, the form gives way to the canvas; close must not run before that.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return current() == GameCanvas.canvas; } });
        close();
    }

    @Test
    public void blankMessageSendsNothingAndKeepsTheForm() throws Exception
    {
        openRoom();
        openMessages();
        // Packet 12 has two leading bytes before the page, where 13 has three.
        Phone.send(12, page(Phone.bytes().b(0).b(0), 100, 1));
        waitForState(4);
        Phone.softLeft();
        Phone.fire();
        // Blank text sends nothing: the form stays current and no 56 goes out, so the next
        // receive(56) gets "Hi".
        Form form = write("  ");
        assertSame(form, current());
        write("Hi");
        // Five bytes skipped: the byte and the int before the text.
        assertEquals("Hi", skip(Phone.receive(56).data, 5).readUTF());
    }

    @Test
    public void backReselectsTheRoomFromAPageAndLeavesTheRoomFromItsStatus() throws Exception
    {
        openRoom();
        Phone.fire();
        Phone.receive(58);
        Phone.send(13, page(Phone.bytes().b(0).b(0).b(0), 100, 1));
        waitForState(3);
        back();
        Phone.Packet room = Phone.receive(57);
        assertEquals(57, room.sub);
        assertEquals(9, room.data.readInt());
        // The list is already empty when the room is asked for again, before any new status
        // arrives.
        assertTrue(chat.list.isEmpty());
        Phone.send(11, Phone.bytes().i(4).i(5).get());
        waitForState(2);
        back();
        // Back from the status returns to the room list, state 1, and sends 57 with -100.
        assertEquals(1, chat.state);
        assertLeft();
    }

    @Test
    public void selectIsHiddenOnAnEmptyPageAndWhileClosing() throws Exception
    {
        openRoom();
        openMessages();
        // An empty page: entry count 0 after the two leading bytes.
        Phone.send(12, Phone.bytes().b(0).b(0).b(0).get());
        waitForState(4);
        // 79 is the one entry left, so the left soft key sends it at once
        Phone.press(Canvas.LEFT);
        Phone.softLeft();
        assertEquals(1, Phone.receive(79).data.readByte());
        Phone.send(11, Phone.bytes().i(-1).i(-1).get());
        Phone.send(12, page(Phone.bytes().b(0).b(0), 100, 1));
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return !chat.list.isEmpty(); } });
        // With an entry on the page, select is still hidden, so the left soft key again sends 79
        // at once.
        Phone.press(Canvas.LEFT);
        Phone.softLeft();
        assertEquals(1, Phone.receive(79).data.readByte());
        // closing: Back goes straight to the rooms
        back();
        assertEquals(1, chat.state);
        assertLeft();
    }

    @Test
    public void moreThanFiveMessagesAreQueuedAndHandedOverFromPaint() throws Exception
    {
        openRoom();
        // Waits until the first place is free, so the batch of six starts from empty places.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return GameCanvas.canvas.freeLine() == 0; } });
        Phone.send(15, page(Phone.bytes(), 1, 6));
        // five places fill from paint; the sixth waits, and a second batch queues behind it
        waitForLines(-1);
        Phone.send(15, page(Phone.bytes(), 7, 6));
        final String[] lines = (String[]) field(GameCanvas.canvas, "lines");
        // Waits until the fifth place no longer shows t5, meaning the queued messages have moved
        // in.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return !"t5: x5".equals(lines[4]) && GameCanvas.canvas.freeLine() < 0; } });
        // After both batches the five places show messages 6 to 10.
        assertArrayEquals(new String[] { "t6: x6", "t7: x7", "t8: x8", "t9: x9", "t10: x10" }, lines);
    }

    @Test
    public void appendItemsPutsNewIdsInFrontAndClearsAfterFifteen() throws Exception
    {
        openRoom();
        Phone.fire();
        Phone.receive(58);
        // A page of ids 1 and 2; packet 14 then adds fourteen entries, ids 3 to 16, for sixteen
        // ids in all.
        Phone.send(13, page(Phone.bytes().b(1).b(1).b(0), 1, 2));
        waitForState(3);
        Phone.send(14, page(Phone.bytes(), 3, 14));
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return ((int[]) field(chat, "messageIds")).length == 16; } });
        int[] ids = (int[]) field(chat, "messageIds");
        // New ids go in front: ids[0] is 3 and the old id 1 moves to index 14.
        assertEquals(3, ids[0]);
        assertEquals(1, ids[14]);
        // The list's first element is t16, the last of the new batch.
        assertEquals("t16", ((TextLine) chat.list.getElement(0)).getText());
        Phone.send(14, page(Phone.bytes(), 17, 1));
        // With more than fifteen ids held, the next append starts over with only its own id, 17.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return ((int[]) field(chat, "messageIds")).length == 1; } });
        assertEquals(17, ((int[]) field(chat, "messageIds"))[0]);
        // After the clear, element 2 is gone.
        assertNull(chat.list.getElement(2));
    }

    /** Opens the chat from the root menu, gets rooms 7 and 9 and the status of room 9 (state 2). */
    private void openRoom() throws Exception
    {
        // the left soft key opens the root menu's left list on its first entry, 97
        Phone.softLeft();
        Phone.fire();
        chat = Phone.waitForScreen(ChatScreen.class);
        // Opening sends 60 with subcode 61 and no payload.
        Phone.Packet open = Phone.receive(60);
        assertEquals(61, open.sub);
        assertEquals(0, open.length);
        // Packet 10: a count byte, then an int id and a name per room.
        Phone.send(10, Phone.bytes().b(2).i(7).u("Hall").i(9).u("Port").get());
        waitForState(1);
        // DOWN moves to the second room, Port with id 9.
        Phone.press(Canvas.DOWN);
        Phone.fire();
        Phone.Packet room = Phone.receive(57);
        assertEquals(57, room.sub);
        assertEquals(9, room.data.readInt());
        // Status numbers 3 and 12, shown later in the info lines.
        Phone.send(11, Phone.bytes().i(3).i(12).get());
        waitForState(2);
    }

    /** From the status, the second line asks for the room's messages. */
    private void openMessages() throws Exception
    {
        Phone.press(Canvas.DOWN);
        Phone.fire();
        // Code 61, subcode 61, with a single 0 byte.
        Phone.Packet action = Phone.receive(61);
        assertEquals(61, action.sub);
        assertEquals(0, action.data.readByte());
    }

    /** Types the text in the message form and presses its OK. */
    private Form write(String text) throws Exception
    {
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return current() instanceof Form; } });
        Form form = (Form) current();
        ((TextField) form.get(form.size() - 1)).setString(text);
        // The form's private OK command is read by reflection and passed to commandAction, as a
        // press of it would be.
        chat.commandAction((javax.microedition.lcdui.Command) field(chat, "okCommand"), form);
        return form;
    }

    /** Back, the first entry of the right list. */
    private void back()
    {
        Phone.softRight();
        Phone.fire();
    }

    /** 97, the entry above Back: sends the close request and returns to the map. */
    private void close() throws Exception
    {
        Phone.softRight();
        Phone.press(Canvas.UP);
        Phone.fire();
        Phone.Packet packet = Phone.receive(60);
        assertEquals(0, packet.sub);
        assertEquals(1, packet.data.readByte());
        assertTrue(Phone.screen() instanceof MapScreen);
    }

    /** The room request with -100 that leaves the room. */
    private void assertLeft() throws Exception
    {
        Phone.Packet leave = Phone.receive(57);
        assertEquals(0, leave.sub);
        assertEquals(-100, leave.data.readInt());
    }

    private void waitForState(final int state) throws InterruptedException
    {
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return chat.state == state; } });
    }

    private static void waitForLines(final int next) throws InterruptedException
    {
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return GameCanvas.canvas.freeLine() == next; } });
    }

    /** A page: n entries from id first on, titled t<id> with text x<id>. */
    private static byte[] page(Phone.Bytes bytes, int first, int n) throws Exception
    {
        bytes.b(n);
        // Ids run from first to first+n-1, so first 100 and n 2 give t100/x100 and t101/x101.
        for (int id = first; id < first + n; id++)
        {
            bytes.i(id).u("t" + id).u("x" + id);
        }
        return bytes.get();
    }

    private static java.io.DataInputStream skip(java.io.DataInputStream data, int n) throws Exception
    {
        data.skipBytes(n);
        return data;
    }

    private static Displayable current()
    {
        return Display.getDisplay(Main2.midlet).getCurrent();
    }

    /** A private field that nothing else reaches: the form's OK, the info lines, the message ids, the canvas's lines. */
    private static Object field(Object owner, String name)
    {
        try
        {
            // getDeclaredField looks only at the runtime class itself, not its superclasses.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
