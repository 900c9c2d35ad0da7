/*
 * Shows either a selectable list of labelled values or a scrollable info text, and sends a packet
 * for a pending menu event once its inputs and confirmation are done. handleCommand stores the
 * event and sets step flags, and paint acts on those flags on the next repaint by opening a native
 * input form or a confirmation dialog. commandAction handles that form's OK and Back. submit
 * writes the packet and reset clears the pending state. paint and setMessage synchronize on the
 * screen.
 */
package garmelix.chat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import garmelix.Main2;
import garmelix.TileMap;
import garmelix.forms.GameCanvas;
import garmelix.forms.Renderers;
import garmelix.forms.TextPanel;
import garmelix.net.Log;
import garmelix.net.packets.PacketWriter;
import garmelix.text.Strings;
import garmelix.ui.forms.menu.Event;
import garmelix.ui.forms.menu.Menu;

public final class OptionScreen extends BaseScreen implements CommandListener
{
  /**
   * Event being processed; the flags below say which step comes next.
   */
  private Event pending;
  /**
   * Set when a confirmation dialog should appear on the next paint.
   */
  private boolean hasMessage = false;
  /**
   * Set when the input form should be built on the next paint; paint clears it, so the form is
   * built only once.
   */
  private boolean hasFields = false;
  /**
   * Keeps paint from opening the confirmation dialog again on later repaints.
   */
  private boolean submitted = false;
  
  private TextField[] inputFields;
  private Form inputForm;
  private Command cancelCommand;
  private Command okCommand;
  
  /**
   * items and values are parallel: items[i] is drawn as row i, and values[i] is what currentValue
   * returns while row i is selected.
   */
  private String[] items;
  private int[] values;
  private short mode = 0;
  
  private static final short MODE_OPTION = -109;
  private static final short MODE_INFO = -108;
  
  private byte selectedIndex;
  
  public OptionScreen(String caption, String title, String[] items, int[] values)
  {
    this.mode = MODE_OPTION;
    // The caption goes into a static shared field, so getTitle returns the caption of the most
    // recently built screen.
    Renderers.currentTitle = caption;
    this.title = title;
    this.items = items;
    this.values = values;
    selectedIndex = 0;
    this.menu = new Menu();
  }
  
  public OptionScreen(String caption, String title, String info)
  {
    this.mode = MODE_INFO;
    Renderers.currentTitle = caption;
    this.title = title;
    this.textPanel = new TextPanel((short) 16, (short) (TileMap.getImage(headerImage).getHeight() + 8), (short) (GameCanvas.canvas.getWidth() - 30), (short) (GameCanvas.canvas.getHeight() - TileMap.getImage(headerImage).getHeight() - 22 - Menu.bottomMargin), false, false, true);
    this.textPanel.addText(info, Renderers.defaultFont, false, -1);
    this.menu = new Menu();
  }
  
  public void paint(Graphics g)
  {
    synchronized (this)
    {
      super.paint(g);
      switch (mode)
      {
      case MODE_OPTION: 
        Image bgImage = TileMap.getImage(TileMap.loadImage("select.png"));
        // Rows start 10 px below the header and step by line height plus 2, each centred, with
        // select.png centred behind the selected row; with a 40 px header and line height 12, rows
        // sit at 50, 64 and 78.
        short rowY = (short) (TileMap.getImage(headerImage).getHeight() + 10);
        for (byte i = 0; i < items.length; i++)
        {
          if ((i == selectedIndex) && (bgImage != null)) {
            GameCanvas.drawRegion(g, bgImage, 0, 0, bgImage.getWidth(), bgImage.getHeight(), 0, (GameCanvas.canvas.getWidth() - bgImage.getWidth()) / 2, rowY, 0);
          }
          short width = (short) Renderers.font.measure(items[i]);
          Renderers.font.drawString(g, items[i], (GameCanvas.canvas.getWidth() - width) / 2, rowY, 0);
          rowY = (short) (rowY + (Renderers.font.lineHeight + 2));
        }
        break;
      case MODE_INFO: 
        this.textPanel.paint(g, (byte) 0);
      }
      this.menu.paint(g);
      if (this.pending != null)
      {
        String[] params;
        if (this.hasFields)
        {
          this.hasFields = false;
          this.inputForm = new Form("");
          
          String[] captions = this.pending.inputLabels;
          short[] sizes = this.pending.inputWidths;
          int[] inputTypes = this.pending.inputModes;
          this.inputFields = new TextField[captions.length];
          for (short j = 0; j < captions.length; j++)
          {
            // A negative width means the event sets no limit, and 100 characters is used instead.
            if (sizes[j] < 0) {
              this.inputFields[j] = new TextField(captions[j], "", 100, inputTypes[j]);
            } else {
              this.inputFields[j] = new TextField(captions[j], "", sizes[j], inputTypes[j]);
            }
            inputForm.append(this.inputFields[j]);
          }
          // commandAction tells Cancel and OK apart by identity.
          this.cancelCommand = new Command(Strings.get(34, null), Command.BACK, 0);
          this.okCommand = new Command("OK", Command.OK, 0);
          
          this.inputForm.addCommand(this.cancelCommand);
          this.inputForm.addCommand(this.okCommand);
          this.inputForm.setCommandListener(this);
          
          Display.getDisplay(Main2.midlet).setCurrent(this.inputForm);
        }
        else if ((this.hasMessage) && (!submitted))
        {
          submitted = true;
          ResultListener listener = new ResultListener(this);
          // With inputs, the message is a template filled with the entered strings in field order.
          if (this.pending.hasInputs())
          {
            params = new String[this.inputFields.length];
            for (short i = 0; i < this.inputFields.length; i++) {
              params[i] = this.inputFields[i].getString();
            }
            GameCanvas.showDialog("", Strings.formatText(this.pending.message, params), "", listener);
          }
          else
          {
            GameCanvas.showDialog("", this.pending.message, "", listener);
          }
        }
      }
    }
  }
  
