/*
 * Runs the chat screen as a lazily created singleton that moves between four display states: a
 * list drawn from items (1), a two-line status view for the chosen entry (2), and two TextPanel
 * lists, one filled by showRooms (3) and one by showRoomList (4). Menu events and key presses turn
 * into outgoing packets built with PacketWriter and sent on Log.connection. Incoming data arrives
 * through showStatus, showRooms, showRoomList, appendItems and addMessages, which switch state and
 * rebuild the list. Typing goes through a separate LCDUI Form, and the screen's monitor guards a
 * message queue that paint drains into the game canvas.
 */
package garmelix.chat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import garmelix.TileMap;
import garmelix.Main2;
import garmelix.net.Log;
import garmelix.net.packets.Codes;
import garmelix.net.packets.PacketWriter;
import garmelix.text.Strings;
import garmelix.forms.GameCanvas;
import garmelix.forms.Renderers;
import garmelix.forms.TextPanel;
import garmelix.game.model.GameState;
import garmelix.ui.forms.menu.Event;
import garmelix.ui.forms.menu.Menu;

public final class ChatScreen extends BaseScreen implements CommandListener {
    /**
     * Row highlighted by drawList in states 1 and 2. In states 3 and 4 it only moves up and down
     * in step with itemIndex.
     */
    private byte selectedIndex;
    /**
     * Index of the TextPanel element that carries the selected highlight in states 3 and 4. reset,
     * clearRoomIds and appendItems put it back to 0.
     */
    int itemIndex;

    private String title;

    /**
     * Current display state, from 1 to 4. It picks what paint draws, how keys move the selection
     * and what code 81 does.
     */
    public byte state;
    /**
     * Index into the parallel arrays items and ids for the chosen entry. It is set only when code
     * 81 is pressed in state 1 or when KEY_NUM3 is released.
     */
    private byte selected;

    private String[] infoLines;

    public String[] items;
    public int[] ids;

    TextPanel list;

    /**
     * Ids that arrive with the list entries. appendItems puts newer ids in front of older ones.
     */
    private int[] messageIds;

    private Form form = null;
    private Command okCommand;
    private Command cancelCommand;
    private TextField input;
    private Event cmdMore;
    private String[] nicknames;
    /**
     * Queue of a long message batch. paint drains it into the canvas starting at currentIndex, and
     * nicknames runs in parallel with it.
     */
    private String[] incomingMessages;
    private int currentIndex;
    /**
     * Set from the state-2 choice when the entry id is -1. refreshMenu uses it to give code 81 the
     * value 156 (when true) or 157.
     */
    private boolean firstPage;
    /**
     * Set when showStatus gets two negative numbers. While it is true, refreshMenu forces code 81
     * toggled on, and goBack from state 3 or 4 drops straight back to state 1.
     */
    private boolean closing = false;

    private static ChatScreen instance;

    /**
     * Only the first call after a closeChat builds the screen. That call also sets chatOpen, shows
     * the screen on the canvas and sends the opening packet. Later calls just return the existing
     * instance.
     */
    public static final ChatScreen getInstance() {
        if (instance == null) {
            GameState.data.chatOpen = true;

            instance = new ChatScreen();
            GameCanvas.canvas.setScreen(instance, true);
            PacketWriter w = new PacketWriter(Codes.codes[60], (short) 0, Codes.codes[61]);
            Log.connection.send(w);
        }
        return instance;
    }

    private ChatScreen() {
        screenType = -107;

        // Starts in state 0, so paint draws only the header and menu until a list arrives.
        title = Strings.get(81, null);
        subtitle = Strings.get(154, null);

        items = null;
        ids = null;

        menu = new Menu(new byte[]{51, 81, 96, 58, 98, 79},
                new byte[]{52, 55, 97}, null);

        menu.setValue((short) 208, (byte) 98);
        menu.setValue((short) 169, (byte) 97);
        menu.setValue((short) 34, (byte) 55);
        menu.setValue((short) 237, (byte) 79);
        menu.setToggle((byte) 98, true);

        // Places the panel below the header image. For example, with a 240x320 canvas, a 30 px
        // header and a bottomMargin of 20, the panel sits at x 16, y 38, with width 210 and height
        // 320-30-22-20 = 248.
        list = new TextPanel((short) 16, (short) (TileMap.getImage(BaseScreen.headerImage).getHeight() + 8), (short) (GameCanvas.canvas.getWidth() - 30),
                (short) (GameCanvas.canvas.getHeight() - TileMap.getImage(BaseScreen.headerImage).getHeight() - 22 - Menu.bottomMargin), false, false);

        menu.setValue((short) 152, (byte) 96);
        menu.setValue((short) 153, (byte) 58);
        menu.setToggle((byte) 51, true);
        menu.setToggle((byte) 96, true);
        menu.setToggle((byte) 58, true);
        menu.setToggle((byte) 79, true);

        // Code 71 gets its own event so showRooms can set its checked flag from the server's more
        // value.
        this.cmdMore = new Event((byte) 71);
        this.cmdMore.setChecked(false);
        this.cmdMore.setIcon((short) 241);
        this.menu.addItem(true, this.cmdMore);
    }

