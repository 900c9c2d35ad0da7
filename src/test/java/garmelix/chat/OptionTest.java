/*
 * Exercises the screens the server opens with packets 30 (option list), 31 (info text), 32
 * (replacing that text) and 33 (form), presses their commands and reads the packets they send.
 * Form commands are pressed by reflection: press finds the Command by its label through
 * Displayable's private getCommands and hands it to the private command listener, as the device
 * would. Because setCurrent is queued, every check of the current displayable waits through
 * Phone.waitFor first. The @After step puts the game canvas back, since tests end with a form or
 * an info screen current.
 */
package garmelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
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
import garmelix.forms.TextPanel;
import garmelix.text.Strings;

/**
 * The option lists, info texts and forms the server opens, their commands and what they
 * send back.
 */
public class OptionTest
{
    @Before
    public void start() throws Exception
    {
        Phone.start();
        Phone.home();
    }

    @After
    public void leave()
    {
        Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
        Phone.home();
    }

    @Test
    public void chosenOptionsCommandAsksForItsInputConfirmsAndSendsThem() throws Exception
    {
        // three options; on the left a command that sends the value (flag 0x04) with an input and
        // a message, on the right Back; DOWN chooses Green (6)
        Phone.send(30, Phone.bytes().u("Shop").u("Pick one").b(3).u("Red").i(5).u("Green").i(6).u("Blue").i(7)
                .b(2).i(0x04005A1E).b(1).s(140).s(3).u("Send {0}?").b(1).u("Name").s(20).i(TextField.ANY)
                .i(0x137).b(0).s(0).s(0).u("").b(0).get());
        // The wait keeps the DOWN key from reaching the map; the cursor starts on Red, so one DOWN
        // chooses Green, whose value 6 is sent below.
        Phone.waitForScreen(OptionScreen.class);
        Phone.press(Canvas.DOWN);
        Form form = openForm();
        press(form, "OK");
        // Without settle, the assertSame could run before a queued setCurrent and pass even if the
        // form were about to be left.
        settle();
        assertSame("an empty input keeps the form", form, current());
        ((TextField) form.get(0)).setString("Ann");
        press(form, "OK");
        waitForDialog();
        // The message's {0} is filled with the input text.
        assertEquals("Send Ann?", dialogText());
        // The right soft key answers no: the dialog closes and nothing is sent, which is why the
        // later packet 140 carries Bob and not Ann.
        Phone.softRight();
        assertFalse(Phone.dialogShown());

        // no dropped the command: it runs again from its start, and yes sends it
        form = openForm();
        ((TextField) form.get(0)).setString("Bob");
        press(form, "OK");
        waitForDialog();
        Phone.softLeft();
        // The body is the command's argument 3, the chosen option's value 6 and the input;
        // available being 0 shows that nothing else follows.
        DataInputStream in = Phone.receive(140).data;
        assertEquals(3, in.readShort());
        assertEquals(6, in.readInt());
        assertEquals("Bob", in.readUTF());
        assertEquals(0, in.available());
    }

    /**
     * The left commands are offered only while the option or line has a value. A command sent
     * where none is offered would come before the expected packet of screen 141 and fail it.
     */
    @Test
    public void aCommandIsOfferedOnlyOnAnOptionOrALineWithAValue() throws Exception
    {
        // a plain command (no value flag) on an option list whose first option has value -1
        Phone.send(30, Phone.bytes().u("Shop").u("Pick").b(2).u("None").i(-1).u("Gold").i(9)
                .b(1).i(0x00005A1E).b(1).s(141).s(5).u("").b(0).get());
        Phone.waitForScreen(OptionScreen.class);
        // Fire on None, whose value is -1, must send nothing; DOWN then moves to Gold, whose fire
        // sends.
        Phone.fire();
        Phone.press(Canvas.DOWN);
        Phone.fire();
        Phone.Packet packet = Phone.receive(141);
        assertEquals(5, packet.data.readShort());
        // Without the value flag, the body is only the short argument: two bytes.
        assertEquals(2, packet.length);

        // an info text without "\id", then replaced by lines with and without one; the command
        // sends the value
        Phone.send(31, Phone.bytes().u("Info").u("Read").u("old text").b(1).i(0x04005A1E).b(1).s(141).s(4).u("").b(0).get());
        // The text panel exists only after packet 31 is handled; a fire before that would reach
        // the previous screen.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return Phone.screen().textPanel != null; } });
        // "old text" has no "\id", so this fire must send nothing; otherwise that packet would be
        // received in place of the one with 4 and 7.
        Phone.fire();
        replace("\\id7 new text");
        Phone.fire();
        DataInputStream in = Phone.receive(141).data;
        assertEquals(4, in.readShort());
        assertEquals(7, in.readInt());
        // "plain" has no id, so its fire must send nothing, or the next receive would read that
        // packet instead of the one with value 8.
        replace("plain");
        Phone.fire();
        replace("\\id8 last");
        Phone.fire();
        in = Phone.receive(141).data;
        assertEquals(4, in.readShort());
        assertEquals(8, in.readInt());
        assertFalse(Phone.dialogShown());
    }

