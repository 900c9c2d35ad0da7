/*
 * Lets the player pick a country and a price and send an SMS through SmsSender, or enter a number
 * that is checked against the game balance and sent to the server. The canvas screen shows an info
 * text and a menu, and handleCommand opens one of two native LCDUI forms: a country and price
 * picker read from a bundled text resource, or a numeric entry form (codeMode). itemStateChanged
 * rebuilds the price list whenever the country changes and adds or removes the Send command as a
 * price is picked. commandAction routes Back and Send from the form and its alerts. The form,
 * choice groups, commands, alert and resource text are shared fields that Back on the form clears.
 */
package garmelix.chat;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import garmelix.Main2;
import garmelix.SmsSender;
import garmelix.TileMap;
import garmelix.forms.GameCanvas;
import garmelix.forms.Renderers;
import garmelix.game.model.GameState;
import garmelix.net.Log;
import garmelix.net.packets.Codes;
import garmelix.net.packets.PacketWriter;
import garmelix.text.Strings;
import garmelix.ui.forms.menu.Event;
import garmelix.ui.forms.menu.Menu;

public final class CountryPickerScreen extends ItemListScreen implements CommandListener, ItemStateListener
{
  /**
   * In picker mode the form holds a text, the country list and the price list at positions 0, 1
   * and 2; itemStateChanged relies on this when it deletes position 2.
   */
  private Form form = null;
  private ChoiceGroup countryChoice = null;
  private ChoiceGroup priceChoice = null;
  private Command sendCommand = null;
  private Command backCommand = null;
  private Alert alert = null;
  private TextField codeField = null;
  /**
   * Whole text of the country resource, read by lookupValue; null until the picker form opens and
   * again after Back.
   */
  private String countryData;
  /**
   * True while the numeric entry form is shown; the choice groups are then not used, and
   * commandAction must not read them.
   */
  private boolean codeMode = false;
  
  CountryPickerScreen() {
    super((short) -10);
    
    // default title
    this.title = Strings.get(181, null);
  }
  
  public CountryPickerScreen(String info) {
    super((short) -10);

    // The text area starts 16 px in and 8 px below the header image, is 32 px narrower than the
    // canvas, and leaves room below for the header, the menu margin and 40 px.
    initArea((short) 16, (byte) (TileMap.getImage(headerImage).getHeight() + 8), (short) (GameCanvas.canvas.getWidth() - 32), (short) (GameCanvas.canvas.getHeight() - TileMap.getImage(headerImage).getHeight() - Menu.bottomMargin - 40), true);

    // default title
    this.title = Strings.get(181, null);
    
    super.reload();
    
    // append text
    this.textPanel.addText(info, Renderers.defaultFont, false, -1);
    
    // Of these menu codes, handleCommand acts on 101, 71 and 63 itself and passes the others to
    // the base class.
    this.menu = new Menu(null, new byte[]{51, 55, 95, 101, 71, 63}, null);
    this.menu.setValue((short) 233, (byte) 63);
    this.menu.setValue((short) 83, (byte) 71);
  }
  
  /**
   * Returns to the screen below; the result is always true.
   */
  protected boolean leave() {
    GameCanvas.canvas.goBack();
    return true;
  }
  
  public void reload() {
    super.reload();
  }
  
  public void paint(Graphics g) {
    super.paint(g);
    textPanel.paint(g, (byte) 0);
    menu.paint(g);
  }
  
  /**
   * Touch input is ignored on this screen.
   */
  public void pointerPressed(int x, int y) {
  }
  
  public void pointerReleased(int x, int y) {
  }
  
  public void pointerDragged(int x, int y) {
  }
  
  // reads "field:value" terminated by CRLF from the country data
  private String lookupValue(String field, String defaultValue)
  {
    // Only the first occurrence of the key counts, so a later duplicate line is ignored. Example:
    // with "count:3\r\nname1:A\r\n", lookupValue("count", "0") scans from just after "count:" to
    // the CR and returns "3"; a missing key or a null text gives the default.
    String key = field + ":";
    if (countryData == null) return defaultValue;
    if (countryData.indexOf(key) < 0) return defaultValue;
    for (int i = countryData.indexOf(key) + key.length(); i < countryData.length() - 1; i++) {
      if ((countryData.charAt(i) == '\r') && (countryData.charAt(i + 1) == '\n')) {
        return countryData.substring(countryData.indexOf(key) + key.length(), i);
      }
    }
    // With no CRLF after it, the value runs to the end of the text, so the last line needs no line
    // break.
    return countryData.substring(countryData.indexOf(key) + key.length());
  }
  
