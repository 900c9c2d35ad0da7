/*
 * Builds an input form from an array of FormItem descriptions and shows it at once. On OK, it
 * packs the entered values into one packet, sends it over Log.connection and returns to
 * GameCanvas.canvas; Back returns without sending. The constructor appends screen items in array
 * order through addItem, and commandAction walks the same array again with a running form index,
 * so both switch statements must agree on how many screen items each type adds. The packet starts
 * with the code and argument kept from the constructor, followed by one entry per filled item.
 */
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

public final class ParamForm implements CommandListener
      {
      private Form form;
      private FormItem[] items;
      private Command backCommand;
      private Command okCommand;
      
      /**
       * Packet code and leading short, kept for commandAction; they are assigned after the form is
       * shown but read only when OK is handled.
       */
      private short formCode;
      private short formArg;
      
      public ParamForm(FormItem[] fields, String title, short code, short arg)
            {
            items = fields;
            form = new Form(title);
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
            
            formCode = code;
            formArg = arg;
            }
      
      /**
       * Type 1 adds three screen items (label, minimum field, maximum field) and types 2 and 3 add
       * one each. Any other type adds nothing, which matches commandAction skipping it without
       * advancing its index.
       */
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
                        javax.microedition.lcdui.ChoiceGroup group = new ChoiceGroup(item.title, ChoiceGroup.MULTIPLE);
                        for (int i=0;i<choices.length;++i)
                              {
                              group.append(choices[i],null);
                              }
                        // setSelectedFlags needs at least one flag per appended choice, so
                        // item.selected must be as long as item.choices.
                        group.setSelectedFlags(selected);
                        form.append(group);
                        break;
                  case 3: // free text
                        form.append(new TextField(item.title,item.text,10,TextField.ANY));
                        break;
                  }
            }
             
      public final void commandAction(Command c, Displayable d)
            {
            if (c==backCommand)
                  Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
            // Only OK builds and sends. Any exception inside, such as a parse error or failed
            // send, is logged and the form stays shown.
            if (c==okCommand)
                  try
                        {
                        PacketWriter packet = new PacketWriter(formCode);
                        packet.writeShort(formArg);
                        // Index into form.get, advanced in step with the screen items addItem
                        // appended for each type.
                        int formIndex=0;
                        for (int i=0;i<items.length;++i)
                           {
                           FormItem item = items[i]; 
                           switch (item.type)
                                 {
                                 case 1:
                                    // skip the label appended before the two fields
                                    formIndex++;
                                    String minText = ((TextField)form.get(formIndex++)).getString();
                                    String maxText = ((TextField)form.get(formIndex++)).getString();
                                    // A range is written only when both fields are non-empty and
                                    // min is strictly less than max, as code, min int, max int.
                                    // For example, 5 and 20 give code, 5, 20, while 20 and 5, or
                                    // an empty field, write nothing for this item. Text that is
                                    // not a whole number makes parseInt throw, and the catch below
                                    // logs it.
                                    if (maxText.length() > 0 && minText.length() > 0)
                                          {
                                          int min = Integer.parseInt(minText);
                                          int max = Integer.parseInt(maxText);
                                          if (min < max)
                                                {
                                                packet.writeShort(items[i].code);
                                                packet.writeInt(min);
                                                packet.writeInt(max);
                                                }
                                          }
                                    break;
                                 case 2:
                                    ChoiceGroup group = (ChoiceGroup)form.get(formIndex++);
                                    boolean[] choices = new boolean[items[i].choices.length];
                                    int selectedCount;
                                    // Unlike ranges, a multiple-choice item is always written:
                                    // code, a count byte, then the index byte of each ticked
                                    // entry. With four choices and entries 0 and 2 ticked this
                                    // gives code, 2, 0, 2; with none ticked it gives code, 0.
                                    if ((selectedCount=group.getSelectedFlags(choices))>0)
                                          {
                                          packet.writeShort(items[i].code);
                                          packet.writeByte((byte)selectedCount);
                                          for (int j=0;j<choices.length;++j)
                                                {
                                                if (choices[j])
                                                      packet.writeByte((byte)j);
                                                }
                                          } else {
                                          packet.writeShort(items[i].code);
                                          packet.writeByte((byte)0);
                                          } 
                                    break;
                                 case 3:
                                    TextField field = (TextField)form.get(formIndex++);
                                    // Text is trimmed and sent only when something remains, so
                                    // blank or all-space input omits the item.
                                    if (field.getString().trim().length() > 0)
                                          {
                                          packet.writeShort(items[i].code);
                                          packet.writeString(field.getString().trim());
                                          }
                                    break;
                                 }
                           }
                        // The canvas is restored only after the send returns without throwing.
                        Log.connection.send(packet);
                        Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
                        } catch (Exception e) 
                              {
                              Log.log(e);
                              }
            }
      }
