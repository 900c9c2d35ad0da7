/*
 * Tests the payment screen reached from the map: choose walks the menus to one of its forms, and
 * commands are then invoked on the screen directly through its private Command fields. select
 * reports choice changes as a user's edit would. SMS sending is observed through Connection.sent
 * and controlled by the static Connection.paid flag, which is reset after use. start logs a player
 * in, so the code form has a balance to check against and SMS texts get a suffix.
 */
package garmelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import garmelix.Main2;
import garmelix.Phone;
import garmelix.SmsSender;
import garmelix.forms.GameCanvas;
import garmelix.game.model.GameState;
import garmelix.text.Strings;

/**
 * Root menu 102 opens the payment screen; 101 picks a country and a price from country.txt
 * and hands the SMS to SmsSender, which the phone's SMS stand-in refuses as unpaid; 71 sends a
 * code amount within the balance.
 */
public class PaymentTest
{
    private CountryPickerScreen screen;

    /** Starts on the map with a player whose balance is 50 and SMS suffix Q9. */
    @Before
    public void start() throws Exception
    {
        Phone.start();
        Phone.home();
        // Making the canvas current and waiting for it ensures that the player packet and the keys
        // of choose reach the map.
        Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
        current(GameCanvas.class);
        Phone.send(1, Phone.bytes().u("Ann").s(263).u("Captain").s(1).s(9).i(50).u("Q9").b(10).b(10).b(0).b(0).b(0).get());
        // The suffix being set proves packet 1 was handled before any test begins.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return GameState.data.smsSuffix.equals("Q9"); } });
    }

    /** Waits until the phone shows a displayable of the class. */
    private static <T> T current(final Class<T> type) throws Exception
    {
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return type.isInstance(Display.getDisplay(Main2.midlet).getCurrent()); } });
        return type.cast(Display.getDisplay(Main2.midlet).getCurrent());
    }

    /**
     * Opens the screen with 102 from the map's list, opens its own list (Back, Help, 101, 71, 63)
     * and chooses the entry ups above Back: its form.
     */
    private Form choose(int ups) throws Exception
    {
        Phone.fire();
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.fire();
        screen = Phone.waitForScreen(CountryPickerScreen.class);
        Phone.softRight();
        for (int i = 0; i < ups; i++)
        {
            Phone.press(Canvas.UP);
        }
        // choose(2) reaches the country and price form of entry 101, and choose(3) the code form
        // of entry 71.
        Phone.fire();
        return current(Form.class);
    }

    /** The screen's private field: its Commands are reached no other way. */
    private Object field(String name) throws Exception
    {
        // The field is null while the screen has taken that command away, which the tests use to
        // see whether Send is offered.
        java.lang.reflect.Field field = CountryPickerScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    private void press(String command, Displayable on) throws Exception
    {
        screen.commandAction((Command) field(command), on);
    }

    private void select(ChoiceGroup group, int index)
    {
        group.setSelectedIndex(index, true);
        // MIDP does not call the item state listener for changes made by the application, so
        // itemStateChanged is called here as the device would for a user's choice.
        screen.itemStateChanged(group);
    }

    /** Waits until SmsSender has shown its answer and finished. */
    private static void smsAnswered() throws Exception
    {
        // Status 1 is awaited as well as the dialog, so Connection.sent is read only after
        // SmsSender has finished.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return Phone.dialogShown() && SmsSender.status() == 1; } });
    }

    @Test
    public void aChosenPriceIsConfirmedThenItsSmsIsRefusedAsUnpaid() throws Exception
    {
        Form form = choose(2);
        select((ChoiceGroup) form.get(2), 2);
        press("sendCommand", form);
        Alert alert = current(Alert.class);
        // The confirmation is string 180 filled with the chosen price's values from country.txt.
        assertEquals(Strings.get(180, new String[] { "3", "40", "EUR", "4.99", "GXA" }), alert.getString());
        // Clearing the log first leaves only the messages that this confirmation sends.
        Connection.sent.removeAllElements();
        press("sendCommand", alert);
        smsAnswered();
        // the first of the three is refused, and no more are sent
        assertEquals(Arrays.asList("GXAQ9"), Connection.sent);
        current(GameCanvas.class);
        assertTrue(HeroTest.painted(true).contains("\n" + Strings.get(260) + "\n"));
    }

    @Test
    public void thePrefixThatEndsTheFileWithoutCrlfIsSentCountTimes() throws Exception
    {
        Form form = choose(2);
        select((ChoiceGroup) form.get(1), 2);
        ChoiceGroup price = (ChoiceGroup) form.get(2);
        assertEquals(2, price.size());
        select(price, 1);
        press("sendCommand", form);
        Connection.sent.removeAllElements();
        // With paid set, each message is accepted, so the price's count (two here) is sent. The
        // finally block restores the static flag so that later tests see refusals again.
        Connection.paid = true;
        try
        {
            press("sendCommand", current(Alert.class));
            smsAnswered();
        }
        finally
        {
            Connection.paid = false;
        }
        assertEquals(Arrays.asList("GXCQ9", "GXCQ9"), Connection.sent);
    }

    @Test
    public void priceZeroOrAnotherCountryTakesSendAway() throws Exception
    {
        Form form = choose(2);
        ChoiceGroup country = (ChoiceGroup) form.get(1);
        ChoiceGroup price = (ChoiceGroup) form.get(2);
        select(price, 1);
        assertNotNull(field("sendCommand"));
        select(price, 0);
        // Price 0 removes Send, so the field becomes null; choosing price 1 again restores it.
        assertNull(field("sendCommand"));
        select(price, 1);
        // Gammaria's new price list starts blank, so Send goes
        select(country, 2);
        assertNull(field("sendCommand"));
        // A new price group replaced item 2, so it is fetched again.
        select((ChoiceGroup) form.get(2), 1);
        // Betastan has no prices: a warning, and the price list and Send go; the countries stay
        select(country, 1);
        assertEquals(Strings.get(216), current(Alert.class).getString());
        assertNull(field("sendCommand"));
        // Only items 0 and 1 remain, and the country group is still the same object.
        assertEquals(2, form.size());
        assertSame(country, form.get(1));
    }

    @Test
    public void aCodeIsSentOnlyWhenGivenAndWithinTheBalance() throws Exception
    {
        Form form = choose(3);
        TextField code = (TextField) form.get(1);
        press("sendCommand", form);
        code.setString("51");
        // 51 is above the balance of 50, so string 229 is shown and nothing is sent; 50 equals the
        // balance and is accepted.
        press("sendCommand", form);
        Alert alert = current(Alert.class);
        assertEquals(Strings.get(229), alert.getString());
        press("backCommand", alert);
        code.setString("50");
        press("sendCommand", current(Form.class));
        // the first code packet since: the blank code and 51 sent none
        assertEquals(50, Phone.receive(0x4d).data.readInt());
        current(GameCanvas.class);
    }
}