  public void itemStateChanged(Item item)
  {
    if (item == countryChoice)
    {
      // Position 2 holds the price list of the previously chosen country; it is removed before a
      // new one is built.
      if (form.size() >= 3) {
        form.delete(2);
      }
      int countryIndex = countryChoice.getSelectedIndex();
      // List index 0 maps to numCount1. A missing key yields 0, which leads to the warning below;
      // a non-numeric value throws NumberFormatException.
      String entry = lookupValue("numCount" + (countryIndex + 1), "0");
      short count = Short.parseShort(entry.trim());
      if (count <= 0)
      {
        alert = new Alert(Strings.get(135), Strings.get(216), null, AlertType.WARNING);
        alert.addCommand(backCommand);
        alert.setCommandListener(this);
        // With Alert.FOREVER the warning stays until Back is pressed.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(Main2.midlet).setCurrent(alert);
        // Drops the price list and its Send command, so the form again offers only Back.
        if (priceChoice != null)
        {
          if (sendCommand != null)
          {
            form.removeCommand(sendCommand);
            sendCommand = null;
          }
          priceChoice = null;
        }
        return;
      }
      priceChoice = new ChoiceGroup(Strings.get(214), Choice.POPUP);
      // Blank first entry: list index 0 means no price is chosen, and index k selects row
      // num<country><k>.
      priceChoice.append("", null);
      
      String moneyName = lookupValue("moneyName" + (countryIndex + 1), "");
      for (short i = 0; i < count; i++)
      {
        // Keys are plain concatenations: country 2, row 3 gives num23. A row is split on spaces:
        // the first word is skipped, the second becomes direction and the rest price; for "A B C
        // D" that is direction "B" and price "C D".
        entry = lookupValue("num" + (countryIndex + 1) + (i + 1), "");
        // Empty rows are skipped, so the list can hold fewer than count entries.
        if (!entry.equals(""))
        {
          entry = entry.substring(entry.indexOf(" ") + 1);
          String direction = entry.substring(0, entry.indexOf(" "));
          String price = entry.substring(entry.indexOf(" ") + 1);
          priceChoice.append(price + " " + Strings.get(230) + " (" + direction + " " + moneyName + ")", null);
        }
      }
      form.append(priceChoice);
      // The new list shows the blank entry, so the Send of an earlier price goes.
      itemStateChanged(priceChoice);
    }
    else if (item == priceChoice)
    {
      int index = priceChoice.getSelectedIndex();
      // Any real price adds a fresh Send command, removing an earlier one first so the form never
      // carries two; the blank entry removes Send.
      if (index > 0)
      {
        if (sendCommand != null) {
          form.removeCommand(sendCommand);
          sendCommand = null;
        }
        sendCommand = new Command(Strings.get(215), Command.OK, 0);
        form.addCommand(sendCommand);
      }
      else if (sendCommand != null) {
        form.removeCommand(sendCommand);
        sendCommand = null;
      }
    }
  }
  