    public final void showStatus(int status, int points) {
        // Two negative values only mark the screen as closing, leaving state and lists as they
        // are. Otherwise it shows two lines. For example, status 3 and points 12 give "<string
        // 80>(3)" and "<string 160>(12)" when the entry id is not -1. An id of -1 uses strings 66
        // and 67 instead.
        if (status < 0 && points < 0) closing = true;
        else {
            closing = false;
            reset();

            state = 2;
            subtitle = items[selected];

            if (ids[selected] != -1)
                infoLines = new String[]{Strings.get(80, null) + "(" + status + ")",
                        Strings.get(160, null) + "(" + points + ")"};
            else
                infoLines = new String[]{Strings.get(66, null) + "(" + status + ")",
                        Strings.get(67, null) + "(" + points + ")"};
        }
    }

    public final void showRoomList(String[] titles, String[] texts, int[] ids, boolean first, boolean last) {
        // reset sets itemIndex to 0, so the highlight below lands on the first appended element.
        this.reset();

        this.messageIds = ids;

        list.clear();
        appendPairs(titles, texts);
        if (titles != null && titles.length > 0)
            list.getElement(itemIndex).setState(BaseScreen.stateSelected, 2);
        title = items[selected];
        subtitle = Strings.get(160, null);
        state = 4;

        this.menu.setValue((short) 156, (byte) 81);
        // first and last set the toggles for codes 96 and 58, which handleCommand turns into
        // sendAction(2) and sendAction(1) outside state 3.
        if (first) {
            this.menu.setToggle((byte) 96, false);
        } else this.menu.setToggle((byte) 96, true);

        if (last) this.menu.setToggle((byte) 58, false);
        else this.menu.setToggle((byte) 58, true);

        this.menu.setToggle((byte) 79, false);
    }

    public final void paint(Graphics g) {
        super.paint(g);

        // Holding the monitor keeps appendPairs and addMessages from changing the list or the
        // queue mid-draw.
        synchronized (this) {
            switch (state) {
                case 1:
                    if (items != null)
                        BaseScreen.drawList(g, (short) (TileMap.getImage(BaseScreen.headerImage).getHeight() + 10), items, selectedIndex, (byte) 3, Renderers.listStyle, TileMap.getImage(BaseScreen.itemImageId));
                    break;
                case 2:
                    if (infoLines != null)
                        BaseScreen.drawList(g, (short) (TileMap.getImage(BaseScreen.headerImage).getHeight() + 10), infoLines, selectedIndex, (byte) 3, Renderers.listStyle, TileMap.getImage(BaseScreen.itemImageId));
                    break;
                case 3:
                case 4:
                    list.paint(g, (byte) 0);
                    break;
            }
            menu.paint(g);

            // hand queued messages over to the canvas while it accepts them
            if (incomingMessages != null) {
                // Reentrant on the same monitor. Each free canvas line takes one queued message
                // and advances currentIndex. When the canvas has no free line, the rest wait for
                // later paints. The queue is cleared only on the paint after currentIndex reaches
                // its length.
                synchronized (this) {
                    if (currentIndex >= incomingMessages.length) {
                        nicknames = null;
                        incomingMessages = null;
                        currentIndex = 0;
                    } else
                        for (short i = (short) currentIndex; i < incomingMessages.length; i++)
                            if (GameCanvas.canvas.freeLine() >= 0) {
                                GameCanvas.canvas.addLine(nicknames[i], incomingMessages[i]);
                                currentIndex++;
                            } else break;
                }
            }
        }
    }

