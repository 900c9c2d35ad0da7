package garmelix.forms;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import garmelix.Main2;
import garmelix.net.Log;
import garmelix.net.packets.PacketWriter;
import garmelix.common.FormItem;

/**
 * Builds a form from the items, shows it at once, and on ok sends the entered values as one packet
 * before returning to the game canvas.
 */
public final class ParamForm implements CommandListener
      {
      private Form form;
      private FormItem[] items;
      private Command backCommand;
      private Command okCommand;
      
      private short wCommandCode;
      private short wCommandArg;
      
      public ParamForm(FormItem[] _items, String _title, short _wCommandCode, short _wCommandArg)
            {
            items = _items;
            form = new Form(_title);
            backCommand = new Command(garmelix.text.Strings.get(34), Command.BACK,0);
            okCommand = new Command("ok",Command.OK,0);
            form.addCommand(backCommand);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            
            for (int i=0;i<items.length;++i)
                  {
                  addItem(items[i]);
                  }
            Display.getDisplay(Main2.midlet).setCurrent(form);
            
            wCommandCode = _wCommandCode;
            wCommandArg = _wCommandArg;
            }
      
      private void addItem(FormItem item)
            {
            switch (item.type)
                  {
                  case 1: // range: label, min and max fields
                        form.append(item.title);
                        form.append(new TextField(garmelix.text.Strings.get(235),String.valueOf(item.minValue),10,TextField.DECIMAL));
                        form.append(new TextField(garmelix.text.Strings.get(236),String.valueOf(item.maxValue),10,TextField.DECIMAL));
                        break;
                  case 2: // multiple choice
                        String[] choices = item.choices;
                        boolean[] selected = item.selected;
                        javax.microedition.lcdui.ChoiceGroup cG = new ChoiceGroup(item.title, ChoiceGroup.MULTIPLE);
                        for (int i=0;i<choices.length;++i)
                              {
                              cG.append(choices[i],null);
                              }
                        // The selected array needs at least one flag per appended choice.
                        cG.setSelectedFlags(selected);
                        form.append(cG);
                        break;
                  case 3: // free text
                        form.append(new TextField(item.title,item.text,10,TextField.ANY));
                        break;
                  }
            }
             
      public final void commandAction(Command c, Displayable d)
            {
            // Back returns to the canvas without sending anything.
            if (c==backCommand)
                  Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
            if (c==okCommand)
                  try
                        {
                        // The packet holds the command code and argument first, then one entry per
                        // item that passes its check.
                        PacketWriter pw = new PacketWriter(wCommandCode);
                        pw.writeShort(wCommandArg);
                        int itemCount=0;
                        for (int i=0;i<items.length;++i)
                           {
                           FormItem item = items[i]; 
                           switch (item.type)
                                 {
                                 case 1:
                                    // skip the label appended before the two fields
                                    itemCount++;
                                    // Form indexes are shared with addItem's append order: a range
                                    // takes three slots (label, min, max) and the other types one
                                    // each. Any change to what addItem appends must be matched
                                    // here.
                                    String minvalue = ((TextField)form.get(itemCount++)).getString();
                                    String maxvalue = ((TextField)form.get(itemCount++)).getString();
                                    // A range is sent only when both fields are filled and min is
                                    // strictly below max. Equal values are left out.
                                    if (maxvalue.length() > 0 && minvalue.length() > 0)
                                          {
                                          // A field that does not parse as an int throws here.
                                          // Nothing is sent and the form stays shown.
                                          int minnum = Integer.parseInt(minvalue);
                                          int maxnum = Integer.parseInt(maxvalue);
                                          if (minnum < maxnum)
                                                {
                                                pw.writeShort(items[i].code);
                                                pw.writeInt(minnum);
                                                pw.writeInt(maxnum);
                                                }
                                          }
                                    break;
                                 case 2:
                                    ChoiceGroup cgroup = (ChoiceGroup)form.get(itemCount++);
                                    boolean[] choices = new boolean[items[i].choices.length];
                                    int select;
                                    // Always writes the code and a count byte, then one index byte
                                    // per selected choice. For example, choices 0 and 2 selected
                                    // gives code, 2, 0, 2. With none selected it gives code, 0.
                                    if ((select=cgroup.getSelectedFlags(choices))>0)
                                          {
                                          pw.writeShort(items[i].code);
                                          pw.writeByte((byte)select);
                                          for (int j=0;j<choices.length;++j)
                                                {
                                                if (choices[j])
                                                      pw.writeByte((byte)j);
                                                }
                                          } else {
                                          pw.writeShort(items[i].code);
                                          pw.writeByte((byte)0);
                                          } 
                                    break;
                                 case 3:
                                    // Blank or whitespace-only text is left out, and the text is
                                    // sent trimmed.
                                    TextField numbox = (TextField)form.get(itemCount++);
                                    if (numbox.getString().trim().length() > 0)
                                          {
                                          pw.writeShort(items[i].code);
                                          pw.writeString(numbox.getString().trim());
                                          }
                                    break;
                                 }
                           }
                        Log.connection.send(pw);
                        Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
                        } catch (Exception e) 
                              {
                              Log.log(e);
                              }
            }
      }