  public void commandAction(Command cmd, Displayable form)
  {
    // Back on the picker or code form returns to the game canvas and drops the form state, so the
    // next handleCommand builds everything anew.
    if ((cmd == backCommand) && (form == this.form))
    {
      Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
      countryChoice = null;
      priceChoice = null;
      sendCommand = null;
      backCommand = null;
      countryData = null;
      this.form = null;
      
      return;
    }
    // Back on an alert returns to the form, which keeps its selections.
    if ((cmd == backCommand) && (form == alert))
    {
      Display.getDisplay(Main2.midlet).setCurrent(this.form);
      alert = null;
      
      return;
    }
    int priceIndex = 0;
    int countryIndex = 0;
    // The choice groups are read only in picker mode, because in code mode they may be null.
    if (!codeMode)
    {
      priceIndex = priceChoice.getSelectedIndex();
      countryIndex = countryChoice.getSelectedIndex();
    }
    if ((cmd == sendCommand) && (form == this.form))
    {
      if (!codeMode)
      {
        // Thanks to the blank first entry, priceIndex already equals the row number, so list index
        // 2 reads num<country>2.
        String entry = lookupValue("num" + (countryIndex + 1) + priceIndex, "");
        String moneyName = lookupValue("moneyName" + (countryIndex + 1), "");
        String count = entry.substring(0, entry.indexOf(" "));
        String smsprefix = lookupValue("smsprefix" + (countryIndex + 1), "mancer");
        entry = entry.substring(entry.indexOf(" ") + 1);
        String direction = entry.substring(0, entry.indexOf(" "));
        String price = entry.substring(entry.indexOf(" ") + 1);
        
        // The row's first word, its second word, moneyName, the rest of the row and smsprefix fill
        // the confirmation text in that order.
        String message = Strings.get(180, new String[] {count, direction, moneyName, price, smsprefix});
        
        alert = new Alert(Strings.get(135), message, null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        // The alert carries the same sendCommand, so Send on it reaches the form == alert branch
        // below, and Back reaches the alert branch above.
        alert.addCommand(backCommand);
        alert.addCommand(sendCommand);
        alert.setCommandListener(this);
        Display.getDisplay(Main2.midlet).setCurrent(alert);
      }
      else
      {
        String code = codeField.getString();
        // Empty input is ignored. The field is numeric with at most 15 characters, so its value
        // fits in a long.
        if (code.trim().equals("")) {
          return;
        }
        long count = Long.parseLong(code);
        // An amount above the balance shows an alert and sends nothing; the form stays behind the
        // alert.
        if (GameState.data.getBalance() < count) {
          alert = new Alert(Strings.get(135), Strings.get(229), null, AlertType.CONFIRMATION);
          alert.setTimeout(Alert.FOREVER);
          alert.addCommand(backCommand);
          alert.setCommandListener(this);
          Display.getDisplay(Main2.midlet).setCurrent(alert);
          return;
        }
        try
        {
          // The amount goes out as an int. A failure is only logged, and the form still closes
          // below.
          PacketWriter packet = new PacketWriter(Codes.codes[0x4d]);
          packet.writeInt((int) count);
          Log.connection.send(packet);
        }
        catch (Exception e)
        {
          Log.log(e);
        }
        // Closing through the Back branch also clears the shared form state.
        commandAction(backCommand, this.form);
      }
      return;
    }
    if ((cmd == sendCommand) && (form == alert))
    {
      // Reuses the indexes read above. The first word of the row goes to SmsSender as its first
      // argument, and the message is smsprefix followed by the game's smsSuffix.
      String res = lookupValue("num" + (countryIndex + 1) + priceIndex, "");
      String count = res.substring(0, res.indexOf(" "));
      String smsprefix = lookupValue("smsprefix" + (countryIndex + 1), "mancer");
      String smstext = smsprefix + GameState.data.smsSuffix;
      // A new SmsSender is created only when status() is nonzero; either way the form closes.
      if (SmsSender.status() != 0) {
        new SmsSender(count, smstext, smsprefix);
      }
      commandAction(backCommand, this.form);
      
      return;
    }
  }
  
  public boolean handleCommand(Event cmd)
  {
    try
    {
      switch (cmd.getCode())
      {
      case 63: 
        // Asks for confirmation through a game dialog whose listener is given this screen.
        MobaBoxConfirmListener listener = new MobaBoxConfirmListener(this);
        GameCanvas.showDialog("", Strings.get(234), "", listener);
        return true;
      case 71: 
        // Code entry form: its explanatory text includes TileMap.threshold, and Send and Back are
        // its two commands.
        codeMode = true;
        
        form = new Form(Strings.get(83));
        sendCommand = new Command(Strings.get(83), Command.OK, 0);
        backCommand = new Command(Strings.get(34), Command.BACK, 0);
        form.append(Strings.get(232, new String[] { String.valueOf(TileMap.threshold) }));
        
        codeField = new TextField(Strings.get(83, null), "", 15, TextField.NUMERIC);
        form.append(codeField);
        form.addCommand(sendCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Display.getDisplay(Main2.midlet).setCurrent(form);
        
        return true;
      case 101: 
        // Picker form: the resource is decoded as UTF-8 and kept in countryData for all later
        // lookups.
        codeMode = false;
        
        form = new Form(Strings.get(212));
        form.append(Strings.get(231));
        form.setItemStateListener(this);
        
        InputStream in = Main2.midlet.getClass().getResourceAsStream("/garmelix/help/country.txt");
        countryData = new String(TileMap.readAll(in), "UTF-8");
        // count gives the number of countries. Names come from name1 to nameN, and a missing name
        // shows as "0".
        String entry = lookupValue("count", "0");
        short count = Short.parseShort(entry.trim());
        countryChoice = new ChoiceGroup(Strings.get(213), Choice.POPUP);
        for (short i = 0; i < count; i++) {
          countryChoice.append(lookupValue("name" + (i + 1), "0"), null);
        }
        form.append(countryChoice);
        backCommand = new Command(Strings.get(34), Command.BACK, 0);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Display.getDisplay(Main2.midlet).setCurrent(form);
        
        // MIDP does not fire itemStateChanged for changes the application makes, so the price list
        // for the initially selected country is built by calling it directly.
        itemStateChanged(countryChoice);
        return true;
      }
      return super.handleCommand(cmd);
    }
    catch (Throwable t)
    {
      // rethrow never returns, and this throw only satisfies the compiler. Checked exceptions,
      // such as those from reading the resource, leave unwrapped.
      throw rethrow(t);
    }
  }
  
  // passes any exception on unchanged without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