    public final void refreshMenu() {
        // The back event is unavailable in state 1, so goBack's empty case 1 branch is reached
        // only if it is pressed anyway.
        if (state == 1) menu.disableCode((byte) 55);
        else menu.enableCode((byte) 55);

        if (state == 4 && list.isEmpty())
            menu.setToggle((byte) 81, true);
        else menu.setToggle((byte) 81, false);

        // In state 3, code 81 starts toggled on. It gets setToggle false only when visible is set.
        // An id of -1 needs a non-empty list, while other ids are always visible, showing value
        // 156 on an empty list and 157 otherwise.
        if (state == 3) {
            menu.setToggle((byte) 81, true);
            boolean visible = false;
            if (this.ids[this.selected] == -1) {
				if (!list.isEmpty()) {
					visible = true;
					if (firstPage)
						menu.setValue((short) 156, (byte) 81);
					else
						menu.setValue((short) 157, (byte) 81);
				}
			} else {
				visible = true;
				if (this.list.isEmpty())
					menu.setValue((short) 156, (byte) 81);
				else
					menu.setValue((short) 157, (byte) 81);
			}

			if (visible)
				menu.setToggle((byte) 81, false);
        }

		// Runs last, so the closing flag overrides every choice made above.
		if (closing)
            menu.setToggle((byte) 81, true);
    }

    public final boolean handleCommand(Event cmd) {
        switch (cmd.getCode()) {
            case 55://BACK
                goBack();
                return true;
            case 96:
                // In state 3, paging goes through sendListRequest type 2 (code 96) or type 1 (code
                // 58). In the other states it goes through sendAction with the same numbers.
                if (state == 3)
                    sendListRequest((byte) 2, (byte) 0);
                else
                    sendAction((byte) 2);
                return true;
            case 98:
                sendListRequest((byte) 0, (byte) 0);
                return true;
            case 97:
                // closeChat drops the singleton before the canvas leaves, so a later getInstance
                // builds a fresh screen and sends the opening packet again.
                closeChat();
                GameCanvas.canvas.goBack();
                return true;
            case 58:
                if (state == 3)
                    sendListRequest((byte) 1, (byte) 0);
                else
                    sendAction((byte) 1);
                return true;
            case 79:
                // Sends a single byte 1 with codes[79] as both the first and the third argument.
                PacketWriter w = new PacketWriter(Codes.codes[79], (short) 0, Codes.codes[79]);
                w.writeByte((byte) 1);
                Log.connection.send(w);
                return true;
            case 81://SELECT
                switch (state) {
                    case 1:
                        // The bounds check skips the selection when ids is shorter than the
                        // highlighted row or still holds old data.
                        byte index = selectedIndex;
                        if (index >= 0 && index < ids.length) {
                            this.selected = selectedIndex;
                            selectRoom(ids[index], true);
                        }
                        break;
                    case 2:
                        // With a real id, row 0 asks for list type 0 and row 1 sends action 0.
                        // With id -1, the row number plus one goes as the second byte. For
                        // example, row 1 sends type 0 followed by 2 and sets firstPage true.
                        if (ids[selected] != -1) {
                            if (selectedIndex == 0) sendListRequest((byte) 0, (byte) 0);
                            else if (selectedIndex == 1)
                                sendAction((byte) 0);
                        } else {
							this.firstPage = (selectedIndex != 0);

							sendListRequest((byte) 0, (byte) (selectedIndex + 1));
                        }
                        break;
                    case 3:
                    case 4:
                        String incoming = null;
                        boolean hasText = false;
                        if (list.getElement(itemIndex) != null)
                            incoming = list.getElement(itemIndex).getText();

                        if (incoming != null) hasText = true;

                        // The form, its two commands and the listener are created once and reused.
                        // deleteAll clears the previous items, so each opening starts empty.
                        if (this.form == null) {
                            this.form = new Form(Strings.get(79, null));
                            this.okCommand = new Command(Strings.get(129, null), Command.OK, 1);

                            this.cancelCommand = new Command(Strings.get(34, null), Command.BACK, 1);

                            this.form.addCommand(this.okCommand);
                            this.form.addCommand(this.cancelCommand);
                            this.form.setCommandListener(instance);
                        }
                        this.form.deleteAll();

                        // The reply choice appears only when the highlighted element has text and
                        // the entry id is not -1. commandAction later checks item 0 for this
                        // ChoiceGroup.
                        if (hasText && ids[selected] != -1) {
                            ChoiceGroup choices = new ChoiceGroup(Strings.get(79, null), ChoiceGroup.EXCLUSIVE);
                            choices.append(Strings.get(155, null), null);
                            choices.append(Strings.get(159, null) + " (" + incoming + ")", null);
                            this.form.append(choices);
                        }
                        // The text field is reused and emptied, holding at most 200 characters of
                        // any input type.
                        if (this.input == null)
                            this.input = new TextField(Strings.get(79, null), "", 200, TextField.ANY);
                        else
                            this.input.setString("");

                        this.form.append(this.input);
                        Display display = Display.getDisplay(Main2.midlet);
                        display.setCurrent(this.form);
                }
                return true;
            case 71:
                // The dialog appears only when an element exists right after the highlighted one.
                if (list.getElement(itemIndex + 1) != null) {
                    ExitCallback callback = new ExitCallback(this);
                    GameCanvas.showDialog("", Strings.get(244, null), "", callback);
                }
                return true;
        }
        return super.handleCommand(cmd);
    }