    /** Packet 32: the open info text becomes the text (its "\id" tag dropped). */
    private static void replace(String text) throws Exception
    {
        Phone.send(32, Phone.bytes().u(text).get());
        // Everything up to the first space is dropped: "\id7 new text" gives "new text", while for
        // "plain" indexOf is -1 and substring(0) keeps the whole text.
        final String shown = text.substring(text.indexOf(' ') + 1);
        final OptionScreen screen = (OptionScreen) Phone.screen();
        // The panel is read while holding the screen's monitor, so the check does not interleave
        // with code that synchronizes on the screen.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { synchronized (screen) { return shown.equals(text(screen.textPanel)); } } });
    }

    @Test
    public void formSendsEachFilledFieldAndRefusesANonNumber() throws Exception
    {
        // Back on the first form (argument 1) sends nothing: the next packet has argument 2
        sendForm(1);
        // Strings.get(34) labels Back. Pressing it on form argument 1 must send nothing, which the
        // argument 2 in the later packet proves.
        press(waitForForm(), Strings.get(34));
        waitForCurrent(GameCanvas.canvas);
        sendForm(2);
        Form form = waitForForm();
        ((TextField) form.get(1)).setString("2");
        ((TextField) form.get(2)).setString("1.5");
        press(form, "ok");
        settle();
        assertSame("a non-number keeps the form", form, current());
        ((TextField) form.get(2)).setString("9");
        ((ChoiceGroup) form.get(6)).setSelectedFlags(new boolean[] { false, true, true });
        ((TextField) form.get(8)).setString(" Bob ");
        press(form, "ok");
        waitForCurrent(GameCanvas.canvas);
        DataInputStream in = Phone.receive(150).data;
        assertEquals(2, in.readShort());
        // range: code, min, max; the range with min == max is left out
        assertEquals(11, in.readShort());
        assertEquals(2, in.readInt());
        assertEquals(9, in.readInt());
        // choices: code, count, indexes; none selected still gives code and 0
        assertEquals(12, in.readShort());
        assertEquals(2, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals(14, in.readShort());
        assertEquals(0, in.readByte());
        // text: code, trimmed text; blank text is left out
        assertEquals(13, in.readShort());
        assertEquals("Bob", in.readUTF());
        assertEquals(0, in.available());
    }

    /** Form code 150: ranges 11 (1..10) and 15 (5..5), choices 12 and 14, texts 13 and 16 (blank). */
    private static void sendForm(int arg) throws Exception
    {
        // After the title, form code and argument come six fields, each opened by a kind byte.
        // Kind 1 is a range with a label and int bounds, kind 2 is choices with an option count
        // and a name and selected flag per option, and kind 3 is a text with a label and initial
        // text. Colour's only option, Red, has flag 0, so that group sends none.
        Phone.send(33, Phone.bytes().u("Search").s(150).s(arg).b(6)
                .b(1).s(11).u("Level").i(1).i(10)
                .b(1).s(15).u("Age").i(5).i(5)
                .b(2).s(12).u("Kinds").b(3).u("Sword").b(1).u("Shield").b(0).u("Bow").b(1)
                .b(2).s(14).u("Colour").b(1).u("Red").b(0)
                .b(3).s(13).u("Name").u("")
                .b(3).s(16).u("Note").u("  ").get());
    }

    private static Displayable current()
    {
        return Display.getDisplay(Main2.midlet).getCurrent();
    }

    /** Waits until the display has run what was asked of it so far (setCurrent is queued). */
    private static void settle() throws InterruptedException
    {
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return true; } });
    }

    private static void waitForCurrent(final Displayable shown) throws InterruptedException
    {
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return current() == shown; } });
    }

    private static Form waitForForm() throws InterruptedException
    {
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return current() instanceof Form; } });
        return (Form) current();
    }

    /** Chooses the single left command, whose input form the next paint shows. */
    private static Form openForm() throws Exception
    {
        Phone.fire();
        return waitForForm();
    }

    private static void waitForDialog() throws InterruptedException
    {
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return Phone.dialogShown(); } });
    }

    private static String text(TextPanel panel)
    {
        String text = "";
        // The panel's lines are joined in order, and getElement returning null marks the end.
        for (int i = 0; panel.getElement(i) != null; i++)
        {
            text += ((TextLine) panel.getElement(i)).text;
        }
        return text;
    }

    private static String dialogText() throws Exception
    {
        return text((TextPanel) hidden(GameCanvas.canvas, GameCanvas.class, "dialogText"));
    }

    /** Presses the form's command with that label, as the phone does. */
    private static void press(Form form, String label) throws Exception
    {
        Vector commands = (Vector) hidden(form, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++)
        {
            Command command = (Command) commands.elementAt(i);
            // Labels are matched exactly, so "ok" and "OK" are different commands.
            if (command.getLabel().equals(label))
            {
                ((CommandListener) hidden(form, Displayable.class, "getCommandListener")).commandAction(command, form);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** A field, or a method without arguments, that its class keeps to itself. */
    private static Object hidden(Object target, Class<?> owner, String name) throws Exception
    {
        // getDeclaredFields and getDeclaredMethod see only the owner's own members, not inherited
        // ones, hence the owner argument (Displayable for getCommands, not Form). A field of that
        // name is chosen before a method.
        for (Field field : owner.getDeclaredFields())
        {
            if (field.getName().equals(name))
            {
                field.setAccessible(true);
                return field.get(target);
            }
        }
        // If there is neither a field nor a no-argument method of that name, NoSuchMethodException
        // is thrown here.
        Method method = owner.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