  public void refreshMenu()
  {
    // The flag is reset to false first and set to true only when the current value is zero or
    // more; for values {5, -1} with row 1 selected, it stays false.
    menu.setLeftChecked(true, false);
    if (currentValue() < 0) {
      return;
    }
    menu.setLeftChecked(true, true);
  }
  
  public void pointerDragged(int x, int y) {}
  
  public void pointerPressed(int x, int y) {}
  
  public void pointerReleased(int x, int y) {}
  
  public boolean handleCommand(Event cmd)
  {
    switch (cmd.getCode())
    {
    case 30: 
      reset();
      if (cmd != null)
      {
        this.pending = cmd;
        boolean startProcess = false;
        // With inputs, the message is asked only after the input form's OK.
        if (this.pending.message != null && this.pending.inputLabels == null)
        {
          hasMessage = true;
          startProcess = true;
        }
        if (this.pending.inputLabels != null)
        {
          this.hasFields = true;
          startProcess = true;
        }
        if (!startProcess) {
          submit();
        }
      }
      return true;
    }
    return super.handleCommand(cmd);
  }
  
  void reset()
  {
    // Clears every step flag and the input form, so a new event starts from nothing; submit and
    // Cancel call it.
    this.pending = null;
    
    this.submitted = false;
    this.hasMessage = false;
    this.hasFields = false;
    this.inputForm = null;
    this.inputFields = null;
    this.cancelCommand = null;
    this.okCommand = null;
  }
  
  public void commandAction(Command cmd, Displayable form)
  {
    if (this.cancelCommand == cmd)
    {
      reset();
      Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
      return;
    }
    if (this.okCommand == cmd)
    {
      // Any empty field keeps the form open and does nothing.
      for (short i = 0; i < this.inputFields.length; i++) {
        if (this.inputFields[i].getString().equals("")) {
          return;
        }
      }
      Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
      // Non-direct events are sent at once. Direct events instead set hasMessage, so the next
      // paint shows the confirmation dialog with the entered values.
      if (!this.pending.isDirect()) {
        submit();
      } else {
        hasMessage = true;
      }
    }
  }
  
  private int currentValue()
  {
    // Option mode returns the value paired with the highlighted row, and info mode returns the
    // text panel's selected id.
    switch (mode)
    {
    case MODE_OPTION: 
      return values[selectedIndex];
    case MODE_INFO: 
      return this.textPanel.getSelectedId();
    }
    return 0;
  }
  
  void submit()
  {
    if (this.pending == null) {
      return;
    }
    try
    {
      PacketWriter packet = new PacketWriter(this.pending.screenId);
      // After the action short, the current value is written as an int when bit 2 of packedId's
      // top byte is set, followed by each field string in order. For packedId 0x04000000,
      // (packedId >> 24) & 4 is 4, so the value is written.
      packet.writeShort(this.pending.action);
      
      boolean sendChoice = (this.pending.packedId >> 24 & 0x4) == 4;
      if (sendChoice) {
        packet.writeInt(currentValue());
      }
      if ((this.inputFields != null) && (this.inputFields.length > 0)) {
        for (short i = 0; i < this.inputFields.length; i++) {
          packet.writeString(this.inputFields[i].getString());
        }
      }
      Log.connection.send(packet);
      // State is cleared only after a send without exception; after a failure the pending event
      // stays.
      reset();
    }
    catch (Exception e)
    {
      Log.log(e + "");
    }
  }
  
  public String getTitle()
  {
    return Renderers.currentTitle;
  }
  
  public void handleKeyAction(int key)
  {
    // Both raw key codes and mapped game actions count. Option mode clamps the selection at the
    // list ends instead of wrapping.
    if ((key == Canvas.DOWN) || (Canvas.DOWN == GameCanvas.canvas.getGameAction(key))) {
      switch (mode)
      {
      case MODE_OPTION: 
        if (selectedIndex < items.length - 1) {
          selectedIndex = ((byte) (selectedIndex + 1));
        }
        break;
      case MODE_INFO: 
        this.textPanel.scrollDown();
      }
    } else if ((key == Canvas.UP) || (Canvas.UP == GameCanvas.canvas.getGameAction(key))) {
      switch (mode)
      {
      case MODE_OPTION: 
        if (selectedIndex > 0) {
          selectedIndex = ((byte) (selectedIndex - 1));
        }
        break;
      case MODE_INFO: 
        this.textPanel.scrollUp();
      }
    }
  }
  
  public void setMessage(String message)
  {
    // Takes the same lock as paint, so a repaint never sees the panel half cleared.
    synchronized (this)
    {
      this.textPanel.clear();
      this.textPanel.addText(message, Renderers.defaultFont, false, -1);
    }
  }
 
}