    public final void handleKeyAction(int key) {
        switch (state) {
            case 1:
            case 2:
                int rowCount = -1;
                switch (state) {
                    case 1:
                        if (items != null) rowCount = items.length;
                        break;
                    case 2:
                        if (infoLines != null) rowCount = infoLines.length;
                        break;
                }
                // A null array leaves rowCount at -1, so the key is ignored.
                if (rowCount == -1) break;
                // Selection wraps at both ends. For example, with 2 rows, DOWN on row 1 goes to
                // row 0, and UP on row 0 goes to row 1.
                if (GameCanvas.canvas.getGameAction(key) == Canvas.DOWN) {
                    if (selectedIndex < rowCount - 1) selectedIndex++;
                    else selectedIndex = 0;
                } else if (GameCanvas.canvas.getGameAction(key) == Canvas.UP) {
                    if (selectedIndex > 0) selectedIndex--;
                    else selectedIndex = (byte) (rowCount - 1);
                }
                break;
            case 3:
            case 4:
                int index = -1;
                if (GameCanvas.canvas.getGameAction(key) == Canvas.DOWN) {
                    // If the next matching element is off-screen, the panel scrolls one step and
                    // the highlight stays put. The next press then finds the element visible.
                    index = list.findNext(itemIndex + 1, Renderers.textFont);
                    if (!list.isVisible(index)) {
                        list.scrollDown();
                        index = -1;
                    }
                    if (index != -1)
                        selectedIndex++;
                } else if (GameCanvas.canvas.getGameAction(key) == Canvas.UP) {
                    index = list.findPrevious(itemIndex - 1, Renderers.textFont);
                    if (!list.isVisible(index)) {
                        list.scrollUp();
                        index = -1;
                    }
                    if (index != -1)
                        selectedIndex--;
                }
                // Moves the selected state from the old element to the new one, so only one
                // element is highlighted at a time.
                if (index != -1) {
                    list.getElement(itemIndex).clearState();
                    itemIndex = index;
                    list.getElement(itemIndex).setState(BaseScreen.stateSelected, 2);
                }
                break;
        }
    }

    private void selectRoom(int id, boolean valid) {
        try {
            PacketWriter w;
            // A valid selection repeats codes[57] as the third argument. goBack sends id -100 with
            // 0 there instead. Either way the list is cleared right after sending.
            if (valid)
                w = new PacketWriter(Codes.codes[57], (short) 4, Codes.codes[57]);
            else
                w = new PacketWriter(Codes.codes[57], (short) 4, (short) 0);
            w.writeInt(id);
            Log.connection.send(w);
            list.clear();
        } catch (Exception e) {
            Log.log("select room: " + e.getMessage());
        }
    }

    private static void sendListRequest(byte type, byte previous) {
        try {
            PacketWriter w = new PacketWriter(Codes.codes[58], (short) 0, Codes.codes[56]);
            w.writeByte(type);
            // A zero previous value writes just the type byte, so the packet carries one or two
            // bytes.
            if (previous != (byte) 0)
                w.writeByte(previous);
            Log.connection.send(w);
        } catch (Exception e) {
            Log.log("MSG_LIST: " + e.getMessage());
        }
    }

    private static void sendAction(byte mode) {
        try {
            PacketWriter w = new PacketWriter(Codes.codes[61], (short) 0, Codes.codes[61]);
            w.writeByte(mode);
            Log.connection.send(w);
        } catch (Exception e) {
            Log.log("MSG_LIST: " + e.getMessage());
        }
    }

    public static void closeChat() {
        // Clearing instance here means getInstance must run again before the screen can be used.
        GameState.data.chatOpen = false;

        instance = null;
        try {
            PacketWriter w = new PacketWriter(Codes.codes[60]);
            w.writeByte((byte) 1);
            Log.connection.send(w);
        } catch (Exception e) {
            Log.log("closeChat " + e.getMessage());
        }
        GameCanvas.canvas.flushInput();
    }

    private void goBack() {
        // Only state 3 is reset before leaving. State 4 keeps its list and toggles until the next
        // reset.
        if (state == 3) reset();
        switch (state) {
            case 1:
                break;
            case 2:
                closing = false;
                // Returns to state 1 with the default title and subtitle and sends id -100 through
                // selectRoom.
                state = 1;
                subtitle = Strings.get(154, null);
                title = Strings.get(81, null);
                menu.resetCodes((byte) 81);
                selectRoom(-100, false);
                break;
            case 3:
                // When closing, the screen becomes state 2 and calls goBack again, so the state-2
                // branch runs and ends in state 1. Otherwise the state stays as it is, and only
                // the room selection is re-sent.
                if (closing) {
                    state = 2;
                    goBack();
                } else {
                    selectRoom(ids[selected], true);
                    title = Strings.get(81, null);
                    subtitle = items[selected];
                    menu.resetCodes((byte) 81);
                }
                break;
            case 4:
                if (closing) {
                    state = 2;
                    goBack();
                } else {
                    selectRoom(ids[selected], true);
                    title = Strings.get(81, null);
                    subtitle = items[selected];
                    menu.resetCodes((byte) 81);
                }
                break;
        }
    }

    /**
     * Restores the menu defaults and clears the selection and the list. It does not change state,
     * title or subtitle, so callers set those themselves.
     */
    public void reset() {
        cmdMore.setChecked(false);
        menu.setToggle((byte) 51, true);
        this.menu.setToggle((byte) 96, true);
        this.menu.setToggle((byte) 58, true);
        this.menu.setToggle((byte) 79, true);
        menu.setValue((short) 7, (byte) 81);
        menu.setToggle((byte) 98, true);

        selectedIndex = 0;
        itemIndex = 0;
        list.clear();
    }

    public final void appendItems(String[] titles, String[] texts, int[] ids) {
        if (!list.isEmpty())
            list.getElement(itemIndex).clearState();
        // Once more than 15 ids are stored, everything is dropped, including the list contents,
        // before the new batch is added.
        if (this.messageIds != null && this.messageIds.length > 15) clearRoomIds();

        if (this.messageIds == null) this.messageIds = ids;
        else {
            // New ids go first. For example, old [5, 6] plus new [7] becomes [7, 5, 6].
            int[] merged = new int[this.messageIds.length + ids.length];
            System.arraycopy(this.messageIds, 0, merged, ids.length, this.messageIds.length);
            System.arraycopy(ids, 0, merged, 0, ids.length);
            this.messageIds = merged;
        }
        appendPairs(titles, texts);
        // After every append, the highlight moves back to element 0.
        if (!list.isEmpty()) {
            list.getElement(0).setState(BaseScreen.stateSelected, 2);
            selectedIndex = 0;
            itemIndex = 0;
        }
    }

    private void clearRoomIds() {
        this.messageIds = null;
        selectedIndex = 0;
        itemIndex = 0;
        list.clear();
        this.menu.setToggle((byte) 98, true);
    }

    public final void showRooms(String[] rooms, String[] descs, int[] ids, boolean first, boolean last, boolean more) {
        reset();

        // clearRoomIds toggles code 98 on, so the line after it must come second for the off
        // setting to hold.
        clearRoomIds();
        this.menu.setToggle((byte) 98, false);
        // Title, subtitle and state change only when entering state 3. Later pages just replace
        // the list.
        if (state != 3) {
            title = items[selected];
            subtitle = Strings.get(80, null);
            state = 3;
            list.clear();
        }
        appendItems(rooms, descs, ids);
        // Code 51 is toggled off whenever first or last is set, and each of codes 96 and 58 is
        // toggled off for the matching end.
        if (first && last) {
            menu.setToggle((byte) 51, false);
            this.menu.setToggle((byte) 96, false);
            this.menu.setToggle((byte) 58, false);
        } else if (last) {
            menu.setToggle((byte) 51, false);
            this.menu.setToggle((byte) 58, false);
        } else if (first) {
            menu.setToggle((byte) 51, false);
            this.menu.setToggle((byte) 96, false);
        }
        cmdMore.setChecked(more);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c== this.cancelCommand) {
			Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
		} else if (c== this.okCommand) {
			String userInput = input.getString();
			// Blank or whitespace-only input sends nothing and leaves the form on screen.
			if (userInput != null && !userInput.trim().equals(""))
				try {
					PacketWriter writer = new PacketWriter(Codes.codes[56]);
					boolean replyPicked = false;
					// Item 0 is the ChoiceGroup only when handleCommand added one. Otherwise it is
					// the text field, and the class-name check skips it.
					String className = (form.get(0)).getClass().getName();
					if (className.equalsIgnoreCase("ChoiceGroup") || className.equalsIgnoreCase("javax.microedition.lcdui.ChoiceGroup")) {
						ChoiceGroup choices = (ChoiceGroup) (form.get(0));
						if (choices != null && choices.getSelectedIndex() != 0)
							replyPicked = true;
					}
					// Without a picked reply and with a real id, it sends mode 0 and a zero int.
					// Otherwise it sends mode 1 and the highlighted element's priority. For
					// example, choosing the second option sends 1 followed by that priority.
					if (!replyPicked && ids[selected] != -1) {
						writer.writeByte((byte) 0);
						writer.writeInt(0);
					} else {
						writer.writeByte((byte) 1);
						writer.writeInt(list.getElement(itemIndex).getPriority());
					}
					writer.writeString(userInput);
					Log.connection.send(writer);

					Display.getDisplay(Main2.midlet).setCurrent(GameCanvas.canvas);
				} catch (Exception e) {
					Log.log("Chat3 sendMsg: " + e.getMessage());
				}
		}
	}

    public final synchronized void addMessages(String[] nicknames, String[] messages, int[] ids) {
        // Entries with id -1 get messages added to the list. Other ids send more than 5 messages
        // to the paint queue and print smaller batches straight to the canvas.
        if (this.ids[selected] == -1)
            appendItems(nicknames, messages, ids);
        else if (messages.length > 5) {//long lists of messages
            String[] joined;
            if (this.nicknames == null) {
                // The first long batch stores each non-blank message as "nickname: message" with
                // its nickname slot left null. Null or blank messages leave both slots null.
                this.nicknames = new String[messages.length];
                this.incomingMessages = new String[messages.length];
                for (int i = 0; i < messages.length; i++)
                    if (messages[i] != null && !messages[i].trim().equals("")) {
                        incomingMessages[i] = nicknames[i] + ": " + messages[i];
                    }
                currentIndex = 0;
            } else {
                // Later batches are appended raw, with each nickname kept in the parallel array.
                joined = new String[incomingMessages.length + messages.length];
                System.arraycopy(incomingMessages, 0, joined, 0, incomingMessages.length);
                System.arraycopy(messages, 0, joined, incomingMessages.length, messages.length);
                incomingMessages = joined;

				joined = new String[this.nicknames.length + nicknames.length];
				System.arraycopy(this.nicknames, 0, joined, 0, this.nicknames.length);

				System.arraycopy(nicknames, 0, joined, this.nicknames.length, nicknames.length);
				this.nicknames = joined;
			}
		} else for (int i = 0; i < messages.length; i++)
			GameCanvas.canvas.addLine(nicknames[i], messages[i]);
	}

    private void appendPairs(String[] titles, String[] texts) {
        // An empty list gets 10 pixels of extra height before its first pair.
        if (this.list.isEmpty()) list.totalHeight += 10;
        // Each pair adds two elements, the text in valueFont followed by the title in textFont.
        // Locking per pair keeps paint from seeing a text without its title.
        for (int i = 0; i < texts.length; i++)
            synchronized (this) {
                list.addText(texts[i], Renderers.valueFont, true, -1);
                list.addText(titles[i], Renderers.textFont, true, -1);
            }
    }

    public final String getTitle() {
        return title;
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void onKeyReleased(int key) {
        // KEY_NUM3 with keyState 1 selects the highlighted room, as select does
        // in state 1.
        if (key == Canvas.KEY_NUM3 && keyState == 1) {
            // Unlike code 81, this runs in every state, not only state 1.
            byte index = selectedIndex;
            if (index >= 0 && index < ids.length) {
                selected = selectedIndex;
                selectRoom(ids[index], true);
            }
            return;
        }
        super.onKeyReleased(key);
    }
}
